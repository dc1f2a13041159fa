package edu.ixlaza.pmglab.analysis;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Truncated negative-binomial (TNB) regression of the (weighted) mutation counts of regions (genes
 * or gene sets) in cases on region predictors. Regions with fewer than minMutCount mutations are
 * left out, and the fit accounts for this left truncation. A region is prioritized when its count
 * exceeds the count the model expects: its p value is P(Y >= y | Y >= minMutCount) under the fitted
 * model. The fit runs on the R server (Rserve) named by setRServer.
 */
public class TNBRegression {
    private static final Logger logger = LoggerFactory.getLogger(TNBRegression.class);

    /**
     * The unit of weighted counts: variant scores are standardized to ranks in [0, 1], so a unit
     * of 0.5 keeps the average contribution of a variant at 1.
     */
    static final double SCORE_BIN = 0.5;

    /**
     * Fits the left-truncated NB model by maximum likelihood; returns c(theta, beta, se(beta), mu, p)
     * where p = P(Y >= y | Y > k).
     */
    private static final String R_FIT =
            "tnbFit <- function(y, X, k) {\n" +
            "  X <- cbind(1, X)\n" +
            "  st <- tryCatch(coef(glm.fit(X, y, family = poisson())), error = function(e) c(log(mean(y)), rep(0, ncol(X) - 1)))\n" +
            "  st[!is.finite(st)] <- 0\n" +
            "  nll <- function(par) {\n" +
            "    b <- par[-length(par)]; th <- exp(par[length(par)])\n" +
            "    mu <- pmax(exp(drop(X %*% b)), 1e-10)\n" +
            "    ll <- dnbinom(y, size = th, mu = mu, log = TRUE)\n" +
            "    if (k >= 0) ll <- ll - pnbinom(k, size = th, mu = mu, lower.tail = FALSE, log.p = TRUE)\n" +
            "    v <- -sum(ll); if (!is.finite(v)) 1e300 else v\n" +
            "  }\n" +
            "  ps <- c(1 / pmax(apply(abs(X), 2, max), 1e-10), 1)\n" +
            "  fit <- optim(c(st, 0), nll, method = 'BFGS', hessian = TRUE, control = list(maxit = 1000, parscale = ps, reltol = 1e-12))\n" +
            "  np <- length(fit$par); b <- fit$par[-np]; th <- exp(fit$par[np])\n" +
            "  se <- tryCatch(sqrt(pmax(diag(solve(fit$hessian)), 0))[-np], error = function(e) rep(NaN, np - 1))\n" +
            "  mu <- exp(drop(X %*% b))\n" +
            "  tail <- if (k >= 0) pnbinom(k, size = th, mu = mu, lower.tail = FALSE) else 1\n" +
            "  p <- pmin(pnbinom(y - 1, size = th, mu = mu, lower.tail = FALSE) / tail, 1)\n" +
            "  c(th, b, se, mu, p)\n" +
            "}\n";

    /**
     * Must be set before a fit runs; each fit opens a new connection to this server.
     */
    InetSocketAddress rServer;
    int threads = 1;
    boolean runStepwise = false;
    int minMutCount = 2;
    int minSampleSize = 200;
    DriverType driverType = DriverType.GENE;
    String residualType = "pearson";
    List<String> fieldLabels = new List<>();
    List<CalcRegionSet> regions = new List<>();
    boolean useControlMutPredictor = false;
    boolean isIRunner = false;
    boolean adjustAF = false;

    public TNBRegression setRServer(InetSocketAddress rServer) {
        this.rServer = rServer;
        return this;
    }

    public TNBRegression setThreads(int threads) {
        this.threads = Math.max(1, threads);
        return this;
    }

    public TNBRegression setRunStepwise(boolean runStepwise) {
        this.runStepwise = runStepwise;
        return this;
    }

    public TNBRegression setMinMutCount(int minMutCount) {
        this.minMutCount = minMutCount;
        return this;
    }

    public TNBRegression setMinSampleSize(int minSampleSize) {
        this.minSampleSize = minSampleSize;
        return this;
    }

    public TNBRegression setDriverType(DriverType driverType) {
        this.driverType = driverType;
        return this;
    }

    /**
     * @param residualType "pearson" or "deviance"
     */
    public void setResidualType(String residualType) {
        this.residualType = residualType;
    }

    /**
     * @param fieldLabels names of the predictors, in the order of each region set's final feature scores
     */
    public void setFieldLabels(List<String> fieldLabels) {
        this.fieldLabels = fieldLabels;
    }

    public void setRegions(List<CalcRegionSet> regions) {
        this.regions = regions;
    }

    /**
     * Adds the (weighted) mutation count of controls as a predictor.
     */
    public void setUseControlMutPredictor(boolean useControlMutPredictor) {
        this.useControlMutPredictor = useControlMutPredictor;
    }

    /**
     * The region sets are interacting genes; the output names all genes of a set.
     */
    public void setIsIRunner(boolean isIRunner) {
        this.isIRunner = isIRunner;
    }

    /**
     * The counts of cases are adjusted by the counts expected from the (adjusted) allele frequencies
     * of the reference population (their excess over them is regressed), and the regions are scanned
     * sub-regions of genes whose coordinates are reported.
     */
    public void setAdjustAF(boolean adjustAF) {
        this.adjustAF = adjustAF;
    }

    /**
     * Fits the model and writes one row per region set, sorted by p value, to outputPrefix + ".txt".
     *
     * @param geneSymbMap            gene symbols by the IDs used as region labels
     * @param considerFunVar         whether counts are weighted by the variants' scores
     * @param outputPrefix           prefix of the output file
     * @param weightCountAdjustModel 0 sums the weights of mutations; 1 counts the mutations whose weight reaches the unit
     * @param caseControlRatio       number of cases per control (NaN when there are too few controls)
     */
    public void produceRegionPValues(IndexableSet<String> geneSymbMap, boolean considerFunVar, String outputPrefix,
                                     int weightCountAdjustModel, double caseControlRatio) throws IOException, REngineException, REXPMismatchException {
        // A bin of 0 gives plain counts, while 0.5 weights each mutation by its score divided by
        // 0.5.
        double bin = considerFunVar ? SCORE_BIN : 0;
        // Any value other than 1 selects the summed-weight model.
        boolean cutoffModel = weightCountAdjustModel == 1;
        int setNum = regions.size();

        int[] caseCounts = new int[setNum];
        int[] controlCounts = new int[setNum];
        // Running the parallel stream inside this pool limits it to the given number of threads.
        // Each task writes only its own index, so the arrays need no locking.
        ForkJoinPool pool = new ForkJoinPool(threads);
        try {
            pool.submit(() -> IntStream.range(0, setNum).parallel().forEach(i -> {
                CalcRegionSet set = regions.fastGet(i);
                // With adjustAF, the count is the excess over the reference expectation, floored
                // at 0.
                caseCounts[i] = adjustAF ? Math.max(set.getDiff(bin, cutoffModel), 0) : set.getInteractedMutNumCase(bin, cutoffModel);
                controlCounts[i] = set.getInteractedMutNumControl(bin, cutoffModel);
            })).get();
        } catch (Exception e) {
            // A failed task is rethrown as IOException; the pool is shut down either way.
            throw new IOException(e);
        } finally {
            pool.shutdown();
        }

        // The labels are copied so that adding "ControlCount" leaves fieldLabels unchanged.
        List<String> labels = new List<>(fieldLabels);
        boolean addControlPredictor = useControlMutPredictor && !labels.contains("ControlCount");
        if (addControlPredictor) {
            labels.add("ControlCount");
        }
        int featureNum = labels.size();

        // the region sets in the truncated sample and their predictors
        List<Integer> used = new List<>();
        // Only sets with at least minMutCount case mutations enter the fit, which matches the
        // truncation point minMutCount - 1 passed to R.
        for (int i = 0; i < setNum; i++) {
            if (caseCounts[i] >= minMutCount) {
                used.add(i);
            }
        }
        // Predictors are built for every set, including those left out of the fit, so that the
        // output shows them.
        double[][] features = new double[setNum][];
        for (int i = 0; i < setNum; i++) {
            features[i] = predictorsOf(regions.fastGet(i), featureNum, addControlPredictor, controlCounts[i], caseControlRatio);
        }
        // Means come from the used sets only, but they fill the missing values of every set.
        fillMissingWithMeans(features, used);

        double[] expected = new double[setNum];
        double[] pValues = new double[setNum];
        double[] residuals = new double[setNum];
        Arrays.fill(expected, Double.NaN);
        Arrays.fill(pValues, Double.NaN);
        Arrays.fill(residuals, Double.NaN);

        // Example: 10 predictors with minSampleSize 200 need 200 used sets. Below that, p,
        // expected counts and residuals stay NaN, but the file is still written.
        if (used.size() < Math.max(minSampleSize, featureNum + 3)) {
            logger.warn("Only {} regions have at least {} mutations; at least {} are needed for the TNB regression, so no p values are produced for {}.",
                    used.size(), minMutCount, Math.max(minSampleSize, featureNum + 3), outputPrefix);
        } else {
            boolean[] keptFeatures = new boolean[featureNum];
            Arrays.fill(keptFeatures, true);
            double[] fit = fit(caseCounts, features, used, keptFeatures);

            // backward elimination of predictors that do not reach p < 0.05 (Wald test)
            while (runStepwise) {
                int keptNum = count(keptFeatures);
                int worst = -1;
                double worstP = 0.05;
                for (int j = 0, t = 0; j < featureNum; j++) {
                    if (!keptFeatures[j]) continue;
                    // Example: with keptNum 3, betas sit at 2 to 4, the intercept standard error
                    // at 5, and the predictor standard errors at 6 to 8.
                    double z = fit[2 + t] / fit[2 + keptNum + 1 + t];
                    double p = 2 * cern.jet.stat.Probability.normal(-Math.abs(z));
                    if (!(p <= worstP)) {
                        worstP = Double.isNaN(p) ? 1 : p;
                        worst = j;
                    }
                    t++;
                }
                if (worst < 0) break;
                keptFeatures[worst] = false;
                logger.info("The predictor {} is removed from the TNB regression (p = {}).", labels.fastGet(worst), worstP);
                fit = fit(caseCounts, features, used, keptFeatures);
            }

            int keptNum = count(keptFeatures);
            double theta = fit[0];
            StringBuilder coefficients = new StringBuilder("Intercept=").append(fit[1]);
            for (int j = 0, t = 0; j < featureNum; j++) {
                if (keptFeatures[j]) {
                    coefficients.append(", ").append(labels.fastGet(j)).append('=').append(fit[2 + t]);
                    t++;
                }
            }
            logger.info("TNB regression on {} regions: theta={}, {}", used.size(), theta, coefficients);

            // Example: with keptNum 3, the mu values start at 9, after theta and the two blocks of
            // 4, and the p values follow the n mu values.
            int offset = 2 * (keptNum + 1) + 1;
            for (int u = 0; u < used.size(); u++) {
                int i = used.fastGet(u);
                double mu = fit[offset + u];
                double y = caseCounts[i];
                expected[i] = mu;
                pValues[i] = fit[offset + used.size() + u];
                if ("deviance".equalsIgnoreCase(residualType)) {
                    // Negative binomial deviance term; y = 0 drops the y log term.
                    double d = (y > 0 ? y * Math.log(y / mu) : 0) - (y + theta) * Math.log((y + theta) / (mu + theta));
                    residuals[i] = Math.signum(y - mu) * Math.sqrt(Math.max(2 * d, 0));
                } else {
                    // Pearson residual with the negative binomial variance mu + mu^2 / theta.
                    residuals[i] = (y - mu) / Math.sqrt(mu + mu * mu / theta);
                }
            }
        }

        // Benjamini-Hochberg q values over the regions with p values
        double[] qValues = benjaminiHochberg(pValues);
        for (int i = 0; i < setNum; i++) {
            CalcRegionSet set = regions.fastGet(i);
            set.setP(pValues[i]);
            set.setQ(qValues[i]);
            set.setZ(residuals[i]);
        }

        Integer[] order = new Integer[setNum];
        for (int i = 0; i < setNum; i++) order[i] = i;
        // Sorted by ascending p, with sets lacking a p value (NaN mapped to 2) last; ties put the
        // larger case count first.
        Arrays.sort(order, Comparator.comparingDouble((Integer i) -> Double.isNaN(pValues[i]) ? 2 : pValues[i]).thenComparingInt(i -> -caseCounts[i]));

        File outputFile = new File(outputPrefix + ".txt");
        // A bare file name has no parent, so there is no directory to create.
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }
        try (BufferedWriter writer = Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write("Gene\tRegionID\tRegionType\tChromosome\tStart\tEnd\tMutationCount\tControlMutationCount");
            for (int j = 0; j < featureNum; j++) {
                writer.write('\t');
                writer.write(labels.fastGet(j));
            }
            writer.write("\tExpectedCount\tResidual\tLog2FoldChange\tP\tQ\n");

            for (int i : order) {
                CalcRegionSet set = regions.fastGet(i);
                StringBuilder line = new StringBuilder();
                line.append(geneNames(set, geneSymbMap)).append('\t')
                        .append(set.getAllRegionIDsFull()).append('\t')
                        .append(joinTypes(set.getTypes())).append('\t');
                if (adjustAF || driverType == DriverType.REGION) {
                    line.append(set.getChromID()).append('\t').append(set.getStart()).append('\t').append(set.getEnd());
                } else {
                    line.append(".\t.\t.");
                }
                line.append('\t').append(caseCounts[i]).append('\t').append(controlCounts[i]);
                for (int j = 0; j < featureNum; j++) {
                    line.append('\t').append(features[i] == null ? Double.NaN : features[i][j]);
                }
                // Log2 ratio with 0.5 added to both counts. Example: 7 observed and 3 expected
                // give log2(7.5 / 3.5), about 1.10.
                double log2FC = Double.isNaN(expected[i]) ? Double.NaN : Math.log((caseCounts[i] + 0.5) / (expected[i] + 0.5)) / Math.log(2);
                line.append('\t').append(expected[i]).append('\t').append(residuals[i]).append('\t').append(log2FC)
                        .append('\t').append(pValues[i]).append('\t').append(qValues[i]).append('\n');
                writer.write(line.toString());
            }
        }
        logger.info("The p values of {} regions are saved in {}", setNum, outputFile.getCanonicalPath());
    }

    private String geneNames(CalcRegionSet set, IndexableSet<String> geneSymbMap) {
        // The set name is used for multi-region sets outside the IRunner mode. Otherwise all
        // region names are listed, falling back to the IDs when the lookup throws
        // NumberFormatException.
        if (set.getName() != null && !isIRunner && set.getRegions().size() != 1) {
            return set.getName();
        }
        try {
            return set.getAllRegionNameFull(geneSymbMap);
        } catch (NumberFormatException e) {
            return set.getAllRegionIDs();
        }
    }

    private static String joinTypes(int[] types) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(';');
            sb.append(types[i]);
        }
        return sb.toString();
    }

    private static double[] predictorsOf(CalcRegionSet set, int featureNum, boolean addControlPredictor, int controlCount, double caseControlRatio) {
        double[] scores = set.getFinalFeatureScore();
        double[] predictors = new double[featureNum];
        Arrays.fill(predictors, Double.NaN);
        if (scores != null) {
            // Extra feature scores are dropped and missing ones stay NaN until the mean fill. The
            // last slot is kept for the control count.
            System.arraycopy(scores, 0, predictors, 0, Math.min(scores.length, featureNum - (addControlPredictor ? 1 : 0)));
        }
        if (addControlPredictor) {
            // Example: 4 control mutations with a ratio of 2 give log1p(8), about 2.20; a count of
            // 0 stays 0.
            double scaled = Double.isNaN(caseControlRatio) ? controlCount : controlCount * caseControlRatio;
            predictors[featureNum - 1] = Math.log1p(scaled);
        }
        return predictors;
    }

    private static void fillMissingWithMeans(double[][] features, List<Integer> used) {
        if (features.length == 0) return;
        // Every row has the same length featureNum.
        int featureNum = features[0].length;
        for (int j = 0; j < featureNum; j++) {
            double sum = 0;
            int n = 0;
            for (int i : used) {
                if (!Double.isNaN(features[i][j]) && !Double.isInfinite(features[i][j])) {
                    sum += features[i][j];
                    n++;
                }
            }
            // If no used set has a finite value, missing values become 0.
            double mean = n == 0 ? 0 : sum / n;
            for (double[] feature : features) {
                if (Double.isNaN(feature[j]) || Double.isInfinite(feature[j])) {
                    feature[j] = mean;
                }
            }
        }
    }

    private static int count(boolean[] flags) {
        int n = 0;
        for (boolean flag : flags) if (flag) n++;
        return n;
    }

    /**
     * @return c(theta, intercept, betas, se(intercept), se(betas), mu..., p...) of the used regions
     */
    private double[] fit(int[] caseCounts, double[][] features, List<Integer> used, boolean[] keptFeatures) throws REngineException, REXPMismatchException {
        int n = used.size();
        int keptNum = count(keptFeatures);
        int[] y = new int[n];
        // Column-major, as R's matrix() fills by columns: predictor t of row u goes to t * n + u.
        double[] x = new double[n * keptNum];
        for (int u = 0; u < n; u++) {
            int i = used.fastGet(u);
            y[u] = caseCounts[i];
            for (int j = 0, t = 0; j < keptFeatures.length; j++) {
                if (keptFeatures[j]) {
                    x[t * n + u] = features[i][j];
                    t++;
                }
            }
        }

        RConnection connection = new RConnection(rServer.getHostString(), rServer.getPort());
        try {
            // The function is defined again on each new connection, because each fit runs in a
            // fresh session.
            connection.voidEval(R_FIT);
            connection.assign("y", y);
            connection.assign("x", x);
            connection.voidEval("X <- matrix(x, nrow = " + n + ", ncol = " + keptNum + ")");
            // With k = minMutCount - 1, the likelihood conditions on Y > k, that is Y >=
            // minMutCount.
            return connection.eval("tnbFit(y, X, " + (minMutCount - 1) + ")").asDoubles();
        } finally {
            connection.close();
        }
    }

    /**
     * Benjamini-Hochberg adjusted p values; NaN p values stay NaN and are not counted.
     */
    static double[] benjaminiHochberg(double[] pValues) {
        double[] q = new double[pValues.length];
        Arrays.fill(q, Double.NaN);
        Integer[] order = IntStream.range(0, pValues.length).filter(i -> !Double.isNaN(pValues[i])).boxed().toArray(Integer[]::new);
        Arrays.sort(order, Comparator.comparingDouble(i -> pValues[i]));
        int m = order.length;
        double min = 1;
        // Walking from the largest p down with a running minimum keeps q monotone and at most 1.
        // Example: p 0.01, 0.04, 0.03 give q 0.03, 0.04, 0.04.
        for (int r = m - 1; r >= 0; r--) {
            min = Math.min(min, pValues[order[r]] * m / (r + 1));
            q[order[r]] = min;
        }
        return q;
    }
}
