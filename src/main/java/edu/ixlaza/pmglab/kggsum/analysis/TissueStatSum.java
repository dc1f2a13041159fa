package edu.ixlaza.pmglab.kggsum.analysis;

/**
 * The enrichment test of one condition (tissue, cell type, time point ...) of a gene score file.
 */
public class TissueStatSum {
    private final String name;
    /**
     * These counts are final and package-private, so code in this package reads them directly.
     */
    final int colIndex;
    final int validGeneNum;
    final int observedSigGeneNum;
    /**
     * Unlike the counts, p and detailValues are not final and can be reassigned after
     * construction.
     */
    public double p;
    /**
     * Median (IQR) of the scores of the significant genes against those of all genes, or null.
     */
    public String detailValues;

    public TissueStatSum(String name, int colIndex, int validGeneNum, int observedSigGeneNum, double p, String detailValues) {
        this.name = name;
        this.colIndex = colIndex;
        this.validGeneNum = validGeneNum;
        this.observedSigGeneNum = observedSigGeneNum;
        this.p = p;
        this.detailValues = detailValues;
    }

    public String getName() {
        return name;
    }

    public double getP() {
        return p;
    }
}
