package edu.ixlaza.pmglab.kggsum.analysis;

import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.set.hash.TIntHashSet;

import org.ejml.data.FMatrixRMaj;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LDBlockAccuECSTest {
    /**
     * Three variants of p = 1e-6 in a block: 0 and 1 in LD at r = 0.9 (chi-square correlation
     * r^2 = 0.81), 2 unlinked. A gene's share is the ECS of the variants seen so far with its own,
     * less that of the variants seen so far.
     */
    @Test
    void aGeneIsConditionedOnTheVariantsOfTheGenesTestedBeforeIt() throws Exception {
        // Variants 0 and 1 correlate at r = 0.9. Variant 2 is independent of both.
        FMatrixRMaj ld = new FMatrixRMaj(new float[][]{{1, 0.9f, 0}, {0.9f, 1, 0}, {0, 0, 1}});
        List<VarStatSum> variants = new List<>();
        for (int i = 0; i < 3; i++) {
            // Equal p-values give all three variants the same chi-square.
            variants.add(new VarStatSum(1e-6, i));
        }
        LDBlockMatrixStatSum block = new LDBlockMatrixStatSum(variants, ld);
        double chi = variants.get(0).chiSquare;
        LDBlockAccuECS accumulator = new LDBlockAccuECS();
        // Each call fills this with the conditional chi-square in [0] and its degrees of freedom
        // in [1].
        float[] chiDf = new float[2];

        // Nothing has been seen yet, so the first gene gets the full chi-square and one degree of
        // freedom.
        accumulator.calcConditionalECS(new TIntHashSet(new int[]{0}), chiDf, false, block);
        assertArrayEquals(new float[]{(float) chi, 1}, chiDf, 1e-3F);
        // variant 0 is shared, variant 1 is mostly explained by it
        accumulator.calcConditionalECS(new TIntHashSet(new int[]{0, 1}), chiDf, false, block);
        // 2 / 1.81 ≈ 1.105, so the share is about 0.105 chi with about 0.105 degrees of freedom.
        assertArrayEquals(new float[]{(float) (2 * chi / 1.81 - chi), (float) (2 / 1.81 - 1)}, chiDf, 1e-2F);
        // Variant 2 is unlinked to variants 0 and 1 seen before, so it keeps its full chi-square.
        accumulator.calcConditionalECS(new TIntHashSet(new int[]{2}), chiDf, false, block);
        assertArrayEquals(new float[]{(float) chi, 1}, chiDf, 1e-2F);
        // Variant 1 was already counted, so it adds exactly nothing.
        accumulator.calcConditionalECS(new TIntHashSet(new int[]{1}), chiDf, false, block);
        assertArrayEquals(new float[]{0, 0}, chiDf);

        // Forgets the variants seen so far, so variant 1 counts in full again.
        accumulator.cleanAccessedIndexes();
        accumulator.calcConditionalECS(new TIntHashSet(new int[]{1}), chiDf, false, block);
        assertArrayEquals(new float[]{(float) chi, 1}, chiDf, 1e-3F);
    }
}
