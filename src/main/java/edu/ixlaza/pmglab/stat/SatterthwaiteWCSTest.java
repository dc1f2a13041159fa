/*
 * Computes gene-level association p-values from sums of per-variant chi-square statistics,
 * approximating the null distribution of each sum by a gamma distribution matched on its mean and
 * variance. unconditionalAssoc tests one region with mean equal to its variant count and a
 * caller-supplied variance, and can estimate heritability from the excess of observed over
 * expected. conditionalGeneBasedAssoc sorts genes, then tests them in order, each one against a
 * mean and covariance that have been adjusted for the observed sums of all genes before it by
 * in-place Schur complement downdates of a gene covariance matrix. extractSampleInfo and
 * calculateLiabilityScaleFactor supply the effective sample size and case-control liability factor
 * both tests use for heritability.
 */
package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.special.Gamma;

/**
 * Statistical engine for gene-based association tests.
 * It provides methods for:
 * 1. Unconditional Analysis: Using Satterthwaite moment-matching method to approximate 
 *    the Weighted Chi-Square Sum distribution.
 * 2. Conditional Analysis: A sequential conditioning procedure with rank-1 covariance
 *    downdates to handle gene-gene correlation.
 * 3. Heritability Estimation: Calculating SNP-heritability (h2) and conditional h2,
 *    adjusted to the Liability Scale for Case-Control designs.
 */
public class SatterthwaiteWCSTest {
    /**
     * Lowest fraction of a gene's initial variance its conditional variance may fall to; e.g.
     * initial variance 40 is floored at 2.
     */
    private static final double MIN_VAR_RATIO = 0.05;

    public static RegionStatSum unconditionalAssoc(
            List<Variant> varStatSumList,
            double var_null_total,
            String tempChiSquareFieldName,
            String sampleSizeFeildName,
            boolean estimateHeritability,
            double prevalence
    ) {
        // An empty or null list yields p = 1.0 with zero statistic and degrees of freedom.
        if (varStatSumList == null || varStatSumList.isEmpty()) return new RegionStatSum(null, null, -1, 1.0, 0, 0);

        double S_obs_total = 0.0;
        // Each 1-df chi-square has mean 1, so the null mean of the sum is the variant count.
        double mu_null_total = varStatSumList.size();

        for (Variant var : varStatSumList) {
            // Each variant must hold a non-null numeric value under this field; the cast unboxes
            // it.
            double chi = (double) var.getProperty(tempChiSquareFieldName);
            S_obs_total += chi;
        }

        // 计算统计量与 P 值
        if (mu_null_total == 0) return new RegionStatSum(null, null, -1, 1.0, 0, 0);
        // Floors the variance to avoid division by zero in the scale and degrees of freedom.
        if (var_null_total <= 1e-12) var_null_total = 1e-12;

        // The sum is modelled as Gamma(shape d/2, scale V/μ), which has mean μ and variance V;
        // e.g. 10 independent variants with V = 20 give scale 2, d = 10, and the tail equals a
        // 10-df chi-square at S.
        double theta_scale = var_null_total / mu_null_total;
        double d = 2 * mu_null_total * mu_null_total / var_null_total;
        double pValue = Gamma.regularizedGammaQ(d / 2.0, S_obs_total / theta_scale);

        // Clamps any rounding outside [0, 1].
        if (pValue < 0) pValue = 0.0;
        if (pValue > 1) pValue = 1.0;

        RegionStatSum result = new RegionStatSum(null, null, -1, pValue, S_obs_total, d);
        
        result.seteChiSquare(S_obs_total);
        result.seteDegreeFreedom(d);
        result.setEcsP(pValue);
        
        if (estimateHeritability) {
            double[] sampleInfo = extractSampleInfo(varStatSumList, sampleSizeFeildName, prevalence);
            double effectiveN = sampleInfo[0];
            double liabilityFactor = sampleInfo[1];
            
            if (effectiveN > 0) {
                // Average variance factor per unit mean; equals 1 when variants are independent
                // with variance 2 each.
                double lEff = var_null_total / (2.0 * mu_null_total);
                if (lEff < 1e-9) lEff = 1e-9;
                // Heritability from excess signal; e.g. S = 30, μ = 10, N = 10000, lEff = 1 gives
                // 0.002 before liability scaling.
                double h2Raw = (S_obs_total - mu_null_total) / (effectiveN * lEff);
                double h2Final = h2Raw * liabilityFactor;
                // Standard error comes from the null standard deviation of the sum, scaled the
                // same way as the estimate.
                double h2SeRaw = Math.sqrt(var_null_total) / (effectiveN * lEff);
                double h2SeFinal = h2SeRaw * liabilityFactor;
                
                result.seteH2(h2Final);
                result.seteH2Var(h2SeFinal * h2SeFinal);
            }
        }
        
        return result;
    }

    /**
     * Writes conditional p-values, degrees of freedom and optional conditional heritability into
     * each element of geneRegions, and reorders that list.
     */
    public static void conditionalGeneBasedAssoc(
            double[][] blockedGeneCov,
            List<RegionStatSum> geneRegions,
            String tempChiSquareFieldName,
            String sampleSizeFeildName,
            boolean estimateHeritability,
            double prevalence
    ) {
        if (geneRegions == null || geneRegions.isEmpty()) return;

        int nGenes = geneRegions.size();

        // 排序規則：
        // 按 Score 升序排列，Score 相同時按 EcsP 升序；Score 為 NaN 的基因排在最後。

        geneRegions.sort((o1, o2) -> {
            boolean nan1 = Double.isNaN(o1.getScore());
            boolean nan2 = Double.isNaN(o2.getScore());

            if (nan1 && nan2) return 0;
            if (nan1) return 1;  // o1 排後
            if (nan2) return -1; // o2 排後

            if (o1.getScore() == o2.getScore()) {
                return Double.compare(o1.getEcsP(), o2.getEcsP());
            }

            return Double.compare(o1.getScore(), o2.getScore());
        });

        // 數據提取
        double[] E = new double[nGenes]; // 動態期望向量，隨條件化更新
        double[] S = new double[nGenes]; // 觀測卡方總和
        List<Variant> allVars = new List<>();
        int index = 0;
        for (RegionStatSum gene : geneRegions) {
            double sObs = 0.0;
            if (gene.getVariantList() != null) {
                for (Variant var : gene.getVariantList()) {
                    // Variants without a chi-square value are skipped here, unlike in
                    // unconditionalAssoc.
                    Double chi = (Double) var.getProperty(tempChiSquareFieldName);
                    if (chi != null) sObs += chi;
                    // Variants from all genes are pooled so a single effective N and liability
                    // factor serve every gene.
                    if (estimateHeritability) allVars.add(var);
                }
            }
            S[index] = sObs;
            index++;
        }

        // M: Current covariance submatrix
        // 矩陣 M 將在迴圈中被原地修改 (Rank-1 Downdate)
        // 我们需要额外记录初始的均值和方差用于计算原始加权系数

        double[] initialE = new double[nGenes];
        double[] initialVar = new double[nGenes];
        double[][] M = new double[nGenes][nGenes];

        double effectiveN = 0.0;
        double liabilityFactor = 1.0;

        if (estimateHeritability && !allVars.isEmpty()) {
            double[] info = extractSampleInfo(allVars, sampleSizeFeildName, prevalence);
            effectiveN = info[0];
            liabilityFactor = info[1];
        }

        for(int i = 0; i < nGenes; i++) {
            RegionStatSum geneI = geneRegions.get(i);

            int mSnps = 0;
            if (geneI.getVariantList() != null) mSnps = geneI.getVariantList().size();

            // The working mean starts at the variant count; the reference mean is floored at 1 so
            // the ratio below never divides by zero.
            E[i] = mSnps;
            initialE[i] = mSnps > 0 ? mSnps : 1.0; // 避免除零

            for (int j = i; j < nGenes; j++) {
                RegionStatSum geneJ = geneRegions.get(j);
                // blockedGeneCov is indexed by each gene's chromosome index, so it must cover
                // every index used; only the upper triangle is read and mirrored.
                M[i][j] = blockedGeneCov[geneI.getIndexOnChrom()][geneJ.getIndexOnChrom()];
                M[j][i] = M[i][j];
            }

            // Kept before any downdate as the reference for heritability scaling and the variance
            // floor.
            initialVar[i] = M[i][i];
        }

        // 迭代与条件化 (Forward Conditioning)
        for (int k = 0; k < nGenes; k++) {
            // Genes are processed in sorted order, so each is conditioned on every gene before it.
            RegionStatSum targetGene = geneRegions.get(k);

            double mu = E[k];
            double var = M[k][k]; // 当前基因的条件方差
            double obs = S[k];   // 观察到的统计量

            // 数值保护
            if (var < 1e-8) var = 1e-8;
            // Floors the mean so the scale and degrees of freedom below stay finite.
            if (mu < 1e-8) mu = 1e-8;

            // When earlier genes pushed this gene's expected mean above its variant count, the
            // variance is inflated by that ratio; e.g. mean 12 against 10 variants scales it by
            // 1.2; lower ratios are raised to 1.
            double inflationFactor = mu / initialE[k];
            if (inflationFactor < 1.0) inflationFactor = 1.0;

            double varForTest = var * inflationFactor;

            // Satterthwaite 逼近检验
            // Statistic / theta_scale ~ Gamma(shape=d/2, scale=1)
            double theta_scale = varForTest / mu;
            // Same moment matching as the unconditional test, applied to the conditional mean and
            // inflated variance.
            double dfEff = 2.0 * mu * mu / varForTest;
            double pValue = Gamma.regularizedGammaQ(dfEff / 2.0, obs / theta_scale);

            // The stored statistic is the raw observed sum; only the null distribution is
            // conditional.
            targetGene.seteChiSquare(obs); // 保留原始观察值供参考
            targetGene.seteDegreeFreedom(dfEff);

            // 记录条件化 P 值
            if (pValue < 0) pValue = 0.0;
            if (pValue > 1) pValue = 1.0;
            targetGene.setCondiP(pValue);

            // 条件化遗传力计算

            if (estimateHeritability && effectiveN > 0) {
                // 使用初始的 L 值计算遗传力比例

                double lEff = initialVar[k] / (2.0 * initialE[k]); // Effective L (variance factor)
                // Uses the initial variance and mean, so the factor is unaffected by downdates.
                if (lEff < 1e-9) lEff = 1e-9;

                // 条件化方程：Obs_k - E_k = h2 * N * L_k
                double condSignal = obs - mu;
                // Signal is measured against the conditional mean, removing the part explained by
                // earlier genes.
                double h2CondRaw = condSignal / (effectiveN * lEff);
                double h2SeCondRaw = Math.sqrt(varForTest) / (effectiveN * lEff);

                targetGene.setCondiEH2(h2CondRaw * liabilityFactor);

                // 方差公式 Var(cX) = c^2 * Var(X)
                targetGene.setCondiiEH2Var(Math.pow(h2SeCondRaw * liabilityFactor, 2));
            }
            
            // Rank-1 减量更新
            if (k < nGenes - 1) {
                // 更新向量 Target = [k+1...end]
                for (int i = k + 1; i < nGenes; i++) {
                    // Schur Complement 更新
                    // 更新期望
                    double cov_ki = M[k][i];
                    // Regression coefficient of gene i on gene k; the observed excess at k shifts
                    // i's expected mean by this multiple.
                    double weight = cov_ki / var;

                    // 后续基因的期望按与当前基因的协方差相应调整
                    E[i] = E[i] + weight * (obs - mu);

                    // 期望值保护 (防止负数)
                    if (E[i] < 0.1) E[i] = 0.1;

                    // 更新协方差
                    for (int j = i; j < nGenes; j++) {
                        double cov_kj = M[k][j];
                        // Schur complement term cov(k,i)·cov(k,j)/var(k); it uses row k, which
                        // this loop never modifies because i starts at k+1.
                        double reduction = (cov_ki * cov_kj) / var;

                        // M_new(i,j) = M_old(i,j) - reduction
                        M[i][j] -= reduction;

                        // 对角元素设置方差下限
                        if (i == j) {
                            // The floor keeps later variances positive after repeated downdates of
                            // strongly correlated genes.
                            double floor = initialVar[i] * MIN_VAR_RATIO;
                            if (M[i][i] < floor) {
                                M[i][i] = floor;
                            }
                        }

                        // 下三角镜像
                        M[j][i] = M[i][j];
                    }
                }
            }
        }
    }

    /**
     * Returns {effectiveN, liabilityFactor}; a NaN prevalence selects the quantitative path,
     * anything else the case-control path.
     */
    private static double[] extractSampleInfo(List<Variant> varList, String sampleSizeFeildName, double prevalence) {
        double effectiveN = 0.0;
        double factor = 1.0;

        if (varList == null || varList.isEmpty()) return new double[]{0.0, 1.0};

        double sumCase = 0;
        double sumControl = 0;
        double sumTotal = 0;
        int count = 0;

        boolean isBinary = !Double.isNaN(prevalence);

        for (Variant snp : varList) {
            Object prop = snp.getProperty(sampleSizeFeildName);
            // Variants without a DoubleList of sample sizes are ignored and excluded from the
            // averages.
            if (!(prop instanceof DoubleList)) continue;

            DoubleList sizes = (DoubleList) prop;
            if (sizes == null || sizes.isEmpty()) continue;

            // Case-control entries must hold at least two values, read as case count then control
            // count.
            if (isBinary && sizes.size() >= 2) {
                sumCase += sizes.get(0);
                sumControl += sizes.get(1);
                count++;
            } else if (!isBinary && !sizes.isEmpty()) {
                sumTotal += sizes.get(0);
                count++;
            }
        }

        if (count > 0) {
            if (isBinary) {
                double avgCase = sumCase / count;
                double avgControl = sumControl / count;

                if (avgCase > 0 && avgControl > 0) {
                    // Effective N = 4 / (1/cases + 1/controls); e.g. 1000 cases and 3000 controls
                    // give about 3000.
                    effectiveN = 4.0 / (1.0/avgCase + 1.0/avgControl);
                    // Averages are truncated to int before computing the factor.
                    factor = calculateLiabilityScaleFactor((int)avgCase, (int)avgControl, prevalence);
                }
            } else {
                // Quantitative traits use the mean of the first size entry.
                effectiveN = sumTotal / count;
            }
        }

        return new double[]{effectiveN, factor};
    }

    /**
     * Factor K²(1−K)² / (P(1−P)·z²), where K is prevalence, P the case fraction and z the normal
     * density at the liability threshold; e.g. K = 0.01, P = 0.5 gives about 0.55. Out-of-range
     * inputs return 1.
     */
    private static double calculateLiabilityScaleFactor(int nCase, int nControl, double prevalence) {
        if (nCase <= 0 || nControl <= 0 || prevalence <= 0 || prevalence >= 1) return 1.0;

        double nTotal = nCase + nControl;
        double sampleP = (double) nCase / nTotal;

        NormalDistribution normal = new NormalDistribution();
        double threshold = normal.inverseCumulativeProbability(1.0 - prevalence);
        double z = normal.density(threshold);

        double numerator = Math.pow(prevalence * (1.0 - prevalence), 2);
        double denominator = sampleP * (1.0 - sampleP) * z * z;

        // A zero denominator falls back to 1.0.
        return (denominator == 0) ? 1.0 : (numerator / denominator);
    }
}
