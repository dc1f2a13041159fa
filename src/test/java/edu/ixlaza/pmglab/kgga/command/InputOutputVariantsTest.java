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
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The inputs (several VCFs, GTB, another reference genome) and genotype exports of the
 * preprocessing that every kgga mode starts with.
 */
class InputOutputVariantsTest {
    /**
     * HEADER stops at FORMAT with no tab, so each samples argument has to start with "\t".
     */
    private static final String HEADER = "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT";

    @TempDir
    Path dir;

    @AfterEach
    void forgetSubjects() {
        // These are static and would otherwise carry into later runs in this JVM.
        GlobalPedIndividuals.getIndividuals().clear();
        GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
    }

    private Path vcf(String name, String samples, String... rows) throws IOException {
        // The rows are joined with newlines and the file ends with a newline.
        return Files.writeString(dir.resolve(name), HEADER + samples + "\n" + String.join("\n", rows) + "\n");
    }

    private static String gunzip(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Drops every "#" line and joins the rest with no trailing newline, so the expected bodies end
     * without one.
     */
    private static String body(String vcf) {
        return vcf.lines().filter(line -> !line.startsWith("#")).collect(Collectors.joining("\n"));
    }

    /**
     * Two VCFs of other subjects whose positions interleave: the merged variants come in
     * coordinate order, each subject missing where its file has no call, and the case/control
     * counts take the subjects of both files (S1, S3 cases; S2 control).
     */
    @Test
    void inputsOfOtherSubjectsAreMergedInCoordinateOrder() throws Exception {
        Path x = vcf("x.vcf", "\tS1\tS2", "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1", "2\t5000\t.\tC\tT\t50\tPASS\t.\tGT\t0/0\t0/1");
        Path y = vcf("y.vcf", "\tS3", "1\t202\t.\tA\tG\t50\tPASS\t.\tGT\t0/1");
        // S1 and S3 are cases, S2 is a control.
        Path ped = Files.writeString(dir.resolve("in.ped"), "F1\tS1\t0\t0\t1\t2\nF2\tS2\t0\t0\t2\t1\nF3\tS3\t0\t0\t1\t2\n");
        Path out = dir.resolve("merged");
        SetupApplication.execute("clean", "-i", x.toString(), "-i", y.toString(), "-o", out.toString(),
                "--ped-file", ped.toString(), "--output-gty-format", "VCF");

        // The columns are S1, S2, S3. Each subject is ./. at the sites of the other file.
        assertEquals("1\t151\t.\tC\tT\t.\t.\t.\tGT\t0/1\t1/1\t./.\n"
                        + "1\t202\t.\tA\tG\t.\t.\t.\tGT\t./.\t./.\t0/1\n"
                        + "2\t5000\t.\tC\tT\t.\t.\t.\tGT\t0/0\t0/1\t./.",
                body(gunzip(out.resolve("variants.annot.hg38.vcf.gz"))));
        // all (of its file), cases, controls: ref-hom, het, alt-hom, missing
        String tsv = gunzip(out.resolve("variants.hg38.tsv.gz"));
        // S3 is a case absent from x.vcf. At 1:151 it counts as missing among cases (0 1 0 1) but
        // not under all (0 1 1 0). The control S2 is 0 0 1 0.
        assertTrue(tsv.contains("\n1\t151\tC\tT\t0\t1\t1\t0\t0\t1\t0\t1\t0\t0\t1\t0\n"), tsv);
    }

    /**
     * Without a genotype export the case/control counts read the converted input, whose subjects
     * are in VCF order, not in the order of the ped file (S2 case; S1, S3 controls).
     */
    @Test
    void caseControlCountsTakeThePedSubjectsWithoutGenotypeExport() throws Exception {
        Path in = vcf("in.vcf", "\tS1\tS2\tS3", "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/0\t1/1\t0/1");
        Path ped = Files.writeString(dir.resolve("in.ped"), "F2\tS2\t0\t0\t1\t2\nF1\tS1\t0\t0\t1\t1\nF3\tS3\t0\t0\t1\t1\n");
        Path out = dir.resolve("counts");
        SetupApplication.execute("clean", "-i", in.toString(), "-o", out.toString(), "--ped-file", ped.toString());

        String tsv = gunzip(out.resolve("variants.hg38.tsv.gz"));
        // S1 0/0, S2 1/1, S3 0/1. All is 1 1 1 0. The case S2 is 0 0 1 0. Controls S1 and S3 are 1
        // 1 0 0.
        assertTrue(tsv.contains("\n1\t151\tC\tT\t1\t1\t1\t0\t0\t0\t1\t0\t1\t1\t0\t0\n"), tsv);
    }

    /**
     * Without a ped file, a second VCF listing the subjects in another order keeps each subject's
     * genotypes.
     */
    @Test
    void subjectsListedInAnotherOrderKeepTheirGenotypes() throws Exception {
        Path first = vcf("first.vcf", "\tS1\tS2", "1\t100\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1");
        Path second = vcf("second.vcf", "\tS2\tS1", "2\t100\t.\tC\tT\t50\tPASS\t.\tGT\t1/1\t0/0");
        Path out = dir.resolve("order");
        SetupApplication.execute("clean", "-i", first.toString(), "-i", second.toString(), "-o", out.toString(),
                "--output-gty-format", "VCF");

        // The columns follow first.vcf (S1, S2), so 2:100 reads 0/0 1/1 even though second.vcf
        // lists 1/1 first.
        assertEquals("1\t100\t.\tC\tT\t.\t.\t.\tGT\t0/1\t1/1\n2\t100\t.\tC\tT\t.\t.\t.\tGT\t0/0\t1/1",
                body(gunzip(out.resolve("variants.annot.hg38.vcf.gz"))));
    }

    /**
     * Without a ped file the subjects handed to PLINK are known by their VCF IDs alone.
     */
    @Test
    void plink2GetsTheVcfSubjectsWithoutAPedFile() throws Exception {
        File plink2 = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(folder -> new File(folder, "plink2")).filter(File::canExecute).findFirst().orElse(null);
        assumeTrue(plink2 != null, "plink2 is not installed");

        Path in = vcf("in.vcf", "\tS1\tS2", "1\t151\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1");
        Path out = dir.resolve("plink");
        SetupApplication.execute("clean", "-i", in.toString(), "-o", out.toString(),
                "--plink2", "path=" + plink2, "gtyFormat=PLINK_BED", "options=--freq counts");

        // Each subject's VCF ID serves as both family and subject ID, with sex 0 and phenotype -9,
        // PLINK's unknown and missing codes.
        assertEquals("S1\tS1\t0\t0\t0\t-9\nS2\tS2\t0\t0\t0\t-9\n", Files.readString(out.resolve("variants.annot.hg38.fam")));
        // 0/1 and 1/1 carry 1 C of 4 alleles.
        assertTrue(Files.readString(out.resolve("variants.annot.hg38.acount")).contains("\n1\t1:151_C_T\tT\tC\t1\t4\n"));
    }

    /**
     * An hg19 VCF is lifted over with the chain file found in the --channel folder (chr1 shifted
     * by 10000, chr2 onto the reverse strand of chr3, 1:5000 in no block), exported as GTB, and
     * the GTB read back as input gives the same genotypes.
     */
    @Test
    void hg19VariantsAreLiftedOverAndTheirGtbExportReadsBack() throws Exception {
        Path chains = Files.createDirectory(dir.resolve("chains"));
        // In chain format the hg19 side comes first. 1:100 lands at 10100. 2:10 is base 9 from 0
        // and maps onto the minus strand of chr3 at 1000000 - 1 - 9 = 999990, which is 999991 from
        // 1, with A/G complemented to T/C.
        Files.writeString(chains.resolve("hg19ToHg38.over.chain"),
                "chain 1000 chr1 1000000 + 0 1000 chr1 1000000 + 10000 11000 1\n1000\n\n"
                        + "chain 900 chr2 1000000 + 0 1000 chr3 1000000 - 0 1000 2\n1000\n");
        Path in = vcf("in.vcf", "\tS1\tS2", "1\t100\t.\tC\tT\t50\tPASS\t.\tGT\t0/1\t1/1",
                "1\t5000\t.\tA\tG\t50\tPASS\t.\tGT\t0/1\t0/0", "2\t10\t.\tA\tG\t50\tPASS\t.\tGT\t0/0\t0/1");
        Path lifted = dir.resolve("lifted");
        SetupApplication.execute("clean", "-i", in.toString(), "refG=hg19", "-o", lifted.toString(),
                "--channel", chains.toString(), "--output-gty-format", "GTB");
        assertTrue(gunzip(lifted.resolve("variants.hg38.tsv.gz")).contains("\n1\t10100\tC\tT\t1\t100\t"));

        Path back = dir.resolve("back");
        SetupApplication.execute("clean", "-i", lifted.resolve("variants.annot.hg38.gtb").toString(), "-o", back.toString(),
                "--output-gty-format", "VCF");
        // 1:5000 lies outside both blocks, so it is absent from the lifted output and from the GTB
        // read back.
        assertEquals("1\t10100\t.\tC\tT\t.\t.\t.\tGT\t0/1\t1/1\n3\t999991\t.\tT\tC\t.\t.\t.\tGT\t0/0\t0/1",
                body(gunzip(back.resolve("variants.annot.hg38.vcf.gz"))));
    }
}
