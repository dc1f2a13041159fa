package edu.ixlaza.pmglab.stat;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;
import cern.jet.stat.Probability;

import edu.ixlaza.pmglab.container.list.DoubleList;

import java.util.Arrays;

public enum Summary {
    INSTANCE;

    /**
     * Binary search over [low, high) for the first index whose value is not less than key. It
     * returns that index on an exact match, otherwise -(insertion point + 1), as
     * Arrays.binarySearch does. The array must be sorted ascending.
     */
    public static int findLowerBound(double[] array, int low, int high, double key) {
        while (low < high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;

            if (array[mid] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        if (low < array.length && array[low] == key) {
            return low;
        }
        return -(low + 1);
    }

    public static int findLowerBound(float[] array, int low, int high, double key) {
        while (low < high) {
            int mid = (low + high) >>> 1;

            if (array[mid] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }

        if (low < array.length && array[low] == key) {
            return low;
        }
        return -(low + 1);
    }

    /**
     * Returns the first index in [low, high) whose value is greater than key, or high if there is
     * none. The array must be sorted ascending.
     */
    public static int findUpperBound(double[] array, int low, int high, double key) {
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (array[mid] > key) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    /**
     * Convert P-value into z-score
     *
     * @param pValue P-value
     * @return z-score
     */
    public double pValue2zScore(double pValue) {
        // The two-sided p-value is halved before the inverse normal. A p-value of 0.05 becomes
        // 0.025, which gives z near -1.96. Halved p-values at or below 0.5 give a z that is zero
        // or negative.
        pValue = pValue / 2.0;

        double z = 0.0;

        // A NaN p-value maps to z = 0 instead of propagating NaN.
        if (Double.isNaN(pValue)) {
            return z;
        }

        z = pValue;
        if (z > 0.5) {
            z = 1 - z;
            // Clamping to 1e-323 keeps the inverse normal away from 0, where it would return an
            // infinite value. Double.MIN_VALUE is about 4.9e-324, so 1e-323 is close to the
            // smallest double.
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
            return -z;
        } else {
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
            return z;
        }
    }

    /**
     * Convert P-value into chiSquare
     *
     * @param pValue P-value
     * @return chiSquare
     */
    public static double pValue2ChiSquare(double pValue) {
        pValue = pValue / 2.0;

        double z = 0.0;

        if (Double.isNaN(pValue)) {
            return z;
        }

        z = pValue;
        if (z > 0.5) {
            z = 1 - z;
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
        } else {
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
        }

        // Squaring removes the sign, so both branches give the same 1-df chi-square statistic. p =
        // 0.05 gives roughly 3.84.
        return z * z;
    }


    /**
     * Adjust a P-value by the genomic control factor
     *
     * @param pValue  P-value
     * @param gcValue genomic control factor
     * @return adjusted P-value
     */
    public static double adjustPValueByGC(double pValue, double gcValue) {
        pValue = pValue / 2.0;

        double z = 0.0;

        if (Double.isNaN(pValue)) {
            return z;
        }

        z = pValue;
        if (z > 0.5) {
            z = 1 - z;
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
        } else {
            if (z < 1e-323d) {
                z = 1e-323;
            }

            z = Probability.normalInverse(z);
        }

        z = z * z;
        // Dividing the chi-square by the genomic control factor and converting back gives the
        // upper-tail 1-df p-value. A factor of 1 returns the input p-value, up to rounding and
        // clamping.
        z = z / gcValue;
        return Probability.chiSquareComplemented(1, z);
    }

    double mean(DoubleList vars) {
        double vale = 0;
        int size = vars.size();
        for (int i = 0; i < size; i++) {
            vale += vars.get(i);
        }
        // An empty list gives 0 / 0, which is NaN.
        return vale / size;
    }

    double variance(DoubleList vars) {
        double var = 0;
        double mean = mean(vars);
        double val;
        int size = vars.size();
        for (int i = 0; i < size; i++) {
            val = vars.get(i) - mean;
            val = val * val;
            var += val;
        }
        // The sample variance (divided by n - 1). One element gives 0 / 0, which is NaN.
        return var / (size - 1);
    }

    public static double mean(double[] vars) {
        double vale = 0;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            vale += vars[i];
        }
        return vale / size;
    }

    public static double mean(float[] vars) {
        double vale = 0;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            vale += vars[i];
        }
        return vale / size;
    }

    public static double sum(float[] vars) {
        double vale = 0;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            vale += vars[i];
        }
        return vale;
    }

    public static double sum(double[] vars) {
        double vale = 0;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            vale += vars[i];
        }
        return vale;
    }

    public static double variance(double[] vars) {
        double var = 0;
        double mean = mean(vars);
        double val;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            val = vars[i] - mean;
            val = val * val;
            var += val;
        }
        return var / (size - 1);
    }

    public static double variance(float[] vars) {
        double var = 0;
        double mean = mean(vars);
        double val;
        // This overload returns NaN early when the mean is NaN, for example on empty input or any
        // NaN element.
        if (Double.isNaN(mean)) {
            return Double.NaN;
        }
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            val = vars[i] - mean;
            val = val * val;
            var += val;
        }
        return var / (size - 1);
    }

    public static double variance(float[] vars, double mean) {
        double var = 0;
        double val;
        int size = vars.length;
        for (int i = 0; i < size; i++) {
            val = vars[i] - mean;
            val = val * val;
            var += val;
        }
        return var / (size - 1);
    }

    /**
     * @return the sample standard deviation (divided by n - 1)
     */
    public static double sd(double[] vars) {
        return Math.sqrt(variance(vars));
    }

    /**
     * The weighted standard deviation, leaving out NaN values and weights and values whose weight is not
     * positive: {@code sqrt(sum w (x - m)^2 / sum w * n / (n - 1))} with the weighted mean {@code m} of the
     * {@code n} values kept.
     */
    public static double stddevNadw(double[] vars, double[] weights) {
        double sumW = 0;
        double sumWX = 0;
        int n = 0;
        for (int i = 0; i < vars.length; i++) {
            if (!Double.isNaN(vars[i]) && weights[i] > 0) {
                sumW += weights[i];
                sumWX += weights[i] * vars[i];
                n++;
            }
        }
        double mean = sumWX / sumW;
        double sumWSquares = 0;
        for (int i = 0; i < vars.length; i++) {
            if (!Double.isNaN(vars[i]) && weights[i] > 0) {
                sumWSquares += weights[i] * (vars[i] - mean) * (vars[i] - mean);
            }
        }
        return Math.sqrt(sumWSquares / sumW * n / (n - 1));
    }

    /**
     * The p-value cutoff of the Benjamini-Hochberg step-up procedure: the largest {@code p(k)} with
     * {@code p(k) <= k q / m} among the {@code m} p-values in ascending order (NaN left out).
     *
     * @param fdrThreshold the false discovery rate {@code q}
     * @param pValues      the p-values, in any order
     * @return the cutoff; {@code q / m} when no p-value passes, {@code q} when there is none
     */
    public static double benjaminiHochbergFDR(double fdrThreshold, double[] pValues) {
        double[] sorted = Arrays.stream(pValues).filter(p -> !Double.isNaN(p)).sorted().toArray();
        int m = sorted.length;
        if (m == 0) {
            return fdrThreshold;
        }
        for (int k = m; k >= 1; k--) {
            if (sorted[k - 1] <= k * fdrThreshold / m) {
                return sorted[k - 1];
            }
        }
        return fdrThreshold / m;
    }

    /**
     * compute the Gini coefficient
     *
     * @param valuesOrg the values
     * @return Gini coefficient; 0 when all values are equal or only one value is given
     */
    public static double giniCoefficient(float[] valuesOrg) {
        if (valuesOrg == null || valuesOrg.length == 0) {
            throw new IllegalArgumentException("输入数组不能为空");
        }

        if (valuesOrg.length == 1) {
            return 0;
        }

        // The input is cloned before sorting so the caller's array is left unchanged.
        float[] values = valuesOrg.clone();
        Arrays.sort(values);
        double minValue = values[0];
        double sum = 0;

        // Shifting by the minimum makes all values non-negative, so the Lorenz curve is valid. The
        // result is the Gini coefficient of the shifted values.
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (values[i] - minValue);
            sum += values[i];
        }

        if (sum <= 0) {
            return 0;
        }

        double cumulativeY = 0;
        double prevX = 0;
        double prevY = 0;
        double areaB = 0.0;
        int n = values.length;

        for (int i = 0; i < n; i++) {
            cumulativeY += values[i] / sum;
            double currentX = (i + 1.0) / n;
            // Trapezoid area under the Lorenz curve, and Gini = 1 - 2B. For values {0, 1}: B =
            // 0.25, so Gini = 0.5.
            areaB += (currentX - prevX) * (prevY + cumulativeY) / 2.0;
            prevX = currentX;
            prevY = cumulativeY;
        }

        return 1 - 2 * areaB;
    }


    /**
     * <blockquote>sp.length &gt;= 0 </blockquote>
     * <blockquote>fdrThreshold > 0 </blockquote>
     *
     * @param fdrThreshold FDR threshold
     * @param sp           sorted pvalue
     * @return pvalue cutoff under the FDR threshold
     */
    public static double benjaminiHochbergFDRqValues(double fdrThreshold, double[] sp) {
        int ti = sp.length;

        if (ti == 0) {
            return fdrThreshold;
        }

        double[] pv_BH = new double[ti];
        double t = ti;

        // The largest p-value keeps its raw value, since total / rank is 1 at the last rank. It is
        // not capped at 1.
        pv_BH[ti - 1] = sp[ti - 1];
        double x = 0.0d;

        for (int i = ti - 2; i >= 0; i--) {
            // Scales the p-value by total / rank and caps it at 1. With 10 p-values and sp[1] =
            // 0.01, rank is 2, so x = 10 / 2 * 0.01 = 0.05.
            x = (t / (i + 1)) * sp[i] < 1.0d ? (t / (i + 1)) * sp[i] : 1;
            // Taking the running minimum from the tail makes pv_BH non-decreasing from the first
            // index to the last. The stop condition above depends on that order.
            pv_BH[i] = pv_BH[i + 1] < x ? pv_BH[i + 1] : x;
        }

        if (pv_BH[0] <= fdrThreshold) {
            for (int i = 1; i < ti; i++) {
                // Stops at the first BH-adjusted value that reaches the threshold and returns the
                // raw p-value just before it. If none reaches it, the largest p-value is returned.
                if (pv_BH[i] >= fdrThreshold) {
                    return sp[i - 1];
                }
            }
            return sp[ti - 1];
        }

        return fdrThreshold / ti;
    }

    public static double MLFC(double fdrThreshold, double[] sp) {
        int total = sp.length;
        if (total == 0) {
            return fdrThreshold;
        }

        int start = 0;
        double sum = 0;

        // Leading p-values at or below fdrThreshold are skipped. A NaN stops this skip, and NaNs
        // are ignored later in the main loop.
        while (start < total && !Double.isNaN(sp[start]) && sp[start] <= fdrThreshold) {
            start++;
        }

        double effTotal = total - start;
        int effecNum = 0;
        // Only about the first quarter of the remaining p-values is used. The loop breaks once
        // effecNum exceeds this index, so stopIndex + 1 values are counted.
        int stopIndex = (int) (effTotal / 4.0d);
        double ratio;

        while (start < total) {
            if (!Double.isNaN(sp[start])) {
                // Each p-value is compared with its expected uniform quantile (rank) / (n + 1).
                // The mean absolute log2 ratio is returned. With n = 99 and the first kept p-value
                // 0.02, the ratio is 0.02 / 0.01 = 2, which adds 1 to the sum.
                ratio = sp[start] / ((effecNum + 1) / (effTotal + 1));
                sum += Math.abs(Math.log(ratio) / Math.log(2));
                effecNum++;
                if (effecNum > stopIndex) {
                    break;
                }
            }

            start++;
        }

        // If every remaining value is NaN, or all values are skipped, effecNum is 0 and the result
        // is 0 / 0, which is NaN.
        return sum / effecNum;
    }

    public static double MLFC(double fdrThreshold, DoubleList sp) {
        int total = sp.size();
        if (total == 0) {
            return fdrThreshold;
        }
        int start = 0;
        double sum = 0;
        while (start < total && !Double.isNaN(sp.get(start)) && sp.get(start) <= fdrThreshold) {
            start++;
        }
        double effTotal = total - start;
        int effecNum = 0;
        int stopIndex = (int) (effTotal / 4.0d);
        double ratio;
        while (start < total) {
            if (!Double.isNaN(sp.get(start))) {
                ratio = sp.get(start) / ((effecNum + 1) / (effTotal + 1));
                sum += Math.abs(Math.log(ratio) / Math.log(2));
                effecNum++;
                if (effecNum > stopIndex) {
                    break;
                }
            }
            start++;
        }
        return sum / effecNum;
    }

    /**
     * <blockquote>sp.size() &gt;= 0 </blockquote>
     * <blockquote>fdrThreshold > 0 </blockquote>
     *
     * @param fdrThreshold FDR threshold
     * @param sp           sorted pvalue
     * @return pvalue cutoff under the FDR threshold
     */
    public static double benjaminiHochbergFDRqValues(double fdrThreshold, DoubleList sp) {
        int ti = sp.size();

        if (ti == 0) {
            return fdrThreshold;
        }

        // 调整后的p值
        double[] pv_BH = new double[ti];

        // fdr = t * p / i, t为总的pvalue数量
        // 最后一个位点的q值就是原始的
        pv_BH[ti - 1] = sp.get(ti - 1);
        double x = 0;
        for (int i = ti - 2; i >= 0; i--) {
            x = (double) ti / (i + 1) * sp.get(i) < 1 ? (double) ti / (i + 1) * sp.get(i) : 1;
            pv_BH[i] = Math.min(pv_BH[i + 1], x);
        }
        if (pv_BH[0] <= fdrThreshold) {
            for (int i = 1; i < ti; i++) {
                if (pv_BH[i] >= fdrThreshold) {
                    return sp.get(i - 1);
                }
            }
            return sp.get(ti - 1);
        }
        return fdrThreshold / ti;
    }

    /**
     * 根据膨胀因子的大小对卡方分布进行适当的纠正
     *
     * @param pvalues P-values
     * @return P-values adjusted by the inflation factor
     */
    public static DoubleArrayList adjustByInflationFactor(DoubleArrayList pvalues) {
        DoubleArrayList tmpDoubleList = new DoubleArrayList(pvalues.size());
        DoubleArrayList adjustedPValue = new DoubleArrayList(pvalues.size());

        int size = pvalues.size();

        // Value used during the transform between p-value and chi-Square
        double chiSquare = 0;

        for (int i = 0; i < size; i++) {
            // 将pValue转为chiSquare
            chiSquare = pValue2ChiSquare(pvalues.getQuick(i));
            // 存入中位数容器
            tmpDoubleList.add(chiSquare);

            // 存入卡方分布容器
            adjustedPValue.add(chiSquare);
        }

        // 卡方分布中位数
        tmpDoubleList.quickSort();
        double median = Descriptive.quantile(tmpDoubleList, 0.5d);

        // 释放临时空间
        tmpDoubleList.clear();

        // Report the inflation factor
        StringBuilder tmpBuffer = new StringBuilder();
        tmpBuffer.append("The inflation factor(λ) is ");


        // 膨胀因子
        median /= 0.4549;
        tmpBuffer.append(String.format("%.4f", median));
        tmpBuffer.append("\n");

        // Lambda is printed to standard output on every call.
        System.out.println(tmpBuffer);

        // 清空临时空间
        tmpDoubleList.clear();

        // 调整卡方分布
        for (int i = 0; i < size; i++) {
            chiSquare = adjustedPValue.getQuick(i);

            // 调整后的卡方分布
            chiSquare = Probability.chiSquareComplemented(1, chiSquare / median);

            // 替换回去
            adjustedPValue.set(i, chiSquare);
        }

        return adjustedPValue;
    }


    /**
     * Benjamini-Yekutieli fdr correction
     *
     * @param sortedPValues Sorted pvalues
     * @param errorRates    not used
     * @return Benjamini-Yekutieli Q-values
     */
    public static double[] benjaminiYekutieliFDRQValue(double[] sortedPValues, double[] errorRates) {
        int m = sortedPValues.length;
        if (m == 0) {
            return new double[0];
        }

        // 计算 c(m)，调和级数
        double c_m = 0;
        // c(m) is the harmonic sum 1 + 1/2 + ... + 1/m. For m = 3 it is about 1.833.
        for (int i = 1; i <= m; i++) {
            c_m += 1.0 / i;
        }

        double[] qValues = new double[m];
        double min = Double.MAX_VALUE; // 最小值变量

        // 从大到小遍历，保证单调性校正
        for (int k = m; k >= 1; k--) {
            // The BY scaling is p * m * c(m) / k, applied from the largest rank down with a
            // running minimum so the q-values stay non-decreasing. These q-values are not capped
            // at 1.
            double q = sortedPValues[k - 1] * (m * c_m) / k;
            min = Math.min(min, q);
            qValues[k - 1] = min;
        }

        return qValues;
    }

    /**
     * Benjamini-Yekutieli FDR 校正函数
     *
     * @param fdrThreshold 显著性阈值，如 0.05
     * @param pValues      原始 p 值数组
     * @param sigNum       返回显著点的数量
     * @return 在控制 FDR 下的最大显著 p 值
     */
    public static double benjaminiYekutieliFDR(double fdrThreshold, double[] pValues, int[] sigNum) {
        int m = pValues.length;
        if (m == 0) {
            return -1;
        }

        // 对 p 值进行排序（升序）
        double[] sortedP = Arrays.copyOf(pValues, m);
        Arrays.sort(sortedP);

        // 计算调和级数 c(m)
        double c_m = 0;
        for (int i = 1; i <= m; i++) {
            c_m += 1.0 / i;
        }

        // 从大到小校正 q 值并求最小值
        double[] qValuesSorted = new double[m];
        double min = Double.MAX_VALUE;
        for (int k = m; k >= 1; k--) {
            double q = sortedP[k - 1] * (m * c_m) / k;
            min = Math.min(min, q);
            qValuesSorted[k - 1] = min;
        }

        // 创建原始索引数组
        Integer[] indices = new Integer[m];
        for (int i = 0; i < m; i++) {
            indices[i] = i;
        }

        // 根据原始 p 值排序索引
        Arrays.sort(indices, (a, b) -> Double.compare(pValues[a], pValues[b]));

        // 找出所有满足 q <= fdrThreshold 的索引
        double minP = 1;
        sigNum[0] = 0;
        for (int i = 0; i < m; i++) {
            // 找到最大的 rank 满足 q <= fdrThreshold
            if (qValuesSorted[i] <= fdrThreshold) {
                sigNum[0]++;
                minP = sortedP[i];
            }
        }

        if (sigNum[0] == 0) {
            // If nothing passes, the fallback is 1 / m, not a threshold-based value.
            return 1d / m;
        }

        return minP;
    }

    public static double benjaminiYekutieliFDR(double alpha, double[] sortedP) {
        int m = sortedP.length;
        if (m == 0) {
            return 1;
        }

        // 计算 c(m)
        double c_m = 0;
        for (int i = 1; i <= m; i++) {
            c_m += 1.0 / i;
        }

        // 找最大的 k，满足 P(k) <= alpha * k / (m * c_m)
        int k = 0;
        int i = 1;
        // This is a step-up scan that keeps the largest rank whose p-value is at most
        // alpha * i / (m * c(m)).
        for (; i <= m; i++) {
            double threshold = (i * alpha) / (m * c_m);
            if (sortedP[i - 1] <= threshold) {
                k = i;
            }
        }

        // 如果没有符合的 k，返回最保守的阈值
        if (k == 0) {
            // If nothing passes, the Bonferroni-like bound alpha / (m * c(m)) is returned.
            return alpha / (m * c_m);
        }

        return sortedP[k - 1];
    }

    /**
     * <blockquote>sp.size() &gt;= 0 </blockquote>
     * <blockquote>fdrThreshold > 0 </blockquote>
     *
     * @param fdrThreshold FDR threshold
     * @param sp           sorted pvalue
     * @param sigNum       receives the number of significant pvalues
     * @return pvalue cutoff under the FDR threshold
     */
    public static double benjaminiHochbergFDRqValues(double fdrThreshold, DoubleList sp, int[] sigNum) {
        int ti = sp.size();

        if (ti == 0) {
            sigNum[0] = 0;
            return fdrThreshold;
        }

        // 调整后的p值
        double[] pv_BH = new double[ti];

        // fdr = t * p / i, t为总的pvalue数量
        // 最后一个位点的q值就是原始的
        pv_BH[ti - 1] = sp.get(ti - 1);
        double x = 0;
        for (int i = ti - 2; i >= 0; i--) {
            x = (double) ti / (i + 1) * sp.get(i) < 1 ? (double) ti / (i + 1) * sp.get(i) : 1;
            pv_BH[i] = Math.min(pv_BH[i + 1], x);
        }
        if (pv_BH[0] <= fdrThreshold) {
            for (int i = 1; i < ti; i++) {
                if (pv_BH[i] >= fdrThreshold) {
                    // sigNum[0] is set to the count of leading p-values whose adjusted value is
                    // below the threshold. When nothing qualifies it is 0.
                    sigNum[0] = i;
                    return sp.get(i - 1);
                }
            }
            sigNum[0] = ti;
            return sp.get(ti - 1);
        }
        sigNum[0] = 0;
        return fdrThreshold / ti;
    }

    /**
     * <blockquote>sp.size() &gt;= 0 </blockquote>
     *
     * @param sp sorted pvalue
     * @return FDR adjusted pvalue, or null if sp is empty
     */
    public static double[] benjaminiHochbergFDRqValues(DoubleList sp) {
        int ti = sp.size();

        if (ti == 0) {
            return null;
        }

        // 调整后的p值
        double[] adjustedP = new double[ti];

        double[] pv_BH = new double[ti];
        double t = ti;

        // fdr = t * p / i, t为总的pvalue数量
        // 最后一个位点的q值就是原始的
        pv_BH[ti - 1] = sp.fastGet(ti - 1);

        // 最后一个
        adjustedP[ti - 1] = pv_BH[ti - 1];

        double x = 0;

        // 修剪，尽可能保证单调性
        for (int i = ti - 2; i >= 0; i--) {
            x = (t / (i + 1)) * sp.fastGet(i) < 1 ? (t / (i + 1)) * sp.fastGet(i) : 1;
            pv_BH[i] = Math.min(pv_BH[i + 1], x);
            adjustedP[i] = pv_BH[i];
        }

        return adjustedP;
    }

    public static double[] benjaminiHochbergFDRqValues(double[] sortedP, double[] errorRates) {
        // 1. 参数校验
        if (sortedP == null || sortedP.length == 0) {
            // On empty input, errorRates[1] is set to -1 when there is room for it, before any
            // length check can throw.
            if (errorRates != null && errorRates.length > 1) {
                errorRates[1] = -1;
            }
            return new double[0];
        }
        if (errorRates == null || errorRates.length < 2) {
            throw new IllegalArgumentException("errorRates array must be non-null and have a length of at least 2.");
        }

        final int m = sortedP.length;
        final double alpha = errorRates[0];

        // 2. 计算 q-values
        final double[] qValues = new double[m];

        // 最后一个点
        qValues[m - 1] = sortedP[m - 1];

        // 从倒数第二个点开始
        for (int i = m - 2; i >= 0; i--) {
            // (m / (i + 1)) 是BH校正的排名部分
            double rank = i + 1.0;
            double bhValue = sortedP[i] * m / rank;

            // 关键步骤：取当前计算值与下一个q-value中的较小值，以维持单调性
            qValues[i] = Math.min(bhValue, qValues[i + 1]);
        }

        // 3. 确保所有q-value都不大于1
        for (int i = 0; i < m; i++) {
            if (qValues[i] > 1.0) {
                qValues[i] = 1.0;
            }
        }

        // 4. 根据alpha找到p-value阈值 (显著性阈值)
        double pValueThreshold = -1.0;
        // 从后向前遍历，找到第一个小于等于alpha的 q-value
        for (int i = m - 1; i >= 0; i--) {
            if (qValues[i] <= alpha) {
                pValueThreshold = sortedP[i];
                break; // 找到后就跳出循环
            }
        }

        // 5. 更新 errorRates 并返回结果
        errorRates[1] = pValueThreshold;

        return qValues;
    }

    /**
     * There is no empty check here, so an empty array fails at sortedP[m - 1].
     */
    public static double[] benjaminiHochbergFDRqValues(double[] sortedP) {
        final int m = sortedP.length;

        // 1. 初始化一个数组来存储 q-values
        final double[] qValues = new double[m];

        // 最后一个点 (最大的 p-value) 的 q-value 就是它自身
        qValues[m - 1] = sortedP[m - 1];

        // 2. 从倒数第二个点开始，向前迭代计算
        for (int i = m - 2; i >= 0; i--) {
            // (m / (i + 1)) 是BH校正的排名部分
            double rank = i + 1.0;
            double bhValue = sortedP[i] * m / rank;

            // 关键步骤：取当前计算值与下一个q-value中的较小值，以维持单调性。
            // 这样可以保证从小到大看 q-value 是不减的。
            qValues[i] = Math.min(bhValue, qValues[i + 1]);
        }

        // 3. 确保所有q-value都不大于1
        for (int i = 0; i < m; i++) {
            if (qValues[i] > 1.0) {
                qValues[i] = 1.0;
            }
        }

        return qValues;
    }

    /**
     * 使用 Benjamini-Yekutieli 方法计算 FDR 调整后的 q-value。
     *
     * @param sortedP    排序后的原始 p-value 数组（升序）。
     * @param errorRates 一个长度至少为2的数组。
     * errorRates[0] 应该被设置为设定的FDR预期值 (alpha)。
     * 函数执行完毕后，errorRates[1] 将被填充为计算出的原始p-value阈值。
     * @return 一个 double 数组，包含排序后的每个检验对应的 BY-FDR 调整后的 q-values。
     * @throws IllegalArgumentException 如果 errorRates 无效。
     */
    public static double[] benjaminiYekutieliFDRqValues(double[] sortedP, double[] errorRates) {
        // 1. 参数校验
        if (sortedP == null || sortedP.length == 0) {
            if (errorRates != null && errorRates.length > 1) {
                errorRates[1] = -1;
            }
            return new double[0];
        }
        if (errorRates == null || errorRates.length < 2) {
            throw new IllegalArgumentException("errorRates array must be non-null and have a length of at least 2.");
        }

        final int m = sortedP.length;
        final double alpha = errorRates[0]; // 从数组中获取预设的FDR水平

        // 2. 计算调和级数 c(m)
        double cM = 0;
        for (int i = 1; i <= m; i++) {
            cM += 1.0 / i;
        }

        // 3. 计算 q-values
        final double[] qValues = new double[m];

        // 从倒数第一个点开始，应用BY校正公式和单调性修剪
        // q_m = c(m) * p_m
        qValues[m - 1] = sortedP[m - 1] * cM;

        // q_{i-1} = min( (c(m) * m / i) * p_{i-1}, q_i )
        for (int i = m - 2; i >= 0; i--) {
            double rank = i + 1.0;

            // 计算BY校正值 (BH校正值乘以c(m))
            double byValue = sortedP[i] * m / rank * cM;

            // 与下一个q-value比较，取最小值以保证单调性
            qValues[i] = Math.min(byValue, qValues[i + 1]);
        }

        // 4. 确保所有q-value都不大于1
        for (int i = 0; i < m; i++) {
            if (qValues[i] > 1.0) {
                qValues[i] = 1.0;
            }
        }

        // 5. 根据alpha找到对应的p-value阈值 (显著性阈值)
        double pValueThreshold = -1.0;
        // 从后向前遍历，找到第一个小于等于alpha的 q-value
        for (int i = m - 1; i >= 0; i--) {
            if (qValues[i] <= alpha) {
                pValueThreshold = sortedP[i];
                break; // 找到后就跳出循环
            }
        }

        // 6. 将计算出的p-value阈值填入 errorRates 数组，供调用者使用
        errorRates[1] = pValueThreshold;

        return qValues;
    }
}
