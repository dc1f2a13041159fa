package edu.ixlaza.pmglab.MR;

/**
 * Winner's-curse corrected estimate by Gibbs sampling (ICMRSource.Gibbs_sampling) on the R
 * server. The instruments passed the selection, so the selection threshold is taken as their
 * largest exposure P and each one's local FDR as its Benjamini-Hochberg adjusted P.
 */
public class ICMR extends RServerMR {
    public ICMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe, String rServerHost, int rServerPort) {
        super(betaX, betaY, betaXSe, betaYSe, rServerHost, rServerPort);
    }

    @Override
    public int exec() {
        return execR("library(coda)", ICMRSource.INSTANCE.Gibbs_sampling,
                "pex <- 2 * pnorm(-abs(bx / bxse))\n" +
                        "result <- Gibbs_sampling(bx, bxse, by, byse, p_thred = max(pex), local_fdr = p.adjust(pex, method = 'BH'))\n" +
                        "c(result$gamma, result$se, result$Pvalue)");
    }
}
