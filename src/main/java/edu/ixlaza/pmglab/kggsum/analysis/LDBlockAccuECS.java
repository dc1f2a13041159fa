package edu.ixlaza.pmglab.kggsum.analysis;

import cern.jet.stat.Gamma;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

/**
 * Accumulates, within one LD block, the variants of the genes tested so far, so that each next
 * gene's effective chi-square (ECS) is conditioned on them: the gene's share is the ECS of the
 * accessed variants together with the gene's, less the ECS of the accessed variants alone.
 */
public class LDBlockAccuECS {
    private static final double C_VALUE = 2.0;

    private final TIntSet accessedIndexes = new TIntHashSet();
    private double accessedChiSquare;
    private double accessedDegreeFreedom;

    public void cleanAccessedIndexes() {
        accessedIndexes.clear();
        accessedChiSquare = 0;
        accessedDegreeFreedom = 0;
    }

    /**
     * Fills eChiDfDiff with the conditional chi-square and degrees of freedom of the variants at
     * the given positions of the block and, with calcEHE, their conditional heritability and its
     * variance; then adds those variants to the accessed ones.
     */
    public void calcConditionalECS(TIntSet indexes, float[] eChiDfDiff, boolean calcEHE, LDBlockMatrixStatSum block) throws Exception {
        // Works on a copy, so the caller's set is left intact. eChiDfDiff needs at least two
        // entries, and four when calcEHE is set.
        TIntSet newIndexes = new TIntHashSet(indexes);
        newIndexes.removeAll(accessedIndexes);
        // When nothing is new, every entry is zeroed, including the heritability slots, and the
        // accessed state stays as it was.
        if (newIndexes.isEmpty()) {
            // every variant was already accounted for by an earlier gene
            Arrays.fill(eChiDfDiff, 0F);
            return;
        }
        TIntSet fullIndexes = new TIntHashSet(accessedIndexes);
        fullIndexes.addAll(newIndexes);

        // Heritability comes from pValueECS only for the first gene of a block. Later genes get it
        // from the conditional routine below.
        boolean isFirst = accessedIndexes.isEmpty();
        RegionStatSum full = GeneAssocProcessor.INSTANCE.pValueECS(block.getVarLDMatrix(), block.getVarStatSumList(), fullIndexes, C_VALUE, calcEHE && isFirst);
        eChiDfDiff[0] = (float) (full.eChiSquare - accessedChiSquare);
        eChiDfDiff[1] = (float) (full.eDegreeFreedom - accessedDegreeFreedom);

        if (calcEHE) {
            RegionStatSum herit = full;
            if (!isFirst) {
                // the heritability of all accessed variants less that of the earlier ones
                double p = Gamma.incompleteGammaComplement(eChiDfDiff[1] / 2.0, eChiDfDiff[0] / 2.0);
                herit = GeneAssocProcessor.INSTANCE.calcCondiHeritEHE(block.getVarLDMatrix(), block.getVarStatSumList(), fullIndexes, newIndexes, p < 0.05);
            }
            eChiDfDiff[2] = herit == null ? 0F : (float) herit.geteH2();
            eChiDfDiff[3] = herit == null ? 0F : (float) herit.geteH2Var();
        }

        // These updates must follow the differences above, which subtract the previous totals. The
        // next gene is then conditioned on this one as well.
        accessedIndexes.addAll(newIndexes);
        accessedChiSquare = full.eChiSquare;
        accessedDegreeFreedom = full.eDegreeFreedom;
    }
}
