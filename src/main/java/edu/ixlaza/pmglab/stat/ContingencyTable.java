package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.stat.inference.ChiSquareTest;

/**
 * Tests on contingency tables of counts.
 */
public class ContingencyTable {
    private ContingencyTable() {
    }

    /**
     * Pearson's chi-square test of independence of the rows and columns (no continuity correction).
     *
     * @param counts the table, at least 2 x 2
     * @return the p-value; NaN when a row or a column sums to zero, so the test is not defined
     */
    public static double chiSquareTest(long[][] counts) {
        // The column count comes from row 0. A later row that is longer runs past colSums.
        long[] colSums = new long[counts[0].length];
        for (long[] row : counts) {
            long rowSum = 0;
            for (int j = 0; j < row.length; j++) {
                rowSum += row[j];
                colSums[j] += row[j];
            }
            // An empty row or column makes an expected count zero, and the statistic would divide
            // by it.
            if (rowSum == 0) {
                return Double.NaN;
            }
        }
        for (long colSum : colSums) {
            if (colSum == 0) {
                return Double.NaN;
            }
        }
        return new ChiSquareTest().chiSquareTest(counts);
    }
}
