/*
 * Fits a linear model of the phenotype on an intercept plus covariates once, then tests genotypes
 * against that model's residuals without refitting it. preCalculate must run first. It stores the
 * transposed design matrix, (X'X)^-1, the null residuals and the residual variance, and testSnp
 * and its helpers only read these. testSnp fills missing genotypes with the SNP's mean. It sends a
 * single SNP to a scalar path that reuses preallocated buffers, and several SNPs to a joint matrix
 * path. Each SNP yields {beta, se, pValue}, or {NaN, NaN, 1.0} when no effect can be estimated.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Arrays;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;

public class LinearRegressionGtyFast {

    /**
     * Set true only after every field below has been assigned in preCalculate.
     */
    private boolean isPreCalculated = false;
    private DMatrixRMaj xCovT;
    /**
     * Inverse of X'X for the design matrix including its intercept column; together with xCovT it
     * gives each genotype's covariate-explained part.
     */
    private DMatrixRMaj invXtX;
    /**
     * Null-model residuals y - X·betaNull as an nSamples x 1 column; every score statistic is a
     * genotype dotted with this.
     */
    private DMatrixRMaj residuals;
    /**
     * RSS / (nSamples - nCovars); for example, 100 samples and 3 covariate columns give nCovars 4
     * and a divisor of 96.
     */
    private double residualVariance;
    /**
     * nCovars counts the intercept, so it equals covariates[0].length + 1.
     */
    private int nSamples, nCovars;
    // 内部可复用缓冲区，避免重复分配
    private DMatrixRMaj g_vector;      // 基因型向量 (n_samples x 1)
    /**
     * Hold X'g and (X'X)^-1X'g; every single-SNP call overwrites them.
     */
    private DMatrixRMaj term2_vec;     // (n_covars x 1)
    private DMatrixRMaj tempVec;       // (n_covars x 1)

    /**
     * 检查模型是否已通过 preCalculate 方法完成预计算。
     *
     * @return 如果已预计算，返回 true；否则返回 false。
     */
    public boolean isPreCalculated() {
        return this.isPreCalculated;
    }

    /**
     * 预计算阶段：仅基于表型和协变量拟合零模型（空模型），并存储所有与SNP无关的中间结果。
     * 这是分析流程的第一步。
     *
     * @param yPhenotype 表型数据数组。
     * @param covariates 协变量矩阵。
     */
    public void preCalculate(double[] yPhenotype, double[][] covariates) {
        // The phenotype length fixes the sample count that genotype rows and covariate rows are
        // read against.
        this.nSamples = yPhenotype.length;
        if (this.nSamples == 0) {
            throw new IllegalArgumentException("表型数据不能为空。");
        }

        DMatrixRMaj y = new DMatrixRMaj(yPhenotype);
        DMatrixRMaj xCov = createDesignMatrixWithIntercept(covariates, nSamples);
        this.xCovT = CommonOps_DDRM.transpose(xCov, null);
        this.nCovars = xCov.getNumCols();

        // 1. 计算 X'X
        DMatrixRMaj xtx = new DMatrixRMaj(nCovars, nCovars);
        CommonOps_DDRM.multTransA(xCov, xCov, xtx);

        // 2. 求解并得到 (X'X)^-1
        this.invXtX = new DMatrixRMaj(nCovars, nCovars);
        // Uses a Cholesky solver for the symmetric X'X, falls back to QR if that rejects it, and
        // abandons the fit only if both reject it.
        LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.symmPosDef(nCovars);
        if (!solver.setA(xtx)) {
            solver = LinearSolverFactory_DDRM.qr(nCovars, nCovars); // 兜底
            if (!solver.setA(xtx)) {
                throw new RuntimeException("矩阵 X'X 奇异，零模型无法拟合。");
            }
        }
        solver.invert(this.invXtX);

        // 3. 计算零模型的系数 (beta_null)
        DMatrixRMaj xty = new DMatrixRMaj(nCovars, 1);
        CommonOps_DDRM.mult(xCovT, y, xty);
        DMatrixRMaj betaNull = new DMatrixRMaj(nCovars, 1);
        CommonOps_DDRM.mult(this.invXtX, xty, betaNull);

        // 4. 计算零模型的残差和方差
        DMatrixRMaj yHatNull = new DMatrixRMaj(nSamples, 1);
        CommonOps_DDRM.mult(xCov, betaNull, yHatNull);
        this.residuals = new DMatrixRMaj(nSamples, 1);
        CommonOps_DDRM.subtract(y, yHatNull, this.residuals);

        // Checked before the division so that the degrees of freedom n - p are at least 1.
        if (nSamples <= nCovars) {
            throw new IllegalArgumentException("样本数必须大于协变量数。");
        }

        double rss = CommonOps_DDRM.dot(this.residuals, this.residuals);
        this.residualVariance = rss / (nSamples - nCovars);

        // Buffers are sized here because nSamples and nCovars are known only at this point.
        this.g_vector = new DMatrixRMaj(nSamples, 1);
        this.term2_vec = new DMatrixRMaj(nCovars, 1);
        this.tempVec = new DMatrixRMaj(nCovars, 1);

        // 5. 标记预计算完成
        this.isPreCalculated = true;
    }

    /**
     * 检验阶段：对一个或多个SNP执行关联分析。
     * 该方法会自动处理缺失基因型，并根据单个或多个SNP的情况选择最优化的计算路径。
     *
     * @param genotypes 基因型矩阵 [k_snps][n_samples]。
     * @return 一个二维 double 数组，其中每一行包含一个SNP的检验结果 {beta, se, pValue}。
     */
    public double[][] testSnp(double[][] genotypes) {
        if (!this.isPreCalculated) {
            throw new IllegalStateException("必须在测试SNP之前调用 preCalculate() 方法。");
        }
        // Only the first row's length is compared with nSamples.
        if (genotypes == null || genotypes.length == 0 || genotypes[0].length != nSamples) {
            throw new IllegalArgumentException("基因型矩阵维度不正确。应为 [k_snps][n_samples]。");
        }

        int numSnps = genotypes.length;
        if (numSnps == 0) return new double[0][0];

        // === 性能优化：针对单个SNP的快速路径 ===
        if (numSnps == 1) {
            // One SNP skips building G and the k x k solve.
            return testSingleSnpFastPath(genotypes[0]);
        }
        // === 快速路径结束 ===

        if (nSamples <= nCovars + numSnps) {
            double[][] results = new double[numSnps][3];
            for (int i = 0; i < numSnps; i++) {
                Arrays.fill(results[i], Double.NaN);
                results[i][2] = 1.0;
            }
            return results;
        }

        // --- 构建、清洗基因型矩阵并计算特征 ---
        // 将每个SNP的常规计算（如均值计算、缺失值填充）直接合并到此单循环中。
        DMatrixRMaj G = new DMatrixRMaj(nSamples, numSnps);
        // Valid SNPs are packed into the leftmost numValid columns of G in input order, and
        // allMissing records which inputs were skipped so the results can be expanded back.
        boolean[] allMissing = new boolean[numSnps];
        int numValid = 0;

        // 单一循环处理每个SNP的所有预处理步骤
        for (int j = 0; j < numSnps; j++) {
            double[] currentSnpData = genotypes[j];

            // 步骤 1: 在一个小循环内计算当前SNP的均值。
            double sum = 0;
            int nonMissingCount = 0;
            for (int i = 0; i < nSamples; i++) {
                if (!Double.isNaN(currentSnpData[i])) {
                    sum += currentSnpData[i];
                    nonMissingCount++;
                }
            }

            // 检查当前SNP是否全为缺失值。
            if (nonMissingCount == 0) {
                allMissing[j] = true;
                continue;
            }
            double meanGty = sum / nonMissingCount;

            // 步骤 2: 在同一个循环内，将当前SNP数据（缺失值替换为均值后）写入矩阵G的相应列。
            for (int i = 0; i < nSamples; i++) {
                // A missing call takes the SNP's observed mean; for example, {0, NaN, 2} becomes
                // {0, 1, 2}.
                G.set(i, numValid, Double.isNaN(currentSnpData[i]) ? meanGty : currentSnpData[i]);
            }
            numValid++;
        }

        // 对多个SNP调用核心计算逻辑
        if (numValid == numSnps) {
            return performMultiSnpTestCore(G);
        }
        // extract copies only the first numValid columns, so all-missing SNPs stay out of the
        // joint model; the loop below advances v only for non-missing inputs to restore the
        // original order.
        double[][] validResults = numValid == 0 ? new double[0][]
                : performMultiSnpTestCore(CommonOps_DDRM.extract(G, 0, nSamples, 0, numValid));
        double[][] results = new double[numSnps][];
        for (int j = 0, v = 0; j < numSnps; j++) {
            results[j] = allMissing[j] ? new double[]{Double.NaN, Double.NaN, 1.0} : validResults[v++];
        }
        return results;
    }

    /**
     * 针对单个SNP的优化快速路径计算。
     */
    private double[][] testSingleSnpFastPath(double[] genotype) {
        double sum = 0;
        int nObserved = 0;
        for (int i = 0; i < nSamples; i++) {
            if (!Double.isNaN(genotype[i])) {
                sum += genotype[i];
                nObserved++;
            }
        }

        if (nObserved == 0) {
            return new double[][]{{Double.NaN, Double.NaN, 1.0}};
        }
        double meanGty = sum / nObserved;

        for (int i = 0; i < nSamples; i++) {
            this.g_vector.data[i] = Double.isNaN(genotype[i]) ? meanGty : genotype[i];
        }

        // Score U = g'r, and unscaled variance g'g - g'X(X'X)^-1X'g, the squared length of g after
        // its covariate part is removed.
        double Uj = CommonOps_DDRM.dot(this.g_vector, this.residuals);
        double gTg = CommonOps_DDRM.dot(this.g_vector, this.g_vector);
        CommonOps_DDRM.mult(this.xCovT, this.g_vector, this.term2_vec);
        CommonOps_DDRM.mult(this.invXtX, this.term2_vec, this.tempVec);
        double term2 = CommonOps_DDRM.dot(this.term2_vec, this.tempVec);
        double Vj_unscaled = gTg - term2;

        // A value near zero means the imputed genotype is almost a linear combination of the
        // covariates, such as a constant column matching the intercept, so no effect can be
        // estimated.
        if (Vj_unscaled <= 1e-8) {
            return new double[][]{{Double.NaN, Double.NaN, 1.0}};
        }

        double beta = Uj / Vj_unscaled;
        double Vj_corrected = this.residualVariance * Vj_unscaled;
        // beta = U/V and se = sqrt(sigma2 / V), so the statistic below is compared with a
        // one-degree-of-freedom chi-square.
        double se = Math.sqrt(this.residualVariance / Vj_unscaled);

        // 卡方值实际上等于 t 值的平方
        double chiSq = (Uj * Uj) / Vj_corrected;
        double pValue = Probability.chiSquareComplemented(1.0, chiSq);

        return new double[][]{{beta, se, pValue}};
    }

    /**
     * 对多个SNP的检验执行核心计算逻辑。
     */
    private double[][] performMultiSnpTestCore(DMatrixRMaj G) {
        int k = G.getNumCols();
        DMatrixRMaj U_vector = new DMatrixRMaj(k, 1);
        // These are the single-SNP quantities in matrix form: U = G'r and V = G'G -
        // (X'G)'(X'X)^-1(X'G), where the off-diagonal entries of V couple the SNPs.
        CommonOps_DDRM.multTransA(G, this.residuals, U_vector);
        DMatrixRMaj GtG = new DMatrixRMaj(k, k);
        CommonOps_DDRM.multTransA(G, G, GtG);
        DMatrixRMaj XcovTG = new DMatrixRMaj(nCovars, k);
        CommonOps_DDRM.mult(this.xCovT, G, XcovTG);
        DMatrixRMaj temp_term = new DMatrixRMaj(nCovars, k);
        CommonOps_DDRM.mult(this.invXtX, XcovTG, temp_term);
        DMatrixRMaj term2_matrix = new DMatrixRMaj(k, k);
        CommonOps_DDRM.multTransA(XcovTG, temp_term, term2_matrix);
        DMatrixRMaj V_matrix_unscaled = new DMatrixRMaj(k, k);
        CommonOps_DDRM.subtract(GtG, term2_matrix, V_matrix_unscaled);

        // Same Cholesky-then-QR fallback as for X'X, but a rejected V gives NaN results for all k
        // SNPs instead of throwing.
        LinearSolverDense<DMatrixRMaj> snpSolver = LinearSolverFactory_DDRM.symmPosDef(k);
        if (!snpSolver.setA(V_matrix_unscaled)) {
            snpSolver = LinearSolverFactory_DDRM.qr(k, k); // 兜底
            if (!snpSolver.setA(V_matrix_unscaled)) {
                double[][] results = new double[k][3];
                for (int i = 0; i < k; i++) {
                    results[i] = new double[]{Double.NaN, Double.NaN, 1.0};
                }
                return results;
            }
        }

        DMatrixRMaj beta_g = new DMatrixRMaj(k, 1);
        // Solving V·beta = U fits all k SNPs jointly, so each beta is adjusted for the other SNPs
        // in G as well as for the covariates.
        snpSolver.solve(U_vector, beta_g);
        DMatrixRMaj V_inv = new DMatrixRMaj(k, k);
        snpSolver.invert(V_inv);

        double[][] results = new double[k][3];
        for (int i = 0; i < k; i++) {
            double beta = beta_g.get(i, 0);
            // The i-th diagonal entry of V^-1, scaled by sigma2, is that SNP's variance under the
            // joint fit.
            double varBeta = this.residualVariance * V_inv.get(i, i);
            // A negative or NaN variance keeps the beta but reports se as NaN and p-value 1.0.
            if (varBeta < 0 || Double.isNaN(varBeta)) {
                results[i] = new double[]{beta, Double.NaN, 1.0};
                continue;
            }
            double se = Math.sqrt(varBeta);
            double chiSq = beta * beta / varBeta;
            double pValue = Probability.chiSquareComplemented(1.0, chiSq);
            results[i] = new double[]{beta, se, pValue};
        }
        return results;
    }

    /**
     * 创建带截距项（全1列）的设计矩阵。
     */
    private static DMatrixRMaj createDesignMatrixWithIntercept(double[][] covariates, int nSamples) {
        // covariates is read as [sample][covariate]; null, empty or a null first row gives an
        // intercept-only design, and the width is taken from row 0.
        int nCovars = (covariates == null || covariates.length == 0 || covariates[0] == null) ? 0 : covariates[0].length;
        DMatrixRMaj designMatrix = new DMatrixRMaj(nSamples, 1 + nCovars);
        for (int i = 0; i < nSamples; i++) {
            designMatrix.set(i, 0, 1.0); // 截距项
            if (covariates != null && nCovars > 0) {
                for (int j = 0; j < nCovars; j++) {
                    // Covariate j goes to column 1 + j because column 0 holds the intercept.
                    designMatrix.set(i, 1 + j, covariates[i][j]);
                }
            }
        }
        return designMatrix;
    }
}
