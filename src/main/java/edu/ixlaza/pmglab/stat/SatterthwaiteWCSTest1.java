/*
 * Computes association p-values for regions and genes from per-SNP chi-square statistics. It
 * treats their sum as a scaled chi-square whose mean and variance come from SNP counts and LD
 * correlations. unconditionalAssoc sums every SNP statistic across LD blocks, builds the null mean
 * and variance with computeBlockVariance, and can turn the excess signal into a heritability
 * estimate. conditionalGeneBasedAssoc ranks genes by score and builds each gene's observed sum,
 * expected value and a gene-by-gene covariance matrix, either precomputed or from
 * computeGeneCovariance. It then tests genes in rank order, shrinking later genes' expectations
 * and covariances after each test. Both heritability paths take an effective sample size and a
 * liability-scale factor from extractSampleInfo and calculateLiabilityScaleFactor.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Gamma;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.kggsum.analysis.LDBlockMatrixStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.VarStatSum;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.ejml.data.FMatrixRMaj;

/**
 * Holds no per-instance state: every method is static and the only field is the variance floor
 * constant.
 */
public class SatterthwaiteWCSTest1 {

    // 方差保护下限系数：条件化后的对角方差不低于原始方差的 5%
    private static final double MIN_VAR_RATIO = 0.05;

    // =========================================================================
    // 模块 1：无条件总体显著性检验
    // =========================================================================
    public static RegionStatSum unconditionalAssoc(
            List<FMatrixRMaj> blockedLDMatrix,
            List<List<VarStatSum>> snpBlockLists,
            boolean estimateHeritability,
            double prevalence) { // 是否计算遗传力及患病率

        // Index i pairs one LD matrix with the SNP list of the same block, so the two lists must
        // match one to one.
        if (blockedLDMatrix == null || snpBlockLists == null || blockedLDMatrix.size() != snpBlockLists.size()) {
            throw new IllegalArgumentException("LD Matrix list and SNP list must have the same size.");
        }

        // The observed statistic is the plain, unweighted sum of every SNP chi-square in every
        // block.
        double S_obs_total = 0.0;

        // 跨块理论均值与方差
        double mu_null_total = 0.0;
        double var_null_total = 0.0;

        for (int i = 0; i < blockedLDMatrix.size(); i++) {
            FMatrixRMaj ldMatrix = blockedLDMatrix.get(i);
            List<VarStatSum> snpList = snpBlockLists.get(i);

            // 累加全局基础信号 S
            for (VarStatSum var : snpList) {
                S_obs_total += var.chiSquare;
            }

            // 无条件情形下，不做协方差矩阵扰动，直接求初始均值与方差
            mu_null_total += snpList.size();
            // Under the null each 1-df chi-square has mean 1, so the mean gains the SNP count and
            // the variance gains the LD-based block variance. Blocks are treated as independent,
            // so no cross-block covariance is added.
            var_null_total += computeBlockVariance(snpList, ldMatrix);
        }

        // With no SNPs at all, the result is p = 1 with a zero statistic and zero degrees of
        // freedom, which avoids dividing by zero below.
        if (mu_null_total == 0) {
            return new RegionStatSum(null, null, -1, 1.0, 0, 0);
        }

        // Flooring the variance keeps theta_scale and d finite.
        if (var_null_total <= 1e-12) var_null_total = 1e-12;

        // 构建卡方分布参数
        double theta_scale = var_null_total / mu_null_total;
        // Matching a scaled chi-square to mean mu and variance var gives theta = var/mu and d =
        // 2mu²/var. Example: two SNPs with r = 0 and chi-squares 3 and 5 give mu = 2, var = 4,
        // theta = 2, d = 2, so pValue = Q(1, 8/2 = 4) = e^-4 ≈ 0.018.
        double d = (2.0 * mu_null_total * mu_null_total) / var_null_total;

        // 计算 P 值
        double pValue = Gamma.incompleteGammaComplement(d / 2.0, S_obs_total / theta_scale);

        // Keeps the p-value inside [0,1] whatever the gamma routine returns.
        if (pValue < 0) pValue = 0;
        if (pValue > 1) pValue = 1;

        RegionStatSum result = new RegionStatSum(null, null, -1, pValue, S_obs_total, d);
        // The reported statistic is 2S/theta because the upper tail of χ²_d at that value equals
        // Q(d/2, S/theta); in the example above it is 8 with d = 2.
        result.seteChiSquare((S_obs_total * 2)/ theta_scale);
        result.seteDegreeFreedom(d);
        result.setEcsP(pValue);

        // =========================================================
        // 2. 计算遗传力与方差 (Unconditional)
        // =========================================================

        if (estimateHeritability) {
            // Only the first SNP that carries sample sizes is read, so every block is taken to
            // share that one sample.
            double[] sampleInfo = extractSampleInfo(snpBlockLists, prevalence);
            double effectiveN = sampleInfo[0];
            double liabilityFactor = sampleInfo[1];

            // Without a usable sample size the heritability fields are left unset.
            if (effectiveN > 0) {
                // 1. 计算平均杠杆值 (Mean Leverage)
                double lEff = var_null_total / (2.0 * mu_null_total);
                // lEff = var/(2mu) is 1 when no SNPs are correlated and grows with LD; the floor
                // keeps the division below finite.
                if (lEff < 1e-9) lEff = 1e-9; // 防止分母为 0

                // 2. 无条件遗传力 (h2) 及方差 (Var) 公式
                // h2 = (S_obs - mu_null) / (N * lEff)
                double h2Raw = (S_obs_total - mu_null_total) / (effectiveN * lEff);
                // The standard error scales the null standard deviation of the sum the same way as
                // h2. Example: S = 8, mu = 2, N = 3000, lEff = 1 give h2Raw = 0.002 and se =
                // 2/3000 ≈ 0.00067.
                double h2SeRaw = Math.sqrt(var_null_total) / (effectiveN * lEff);

                // 3. 应用患病率转换
                result.seteH2(h2Raw * liabilityFactor);
                // The liability factor multiplies both h2 and its SE, so the variance carries the
                // factor squared.
                result.seteH2Var(Math.pow(h2SeRaw * liabilityFactor, 2));
            }
        }

        return result;
    }

    // =========================================================================
    // 模块 2：序贯条件基因显著性测验 (Sequential Conditional)
    // =========================================================================
    public static void conditionalGeneBasedAssoc(
            List<LDBlockMatrixStatSum> ldBlockMatrixStatSumArray,
            double[][] blockedGeneCov,
            List<RegionStatSum> geneRegions,
            boolean estimateHeritability,
            double prevalence) {

        // A null or empty gene list leaves nothing to test or update.
        if (geneRegions == null || geneRegions.isEmpty()) return;

        // 依据 score 降序排列
        geneRegions.sort((o1, o2) -> Double.compare(o2.getScore(), o1.getScore()));

        // The sort above fixes the conditioning order: each gene is tested after, and conditioned
        // on, every gene with a higher score. The caller's list is reordered in place.
        int nGenes = geneRegions.size();

        // E is each gene's current null mean, which later steps shift, and S the fixed observed
        // sums. initialE and initialVar keep the starting values for leverage, gamma and the
        // variance floor. M is the current covariance between gene sums, shrunk as genes are
        // conditioned out.
        double[] E = new double[nGenes];
        double[] S = new double[nGenes];
        double[] initialE = new double[nGenes];
        double[] initialVar = new double[nGenes];
        double[][] M = new double[nGenes][nGenes];

        // =========================================================
        // 1. 动态提取样本信息
        // =========================================================
        double effectiveN = 0.0;
        // These defaults leave N at zero, which turns off both heritability branches later.
        double liabilityFactor = 1.0;

        // Only the first block with a non-empty SNP list is wrapped for extractSampleInfo; if none
        // of its SNPs carry sample sizes, N stays 0.
        if (estimateHeritability && !ldBlockMatrixStatSumArray.isEmpty()) {
            List<List<VarStatSum>> tempBlockList = new List<>();
            // 将 LDBlockMatrixStatSum 对象解包成 List<VarStatSum>
            // 寻找第一个非空的 SNP 列表来获取群体的有效样本量
            for (LDBlockMatrixStatSum block : ldBlockMatrixStatSumArray) {
                if (block.getVarStatSumList() != null && !block.getVarStatSumList().isEmpty()) {
                    tempBlockList.add(block.getVarStatSumList()); // 放入解包后的 List
                    break; // 拿到有效信息后直接跳出循环
                }
            }

            // 计算这批数据的等效样本量和病例百分比修正系数
            double[] info = extractSampleInfo(tempBlockList, prevalence);
            effectiveN = info[0];
            liabilityFactor = info[1];
        }

        // =========================================================
        // 2. 构建独立的 M 和 S
        // =========================================================
        for (int i = 0; i < nGenes; i++) {
            RegionStatSum geneI = geneRegions.get(i);

            double sObs = 0.0;
            int mSnps = 0;
            if(geneI.getStart()==46399608){
                int i1=0;
            }

            // 安全提取无条件观测卡方
            if (geneI.getVarBlockIndexMap() != null) {
                // Each entry names a block and this gene's SNP positions inside it. Block or list
                // indices out of range are skipped, so only resolvable SNPs add to the sum and the
                // count.
                for (Map.Entry<Integer, TIntSet> entry : geneI.getVarBlockIndexMap().entrySet()) {
                    int blockIdx = entry.getKey();
                    TIntSet listIndices = entry.getValue();
                    if (blockIdx < 0 || blockIdx >= ldBlockMatrixStatSumArray.size()) continue;
                    List<VarStatSum> snpList = ldBlockMatrixStatSumArray.get(blockIdx).getVarStatSumList();
                    TIntIterator it = listIndices.iterator();
                    while (it.hasNext()) {
                        int listIdx = it.next();
                        if (listIdx < 0 || listIdx >= snpList.size()) continue;
                        sObs += snpList.get(listIdx).chiSquare;
                        mSnps++;
                    }
                }
            }
            S[i] = sObs;
            E[i] = mSnps;
            // E starts at the raw SNP count, which may be zero, while initialE is floored at 1
            // because it later divides the observed sum and the leverage.
            initialE[i] = (mSnps > 0) ? mSnps : 1.0;

        // =========================================================
            // M 矩阵获取
            // =========================================================
            for (int j = i; j < nGenes; j++) {
                RegionStatSum geneJ = geneRegions.get(j);

                // Only the upper triangle j ≥ i is filled and mirrored, so each gene pair is
                // evaluated once.
                if (blockedGeneCov == null) {
                    // 无预计算协方差时，动态计算
                    double cov = computeGeneCovariance(geneI, geneJ, ldBlockMatrixStatSumArray);
                    M[i][j] = cov;
                    M[j][i] = cov;
                } else {
                    // 直接读取预计算的协方差
                    M[i][j] = blockedGeneCov[geneI.getIndexOnChrom()][geneJ.getIndexOnChrom()];
                    M[j][i] = M[i][j];
                }
            }

            // This snapshots the unconditioned variance for the leverage and for the 5% floor.
            initialVar[i] = M[i][i];
        }

        // =========================================================
        // 3. 序贯抽离 (Sequential Subtraction)
        // =========================================================
        for (int k = 0; k < nGenes; k++) {
            RegionStatSum targetGene = geneRegions.get(k);

            // mu, var and obs are the values left after conditioning on every earlier gene; for k
            // = 0 they are unconditioned.
            double mu = E[k];
            double var = M[k][k];
            double obs = S[k];

            // These floors avoid division by zero for genes with no SNPs or a collapsed variance.
            if (var < 1e-8) var = 1e-8;
            if (mu < 1e-8) mu = 1e-8;

            double theta_scale = var / mu;
            // The same moment matching as the unconditional test, applied to the conditioned mean
            // and variance.
            double dfEff = (2.0 * mu * mu) / var;
            // 计算截断后约束的条件显著性 P 值
            double pValue = Gamma.incompleteGammaComplement(dfEff / 2.0, obs / theta_scale);

            // The same 2·obs/theta convention as the unconditional statistic.
            targetGene.seteChiSquare(2.0 * obs / theta_scale);
            targetGene.seteDegreeFreedom(dfEff);

            if (pValue < 0) pValue = 0;
            if (pValue > 1) pValue = 1;

            targetGene.setCondiP(pValue);

            // 条件化遗传力 (Condi-EH2) 与方差 (Condi-VarH2) 计算
            if (estimateHeritability && effectiveN > 0) {
                // 当前基因的初始平均杠杆值 (由位置 k 处的初始协方差决定)
                double lEff = initialVar[k] / (2.0 * initialE[k]);
                // Leverage comes from the unconditioned variance and SNP count, so conditioning
                // changes the signal but not the scale.
                if (lEff < 1e-9) lEff = 1e-9;

                // 【条件化信号】
                double condSignal = obs - mu;

                // 条件化分数方程 h2
                double h2CondRaw = condSignal / (effectiveN * lEff);

                // 【条件化方差分数方程 (基于惯性 Gamma 修正)】
                double gammaTemp = Math.max(1.0, obs / initialE[k]);
                // gammaTemp equals the gamma used below, so a gene whose observed sum exceeds its
                // SNP count gets an SE widened by sqrt(gamma). Example: 10 SNPs with sum 40 give
                // gamma 4 and twice the SE.
                double varCondScaled = var * gammaTemp;
                double h2SeCondRaw = Math.sqrt(varCondScaled) / (effectiveN * lEff);

                // 应用患病率修正并存入 RegionStatSum 对象
                targetGene.setCondiEH2(h2CondRaw * liabilityFactor);
                targetGene.setCondiiEH2Var(Math.pow(h2SeCondRaw * liabilityFactor, 2));
            }
            // 如果 k 不是最后一个基因，则更新后续基因的期望与协方差
            if (k < nGenes - 1) {
                // Signal strength is the observed sum per SNP, and gamma = max(1, strength), so
                // strong genes condition later genes less. With 10 SNPs and sum 40, gamma is 4 and
                // each adjustment below is a quarter of the plain regression update.
                double signalStrength = obs / initialE[k];
                // 惯性生存率 Gamma
                double gamma = Math.max(1.0, signalStrength);

                // Row k of M is never written during step k because only indices above k change,
                // so cov_ki and cov_kj still hold the previous step's values.
                for (int i = k + 1; i < nGenes; i++) {
                    double cov_ki = M[k][i];

                    // 平移期望：E_i' = E_i + (M_{i,k} / (M_{k,k} * Gamma)) * (S_k - E_k)
                    double weight = cov_ki / (var * gamma);
                    // A later gene in LD with gene k moves its expected sum by a share of gene k's
                    // excess over its mean; a negative excess lowers it.
                    E[i] = E[i] + (weight * (obs - mu));

                    // 【局部安全带 1】防期望跌破下限
                    if (E[i] < 0.1) {
                        // Keeps every later expectation at least 0.1 so its mean stays positive.
                        E[i] = 0.1;
                    }

                    for (int j = i; j < nGenes; j++) {
                        double cov_kj = M[k][j];

                        // 方差降维惯性扣减
                        double reduction = (cov_ki * cov_kj) / (var * gamma);
                        // This is a Schur-complement style update, M − m_k m_kᵀ/(var·gamma),
                        // applied to the upper triangle and mirrored.
                        M[i][j] = M[i][j] - reduction;

                        // 【局部安全带 2】防对角线方差塌缩
                        if (i == j) {
                            // Diagonal variances may not fall below 5% of their unconditioned
                            // value; off-diagonal entries have no floor.
                            double minAllowed = initialVar[i] * MIN_VAR_RATIO;
                            if (M[i][i] < minAllowed) {
                                M[i][i] = minAllowed;
                            }
                        }

                        // 矩阵对称
                        M[j][i] = M[i][j];
                    }
                }
            }
        }
    }

    /**
     * 块内方差计算辅助方法 (基于 ldMatrixID 获取相关系数，越界的索引跳过)
     */
    private static double computeBlockVariance(List<VarStatSum> snpList, FMatrixRMaj ldMatrix) {
        // The null variance of a sum of 1-df chi-squares is Σ 2r² over all ordered SNP pairs. The
        // diagonal gives 2 per SNP and each unordered pair counts twice, hence 4r². Example: two
        // SNPs with r = 0.5 give 4 + 4·0.25 = 5.
        int numSnps = snpList.size();
        double block_var = 0.0;
        block_var += 2 * numSnps; // Diagonal elements = Σ 2R_ii

        // 遍历上三角系数矩阵
        for (int r = 0; r < numSnps; r++) {
            // 使用 ldMatrixID 防溢出
            int matrixRow = snpList.get(r).ldMatrixID;
            // A SNP whose LD id lies past the matrix is skipped here, so it adds only its diagonal
            // 2.
            if (matrixRow >= ldMatrix.numRows) continue;

            for (int c = r + 1; c < numSnps; c++) {
                int matrixCol = snpList.get(c).ldMatrixID;
                if (matrixCol >= ldMatrix.numCols) continue;

                double r_val = ldMatrix.get(matrixRow, matrixCol);
                // 每对 SNP 贡献 4 r^2
                block_var += 4.0 * r_val * r_val;
            }
        }
        return block_var;
    }

    /**
     * 动态计算两个 RegionStatSum 之间的跨块协方差
     * 复杂度：O(K_current * K_last)。
     */
    private static double computeGeneCovariance(RegionStatSum g1, RegionStatSum g2, List<LDBlockMatrixStatSum> blocks) {
        // Sums 2r² over every SNP pair across the two genes, but only within blocks both genes
        // share; SNPs in different blocks add nothing. For the same gene on both sides the
        // diagonal r² terms are included too, giving that gene's variance.
        double covTotal = 0.0;

        if (g1.getVarBlockIndexMap() == null || g2.getVarBlockIndexMap() == null) return 0.0;

        // 遍历 g1 的块索引映射
        for (Map.Entry<Integer, TIntSet> entry1 : g1.getVarBlockIndexMap().entrySet()) {
            int blockIdx = entry1.getKey();
            TIntSet listIndices2 = g2.getVarBlockIndexMap().get(blockIdx);

            if (listIndices2 == null || listIndices2.isEmpty()) continue; // 如果不在同一个 Block，跳过

            TIntSet listIndices1 = entry1.getValue();
            LDBlockMatrixStatSum blockData = blocks.get(blockIdx);
            if (blockData == null) continue;

            FMatrixRMaj rMatrix = blockData.getVarLDMatrix();
            List<VarStatSum> varStatSumList = blockData.getVarStatSumList();

            if (rMatrix == null || varStatSumList == null) continue;

            TIntIterator it1 = listIndices1.iterator();
            while (it1.hasNext()) {
                int listIdx1 = it1.next();
                // List positions past the block's SNP list are skipped, as are LD ids outside the
                // matrix.
                if (listIdx1 >= varStatSumList.size()) continue;

                int matrixRow = varStatSumList.get(listIdx1).ldMatrixID;

                TIntIterator it2 = listIndices2.iterator();
                while (it2.hasNext()) {
                    int listIdx2 = it2.next();
                    if (listIdx2 >= varStatSumList.size()) continue;

                    int matrixCol = varStatSumList.get(listIdx2).ldMatrixID;

                    if (matrixRow < rMatrix.numRows && matrixCol < rMatrix.numCols) {
                        double r = rMatrix.get(matrixRow, matrixCol);
                        covTotal += 2.0 * r * r;
                    }
                }
            }
        }
        return covTotal;
    }

    /**
     * 从完整的 SNP 数据中自动提取等效样本量，并根据患病率生成遗传衍射系数。
     *
     * @param snpBlocks  本次测试包含的所有 SNP 块列表
     * @param prevalence 患病率 (0~1)，传 NaN 则视为连续型变量
     * @return double[]{effectiveN, liabilityFactor} 等效样本量与表观负荷系数
     */
    private static double[] extractSampleInfo(List<List<VarStatSum>> snpBlocks, double prevalence) {
        // The defaults N = 0 and factor 1 come back when no SNP has sample sizes, which callers
        // read as skipping heritability.
        double effectiveN = 0.0;
        double factor = 1.0;

        // 1. 遍历所有的 SNP 块，寻找第一个带有样本量信息的 SNP 记录
        DoubleList sizes = null;
        if (snpBlocks != null) {
            for (List<VarStatSum> block : snpBlocks) {
                if (block == null) continue;
                for (VarStatSum snp : block) {
                    if (snp.effectiveSampleSizes != null && !snp.effectiveSampleSizes.isEmpty()) {
                        sizes = snp.effectiveSampleSizes;
                        break;
                    }
                }
                if (sizes != null) break;
            }
        }

        // 2. 根据提取到的样本大小，计算有效 N 与倾向系数（LiabilityFactor）
        if (sizes != null) {
            // NaN prevalence marks a quantitative trait: the first size is taken as N and no
            // liability scaling applies.
            if (Double.isNaN(prevalence)) {
                // 连续型 (Quantitative)
                if (!sizes.isEmpty()) {
                    effectiveN = sizes.get(0);
                }
            } else {
                // 二值分类型 (Case/Control Binary)
                if (sizes.size() >= 2) {
                    // For binary traits the first two sizes are read as case and control counts.
                    double nCase = sizes.get(0);
                    double nControl = sizes.get(1);

                    // Effective N = 4/(1/nCase + 1/nControl); 1000 cases and 3000 controls give
                    // 4/(0.001 + 0.000333) = 3000. The counts are truncated to int for the
                    // liability factor.
                    if (nCase > 0 && nControl > 0) {
                        // 调和均值等效样本量
                        effectiveN = 4.0 / (1.0 / nCase + 1.0 / nControl);
                        // 计算患病率对应的倾向因子
                        factor = calculateLiabilityScaleFactor((int) nCase, (int) nControl, prevalence);
                    }
                }
            }
        }

        return new double[]{effectiveN, factor};
    }

    private static double calculateLiabilityScaleFactor(
            int nCase,
            int nControl,
            double prevalence) {
        // Returns 1, meaning no rescaling, when a count is not positive or prevalence lies outside
        // the open interval (0,1).
        if (nCase <= 0 || nControl <= 0 || prevalence <= 0 || prevalence >= 1) return 1.0;

        double nTotal = nCase + nControl;
        double sampleP = (double) nCase / nTotal;

        // 1. 标准正态分布实例
        NormalDistribution normal = new NormalDistribution();

        // 2. 求出基于群体患病率的阈值 (Liability Threshold)
        // t = Φ^{-1}(1 - K)
        double threshold = normal.inverseCumulativeProbability(1 - prevalence);

        // 3. 求出阈值点对应的概率密度 z
        double z = normal.density(threshold);

        // 4. 计算转换因子
        // 公式中的分子和分母
        double numerator = Math.pow(prevalence * (1 - prevalence), 2);
        // Factor = K²(1−K)² / (P(1−P)·z²), the observed-to-liability scale conversion. Example: K
        // = 0.1 and P = 0.25 give t ≈ 1.2816, z ≈ 0.1755 and factor ≈ 0.0081/(0.1875·0.0308) ≈
        // 1.40.
        double denominator = sampleP * (1 - sampleP) * z * z;

        // A zero denominator falls back to no rescaling instead of dividing by zero.
        if (denominator == 0) return 1.0;

        return numerator / denominator;
    }

}
