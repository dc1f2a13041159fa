/*
 * Fits a logistic regression whose log-odds jump by k once an integer covariate reaches a
 * threshold d, and then tests whether that jump is real. The public entry point runs a grid search
 * over d: each candidate builds a 0/1 indicator column, fits intercept, indicator and the Z
 * covariates by Newton-Raphson, and keeps the candidate with the largest log-likelihood. A Wald
 * chi-square p-value for k then screens the result. Only when that p-value is below the screening
 * level does a parametric bootstrap simulate responses from a no-threshold model and rerun the
 * whole search on each replicate. The input arrays are copied once and then only read, while the
 * two settings are plain fields that must be set before estimation is called.
 */
package edu.ixlaza.pmglab.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.random.RandomDataGenerator;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Holds private copies of y, the threshold variable and the covariates, so the estimation method
 * can be called again on the same instance; only the two setters change state between calls.
 */
public class Logistic1ThresholdEstimator2 {

    // ===================================================================================================================
    // 区域 1: 内部静态类 (数据结构定义)
    // ===================================================================================================================

    /**
     * 存储模型估计的最终结果、推断的统计量以及拟合优度指标。
     */
    public static class ThresholdModelResult {
        /**
         * Log-odds intercept for observations with X below d_hat; k_hat is added on top for X at
         * or above d_hat.
         */
        public double b_hat = Double.NaN;         // 估计的基线 logistic 回归截距参数 (log-odds scale)
        /**
         * Coefficient of the indicator X >= d_hat in the best fit; NaN when no candidate threshold
         * produced a converged fit.
         */
        public double k_hat = Double.NaN;         // 估计的阈值指示变量系数 (对数比值比的变化量)
        /**
         * Same column order as the Z rows passed to the constructor; an empty array when there are
         * no covariates, and null when no threshold fit converged.
         */
        public double[] z_hat;                    // 估计的协变量系数向量
        /**
         * Stays -1 when every candidate was skipped by the balance rule or failed to converge.
         */
        public int d_hat = -1;                    // 估计的阈值 (整数)
        /**
         * Negative infinity marks that no candidate fit converged; the search compares candidates
         * by this value.
         */
        public double logLikelihood = Double.NEGATIVE_INFINITY; // 在最佳拟合下的对数似然值

        /**
         * NaN when X'WX at the chosen threshold could not be inverted or gave a negative variance.
         */
        public double k_stdErr = Double.NaN;      // 参数 k_hat 的标准误 (来自原始数据拟合)
        /**
         * Left NaN when the standard error is NaN or not above 1e-9, so a later division cannot
         * blow up.
         */
        public double k_tStat = Double.NaN;       // k_hat 的 Wald 统计量 (k_hat / k_stdErr, 来自原始数据拟合)

        // pValueK 将是两阶段检验后的结果 (自助法 p 值，如果执行了的话)
        public double pValueK = Double.NaN;
        // pValueK_NormalFit 将提供自助法 t 统计量分布的正态拟合 p 值 (如果执行了的话)
        public double pValueK_NormalFit = Double.NaN;


        /**
         * Doubles print with four decimals; the normal-fit p-value uses scientific notation
         * because it can be far smaller than the bootstrap p-value, whose floor is one over the
         * number of replicates plus one.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ThresholdModelResult{\n");
            sb.append("b_hat=").append(String.format("%.4f", b_hat)).append(", \n");
            sb.append("k_hat=").append(String.format("%.4f", k_hat)).append(", \n");

            sb.append("z_hat=[");
            // Null and empty coefficient arrays both print as N/A, so a model without covariates
            // shows z_hat=[N/A].
            String z_hat_str = "N/A";
            if (z_hat != null && z_hat.length > 0) {
                z_hat_str = java.util.Arrays.stream(z_hat)
                        .mapToObj(val -> String.format("%.4f", val))
                        .collect(Collectors.joining(", "));
            }
            sb.append(z_hat_str);
            sb.append("], \n");

            sb.append("d_hat=").append(d_hat).append(", \n");
            sb.append("logLikelihood=").append(String.format("%.4f", logLikelihood)).append(", \n");
            sb.append("k_stdErr=").append(String.format("%.4f", k_stdErr)).append(", \n");
            sb.append("k_tStat=").append(String.format("%.4f", k_tStat)).append(", \n");
            sb.append("pValueK (Bootstrap)=").append(Double.isNaN(pValueK) ? "NaN" : String.format("%.4f", pValueK)).append("\n");
            sb.append(", \npValueK (Normal Fit)=").append(Double.isNaN(pValueK_NormalFit) ? "NaN" : String.format("%.6e", pValueK_NormalFit));
            sb.append("\n}");
            return sb.toString();
        }
    }

    /**
     * 内部使用的类，用于存储单次拟合细节，以便 bootstrap 过程可以收集原始 k_tStat。
     */
    private static class ModelFitDetails {
        /**
         * Per-threshold record inside the search; the bootstrap tasks read only k_tStat from it,
         * and the search keeps the record with the larger logLikelihood.
         */
        public double b_hat = Double.NaN;
        public double k_hat = Double.NaN;
        public double[] z_hat;
        public int d_hat = -1;
        public double logLikelihood = Double.NEGATIVE_INFINITY;
        public double k_stdErr = Double.NaN;
        public double k_tStat = Double.NaN;
    }

    /**
     * Coefficients are ordered intercept first, then the design columns in order; stdErrors has
     * the same length.
     */
    private static class LogisticRegressionResult {
        double[] coefficients;
        double[] stdErrors;
        double logLikelihood;
        boolean converged;

        /**
         * Defaults make a result that never reached convergence read as a failure: callers test
         * converged and compare logLikelihood.
         */
        LogisticRegressionResult() {
            logLikelihood = Double.NEGATIVE_INFINITY;
            converged = false;
        }
    }

    // ===================================================================================================================
    // 区域 2: 类成员变量和构造函数
    // ===================================================================================================================

    // 原始数据
    private final int[] y_int_orig;
    /**
     * Integer threshold variable; each candidate d turns it into the indicator X >= d.
     */
    private final int[] X_scalar_orig;
    /**
     * Rows may be null only when p is 0; when p > 0 the constructor replaces null rows with zero
     * rows, and later copies read p entries from every row.
     */
    private final double[][] Z_orig;

    // 其他参数
    private final int N;
    /**
     * Number of covariate columns, taken from the first Z row; 0 when Z is null or its first row
     * is null.
     */
    private final int p;
    /**
     * The search, including each bootstrap replicate, skips thresholds that leave fewer than N * tauMinProportion
     * observations on either side. For example, N=2000 with 0.10 requires at least 200 on each
     * side.
     */
    private double tauMinProportion = 0.10;
    /**
     * With the (count + 1) / (B + 1) formula, 199 replicates give a smallest bootstrap p-value of
     * 1/200 = 0.005.
     */
    private int numBootstrapReplications = 199;
    /**
     * A fit that has not met the step tolerance within this many Newton steps is reported as not
     * converged and discarded by every caller.
     */
    private final int MAX_ITER_LOGISTIC = 25; // Logistic 回归 MLE 的最大迭代次数
    /**
     * Compared with the Frobenius norm of the Newton step, not with the change in log-likelihood.
     */
    private final double CONVERGENCE_TOL_LOGISTIC = 1e-6; // Logistic 回归收敛容忍度

    /**
     * Inputs are cloned, so later changes by the caller do not reach the estimator; y is expected
     * to hold 0 or 1, and X must have the same length.
     */
    public Logistic1ThresholdEstimator2(int[] y, int[] X_scalar_param, double[][] Z_param) {
        this.y_int_orig = y.clone();
        this.N = y.length;

        if (X_scalar_param.length != N) throw new IllegalArgumentException("X_scalar length mismatch with Y");
        this.X_scalar_orig = X_scalar_param.clone();

        // A null Z means an intercept-plus-threshold model with no covariates.
        if (Z_param != null) {
            if (Z_param.length != N) throw new IllegalArgumentException("Z length mismatch with Y");
            this.Z_orig = new double[Z_param.length][];
            // Width is read from the first row only; with N = 0 the width is 0.
            this.p = (N > 0 && Z_param[0] != null) ? Z_param[0].length : 0;
            for (int i = 0; i < Z_param.length; i++) {
                if (Z_param[i] != null) {
                    this.Z_orig[i] = Z_param[i].clone();
                } else if (this.p > 0) {
                    // Zero rows keep every row at width p so copies into the design matrix never
                    // see null.
                    this.Z_orig[i] = new double[this.p];
                }
            }
        } else {
            this.Z_orig = null;
            this.p = 0;
        }
    }

    /**
     * No range check; a value of 0 lets every grid point be fitted, including those where the
     * indicator is constant and the fit becomes singular.
     */
    public void setTauMinProportion(double tau) {
        this.tauMinProportion = tau;
    }

    /**
     * Zero or a negative value skips stage 2, and the nominal Wald p-value is reported.
     */
    public void setNumBootstrapReplications(int num) {
        this.numBootstrapReplications = num;
    }

    // ===================================================================================================================
    // 区域 3: 核心算法和辅助方法 (XtWX 计算已优化)
    // ===================================================================================================================

    private List<Integer> createDGrid(int[] x_values) {
        // Lists every integer from min(X) to max(X) + 1, whether or not it occurs in the data; for
        // X values {3, 7} the grid is 3..8, six candidates, where d = 3 puts all rows in the upper
        // regime and d = 8 puts none there, so the balance rule drops both ends.
        if (x_values == null || x_values.length == 0) return Collections.emptyList();
        Set<Integer> uniqueXSet = new TreeSet<>();
        for (int val : x_values) uniqueXSet.add(val);
        if (uniqueXSet.isEmpty()) return Collections.singletonList(0);
        List<Integer> d_grid = new ArrayList<>();
        int minX = ((TreeSet<Integer>) uniqueXSet).first();
        int maxX = ((TreeSet<Integer>) uniqueXSet).last();
        // Grid size is max - min + 2, so the number of fits grows with the range of X, not with
        // the number of distinct values.
        for (int d = minX; d <= maxX + 1; d++) {
            d_grid.add(d);
        }
        return d_grid;
    }

    /**
     * 计算 X^T W X 矩阵的优化版本。
     * 利用矩阵乘积的对称性，只计算上三角或下三角部分。
     *
     * @param X_full 完整的设计矩阵 (N x numCoeffs)
     * @param weights 每个观测的权重 (长度为 N)
     * @return X^T W X 对称矩阵 (numCoeffs x numCoeffs)
     */
    private SimpleMatrix computeXtWX_Optimized(SimpleMatrix X_full, double[] weights) {
        // Computes the weighted cross-product sum over k of w_k * x_ki * x_kj straight from the
        // backing array, for j >= i only, and mirrors it, about halving the work of an explicit X'
        // * diag(w) * X.
        int nObs = X_full.numRows();
        int numCoeffs = X_full.numCols();

        // 创建结果矩阵
        double[][] XtWX_data = new double[numCoeffs][numCoeffs];

        // 获取底层数据以提高访问速度
        double[] xData = X_full.getDDRM().getData(); // 获取矩阵的内部数据数组 (行主序)

        // Index k * numCoeffs + i relies on the dense row-major storage of SimpleMatrix and on
        // X_full having exactly numCoeffs columns.
        for (int i = 0; i < numCoeffs; i++) {
            for (int j = i; j < numCoeffs; j++) { // 利用对称性，只计算一半
                double sum = 0.0;
                for (int k = 0; k < nObs; k++) { // nObs 是样本量
                    // XtWX_data[i][j] = sum_k (X[k][i] * X[k][j] * weights[k])
                    // X[k][i] 在 xData 中的索引是 k * numCoeffs + i (假设行主序)
                    sum += xData[k * numCoeffs + i] * xData[k * numCoeffs + j] * weights[k];
                }
                // The matrix is symmetric, so each off-diagonal sum is written to both cells.
                XtWX_data[i][j] = sum;
                if (i != j) {
                    XtWX_data[j][i] = sum; // 应用对称性填充另一半
                }
            }
        }
        return new SimpleMatrix(XtWX_data);
    }


    /**
     * 执行 Logistic 回归拟合 (例如，通过迭代重加权最小二乘法 IRLS)。
     * XtWX 的计算已优化。
     */
    private LogisticRegressionResult performLogisticRegression(double[][] designMatrixWithInterceptAndD, int[] yResponse, double[] initialBetaArray) {
        // Newton-Raphson for the logit MLE: the design gets a leading column of ones, beta starts
        // from the given start or zeros, each step solves with X'WX, and convergence means a step
        // smaller than the tolerance; log-likelihood and standard errors are filled only for
        // converged fits.
        int nObs = yResponse.length;
        // Column count comes from the first row; a later null row leaves its predictor cells at
        // zero.
        int numPredictors = (designMatrixWithInterceptAndD != null && nObs > 0 && designMatrixWithInterceptAndD[0] != null) ? designMatrixWithInterceptAndD[0].length : 0;
        int numCoeffs = 1 + numPredictors;

        LogisticRegressionResult result = new LogisticRegressionResult();
        result.stdErrors = new double[numCoeffs];

        SimpleMatrix X_full = new SimpleMatrix(nObs, numCoeffs);
        for (int i = 0; i < nObs; i++) {
            X_full.set(i, 0, 1.0);
            if (numPredictors > 0 && designMatrixWithInterceptAndD[i] != null) {
                for (int j = 0; j < numPredictors; j++) {
                    X_full.set(i, j + 1, designMatrixWithInterceptAndD[i][j]);
                }
            }
        }

        SimpleMatrix beta;
        // A warm start is used only when its length matches intercept plus predictors; otherwise
        // beta starts at all zeros.
        if (initialBetaArray != null && initialBetaArray.length == numCoeffs) {
            beta = new SimpleMatrix(numCoeffs, 1, true, initialBetaArray);
        } else {
            beta = new SimpleMatrix(numCoeffs, 1);
        }

        double[] probabilities = new double[nObs];
        double[] diagonalWeights = new double[nObs]; // 用于存储 W 矩阵的对角元素

        double[] yResponseDouble = new double[nObs];
        for (int i = 0; i < nObs; i++) {
            yResponseDouble[i] = (double) yResponse[i];
        }
        SimpleMatrix yVec = new SimpleMatrix(nObs, 1, true, yResponseDouble);

        for (int iter = 0; iter < MAX_ITER_LOGISTIC; iter++) {
            SimpleMatrix linearPredictor = X_full.mult(beta);

            for (int i = 0; i < nObs; i++) {
                double lp = linearPredictor.get(i, 0);
                // Clamping at |lp| > 35, where the sigmoid already lies within about 1e-15 of its
                // bound, keeps probabilities strictly inside (0, 1) so the logs stay finite; lp =
                // 40 gives p = 1 - 1e-15 and log(1 - p) of about -34.5.
                if (lp > 35.0) probabilities[i] = 1.0 - 1e-15;
                else if (lp < -35.0) probabilities[i] = 1e-15;
                else probabilities[i] = 1.0 / (1.0 + Math.exp(-lp));
            }

            SimpleMatrix pVec = new SimpleMatrix(nObs, 1, true, probabilities);
            // The score vector is X'(y - p), the gradient of the Bernoulli log-likelihood.
            SimpleMatrix residuals = yVec.minus(pVec);
            SimpleMatrix gradient = X_full.transpose().mult(residuals);

            for (int i = 0; i < nObs; i++) {
                double pi = probabilities[i];
                // At the clamp, p(1 - p) is about 1e-15; the 1e-10 floor keeps X'WX from
                // collapsing when fitted probabilities saturate, for example under complete
                // separation.
                diagonalWeights[i] = Math.max(pi * (1.0 - pi), 1e-10); // 确保权重不为零
            }

            // 使用优化的方法计算 XtWX，然后取反得到 Hessian
            SimpleMatrix hessian = computeXtWX_Optimized(X_full, diagonalWeights).scale(-1.0);

            // The Hessian is -X'WX; a singular one returns at once with converged false, the
            // current beta and NaN errors, which callers treat as a failed candidate.
            SimpleMatrix hessianInv;
            try {
                hessianInv = hessian.invert();
            } catch (SingularMatrixException e) {
                result.converged = false;
                result.coefficients = beta.getDDRM().getData();
                Arrays.fill(result.stdErrors, Double.NaN);
                result.logLikelihood = Double.NEGATIVE_INFINITY;
                return result;
            }

            // The step is -H^{-1} g = (X'WX)^{-1} X'(y - p), the usual IRLS update.
            SimpleMatrix deltaBeta = hessianInv.mult(gradient).scale(-1.0);
            beta = beta.plus(deltaBeta);

            // Convergence is tested after the step has been added, so the returned beta includes
            // the last small step.
            if (deltaBeta.normF() < CONVERGENCE_TOL_LOGISTIC) {
                result.converged = true;
                break;
            }
        }

        result.coefficients = beta.getDDRM().getData();

        if (result.converged) {
            // Probabilities are recomputed at the final beta, because those left from the loop
            // were computed before the last step.
            double ll = 0.0;
            SimpleMatrix finalLP = X_full.mult(beta);
            for (int i = 0; i < nObs; i++) {
                double lp = finalLP.get(i,0);
                double prob;
                if (lp > 35.0) prob = 1.0 - 1e-15;
                else if (lp < -35.0) prob = 1e-15;
                else prob = 1.0 / (1.0 + Math.exp(-lp));
                probabilities[i] = prob;
                // Any y other than 1 counts as 0 in the log-likelihood.
                if (yResponse[i] == 1) ll += Math.log(prob);
                else ll += Math.log(1.0 - prob);
            }
            result.logLikelihood = ll;

            // Weights are refreshed at the final beta, and the inverse of X'WX there is the
            // asymptotic covariance whose diagonal gives the squared standard errors.
            try {
                for (int i=0; i<nObs; ++i) {
                    double pi = probabilities[i];
                    double weight = pi * (1.0 - pi);
                    diagonalWeights[i] = Math.max(weight, 1e-10);
                }
                // 使用优化的方法计算 XtWX 以得到标准误
                SimpleMatrix XtWX = computeXtWX_Optimized(X_full, diagonalWeights);
                SimpleMatrix covMatrix = XtWX.invert();
                for (int i = 0; i < numCoeffs; i++) {
                    double var = covMatrix.get(i,i);
                    // Rounding can give a slightly negative variance on ill-conditioned designs;
                    // that coefficient's error becomes NaN instead of throwing.
                    result.stdErrors[i] = (var >= 0) ? Math.sqrt(var) : Double.NaN;
                }
            } catch (SingularMatrixException e) {
                Arrays.fill(result.stdErrors, Double.NaN);
            }
        } else {
            result.logLikelihood = Double.NEGATIVE_INFINITY;
            Arrays.fill(result.stdErrors, Double.NaN);
        }
        return result;
    }

    /**
     * Profiles the likelihood over thresholds: for each grid d it sets column 0 to 1[X >= d], fits
     * logit(y) on (1, D, Z), and keeps the fit with the largest log-likelihood. Both branches walk
     * the grid in order and replace the best only on a strictly larger value, so ties go to the
     * smallest d. With no usable candidate it returns the default record (d_hat -1, log-likelihood
     * negative infinity).
     */
    private ModelFitDetails estimateParametersInternalLogistic(int[] currentY, boolean isBootstrapRun) {
        List<Integer> d_grid = createDGrid(this.X_scalar_orig);
        ModelFitDetails overallBestFit = new ModelFitDetails();
        // Column 0 holds the threshold indicator and columns 1..p hold Z, so coefficient 1 of each
        // fit is k and coefficients 2..p+1 are z.
        int numRegressorsExcludingIntercept = 1 + p;

        if (d_grid.isEmpty()) {
            return overallBestFit;
        }

        // Z is copied in once; only column 0 is rewritten for each candidate.
        double[][] designMatrixForLogit = new double[this.N][numRegressorsExcludingIntercept];
        if (this.p > 0 && this.Z_orig != null) {
            for (int i = 0; i < this.N; i++) {
                if (this.Z_orig[i] != null) {
                    System.arraycopy(this.Z_orig[i], 0, designMatrixForLogit[i], 1, this.p);
                }
            }
        }

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int innerThreads;

        // Bootstrap replicates already run on an outer pool, so their inner search stays
        // sequential rather than starting nested thread pools.
        if (isBootstrapRun) {
            innerThreads = 1;
        } else {
            // One processor is left free, and the pool is capped at half the grid size; with 8
            // processors a 101-point grid gets 7 threads, while a 10-point grid gets 5.
            innerThreads = Math.max(1, availableProcessors - 1);
            if (d_grid.size() < innerThreads * 2) {
                innerThreads = Math.max(1, d_grid.size()/2);
            }
        }
        if (d_grid.size() < 5) {
            innerThreads = 1;
        }

        if (innerThreads > 1) {
            ExecutorService dExecutor = Executors.newFixedThreadPool(innerThreads);
            List<Future<ModelFitDetails>> dFutures = new ArrayList<>();

            for (int d_candidate_val_final : d_grid) {
                final int d_candidate = d_candidate_val_final;
                Callable<ModelFitDetails> dTask = () -> {
                    // Each task gets its own copy of the design matrix because every candidate
                    // writes a different indicator column; sharing one array across threads would
                    // mix candidates.
                    double[][] localDesignMatrix = new double[N][];
                    for(int i=0; i<N; ++i) {
                        localDesignMatrix[i] = designMatrixForLogit[i].clone();
                    }

                    ModelFitDetails fitForThisD = new ModelFitDetails();
                    fitForThisD.d_hat = d_candidate;
                    int countRegime11 = 0;

                    for (int i = 0; i < N; i++) {
                        int D_val = (X_scalar_orig[i] >= d_candidate) ? 1 : 0;
                        localDesignMatrix[i][0] = D_val;
                        if (D_val == 1) countRegime11++;
                    }
                    int countRegime01 = N - countRegime11;

                    // Bootstrap runs apply the same tau proportion, so the replicate search
                    // matches the original one.
                    if (countRegime01 < N * tauMinProportion || countRegime11 < N * tauMinProportion) return fitForThisD;

                    // Parallel tasks start from zeros, because the order in which tasks finish is
                    // not known and no previous fit can be reused.
                    LogisticRegressionResult fit = performLogisticRegression(localDesignMatrix, currentY, null);

                    if (fit != null && fit.converged) {
                        fitForThisD.logLikelihood = fit.logLikelihood;
                        fitForThisD.b_hat = fit.coefficients[0];
                        fitForThisD.k_hat = fit.coefficients[1];
                        if (p > 0) {
                            fitForThisD.z_hat = new double[p];
                            System.arraycopy(fit.coefficients, 2, fitForThisD.z_hat, 0, p);
                        } else {
                            fitForThisD.z_hat = new double[0];
                        }
                        // The t statistic is set only for a usable standard error; otherwise
                        // k_tStat stays NaN.
                        if (fit.stdErrors != null && fit.stdErrors.length > 1) {
                            fitForThisD.k_stdErr = fit.stdErrors[1];
                            if (!Double.isNaN(fitForThisD.k_stdErr) && fitForThisD.k_stdErr > 1e-9) {
                                fitForThisD.k_tStat = fitForThisD.k_hat / fitForThisD.k_stdErr;
                            }
                        }
                    }
                    return fitForThisD;
                };
                dFutures.add(dExecutor.submit(dTask));
            }
            // Shutdown lets the submitted tasks finish; get then blocks on each future in grid
            // order.
            dExecutor.shutdown();
            try {
                for (Future<ModelFitDetails> future : dFutures) {
                    ModelFitDetails fitFromTask = future.get();
                    if (fitFromTask != null && fitFromTask.logLikelihood > overallBestFit.logLikelihood) {
                        overallBestFit = fitFromTask;
                    }
                }
            } catch (Exception e) {
                System.err.println("Error during parallel d_grid search: " + e.getMessage()); e.printStackTrace();
            }
        } else {
            // Warm start: adjacent thresholds change the indicator for few rows, so the previous
            // converged coefficients usually start close to the next optimum.
            double[] lastBeta = null;
            for (int d_candidate : d_grid) {
                int countRegime1 = 0;
                for (int i = 0; i < N; i++) {
                    int D_val = (this.X_scalar_orig[i] >= d_candidate) ? 1 : 0;
                    designMatrixForLogit[i][0] = D_val;
                    if (D_val == 1) countRegime1++;
                }
                int countRegime0 = N - countRegime1;

                // Bootstrap runs apply the same tau proportion as the fit on the original data.
                boolean sufficientSamples = (countRegime0 >= N * this.tauMinProportion && countRegime1 >= N * this.tauMinProportion);
                // A skipped candidate leaves lastBeta as is, so the next fitted candidate still
                // starts from the last converged fit.
                if (!sufficientSamples) continue;

                LogisticRegressionResult fit = performLogisticRegression(designMatrixForLogit, currentY, lastBeta);
                if (fit != null && fit.converged) {
                    lastBeta = fit.coefficients;
                    // Fields are copied out because designMatrixForLogit is reused for the next
                    // candidate, while the fit's coefficient array is not.
                    if (fit.logLikelihood > overallBestFit.logLikelihood) {
                        overallBestFit.logLikelihood = fit.logLikelihood;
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
                    // A failed fit clears the warm start so its non-converged coefficients are not
                    // used as the next starting point.
                    lastBeta = null;
                }
            }
        }
        return overallBestFit;
    }

    /**
     * Stage 1 fits the original data and computes a Wald p-value for k. Stage 2 runs only when
     * that p-value is below screeningAlpha and replicates are enabled: it simulates responses from
     * the no-threshold fit and reruns the full threshold search on each. pValueK therefore holds
     * the bootstrap p-value when stage 2 ran, and the nominal p-value otherwise. Every replicate's
     * seed comes from randSeed, so results repeat for a given seed whatever the thread scheduling.
     */
    public ThresholdModelResult estimateParametersAndTestTwoStage(double screeningAlpha, int randSeed) {
        ModelFitDetails initialFit = estimateParametersInternalLogistic(this.y_int_orig, false);
        ThresholdModelResult finalResult = new ThresholdModelResult();

        // The stage-1 estimates are still copied out so a caller can see how far the search got.
        if (initialFit.logLikelihood == Double.NEGATIVE_INFINITY || Double.isNaN(initialFit.k_hat)){
            System.err.println("Stage 1: Initial fit failed. Skipping Bootstrap.");
            finalResult.logLikelihood = initialFit.logLikelihood;
            finalResult.pValueK = Double.NaN;
            finalResult.b_hat = initialFit.b_hat;
            finalResult.k_hat = initialFit.k_hat;
            finalResult.z_hat = (initialFit.z_hat != null) ? initialFit.z_hat.clone() : null;
            finalResult.d_hat = initialFit.d_hat;
            finalResult.k_stdErr = initialFit.k_stdErr;
            finalResult.k_tStat = initialFit.k_tStat;
            return finalResult;
        }

        finalResult.b_hat = initialFit.b_hat;
        finalResult.k_hat = initialFit.k_hat;
        finalResult.z_hat = (initialFit.z_hat != null) ? initialFit.z_hat.clone() : null;
        finalResult.d_hat = initialFit.d_hat;
        finalResult.logLikelihood = initialFit.logLikelihood;
        finalResult.k_stdErr = initialFit.k_stdErr;
        finalResult.k_tStat = initialFit.k_tStat;

        // A default of 1.0 means stage 2 is never started when the Wald statistic cannot be
        // computed, for any screening level up to 1.
        double nominalPValue = 1.0;
        if (!Double.isNaN(finalResult.k_tStat) && !Double.isNaN(finalResult.k_stdErr) && finalResult.k_stdErr > 1e-12) {
            // The squared t statistic is compared with a chi-square with one degree of freedom,
            // which matches a two-sided normal test; t = 2 gives 4 and a p-value of about 0.0455.
            double waldStat = Math.pow(finalResult.k_tStat, 2);
            ChiSquaredDistribution chi2Dist = new ChiSquaredDistribution(1.0);
            nominalPValue = 1.0 - chi2Dist.cumulativeProbability(waldStat);
             System.out.println("  Stage 1: Nominal (screening) Wald p-value: " + String.format("%.4e", nominalPValue));
        } else {
            System.out.println("  Stage 1: Could not calculate nominal Wald p-value (k_tStat or k_stdErr is NaN/problematic).");
        }

        finalResult.pValueK = nominalPValue;

        if (nominalPValue < screeningAlpha && this.numBootstrapReplications > 0) {
            System.out.println("  Stage 1 p-value < " + screeningAlpha + ". Proceeding to Bootstrap confirmation (" + this.numBootstrapReplications + " reps).");
            // The null model drops both the threshold and k, fitting y on intercept and Z only;
            // bootstrap data drawn from it carry no threshold effect.
            ModelFitDetails h0Fit = estimateH0Logistic(this.y_int_orig);
            if (Double.isNaN(h0Fit.b_hat)) {
                System.err.println("Stage 2: H0 fit failed for Bootstrap. Bootstrap p-value will be NaN.");
                return finalResult;
            }

            double final_b0_hat_H0 = h0Fit.b_hat;
            // An empty array when there are no covariates, so the simulation loop adds nothing to
            // the intercept.
            final double[] final_z0_hat_H0 = (h0Fit.z_hat != null) ? h0Fit.z_hat.clone() : new double[0];
            List<Double> bootstrap_t_stats = Collections.synchronizedList(new ArrayList<>());

            int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            ExecutorService bootstrapExecutor = Executors.newFixedThreadPool(numThreads);
            List<Future<Double>> futures = new ArrayList<>();
            RandomDataGenerator outerRandomGen = new RandomDataGenerator();
            outerRandomGen.reSeed(randSeed);
            // Seeds are drawn in order on the calling thread, so replicate b always gets the same
            // seed whichever worker runs it.
            long[] seeds = new long[this.numBootstrapReplications];
            for(int b=0; b < this.numBootstrapReplications; ++b) seeds[b] = outerRandomGen.nextLong(Long.MIN_VALUE, Long.MAX_VALUE);

            for (int b = 0; b < this.numBootstrapReplications; b++) {
                final int finalB = b;
                Callable<Double> task = () -> {
                    RandomDataGenerator local_random_gen = new RandomDataGenerator();
                    local_random_gen.reSeed(seeds[finalB]);
                    int[] y_boot = new int[N];
                    for (int i = 0; i < N; i++) {
                        // Linear predictor of the null model for row i; the threshold variable
                        // plays no part in generating y_boot.
                        double linearPredictorH0 = final_b0_hat_H0;
                        if (p > 0 && final_z0_hat_H0.length > 0 && Z_orig[i] != null) {
                            for (int j = 0; j < p; j++) {
                                linearPredictorH0 += Z_orig[i][j] * final_z0_hat_H0[j];
                            }
                        }
                        // No clamping is needed here: a very negative predictor makes exp overflow
                        // to infinity and the probability 0, which still yields a valid 0 draw.
                        double prob_y1 = 1.0 / (1.0 + Math.exp(-linearPredictorH0));
                        y_boot[i] = (local_random_gen.nextUniform(0, 1) < prob_y1) ? 1 : 0;
                    }

                    // The search over d is repeated on each replicate, so the bootstrap t
                    // distribution includes the effect of picking the best threshold, which a
                    // plain Wald reference would not.
                    ModelFitDetails bootFit = estimateParametersInternalLogistic(y_boot, true);
                    // NaN comes back when no threshold converged or the standard error was
                    // unusable; such replicates are dropped below.
                    return bootFit.k_tStat;
                };
                futures.add(bootstrapExecutor.submit(task));
            }
            bootstrapExecutor.shutdown();

            int successfulBootstraps = 0;
            try {
                for (Future<Double> future : futures) {
                    // Futures are read in submission order; NaN and infinite statistics are
                    // dropped and not counted as successes.
                    Double t_boot = future.get();
                    if (t_boot != null && !Double.isNaN(t_boot) && !Double.isInfinite(t_boot)) {
                        bootstrap_t_stats.add(t_boot);
                        successfulBootstraps++;
                    }
                }
            } catch (Exception e) {
                System.err.println("Stage 2: Error during Bootstrap execution: " + e.getMessage()); e.printStackTrace();
                finalResult.pValueK = Double.NaN;
                return finalResult;
            }

            // With 199 replicates fewer than 159.2 usable ones, so 159 or fewer, triggers the
            // warning; the p-value is still computed from those that remain.
            if (this.numBootstrapReplications > 0 && successfulBootstraps < this.numBootstrapReplications * 0.8) {
                System.err.println("Stage 2: Warning - High Bootstrap failure rate (" + successfulBootstraps + "/" + this.numBootstrapReplications + ").");
            }

            if (!Double.isNaN(finalResult.k_tStat) && !bootstrap_t_stats.isEmpty()) {
                // The test is two-sided via absolute values; a replicate counts when its |t| is at
                // least the observed |t|.
                long countExceeding = bootstrap_t_stats.stream()
                                .filter(t_b -> Math.abs(t_b) >= Math.abs(finalResult.k_tStat))
                                .count();
                // The +1 in both parts counts the observed statistic as one draw, so the p-value
                // is never 0; with 199 usable replicates and 3 exceedances it is 4/200 = 0.02.
                finalResult.pValueK = (double) (countExceeding + 1) / (bootstrap_t_stats.size() + 1.0);
                System.out.println("  Stage 2: Bootstrap p-value: " + String.format("%.4f", finalResult.pValueK));

                // A normal curve fitted to the bootstrap t values gives a smooth tail probability
                // that can go below the 1/(B + 1) floor of the counting p-value.
                DescriptiveStatistics stats = new DescriptiveStatistics();
                for (Double t_b : bootstrap_t_stats) {
                    stats.addValue(t_b);
                }
                double mean_t_boot = stats.getMean();
                double std_t_boot = stats.getStandardDeviation();

                if (std_t_boot > 1e-9) {
                    NormalDistribution normalDist = new NormalDistribution(mean_t_boot, std_t_boot);
                    // The observed t is moved to the same distance above the bootstrap mean and
                    // the upper tail is doubled; with mean 0, sd 1 and t = -2.5 this gives 2(1 -
                    // Phi(2.5)), about 0.0124.
                    double pValNormal = 2 * (1 - normalDist.cumulativeProbability(Math.abs(finalResult.k_tStat - mean_t_boot) + mean_t_boot) );
                    finalResult.pValueK_NormalFit = pValNormal;
                    System.out.println("  Stage 2: Bootstrap t_stats details: N_boot_samples=" + stats.getN() +
                                       ", Mean=" + String.format("%.4f", mean_t_boot) +
                                       ", StdDev=" + String.format("%.4f", std_t_boot));
                    System.out.println("  Stage 2: Bootstrap p-value (Normal Fit): " + String.format("%.6e", finalResult.pValueK_NormalFit));
                } else {
                    System.out.println("  Stage 2: StdDev of bootstrap t_stats too small for Normal fit.");
                }
            } else {
                // With no usable replicates the screening p-value is replaced by NaN, not left as
                // the nominal value.
                finalResult.pValueK = Double.NaN;
            }
        } else if (this.numBootstrapReplications > 0) {
            System.out.println("  Stage 1 p-value >= " + screeningAlpha + ". Skipping Bootstrap confirmation.");
        } else {
            System.out.println("  Bootstrap skipped as numBootstrapReplications is 0. pValue is nominal.");
        }
        return finalResult;
    }

    /**
     * Fits the null model, intercept plus Z without a threshold term. Z is passed without copying
     * because the regression only reads its design. With no covariates an N x 0 design makes an
     * intercept-only fit, whose intercept is the log-odds of the overall share of ones in y. A NaN
     * b_hat signals a failed fit to the caller.
     */
    private ModelFitDetails estimateH0Logistic(int[] yData) {
        ModelFitDetails h0FitDetails = new ModelFitDetails();
        double[][] designMatrixForH0;

        if (this.p > 0 && this.Z_orig != null) {
            designMatrixForH0 = this.Z_orig;
        } else {
            designMatrixForH0 = new double[this.N][0];
        }

        LogisticRegressionResult h0LogitRes = performLogisticRegression(designMatrixForH0, yData, null);

        if (h0LogitRes != null && h0LogitRes.converged) {
            h0FitDetails.b_hat = h0LogitRes.coefficients[0];
            // Coefficients after the intercept are the Z coefficients in column order.
            if (this.p > 0 && h0LogitRes.coefficients.length > 1) {
                h0FitDetails.z_hat = new double[this.p];
                System.arraycopy(h0LogitRes.coefficients, 1, h0FitDetails.z_hat, 0, this.p);
            } else {
                h0FitDetails.z_hat = new double[0];
            }
            h0FitDetails.logLikelihood = h0LogitRes.logLikelihood;
        } else {
            h0FitDetails.b_hat = Double.NaN;
        }
        return h0FitDetails;
    }

    /**
     * Simulation demo: draws data from a known threshold model, fits it with the two-stage test
     * and prints the estimates next to the true values.
     */
    public static void main(String[] args) {
        int N_samples = 2000;
        int p_dim = 4;
        int maxXValue = 100;

        RandomDataGenerator rng = new RandomDataGenerator();
        rng.reSeed(20025L);

        int[] y_data_int = new int[N_samples];
        int[] X_data_scalar = new int[N_samples];
        double[][] Z_data = (p_dim > 0) ? new double[N_samples][p_dim] : null;

        double b_true = -0.5;
        double k_true = 1.0;
        int d_true = 10;
        double[] z_true = null;
        if (p_dim > 0) {
            z_true = new double[]{1.0, -0.5, 1.0, 5.0};
        }

        System.out.println("--- Generating Simplified Logistic Test Data ---");
        System.out.println("N=" + N_samples + ", p=" + p_dim + ", X range up to " + maxXValue);
        System.out.println("True params: b=" + b_true + ", k=" + k_true + ", d_true=" + d_true + (p_dim > 0 && z_true != null ? ", z=" + java.util.Arrays.toString(z_true) : ""));

        for (int i = 0; i < N_samples; i++) {
            // nextInt includes both bounds, so X ranges over 0..maxXValue and the grid over up to
            // 0..maxXValue + 1.
            X_data_scalar[i] = rng.nextInt(0, maxXValue);
            if (p_dim > 0 && Z_data != null) {
                for (int j = 0; j < p_dim; j++) {
                    Z_data[i][j] = rng.nextUniform(-1.0, 1.0);
                }
            }
            // True model: log-odds are b_true, plus k_true when X reaches d_true, plus Z times
            // z_true, the same form the estimator fits.
            int I_val = (X_data_scalar[i] >= d_true) ? 1 : 0;
            double W_i = b_true + k_true * I_val;
            if (p_dim > 0 && Z_data[i] != null && z_true != null) {
                for (int j = 0; j < p_dim; j++) {
                    W_i += Z_data[i][j] * z_true[j];
                }
            }
            double prob_y1 = 1.0 / (1.0 + Math.exp(-W_i));
            y_data_int[i] = (rng.nextUniform(0, 1) < prob_y1) ? 1 : 0;
        }

        Logistic1ThresholdEstimator2 estimator = new Logistic1ThresholdEstimator2(y_data_int, X_data_scalar, Z_data);
        // With tau 0.05 and N = 2000 each side needs at least 100 rows, which still admits the
        // true threshold of 10, where about a tenth of X lies below.
        estimator.setTauMinProportion(0.05);
        // Each of the 9999 replicates reruns the whole sequential grid search, so stage 2
        // dominates run time when screening passes; the smallest possible bootstrap p-value is
        // 1/10000.
        estimator.setNumBootstrapReplications(9999);
        double screeningAlpha = 0.05;

        System.out.println("\n--- Starting Simplified Logistic Threshold Estimation (Two-Stage, EJML version) ---");
        System.out.println("Settings: tau=" + estimator.tauMinProportion +
                           ", numBootstrap (for Stage 2)=" + estimator.numBootstrapReplications +
                           ", MAX_ITER_LOGISTIC=" + estimator.MAX_ITER_LOGISTIC +
                           ", Screening Alpha=" + screeningAlpha);

        long startTime = System.currentTimeMillis();
        // The seed 1000 fixes all bootstrap replicates, so repeated runs give the same p-values.
        ThresholdModelResult result = estimator.estimateParametersAndTestTwoStage(screeningAlpha, 1000);
        long endTime = System.currentTimeMillis();

        System.out.println("Simplified Logistic Estimation (Two-Stage, EJML version) finished in " + (endTime - startTime) + " ms.");
        System.out.println("\n--- Simplified Logistic Estimation Results (Two-Stage, EJML version) ---");
        System.out.println(result);

        System.out.println("True params for comparison: b=" + String.format("%.4f", b_true) +
                           ", k=" + String.format("%.4f", k_true) +
                           ", d_true=" + d_true +
                           (p_dim > 0 && z_true != null ? ", z=" + java.util.Arrays.stream(z_true).mapToObj(val -> String.format("%.4f", val)).collect(Collectors.joining(", ", "[", "]")) : ""));
    }
}
