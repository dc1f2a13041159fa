/*
 * Combines per-SNP chi-square statistics into one p-value using an LD matrix. A single statistic
 * gives the upper tail of a one-degree chi-square. Otherwise small LD entries are zeroed and the
 * matrix is inverted. The inverse is multiplied by the statistic vector and by a vector of ones,
 * and the two sums become an effective chi-square and effective degrees of freedom for one
 * upper-tail lookup.
 */
package edu.ixlaza.pmglab.kgga.command.python.toolkit;

import cern.jet.stat.Gamma;

import edu.ixlaza.pmglab.container.list.DoubleList;

import java.io.IOException;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.ejml.dense.row.linsol.svd.SolvePseudoInverseSvd_DDRM;

public enum CalculatePValueECS {
    INSTANCE;

    private static final double MIN_P_VALUE = 5e-324;
    private static final double MAX_P_VALUE = 0.9999999999999999; // 接近1但小于1的最大值

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        System.out.println(Math.exp(-Math.log10(1e-323)));
    }

    /**
     * Edits ldMatrix in place when more than one statistic is given, so callers that reuse it see
     * the zeroed entries.
     */
    public double pValueECS(DMatrixRMaj ldMatrix, DoubleList chiSquareValues) {
        int snpNum = chiSquareValues.size();

        if (snpNum == 1) {
            // This is the upper tail of a one-degree chi-square: a statistic of 3.84 gives about
            // 0.05.
            double p = Gamma.incompleteGammaComplement(0.5, chiSquareValues.get(0) / 2);

            return Math.max(Double.MIN_VALUE, Math.min(MAX_P_VALUE, p));
        } else {
            for (int i = 0; i < ldMatrix.numRows; i++) {
                for (int j = 0; j < ldMatrix.numCols; j++) {
                    // Negative correlations fall under this threshold too and become zero.
                    if (ldMatrix.get(i, j) < 0.001) {
                        ldMatrix.set(i, j, 0.0);
                    }
                }
            }

        }

        DMatrixRMaj chiSquares = new DMatrixRMaj(snpNum, 1);
        DMatrixRMaj dfs = new DMatrixRMaj(snpNum, 1);
        for (int i = 0; i < snpNum; i++) {
            chiSquares.set(i, 0, (float) chiSquareValues.get(i));
            dfs.set(i, 0, 1);
        }

        DMatrixRMaj[] effs = solveLinearEquation(ldMatrix, chiSquares, dfs);

        DMatrixRMaj eChiSquares = effs[0];
        DMatrixRMaj eDfs = effs[1];

        double eChiSquare = Math.max(CommonOps_DDRM.elementSum(eChiSquares), 0.0);
        // The floor keeps the gamma shape positive. With an identity matrix and statistics 2 and
        // 3, eChiSquare is 5 and eDf is 2.
        double eDf = Math.max(CommonOps_DDRM.elementSum(eDfs), 0.001);

        double p = Gamma.incompleteGammaComplement(eDf / 2, eChiSquare / 2);

        return Math.max(Double.MIN_VALUE, Math.min(MAX_P_VALUE, p));
    }

    private static DMatrixRMaj[] solveLinearEquation(DMatrixRMaj A, DMatrixRMaj B, DMatrixRMaj C) {
        DMatrixRMaj AInvers = A.createLike();
        // invertSPD fails on matrices that are not symmetric positive definite, and the SVD
        // pseudo-inverse then fills AInvers instead.
        if (!CommonOps_DDRM.invertSPD(A, AInvers)) {
            SolvePseudoInverseSvd_DDRM svd = new SolvePseudoInverseSvd_DDRM();
            svd.setA(A);
            svd.invert(AInvers);
        }

        DMatrixRMaj eChis1 = B.createLike();
        CommonOps_DDRM.mult(AInvers, B, eChis1);

        DMatrixRMaj eChis2 = C.createLike();
        CommonOps_DDRM.mult(AInvers, C, eChis2);

        return new DMatrixRMaj[]{eChis1, eChis2};
    }
}
