/*
 * Fits a logistic model whose main regressor is a 0/1 indicator that is 1 when at least d of a
 * row's X values reach a value c, with optional covariates Z. It then tests the indicator's
 * coefficient with a permutation test. For the observed response, runGridSearchForMaxWaldStat
 * scans candidate c values and, for each, the d values where the indicator can change. Each
 * scanned pair is fitted by performLogisticRegression, a Newton–Raphson solver. The pair with the
 * largest Wald statistic for the indicator coefficient wins. fit repeats that whole search on
 * shuffled responses and compares each permuted maximum with the observed one. Per-thread buffers,
 * set up in the constructor, are reused by the parallel grid search.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.random.RandomDataGenerator;
import org.ejml.data.SingularMatrixException;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.simple.SimpleMatrix;

/**
 * Estimator for a logistic regression model with a two-threshold indicator
 * (value threshold c, count threshold d).
 */
public class Logistic2ThresholdEstimator1 {
    /**
     * Response rounded to int in the constructor; the likelihood counts a row as a case only when
     * its value equals 1, and every other value as a control.
     */
    private final int[] y_int_orig;
    private final double[][] X_orig;
    /**
     * Per-row ascending copies of X, so countGreaterEqualSorted can binary-search each row instead
     * of scanning it for every candidate c.
     */
    private final double[][] sortedX;
    private final double[][] Z_orig;

    /**
     * N is the row count taken from y, m the column count of the first X row, and p the column
     * count of the first Z row (0 without Z).
     */
    private final int N;
    private final int m;
    private final int p;

    /**
     * Coefficient layout from performLogisticRegression: intercept first, indicator second, then
     * the p covariates. Design-matrix column j maps to coefficient j+1.
     */
    private static final int COEFF_INDEX_INTERCEPT = 0;
    private static final int COEFF_INDEX_K = 1;
    private static final int COEFF_INDEX_Z_START = 2;

    // ThreadLocal 缓存，用于优化 countGreaterEqualSorted 后的重复内存分配和数组填充
    private final transient ThreadLocal<double[][]> threadLocalDesignMatrix;
    /**
     * Per-thread counts buffer of length N, holding how many X values in each row are at least the
     * current c.
     */
    private final transient ThreadLocal<int[]> threadLocalCounts;


    /**
     * Public outcome of fit; fields keep their NaN, -1 or negative-infinity defaults when no model
     * could be fitted or a statistic could not be computed.
     */
    public static class ThresholdModelResult {
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_waldStat = Double.NaN;
        public double k_zValue = Double.NaN;
        public double k_pValue = Double.NaN;
        public double pValuePermutation = Double.NaN;
        public int permutationsPerformed = 0;

        @Override
        public String toString() {
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                // Covariate coefficients are printed to four decimals and comma-joined; a null or
                // empty array prints as N/A.
                z_hat_str = Arrays.stream(z_hat).mapToObj(val -> String.format("%.4f", val)).collect(Collectors.joining(", "));
            }
            return "ThresholdModelResult{\n" +
                    "b_hat=" + String.format("%.4f", b_hat) +
                    ", \nk_hat=" + String.format("%.4f", k_hat) +
                    ", \nz_hat=[" + z_hat_str + "]" +
                    ", \nc_hat=" + String.format("%.4f", c_hat) +
                    ", \nd_hat=" + d_hat +
                    ", \nlogLikelihood=" + String.format("%.4f", logLikelihood) +
                    ", \nk_stdErr=" + String.format("%.4f", k_stdErr) +
                    ", \nk_waldStat=" + String.format("%.4f", k_waldStat) +
                    ", \nk_zValue=" + String.format("%.4f", k_zValue) +
                    ", \nk_pValue=" + (Double.isNaN(k_pValue) ? "NaN" : String.format("%.5g", k_pValue)) +
                    ", \npValuePermutation=" + (Double.isNaN(pValuePermutation) ? "NaN" : String.format("%.5g", pValuePermutation)) +
                    ", \npermutationsPerformed=" + permutationsPerformed +
                    "\n}";
        }
    }

    /**
     * Internal copy of the best grid point's estimates, which fit transfers field by field into
     * ThresholdModelResult.
     */
    private static class ModelFitDetails {
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_waldStat = Double.NaN;
    }

    /**
     * Output of one Newton–Raphson fit. Callers read the coefficients and standard errors only
     * when converged is true.
     */
    private static class LogisticRegressionResult {
        double[] coefficients;
        double[] stdErrors;
        double logLikelihood = Double.NEGATIVE_INFINITY;
        boolean converged = false;
    }

    /**
     * A NaN maxWaldStat marks that no grid point produced a usable Wald statistic; fit treats that
     * as a failed fit.
     */
    private static class GridSearchResult {
        double maxWaldStat = Double.NaN;
        ModelFitDetails bestModelDetails = new ModelFitDetails();
    }


    /**
     * Minimum share of rows each indicator group must hold for a (c, d) pair to be fitted. With N
     * = 4000 and 0.05, both groups need at least 200 rows.
     */
    private double tauMinProportion = 0.10;
    private int numQuantilesForC = 50;
    private int MAX_ITER_LOGISTIC = 25;
    private double CONVERGENCE_TOL_LOGISTIC = 1e-6;
    /**
     * The permutation loop stops after maxPermutations, or earlier once at least minPermutations
     * have run and stopAfterNHits hits are counted.
     */
    private int maxPermutations = 10000;
    private int minPermutations = 200;
    private int stopAfterNHits = 10;

    /**
     * Constructs a new estimator.
     *
     * @param y       Response variable (values are rounded to integers).
     * @param X_param Predictor matrix (N x m).
     * @param Z_param Optional covariate matrix (N x p), can be null.
     */
    public Logistic2ThresholdEstimator1(double[] y, double[][] X_param, double[][] Z_param) {
        // Rounding maps y to integers before the likelihood is built, e.g. 0.6 becomes 1 and 0.4
        // becomes 0.
        this.y_int_orig = Arrays.stream(y).mapToInt(val -> (int) Math.round(val)).toArray();
        this.N = y.length;

        if (X_param.length != N) throw new IllegalArgumentException("X length mismatch with Y");
        // The number of X columns is read from the first row only; later rows are assumed to have
        // the same width.
        this.m = (N > 0 && X_param[0] != null) ? X_param[0].length : 0;
        if (this.m == 0 && N > 0) throw new IllegalArgumentException("X cannot be empty.");

        this.X_orig = new double[X_param.length][];
        this.sortedX = new double[X_param.length][];
        for (int i = 0; i < X_param.length; i++) {
            if (X_param[i] != null) {
                this.X_orig[i] = X_param[i].clone();
                this.sortedX[i] = X_param[i].clone();
                // Sorting the copy leaves X_orig in the original column order, which createCGrid
                // reads.
                Arrays.sort(this.sortedX[i]);
            }
        }

        if (Z_param != null) {
            if (Z_param.length != N) throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z_orig = new double[Z_param.length][];
            // Null Z rows become zero rows when p > 0, so the design-matrix copy in the grid
            // search always has p values to take.
            this.p = (N > 0 && Z_param[0] != null) ? Z_param[0].length : 0;
            for (int i = 0; i < Z_param.length; i++) {
                if (Z_param[i] != null) this.Z_orig[i] = Z_param[i].clone();
                else if (this.p > 0) this.Z_orig[i] = new double[this.p];
            }
        } else {
            this.Z_orig = null;
            this.p = 0;
        }

        // 初始化 ThreadLocal 缓存
        final int numRegressorsExcludingIntercept = 1 + this.p;
        // Sized N by (1 + p): column 0 holds the indicator and columns 1..p hold Z. The intercept
        // column is added later inside performLogisticRegression.
        this.threadLocalDesignMatrix = ThreadLocal.withInitial(() -> new double[N][numRegressorsExcludingIntercept]);
        this.threadLocalCounts = ThreadLocal.withInitial(() -> new int[N]);
    }

    // --- Parameter Setters ---
    public void setTauMinProportion(double tau) {
        this.tauMinProportion = tau;
    }

    public void setNumQuantilesForC(int numQuantiles) {
        // Values below 10 are raised to 10, so setting 5 yields a 10-point c grid.
        this.numQuantilesForC = Math.max(10, numQuantiles);
    }

    public void setMaxPermutations(int num) {
        this.maxPermutations = num;
    }

    public void setMinPermutations(int num) {
        this.minPermutations = num;
    }

    public void setStopAfterNHits(int num) {
        this.stopAfterNHits = num;
    }

    public void setMaxIterLogistic(int maxIter) {
        this.MAX_ITER_LOGISTIC = maxIter;
    }

    public void setConvergenceTolLogistic(double tol) {
        this.CONVERGENCE_TOL_LOGISTIC = tol;
    }

    /**
     * Binary search for the first index whose value is at least c_val; the count is everything
     * from there to the end. For [0.1, 0.5, 0.5, 0.9] and c = 0.5, the first such index is 1,
     * giving 3. A null or empty row counts 0.
     */
    private int countGreaterEqualSorted(double[] sorted_x_row, double c_val) {
        if (sorted_x_row == null || sorted_x_row.length == 0) return 0;
        int low = 0, high = sorted_x_row.length - 1;
        int firstGeIndex = sorted_x_row.length;
        while (low <= high) {
            int mid = low + (high - low) / 2;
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
     * Builds the candidate c values from all distinct X values. If there are at most
     * numQuantilesForC of them, all are used; otherwise evenly spaced ranks are picked.
     */
    private List<Double> createCGrid() {
        if (N == 0 || m == 0) return Collections.emptyList();
        Set<Double> uniqueXValuesSet = new HashSet<>();
        for (int i = 0; i < N; i++) {
            if (this.X_orig[i] != null) {
                for (int j = 0; j < m; j++)
                    uniqueXValuesSet.add(this.X_orig[i][j]);
            }
        }
        if (uniqueXValuesSet.isEmpty()) return Collections.emptyList();

        List<Double> sortedUniqueXValues = new ArrayList<>(uniqueXValuesSet);
        Collections.sort(sortedUniqueXValues);
        // Distinct values are sorted ascending, and this order becomes the scan order of the grid
        // search.
        if (sortedUniqueXValues.size() <= numQuantilesForC) return sortedUniqueXValues;

        List<Double> c_grid = new ArrayList<>();
        for (int k = 0; k < numQuantilesForC; k++) {
            double fraction = (double) k / (numQuantilesForC - 1.0);
            // Spreads picks from the smallest to the largest value. With 1000 distinct values and
            // 50 picks, pick k = 1 takes index round(1/49 × 999) = round(20.39) = 20.
            int index = (int) Math.round(fraction * (sortedUniqueXValues.size() - 1.0));
            c_grid.add(sortedUniqueXValues.get(index));
        }
        // Rounding can choose the same index twice when values are few, so duplicates are dropped.
        return c_grid.stream().distinct().sorted().collect(Collectors.toList());
    }

    /**
     * Computes XᵀWX for a diagonal W given as weights. Both matrices are row-major, so element (k,
     * i) of X sits at k × numCoeffs + i.
     */
    private void computeXtWX_Optimized(SimpleMatrix X_full, double[] weights, SimpleMatrix XtWX_out) {
        final int nObs = X_full.numRows();
        final int numCoeffs = X_full.numCols();
        final double[] XtWX_data = XtWX_out.getDDRM().getData();
        final double[] xData = X_full.getDDRM().getData();

        for (int i = 0; i < numCoeffs; i++) {
            // Only the upper triangle is computed; each off-diagonal sum is mirrored, roughly
            // halving the work. XtWX_out must already be numCoeffs by numCoeffs.
            for (int j = i; j < numCoeffs; j++) {
                double sum = 0;
                for (int k = 0; k < nObs; k++) {
                    sum += xData[k * numCoeffs + i] * xData[k * numCoeffs + j] * weights[k];
                }
                XtWX_data[i * numCoeffs + j] = sum;
                if (i != j)
                    XtWX_data[j * numCoeffs + i] = sum;
            }
        }
    }

    /**
     * Newton–Raphson for logistic regression. An intercept column is prepended to designMatrix.
     * The loop runs until the step's Frobenius norm drops below CONVERGENCE_TOL_LOGISTIC or
     * MAX_ITER_LOGISTIC iterations pass.
     */
    private LogisticRegressionResult performLogisticRegression(double[][] designMatrix, int[] yResponse, double[] initialBetaArray) {
        int nObs = yResponse.length;
        int numPredictors = (designMatrix != null && nObs > 0 && designMatrix[0] != null) ? designMatrix[0].length : 0;
        int numCoeffs = 1 + numPredictors;

        LogisticRegressionResult result = new LogisticRegressionResult();
        result.stdErrors = new double[numCoeffs];

        SimpleMatrix X_full = new SimpleMatrix(nObs, numCoeffs);
        for (int i = 0; i < nObs; i++) {
            X_full.set(i, COEFF_INDEX_INTERCEPT, 1.0);
            if (numPredictors > 0 && designMatrix[i] != null) {
                for (int j = 0; j < numPredictors; j++)
                    X_full.set(i, j + 1, designMatrix[i][j]);
            }
        }

        // A starting vector of the wrong length is ignored and the fit starts from all zeros. This
        // lets a warm start from a previous fit be passed without a size check.
        SimpleMatrix beta = (initialBetaArray != null && initialBetaArray.length == numCoeffs)
                ? new SimpleMatrix(numCoeffs, 1, true, initialBetaArray)
                : new SimpleMatrix(numCoeffs, 1);

        double[] yResponseDouble = new double[nObs];
        for (int i = 0; i < nObs; i++)
            yResponseDouble[i] = yResponse[i];
        SimpleMatrix yVec = new SimpleMatrix(nObs, 1, true, yResponseDouble);

        // Pre-allocate matrices for reuse in the loop
        SimpleMatrix linearPredictor = new SimpleMatrix(nObs, 1);
        SimpleMatrix pVec = new SimpleMatrix(nObs, 1);
        SimpleMatrix residuals = new SimpleMatrix(nObs, 1);
        SimpleMatrix gradient = new SimpleMatrix(numCoeffs, 1);
        SimpleMatrix hessian = new SimpleMatrix(numCoeffs, numCoeffs);
        SimpleMatrix deltaBeta = new SimpleMatrix(numCoeffs, 1);
        double[] probabilities = new double[nObs];

        // Pre-allocate array for weights
        double[] diagonalWeights = new double[nObs];

        for (int iter = 0; iter < MAX_ITER_LOGISTIC; iter++) {
            CommonOps_DDRM.mult(X_full.getDDRM(), beta.getDDRM(), linearPredictor.getDDRM());

            for (int i = 0; i < nObs; i++) {
                double val = linearPredictor.get(i, 0);
                // Linear predictors beyond ±35 are pinned just inside (0, 1), so the weights
                // p(1−p) and the logs stay finite.
                if (val > 35.0) {
                    probabilities[i] = 1.0 - 1e-15;
                } else if (val < -35.0) {
                    probabilities[i] = 1e-15;
                } else {
                    probabilities[i] = 1.0 / (1.0 + Math.exp(-val));
                }
            }
            pVec.getDDRM().setData(probabilities);

            // The score vector is Xᵀ(y − p), the gradient of the log-likelihood.
            CommonOps_DDRM.subtract(yVec.getDDRM(), pVec.getDDRM(), residuals.getDDRM());
            CommonOps_DDRM.multTransA(X_full.getDDRM(), residuals.getDDRM(), gradient.getDDRM());

            // Update weights array in-place
            for (int i = 0; i < nObs; i++) {
                double pi = probabilities[i];
                // Weights are floored at 1e-10 so rows with fitted probabilities near 0 or 1 do
                // not make XᵀWX singular.
                diagonalWeights[i] = Math.max(pi * (1.0 - pi), 1e-10);
            }

            computeXtWX_Optimized(X_full, diagonalWeights, hessian);
            // Negating XᵀWX gives the Hessian. The step on the next lines is −H⁻¹g, which equals
            // (XᵀWX)⁻¹g.
            CommonOps_DDRM.scale(-1.0, hessian.getDDRM());

            SimpleMatrix hessianInv;
            try {
                // A singular Hessian, e.g. when the indicator column is constant or collinear with
                // Z, ends the fit with converged = false.
                hessianInv = hessian.invert();
            } catch (SingularMatrixException e) {
                result.converged = false;
                result.coefficients = beta.getDDRM().getData();
                Arrays.fill(result.stdErrors, Double.NaN);
                return result;
            }

            CommonOps_DDRM.mult(hessianInv.getDDRM(), gradient.getDDRM(), deltaBeta.getDDRM());
            CommonOps_DDRM.scale(-1.0, deltaBeta.getDDRM());
            CommonOps_DDRM.add(beta.getDDRM(), deltaBeta.getDDRM(), beta.getDDRM());

            // Convergence is tested after the update, so the returned beta already includes the
            // last small step.
            if (deltaBeta.normF() < CONVERGENCE_TOL_LOGISTIC) {
                result.converged = true;
                break;
            }
        }
        result.coefficients = beta.getDDRM().getData();

        // Log-likelihood and standard errors are computed only for converged fits. Otherwise
        // logLikelihood stays at negative infinity and stdErrors keep their initial values.
        if (result.converged) {
            double ll = 0;
            // Recompute final log-likelihood and probabilities
            CommonOps_DDRM.mult(X_full.getDDRM(), beta.getDDRM(), linearPredictor.getDDRM());
            for (int i = 0; i < nObs; i++) {
                double val = linearPredictor.get(i, 0);
                double prob = 1.0 / (1.0 + Math.exp(-val));
                // Probabilities are clamped to [1e-15, 1−1e-15] so that log never receives 0.
                probabilities[i] = Math.max(1e-15, Math.min(1.0 - 1e-15, prob));
                if (yResponse[i] == 1)
                    ll += Math.log(probabilities[i]);
                else
                    ll += Math.log(1.0 - probabilities[i]);
            }
            result.logLikelihood = ll;

            try {
                // Update weights again for the final Hessian calculation
                for (int i = 0; i < nObs; i++) {
                    double pi = probabilities[i];
                    diagonalWeights[i] = Math.max(pi * (1.0 - pi), 1e-10);
                }
                // The covariance is the inverse of XᵀWX evaluated at the final beta; its diagonal
                // holds the coefficient variances.
                computeXtWX_Optimized(X_full, diagonalWeights, hessian);
                SimpleMatrix covMatrix = hessian.invert();
                for (int i = 0; i < numCoeffs; i++) {
                    double var = covMatrix.get(i, i);
                    // A negative diagonal entry from numerical error yields NaN instead of a
                    // square root of a negative number.
                    result.stdErrors[i] = (var >= 0) ? Math.sqrt(var) : Double.NaN;
                }
            } catch (SingularMatrixException e) {
                Arrays.fill(result.stdErrors, Double.NaN);
            }
        }
        return result;
    }

    /**
     * Returns the (c, d) pair that maximises the indicator's squared z statistic, (k / se)².
     * currentY may be the observed or a permuted response.
     */
    private GridSearchResult runGridSearchForMaxWaldStat(final int[] currentY, int innerThreads) {
        List<Double> c_grid = createCGrid();
        if (c_grid.isEmpty()) return new GridSearchResult();

        GridSearchResult overallBestResult = new GridSearchResult();

        final int numRegressorsExcludingIntercept = 1 + p;
        // Z is copied once into columns 1..p. Only column 0 is rewritten for each d, so the
        // covariates never need to be copied again within a call.
        final double[][] designMatrixTemplate = new double[N][numRegressorsExcludingIntercept];
        if (p > 0 && this.Z_orig != null) {
            for (int i = 0; i < N; i++) {
                if (this.Z_orig[i] != null)
                    System.arraycopy(this.Z_orig[i], 0, designMatrixTemplate[i], 1, p);
            }
        }

        // Small grids run serially. With 30 c values and 16 threads, 30 < 32, so one thread is
        // used.
        if (c_grid.size() < innerThreads * 2)
            innerThreads = 1;

        if (innerThreads > 1) {
            ExecutorService cExecutor = Executors.newFixedThreadPool(innerThreads);
            try {
                List<Future<GridSearchResult>> cFutures = new ArrayList<>();
                // Splits the ascending c grid into contiguous chunks, one task each. With 30
                // values and 8 threads, chunkSize is ceil(3.75) = 4, giving 8 chunks.
                int chunkSize = (int) Math.ceil((double) c_grid.size() / innerThreads);
                for (int i = 0; i < c_grid.size(); i += chunkSize) {
                    final List<Double> c_chunk = c_grid.subList(i, Math.min(i + chunkSize, c_grid.size()));
                    Callable<GridSearchResult> cTask = () -> {
                        GridSearchResult localBestResult = new GridSearchResult();
                        // Each pool thread uses its own buffers, so concurrent tasks never write
                        // the same design matrix.
                        final int[] local_counts_for_c = threadLocalCounts.get();
                        final double[][] localDesignMatrix = threadLocalDesignMatrix.get();

                        for (final double c_candidate : c_chunk) {
                            // Warm start resets for every c. Fits within one c reuse the previous
                            // d's converged coefficients as the starting point.
                            double[] lastBeta = null;
                            for (int k = 0; k < N; k++) {
                                // Column 0 of the per-thread matrix may still hold another chunk's
                                // indicator; it is rewritten in the d loop before any fit.
                                System.arraycopy(designMatrixTemplate[k], 0, localDesignMatrix[k], 0, numRegressorsExcludingIntercept);
                                local_counts_for_c[k] = countGreaterEqualSorted(this.sortedX[k], c_candidate);
                            }
                            // The indicator count ≥ d only changes when d crosses a row's count,
                            // so it suffices to test each count and count + 1, within [1, m], plus
                            // 1 and m. For counts {0, 3, 3, 7} and m = 10, the grid is {1, 3, 4,
                            // 7, 8, 10}.
                            Set<Integer> d_critical_points_set = new HashSet<>();
                            for (int count_val : local_counts_for_c) {
                                if (count_val >= 1 && count_val <= m) d_critical_points_set.add(count_val);
                                if (count_val + 1 >= 1 && count_val + 1 <= m) d_critical_points_set.add(count_val + 1);
                            }
                            if (m > 0) {
                                d_critical_points_set.add(1);
                                d_critical_points_set.add(m);
                            }
                            List<Integer> reduced_d_grid = new ArrayList<>(d_critical_points_set);
                            Collections.sort(reduced_d_grid);

                            for (final int d_candidate : reduced_d_grid) {
                                int countRegime1 = 0;
                                for (int k = 0; k < N; k++) {
                                    int D_val = (local_counts_for_c[k] >= d_candidate) ? 1 : 0;
                                    localDesignMatrix[k][0] = D_val;
                                    if (D_val == 1) countRegime1++;
                                }
                                int countRegime0 = N - countRegime1;
                                // Skips splits where either group falls below the tauMinProportion
                                // share of N. This avoids near-constant indicators and unstable
                                // estimates.
                                if (countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion)
                                    continue;

                                LogisticRegressionResult fit = performLogisticRegression(localDesignMatrix, currentY, lastBeta);
                                if (fit.converged) {
                                    lastBeta = fit.coefficients;
                                    double currentWaldStat = Double.NaN;
                                    // A Wald statistic is formed only from a finite standard error
                                    // above 1e-9; otherwise the pair cannot become the best.
                                    if (fit.stdErrors.length > COEFF_INDEX_K && !Double.isNaN(fit.stdErrors[COEFF_INDEX_K]) && fit.stdErrors[COEFF_INDEX_K] > 1e-9) {
                                        double tStat = fit.coefficients[COEFF_INDEX_K] / fit.stdErrors[COEFF_INDEX_K];
                                        currentWaldStat = tStat * tStat;
                                    }

                                    // A strictly greater statistic is needed to replace the
                                    // current best, so ties keep the earliest pair, i.e. the
                                    // smaller c and then the smaller d.
                                    if (!Double.isNaN(currentWaldStat) && (Double.isNaN(localBestResult.maxWaldStat) || currentWaldStat > localBestResult.maxWaldStat)) {
                                        localBestResult.maxWaldStat = currentWaldStat;
                                        localBestResult.bestModelDetails.logLikelihood = fit.logLikelihood;
                                        localBestResult.bestModelDetails.c_hat = c_candidate;
                                        localBestResult.bestModelDetails.d_hat = d_candidate;
                                        localBestResult.bestModelDetails.b_hat = fit.coefficients[COEFF_INDEX_INTERCEPT];
                                        localBestResult.bestModelDetails.k_hat = fit.coefficients[COEFF_INDEX_K];
                                        localBestResult.bestModelDetails.k_stdErr = fit.stdErrors[COEFF_INDEX_K];
                                        localBestResult.bestModelDetails.k_waldStat = currentWaldStat;
                                        if (p > 0) {
                                            localBestResult.bestModelDetails.z_hat = new double[p];
                                            System.arraycopy(fit.coefficients, COEFF_INDEX_Z_START, localBestResult.bestModelDetails.z_hat, 0, p);
                                        } else
                                            localBestResult.bestModelDetails.z_hat = new double[0];
                                    }
                                } else {
                                    // After a failed fit the next d starts from zeros, so a
                                    // diverged or singular beta is not carried forward.
                                    lastBeta = null;
                                }
                            }
                        }
                        return localBestResult;
                    };
                    cFutures.add(cExecutor.submit(cTask));
                }
                // Results are merged in chunk order with a strict comparison. Because chunks are
                // ascending in c and each chunk also keeps its first maximum, the pair chosen
                // matches the serial branch's pair.
                for (Future<GridSearchResult> future : cFutures) {
                    GridSearchResult fitFromTask = future.get();
                    if (fitFromTask != null && !Double.isNaN(fitFromTask.maxWaldStat) && (Double.isNaN(overallBestResult.maxWaldStat) || fitFromTask.maxWaldStat > overallBestResult.maxWaldStat)) {
                        overallBestResult = fitFromTask;
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                } else {
                    System.err.println("Error in sub-task during grid search: " + e.getCause());
                }
                // An interrupted or failed task yields an empty result, which fit reads as no
                // usable fit.
                return new GridSearchResult();
            } finally {
                // The pool is created for each call and shut down here, so no threads outlive the
                // search.
                cExecutor.shutdownNow();
            }
            return overallBestResult;
        } else {
            // The serial branch writes the indicator straight into designMatrixTemplate; this
            // branch and the template are local to this call.
            final int[] counts_for_c = new int[N];
            for (final double c_candidate : c_grid) {
                double[] lastBetaForDLoop = null;
                for (int i = 0; i < N; i++)
                    counts_for_c[i] = countGreaterEqualSorted(this.sortedX[i], c_candidate);
                Set<Integer> d_critical_points_set = new HashSet<>();
                for (int count_val : counts_for_c) {
                    if (count_val >= 1 && count_val <= m) d_critical_points_set.add(count_val);
                    if (count_val + 1 >= 1 && count_val + 1 <= m) d_critical_points_set.add(count_val + 1);
                }
                if (m > 0) {
                    d_critical_points_set.add(1);
                    d_critical_points_set.add(m);
                }
                List<Integer> reduced_d_grid = new ArrayList<>(d_critical_points_set);
                Collections.sort(reduced_d_grid);

                for (final int d_candidate : reduced_d_grid) {
                    int countRegime1 = 0;
                    for (int i = 0; i < N; i++) {
                        int D_val = (counts_for_c[i] >= d_candidate) ? 1 : 0;
                        designMatrixTemplate[i][0] = D_val;
                        if (D_val == 1) countRegime1++;
                    }
                    int countRegime0 = N - countRegime1;
                    if (countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion)
                        continue;

                    LogisticRegressionResult fit = performLogisticRegression(designMatrixTemplate, currentY, lastBetaForDLoop);
                    // The serial branch follows the same selection rules as the parallel tasks:
                    // skipping by group size, warm starts within one c, and keeping the first
                    // strict maximum.
                    if (fit != null && fit.converged) {
                        lastBetaForDLoop = fit.coefficients;
                        double currentWaldStat = Double.NaN;
                        if (fit.stdErrors != null && fit.stdErrors.length > COEFF_INDEX_K && !Double.isNaN(fit.stdErrors[COEFF_INDEX_K]) && fit.stdErrors[COEFF_INDEX_K] > 1e-9) {
                            double tStat = fit.coefficients[COEFF_INDEX_K] / fit.stdErrors[COEFF_INDEX_K];
                            currentWaldStat = tStat * tStat;
                        }
                        if (!Double.isNaN(currentWaldStat) && (Double.isNaN(overallBestResult.maxWaldStat) || currentWaldStat > overallBestResult.maxWaldStat)) {
                            overallBestResult.maxWaldStat = currentWaldStat;
                            overallBestResult.bestModelDetails.logLikelihood = fit.logLikelihood;
                            overallBestResult.bestModelDetails.c_hat = c_candidate;
                            overallBestResult.bestModelDetails.d_hat = d_candidate;
                            overallBestResult.bestModelDetails.b_hat = fit.coefficients[COEFF_INDEX_INTERCEPT];
                            overallBestResult.bestModelDetails.k_hat = fit.coefficients[COEFF_INDEX_K];
                            overallBestResult.bestModelDetails.k_stdErr = fit.stdErrors[COEFF_INDEX_K];
                            overallBestResult.bestModelDetails.k_waldStat = currentWaldStat;
                            if (p > 0) {
                                overallBestResult.bestModelDetails.z_hat = new double[p];
                                System.arraycopy(fit.coefficients, COEFF_INDEX_Z_START, overallBestResult.bestModelDetails.z_hat, 0, p);
                            } else
                                overallBestResult.bestModelDetails.z_hat = new double[0];
                        }
                    } else {
                        lastBetaForDLoop = null;
                    }
                }
            }
            return overallBestResult;
        }
    }

    /**
     * Runs the observed grid search with threadNum inner threads, then up to maxPermutations
     * permuted searches. The permutation p-value counts how often a permuted maximum Wald
     * statistic reaches the observed one.
     */
    public ThresholdModelResult fit(long randSeed, final int threadNum) {
        final GridSearchResult observedResult = runGridSearchForMaxWaldStat(this.y_int_orig, threadNum);

        ThresholdModelResult finalResult = new ThresholdModelResult();

        // If the initial model fit fails, we cannot proceed.
        if (Double.isNaN(observedResult.maxWaldStat)) {
            // If no grid point yields a Wald statistic, both p-values are reported as 1.0 and the
            // estimates stay at their defaults.
            finalResult.pValuePermutation = 1.0;
            finalResult.k_pValue = 1.0;
            return finalResult;
        }

        // Populate the final result with details from the best observed model
        final ModelFitDetails bestObservedModel = observedResult.bestModelDetails;
        finalResult.b_hat = bestObservedModel.b_hat;
        finalResult.k_hat = bestObservedModel.k_hat;
        finalResult.z_hat = bestObservedModel.z_hat != null ? bestObservedModel.z_hat.clone() : new double[0];
        finalResult.c_hat = bestObservedModel.c_hat;
        finalResult.d_hat = bestObservedModel.d_hat;
        finalResult.logLikelihood = bestObservedModel.logLikelihood;
        finalResult.k_stdErr = bestObservedModel.k_stdErr;
        finalResult.k_waldStat = bestObservedModel.k_waldStat;

        // Calculate the asymptotic z-value and p-value
        if (!Double.isNaN(finalResult.k_hat) && !Double.isNaN(finalResult.k_stdErr) && finalResult.k_stdErr > 1e-9) {
            finalResult.k_zValue = finalResult.k_hat / finalResult.k_stdErr;
            // Two-sided normal p-value 2·Φ(−|z|); for example, z = 2 gives about 0.0455.
            finalResult.k_pValue = 2 * Probability.normal(-Math.abs(finalResult.k_zValue));
        } else {
            finalResult.k_pValue = Double.NaN;
        }

        final double observedMaxWaldStat = observedResult.maxWaldStat;
        // With maxPermutations at 0 or below, only the asymptotic test is reported and
        // pValuePermutation stays NaN.
        if (this.maxPermutations <= 0) {
            return finalResult;
        }

        AtomicInteger hits = new AtomicInteger(0);
        int permutationsRun = 0;

        // One seeded master generator draws a seed per permutation in order. Both branches
        // therefore shuffle permutation b the same way, and results for a given randSeed do not
        // depend on thread count.
        final Random masterRng = new Random(randSeed);
        final List<Integer> baseIndices = IntStream.range(0, N).boxed().collect(Collectors.toList());

        if (threadNum <= 1) {
            // Single-threaded permutation logic
            final Random permRng = new Random();
            for (int b = 0; b < this.maxPermutations; b++) {
                // Reseeding a single Random with the b-th master seed produces the same shuffle as
                // new Random(seed) in the parallel branch.
                permRng.setSeed(masterRng.nextLong());
                List<Integer> permutedIndices = new ArrayList<>(baseIndices);
                Collections.shuffle(permutedIndices, permRng);

                final int[] y_perm = new int[N];
                for (int i = 0; i < N; i++) y_perm[i] = y_int_orig[permutedIndices.get(i)];

                // Each permutation repeats the full search over c and d, so the reference
                // distribution accounts for choosing the maximum. Inner threads are fixed at 1.
                final GridSearchResult permutedGridResult = runGridSearchForMaxWaldStat(y_perm, 1);
                final Double permutedMaxWaldStat = permutedGridResult.maxWaldStat;
                permutationsRun++;

                if (permutedMaxWaldStat != null && !Double.isNaN(permutedMaxWaldStat) && permutedMaxWaldStat >= observedMaxWaldStat) {
                    hits.incrementAndGet();
                }
                // Early stop once the minimum has run and enough hits exist. With minPermutations
                // = 200 and stopAfterNHits = 20, a strong signal runs long and a null one stops
                // soon after 200.
                if (permutationsRun >= this.minPermutations && hits.get() >= this.stopAfterNHits) {
                    break;
                }
            }
        } else {
            // Multi-threaded permutation logic
            final ExecutorService permExecutor = Executors.newFixedThreadPool(threadNum);
            // All permutation tasks are submitted up front, while the seeds are drawn in the
            // submitting thread. Each seed is therefore bound to its index before any task runs.
            List<Future<Double>> futures = new ArrayList<>(this.maxPermutations);
            for (int b = 0; b < this.maxPermutations; b++) {
                final long pSeed = masterRng.nextLong();
                Callable<Double> task = () -> {
                    List<Integer> permutedIndices = new ArrayList<>(baseIndices);
                    Collections.shuffle(permutedIndices, new Random(pSeed));
                    final int[] y_perm = new int[N];
                    for (int i = 0; i < N; i++) y_perm[i] = y_int_orig[permutedIndices.get(i)];

                    final GridSearchResult permutedGridResult = runGridSearchForMaxWaldStat(y_perm, 1);
                    return permutedGridResult.maxWaldStat;
                };
                futures.add(permExecutor.submit(task));
            }
            try {
                // Futures are read in submission order, so hits and the stopping point match the
                // single-threaded branch even when tasks finish out of order.
                for (int i = 0; i < futures.size(); i++) {
                    Future<Double> future = futures.get(i);
                    final Double permutedMaxWaldStat = future.get();
                    permutationsRun++;

                    if (permutedMaxWaldStat != null && !Double.isNaN(permutedMaxWaldStat) && permutedMaxWaldStat >= observedMaxWaldStat) {
                        hits.incrementAndGet();
                    }

                    if (permutationsRun >= this.minPermutations && hits.get() >= this.stopAfterNHits) {
                        // Later permutations are cancelled and the pool is interrupted, so their
                        // work is not counted and stops early.
                        for (int j = i + 1; j < futures.size(); j++)
                            futures.get(j).cancel(true);
                        permExecutor.shutdownNow();
                        break;
                    }
                }
            } catch (InterruptedException | CancellationException e) {
                // Sets the interrupt flag again. The p-value then uses only the permutations
                // counted up to that point.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                System.err.println("Error during permutation: " + e.getCause());
                throw new RuntimeException("A permutation task failed.", e.getCause());
            } finally {
                if (!permExecutor.isTerminated()) {
                    permExecutor.shutdownNow();
                }
            }
        }
        finalResult.permutationsPerformed = permutationsRun;
        // Adding 1 to both the hits and the count keeps the p-value above zero; for example, 20
        // hits in 500 permutations give 21/501 ≈ 0.0419.
        finalResult.pValuePermutation = (double) (hits.get() + 1) / (double) (permutationsRun + 1);

        return finalResult;
    }

    /**
     * Demo on simulated data: the same seeded data generator runs once with a zero indicator
     * effect and once with k = 0.5. X has 4000 rows of 50 values.
     */
    public static void main(String[] args) {
        int N_samples = 4000;
        int m_dim = 50;
        int p_dim = 2;

        RandomDataGenerator rng = new RandomDataGenerator();
        rng.reSeed(12345L);

        double b_true = -0.5;
        double k_true = 0.0;
        double c_true = 0.8;
        int d_true = 10;
        double[] z_true = p_dim > 0 ? new double[]{0.8, -0.6} : null;

        System.out.println("--- Generating Test Data (H0: k=0) ---");
        runTest("H0 Test (k=0)", N_samples, m_dim, p_dim, b_true, k_true, c_true, d_true, z_true);

        k_true = 0.5;
        System.out.println("\n--- Generating Test Data (H1: k=0.5) ---");
        runTest("H1 Test (k=0.5)", N_samples, m_dim, p_dim, b_true, k_true, c_true, d_true, z_true);
    }

    private static void runTest(String testName, int N_samples, int m_dim, int p_dim, double b_true, double k_true, double c_true, int d_true, double[] z_true) {
        RandomDataGenerator rng = new RandomDataGenerator();
        // Reseeding with the same value in every call means both scenarios draw identical X and Z;
        // only the responses differ through k_true.
        rng.reSeed(12345L);

        double[] y_data_double = new double[N_samples];
        double[][] X_data = new double[N_samples][m_dim];
        double[][] Z_data = p_dim > 0 ? new double[N_samples][p_dim] : null;

        System.out.println("Test: " + testName);
        System.out.println("N=" + N_samples + ", m=" + m_dim + ", p=" + p_dim);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", c=" + c_true + ", d=" + d_true + (p_dim > 0 && z_true != null ? ", z=" + Arrays.toString(z_true) : ""));

        long caseCount = 0;
        for (int i = 0; i < N_samples; i++) {
            for (int j = 0; j < m_dim; j++)
                X_data[i][j] = rng.nextGaussian(0, 1);
            if (p_dim > 0 && Z_data != null) {
                for (int j = 0; j < p_dim; j++)
                    Z_data[i][j] = rng.nextUniform(-1, 1);
            }

            int count_X_ge_c = 0;
            for (double x_val : X_data[i]) if (x_val >= c_true) count_X_ge_c++;
            // True indicator: 1 when at least d_true of the row's 50 standard-normal values reach
            // c_true. With P(X ≥ 0.8) ≈ 0.21, about 10.6 values per row are expected to qualify.
            int I_val = (count_X_ge_c >= d_true) ? 1 : 0;

            double W_i = b_true + k_true * I_val;
            if (p_dim > 0 && Z_data != null && Z_data[i] != null && z_true != null) {
                for (int j = 0; j < p_dim; j++)
                    W_i += Z_data[i][j] * z_true[j];
            }

            double prob_y1 = 1.0 / (1.0 + Math.exp(-W_i));
            // Draws the response as Bernoulli with the logistic probability of b + k·I + Zᵀz.
            y_data_double[i] = rng.nextUniform(0, 1) < prob_y1 ? 1.0 : 0.0;
            if (y_data_double[i] == 1.0) caseCount++;
        }
        System.out.println("Cases: " + caseCount + ", Controls: " + (N_samples - caseCount));

        // Runs the estimator with tau 0.05, 30 c points, and early stopping after 20 hits once 200
        // permutations have run.
        Logistic2ThresholdEstimator1 estimator = new Logistic2ThresholdEstimator1(y_data_double, X_data, Z_data);
        estimator.setTauMinProportion(0.05);
        estimator.setNumQuantilesForC(30);
        estimator.setMinPermutations(200);
        estimator.setMaxPermutations(10000);
        estimator.setStopAfterNHits(20);

        System.out.println("\n--- Starting Analysis ---");
        int nThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Settings: tau=" + estimator.tauMinProportion + ", numCQuantiles=" + estimator.numQuantilesForC + ", minPerms=" + estimator.minPermutations + ", maxPerms=" + estimator.maxPermutations + ", stopAfterHits=" + estimator.stopAfterNHits + ", threads=" + nThreads);

        long startTime = System.currentTimeMillis();
        // The number of threads equals the available processors, so both the observed grid search
        // and the permutations may run in parallel.
        ThresholdModelResult result = estimator.fit(1000L, nThreads);
        long endTime = System.currentTimeMillis();

        System.out.println("Analysis finished in " + (endTime - startTime) + " ms.");
        System.out.println("\n--- Final Results for " + testName + " ---");
        System.out.println(result);
    }
}
