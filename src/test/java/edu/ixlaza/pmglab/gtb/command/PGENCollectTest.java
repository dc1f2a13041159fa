/*
 * Checks that collect with --type PGEN reads genotypes from .pgen/.pvar/.psam files. The files are
 * written by running plink2 on small VCFs, and the test is skipped when plink2 is not installed.
 * The assertions check the AC and AN of each collected variant and the genotype counts stored in
 * the GT_COUNTER property, covering phased, unphased, multi-allelic and missing calls.
 */
package edu.ixlaza.pmglab.gtb.command;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * collect --type PGEN reads the genotypes of .pgen files made by plink2 through the pgenlib stand-in.
 */
class PGENCollectTest {
    @TempDir
    File dir;

    /**
     * The VCF records as a .pgen/.pvar/.psam made by plink2.
     */
    String pgen(String name, String... records) throws Exception {
        File vcf = new File(dir, name + ".vcf");
        // The header is shared with ToolkitProgramsTest, and three individuals S1 to S3 are added
        // to it.
        Files.writeString(vcf.toPath(), ToolkitProgramsTest.HEADER + "\tS1\tS2\tS3\n" + String.join("\n", records) + "\n");
        String prefix = new File(dir, name).getPath();
        Process plink2 = new ProcessBuilder("plink2", "--vcf", vcf.getPath(), "--make-pgen", "--out", prefix).start();
        // plink2's output is read to its end so that a full pipe cannot block the process before
        // waitFor returns.
        plink2.getInputStream().readAllBytes();
        assertEquals(0, plink2.waitFor());
        // Returns the path prefix without extension, which collect takes as its input in place of
        // a file name.
        return prefix;
    }

    @Test
    void collectCountsThePhasedAndMultiAllelicGenotypesOfAPgenFile() throws Exception {
        // assumeTrue marks the test as skipped, not failed, when plink2 is absent at that path.
        assumeTrue(new File("/usr/bin/plink2").canExecute(), "plink2 is not installed");
        String phased = pgen("phased", "1\t100\t.\tC\tT\t.\t.\t.\tGT\t0|1\t1|0\t1|1", "1\t200\t.\tA\tG,T\t.\t.\t.\tGT\t0|2\t2|1\t.|.");
        String unphased = pgen("unphased", "2\t100\t.\tC\tT\t.\t.\t.\tGT\t0/1\t0/0\t./.", "2\t200\t.\tA\tG,T\t.\t.\t.\tGT\t2/2\t0/2\t1/1");
        File out = new File(dir, "collected.gtb");
        // The two prefixes are collected into one GTB on a single thread, and the same helper as
        // the other toolkit tests reads it back.
        SetupApplication.execute("gbc", "collect", phased, unphased, "--type", "PGEN", "-o", out.getPath(), "-t", "1");

        List<Variant> variants = ToolkitProgramsTest.read(out);
        assertEquals(4, variants.size());
        // AC and AN for each record: 0|1, 1|0, 1|1 gives 4 of 6; 0|2, 2|1, .|. gives 3 of 4
        // because the missing call adds to neither; 0/1, 0/0, ./. gives 1 of 4; 2/2, 0/2, 1/1
        // gives 5 of 6.
        int[][] expected = {{4, 6}, {3, 4}, {1, 4}, {5, 6}};
        for (int i = 0; i < 4; i++) {
            Variant variant = variants.get(i);
            assertEquals(List.of(expected[i][0], expected[i][1]), List.of(variant.getProperty("AC"), variant.getProperty("AN")), variant.toString());
        }
        ICounter counter = ICounter.decode((Bytes) variants.get(1).getProperty("GT_COUNTER"));
        // In a phased call the allele order stays as given, so 2|1 is counted as Genotype.of(2,
        // 1), and the missing call has its own count.
        assertEquals(1, counter.count(Genotype.of(0, 2)));
        assertEquals(1, counter.count(Genotype.of(2, 1)));
        assertEquals(1, counter.count(Genotype.MISSING));
        counter = ICounter.decode((Bytes) variants.get(3).getProperty("GT_COUNTER"));
        assertEquals(1, counter.count(Genotype.of(2, 2)));
        assertEquals(1, counter.count(Genotype.of(0, 2)));
        assertEquals(1, counter.count(Genotype.of(1, 1)));
    }
}
