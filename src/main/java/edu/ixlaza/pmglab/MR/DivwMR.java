package edu.ixlaza.pmglab.MR;

/**
 * Debiased inverse-variance weighted estimate, computed by the R package MendelianRandomization
 * (mr_divw) on the R server.
 */
public class DivwMR extends RServerMR {
    public DivwMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, String rServerHost, int rServerPort) {
        super(betaX, betaY, betaXSe, betaYSe, rServerHost, rServerPort);
    }

    @Override
    public int exec() {
        // Expects bx, bxse, by and byse to be defined in the R session. Returns estimate, SE and P
        // as a single vector in that order.
        return execR("library(MendelianRandomization)",
                "result <- mr_divw(mr_input(bx = bx, bxse = bxse, by = by, byse = byse))\n" +
                        "c(result@Estimate, result@StdError, result@Pvalue)");
    }
}
