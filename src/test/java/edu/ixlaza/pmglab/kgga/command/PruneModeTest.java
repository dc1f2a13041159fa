/*
 * Runs the prune mode on small hand-made VCFs. One case checks that association-based pruning
 * keeps the best-scored variant of each linked group. Two others check that only pairs within the
 * window are compared and that unlinked variants survive as the window moves on. A run without any
 * cut-off logs a message and writes no output. `inputs` and `with` assemble the command lines, and
 * each test reads the gzipped variant table back.
 */
package edu.ixlaza.pmglab.kgga.command;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import edu.ixlaza.pmglab.kgga.command.executor.VariantPruneProgram;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

class PruneModeTest {
    @TempDir
    Path dir;

    /**
     * Twelve subjects, the cases S1-S6 listed first in the ped file; one row of carriers (1) per
     * variant. 1000, 1100 and 1200 are linked (r^2 >= 0.5), 1200 with the largest effect; 5000 is
     * unlinked and associated; 9000 is unlinked and not associated (p = 1).
     */
    private String[] inputs() throws Exception {
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        StringBuilder ped = new StringBuilder("FID\tIID\tPID\tMID\tSEX\tDISEASE\n");
        for (int i = 1; i <= 12; i++) {
            vcf.append("\tS").append(i);
            // S1-S6 are cases (2) and S7-S12 controls (1).
            ped.append("F").append(i).append("\tS").append(i).append("\t0\t0\t1\t").append(i <= 6 ? 2 : 1).append('\n');
        }
        // One character per subject S1-S12, with '1' written as 0/1. 1200 is carried by S1-S5 and
        // S7, 1000 by S1-S4 and S7, 1100 by S1-S3 and S7. 5000 is carried by S3-S6 and S12, and
        // 9000 by S1, S3, S5, S7, S9 and S11 (three cases, three controls).
        String[][] carriers = {{"1000", "111100100000"}, {"1100", "111000100000"}, {"1200", "111110100000"},
                {"5000", "001111000001"}, {"9000", "101010101010"}};
        for (String[] row : carriers) {
            vcf.append("\n1\t").append(row[0]).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            row[1].chars().forEach(c -> vcf.append(c == '1' ? "\t0/1" : "\t0/0"));
        }
        Path in = Files.writeString(dir.resolve("in.vcf"), vcf.append('\n'));
        Path pedFile = Files.writeString(dir.resolve("in.ped"), ped);
        // The base command without any cut-off, so `with` must add one for pruning to take place.
        return new String[]{"prune", "-i", in.toString(), "-o", dir.resolve("prune").toString(), "--disable-qc",
                "--disable-gene-feature", "--ped-file", pedFile.toString()};
    }

    private static String[] with(String[] args, String... more) {
        // Copies the base arguments and appends the extra ones after them.
        String[] all = Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    @Test
    void theBestScoredVariantOfEachLinkedGroupPassingThePCutIsKept() throws Exception {
        // p below 0.5 drops 9000. r² above 0.3 groups 1000, 1100 and 1200, and the logistic beta
        // picks the survivor of that group.
        SetupApplication.execute(with(inputs(), "--p-cut", "0.5", "--r2-cut", "0.3",
                "--prune-score-field", "DISEASE_Assoc@Logistic_Add_Beta"));

        String tsv;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(dir.resolve("prune/variants.hg38.tsv.gz")))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            tsv = out.toString(StandardCharsets.UTF_8);
        }
        java.util.List<String> rows = tsv.lines().filter(line -> !line.startsWith("##")).collect(Collectors.toList());
        java.util.List<String> header = Arrays.asList(rows.get(0).split("\t"));
        // Column 1 is POS. 1000 and 1100 lose to 1200's larger beta, and 9000 fails the p cut.
        assertEquals(java.util.List.of("1200", "5000"), rows.stream().skip(1).map(row -> row.split("\t")[1]).collect(Collectors.toList()), tsv);

        // 1200: 5 of 6 cases and 1 of 6 controls carry it, so OR = 25 and the Wald p is 0.0377.
        String[] best = rows.get(1).split("\t");
        // The beta is ln 25 ≈ 3.219. Its standard error is sqrt(1/5 + 1/1 + 1/1 + 1/5) = sqrt(2.4)
        // ≈ 1.549, so z ≈ 2.078.
        assertEquals(Math.log(25), Double.parseDouble(best[header.indexOf("DISEASE_Assoc@Logistic_Add_Beta")]), 1e-6);
        assertEquals(0.0377, Double.parseDouble(best[header.indexOf("DISEASE_Assoc@Logistic_Add_P")]), 1e-4);
    }

    /**
     * Three identical variants: 1:1100 is pruned against 1:1000, 1:1201000 lies beyond the default
     * 500 kb window and stays; with a 0 kb window no pair is compared.
     */
    @Test
    void onlyVariantsWithinTheWindowArePruned() throws Exception {
        // All three sites carry the same genotypes (0/1, 0/0, 1/1, 0/1), so each pair has r² = 1.
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\tS4\n");
        for (String position : new String[]{"1000", "1100", "1201000"}) {
            vcf.append("1\t").append(position).append("\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t0/0\t1/1\t0/1\n");
        }
        Path in = Files.writeString(dir.resolve("window.vcf"), vcf);
        // `-o` is last so `with` supplies the output directory and any further options.
        String[] args = {"prune", "-i", in.toString(), "--disable-qc", "--disable-gene-feature", "--r2-cut", "0.8", "-o"};
        SetupApplication.execute(with(args, dir.resolve("default").toString()));
        // A 0 kb window leaves no pair inside it.
        SetupApplication.execute(with(args, dir.resolve("none").toString(), "--prune-window", "0"));

        // Expected positions for each run: the default window removes 1100 only.
        for (String[] expected : new String[][]{{"default", "[1000, 1201000]"}, {"none", "[1000, 1100, 1201000]"}}) {
            try (InputStream stream = new GZIPInputStream(Files.newInputStream(dir.resolve(expected[0] + "/variants.hg38.tsv.gz")))) {
                String tsv = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(expected[1], tsv.lines().filter(line -> line.startsWith("1\t"))
                        .map(line -> line.split("\t")[1]).collect(Collectors.toList()).toString(), tsv);
            }
        }
    }

    /**
     * Forty unlinked variants on 200 subjects, by turns one alone and three 100 kb apart, 1 Mb
     * between the groups: as the 500 kb window moves on, none is taken for linked with another.
     */
    @Test
    void everyUnlinkedVariantIsKeptAsTheWindowMovesOn() throws Exception {
        java.util.Random random = new java.util.Random(5);
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        for (int s = 1; s <= 200; s++) vcf.append("\tS").append(s);
        for (int v = 0; v < 40; v++) {
            // Group v/4 starts at v/4 × 3 Mb. The lone variant is at +1 Mb, and the three others
            // at +2.0, +2.1 and +2.2 Mb. For example, v = 5 sits at 5,000,000.
            vcf.append("\n1\t").append(v / 4 * 3000000 + (v % 4 == 0 ? 1000000 : 1900000 + v % 4 * 100000)).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            // Independent draws per subject: 0/1 with 0.4, 1/1 with 0.6 × 0.2 = 0.12, and 0/0
            // otherwise. So the variants are unlinked but for chance.
            for (int s = 0; s < 200; s++) vcf.append(random.nextDouble() < 0.4 ? "\t0/1" : random.nextDouble() < 0.2 ? "\t1/1" : "\t0/0");
        }
        Path in = Files.writeString(dir.resolve("unlinked.vcf"), vcf.append('\n'));
        // A single thread makes the window move through the variants in one pass.
        SetupApplication.execute(new String[]{"prune", "-i", in.toString(), "--disable-qc", "--disable-gene-feature", "--r2-cut", "0.5",
                "--threads", "1", "-o", dir.resolve("unlinked").toString()});
        try (InputStream stream = new GZIPInputStream(Files.newInputStream(dir.resolve("unlinked/variants.hg38.tsv.gz")))) {
            // All 40 variants remain.
            assertEquals(40, new String(stream.readAllBytes(), StandardCharsets.UTF_8).lines().filter(line -> line.startsWith("1\t")).count());
        }
    }

    @Test
    void withoutACutOffNothingIsPruned() throws Exception {
        String[] args = inputs();
        // The logback type exposes appenders, so the prune program's log can be captured.
        Logger logger = (Logger) LoggerFactory.getLogger(VariantPruneProgram.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            SetupApplication.execute(args);
        } finally {
            // Detached in `finally` so the appender never outlives this test.
            logger.detachAppender(appender);
        }
        assertTrue(appender.list.stream().anyMatch(event -> event.getFormattedMessage().contains("No prune options [--r2-cut] or [--p-cut]")));
        // Without a cut-off, the output directory is never created.
        assertFalse(Files.exists(dir.resolve("prune")));
    }
}
