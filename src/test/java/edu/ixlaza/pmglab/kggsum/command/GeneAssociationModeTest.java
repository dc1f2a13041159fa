/*
 * Builds a synthetic data set, runs gene-assoc on it once, and checks four outputs: the gene
 * table, the conditional association table and two enrichment tables. inputs() draws every value
 * from one Random seeded with 7. It writes a reference VCF, a GWAS summary file, a gzipped gene
 * model, a gzipped transcript id file and two gene score tables into the temp dir, then returns
 * the command line that names them. rows() turns an output TSV into maps keyed by its first
 * column, so cells can be looked up by gene or term and column name.
 */
package edu.ixlaza.pmglab.kggsum.command;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.record.IRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class GeneAssociationModeTest {
    @TempDir
    Path dir;

    /**
     * Twelve genes on chromosome 1, each with five intronic variants of a reference panel of 60
     * subjects; the summary p-values of GENE1's variants are about 1e-12, those of the others in
     * [0.2, 0.95]. A gene score table scores the genes in three tissues; a second one, fitted by
     * GAM, holds the genes' expression in 20 samples whose columns are named "age;sex@f;rin@l".
     */
    private String[] inputs() throws IOException {
        // One Random drives the scores, expression values, frequencies, genotypes and p-values in
        // interleaved order, so adding or removing any draw shifts every value drawn after it.
        Random random = new Random(7);
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        for (int i = 1; i <= 60; i++) {
            vcf.append("\tS").append(i);
        }
        StringBuilder gwas = new StringBuilder("CHR\tBP\tA1\tA2\tP\tBETA\tSE\tN\n");
        StringBuilder genes = new StringBuilder();
        StringBuilder ids = new StringBuilder("ensg\tenst\tsymbol\n");
        StringBuilder scores = new StringBuilder("Gene\tTissueA\tTissueB\tTissueC\n");
        StringBuilder samples = new StringBuilder("Gene");
        for (int i = 0; i < 20; i++) {
            // Sample i has age 20 + i/2, so two samples share each age from 20 to 29. Even i is M
            // and odd i is F, and the last field is 6 + 0.1i. For example, i = 5 gives
            // "22;F@f;6.5@l".
            samples.append(String.format("\t%d;%s@f;%.1f@l", 20 + i / 2, i % 2 == 0 ? "M" : "F", 6 + 0.1 * i));
        }
        for (int g = 1; g <= 12; g++) {
            // Genes start 100000 apart, at g × 100000, and each spans 5000 bases.
            int start = g * 100000;
            // The two exons are start to start+30 and start+4970 to start+5000, leaving the
            // variants at start+1000 to start+3000 inside the intron.
            genes.append(String.format("0\tNM_%d\tchr1\t+\t%d\t%d\t%d\t%d\t2\t%d,%d,\t%d,%d,\t0\t%d;GENE%d\tcmpl\tcmpl\t0,0,\t%s\t.\t.\n",
                    g, start, start + 5000, start, start + 5000, start, start + 4970, start + 30, start + 5000, g, g, "ATG" + "GCC".repeat(9) + "A".repeat(30)));
            ids.append(String.format("ENSG%011d\tENST%011d\tGENE%d\n", g, g, g));
            // GENE1 scores 9 in TissueA, above the 0 to 3 range that every other score is drawn
            // from.
            scores.append(String.format("GENE%d\t%.2f\t%.2f\t%.2f\n", g, g == 1 ? 9 : 3 * random.nextDouble(), 3 * random.nextDouble(), 3 * random.nextDouble()));
            samples.append("\nGENE").append(g);
            for (int i = 0; i < 20; i++) {
                // GENE1's expression rises by 0.5 with each age step i/2 on top of uniform noise.
                // The other genes carry noise only.
                samples.append(String.format("\t%.3f", (g == 1 ? 0.5 * (i / 2) : 0) + random.nextDouble()));
            }
            for (int v = 0; v < 5; v++) {
                // Five variants per gene at start+1000, +1500, +2000, +2500 and +3000.
                int position = start + 1000 + v * 500;
                // Each variant gets an alternative allele frequency in 0.2 to 0.5, and each of a
                // subject's two alleles is 1 with that probability.
                double frequency = 0.2 + 0.3 * random.nextDouble();
                vcf.append("\n1\t").append(position).append("\t.\tC\tT\t50\tPASS\t.\tGT");
                for (int i = 0; i < 60; i++) {
                    vcf.append('\t').append(random.nextDouble() < frequency ? 1 : 0).append('/').append(random.nextDouble() < frequency ? 1 : 0);
                }
                // GENE1's p-values are 10^(−10 − 4u) for u uniform in [0, 1), so they fall between
                // 1e-14 and 1e-10. The other genes' p-values are uniform in 0.2 to 0.95.
                double p = g == 1 ? Math.pow(10, -10 - 4 * random.nextDouble()) : 0.2 + 0.75 * random.nextDouble();
                // A1 = T and A2 = C match the VCF's ALT and REF. BETA, SE and N are the same for
                // every variant.
                gwas.append("1\t").append(position).append("\tT\tC\t").append(p).append("\t0.1\t0.02\t10000\n");
            }
        }
        Files.writeString(dir.resolve("ref.vcf"), vcf.append('\n'));
        Files.writeString(dir.resolve("gwas.tsv"), gwas);
        Files.writeString(dir.resolve("scores.tsv"), scores);
        Files.writeString(dir.resolve("samples.tsv"), samples.append('\n'));
        gzip(dir.resolve("refGene_hg38_kggseq_v2.txt.gz"), genes.toString());
        gzip(dir.resolve("ENSTGene.gz"), ids.toString());
        // The gene score file is given twice: once plain, and once with fittingMethod=GAM for the
        // sample expression table.
        return new String[]{"gene-assoc", "-i", dir.resolve("ref.vcf").toString(), "-o", dir.resolve("out").toString(), "--disable-qc",
                "--sum-file", "file=" + dir.resolve("gwas.tsv"), "cp12Cols=CHR,BP,A1,A2", "pbsCols=P,BETA,SE", "sampleSizeCols=N",
                "--gene-model-database", "name=refgene", "path=" + dir.resolve("refGene_hg38_kggseq_v2.txt.gz"), "--channel", dir.toString(),
                "--gene-multiple-testing", "fixed", "--gene-p-cut", "1", "--permutation-num", "5",
                "--gene-score-file", "file=" + dir.resolve("scores.tsv"), "--gene-score-file", "file=" + dir.resolve("samples.tsv"), "fittingMethod=GAM"};
    }

    private static void gzip(Path file, String text) throws IOException {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file.toFile()))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Rows of a TSV by their first column, each as column name -> value.
     */
    private static Map<String, Map<String, String>> rows(Path file) throws IOException {
        // The first line is taken as the header. A row longer than the header keeps only as many
        // cells as there are header names, a shorter row leaves its missing columns absent, and a
        // repeated first cell keeps the last row.
        java.util.List<String> lines = Files.readAllLines(file);
        java.util.List<String> header = Arrays.asList(lines.get(0).split("\t"));
        Map<String, Map<String, String>> rows = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t");
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cells.length && i < header.size(); i++) {
                row.put(header.get(i), cells[i]);
            }
            rows.put(cells[0], row);
        }
        return rows;
    }

    @Test
    void theGeneOfSmallPValuesIsAssociatedAndTheOtherIsNot() throws Exception {
        SetupApplication.execute(inputs());
        Path out = dir.resolve("out");

        Map<String, IRecord> geneTable = new HashMap<>();
        try (CCFReader reader = new CCFReader(new File(out.toFile(), "GeneBasedAssociationTask/genes.hg38.assoc.ccf"))) {
            IRecord record;
            while ((record = reader.read()) != null) {
                // Each record is cloned before it is stored under its Region@SymbolID.
                geneTable.put((String) record.get("Region@SymbolID"), record.clone());
            }
        }
        assertEquals(12, geneTable.size());
        for (String field : new String[]{"Assoc@ECSP", "Assoc@GATESP", "Assoc@CCTP"}) {
            // For each of ECS, GATES and CCT, GENE1 must fall below 1e-10 and GENE2 must stay
            // above 0.05.
            assertTrue((double) geneTable.get("GENE1").get(field) < 1e-10, field);
            assertTrue((double) geneTable.get("GENE2").get(field) > 0.05, field);
        }
        // All five of GENE1's intronic variants must be counted for it.
        assertEquals(5, (int) geneTable.get("GENE1").get("Region@VarNum"));

        Map<String, Map<String, String>> conditional = rows(out.resolve("GeneBasedConditionalAssociationTask/genes.hg38.condi.assoc.tsv"));
        for (String column : new String[]{"ECS.P", "Condi.ECS.P", "GATES.P", "CCT.P"}) {
            assertTrue(Double.parseDouble(conditional.get("GENE1").get(column)) < 1e-10, column);
            assertTrue(Double.parseDouble(conditional.get("GENE2").get(column)) > 0.05, column);
        }

        Map<String, Map<String, String>> enrichment = rows(out.resolve("GeneBasedConditionalAssociationTask/scores.tsv.enrichment.tsv"));
        assertTrue(enrichment.keySet().containsAll(java.util.List.of("TissueA", "TissueB", "TissueC")), enrichment.toString());
        // the GAM fit gives the expression at each age, 20 to 29
        enrichment = rows(out.resolve("GeneBasedConditionalAssociationTask/samples.tsv.enrichment.tsv"));
        // Ages 20, 25 and 29 are the first, a middle and the last age of the samples.
        assertTrue(enrichment.keySet().containsAll(java.util.List.of("20", "25", "29")), enrichment.toString());
    }
}
