/*
 * End-to-end tests of the clump and prune commands. Each test writes a small reference VCF of 22
 * subjects, two GWAS summary tables and a gzipped gene model into a temporary directory. It then
 * runs SetupApplication.execute with command-line arguments and reads back the gzipped variant
 * table the run writes. inputs builds the shared argument list, and run appends the mode's own
 * options and parses the output into tab-split rows. The kept positions are then checked against
 * linkage computed here from the same dosage strings, through r2 and assertPrunedByLD.
 */
package edu.ixlaza.pmglab.kggsum.command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SummaryModesTest {
    /**
     * Holds the reference, the summary tables, the gene model and the output directory of the
     * test.
     */
    @TempDir
    Path dir;

    /**
     * Index i lines up with DOSAGES[i], P1[i] and P2[i]; all variants are on chromosome 1.
     */
    static final int[] POSITIONS = {1000, 1100, 1200, 5000, 9000};
    /**
     * Alternative allele counts of the 22 reference subjects: 1000, 1100 and 1200 are linked
     * (r^2 0.73 to 0.93), 5000 and 9000 are linked with nothing (r^2 < 0.03).
     */
    static final String[] DOSAGES = {"0112010210201101201021", "0112010210201101200021", "0112000210201001201011",
            "1001120100210112000102", "2010010011102100101100"};
    /**
     * P-values of gwas1: among the linked 1000, 1100 and 1200, the strongest is 1100 at 1E-8; 9000
     * at 0.5 fails any cut below it.
     */
    static final double[] P1 = {1E-6, 1E-8, 1E-3, 1E-5, 0.5};
    /**
     * P-values of gwas2, used as index trait in the corrected-cut test.
     */
    static final double[] P2 = {0.01, 0.2, 0.3, 0.04, 0.02};

    /**
     * Writes one row per position, with A1 T matching the VCF's ALT T, one beta for all rows, SE
     * 0.05 and N 1000, and returns the written path.
     */
    private Path sumFile(String name, double[] p, double beta) throws IOException {
        StringBuilder tsv = new StringBuilder("CHR\tBP\tA1\tA2\tP\tBETA\tSE\tN\n");
        for (int i = 0; i < POSITIONS.length; i++) {
            tsv.append("1\t").append(POSITIONS[i]).append("\tT\tC\t").append(p[i]).append('\t').append(beta).append("\t0.05\t1000\n");
        }
        return Files.writeString(dir.resolve(name), tsv);
    }

    /**
     * The reference VCF, the two summary files and a gene model with GENE1 over 900-1320.
     */
    private List<String> inputs(String mode) throws IOException {
        // The sample count comes from DOSAGES[0], so every dosage string must have that length.
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        for (int i = 1; i <= DOSAGES[0].length(); i++) {
            vcf.append("\tS").append(i);
        }
        for (int i = 0; i < POSITIONS.length; i++) {
            vcf.append("\n1\t").append(POSITIONS[i]).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            // Digit '0' becomes 0/0, '1' becomes 0/1 and any other digit 1/1, so the genotype's
            // ALT count equals the digit.
            DOSAGES[i].chars().forEach(c -> vcf.append(c == '0' ? "\t0/0" : c == '1' ? "\t0/1" : "\t1/1"));
        }
        Path ref = Files.writeString(dir.resolve("ref.vcf"), vcf.append('\n'));
        // One + strand transcript of GENE1 from 900 to 1320, with exons 900-910, 1000-1115 and
        // 1300-1320; position 1100 falls in the middle exon.
        Path geneModel = dir.resolve("refGene_hg38_kggseq_v2.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(geneModel.toFile()))) {
            out.write(("0\tNM_1\tchr1\t+\t900\t1320\t905\t1310\t3\t900,1000,1300,\t910,1115,1320,\t0\t1;GENE1\tcmpl\tcmpl\t-1,0,0,\t"
                    + "CCCCCATGGCCAAATTTGGGCCCAAAGGGTTTTAAGGGGGGGGGG\t.\t.\n").getBytes(StandardCharsets.UTF_8));
        }
        String columns = "cp12Cols=CHR,BP,A1,A2 pbsCols=P,BETA,SE sampleSizeCols=N";
        List<String> args = new ArrayList<>(Arrays.asList(mode, "-i", ref.toString(), "--disable-qc", "-o", dir.resolve("out").toString(),
                "--gene-model-database", "name=refgene", "path=" + geneModel));
        // The option text is split on spaces into separate arguments, so a temporary path that
        // contains a space would be broken apart.
        args.addAll(Arrays.asList(("--sum-file file=" + sumFile("gwas1.tsv", P1, 0.2) + " " + columns).split(" ")));
        args.addAll(Arrays.asList(("--sum-file file=" + sumFile("gwas2.tsv", P2, -0.1) + " " + columns).split(" ")));
        return args;
    }

    /**
     * Appends to the caller's list, so a list from inputs serves one run; row 0 of the result is
     * the header.
     */
    private List<String[]> run(List<String> args, String... more) throws Exception {
        args.addAll(Arrays.asList(more));
        SetupApplication.execute(args.toArray(new String[0]));
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("out/OutputVariants2TSVTask/variants.hg38.tsv.gz")))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8).lines().map(line -> line.split("\t")).collect(Collectors.toList());
        }
    }

    /**
     * Skips the header and reads column 1 as the position.
     */
    private static List<Integer> positions(List<String[]> rows) {
        return rows.stream().skip(1).map(row -> Integer.parseInt(row[1])).collect(Collectors.toList());
    }

    /**
     * The squared Pearson correlation of the allele counts of two variants.
     */
    private static double r2(int a, int b) {
        // Computed as (n·Sxy − Sx·Sy)² / ((n·Sxx − Sx²)(n·Syy − Sy²)); a constant dosage string
        // gives 0/0 = NaN, which never exceeds a cut, so it counts as unlinked.
        int n = DOSAGES[a].length();
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int i = 0; i < n; i++) {
            int x = DOSAGES[a].charAt(i) - '0', y = DOSAGES[b].charAt(i) - '0';
            sx += x;
            sy += y;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
        }
        double cov = n * sxy - sx * sy;
        return cov * cov / ((n * sxx - sx * sx) * (n * syy - sy * sy));
    }

    /**
     * The kept variants are not linked with each other, and each dropped candidate is linked with a
     * kept variant of a smaller p-value.
     */
    private static void assertPrunedByLD(List<Integer> kept, double[] p, double pCut, double r2Cut) {
        for (int i = 0; i < POSITIONS.length; i++) {
            boolean isKept = kept.contains(POSITIONS[i]);
            boolean droppedByLD = false;
            for (int j = 0; j < POSITIONS.length; j++) {
                // A kept variant must have no kept partner above the cut; a dropped one is
                // explained only by a linked kept partner with a strictly smaller p.
                if (j != i && kept.contains(POSITIONS[j]) && r2(i, j) > r2Cut) {
                    assertFalse(isKept, POSITIONS[i] + " and " + POSITIONS[j] + " are both kept");
                    droppedByLD |= p[j] < p[i];
                }
            }
            // A variant counts as dropped by linkage exactly when it is not kept and its p passes
            // the cut; e.g. at cut 0.01, 9000 (p 0.5) is dropped with no linked partner.
            assertEquals(!isKept && p[i] <= pCut, droppedByLD, String.valueOf(POSITIONS[i]));
        }
    }

    @Test
    void clumpingKeepsTheMostSignificantVariantOfEachLinkedGroupOfTheIndexTrait() throws Exception {
        // With gwas1 as index trait, 1100 (1E-8) wins the linked trio and 5000 (1E-5) passes 0.01.
        List<String[]> rows = run(inputs("clump"), "--p-index", "1", "--p-cut", "0.01", "--r2-cut", "0.2");

        assertEquals(List.of(1100, 5000), positions(rows));
        assertPrunedByLD(positions(rows), P1, 0.01, 0.2);

        List<String> header = Arrays.asList(rows.get(0));
        String[] row = rows.get(1);
        // Columns are named file@field, and the kept row carries both traits: gwas2 has p 0.2 at
        // 1100.
        assertEquals(1E-8, Double.parseDouble(row[header.indexOf("gwas1.tsv@P")]));
        assertEquals(0.2, Double.parseDouble(row[header.indexOf("gwas1.tsv@Beta")]));
        assertEquals(0.2, Double.parseDouble(row[header.indexOf("gwas2.tsv@P")]));
        assertEquals(-0.1, Double.parseDouble(row[header.indexOf("gwas2.tsv@Beta")]));
        // 1100 lies inside exon 1000-1115 of GENE1.
        assertEquals("GENE1", row[header.indexOf("GeneFeature@MarkFeatureGene")]);
        assertEquals("Exonic", row[header.indexOf("GeneFeature@MarkGeneFeature")]);
    }

    @Test
    void theCorrectedCutOfTheIndexTraitKeepsItsFalseDiscoveryRate() throws Exception {
        // Benjamini-Hochberg on 0.01, 0.02, 0.04, 0.2, 0.3: q = 0.05, 0.05, 0.067, 0.25, 0.3.
        List<String[]> rows = run(inputs("clump"), "--p-index", "2", "--p-cut", "0.2", "--p-correct", "bhfdr", "--r2-cut", "0.2");

        // Rows come in position order: 1000 with q 0.01·5/1, 5000 with 0.04·5/3 and 9000 with
        // 0.02·5/2.
        assertEquals(List.of(1000, 5000, 9000), positions(rows));
        int q = Arrays.asList(rows.get(0)).indexOf("gwas2.tsv@Q");
        assertEquals(0.05, Double.parseDouble(rows.get(1)[q]), 1e-9);
        assertEquals(0.04 * 5 / 3, Double.parseDouble(rows.get(2)[q]), 1e-9);
        assertEquals(0.05, Double.parseDouble(rows.get(3)[q]), 1e-9);
    }

    @Test
    void pruningKeepsOneVariantOfEachLinkedGroup() throws Exception {
        // Pruning needs no index trait or cut; assertPrunedByLD with cut 1 still requires 1000 and
        // 1200 to be explained by 1100's smaller gwas1 p.
        List<String[]> rows = run(inputs("prune"), "--r2-cut", "0.2");

        assertEquals(List.of(1100, 5000, 9000), positions(rows));
        assertPrunedByLD(positions(rows), P1, 1, 0.2);
        assertTrue(Arrays.asList(rows.get(0)).containsAll(List.of("gwas1.tsv@P", "gwas1.tsv@Beta", "gwas2.tsv@P", "gwas2.tsv@Beta")));
    }

    @Test
    void aMissingSummaryFileEndsWithAClearMessage() throws Exception {
        List<String> args = inputs("prune");
        // Finds the exact "file=<path>" argument produced by the space split and points it at a
        // file that is not there.
        args.set(args.indexOf("file=" + dir.resolve("gwas2.tsv")), "file=" + dir.resolve("missing.tsv"));

        Exception e = assertThrows(Exception.class, () -> SetupApplication.execute(args.toArray(new String[0])));
        assertTrue(e.getMessage().contains("File not found: " + dir.resolve("missing.tsv")), e.getMessage());
        // The run must fail before it creates the output directory.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    /**
     * Forty unlinked variants 1 Mb apart on 200 subjects: as the 10 Mb window moves on, no two of
     * them are taken for linked, in clumping or in pruning.
     */
    @Test
    void everyUnlinkedVariantIsKeptAsTheWindowMovesOn() throws Exception {
        // A fixed seed keeps the genotypes the same on every run: 0/1 at 0.4, then 1/1 at 0.2 of
        // the remainder, otherwise 0/0.
        Random random = new Random(5);
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        for (int s = 1; s <= 200; s++) vcf.append("\tS").append(s);
        StringBuilder tsv = new StringBuilder("CHR\tBP\tA1\tA2\tP\tBETA\tSE\n");
        for (int v = 1; v <= 40; v++) {
            vcf.append("\n1\t").append(v * 1000000).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            for (int s = 0; s < 200; s++) vcf.append(random.nextDouble() < 0.4 ? "\t0/1" : random.nextDouble() < 0.2 ? "\t1/1" : "\t0/0");
            // p = 1E-4 / v keeps every variant below the clump cut of 0.01, from 1E-4 at v = 1
            // down to 2.5E-6 at v = 40.
            tsv.append("1\t").append(v * 1000000).append("\tT\tC\t").append(1E-4 / v).append("\t0.1\t0.02\n");
        }
        Files.writeString(dir.resolve("ref.vcf"), vcf.append('\n'));
        Files.writeString(dir.resolve("gwas.tsv"), tsv);
        for (String mode : new String[]{"clump", "prune"}) {
            List<String> args = new ArrayList<>(List.of(mode, "-i", dir.resolve("ref.vcf").toString(), "--disable-qc", "--disable-gene-feature",
                    "-o", dir.resolve(mode).toString(), "--threads", "1", "--r2-cut", "0.5",
                    "--sum-file", "file=" + dir.resolve("gwas.tsv"), "cp12Cols=CHR,BP,A1,A2", "pbsCols=P,BETA,SE"));
            if (mode.equals("clump")) args.addAll(List.of("--p-index", "1", "--p-cut", "0.01"));
            SetupApplication.execute(args.toArray(new String[0]));
            try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve(mode + "/OutputVariants2TSVTask/variants.hg38.tsv.gz")))) {
                // 41 lines are the header plus all 40 variants, so neither mode dropped any.
                assertEquals(41, new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().count(), mode);
            }
        }
    }
}
