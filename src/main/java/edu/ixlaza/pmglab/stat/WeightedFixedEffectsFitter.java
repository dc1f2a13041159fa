/*
 * Estimates the slope a of y = a*x + b_group + error, with a free intercept per group, and reports
 * a, its standard error and a two-sided normal p-value. fit checks that the array lengths match
 * and then picks a scheme: iteratively reweighted least squares when x errors are given, 1/y_se²
 * weights when only y errors are given, and equal weights otherwise. Every scheme ends in fitWLS,
 * which recasts the weighted problem as an ordinary no-intercept least-squares fit solved by
 * Commons Math.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * 使用带权重的最小二乘法（WLS）或迭代重加权最小二乘法（IRLS）来拟合一个固定效应回归模型。
 * 模型形式为: y = a*x + b_group + error
 */
public class WeightedFixedEffectsFitter {

    /**
     * Cap on reweighting rounds; when it is reached, the last estimate is returned with a warning
     * instead of an error.
     */
    private static final int MAX_ITERATIONS = 15; // 最大迭代次数
    private static final double CONVERGENCE_TOLERANCE = 1e-7; // 收敛阈值

    /**
     * 公开的主方法，动态选择回归算法。
     */
    public double[] fit(double[] y, double[] x, int[] groupID, double[] y_se, double[] x_se) {
        if (y.length != x.length || y.length != groupID.length) {
            throw new IllegalArgumentException("y, x, 和 groupID 的长度必须相同。");
        }
        if (y_se != null && y.length != y_se.length) {
            throw new IllegalArgumentException("y_se 数组长度与主数据不匹配。");
        }
        if (x_se != null && y.length != x_se.length) {
            throw new IllegalArgumentException("x_se 数组长度与主数据不匹配。");
        }

        // [策略分发]
        if (x_se != null) {
            // 自变量有误差，必须使用迭代方法
            return performIRLS(y, x, groupID, y_se, x_se);
        } else if (y_se != null) {
            // 只有因变量有误差，使用标准WLS
            double[] weights = calculateWeightsFromY(y_se);
            return fitWLS(y, x, groupID, weights);
        } else {
            // 无任何误差信息，使用等权重WLS (即普通最小二乘法)
            return fitWLS(y, x, groupID, createUnityWeights(y.length));
        }
    }

    /**
     * 私有的IRLS迭代拟合方法 (适用于 x_se != null 的情况)。
     */
    private double[] performIRLS(double[] y, double[] x, int[] groupID, double[] y_se, double[] x_se) {
        // IRLS starts from the fit that ignores x errors, which supplies a first slope for the
        // combined weights.
        double[] initialWeights = (y_se != null) ? calculateWeightsFromY(y_se) : createUnityWeights(y.length);

        // 初始a估计值
        double a_current = fitWLS(y, x, groupID, initialWeights)[0];
        // The loop always runs at least once, so this array is replaced by fitWLS's three-element
        // result.
        double[] finalResults = new double[2];

        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            // 计算组合权重
            double[] combinedWeights = calculateCombinedWeights(y, x, groupID, y_se, x_se, a_current);

            // 使用新权重再次调用WLS
            finalResults = fitWLS(y, x, groupID, combinedWeights);
            double a_new = finalResults[0];

            // 检查收敛
            if (Math.abs(a_new - a_current) < CONVERGENCE_TOLERANCE) {
                System.out.printf("IRLS 在第 %d 次迭代后收敛。%n", iter + 1);
                return finalResults;
            }
            a_current = a_new;
        }

        System.err.println("警告: IRLS 在达到最大迭代次数后仍未收敛。");
        return finalResults;
    }

    private double[] createUnityWeights(int length) {
        double[] weights = new double[length];
        Arrays.fill(weights, 1.0);
        return weights;
    }

    private double[] calculateWeightsFromY(double[] y_se) {
        double[] weights = new double[y_se.length];
        for (int i = 0; i < y_se.length; i++) {
            // Inverse-variance weights: y_se 0.5 gives 4 and y_se 2 gives 0.25. Errors at or below
            // 1e-9, including zero, get 1e18 so the point dominates the fit instead of causing a
            // division by zero.
            if (y_se[i] > 1e-9) {
                weights[i] = 1.0 / (y_se[i] * y_se[i]);
            } else {
                weights[i] = 1e18; // 一个非常大的权重，避免除以零
            }
        }
        return weights;
    }

    private double[] calculateCombinedWeights(double[] y, double[] x, int[] groupID, double[] y_se, double[] x_se, double a) {
        int n = y.length;
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            double y_variance = (y_se != null) ? y_se[i] * y_se[i] : 0.0;
            // The x error is carried into y through the slope, so the effective variance is y_se²
            // + a²·x_se². With a = 3, x_se = 0.5 and y_se = 2 this is 4 + 2.25 = 6.25, a weight of
            // 0.16. Because the weights depend on a, they are recomputed every round.
            double x_variance = (x_se != null) ? a * a * x_se[i] * x_se[i] : 0.0;
            double total_variance = y_variance + x_variance;
            if (total_variance > 1e-9) {
                weights[i] = 1.0 / total_variance;
            } else {
                weights[i] = 1e18;
            }
        }
        return weights;
    }

    /**
     * 核心的WLS拟合逻辑，返回 {a, a的标准误, p值}。
     */
    private double[] fitWLS(double[] y, double[] x, int[] groupID, double[] weights) {
        int n = y.length;
        // Group IDs are used directly as column indices, so they run from 1 upward. IDs of 0 or
        // below add no indicator. With IDs 1..50, p is 51: the slope in column 0 plus one
        // indicator per group.
        int numGroups = Arrays.stream(groupID).max().orElse(0);
        int p = 1 + numGroups;

        double[] y_transformed = new double[n];
        double[][] xMatrix_transformed = new double[n][p];

        for (int i = 0; i < n; i++) {
            // Minimizing sum w·(y − Xb)² is the same as plain least squares after multiplying each
            // row of y and X by sqrt(w); a weight of 4 scales the row by 2.
            double sqrt_w = Math.sqrt(weights[i]);
            y_transformed[i] = y[i] * sqrt_w;
            double[] original_row = new double[p];
            original_row[0] = x[i];
            int groupId = groupID[i];
            if (groupId > 0 && groupId <= numGroups) {
                original_row[groupId] = 1.0;
            }
            for (int j = 0; j < p; j++) {
                xMatrix_transformed[i][j] = original_row[j] * sqrt_w;
            }
        }

        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        // The group indicators already act as per-group intercepts, so a global intercept would
        // duplicate them when every row has a group.
        regression.setNoIntercept(true);
        regression.newSampleData(y_transformed, xMatrix_transformed);

        double[] parameters = regression.estimateRegressionParameters();
        double[] stdErrors = regression.estimateRegressionParametersStandardErrors();

        double pV = parameters[0] / stdErrors[0];
        // Wald test: z = a / SE and p = 2·Φ(−|z|) from the standard normal CDF, so z = 1.96 gives
        // p ≈ 0.05.
        pV = 2 * Probability.normal(-Math.abs(pV));

        return new double[]{parameters[0], stdErrors[0], pV};
    }

    /**
     * 使用模拟数据测试 `fit` 方法。
     */
    public static void main(String[] args) {
        // Simulates 50 groups of 100 points with slope 3.14 and group intercepts 22, 24, …, 120. x
        // carries noise with SD 0.5, y carries noise with SD 2 + 0.2·x that grows with the true x,
        // and the supplied x_se and y_se equal those SDs. The fixed seed makes every run
        // identical.
        int numGroups = 50;
        int pointsPerGroup = 100;
        int totalSize = numGroups * pointsPerGroup;

        double[] y = new double[totalSize];
        double[] x = new double[totalSize];
        int[] groupID = new int[totalSize];
        double[] y_se = new double[totalSize];
        double[] x_se = new double[totalSize];

        Random random = new Random(42);
        double trueA = 3.14;
        double[] trueB = new double[numGroups + 1];
        for (int j = 1; j <= numGroups; j++) {
            trueB[j] = 20.0 + j * 2.0;
        }

        int currentIndex = 0;
        for (int j = 1; j <= numGroups; j++) {
            for (int i = 0; i < pointsPerGroup; i++) {
                double true_x = random.nextDouble() * 20.0;
                double x_error = random.nextGaussian() * 0.5;
                double y_error = random.nextGaussian() * (2.0 + true_x * 0.2);

                x[currentIndex] = true_x + x_error;
                y[currentIndex] = trueA * true_x + trueB[j] + y_error;
                groupID[currentIndex] = j;
                x_se[currentIndex] = 0.5;
                y_se[currentIndex] = 2.0 + true_x * 0.2;
                currentIndex++;
            }
        }

        WeightedFixedEffectsFitter fitter = new WeightedFixedEffectsFitter();

        // Case 1: 不加权的WLS
        System.out.println("\n--- Case 1: 不加权回归 (y_se=null, x_se=null) ---");
        double[] result1 = fitter.fit(y, x, groupID, null, null);
        System.out.printf("估计的系数 a: %.4f (标准误: %.4f)%n", result1[0], result1[1]);

        // Case 2: 只有y_se的WLS
        System.out.println("\n--- Case 2: WLS (只有 y_se) ---");
        double[] result2 = fitter.fit(y, x, groupID, y_se, null);
        System.out.printf("估计的系数 a: %.4f (标准误: %.4f)%n", result2[0], result2[1]);

        // Case 3: 只有x_se的IRLS
        System.out.println("\n--- Case 3: IRLS (y_se=null, x_se!=null) --- << BUG FIX TEST");
        // With y_se absent and x_se fixed at 0.5, every combined weight is the same 1/(0.25a²).
        // The first reweighted fit therefore reproduces the unweighted slope, and IRLS reports
        // convergence after one round with case 1's estimate.
        double[] result3 = fitter.fit(y, x, groupID, null, x_se);
        System.out.printf("估计的系数 a: %.4f (标准误: %.4f)%n", result3[0], result3[1]);

        // Case 4: 双方都有误差的IRLS
        System.out.println("\n--- Case 4: IRLS (y_se 和 x_se 都有) ---");
        double[] result4 = fitter.fit(y, x, groupID, y_se, x_se);
        System.out.printf("估计的系数 a: %.4f (标准误: %.4f)%n", result4[0], result4[1]);
    }
}
