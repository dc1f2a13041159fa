/*
 * Unit checks of the multiple-testing helpers, each against hand-worked numbers:
 * Benjamini-Hochberg and Benjamini-Yekutieli cuts, a sample standard deviation, and the effective
 * number of tests from a correlation matrix. It also checks that splitting 700 tests into
 * overlapping blocks still covers every test once.
 */
package edu.ixlaza.pmglab.stat;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import edu.ixlaza.pmglab.container.list.DoubleList;
import org.ejml.data.FMatrixRMaj;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MultipleTestingTest {
    @Test
    void benjaminiHochbergCutoffAndStandardDeviation() {
        // sorted 0.005, 0.01, 0.03, 0.04, 0.2 against k * 0.05 / 5: the largest passing is 0.04
        assertEquals(0.04, Summary.benjaminiHochbergFDR(0.05, new double[]{0.01, 0.04, 0.2, 0.005, 0.03}), 0);
        // Neither value passes (0.5 > 0.025, 0.9 > 0.05), and the expected cut is 0.025 = 0.05 · 1
        // / 2.
        assertEquals(0.025, Summary.benjaminiHochbergFDR(0.05, new double[]{0.5, 0.9}), 0);

        // Mean 5, squared deviations sum to 32, divided by n − 1 = 7.
        assertEquals(Math.sqrt(32 / 7.0), Summary.sd(new double[]{2, 4, 4, 4, 5, 5, 7, 9}), 1e-12);
    }

    @Test
    void genePCutsOfTheFalseDiscoveryRates() {
        // BH: both adjusted p-values (0.02, 0.02) pass 0.05, so the cut is the largest p-value
        assertEquals(0.02, Summary.benjaminiHochbergFDRqValues(0.05, new DoubleList(new double[]{0.01, 0.02})), 0);
        // BY, c(3) = 11/6: rank 2 fails (0.02 > 0.0182) but rank 3 passes (0.021 <= 0.0273)
        assertEquals(0.021, Summary.benjaminiYekutieliFDR(0.05, new double[]{0.001, 0.02, 0.021}), 0);
    }

    @Test
    void effectiveNumberOfCorrelatedTests() {
        // tests 0 and 1 are the same test, test 2 is independent: eigenvalues 2, 1, 0 give Me = 2
        DenseDoubleMatrix2D cor = new DenseDoubleMatrix2D(new double[][]{{1, 1, 0}, {1, 1, 0}, {0, 0, 1}});
        // Test 1 duplicates test 0 and so adds nothing; tests 0 and 2 each add one.
        assertArrayEquals(new double[]{1, 0, 1}, EffectiveNumberEstimator.calculateEffectiveIndexesDiff(cor, new int[]{0, 1, 2}), 1e-9);

        // above one block, the overlapping blocks still count each independent test once
        FMatrixRMaj identity = new FMatrixRMaj(700, 700);
        for (int i = 0; i < 700; i++) {
            identity.set(i, i, 1);
        }
        // An identity matrix means every test is independent: all 700 count, or just the 3
        // selected.
        assertEquals(700, EffectiveNumberEstimator.calculateMXLiNumberSlidingWindow(identity, null), 1e-6);
        IntArrayList selected = new IntArrayList(new int[]{0, 5, 9});
        assertEquals(3, EffectiveNumberEstimator.calculateMXLiNumberSlidingWindow(identity, selected), 1e-6);

        IntArrayList inclusion = new IntArrayList();
        IntArrayList exclusion = new IntArrayList();
        // Blocks of at most 300 tests with overlap 0.5; pairs in inclusion minus pairs in
        // exclusion must cover 0 to 700 exactly once.
        EffectiveNumberEstimator.partitionEvenBlock(0, 700, 300, 0.5, inclusion, exclusion);
        int covered = 0;
        for (int i = 0; i < inclusion.size(); i += 2) {
            assertTrue(inclusion.get(i + 1) - inclusion.get(i) <= 300);
            covered += inclusion.get(i + 1) - inclusion.get(i);
        }
        for (int i = 0; i < exclusion.size(); i += 2) {
            covered -= exclusion.get(i + 1) - exclusion.get(i);
        }
        assertEquals(700, covered);
        assertEquals(0, inclusion.get(0));
        assertEquals(700, inclusion.get(inclusion.size() - 1));
    }
}
