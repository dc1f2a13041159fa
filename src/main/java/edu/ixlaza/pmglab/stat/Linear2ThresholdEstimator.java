/*
 * Fits a two-regime regression y = b + k·D + Z·z + error, where D for a row is 1 when at least d
 * of that row's X values are at or above c. It finds c and d by grid search: c runs over quantiles
 * of the pooled X values, d runs over 1..m, and the pair with the lowest OLS residual sum of
 * squares is kept. The constructor copies the inputs and pre-sorts each X row, so
 * countGreaterEqualSorted can count values at or above c by binary search.
 * estimateParametersInternal runs that search and returns a ModelFitDetails.
 * estimateParametersAndTest also fits a null model without D and refits the whole search on
 * residual-bootstrap samples drawn under it, turning the bootstrap t-statistics for k into a
 * p-value. The tuning fields are plain mutable state read during estimation, so set them before
 * estimating.
 */
package edu.ixlaza.pmglab.stat;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class Linear2ThresholdEstimator {

    // --- Input Data & Dimensions ---
    private final double[] y;
    /**
     * Unsorted copy; in the code shown it is read only by createCGrid to pool candidate c values,
     * while D itself is computed from sortedX.
     */
    private final double[][] X; // Original X data for D(c,d) calculation
    /**
     * A row stays null when the input row was null; countGreaterEqualSorted returns 0 for it, so
     * that row always falls in regime D = 0.
     */
    private final double[][] sortedX; // Each row of X, sorted, for efficient D calculation
    private final double[][] Z;
    /**
     * Row count, taken from y; X (and Z when given) must have exactly this many rows.
     */
    private final int N;
    /**
     * Taken from the first X row only; createCGrid then reads m entries from every non-null row.
     */
    private final int m; // number of SNPs from X
    /**
     * Zero when Z is null, in which case the regressions use only the intercept and D.
     */
    private final int p; // number of covariates from Z

    // --- Estimation Attributes & Settings ---
    public static class ThresholdModelResult {
        /**
         * Intercept of the fitted regression (beta[0]), not the coefficient of D.
         */
        public double b_hat = Double.NaN;
        /**
         * Coefficient of the regime indicator D (beta[1]); this is the effect the p-value tests.
         */
        public double k_hat = Double.NaN;
        /**
         * Covariate coefficients in Z's column order; an empty array when p is 0.
         */
        public double[] z_hat;
        public double c_hat = Double.NaN;
        /**
         * Chosen count threshold in 1..m; -1 means no (c, d) pair produced a fit.
         */
        public int d_hat = -1;

        /**
         * Positive infinity marks a failed search; callers test for it before reading the
         * estimates.
         */
        public double ssr = Double.POSITIVE_INFINITY;

        // Statistics for k_hat
        public double k_stdErr = Double.NaN;
        /**
         * k_hat divided by its standard error; NaN when the standard error is not a finite value
         * above 1e-12.
         */
        public double k_tStat = Double.NaN;

        // P-value for H0: k = 0
        public double pValueK = Double.NaN; // Default to NaN

        @Override
        public String toString() {
            // With a null or empty z_hat the text shows N/A instead of an empty bracket pair.
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                z_hat_str = Arrays.stream(z_hat)
                        .mapToObj(val -> String.format("%.4f", val))
                        .collect(Collectors.joining(", "));
            }

            // One field per line, four decimals; NaN and infinite values print through
            // String.format as their plain names.
            return "ThresholdModelResult{\n" +
                    "b_hat=" + String.format("%.4f", b_hat) + ", \n" +
                    "k_hat=" + String.format("%.4f", k_hat) + ", \n" +
                    "z_hat=[" + z_hat_str + "], \n" +
                    "c_hat=" + String.format("%.4f", c_hat) + ", \n" +
                    "d_hat=" + d_hat + ", \n" +
                    "ssr=" + String.format("%.4f", ssr) + ", \n" +
                    "k_stdErr=" + String.format("%.4f", k_stdErr) + ", \n" +
                    "k_tStat=" + String.format("%.4f", k_tStat) + ", \n" +
                    "pValueK (Bootstrap)=" + (Double.isNaN(pValueK) ? "NaN" : String.format("%.4f", pValueK)) + "\n" +
                    '}';
        }
    }

    // Internal structure to hold results from a single parameter search run (not necessarily including bootstrap)
    private static class ModelFitDetails {
        /**
         * Search result without the p-value. The defaults double as a "no fit found" marker: any
         * finite SSR beats positive infinity, and NaN k_hat signals failure.
         */
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double ssr = Double.POSITIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
    }


    /**
     * Minimum share of rows each regime must hold. For example, N = 3000 with 0.1 needs at least
     * 300 rows with D = 0 and 300 with D = 1.
     */
    private double tauMinProportion = 0.1;
    /**
     * Number of bootstrap samples; with 999 successful ones the smallest reachable p-value is
     * 1/1000.
     */
    private int numBootstrapReplications = 999;
    /**
     * Upper bound on the number of c candidates produced by createCGrid.
     */
    private int numQuantilesForC = 100;

    /**
     * Clones y, every X row and every Z row. A null Y_data fails on clone with
     * NullPointerException. Mismatched row counts, or X with no columns while N > 0, throw
     * IllegalArgumentException.
     */
    public Linear2ThresholdEstimator(double[] Y_data, double[][] X_data, double[][] Z_data) {
        this.y = Y_data.clone();

        this.X = new double[X_data.length][];
        this.sortedX = new double[X_data.length][];
        for (int i = 0; i < X_data.length; i++) {
            if (X_data[i] != null) {
                this.X[i] = X_data[i].clone();
                this.sortedX[i] = X_data[i].clone();
                // Sorting once here lets every c candidate reuse the same order for binary-search
                // counting, instead of scanning all m values per row.
                Arrays.sort(this.sortedX[i]);
            }
        }

        this.N = Y_data.length;
        // This check runs after the copy loops above, so a mismatched X is copied before it is
        // rejected.
        if (X_data.length != N) throw new IllegalArgumentException("X length mismatch with Y");
        this.m = (N > 0 && X_data[0] != null) ? X_data[0].length : 0;
        if (m == 0 && N > 0) throw new IllegalArgumentException("X cannot be empty or have zero dimension if N > 0");


        if (Z_data != null) {
            if (Z_data.length != N) throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z = new double[Z_data.length][];
            for (int i = 0; i < Z_data.length; i++) {
                if (Z_data[i] != null) {
                    this.Z[i] = Z_data[i].clone();
                }
            }
            // p comes from the first Z row only; a null first row gives p = 0, so Z is then
            // ignored by the searches.
            this.p = (N > 0 && Z_data[0] != null) ? Z_data[0].length : 0;
        } else {
            this.Z = null;
            this.p = 0;
        }
    }

    /**
     * No range check. A value of 0 or below turns off trimming, leaving the constant-D check to
     * drop splits with an empty regime.
     */
    public void setTauMinProportion(double tau) {
        this.tauMinProportion = tau;
    }

    public void setNumBootstrapReplications(int num) {
        this.numBootstrapReplications = num;
    }

    public void setNumQuantilesForC(int numQuantiles) {
        // Floors the grid size at 10, so a request for 5 gives 10.
        this.numQuantilesForC = Math.max(10, numQuantiles);
    }

    /**
     * Returns how many entries of a sorted row are >= c_val by binary search for the first such
     * index. Example: [0.1, 0.4, 0.4, 0.9] with c = 0.4 finds index 1 and returns 4 - 1 = 3.
     */
    private int countGreaterEqualSorted(double[] sorted_x_row, double c_val) {
        if (sorted_x_row == null || sorted_x_row.length == 0) return 0;
        int low = 0, high = sorted_x_row.length - 1;
        // Stays at the row length when no entry reaches c_val, which makes the returned count 0.
        int firstGeIndex = sorted_x_row.length;
        while (low <= high) {
            // Written as low + (high - low) / 2 so the midpoint cannot overflow int.
            int mid = low + (high - low) / 2;
            // On a hit the search keeps moving left, so duplicates of c_val are all counted.
            if (sorted_x_row[mid] >= c_val) {
                firstGeIndex = mid;
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return sorted_x_row.length - firstGeIndex;
    }

    /**
     * Builds the sorted c candidates from all distinct X values. Few distinct values are used
     * as-is; otherwise evenly spaced order statistics are picked.
     */
    private List<Double> createCGrid() {
        if (N == 0 || m == 0) return Collections.emptyList();
        Set<Double> uniqueXValuesSet = new HashSet<>();
        for (int i = 0; i < N; i++) {
            if (X[i] != null) {
                for (int j = 0; j < m; j++) uniqueXValuesSet.add(X[i][j]);
            }
        }
        if (uniqueXValuesSet.isEmpty()) return Collections.emptyList();
        List<Double> sortedUniqueXValues = new ArrayList<>(uniqueXValuesSet);
        Collections.sort(sortedUniqueXValues);
        List<Double> c_grid = new ArrayList<>();
        // When there are at most numQuantilesForC distinct values, every one becomes a candidate,
        // so the search is exhaustive over c.
        if (sortedUniqueXValues.size() <= numQuantilesForC) return sortedUniqueXValues;
        if (numQuantilesForC == 1) {
            c_grid.add(sortedUniqueXValues.get(sortedUniqueXValues.size() / 2));
        } else {
            for (int k = 0; k < numQuantilesForC; k++) {
                double fraction = k / (numQuantilesForC - 1.0);
                // Example: 1000 distinct values and 50 grid points give, for k = 1, round(1/49 ×
                // 999) = round(20.39) = index 20; k = 0 and k = 49 hit the minimum and maximum.
                int index = (int) Math.round(fraction * (sortedUniqueXValues.size() - 1.0));
                index = Math.max(0, Math.min(index, sortedUniqueXValues.size() - 1));
                c_grid.add(sortedUniqueXValues.get(index));
            }
        }
        // Removes any index that rounding picked twice and restores ascending order.
        Set<Double> tempSet = new HashSet<>(c_grid);
        c_grid = new ArrayList<>(tempSet);
        Collections.sort(c_grid);
        return c_grid;
    }

    // Core parameter estimation logic.
    // It can be called on original data or bootstrap samples.
    private ModelFitDetails estimateParametersInternal(double[] currentY, double[][] fixedSortedX, double[][] fixedZ, boolean isBootstrapRun) {
        // The c grid always comes from the stored X, not from the arrays passed in, so bootstrap
        // runs search the same c values as the original fit.
        List<Double> c_grid = createCGrid();
        List<Integer> d_grid = new ArrayList<>();
        for (int d_val = 1; d_val <= m; d_val++) d_grid.add(d_val);

        // Returns the default no-fit object, whose infinite SSR the callers treat as failure.
        if ((c_grid.isEmpty() && N > 0 && m > 0) || (d_grid.isEmpty() && m > 0)) {
            return new ModelFitDetails(); // Return default NaN/Infinity values
        }

        ModelFitDetails overallBestFit = new ModelFitDetails();
        // Column 0 holds D and columns 1..p hold Z; the library adds the intercept itself.
        int numRegressorsForOLS = 1 + p;

        // Bootstrap calls use a smaller pool because they already run inside the outer bootstrap
        // pool. With 8 processors that is 2 threads instead of 4.
        int innerThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / (isBootstrapRun ? 4 : 2));
        // Grids with fewer than 5 points, or fewer points than threads, use the serial loop below.
        if (innerThreads > c_grid.size() || c_grid.size() < 5) innerThreads = 1;

        if (innerThreads > 1) {
            ExecutorService cExecutor = Executors.newFixedThreadPool(innerThreads);
            List<Future<ModelFitDetails>> cFutures = new ArrayList<>();

            for (double c_candidate : c_grid) {
                // One task per c value. It reads only the shared input arrays and writes its own
                // local best fit, so tasks never touch each other's results.
                Callable<ModelFitDetails> cTask = () -> {
                    ModelFitDetails localBestFitForC = new ModelFitDetails();
                    // Counts depend only on c, so they are computed once here and reused for every
                    // d.
                    int[] counts_for_this_c = new int[N];
                    for (int i = 0; i < N; i++) counts_for_this_c[i] = countGreaterEqualSorted(fixedSortedX[i], c_candidate);

                    for (int d_candidate : d_grid) {
                        double[][] regressors = new double[N][numRegressorsForOLS];
                        int countRegime1 = 0;
                        for (int i = 0; i < N; i++) {
                            // Example: a row with 45 values at or above c gets D = 1 for any d up
                            // to 45 and D = 0 from d = 46 on.
                            int D_val = (counts_for_this_c[i] >= d_candidate) ? 1 : 0;
                            regressors[i][0] = D_val;
                            if (D_val == 1) countRegime1++;
                        }
                        int countRegime0 = N - countRegime1;
                        // Bootstrap fits require both regimes to be non-empty and apply the same
                        // trimming as the fit on the original data.
                        if (isBootstrapRun) {
                            // Example: N = 3000 with tau 0.05 requires at least 150 rows in each
                            // regime, compared against the unrounded product N × tau.
                            if (countRegime0 == 0 || countRegime1 == 0 || countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) continue;
                        } else {
                            // For the original fit only the tau minimum applies; when tau is
                            // positive it already excludes an empty regime.
                            if (countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) continue;
                        }

                        // An all-0 or all-1 D column is collinear with the intercept. When tau > 0
                        // the counts above already skip that case, but this check still covers tau
                        // ≤ 0.
                        boolean D_is_constant = true;
                        if (N > 0) {
                            double firstD = regressors[0][0];
                            for (int i = 1; i < N; i++) if (regressors[i][0] != firstD) {
                                D_is_constant = false;
                                break;
                            }
                        }
                        if (D_is_constant && N > 0) continue;

                        // A null Z row leaves its covariate columns at 0.
                        if (p > 0 && fixedZ != null) {
                            for (int i = 0; i < N; i++) if (fixedZ[i] != null)
                                System.arraycopy(fixedZ[i], 0, regressors[i], 1, p);
                        }

                        // Any exception from the regression, for example a singular design, just
                        // skips this (c, d) pair.
                        try {
                            OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
                            ols.setNoIntercept(false);
                            ols.newSampleData(currentY, regressors);
                            double ssr = ols.calculateResidualSumOfSquares();
                            // Strict comparison keeps the first pair found on ties, so smaller d
                            // wins within a c.
                            if (ssr < localBestFitForC.ssr) {
                                localBestFitForC.ssr = ssr;
                                localBestFitForC.c_hat = c_candidate;
                                localBestFitForC.d_hat = d_candidate;
                                // Coefficients and standard errors are computed only when the SSR
                                // improves, not for every pair. beta is [intercept, D, Z columns].
                                double[] beta = ols.estimateRegressionParameters();
                                localBestFitForC.b_hat = beta[0];
                                localBestFitForC.k_hat = beta[1];
                                if (p > 0) {
                                    localBestFitForC.z_hat = new double[p];
                                    System.arraycopy(beta, 2, localBestFitForC.z_hat, 0, p);
                                } else {
                                    localBestFitForC.z_hat = new double[0];
                                }
                                // Index 1 is the standard error of the D coefficient, matching
                                // beta[1].
                                double[] stdErrors = ols.estimateRegressionParametersStandardErrors();
                                if (stdErrors.length > 1) {
                                    localBestFitForC.k_stdErr = stdErrors[1];
                                    // Standard errors at or below 1e-12, NaN or infinite leave the
                                    // t-statistic NaN. Callers and the bootstrap filter treat that
                                    // as no usable statistic.
                                    if (localBestFitForC.k_stdErr > 1e-12 && !Double.isNaN(localBestFitForC.k_stdErr) && !Double.isInfinite(localBestFitForC.k_stdErr)) {
                                        localBestFitForC.k_tStat = localBestFitForC.k_hat / localBestFitForC.k_stdErr;
                                    } else {
                                        localBestFitForC.k_tStat = Double.NaN;
                                    }
                                } else {
                                    localBestFitForC.k_stdErr = Double.NaN;
                                    localBestFitForC.k_tStat = Double.NaN;
                                }
                            }
                        } catch (Exception e) { /* Continue */ }
                    }
                    return localBestFitForC;
                };
                cFutures.add(cExecutor.submit(cTask));
            }
            // Shutdown accepts no new tasks but lets all submitted ones finish.
            cExecutor.shutdown();
            try {
                for (Future<ModelFitDetails> future : cFutures) {
                    // Results are merged in submission order, that is ascending c. Strict < keeps
                    // the smaller c on equal SSR, as in the serial loop.
                    ModelFitDetails fitFromTask = future.get();
                    if (fitFromTask != null && fitFromTask.ssr < overallBestFit.ssr) {
                        overallBestFit = fitFromTask;
                    }
                }
            } catch (Exception e) {
                // The first failing task stops the merge; the best fit gathered so far is still
                // returned.
                System.err.println("Error in parallel c_candidate (estimateInternal): " + e.getMessage());
            }
        } else { // Serial execution for c_candidate loop
            // Same filtering and fitting as the task above, but it updates overallBestFit
            // directly, so no merge step is needed.
            for (double c_candidate : c_grid) {
                int[] counts_for_this_c = new int[N];
                for (int i = 0; i < N; i++) counts_for_this_c[i] = countGreaterEqualSorted(fixedSortedX[i], c_candidate);
                for (int d_candidate : d_grid) {
                    double[][] regressors = new double[N][numRegressorsForOLS];
                    int countRegime1 = 0;
                    for (int i = 0; i < N; i++) {
                        int D_val = (counts_for_this_c[i] >= d_candidate) ? 1 : 0;
                        regressors[i][0] = D_val;
                        if (D_val == 1) countRegime1++;
                    }
                    int countRegime0 = N - countRegime1;
                    if (isBootstrapRun) {
                        if (countRegime0 == 0 || countRegime1 == 0 || countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) continue;
                    } else {
                        if (countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) continue;
                    }
                    boolean D_is_constant = true;
                    if (N > 0) {
                        double firstD = regressors[0][0];
                        for (int i = 1; i < N; i++) if (regressors[i][0] != firstD) {
                            D_is_constant = false;
                            break;
                        }
                    }
                    if (D_is_constant && N > 0) continue;
                    if (p > 0 && fixedZ != null) {
                        for (int i = 0; i < N; i++) if (fixedZ[i] != null)
                            System.arraycopy(fixedZ[i], 0, regressors[i], 1, p);
                    }
                    try {
                        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
                        ols.setNoIntercept(false);
                        ols.newSampleData(currentY, regressors);
                        double ssr = ols.calculateResidualSumOfSquares();
                        // Comparing against the running overall best lets one object hold the
                        // winner across all c and d.
                        if (ssr < overallBestFit.ssr) {
                            overallBestFit.ssr = ssr;
                            overallBestFit.c_hat = c_candidate;
                            overallBestFit.d_hat = d_candidate;
                            double[] beta = ols.estimateRegressionParameters();
                            overallBestFit.b_hat = beta[0];
                            overallBestFit.k_hat = beta[1];
                            if (p > 0) {
                                overallBestFit.z_hat = new double[p];
                                System.arraycopy(beta, 2, overallBestFit.z_hat, 0, p);
                            } else {
                                overallBestFit.z_hat = new double[0];
                            }
                            double[] stdErrors = ols.estimateRegressionParametersStandardErrors();
                            if (stdErrors.length > 1) {
                                overallBestFit.k_stdErr = stdErrors[1];
                                if (overallBestFit.k_stdErr > 1e-12 && !Double.isNaN(overallBestFit.k_stdErr) && !Double.isInfinite(overallBestFit.k_stdErr)) {
                                    overallBestFit.k_tStat = overallBestFit.k_hat / overallBestFit.k_stdErr;
                                } else {
                                    overallBestFit.k_tStat = Double.NaN;
                                }
                            } else {
                                overallBestFit.k_stdErr = Double.NaN;
                                overallBestFit.k_tStat = Double.NaN;
                            }
                        }
                    } catch (Exception e) { /* Continue */ }
                }
            }
        }
        // Still the default no-fit object when no (c, d) pair passed the filters or fitted without
        // error.
        return overallBestFit;
    }

    // Placeholder for an asymptotic-like p-value: fits the model once, prints notes
    // and a naive t-test p-value, but leaves pValueK as NaN.
    // It does NOT run the bootstrap loop.
    public ThresholdModelResult estimateParametersAndTestAsymptotic() {
        // Same search as estimateParametersAndTest, without the null-model fit and bootstrap that
        // follow it there.
        ModelFitDetails initialFit = estimateParametersInternal(this.y, this.sortedX, this.Z, false);

        ThresholdModelResult finalResult = new ThresholdModelResult();
        // A failed search returns only the SSR, which is positive infinity here, with every
        // estimate left at its default.
        if (initialFit.ssr == Double.POSITIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            System.err.println("Failed: initial fit.");
            finalResult.ssr = initialFit.ssr;
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        // Populate basic estimates from initial fit
        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.ssr = initialFit.ssr;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;

        // Without a finite t-statistic neither this method's naive p-value nor a bootstrap
        // comparison can be formed.
        if (Double.isNaN(finalResult.k_tStat)) {
            System.err.println("k_tStat is NaN from initial fit. Cannot perform asymptotic-like test.");
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }
        double observedWaldStatistic = finalResult.k_tStat * finalResult.k_tStat;

        double p_asymptotic_hypothetical = Double.NaN; // Default if no rule applies

        System.out.println("NOTE: A true Hansen-style asymptotic p-value for this specific model " +
                " (I(count(X >= c) >= d)) with a discrete 'd' and continuous 'c' " +
                " requires specialized econometric derivation and is beyond a straightforward code conversion. " +
                "The existing t-statistic bootstrap is a robust and accepted method, though computationally intensive.");
        System.out.println("To significantly speed up beyond the current 75s for N=3000, m=200, options are:");
        System.out.println("1. Further reduce numBootstrapReplications (e.g., to 99 or 199) accepting wider CI for p-value.");
        System.out.println("2. Further reduce numQuantilesForC (e.g., to 20-30) accepting coarser search for c_hat.");
        System.out.println("3. Implement a highly optimized linear algebra library or offload to GPU (very advanced).");
        System.out.println("4. If running 5000 datasets, consider distributing datasets across multiple machines/nodes.");
        System.out.println("No simple, universally accepted 'fast asymptotic test' plug-in exists for this exact model structure.");

        if (!Double.isNaN(finalResult.k_tStat)) {
            // Degrees of freedom are N minus the intercept, D and p covariates; N = 3000 with p =
            // 2 gives 2996.
            TDistribution tDist = new TDistribution(N - (1 + p + 1));
            // Two-sided tail probability of |t|. It treats the chosen c and d as fixed, ignoring
            // that they were picked by the search.
            double naive_p_value = 2.0 * (1.0 - tDist.cumulativeProbability(Math.abs(finalResult.k_tStat)));
            System.out.println("NAIVE (INCORRECT) p-value based on final t-stat (ignores search): " + String.format("%.4e", naive_p_value));
        }


        finalResult.pValueK = p_asymptotic_hypothetical; // Assign our hypothetical asymptotic p-value
        return finalResult;
    }
    /**
     * Full procedure: grid-search fit, a null model without D, then residual bootstrap under that
     * null to calibrate the t-statistic of k. It returns estimates with NaN p-value when the
     * search, a bootstrap task or every bootstrap fit fails.
     */
    public ThresholdModelResult estimateParametersAndTest() {
        // 1. Initial estimation on original data
        ModelFitDetails initialFit = estimateParametersInternal(this.y, this.sortedX, this.Z, false);

        ThresholdModelResult finalResult = new ThresholdModelResult();
        if (initialFit.ssr == Double.POSITIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            System.err.println("Failed to find suitable (c,d) or k_hat for initial estimation.");
            finalResult.ssr = initialFit.ssr; // Store error SSR
            finalResult.pValueK = Double.NaN; // Cannot calculate p-value
            return finalResult;
        }

        // Populate final result with initial best estimates
        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        // A cloned array, so the result does not share storage with the internal fit object.
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.ssr = initialFit.ssr;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;

        // 2. Estimate parameters under H0: k = 0
        // This model is Y = b0 + Z_cov * z0 + error.
        OLSMultipleLinearRegression olsH0 = new OLSMultipleLinearRegression();
        olsH0.setNoIntercept(false); // Model with intercept and Z covariates

        double b0_hat_H0;
        double[] z0_hat_H0;
        double[] y_residuals_H0_local; // Use a local variable for residuals

        if (p > 0) {
            if (this.Z == null) throw new IllegalStateException("p > 0 but Z is null for H0 model");
            // Regresses y on Z with an intercept, so betaH0[0] is the intercept and betaH0[1..p]
            // are the covariate slopes.
            olsH0.newSampleData(this.y, this.Z);
            double[] betaH0 = olsH0.estimateRegressionParameters();
            b0_hat_H0 = betaH0[0];
            z0_hat_H0 = new double[p];
            System.arraycopy(betaH0, 1, z0_hat_H0, 0, p);
            y_residuals_H0_local = olsH0.estimateResiduals();
        } else {
            // With no covariates the null model is the mean alone, and its residuals are
            // deviations from the mean.
            b0_hat_H0 = StatUtils.mean(this.y);
            z0_hat_H0 = new double[0];
            y_residuals_H0_local = new double[N];
            for (int i = 0; i < N; i++) y_residuals_H0_local[i] = y[i] - b0_hat_H0;
        }

        // Centering makes the resampled residuals average exactly zero up to rounding, so the
        // bootstrap draws add no shift to the null fitted values.
        double meanResidualsH0 = StatUtils.mean(y_residuals_H0_local);
        for (int i = 0; i < N; i++) y_residuals_H0_local[i] -= meanResidualsH0;

        // Assign to final variables for lambda capture
        final double final_b0_hat_H0 = b0_hat_H0;
        final double[] final_z0_hat_H0 = z0_hat_H0;
        final double[] final_y_residuals_H0 = y_residuals_H0_local;


        // 3. Bootstrap
        List<Double> bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());
        // Half the processors run bootstrap samples; each sample's search may start its own
        // smaller pool.
        int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        List<Future<Double>> futures = new ArrayList<>();

        // One independent task per replication. All tasks read the same null-model values and the
        // shared X and Z arrays.
        for (int b = 0; b < numBootstrapReplications; b++) {
            Callable<Double> task = () -> {
                // Each task builds its own unseeded generator, so no generator is shared between
                // threads. The draws are not tied to the seed set in main.
                RandomDataGenerator localRandomGen = new RandomDataGenerator();

                double[] y_boot = new double[N];
                for (int i = 0; i < N; i++) {
                    // nextInt includes both bounds, so any row's residual 0..N-1 can be drawn,
                    // with replacement.
                    double residual_boot = final_y_residuals_H0[localRandomGen.nextInt(0, N - 1)];
                    // The bootstrap response is the null fitted value plus a resampled residual,
                    // so the true k is 0 in every sample.
                    y_boot[i] = final_b0_hat_H0 + residual_boot;
                    if (p > 0) {
                        for (int j = 0; j < p; j++) {
                            if (Z[i] != null) y_boot[i] += Z[i][j] * final_z0_hat_H0[j];
                        }
                    }
                }

                // Reruns the full (c, d) search on the resampled y, so the bootstrap distribution
                // includes the effect of choosing the threshold.
                ModelFitDetails bootFit = estimateParametersInternal(y_boot, this.sortedX, this.Z, true);
                // Returns NaN when no pair fitted; such samples are dropped below rather than
                // counted.
                return bootFit.k_tStat; // Return t-statistic for k from bootstrap sample
            };
            futures.add(executor.submit(task));
        }

        executor.shutdown();
        int successfulBootstraps = 0;
        try {
            for (Future<Double> future : futures) {
                // Blocks until that replication finishes, so this loop ends only after every task
                // has run.
                Double t_boot = future.get();
                if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                    bootstrap_t_stats.add(t_boot);
                    successfulBootstraps++;
                }
            }
        } catch (Exception e) {
            // Any task that throws abandons the whole p-value; the point estimates are still
            // returned.
            System.err.println("Error during bootstrap: " + e.getMessage());
            e.printStackTrace();
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        // Warns when under 80% of samples gave a finite statistic. With 199 replications that
        // means fewer than 160, since 199 × 0.8 = 159.2.
        if (numBootstrapReplications > 0 && successfulBootstraps < numBootstrapReplications * 0.8) {
            System.err.println("Warning: Bootstrap failures (" + successfulBootstraps + "/" + numBootstrapReplications + ")");
        }

        // Calculate p-value
        if (!Double.isNaN(finalResult.k_tStat) && !bootstrap_t_stats.isEmpty()) {
            long countExceeding = bootstrap_t_stats.stream()
                    .filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat))
                    .count();
            // Counts bootstrap |t| at least as large as the observed |t|, plus one in both
            // numerator and denominator. Example: 9 of 199 exceed, so p = (9 + 1) / (199 + 1) =
            // 0.05, and p never reaches 0.
            finalResult.pValueK = (countExceeding + 1.0) / (bootstrap_t_stats.size() + 1.0);
        } else {
            finalResult.pValueK = Double.NaN;
        }

        return finalResult;
    }

    // Main method for example
    public static void main(String[] args) {
        // --- Test Parameters ---
        // Reduce N, m, p significantly for a quick test if needed
        int N_samples = 3000;
        int m_dim = 200;
        int p_dim = 2;

        RandomDataGenerator rng = new RandomDataGenerator();
        // A fixed seed makes the simulated X, Z and y the same on every run.
        rng.reSeed(12345);

        double[] y_data = new double[N_samples];
        double[][] X_data = new double[N_samples][m_dim];
        double[][] Z_data = (p_dim > 0) ? new double[N_samples][p_dim] : null;

        double b_true = 1.0;
        double k_true = 1.0;
        double c_true = 0.8;
        // X values are uniform on [0, 1], so each count at or above 0.8 is binomial with 200
        // trials and mean 40. This d therefore splits rows into two groups of comparable size.
        int d_true = 40;
        double error_std_dev = 0.5;

        double[] z_true = null;
        if (p_dim > 0) {
            z_true = new double[p_dim];
            z_true[0] = 2.0;
            if (p_dim > 1) z_true[1] = -1.0;
        }

        System.out.println("--- Generating Test Data ---");
        System.out.println("N_samples: " + N_samples + ", m_dim: " + m_dim + ", p_dim: " + p_dim);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", c=" + c_true + ", d=" + d_true + (p_dim > 0 && z_true != null ? ", z=" + Arrays.toString(z_true) : "") + ", error_std_dev=" + error_std_dev);

        DoubleArrayList x = new DoubleArrayList();
        DoubleArrayList y = new DoubleArrayList();
        for (int i = 0; i < N_samples; i++) {
            for (int j = 0; j < m_dim; j++) {
                X_data[i][j] = rng.nextUniform(0.0, 1.0);
            }
            if (p_dim > 0 && Z_data != null) {
                for (int j = 0; j < p_dim; j++) {
                    Z_data[i][j] = rng.nextGaussian(0.0, 1.0);
                }
            }

            int count_X_ge_c = 0;
            for (double x_val : X_data[i]) {
                if (x_val >= c_true) {
                    count_X_ge_c++;
                }
            }
            int I_val = (count_X_ge_c >= d_true) ? 1 : 0;
            // Collects only the threshold term k·I, to compare its variance with that of y.
            x.add(k_true * I_val);

            // y follows the fitted model exactly: intercept, threshold effect, normal noise and,
            // below, the covariate terms.
            double y_val = b_true + k_true * I_val + rng.nextGaussian(0.0, error_std_dev);
            if (p_dim > 0 && Z_data != null && Z_data[i] != null && z_true != null) {
                for (int j = 0; j < p_dim; j++) y_val += Z_data[i][j] * z_true[j];
            }
            y_data[i] = y_val;
            y.add(y_val);
        }

        double meanX = Descriptive.mean(x);
        double meanY = Descriptive.mean(y);
        double varX = Descriptive.sampleVariance(x, meanX);
        double varY = Descriptive.sampleVariance(y, meanY);

        // Ratio of the variance of the threshold term to the total variance of y. Covariate and
        // noise variance both sit in the denominator.
        System.out.println("Heritablity: " + varX / varY);


        // --- Run Estimation ---
        Linear2ThresholdEstimator estimator = new Linear2ThresholdEstimator(y_data, X_data, Z_data);

        estimator.setTauMinProportion(0.05);
        // The 600,000 uniform X values are nearly all distinct, so the c grid gets 50 points
        // rather than every value.
        estimator.setNumQuantilesForC(50);
        // For a QUICKER TEST, reduce numBootstrapReplications
        // For a MORE ACCURATE test, increase numQuantilesForC and numBootstrapReplications
        estimator.setNumBootstrapReplications(199); // Reduced for quicker run

        System.out.println("\n--- Starting Estimation ---");
        System.out.println("Settings: tau=" + estimator.tauMinProportion + ", numCQuantiles=" + estimator.numQuantilesForC + ", numBootstrap=" + estimator.numBootstrapReplications);

        long startTime = System.currentTimeMillis();
        // Wall-clock time covers the initial search, the null fit and all bootstrap searches.
        ThresholdModelResult result = estimator.estimateParametersAndTest();
        long endTime = System.currentTimeMillis();

        System.out.println("Estimation finished in " + (endTime - startTime) + " ms.");

        // --- Print Results ---
        System.out.println("\n--- Estimation Results ---");
        System.out.println(result);

        System.out.println("\n--- Calling Asymptotic-like Test (Placeholder/Demo) ---");
        long startTimeAsp = System.currentTimeMillis();
        // Repeats the initial grid search from scratch; it does not reuse the result above.
        ThresholdModelResult resultAsymptotic = estimator.estimateParametersAndTestAsymptotic();
        long endTimeAsp = System.currentTimeMillis();
        System.out.println("Asymptotic-like (Placeholder) finished in " + (endTimeAsp - startTimeAsp) + " ms (Note: p-value is illustrative only).");
        System.out.println("\n--- Asymptotic-like (Placeholder) Results ---");
        System.out.println(resultAsymptotic);

        System.out.println("\nTrue params for comparison: b=" + String.format("%.4f", b_true) + ", k=" + String.format("%.4f", k_true) + ", c=" + String.format("%.4f", c_true) + ", d=" + d_true + (p_dim > 0 && z_true != null ? ", z=" + Arrays.stream(z_true).mapToObj(val -> String.format("%.4f", val)).collect(Collectors.joining(", ", "[", "]")) : ""));
    }
}
