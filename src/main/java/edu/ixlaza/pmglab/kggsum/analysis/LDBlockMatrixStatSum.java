package edu.ixlaza.pmglab.kggsum.analysis;

import edu.ixlaza.pmglab.container.list.List;

import org.ejml.data.FMatrixRMaj;

/**
 * The variants of one LD block, in the row order of the block's LD matrix.
 */
public class LDBlockMatrixStatSum {
    private final List<VarStatSum> varStatSumList;
    private final FMatrixRMaj varLDMatrix;

    /**
     * Both are kept as given, not copied. Entry k of the list must match row and column k of the
     * matrix.
     */
    public LDBlockMatrixStatSum(List<VarStatSum> varStatSumList, FMatrixRMaj varLDMatrix) {
        this.varStatSumList = varStatSumList;
        this.varLDMatrix = varLDMatrix;
    }

    public List<VarStatSum> getVarStatSumList() {
        return varStatSumList;
    }

    public FMatrixRMaj getVarLDMatrix() {
        return varLDMatrix;
    }
}
