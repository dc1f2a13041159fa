/*
 * Wraps MendelianRandomization.ivw so that its estimate, SE, interval and P are stored under the
 * result keys; the seed is 0 because nothing is resampled.
 */
package edu.ixlaza.pmglab.MR;

/**
 * Inverse-variance weighted estimate (MendelianRandomization.ivw).
 */
public class IvwMR extends BaseMR {
    public IvwMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe) {
        super(betaX, betaY, betaXSe, betaYSe, 0L);
    }

    @Override
    public int exec() {
        // Slot 4 of the result is not stored.
        double[] result = MendelianRandomization.ivw((double[]) get("betaX"), (double[]) get("betaY"), (double[]) get("betaXSe"), (double[]) get("betaYSe"));
        set("beta", result[0]);
        set("se", result[1]);
        set("ciLow", result[2]);
        set("ciHigh", result[3]);
        set("p", result[5]);
        return 0;
    }
}
