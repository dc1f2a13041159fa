package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The variant and genotype quality control options of clean, on variants that sit on each side of
 * their thresholds. 4 subjects: S1 and S4 are cases, S2 and S3 controls.
 */
class QualityControlOptionsTest {
    @TempDir
    Path dir;

    /**
     * GlobalPedIndividuals keeps its subjects in static state across tests in the JVM. Clearing
     * them lets the next ped load start empty.
     */
    @AfterEach
    void forgetSubjects() {
        GlobalPedIndividuals.getIndividuals().clear();
        GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
    }

    /**
     * Runs clean on the records into the folder "out" and returns the rows of variants.hg38.tsv.gz
     * (without the header).
     */
    private String clean(String records, String... options) throws Exception {
        Path vcf = Files.writeString(dir.resolve("in.vcf"), "##fileformat=VCFv4.2\n"
                + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\tS4\n" + records);
        // The ped file has no header line. Column 6 marks S1 and S4 as cases (2), and column 5
        // alternates sex 1/2.
        Path ped = Files.writeString(dir.resolve("in.ped"),
                "F1\tS1\t0\t0\t1\t2\nF2\tS2\t0\t0\t2\t1\nF3\tS3\t0\t0\t1\t1\nF4\tS4\t0\t0\t2\t2\n");
        Path out = dir.resolve("out");
        // The test's options come after the fixed ones.
        SetupApplication.execute(Stream.concat(Stream.of("clean", "-i", vcf.toString(), "-o", out.toString(),
                "--ped-file", ped.toString()), Stream.of(options)).toArray(String[]::new));
        try (InputStream in = new GZIPInputStream(Files.newInputStream(out.resolve("variants.hg38.tsv.gz")))) {
            // Joined with "\n" and no trailing newline, to match the expected literals.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(line -> line.startsWith("1\t")).collect(Collectors.joining("\n"));
        }
    }

    /**
     * The INFO keys of the FS and custom INFO filters reach their filters; the custom genotype
     * filter, PL and AD drop genotypes; the FILTER rule drops LowQ. '--gty-gq 0' with
     * '--show-gty-qc-metrics' leaves out the GQ line of the summary.
     */
    @Test
    void infoFormatAndFilterRulesDropWhatFails() throws Exception {
        // 100 passes FS 10 < 60 and XS 0 < 1. 200 fails FS 70 > 60, 300 fails XS 2, and 400 fails
        // the PASS rule. Only 100, 500 and 600 remain.
        String rows = clean("1\t100\t.\tC\tT\t50\tPASS\tFS=10;XS=0\tGT\t0/1\t0/1\t0/0\t0/1\n"
                        + "1\t200\t.\tA\tG\t50\tPASS\tFS=70\tGT\t0/1\t0/1\t0/0\t0/1\n"
                        + "1\t300\t.\tA\tG\t50\tPASS\tXS=2\tGT\t0/1\t0/1\t0/0\t0/1\n"
                        + "1\t400\t.\tA\tG\t50\tLowQ\t.\tGT\t0/1\t0/1\t0/0\t0/1\n"
                        // S2 fails PL (second lowest 5), S3 AD (10 % alternative reads at 0/1), S4 XQ
                        + "1\t500\t.\tA\tG\t50\tPASS\t.\tGT:DP:AD:PL:XQ\t0/1:20:10,10:30,0,40:1\t0/1:20:10,10:30,5,40:1"
                        + "\t0/1:20:9,1:30,0,40:1\t1/1:20:0,20:40,30,0:0\n"
                        // S2 fails the default --gty-ad-hom-ref 0.05 (40 % alternative reads at 0/0)
                        + "1\t600\t.\tA\tG\t50\tPASS\t.\tGT:DP:AD:PL:XQ\t0/1:20:10,10:30,0,40:1\t0/0:20:12,8:0,30,40:1"
                        + "\t0/0:20:20,0:0,30,40:1\t0/1:20:10,10:30,0,40:1\n",
                "--seq-fs", "60", "--seq-info", "keyword=XS", "rule=XS.toFloat()<1",
                "--gty-qc", "keyword=XQ", "rule=XQ.toInt()>0", "--seq-filter", "value.valueEquals(\"PASS\")",
                "--gty-gq", "0", "--show-gty-qc-metrics");

        // ref-hom/het/alt-hom/missing counts of all, cases and controls
        assertEquals("1\t100\tC\tT\t1\t3\t0\t0\t0\t2\t0\t0\t1\t1\t0\t0\n"
                + "1\t500\tA\tG\t0\t1\t0\t3\t0\t1\t0\t1\t0\t0\t0\t2\n"
                + "1\t600\tA\tG\t1\t2\t0\t1\t0\t2\t0\t0\t1\t0\t0\t1", rows);
    }

    /**
     * HWE and MAF drop variants; a second run into the same folder with other options is not
     * answered from the files of the first.
     */
    @Test
    void sampleFiltersAndARunWithOtherOptions() throws Exception {
        // AF of 100 is 4/8 = 0.5.
        String records = "1\t100\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t0/1\t0/0\t1/1\n"
                + "1\t200\t.\tA\tG\t50\tPASS\t.\tGT\t0/0\t1/1\t0/0\t1/1\n"  // exact HWE p 0.086
                + "1\t300\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0\t0/0\t0/0\n"  // AF 1/8
                + "1\t400\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t1/1\t1/1\t1/1\n"; // AF 7/8
        // HWE 0.086 < 0.1 drops 200. MAF 1/8 lies outside 0.2~0.5, which drops 300 and 400. 100
        // stays at 0.5, the inclusive upper bound.
        assertEquals(" 100", positions(clean(records, "--hwe", "0.1", "--local-maf", "0.2~0.5")));
        // A second run into the same "out" folder. AF 0.3~1 drops only 300 (1/8), so 400 (7/8)
        // comes back, which proves the earlier result was not reused.
        assertEquals(" 100 200 400", positions(clean(records, "--seq-af", "0.3~1")));
    }

    /**
     * Each position gets a leading space, e.g. " 100 200 400".
     */
    private static String positions(String rows) {
        return rows.lines().map(line -> " " + line.split("\t")[1]).collect(Collectors.joining());
    }
}
