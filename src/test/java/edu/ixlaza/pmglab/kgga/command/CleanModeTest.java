package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Runs the clean mode from the command line on files written into the temporary folder. The plink2
 * tests are skipped, not failed, when no plink2 is found on PATH.
 */
class CleanModeTest {
    @TempDir
    Path dir;

    /**
     * The subjects of the ped file stay for the whole process (one run per process); the runs of
     * other tests in this JVM start without them.
     */
    @AfterEach
    void forgetSubjects() {
        GlobalPedIndividuals.getIndividuals().clear();
        // The subjects and the phenotypes are both reset. Either one left behind would carry
        // case/control labels into a run that has no ped file.
        GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
    }

    /**
     * Runs clean on 5 variants of 4 subjects (S1, S4 cases; S2, S3 controls) in two files: 1:200
     * fails QUAL >= 30, 1:300 has no alternate allele once its GQ 5 genotype is dropped, 2:5000 keeps
     * 2 of 4 genotypes (DP 4 is dropped) below --min-obs-rate 0.7; 1:100 and 2:6000 are kept.
     */
    private Path clean(String... options) throws Exception {
        String header = "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\tS4\n";
        Path vcf1 = Files.writeString(dir.resolve("chr1.vcf"), header
                + "1\t100\t.\tC\tT\t50\tPASS\t.\tGT:GQ:DP\t0/1:99:20\t0/1:99:20\t0/0:99:20\t0/1:99:20\n"
                + "1\t200\t.\tA\tG\t10\tPASS\t.\tGT:GQ:DP\t0/1:99:20\t0/0:99:20\t0/0:99:20\t0/0:99:20\n"
                + "1\t300\t.\tA\tG\t50\tPASS\t.\tGT:GQ:DP\t0/1:5:20\t0/0:99:20\t0/0:99:20\t0/0:99:20\n");
        // 2:5000 has 2 of 4 calls once DP 4 and ./. are gone, 0.5 < 0.7, so it is dropped. 2:6000
        // keeps 3 of 4, 0.75, so it stays.
        Path vcf2 = Files.writeString(dir.resolve("chr2.vcf"), header
                + "2\t5000\t.\tC\tT\t50\tPASS\t.\tGT:GQ:DP\t0/0:99:20\t0/1:99:4\t./.:.:.\t1/1:99:20\n"
                + "2\t6000\t.\tG\tA\t50\tPASS\t.\tGT:GQ:DP\t1/1:99:20\t0/0:99:20\t0/0:99:20\t./.:.:.\n");
        // Standard PED columns: family, subject, father, mother, sex, phenotype (2 is case, 1 is
        // control). The subjects are in the same order as the VCF columns.
        Path ped = Files.writeString(dir.resolve("in.ped"),
                "F1\tS1\t0\t0\t1\t2\nF2\tS2\t0\t0\t2\t1\nF3\tS3\t0\t0\t1\t1\nF4\tS4\t0\t0\t2\t2\n");
        Path out = dir.resolve("clean");
        // The fixed options come first and each test's own options are appended after them.
        String[] args = Stream.concat(Stream.of("clean", "-i", vcf1.toString(), "-i", vcf2.toString(), "-o", out.toString(),
                "--ped-file", ped.toString(), "--min-obs-rate", "0.7"), Stream.of(options)).toArray(String[]::new);
        SetupApplication.execute(args);
        return out;
    }

    private static String gunzip(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void variantsFailingQualityControlAreDroppedAndTheRestExported() throws Exception {
        Path out = clean("--output-gty-format", "VCF");

        // CHROM POS REF ALT, then ref-hom/het/alt-hom/missing counts of all, cases and controls
        String tsv = gunzip(out.resolve("variants.hg38.tsv.gz"));
        assertTrue(tsv.contains("\nCHROM\tPOS\tREF\tALT\tGTYSUM@RefHomGtyNum_ALL\t"), tsv);
        // 1:100 holds 0/1 0/1 0/0 0/1. All is 1 3 0 0. Cases S1 and S4 are 0 2 0 0. Controls S2
        // and S3 are 1 1 0 0.
        assertTrue(tsv.contains("\n1\t100\tC\tT\t1\t3\t0\t0\t0\t2\t0\t0\t1\t1\t0\t0\n"), tsv);
        // 2:6000 holds 1/1 0/0 0/0 ./. All is 2 0 1 1. Cases are 0 0 1 1. Controls are 2 0 0 0.
        assertTrue(tsv.contains("\n2\t6000\tG\tA\t2\t0\t1\t1\t0\t0\t1\t1\t2\t0\t0\t0\n"), tsv);
        // The column header plus the two kept variants. The "##" lines come before the header,
        // which is why it is matched after a newline.
        assertEquals(3, tsv.lines().filter(line -> !line.startsWith("##")).count(), tsv);

        String genotypes = gunzip(out.resolve("variants.annot.hg38.vcf.gz"));
        assertTrue(genotypes.contains("\tFORMAT\tS1\tS2\tS3\tS4\n"), genotypes);
        // Only GT is exported, and QUAL, FILTER and INFO are written as ".".
        assertTrue(genotypes.contains("\n1\t100\t.\tC\tT\t.\t.\t.\tGT\t0/1\t0/1\t0/0\t0/1\n"), genotypes);
        assertTrue(genotypes.contains("\n2\t6000\t.\tG\tA\t.\t.\t.\tGT\t1/1\t0/0\t0/0\t./.\n"), genotypes);
        assertEquals(2, genotypes.lines().filter(line -> !line.startsWith("#")).count(), genotypes);
    }

    private static File plink2() {
        File plink2 = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(folder -> new File(folder, "plink2")).filter(File::canExecute).findFirst().orElse(null);
        // assumeTrue marks the test as skipped when plink2 is absent.
        assumeTrue(plink2 != null, "plink2 is not installed");
        return plink2;
    }

    @Test
    void plink2RunsOnTheExportedBedFiles() throws Exception {
        File plink2 = plink2();

        Path out = clean("--plink2", "path=" + plink2, "gtyFormat=PLINK_BED", "options=--freq counts");

        // The ID is built as chrom:pos_REF_ALT, and REF is written as the first allele. The
        // .acount file then reverses that order.
        assertEquals("1\t1:100_C_T\t0\t100\tC\tT\n2\t2:6000_G_A\t0\t6000\tG\tA\n",
                Files.readString(out.resolve("variants.annot.hg38.bim")));
        // The .fam file takes the family, parents, sex and phenotype from the ped file.
        assertTrue(Files.readString(out.resolve("variants.annot.hg38.fam")).startsWith("F1\tS1\t0\t0\t1\t2\n"));
        // plink2 takes the second .bim allele as REF and counts the first: C 5 of 8, G 4 of 6
        String counts = Files.readString(out.resolve("variants.annot.hg38.acount"));
        assertTrue(counts.contains("\n1\t1:100_C_T\tT\tC\t5\t8\n"), counts);
        assertTrue(counts.contains("\n2\t2:6000_G_A\tA\tG\t4\t6\n"), counts);
    }

    @Test
    void plink2RunsOnTheExportedPgenFilesByDefault() throws Exception {
        // No gtyFormat is given, so the export is PGEN.
        Path out = clean("--plink2", "path=" + plink2(), "options=--freq counts");

        // the .pgen is written by the pgenlib stand-in itself: ALT counts T 3 of 8, A 2 of 6
        String counts = Files.readString(out.resolve("variants.annot.hg38.acount"));
        assertTrue(counts.contains("\n1\t1:100_C_T\tC\tT\t3\t8\n"), counts);
        assertTrue(counts.contains("\n2\t2:6000_G_A\tG\tA\t2\t6\n"), counts);
    }

    @Test
    void phasedGenotypesAreExportedAsPgenThroughPlink2() throws Exception {
        Path vcf = Files.writeString(dir.resolve("phased.vcf"), "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\n"
                + "1\t100\t.\tC\tT\t50\tPASS\t.\tGT\t0|1\t1|1\t0|0\n3\t10\t.\tG\tA\t50\tPASS\t.\tGT\t1|0\t.|.\t0|1\n");
        Path out = dir.resolve("pgen");
        // No ped file is given. The "|" separators mark the calls as phased, and ".|." is a
        // missing call.
        SetupApplication.execute("clean", "-i", vcf.toString(), "-o", out.toString(), "--output-gty-format", "PLINK_PGEN");

        // plink2() is called only after the export, so without plink2 the clean run still happens
        // before the test is skipped.
        Process freq = new ProcessBuilder(plink2().getPath(), "--pfile", out.resolve("variants.annot.hg38").toString(),
                "--freq", "counts", "--out", out.resolve("freq").toString()).start();
        // Drains stdout so plink2 cannot block on a full pipe before waitFor returns.
        freq.getInputStream().readAllBytes();
        assertEquals(0, freq.waitFor());
        String counts = Files.readString(out.resolve("freq.acount"));
        // T: 0|1, 1|1, 0|0 give 3 of 6. A at 3:10 gives 2 of 4, because the missing .|. is not
        // counted.
        assertTrue(counts.contains("\n1\t1:100_C_T\tC\tT\t3\t6\n"), counts);
        assertTrue(counts.contains("\n3\t3:10_G_A\tG\tA\t2\t4\n"), counts);
    }
}
