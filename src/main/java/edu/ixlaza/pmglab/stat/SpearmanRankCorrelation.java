package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * Spearman's rank correlation.
 */
public class SpearmanRankCorrelation {
    private SpearmanRankCorrelation() {
    }

    /**
     * @return the Pearson correlation of the ranks of x and y (ties get their average rank); NaN with fewer
     * than two pairs
     */
    public static double spearman(double[] x, double[] y) {
        // Only x's length is checked here; a y of another length is passed on to the library call.
        if (x.length < 2) {
            return Double.NaN;
        }
        return new SpearmansCorrelation().correlation(x, y);
    }
}
