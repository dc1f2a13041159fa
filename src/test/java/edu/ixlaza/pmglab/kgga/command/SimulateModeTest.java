/*
 * Runs the simulate mode on a seeded random VCF of 40 subjects and a one-gene gzipped gene model,
 * then reads the phenotype PED files or timing expression tables it writes. Each run writes into
 * its own subfolder of the temp dir, while the VCF and gene file are rewritten at fixed paths
 * before every run. Because vcf() reseeds its Random with 7, every run sees the same genotypes,
 * and only --seed and the options differ. The checks cover reproducibility, case and control
 * counts from prevalence or sampling, the header for one or two phenotypes, and timing expression
 * with optional model options left out.
 */
package edu.ixlaza.pmglab.kgga.command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SimulateModeTest {
    @TempDir
    Path dir;

    /**
     * A VCF of 40 samples and 12 variants with seeded random genotypes.
     */
    private Path vcf() throws Exception {
        // The fixed seed makes every call write identical genotypes, so runs with equal options
        // can be compared line by line.
        Random random = new Random(7);
        StringBuilder sb = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        for (int s = 1; s <= 40; s++) {
            sb.append("\tS").append(s);
        }
        for (int v = 1; v <= 12; v++) {
            sb.append("\n1\t").append(1000 * v).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            for (int s = 1; s <= 40; s++) {
                // Each allele is drawn 0 or 1 on its own, so a genotype is 0/0, 0/1, 1/0 or 1/1.
                sb.append('\t').append(random.nextInt(2)).append('/').append(random.nextInt(2));
            }
        }
        return Files.writeString(dir.resolve("in.vcf"), sb.append('\n').toString());
    }

    /**
     * Writes the gene model, then runs simulate into dir/run with quality control disabled and the
     * caller's options appended after the fixed arguments. Returns the PhenotypeSimulateTask
     * folder of that run; callers that need another task's output take a sibling of it.
     */
    private Path simulate(String run, String... options) throws Exception {
        Path out = dir.resolve(run);
        Path genes = dir.resolve("refGene_hg38_kggseq_v2.txt.gz");
        try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(genes))) {
            // One plus-strand transcript of GENE1 on chr1 from 900 to 5000. It covers the variants
            // at 1000 to 5000, while those at 6000 to 12000 lie outside it.
            gz.write("0\tNM_1\tchr1\t+\t900\t5000\t900\t5000\t1\t900,\t5000,\t0\t1;GENE1\tcmpl\tcmpl\t0,\t.\t.\t.\n".getBytes());
        }
        String[] args = {"simulate", "-i", vcf().toString(), "-o", out.toString(), "--disable-qc",
                "--gene-model-database", "name=refgene", "path=" + genes, "--r2-cut", "0.99"};
        // Copying args and then options into one array keeps the fixed arguments first and the
        // caller's options after them.
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        SetupApplication.execute(all);
        return out.resolve("PhenotypeSimulateTask");
    }

    @Test
    void phenotypesOfTheAskedCasesAndControlsAreSimulatedReproducibly() throws Exception {
        // sampleSize=10 with caseProportion=0.4 asks for 10 × 0.4 = 4 cases and 10 − 4 = 6
        // controls.
        String[] options = {"--seed", "11", "--phenotype-variants", "qtlPattern=3@1,2@2", "heritability=0.5", "prevalence=0.5",
                "--sampling", "sampleSize=10", "caseProportion=0.4", "--sampling-group", "groupNum=1"};
        List<String> sample = Files.readAllLines(simulate("run1", options).resolve("phenotype.ped.0"));
        assertEquals("fid\tiid\tpid\tmid\tsex\tdisease0", sample.get(0));
        // Rows ending in a tab and 2 are cases, and rows ending in a tab and 1 are controls. The
        // header ends in disease0, so neither filter counts it.
        assertEquals(4, sample.stream().filter(l -> l.endsWith("\t2")).count(), sample.toString());
        assertEquals(6, sample.stream().filter(l -> l.endsWith("\t1")).count(), sample.toString());
        // A second run with the same seed into another folder must write the same file, line for
        // line.
        assertEquals(sample, Files.readAllLines(simulate("run2", options).resolve("phenotype.ped.0")));
    }

    /**
     * A causal relation written as its help shows (the pleiotropy keys left empty keep their
     * defaults); prevalence 0.2 of 40 subjects makes 8 cases of each phenotype.
     */
    @Test
    void twoCausallyRelatedPhenotypesHaveTheirPrevalence() throws Exception {
        // Two --phenotype-variants options give two phenotypes, written as the columns disease0
        // and disease1.
        List<String> cohort = Files.readAllLines(simulate("causal", "--seed", "5",
                "--phenotype-variants", "qtlPattern=3@1", "heritability=0.5", "prevalence=0.2",
                "--phenotype-variants", "qtlPattern=3@1", "heritability=0.4", "prevalence=0.2",
                "--phenotype-causal", "causalEffect=0.3", "causalHeritability=0.1").resolve("phenotype.ped"));
        assertEquals("fid\tiid\tpid\tmid\tsex\tdisease0\tdisease1", cohort.get(0));
        // The regex matches 2 in the disease0 column with any value of disease1, so it counts the
        // cases of the first phenotype. Prevalence 0.2 × 40 subjects = 8.
        assertEquals(8, cohort.stream().filter(l -> l.matches(".*\t2\t[12]")).count(), cohort.toString());
        // Rows ending in 2 are the cases of the second phenotype, which must also number 8.
        assertEquals(8, cohort.stream().filter(l -> l.endsWith("\t2")).count(), cohort.toString());
    }

    /**
     * Confounding of the second phenotype alone, with and without a causal effect.
     */
    @Test
    void confoundingOfTheSecondPhenotypeNeedsNoneInTheFirst() throws Exception {
        // The loop runs once with a nonzero causal effect and once with zero. causal[0] also names
        // the output folder, so the two runs write to separate folders.
        for (String[] causal : new String[][]{{"causalEffect=0.3", "causalHeritability=0.1"}, {"causalEffect=0", "causalHeritability=0"}}) {
            List<String> cohort = Files.readAllLines(simulate(causal[0], "--seed", "5",
                    "--phenotype-variants", "qtlPattern=3@1", "heritability=0.5", "prevalence=0.2",
                    "--phenotype-variants", "qtlPattern=3@1", "heritability=0.4", "prevalence=0.2", "confounding=0.2",
                    "--phenotype-causal", causal[0], causal[1]).resolve("phenotype.ped"));
            // confounding=0.2 is given only for the second phenotype, which must still come out at
            // 8 cases.
            assertEquals(8, cohort.stream().filter(l -> l.endsWith("\t2")).count(), cohort.toString());
        }
    }

    /**
     * Timing expression of the genes of --xqtl-gene-file is simulated without --phenotype-gene.
     */
    @Test
    void timingExpressionNeedsNoPhenotypeGenes() throws Exception {
        // The gene file lists one gene symbol per line, here only GENE1 of the gene model.
        Path genes = Files.writeString(dir.resolve("xqtl.txt"), "GENE1\n");
        // Timing expression is written to ExpressionPhenotypeSimulateTask, the sibling of the
        // folder that simulate returns.
        Path out = simulate("timing", "--seed", "3", "--xqtl-gene-file", genes.toString(),
                "--timing-gene", "startAge=0", "endAge=2", "ageInterval=1", "sampleSizePerAge=10", "maxTimingGenes=1", "sampleNum=1",
                "--timing-gene-model", "peakTime=1", "scaleWidth=1", "amplitude=1").resolveSibling("ExpressionPhenotypeSimulateTask");
        List<String> expression = Files.readAllLines(out.resolve("gene.timing.expression.txt.0"));
        // startAge 0 to endAge 2 in steps of ageInterval 1 gives the three age columns 0.0, 1.0
        // and 2.0.
        assertEquals("gene\t0.0\t1.0\t2.0", expression.get(0));
        assertTrue(expression.get(1).startsWith("GENE1\t"), expression.toString());
    }

    /**
     * Without --timing-gene-model the timing expression takes the model's default setting.
     */
    @Test
    void timingExpressionNeedsNoTimingGeneModel() throws Exception {
        Path genes = Files.writeString(dir.resolve("xqtl.txt"), "GENE1\n");
        Path out = simulate("model", "--seed", "3", "--xqtl-gene-file", genes.toString(),
                "--phenotype-gene", "maxDriverNum=1", "heritability=0.05", "prevalence=0.3",
                "--timing-gene", "startAge=0", "endAge=2", "ageInterval=1", "sampleSizePerAge=10", "maxTimingGenes=1", "sampleNum=1")
                .resolveSibling("ExpressionPhenotypeSimulateTask");
        List<String> expression = Files.readAllLines(out.resolve("gene.timing.expression.txt.0"));
        assertEquals("gene\t0.0\t1.0\t2.0", expression.get(0));
        assertTrue(expression.get(1).startsWith("GENE1\t"), expression.toString());
    }

    @Test
    void aQuantitativeTraitOfPairwiseEffectsNeedsNoSampling() throws Exception {
        // With no --sampling and no prevalence, every subject gets a quantitative value. The file
        // holds the header plus 40 rows, 41 lines in all, and the last column may be negative or
        // in exponent form.
        List<String> cohort = Files.readAllLines(simulate("pairs", "--phenotype-variants", "qtlPattern=3@2", "heritability=0.5")
                .resolve("phenotype.ped"));
        assertEquals(41, cohort.size());
        assertTrue(cohort.get(1).matches("S1\tS1\t0\t0\t1\t-?[0-9.E-]+"), cohort.get(1));
    }
}
