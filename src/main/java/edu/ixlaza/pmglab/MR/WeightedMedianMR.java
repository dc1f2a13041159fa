/*
 * Computes the point estimate once on the given data, then lets BootstrapMR rerun the same step on
 * resampled copies to get se, p and the interval.
 */
package edu.ixlaza.pmglab.MR;

/**
 * Weighted median of the ratio estimates betaY/betaX (MendelianRandomization.weightedMedianEst),
 * with a bootstrap SE.
 */
public class WeightedMedianMR extends BootstrapMR {
    public WeightedMedianMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, long randomSeed, int threadNum) {
        super(betaX, betaY, betaXSe, betaYSe, randomSeed, threadNum);
    }

    @Override
    public int exec() {
        set("beta", bootstrapOneStep());
        bootstrap();
        return 0;
    }

    @Override
    Double bootstrapOneStep() {
        return MendelianRandomization.weightedMedianEst((double[]) get("betaX"), (double[]) get("betaY"), (double[]) get("betaXSe"), (double[]) get("betaYSe"));
    }
}
