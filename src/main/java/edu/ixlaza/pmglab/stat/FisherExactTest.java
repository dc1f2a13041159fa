package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

/**
 * Fisher's method for combining independent p-values.
 */
public enum FisherExactTest {
    INSTANCE;

    /**
     * @return the p-value of {@code -2 sum ln p_i} under the chi-square distribution with {@code 2k} degrees
     * of freedom, for the {@code k} given p-values; NaN when none is given
     */
    public double combinePValuebyFisherCombinationTest(double[] pValues) {
        if (pValues.length == 0) {
            return Double.NaN;
        }
        double statistic = 0;
        for (double p : pValues) {
            statistic -= 2 * Math.log(p);
        }
        // A p-value of 0 makes the statistic infinite, so the combined p-value is 0.
        if (Double.isInfinite(statistic)) {
            return 0;
        }
        // Two p-values of 0.05 give a statistic of 11.98 on 4 degrees of freedom, and about
        // 0.0175.
        return Probability.chiSquareComplemented(2 * pValues.length, statistic);
    }
}
