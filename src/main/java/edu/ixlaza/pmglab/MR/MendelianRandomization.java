/*
 * Estimates one causal effect from per-variant summary statistics with four static estimators:
 * IVW, MR-Egger, weighted median and MBE. IVW and Egger fit a weighted least-squares line by
 * scaling each row by 1/seBetaYG and running plain OLS with no built-in intercept. Weighted median
 * and MBE work on per-variant ratios betaYG/betaXG and take their SE from parametric bootstraps
 * driven by an unseeded Random, so those outputs change from run to run. mrEgger rewrites the
 * signs in the caller's arrays, so the order of calls matters. main feeds one fixed dataset
 * through these methods and through separate estimator classes, printing both sets of results.
 */
package edu.ixlaza.pmglab.MR;

import cern.jet.stat.Probability;

import edu.ixlaza.pmglab.MR.tools.R;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.ejml.data.FMatrixRMaj;

/**
 * Holds only static methods and no fields, so calls share nothing except the arrays the caller
 * passes in.
 */
public class MendelianRandomization {

    /**
     * IVW（逆方差加权）方法
     * @param betaXG 暴露因素效应量
     * @param betaYG 结局因素效应量
     * @param seBetaXG 暴露因素标准误
     * @param seBetaYG 结局因素标准误
     * @return 包含 Estimate, StdError, CiLow, CiHigh, TValue, PValue 的数组
     */
    public static double[] ivw(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG) {
        // All four arrays must be at least n long; n comes from betaXG alone.
        int n = betaXG.length;

        // 计算权重（1 / seBetaYG^2）
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            // The inverse-variance weight is 1/se²; an SE of zero gives an infinite weight.
            w[i] = 1.0 / (seBetaYG[i] * seBetaYG[i]);
        }

        // 构建加权数据
        double[] weightedBetaYG = new double[n];
        double[][] weightedX = new double[n][1]; // 只有一个预测变量

        for (int i = 0; i < n; i++) {
            // Multiplying both y and x by sqrt(w) makes ordinary least squares minimise Σ w(y −
            // bx)², which is weighted regression. For example, se = 0.5 gives w = 4 and a scale of
            // 2, so the row (x, y) = (0.3, 0.1) becomes (0.6, 0.2).
            double sqrtWeight = Math.sqrt(w[i]);
            weightedBetaYG[i] = betaYG[i] * sqrtWeight;
            weightedX[i][0] = betaXG[i] * sqrtWeight;
        }

        // 使用 OLSMultipleLinearRegression 进行回归
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        // With no intercept the fitted line passes through the origin, so the slope is Σ w·x·y / Σ
        // w·x².
        regression.setNoIntercept(true); // 无截距
        regression.newSampleData(weightedBetaYG, weightedX);

        // 获取回归结果
        double[] coefficients = regression.estimateRegressionParameters(); // 斜率
        // The library SE already includes the residual variance RSS/(n − 1), because the design
        // has one column.
        double[] standardErrors = regression.estimateRegressionParametersStandardErrors(); // 标准误
        // The residual mean square uses n - 1 degrees of freedom, so n must exceed 1 for a finite
        // residual SE.
        double residualMeanSquare = regression.calculateResidualSumOfSquares() / (n - 1); // 残差均方误差，自由度为 (n - 1)
        double residualSE = Math.sqrt(residualMeanSquare); // 残差标准误差

        // 标准误除以 min(1, 残差标准误差) 进行调整
        double[] adjustedStdError = new double[standardErrors.length];
        for (int i = 0; i < standardErrors.length; i++) {
            // Dividing by min(1, residualSE) leaves the SE unchanged when the residual SE is at
            // least 1. When it is below 1, this removes the residual scale, so the reported SE
            // never falls below the unscaled one. For example, a library SE of 0.2 with residualSE
            // 0.5 becomes 0.4.
            adjustedStdError[0] = standardErrors[i] / Math.min(1, residualSE);
        }

        // 计算置信区间
        NormalDistribution normalDist = new NormalDistribution();
        // This quantile is about 1.96, giving a two-sided 95% interval.
        double zValue = normalDist.inverseCumulativeProbability(0.975);
        // 构建输出数组
        double[] results = new double[6];
        double estimate = coefficients[0];
        double stdError = adjustedStdError[0];
        double ciLow = estimate - zValue * stdError;
        double ciHigh = estimate + zValue * stdError;
        double TValue = estimate / stdError; // T 值
        // Probability.normal is the standard normal CDF, so the p-value is 2·Φ(−|t|). For example,
        // t = 1.96 gives about 0.05.
        double PValue = 2*Probability.normal(-Math.abs(TValue)); // 双侧 P 值

        // The result order matches the javadoc and the index positions the callers read.
        return new double[]{estimate, stdError, ciLow, ciHigh, TValue, PValue};
    }



    /**
     * MR-Egger 方法
     * @param betaXG 暴露因素效应量
     * @param betaYG 结局因素效应量
     * @param seBetaXG 暴露因素标准误
     * @param seBetaYG 结局因素标准误
     * @return 包含 2 行结果的数组，每行包括 Estimate, StdError, CiLow, CiHigh, TValue, PValue
     */
    public static double[][] mrEgger(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG) {
        // 确保 betaXG 的所有值满足 betaXG > 0，若不满足则翻转符号
        int n = betaXG.length;
        // Each variant with negative betaXG has both betas negated, which leaves its ratio
        // betaYG/betaXG unchanged. For example, (−0.3, 0.01) becomes (0.3, −0.01). The negation is
        // written into the caller's arrays, so anything that uses them afterwards sees the
        // oriented values.
        for (int i = 0; i < n; i++) {
            if (betaXG[i] < 0) {
                betaYG[i] *= -1;
                betaXG[i] *= -1;
            }
        }

        // 计算权重（1 / seBetaYG^2）
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = 1.0 / (seBetaYG[i] * seBetaYG[i]);
        }

        // 构建加权数据
        double[] weightedBetaYG = new double[n];
        // Column 0 is sqrt(w) rather than 1, so coefficient 0 is the intercept of the weighted
        // model and coefficient 1 is the slope.
        double[][] weightedX = new double[n][2]; // 截距和 betaXG 作为预测变量

        for (int i = 0; i < n; i++) {
            double sqrtWeight = Math.sqrt(w[i]);
            weightedBetaYG[i] = betaYG[i] * sqrtWeight;
            weightedX[i][0] = 1.0 * sqrtWeight; // 截距
            weightedX[i][1] = betaXG[i] * sqrtWeight;
        }

        // 使用 OLSMultipleLinearRegression 进行回归
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        regression.setNoIntercept(true); // 无截距项
        regression.newSampleData(weightedBetaYG, weightedX);

        // 获取回归系数和标准误
        double[] coefficients = regression.estimateRegressionParameters(); // 截距和斜率
        double[] standardErrors = regression.estimateRegressionParametersStandardErrors(); // 标准误
        // Two parameters are fitted, so the residual degrees of freedom are n − 2 and n must
        // exceed 2.
        double residualMeanSquare = regression.calculateResidualSumOfSquares() / (n - 2); // 残差均方误差
        double residualSE = Math.sqrt(residualMeanSquare); // 残差标准误差

        // 调整标准误
        double[] adjustedStdError = new double[standardErrors.length];
        for (int i = 0; i < standardErrors.length; i++) {
            // The same min(1, residualSE) rule as in ivw is applied to the intercept and the slope
            // separately.
            adjustedStdError[i] = standardErrors[i] / Math.min(1, residualSE);
        }

        // 计算置信区间
        NormalDistribution normalDist = new NormalDistribution();
        double zValue = normalDist.inverseCumulativeProbability(0.975);
         // Both calls give the 0.975 standard normal quantile, about 1.96.
         zValue =Probability.normalInverse(0.975);
        // 构建输出数组
        double[][] results = new double[2][6];
        // Row 0 holds the intercept and row 1 the slope, following the column order of weightedX.
        for (int i = 0; i < 2; i++) {
            double estimate = coefficients[i];
            double stdError = adjustedStdError[i];
            double ciLow = estimate - zValue * stdError;
            double ciHigh = estimate + zValue * stdError;
            double TValue = estimate / stdError; // T 值
            double PValue = 2*Probability.normal(-Math.abs(TValue)); // 双侧 P 值

            results[i] = new double[]{estimate, stdError, ciLow, ciHigh, TValue, PValue};
        }

        return results;
    }

    /**
     * MBE 方法
     * @param betaXG 暴露因素效应量
     * @param betaYG 结局因素效应量
     * @param seBetaXG 暴露因素标准误
     * @param seBetaYG 结局因素标准误
     * @param phi 带宽因子
     * @param nboot 置信区间的重采样次数
     * @param alpha 置信区间的 alpha 值
     * @return 包含 Estimate, StdError, CiLow, CiHigh, TValue, PValue 的数组
     */
    public static double[] mbe(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG, double phi, int nboot, double alpha) {
        // 计算 betaIV 和 seBetaIV
        int n = betaXG.length;
        double[] betaIV = new double[n];
        double[] seBetaIV = new double[n];
        double[] weights = new double[n];

        for (int i = 0; i < n; i++) {
            // Computes the per-variant ratio estimate; a betaXG of zero makes it infinite.
            betaIV[i] = betaYG[i] / betaXG[i];
            // Uses the delta-method SE including the betaXG uncertainty term. For example, betaXG
            // 0.5, betaYG 0.1, seBetaYG 0.02 and seBetaXG 0.05 give 0.0016 + 0.0004 = 0.002, so
            // the SE is about 0.0447.
            seBetaIV[i] = Math.sqrt((seBetaYG[i] * seBetaYG[i]) / (betaXG[i] * betaXG[i]) +
                                    (betaYG[i] * betaYG[i] * (seBetaXG[i] * seBetaXG[i])) / Math.pow(betaXG[i], 4));
            weights[i] = 1.0 / (seBetaIV[i] * seBetaIV[i]);
        }

        // 计算 bandwidth
        double bw = computeBandwidth(betaIV) * phi;

        // 计算加权最大密度（即 beta 和 mode）
        double betaWeightedMode = R.findMaxDensity(betaIV, weights, bw);

        // 进行 Bootstrap 重采样
        Random random = new Random();
        // Each replicate redraws every ratio from a normal centred on betaIV with sd seBetaIV and
        // keeps the original weights. Random is unseeded, so the replicates differ on each call.
        double[] bootResults = new double[nboot];

        for (int b = 0; b < nboot; b++) {
            // 生成 Bootstrap 样本
            double[] bootSample = new double[n];
            for (int i = 0; i < n; i++) {
                bootSample[i] = betaIV[i] + random.nextGaussian() * seBetaIV[i];
            }

            // 计算新的 bandwidth 和 Bootstrap 模式
            double bandwidthBootstrap = computeBandwidth(bootSample) * phi;
            bootResults[b] = R.findMaxDensity(bootSample, weights, bandwidthBootstrap);
        }

        // 计算标准误（bootstrap 的 MAD）
        double seBetaBoot = computeMAD(bootResults);

        // 计算置信区间
        NormalDistribution normalDist = new NormalDistribution();
        double zValue = normalDist.inverseCumulativeProbability(1 - alpha / 2);
        // The quantile is taken at 1 − alpha/2; alpha 0.05 gives about 1.96.
        zValue = Probability.normalInverse(1 - alpha / 2);
        double ciLow = betaWeightedMode - zValue * seBetaBoot;
        double ciHigh = betaWeightedMode + zValue * seBetaBoot;
        double TValue = betaWeightedMode / seBetaBoot; // T 值
        double PValue = 2 * Probability.normal(-Math.abs(TValue)); // 双侧 P 值

        // 返回结果
        return new double[]{betaWeightedMode, seBetaBoot, ciLow, ciHigh, TValue, PValue};
    }

    /**
     * 计算 MAD（Median Absolute Deviation）
     * @param array 输入数组
     * @return MAD 值
     */
    private static double computeMAD(double[] array) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (double v : array) {
            stats.addValue(v);
        }
        // For an odd count the 50th percentile is the middle value. For example, [1, 2, 3, 4, 100]
        // has median 3.
        double median = stats.getPercentile(50); // 中位数
        DescriptiveStatistics absDeviationStats = new DescriptiveStatistics();
        for (double v : array) {
            absDeviationStats.addValue(Math.abs(v - median));
        }
        // Continuing the example, the absolute deviations 2, 1, 0, 1, 97 have median 1, so the
        // result is 1.4826. The factor makes the MAD match the SD for normally distributed data.
        return absDeviationStats.getPercentile(50) * 1.4826; // 中位数绝对偏差
    }

    /**
     * 计算带宽
     * @param betaIV 暴露因素效应量
     * @return 计算得到的带宽
     */
    private static double computeBandwidth(double[] betaIV) {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (double v : betaIV) {
            stats.addValue(v);
        }
        // This is the sample standard deviation with an n − 1 divisor, so a single value gives
        // NaN.
        double sd = stats.getStandardDeviation();
        double mad = computeMAD(betaIV);

        // 根据公式计算带宽
        return 0.9 * Math.min(sd, mad) / Math.pow(betaIV.length, 0.2);
    }



    /**
     * 计算加权中位数及其标准差和置信区间。
     * @param betaXG 暴露因素效应量
     * @param betaYG 结局因素效应量
     * @param seBetaXG 暴露因素标准误
     * @param seBetaYG 结局因素标准误
     * @return 包含中位数估计、标准差、置信区间、t 值和 P 值的 double 数组
     */
    public static double[] weightedMedian(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG) {
        int n = betaXG.length;
        double[] weights = new double[n];

        // Step 1: 使用原始数据估算加权中位数
        double weightedMedian = weightedMedianEst(betaXG, betaYG, seBetaXG, seBetaYG);

        // Step 2: Bootstrap重采样计算标准差
        double weightedMedianSE = bootstrap(betaXG, betaYG, seBetaXG, seBetaYG, weights, 10000);

        // Step 3: 计算置信区间 (假设正态分布，使用1.96的z值，即95%的置信区间)
        double ci_low = weightedMedian - 1.96 * weightedMedianSE;
        double ci_high = weightedMedian + 1.96 * weightedMedianSE;
        double TValue = weightedMedian / weightedMedianSE;
        double PValue = 2*Probability.normal(-Math.abs(TValue)); // 双侧 P 值
        // Step 4: 返回结果（包含估计、标准差、置信区间、t值和p值）
        return new double[]{weightedMedian,weightedMedianSE, ci_low, ci_high, TValue, PValue };
    }

    // 计算加权中位数
    static double weightedMedianEst(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG) {
        int n = betaXG.length;
        double[] ratioEstimates = new double[n];
        double[] weights = new double[n];

        // 计算 ratio_estimate 和 weight
        for (int i = 0; i < n; i++) {
            ratioEstimates[i] = betaYG[i] / betaXG[i];
            // The weight (betaXG/seBetaYG)² is the first-order inverse variance of the ratio.
            weights[i] = Math.pow(betaXG[i] / seBetaYG[i], 2);
        }

        // 排序，按照 ratio_estimate 排序，得到排序后的索引
        int[] sortedIndices = argsort(ratioEstimates);

        // 根据排序后的索引重新排列 ratio_estimate 和 weights
        double[] sortedRatioEstimates = new double[n];
        double[] sortedWeights = new double[n];
        for (int i = 0; i < n; i++) {
            sortedRatioEstimates[i] = ratioEstimates[sortedIndices[i]];
            sortedWeights[i] = weights[sortedIndices[i]];
        }

        // 计算 group_end 和 group_midpoint
        double totalWeight = Arrays.stream(sortedWeights).sum();
        double[] groupEnd = new double[n];
        // Builds running sums of the sorted weights.
        groupEnd[0] = sortedWeights[0];
        for (int i = 1; i < n; i++) {
            groupEnd[i] = groupEnd[i - 1] + sortedWeights[i];
        }

        for (int i = 0; i < n; i++) {
            // Moves each running sum back to the midpoint of its own weight block and rescales to
            // the 0–1 range. For example, weights 1, 1, 2 give sums 1, 2, 4, then midpoints 0.5,
            // 1.5, 3 and finally 0.125, 0.375, 0.75.
            groupEnd[i] -= sortedWeights[i] / 2;  // 计算 group_midpoint
            groupEnd[i] /= totalWeight;           // 归一化
        }

        // 寻找 weighted median
        double weightedMedian = 0.0;
        // The loop finds the first pair of midpoints that straddles 0.5 and interpolates linearly
        // between their ratios. Continuing the example with ratios 1, 2, 3, the result is 2 +
        // (0.125 / 0.375) ≈ 2.33. If no pair straddles 0.5, as with a single variant, the result
        // stays 0.0.
        for (int i = 0; i < n - 1; i++) {
            if (groupEnd[i] < 0.5 && groupEnd[i + 1] >= 0.5) {
                double gp1 = groupEnd[i];
                double gp2 = groupEnd[i + 1];
                weightedMedian = sortedRatioEstimates[i] + (sortedRatioEstimates[i + 1] - sortedRatioEstimates[i]) * (0.5 - gp1) / (gp2 - gp1);
                break;
            }
        }

        return weightedMedian;
    }

    // Bootstrap重采样计算标准差
    private static double bootstrap(double[] betaXG, double[] betaYG, double[] seBetaXG, double[] seBetaYG, double[] weights, int nboot) {
        int n = betaXG.length;
        Random random = new Random();
        double[] bootstrapResults = new double[nboot];

        for (int i = 0; i < nboot; i++) {
            // 生成 bootstrap 样本
            double[] bootBetaXG = new double[n];
            double[] bootBetaYG = new double[n];
            for (int j = 0; j < n; j++) {
                // Both betas are perturbed independently by their own SE. The replicate weights
                // still use the original seBetaYG, and the random draws are unseeded.
                bootBetaXG[j] = betaXG[j] + random.nextGaussian() * seBetaXG[j];
                bootBetaYG[j] = betaYG[j] + random.nextGaussian() * seBetaYG[j];
            }

            // 计算加权中位数
            bootstrapResults[i] = weightedMedianEst(bootBetaXG, bootBetaYG, seBetaXG, seBetaYG);
        }

        // 计算标准差
        double mean = Arrays.stream(bootstrapResults).average().orElse(0);  // 计算均值
        double variance = Arrays.stream(bootstrapResults)
                .map(val -> Math.pow(val - mean, 2))
                .sum() / (nboot - 1);  // 计算方差
        double standardDeviation = Math.sqrt(variance);  // 计算标准差

        return standardDeviation;
    }

    // 获取排序后的索引
    private static int[] argsort(double[] array) {
        Integer[] indices = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            indices[i] = i;
        }
        // Double.compare orders NaN last. Sorting an Integer array is stable, so tied ratios keep
        // their original index order.
        Arrays.sort(indices, (i, j) -> Double.compare(array[i], array[j]));
        return Arrays.stream(indices).mapToInt(Integer::intValue).toArray();
    }

    /**
     * Runs one fixed 11-variant dataset through each estimator in this class and through the
     * separate estimator classes, printing the results for comparison.
     */
    public static void main(String[] args) throws Exception {
        // 输入数据
        double[] betaXG = {0.41300000000000003, -0.35300000000000004, -0.36100000000000004, -0.399, 0.497,
                0.48000000000000004, 0.30000000000000004, -0.38400000000000006, 0.35200000000000004,
                0.41800000000000004, 0.31300000000000006};
        double[] betaYG = {-0.0012570803871170266, 0.0008659660118202073, 0.00030398292700017926, 0.001137779759166957,
                -0.0026655347050299483, -0.002163900762657267, -0.0006493223342665111,
                0.0008705728341480423, -0.0010406947854739723, -0.0027069505416377204, -0.0026149146283760416};
        double[] seBetaXG = {0.06, 0.057, 0.059000000000000004, 0.055, 0.06, 0.057, 0.059000000000000004, 0.065,
                0.059000000000000004, 0.059000000000000004, 0.063};
        double[] seBetaYG = {0.0009763841079426502, 0.0009349338392092358, 0.0009579617662833548, 0.0009257226683795882,
                0.000985595278772298, 0.0009441450100388835, 0.000930328253794412, 0.0010638902308243029,
                0.001082312572483598, 0.0010086232058464171, 0.0009625673516981787};




        // This is a symmetric 11×11 matrix with a unit diagonal; its size must match the number of
        // variants passed to EmicMR.
        float[][] ld = {{1f, -0.767354f, -0.844053f, -0.637977f, 0.884602f, 0.730186f, 0.565932f, -0.343455f, 0.36902f, 0.76971f, 0.431057f},
                {-0.767354f, 1f, 0.790125f, 0.81416f, -0.681914f, -0.801012f, -0.5743f, 0.439977f, -0.331456f, -0.592386f, -0.409986f},
                {-0.844053f, 0.790125f, 1f, 0.707451f, -0.817476f, -0.66251f, -0.505381f, 0.327347f, -0.213189f, -0.694234f, -0.359774f},
                {-0.637977f, 0.81416f, 0.707451f, 1f, -0.68623f, -0.82194f, -0.519946f, 0.449777f, -0.301316f, -0.572107f, -0.410294f},
                {0.884602f, -0.681914f, -0.817476f, -0.68623f, 1f, 0.825513f, 0.624633f, -0.350123f, 0.418218f, 0.854459f, 0.499019f},
                {0.730186f, -0.801012f, -0.66251f, -0.82194f, 0.825513f, 1f, 0.738136f, -0.379998f, 0.443755f, 0.715139f, 0.532425f},
                {0.565932f, -0.5743f, -0.505381f, -0.519946f, 0.624633f, 0.738136f, 1f, 0.092001f, 0.079415f, 0.578642f, 0.337079f},
                {-0.343455f, 0.439977f, 0.327347f, 0.449777f, -0.350123f, -0.379998f, 0.092001f, 1f, -0.769336f, -0.316757f, -0.296425f},
                {0.36902f, -0.331456f, -0.213189f, -0.301316f, 0.418218f, 0.443755f, 0.079415f, -0.769336f, 1f, 0.431745f, 0.397744f},
                {0.76971f, -0.592386f, -0.694234f, -0.572107f, 0.854459f, 0.715139f, 0.578642f, -0.316757f, 0.431745f, 1f, 0.47472f},
                {0.431057f, -0.409986f, -0.359774f, -0.410294f, 0.499019f, 0.532425f, 0.337079f, -0.296425f, 0.397744f, 0.47472f, 1f}
                };




        // Prints the scaled MAD of the raw betaXG values.
        System.out.println(computeMAD(betaXG));

        //MR-Emic
        System.out.println("origin Emic: beta=-0.004409517793885844, se=0.0022065446351004067, p=0.04567532477209213, [-0.008734265808962718,-8.476977880897147E-5]");
        EmicMR emic = new EmicMR(betaXG, betaYG, seBetaXG, seBetaYG);
        FMatrixRMaj ldMatrix = new FMatrixRMaj(betaXG.length, betaXG.length);
        // The float rows are copied into an n×n row-major matrix, whose dimensions must equal
        // those of ld.
        ldMatrix.set(ld);
        emic.setLDMatrix(ldMatrix);
        emic.execute();


        // IVW
        double[] ivwResults = ivw(betaXG, betaYG, seBetaXG, seBetaYG);
        System.out.println("IVW Results:");
        for (double res : ivwResults) {
            System.out.print(res + " ");
        }
        System.out.println();


        IvwMR ivwMR = new IvwMR(betaXG, betaYG, seBetaXG, seBetaYG);
        ivwMR.exec();
        System.out.println("New Ivw: beta="+ivwMR.get("beta")+", se="+ivwMR.get("se")+", p="+ivwMR.get("p")+", ["+ivwMR.get("ciLow")+","+ivwMR.get("ciHigh")+"]");

        // MR-Egger
        double[][] eggerResults = mrEgger(betaXG, betaYG, seBetaXG, seBetaYG);
        System.out.println("\nMR-Egger Results:");
        for (double[] row : eggerResults) {
            for (double res : row) {
                System.out.print(res + " ");
            }
            System.out.println();
        }

        EggerMR eggerMR = new EggerMR(betaXG, betaYG, seBetaXG, seBetaYG);
        eggerMR.exec();
        System.out.println("New egger: beta="+eggerMR.get("beta")+", se="+eggerMR.get("se")+", p="+eggerMR.get("p")+", ["+eggerMR.get("ciLow")+","+eggerMR.get("ciHigh")+"]");
        System.out.println("New egger slop: "+" beta="+eggerMR.get("betaSlop")+", se="+eggerMR.get("seSlop")+", p="+eggerMR.get("pSlop")+", ["+eggerMR.get("ciLowSlop")+","+eggerMR.get("ciHighSlop")+"]");

        // weighted median
        double[] weightedMedianResults = weightedMedian(betaXG, betaYG, seBetaXG, seBetaYG);
        System.out.println("\nWeighted median Results:");
        for (double res : weightedMedianResults) {
            System.out.print(res + " ");
        }
        System.out.println();
        WeightedMedianMR weightedMedianMR = new WeightedMedianMR(betaXG, betaYG, seBetaXG, seBetaYG, 332L, 10);
        weightedMedianMR.exec();
        System.out.println("New weightedMedianMR: beta="+weightedMedianMR.get("beta")+", se="+weightedMedianMR.get("se")+", p="+weightedMedianMR.get("p")+", ["+weightedMedianMR.get("CiLow")+","+weightedMedianMR.get("CiHigh")+"]");

        // MBE
        double[] mbeResults = mbe(betaXG, betaYG, seBetaXG, seBetaYG, 1.0, 100000, 0.05);
        System.out.println("\nMBE Results:");
        for (double res : mbeResults) {
            System.out.print(res + " ");
        }
        System.out.println();

        MbeMR mbeMR = new MbeMR(betaXG, betaYG, seBetaXG, seBetaYG, 332L, 10);
        mbeMR.exec();
        System.out.println("New MBE: beta="+mbeMR.get("beta")+", se="+mbeMR.get("se")+", p="+mbeMR.get("p")+", ["+mbeMR.get("CiLow")+","+mbeMR.get("CiHigh")+"]");
    }

}
