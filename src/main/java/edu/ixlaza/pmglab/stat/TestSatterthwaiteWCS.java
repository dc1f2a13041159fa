/*
 * Runs Monte Carlo checks of SatterthwaiteWCSTest by building LD correlation matrices, drawing
 * z-scores with a chosen causal signal, and feeding their squares to the unconditional and
 * conditional gene tests over many replicates. Each scenario picks an LD layout through a simulate
 * method, which calls generateZScoresCausal (injectBeta for effects, Cholesky-correlated noise,
 * wrapData for variants). The scenario then attaches sample sizes and computes the null variance
 * or the gene covariance matrix before calling the test. The ldIndex property links every variant
 * to its row in the LD matrix, and the helpers depend on it.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;

import java.util.Random;

import org.ejml.data.FMatrixRMaj;
import org.ejml.dense.row.CommonOps_FDRM;
import org.ejml.dense.row.RandomMatrices_FDRM;
import org.ejml.dense.row.factory.DecompositionFactory_FDRM;
import org.ejml.interfaces.decomposition.CholeskyDecomposition_F32;

public class TestSatterthwaiteWCS {
    /**
     * Replicates per looping scenario; false-positive counts and running sums are divided by this.
     */
    private static final int N_SIMULATIONS = 10000;
    /**
     * SNPs per simulated gene; genes are sliced from the joint variant list at multiples of this.
     */
    private static final int N_SNPS_PER_GENE = 20; // 基因包含的SNP数量
    private static final String FIELD_CHI2 = "chi2";
    private static final String FIELD_SAMPLE_SIZE = "sampleSize";
    /**
     * Stored as a Double, so helpers unbox it and cast to int to find the variant's LD matrix row.
     */
    private static final String FIELD_LD_INDEX = "ldIndex";

    public static void main(String[] args) {
        System.out.println("==================================================");
        System.out.println("   Testing SatterthwaiteWCSTest (v3.0 Corrected Sim)");
        System.out.println("==================================================");

        // One try wraps every scenario, so an exception in one skips all the scenarios after it.
        try {
            testQuantitativeTrait();
            testBinaryTraitLiabilityScale();
            testConditionalAnalysis();
            testUnconditionalAnalysis();
            testConditionalAnalysisThreeGenes();
            testConditionalAnalysisConstantLD();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 测试定量性状
     * 计算 h2 估计的平均值与平均标准误
     */
    private static void testQuantitativeTrait() {
        System.out.println("\n[Test 1] Quantitative Trait Heritability Estimation");

        int nTotal = 5000;
        double trueH2 = 0.05;

        double meanEstH2 = 0;
        double meanSE = 0;

        for (int i = 0; i < N_SIMULATIONS; i++) {
            // Each replicate builds the same LD structure but draws new effects and noise, so the
            // averages below are over independent draws.
            SimulationData data = simulateGeneCausal(N_SNPS_PER_GENE, nTotal, trueH2);
            setSampleSizes(data.snpList, nTotal);
            // Null variance of the summed chi-square statistics for this gene, derived from its
            // LD.
            double varNull = computeBlockVariance(data.snpList, data.ldMatrix);

            RegionStatSum result = SatterthwaiteWCSTest.unconditionalAssoc(
                    data.snpList, varNull, FIELD_CHI2, FIELD_SAMPLE_SIZE, true, Double.NaN
            );

            meanEstH2 += result.geteH2();
            // The square root of the reported variance gives a standard error, which is averaged
            // over replicates.
            meanSE += Math.sqrt(result.geteH2Var());
        }

        meanEstH2 /= N_SIMULATIONS;
        meanSE /= N_SIMULATIONS;

        System.out.printf("True h2: %.4f | Est h2: %.4f | Bias: %.4f | Mean SE: %.4f%n",
                trueH2, meanEstH2, meanEstH2 - trueH2, meanSE);

        // Passes when the mean estimate is within 0.005 of the true value; otherwise it only warns
        // on stderr.
        if (Math.abs(meanEstH2 - trueH2) < 0.005) {
            System.out.println(">> PASS: Heritability estimation is accurate.");
        } else {
            System.err.println(">> WARN: Bias is relatively high.");
        }
    }

    /**
     * 测试二分类性状转换
     */
    private static void testBinaryTraitLiabilityScale() {
        System.out.println("\n[Test 2] Binary Trait Liability Scale Transformation");

        int nCase = 2000;
        int nControl = 3000;
        double prevalence = 0.01;

        int m = 100;
        // With m = 100, each variant gets chi2 = 200 / 100 = 2.0, so the summed statistic is 200.
        double obs_chi2 = m + 100.0;

        // With identity LD, computeBlockVariance returns 2 * 100 = 200.
        FMatrixRMaj identityLD = CommonOps_FDRM.identity(m);
        List<Variant> snpList = new List<>();
        // The size list holds cases then controls, and the same list object is attached to every
        // variant.
        DoubleList sizes = new DoubleList();
        sizes.add(nCase);
        sizes.add(nControl);

        for(int k=0; k<m; k++){
            Variant v = new Variant("chr1", k + 1);
            v.setProperty(FIELD_CHI2, obs_chi2 / m);
            v.setProperty(FIELD_SAMPLE_SIZE, sizes);
            v.setProperty(FIELD_LD_INDEX, (double)k);
            snpList.add(v);
        }

        double varNull = computeBlockVariance(snpList, identityLD);

        RegionStatSum result = SatterthwaiteWCSTest.unconditionalAssoc(
                snpList, varNull, FIELD_CHI2, FIELD_SAMPLE_SIZE, true, prevalence
        );

        // Printed only; this scenario has no pass threshold.
        System.out.printf("Code Calculated h2 (Liab): %.6f%n", result.geteH2());
    }

    /**
     * 测试条件分析
     */
    private static void testConditionalAnalysis() {
        System.out.println("\n[Test 3] Stepwise Conditional Analysis (Gene A -> Gene B)");

        int nSamples = 10000;
        double h2_GeneA = 0.02;

        int falsePositives = 0;

        for (int i = 0; i < N_SIMULATIONS; i++) {
            // Gene A carries h2 0.02, gene B none, and cross-gene LD is scaled by 0.6, so B's
            // marginal signal comes only through LD with A.
            SimulationData jointData = simulateTwoGenesCausal(
                    N_SNPS_PER_GENE, N_SNPS_PER_GENE, 0.6,
                    nSamples, h2_GeneA, 0.0
            );
            setSampleSizes(jointData.snpList, nSamples);

            // Gene A takes variants 0 to 19 and gene B takes 20 to 39; the end index is exclusive.
            RegionStatSum geneA = createRegion("GeneA", jointData.snpList, 0, N_SNPS_PER_GENE);
            RegionStatSum geneB = createRegion("GeneB", jointData.snpList, N_SNPS_PER_GENE, 2 * N_SNPS_PER_GENE);

            List<RegionStatSum> genes = new List<>();
            genes.add(geneA);
            genes.add(geneB);

            // Also overwrites each gene's index on the chromosome with its position in the list,
            // which is its row in the matrix.
            double[][] covMatrix = computeFullCovarianceMatrix(genes, jointData.ldMatrix);

            SatterthwaiteWCSTest.conditionalGeneBasedAssoc(
                    covMatrix, genes, FIELD_CHI2, FIELD_SAMPLE_SIZE, true, Double.NaN
            );

            // Gene B is found by name after the test call returns.
            for (RegionStatSum g : genes) {
                if (g.getName().equals("GeneB")) {
                    // B is null, so the share of replicates with conditional p below 0.05
                    // estimates the conditional type 1 error.
                    if (g.getCondiP() < 0.05) falsePositives++;
                }
            }
        }

        double fpr = falsePositives / (double) N_SIMULATIONS;
        System.out.printf("Conditional Type 1 Error for Gene B: %.4f%n", fpr);
        checkFPR(fpr);
    }

    /**
     * 测试无条件分析
     */
    private static void testUnconditionalAnalysis() {
        System.out.println("\n[Test 4] Unconditional Type 1 Error (Null Hypothesis)");

        int nSamples = 5000;
        // Zero heritability leaves beta all zero, so the z-scores are pure LD-correlated noise.
        double h2 = 0.0;

        int falsePositives = 0;

        for (int i = 0; i < N_SIMULATIONS; i++) {
            SimulationData data = simulateGeneCausal(N_SNPS_PER_GENE, nSamples, h2);
            setSampleSizes(data.snpList, nSamples);
            double varNull = computeBlockVariance(data.snpList, data.ldMatrix);

            RegionStatSum result = SatterthwaiteWCSTest.unconditionalAssoc(
                    data.snpList, varNull, FIELD_CHI2, FIELD_SAMPLE_SIZE, false, Double.NaN
            );

            if (result.getEcsP() < 0.05) falsePositives++;
        }

        double fpr = falsePositives / (double) N_SIMULATIONS;
        System.out.printf("Unconditional Type 1 Error Rate: %.4f%n", fpr);
        checkFPR(fpr);
    }

    private static void testConditionalAnalysisThreeGenes() {
        System.out.println("\n[Test 5] Multi-Gene Conditional Analysis (A & B -> C)");

        int nSamples = 10000;
        double h2_A = 0.02;
        double h2_B = 0.02;

        int falsePositives = 0;

        for (int i = 0; i < N_SIMULATIONS; i++) {
            // A and B are causal and C is null; C is in LD with B directly and with A only through
            // the squared rho term.
            SimulationData jointData = simulateThreeGenesChainCausal(
                    N_SNPS_PER_GENE, N_SNPS_PER_GENE, N_SNPS_PER_GENE,
                    0.6, nSamples, h2_A, h2_B, 0.0
            );
            setSampleSizes(jointData.snpList, nSamples);

            RegionStatSum geneA = createRegion("GeneA", jointData.snpList, 0, N_SNPS_PER_GENE);
            RegionStatSum geneB = createRegion("GeneB", jointData.snpList, N_SNPS_PER_GENE, 2 * N_SNPS_PER_GENE);
            RegionStatSum geneC = createRegion("GeneC", jointData.snpList, 2 * N_SNPS_PER_GENE, 3 * N_SNPS_PER_GENE);

            List<RegionStatSum> genes = new List<>();
            genes.add(geneA);
            genes.add(geneB);
            genes.add(geneC);

            double[][] covMatrix = computeFullCovarianceMatrix(genes, jointData.ldMatrix);

            SatterthwaiteWCSTest.conditionalGeneBasedAssoc(
                    covMatrix, genes, FIELD_CHI2, FIELD_SAMPLE_SIZE, true, Double.NaN
            );

            if (geneC.getCondiP() < 0.05) falsePositives++;
        }

        double fpr = falsePositives / (double) N_SIMULATIONS;
        System.out.printf("Conditional Type 1 Error for Gene C: %.4f%n", fpr);
        checkFPR(fpr);
    }

    private static void testConditionalAnalysisConstantLD() {
        System.out.println("\n[Test 6] Multi-Gene Constant LD (rho=0.95)");

        int nSamples = 10000;
        double rho = 0.95;
        double h2_A = 0.02;
        double h2_B = 0.02;
        int falsePositives = 0;

        for (int i = 0; i < N_SIMULATIONS; i++) {
            // Every pair of the 60 SNPs has correlation 0.95 regardless of gene, which tests the
            // conditional test under near-collinear LD.
            SimulationData jointData = simulateThreeGenesConstantLDCausal(
                    N_SNPS_PER_GENE, N_SNPS_PER_GENE, N_SNPS_PER_GENE,
                    rho, nSamples, h2_A, h2_B, 0.0
            );
            setSampleSizes(jointData.snpList, nSamples);

            RegionStatSum geneA = createRegion("GeneA", jointData.snpList, 0, N_SNPS_PER_GENE);
            RegionStatSum geneB = createRegion("GeneB", jointData.snpList, N_SNPS_PER_GENE, 2 * N_SNPS_PER_GENE);
            RegionStatSum geneC = createRegion("GeneC", jointData.snpList, 2 * N_SNPS_PER_GENE, 3 * N_SNPS_PER_GENE);

            List<RegionStatSum> genes = new List<>();
            genes.add(geneA);
            genes.add(geneB);
            genes.add(geneC);

            double[][] covMatrix = computeFullCovarianceMatrix(genes, jointData.ldMatrix);

            SatterthwaiteWCSTest.conditionalGeneBasedAssoc(
                    covMatrix, genes, FIELD_CHI2, FIELD_SAMPLE_SIZE, true, Double.NaN
            );

            if (geneC.getCondiP() < 0.05) falsePositives++;
        }

        double fpr = falsePositives / (double) N_SIMULATIONS;
        System.out.printf("Conditional Type 1 Error for Gene C: %.4f%n", fpr);
        checkFPR(fpr);
    }

    // ==========================================
    //      核心模拟逻辑
    // ==========================================

    private static SimulationData generateZScoresCausal(
            FMatrixRMaj R, int nSamples,
            double h2_A, int nA,
            double h2_B, int nB,
            double h2_C, int nC
    ) {
        int total = R.numRows;
        Random rand = new Random();

        // 1. Construct Beta
        FMatrixRMaj beta = new FMatrixRMaj(total, 1);

        // Blocks are A = [0, nA), B = [nA, nA + nB) and C = [nA + nB, total); a zero h2 skips the
        // block and leaves its betas at zero.
        if (h2_A > 0) injectBeta(beta, R, 0, nA, h2_A, rand);
        if (h2_B > 0) injectBeta(beta, R, nA, nA + nB, h2_B, rand);
        if (h2_C > 0) injectBeta(beta, R, nA + nB, total, h2_C, rand);

        // 2. Mu = sqrt(N) * R * beta
        FMatrixRMaj Mu = new FMatrixRMaj(total, 1);
        // Mu = sqrt(N) * R * beta is the expected z vector; effects spread to neighbours through
        // LD.
        CommonOps_FDRM.mult(R, beta, Mu);
        CommonOps_FDRM.scale((float) Math.sqrt(nSamples), Mu);

        // 3. Generate Noise
        FMatrixRMaj R_copy = R.copy();
        // Lower-triangular Cholesky, so getT returns L with L * L^T equal to the (possibly ridged)
        // R.
        CholeskyDecomposition_F32<FMatrixRMaj> chol = DecompositionFactory_FDRM.chol(total, true);

        // 使用 Cholesky 分解生成相关噪声
        if (!chol.decompose(R_copy)) {
            // LD 矩阵可能奇异，添加少量扰动(Ridge)后重新分解
            CommonOps_FDRM.add(R_copy, 1e-4f, CommonOps_FDRM.identity(total), R_copy);
            chol.decompose(R_copy);
        }

        FMatrixRMaj L = chol.getT(null);

        FMatrixRMaj u = new FMatrixRMaj(total, 1);
        RandomMatrices_FDRM.fillGaussian(u, 0, 1, rand);

        FMatrixRMaj Epsilon = new FMatrixRMaj(total, 1);
        // With u standard normal, L * u has covariance L * L^T = R, giving unit-variance noise
        // with the LD correlation.
        CommonOps_FDRM.mult(L, u, Epsilon);

        FMatrixRMaj Z = new FMatrixRMaj(total, 1);
        // Z = Mu + Epsilon; under the null each z is N(0, 1) and correlated with the others as R
        // sets.
        CommonOps_FDRM.add(Mu, Epsilon, Z);

        return wrapData(R, Z);
    }

    /**
     * Draws standard normal effects for one block and rescales them so that b^T * R_sub * b equals
     * targetH2. For example, if the raw quadratic form is 4.0 and targetH2 is 0.02, then scale =
     * sqrt(0.005), about 0.0707, and the scaled form becomes 4.0 * 0.005 = 0.02.
     */
    private static void injectBeta(FMatrixRMaj betaVec, FMatrixRMaj R, int start, int end, double targetH2, Random rand) {
        int n = end - start;
        FMatrixRMaj b = new FMatrixRMaj(n, 1);
        RandomMatrices_FDRM.fillGaussian(b, 0, 1, rand);

        // 提取 R 块计算能量
        FMatrixRMaj R_sub = new FMatrixRMaj(n, n);
        // Copies rows and columns start to end - 1 of R, the LD within this block only.
        CommonOps_FDRM.extract(R, start, end, start, end, R_sub, 0, 0);

        FMatrixRMaj tmp = new FMatrixRMaj(1, n);
        CommonOps_FDRM.multTransA(b, R_sub, tmp);
        // tmp holds b^T * R_sub, so its dot product with b is the quadratic form b^T * R_sub * b.
        double currentVar = CommonOps_FDRM.dot(tmp, b);

        double scale = Math.sqrt(targetH2 / currentVar);

        for(int i=0; i<n; i++) {
            betaVec.set(start + i, 0, (float) (b.get(i,0) * scale));
        }
    }

    private static SimulationData simulateGeneCausal(int nSnps, int nSamples, double h2) {
        FMatrixRMaj R = new FMatrixRMaj(nSnps, nSnps);
        // Autoregressive LD r = 0.5^|i-j|: adjacent SNPs get 0.5 and SNPs two apart get 0.25. All
        // of h2 goes to a single block covering every SNP.
        for(int i=0; i<nSnps; i++)
            for(int j=0; j<nSnps; j++)
                R.set(i,j, (float) Math.pow(0.5, Math.abs(i-j)));

        // simulate Gene A causal
        return generateZScoresCausal(R, nSamples,
                h2, nSnps, 0.0, 0, 0.0, 0);
    }

    private static SimulationData simulateTwoGenesCausal(int n1, int n2, double crossRho, int nSamples, double h2A, double h2B) {
        int total = n1 + n2;
        FMatrixRMaj R = new FMatrixRMaj(total, total);
        for(int i=0; i<total; i++) {
            for(int j=0; j<total; j++) {
                boolean iInA = (i < n1);
                boolean jInA = (j < n1);
                double r;
                // Within-gene LD is 0.5^d. Cross-gene LD is crossRho * 0.8^d, with d measured on
                // the joint index, so SNPs 19 and 20 with crossRho 0.6 get 0.48.
                if (iInA == jInA) r = Math.pow(0.5, Math.abs(i-j));
                else r = crossRho * Math.pow(0.8, Math.abs(i-j));
                R.set(i,j,(float)r);
            }
        }
        // simulate Gene A and Gene B causal
        return generateZScoresCausal(R, nSamples,
                h2A, n1, h2B, n2, 0.0, 0);
    }

    private static SimulationData simulateThreeGenesChainCausal(
            int n1, int n2, int n3, double rho, int nSamples,
            double h2A, double h2B, double h2C
    ) {
        int total = n1 + n2 + n3;
        FMatrixRMaj R = new FMatrixRMaj(total, total);
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < total; j++) {
                int blockI = getBlockID(i, n1, n2, n3);
                int blockJ = getBlockID(j, n1, n2, n3);
                double dist = Math.abs(i - j);
                double r_val;
                // Same block uses 0.5^d, neighbouring blocks use rho * 0.8^d, and blocks A and C
                // use rho^2 * 0.8^d, so LD between A and C is weaker than between neighbours.
                if (blockI == blockJ) {
                    r_val = Math.pow(0.5, dist);
                } else if (Math.abs(blockI - blockJ) == 1) {
                    r_val = rho * Math.pow(0.8, dist);
                } else {
                    r_val = rho * rho * Math.pow(0.8, dist);
                }
                R.set(i, j, (float) r_val);
            }
        }
        // simulate Gene A, Gene B, and Gene C causal
        return generateZScoresCausal(R, nSamples,
                h2A, n1, h2B, n2, h2C, n3);
    }

    private static SimulationData simulateThreeGenesConstantLDCausal(
            int n1, int n2, int n3, double rho, int nSamples,
            double h2A, double h2B, double h2C
    ) {
        int total = n1 + n2 + n3;
        FMatrixRMaj R = new FMatrixRMaj(total, total);
        for (int i = 0; i < total; i++) {
            for (int j = 0; j < total; j++) {
                // Compound symmetry: 1 on the diagonal and rho everywhere else, across gene
                // boundaries as well.
                if (i == j) R.set(i, j, 1.0f);
                else R.set(i, j, (float) rho);
            }
        }
        // simulate Gene A, Gene B, and Gene C causal
        return generateZScoresCausal(R, nSamples, h2A, n1, h2B, n2, h2C, n3);
    }

    // ==========================================
    //      Helper Methods
    // ==========================================

    private static void checkFPR(double fpr) {
        // Accepts rates within 0.015 of the nominal 0.05; anything else is only printed, with no
        // failure.
        if (fpr >= 0.035 && fpr <= 0.065) System.out.println(">> PASS: False positive rate controlled.");
        else System.out.println(">> INFO: FPR is " + fpr);
    }

    /**
     * Turns z-scores into variants on chr1 at positions 1..n. Each variant's chi2 is z squared and
     * its ldIndex is its row i. No sample size is set here, so callers attach it afterwards with
     * setSampleSizes.
     */
    private static SimulationData wrapData(FMatrixRMaj R, FMatrixRMaj zScores) {
        List<Variant> snps = new List<>();
        for(int i=0; i<zScores.numRows; i++) {
            // The matrix holds floats, so z is widened before squaring, for example z = 1.5 gives
            // chi2 = 2.25.
            double z = zScores.get(i, 0);
            Variant v = new Variant("chr1", i+1);
            v.setProperty(FIELD_CHI2, z*z);
            v.setProperty(FIELD_LD_INDEX, (double)i);
            snps.add(v);
        }
        SimulationData d = new SimulationData();
        d.ldMatrix = R;
        d.snpList = snps;
        return d;
    }

    private static void setSampleSizes(List<Variant> snps, double N) {
        DoubleList sizes = new DoubleList();
        // A single one-element list is created and shared by every variant in the list.
        sizes.add(N);
        for(Variant v : snps) v.setProperty(FIELD_SAMPLE_SIZE, sizes);
    }

    private static RegionStatSum createRegion(String name, List<Variant> allSnps, int start, int end) {
        // The chromosome index set here is 0 and is later replaced by computeFullCovarianceMatrix
        // with the gene's list position.
        RegionStatSum gene = new RegionStatSum(name, 0, 0, 0);
        gene.setIndexOnChrom(0);
        List<Variant> geneVars = new List<>();
        // Takes the same variant objects from start inclusive to end exclusive.
        for(int i=start; i<end; i++) geneVars.add(allSnps.get(i));
        gene.setVariantList(geneVars);
        return gene;
    }

    /**
     * Returns Var(sum of chi2) = 2m + 4 * sum over pairs i<j of r_ij^2, since Cov(z_i^2, z_j^2) =
     * 2 r^2 for standard normals. Two SNPs with r = 0.5 give 4 + 4 * 0.25 = 5.
     */
    private static double computeBlockVariance(List<Variant> snpList, FMatrixRMaj ldMatrix) {
        int numSnps = snpList.size();
        double block_var = 2.0 * numSnps;
        for (int r = 0; r < numSnps; r++) {
            // Maps list position to matrix row through ldIndex, so any subset of the simulated
            // variants can be used.
            int matrixRow = (int) ((Double) snpList.get(r).getProperty(FIELD_LD_INDEX)).doubleValue();
            for (int c = r + 1; c < numSnps; c++) {
                int matrixCol = (int) ((Double) snpList.get(c).getProperty(FIELD_LD_INDEX)).doubleValue();
                double r_val = ldMatrix.get(matrixRow, matrixCol);
                block_var += 4.0 * r_val * r_val;
            }
        }
        return block_var;
    }

    /**
     * Entry (i, j) sums 2 r^2 over every ordered pair of variants in genes i and j, giving the
     * covariance of their chi-square sums. On the diagonal, each variant pairs with itself (r = 1,
     * adding 2) and each unordered pair counts twice, so the result equals computeBlockVariance
     * for that gene.
     */
    private static double[][] computeFullCovarianceMatrix(List<RegionStatSum> genes, FMatrixRMaj ldMatrix) {
        int nGenes = genes.size();
        double[][] M = new double[nGenes][nGenes];
        for (int i = 0; i < nGenes; i++) {
            genes.get(i).setIndexOnChrom(i);
            // Only the upper triangle is computed; each value is mirrored into M[j][i].
            for (int j = i; j < nGenes; j++) {
                double cov = 0;
                List<Variant> list1 = genes.get(i).getVariantList();
                List<Variant> list2 = genes.get(j).getVariantList();

                for (Variant v1 : list1) {
                    for (Variant v2 : list2) {
                        int row = (int) ((Double) v1.getProperty(FIELD_LD_INDEX)).doubleValue();
                        int col = (int) ((Double) v2.getProperty(FIELD_LD_INDEX)).doubleValue();
                        double r = ldMatrix.get(row, col);
                        cov += 2.0 * r * r;
                    }
                }
                M[i][j] = cov;
                M[j][i] = cov;
            }
        }
        return M;
    }

    /**
     * Maps a joint index to block 0, 1 or 2; any index at or beyond n1 + n2 falls in block 2.
     */
    private static int getBlockID(int idx, int n1, int n2, int n3) {
        if (idx < n1) return 0;
        if (idx < n1 + n2) return 1;
        return 2;
    }

    /**
     * Pairs the LD matrix with the variants whose ldIndex values index into it.
     */
    static class SimulationData {
        FMatrixRMaj ldMatrix;
        List<Variant> snpList;
    }
}
