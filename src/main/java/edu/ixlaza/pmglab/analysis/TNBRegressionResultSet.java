package edu.ixlaza.pmglab.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * The gene table written by TNBRegression, read back to link its prioritized genes with papers and
 * to be saved as an Excel sheet with extra columns.
 */
public class TNBRegressionResultSet {
    /**
     * Genes (or gene sets) with q values up to this are significant.
     */
    static final double Q_CUTOFF = 0.05;
    /**
     * The number of top genes selected when no gene is significant.
     */
    static final int TOP_GENE_NUM = 10;

    final File source;
    final File output;
    String[] header;
    final List<String[]> rows = new ArrayList<>();
    /**
     * Mean absolute log10 fold change between the observed p values and their expected (uniform)
     * quantiles: a measure of how far the p values depart from the null, the smaller the better
     * calibrated.
     */
    public double MLFC = Double.NaN;
    /**
     * selected genes (keys with spaces between the genes of a set) and their rows
     */
    final Map<String, String[]> selectedGenes = new LinkedHashMap<>();
    int sigGeneNum = 0;
    int geneNumWithHitPaper = 0;
    int hitPaperNum = 0;
    int geneColumn = 0;

    public TNBRegressionResultSet(File source, File output) {
        this.source = source;
        this.output = output;
    }

    /**
     * Reads the table, selects the significant genes (or the top genes when none is) and
     * computes MLFC.
     */
    public void readData() throws IOException {
        // Both collections are cleared so that reading again replaces the table instead of
        // appending to it.
        rows.clear();
        selectedGenes.clear();
        try (BufferedReader reader = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            if (line == null) {
                header = new String[0];
                return;
            }
            // The limit -1 keeps trailing empty fields, so the cells of a row stay aligned with
            // the header columns.
            header = line.split("\t", -1);
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
        }

        // Falls back to the first column when the header has no "Gene" column.
        geneColumn = Math.max(indexOf("Gene"), 0);
        int pColumn = indexOf("P");
        int qColumn = indexOf("Q");

        List<Double> pValues = new ArrayList<>();
        sigGeneNum = 0;
        for (String[] row : rows) {
            double p = valueOf(row, pColumn);
            double q = valueOf(row, qColumn);
            if (!Double.isNaN(p)) {
                pValues.add(p);
            }
            // A missing or unparsable Q is NaN, and NaN <= Q_CUTOFF is false, so such rows are
            // never significant.
            if (q <= Q_CUTOFF) {
                sigGeneNum++;
                // A repeated gene key replaces the stored row but keeps its first position in the
                // map. sigGeneNum still counts every row, so it can exceed the size of
                // selectedGenes.
                selectedGenes.put(row[geneColumn].replace(';', ' '), row);
            }
        }

        if (selectedGenes.isEmpty()) {
            // the table is sorted by p value, so the first rows with p values are the top genes
            for (String[] row : rows) {
                // Stops at TOP_GENE_NUM distinct keys; rows without a p value are passed over.
                if (selectedGenes.size() >= TOP_GENE_NUM) break;
                if (!Double.isNaN(valueOf(row, pColumn))) {
                    selectedGenes.put(row[geneColumn].replace(';', ' '), row);
                }
            }
        }

        double[] sorted = pValues.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        if (sorted.length > 0) {
            double sum = 0;
            for (int i = 0; i < sorted.length; i++) {
                // Expected uniform quantile of rank i, for example with 4 p values: 0.2, 0.4, 0.6,
                // 0.8.
                double expected = (i + 1.0) / (sorted.length + 1.0);
                // A p value of 0 is raised to Double.MIN_NORMAL so that log10 stays finite instead
                // of giving -Infinity.
                sum += Math.abs(Math.log10(Math.max(sorted[i], Double.MIN_NORMAL)) - Math.log10(expected));
            }
            MLFC = sum / sorted.length;
        }
    }

    private int indexOf(String column) {
        for (int i = 0; i < header.length; i++) {
            if (header[i].equals(column)) return i;
        }
        return -1;
    }

    private static double valueOf(String[] row, int column) {
        // A missing column (-1) or a row shorter than the header gives NaN rather than an
        // exception.
        if (column < 0 || column >= row.length) return Double.NaN;
        try {
            return Double.parseDouble(row[column]);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * @return the selected genes (the genes of a set separated by spaces) and their table rows
     */
    public Map<String, String[]> getSelectedGenes() {
        return selectedGenes;
    }

    public int getSigGeneNum() {
        return sigGeneNum;
    }

    public int getGeneNumWithHitPaper() {
        return geneNumWithHitPaper;
    }

    public int getHitPaperNum() {
        return hitPaperNum;
    }

    /**
     * Counts the selected genes that have papers and the distinct papers of the selected genes.
     *
     * @param genePubMedIDs PubMed IDs by gene (the genes of a set separated by ';')
     */
    public void countHitPaper(Map<String, String[]> genePubMedIDs) {
        geneNumWithHitPaper = 0;
        Set<String> papers = new HashSet<>();
        for (String gene : selectedGenes.keySet()) {
            // Selected keys hold spaces while the paper map is keyed with ';', so the separator is
            // turned back.
            String[] ids = genePubMedIDs.get(gene.replace(' ', ';'));
            if (ids != null && ids.length > 0) {
                geneNumWithHitPaper++;
                // The set counts a paper shared by several selected genes only once.
                papers.addAll(Arrays.asList(ids));
            }
        }
        hitPaperNum = papers.size();
    }

    /**
     * Saves the table as an Excel sheet with one more column, whose cell of a gene lists its values
     * in the map separated by commas.
     */
    public void appendOneColumn2ExcelFile(String columnName, Map<String, String[]> values) throws IOException {
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }

        WritableWorkbook workbook = Workbook.createWorkbook(output);
        try {
            WritableSheet sheet = workbook.createSheet(source.getName(), 0);
            for (int j = 0; j < header.length; j++) {
                sheet.addCell(new Label(j, 0, header[j]));
            }
            // The extra column is placed right after the header columns.
            sheet.addCell(new Label(header.length, 0, columnName));

            int r = 1;
            for (String[] row : rows) {
                for (int j = 0; j < row.length; j++) {
                    sheet.addCell(new Label(j, r, row[j]));
                }
                // Looks up the raw gene cell, which still has ';' between the genes of a set.
                // Genes absent from the map get ".".
                String[] cell = values.get(row[geneColumn]);
                sheet.addCell(new Label(header.length, r, cell == null ? "." : String.join(",", cell)));
                r++;
            }
            workbook.write();
        } catch (WriteException e) {
            throw new IOException(e);
        } finally {
            // The workbook is closed even when adding a cell or writing fails. A WriteException
            // from close is rethrown as an IOException too.
            try {
                workbook.close();
            } catch (WriteException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public String toString() {
        return output.getPath();
    }
}
