/*
 * Fits a logistic regression whose extra regressor is a 0/1 indicator that is 1 when at least d of
 * a row's X values are at or above a threshold c. It searches a grid of c values and a reduced set
 * of d values and keeps the pair with the highest log-likelihood. Each candidate pair builds a
 * design matrix (indicator column, then the Z columns), and a Newton-Raphson solver with an added
 * intercept fits it. One public entry point turns the indicator coefficient's t-statistic into a
 * Wald chi-square p-value. The other simulates responses from a no-threshold null model and
 * repeats the whole search on each replicate to get a bootstrap p-value. The constructor copies
 * and pre-sorts the data, and the setters change fields that are read only when an estimation
 * runs.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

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

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.random.RandomDataGenerator;

/**
 * The data fields are final copies made at construction, while the three tuning fields are plain
 * mutable fields that worker threads also read during a search.
 */
public class Logistic2ThresholdEstimator {

    // --- 数据成员 ---
    private final double[] y_orig;
    /**
     * Responses rounded to the nearest integer (0.6 becomes 1); the solver's log-likelihood counts
     * a row as a success only when this value is exactly 1.
     */
    private final int[] y_int_orig;
    /**
     * Row-wise copy of X; a row's m entries are counted against the candidate threshold c to build
     * the indicator.
     */
    private final double[][] X_orig;
    /**
     * The same rows, each sorted ascending, so the number of entries at or above c comes from a
     * binary search instead of a scan; row i here still belongs to response i.
     */
    private final double[][] sortedX;
    /**
     * Row-wise copy of the covariates, or null when no covariates were given; these columns enter
     * every fit unchanged.
     */
    private final double[][] Z_orig;
    /**
     * Number of observations, equal to the length of y.
     */
    private final int N;
    /**
     * Number of X columns, read from the first row; createCGrid and the d grid use it as the
     * length of every non-null row.
     */
    private final int m;
    /**
     * Number of Z columns, read from the first Z row; 0 when Z is null.
     */
    private final int p;

    // --- 结果类 ---
    public static class ThresholdModelResult {
        /**
         * Intercept of the chosen fit.
         */
        public double b_hat = Double.NaN;
        /**
         * Coefficient on the threshold indicator, the parameter whose significance is tested.
         */
        public double k_hat = Double.NaN;
        /**
         * Covariate coefficients in Z column order; empty when there are no covariates and null
         * when no fit converged.
         */
        public double[] z_hat;
        /**
         * Chosen threshold, always one of the observed X values from the search grid.
         */
        public double c_hat = Double.NaN;
        /**
         * Chosen minimum count of X entries at or above c_hat; stays -1 when no candidate
         * converged.
         */
        public int d_hat = -1;
        /**
         * Log-likelihood of the chosen fit; negative infinity signals that no candidate pair
         * produced a converged fit.
         */
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        /**
         * Standard error of k_hat, taken from the inverse of the weighted information matrix at
         * convergence.
         */
        public double k_stdErr = Double.NaN;
        /**
         * k_hat divided by k_stdErr; NaN when the standard error is NaN or not above 1e-9.
         */
        public double k_tStat = Double.NaN;
        /**
         * The screening method sets this to a chi-square p-value and uses 1.0 on failure; the
         * bootstrap method sets it to a bootstrap share and uses NaN on failure.
         */
        public double pValueK = Double.NaN; // 这是基于t统计量的p值 (或Wald p值)
        /**
         * Number of bootstrap replications requested, not the number that succeeded; 0 for the
         * screening method.
         */
        public int bootstrapNum = 0;

        /**
         * Prints each field on its own line with four decimals; z_hat shows as N/A when null or
         * empty.
         */
        @Override
        public String toString() {
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                z_hat_str = Arrays.stream(z_hat)
                        .mapToObj(val -> String.format("%.4f", val))
                        .collect(Collectors.joining(", "));
            }
            return "ThresholdModelResult{\n" +
                    "b_hat=" + String.format("%.4f", b_hat) +
                    ", \nk_hat=" + String.format("%.4f", k_hat) +
                    ", \nz_hat=[" + z_hat_str + "]" +
                    ", \nc_hat=" + String.format("%.4f", c_hat) +
                    ", \nd_hat=" + d_hat +
                    ", \nlogLikelihood=" + String.format("%.4f", logLikelihood) +
                    ", \nk_stdErr=" + String.format("%.4f", k_stdErr) +
                    ", \nk_tStat=" + String.format("%.4f", k_tStat) +
                    ", \npValueK (Bootstrap[" + bootstrapNum + "])=" + (Double.isNaN(pValueK) ? "NaN" : String.format("%.4f", pValueK)) +
                    '\n' + '}';
        }
    }

    // --- 内部类 (用于存储单次模型拟合的所有细节) ---
    private static class ModelFitDetails {
        /**
         * Working copy of one search's best fit; logLikelihood starts at negative infinity, so the
         * first converged fit with a finite log-likelihood always replaces it.
         */
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;

        public ModelFitDetails() {}
    }

    /**
     * Output of one Newton-Raphson run: coefficients[0] is the intercept, and each later entry
     * matches one design-matrix column in order.
     */
    private static class LogisticRegressionResult {
        double[] coefficients;
        double[] stdErrors;
        /**
         * Filled only after convergence; stays negative infinity when the solver fails or does not
         * converge.
         */
        double logLikelihood = Double.NEGATIVE_INFINITY;
        /**
         * True only when a Newton step became shorter than the tolerance within the iteration
         * limit.
         */
        boolean converged = false;
    }

    // --- 配置参数 ---
    private double tauMinProportion = 0.10;
    private int numBootstrapReplications = 199; // 设为 <= 0 来跳过bootstrap
    /**
     * Upper bound on the number of distinct c values tried; smaller grids use every unique X
     * value.
     */
    private int numQuantilesForC = 50;
    /**
     * Newton-Raphson iteration cap; a run that reaches it without a short enough step counts as
     * not converged.
     */
    private final int MAX_ITER_LOGISTIC = 100;
    /**
     * Euclidean length of the Newton step below which the solver stops and reports convergence.
     */
    private final double CONVERGENCE_TOL_LOGISTIC = 1e-6;

    /**
     * Copies every input array so later changes by the caller do not affect estimates; null rows
     * stay null and are skipped where the code checks for them.
     */
    public Logistic2ThresholdEstimator(double[] y, double[][] X_param, double[][] Z_param) {
        this.y_orig = y.clone();
        // Rounds rather than casts, so responses stored as 0.9999 still map to 1.
        this.y_int_orig = Arrays.stream(this.y_orig).mapToInt(val -> (int) Math.round(val)).toArray();

        this.X_orig = new double[X_param.length][];
        this.sortedX = new double[X_param.length][];
        for (int i = 0; i < X_param.length; i++) {
            if (X_param[i] != null) {
                this.X_orig[i] = X_param[i].clone();
                this.sortedX[i] = X_param[i].clone();
                // Sorting only the copy keeps X_orig in column order while sortedX serves the
                // binary-search counts.
                Arrays.sort(this.sortedX[i]);
            }
        }
        this.N = y.length;
        // Checked after copying, so a mismatched X throws once the copies have been built.
        if (X_param.length != this.N)
            throw new IllegalArgumentException("X length mismatch with Y");
        // The X width comes from row 0; with N = 0 both m and the grid are empty and every search
        // returns a default, unfitted result.
        this.m = (this.N > 0 && X_param[0] != null) ? X_param[0].length : 0;
        if (this.m == 0 && this.N > 0)
            throw new IllegalArgumentException("X cannot be empty or have zero dimension if N > 0");

        if (Z_param != null) {
            if (Z_param.length != this.N)
                throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z_orig = new double[Z_param.length][];
            for (int i = 0; i < Z_param.length; i++) {
                if (Z_param[i] != null) {
                    this.Z_orig[i] = Z_param[i].clone();
                }
            }
            // The Z width likewise comes from row 0, and estimateH0Logistic passes Z_orig straight
            // to the solver whenever p is positive.
            this.p = (this.N > 0 && Z_param[0] != null) ? Z_param[0].length : 0;
        } else {
            this.Z_orig = null;
            this.p = 0;
        }
    }

    public void setTauMinProportion(double tau) {
        // No range check; a value of 0.5 or more can reject every d, because both regimes would
        // need at least half the rows.
        this.tauMinProportion = tau;
    }

    /**
     * Takes effect on the next call to estimateParametersAndTestLogistic, which also records it in
     * bootstrapNum.
     */
    public void setNumBootstrapReplications(int num) {
        this.numBootstrapReplications = num;
    }

    public void setNumQuantilesForC(int numQuantiles) {
        // Values under 10 are raised to 10, so a request for 5 quantiles gives a grid of up to 10
        // points.
        this.numQuantilesForC = Math.max(10, numQuantiles);
    }

    /**
     * Lower-bound binary search for the first entry at or above c_val, then counts entries from
     * there to the end. For the row [-1.0, 0.2, 0.3, 0.9] and c_val 0.3 the search settles on
     * index 2 and returns 4 - 2 = 2; if every entry is below c_val, firstGeIndex stays at the
     * length and the result is 0.
     */
    private int countGreaterEqualSorted(double[] sorted_x_row, double c_val) {
        if (sorted_x_row == null || sorted_x_row.length == 0) return 0;
        int low = 0;
        int high = sorted_x_row.length - 1;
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
     * Pools every X entry from all rows, removes duplicates and sorts them; when there are more
     * unique values than numQuantilesForC, it keeps evenly spaced order statistics, so the first
     * and last grid points are always the smallest and largest observed values.
     */
    private List<Double> createCGrid() {
        if (N == 0 || m == 0) return Collections.emptyList();
        Set<Double> uniqueXValuesSet = new HashSet<>();
        for (int i = 0; i < N; i++) {
            if (this.X_orig[i] != null) {
                for (int j = 0; j < m; j++) {
                    uniqueXValuesSet.add(this.X_orig[i][j]);
                }
            }
        }
        if (uniqueXValuesSet.isEmpty()) return Collections.emptyList();

        List<Double> sortedUniqueXValues = new ArrayList<>(uniqueXValuesSet);
        Collections.sort(sortedUniqueXValues);

        List<Double> c_grid = new ArrayList<>();
        if (sortedUniqueXValues.size() <= this.numQuantilesForC) {
            // Small pools are returned whole, so each unique X value becomes a candidate
            // threshold.
            return sortedUniqueXValues;
        }
        if (this.numQuantilesForC == 1) {
            // A single quantile takes the middle element of the sorted unique values.
            c_grid.add(sortedUniqueXValues.get(sortedUniqueXValues.size() / 2));
        } else {
            for (int k = 0; k < this.numQuantilesForC; k++) {
                // Spreads k over 0..1; with 1000 unique values and 30 quantiles, k = 1 gives
                // fraction 1/29 and index round(999/29) = round(34.45) = 34.
                double fraction = (double) k / (this.numQuantilesForC - 1.0);
                int index = (int) Math.round(fraction * (sortedUniqueXValues.size() - 1.0));
                // Clamping keeps the rounded index inside the list even at the fraction 1.0 end.
                index = Math.max(0, Math.min(index, sortedUniqueXValues.size() - 1));
                c_grid.add(sortedUniqueXValues.get(index));
            }
        }
        // Rounding can map two k values to the same index, so the grid is deduplicated and
        // re-sorted and may end up shorter than numQuantilesForC.
        Set<Double> tempSet = new HashSet<>(c_grid);
        c_grid = new ArrayList<>(tempSet);
        Collections.sort(c_grid);
        return c_grid;
    }

    /**
     * Fits a logistic regression by Newton-Raphson, prepending an intercept column to
     * designMatrix. Each step solves (X'WX) step = X'(y - p), with W the diagonal of p(1 - p).
     * After convergence it computes the log-likelihood and standard errors from the inverse of
     * X'WX. If a matrix is singular or the iteration limit is reached, it reports no convergence,
     * NaN standard errors and a log-likelihood of negative infinity.
     */
    private LogisticRegressionResult performLogisticRegression(double[][] designMatrix, int[] yResponse, double[] initialBetaArray) {
        int nObs = yResponse.length;
        // The predictor count comes from the first design row; an empty design (p = 0 in the null
        // model) leaves only the intercept.
        int numPredictors = (designMatrix == null || nObs == 0 || designMatrix[0] == null) ? 0 : designMatrix[0].length;
        int numCoeffs = 1 + numPredictors;

        LogisticRegressionResult result = new LogisticRegressionResult();
        result.stdErrors = new double[numCoeffs];

        RealMatrix X_full = MatrixUtils.createRealMatrix(nObs, numCoeffs);
        for (int i = 0; i < nObs; i++) {
            X_full.setEntry(i, 0, 1.0);
            // Rows that are null keep zeros in their predictor columns and contribute only through
            // the intercept.
            if (numPredictors > 0 && designMatrix != null && designMatrix[i] != null) {
                for (int j = 0; j < numPredictors; j++) {
                    X_full.setEntry(i, j + 1, designMatrix[i][j]);
                }
            }
        }

        RealVector beta;
        // A warm start from a neighbouring d is used only when its length matches; otherwise all
        // coefficients start at zero, which gives p = 0.5 for every row.
        if (initialBetaArray != null && initialBetaArray.length == numCoeffs) {
            beta = new ArrayRealVector(initialBetaArray, false);
        } else {
            beta = new ArrayRealVector(numCoeffs, 0.0);
        }

        double[] probabilities = new double[nObs];
        for (int iter = 0; iter < MAX_ITER_LOGISTIC; iter++) {
            RealVector linearPredictor = X_full.operate(beta);
            for (int i = 0; i < nObs; i++) {
                probabilities[i] = 1.0 / (1.0 + Math.exp(-linearPredictor.getEntry(i)));
                // Clamping keeps probabilities strictly inside (0, 1), so later logs stay finite
                // and weights stay positive even for large linear predictors.
                if (probabilities[i] < 1e-15) probabilities[i] = 1e-15;
                if (probabilities[i] > 1.0 - 1e-15) probabilities[i] = 1.0 - 1e-15;
            }

            RealVector residuals = new ArrayRealVector(nObs);
            for (int i = 0; i < nObs; i++) {
                residuals.setEntry(i, yResponse[i] - probabilities[i]);
            }
            // Score vector X'(y - p), the gradient of the log-likelihood.
            RealVector gradient = X_full.transpose().operate(residuals);

            double[] diagonalWeights = new double[nObs];
            for (int i = 0; i < nObs; i++) {
                double pi = probabilities[i];
                double weight = pi * (1 - pi);
                // The weight floor keeps rows with fitted probability near 0 or 1 from zeroing out
                // their part of the information matrix.
                if (weight < 1e-10) weight = 1e-10;
                diagonalWeights[i] = weight;
            }
            RealMatrix W_diag = MatrixUtils.createRealDiagonalMatrix(diagonalWeights);

            // Hessian of the log-likelihood, -X'WX; it is singular when design columns are
            // collinear, for example a Z column equal to the indicator.
            RealMatrix hessian = X_full.transpose().multiply(W_diag).multiply(X_full).scalarMultiply(-1.0);

            RealMatrix hessianInv;
            try {
                // The full inverse is needed for the step; a singular Hessian ends the fit right
                // away as a failure that keeps the current beta.
                hessianInv = new LUDecomposition(hessian).getSolver().getInverse();
            } catch (SingularMatrixException e) {
                result.converged = false;
                result.coefficients = beta.toArray(); // 返回当前状态
                Arrays.fill(result.stdErrors, Double.NaN);
                result.logLikelihood = Double.NEGATIVE_INFINITY; // 表示失败
                return result;
            }

            // With H = -X'WX, the step -H^-1 g equals (X'WX)^-1 X'(y - p), the usual Newton or
            // IRLS update.
            RealVector deltaBeta = hessianInv.operate(gradient).mapMultiply(-1.0);
            beta = beta.add(deltaBeta);

            // Convergence is judged on the step length after it is applied, so the returned beta
            // includes the final small step.
            if (deltaBeta.getNorm() < CONVERGENCE_TOL_LOGISTIC) {
                result.converged = true;
                break;
            }
        }

        result.coefficients = beta.toArray();

        // Log-likelihood and standard errors are computed only for converged fits; callers skip
        // non-converged ones entirely.
        if (result.converged) {
            double ll = 0.0;
            RealVector finalLP = X_full.operate(beta);
            for (int i = 0; i < nObs; i++) {
                probabilities[i] = 1.0 / (1.0 + Math.exp(-finalLP.getEntry(i)));
                // The same clamping as in the loop keeps log(p) and log(1 - p) finite for
                // perfectly separated rows.
                probabilities[i] = Math.max(1e-15, Math.min(1.0 - 1e-15, probabilities[i]));
                if (yResponse[i] == 1) {
                    ll += Math.log(probabilities[i]);
                } else {
                    ll += Math.log(1 - probabilities[i]);
                }
            }
            result.logLikelihood = ll;

            try {
                double[] finalDiagonalWeights = new double[nObs];
                for (int i = 0; i < nObs; i++) {
                    double pi = probabilities[i];
                    double weight = pi * (1 - pi);
                    if (weight < 1e-10) weight = 1e-10;
                    finalDiagonalWeights[i] = weight;
                }
                RealMatrix W_final_diag = MatrixUtils.createRealDiagonalMatrix(finalDiagonalWeights);
                RealMatrix XtWX = X_full.transpose().multiply(W_final_diag).multiply(X_full);
                // The inverse observed information at the final beta is the asymptotic covariance;
                // its diagonal gives squared standard errors.
                RealMatrix covMatrix = new LUDecomposition(XtWX).getSolver().getInverse();

                for (int i = 0; i < numCoeffs; i++) {
                    // Rounding can push a diagonal entry slightly negative; such entries give NaN
                    // instead of the square root of a negative number.
                    if (covMatrix.getEntry(i, i) >= 0) {
                        result.stdErrors[i] = Math.sqrt(covMatrix.getEntry(i, i));
                    } else {
                        result.stdErrors[i] = Double.NaN;
                    }
                }
            } catch (SingularMatrixException e) {
                Arrays.fill(result.stdErrors, Double.NaN);
            }
        } else {
            // A fit that hits the iteration limit is treated the same as a singular one, so it
            // never competes in the search.
            result.logLikelihood = Double.NEGATIVE_INFINITY;
            Arrays.fill(result.stdErrors, Double.NaN);
        }
        return result;
    }


    /**
     * Grid search over c and, for each c, over the d values at which the indicator can change.
     * Each admissible pair is fitted, and the highest log-likelihood is kept, with the first pair
     * found winning ties. Invalid pairs are skipped: a regime smaller than the tau share, a
     * constant indicator, or a fit that did not converge. The design has the indicator in column 0
     * and Z in columns 1..p, so coefficients[1] is k. If no pair qualifies, the default
     * ModelFitDetails comes back, with negative infinity log-likelihood and NaN k.
     */
    private ModelFitDetails estimateParametersInternalLogistic(
            int[] currentY,
            double[][] fixedSortedXRef,
            double[][] fixedZRef,
            boolean isBootstrapRun) {

        // The grid depends only on X, so the bootstrap refits search the same c values as the
        // observed fit.
        List<Double> c_grid = createCGrid();
        if (c_grid.isEmpty() && N > 0 && m > 0) {
            return new ModelFitDetails();
        }

        ModelFitDetails overallBestFit = new ModelFitDetails();
        // The indicator plus the p covariates; the solver adds the intercept itself.
        final int numRegressorsExcludingIntercept = 1 + p;

        // Splits processors between this search and any outer bootstrap pool; on 8 processors the
        // observed fit uses 4 threads and each bootstrap refit uses 2.
        int innerThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / (isBootstrapRun ? 4 : 2));
        // Pools are created only when there are at least as many grid points as threads and at
        // least two grid points; otherwise the single-threaded loop runs.
        if (innerThreads > c_grid.size() || c_grid.size() < 2 || c_grid.isEmpty()) innerThreads = 1;

        if (innerThreads > 1) {
            // One task per c value; each task reads the shared arrays and builds its own design
            // matrices, so tasks write no shared state.
            final ExecutorService cExecutor = Executors.newFixedThreadPool(innerThreads);
            List<Future<ModelFitDetails>> cFutures = new ArrayList<>();

            for (double c_candidate : c_grid) {
                Callable<ModelFitDetails> cTask = () -> {
                    ModelFitDetails localBestFitForC = new ModelFitDetails();
                    // Warm start carried across the d values of one c; consecutive d values change
                    // few indicator entries, so the previous coefficients are usually close.
                    double[] lastBeta = null;

                    // counts[i] is the number of row i's X entries at or above c; the indicator
                    // for a given d is counts[i] >= d.
                    int[] counts_for_this_c1 = new int[N];
                    for (int i1 = 0; i1 < N; i1++) {
                        counts_for_this_c1[i1] = countGreaterEqualSorted(fixedSortedXRef[i1], c_candidate);
                    }
                    // The indicator changes only as d crosses a count value, so d in 1..m is
                    // limited to the counts, the counts plus one, and the ends 1 and m. For counts
                    // {3, 7} and m = 10 the set is {1, 3, 4, 7, 8, 10}.
                    Set<Integer> d_critical_points_set1 = new HashSet<>();
                    d_critical_points_set1.add(1); // d的最小值
                    for (int count_val1 : counts_for_this_c1) {
                        int critical_d = count_val1 + 1;
                        if (critical_d >= 1 && critical_d <= m) d_critical_points_set1.add(critical_d);
                        if (count_val1 >= 1 && count_val1 <= m) d_critical_points_set1.add(count_val1);
                    }
                    if (m > 0) d_critical_points_set1.add(m); // d的最大值
                    List<Integer> reduced_d_grid1 = new ArrayList<>(d_critical_points_set1);
                    // Drops values outside 1..m, such as count + 1 = m + 1, then restores the end
                    // points and sorts ascending so the warm start moves through d in order.
                    reduced_d_grid1.removeIf(d_val -> d_val < 1 || d_val > m);
                    if (!reduced_d_grid1.contains(1) && 1 <= m) reduced_d_grid1.add(1);
                    if (!reduced_d_grid1.contains(m) && m >= 1) reduced_d_grid1.add(m);
                    Collections.sort(reduced_d_grid1);
                    if (!reduced_d_grid1.isEmpty())
                        reduced_d_grid1 = reduced_d_grid1.stream().distinct().collect(Collectors.toList());
                    // With m at least 1 the set already holds 1, so this fallback applies only to
                    // an unexpected empty grid.
                    if (reduced_d_grid1.isEmpty() && m >= 1) {
                        reduced_d_grid1.add(1);
                        if (m > 1 && m != 1) reduced_d_grid1.add(m);
                        if (reduced_d_grid1.size() > 1) {
                            reduced_d_grid1 = reduced_d_grid1.stream().distinct().collect(Collectors.toList());
                            Collections.sort(reduced_d_grid1);
                        }
                    }

                    for (int d_candidate1 : reduced_d_grid1) {
                        // Allocated fresh for each d, so column 0 and the Z columns never carry
                        // values over from an earlier pair.
                        double[][] designMatrixForLogit1 = new double[N][numRegressorsExcludingIntercept];
                        int countRegime11 = 0;
                        for (int i1 = 0; i1 < N; i1++) {
                            int D_val1 = (counts_for_this_c1[i1] >= d_candidate1) ? 1 : 0;
                            designMatrixForLogit1[i1][0] = D_val1;
                            if (D_val1 == 1) countRegime11++;
                        }
                        int countRegime01 = N - countRegime11;

                        boolean tauFailed = false;
                        // Bootstrap refits require both regimes to be non-empty and apply the same
                        // tau minimum share as the fit on the observed data. For example, with
                        // N = 1000 and tau = 0.10, each regime needs at least 100 rows.
                        if (isBootstrapRun) {
                            // A zero-size regime already fails the tau test whenever
                            // tauMinProportion is positive; the explicit zero checks also reject
                            // it when tau is 0 or negative.
                            if (countRegime01 == 0 || countRegime11 == 0 || countRegime01 < N * tauMinProportion || countRegime11 < N * tauMinProportion) tauFailed = true;
                        } else {
                            if ((countRegime01 < N * tauMinProportion) || (countRegime11 < N * tauMinProportion)) {
                                tauFailed = true;
                            }
                        }
                        if (tauFailed) {
                            continue;
                        }

                        // An all-0 or all-1 indicator duplicates the intercept and would make the
                        // Hessian singular, so such pairs are skipped before fitting.
                        boolean D_is_constant1 = true;
                        if (N > 0 && designMatrixForLogit1[0] != null) {
                            double firstD1 = designMatrixForLogit1[0][0];
                            for (int i1 = 1; i1 < N; i1++) {
                                if (designMatrixForLogit1[i1][0] != firstD1) {
                                    D_is_constant1 = false;
                                    break;
                                }
                            }
                        }
                        if (D_is_constant1 && N > 0) {
                            continue;
                        }

                        // Copies the covariates into columns 1..p after the indicator; null Z rows
                        // keep zeros there.
                        if (p > 0 && fixedZRef != null) {
                            for (int i1 = 0; i1 < N; i1++) {
                                if (fixedZRef[i1] != null)
                                    System.arraycopy(fixedZRef[i1], 0, designMatrixForLogit1[i1], 1, p);
                            }
                        }

                        LogisticRegressionResult fit1 = performLogisticRegression(designMatrixForLogit1, currentY, lastBeta);

                        // Only converged fits update the warm start or compete; a failed fit
                        // resets the warm start so the next d starts from zero.
                        if (fit1 != null && fit1.converged) {
                            lastBeta = fit1.coefficients;
                            // Strict comparison keeps the earliest d among equal log-likelihoods
                            // within this c.
                            if (fit1.logLikelihood > localBestFitForC.logLikelihood) {
                                localBestFitForC.logLikelihood = fit1.logLikelihood;
                                localBestFitForC.c_hat = c_candidate;
                                localBestFitForC.d_hat = d_candidate1;
                                localBestFitForC.b_hat = fit1.coefficients[0];
                                localBestFitForC.k_hat = fit1.coefficients[1];
                                if (p > 0) {
                                    localBestFitForC.z_hat = new double[p];
                                    System.arraycopy(fit1.coefficients, 2, localBestFitForC.z_hat, 0, p);
                                } else {
                                    localBestFitForC.z_hat = new double[0];
                                }
                                if (fit1.stdErrors != null && fit1.stdErrors.length > 1) {
                                    localBestFitForC.k_stdErr = fit1.stdErrors[1];
                                    // A t-statistic is formed only for a standard error above 1e-9
                                    // and not NaN; otherwise it is NaN, which the bootstrap later
                                    // discards.
                                    if (localBestFitForC.k_stdErr > 1e-9 && !Double.isNaN(localBestFitForC.k_stdErr)) {
                                        localBestFitForC.k_tStat = localBestFitForC.k_hat / localBestFitForC.k_stdErr;
                                    } else {
                                        localBestFitForC.k_tStat = Double.NaN;
                                    }
                                } else {
                                    localBestFitForC.k_stdErr = Double.NaN;
                                    localBestFitForC.k_tStat = Double.NaN;
                                }
                            }
                        } else {
                            lastBeta = null;
                        }
                    }
                    return localBestFitForC;
                };
                cFutures.add(cExecutor.submit(cTask));
            }
            // shutdown lets every submitted task finish while accepting no new ones; the results
            // are collected below.
            cExecutor.shutdown();
            try {
                // Futures are read in grid order, and the strict comparison keeps the earliest c
                // among equal log-likelihoods.
                for (Future<ModelFitDetails> future : cFutures) {
                    ModelFitDetails fitFromTask = future.get();
                    if (fitFromTask != null && fitFromTask.logLikelihood > overallBestFit.logLikelihood) {
                        overallBestFit = fitFromTask;
                    }
                }
            } catch (Exception e) {
                // If any task throws, collection stops, and the best fit found among the futures
                // read so far is returned.
                System.err.println("Error parallel c_candidate (logistic estInternal): " + e.getMessage());
            }

        } else { // Single-threaded
            // Same search as the parallel branch, except that all c values update one shared best
            // fit directly.
            for (double c_candidate : c_grid) {
                double[] lastBetaForDLoop = null;
                int[] counts_for_this_c = new int[N];
                for (int i = 0; i < N; i++) {
                    // Row counts for this c, reused for every d below.
                    counts_for_this_c[i] = countGreaterEqualSorted(fixedSortedXRef[i], c_candidate);
                }
                Set<Integer> d_critical_points_set = new HashSet<>();
                d_critical_points_set.add(1);
                for (int count_val : counts_for_this_c) {
                    if (count_val >= 1 && count_val <= m) d_critical_points_set.add(count_val);
                    if (count_val + 1 >= 1 && count_val + 1 <= m) d_critical_points_set.add(count_val + 1);
                }
                // Adds m as the largest candidate d, giving the same d set as the parallel branch.
                d_critical_points_set.add(m);
                List<Integer> reduced_d_grid = new ArrayList<>(d_critical_points_set);
                reduced_d_grid.removeIf(d_val -> d_val < 1 || d_val > m);
                Collections.sort(reduced_d_grid);
                if (!reduced_d_grid.isEmpty())
                    reduced_d_grid = reduced_d_grid.stream().distinct().collect(Collectors.toList());
                // The fallback runs only when the range filter left nothing.
                if (reduced_d_grid.isEmpty() && m >= 1) {
                    reduced_d_grid.add(1);
                    if (m > 1) reduced_d_grid.add(m);
                    Collections.sort(reduced_d_grid);
                }

                for (int d_candidate : reduced_d_grid) {
                    double[][] designMatrixForLogit = new double[N][numRegressorsExcludingIntercept];
                    int countRegime1 = 0;
                    for (int i = 0; i < N; i++) {
                        // Row i is in regime 1 when at least d_candidate of its X entries reach c.
                        int D_val = (counts_for_this_c[i] >= d_candidate) ? 1 : 0;
                        designMatrixForLogit[i][0] = D_val;
                        if (D_val == 1) countRegime1++;
                    }
                    int countRegime0 = N - countRegime1;

                    boolean tauFailed = false;
                    if (isBootstrapRun) {
                        if (countRegime0 == 0 || countRegime1 == 0 || countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) tauFailed = true;
                    } else {
                        if ((countRegime0 < N * tauMinProportion) || (countRegime1 < N * tauMinProportion)) {
                            tauFailed = true;
                        }
                    }
                    if (tauFailed) {
                        continue;
                    }

                    boolean D_is_constant = true;
                    if (N > 0 && designMatrixForLogit[0] != null) {
                        double firstD = designMatrixForLogit[0][0];
                        for (int i = 1; i < N; i++) {
                            if (designMatrixForLogit[i][0] != firstD) {
                                D_is_constant = false;
                                break;
                            }
                        }
                    }
                    if (D_is_constant && N > 0) {
                        continue;
                    }

                    if (p > 0 && fixedZRef != null) {
                        for (int i = 0; i < N; i++) {
                            if (fixedZRef[i] != null)
                                System.arraycopy(fixedZRef[i], 0, designMatrixForLogit[i], 1, p);
                        }
                    }

                    LogisticRegressionResult fit = performLogisticRegression(designMatrixForLogit, currentY, lastBetaForDLoop);
                    if (fit != null && fit.converged) {
                        lastBetaForDLoop = fit.coefficients;
                        // The first converged fit beats the negative infinity start; later ones
                        // must be strictly better.
                        if (fit.logLikelihood > overallBestFit.logLikelihood) {
                            overallBestFit.logLikelihood = fit.logLikelihood;
                            overallBestFit.c_hat = c_candidate;
                            overallBestFit.d_hat = d_candidate;
                            overallBestFit.b_hat = fit.coefficients[0];
                            overallBestFit.k_hat = fit.coefficients[1];
                            if (p > 0) {
                                overallBestFit.z_hat = new double[p];
                                System.arraycopy(fit.coefficients, 2, overallBestFit.z_hat, 0, p);
                            } else {
                                overallBestFit.z_hat = new double[0];
                            }
                            if (fit.stdErrors != null && fit.stdErrors.length > 1) {
                                overallBestFit.k_stdErr = fit.stdErrors[1];
                                if (overallBestFit.k_stdErr > 1e-9 && !Double.isNaN(overallBestFit.k_stdErr)) {
                                    overallBestFit.k_tStat = overallBestFit.k_hat / overallBestFit.k_stdErr;
                                } else {
                                    overallBestFit.k_tStat = Double.NaN;
                                }
                            } else {
                                overallBestFit.k_stdErr = Double.NaN;
                                overallBestFit.k_tStat = Double.NaN;
                            }
                        }
                    } else {
                        lastBetaForDLoop = null;
                    }
                }
            }
        }
        return overallBestFit;
    }

    /**
     * Fits the null model without a threshold term: an intercept plus the covariates, or the
     * intercept alone when p is 0. On failure it leaves b_hat as NaN, and the bootstrap caller
     * checks for that.
     */
    private ModelFitDetails estimateH0Logistic(int[] yData, double[][] zDataMatrixForH0) {
        ModelFitDetails h0FitDetails = new ModelFitDetails();
        double[][] designMatrixForH0;
        if (p > 0) {
            designMatrixForH0 = zDataMatrixForH0; // Assumes N >= 1 and Z not null
        } else {
            // An N-by-0 design lets the solver size its intercept-only model from the response
            // length.
            designMatrixForH0 = new double[N][0];
        }
        // No warm start; the null model is fitted once from zero coefficients.
        LogisticRegressionResult h0LogitRes = performLogisticRegression(designMatrixForH0, yData, null);
        if (h0LogitRes != null && h0LogitRes.converged) {
            h0FitDetails.b_hat = h0LogitRes.coefficients[0];
            if (p > 0) {
                h0FitDetails.z_hat = new double[p];
                System.arraycopy(h0LogitRes.coefficients, 1, h0FitDetails.z_hat, 0, p);
            } else {
                h0FitDetails.z_hat = new double[0];
            }
            h0FitDetails.logLikelihood = h0LogitRes.logLikelihood;
        } else {
            // NaN b_hat is the only failure signal the caller reads; logLikelihood stays at
            // negative infinity as well.
            h0FitDetails.b_hat = Double.NaN;
        }
        return h0FitDetails;
    }

    /**
     * Fits the threshold model to the observed data, then runs a parametric bootstrap under the
     * null model. Each replicate draws responses from the null probabilities and reruns the full c
     * and d search. The p-value is the share of replicate |t| values at least as large as the
     * observed |t|, with one added to the count and to the total. Replicate seeds come from a
     * master generator seeded with randSeed, so a given seed and data set give the same p-value
     * whatever the thread scheduling.
     */
    public ThresholdModelResult estimateParametersAndTestLogistic(long randSeed) {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(y_int_orig, sortedX, Z_orig, false);
        ThresholdModelResult finalResult = new ThresholdModelResult();

        // 检查初始拟合是否成功 (logLikelihood 非负无穷, k_hat 非NaN)
        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            System.err.println("Failed: initial fit for logistic model.");
            // On failure only the log-likelihood is filled in; every other field keeps its default
            // NaN, null or -1.
            finalResult.logLikelihood = initialFit.logLikelihood; // 可能是 -Infinity
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        // 复制初始拟合的结果
        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;
        // Records the requested replication count before any replicates run.
        finalResult.bootstrapNum = this.numBootstrapReplications;


        // Zero or a negative count returns the point estimates with a NaN p-value.
        if (this.numBootstrapReplications <= 0) {
            System.out.println("Skipping bootstrap as numBootstrapReplications <= 0.");
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        // Null-model parameters from the observed responses drive every simulated data set.
        ModelFitDetails h0Fit = estimateH0Logistic(y_int_orig, Z_orig);
        if (Double.isNaN(h0Fit.b_hat)) {
            System.err.println("Failed to estimate H0 model for bootstrap.");
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        final double final_b0_hat_H0 = h0Fit.b_hat;
        // Copied into final locals so each task captures a fixed set of parameters.
        final double[] final_z0_hat_H0 = (h0Fit.z_hat != null) ? h0Fit.z_hat.clone() : new double[0];

        List<Double> bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());
        // Half of the processors for replicates; each replicate's own search may start further
        // threads of its own.
        int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        ExecutorService bootstrapExecutor = Executors.newFixedThreadPool(numThreads);
        List<Future<Double>> futures = new ArrayList<>();
        RandomDataGenerator masterRng = new RandomDataGenerator();
        masterRng.reSeed(randSeed);

        for (int b = 0; b < this.numBootstrapReplications; b++) {
            // Seeds are drawn in submission order on this thread, so replicate b always gets the
            // same seed for a given randSeed.
            final long seed = masterRng.nextLong(Long.MIN_VALUE, Long.MAX_VALUE);
            Callable<Double> task = () -> {
                // A generator per task avoids sharing one random source across threads.
                RandomDataGenerator localRandomGen = new RandomDataGenerator();
                localRandomGen.reSeed(seed);
                int[] y_boot = new int[N];
                for (int i = 0; i < N; i++) {
                    // The null linear predictor b0 + z0 dot Z_i has no threshold term, so the
                    // simulated data have k = 0.
                    double linearPredictorH0 = final_b0_hat_H0;
                    if (p > 0 && final_z0_hat_H0.length > 0 && Z_orig != null && Z_orig[i] != null) { // Check Z_orig[i] not null
                        for (int j = 0; j < p; j++) {
                            linearPredictorH0 += Z_orig[i][j] * final_z0_hat_H0[j];
                        }
                    }
                    double prob_y1 = 1.0 / (1.0 + Math.exp(-linearPredictorH0));
                    // Bernoulli draw: a uniform draw below the null probability gives a 1, so a
                    // probability of 0.3 yields a 1 about 30% of the time.
                    y_boot[i] = (localRandomGen.nextUniform(0.0, 1.0) < prob_y1) ? 1 : 0;
                }
                // Refits with the same sortedX and Z as the observed fit; the bootstrap flag
                // changes only the inner thread count and the regime check.
                ModelFitDetails bootFit = estimateParametersInternalLogistic(y_boot, sortedX, Z_orig, true);
                // Returns NaN when no pair converged, since k_tStat keeps its default.
                return bootFit.k_tStat;
            };
            futures.add(bootstrapExecutor.submit(task));
        }

        bootstrapExecutor.shutdown();
        int successfulBootstraps = 0;
        try {
            for (Future<Double> future : futures) {
                Double t_boot = future.get();
                // NaN and infinite statistics are dropped, so the p-value is based only on
                // replicates that succeeded.
                if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                    bootstrap_t_stats.add(t_boot);
                    successfulBootstraps++;
                }
            }
        } catch (Exception e) {
            // An exception from any replicate abandons the whole bootstrap, and the estimates come
            // back with a NaN p-value.
            System.err.println("Error during bootstrap (logistic main): " + e.getMessage());
            finalResult.pValueK = Double.NaN;
            return finalResult;
        }

        // Warns when fewer than 80% of replicates succeed; with 199 requested, that means fewer
        // than 160 (199 * 0.8 = 159.2).
        if (this.numBootstrapReplications > 0 && successfulBootstraps < this.numBootstrapReplications * 0.8) {
            System.err.println("Warning: Bootstrap failures (logistic main) (" + successfulBootstraps + "/" + this.numBootstrapReplications + ")");
        }

        // Without an observed t-statistic or any valid replicate, no p-value can be formed.
        if (Double.isNaN(finalResult.k_tStat) || bootstrap_t_stats.isEmpty()) {
            finalResult.pValueK = Double.NaN;
        } else {
            // Two-sided: replicates are compared by absolute value, and a tie counts as exceeding.
            long countExceeding = bootstrap_t_stats.stream().filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat)).count();
            // Adding one to both parts keeps the p-value above zero; with 199 valid replicates and
            // 9 exceeding, it is (9 + 1) / (199 + 1) = 0.05.
            finalResult.pValueK = (countExceeding + 1.0) / (bootstrap_t_stats.size() + 1.0);
        }
        return finalResult;
    }

    /**
     * Runs the same search on the observed data without a bootstrap. It turns the squared
     * t-statistic of k into a chi-square p-value with one degree of freedom, for quick screening
     * of many data sets.
     */
    public ThresholdModelResult screenDataFastNoBootstrap() {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(y_int_orig, sortedX, Z_orig, false);
        ThresholdModelResult finalResult = new ThresholdModelResult();

        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            finalResult.logLikelihood = initialFit.logLikelihood;
            // A failed fit reports a p-value of 1.0 instead of NaN, so screens can sort or filter
            // results without special cases.
            finalResult.pValueK = 1.0; // 无效拟合，返回中性p值
            return finalResult;
        }

        // 复制初始拟合的结果
        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;
        finalResult.bootstrapNum = 0;

        if (!Double.isNaN(finalResult.k_tStat) && !Double.isNaN(finalResult.k_stdErr) && finalResult.k_stdErr > 1e-12) {
            // The Wald statistic is (k / se)^2; k = 0.5 with se = 0.25 gives 4.
            double waldStat = (finalResult.k_hat / finalResult.k_stdErr) * (finalResult.k_hat / finalResult.k_stdErr);
            // Upper-tail chi-square probability with 1 degree of freedom; a Wald statistic of 4
            // gives about 0.0455.
            finalResult.pValueK = Probability.chiSquareComplemented(1.0, waldStat);
        } else {
            finalResult.pValueK = 1.0;
        }
        return finalResult;
    }

    /**
     * Demonstration: simulates data with a known threshold rule and prints the fast screening
     * result and the bootstrap result next to the true values.
     */
    public static void main(String[] args) {
        int N_samples = 1000;
        int m_dim = 50;
        int p_dim = 2;
        RandomDataGenerator rng = new RandomDataGenerator();
        rng.reSeed(12347L);

        double[] y_data_double = new double[N_samples];
        double[][] X_data = new double[N_samples][m_dim];
        double[][] Z_data = (p_dim > 0) ? new double[N_samples][p_dim] : null;

        double b_true = -0.5;
        double k_true = 0.0; // 设为0进行H0成立的测试
        double c_true = 0.3;
        // With m_dim = 50 the true minimum count is 50 / 3 = 16.
        int d_true = Math.max(1, m_dim / 3);
        double[] z_true = null;
        if (p_dim > 0) {
            z_true = new double[p_dim];
            z_true[0] = 1.0;
            if (p_dim > 1) z_true[1] = 0.0;
        }

        System.out.println("--- Generating Logistic Test Data ---");
        System.out.println("N=" + N_samples + ", m=" + m_dim + ", p=" + p_dim);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", c=" + c_true + ", d=" + d_true +
                (p_dim > 0 && z_true != null ? ", z=" + Arrays.toString(z_true) : ""));

        // Each row draws m standard normal X values and p uniform covariates from -1 to 1.
        for (int i = 0; i < N_samples; i++) {
            for (int j = 0; j < m_dim; j++) {
                X_data[i][j] = rng.nextGaussian(0.0, 1.0);
            }
            if (p_dim > 0 && Z_data != null) {
                for (int j = 0; j < p_dim; j++) {
                    Z_data[i][j] = rng.nextUniform(-1.0, 1.0);
                }
            }

            int count_X_ge_c = 0;
            for (double x_val : X_data[i]) {
                if (x_val >= c_true) count_X_ge_c++;
            }
            // The true indicator uses the same rule as the estimator: at least d_true entries at
            // or above c_true.
            int I_val = (count_X_ge_c >= d_true) ? 1 : 0;

            // With k_true = 0 the indicator has no effect, so the responses depend only on the
            // intercept and the first covariate.
            double W_i = b_true + k_true * I_val;
            if (p_dim > 0 && Z_data != null && Z_data[i] != null && z_true != null) {
                for (int j = 0; j < p_dim; j++) {
                    W_i += Z_data[i][j] * z_true[j];
                }
            }
            double prob_y1 = 1.0 / (1.0 + Math.exp(-W_i));
            y_data_double[i] = (rng.nextUniform(0.0, 1.0) < prob_y1) ? 1.0 : 0.0;
        }

        Logistic2ThresholdEstimator estimator = new Logistic2ThresholdEstimator(y_data_double, X_data, Z_data);
        estimator.setTauMinProportion(0.10);
        // 30 is above the setter's floor of 10, so it is used as given.
        estimator.setNumQuantilesForC(30);
        estimator.setNumBootstrapReplications(199);

        System.out.println("\n--- Starting Logistic Threshold Estimation ---");
        System.out.println("Settings: tau=" + estimator.tauMinProportion + ", numCQuantiles=" + estimator.numQuantilesForC + ", numBootstrap=" + estimator.numBootstrapReplications);

        long startTime = System.currentTimeMillis();

        // Screening runs first, and its time is included in the elapsed time printed below.
        ThresholdModelResult result = estimator.screenDataFastNoBootstrap();
        System.out.println(result);

        // A fixed seed makes the bootstrap p-value reproducible from run to run.
        result = estimator.estimateParametersAndTestLogistic(1000L);
        long endTime = System.currentTimeMillis();

        System.out.println("Logistic Estimation finished in " + (endTime - startTime) + " ms.");

        System.out.println("\n--- Logistic Estimation Results ---");
        System.out.println(result);

        System.out.println("True params for comparison: b=" + String.format("%.4f", b_true) +
                ", k=" + String.format("%.4f", k_true) +
                ", c=" + String.format("%.4f", c_true) +
                ", d=" + d_true +
                (p_dim > 0 && z_true != null ? ", z=" + Arrays.stream(z_true).mapToObj(val -> String.format("%.4f", val)).collect(Collectors.joining(", ", "[", "]")) : ""));
    }
}
