/*
 * Fits a linear mixed model through an R session reached over Rserve, regressing y on x with a
 * random intercept per group id, and returns the slope of x, its standard error and a two-sided
 * normal p-value. fit checks array lengths, opens a new connection to the local Rserve and picks
 * one of three paths: an unweighted fit, weights of 1/y_se² when only y_se is given, or
 * iteratively reweighted fits when x_se is given. The iteration recomputes weights from the
 * current slope, because error in x reaches y scaled by the slope, and refits until the slope
 * settles or the iteration cap is hit. main builds simulated grouped data with known slope and
 * runs all three paths.
 */
package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Random;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

/**
 * 使用 Rserve 拟合线性混合效应模型，以估计基因型效应 'a'，并计算其标准误和P值。
 * <p>
 * 此版本使用 IRLS 算法来正确处理自变量 x 带有测量误差的情况。
 * 模型: y ~ a*x + b*group_id + C
 */
public class RserveMixedEffectsFitter {

    /**
     * Cap on refits after the initial fit; when it is reached the last fit's results are returned
     * with a warning instead of an exception.
     */
    private static final int MAX_ITERATIONS = 15;
    /**
     * Absolute change in slope between consecutive fits below which iteration stops; e.g. slopes
     * 3.14000010 and 3.14000005 differ by 5e-8 and stop.
     */
    private static final double CONVERGENCE_TOLERANCE = 1e-7;

    private static final String RSERVE_HOST = "127.0.0.1";
    private static final int RSERVE_PORT = 6311;

    /**
     * fit replaces this with a new connection on every call and closes it before returning.
     */
    RConnection connection = null;

    public RserveMixedEffectsFitter(RConnection connection) {
        this.connection = connection;
    }

    /**
     * 执行最终的模型拟合。
     *
     * @param y     因变量数据。
     * @param x     自变量数据。
     * @param groupID  基因型ID数据，本质上还是分类变量
     * @param y_se  与 y 对应的标准误。如果为 null，则假定 y 是精确的。
     * @param x_se  与 x 对应的标准误。如果为 null，则不进行IRLS。
     * @return 一个包含三个元素的数组：[系数 'a' 的估计值, 其标准误, P值]
     * @throws RserveException 如果与 Rserve 的连接失败。
     */
    public double[] fit(double[] y, double[] x, int[] groupID, double[] y_se, double[] x_se) throws RserveException, REXPMismatchException {

        // 检查输入数据的长度是否一致
        if (y.length != x.length || y.length != groupID.length) {
            throw new IllegalArgumentException("y, x, 和 groupID 的长度必须相同。");
        }
        if (y_se != null && y.length != y_se.length) {
            throw new IllegalArgumentException("y_se 数组长度与主数据不匹配。");
        }
        if (x_se != null && y.length != x_se.length) {
            throw new IllegalArgumentException("x_se 数组长度与主数据不匹配。");
        }

        // Every exit path below, return or exception, passes through the finally block that closes
        // the connection.
        try {
            // 建立与 Rserve 的连接
            connection = new RConnection(RSERVE_HOST, RSERVE_PORT);
            
            // 确定最终的分析策略
            if (x_se != null) {
                // 完整迭代重加权回归
                return performIRLS(connection, y, x, groupID, y_se, x_se);
            } else if(y_se != null) {
                // 仅使用 y 误差的加权回归
                double[] weights = calculateWeightsFromY(y_se);
                return runLmerInRserve(connection, y, x, groupID, weights);
            } else {
                // 不加权回归
                return runLmerInRserve(connection, y, x, groupID, null);
            }
        } catch (REngineException e) {
            // Errors from assign and parseAndEval surface to callers as unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // 确保连接总是被关闭
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 执行迭代重加权最小二乘法 (IRLS)。
     */
    private double[] performIRLS(RConnection conn, double[] y, double[] x, int[] groupID, double[] y_se, double[] x_se) throws REngineException, REXPMismatchException {
        // --- 初始步骤 ---
        double[] initialWeights = (y_se != null) ? calculateWeightsFromY(y_se) : null;
        // Seeds the slope with a fit that ignores x error, using y weights if present, so the
        // first combined weights have a slope to scale x_se by.
        double a_current = runLmerInRserve(conn, y, x, groupID, initialWeights)[0];

        double[] finalResults = new double[2];

        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            // --- 迭代步骤 ---
            double[] combinedWeights = calculateCombinedWeights(y_se, x_se, a_current);
            // Each pass refits with weights derived from the previous pass's slope; the returned
            // array is the full [estimate, SE, p] of the latest fit.
            finalResults = runLmerInRserve(conn, y, x, groupID, combinedWeights);
            double a_new = finalResults[0];
            
            if (Math.abs(a_new - a_current) < CONVERGENCE_TOLERANCE) {
                System.out.printf("IRLS 在第 %d 次迭代后收敛。%n", iter + 1);
                return finalResults;
            }
            a_current = a_new;
        }
        System.err.println("警告: IRLS 在达到最大迭代次数 " + MAX_ITERATIONS + " 后仍未收敛。");
        return finalResults;
    }

    /**
     * 在 Rserve 中构造并运行 R 脚本。
     * 返回一个包含 [a, stderr, P值] 的数组。
     */
    private double[] runLmerInRserve(RConnection conn, double[] y, double[] x, int[] groupID, double[] weights) throws REngineException, REXPMismatchException {
        // These assignments overwrite R variables of the same name each call, so successive fits
        // on one connection never reuse stale data.
        conn.assign("y_data", y);
        conn.assign("x_data", x);
        conn.assign("group_data", groupID);
        
        StringBuilder rCommand = new StringBuilder();
        // The R session must have lme4 installed, otherwise parseAndEval fails and fit rethrows
        // the error.
        rCommand.append("library(lme4);");
        // 将 groupID 作为 factor 放入数据框，这是 lme4 内部进行模型规划的关键
        rCommand.append("df <- data.frame(y=y_data, x=x_data, group_id=as.factor(group_data));");

        if (weights != null) {
            // Weights are only sent when present, so an unweighted fit never sees a leftover
            // w_data from an earlier call.
            conn.assign("w_data", weights);
            rCommand.append("df$weight <- w_data;");
            // lme4 的 weights 参数使用数据框中的列名
            rCommand.append("model <- lmer(y ~ x + (1 | group_id), data=df, weights=weight);");
        } else {
            rCommand.append("model <- lmer(y ~ x + (1 | group_id), data=df);");
        }
        
        rCommand.append("s <- summary(model);");
        // 提取 x 的系数和标准误，在 Java 端用 Z 值计算 p 值
        rCommand.append("a_row <- s$coefficients['x', c('Estimate', 'Std. Error')];");
        rCommand.append("a_row");

        // parseAndEval returns the value of the last expression, a_row, a two-element numeric
        // vector [Estimate, Std. Error].
        REXP result = conn.parseAndEval(rCommand.toString());
        double[] parameters = result.asDoubles(); // [Estimate, Std. Error]

        // Wald z = estimate / standard error; e.g. 3.1 / 0.05 = 62, which gives a two-sided p near
        // zero.
        double pV = parameters[0] / parameters[1]; // Z-value
        // 使用标准正态分布计算双尾 P 值
        pV = 2 * Probability.normal(-Math.abs(pV));

        return new double[]{parameters[0], parameters[1], pV};
    }
    
    // --- 权重计算的辅助方法 ---

    /**
     * 根据因变量 y 的误差计算观测权重。
     */
    private double[] calculateWeightsFromY(double[] y_se) {
        double[] weights = new double[y_se.length];
        for (int i = 0; i < y_se.length; i++) {
            // weight = 1 / se^2。如果 se 为 0，赋予极大权重。
            if (y_se[i] > 1e-9) { // 避免除以零
                // Inverse-variance weight; e.g. se 0.5 gives weight 4.
                weights[i] = 1.0 / (y_se[i] * y_se[i]);
            } else {
                // Any se at or below 1e-9 is treated as exact and gets weight 1e18, dominating the
                // fit.
                weights[i] = 1e18; // 赋予一个极大权重
            }
        }
        return weights;
    }

    /**
     * 使用拟合系数 'a' 计算组合权重。
     */
    private double[] calculateCombinedWeights(double[] y_se, double[] x_se, double a) {
        // Length comes from y_se when present, else from x_se; the only caller passes a non-null
        // x_se.
        int n = (y_se != null) ? y_se.length : x_se.length;
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            double y_variance = (y_se != null) ? y_se[i] * y_se[i] : 0.0;
            // Error in x propagates into y through the slope, so its variance is a²·x_se²; e.g.
            // y_se 2, x_se 0.5, a 3 gives 4 + 2.25 = 6.25 and weight 0.16.
            double x_variance = (x_se != null) ? a * a * x_se[i] * x_se[i] : 0.0;
            double total_variance = y_variance + x_variance;
            
            if (total_variance > 1e-9) {
                weights[i] = 1.0 / total_variance;
            } else {
                weights[i] = 1e18; // 赋予一个极大的权重
            }
        }
        return weights;
    }

    /**
     * 主方法，用于演示如何使用 RserveMixedEffectsFitter 类。
     * 它生成模拟数据，并执行所有三种分析情景。
     */
    public static void main(String[] args) {
        // --- 1. 生成模拟数据 ---
        int numGroups = 50;         // 组数
        int pointsPerGroup = 100;   // 每组的样本点数
        // 50 groups of 100 points give 5000 rows.
        int totalSize = numGroups * pointsPerGroup;

        double[] y = new double[totalSize];
        double[] x = new double[totalSize];
        int[] groupID = new int[totalSize];
        double[] y_se = new double[totalSize];
        double[] x_se = new double[totalSize];

        // 使用固定的随机种子以保证结果可复现
        Random random = new Random(42);

        // 模拟真实的 a 系数
        final double trueA = 3.14;
        
        // 为每个组生成截距
        double[] trueB = new double[numGroups + 1];
        // Index 0 of trueB is unused so group ids 1..50 index it directly.
        for(int i=1; i<=numGroups; i++) {
            // 每组有不同的基线
            trueB[i] = 20.0 + i * 2.0; 
        }

        int currentIndex = 0;
        for(int i=1; i<=numGroups; i++) {
            for(int j=0; j<pointsPerGroup; j++) {
                // 模拟一个真实的预测变量值
                double true_x = random.nextDouble() * 20.0;
                
                // 模拟测量误差
                double x_error = random.nextGaussian() * 0.5;
                // Noise standard deviation grows with the true x, making y heteroscedastic.
                double y_error = random.nextGaussian() * (2.0 + true_x * 0.2); // 误差随x增大

                // Observed x carries noise while y is built from the true x, which is the
                // errors-in-variables case the reweighting targets.
                x[currentIndex] = true_x + x_error; // 加入了测量误差的观测到的 x
                y[currentIndex] = trueA * true_x + trueB[i] + y_error; // 观测到的 y
                groupID[currentIndex] = i;

                // 为迭代重加权回归生成误差标准差
                x_se[currentIndex] = 0.5;
                // Reported standard errors match the noise standard deviations actually used, so
                // weights reflect the true error scale.
                y_se[currentIndex] = 2.0 + true_x * 0.2;
                
                currentIndex++;
            }
        }
                
        // --- 2. 创建拟合器并执行三种分析 ---
        // fit 方法内部会自行建立与 Rserve 的连接
        RserveMixedEffectsFitter fitter = new RserveMixedEffectsFitter(null);

        try {
            System.out.printf("真实系数 a: %.4f%n", trueA);

            // --- 情景 1: 不加权 ---
            System.out.println("\n--- Case 1: 不加权回归 ---");
            // Both error arrays null selects the unweighted path.
            double[] result1 = fitter.fit(y, x, groupID, null, null);
            System.out.printf("==> 估计的系数 a: %.4f (标准误: %.4f)%n", result1[0], result1[1]);

            // --- 情景 2: 标准加权 (仅考虑y的误差) ---
            System.out.println("\n--- Case 2: 标准加权回归 (仅 y_se) ---");
            double[] result2 = fitter.fit(y, x, groupID, y_se, null);
            System.out.printf("==> 估计的系数 a: %.4f (标准误: %.4f)%n", result2[0], result2[1]);

            // --- 情景 3: 迭代重加权回归 (同时考虑y和x的误差) ---
            System.out.println("\n--- Case 3: 迭代重加权回归 (y_se 和 x_se) ---");
            // Passing x_se selects the iterative path, which also prints its convergence message.
            double[] result3 = fitter.fit(y, x, groupID, y_se, x_se);
            System.out.printf("==> 估计的系数 a: %.4f (标准误: %.4f)%n", result3[0], result3[1]);

        } catch (RserveException e) {
            // RserveException is caught here only if fit lets it escape unwrapped.
            System.err.println("\n[错误] 无法连接到 Rserve。请确认 Rserve 服务正在运行。");
            e.printStackTrace();
        } catch (REXPMismatchException e) {
            System.err.println("\n[错误] 从 R 返回的数据类型不匹配。请检查 R 脚本逻辑。");
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("\n[错误] 发生未知异常:");
            e.printStackTrace();
        }
    }
}
