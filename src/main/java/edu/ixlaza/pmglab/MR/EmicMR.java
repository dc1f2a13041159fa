/*
 * Estimates one causal effect from per-instrument summary statistics by generalised least squares.
 * The constructor keeps the four arrays as given and starts from an identity correlation, which
 * setLDMatrix may replace. execute() builds the outcome covariance, solves for the effect and
 * stores a Result; getResult() returns null until execute() has run. The P-value getters are
 * computed on each call from the stored effects and SEs.
 */
package edu.ixlaza.pmglab.MR;

import cern.jet.stat.Probability;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.ejml.data.FMatrixRMaj;

/**
 * Inverse-variance weighted estimate for instruments in LD: generalised least squares of betaY on
 * betaX with the outcome covariance betaYSe_i * betaYSe_j * r_ij (r from the LD matrix, none when
 * unset), its SE scaled up by the residual SE when that exceeds 1.
 */
public class EmicMR {
    private final double[] betaX, betaY, betaXSe, betaYSe;
    private final String[] rsids;
    private final String geneName = "";
    private RealMatrix betaCorrMatrix;
    private Result result;

    public EmicMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe) {
        this.betaX = betaX;
        this.betaY = betaY;
        this.betaXSe = betaXSe;
        this.betaYSe = betaYSe;
        // Placeholder labels IV1, IV2, ... in instrument order, one per entry of betaX.
        this.rsids = new String[betaX.length];
        for (int i = 0; i < rsids.length; i++) {
            rsids[i] = "IV" + (i + 1);
        }
        this.betaCorrMatrix = MatrixUtils.createRealIdentityMatrix(betaX.length);
    }

    public void setLDMatrix(FMatrixRMaj ldMatrix) {
        // The new matrix takes the LD matrix's own size; execute() reads entries up to
        // betaX.length in both directions, so a smaller matrix makes getEntry throw.
        betaCorrMatrix = MatrixUtils.createRealMatrix(ldMatrix.numRows, ldMatrix.numCols);
        for (int i = 0; i < ldMatrix.numRows; i++) {
            for (int j = 0; j < ldMatrix.numCols; j++) {
                betaCorrMatrix.setEntry(i, j, ldMatrix.get(i, j));
            }
        }
    }

    public void execute() {
        int n = betaX.length;
        RealMatrix omega = MatrixUtils.createRealMatrix(n, n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                omega.setEntry(i, j, betaYSe[i] * betaYSe[j] * betaCorrMatrix.getEntry(i, j));
            }
        }
        // A singular covariance, such as one with a zero betaYSe, has no inverse and makes the
        // solver throw.
        RealMatrix inverse = new LUDecomposition(omega).getSolver().getInverse();
        RealVector x = MatrixUtils.createRealVector(betaX);
        RealVector y = MatrixUtils.createRealVector(betaY);
        RealVector weightedX = inverse.operate(x);
        double information = weightedX.dotProduct(x);
        // Example with identity correlation, betaX (1, 2), betaY (2, 4) and both betaYSe 1:
        // information is 1 + 4 = 5, the weighted cross product is 2 + 8 = 10, so the effect is 2.
        double effect = weightedX.dotProduct(y) / information;
        RealVector residual = y.subtract(x.mapMultiply(effect));
        // The residual SE is the weighted residual sum of squares over n - 1; one instrument
        // leaves no degrees of freedom, so it is set to 1.
        double residualSE = n > 1 ? Math.sqrt(inverse.operate(residual).dotProduct(residual) / (n - 1)) : 1;
        // The scale never goes below 1: in the example above the residuals are zero, so the SE
        // stays sqrt(1/5), about 0.447.
        double se = Math.sqrt(1 / information) * Math.max(1, residualSE);
        result = new Result(effect, se, 2 * Probability.normal(-Math.abs(effect / se)));
    }

    public double[] getBetaX() {
        return betaX;
    }

    public double[] getBetaY() {
        return betaY;
    }

    public double[] getBetaX_SE() {
        return betaXSe;
    }

    public double[] getBetaY_SE() {
        return betaYSe;
    }

    public double[] getBetaX_P() {
        return pValues(betaX, betaXSe);
    }

    public double[] getBetaY_P() {
        return pValues(betaY, betaYSe);
    }

    /**
     * Two-sided normal P per instrument, e.g. beta 0.1 with SE 0.05 gives z = 2 and a P of about
     * 0.0455.
     */
    private static double[] pValues(double[] beta, double[] se) {
        double[] p = new double[beta.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = 2 * Probability.normal(-Math.abs(beta[i] / se[i]));
        }
        return p;
    }

    public String[] getRsids() {
        return rsids;
    }

    public String getGeneName() {
        return geneName;
    }

    public RealMatrix getBetaCorrMatrix() {
        return betaCorrMatrix;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private final double effect, stdError, pValue;

        Result(double effect, double stdError, double pValue) {
            this.effect = effect;
            this.stdError = stdError;
            this.pValue = pValue;
        }

        public double getEffect() {
            return effect;
        }

        public double getStdError() {
            return stdError;
        }

        public double getPValue() {
            return pValue;
        }

        public double getCiLow() {
            return effect - 1.96 * stdError;
        }

        public double getCiHigh() {
            return effect + 1.96 * stdError;
        }
    }
}
