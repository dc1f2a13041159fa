/*
 * Fits a two-regime logistic model in which an observation falls in regime 1 when at least d of
 * its X values are greater than or equal to c, and tests the coefficient k of that regime
 * indicator. estimateParametersInternalLogistic scans c over the values from createCGrid and, for
 * each c, a reduced set of d values. It fits every allowed split with the Newton-Raphson routine
 * performLogisticRegression and keeps the fit with the highest log-likelihood.
 * estimateParametersAndTestLogistic then fits the no-threshold model, simulates responses from it
 * and reruns the same search on each simulated set to get a bootstrap p-value for k's t statistic.
 * screenDataFastNoBootstrap runs only the search and uses a chi-square Wald p-value instead. Every
 * method reads the X, sorted X and Z copies made in the constructor, together with the tuning
 * fields set through the setters.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.math3.random.RandomDataGenerator;
import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * 该类实现了一个两组逻辑回归模型阈值估计器，
 * 用于基于外部变量 X 中的阈值对数据集 y 进行拟合。
 *
 */
public class Logistic2ThresholdEstimator2 {
    /**
     * Responses after rounding to int; bootstrap runs pass their own simulated responses in place
     * of these.
     */
    private final int[] y_int_orig;
    private final double[][] X_orig;
    /**
     * Per-row sorted copy of X, so the count of values at or above a threshold c can be found by
     * binary search instead of a full scan of the row.
     */
    private final double[][] sortedX;
    private final double[][] Z_orig;
    /**
     * N is the number of observations, m is the number of X columns per row and p is the number of
     * Z covariates; all three are read from y and from the first rows of X and Z.
     */
    private final int N;
    private final int m;
    private final int p;

    /**
     * 存储阈值模型的最终估计结果，包括所有模型参数及其统计检验结果。
     */
    public static class ThresholdModelResult {
        /**
         * The defaults NaN, -1 and negative infinity mark an estimate that was never set, for
         * example when no split produced a converged fit.
         */
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
        /**
         * Filled only by the bootstrap or screening methods; stays NaN if the bootstrap is skipped
         * or fails.
         */
        public double pValueK = Double.NaN;

        @Override
        public String toString() {
            // The z_hat array is null or empty when no covariates were fitted, and "N/A" is
            // printed in that case.
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                z_hat_str = Arrays.stream(z_hat)
                        .mapToObj(val -> String.format("%.4f", val))
                        .collect(Collectors.joining(", "));
            }
            return "ThresholdModelResult{\n" +
                    "b_hat=" + String.format("%.4f", b_hat) + ", \n" +
                    "k_hat=" + String.format("%.4f", k_hat) + ", \n" +
                    "z_hat=[" + z_hat_str + "], \n" +
                    "c_hat=" + String.format("%.4f", c_hat) + ", \n" +
                    "d_hat=" + d_hat + ", \n" +
                    "logLikelihood=" + String.format("%.4f", logLikelihood) + ", \n" +
                    "k_stdErr=" + String.format("%.4f", k_stdErr) + ", \n" +
                    "k_tStat=" + String.format("%.4f", k_tStat) + ", \n" +
                    "pValueK (Bootstrap)=" + (Double.isNaN(pValueK) ? "NaN" : String.format("%.4f", pValueK)) +
                    "\n}";
        }
    }

    /**
     * 内部类，用于存储拟合单个阈值模型的详细结果。
     */
    private static class ModelFitDetails {
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public double c_hat = Double.NaN;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
    }

    /**
     * 内部类，用于存储逻辑回归拟合的结果。
     */
    private static class LogisticRegressionResult {
        double[] coefficients;
        double[] stdErrors;
        /**
         * Set only when Newton-Raphson converges, so an unconverged fit keeps negative infinity
         * and can never be chosen as the best.
         */
        double logLikelihood = Double.NEGATIVE_INFINITY;
        boolean converged = false;
    }

    /**
     * The share of N that each regime must reach. With N = 2000 and the default of 0.10, a split
     * needs at least 200 observations on each side to be fitted.
     */
    private double tauMinProportion = 0.10;
    /**
     * Zero or a negative value makes estimateParametersAndTestLogistic return the point estimates
     * without a p-value.
     */
    private int numBootstrapReplications = 199;
    private int numQuantilesForC = 50; // 控制 c 网格精度的估计器设置

    /**
     * Newton-Raphson iteration cap and the step-size tolerance for convergence, measured as the
     * Frobenius norm of the coefficient update.
     */
    private final int MAX_ITER_LOGISTIC = 25;
    private final double CONVERGENCE_TOL_LOGISTIC = 1e-6;


    /**
     * Logistic2ThresholdEstimator2 的构造函数。
     *
     * @param y 因变量（0/1）。
     * @param X_param 用于阈值确定的外部变量。
     * @param Z_param 模型中的其他协变量。
     */
    public Logistic2ThresholdEstimator2(double[] y, double[][] X_param, double[][] Z_param) {
        // Responses are rounded to the nearest integer, so 0.4 becomes 0 and 0.6 becomes 1. Later
        // code treats 1 as the event and any other value as 0 when it computes the log-likelihood.
        this.y_int_orig = Arrays.stream(y).mapToInt(val -> (int) Math.round(val)).toArray();
        this.N = y.length;

        if (X_param.length != N) throw new IllegalArgumentException("X length mismatch with Y");
        // m comes from the first row only. Each later non-null row is read for its first m
        // entries, so it must hold at least that many. A null first row gives m = 0, which is
        // rejected when N > 0.
        this.m = N > 0 && X_param[0] != null ? X_param[0].length : 0;
        if (this.m == 0 && N > 0) throw new IllegalArgumentException("X cannot be empty.");

        // Rows are cloned so that later changes to the caller's arrays do not affect the
        // estimator. Null rows stay null, and both the c grid and the counts skip them.
        this.X_orig = new double[X_param.length][];
        this.sortedX = new double[X_param.length][];
        for(int i=0; i<X_param.length; i++) {
            if (X_param[i] != null) {
                this.X_orig[i] = X_param[i].clone();
                // Sorting a separate copy keeps X_orig in its original column order while giving
                // countGreaterEqualSorted the sorted input it requires.
                this.sortedX[i] = X_param[i].clone();
                Arrays.sort(this.sortedX[i]);
            }
        }

        if (Z_param != null) {
            if (Z_param.length != N) throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z_orig = new double[Z_param.length][];
            // The number of covariates is taken from the first Z row. A null Z row becomes a zero
            // vector of length p, so that row adds nothing to the linear predictor.
            this.p = N > 0 && Z_param[0] != null ? Z_param[0].length : 0;
            for(int i=0; i<Z_param.length; i++) {
                if(Z_param[i] != null) {
                    this.Z_orig[i] = Z_param[i].clone();
                } else if (p > 0) {
                    this.Z_orig[i] = new double[p];
                }
            }
        } else {
            this.Z_orig = null;
            this.p = 0;
        }
    }

    /**
     * 设置 tau 最小比例，以确定每个模型所需的每个组的最小样本量。
     * @param tau 该值。
     */
    public void setTauMinProportion(double tau) { this.tauMinProportion = tau; }

    /**
     * 设置 bootstrap 复制的次数。
     * @param num 复制次数。
     */
    public void setNumBootstrapReplications(int num) { this.numBootstrapReplications = num; }

    /**
     * 设置用于确定阈值 c 备选值的分位数数量。
     * @param numQuantiles 用于 c 网格的分位数数量。
     */
    public void setNumQuantilesForC(int numQuantiles) {
        // The value is clamped so that the grid never drops below 10 quantiles; a request for 5 is
        // stored as 10.
        this.numQuantilesForC = Math.max(10, numQuantiles);
    }

    /**
     * 利用输入数组已经排序这一前提，
     * 使用二分查找来计数大于等于指定值的元素数量。
     *
     * @param sorted_x_row 已排序的 double 值数组。
     * @param c_val 要比较的阈值。
     * @return 大于等于 c_val 的元素的计数。
     */
    private int countGreaterEqualSorted(double[] sorted_x_row, double c_val) {
        // Finds the first index whose value is at or above c_val; every element from there to the
        // end qualifies. For the row [1, 2, 2, 5] and c_val = 2, the first index is 1 and the
        // count is 4 - 1 = 3.
        if (sorted_x_row == null || sorted_x_row.length == 0) return 0;
        int low = 0;
        int high = sorted_x_row.length - 1;
        // The initial value is the array length, so if no element reaches c_val the method returns
        // 0.
        int firstGeIndex = sorted_x_row.length;

        while (low <= high) {
            int mid = low + (high - low) / 2;
            if (sorted_x_row[mid] >= c_val) {
                firstGeIndex = mid;
                // After a match the search keeps moving left to find the earliest match, which
                // matters when values repeat.
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return sorted_x_row.length - firstGeIndex;
    }

    /**
     * 该方法根据数据中的唯一值以及内部设置来创建候选阈值 c 的网格。
     *
     * @return 候选阈值列表。
     */
    private List<Double> createCGrid() {
        if (this.N == 0 || this.m == 0) {
            return Collections.emptyList();
        }

        // The grid is pooled over all X entries of all rows, so one c value applies to every
        // column of every observation.
        Set<Double> uniqueXValuesSet = new HashSet<>();
        for (int i = 0; i < this.N; i++) {
            if (X_orig[i] != null) {
                for (int j = 0; j < this.m; j++) {
                    uniqueXValuesSet.add(this.X_orig[i][j]);
                }
            }
        }

        if (uniqueXValuesSet.isEmpty()) {
            return Collections.emptyList();
        }

        List<Double> sortedUniqueXValues = new ArrayList<>(uniqueXValuesSet);
        Collections.sort(sortedUniqueXValues);

        // When there are few distinct values, each one is a candidate, which makes the search over
        // c exhaustive.
        if (sortedUniqueXValues.size() <= numQuantilesForC) {
            return sortedUniqueXValues;
        } else {
            List<Double> c_grid = new ArrayList<>();
            for (int k = 0; k < numQuantilesForC; k++) {
                // Indices are spaced evenly over the sorted distinct values and always include the
                // minimum (k = 0) and the maximum (k = q - 1). With 30 quantiles and 300 distinct
                // values, k = 1 gives round(1/29 * 299) = round(10.31), which is index 10.
                double fraction = (double) k / (numQuantilesForC - 1.0);
                int index = (int) Math.round(fraction * (sortedUniqueXValues.size() - 1.0));
                c_grid.add(sortedUniqueXValues.get(index));
            }
            return c_grid.stream().distinct().sorted().collect(Collectors.toList());
        }
    }

    /**
     * 计算对称方阵 X^T * W * X，其中 W 是对角线矩阵。
     * 该方法直接访问底层的 DDRM 数据数组，并只计算上三角部分后镜像填充。
     *
     * @param X_full 完整的设计矩阵，包括截距项。
     * @param weights 由对角线矩阵 W 的元素表示的权重数组。
     * @return 对称矩阵 X^T * W * X。
     */
    private SimpleMatrix computeXtWX_Optimized(SimpleMatrix X_full, double[] weights) {
        final int nObs = X_full.numRows();
        final int numCoeffs = X_full.numCols();
        final double[][] XtWX_data = new double[numCoeffs][numCoeffs];

        // Reads EJML's row-major backing array directly, so element (k, i) sits at index k *
        // numCoeffs + i. This avoids a get call for each entry.
        final double[] xData = X_full.getDDRM().getData();

        for (int i = 0; i < numCoeffs; i++) {
            // Only the upper triangle j >= i is summed, and each sum is mirrored. This roughly
            // halves the work for a symmetric result. The weights array must hold at least nObs
            // entries.
            for (int j = i; j < numCoeffs; j++) {
                double sum = 0.0;
                for (int k = 0; k < nObs; k++) {
                    sum += xData[k * numCoeffs + i] * xData[k * numCoeffs + j] * weights[k];
                }
                XtWX_data[i][j] = sum;
                if (i != j) {
                    XtWX_data[j][i] = sum;
                }
            }
        }
        return new SimpleMatrix(XtWX_data);
    }


    /**
     * 使用带有 EJML 的牛顿-拉夫森方法执行逻辑回归。
     */
    private LogisticRegressionResult performLogisticRegression(double[][] designMatrix, int[] yResponse, double[] initialBetaArray) {
        final int nObs = yResponse.length;
        // The column count comes from the first row. Rows that are null, or a design with no
        // columns, leave only the intercept.
        final int numPredictors = designMatrix != null && nObs > 0 && designMatrix[0] != null ? designMatrix[0].length : 0;
        final int numCoeffs = 1 + numPredictors;

        LogisticRegressionResult result = new LogisticRegressionResult();
        result.stdErrors = new double[numCoeffs];

        SimpleMatrix X_full = new SimpleMatrix(nObs, numCoeffs);
        for (int i = 0; i < nObs; i++) {
            // Column 0 is always the intercept, so coefficient 0 is the intercept and coefficient
            // j + 1 belongs to design column j.
            X_full.set(i, 0, 1.0);
            if (numPredictors > 0 && designMatrix[i] != null) {
                for (int j = 0; j < numPredictors; j++) {
                    X_full.set(i, j + 1, designMatrix[i][j]);
                }
            }
        }

        SimpleMatrix beta;
        // A warm start is used only when its length matches the coefficient count; otherwise the
        // search starts from all zeros.
        if (initialBetaArray != null && initialBetaArray.length == numCoeffs) {
            beta = new SimpleMatrix(numCoeffs, 1, true, initialBetaArray);
        } else {
            beta = new SimpleMatrix(numCoeffs, 1);
        }

        double[] probabilities = new double[nObs];
        double[] diagonalWeights = new double[nObs];
        double[] yResponseDouble = new double[nObs];
        for(int i=0; i<nObs; i++) yResponseDouble[i] = yResponse[i];
        SimpleMatrix yVec = new SimpleMatrix(nObs, 1, true, yResponseDouble);

        for (int iter = 0; iter < MAX_ITER_LOGISTIC; iter++) {
            SimpleMatrix linearPredictor = X_full.mult(beta);

            for(int i=0; i<nObs; i++) {
                double lp = linearPredictor.get(i, 0);
                // Past |35| the logistic function is within floating-point noise of 0 or 1.
                // Clamping keeps p(1 - p) positive and avoids overflow in exp.
                if (lp > 35.0) {
                    probabilities[i] = 1.0 - 1e-15;
                } else if (lp < -35.0) {
                    probabilities[i] = 1e-15;
                } else {
                    probabilities[i] = 1.0 / (1.0 + Math.exp(-lp));
                }
            }
            SimpleMatrix pVec = new SimpleMatrix(nObs, 1, true, probabilities);

            SimpleMatrix residuals = yVec.minus(pVec);
            SimpleMatrix gradient = X_full.transpose().mult(residuals);

            for (int i = 0; i < nObs; i++) {
                double pi = probabilities[i];
                // The 1e-10 floor keeps X^T W X from becoming exactly singular when fitted
                // probabilities saturate, for example under near-perfect separation.
                diagonalWeights[i] = Math.max(pi * (1.0 - pi), 1e-10);
            }

            // The Hessian of the log-likelihood is -X^T W X. The update below, -H^-1 * gradient,
            // is therefore the Newton step (X^T W X)^-1 X^T (y - p).
            SimpleMatrix hessian = computeXtWX_Optimized(X_full, diagonalWeights).scale(-1.0);

            SimpleMatrix hessianInv;
            try {
                hessianInv = hessian.invert();
            } catch (SingularMatrixException e) {
                result.converged = false;
                result.coefficients = beta.getDDRM().getData();
                Arrays.fill(result.stdErrors, Double.NaN);
                return result;
            }

            SimpleMatrix deltaBeta = hessianInv.mult(gradient).scale(-1.0);
            beta = beta.plus(deltaBeta);

            // Convergence is judged on the size of the last step. Reaching 25 iterations without a
            // step below 1e-6 leaves converged false, and the log-likelihood stays at negative
            // infinity.
            if (deltaBeta.normF() < CONVERGENCE_TOL_LOGISTIC) {
                result.converged = true;
                break;
            }
        }

        result.coefficients = beta.getDDRM().getData();

        if (result.converged) {
            double ll = 0;
            SimpleMatrix finalLP = X_full.mult(beta);
            for (int i = 0; i < nObs; i++) {
                double prob = 1.0 / (1.0 + Math.exp(-finalLP.get(i, 0)));
                // Clamping to [1e-15, 1 - 1e-15] keeps both logarithms finite. A perfectly
                // predicted observation therefore adds about log(1e-15), roughly -34.5, instead of
                // negative infinity.
                probabilities[i] = Math.max(1e-15, Math.min(1.0 - 1e-15, prob));
                if (yResponse[i] == 1) ll += Math.log(probabilities[i]);
                else ll += Math.log(1.0 - probabilities[i]);
            }
            result.logLikelihood = ll;

            try {
                for (int i = 0; i < nObs; i++) {
                    double pi = probabilities[i];
                    diagonalWeights[i] = Math.max(pi * (1.0 - pi), 1e-10);
                }
                SimpleMatrix XtWX = computeXtWX_Optimized(X_full, diagonalWeights);
                // The inverse of the information matrix X^T W X at the final coefficients gives
                // the asymptotic covariance; its diagonal gives the variances behind the standard
                // errors.
                SimpleMatrix covMatrix = XtWX.invert();

                for(int i=0; i < numCoeffs; i++) {
                    double var = covMatrix.get(i, i);
                    // A negative diagonal entry, which can only arise from numerical error, gives
                    // a NaN standard error rather than a square root of a negative number.
                    result.stdErrors[i] = (var >= 0) ? Math.sqrt(var) : Double.NaN;
                }
            } catch (SingularMatrixException e) {
                Arrays.fill(result.stdErrors, Double.NaN);
            }
        }
        return result;
    }


    /**
     * 执行网格搜索以找到阈值参数 c 和 d 的最佳估计值。
     */
    private ModelFitDetails estimateParametersInternalLogistic(int[] currentY, boolean isBootstrapRun, int innerThreads) {
        List<Double> c_grid = createCGrid();
        if (c_grid.isEmpty()) return new ModelFitDetails();

        ModelFitDetails overallBestFit = new ModelFitDetails();
        // Design columns are the regime indicator in column 0 followed by the p covariates. After
        // the intercept is added, the coefficients come out in the order b, k, z.
        int numRegressorsExcludingIntercept = 1 + p;
        final double[][] designMatrixTemplate = new double[N][numRegressorsExcludingIntercept];
        if (p > 0 && Z_orig != null) {
            for(int i=0; i<N; i++) {
                if (Z_orig[i] != null) {
                    // The covariates are copied once; only column 0 changes from one (c, d) pair
                    // to the next.
                    System.arraycopy(Z_orig[i], 0, designMatrixTemplate[i], 1, p);
                }
            }
        }

        int[] counts_for_c = new int[N];

        // For example, with 4 threads and a grid of 7 values, the search runs on the calling
        // thread.
        if (c_grid.size() < innerThreads * 2) { // 启发式方法，如果任务太少，线程管理开销可能比并行化获得的收益还要大。
            innerThreads = 1;
        }

        if (innerThreads > 1) {
            ExecutorService cExecutor = Executors.newFixedThreadPool(innerThreads);
            List<Future<ModelFitDetails>> cFutures = new ArrayList<>();

            for (double c_candidate : c_grid) {
                // Each task handles one c value. It gets its own clone of the design template and
                // its own count array, because column 0 is rewritten for every d and tasks run at
                // the same time.
                Callable<ModelFitDetails> cTask = () -> {
                    ModelFitDetails localBestFitForC = new ModelFitDetails();
                    double[] lastBeta = null;
                    int[] local_counts_for_c = new int[N];
                    double[][] localDesignMatrix = new double[N][];
                    for(int i = 0; i < N; i++) {
                        localDesignMatrix[i] = designMatrixTemplate[i].clone();
                    }

                    for(int i = 0; i < this.N; i++) {
                        local_counts_for_c[i] = countGreaterEqualSorted(this.sortedX[i], c_candidate);
                    }

                    // For a fixed c, an observation's regime is count >= d, so the split changes
                    // only when d moves past some count + 1. The values 1, m and each count and
                    // count + 1 within [1, m] therefore reach every distinct split without trying
                    // all m values of d.
                    Set<Integer> d_critical_points_set = new HashSet<>();
                    for (int count_val : local_counts_for_c) {
                        if (count_val >= 1 && count_val <= this.m) d_critical_points_set.add(count_val);
                        if (count_val + 1 >= 1 && count_val + 1 <= this.m) d_critical_points_set.add(count_val + 1);
                    }
                    if (this.m > 0) {
                        d_critical_points_set.add(1);
                        d_critical_points_set.add(this.m);
                    }
                    List<Integer> reduced_d_grid = new ArrayList<>(d_critical_points_set);
                    Collections.sort(reduced_d_grid);

                    for (int d_candidate : reduced_d_grid) {
                        int countRegime1 = 0;
                        for (int i = 0; i < this.N; i++) {
                            int D_val = (local_counts_for_c[i] >= d_candidate) ? 1 : 0;
                            localDesignMatrix[i][0] = D_val;
                            if (D_val == 1) countRegime1++;
                        }
                        int countRegime0 = this.N - countRegime1;

                        // The real-data search and each bootstrap run require each regime to hold at
                        // least N * tauMinProportion observations. With N = 2000 and tau = 0.05, each
                        // regime needs 100. Bootstrap runs also require each regime to be non-empty.
                        boolean skipFitBasedOnSize = isBootstrapRun ? (countRegime0 < 1 || countRegime1 < 1 || countRegime0 < this.N * tauMinProportion || countRegime1 < this.N * tauMinProportion) :
                                (countRegime0 < this.N * tauMinProportion || countRegime1 < this.N * tauMinProportion);
                        if (skipFitBasedOnSize) {
                            continue;
                        }

                        // The converged coefficients from the previous d for this c seed the next
                        // fit. Nearby splits tend to have similar solutions, and after a failure
                        // the warm start is dropped.
                        LogisticRegressionResult fit = performLogisticRegression(localDesignMatrix, currentY, lastBeta);
                        if (fit != null && fit.converged) {
                            lastBeta = fit.coefficients;
                            // A strict comparison keeps the earliest d on ties.
                            if (fit.logLikelihood > localBestFitForC.logLikelihood) {
                                localBestFitForC.logLikelihood = fit.logLikelihood;
                                localBestFitForC.c_hat = c_candidate;
                                localBestFitForC.d_hat = d_candidate;
                                localBestFitForC.b_hat = fit.coefficients[0];
                                localBestFitForC.k_hat = fit.coefficients[1];
                                if (this.p > 0) {
                                    localBestFitForC.z_hat = new double[this.p];
                                    System.arraycopy(fit.coefficients, 2, localBestFitForC.z_hat, 0, this.p);
                                } else {
                                    localBestFitForC.z_hat = new double[0];
                                }
                                if (fit.stdErrors != null && fit.stdErrors.length > 1) {
                                    localBestFitForC.k_stdErr = fit.stdErrors[1];
                                    // The t statistic is set only for a standard error above 1e-9,
                                    // which keeps a near-zero error from producing a huge or
                                    // infinite ratio.
                                    if (!Double.isNaN(localBestFitForC.k_stdErr) && localBestFitForC.k_stdErr > 1e-9) {
                                        localBestFitForC.k_tStat = localBestFitForC.k_hat / localBestFitForC.k_stdErr;
                                    }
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
            // Shutdown stops the pool from taking new work; the loop below waits on each future in
            // c-grid order.
            cExecutor.shutdown();

            try {
                for (Future<ModelFitDetails> future : cFutures) {
                    ModelFitDetails fitFromTask = future.get();
                    // Tasks are compared in grid order with a strict comparison, so ties go to the
                    // earliest c, as in the sequential branch.
                    if (fitFromTask != null && fitFromTask.logLikelihood > overallBestFit.logLikelihood) {
                        overallBestFit = fitFromTask;
                    }
                }
            } catch (Exception e) {
                // A failed task ends the collection loop, and the best fit found among the tasks
                // read so far is returned.
                System.err.println("Error during parallel c_grid search: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // The sequential path reuses one counts array and writes column 0 of the shared
            // template directly. This is possible only because no other thread touches them here.
            for (double c_candidate : c_grid) {
                double[] lastBetaForDLoop = null;

                for(int i = 0; i < N; i++) {
                    counts_for_c[i] = countGreaterEqualSorted(sortedX[i], c_candidate);
                }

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

                for (int d_candidate : reduced_d_grid) {
                    int countRegime1 = 0;
                    for (int i = 0; i < N; i++) {
                        int D_val = (counts_for_c[i] >= d_candidate) ? 1 : 0;
                        designMatrixTemplate[i][0] = D_val;
                        if (D_val == 1) countRegime1++;
                    }
                    int countRegime0 = N - countRegime1;

                    boolean skipFitBasedOnSize = isBootstrapRun ? (countRegime0 < 1 || countRegime1 < 1 || countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion) :
                            (countRegime0 < N * tauMinProportion || countRegime1 < N * tauMinProportion);
                    if (skipFitBasedOnSize) {
                        continue;
                    }

                    // Same warm-start rule as the parallel branch: reuse the last converged
                    // coefficients for this c and reset after a failure.
                    LogisticRegressionResult fit = performLogisticRegression(designMatrixTemplate, currentY, lastBetaForDLoop);
                    if (fit != null && fit.converged) {
                        lastBetaForDLoop = fit.coefficients;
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
                                if (!Double.isNaN(overallBestFit.k_stdErr) && overallBestFit.k_stdErr > 1e-9) {
                                    overallBestFit.k_tStat = overallBestFit.k_hat / overallBestFit.k_stdErr;
                                }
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
     * 在无阈值效应的零假设下拟合逻辑回归模型（仅截距和协变量 Z）。
     */
    private ModelFitDetails estimateH0Logistic(int[] yData) {
        ModelFitDetails h0FitDetails = new ModelFitDetails();
        double[][] designMatrixForH0;

        if (this.p > 0) {
            // Under the null hypothesis the design has no regime column, so the model is the
            // intercept plus Z, or the intercept alone when p is 0.
            designMatrixForH0 = this.Z_orig;
        } else {
            designMatrixForH0 = new double[this.N][0];
        }

        LogisticRegressionResult h0LogitRes = performLogisticRegression(designMatrixForH0, yData, null);

        if (h0LogitRes != null && h0LogitRes.converged) {
            h0FitDetails.b_hat = h0LogitRes.coefficients[0];
            if (p > 0 && h0LogitRes.coefficients.length > 1) {
                h0FitDetails.z_hat = new double[p];
                System.arraycopy(h0LogitRes.coefficients, 1, h0FitDetails.z_hat, 0, p);
            }
            h0FitDetails.logLikelihood = h0LogitRes.logLikelihood;
        } else {
            // A NaN intercept is the failure signal that estimateParametersAndTestLogistic checks
            // before it starts the bootstrap.
            h0FitDetails.b_hat = Double.NaN;
        }
        return h0FitDetails;
    }

    /**
     * 执行完整的阈值模型估计和假设检验。
     */
    public ThresholdModelResult estimateParametersAndTestLogistic(long randSeed, int numThreads) {
        // The observed-data search always runs on one inner thread; numThreads is used only for
        // bootstrap replications.
        ModelFitDetails initialFit = estimateParametersInternalLogistic(y_int_orig, false, 1);
        ThresholdModelResult finalResult = new ThresholdModelResult();

        // Negative infinity means no split met the size rule and converged. A NaN k is also
        // treated as failure, and the returned result keeps all its default values.
        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            System.err.println("Failed: initial fit for logistic model.");
            return finalResult;
        }

        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;

        if (numBootstrapReplications <= 0) {
            System.out.println("Skipping bootstrap.");
            return finalResult;
        }

        // The bootstrap is parametric: responses are simulated from the fitted no-threshold model,
        // so the resulting t statistics show how large |t| can get from the search alone when k is
        // 0.
        ModelFitDetails h0Fit = estimateH0Logistic(y_int_orig);
        if (Double.isNaN(h0Fit.b_hat)) {
            System.err.println("Failed to estimate H0 model for bootstrap.");
            return finalResult;
        }

        final double final_b0_hat_H0 = h0Fit.b_hat;
        final double[] final_z0_hat_H0 = h0Fit.z_hat != null ? h0Fit.z_hat.clone() : new double[0];

        int successfulBootstraps = 0;
        // All replication seeds are drawn from this generator in loop order before any work runs.
        // For a given randSeed, each replication therefore gets the same seed whatever numThreads
        // is or however the threads are scheduled.
        final RandomDataGenerator masterRng = new RandomDataGenerator();
        masterRng.reSeed(randSeed);

        List<Double> bootstrap_t_stats;
        if (numThreads > 1) {
            bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());
            ExecutorService bootstrapExecutor = Executors.newFixedThreadPool(numThreads);
            List<Future<Double>> futures = new ArrayList<>();

            for (int b = 0; b < numBootstrapReplications; b++) {
                final long seed = masterRng.nextLong(Long.MIN_VALUE, Long.MAX_VALUE);
                Callable<Double> task = () -> performBootstrapReplication(seed, final_b0_hat_H0, final_z0_hat_H0);
                futures.add(bootstrapExecutor.submit(task));
            }

            bootstrapExecutor.shutdown();
            try {
                for (Future<Double> future : futures) {
                    Double t_boot = future.get();
                    // Replications whose search found no usable t statistic (NaN or infinite) are
                    // left out and do not count as successes.
                    if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                        bootstrap_t_stats.add(t_boot);
                        successfulBootstraps++;
                    }
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                if (!bootstrapExecutor.isTerminated()) {
                    bootstrapExecutor.shutdownNow();
                }
                // An interrupted or failed replication stops the bootstrap. The point estimates
                // are returned, and pValueK stays NaN.
                return finalResult;
            }
        } else {
            bootstrap_t_stats = new ArrayList<>();
            for (int b = 0; b < numBootstrapReplications; b++) {
                long seed = masterRng.nextLong(Long.MIN_VALUE, Long.MAX_VALUE);
                Double t_boot = performBootstrapReplication(seed, final_b0_hat_H0, final_z0_hat_H0);
                if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                    bootstrap_t_stats.add(t_boot);
                    successfulBootstraps++;
                }
            }
        }

        // With 199 replications, fewer than 159.2 successes, that is 159 or fewer, triggers the
        // warning.
        if (numBootstrapReplications > 0 && successfulBootstraps < numBootstrapReplications * 0.8) {
            System.err.println("Warning: High bootstrap failure rate (" + successfulBootstraps + "/" + numBootstrapReplications + ")");
        }

        if (!Double.isNaN(finalResult.k_tStat) && !bootstrap_t_stats.isEmpty()) {
            long countExceeding = bootstrap_t_stats.stream().filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat)).count();
            // The +1 in the numerator and denominator counts the observed statistic as one of the
            // draws, so the p-value is never 0. With 999 valid draws of which 49 reach |t_obs|, p
            // = 50 / 1000 = 0.05.
            finalResult.pValueK = (double)(countExceeding + 1) / (bootstrap_t_stats.size() + 1);
        } else {
            finalResult.pValueK = Double.NaN;
        }

        return finalResult;
    }

    /**
     * 逻辑回归文件中包含的辅助函数，用于执行单个 bootstrap 迭代。
     */
    private Double performBootstrapReplication(long seed, double b0_hat_H0, double[] z0_hat_H0) {
        // A fresh generator per replication, seeded from the master sequence, keeps replications
        // independent of each other and of thread order.
        RandomDataGenerator localRandomGen = new RandomDataGenerator();
        localRandomGen.reSeed(seed);

        int[] y_boot = new int[N];
        for (int i = 0; i < N; i++) {
            double linearPredictorH0 = b0_hat_H0;
            if (p > 0 && z0_hat_H0.length > 0 && Z_orig != null && Z_orig[i] != null) {
                for (int j = 0; j < p; j++) {
                    linearPredictorH0 += Z_orig[i][j] * z0_hat_H0[j];
                }
            }
            double prob_y1 = 1.0 / (1.0 + Math.exp(-linearPredictorH0));
            // Drawing a uniform value below the null probability gives y = 1 with exactly that
            // probability.
            y_boot[i] = (localRandomGen.nextUniform(0.0, 1.0) < prob_y1) ? 1 : 0;
        }

        // The simulated data go through the full c and d search, with the bootstrap size rule, so
        // the null distribution includes the effect of choosing the best split.
        ModelFitDetails bootFit = estimateParametersInternalLogistic(y_boot, true, 1);
        return bootFit.k_tStat;
    }


    /**
     * 一种快速的激进方法，通过在获得 b_hat、k_hat 和 c_hat 后跳过 bootstrap 程序来计算 p 值。
     */
    public ThresholdModelResult screenDataFastNoBootstrap() {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(y_int_orig, false, 1);

        ThresholdModelResult finalResult = new ThresholdModelResult();

        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)) {
            // A failed search is reported as p = 1, so screening treats it as no evidence rather
            // than as NaN.
            finalResult.pValueK = 1.0;
            return finalResult;
        }

        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = initialFit.z_hat != null ? initialFit.z_hat.clone() : null;
        finalResult.c_hat = initialFit.c_hat;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;

        if(!Double.isNaN(finalResult.k_tStat) && finalResult.k_stdErr > 1e-12) {
            // The squared t statistic is compared with a chi-square distribution with 1 degree of
            // freedom. For t = 1.96, W is about 3.84 and p is about 0.05. This reference
            // distribution does not allow for c and d having been chosen by the search.
            double waldStat = Math.pow(finalResult.k_tStat, 2);
            finalResult.pValueK = Probability.chiSquareComplemented(1, waldStat);
        } else {
            finalResult.pValueK = 1.0;
        }
        return finalResult;
    }

    public static void main(String[] args) {
        int N_samples = 2000;
        int m_dim = 50;
        int p_dim = 2;

        RandomDataGenerator rng = new RandomDataGenerator();
        rng.reSeed(12347);

        double[] y_data_double = new double[N_samples];
        double[][] X_data = new double[N_samples][m_dim];
        double[][] Z_data = p_dim > 0 ? new double[N_samples][p_dim] : null;

        double b_true = -0.5;
        double k_true = 0.5;
        double c_true = 0.3;
        // With m_dim = 50 the true d is 25, so an observation is in regime 1 when at least 25 of
        // its 50 standard normal X values are at or above 0.3.
        int d_true = Math.max(1, m_dim / 2);
        double[] z_true = p_dim > 0 ? new double[]{1.0, -0.5} : null;

        System.out.println("--- Generating Logistic Test Data ---");
        System.out.println("N=" + N_samples + ", m=" + m_dim + ", p=" + p_dim);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", c=" + c_true + ", d=" + d_true +
                (p_dim > 0 && z_true != null ? ", z=" + Arrays.toString(z_true) : ""));

        for (int i = 0; i < N_samples; i++) {
            for (int j = 0; j < m_dim; j++) X_data[i][j] = rng.nextGaussian(0.0, 1.0);
            if (p_dim > 0 && Z_data != null) for (int j = 0; j < p_dim; j++) Z_data[i][j] = rng.nextUniform(-1.0, 1.0);

            int count_X_ge_c = 0;
            for (double x_val : X_data[i]) if (x_val >= c_true) count_X_ge_c++;
            int I_val = (count_X_ge_c >= d_true) ? 1 : 0;

            // The simulated linear predictor is b + k * indicator + Z * z, the same form the
            // estimator fits.
            double W_i = b_true + k_true * I_val;
            if (p_dim > 0 && Z_data != null && Z_data[i] != null && z_true != null) {
                for (int j = 0; j < p_dim; j++) W_i += Z_data[i][j] * z_true[j];
            }
            double prob_y1 = 1.0 / (1.0 + Math.exp(-W_i));
            y_data_double[i] = (rng.nextUniform(0.0, 1.0) < prob_y1) ? 1.0 : 0.0;
        }

        System.out.println(Summary.mean(y_data_double));

        Logistic2ThresholdEstimator2 estimator = new Logistic2ThresholdEstimator2(y_data_double, X_data, Z_data);
        estimator.setTauMinProportion(0.05);
        estimator.setNumQuantilesForC(30);
        estimator.setNumBootstrapReplications(999);

        System.out.println("\n--- Starting Logistic Threshold Estimation (Optimized EJML Version) ---");
        System.out.println("Settings: tau=" + estimator.tauMinProportion + ", numCQuantiles=" + estimator.numQuantilesForC + ", numBootstrap=" + estimator.numBootstrapReplications);
        long startTime = System.currentTimeMillis();

        // The screening result is discarded, and the elapsed time measured below covers both the
        // screening run and the bootstrap run.
        estimator.screenDataFastNoBootstrap();
        // Seed 1000 and 10 threads for 999 replications. The inner search stays single-threaded
        // inside each replication.
        ThresholdModelResult result = estimator.estimateParametersAndTestLogistic(1000, 10);

        long endTime = System.currentTimeMillis();
        System.out.println("Logistic Estimation finished in " + (endTime - startTime) + " ms.");

        System.out.println("\n--- Logistic Estimation Results ---");
        System.out.println(result);

        System.out.println("True params for comparison: b=" + String.format("%.4f", b_true) +
                ", k=" + String.format("%.4f", k_true) +
                ", c=" + String.format("%.4f", c_true) +
                ", d=" + d_true +
                (p_dim > 0 && z_true != null ? ", z=" + Arrays.stream(z_true).mapToObj(val -> String.format("%.4f",val)).collect(Collectors.joining(", ", "[", "]")) : "")
        );
    }
}
