/*
 * Runs TNBRegression end to end against a live Rserve started through Rscript, and skips the test
 * when R or Rserve is missing. First, 200 genes get simulated case mutation counts that follow
 * their length, and one gene gets an excess. The regression writes p values to a file and onto
 * each CalcRegionSet, and the result set read back from the file must select that gene. A second
 * run uses a small-valued frequency predictor and overdispersed counts. It checks the p value of
 * the gene with the largest count against a fixed figure.
 */
package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rosuda.REngine.Rserve.RConnection;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

public class TNBRegressionTest {
    @TempDir
    Path dir;

    /**
     * Starts an R server (Rserve) on a free loopback port, or returns -1 when R is unavailable.
     */
    public static int startRServer() throws Exception {
        // Binding port 0 lets the system pick a free port. Closing the socket releases it so
        // Rserve can bind the same number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            // the server runs on as a daemon, so its output must not be read through a pipe
            Process process = new ProcessBuilder("Rscript", "-e", "library(Rserve); Rserve(port = " + port + ", args = '--no-save')")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Rscript returns after Rserve has started in the background. A non-zero exit code
            // makes the method return -1, and the test is then skipped.
            if (process.waitFor() != 0) return -1;
        } catch (java.io.IOException e) {
            // An IOException here means Rscript itself could not be started.
            return -1;
        }
        // Polls up to 50 times with 100 ms pauses, about 5 s in all, until a connection succeeds.
        // Each probe connection is closed at once.
        for (int i = 0; i < 50; i++) {
            try {
                new RConnection("127.0.0.1", port).close();
                return port;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        return -1;
    }

    @Test
    void theGeneWithExcessMutationsIsPrioritized() throws Exception {
        int port = startRServer();
        // assumeTrue marks the test as skipped rather than failed.
        assumeTrue(port > 0, "R with Rserve is not available");

        try {
            // 200 genes whose mutation counts follow their lengths, except G7 with 8 times as many
            Random random = new Random(1);
            List<CalcRegionSet> sets = new List<>();
            IndexableSet<String> genes = new LinkedSet<>();
            for (int g = 0; g < 200; g++) {
                genes.add("G" + g);
                double length = 500 + random.nextInt(5000);
                // The mean count is length/500, so lengths of 500 to 5499 give means of 1 to about
                // 11. G7's mean is multiplied by 8.
                double mean = length / 500.0 * (g == 7 ? 8 : 1);
                int count = -1;
                // Multiplies uniform draws until the product falls to exp(-mean). The count of
                // multiplications minus one, which is what count ends at since it starts at -1, is
                // a Poisson draw with that mean.
                for (double p = 1; p > Math.exp(-mean); p *= random.nextDouble()) count++;

                GenomeRegion region = new GenomeRegion(String.valueOf(g), 0);
                String[] subjects = new String[count];
                // Each mutation goes to its own case subject. Controls get none, and no mutation
                // has a score (NaN).
                for (int i = 0; i < count; i++) subjects[i] = String.valueOf(i);
                region.addCaseSubjectIDMutMaxScore(subjects, Float.NaN);
                region.addControlSubjectIDMutMaxScore(new String[0], Float.NaN);
                CalcRegionSet set = new CalcRegionSet("G" + g, "");
                set.addRegion(region);
                // The one feature, log length, is the predictor labelled LogLength below.
                set.setFinalFeatureScore(new double[]{Math.log(length)});
                sets.add(set);
            }

            TNBRegression regression = new TNBRegression().setRServer(new InetSocketAddress("127.0.0.1", port))
                    .setThreads(2).setMinMutCount(2).setMinSampleSize(20);
            regression.setFieldLabels(List.wrap("LogLength"));
            regression.setRegions(sets);
            String prefix = dir.resolve("genes.regression").toString();
            // The results go to prefix + ".txt", which the result set reads back below.
            regression.produceRegionPValues(genes, false, prefix, 0, Double.NaN);

            TNBRegressionResultSet results = new TNBRegressionResultSet(new File(prefix + ".txt"), dir.resolve("genes.xls").toFile());
            results.readData();
            assertTrue(results.getSigGeneNum() >= 1);
            assertTrue(results.getSelectedGenes().containsKey("G7"));
            // fastGet(7) is G7, because the sets were added in the order of g.
            assertTrue(sets.fastGet(7).getP() < 1e-6, String.valueOf(sets.fastGet(7).getP()));

            // A predictor of small values (frequencies near 1e-4, of effect 2000) and counts that
            // vary more than Poisson: the fit reaches the maximum of the likelihood, where the gene
            // of the largest count has the p value that a maximum-likelihood fit of the data gives.
            sets = new List<>();
            // top is the index of the largest count. With the strict comparison below, a tie keeps
            // the earlier gene.
            int top = 0;
            int[] counts = new int[300];
            for (int g = 0; g < 300; g++) {
                genes.add("G" + g);
                // -log(U) * 1e-4 is an exponential draw with mean 1e-4. With effect 2000, a
                // frequency at the mean multiplies the mean count by exp(0.2), about 1.22.
                double frequency = -Math.log(random.nextDouble()) * 1e-4, length = 300 + random.nextInt(1200);
                // -log(U1*U2*U3) is a gamma draw with shape 3 and mean 3; divided by 3, its mean
                // is 1. Mixing the Poisson mean with it makes the counts vary more than Poisson.
                // The length/150 term gives base means of 2 to about 10.
                double mean = length / 150 * Math.exp(2000 * frequency) * (-Math.log(random.nextDouble() * random.nextDouble() * random.nextDouble())) / 3;
                int count = -1;
                for (double p = 1; p > Math.exp(-mean); p *= random.nextDouble()) count++;
                GenomeRegion region = new GenomeRegion(String.valueOf(g), 0);
                String[] subjects = new String[count];
                for (int i = 0; i < count; i++) subjects[i] = String.valueOf(i);
                region.addCaseSubjectIDMutMaxScore(subjects, Float.NaN);
                region.addControlSubjectIDMutMaxScore(new String[0], Float.NaN);
                CalcRegionSet set = new CalcRegionSet("G" + g, "");
                set.addRegion(region);
                set.setFinalFeatureScore(new double[]{frequency, Math.log(length)});
                sets.add(set);
                counts[g] = count;
                // At g = 0, counts[top] is the same count, so top stays 0 until a larger count
                // appears.
                if (count > counts[top]) top = g;
            }
            regression.setFieldLabels(List.wrap("Frequency", "LogLength"));
            regression.setRegions(sets);
            regression.produceRegionPValues(genes, false, dir.resolve("scaled.regression").toString(), 0, Double.NaN);
            // The expected figure follows from the seeded draws above. Changing their number or
            // order changes it.
            assertEquals(0.001461, sets.fastGet(top).getP(), 1e-5);
        } finally {
            // Shuts Rserve down even when an assertion fails, so the server does not outlive the
            // test.
            new RConnection("127.0.0.1", port).shutdown();
        }
    }
}
