package edu.ixlaza.pmglab.stat;

import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import org.ejml.data.FMatrixRMaj;

/**
 * The effective number of independent tests among correlated ones, by the eigenvalues of their
 * correlation matrix as in the GATES test of Li MX et al. (2011): {@code Me = m - sum I(l > 1)(l - 1)} over
 * the eigenvalues {@code l} of the {@code m x m} matrix.
 */
public class EffectiveNumberEstimator {
    /**
     * Matrices larger than this are estimated over overlapping blocks of this size.
     */
    private static final int BLOCK_SIZE = 300;

    /**
     * Only static methods; no instances are made.
     */
    private EffectiveNumberEstimator() {
    }

    /**
     * The effective number of the tests of a correlation matrix; above {@value BLOCK_SIZE} tests it is summed
     * over the blocks of {@link #partitionEvenBlock}, less their overlaps.
     *
     * @param covMatrix     the correlation matrix of the tests
     * @param selectedIndex the tests to count (rows of the matrix); null for all
     */
    public static double calculateMXLiNumberSlidingWindow(FMatrixRMaj covMatrix, IntArrayList selectedIndex) {
        // The blocks split positions in indexes, not matrix rows. With a null selection the two
        // coincide and run from 0 to numRows - 1.
        int[] indexes = new int[selectedIndex == null ? covMatrix.numRows : selectedIndex.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = selectedIndex == null ? i : selectedIndex.get(i);
        }
        // Up to 300 tests take a single eigen decomposition with no blocking.
        if (indexes.length <= BLOCK_SIZE) {
            return effectiveNumber(covMatrix, indexes, 0, indexes.length);
        }

        IntArrayList inclusion = new IntArrayList();
        IntArrayList exclusion = new IntArrayList();
        // For 700 tests the blocks are [0,288), [138,425), [275,563) and [413,700). The overlaps
        // subtracted are [138,288), [275,425) and [413,563).
        partitionEvenBlock(0, indexes.length, BLOCK_SIZE, 0.5, inclusion, exclusion);
        double me = 0;
        // Each pair of entries is one (start, end) range, hence the step of 2.
        for (int i = 0; i < inclusion.size(); i += 2) {
            me += effectiveNumber(covMatrix, indexes, inclusion.get(i), inclusion.get(i + 1));
        }
        for (int i = 0; i < exclusion.size(); i += 2) {
            me -= effectiveNumber(covMatrix, indexes, exclusion.get(i), exclusion.get(i + 1));
        }
        return me;
    }

    /**
     * How much each test adds to the effective number when the tests are taken in the given order: entry
     * {@code k} is {@code Me(indexes[0..k]) - Me(indexes[0..k-1])}, so the entries sum to the effective
     * number of all of them.
     *
     * @param corMatrix the correlation matrix of the tests
     * @param indexes   the tests (rows of the matrix) in the order they are taken
     */
    public static double[] calculateEffectiveIndexesDiff(DoubleMatrix2D corMatrix, int[] indexes) {
        double[] diffs = new double[indexes.length];
        double previous = 0;
        for (int k = 0; k < indexes.length; k++) {
            // Each step rebuilds and decomposes the leading (k+1) x (k+1) block, so one call does
            // indexes.length decompositions of growing size.
            DenseDoubleMatrix2D sub = new DenseDoubleMatrix2D(k + 1, k + 1);
            for (int i = 0; i <= k; i++) {
                for (int j = 0; j <= k; j++) {
                    sub.setQuick(i, j, corMatrix.getQuick(indexes[i], indexes[j]));
                }
            }
            double me = liEffectiveNumber(sub);
            diffs[k] = me - previous;
            previous = me;
        }
        return diffs;
    }

    /**
     * Splits {@code [start, end)} into blocks of at most {@code blockSize} of even length, each overlapping
     * the next by {@code overlapRatio * blockSize}; a range that fits one block is one block. The bounds are
     * appended in pairs (start, end exclusive): the blocks to {@code inclusion}, and the overlaps of adjacent
     * blocks to {@code exclusion}, so that a sum over the inclusion ranges less the sum over the exclusion
     * ranges counts each item once.
     */
    public static void partitionEvenBlock(int start, int end, int blockSize, double overlapRatio,
                                          IntArrayList inclusion, IntArrayList exclusion) {
        int n = end - start;
        if (n <= blockSize) {
            inclusion.add(start);
            inclusion.add(end);
            return;
        }

        int overlap = (int) (blockSize * overlapRatio);
        // The block count keeps the step between starts, (n - overlap) / blockNum, at most
        // blockSize - overlap, so no block exceeds blockSize. 700 tests with an overlap of 150
        // give ceil(550 / 150) = 4.
        int blockNum = (int) Math.ceil((double) (n - overlap) / (blockSize - overlap));
        int previousEnd = -1;
        for (int i = 0; i < blockNum; i++) {
            // Starts are spread evenly by rounding, so block lengths differ by at most one. Block
            // i ends overlap entries past the start of block i + 1.
            int blockStart = start + (int) Math.round((double) i * (n - overlap) / blockNum);
            int blockEnd = start + (int) Math.round((double) (i + 1) * (n - overlap) / blockNum) + overlap;
            inclusion.add(blockStart);
            inclusion.add(blockEnd);
            if (i > 0) {
                exclusion.add(blockStart);
                // The pair is (start of this block, end of the previous one), the span both cover.
                exclusion.add(previousEnd);
            }
            previousEnd = blockEnd;
        }
    }

    /**
     * from and to are positions in indexes. The float entries are widened to double.
     */
    private static double effectiveNumber(FMatrixRMaj matrix, int[] indexes, int from, int to) {
        int m = to - from;
        DenseDoubleMatrix2D sub = new DenseDoubleMatrix2D(m, m);
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                // averaged with the transpose, so rounding cannot make the block unsymmetric
                sub.setQuick(i, j, (matrix.get(indexes[from + i], indexes[from + j]) + matrix.get(indexes[from + j], indexes[from + i])) / 2.0);
            }
        }
        return liEffectiveNumber(sub);
    }

    private static double liEffectiveNumber(DoubleMatrix2D matrix) {
        int m = matrix.rows();
        if (m == 0) {
            return 0;
        }
        // A correlation matrix has trace m, so eigenvalues 2.5, 0.4 and 0.1 give Me = 3 - 1.5 =
        // 1.5. An identity gives m, and m perfectly correlated tests give 1.
        double me = m;
        for (double lambda : new EigenvalueDecomposition(matrix).getRealEigenvalues().toArray()) {
            if (lambda > 1) {
                me -= lambda - 1;
            }
        }
        return me;
    }
}
