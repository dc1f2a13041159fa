/*
 * Runs the gbc toolkit commands from the start through SetupApplication on VCF and GTB files
 * written to a temporary directory: collect, sort, concat, ld and make-database. Helpers write a
 * VCF with given individuals and records, convert it to GTB in its own record order, and read a
 * GTB back into a list. Each test then checks record order, individuals, derived properties such
 * as AC, AN and AF, genotypes, the index, or the errors for invalid inputs.
 */
package edu.ixlaza.pmglab.gtb.command;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.VCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The toolkit programs of the ccf/gbc modes, run from the start on small files made here.
 */
class ToolkitProgramsTest {
    /**
     * The header stops at FORMAT, so every file built from it must append a tab and its individual
     * names.
     */
    static final String HEADER = "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT";

    @TempDir
    File dir;

    File vcf(String name, String individuals, String... records) throws IOException {
        File file = new File(dir, name);
        // Individual names are passed already tab-joined, and each record ends with a newline.
        Files.writeString(file.toPath(), HEADER + "\t" + individuals + "\n" + String.join("\n", records) + "\n");
        return file;
    }

    /**
     * The VCF converted to GTB in its own record order.
     */
    File gtb(File vcf) throws IOException {
        File gtb = new File(dir, vcf.getName() + ".gtb");
        // One thread and an identity bridge keep the records in VCF order, which the sort and
        // concat tests need as their unsorted input.
        Processor.setInput(new VCFInputOption(vcf))
                .setOutput(new GTBOutputOption(gtb), (inputs, output) -> output.addIndividuals(inputs.fastGet(0).getIndividuals()))
                .bridge(variant -> variant)
                .submit(1);
        return gtb;
    }

    static java.util.List<Variant> read(File gtb) throws IOException {
        java.util.List<Variant> variants = new ArrayList<>();
        try (GTBReader reader = new GTBReader(new GTBManager(gtb))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                variants.add(variant);
            }
        }
        return variants;
    }

    @Test
    void collectMergesTheIndividualsAndSitesOfItsInputs() throws Exception {
        File a = vcf("a.vcf", "S1\tS2", "1\t100\t.\tA\tG\t.\t.\t.\tGT\t0/1\t1/1", "1\t300\t.\tC\tT\t.\t.\t.\tGT\t0/0\t./.");
        // b shares S2 with a and adds S3, so the merged file has three individuals.
        File b = vcf("b.vcf", "S2\tS3", "2\t50\t.\tT\tC\t.\t.\t.\tGT\t1/1\t0/1", "1\t200\t.\tG\tA\t.\t.\t.\tGT\t0/1\t0/0");
        File out = new File(dir, "collected.gtb");
        SetupApplication.execute("gbc", "collect", a.getPath(), b.getPath(), "--type", "VCF", "-o", out.getPath(), "-t", "1");

        GTBManager manager = new GTBManager(out);
        // Individuals are merged in order of first appearance, and the shared S2 appears once.
        assertEquals(List.wrap("S1", "S2", "S3"), new List<>(manager.getIndividuals()));
        java.util.List<Variant> variants = read(out);
        assertEquals(4, variants.size());
        Variant first = variants.get(0);
        assertEquals(100, first.getPosition());
        assertEquals(List.wrap("A", "G"), new List<>(first.getAlleles()));
        // 1:100 comes only from a, where 0/1 and 1/1 give AC 3 of AN 4, and S3, absent from a,
        // adds nothing, so AF is 3/4 = 0.75.
        assertEquals(3, (Integer) first.getProperty("AC"));
        assertEquals(4, (Integer) first.getProperty("AN"));
        assertEquals(0.75f, (Float) first.getProperty("AF"));
        // the genotypes are left out, and their counts are kept
        assertEquals(0, first.getGenotypes().size());
        ICounter counter = ICounter.decode((Bytes) first.getProperty("GT_COUNTER"));
        assertEquals(1, counter.count(Genotype.of(0, 1)));
        assertEquals(1, counter.count(Genotype.of(1, 1)));

        // the sites of the GTB files, collected in coordinate order
        File sites = new File(dir, "sites.gtb");
        // --only-site takes GTB inputs and returns the sites in coordinate order, so chromosome 1
        // comes before 2:50.
        SetupApplication.execute("gbc", "collect", gtb(a).getPath(), gtb(b).getPath(), "--only-site", "-o", sites.getPath(), "-t", "1");
        java.util.List<Integer> positions = new ArrayList<>();
        read(sites).forEach(variant -> positions.add(variant.getPosition()));
        assertEquals(java.util.List.of(100, 200, 300, 50), positions);
    }

    @Test
    void sortPutsTheVariantsInCoordinateOrder() throws Exception {
        // chromosomes in scrambled order, chromosome 1 split in two
        File unsorted = gtb(vcf("u.vcf", "S1\tS2",
                "2\t10\t.\tA\tG\t.\t.\t.\tGT\t0/1\t1/1",
                "1\t500\t.\tC\tT\t.\t.\t.\tGT\t1/1\t0/0",
                "X\t5\t.\tC\tT\t.\t.\t.\tGT\t0/0\t0/0",
                "3\t7\t.\tC\tT\t.\t.\t.\tGT\t0/0\t0/0",
                "1\t20\t.\tG\tA\t.\t.\t.\tGT\t0/0\t0/1"));
        File out = new File(dir, "sorted.gtb");
        // The input puts chromosome 1 both before and after other chromosomes, so a plain merge of
        // blocks is not enough.
        SetupApplication.execute("gbc", "sort", unsorted.getPath(), "-o", out.getPath(), "--silent");

        java.util.List<String> coordinates = new ArrayList<>();
        java.util.List<Variant> variants = read(out);
        variants.forEach(variant -> coordinates.add(variant.getCoordinate().toString()));
        assertEquals(java.util.List.of("1:20", "1:500", "2:10", "3:7", "X:5"), coordinates);
        // genotypes travel with their variant
        assertSame(Genotype.of(1, 1), variants.get(1).getGenotypes().get(0));
        assertTrue(new GTBManager(out).getIndexer().isOrdered());

        // each chromosome in one ordered block, the blocks in the order 2, X, 1
        File blocks = gtb(vcf("blocks.vcf", "S1", "2\t10\t.\tA\tG\t.\t.\t.\tGT\t0/1", "X\t5\t.\tC\tT\t.\t.\t.\tGT\t0/1",
                "1\t5\t.\tG\tA\t.\t.\t.\tGT\t0/1", "1\t7\t.\tG\tA\t.\t.\t.\tGT\t0/1"));
        SetupApplication.execute("gbc", "sort", blocks.getPath(), "-o", out.getPath(), "--silent");
        coordinates.clear();
        read(out).forEach(variant -> coordinates.add(variant.getCoordinate().toString()));
        // Each chromosome was already ordered within its block, so only the order of the blocks
        // changes, to 1, 2, X. The same output file is written again.
        assertEquals(java.util.List.of("1:5", "1:7", "2:10", "X:5"), coordinates);
    }

    @Test
    void concatJoinsFilesOfTheSameIndividualsOnly() throws Exception {
        File a = gtb(vcf("a.vcf", "S1\tS2", "2\t10\t.\tA\tG\t.\t.\t.\tGT\t0/1\t1/1", "1\t500\t.\tC\tT\t.\t.\t.\tGT\t1/1\t0/0"));
        File b = gtb(vcf("b.vcf", "S1\tS2", "1\t20\t.\tG\tA\t.\t.\t.\tGT\t0/0\t0/1", "1\t30\t.\tG\tA\t.\t.\t.\tGT\t0/0\t0/1"));
        File out = new File(dir, "joined.gtb");
        // The --filter expression drops 1:30. Output is in coordinate order, although a was listed
        // first and starts with 2:10.
        SetupApplication.execute("gbc", "concat", a.getPath(), b.getPath(), "-o", out.getPath(), "--filter", "variant.getPosition() != 30", "--build-index", "-t", "2");

        java.util.List<String> coordinates = new ArrayList<>();
        java.util.List<Variant> variants = read(out);
        variants.forEach(variant -> coordinates.add(variant.getCoordinate().toString()));
        assertEquals(java.util.List.of("1:20", "1:500", "2:10"), coordinates);
        assertSame(Genotype.of(1, 1), variants.get(1).getGenotypes().get(0));
        assertTrue(new GTBManager(out).getIndexer().isOrdered());

        File other = gtb(vcf("c.vcf", "S1\tS3", "1\t40\t.\tG\tA\t.\t.\t.\tGT\t0/0\t0/1"));
        // c replaces S2 with S3, so concat refuses to join it with a.
        assertThrows(ParameterException.class, () -> SetupApplication.execute("gbc", "concat", a.getPath(), other.getPath(), "-o", out.getPath()));
    }

    @Test
    void ldGivesTheSquaredCorrelationOfThePairsInAWindow() throws Exception {
        // dosages x 0 1 2 1 0 2, y 0 1 2 2 0 1, w 1 0 1 0 1 1, v = 2 - x; u = x lies outside the window
        String[] dosage = {"0/0", "0/1", "1/1"};
        // Row order is x, y, w, v, u, and each number is a count of G alleles mapped to 0/0, 0/1
        // or 1/1.
        int[][] rows = {{0, 1, 2, 1, 0, 2}, {0, 1, 2, 2, 0, 1}, {1, 0, 1, 0, 1, 1}, {2, 1, 0, 1, 2, 0}, {0, 1, 2, 1, 0, 2}};
        int[] positions = {100, 200, 300, 400, 20000};
        String[] records = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            StringBuilder record = new StringBuilder("1\t" + positions[i] + "\t.\tA\tG\t.\t.\t.\tGT");
            for (int d : rows[i]) {
                record.append('\t').append(dosage[d]);
            }
            records[i] = record.toString();
        }
        File input = gtb(vcf("ld.vcf", "S1\tS2\tS3\tS4\tS5\tS6", records));

        // r2: x-y 9/16, x-v 1, y-v 9/16 are kept; y-w 3/16, x-w 0 and w-v 0 fall under --min-assoc 0.2
        assertEquals(java.util.List.of("100-200:0.5625", "100-400:1.0", "200-400:0.5625"), ld(input, "all"));
        // the individuals S3, S2, S1 and one the file lacks: x = y = 2 - v, w uncorrelated
        assertEquals(java.util.List.of("100-200:1.0", "100-400:1.0", "200-400:1.0"), ld(input, "subset", "--individual", "S3,S2,S1,X"));
    }

    /**
     * Runs ld on the file into a CCF named after the test case, then renders each output record as
     * POS1-POS2:R^2 in the order they were written.
     */
    java.util.List<String> ld(File input, String name, String... options) throws Exception {
        File out = new File(dir, name + ".ld.ccf");
        java.util.List<String> args = new ArrayList<>(java.util.List.of("gbc", "ld", input.getPath(), "--geno-ld", "--seq-an", "2~",
                "-o", out.getPath(), "-t", "1", "--silent"));
        args.addAll(java.util.List.of(options));
        SetupApplication.execute(args.toArray(new String[0]));

        java.util.List<String> pairs = new ArrayList<>();
        try (CCFReader reader = new CCFReader(out)) {
            BoxRecord record = reader.getRecord();
            while (reader.read(record)) {
                pairs.add(record.get("POS1") + "-" + record.get("POS2") + ":" + record.get("R^2"));
            }
        }
        return pairs;
    }

    @Test
    void makeDatabaseFailsOnAListedFileThatCannotBeOpened() throws Exception {
        File present = new File(dir, "dbnsfp.tsv");
        Files.writeString(present.toPath(), "#chr\tpos(1-based)\tref\talt\tREVEL_rankscore\n1\t100\tA\tG\t0.5\n");
        File out = new File(dir, "dbnsfp.gtb");
        // The path option lists two comma-separated files, and the absent one makes the whole
        // command fail with UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> SetupApplication.execute("gbc", "make-database", "--dbnsfp", "path=" + present + "," + new File(dir, "absent.tsv"), "-o", out.getPath(), "-t", "1", "--silent"));
    }

    @Test
    void makeDatabaseBuildsAGWASSummaryDatabase() throws Exception {
        File summary = new File(dir, "gwas.tsv");
        Files.writeString(summary.toPath(), "chromosome\tbase_pair_location\tother_allele\teffect_allele\tbeta\tp_value\tvariant_id\n"
                + "1\t900\tC\tT\t-0.25\t0.01\trs1\n"
                + "2\t500\tA\tG\t0.5\t1e-8\trs2\n"
                + "1\t100\tG\tA\t0.125\t0.5\trs3\n");
        File out = new File(dir, "gwas.gtb");
        // group=Study sets the prefix of the summary fields, so beta is stored as Study@beta.
        SetupApplication.execute("gbc", "make-database", "--gwas", "path=" + summary, "group=Study", "-o", out.getPath(), "-t", "1", "--silent");

        java.util.List<Variant> variants = read(out);
        assertEquals(3, variants.size());
        // The output is sorted by coordinate, so rs1 at 1:900 lands at index 1, between 1:100 and
        // 2:500.
        Variant rs1 = variants.get(1);
        assertEquals("1:100 1:900 2:500", variants.get(0).getCoordinate() + " " + rs1.getCoordinate() + " " + variants.get(2).getCoordinate());
        // other_allele comes first, as the reference, and effect_allele second.
        assertEquals(List.wrap("C", "T"), new List<>(rs1.getAlleles()));
        assertEquals("rs1", rs1.getProperty("ID"));
        assertEquals(-0.25f, (Float) rs1.getProperty("Study@beta"));
        assertEquals(1e-8f, (Float) variants.get(2).getProperty("Study@p_value"));
        // The summary has no standard_error column, so that field reads as NaN instead of being
        // absent.
        assertTrue(Float.isNaN((Float) rs1.getProperty("Study@standard_error")));
    }

    @Test
    void makeDatabaseLeavesAScoreMissingFromAFileEmpty() throws Exception {
        File first = new File(dir, "dbnsfp1.tsv");
        Files.writeString(first.toPath(), "#chr\tpos(1-based)\tref\talt\tREVEL_rankscore\tMetaRNN_rankscore\n"
                + "1\t100\tA\tG\t0.5\t0.25\n");
        File second = new File(dir, "dbnsfp2.tsv");
        // The second file has no MetaRNN_rankscore column, while the first has both scores.
        Files.writeString(second.toPath(), "#chr\tpos(1-based)\tref\talt\tREVEL_rankscore\n"
                + "1\t200\tC\tT\t0.75\n");
        File out = new File(dir, "dbnsfp.gtb");
        SetupApplication.execute("gbc", "make-database", "--dbnsfp", "path=" + first + "," + second, "-o", out.getPath(), "-t", "1", "--silent");

        java.util.List<Variant> variants = read(out);
        assertEquals(2, variants.size());
        // Each score column becomes a field named dbNSFP_rankscore@ followed by the score name.
        assertEquals(0.25f, (Float) variants.get(0).getProperty("dbNSFP_rankscore@MetaRNN"), 1e-3f);
        assertEquals(0.75f, (Float) variants.get(1).getProperty("dbNSFP_rankscore@REVEL"), 1e-3f);
        // The record from the second file leaves MetaRNN as NaN, so a column absent from a file
        // fills with NaN and does not borrow a value from the other file.
        assertTrue(Float.isNaN((Float) variants.get(1).getProperty("dbNSFP_rankscore@MetaRNN")));
    }
}
