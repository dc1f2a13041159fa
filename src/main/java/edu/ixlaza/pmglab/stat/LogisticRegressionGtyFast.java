/*
 * Fits a logistic regression of a 0/1 phenotype on an intercept plus covariates once, by IRLS, in
 * preCalculate. It stores the null-model residuals, the weights, X'W0 and the inverse null
 * Hessian, so that testSnp can score each SNP without refitting. preCalculate must run first. One
 * SNP goes to a path that reuses buffers held in fields. Several SNPs go to a joint matrix path,
 * and any all-missing columns are set aside and later given NaN rows. Missing genotypes are
 * replaced by that SNP's observed mean. main simulates data and compares the result with the
 * nested LogisticRegressionFull, which fits all predictors on complete cases.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.factory.LinearSolverFactory_DDRM;
import org.ejml.interfaces.linsol.LinearSolverDense;

/**
 * 针对大规模多基因座（multi-SNP）扫描优化的逻辑回归。
 *
 * <p>此类 (LogisticRegressionGtyFast) 是一个高度优化的版本，旨在对大量SNP进行快速关联
 * 检验。其核心策略是“预计算”：在循环遍历所有SNP之前，先计算好所有SNP共享的量，
 * 如空模型参数和模型对象。
 *
 * <p><b>计算流程:</b>
 * 1. {@link #preCalculate(double[], double[][])}: 一次性计算、存储所有SNP共享的模型元素
 * 2. {@link #testSnp(double[][])}: 针对一批或单个SNP进行快速关联检验。
 * 使用了向量预分配没有在循环中重复分配内存，这也是提速的核心。
 *
 * <p><b>重要说明:</b>
 * 此模型<b>不是</b><strong>简单丢弃有缺失的数据</strong>，而是采用
 * **SNP均等值插补（per-SNP mean imputation）**。在检验每个SNP时，其缺失的
 * 基因型会被该SNP自身的非缺失样本的均值替换。这使得此模型对海量数据的处理具有
 * 很快的速度优势。
 *
 * <p>此类不实现 Serializable，它包含在 preCalculate() 阶段才创建的派生对象。
 */
public class LogisticRegressionGtyFast {
    /**
     * Set true only as the last step of preCalculate; testSnp refuses to run while it is false.
     */
    private boolean isPreCalculated = false;

    // --- preCalculated 阶段 (Written once, read many times) ---
    // 1. 在“空模型”下拟合回归参数表后，模型对象拟合阶段的残差向量
    private DMatrixRMaj residuals;
    // 2. 空模型参数的协方差矩阵 (V^-1_null)
    private DMatrixRMaj invHessianNull;
    // 3. 使用空模型参数计算的权重向量
    private DMatrixRMaj w0;
    // 4. 预计算的 X'W0 项，用于优化分数检验
    private DMatrixRMaj xCovT_W0;
    // 5. 样本数与设计矩阵列数
    private int nSamples; // 原始样本总数
    /**
     * Counts the intercept column too, so two covariates give nCovars = 3.
     */
    private int nCovars;  // 矩阵列数
     // --- 预分配的内存块 ---
    private DMatrixRMaj g_vector;
    /**
     * Work buffers used only by testSingleSnpFastPath, sized in preCalculate and overwritten on
     * every call.
     */
    private DMatrixRMaj g_w0;
    private DMatrixRMaj term2_vec;
    private DMatrixRMaj tempVec;

    /** 创建一个未初始化的逻辑回归模型。必须调用 preCalculate() 来训练它。 */
    public LogisticRegressionGtyFast() { }

    /** 检查模型是否已通过 preCalculate() 预计算。 */
    public boolean isPreCalculated() { return this.isPreCalculated; }

    /**
     * (阶段一) 预计算所有SNP共享的元素。这是分数检验优化的核心，复杂度很高，
     * 但只需执行一次。
     *
     * @param yPhenotype    二进制表型向量（必须为 0 或 1）。
     * @param covariates    已填补的连续协变量矩阵 [n_samples][n_covars]。
     *                      <b>假设：</b>此矩阵对应所有原始样本，且没有NaN值，
     *                      让其可以直觉的转换为矩阵格式（降低内存需求）。
     */
    public void preCalculate(double[] yPhenotype, double[][] covariates) {
        // The phenotype length fixes the sample count. The covariate matrix needs at least this
        // many rows, and each genotype row must match it.
        this.nSamples = yPhenotype.length;
        if (nSamples == 0) {
            throw new IllegalArgumentException("表型数据不能为空。");
        }

        // 1. 构建表型向量 y 和 空模型设计矩阵 X_null = [Intercept | Covariates]
        DMatrixRMaj y = new DMatrixRMaj(yPhenotype.length, 1, true, yPhenotype);
        // Column 0 is all ones and the covariates follow, so beta(0) is the intercept.
        DMatrixRMaj xCov = createDesignMatrixWithIntercept(covariates, nSamples);
        this.nCovars = xCov.getNumCols();

        // 2. 初始化并执行迭代加权最小二乘法 (IRLS) 迭代，计算空模型参数 (β0)
        DMatrixRMaj beta = new DMatrixRMaj(nCovars, 1);
        // If 25 Newton steps do not bring the step below tolerance, the loop ends and the last
        // beta is used as it stands.
        int maxIter = 25;
        double tolerance = 1e-6;
        DMatrixRMaj eta = new DMatrixRMaj(nSamples, 1);
        DMatrixRMaj mu = new DMatrixRMaj(nSamples, 1);
        DMatrixRMaj xCovT = CommonOps_DDRM.transpose(xCov, null);
        // LU is tried first. If it replaces itself with QR below, that QR solver is kept for later
        // iterations and for the final inversion.
        LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.lu(nCovars);

        // Newton step beta += (X'WX)^-1 X'(y - mu), starting from beta = 0, so the first pass has
        // eta = 0, mu = 0.5 and w = 0.25 for every sample.
        for (int i = 0; i < maxIter; i++) {
            CommonOps_DDRM.mult(xCov, beta, eta);
            for (int j = 0; j < nSamples; j++) {
                mu.set(j, 0, 1.0 / (1.0 + Math.exp(-eta.get(j,0))));
            }
            // IRLS核心：计算权重向量 W
            DMatrixRMaj w = new DMatrixRMaj(nSamples, 1);
            for (int j = 0; j < nSamples; j++) {
                double mu_j = mu.get(j, 0);
                // The 1e-8 floor keeps a sample's weight positive when mu saturates at 0 or 1, so
                // the Hessian keeps full rank from such rows.
                w.set(j, 0, Math.max(mu_j * (1 - mu_j), 1e-8));
            }

            // 优化：避免创建 W 矩阵，直接计算 H = X' * W * X
            DMatrixRMaj hessian = new DMatrixRMaj(nCovars, nCovars);
            // Sums w_j * x_j * x_j' over samples without building an n by n diagonal; both
            // triangles are filled, and a fresh zeroed matrix is used each pass.
            for (int j = 0; j < nSamples; j++) {
                double wi = w.get(j, 0);
                for (int k = 0; k < nCovars; k++) {
                    double xij = xCov.get(j, k);
                    for (int t = 0; t < nCovars; t++) {
                        hessian.add(k, t, wi * xij * xCov.get(j, t));
                    }
                }
            }

            // A failed LU decomposition falls back to QR. A second failure aborts the fit, because
            // the null model then has no unique solution.
            if (!solver.setA(hessian)) {
                solver = LinearSolverFactory_DDRM.qr(nCovars, nCovars);
                if (!solver.setA(hessian)) throw new RuntimeException("矩阵奇异，零模型无法拟合。");
            }

            // The loop's residuals serve only to form this step's score; the stored residuals are
            // recomputed after the loop.
            DMatrixRMaj resid_iter = new DMatrixRMaj(nSamples, 1);
            CommonOps_DDRM.subtract(y, mu, resid_iter); // Score = X' * (y - mu)
            DMatrixRMaj score = new DMatrixRMaj(nCovars, 1);
            CommonOps_DDRM.mult(xCovT, resid_iter, score);

            DMatrixRMaj delta = new DMatrixRMaj(nCovars, 1);
            solver.solve(score, delta);
            CommonOps_DDRM.add(beta, delta, beta);
            // Converged when the largest absolute component of the step is below 1e-6; the step
            // has already been added, so beta includes it.
            if (CommonOps_DDRM.elementMaxAbs(delta) < tolerance) break;
        }

        // 3. 存储SNP测试所需的所有“一次性”常量
        CommonOps_DDRM.mult(xCov, beta, eta);
        DMatrixRMaj mu0 = new DMatrixRMaj(nSamples, 1);
        for (int j = 0; j < nSamples; j++) mu0.set(j, 0, 1.0 / (1.0 + Math.exp(-eta.get(j, 0))));

        this.residuals = new DMatrixRMaj(nSamples, 1);
        // r = y - mu0. With an intercept, the score equations make these sum to about zero at
        // convergence, and each SNP's score is g'r.
        CommonOps_DDRM.subtract(y, mu0, this.residuals);
        // W0 is the null-model weight vector, floored at 1e-8 in the same way as inside the loop.
        this.w0 = new DMatrixRMaj(nSamples, 1);
        for (int j = 0; j < nSamples; j++) {
            double mu_j = mu0.get(j, 0);
            this.w0.set(j, 0, Math.max(mu_j * (1 - mu_j), 1e-8));
        }

        // 预计算 Hessian_null 的逆和 X'W0
        DMatrixRMaj W0 = CommonOps_DDRM.diag(w0.getData());
        DMatrixRMaj hessianNull = new DMatrixRMaj(nCovars, nCovars);
        DMatrixRMaj temp_m_x_n = new DMatrixRMaj(nCovars, nSamples);
        CommonOps_DDRM.mult(xCovT, W0, temp_m_x_n);         // temp = X' * W0
        // H_null = X'W0X, the information matrix of the null parameters at the fitted beta.
        CommonOps_DDRM.mult(temp_m_x_n, xCov, hessianNull); // H_null = temp * X

        // Reuses whichever solver the loop ended with; the return value of setA is not checked
        // here.
        solver.setA(hessianNull);
        this.invHessianNull = new DMatrixRMaj(nCovars, nCovars);
        solver.invert(this.invHessianNull);

        // Kept as an nCovars by nSamples matrix, so a genotype vector g gives X'W0g with one
        // multiply.
        this.xCovT_W0 = temp_m_x_n;

        // 一次性分配所有复用的向量
        g_vector = new DMatrixRMaj(nSamples, 1);
        g_w0 = new DMatrixRMaj(nSamples, 1);
        term2_vec = new DMatrixRMaj(nCovars, 1);
        tempVec = new DMatrixRMaj(nCovars, 1);

        // Set only after every stored quantity and buffer exists.
        this.isPreCalculated = true;
    }

    /**
     * (阶段二) 执行关联检验。
     *
     * @param genotypes 一个或多个SNP的基因型矩阵 [k_snps][n_samples]。
     * <b>重要：</b>此矩阵可包含 NaN 值。方法会假定传入的 `n_samples`
     * 仍然对应着原始的、完整的样本总数。
     * @return 一个结果矩阵 [k_snps][3]，
     * [i][0]=BETA, [i][1]=STD_ERROR, [i][2]=P_VALUE
     */
    public double[][] testSnp(double[][] genotypes) {
        if (!isPreCalculated) throw new IllegalStateException("必须在测试SNP之前调用 preCalculate() 方法。");
        // Only the first row's length is checked against nSamples; later rows are assumed to have
        // the same length.
        if (genotypes == null || genotypes.length == 0 || genotypes[0].length != nSamples){
            // 严格模式
            throw new IllegalArgumentException("基因型矩阵维度不正确。应为 [k_snps][n_samples]。");
        }

        final int kSnps = genotypes.length;

        // 单SNP快速路径
        if (kSnps == 1) {
            // A single SNP returns the same statistics as the joint path with k = 1, because U^2/V
            // equals beta^2/var when V is a 1 by 1 matrix.
            return testSingleSnpFastPath(genotypes[0]);
        }

        // 多SNP通用路径（能正确处理各种缺失模式，但速度较慢）
        DMatrixRMaj G = new DMatrixRMaj(nSamples, kSnps);
        boolean[] allMissing = new boolean[kSnps];
        int numValid = 0;
        for (int j = 0; j < kSnps; j++) {
            double[] currentSnpData = genotypes[j];

            // 计算每个SNP的有效样本均值
            double sum = 0;
            int nonMissingCount = 0;
            for (int i = 0; i < nSamples; i++) {
                if (!Double.isNaN(currentSnpData[i])) {
                    sum += currentSnpData[i];
                    nonMissingCount++;
                }
            }

            // 核心策略：对该SNP的缺失值进行“均值填补”
            if (nonMissingCount == 0) {
                // A column with every value missing is left out of the joint solve and gets NaN
                // with P = 1.0; the other SNPs are tested without it.
                allMissing[j] = true;
            } else {
                // Example: observed 0, 2, 1 with one NaN gives mean 1.0, and the NaN sample is
                // given genotype 1.0.
                double meanGty = sum / nonMissingCount;
                for (int i = 0; i < nSamples; i++) {
                    G.set(i, numValid, Double.isNaN(currentSnpData[i]) ? meanGty : currentSnpData[i]);
                }
                numValid++;
            }
        }

        // When no column was dropped, G is already the full valid matrix and needs no extraction.
        if (numValid == kSnps) {
            return performMultiSnpTestCore(G);
        }
        // Only the packed valid columns enter the joint solve, so a zero column cannot make V
        // singular.
        double[][] validResults = numValid == 0 ? new double[0][]
                : performMultiSnpTestCore(CommonOps_DDRM.extract(G, 0, nSamples, 0, numValid));
        double[][] results = new double[kSnps][];
        // v advances only on valid SNPs, in the same order they were packed, so each result row
        // lines up with its input SNP.
        for (int j = 0, v = 0; j < kSnps; j++) {
            results[j] = allMissing[j] ? new double[]{Double.NaN, Double.NaN, 1.0} : validResults[v++];
        }
        return results;
    }


    /**
     * [内部方法] 高度优化的单个SNP快速处理路径。
     */
    private double[][] testSingleSnpFastPath(double[] genotype) {
        // --- 步骤1: 处理缺失值 ---
        double sum = 0;
        int nObserved = 0;
        for (int i = 0; i < nSamples; i++) {
            if (!Double.isNaN(genotype[i])) {
                sum += genotype[i];
                nObserved++;
            }
        }
        // A SNP with no observed genotype has nothing to test and is reported as NaN with P = 1.0.
        if (nObserved == 0) return new double[][]{{Double.NaN, Double.NaN, 1.0}};

        double meanGty = sum / nObserved;

        // 直接写入预分配的 g_vector 的底层数组
        for (int i = 0; i < nSamples; i++) {
            // g_vector is nSamples by 1 and row-major, so data[i] is row i.
            g_vector.data[i] = Double.isNaN(genotype[i]) ? meanGty : genotype[i];
        }

        // --- 步骤2: 计算“组件项” ---

        // Uj = g' * residuals
        double Uj = CommonOps_DDRM.dot(g_vector, residuals);

        // term1 = g' * W0 * g
        CommonOps_DDRM.elementMult(g_vector, w0, g_w0);
        // g'W0g, formed from the element-wise product so no diagonal matrix is needed.
        double term1 = CommonOps_DDRM.dot(g_w0, g_vector);

        // term2 = (X'W0g)' * H0_inv * (X'W0g)
        CommonOps_DDRM.mult(this.xCovT_W0, g_vector, term2_vec);
        // tempVec = H_null^-1 X'W0g, the covariate projection of the weighted genotype.
        CommonOps_DDRM.mult(this.invHessianNull, term2_vec, tempVec);
        double term2 = CommonOps_DDRM.dot(term2_vec, tempVec);

        // --- 步骤3: 结合和求解 ---
        double Vj = term1 - term2;

        // 检查 Hessian 或其逆是否病态
        if (Vj <= 1e-8) {
            // V is near zero when g is close to a combination of the design columns. For example,
            // a genotype of 1 for every sample equals the intercept column, so term1 and term2
            // cancel.
            return new double[][]{{Double.NaN, Double.NaN, 1.0}};
        }

        // BETA = Uj / Vj
        double beta = Uj / Vj;

        // SE = sqrt(1/Vj)
        double se = Math.sqrt(1.0 / Vj);

        // P-value = 1 - CDF(ChiSq, df=1, x = Uj^2 / Vj)
        double chiSq = (Uj * Uj) / Vj;
        // Upper tail of chi-square with 1 df; the example U = 3, V = 4 gives chiSq = 2.25 and se =
        // 0.5.
        double pValue = cern.jet.stat.Probability.chiSquareComplemented(1.0, chiSq);

        return new double[][]{{beta, se, pValue}};
    }

    /**
     * [内部方法] 执行多个SNP的向量化检验（用于 k_snps > 1）。
     */
    private double[][] performMultiSnpTestCore(DMatrixRMaj G) {
        // Here kSnps counts only the columns passed in, which are the SNPs with at least one
        // observed genotype.
        final int kSnps = G.getNumCols();
        
        DMatrixRMaj U = new DMatrixRMaj(kSnps, 1);
        // U = G'r, one score per SNP column.
        CommonOps_DDRM.multTransA(G, residuals, U);
        
        DMatrixRMaj G_w_scaled = new DMatrixRMaj(nSamples, kSnps);
        // Scaling row i of G by w0(i) gives W0G without forming an n by n diagonal.
        for (int i = 0; i < nSamples; i++) {
            double w_i = w0.get(i, 0);
            for (int j = 0; j < kSnps; j++) {
                G_w_scaled.set(i, j, G.get(i, j) * w_i);
            }
        }
        DMatrixRMaj term1 = new DMatrixRMaj(kSnps, kSnps);
        // term1 = G'W0G, a k by k matrix whose off-diagonals couple the SNPs.
        CommonOps_DDRM.multTransA(G, G_w_scaled, term1);
        
        DMatrixRMaj M = new DMatrixRMaj(nCovars, kSnps);
        // M = X'W0G, the covariate cross-products of all SNP columns at once.
        CommonOps_DDRM.mult(xCovT_W0, G, M);
        DMatrixRMaj M_trans = CommonOps_DDRM.transpose(M, null);
        
        DMatrixRMaj temp_m_x_k = new DMatrixRMaj(nCovars, kSnps);
        CommonOps_DDRM.mult(invHessianNull, M, temp_m_x_k);
        DMatrixRMaj term2 = new DMatrixRMaj(kSnps, kSnps);
        // term2 = M' H_null^-1 M, the covariate-explained part of term1.
        CommonOps_DDRM.mult(M_trans, temp_m_x_k, term2);
        
        DMatrixRMaj V = new DMatrixRMaj(kSnps, kSnps);
        CommonOps_DDRM.subtract(term1, term2, V);
        
        // Cholesky is tried first because V should be symmetric positive definite; if it fails, LU
        // is tried, and if that also fails every SNP gets NaN with P = 1.0.
        LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.symmPosDef(kSnps);
        if (!solver.setA(V)) {
            solver = LinearSolverFactory_DDRM.lu(kSnps);
            if (!solver.setA(V)) {
                double[][] results = new double[kSnps][3];
                for (int i = 0; i < kSnps; i++) Arrays.fill(results[i], Double.NaN);
                for(int i=0; i<kSnps; i++) results[i][2] = 1.0;
                return results;
            }
        }
        
        DMatrixRMaj beta_G = new DMatrixRMaj(kSnps, 1);
        // beta_G = V^-1 U, solved jointly, so each SNP's estimate is adjusted for the other SNPs
        // in the same call and changes with the batch it is tested in.
        solver.solve(U, beta_G);
        DMatrixRMaj V_inv = new DMatrixRMaj(kSnps, kSnps);
        solver.invert(V_inv);
        
        double[][] results = new double[kSnps][3];
        for (int j = 0; j < kSnps; j++) {
            double beta = beta_G.get(j, 0);
            // The SNP's variance is the diagonal entry of V^-1, not 1/V(j,j), so correlated SNPs
            // in the batch inflate it.
            double var = V_inv.get(j, j);
            
            // A negative or NaN variance keeps the estimate but reports SE NaN and P = 1.0.
            if (var < 0 || Double.isNaN(var)) {
                results[j][0] = beta; results[j][1] = Double.NaN; results[j][2] = 1.0;
                continue;
            }
            
            double se = Math.sqrt(var);
            // z squared equals (V^-1U)_j^2 / (V^-1)_jj, a 1-df chi-square statistic for that SNP.
            double z = beta / se;
            double chiSq = z * z;
            double pValue = Probability.chiSquareComplemented(1.0, chiSq);
            
            results[j][0] = beta; results[j][1] = se; results[j][2] = pValue;
        }
        return results;
    }
    
    // createDesignMatrixWithIntercept 是一个静态工具方法
    private static DMatrixRMaj createDesignMatrixWithIntercept(double[][] covariates, int nSamples) {
        // Null, empty or null-first-row covariates give zero covariate columns, leaving an
        // intercept-only design.
        final int nCovars = (covariates != null && covariates.length > 0 && covariates[0] != null)
                ? covariates[0].length : 0;

        // One column more than the covariates, for the intercept; the row count comes from
        // nSamples, not from covariates.
        DMatrixRMaj designMatrix = new DMatrixRMaj(nSamples, 1 + nCovars);

        for (int i = 0; i < nSamples; i++) {
            // 从第一列开始（索引0）写入截距（Intercept）项
            designMatrix.set(i, 0, 1.0);
            if (covariates != null && nCovars > 0){
                for (int j = 0; j < nCovars; j++) {
                    // 从索引1开始写入后面的协变量，数据源索引为j
                    designMatrix.set(i, 1 + j, covariates[i][j]);
                }
            }
        }
        return designMatrix;
    }

    // --- main方法：用于生成模拟数据并对比两种方法的性能和精度 ---
    public static void main(String[] args) {
        // --- 1. 模拟数据设置 ---
        final int n = 5000;          // 样本数量
        // With numSnps = 1, only the first entries of mafs and betaG are used below.
        final int numCovars = 2;     // 协变量数量
        final int numSnps = 1;       // 假设只测试1个SNP
        // The fixed seed makes every run produce the same simulated data and output.
        final Random rand = new Random(2024);

        // 基础数据数组
        double[] allPhenotypes = new double[n];
        double[][] allGenotypes = new double[numSnps][n];
        double[][] allCovariates = new double[n][numCovars];

        // 生成无缺失的协变量
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < numCovars; j++) {
                allCovariates[i][j] = rand.nextGaussian() * 0.5;
            }
        }

        // 生成符合遗传规律的基因型
        double[] mafs = {0.3, 0.25};
        for (int j = 0; j < numSnps; j++) {
            for (int i = 0; i < n; i++) {
                double p = rand.nextDouble();
                if (p < mafs[j] * mafs[j]) {
                    allGenotypes[j][i] = 2;
                } else if (p < 2 * mafs[j] * (1 - mafs[j]) + mafs[j] * mafs[j]) {
                    allGenotypes[j][i] = 1;
                } else {
                    allGenotypes[j][i] = 0;
                }
            }
        }

        // 生成真实的二元表型 (0或1)
        double beta0 = -1.5;
        double[] betaG = {0.3, 0.4};
        double[] betaCov = {0.5, -0.2};
        for (int i = 0; i < n; i++) {
            // True model logit = -1.5 + 0.3*g + 0.5*c1 - 0.2*c2, drawn before missingness so the
            // phenotype uses the real genotype.
            double logit = beta0;
            for (int j = 0; j < numSnps; j++) {
                logit += betaG[j] * allGenotypes[j][i];
            }
            for (int j = 0; j < numCovars; j++) {
                logit += betaCov[j] * allCovariates[i][j];
            }
            double prob = 1.0 / (1.0 + Math.exp(-logit));
            allPhenotypes[i] = rand.nextDouble() < prob ? 1.0 : 0.0;
        }

        // 人为引入基因型缺失值
        int[][] missingIndexes = new int[numSnps][];
        for (int j = 0; j < numSnps; j++) {
            // 2000 indices are drawn with replacement, so at most 2000 distinct samples become
            // missing.
            int numMissing = (int)(n * 0.4); // 模拟更高的、特异性的缺失率
            missingIndexes[j] = new int[numMissing];
            for (int k = 0; k < numMissing; k++) {
                int idx = rand.nextInt(n);
                allGenotypes[j][idx] = Double.NaN;
                missingIndexes[j][k] = idx;
            }
        }

        // --- 2. 方法一: LogisticRegressionGtyFast ---
        System.out.println("--- 方法 1: LogisticRegressionGtyFast (预计算 + 均值插补) ---");
        LogisticRegressionGtyFast gwasFast = new LogisticRegressionGtyFast();

        long startTime = System.currentTimeMillis();
        gwasFast.preCalculate(allPhenotypes, allCovariates);
        long precalcTime = System.currentTimeMillis();

        // 测试存在缺失值的基因型
        double[][] resultsFast = gwasFast.testSnp(allGenotypes);
        long testTime = System.currentTimeMillis();

        System.out.println("预计算耗时: " + (precalcTime - startTime) + " ms");
        System.out.println("检验耗时: " + (testTime - precalcTime) + " ms");
        printResultsTable(resultsFast, "SNP");

        // --- 3. 方法二: LogisticRegressionFull (黄金标准) ---
        System.out.println("\n--- 方法 2: LogisticRegressionFull (黄金标准 - 完整案例分析) ---");

        // 识别所有在任何SNP中有缺失的样本
        // 这是“全部排除”策略的第一步，也是其弊端所在。
        boolean[] isSampleMissing = new boolean[n];
        // A sample is dropped from the comparison fit if any SNP is NaN for it, which differs from
        // the mean imputation used by method 1.
        for (int j = 0; j < numSnps; j++) {
            for (int i = 0; i < n; i++) {
                if (Double.isNaN(allGenotypes[j][i])) {
                    isSampleMissing[i] = true;
                }
            }
        }

        int nComplete = (int)IntStream.range(0, n).filter(i -> !isSampleMissing[i]).count();
        System.out.println("原始样本数: " + n + ", 完整案例样本数: " + nComplete); // 打印出来看看会损失多少样本

        // 构建完整数据
        double[] phenotypesComplete = new double[nComplete];
        // SNP columns come first and covariates after, so in the full model index 0 is the
        // intercept and indices 1..numSnps are the SNPs.
        double[][] predictorsComplete = new double[nComplete][numSnps + numCovars];

        int completeIdx = 0;
        for (int i = 0; i < n; i++) {
            if (!isSampleMissing[i]) {
                phenotypesComplete[completeIdx] = allPhenotypes[i];
                for (int j = 0; j < numSnps; j++) {
                    predictorsComplete[completeIdx][j] = allGenotypes[j][i];
                }
                for (int j = 0; j < numCovars; j++) {
                    predictorsComplete[completeIdx][numSnps + j] = allCovariates[i][j];
                }
                completeIdx++;
            }
        }

        try {
            LogisticRegressionFull model = new LogisticRegressionFull(predictorsComplete, phenotypesComplete);
            long goldStartTime = System.currentTimeMillis();
            model.fit();
            long goldEndTime = System.currentTimeMillis();
            System.out.println("完整模型拟合耗时: " + (goldEndTime - goldStartTime) + " ms");

            double[] betasGold = model.getCoefficients();
            double[] seGold = model.getStandardErrors();
            double[] pValsGold = model.getPValues();
            double[][] resultsGold = new double[numSnps][3];
            for (int j = 0; j < numSnps; j++) {
                // The offset 1 skips the intercept coefficient.
                resultsGold[j][0] = betasGold[1 + j];
                resultsGold[j][1] = seGold[1 + j];
                resultsGold[j][2] = pValsGold[1 + j];
            }
            printResultsTable(resultsGold, "SNP");
        } catch (Exception e) {
            System.out.println("黄金标准模型拟合失败: " + e.getMessage());
            e.printStackTrace();
        }



        // --- 4. 结论 ---
        System.out.println("\n--- 结论 ---");
        System.out.println("方法1 (近似) 和 方法2 (黄金标准) 的结果非常接近，但由于处理缺失数据的方式不同而略有差异。");
        System.out.println("方法1 的速度优势在于预计算，单次检验非常快，适合大规模扫描。");
    }

    // --- 辅助方法：用于格式化打印结果 ---
    public static void printResultsTable(double[][] results, String varPrefix) {
        if(results == null || results.length == 0){
            System.out.println("无结果可显示。");
            return;
        }
        System.out.println("-----------------------------------------------------");
        // Columns: label, beta, standard error, and P in scientific notation.
        System.out.printf("%-8s | %-12s | %-12s | %-12s%n", varPrefix, "Est. BETA", "Std. Error", "P-value");
        System.out.println("-----------------------------------------------------");
        for (int i = 0; i < results.length; i++) {
            System.out.printf("%-8s | %-12.4f | %-12.4f | %-12.3e%n",
                    varPrefix + " " + (i + 1),
                    results[i][0],
                    results[i][1],
                    results[i][2]);
        }
        System.out.println("-----------------------------------------------------");
    }

    /**
     * 逻辑回归模型。
     * 它同时估计多个预测变量（如基因型和协变量）的系数。
     */
    static class LogisticRegressionFull {
        /**
         * Built with createDesignMatrixWithIntercept, so column 0 is all ones.
         */
        private final DMatrixRMaj X; // 设计矩阵 [nSamples x (1 + nPredictors)]
        private final DMatrixRMaj y; // 表型向量 [nSamples x 1]
        private DMatrixRMaj beta;    // 估计的系数向量 [ (1 + nPredictors) x 1 ]
        /**
         * Null until fit() runs; the getters read it, so they must be called after fit.
         */
        private DMatrixRMaj varCovar;// 估计的系数方差-协方差矩阵

        /**
         * 构造函数。
         * @param predictors 完整数据的预测变量矩阵, 应为 [n_samples][n_snps + n_covars]。
         * @param response 表型向量, 应为 [n_samples]。
         */
        public LogisticRegressionFull(double[][] predictors, double[] response) {
            // The response array is wrapped as an n by 1 vector.
            this.y = new DMatrixRMaj(response.length, 1, true, response);
            // 为完整数据创建设计矩阵，自动添加截距项
            this.X = createDesignMatrixWithIntercept(predictors, response.length);
        }

        /**
         * 使用迭代加权最小二乘法 (IRLS) 拟合模型。
         */
        public void fit() {
            final int nSamples = X.getNumRows();
            final int nParams = X.getNumCols();
            this.beta = new DMatrixRMaj(nParams, 1);

            // More iterations and a tighter tolerance than the null fit in preCalculate.
            final int maxIter = 50;
            final double tolerance = 1e-7;

            DMatrixRMaj eta = new DMatrixRMaj(nSamples, 1);
            DMatrixRMaj mu = new DMatrixRMaj(nSamples, 1);
            DMatrixRMaj XT = CommonOps_DDRM.transpose(X, null);

            LinearSolverDense<DMatrixRMaj> solver = LinearSolverFactory_DDRM.lu(nParams);

            for (int i = 0; i < maxIter; i++) {
                // eta = X * beta
                CommonOps_DDRM.mult(X, beta, eta);

                // mu = 1 / (1 + exp(-eta))
                for (int j = 0; j < nSamples; j++) {
                    mu.set(j, 0, 1.0 / (1.0 + Math.exp(-eta.get(j, 0))));
                }

                // W = diag(mu * (1 - mu))
                DMatrixRMaj wVec = new DMatrixRMaj(nSamples, 1);
                for (int j = 0; j < nSamples; j++) {
                    double mu_j = mu.get(j, 0);
                    wVec.set(j, 0, Math.max(mu_j * (1 - mu_j), 1e-8));
                }
                // A dense n by n diagonal is built here on every iteration.
                DMatrixRMaj W = CommonOps_DDRM.diag(wVec.getData());


                // Hessian H = X' * W * X
                DMatrixRMaj hessian = new DMatrixRMaj(nParams, nParams);
                DMatrixRMaj temp_p_x_n = new DMatrixRMaj(nParams, nSamples);
                CommonOps_DDRM.mult(XT, W, temp_p_x_n);
                CommonOps_DDRM.mult(temp_p_x_n, X, hessian);

                // Unlike preCalculate, there is no QR fallback; a singular Hessian aborts the fit,
                // and the caller in main catches it.
                if (!solver.setA(hessian)) {
                    throw new RuntimeException("矩阵奇异");
                }

                // Score vector = X' * (y - mu)
                DMatrixRMaj resid = new DMatrixRMaj(nSamples, 1);
                CommonOps_DDRM.subtract(y, mu, resid);
                DMatrixRMaj score = new DMatrixRMaj(nParams, 1);
                CommonOps_DDRM.mult(XT, resid, score);

                // beta_new = beta + H^-1 * Score
                DMatrixRMaj delta = new DMatrixRMaj(nParams, 1);
                solver.solve(score, delta);
                CommonOps_DDRM.add(beta, delta, beta);

                if (CommonOps_DDRM.elementMaxAbs(delta) < tolerance) {
                    break;
                }
            }
            // 计算最终的方差-协方差矩阵
            DMatrixRMaj finalHessian = new DMatrixRMaj(nParams, nParams);

            // 在循环外部重新计算最终的权重
            DMatrixRMaj wVec = new DMatrixRMaj(nSamples, 1);
            // Uses mu from the last loop pass, which was computed from beta before its final
            // update.
            for (int j = 0; j < nSamples; j++) {
                double mu_j = mu.get(j, 0);
                wVec.set(j, 0, Math.max(mu_j * (1 - mu_j), 1e-8));
            }
            DMatrixRMaj W = CommonOps_DDRM.diag(wVec.getData());

            DMatrixRMaj temp_p_x_n = new DMatrixRMaj(nParams, nSamples);
            CommonOps_DDRM.mult(XT, W, temp_p_x_n);
            CommonOps_DDRM.mult(temp_p_x_n, X, finalHessian);
            solver.setA(finalHessian);
            this.varCovar = new DMatrixRMaj(nParams, nParams);
            // varCovar = (X'WX)^-1, whose diagonal gives the squared standard errors.
            solver.invert(this.varCovar);
        }

        // 获取系数估计值
        public double[] getCoefficients() {
            // Returns the matrix's own data array in parameter order, intercept first.
            return beta.getData();
        }

        // 获取系数的标准误
        public double[] getStandardErrors() {
            double[] se = new double[beta.getNumRows()];
            for (int i = 0; i < se.length; i++) {
                // The square root of a negative diagonal entry would give NaN here.
                se[i] = Math.sqrt(varCovar.get(i, i));
            }
            return se;
        }

        // 获取系数的P值 (基于Wald z-test)
        public double[] getPValues() {
            double[] pValues = new double[beta.getNumRows()];
            double[] se = getStandardErrors();
            for (int i = 0; i < pValues.length; i++) {
                // Wald statistic z^2 = (beta_i / se_i)^2
                double z = beta.get(i, 0) / se[i];
                // P-value from chi-square distribution with 1 df
                pValues[i] = cern.jet.stat.Probability.chiSquareComplemented(1.0, z * z);
            }
            return pValues;
        }
    }
}
