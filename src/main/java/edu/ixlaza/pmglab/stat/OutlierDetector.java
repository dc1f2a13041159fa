package edu.ixlaza.pmglab.stat;

import java.util.Arrays;

/**
 * Robust outlier scores of a set of values.
 */
public class OutlierDetector {
    /**
     * The factor making the median absolute deviation a consistent estimate of the standard deviation
     * of normal data.
     */
    private static final double MAD_SCALE = 1.4826;

    /**
     * Robust z-scores {@code (x_i - median) / (1.4826 MAD)} over the non-NaN values, each multiplied by
     * its weight (e.g. 1 / SE).
     *
     * @param values   the values; NaN entries get a NaN score
     * @param weights  the weight of each value; a NaN weight gives a NaN score
     * @param absolute whether the absolute scores are returned instead of the signed ones
     * @return the scores; null when fewer than two values are given or their MAD is zero
     */
    public double[] robustZScore(double[] values, double[] weights, boolean absolute) {
        // The median helper needs sorted input. NaN values are dropped here but keep their slots
        // in the output.
        double[] valid = Arrays.stream(values).filter(v -> !Double.isNaN(v)).sorted().toArray();
        if (valid.length < 2) {
            return null;
        }
        double median = median(valid);
        double[] deviations = new double[valid.length];
        for (int i = 0; i < valid.length; i++) {
            deviations[i] = Math.abs(valid[i] - median);
        }
        Arrays.sort(deviations);
        // For values 1,2,3,4,100: median 3, sorted deviations 0,1,1,2,97, MAD 1, scale 1.4826. The
        // value 100 then scores about 65.4.
        double scale = MAD_SCALE * median(deviations);
        // MAD is 0 when most valid values equal the median. Returning here avoids dividing by it.
        if (scale == 0) {
            return null;
        }

        double[] scores = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // weights must be at least as long as values.
            double z = (values[i] - median) / scale * weights[i];
            scores[i] = absolute ? Math.abs(z) : z;
        }
        return scores;
    }

    /**
     * sorted must be non-empty and ascending.
     */
    private static double median(double[] sorted) {
        int n = sorted.length;
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
    }
}
