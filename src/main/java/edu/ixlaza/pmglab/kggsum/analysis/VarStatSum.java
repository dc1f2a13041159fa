package edu.ixlaza.pmglab.kggsum.analysis;

import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.stat.Summary;

/**
 * The association summary of one variant in an LD block: its p-value, the 1-df chi-square that
 * the p-value gives, its row in the block's LD matrix and its sample sizes.
 */
public class VarStatSum {
    public double pValue;
    /**
     * The variant's row in the LD matrix of its block. The ECS solvers renumber it in place to the
     * row of the local matrix they build.
     */
    public int ldMatrixID;
    public double chiSquare;
    /**
     * The sample sizes of the summary statistics: the total, or the cases and the controls.
     */
    public DoubleList effectiveSampleSizes;

    /**
     * A null pValue throws NullPointerException on unboxing. The chi-square is derived only here,
     * so later writes to pValue leave it unchanged.
     */
    public VarStatSum(Double pValue, int ldMatrixID) {
        this.pValue = pValue;
        this.ldMatrixID = ldMatrixID;
        this.chiSquare = Summary.pValue2ChiSquare(pValue);
    }
}
