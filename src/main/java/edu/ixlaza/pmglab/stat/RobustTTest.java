package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Arrays;

/**
 * 实现 Yuen's Trimmed t-test (Robust Welch)
 * 该方法通过截断（Trimming）两端极值来构建稳健的 t 检验统计量
 */
public class RobustTTest {

    public static class WelchResult {
        public final double tStatistic;
        public final double degreesOfFreedom;
        public final double pValueOneSided; // 单尾 P 值 (A > B)
        public final double meanA; // 截断后的均值
        public final double meanB; // 截断后的均值

        public WelchResult(double tStatistic, double df, double pValueOneSided, double meanA, double meanB) {
            this.tStatistic = tStatistic;
            this.degreesOfFreedom = df;
            this.pValueOneSided = pValueOneSided;
            this.meanA = meanA;
            this.meanB = meanB;
        }

        @Override
        public String toString() {
            return String.format("Robust Welch (Yuen's) t-test Result:\n" +
                            "  Trimmed Mean A: %.4f, Trimmed Mean B: %.4f\n" +
                            "  T-statistic: %.4f\n" +
                            "  Degrees of Freedom: %.2f\n" +
                            "  P-value (One-sided, A > B): %.4e %s",
                    meanA, meanB,
                    tStatistic,
                    degreesOfFreedom,
                    pValueOneSided,
                    (pValueOneSided < 0.05 ? "(Significant)" : "(Not Significant)"));
        }
    }

    /**
     * 执行 Yuen 检验 (截断 t 检验)
     *
     * @param groupAExpression 基因 A 的表达数据 (样本少)
     * @param groupBExpression 基因 B 的表达数据 (样本多)
     * @param trimRatio        截断比例 (e.g., 0.2 截断两端各 20%)
     */
    public static WelchResult compareGroupsRobust(float[] groupAExpression, float[] groupBExpression, float trimRatio) {
        // 1. 计算 A 和 B 的截断统计量（均值、Winsorized 方差、样本量）
        RobustStats statsA = computeRobustStats(groupAExpression, trimRatio);
        // An empty group returns h=0 and is rejected by the check below.
        RobustStats statsB = computeRobustStats(groupBExpression, trimRatio);

        // 防止截断后样本量 h 过小 (如 <= 1) 导致除零
        if (statsA.h <= 1 || statsB.h <= 1) {
            // h-1 is a divisor in both the standard error and the degrees of freedom, so h must be
            // at least 2. For example, n=3 with trimRatio 0.4 gives g=1, h=1.
            throw new IllegalArgumentException("Effective sample size after trimming is too small.");
        }

        // 2. 计算 Robust T 统计量 (A > B)
        // t = (TrimMeanA - TrimMeanB) / SE
        double diffMeans = statsA.trimmedMean - statsB.trimmedMean;

        // SE = sqrt( (n1 - 1) * s1_w^2 / (h1 * (h1 - 1)) + (n2 - 1) * s2_w^2 / (h2 * (h2 - 1)) )
        // 其中 s_w 是 Winsorized 标准差, n 是原始样本量, h 是截断后样本量
        double termA = (statsA.n - 1) * statsA.winsorizedVariance / (statsA.h * (statsA.h - 1));
        // Each term is the squared standard error of one trimmed mean. h is a double, so h*(h-1)
        // cannot overflow int.
        double termB = (statsB.n - 1) * statsB.winsorizedVariance / (statsB.h * (statsB.h - 1));

        double standardError = Math.sqrt(termA + termB);

        // If both Winsorized variances are 0, this divides by zero and yields Infinity or NaN
        // rather than throwing.
        double tStat = diffMeans / standardError;

        // 3. 计算 Satterthwaite 自由度 (用于 Robust t 检验)
        // df = (termA + termB)^2 / ( termA^2 / (h1 - 1) + termB^2 / (h2 - 1) )

        // 这个公式实际上是将上面计算 SE 的基础项拿出来
        double num = Math.pow(termA + termB, 2);
        // Welch-Satterthwaite form with h-1, not n-1, per group.
        double den = Math.pow(termA, 2) / (statsA.h - 1) + Math.pow(termB, 2) / (statsB.h - 1);
        double df = num / den;

        // 4. 计算 P 值 (单尾)
        double pValue = Probability.studentT(df, -tStat);

        // The reported means are the trimmed means, not the raw ones.
        return new WelchResult(tStat, df, pValue, statsA.trimmedMean, statsB.trimmedMean);
    }

    // 内部数据结构，存储截断/调整后的统计量
    private static class RobustStats {
        double trimmedMean;
        double winsorizedVariance; // 使用 Winsorized 方差
        int n; // 原始样本量
        double h; // 截断后的有效样本量
    }

    // 辅助方法：计算单组数据的截断均值和 Winsorized 方差
    private static RobustStats computeRobustStats(float[] originalData, float trimRatio) {
        RobustStats s = new RobustStats();
        s.n = originalData.length;
        if (s.n == 0) return s;

        // Sort a copy so the caller's array keeps its order.
        float[] sorted = Arrays.copyOf(originalData, s.n);
        Arrays.sort(sorted);

        // g = 每侧截断的数据数量
        int g = (int) Math.floor(trimRatio * s.n);

        // h = 截断后剩余的有效样本量
        s.h = s.n - 2 * g;
        
        // 若有效样本量太小，使用全数据作为备份
        if (s.h <= 0) {
             // Reached when trimRatio is 0.5 or more (n=4, ratio 0.5 gives g=2, h=0). The group is
             // then used untrimmed instead of failing.
             g = 0;
             s.h = s.n;
        }

        // --- 1. 计算截断均值 (Trimmed Mean) ---
        double sumTrimmed = 0;
        // Example: with n=10 and trimRatio 0.2, g=2 and h=6, so this sums sorted[2] to sorted[7].
        for (int i = g; i < s.n - g; i++) {
            sumTrimmed += sorted[i];
        }
        s.trimmedMean = sumTrimmed / s.h;
        
        // --- 2. 计算 Winsorized 方差 (Winsorized Variance) ---
        
        float bottomValue = sorted[g];
        // The g lowest values are replaced by sorted[g] and the g highest by sorted[n-1-g]. When
        // g=0 these two terms carry zero weight.
        float topValue = sorted[s.n - 1 - g];
        
        // 首先计算 Winsorized 样本均值 (用于离差平方和计算)
        double sumWinsorized = 0;

        // 添加 g 个底部备份值
        sumWinsorized += bottomValue * g; 

        // 添加中间的 h 个值
        for (int i = g; i < s.n - g; i++) {
            sumWinsorized += sorted[i];
        }

        // 添加 g 个顶部备份值
        sumWinsorized += topValue * g;
        // Divide by n, not h, because the Winsorized sample keeps all n values.
        double winsorizedMean = sumWinsorized / s.n; // 使用 Winsorized 样本均值作基准

        // 计算离差平方和 (s_w^2)
        double sumSqDiff = 0;
        
        // 底部备份值的离差平方和
        sumSqDiff += g * Math.pow(bottomValue - winsorizedMean, 2);
        
        // 顶部备份值的离差平方和
        sumSqDiff += g * Math.pow(topValue - winsorizedMean, 2);

        // 非截断值的离差平方和
        for (int i = g; i < s.n - g; i++) {
            sumSqDiff += Math.pow(sorted[i] - winsorizedMean, 2);
        }
        
        // Winsorized 方差 (s_w^2) = 离差平方和 / (n - 1)
        // 注意：分母通常是 n-1，而不是 h-1，这保持了与原始方差公式的一致性。
        if (s.n > 1) {
            s.winsorizedVariance = sumSqDiff / (s.n - 1);
        } else {
             // A single value has no spread. compareGroupsRobust rejects such a group anyway,
             // since its h is 1.
             s.winsorizedVariance = 0;
        }

        return s;
    }

    public static void main(String[] args) {
        // 模拟一组含有“微小异常值”（Outliers）的数据
        // 基因 A 没有异常值
        float[] geneA = new float[300];
        // Math.random is unseeded, so the printed results differ between runs.
        for(int i=0; i<geneA.length; i++) geneA[i] = (float) (4.0 + Math.random()); // 均值约 4.5
        
        // 基因 B 大样本，但有少量极端异常值
        float[] geneB = new float[20000];
        for(int i=0; i<geneB.length; i++) geneB[i] = (float) (4.0 + Math.random()); // 均值约 4.5
        
        // 引入极值：在 geneB 中加入 50 个值 = 1000.0 (模拟测序错误或设备故障)
        // 这不仅会拉高均值，还会巨大增加方差
        for(int i=0; i<50; i++) {
            // 50 of 20000 values is 0.25%. At trimRatio 0.2, B drops g=4000 values per side
            // (h=12000), so every outlier is trimmed. A has g=60, h=180.
            geneB[i] = 1000.0f; 
        }

        // 方案 1: 稳健检验 (trimRatio = 0.2f)
        WelchResult resRobust = compareGroupsRobust(geneA, geneB, 0.2f);
        System.out.println(">>> With Robust (Trim 20%):");
        System.out.println(resRobust);

        // 方案 2: 标准 Welch (trimRatio = 0.0f)
        // 由于 B 的方差被极值极大增加，SE（标准误）也会膨胀，t 值变小。
        WelchResult resNormal = compareGroupsRobust(geneA, geneB, 0f);
        System.out.println("\n>>> Without Robust (Trim 0%):");
        System.out.println(resNormal);
    }
}
