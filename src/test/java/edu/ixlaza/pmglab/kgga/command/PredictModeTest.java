/*
 * Builds a synthetic case-control cohort of 240 subjects and 30 biallelic variants, runs the
 * predict mode on it and checks what that run writes. `predict` draws the genotypes, an AGE
 * covariate and a logistic disease status from a fixed seed. It writes the full VCF, a pedigree
 * and a sample table for each of the three splits, and packs the predicting subjects' genotypes
 * into a GTB with `gbc collect`. It then runs the mode with small training settings plus any extra
 * `--elag` options. The tests read the test metrics, the per-subject predictions, the saved model
 * files and the variant table. Every test loads subjects into the shared `GlobalPedIndividuals`
 * singleton, so it is emptied after each test.
 */
package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

class PredictModeTest {
    /**
     * A fresh directory for each test; every input and every output of one run lives under it.
     */
    @TempDir
    Path dir;

    @AfterEach
    void forgetSubjects() {
        // The pedigree loaded by one run stays in the singleton, so clearing the subjects and the
        // binary phenotypes keeps them from leaking into the next test's run.
        GlobalPedIndividuals.getIndividuals().clear();
        GlobalPedIndividuals.INSTANCE.setBinaryPhenotypes(null);
    }

    /**
     * 240 subjects, 30 variants; the disease follows the ALT counts of 1:1300, 1:2000 and 1:3000 and
     * the AGE covariate. S1-S160 train, S161-S200 test, S201-S240 are predicted from their own GTB.
     */
    private Path predict(String... elag) throws Exception {
        // The fixed seed makes the cohort the same on every run, which is what makes the AUC
        // thresholds below dependable.
        Random random = new Random(7);
        int[][] counts = new int[240][30];
        double[] age = new double[240];
        StringBuilder header = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        StringBuilder ped = new StringBuilder("FID\tIID\tPID\tMID\tSEX\tDISEASE\n");
        StringBuilder[] samples = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        for (int i = 0; i < 240; i++) {
            for (int v = 0; v < 30; v++) {
                // Each ALT count is the sum of two independent draws at 0.35. So 0, 1 or 2 occur
                // with probabilities 0.4225, 0.455 and 0.1225.
                counts[i][v] = (random.nextDouble() < 0.35 ? 1 : 0) + (random.nextDouble() < 0.35 ? 1 : 0);
            }
            // Gaussian with mean 50 and sd 10, rounded to one decimal: a draw of 0.234 gives
            // round(523.4) = 523, so 52.3.
            age[i] = Math.round(500 + 100 * random.nextGaussian()) / 10.0;
            // Variant indices 3, 10 and 20 sit at positions 1300, 2000 and 3000. For example, one
            // ALT at 3 and at 10 with age 60 gives 1.6 + 1.6 + 1.5 - 3.1 = 1.6, and a disease
            // probability of 1/(1 + e^-1.6) ≈ 0.83.
            double risk = 1.6 * counts[i][3] + 1.6 * counts[i][10] + 1.2 * counts[i][20] + 0.15 * (age[i] - 50) - 3.1;
            // Coded 2 for affected and 1 for unaffected, the pedigree convention.
            int disease = random.nextDouble() < 1 / (1 + Math.exp(-risk)) ? 2 : 1;
            header.append("\tS").append(i + 1);
            ped.append("F").append(i + 1).append("\tS").append(i + 1).append("\t0\t0\t1\t").append(disease).append('\n');
            // Index 0 holds S1-S160 (training), 1 holds S161-S200 (testing) and 2 holds S201-S240
            // (predicting).
            samples[i < 160 ? 0 : i < 200 ? 1 : 2].append("F").append(i + 1).append("\tS").append(i + 1).append('\t').append(disease).append('\t').append(age[i]).append('\n');
        }
        StringBuilder all = new StringBuilder(header);
        // Keeps the fixed columns through FORMAT and resumes at S201. The trailing tab in "\tS1\t"
        // makes the cut land before S1 itself, not before S10-S19.
        StringBuilder predicted = new StringBuilder(header.substring(0, header.indexOf("\tS1\t")) + header.substring(header.indexOf("\tS201")));
        for (int v = 0; v < 30; v++) {
            // Positions run from 1000 to 3900 in steps of 100, all on chromosome 1 with REF C and
            // ALT T.
            String site = "\n1\t" + (1000 + 100 * v) + "\t.\tC\tT\t50\tPASS\t.\tGT";
            all.append(site);
            predicted.append(site);
            for (int i = 0; i < 240; i++) {
                String gt = counts[i][v] == 0 ? "\t0/0" : counts[i][v] == 1 ? "\t0/1" : "\t1/1";
                all.append(gt);
                // Only subjects 201-240 are written, in the same order as the trimmed header.
                if (i >= 200) predicted.append(gt);
            }
        }
        Path vcf = Files.writeString(dir.resolve("x.vcf"), all.append('\n'));
        Path predictVcf = Files.writeString(dir.resolve("pred.vcf"), predicted.append('\n'));
        // The predicting genotypes are given to the mode as a GTB (predictingGtyFile below), built
        // here with one thread.
        SetupApplication.execute("gbc", "collect", predictVcf.toString(), "--type", "VCF", "-o", dir.resolve("pred.gtb").toString(), "-t", "1");
        String[] names = {"train.txt", "test.txt", "predict.txt"};
        for (int i = 0; i < 3; i++) {
            // All three tables share the header FID, IID, DISEASE and AGE, so `pheno=DISEASE` and
            // `covar=AGE` name columns that exist in each.
            Files.writeString(dir.resolve(names[i]), "FID\tIID\tDISEASE\tAGE\n" + samples[i]);
        }
        Path out = dir.resolve("out");
        // QC and gene features are off, so the run works on the raw variants. The `--elag` values
        // keep training small: two epochs, two folds, one bagging round, five sampled variants and
        // a fixed seed.
        List<String> args = List.of("predict", "-i", vcf.toString(), "-o", out.toString(), "--disable-qc", "--disable-gene-feature",
                "--ped-file", Files.writeString(dir.resolve("x.ped"), ped).toString(), "--assign-sample",
                "trainingSample=" + dir.resolve(names[0]), "testingSample=" + dir.resolve(names[1]), "predictingSample=" + dir.resolve(names[2]),
                "predictingGtyFile=" + dir.resolve("pred.gtb"), "pheno=DISEASE", "covar=AGE",
                "--elag", "maxEpoch=2", "crossFold=2", "baggingNumber=1", "variantSampleSize=5", "seed=1");
        // The caller's options are appended after `seed=1`, so they join the `--elag` values.
        SetupApplication.execute(Stream.concat(args.stream(), Arrays.stream(elag)).toArray(String[]::new));
        return out;
    }

    /** Rows of a tab-separated file, the header first. */
    private static List<List<String>> rows(Path file) throws Exception {
        // `split` drops trailing empty fields, so a row ending in tabs yields a shorter list.
        return Files.readAllLines(file).stream().map(line -> Arrays.asList(line.split("\t"))).collect(Collectors.toList());
    }

    /** Each predicted subject gets the K * n model probabilities and their mean. */
    private static void assertPredictions(Path file) throws Exception {
        List<List<String>> rows = rows(file);
        // One header row plus the 40 predicted subjects S201-S240.
        assertEquals(41, rows.size());
        List<String> header = rows.get(0);
        // The first data row is S201, so rows follow the order of the predicting sample file.
        assertEquals("S201", rows.get(1).get(header.indexOf("IID")));
        for (List<String> row : rows.subList(1, rows.size())) {
            // With crossFold=2 and baggingNumber=1 there are two models, whose probabilities sit
            // in the columns headed "1" and "2". For example, 0.6 and 0.8 must give a mean of 0.7.
            double first = Double.parseDouble(row.get(header.indexOf("1"))), second = Double.parseDouble(row.get(header.indexOf("2")));
            assertEquals((first + second) / 2, Double.parseDouble(row.get(header.indexOf("mean"))), 1e-9);
        }
    }

    private static double lastTestAUC(Path out) throws Exception {
        List<List<String>> test = rows(out.resolve("TrainLEAPModelTask1/test_metrics.tsv"));
        // The last row of the test metrics, with the auc_roc column found by its header name.
        return Double.parseDouble(test.get(test.size() - 1).get(test.get(0).indexOf("auc_roc")));
    }

    @Test
    void modelsOfSampledVariantsPredictAndRankTheVariants() throws Exception {
        Path out = predict("permutNumber=2");

        // The disease follows three variants and age, so the test AUC must clear chance (0.5) by a
        // margin.
        assertTrue(lastTestAUC(out) > 0.6, "test AUC " + lastTestAUC(out));
        assertPredictions(out.resolve("TrainLEAPModelTask1/predict_result.tsv"));
        assertTrue(Files.exists(out.resolve("TrainLEAPModelTask1/model_save_list.pth")));
        // AGE was passed as a covariate, so the model's list of needed inputs names it.
        assertTrue(Files.readString(out.resolve("TrainLEAPModelTask1/model_need_variant.tsv")).contains("AGE"));

        String tsv;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(out.resolve("variants.hg38.tsv.gz")))) {
            tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Lines starting with "##" are dropped so that row 0 is the column header.
        List<List<String>> rows = tsv.lines().filter(line -> !line.startsWith("##")).map(line -> Arrays.asList(line.split("\t"))).collect(Collectors.toList());
        List<String> header = rows.get(0);
        int gain = header.indexOf("LEAP@Gain"), p = header.indexOf("LEAP@P"), count = header.indexOf("LEAP@Count");
        // `indexOf` gives -1 for a missing column, and column 0 is the chromosome, so each LEAP
        // column must sit past it.
        assertTrue(gain > 0 && p > 0 && count > 0, header.toString());
        // the models of both folds hold the variants the disease follows
        List<String> used = rows.stream().skip(1).filter(row -> !row.get(count).equals(".")).map(row -> row.get(1)).collect(Collectors.toList());
        // Column 1 is POS, and a "." in LEAP@Count marks a variant no model used. The two
        // strongest effects (1.6 each, at 1300 and 2000) must appear; 3000 is not required.
        assertTrue(used.containsAll(List.of("1300", "2000")), used.toString());
    }

    @Test
    void covariatesAloneTrainAndPredictWhenGenotypesAreIgnored() throws Exception {
        // With genotypes ignored, only AGE drives the model, so the AUC only has to beat chance.
        Path out = predict("ignoreGty=y");

        assertTrue(lastTestAUC(out) > 0.5, "test AUC " + lastTestAUC(out));
        assertPredictions(out.resolve("TrainLEAPModelTask1/predict_result.tsv"));
    }
}
