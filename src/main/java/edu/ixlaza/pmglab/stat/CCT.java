package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.container.list.DoubleList;

/**
 * The Cauchy combination test (ACAT): combines p-values, whatever their dependence, through the weighted
 * sum of their Cauchy quantiles {@code T = sum w_i tan((0.5 - p_i) pi)}, whose tail is again standard
 * Cauchy.
 */
public class CCT {
    private CCT() {
    }

    /**
     * @param pValues the p-values; NaN entries (untested methods) are left out
     * @param weights the weights of the p-values, normalized to sum 1; null gives equal weights
     * @return the combined p-value; NaN when no p-value is left, 0 when one is 0, 1 when one is 1
     */
    public static double calculate(DoubleList pValues, DoubleList weights) {
        int n = pValues.size();
        double weightSum = 0;
        int valid = 0;
        boolean hasOne = false;
        for (int i = 0; i < n; i++) {
            double p = pValues.get(i);
            if (Double.isNaN(p)) {
                continue;
            }
            // A zero returns 0 at once, even when a later entry is 1, because the hasOne check
            // only runs after this loop.
            if (p == 0) {
                return 0;
            }
            hasOne |= p >= 1;
            valid++;
            weightSum += weights == null ? 1 : weights.get(i);
        }
        if (valid == 0) {
            return Double.NaN;
        }
        if (hasOne) {
            return 1;
        }

        double statistic = 0;
        for (int i = 0; i < n; i++) {
            double p = pValues.get(i);
            if (Double.isNaN(p)) {
                continue;
            }
            // Weights are divided by their sum over the non-NaN entries, so they need not sum to 1
            // beforehand. Weights 2 and 6 become 0.25 and 0.75.
            double w = (weights == null ? 1 : weights.get(i)) / weightSum;
            // for tiny p, tan((0.5 - p) pi) ~ 1 / (p pi), which keeps its precision
            statistic += p < 1e-16 ? w / (p * Math.PI) : w * Math.tan((0.5 - p) * Math.PI);
        }

        // P(Cauchy > T); for a huge T, ~ 1 / (T pi)
        return statistic > 1e15 ? 1 / (statistic * Math.PI) : 0.5 - Math.atan(statistic) / Math.PI;
    }
}
