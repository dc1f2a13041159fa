package edu.ixlaza.pmglab.MR;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EggerMRTest {
    /**
     * The weighted regression of betaY on an intercept and betaX (weights 1/seY^2), solved by hand:
     * returns {intercept, slope, fixed-effect SE of each, residual SD}.
     */
    private static double[] weightedFit(double[] x, double[] y, double[] seY) {
        double sw = 0, swx = 0, swxx = 0, swy = 0, swxy = 0;
        for (int i = 0; i < x.length; i++) {
            double w = 1 / (seY[i] * seY[i]);
            sw += w;
            swx += w * x[i];
            swxx += w * x[i] * x[i];
            swy += w * y[i];
            swxy += w * x[i] * y[i];
        }
        // The determinant of the weighted normal equations; it is zero when all x are equal.
        double det = sw * swxx - swx * swx;
        double slope = (sw * swxy - swx * swy) / det, intercept = (swy - slope * swx) / sw;
        double rss = 0;
        for (int i = 0; i < x.length; i++) {
            double r = y[i] - intercept - slope * x[i];
            rss += r * r / (seY[i] * seY[i]);
        }
        // The SEs come from the inverse of [[sw, swx], [swx, swxx]]. The residual SD uses n - 2
        // degrees of freedom for the two fitted parameters.
        return new double[]{intercept, slope, Math.sqrt(swxx / det), Math.sqrt(sw / det), Math.sqrt(rss / (x.length - 2))};
    }

    /**
     * The SEs are those of multiplicative random effects: the fixed-effect SE times the residual SD
     * when it is over 1, and the fixed-effect SE, never less, when it is under 1.
     */
    @Test
    void standardErrorsAreMultiplicativeRandomEffects() {
        double[] betaX = {0.1, 0.2, 0.15, 0.3, 0.25, 0.12};
        double[] seX = {0.01, 0.01, 0.01, 0.01, 0.01, 0.01};
        double[] seY = {0.02, 0.02, 0.03, 0.02, 0.025, 0.02};
        double[] noise = {0.01, -0.008, 0.004, 0.006, -0.012, 0.002};
        // betaY is exactly linear in betaX plus scale * noise, so the residual SD at scale 20 is
        // exactly 20 times that at scale 1.
        for (double scale : new double[]{1, 20}) {
            double[] betaY = new double[betaX.length];
            for (int i = 0; i < betaX.length; i++) betaY[i] = 0.01 + 0.5 * betaX[i] + scale * noise[i];
            double[] fit = weightedFit(betaX, betaY, seY);
            // Implements the rule in the comment above: the SE is scaled by the residual SD only
            // when that is above 1.
            double factor = Math.max(1, fit[4]);

            // The arrays are cloned so that the expected fit reads values EggerMR cannot change.
            EggerMR egger = new EggerMR(betaX.clone(), betaY.clone(), seX.clone(), seY.clone());
            egger.exec();
            assertEquals(fit[1], egger.getBeta(), 1E-9);
            assertEquals(fit[3] * factor, egger.getSe(), 1E-9, "slope SE at residual SD " + fit[4]);
            assertEquals(fit[0], egger.getBetaIntercept(), 1E-9);
            assertEquals(fit[2] * factor, egger.getSeIntercept(), 1E-9, "intercept SE at residual SD " + fit[4]);
        }
    }
}
