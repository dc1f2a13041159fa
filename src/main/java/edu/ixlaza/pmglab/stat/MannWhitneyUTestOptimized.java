package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

/**
 * The Mann-Whitney U test on samples that are already sorted, so the ranks come from one merge pass
 * instead of a sort.
 */
public class MannWhitneyUTestOptimized {
    private MannWhitneyUTestOptimized() {
    }

    /**
     * One-sided test that the values of x tend to be larger than those of y, by the normal approximation
     * of U with the tie and continuity corrections (fit for large samples).
     *
     * @param x the first sample, sorted ascending (NaN values are left out)
     * @param y the second sample, sorted ascending (NaN values are left out)
     * @return the p-value; NaN when a sample is empty
     */
    public static double oneSidedTestLarge(float[] x, float[] y) {
        // merge the two sorted samples, leaving out NaN; each run of equal values gets the average of its
        // ranks
        int n1 = 0, n2 = 0;
        // rankSumX holds only x's share of the ranks. It is the sum over runs of countX times the
        // run's average rank.
        double rankSumX = 0;
        double tieTerm = 0;
        int i = 0, j = 0;
        while (true) {
            while (i < x.length && Float.isNaN(x[i])) {
                i++;
            }
            while (j < y.length && Float.isNaN(y[j])) {
                j++;
            }
            if (i >= x.length && j >= y.length) {
                break;
            }

            // Takes the smaller head value. When x and y heads are equal it takes x's, and the two
            // loops below then use up that tie run from both samples in one step.
            float value = (j >= y.length || (i < x.length && x[i] <= y[j])) ? x[i] : y[j];
            int countX = 0, countY = 0;
            while (i < x.length && x[i] == value) {
                countX++;
                i++;
            }
            while (j < y.length && y[j] == value) {
                countY++;
                j++;
            }
            int t = countX + countY;
            // This is the ranks already given plus the mean rank of this run. With 3 values ranked
            // and a run of 2, the run gets (4+5)/2 = 4.5.
            double averageRank = n1 + n2 + (t + 1) / 2.0;
            rankSumX += countX * averageRank;
            // A value with no ties adds 0. A run of 3 adds 27 - 3 = 24.
            tieTerm += (double) t * t * t - t;
            n1 += countX;
            n2 += countY;
        }
        if (n1 == 0 || n2 == 0) {
            return Double.NaN;
        }

        double n = (double) n1 + n2;
        double u = rankSumX - n1 * (n1 + 1.0) / 2;
        double mean = (double) n1 * n2 / 2;
        double sd = Math.sqrt((double) n1 * n2 / 12 * ((n + 1) - tieTerm / (n * (n - 1))));
        // Subtracting 0.5 is the continuity correction toward the upper tail. normal(-z) is then
        // that upper-tail probability.
        double z = (u - mean - 0.5) / sd;
        return Probability.normal(-z);
    }
}
