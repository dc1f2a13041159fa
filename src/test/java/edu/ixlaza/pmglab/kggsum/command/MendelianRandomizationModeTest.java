/*
 * Writes a reference panel and three summary files (exposure, causal outcome and null outcome) and
 * runs mr on the pairs 1t2 and 1t3. It uses an Rserve started by TNBRegressionTest and is skipped
 * when none is available. The mode runs twice into the same folder, and its tables must be
 * identical after the second run. Then every method must estimate about 0.5 for the causal outcome
 * and about 0 for the null one. Only the instruments may appear in the variant table of each pair,
 * each with PCMR class 1 or 2. The R server is shut down in finally, even when a run fails.
 */
package edu.ixlaza.pmglab.kggsum.command;

import edu.ixlaza.pmglab.analysis.TNBRegressionTest;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rosuda.REngine.Rserve.RConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class MendelianRandomizationModeTest {
    /**
     * The first INSTRUMENTS variants, by index, carry the exposure effect.
     */
    static final int SUBJECTS = 200, VARIANTS = 30, INSTRUMENTS = 10;

    @TempDir
    Path dir;

    /**
     * Unlinked variants of a reference panel; the first INSTRUMENTS are strongly associated with
     * the exposure (effect 0.05-0.15, SE 0.01), the others not. The causal outcome's effects are
     * 0.5 times the exposure's, the other outcome's are noise.
     */
    private String[] inputs(int rPort) throws Exception {
        Random random = new Random(7);
        StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT");
        // Each variant is placed 100000 bases after the previous one, at 1000000 + v × 100000.
        for (int s = 1; s <= SUBJECTS; s++) vcf.append("\tS").append(s);
        String header = "CHR\tPOS\tA1\tA2\tP\tBETA\tSE\n";
        StringBuilder[] sumFiles = {new StringBuilder(header), new StringBuilder(header), new StringBuilder(header)};
        for (int v = 0; v < VARIANTS; v++) {
            int position = 1000000 + v * 100000;
            vcf.append("\n1\t").append(position).append("\t.\tC\tT\t50\tPASS\t.\tGT");
            for (int s = 0; s < SUBJECTS; s++) {
                // A genotype is 0/1 with probability 0.3. Otherwise it is 1/1 with probability
                // 0.1, about 0.07 overall, and 0/0 for the rest.
                vcf.append(random.nextDouble() < 0.3 ? "\t0/1" : random.nextDouble() < 0.1 ? "\t1/1" : "\t0/0");
            }
            // An instrument's effect has a random sign and a size of 0.05 to 0.15. Non-instruments
            // have an effect of 0.
            double exposure = v < INSTRUMENTS ? (random.nextBoolean() ? 1 : -1) * (0.05 + 0.1 * random.nextDouble()) : 0;
            // Index 0 is the exposure, index 1 the causal outcome at 0.5 times the exposure, and
            // index 2 noise alone. Each gets Gaussian noise with SD 0.01.
            double[] betas = {exposure + 0.01 * random.nextGaussian(), 0.5 * exposure + 0.01 * random.nextGaussian(), 0.01 * random.nextGaussian()};
            for (int f = 0; f < 3; f++) {
                // Two-sided p-value of z = beta / 0.01. For example, beta = 0.05 gives z = 5 and p
                // ≈ 5.7e-7.
                double p = 2 * new NormalDistribution().cumulativeProbability(-Math.abs(betas[f] / 0.01));
                sumFiles[f].append("1\t").append(position).append("\tT\tC\t").append(p).append('\t').append(betas[f]).append("\t0.01\n");
            }
        }
        Files.writeString(dir.resolve("ref.vcf"), vcf.append('\n'));
        String[] names = {"exposure.tsv", "causal.tsv", "null.tsv"};
        // causalPair=1t2,1t3 pairs the first summary file with the second and third, so the order
        // of the --sum-file options below matters.
        List<String> args = new ArrayList<>(List.of("mr", "-i", dir.resolve("ref.vcf").toString(), "-o", dir.resolve("out").toString(),
                "--disable-qc", "--disable-gene-feature", "--pcmr", "causalPair=1t2,1t3", "--r-server", "127.0.0.1:" + rPort, "--threads", "4"));
        for (int f = 0; f < 3; f++) {
            Files.writeString(dir.resolve(names[f]), sumFiles[f]);
            args.addAll(List.of("--sum-file", "file=" + dir.resolve(names[f]), "cp12Cols=CHR,POS,A1,A2", "pbsCols=P,BETA,SE"));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Effect, SE and P of a row of the results table, whose effect column reads "effect(SE)".
     */
    private static double[] estimate(String[] row) {
        // An effect cell reads like "0.49(0.03)". The part before the bracket is the effect and
        // the part inside it is the SE, while the P comes from column 2.
        int bracket = row[3].indexOf('(');
        return new double[]{Double.parseDouble(row[3].substring(0, bracket)),
                Double.parseDouble(row[3].substring(bracket + 1, row[3].length() - 1)), Double.parseDouble(row[2])};
    }

    /**
     * The results table and the variant table of each pair.
     */
    private static String tables(Path mr) throws Exception {
        // The results table and both pairs' unzipped variant tables are joined into one string, so
        // one equality check covers all three.
        StringBuilder text = new StringBuilder(Files.readString(mr.resolve("causal.pairs.mr.tsv")));
        for (String pair : new String[]{"1t2", "1t3"}) {
            try (InputStream in = new GZIPInputStream(Files.newInputStream(mr.resolve(pair + "/OutputVariants2TSVTask/variants.hg38.tsv.gz")))) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    @Test
    void causalEffectsAreEstimatedAndInstrumentsClassifiedForEachPair() throws Exception {
        int rPort = TNBRegressionTest.startRServer();
        assumeTrue(rPort > 0, "R with Rserve is not available");
        Path mr = dir.resolve("out/MR");
        try {
            String[] args = inputs(rPort);
            SetupApplication.execute(args);
            String tables = tables(mr);
            // run again into the same folder: the recorded tasks leave the same tables
            SetupApplication.execute(args);
            assertEquals(tables, tables(mr));
        } finally {
            new RConnection("127.0.0.1", rPort).shutdown();
        }
        Map<String, String[]> rows = new HashMap<>();
        for (String line : Files.readAllLines(mr.resolve("causal.pairs.mr.tsv"))) {
            String[] row = line.split("\t");
            // Rows are keyed by which outcome file column 0 names plus the method in column 1, for
            // example "causal IVW_MR".
            rows.put((row[0].endsWith("causal.tsv") ? "causal " : "null ") + row[1], row);
        }
        for (String method : new String[]{"TwoCategoryPCMR", "IVW_MR", "Median_MR", "MBE_MR", "EGGER_MR", "OneCategoryPCMR", "DIVW_MR", "JCWC_MR"}) {
            double[] causal = estimate(rows.get("causal " + method)), none = estimate(rows.get("null " + method));
            // The causal estimate must lie within 0.1 of 0.5 with p < 0.01. The null estimate must
            // lie within 0.2 of 0 with p > 0.01.
            assertEquals(0.5, causal[0], 0.1, method);
            assertTrue(causal[1] > 0 && causal[2] < 0.01, method);
            assertEquals(0, none[0], 0.2, method);
            assertTrue(none[1] > 0 && none[2] > 0.01, method);
        }
        for (String pair : new String[]{"1t2", "1t3"}) {
            Path task = mr.resolve(pair + "/MendelianRandomizationTask");
            assertTrue(Files.size(task.resolve("IVScatterPlots.pdf")) > 0);
            int classified = 0;
            try (GTBReader reader = new GTBReader(new GTBReaderOption(new GTBManager(task.resolve("variants.annot.hg38.gtb").toString()), false, true))) {
                Variant variant;
                while ((variant = reader.read()) != null) {
                    // Only instruments are written: positions below 1000000 + 10 × 100000 =
                    // 2000000, which are the variants with v < 10.
                    assertTrue(variant.getCoordinate().getPosition() < 1000000 + INSTRUMENTS * 100000);
                    int type = variant.getProperty("PCMR@Class");
                    assertTrue(type == 1 || type == 2);
                    classified++;
                }
            }
            // Each of the 10 instruments must appear, and be classified, once for every pair.
            assertEquals(INSTRUMENTS, classified);
        }
    }
}
