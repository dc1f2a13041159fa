/*
 * Checks IvwMR against the inverse-variance weighted fit computed by hand. That fit is the slope
 * of betaY on betaX through the origin with weights 1/seY^2. The test keeps the scatter small, so
 * the expected SE is the fixed-effect one.
 */
package edu.ixlaza.pmglab.MR;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IvwMRTest {
    /**
     * With little scatter around the line through the origin (residual SD under 1), the IVW SE is
     * the fixed-effect SE 1 / sqrt(sum(betaX^2 / seY^2)).
     */
    @Test
    void standardErrorUnderSmallScatterIsTheFixedEffectOne() {
        double[] betaX = {0.1, 0.2, 0.15, 0.3, 0.25, 0.12};
        double[] seX = {0.01, 0.01, 0.01, 0.01, 0.01, 0.01};
        double[] seY = {0.02, 0.02, 0.03, 0.02, 0.025, 0.02};
        double[] noise = {0.002, -0.001, 0.001, 0.002, -0.003, 0.001};
        double[] betaY = new double[betaX.length];
        // These are the weighted sums of betaX^2 and betaX*betaY. Their ratio is the slope, and
        // 1/sqrt(swxx) is its fixed-effect SE.
        double swxx = 0, swxy = 0;
        for (int i = 0; i < betaX.length; i++) {
            // The noise stays within 0.003, which is small beside seY of 0.02 to 0.03. This keeps
            // the residual SD under 1, so no random-effects scaling applies.
            betaY[i] = 0.5 * betaX[i] + noise[i];
            swxx += betaX[i] * betaX[i] / (seY[i] * seY[i]);
            swxy += betaX[i] * betaY[i] / (seY[i] * seY[i]);
        }

        IvwMR ivw = new IvwMR(betaX, betaY, seX, seY);
        ivw.exec();
        assertEquals(swxy / swxx, ivw.getBeta(), 1E-9);
        assertEquals(1 / Math.sqrt(swxx), ivw.getSe(), 1E-9);
    }
}
