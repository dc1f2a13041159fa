/*
 * Fits a binary logistic regression by Newton-Raphson and reports statistics derived from the fit.
 * Data enter through the constructors, setX/setY, setVariables or reset, and column 0 of X is
 * treated as the intercept. fitLM5 starts from zero coefficients each time. On each step it
 * rebuilds the weighted information matrix X^T V X in a packed upper-triangle buffer, inverts it,
 * and adds the inverse times the score X^T(Y-P) to the coefficients. After a successful fit, coef
 * holds the estimates and covarianceMatrix holds the inverse information matrix. The getters
 * derive variances, standard errors, odds ratios, Wald tests, intervals and likelihood measures
 * from these two fields, caching each result against epoch counters. The statistics getters need a
 * completed fit first.
 */
package edu.ixlaza.pmglab.stat;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.CholeskyDecomposition;
import cern.jet.stat.Probability;

import java.io.BufferedWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * @description：for genotype-phenotype regression
 */
public class LogisticRegressionGty {
    /**
     * nP counts the columns of X including the intercept column, and nInd counts individuals, the
     * entries of Y; most loops outside fitLM5 run to these fields rather than to the array
     * lengths.
     */
    int nP, nInd;
    /**
     * Index j of coef pairs with column j of X, so coef[0] is the intercept.
     */
    double[] coef;
    /**
     * Null until the first fit. After fitLM5 it is the inverse of X^T V X from the last iteration,
     * the asymptotic covariance of coef, and getVar reads its diagonal.
     */
    DoubleMatrix2D covarianceMatrix;
    double[] Y;
    double[][] X;
    boolean toDebug = false;
    BufferedWriter debugOut;
    /**
     * Multiplies exp(-eta) in getGivenProbability. The default 1 leaves the plain logistic
     * probability, and setPriorCorrectionFactor replaces it with a case-control ratio.
     */
    double priorCorrectionFactor = 1;

    /**
     * fitLM5 stops and returns false once the step counter passes this value.
     */
    int maxIterTime = 50;
    /**
     * Convergence threshold on the sum of absolute coefficient changes in one Newton step.
     */
    double tolerateDiff = 1e-5;


    // ---- 可复用缓冲（跨 fit 复用）----
    private double[] bufP;        // 每样本预测概率
    private double[] bufV;        // 每样本方差 p*(1-p)
    private double[] bufT3;       // Y - P
    private double[] bufTemp;     // 右端项 X^T*(Y-P)
    private double[] bufNcoef;    // Δβ
    private double[] covUpperBuf; // 协方差上三角缓冲
    private int covUpperDim = -1; // 当前缓冲对应的 nP
    /**
     * Row r of the packed upper triangle holds columns r..nP-1 and starts at covUpperBase[r]. For
     * nP = 3 the bases are 0, 3 and 5, and the buffer has 6 cells.
     */
    private int[] covUpperBase;   // 每行在上三角缓冲中的起始偏移

    // 预分配单位矩阵（避免 fit 中重复创建）
    private DenseDoubleMatrix2D identityMatrix;

    /**
     * One shared Algebra instance, used for the general inverse when the Cholesky route is not
     * taken.
     */
    private static final Algebra ALG = new cern.colt.matrix.linalg.Algebra();

    // ---- 输出缓冲（避免重复分配）----
    private double[] outVar, outSE, outOR;
    private double[][] outCI, outORCI;
    private double[] outZv;

    // ---- epoch 版本号用于缓存失效 ----
    private long covEpoch = 0L;
    /**
     * covEpoch and coefEpoch only count upward from 0. Each cached output records the counter
     * value it was built at, and a stamp of -1 can never match, so writing -1 forces the next
     * getter call to rebuild.
     */
    private long  coefEpoch = 0L;
    private long varEpoch = -1L, seEpoch = -1L, orEpoch = -1L, zvEpoch = -1L, ciEpoch = -1L, orciEpoch = -1L;

    /**
     * Leaves X, Y and coef null; data must be supplied through the setters, setVariables or reset
     * before fitLM5.
     */
    public LogisticRegressionGty() {
        nP = 0;
        nInd = 0;
    }

    /**
     * Keeps the caller's array itself, so the in-place updates of a later fitLM5 overwrite it.
     * Only outputs built from coef are marked stale; variances and standard errors depend only on
     * the covariance and stay cached.
     */
    public void setCoef(double[] coef) {
        this.coef = coef;
        coefEpoch++;
        // 统计量依赖 coef
        orciEpoch = orEpoch = zvEpoch = ciEpoch = -1L;
    }

    /**
     * With addIntercept, a new matrix is built with a leading column of ones, so the caller's rows
     * are copied. Without it, X is kept as given and must already carry the ones column, which
     * setX only warns about.
     */
    public LogisticRegressionGty(double[][] X, double[] Y, boolean addIntercept) {
        if (!addIntercept) {
            setX(X);
        } else {
            double[][] newX = new double[X.length][X[0].length + 1];
            for (int i = 0; i < X.length; ++i) {
                newX[i][0] = 1;
                System.arraycopy(X[i], 0, newX[i], 1, X[0].length);
            }
            this.X = newX;
        }
        // Set explicitly because the intercept branch assigns this.X directly instead of going
        // through setX.
        nP = this.X[0].length;
        setY(Y);
    }

    /**
     * Prepends a ones column to the current X without checking whether column 0 is already
     * constant. It then drops every nP-sized buffer, since the width grows by one.
     */
    public void addIntercept() {
        double[][] newX = new double[X.length][X[0].length + 1];
        for (int i = 0; i < X.length; ++i) {
            newX[i][0] = 1;
            System.arraycopy(X[i], 0, newX[i], 1, X[0].length);
        }
        X = newX;
        nP = X[0].length;
        // 维度变化，清空/重建依赖缓冲，避免与旧 nP 冲突
        invalidateBuffersOnDimChange();
    }

    /**
     * Nulls every buffer whose size depends on nP so that fitLM5 and the getters reallocate them.
     * It also drops covarianceMatrix, so the statistics getters need a fresh fit afterwards.
     */
    private void invalidateBuffersOnDimChange() {
        bufP = null;
        bufV = null;
        bufT3 = null;
        bufTemp = null;
        bufNcoef = null;
        covUpperBuf = null;
        covUpperDim = -1;
        covUpperBase = null;

        // 输出缓冲
        outZv = null;
        outOR = null;
        outSE = null;
        outVar = null;
        outCI = outORCI = null;

        // 单位矩阵在 fit 时按 nP 重建
        identityMatrix = null;

        // 让依赖 nP 的矩阵在 fit 时按需重建
        covarianceMatrix = null;

        // epoch 计数
        orciEpoch = -1L;
        zvEpoch = orEpoch = seEpoch = varEpoch = ciEpoch = -1L;

    }

    /**
     * Only the per-row buffers depend on nInd. fitLM5 also regrows them on its own whenever they
     * are shorter than Y.
     */
    private void invalidateBuffersOnRowChange() {
        bufP = null;
        bufV = null;
        bufT3 = null;
    }

    public double[][] getX() {
        return X;
    }

    /**
     * Stores the reference even when X is null or empty. The ones-column check prints one warning
     * per offending row and never rejects the data. nInd is not touched here; it follows Y.
     */
    public void setX(double[][] X) {
        this.X = X;
        if (X == null || X.length == 0 || X[0].length == 0) {
            System.err.println("No independent variables!!!");
            return;
        }
        // 检查常数列
        for (double[] x : X) {
            if (x[0] != 1.0) {
                System.err.println("The first column of X values must be 1 to consider the intercept for logistic regression!!!");
            }
        }
        // 若列变化，则重置依赖列的缓冲
        if (this.nP != X[0].length) {
            this.nP = X[0].length;
            invalidateBuffersOnDimChange();
        }
    }

    public double[] getY() {
        return Y;
    }

    /**
     * A value other than 0 or 1 prints a warning but is still stored. getLnLk later treats only an
     * exact 1 as a case, and setPriorCorrectionFactor treats only an exact 0 as a control.
     */
    public void setY(double[] Y) {
        this.Y = Y;
        if (Y == null || Y.length == 0) {
            System.err.println("No dependent variables!!!");
            return;
        }
        for (double v : Y) {
            if (!(v == 0.0 || v == 1.0)) {
                System.err.println("Y values must be 0 or 1 for logistic regression!!!");
            }
        }
        // 若行变化，则重置依赖行的缓冲
        if (this.nInd != Y.length) {
            this.nInd = Y.length;
            invalidateBuffersOnRowChange();
        }
    }

    public double getPriorCorrectionFactor() {
        return priorCorrectionFactor;
    }

    /**
     * Turns a prior case proportion into the factor used by getGivenProbability: (cases /
     * controls) divided by prior / (1 - prior). With 300 cases, 700 controls and prior 0.1, the
     * prior odds are 0.1 / 0.9 = 0.111, and 300 / 0.111 / 700 is about 3.86. Y must already be
     * set.
     */
    public void setPriorCorrectionFactor(double priorCorrectionFactor) {
        int caseNum = 0, controlNum = 0;
        for (int i = 0; i < Y.length; ++i) {
            // Every value other than exactly 0 is counted as a case.
            if (Y[i] == 0) {
                controlNum++;
            } else {
                caseNum++;
            }
        }
        priorCorrectionFactor /= (1 - priorCorrectionFactor);
        priorCorrectionFactor = caseNum / priorCorrectionFactor / controlNum;

        this.priorCorrectionFactor = priorCorrectionFactor;
    }

    /**
     * Each array holds the predictors followed by the outcome in its last cell. For a row [g, c,
     * y], X gets [1, g, c] and Y gets y, so nP equals the row length. Every row is read as if it
     * were as long as the first, and an empty list leaves the current state untouched.
     */
    public void setVariables(List<double[]> indivList) {
        int n = indivList.size();
        if (n == 0) {
            return;
        }
        nP = indivList.get(0).length;
        nInd = indivList.size();
        Y = new double[nInd];
        X = new double[nInd][nP];
        for (int i = 0; i < n; ++i) {
            double[] cells = indivList.get(i);
            Y[i] = cells[nP - 1];
            X[i][0] = 1;
            System.arraycopy(cells, 0, X[i], 1, nP - 1);
        }
        // 维度变更后缓冲需要重建
        invalidateBuffersOnDimChange();
    }

    /**
     * 对自变量进行标准化
     */
    public void standardiseIndependent() {
        // Centres and scales columns 1..nP-1 to mean 0 and sample standard deviation 1. Column 0
        // is skipped so the intercept stays a column of ones. It loops over the nInd field, so Y
        // must already match the row count of X.
        double[] xMean = new double[nP];
        double[] xSD = new double[nP];
        for (int i = 0; i < nInd; i++) {
            for (int j = 1; j < nP; j++) {
                xMean[j] += X[i][j];
                xSD[j] += X[i][j] * X[i][j];
            }
        }
        // Index 0 is filled only so the arrays line up with the columns; the loops never read or
        // write column 0.
        xMean[0] = 0;
        xSD[0] = 1;
        for (int j = 1; j < nP; j++) {
            xMean[j] /= nInd;
            if (nInd > 1) {
                // Variance is (sum of squares - n * mean^2) / (n - 1). The abs keeps rounding from
                // putting a tiny negative value under the square root. For values 1, 2, 3: mean 2,
                // sum of squares 14, (14 - 12) / 2 = 1, SD 1.
                xSD[j] = Math.sqrt(Math.abs(xSD[j] - nInd * xMean[j] * xMean[j]) / (nInd - 1));
            } else {
                xSD[j] = 0;
            }
        }
        for (int i = 0; i < nInd; i++) {
            for (int j = 1; j < nP; j++) {
                // A constant column, and every column when there is only one row, has SD 0 and is
                // left neither centred nor scaled.
                if (xSD[j] != 0) {
                    X[i][j] = (X[i][j] - xMean[j]) / xSD[j];
                }
            }
        }
    }

    /**
     * 超快速LM5实现：优化协方差矩阵计算
     */
    public boolean fitLM5() throws Exception {
        // Each call restarts from all-zero coefficients. It returns true once one step's total
        // absolute change falls below tolerateDiff, and false on missing data or when the
        // iteration cap is passed.
        if (Y == null || Y.length == 0) {
            System.err.println("No dependent variables!!!");
            return false;
        }

        // The row count comes from Y and shadows the field. X must have at least this many rows;
        // any rows beyond it are ignored.
        int nInd = Y.length;
        if (X == null || X.length == 0 || X[0].length == 0) {
            System.err.println("No independent variables!!!");
            return false;
        }
        // Re-read from X so the fit uses X's actual width even if the nP field is out of step.
        nP = X[0].length; // 防止外部直接改 X/Y

        // 初始化系数
        if (coef != null && coef.length == nP) {
            Arrays.fill(coef, 0);
        } else {
            coef = new double[nP];
        }

        // 复用缓存
        if (bufP == null || bufP.length < nInd) bufP = new double[nInd];
        if (bufV == null || bufV.length < nInd) bufV = new double[nInd];
        if (bufT3 == null || bufT3.length < nInd) bufT3 = new double[nInd];
        if (bufTemp == null || bufTemp.length != nP) bufTemp = new double[nP];
        if (bufNcoef == null || bufNcoef.length != nP) bufNcoef = new double[nP];

        // 初始化协方差上三角缓冲（大小 nP*(nP+1)/2）
        if (covUpperDim != nP || covUpperBuf == null) {
            covUpperDim = nP;
            int upperLen = nP * (nP + 1) / 2;
            covUpperBuf = new double[upperLen];
            covUpperBase = new int[nP];
            int base = 0;
            for (int r = 0; r < nP; r++) {
                covUpperBase[r] = base;
                base += (nP - r);
            }
        }

        if (covarianceMatrix == null || covarianceMatrix.rows() != nP || covarianceMatrix.columns() != nP) {
            covarianceMatrix = new DenseDoubleMatrix2D(nP, nP);
        }

        // 预分配单位矩阵（复用）
        if (identityMatrix == null || identityMatrix.rows() != nP || identityMatrix.columns() != nP) {
            identityMatrix = new DenseDoubleMatrix2D(nP, nP);
            for (int i = 0; i < nP; i++) identityMatrix.setQuick(i, i, 1.0);
        }

        boolean converge = false;
        int it = 0;

        // 小维度内联
        final boolean smallDim = (nP <= 8);
        // Alias of the same array as coef, so the updates in step 6 are visible here on the next
        // iteration.
        final double[] localCoef = this.coef;

        while (!converge) {
            // 1) 计算每个样本的P和V
            if (smallDim) {
                for (int i = 0; i < nInd; i++) {
                    double[] Xi = X[i];
                    double t = localCoef[0];
                    // The cases fall through without break on purpose. Entering at case nP adds
                    // columns nP-1 down to 1; for nP = 4 that is columns 3, 2 and 1. nP = 1 lands
                    // in default and keeps only the intercept.
                    switch (nP) {
                        case 8:
                            t += localCoef[7] * Xi[7];
                        case 7:
                            t += localCoef[6] * Xi[6];
                        case 6:
                            t += localCoef[5] * Xi[5];
                        case 5:
                            t += localCoef[4] * Xi[4];
                        case 4:
                            t += localCoef[3] * Xi[3];
                        case 3:
                            t += localCoef[2] * Xi[2];
                        case 2:
                            t += localCoef[1] * Xi[1];
                            break;
                        default:
                            break;
                    }
                    // Two forms of the logistic function keep exp's argument non-positive. For t =
                    // 800 the first form computes exp(-800) and returns 1, whereas exp(800) / (1 +
                    // exp(800)) would be Infinity / Infinity.
                    double pi = (t >= 0) ? (1.0 / (1.0 + Math.exp(-t))) : (Math.exp(t) / (1.0 + Math.exp(t)));
                    bufP[i] = pi;
                    bufV[i] = pi * (1 - pi);
                }
            } else {
                for (int i = 0; i < nInd; i++) {
                    double[] Xi = X[i];
                    double t = localCoef[0];
                    for (int j = 1; j < nP; j++) t += localCoef[j] * Xi[j];
                    double pi = (t >= 0) ? (1.0 / (1.0 + Math.exp(-t))) : (Math.exp(t) / (1.0 + Math.exp(t)));
                    bufP[i] = pi;
                    bufV[i] = pi * (1 - pi);
                }
            }

            // 2) 计算协方差矩阵的上三角（小维度展开计算）
            java.util.Arrays.fill(covUpperBuf, 0.0);
            // Accumulates X^T V X, the sum over rows of v_i * x_i * x_i^T, into the upper
            // triangle; the buffer is zeroed just above because every cell is added to. Column 0
            // is never read from X and is taken as 1, so cell [0,0] gets v_i and cell [0,c] gets
            // v_i * x_c.
            if (smallDim) {
                for (int i = 0; i < nInd; i++) {
                    final double vi = bufV[i];
                    double[] Xi = X[i];
                    switch (nP) {
                        case 1: { // 仅截距
                            covUpperBuf[covUpperBase[0] + 0] += vi; // [0,0]
                            break;
                        }
                        // Cell [r,c] sits at covUpperBase[r] + (c - r), matching the packed
                        // layout. For nP = 2 the cells [0,0], [0,1] and [1,1] are buffer indices
                        // 0, 1 and 2.
                        case 2: { // 1 个自变量
                            double g = Xi[1];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;      // [0,0]
                            covUpperBuf[base0 + 1] += vi * g;  // [0,1]
                            int base1 = covUpperBase[1];
                            covUpperBuf[base1 + 0] += g * vi * g; // [1,1]
                            break;
                        }
                        case 3: { // 2 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;          // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;     // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;     // [0,2]
                            int base1 = covUpperBase[1];
                            covUpperBuf[base1 + 0] += g1 * vi * g1; // [1,1]
                            covUpperBuf[base1 + 1] += g1 * vi * g2; // [1,2]
                            int base2 = covUpperBase[2];
                            covUpperBuf[base2 + 0] += g2 * vi * g2; // [2,2]
                            break;
                        }
                        case 4: { // 3 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            double g3 = Xi[3];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;           // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;      // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;      // [0,2]
                            covUpperBuf[base0 + 3] += vi * g3;      // [0,3]
                            int base1 = covUpperBase[1];
                            double gv1 = g1 * vi;
                            covUpperBuf[base1 + 0] += gv1 * g1;     // [1,1]
                            covUpperBuf[base1 + 1] += gv1 * g2;     // [1,2]
                            covUpperBuf[base1 + 2] += gv1 * g3;     // [1,3]
                            int base2 = covUpperBase[2];
                            double gv2 = g2 * vi;
                            covUpperBuf[base2 + 0] += gv2 * g2;     // [2,2]
                            covUpperBuf[base2 + 1] += gv2 * g3;     // [2,3]
                            int base3 = covUpperBase[3];
                            covUpperBuf[base3 + 0] += g3 * vi * g3; // [3,3]
                            break;
                        }
                        case 5: { // 4 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            double g3 = Xi[3];
                            double g4 = Xi[4];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;            // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;       // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;       // [0,2]
                            covUpperBuf[base0 + 3] += vi * g3;       // [0,3]
                            covUpperBuf[base0 + 4] += vi * g4;       // [0,4]
                            int base1 = covUpperBase[1];
                            double gv1b = g1 * vi;
                            covUpperBuf[base1 + 0] += gv1b * g1;     // [1,1]
                            covUpperBuf[base1 + 1] += gv1b * g2;     // [1,2]
                            covUpperBuf[base1 + 2] += gv1b * g3;     // [1,3]
                            covUpperBuf[base1 + 3] += gv1b * g4;     // [1,4]
                            int base2 = covUpperBase[2];
                            double gv2b = g2 * vi;
                            covUpperBuf[base2 + 0] += gv2b * g2;     // [2,2]
                            covUpperBuf[base2 + 1] += gv2b * g3;     // [2,3]
                            covUpperBuf[base2 + 2] += gv2b * g4;     // [2,4]
                            int base3 = covUpperBase[3];
                            double gv3b = g3 * vi;
                            covUpperBuf[base3 + 0] += gv3b * g3;     // [3,3]
                            covUpperBuf[base3 + 1] += gv3b * g4;     // [3,4]
                            int base4 = covUpperBase[4];
                            covUpperBuf[base4 + 0] += g4 * vi * g4;  // [4,4]
                            break;
                        }
                        case 6: { // 5 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            double g3 = Xi[3];
                            double g4 = Xi[4];
                            double g5 = Xi[5];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;            // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;       // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;       // [0,2]
                            covUpperBuf[base0 + 3] += vi * g3;       // [0,3]
                            covUpperBuf[base0 + 4] += vi * g4;       // [0,4]
                            covUpperBuf[base0 + 5] += vi * g5;       // [0,5]
                            int base1 = covUpperBase[1];
                            double gv1c = g1 * vi;
                            covUpperBuf[base1 + 0] += gv1c * g1;     // [1,1]
                            covUpperBuf[base1 + 1] += gv1c * g2;     // [1,2]
                            covUpperBuf[base1 + 2] += gv1c * g3;     // [1,3]
                            covUpperBuf[base1 + 3] += gv1c * g4;     // [1,4]
                            covUpperBuf[base1 + 4] += gv1c * g5;     // [1,5]
                            int base2 = covUpperBase[2];
                            double gv2c = g2 * vi;
                            covUpperBuf[base2 + 0] += gv2c * g2;     // [2,2]
                            covUpperBuf[base2 + 1] += gv2c * g3;     // [2,3]
                            covUpperBuf[base2 + 2] += gv2c * g4;     // [2,4]
                            covUpperBuf[base2 + 3] += gv2c * g5;     // [2,5]
                            int base3 = covUpperBase[3];
                            double gv3c = g3 * vi;
                            covUpperBuf[base3 + 0] += gv3c * g3;     // [3,3]
                            covUpperBuf[base3 + 1] += gv3c * g4;     // [3,4]
                            covUpperBuf[base3 + 2] += gv3c * g5;     // [3,5]
                            int base4 = covUpperBase[4];
                            double gv4c = g4 * vi;
                            covUpperBuf[base4 + 0] += gv4c * g4;     // [4,4]
                            covUpperBuf[base4 + 1] += gv4c * g5;     // [4,5]
                            int base5 = covUpperBase[5];
                            covUpperBuf[base5 + 0] += g5 * vi * g5;  // [5,5]
                            break;
                        }
                        case 7: { // 6 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            double g3 = Xi[3];
                            double g4 = Xi[4];
                            double g5 = Xi[5];
                            double g6 = Xi[6];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;            // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;       // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;       // [0,2]
                            covUpperBuf[base0 + 3] += vi * g3;       // [0,3]
                            covUpperBuf[base0 + 4] += vi * g4;       // [0,4]
                            covUpperBuf[base0 + 5] += vi * g5;       // [0,5]
                            covUpperBuf[base0 + 6] += vi * g6;       // [0,6]
                            int base1 = covUpperBase[1];
                            double gv1d = g1 * vi;
                            covUpperBuf[base1 + 0] += gv1d * g1;     // [1,1]
                            covUpperBuf[base1 + 1] += gv1d * g2;     // [1,2]
                            covUpperBuf[base1 + 2] += gv1d * g3;     // [1,3]
                            covUpperBuf[base1 + 3] += gv1d * g4;     // [1,4]
                            covUpperBuf[base1 + 4] += gv1d * g5;     // [1,5]
                            covUpperBuf[base1 + 5] += gv1d * g6;     // [1,6]
                            int base2 = covUpperBase[2];
                            double gv2d = g2 * vi;
                            covUpperBuf[base2 + 0] += gv2d * g2;     // [2,2]
                            covUpperBuf[base2 + 1] += gv2d * g3;     // [2,3]
                            covUpperBuf[base2 + 2] += gv2d * g4;     // [2,4]
                            covUpperBuf[base2 + 3] += gv2d * g5;     // [2,5]
                            covUpperBuf[base2 + 4] += gv2d * g6;     // [2,6]
                            int base3 = covUpperBase[3];
                            double gv3d = g3 * vi;
                            covUpperBuf[base3 + 0] += gv3d * g3;     // [3,3]
                            covUpperBuf[base3 + 1] += gv3d * g4;     // [3,4]
                            covUpperBuf[base3 + 2] += gv3d * g5;     // [3,5]
                            covUpperBuf[base3 + 3] += gv3d * g6;     // [3,6]
                            int base4 = covUpperBase[4];
                            double gv4d = g4 * vi;
                            covUpperBuf[base4 + 0] += gv4d * g4;     // [4,4]
                            covUpperBuf[base4 + 1] += gv4d * g5;     // [4,5]
                            covUpperBuf[base4 + 2] += gv4d * g6;     // [4,6]
                            int base5 = covUpperBase[5];
                            double gv5d = g5 * vi;
                            covUpperBuf[base5 + 0] += gv5d * g5;     // [5,5]
                            covUpperBuf[base5 + 1] += gv5d * g6;     // [5,6]
                            int base6 = covUpperBase[6];
                            covUpperBuf[base6 + 0] += g6 * vi * g6;  // [6,6]
                            break;
                        }
                        case 8: { // 7 个自变量
                            double g1 = Xi[1];
                            double g2 = Xi[2];
                            double g3 = Xi[3];
                            double g4 = Xi[4];
                            double g5 = Xi[5];
                            double g6 = Xi[6];
                            double g7 = Xi[7];
                            int base0 = covUpperBase[0];
                            covUpperBuf[base0 + 0] += vi;            // [0,0]
                            covUpperBuf[base0 + 1] += vi * g1;       // [0,1]
                            covUpperBuf[base0 + 2] += vi * g2;       // [0,2]
                            covUpperBuf[base0 + 3] += vi * g3;       // [0,3]
                            covUpperBuf[base0 + 4] += vi * g4;       // [0,4]
                            covUpperBuf[base0 + 5] += vi * g5;       // [0,5]
                            covUpperBuf[base0 + 6] += vi * g6;       // [0,6]
                            covUpperBuf[base0 + 7] += vi * g7;       // [0,7]

                            int base1 = covUpperBase[1];
                            double gv1e = g1 * vi;
                            covUpperBuf[base1 + 0] += gv1e * g1;     // [1,1]
                            covUpperBuf[base1 + 1] += gv1e * g2;     // [1,2]
                            covUpperBuf[base1 + 2] += gv1e * g3;     // [1,3]
                            covUpperBuf[base1 + 3] += gv1e * g4;     // [1,4]
                            covUpperBuf[base1 + 4] += gv1e * g5;     // [1,5]
                            covUpperBuf[base1 + 5] += gv1e * g6;     // [1,6]
                            covUpperBuf[base1 + 6] += gv1e * g7;     // [1,7]

                            int base2 = covUpperBase[2];
                            double gv2e = g2 * vi;
                            covUpperBuf[base2 + 0] += gv2e * g2;     // [2,2]
                            covUpperBuf[base2 + 1] += gv2e * g3;     // [2,3]
                            covUpperBuf[base2 + 2] += gv2e * g4;     // [2,4]
                            covUpperBuf[base2 + 3] += gv2e * g5;     // [2,5]
                            covUpperBuf[base2 + 4] += gv2e * g6;     // [2,6]
                            covUpperBuf[base2 + 5] += gv2e * g7;     // [2,7]

                            int base3 = covUpperBase[3];
                            double gv3e = g3 * vi;
                            covUpperBuf[base3 + 0] += gv3e * g3;     // [3,3]
                            covUpperBuf[base3 + 1] += gv3e * g4;     // [3,4]
                            covUpperBuf[base3 + 2] += gv3e * g5;     // [3,5]
                            covUpperBuf[base3 + 3] += gv3e * g6;     // [3,6]
                            covUpperBuf[base3 + 4] += gv3e * g7;     // [3,7]

                            int base4 = covUpperBase[4];
                            double gv4e = g4 * vi;
                            covUpperBuf[base4 + 0] += gv4e * g4;     // [4,4]
                            covUpperBuf[base4 + 1] += gv4e * g5;     // [4,5]
                            covUpperBuf[base4 + 2] += gv4e * g6;     // [4,6]
                            covUpperBuf[base4 + 3] += gv4e * g7;     // [4,7]

                            int base5 = covUpperBase[5];
                            double gv5e = g5 * vi;
                            covUpperBuf[base5 + 0] += gv5e * g5;     // [5,5]
                            covUpperBuf[base5 + 1] += gv5e * g6;     // [5,6]
                            covUpperBuf[base5 + 2] += gv5e * g7;     // [5,7]

                            int base6 = covUpperBase[6];
                            double gv6e = g6 * vi;
                            covUpperBuf[base6 + 0] += gv6e * g6;     // [6,6]
                            covUpperBuf[base6 + 1] += gv6e * g7;     // [6,7]

                            int base7 = covUpperBase[7];
                            covUpperBuf[base7 + 0] += g7 * vi * g7;  // [7,7]
                            break;
                        }

                        // Not reached while smallDim is limited to nP <= 8, because nP is at least
                        // 1 here.
                        default:
                            break;
                    }
                }
            } else {
                // 通用路径：逐行累加上三角
                for (int i = 0; i < nInd; i++) {
                    double vi = bufV[i];
                    double[] Xi = X[i];

                    // 预取常用常量
                    double gty = Xi[1];

                    // 第 0 行
                    int p = covUpperBase[0];
                    covUpperBuf[p++] += vi; // [0,0]
                    covUpperBuf[p++] += vi * gty; // [0,1]
                    for (int c = 2; c < nP; c++) {
                        covUpperBuf[p++] += vi * Xi[c]; // [0,c]
                    }
                    // 第 1 行
                    p = covUpperBase[1];
                    double gty_vi = gty * vi;
                    covUpperBuf[p++] += gty_vi * gty; // [1,1]
                    for (int c = 2; c < nP; c++) {
                        covUpperBuf[p++] += gty_vi * Xi[c]; // [1,c]
                    }
                    // 第 2..(nP-1) 行
                    for (int r = 2; r < nP; r++) {
                        // Row r covers columns r..nP-1, so p walks the row's cells in order from
                        // its diagonal.
                        p = covUpperBase[r];
                        // 从对角元素开始
                        double xrvi = Xi[r] * vi;
                        for (int c = r; c < nP; c++) {
                            covUpperBuf[p++] += xrvi * Xi[c];
                        }
                    }
                }
            }

            // 3) 从上三角缓冲回填到 covarianceMatrix 并求逆
            // 将上三角缓冲写回 DenseDoubleMatrix2D，同时补充下三角
            for (int r = 0; r < nP; r++) {
                int p = covUpperBase[r];
                for (int c = r; c < nP; c++) {
                    double v = covUpperBuf[p++];
                    covarianceMatrix.setQuick(r, c, v);
                    if (r != c) covarianceMatrix.setQuick(c, r, v);
                }
            }

            // When the matrix is symmetric positive definite, solving the Cholesky system against
            // the identity gives its inverse. Otherwise, or if the decomposition throws, Colt's
            // general inverse is used. Either way covarianceMatrix becomes a new nP by nP matrix,
            // which the next iteration overwrites cell by cell.
            try {
                CholeskyDecomposition chol = new CholeskyDecomposition(covarianceMatrix);
                if (chol.isSymmetricPositiveDefinite()) {
                    // 避免创建临时 identity：直接用预分配 identityMatrix
                    covarianceMatrix = chol.solve(identityMatrix);
                } else {
                    covarianceMatrix = ALG.inverse(covarianceMatrix);
                }
            } catch (Exception e) {
                covarianceMatrix = ALG.inverse(covarianceMatrix);
            }

            // 4) 计算下一步更新量
            for (int i = 0; i < nInd; i++) bufT3[i] = Y[i] - bufP[i];

            // bufTemp becomes the score X^T(Y - P), again with column 0 counted as 1; it is zeroed
            // because it is accumulated with +=.
            java.util.Arrays.fill(bufTemp, 0.0);
            if (smallDim) {
                for (int i = 0; i < nInd; i++) {
                    double t3i = bufT3[i];
                    double[] Xi = X[i];
                    switch (nP) {
                        // Same fall-through as in step 1, but here case 1 also adds the intercept
                        // term, so every column 0..nP-1 is summed.
                        case 8:
                            bufTemp[7] += Xi[7] * t3i;
                        case 7:
                            bufTemp[6] += Xi[6] * t3i;
                        case 6:
                            bufTemp[5] += Xi[5] * t3i;
                        case 5:
                            bufTemp[4] += Xi[4] * t3i;
                        case 4:
                            bufTemp[3] += Xi[3] * t3i;
                        case 3:
                            bufTemp[2] += Xi[2] * t3i;
                        case 2:
                            bufTemp[1] += Xi[1] * t3i;
                        case 1:
                            bufTemp[0] += t3i;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                for (int i = 0; i < nInd; i++) {
                    double t3i = bufT3[i];
                    double[] Xi = X[i];
                    bufTemp[0] += t3i;
                    for (int j = 1; j < nP; j++) bufTemp[j] += Xi[j] * t3i;
                }
            }

            // 5) bufNcoef = covarianceMatrix * bufTemp
            java.util.Arrays.fill(bufNcoef, 0.0);
            // Newton step = inverse information times score. For an intercept-only model with 30
            // cases in 100 rows and coef 0: P = 0.5, V sums to 25, the score is 30 - 50 = -20, and
            // the step is -20 / 25 = -0.8.
            for (int r = 0; r < nP; r++) {
                double sum = 0.0;
                for (int c = 0; c < nP; c++) {
                    sum += covarianceMatrix.getQuick(r, c) * bufTemp[c];
                }
                bufNcoef[r] = sum;
            }

            // 6) 更新系数并检查收敛
            double delta = 0.0;
            // The step's L1 norm is compared with tolerateDiff. The step is applied even on the
            // iteration that converges.
            for (int j = 0; j < nP; j++) {
                double dj = bufNcoef[j];
                delta += Math.abs(dj);
                coef[j] += dj;
            }
            if (delta < tolerateDiff) {
                converge = true;
            }

            // Checked after the update, so at most maxIterTime + 1 steps run. A fit that converges
            // on step 51 still returns false, and coef and covarianceMatrix keep that iteration's
            // values while the epoch counters stay unchanged.
            it++;
            if (it > maxIterTime) {
                return false;
            }

        }
        // coef已更新，covarianceMatrix已更新
        covEpoch++;
        // The covariance kept here is the inverse information at the coefficients from before the
        // final step. Both counters move and every cached output stamp is cleared.
        coefEpoch++;
        orciEpoch = orEpoch = zvEpoch = ciEpoch = varEpoch = seEpoch = -1L;

        return true;
    }

    /**
     * calculate the log-likelihood of the fitted model
     *
     * @return lnL(mod)
     */
    public double getLnLk() {
        // Recomputes each fitted probability from coef with the same overflow-safe logistic as
        // fitLM5. It sums log p for rows whose Y is exactly 1 and log(1 - p) for all others,
        // looping to the nInd and nP fields.
        double lnlk = 0;
        for (int i = 0; i < nInd; i++) {
            double t = coef[0];
            for (int j = 1; j < nP; j++) {
                t += coef[j] * X[i][j];
            }
            double p = (t >= 0) ? (1.0 / (1.0 + Math.exp(-t))) : (Math.exp(t) / (1 + Math.exp(t)));
            lnlk += (Y[i] == 1) ? Math.log(p) : Math.log(1 - p);
        }
        return lnlk;
    }

    /**
     * calculate the p-value for the model
     *
     * @return double p-value for the whole model
     * @throws Exception if the chi-square p-value cannot be computed
     */
    public double getModelPValue() throws Exception {
        // Likelihood-ratio test against the intercept-only model, whose log-likelihood depends
        // only on the case fraction pi0 and equals n * (pi0 * ln pi0 + (1 - pi0) * ln(1 - pi0)).
        // For 30 cases in 100 rows this is 100 * (0.3 * (-0.847) - 0.357), about -61.1. If every Y
        // is 0 or every Y is 1, the null log-likelihood is NaN.
        double null_LL;
        double pi0 = 0.0;
        for (int i = 0; i < nInd; i++) {
            pi0 += Y[i];
        }
        pi0 = pi0 / nInd;
        null_LL = nInd * (pi0 * Math.log(pi0 / (1 - pi0)) + Math.log(1 - pi0));
        // Twice the log-likelihood gain, referred to chi-square with nP - 1 degrees of freedom,
        // one for each non-intercept column.
        double chiSqure = 2 * (getLnLk() - null_LL);
        return Probability.chiSquareComplemented(nP - 1, chiSqure);
    }

    /**
     * 计算偏差残差（Deviance Residuals）
     *
     * @return double[] 偏差残差
     */
    public double[] calcDevianceResiduals() {
        // Each residual is sign(y - p) * sqrt(-2 * that row's log-likelihood term). A case with p
        // = 0.8 gives sqrt(-2 ln 0.8) = 0.668, and a control with the same p gives -sqrt(-2 ln
        // 0.2) = -1.794. It uses the plain 1 / (1 + exp(-eta)) form and loops over coef.length
        // columns.
        double[] expectedVs = new double[nInd];
        for (int i = 0; i < nInd; i++) {
            double eta = coef[0];
            for (int j = 1; j < coef.length; j++) {
                eta += coef[j] * X[i][j];
            }
            double p = 1.0 / (1.0 + Math.exp(-eta));
            if (Y[i] == 1) {
                expectedVs[i] = Math.sqrt(-2 * Math.log(p));
            } else {
                expectedVs[i] = -Math.sqrt(-2 * Math.log(1 - p));
            }
        }
        return expectedVs;
    }

    /**
     * 选择特定参数进行卡方检验
     * H0参数为0
     *
     * @param testParameter 待检验的参数（注意：从0开始，因为0是intercept. 所以真正的变异是从1开始）
     * @return double p值
     * @throws Exception
     */
    public double getCoefPValue(int testParameter) throws Exception {
        // Wald test: Z = coef / SE, and Z^2 is referred to chi-square with 1 degree of freedom. Z
        // = 1.96 gives Z^2 = 3.84 and p of about 0.05. A completed fit is needed because getVar
        // reads covarianceMatrix.
        double[] var = getVar();
        double se = Math.sqrt(var[testParameter]);
        double Z = coef[testParameter] / se;
        return Probability.chiSquareComplemented(1, Z * Z);
    }

    /**
     * 选择特定参数进行双侧正态Z检验
     *
     * @param testParameter 待检验的参数（0是intercept）
     * @return double p值
     * @throws Exception
     */
    public double getCoefPValueWithTTest(int testParameter) throws Exception {
        // Same Wald Z with the two-sided normal tail 2 * Phi(-|Z|), which equals the chi-square
        // p-value above. For example, Z = -2 gives 2 * 0.0228 = 0.0455.
        double[] var = getVar();
        double se = Math.sqrt(var[testParameter]);
        double Z = coef[testParameter] / se;
        return 2 * Probability.normal(-Math.abs(Z));
    }

    /**
     * Reads the current coef directly, with no fit check; index 0 is the intercept.
     */
    public double getCoef(int testParameter) throws Exception {
        return coef[testParameter];
    }

    /**
     * Nagelkerke伪R方计算
     *
     * @return 伪R方
     */
    public double getNagelkerkeRSquare() {
        // Cox-Snell R^2 = 1 - (L0 / L)^(2/n), divided by its ceiling 1 - L0^(2/n) so that a
        // perfect fit scores 1. L0 is the same intercept-only likelihood used in getModelPValue,
        // and L comes from getLnLk.
        double pi0 = 0.0;
        for (int i = 0; i < nInd; i++) pi0 += Y[i];
        pi0 = pi0 / nInd;
        double null_LL = nInd * (pi0 * Math.log(pi0 / (1 - pi0)) + Math.log(1 - pi0));
        double r = 1 - Math.pow(Math.exp(null_LL - getLnLk()), (2.0 / nInd));
        r = r / (1 - Math.pow(Math.exp(null_LL), (2.0 / nInd)));
        return r;
    }

    // ---------- 全量输出改为缓存 + epoch ----------
    public double[] getVar() {
        // Diagonal of covarianceMatrix, rebuilt whenever covEpoch has moved. A rebuild clears the
        // SE, Z, CI and OR-CI stamps so they are recomputed from the new variances. The returned
        // array is the cache itself and is overwritten in place on later rebuilds.
        if (outVar == null || outVar.length != nP || varEpoch != covEpoch) {
            if (outVar == null || outVar.length != nP) outVar = new double[nP];
            for (int i = 0; i < nP; i++) outVar[i] = covarianceMatrix.getQuick(i, i);
            varEpoch = covEpoch;
            // 级联失效派生量
            orciEpoch = ciEpoch = zvEpoch = seEpoch = -1L;
        }
        return outVar;
    }

    public double[] getSE() {
        // Square roots of getVar's entries. Calling getVar first may itself refresh the variances
        // and clear the stamps of the outputs derived from them.
        if (outSE == null || outSE.length != nP || seEpoch != covEpoch) {
            double[] var = getVar();
            if (outSE == null || outSE.length != nP) outSE = new double[nP];
            for (int i = 0; i < nP; i++) outSE[i] = Math.sqrt(var[i]);
            seEpoch = covEpoch;
            orciEpoch = ciEpoch = zvEpoch = -1L;
        }
        return outSE;
    }

    public double[] getOR() {
        // exp(coef), cached against coefEpoch alone because it never reads the covariance. A
        // coefficient of 0.693 gives an odds ratio of 2.
        if (outOR == null || outOR.length != nP || orEpoch != coefEpoch) {
            if (outOR == null || outOR.length != nP) outOR = new double[nP];
            for (int i = 0; i < nP; i++) outOR[i] = Math.exp(coef[i]);
            orEpoch = coefEpoch;
        }
        return outOR;
    }

    public double[] getZv() {
        // The stamp max(coefEpoch, covEpoch) moves on every successful fitLM5. A setCoef alone can
        // leave the max unchanged, and setCoef also writes -1 to this stamp, which keeps the cache
        // from being reused.
        if (outZv == null || outZv.length != nP || zvEpoch != Math.max(coefEpoch, covEpoch)) {
            double[] se = getSE();
            if (outZv == null || outZv.length != nP) outZv = new double[nP];
            for (int i = 0; i < nP; i++) outZv[i] = coef[i] / se[i];
            zvEpoch = Math.max(coefEpoch, covEpoch);
        }
        return outZv;
    }

    public double[][] getConfidenceInterval() {
        // Wald 95% interval coef +/- 1.96 * SE. coef 0.5 with SE 0.1 gives [0.304, 0.696].
        if (outCI == null || outCI.length != nP || ciEpoch != Math.max(coefEpoch, covEpoch)) {
            double[] se = getSE();
            if (outCI == null || outCI.length != nP) outCI = new double[nP][2];
            for (int i = 0; i < nP; i++) {
                double s = se[i];
                outCI[i][0] = coef[i] - 1.96 * s;
                outCI[i][1] = coef[i] + 1.96 * s;
            }
            ciEpoch = Math.max(coefEpoch, covEpoch);
        }
        return outCI;
    }

    public double[][] getORConfidenceInterval() {
        // The same interval mapped through exp, so it brackets the odds ratio. With the numbers
        // above it is [1.355, 2.006].
        if (outORCI == null || outORCI.length != nP || orciEpoch != Math.max(coefEpoch, covEpoch)) {
            double[] se = getSE();
            if (outORCI == null || outORCI.length != nP) outORCI = new double[nP][2];
            for (int i = 0; i < nP; i++) {
                double s = se[i];
                outORCI[i][0] = Math.exp(coef[i] - 1.96 * s);
                outORCI[i][1] = Math.exp(coef[i] + 1.96 * s);
            }
            orciEpoch = Math.max(coefEpoch, covEpoch);
        }
        return outORCI;
    }

    /**
     * Linear predictor with scores indexed like the columns of X. scores[0] is skipped because the
     * intercept enters as coef[0] alone. Returns 1 / (1 + f * exp(-eta)), the logistic of eta - ln
     * f: with eta = 0 it is 0.5 for f = 1 and 0.25 for f = 3.
     */
    public double getGivenProbability(double[] scores) {
        double p = coef[0];
        for (int i = 1; i < coef.length; ++i) {
            p += coef[i] * scores[i];
        }
        p = 1 + priorCorrectionFactor * Math.exp(-p);
        return 1 / p;
    }

    /**
     * Returns the live array that the next fitLM5 overwrites in place.
     */
    public double[] getCoefs() {
        return coef;
    }

    @Override
    public String toString() {
        // getSE is only called once coef and covarianceMatrix are both present; otherwise no model
        // is reported.
        double[] coef_SE = (coef == null || covarianceMatrix == null) ? null : getSE();
        StringBuilder result = new StringBuilder();

        // A null SE array means coef or covarianceMatrix is missing, so only the no-model message
        // is written.
        if (coef_SE == null) {
            result.append(": No model built yet.");
        } else {
            result.append("\nCoefficients...\n")
                    .append("Variable      Coeff.      td. Error       z value      Pr(>|z|)\n");

            // Variables 1..nP-1 are listed first and the intercept last. Each z is coef / SE, and
            // its p-value is the chi-square 1-df tail of z^2, as in getCoefPValue.
            int j = 1;
            try {
                while (j < nP) {
                    result.append(String.format("%8.0f", (float) j));
                    result.append(" ").append(String.format("%10.4f", coef[j]));
                    result.append(" ").append(String.format("%10.4f", coef_SE[j]));
                    result.append(" ").append(String.format("%10.4f", coef[j] / coef_SE[j]));
                    result.append(" ").append(String.format("%10.4f", Probability.chiSquareComplemented(1, Math.pow(coef[j] / coef_SE[j], 2))));
                    result.append("\n");
                    j++;
                }

                result.append("Intercept ");
                result.append(" ").append(String.format("%10.4f", coef[0]));
                result.append(" ").append(String.format("%10.4f", coef_SE[0]));
                result.append(" ").append(String.format("%10.4f", coef[0] / coef_SE[0]));
                result.append(" ").append(String.format("%10.4f", Probability.chiSquareComplemented(1, Math.pow(coef[0] / coef_SE[0], 2))));
                result.append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            result.append("\nOdds Ratios...\n")
                    .append("Variable         O.R.\n");

            j = 1;
            while (j < nP) {
                result.append(String.format("%8.0f", (float) j));
                double ORc = Math.exp(coef[j]);
                // Odds ratios above 1e10 are printed with Double's default string, which uses
                // exponent form, instead of the fixed %12.4f width.
                result.append(" ").append(ORc > 10000000000.0 ? ORc + "" : String.format("%12.4f", ORc));
                result.append("\n");
                j++;
            }

            result.append("Significance of the model with these variable(s) ");
            result.append(" p-value ");
            try {
                // Appends the likelihood-ratio p-value from getModelPValue for the model as a
                // whole.
                result.append(getModelPValue());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Reloads data the same way the constructor does. The intercept branch sets nP directly
     * without clearing buffers; fitLM5 and the output getters compare buffer lengths with nP and
     * replace buffers of another width there.
     */
    public void reset(double[][] X, double[] Y, boolean addIntercept) {
        if (!addIntercept) {
            setX(X);
        } else {
            double[][] newX = new double[X.length][X[0].length + 1];
            for (int i = 0; i < X.length; ++i) {
                newX[i][0] = 1;
                System.arraycopy(X[i], 0, newX[i], 1, X[0].length);
            }
            this.X = newX;
            nP = this.X[0].length;
        }
        setY(Y);
    }

    /**
     * Clears data, estimates and every nP-dependent buffer, so the object must be given new data
     * and refitted before any statistic is read.
     */
    public void reset() {
        nP = 0;
        nInd = 0;
        coef = null;
        covarianceMatrix = null;
        Y = null;
        X = null;
        // 清空缓冲/维度相关状态，防止后续 shape 变化时问题
        invalidateBuffersOnDimChange();
    }

    // Testing main method using 10,000 samples
    public static void main(String[] args) throws Exception {
        // The fixed seed 1000 makes the random data, and so the printed fit, the same on every
        // run. Outcomes are drawn independently of the predictors, so the data carry no built-in
        // genotype effect.
        int nrow = 10000;
        int ncol = 3;     // Genotype(0) + Covariates(1, 2); intercept is added by the constructor

        Random random = new Random(1000L);
        double[][] X = new double[nrow][ncol];
        double[] Y = new double[nrow];

        // Generate random data
        for (int i = 0; i < nrow; ++i) {
            X[i][0] = random.nextInt(3); // Genotype: 0, 1, 2
            for (int j = 1; j < ncol; ++j) {
                X[i][j] = random.nextDouble();
            }
            Y[i] = random.nextInt(2); // Random Case/Control
        }

        System.out.println("Testing Optimized LogisticRegressionGty...");
        long l = System.currentTimeMillis();
        // With the intercept added nP = 4, so this fit takes the unrolled small-dimension path.
        LogisticRegressionGty logisticRegression = new LogisticRegressionGty(X, Y, true);

        logisticRegression.fitLM5();
        double[] coefs = logisticRegression.getCoefs();
        // Index 1 is the genotype column because the constructor placed the intercept at index 0.
        double p = logisticRegression.getCoefPValueWithTTest(1);

        System.out.println("Fit time: " + (System.currentTimeMillis() - l) + " ms");
        System.out.println("Coefficients: " + Arrays.toString(coefs));
        System.out.println("P-value (Genotype): " + p);
        System.out.println("SE: " + Arrays.toString(logisticRegression.getSE()));
        System.out.println("OR: " + Arrays.toString(logisticRegression.getOR()));
    }
}
