/*
 * Combines per-variant chi-square statistics from the index range [startIndex, endIndex) of a
 * variant list into region-level results, using the matching block of a correlation-type matrix.
 * Some methods turn the statistics into an effective chi-square and degrees of freedom and then a
 * gamma p-value; others turn them into a heritability estimate (ehe) with a variance. xInitial,
 * initialMu and singleSolve work in that order as a non-negative quadratic coordinate solver:
 * start values, then the gradient, then in-place updates of both. The public prevalenceWeight
 * field lives on the single enum instance, so whatever value it holds switches eheSolver and
 * condiEheSolver between their NaN path and their case/control path for every caller.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Gamma;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.kggsum.analysis.GeneLevelAssocTestEJML;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.VarStatSum;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.ejml.data.DMatrixRMaj;
import org.ejml.data.FMatrixRMaj;
import org.ejml.dense.row.CommonOps_FDRM;
import org.ejml.dense.row.linsol.svd.SolvePseudoInverseSvd_FDRM;

/**
 * The only constant, so every caller shares one solver and its prevalenceWeight value.
 */
public enum ECSSolver {
    INSTANCE;

    final int MAX_ITER = 1000000; //The maximum iterations when optimizing
    final double REL_TOL = 1e-6; //The error when stopping the optimization
    /**
     * NaN selects the branch that uses only the first effective sample size; any other value
     * becomes a multiplier divided by casePro·(1 - casePro).
     */
    public double prevalenceWeight = Double.NaN;

    /**
     * Fills a rowNum x colNum start matrix with half the largest of the first b.numRows entries of
     * b, read by linear index. The maximum starts at 0, so if every b entry is at most 0 the start
     * is all zeros; with b = [2, 6, -1], every cell becomes 3.
     */
    public FMatrixRMaj xInitial0(int rowNum, int colNum, FMatrixRMaj b) {
        FMatrixRMaj initialX = new FMatrixRMaj(rowNum, colNum);
        double maxValue = 0.0;
        for (int i = 0; i < b.numRows; i++) {
            if (b.get(i) > maxValue) {
                maxValue = b.get(i);
            }
        }
        for (int i = 0; i < rowNum; i++) {
            for (int j = 0; j < colNum; j++) {
                initialX.set(i, j, (float) (maxValue * 0.5));
            }
        }
        return initialX;
    }

    /**
     * Same start value as xInitial0, but it scans b's whole backing array and writes the result
     * array directly.
     */
    public static FMatrixRMaj xInitial(int rowNum, int colNum, FMatrixRMaj b) {
        FMatrixRMaj initialX = new FMatrixRMaj(rowNum, colNum);
        float[] bData = b.getData();
        float maxValue = 0.0f;

        // 优化循环求解最大值
        for (float value : bData) {
            if (value > maxValue) {
                maxValue = value;
            }
        }
        float initialValue = maxValue * 0.5f;

        // 直接访问底层数组进行初始化
        float[] xData = initialX.getData();
        for (int i = 0; i < xData.length; i++) {
            xData[i] = initialValue;
        }

        return initialX;
    }

    /**
     * Builds mu = h·x - Aᵀb, which is the gradient of 0.5·xᵀhx - (Aᵀb)ᵀx when h is symmetric; each
     * buffer has A.numRows rows.
     */
    public FMatrixRMaj initialMu0(FMatrixRMaj h, FMatrixRMaj A, FMatrixRMaj x, FMatrixRMaj b) {
        FMatrixRMaj hMultX = new FMatrixRMaj(A.numRows, 1);
        FMatrixRMaj ATransMultB = new FMatrixRMaj(A.numRows, 1);
        FMatrixRMaj muX = new FMatrixRMaj(A.numRows, 1);
        CommonOps_FDRM.mult(h, x, hMultX);
        CommonOps_FDRM.multTransA(A, b, ATransMultB); //Calculate A^Tb
        // add(a, beta, b, c) stores a + beta·b, so a beta of -1 gives the subtraction.
        CommonOps_FDRM.add(hMultX, -1, ATransMultB, muX);
        return muX;
    }

    /**
     * Gives the same result as initialMu0 in a single buffer: muX first holds h·x, and
     * multAddTransA then adds -1·Aᵀb to it in place.
     */
    public static FMatrixRMaj initialMu(FMatrixRMaj h, FMatrixRMaj A, FMatrixRMaj x, FMatrixRMaj b) {
        int numRows = A.numRows;
        FMatrixRMaj muX = new FMatrixRMaj(numRows, 1);

        CommonOps_FDRM.mult(h, x, muX);

        // 直接计算muX = hx - (A^T)b 避免创建临时矩阵
        CommonOps_FDRM.multAddTransA(-1.0f, A, b, muX);

        return muX;
    }

    /**
     * Optimize the function, an iterative algorithm for barrier Newton optimization with unconstrained optimization.
     *
     * @param X
     * @param mu
     * @param h
     * @param org_max_iter
     * @param rel_tol
     * @return Optimized solution matrix.
     */
    public float[] singleSolve0(FMatrixRMaj X, FMatrixRMaj mu, FMatrixRMaj h, int org_max_iter, double rel_tol) {
        // Projected coordinate descent: each coordinate takes the Newton step x_i - mu_i / h_ii,
        // clipped at 0, and mu is corrected by column i of h times the change so that it stays the
        // gradient. arrX and arrMu are the backing arrays, so X and mu change in place and the
        // return value is X's own array; h is read as row-major n x n, with n the length of x.
        int iter = 0;
        // Starting above the tolerance makes sure the first sweep runs.
        double error = rel_tol + 1;
        float[] arrX = X.getData();
        float[] arrMu = mu.getData();
        float[] arrH = h.getData();
        // Because the loop tests iter++ < max_iter, at most org_max_iter - 2 sweeps run unless the
        // cap is raised below.
        int max_iter = org_max_iter - 2;
        while ((error > rel_tol) && (iter++ < max_iter)) {
            error = 0;
            double errorTemp;
            for (int i = 0; i < arrX.length; i++) {
                // Example: x_i = 1, mu_i = 4, h_ii = 2 gives 1 - 2 = -1, which is clipped to 0, so
                // errorI = -1.
                double afterXi = Math.max(0.0f, arrX[i] - arrMu[i] / arrH[i * arrX.length + i]);
                double errorI = afterXi - arrX[i];
                // TODO the threshold is fixed. can't identify the range of variantion since the likelihood is variable
                if (Math.abs(errorI) > 1E-9) {
                    for (int j = 0; j < mu.numRows; j++) {
                        arrMu[j] += (float) (arrH[j * arrX.length + i] * errorI);
                    }
                    // The relative change is 2|Δ| / (new + old); going from 1 to 0 gives 2·1 / 1 =
                    // 2. The 1e-16 keeps the divisor above zero.
                    errorTemp = 2 * Math.abs(errorI) / (1E-16 + afterXi + arrX[i]);
                    if (errorTemp > error) {
                        error = errorTemp;
                        // When a new error maximum appears on or after the capped sweep, the cap
                        // is raised to 2·org_max_iter. After that, iter >= max_iter and iter <
                        // 2·org_max_iter cannot both hold, so the cap is raised at most once.
                        if ((iter >= max_iter) && (iter < org_max_iter * 2)) {
                            max_iter = org_max_iter * 2;
                        }
                    }
                    arrX[i] = (float) afterXi;
                }
            }
        }
        return arrX;
    }

    /**
     * Same descent as singleSolve0, with three differences: every coordinate, however small its
     * change, is written back and counted in the error; the mu update runs over n rows; and the
     * cap check comes once after each sweep.
     */
    public static float[] singleSolve(FMatrixRMaj X, FMatrixRMaj mu, FMatrixRMaj h, int orgMaxIter, double relTol) {
        int iter = 0;
        double error = relTol + 1;
        float[] arrX = X.getData();
        float[] arrMu = mu.getData();
        float[] arrH = h.getData();
        int n = arrX.length;
        int maxIter = orgMaxIter - 2;

        // 预缓存Hessian对角元素提升内存访问效率
        float[] diagH = new float[n];
        for (int i = 0; i < n; i++) {
            diagH[i] = arrH[i * n + i];
        }

        while ((error > relTol) && (iter++ < maxIter)) {
            error = 0;
            for (int i = 0; i < n; i++) {
                // 优化变量计算顺序和类型
                float xiOld = arrX[i];
                float hiInv = 1.0f / diagH[i]; // 倒数预计算
                float deltaXi = xiOld - arrMu[i] * hiInv;
                float xiNew = Math.max(0.0f, deltaXi);
                float errorI = xiNew - xiOld;

                if (Math.abs(errorI) > 1e-9f) {
                    // 更新mu数组
                    for (int j = 0; j < n; j++) {
                        arrMu[j] += arrH[j * n + i] * errorI;
                    }
                }

                // 误差更新
                double errorTemp = 2.0f * Math.abs(errorI) / (1e-16 + xiNew + xiOld);
                error = Math.max(error, errorTemp);
                arrX[i] = xiNew;
            }
            // 动态迭代上限调整
            if (iter >= maxIter && iter < orgMaxIter * 2) {
                maxIter = orgMaxIter * 2;
            }
        }
        return arrX;
    }

    /**
     * Solving linear equations using EJML.
     *
     * @param chiSquareCorMatrix
     * @param pValueWeightList
     * @param startIndex
     * @param endIndex
     * @return
     * @throws Error
     */
    public RegionStatSum ejmlLinearSolver(FMatrixRMaj chiSquareCorMatrix, List<VarStatSum> pValueWeightList, int startIndex, int endIndex) throws Error, Exception {
        // len is the block width; list positions and matrix rows and columns both use absolute
        // indices from startIndex up to, but not including, endIndex.
        int len = endIndex - startIndex;
        boolean useRobust = false; //TODO not support YET

        double eDf, eChiSquare;
        if (useRobust) {
            double[][] covMat = new double[len][len];
            double[][] obsMat = new double[len][2];
            for (int i = startIndex; i < endIndex; i++) {
                VarStatSum var = pValueWeightList.get(i);
                obsMat[i - startIndex][0] = 1.0;
                obsMat[i - startIndex][1] = var.chiSquare;
                for (int j = 0; j < len; j++) {
                    covMat[i - startIndex][j] = chiSquareCorMatrix.get(i, j + startIndex);
                }
            }
            RealMatrix A = MatrixUtils.createRealMatrix(covMat);
            RealMatrix Y = MatrixUtils.createRealMatrix(obsMat);

            RealMatrix X = RobustSolver.solveRobustly(A, Y, 1e-6);
            eDf = 0.0;
            eChiSquare = 0.0;
            for (int i = 0; i < len; i++) {
                eDf += X.getEntry(i, 0);
                eChiSquare += X.getEntry(i, 1);
            }
        } else {
            // Copies the square block of rows and columns [startIndex, endIndex); the end index is
            // exclusive, as EJML's extract expects.
            FMatrixRMaj subChiSquareCorMatrix = CommonOps_FDRM.extract(chiSquareCorMatrix, startIndex, endIndex, startIndex, endIndex);
            FMatrixRMaj chiSquares = new FMatrixRMaj(len, 1);
            FMatrixRMaj dfs = new FMatrixRMaj(len, 1);
            // Adding into freshly zeroed matrices works as assignment; each variant counts as one
            // degree of freedom.
            for (int i = startIndex; i < endIndex; i++) {
                VarStatSum var = pValueWeightList.get(i);
                chiSquares.add(i - startIndex, 0, (float) var.chiSquare);
                dfs.add(i - startIndex, 0, 1);
            }
            // Entry 0 of the returned array is taken as the effective chi-square and entry 1 as
            // the effective degrees of freedom.
            double[] effs = SymmetricLinearSolver.solveLinearEquation(subChiSquareCorMatrix, chiSquares, dfs);
            eChiSquare = effs[0];
            eDf = effs[1];

            // A negative chi-square is clipped to 0, and a negative df is set to 1e-3 rather than
            // 0, so the gamma shape below stays positive.
            if (eChiSquare < 0.0)
                eChiSquare = 0.0;
            if (eDf < 0.0)
                eDf = 1E-3;
        }

        // The regularized upper incomplete gamma Q(df/2, chi/2) is the chi-square survival
        // probability; with df = 2 and chi = 2, Q(1, 1) = e^-1 ≈ 0.368.
        double p = Gamma.incompleteGammaComplement(eDf / 2, eChiSquare / 2);
        return new RegionStatSum(null, null, -1, p, eChiSquare, eDf);
    }

    /**
     * Builds z-scores as √chi-square, so they carry no sign, and a unit-diagonal correlation block
     * made from the absolute values of the upper triangle of rCorMatrix, mirrored to both sides.
     * unsafe_get skips bounds checks, so every index pair must lie inside rCorMatrix.
     */
    public RegionStatSum ejmlZScoreSolver(FMatrixRMaj rCorMatrix, List<VarStatSum> pValueWeightList, int startIndex, int endIndex) throws Error {
        int len = endIndex - startIndex;
        DMatrixRMaj subRCorMatrix = new DMatrixRMaj(len, len);
        DMatrixRMaj zScores = new DMatrixRMaj(len, 1);

        for (int i = startIndex; i < endIndex; i++) {
            VarStatSum var = pValueWeightList.get(i);
            zScores.add(i - startIndex, 0, Math.sqrt(var.chiSquare));
            subRCorMatrix.unsafe_set(i - startIndex, i - startIndex, 1.0);
            for (int j = i + 1; j < endIndex; j++) {
                double r = rCorMatrix.unsafe_get(i, j);
                r = Math.abs(r);
                subRCorMatrix.unsafe_set(i - startIndex, j - startIndex, r);
                subRCorMatrix.unsafe_set(j - startIndex, i - startIndex, r);
            }
        }

        GeneLevelAssocTestEJML.TestResult result = GeneLevelAssocTestEJML.calculateMarginalPValue(zScores, subRCorMatrix, GeneLevelAssocTestEJML.InversionStrategy.AUTO_REGULARIZATION, 0.0);
        return new RegionStatSum(null, null, -1, result.getpValue(), result.getTestStatistic(), result.getDegreesOfFreedom());
    }

    /**
     * Solving the optimization problem by the nnlm method.
     *
     * @param chiSquareCorMatrix
     * @param pValueWeightList
     * @param startIndex
     * @param endIndex
     * @return
     * @throws Error
     */
    public RegionStatSum nnlmSolver(FMatrixRMaj chiSquareCorMatrix, List<VarStatSum> pValueWeightList, int startIndex, int endIndex) throws Error, Exception {
        // Builds the same chi-square and all-ones df vectors as ejmlLinearSolver; the two matrices
        // returned by the solver hold per-variant contributions to the chi-square and to the df.
        int len = endIndex - startIndex;
        FMatrixRMaj subChiSquareCorMatrix, chiSquares, dfs;
        chiSquares = new FMatrixRMaj(len, 1);
        dfs = new FMatrixRMaj(len, 1);
        for (int i = startIndex; i < endIndex; i++) {
            VarStatSum var = pValueWeightList.get(i);
            chiSquares.add(i - startIndex, 0, (float) var.chiSquare);
            dfs.add(i - startIndex, 0, 1f);
        }
        subChiSquareCorMatrix = CommonOps_FDRM.extract(chiSquareCorMatrix, startIndex, endIndex, startIndex, endIndex);

        FMatrixRMaj[] res = SymmetricLinearSolver.nnlmSolver(subChiSquareCorMatrix, chiSquares, dfs);

        float[] eChiSquares = res[0].getData();
        float[] eDfs = res[1].getData();
        // Each returned vector is reduced to one total before the same clipping as in
        // ejmlLinearSolver.
        double eChiSquare = Summary.sum(eChiSquares);
        double eDf = Summary.sum(eDfs);
        if (eChiSquare < 0.0)
            eChiSquare = 0.0;
        if (eDf < 0.0)
            eDf = 1E-3;

        // An infinite total returns null instead of a result, so callers must handle null.
        if (Double.isInfinite(eChiSquare) || Double.isInfinite(eDf)) {
            return null;
        }

        // An ArithmeticException from the gamma routine is logged with both inputs and then
        // rethrown as a RuntimeException.
        try {
            double p = Gamma.incompleteGammaComplement(eDf / 2, eChiSquare / 2);
            return new RegionStatSum(null, null, -1, p, eChiSquare, eDf);
        } catch (ArithmeticException e) {
            SetupApplication.GlobalLogger.error("Too large values {}, {} for Gamma.incompleteGammaComplement", eDf, eChiSquare);
            throw new RuntimeException(e);
        }
    }

    /**
     * h^2 = (y0 - mu) * V^-1 * (y0 - mu)^T - D, can be approximated as, h^2 = Asr * y0^T /mu - D
     * var(h^2)
     *
     * @param chiSquareCorMatrix
     * @param pValueWeightList
     * @param amplificationFolder
     * @return
     * @throws Error
     */
    public RegionStatSum eheSolver(FMatrixRMaj chiSquareCorMatrix, List<VarStatSum> pValueWeightList, int startIndex, int endIndex, double amplificationFolder, boolean isSignificant) throws Error {
        // Per variant, marginal heritability is chi - 1 and its delta-method variance is 4·chi -
        // 2, floored at 0. On the NaN path, with N the first effective size, h2 = amp·(chi - 1) /
        // (N + chi - 1) and se = amp·√var / N; for chi = 11, N = 1000 and amp = 1 that gives h2 =
        // 10 / 1010 ≈ 0.0099 and se = √42 / 1000 ≈ 0.0065.
        int len = endIndex - startIndex;
        FMatrixRMaj marginalHerits = new FMatrixRMaj(len, 1);
        FMatrixRMaj marginalHeritSEs = new FMatrixRMaj(len, 1);
        // h2, se and totalSampleSize keep the last variant's values after the loop, and the
        // single-variant return below relies on that.
        double h2 = 0.0, var = 0.0, se = 0.0, totalSampleSize = 1.0, avgSampleSize = 0.0;

        VarStatSum oriVariant;
        for (int i = startIndex; i < endIndex; i++) {
            oriVariant = pValueWeightList.get(i);
            h2 = oriVariant.chiSquare - 1;  // h^2

            //Delta method : var(Y^2) = ((E(y^2))'^2) * var(Y)
            var = 4 * oriVariant.chiSquare - 2;
            if (var < 0.0) var = 0.0; // Logically, it will be greater zero.

            // transferring to the liability scale
            DoubleList ccSampleSize = oriVariant.effectiveSampleSizes;

            if (Double.isNaN(prevalenceWeight)) { //TODO If it is a quantitative phenotype ?
                totalSampleSize = ccSampleSize.fastGet(0);
                h2 = amplificationFolder * h2 / (totalSampleSize + h2);
                se = amplificationFolder * Math.sqrt(var) / totalSampleSize;
            } else {
                double casePro = 1 / 2.0;
                // casePro is the case share of the total, and t = prevalenceWeight / (casePro·(1 - casePro)).
                // A single size stands for both groups, giving casePro 0.5.
                totalSampleSize = ccSampleSize.fastGet(0) + ccSampleSize.fastGet(ccSampleSize.size() > 1 ? 1 : 0);
                // Example: sizes 2000 and 6000 give N = 8000 and casePro = 0.25, so t =
                // prevalenceWeight / 0.1875.
                casePro = ccSampleSize.fastGet(0) / totalSampleSize;
                double t = prevalenceWeight / (casePro * (1 - casePro));
                // The variance is not assumed to be zero here.
                h2 = amplificationFolder * h2 / (totalSampleSize + h2);
                h2 = t * h2;
                se = amplificationFolder * Math.sqrt(var) / totalSampleSize;
                se = t * se;
            }

            avgSampleSize += 1.0 / totalSampleSize;
            marginalHerits.add(i - startIndex, 0, (float) h2);
            marginalHeritSEs.set(i - startIndex, 0, (float) se);
        }

        double ehe = 0.0;
        double eheVar = 0.0;

        // If there is just one SNP here, just return it.
        if (len == 1) {
            ehe = h2 / amplificationFolder;
            eheVar = se / amplificationFolder;
            return new RegionStatSum(ehe, eheVar * eheVar);
        }

        FMatrixRMaj subChiSquareCorMatrix = CommonOps_FDRM.extract(chiSquareCorMatrix, startIndex, endIndex, startIndex, endIndex);
        FMatrixRMaj AInvers = subChiSquareCorMatrix.createLike();
        // invertSPD returns false when the block is not positive definite; the SVD pseudo-inverse
        // then fills AInvers instead.
        if (!CommonOps_FDRM.invertSPD(subChiSquareCorMatrix, AInvers)) {
            SolvePseudoInverseSvd_FDRM svd = new SolvePseudoInverseSvd_FDRM();
            svd.setA(subChiSquareCorMatrix);
            svd.invert(AInvers);
        }

        FMatrixRMaj ehelHerits = marginalHerits.createLike();
        // ehe = 1ᵀA⁻¹h / amp. Example: A = [[1, 0.5], [0.5, 1]] and h = [0.01, 0.01] give A⁻¹h ≈
        // [0.00667, 0.00667], so ehe ≈ 0.0133 when amp = 1.
        CommonOps_FDRM.mult(AInvers, marginalHerits, ehelHerits);
        ehe = CommonOps_FDRM.elementSum(ehelHerits) / amplificationFolder;

        // A non-positive estimate returns at once with variance 0, so no variance is computed for
        // it.
        if (ehe <= 0) {
            eheVar = 0.;
            return new RegionStatSum(ehe, eheVar);
        }

        // The diagonal matrix holds each variant's standard error; it scales the correlation
        // matrix from both sides in the variance formula.
        FMatrixRMaj diag = new FMatrixRMaj(subChiSquareCorMatrix.numRows, subChiSquareCorMatrix.numCols);
        CommonOps_FDRM.fill(diag, 0f);
        for (int i = 0; i < subChiSquareCorMatrix.numCols; i++) {
            double v = marginalHeritSEs.get(i, 0);
            diag.set(i, i, (float) (v)); // TODO may like to divide by sqrt(N)
        }

        FMatrixRMaj ASR;
        // If only significant signals are input, the square root of the correlations is used as the variance inflation
        if (isSignificant) {
            // createLike returns a zero-filled matrix of the same shape; every cell is then set,
            // with 1 on the diagonal and square roots of the block's entries mirrored off it.
            ASR = subChiSquareCorMatrix.createLike();
            for (int i = 0; i < subChiSquareCorMatrix.numCols; i++) {
                ASR.set(i, i, 1.0f);
                for (int j = i + 1; j < subChiSquareCorMatrix.numCols; j++) {
                    double v = subChiSquareCorMatrix.get(i, j);
                    v = Math.sqrt(v);
                    ASR.set(i, j, (float) v);
                    ASR.set(j, i, (float) v);
                }
            }
        } else {
            // Otherwise, the subChiSquareCorMatrix matrix is exactly what we want
            ASR = subChiSquareCorMatrix;
        }

        // The variance of eheFull can be represented as follow equation:
        // Y * diag * A * diag * Y'
        // It can also represented as follow equation.
        // Y * diag * A * diag'  * Y'
        //Either representation is correct.
        eheVar = caclEHEVarCov(AInvers, diag, ASR, AInvers, AInvers.getNumCols());
        // The estimate was divided by amp once, so its variance is divided by amp².
        eheVar = eheVar / amplificationFolder / amplificationFolder;
        return new RegionStatSum(ehe, eheVar);
    }

    /**
     * Uses the whole list and the whole matrix, which must be len x len. The first breakPoint
     * variants form a subset, and the result is eheFull - eheSub with variance Var(full) +
     * Var(sub) - 2·Cov(full, sub).
     */
    public RegionStatSum condiEheSolver(FMatrixRMaj chiSquareCorMatrix, List<VarStatSum> pValueWeightList, int breakPoint, double amplificationFolder, boolean isSignificant) throws Error {
        int len = pValueWeightList.size();
        FMatrixRMaj marginalHerits = new FMatrixRMaj(len, 1);
        FMatrixRMaj marginalHeritSEs = new FMatrixRMaj(len, 1);
        double h2 = 0.0, var = 0.0, totalSampleSize = 1.0, avgSampleSize = 0.;

        VarStatSum oriVariant;
        DoubleList ccSampleSize = null;
        for (int i = 0; i < len; i++) {
            oriVariant = pValueWeightList.get(i);
            h2 = oriVariant.chiSquare - 1;  // h^2

            //Delta method : var(Y^2) = ((E(y^2))'^2) * var(Y)
            var = 4 * oriVariant.chiSquare - 2;
            if (var < 0.0) var = 0.0;

            // transferring to the liability scale
            ccSampleSize = oriVariant.effectiveSampleSizes;

            // The NaN path scales h2 as eheSolver does and leaves var unchanged; the other path
            // scales both h2 and var by the prevalence factor.
            if (Double.isNaN(prevalenceWeight)) {//If it is a quantitative phenotype ?
                totalSampleSize = ccSampleSize.fastGet(0);
                h2 = amplificationFolder * h2 / (totalSampleSize + h2);
            } else {
                double casePro = 1 / 2.0;
                totalSampleSize = ccSampleSize.fastGet(0) + ccSampleSize.fastGet(ccSampleSize.size() > 1 ? 1 : 0);
                casePro = ccSampleSize.fastGet(0) / totalSampleSize;
                // Unlike eheSolver, h2 is not added to the denominator here.
                h2 = amplificationFolder * h2 * prevalenceWeight / (totalSampleSize * casePro * (1 - casePro));
                var = prevalenceWeight * var / (casePro * (1 - casePro));
            }

            marginalHerits.add(i, 0, (float) h2);
            // This stores the amplified standard error per sample size, so diag below carries standard errors.
            marginalHeritSEs.set(i, 0, (float) (amplificationFolder * Math.sqrt(var) / totalSampleSize));
            avgSampleSize += 1.0 / totalSampleSize;
        }

        double eheFull, eheSub;
        double eheVar;
        eheFull = 0.;
        eheVar = 0.;

        // With one variant, the variance is var / N² from the last variant, with no amp factor;
        // for chi = 11 and N = 1000 on the NaN path that is 42 / 10⁶ = 4.2e-5.
        if (len == 1) {
            eheFull = h2 / amplificationFolder;
            eheVar = var / totalSampleSize / totalSampleSize;
            return new RegionStatSum(eheFull, eheVar);
        }

        // Refers to the caller's matrix without copying it.
        FMatrixRMaj fullChiSquareCorMatrix = chiSquareCorMatrix;
        FMatrixRMaj ehelHeritFull = marginalHerits.createLike();
        FMatrixRMaj inversFull = fullChiSquareCorMatrix.createLike();
        if (!CommonOps_FDRM.invertSPD(fullChiSquareCorMatrix, inversFull)) {
            SolvePseudoInverseSvd_FDRM svd = new SolvePseudoInverseSvd_FDRM();
            svd.setA(fullChiSquareCorMatrix);
            svd.invert(inversFull);
        }
        CommonOps_FDRM.mult(inversFull, marginalHerits, ehelHeritFull);
        eheFull = (CommonOps_FDRM.elementSum(ehelHeritFull) / amplificationFolder);

        // A non-positive full estimate returns NaN variance and the full estimate alone, not the
        // difference.
        if (eheFull <= 0) {
            eheVar = Double.NaN;
            return new RegionStatSum(eheFull, eheVar);
        }

        // The subset is the top-left breakPoint x breakPoint block, paired with the first
        // breakPoint marginal heritabilities.
        FMatrixRMaj subChiSquareCorMatrix = CommonOps_FDRM.extract(chiSquareCorMatrix, 0, breakPoint, 0, breakPoint);
        FMatrixRMaj marginalHeritSub = CommonOps_FDRM.extract(marginalHerits, 0, breakPoint, 0, 1);
        FMatrixRMaj ehelHeritSub = marginalHeritSub.createLike();
        FMatrixRMaj inversSub = fullChiSquareCorMatrix.createLike();
        if (!CommonOps_FDRM.invertSPD(subChiSquareCorMatrix, inversSub)) {
            SolvePseudoInverseSvd_FDRM svd = new SolvePseudoInverseSvd_FDRM();
            svd.setA(subChiSquareCorMatrix);
            svd.invert(inversSub);
        }
        CommonOps_FDRM.mult(inversSub, marginalHeritSub, ehelHeritSub);
        eheSub = (CommonOps_FDRM.elementSum(ehelHeritSub) / amplificationFolder);

        FMatrixRMaj diag = new FMatrixRMaj(fullChiSquareCorMatrix.numRows, fullChiSquareCorMatrix.numCols);
        CommonOps_FDRM.fill(diag, 0f);
        for (int i = 0; i < fullChiSquareCorMatrix.numCols; i++) {
            double v = marginalHeritSEs.get(i, 0);
            diag.set(i, i, (float) (v)); // TODO may like to divide by sqrt(N)
        }

        FMatrixRMaj ASR;
        if (isSignificant) {
            // 次优选择，取平方根，但是相对的，方差就不会那么小。
            ASR = fullChiSquareCorMatrix.createLike();
            for (int i = 0; i < fullChiSquareCorMatrix.numCols; i++) {
                ASR.set(i, i, 1.0f);
                for (int j = i + 1; j < fullChiSquareCorMatrix.numCols; j++) {
                    double v = fullChiSquareCorMatrix.get(i, j);
                    v = Math.sqrt(v);
                    ASR.set(i, j, (float) v);
                    ASR.set(j, i, (float) v);
                }
            }
        } else {
            // 最优选择，取本身,f对角线有差异的信号，也要这样才合适。
            ASR = fullChiSquareCorMatrix;
        }

        // The full-with-full call gives Var(full), the subset-with-subset call gives Var(sub), and
        // the full-with-subset call gives their covariance, which uses ASR columns up to
        // breakPoint.
        double eheVarFull = caclEHEVarCov(inversFull, diag, ASR, inversFull, inversFull.getNumCols());
        double eheVarSub = caclEHEVarCov(inversSub, diag, ASR, inversSub, inversSub.getNumCols());
        double eheCov = caclEHEVarCov(inversFull, diag, ASR, inversSub, inversSub.getNumCols());
        // Example: variances 4e-5 and 3e-5 with covariance 2.5e-5 give 4e-5 + 3e-5 - 5e-5 = 2e-5,
        // before division by amp².
        eheVar = eheVarFull + eheVarSub - 2 * eheCov;
        eheVar = eheVar / amplificationFolder / amplificationFolder;
        return new RegionStatSum(eheFull - eheSub, eheVar);
    }

    /**
     * Returns 1ᵀ·F·D·C·D·S·1, where F is inverseFull and len is its column count. C is covMat cut
     * to len rows and breakPoint columns, D is diag cut to match, and S is inverseSub. The ones
     * row and the res1 and res2 buffers are reused between the products.
     */
    private double caclEHEVarCov(FMatrixRMaj inverseFull, FMatrixRMaj diag, FMatrixRMaj covMat, FMatrixRMaj inverseSub, int breakPoint) {
        // Y * diag *  V  * diag' * Y'
        int len = inverseFull.numCols;
        FMatrixRMaj ones = new FMatrixRMaj(1, len);
        CommonOps_FDRM.fill(ones, 1.0F);
        FMatrixRMaj res1 = ones.createLike();
        CommonOps_FDRM.mult(ones, inverseFull, res1);
        FMatrixRMaj res2 = ones.createLike();

        FMatrixRMaj subDiag = diag;
        // Only the leading len x len part of diag is used when F is narrower than diag.
        if (len < diag.getNumCols())
            subDiag = CommonOps_FDRM.extract(diag, 0, len, 0, len);
        CommonOps_FDRM.mult(res1, subDiag, res2);

        FMatrixRMaj subCovMat = covMat;
        // A break point below len keeps only the first breakPoint columns of the covariance, so
        // the row becomes 1 x breakPoint and lines up with S.
        if (breakPoint < len) {
            subCovMat = CommonOps_FDRM.extract(covMat, 0, len, 0, breakPoint);
            res1 = new FMatrixRMaj(1, breakPoint);
        } else if (len < covMat.getNumCols()) {
            subCovMat = CommonOps_FDRM.extract(covMat, 0, len, 0, len);
        }
        CommonOps_FDRM.mult(res2, subCovMat, res1);

        subDiag = diag;
        if (breakPoint < len) {
            subDiag = CommonOps_FDRM.extract(diag, 0, breakPoint, 0, breakPoint);
        } else if (len < covMat.getNumCols()) {
            subDiag = CommonOps_FDRM.extract(diag, 0, len, 0, len);
        }
        CommonOps_FDRM.mult(res1, subDiag, res2);
        CommonOps_FDRM.mult(res2, inverseSub, res1);

        // The final ones column has breakPoint rows, which turns the 1 x breakPoint row into a
        // scalar sum.
        ones = new FMatrixRMaj(breakPoint, 1);
        CommonOps_FDRM.fill(ones, 1.0f);
        FMatrixRMaj res3 = new FMatrixRMaj(1, 1);
        CommonOps_FDRM.mult(res1, ones, res3);
        return res3.get(0, 0);
    }

    /**
     * 方差和方差的协方差阵计算，利用公式：Y * diag * A * diag * Y'
     * This function, which is used as the covariance of variance is more efficient.
     *
     * @param A
     * @param b2 Variance of marginal heritability
     * @param isSign
     * @return
     * @throws Exception
     */
    public double ejmlSvdSolverVarOnly(FMatrixRMaj A, FMatrixRMaj b2, boolean isSign) throws Exception {
        // Returns 1ᵀA⁻¹·D·ASR·D·A⁻¹1, where D holds square roots of the b2 entries. ASR has a unit
        // diagonal, and its off-diagonals are square roots of A's entries when isSign is true, or
        // A's raw entries otherwise.
        FMatrixRMaj AInvers = A.createLike();
        // 判断下这个是正定的话才这样处理
        CommonOps_FDRM.invertSPD(A, AInvers);
        FMatrixRMaj ones1 = new FMatrixRMaj(1, A.numRows);
        CommonOps_FDRM.fill(ones1, 1.0F);
        FMatrixRMaj ones2 = ones1.createLike();
        FMatrixRMaj diag = new FMatrixRMaj(A.numRows, A.numCols);
        CommonOps_FDRM.fill(diag, 0F);
        double v;

        // 方案2、12，直接利用ASR矩阵，公式：Y * diag * A * diag * Y'
        FMatrixRMaj ASR = A.createLike();
        for (int i = 0; i < A.numCols; i++) {
            v = b2.get(i, 0);
            v = Math.sqrt(v);
            diag.set(i, i, (float) (v)); // TODO may like to divide by sqrt(N)
            ASR.set(i, i, 1.0f);
            for (int j = i + 1; j < A.numCols; j++) {
                v = A.get(i, j);
                if (isSign)
                    v = Math.sqrt(v);
                ASR.set(i, j, (float) v);
                ASR.set(j, i, (float) v);
            }
        }

        FMatrixRMaj result1 = A.createLike();
        FMatrixRMaj result2 = A.createLike();
        // result2 = D·ASR·D; then ones2 = 1ᵀA⁻¹, ones1 = ones2·result2 and ones2 = ones1·A⁻¹, and
        // the final column of ones sums that row.
        CommonOps_FDRM.mult(diag, ASR, result1);
        CommonOps_FDRM.mult(result1, diag, result2);
        CommonOps_FDRM.mult(ones1, AInvers, ones2);
        CommonOps_FDRM.mult(ones2, result2, ones1);
        CommonOps_FDRM.mult(ones1, AInvers, ones2);
        result1 = new FMatrixRMaj(1, 1);
        ones1 = new FMatrixRMaj(A.numRows, 1);
        CommonOps_FDRM.fill(ones1, 1.0F);
        CommonOps_FDRM.mult(ones2, ones1, result1);
        double YVar = result1.get(0, 0);
        return YVar;
    }

    /**
     * 方差和方差的协方差阵计算，利用公式：Y * diag *  V  * diag' * Y'
     *
     * @param fullVarMatrix
     * @param fullSEs
     * @param subIndexes
     * @return
     */
    public double ejmlSvdSolverEHECovOnly(FMatrixRMaj fullVarMatrix, FMatrixRMaj fullSEs, int[] subIndexes) {
        // Returns 1ᵀV⁻¹·(D·ASR·D)[:, sub]·V_sub⁻¹·1, where V_sub is fullVarMatrix restricted to
        // subIndexes on both axes, D holds square roots of the fullSEs entries, and ASR copies the
        // off-diagonals with a unit diagonal.
        FMatrixRMaj AInvers = fullVarMatrix.createLike();
        CommonOps_FDRM.invertSPD(fullVarMatrix, AInvers);
        FMatrixRMaj subA = new FMatrixRMaj(subIndexes.length, subIndexes.length);
        CommonOps_FDRM.extract(fullVarMatrix, subIndexes, subIndexes.length, subIndexes, subIndexes.length, subA);
        FMatrixRMaj subAInvers = subA.createLike();
        CommonOps_FDRM.invertSPD(subA, subAInvers);

        FMatrixRMaj ones1 = new FMatrixRMaj(1, fullVarMatrix.numRows);
        CommonOps_FDRM.fill(ones1, 1.0F);
        FMatrixRMaj ones2 = ones1.createLike();
        FMatrixRMaj diag = new FMatrixRMaj(fullVarMatrix.numRows, fullVarMatrix.numCols);
        CommonOps_FDRM.fill(diag, 0F);
        double v;

        // 方案2、12，直接利用ASR矩阵，公式：Y * diag * A * diag * Y'
        FMatrixRMaj ASR = fullVarMatrix.createLike();
        int[] allRowIDs = new int[fullVarMatrix.numCols];
        for (int i = 0; i < fullVarMatrix.numCols; i++) {
            allRowIDs[i] = i;
            v = fullSEs.get(i, 0);
            v = Math.sqrt(v);
            diag.set(i, i, (float) (v)); // TODO may like to divide by sqrt(N)
            ASR.set(i, i, 1.0f);
            for (int j = i + 1; j < fullVarMatrix.numCols; j++) {
                v = fullVarMatrix.get(i, j);
                ASR.set(i, j, (float) v);
                ASR.set(j, i, (float) v);
            }
        }
        FMatrixRMaj result1 = fullVarMatrix.createLike();
        FMatrixRMaj result2 = fullVarMatrix.createLike();
        // V * diag * A * diag——this equation is more effective.
        CommonOps_FDRM.mult(diag, ASR, result1);
        CommonOps_FDRM.mult(result1, diag, result2);
        FMatrixRMaj subVar = new FMatrixRMaj(subIndexes.length, result2.numCols);
        // Keeps every row but only the subIndexes columns, so the product stays 1 x
        // subIndexes.length from here on.
        CommonOps_FDRM.extract(result2, allRowIDs, allRowIDs.length, subIndexes, subIndexes.length, subVar);
        // EHE = 1 * V * 1'
        FMatrixRMaj ones3 = new FMatrixRMaj(1, subIndexes.length);
        CommonOps_FDRM.extract(ones1, new int[]{0}, 1, subIndexes, subIndexes.length, ones3);
        // ones2 = ones1 * V^-1
        CommonOps_FDRM.mult(ones1, AInvers, ones2);
        // ones3 = ones2 * V_sub; Here we just need part of total region to calculate conditional EHE in ASE mode.
        CommonOps_FDRM.mult(ones2, subVar, ones3);
        ones2 = ones3.createLike();
        // ones2 = ones2 *  V_sub^-1
        CommonOps_FDRM.mult(ones3, subAInvers, ones2);

        result1 = new FMatrixRMaj(1, 1);
        ones1 = new FMatrixRMaj(ones2.numCols, 1);
        CommonOps_FDRM.fill(ones1, 1.0F);
        CommonOps_FDRM.mult(ones2, ones1, result1);
        double YSe = result1.get(0, 0);
        return YSe;
    }

    /**
     * Solving the conditional liner model  !!!
     *
     * @param chiSquareCorMatrix
     * @param pValueWeightList
     * @return
     */
    public RegionStatSum lmSolver(FMatrixRMaj chiSquareCorMatrix, List<VarStatSum> pValueWeightList, int startIndex, int endIndex) throws Exception, Error {
        // Direct inverse solution with no clipping toward zero weights: eChiSquare = 1ᵀA⁻¹χ² and
        // eDf = 1ᵀA⁻¹1. Example: A = [[1, 0.5], [0.5, 1]] and χ² = [4, 4] give ≈ 5.33 and ≈ 1.33.
        int len = endIndex - startIndex;
        FMatrixRMaj subChiSquareCorMatrix, chiSquares, dfs;
        chiSquares = new FMatrixRMaj(len, 1);
        dfs = new FMatrixRMaj(len, 1);
        for (int i = startIndex; i < endIndex; i++) {
            VarStatSum var = pValueWeightList.get(i);
            chiSquares.add(i - startIndex, 0, (float) var.chiSquare);
            dfs.add(i - startIndex, 0, 1f);
        }
        subChiSquareCorMatrix = CommonOps_FDRM.extract(chiSquareCorMatrix, startIndex, endIndex, startIndex, endIndex);
        FMatrixRMaj AInvers = subChiSquareCorMatrix.createLike();
        CommonOps_FDRM.invertSPD(subChiSquareCorMatrix, AInvers);
        FMatrixRMaj finalX1 = new FMatrixRMaj(len, 1);
        CommonOps_FDRM.mult(AInvers, chiSquares, finalX1);
        FMatrixRMaj finalX2 = new FMatrixRMaj(len, 1);
        CommonOps_FDRM.mult(AInvers, dfs, finalX2);
        double eChiSquare = CommonOps_FDRM.elementSum(finalX1);
        double eDf = CommonOps_FDRM.elementSum(finalX2);

        // 自由度或卡方为负数时会导致P值为NaN，这里进行截断。
        if (eChiSquare < 0.0)
            eChiSquare = 0.0;
        if (eDf < 0.0)
            eDf = 1E-3;
        // No gamma p-value is computed here, unlike ejmlLinearSolver.
        return new RegionStatSum(null, null, -1, -1, eChiSquare, eDf);
    }
}
