/*
 * Fits linear models in two ways. fit() builds X^T X and X^T y from the rows of x, adds 1e-6 to
 * the diagonal, inverts the result with Colt, and keeps beta, residuals, SSE and SST on the
 * instance. calculateStandardErrors, calculateTValues and calculatePValues read that state, so
 * they must follow fit(). robustLinearRegression runs iteratively reweighted least squares with
 * Huber or Tukey weights, calling weightedLeastSquaresArray each round, which inverts its weighted
 * matrix with symmetricMatrixInvert; it fills residuals and weights but not beta, SSE or SST.
 * Arrays passed in are stored by reference unless an intercept column is added.
 */
package edu.ixlaza.pmglab.stat;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.jet.stat.Probability;

import java.util.Arrays;

public class LinearRegressionGty {
    /**
     * After the four-argument robustLinearRegression, this is the same array as W, so it ends
     * holding the last weights computed, whether or not the loop converged.
     */
    public double[] weights; // weights obtained during robust Linear Regression
    /**
     * fit() stores y minus the fitted value here, but weightedLeastSquaresArray writes the fitted
     * value minus y, so the sign depends on which method ran last.
     */
    public double[] residuals; // residual vector r = y - X * beta
    /**
     * Null until calculateStandardErrors runs; fit() and reset() clear it so calculateTValues
     * cannot reuse errors from older data.
     */
    public double[] se;
    public double[] tValues;
    // --- 状态变量 ---
    private DoubleMatrix2D beta;
    private double sse; // 残差平方和 (Sum of Squared Errors)
    private double sst; // 总平方和 (Total Sum of Squares)
    private double[][] x;
    private double[] y;
    /**
     * Marks column 0 of x as the intercept; addIntercept() checks it so a second column of ones is
     * never prepended.
     */
    private boolean addIntercept = false;
    // --- 性能优化：预分配计算缓冲区 ---
    private double[][] xtx; // 用于存储 X^T * X
    private double[] xty; // 用于存储 X^T * y
    /**
     * Inverse of the ridge-adjusted X^T X; calculateStandardErrors reads its diagonal.
     */
    private DoubleMatrix2D xtx_inv; // 用于存储 (X^T * X)^-1


    public LinearRegressionGty() {
    }

    public LinearRegressionGty(double[][] x, double[] y, boolean addIntercept) {
        this.reset(x, y, addIntercept);
    }

    public double[] getSE() {
        return this.se;
    }

    /**
     * x must have at least one row, because the width is read from x[0]. Example: row {2, 10}
     * becomes {1, 2, 10}. Results from an earlier fit are not cleared, so fit() must run again.
     */
    public void addIntercept() {
        if (!this.addIntercept && x != null) {
            this.addIntercept = true;
            double[][] newX = new double[x.length][x[0].length + 1];
            for (int i = 0; i < x.length; i++) {
                newX[i][0] = 1.0;
                System.arraycopy(x[i], 0, newX[i], 1, x[0].length);
            }
            this.x = newX;
        }
    }

    /**
     * Stores x as given and only prints warnings; unlike reset, it never adds the intercept
     * column, and with addIntercept set it checks only x[0][0].
     */
    public void setX(double[][] x) {
        this.x = x;
        if (x == null || x.length == 0 || x[0].length == 0) {
            System.err.println("No independent variables!!!");
        } else {
            if (this.addIntercept && x[0][0] != 1) {
                System.err.println("The first column of X values should be 1 for the intercept when addIntercept is true.");
            }

        }
    }

    public void setY(double[] y) {
        this.y = y;
        if (y == null || y.length == 0) {
            System.err.println("No dependent variables!!!");
        }
    }

    /**
     * Clears the inverse, beta, se and tValues so old results cannot mix with new data; residuals
     * and the xtx buffers stay, and fit() resizes them.
     */
    public void reset(double[][] x, double[] y, boolean addIntercept) {
        this.addIntercept = addIntercept;

        if (!addIntercept) {
            this.x = x; // 不拷贝数组，假设用户提供了正确的IV数组, 添加截距可能需要手动添加
        } else {
            // Only x[0][0] is tested: any matrix whose first value is 1 is taken to carry the
            // intercept column already and is used without adding one.
            if (x[0].length > 0 && x[0][0] == 1) {
                this.x = x;
            } else {
                double[][] newX = new double[x.length][x[0].length + 1];
                for (int i = 0; i < x.length; i++) {
                    newX[i][0] = 1.0;
                    System.arraycopy(x[i], 0, newX[i], 1, x[0].length);
                }
                this.x = newX;
            }
        }

        this.y = y;
        this.xtx_inv = null;
        this.beta = null;
        this.se = null;
        this.tValues = null;
    }

    /**
     * 拟合线性回归模型
     */
    public void fit() {
        if (x == null || y == null || x.length != y.length) {
            throw new IllegalArgumentException("Input data is not set correctly or dimensions don't agree.");
        }

        int n = y.length;
        // With no rows it returns before beta is set, so after reset() the calculate methods
        // throw.
        if (n == 0) return;
        // p includes the intercept column when one was added.
        int p = x[0].length;

        // --- 优化的 OLS 计算 ---

        // 1. 初始化/重置缓冲区
        if (xtx == null || xtx.length != p) {
            xtx = new double[p][p];
            xty = new double[p];
        }
        // Zeroing is required because the buffers still hold sums from the previous fit.
        for (int i = 0; i < p; i++) Arrays.fill(xtx[i], 0);
        Arrays.fill(xty, 0);

        // 2. 循环计算对称矩阵 xtx 和向量 xty
        for (int i = 0; i < n; i++) {
            double[] xi = x[i];
            double yi = y[i];

            for (int j = 0; j < p; j++) {
                xty[j] += yi * xi[j];
            }
            // 优化: 只计算上三角
            for (int j = 0; j < p; j++) {
                // k starts at j, so each row adds p(p+1)/2 products; for p = 3 that is 6 instead
                // of 9.
                for (int k = j; k < p; k++) {
                    xtx[j][k] += xi[j] * xi[k];
                }
            }
        }
        // 补全对称矩阵的下三角
        for (int j = 1; j < p; j++) {
            for (int k = 0; k < j; k++) {
                xtx[j][k] = xtx[k][j];
            }
        }

        // 3. 使用 Colt 库求逆
        DenseDoubleMatrix2D xtxMatrix = new DenseDoubleMatrix2D(xtx);
        // 添加一个微小的正则项 (岭回归) 以避免共线性
        for (int i = 0; i < p; i++) {
            // Because of this shift beta is a ridge estimate rather than exact OLS, and xtx_inv is
            // the inverse of the shifted matrix.
            xtxMatrix.setQuick(i, i, xtxMatrix.getQuick(i, i) + 1e-6);
        }
        xtx_inv = Algebra.DEFAULT.inverse(xtxMatrix);

        // 4. 计算 beta = (X^T * X)^-1 * X^T * y
        beta = new DenseDoubleMatrix2D(p, 1);
        // Cleared so calculateTValues recomputes standard errors for this fit.
        se = null;
        for (int i = 0; i < p; i++) {
            double beta_i = 0.0;
            for (int j = 0; j < p; j++) {
                beta_i += xtx_inv.getQuick(i, j) * xty[j];
            }
            beta.setQuick(i, 0, beta_i);
        }

        // --- 优化的方差计算 ---

        // 1. 计算总平方和 (SST)
        double sum = 0.0;
        for (double val : y) {
            sum += val;
        }
        double mean = sum / n;
        // SST is taken about the mean of y and is used only by R2().
        sst = 0.0;
        for (double val : y) {
            double dev = val - mean;
            sst += dev * dev;
        }

        // 2. 计算残差平方和 (SSE) - 单次遍历
        sse = 0.0;
        // The buffer is reused when its length already matches n.
        if (this.residuals == null || this.residuals.length != n) {
            this.residuals = new double[n];
        }
        // 使用优化的'residuals'向量存储残差
        for (int i = 0; i < n; i++) {
            double y_hat = 0.0;
            double[] xi = x[i];
            for (int j = 0; j < p; j++) {
                y_hat += beta.getQuick(j, 0) * xi[j];
            }
            double resid = y[i] - y_hat;
            this.residuals[i] = resid; // 填充residual[]数组
            sse += resid * resid; // 累加SSE
        }
    }

    /**
     * Each error is sqrt(SSE/(n - p)) times the square root of the matching diagonal entry of the
     * inverse. Example: n = 12, p = 3 and SSE = 900 give MSE 100, so a diagonal entry of 0.04
     * yields 10 × 0.2 = 2. With n ≤ p there are no residual degrees of freedom and every entry is
     * NaN.
     */
    public double[] calculateStandardErrors() {
        if (beta == null || xtx_inv == null) {
            throw new IllegalStateException("The 'fit()' method must be called before calculating standard errors.");
        }
        int n = y.length;
        int p = x[0].length;
        if (n <= p) {
            se = new double[p];
            Arrays.fill(se, Double.NaN);
            return se;
        }

        double mse = sse / (n - p);
        if (se == null || se.length != p) se = new double[p];

        double sqrtMse = Math.sqrt(mse); // 优化：提前计算Sqrt(MSE)

        for (int i = 0; i < p; i++) {
            double var_diag = xtx_inv.getQuick(i, i);
            se[i] = (var_diag < 0) ? Double.NaN : (sqrtMse * Math.sqrt(var_diag));
        }
        return se;
    }


    /**
     * Divides beta by se element by element; a NaN error gives a NaN t-value, and a zero error
     * gives an infinite value, or NaN when beta is also 0.
     */
    public double[] calculateTValues() {

        if (beta == null) {
            throw new IllegalStateException("The 'fit()' method must be called before calculating t-values.");
        }
        // t = beta / se(beta)

        // 需要先有标准误, 未计算时先调用 calculateStandardErrors()
        if (se == null) {
            calculateStandardErrors();
        }

        if (tValues == null || tValues.length != beta.rows()) {
            tValues = new double[beta.rows()];
        }

        for (int i = 0; i < beta.rows(); i++) {
            tValues[i] = beta.getQuick(i, 0) / se[i];
        }

        return tValues;
    }

    /**
     * Colt's studentT(df, t) gives the lower-tail probability. Evaluating it at -|t| and doubling
     * covers both tails: |t| = 2.262 with df = 9 gives about 2 × 0.025 = 0.05.
     */
    public double[] calculatePValues() {
        if (beta == null) {
            throw new IllegalStateException("The 'fit()' method must be called before calculating p-values.");
        }

        int n = y.length;
        int p = x[0].length;

        // Recomputed on every call so tValues matches the current fit before it is read.
        calculateTValues();

        double[] pValues = new double[tValues.length];

        // P-value (双边检验)
        // df = n - p (残差自由度)
        int df = n - p;
        if (df <= 0) {
            Arrays.fill(pValues, Double.NaN);
            return pValues;
        }

        for (int i = 0; i < tValues.length; i++) {
            // Probability.studentT(k, -t_stat) 返回单尾p值
            // 乘以2得到双尾检验的p值
            pValues[i] = 2 * Probability.studentT(df, -Math.abs(tValues[i]));
        }

        return pValues;
    }

    public double[] getResiduals() {
        return this.residuals;
    }

    public double[] getTValues() {
        return this.tValues;
    }

    /**
     * @param Y        观测值
     * @param X        请在第一列添加1, 第二列是gty
     * @param iterN    最大的迭代次数
     * @param methodID 权重方法: 1 为 Huber, 2 为 Tukey, 其他为等权重
     */
    public boolean robustLinearRegression(double[] Y, double[][] X, int iterN, int methodID) {
        this.weights = new double[Y.length];
        Arrays.fill(this.weights, 1.0);
        return this.robustLinearRegression(Y, X, this.weights, iterN, methodID);
    }

    public double[] getWeights() {
        return this.weights;
    }

    /**
     * @param Y        观测值
     * @param X        请在第一列添加1, 第二列是gty
     * @param W        权重
     * @param iterN    最大的迭代次数
     * @param methodID 权重方法: 1 为 Huber, 2 为 Tukey, 其他为等权重
     */
    public boolean robustLinearRegression(double[] Y, double[][] X, double[] W, int iterN, int methodID) {
        int iterI = 0;
        // W needs one entry per row of Y and X, since the weighted fit indexes W by row.
        int size = W.length;
        double MINDIFF = 1.0E-6;
        boolean success = false;
        double[] coef = new double[X[0].length];
        double[] coefSD = new double[X[0].length];
        double tempDiff;
        this.residuals = new double[Y.length];
        if (this.weights == null) {
            this.weights = W.clone();
        }

        // Tukey 与 Huber 权重的调节常数
        double TUKEY = 4.685;
        double HUBER = 1.345;

        // This first fit uses the caller's W and fills residuals, which the first round of
        // reweighting reads.
        if (!this.weightedLeastSquaresArray(Y, X, W, coef, coefSD, residuals)) {
            return false;
        }

        double[] tmpCoef = new double[X[0].length];
        System.arraycopy(coef, 0, tmpCoef, 0, tmpCoef.length);

        while (true) {
            if (iterI < iterN) {
                // The scale comes from the weights accepted in the previous round (this.weights),
                // not from the W just recomputed. If this.weights was never set it starts as a
                // copy of W; otherwise it must hold Y.length entries.
                double sd = Summary.stddevNadw(Y, this.weights);
                // With the default method c is infinite, so no residual exceeds it.
                double c;
                switch (methodID) {
                    case 1:
                        c = HUBER * sd;
                        break;
                    case 2:
                        c = TUKEY * sd;
                        break;
                    default:
                        c = Double.POSITIVE_INFINITY;
                        break;
                }

                for (int i = 0; i < size; ++i) {
                    switch (methodID) {
                        case 1:
                            // Huber keeps weight 1 inside c and uses c/|r| beyond it; for example,
                            // sd = 2 gives c = 2.69, and |r| = 5.38 gets weight 0.5.
                            if (Math.abs(this.residuals[i]) <= c) {
                                W[i] = 1.0;
                            } else {
                                W[i] = c / Math.abs(this.residuals[i]);
                            }
                            break;
                        case 2:
                            // Tukey's weight is (1 - (r/c)^2)^2 inside c: r = c/2 gives (1 -
                            // 0.25)^2 = 0.5625. Any |r| > c gets 0 and drops out of the next fit.
                            if (Math.abs(this.residuals[i]) <= c) {
                                double term = this.residuals[i] / c;
                                term *= term;
                                term = 1.0 - term;
                                W[i] = term * term;
                            } else {
                                W[i] = 0.0;
                            }
                            break;
                        default:
                            W[i] = 1.0;
                            break;
                    }
                }
                // If the weighted fit fails, the loop stops and reports failure.
                if (!this.weightedLeastSquaresArray(Y, X, W, coef, coefSD, residuals)) {
                    break;
                }
                // Convergence uses the largest absolute change in any coefficient between
                // consecutive fits.
                double maxDiff = Math.abs(coef[0] - tmpCoef[0]);
                for (int i = 1; i < tmpCoef.length; i++) {
                    tempDiff = Math.abs(coef[i] - tmpCoef[i]);
                    if (tempDiff > maxDiff) {
                        maxDiff = tempDiff;
                    }
                }
                // only exit the loop when the diff < MINDIFF
                if (maxDiff <= MINDIFF) {
                    success = true;
                    break;
                } else {
                    // Without convergence the new coefficients become the reference, and the
                    // weights are saved before the next round.
                    System.arraycopy(coef, 0, tmpCoef, 0, tmpCoef.length);
                    System.arraycopy(W, 0, this.weights, 0, W.length);
                    ++iterI;
                }
            } else {
                break;
            }
        }
        return success;
    }

    /**
     * Solves (X^T W X) coef = X^T W Y by inverting the weighted matrix in place, then scales that
     * inverse by RSS/(M - N) so coefSD holds the square roots of its diagonal. Returns false when
     * fewer than one residual degree of freedom remains or the inversion finds no nonzero pivot;
     * coef, coefSD and residual are written only when it succeeds.
     */
    public boolean weightedLeastSquaresArray(double[] Y, double[][] X,
                                             double[] W,
                                             double[] coef, double[] coefSD, double[] residual) {
        int M = Y.length;
        int N = X[0].length;
        int NDF = M - N;
        if (NDF < 1) {
            return false;
        }
        double[][] covar = new double[N][N];
        double[] B = new double[N];

        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                covar[i][j] = 0.0;
                for (int k = 0; k < M; k++) {
                    covar[i][j] += W[k] * X[k][i] * X[k][j];
                }
            }
            B[i] = 0.0;
            for (int k = 0; k < M; k++) {
                B[i] += W[k] * X[k][i] * Y[k];
            }
        }
        if (!this.symmetricMatrixInvert(covar)) {
            return false;
        }
        for (int i = 0; i < N; i++) {
            coef[i] = 0.0;
            for (int j = 0; j < N; j++) {
                coef[i] += covar[i][j] * B[j];
            }
        }

        double TSS = 0.0;
        double RSS = 0.0;
        double YBAR = 0.0;
        double WSUM = 0.0;
        for (int k = 0; k < M; k++) {
            YBAR += W[k] * Y[k];
            WSUM += W[k];
        }
        YBAR /= WSUM;

        for (int k = 0; k < M; k++) {
            double fitY = 0.0;
            for (int i = 0; i < N; i++) {
                fitY += coef[i] * X[k][i];
            }
            // Residuals are fitted minus observed; the reweighting uses only their absolute
            // values.
            residual[k] = fitY - Y[k];
            TSS += W[k] * (Y[k] - YBAR) * (Y[k] - YBAR);
            RSS += W[k] * residual[k] * residual[k];
        }
        // SSQ is the weighted residual variance: for example, RSS = 18 with M = 12 and N = 3 gives
        // 2.
        double SSQ = RSS / NDF;

        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                covar[i][j] *= SSQ;
            }
            coefSD[i] = Math.sqrt(covar[i][i]);
        }

        return true;
    }


    /**
     * Inverts a symmetric matrix in place by sweeping one pivot per pass. R[L] is 1 until row L
     * has been swept. Returns false, leaving V partly changed, when every unswept diagonal is
     * exactly 0. Example: [[4,2],[2,3]] sweeps row 0, then row 1, and ends as
     * [[0.375,-0.25],[-0.25,0.5]], its inverse.
     */
    public boolean symmetricMatrixInvert(double[][] V) {
        int N = V.length;
        double[] t = new double[N];
        double[] Q = new double[N];
        double[] R = new double[N];
        int K = 0;

        for (int M = 0; M < N; M++) {
            R[M] = 1.0;
        }

        for (int M = 0; M < N; M++) {
            double Big = 0.0;
            for (int L = 0; L < N; L++) {
                double AB = Math.abs(V[L][L]);
                // Each pass picks the unswept row with the largest absolute diagonal, to keep the
                // division well-conditioned.
                if (AB > Big && R[L] != 0.0) {
                    Big = AB;
                    K = L;
                }
            }
            if (Big == 0.0) {
                return false;
            }
            R[K] = 0.0;
            // Q[K] holds the reciprocal pivot; setting t[K] to 1 lets the shared update write row
            // and column K's new values.
            Q[K] = 1.0 / V[K][K];
            t[K] = 1.0;
            V[K][K] = 0.0;
            for (int L = 0; L < N; L++) {
                if (L != K) {
                    // Entries are read from the upper triangle, the only part kept current.
                    t[L] = L < K ? V[L][K] : V[K][L];
                    Q[L] = (R[L] == 0.0 ? t[L] : -t[L]) * Q[K];
                    if (L < K) {
                        V[L][K] = 0.0;
                    } else {
                        V[K][L] = 0.0;
                    }
                }
            }

            for (int L = 0; L < N; L++) {
                for (int J = L; J < N; J++) {
                    // Only the upper triangle is updated; the lower is mirrored afterwards. Rows not
                    // yet swept always take the negative product.
                    V[L][J] += (R[L] == 0.0 ? Q[J] : -t[J] * Q[K]) * t[L];
                }
            }
        }
        // Copies the upper triangle down so callers can read V as a full matrix.
        for (int L = 1; L < N; L++) {
            for (int J = 0; J < L; J++) {
                V[L][J] = V[J][L];
            }
        }
        return true;
    }

    /**
     * Index 0 is the intercept when one was added; calling this before fit() fails because beta is
     * null.
     */
    public double beta(int j) {
        return this.beta.get(j, 0);
    }

    /**
     * Uses the sums from the last fit(); a constant y gives SST 0, which is reported as 1.0.
     * Robust fits do not update these sums.
     */
    public double R2() {
        if (sst == 0.0) return 1.0;
        return 1.0 - sse / sst;
    }

    // --- 测试 ---
    public static void main(String[] args) {
        double[][] x_data = {
                {2, 10}, {0, 20}, {1, 40}, {2, 80}, {1, 160}, {0, 200},
                {1, 15}, {2, 25}, {0, 55}, {1, 92}, {2, 180}, {0, 210}
        };
        double[] y_data = {243, 483, 508, 1503, 1764, 2129, 350, 560, 750, 1600, 1850, 2200};

        System.out.println("Testing Optimized LinearRegressionGty...");

        // x_data[0][0] is 2, so a column of ones is prepended, making p = 3 and df = 12 - 3 = 9.
        LinearRegressionGty regression = new LinearRegressionGty(x_data, y_data, true);

        long startTime = System.nanoTime();
        regression.fit();
        long endTime = System.nanoTime();

        // This call also fills tValues and se, which the two getters below then return.
        double[] pValues = regression.calculatePValues();
        double[] tValues = regression.getTValues();
        double[] se = regression.getSE();

        System.out.println("Fit time: " + (endTime - startTime) / 1e6 + " ms");
        System.out.printf("Model: y = %.2f + %.2f * gty + %.2f * cov1 (R^2 = %.3f)\n",
                regression.beta(0),
                regression.beta(1),
                regression.beta(2),
                regression.R2());

        System.out.println("\n--- Coefficients ---");
        System.out.println("Param\tBeta\tStdErr\tT-value\tP-value");
        System.out.printf("Int\t%.3f\t%.3f\t%.3f\t%.4f\n", regression.beta(0), se[0], tValues[0], pValues[0]);
        System.out.printf("Gty\t%.3f\t%.3f\t%.3f\t%.4f\n", regression.beta(1), se[1], tValues[1], pValues[1]);
        System.out.printf("Cov1\t%.3f\t%.3f\t%.3f\t%.4f\n", regression.beta(2), se[2], tValues[2], pValues[2]);
    }
}
