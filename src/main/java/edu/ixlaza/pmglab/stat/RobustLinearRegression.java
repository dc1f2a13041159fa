package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

import java.util.Arrays;

import org.ejml.simple.SimpleMatrix;

/*
Solves a simple linear regression problem using the Robust Linear Model (RLM)
approach based on Huber's method and IRLS.
*/

public class RobustLinearRegression {

    // --- Algorithm Parameters ---
    private static final int MAX_ITERATIONS = 50;
    private static final double TOLERANCE = 1e-6;
    /**
     * 1.345 gives about 95% efficiency relative to least squares under normal errors.
     */
    private static final double HUBER_K = 1.345; // Standard tuning constant for Huber weight function

    // --- Core Helper Methods using EJML SimpleMatrix ---

    /**
     * Solves the weighted linear regression problem (WLS) β=argmin Σw_i(y_i - X_iβ)²
     * using efficient pre-computed XᵀWX and XᵀWy matrices.
     * Avoids forming N x N weight or X matrices.
     *
     * @param x    Predictor values.
     * @param y    Observed Y values (Expression).
     * @param w    Weights for each observation.
     * @return The solved beta vector (2x1 SimpleMatrix), via pseudo-inverse if solving fails.
     */
    private static SimpleMatrix solveWLS_MatrixFree(double[] x, double[] y, double[] w) {
        // Builds the 2x2 normal equations for intercept and slope in one pass. Memory stays
        // constant in n.
        double sumW = 0;
        double sumWX = 0;
        double sumWXX = 0;
        double sumWY = 0;
        double sumWXY = 0;

        // Calculate sums
        for (int i = 0; i < x.length; i++) {
            double wi = w[i];
            double xi = x[i];
            double yi = y[i];
            sumW += wi;
            sumWX += wi * xi;
            sumWXX += wi * xi * xi;
            sumWY += wi * yi;
            sumWXY += wi * xi * yi;
        }

        // Construct small XᵀWX (2x2) and XᵀWy (2x1) matrices
        SimpleMatrix A = new SimpleMatrix(2, 2);
        A.set(0, 0, sumW);
        A.set(0, 1, sumWX);
        A.set(1, 0, sumWX);
        A.set(1, 1, sumWXX);

        SimpleMatrix B = new SimpleMatrix(2, 1);
        B.set(0, 0, sumWY);
        B.set(1, 0, sumWXY);

        // If every x is equal, e.g. one group is empty, A is singular and solve throws. The
        // pseudo-inverse then gives the minimum-norm solution.
        try {
            return A.solve(B);
        } catch (Exception e) {
            return A.pseudoInverse().mult(B);
        }
    }

    /**
     * Computes the weighted matrix XᵀWX needed for standard errors
     * without forming N x N weight or X matrices.
     *
     * @param x    Predictor values.
     * @param w    Weights for each observation.
     * @return The XᵀWX matrix (2x2 SimpleMatrix).
     */
    private static SimpleMatrix computeXtWX(double[] x, double[] w) {
        double sumW = 0;
        double sumWX = 0;
        double sumWXX = 0;

        for (int i = 0; i < x.length; i++) {
            double wi = w[i];
            double xi = x[i];
            sumW += wi;
            sumWX += wi * xi;
            sumWXX += wi * xi * xi;
        }

        SimpleMatrix A = new SimpleMatrix(2, 2);
        A.set(0, 0, sumW);
        A.set(0, 1, sumWX);
        A.set(1, 0, sumWX);
        A.set(1, 1, sumWXX);

        return A;
    }

    /**
     * Huber weight function: w(u) = min(1, k / |u|)
     * Downweights outliers (large |u|).
     */
    private static double getHuberWeight(double residual, double scale) {
        double u = (residual / scale);
        double absU = Math.abs(u);
        // Weight 1 inside the band, k/|u| outside. For example u = 2.69 gives 1.345/2.69 = 0.5.
        return (absU <= HUBER_K) ? 1.0 : (HUBER_K / absU);
    }

    /**
     * Calculates Median Absolute Deviation (MAD) for a vector of residuals.
     * A robust measure of scale.
     */
    private static double calculateMAD(double[] residuals) {
        double median = getMedian(residuals);

        // Absolute deviations from the median
        double[] absDevs = new double[residuals.length];
        for (int i = 0; i < residuals.length; i++) {
            absDevs[i] = Math.abs(residuals[i] - median);
        }

        // MAD is the median of the absolute deviations
        return getMedian(absDevs);
    }

    /**
     * Calculates the median of a primitive double array.
     */
    private static double getMedian(double[] values) {
        // Cloned so sorting does not reorder the caller's residuals, which stay aligned with x and
        // y.
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        // Even lengths average the two middle values, e.g. {1,2,3,10} gives 2.5.
        return (n % 2 == 0) ? (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0 : sorted[n / 2];
    }

    // --- Result Container Class ---

    /**
     * Container for RLM results focused on the Slope regression coefficient (β1).
     */
    public static class RLMResult {
        public final double intercept;   // β0
        public final double slope;       // β1 (Diff)
        public final double tStatistic;  // Robust t-statistic for H0: β1=0
        public final double stdError;    // Robust standard error of β1
        public final double pValue;      // P-value from Student's t-test

        public RLMResult(double intercept, double slope, double tStatistic, double stdError, double pValue) {
            this.intercept = intercept;
            this.slope = slope;
            this.tStatistic = tStatistic;
            this.stdError = stdError;
            this.pValue = pValue;
        }

        @Override
        public String toString() {
            return String.format("Diff: %.4f, P-value: %.5e", slope, pValue);
        }
    }

    // --- Public API (Test Interface) ---

    /**
     * Prepares data (Group B -> X_i=0, Group A -> X_i=1) and calls the
     * matrix-free Robust Linear Model IRLS solver.
     */
    public static RLMResult fitCompareGroups(float[] groupAExpression, float[] groupBExpression) {
        int nA = groupAExpression.length;
        int nB = groupBExpression.length;
        int totalN = nA + nB;

        // At least three observations keep df = n - 2 positive.
        if (totalN <= 2) {
            throw new IllegalArgumentException("Total N must be > 2");
        }

        // Create a single 1D array for X (predictor) and y (expression)
        double[] x = new double[totalN];
        double[] y = new double[totalN];

        // Fill arrays: Group B (X=0), Group A (X=1)
        for (int i = 0; i < nB; i++) {
            x[i] = 0.0;
            y[i] = groupBExpression[i];
        }
        for (int i = 0; i < nA; i++) {
            int idx = nB + i;
            x[idx] = 1.0;
            y[idx] = groupAExpression[i];
        }

        return fitCoreUnweighted(x, y);
    }

    /**
     * Helper to run the core Matrix-Free RLM IRLS logic.
     */
    private static RLMResult fitCoreUnweighted(double[] x, double[] y) {
        int n = x.length;

        // --- 1. Initialize Coefficients (Ordinary Least Squares Matrix-Free) ---
        SimpleMatrix Beta = solveOLS_MatrixFree(x, y);
        SimpleMatrix BetaOld = Beta.copy();

        double[] residuals = new double[n];
        double[] currentWeights = new double[n];

        // --- 2. Iteratively Reweighted Least Squares (IRLS) Loop ---
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {

            // --- Calculate Residuals ---
            final double intercept = Beta.get(0);
            final double slope = Beta.get(1);

            for (int i = 0; i < n; i++) {
                residuals[i] = y[i] - (intercept + slope * x[i]);
            }

            // --- Calculate Robust Scale (MAD) ---
            double scale = calculateMAD(residuals) / 0.6745;
            if (scale < 1e-10) scale = 1e-10;

            // --- Calculate Huber Weights (W) ---
            for (int i = 0; i < n; i++) {
                currentWeights[i] = getHuberWeight(residuals[i], scale);
            }

            // --- Update: Solve WLS (Matrix-Free) ---
            Beta = solveWLS_MatrixFree(x, y, currentWeights);

            // --- Convergence Check ---
            if (Beta.minus(BetaOld).normF() < TOLERANCE) {
                break;
            }
            BetaOld = Beta.copy();
        }

        // --- Final Calculation for Inference ---
        final double intercept = Beta.get(0);
        final double slope = Beta.get(1);

        // Recalculate final residuals
        for (int i = 0; i < n; i++) {
            residuals[i] = y[i] - (intercept + slope * x[i]);
        }

        // --- Calculate Final Robust Scale and Standard Errors ---
        double residMad = calculateMAD(residuals);
        // These weights come from residuals before the final solve. They are not recomputed for
        // the final Beta.
        SimpleMatrix XtWX = computeXtWX(x, currentWeights);

        double slopeStdErr = 0.0;
        try {
            // Covariance is scale² (XᵀWX)⁻¹. This scale has no floor, so a zero MAD gives a zero
            // standard error, t = 0 and p = 1. A singular matrix throws, which yields NaN.
            SimpleMatrix Cov = XtWX.invert().scale(Math.pow(residMad / 0.6745, 2));
            slopeStdErr = Math.sqrt(Cov.get(1, 1)); // Cov(1,1) is the variance of the slope coefficient
        } catch (Exception e) {
            slopeStdErr = Double.NaN;
        }

        // --- Calculate t-statistic and p-value (Student's t-test) ---
        double tStat = (slopeStdErr > 0) ? (slope / slopeStdErr) : 0.0;
        double pValue = 1.0;
        double df = n - 2; // Degrees of freedom (N - P)

        if (!Double.isNaN(tStat) && slopeStdErr > 0 && df > 0) {
            // Two-tailed P-value: 2 * P(T > |T_stat|)
            pValue = 2.0 * Probability.studentT(df, -Math.abs(tStat));
        }

        return new RLMResult(intercept, slope, tStat, slopeStdErr, pValue);
    }

    // --- Helper for OLS Initialization ---

    /**
     * Matrix-Free Ordinary Least Squares (OLS) solution used for initial Beta estimate.
     * (XᵀX)β = Xᵀy where weights w_i=1
     */
    private static SimpleMatrix solveOLS_MatrixFree(double[] x, double[] y) {
        double sumX = 0;
        double sumXX = 0;
        double sumY = 0;
        double sumXY = 0;
        double n = (double) x.length;

        for (int i = 0; i < x.length; i++) {
            double xi = x[i];
            double yi = y[i];
            sumX += xi;
            sumXX += xi * xi;
            sumY += yi;
            sumXY += xi * yi;
        }

        // Construct small XᵀX (2x2) and Xᵀy (2x1) matrices
        SimpleMatrix A = new SimpleMatrix(2, 2);
        A.set(0, 0, n);
        A.set(0, 1, sumX);
        A.set(1, 0, sumX);
        A.set(1, 1, sumXX);

        SimpleMatrix B = new SimpleMatrix(2, 1);
        B.set(0, 0, sumY);
        B.set(1, 0, sumXY);

        try {
            return A.solve(B);
        } catch (Exception e) {
            return A.pseudoInverse().mult(B);
        }
    }

    /**
     * Fits a Standard (OLS) linear regression using manual matrix-free calculation.
     */
    public static RLMResult fitCompareGroupsStandard(float[] groupAExpression, float[] groupBExpression) {
        int nA = groupAExpression.length;
        int nB = groupBExpression.length;
        int n = nA + nB;

        if (n <= 2) {
            throw new IllegalArgumentException("Total N must be > 2");
        }

        // Manually calculate sums required for OLS solution (no weights)
        double sumX = 0;
        double sumY = 0;
        double sumXX = 0;
        double sumXY = 0;

        // Group B (X=0)
        for (double y : groupBExpression) {
            sumY += y;
        }

        // Group A (X=1)
        for (double y : groupAExpression) {
            // With x in {0,1}, sumX = sumXX = nA and sumXY is group A's total.
            sumX += 1.0;
            sumY += y;
            sumXX += 1.0;
            sumXY += y;
        }

        // Simple Linear Regression (y = B0 + B1*x) estimates
        double meanX = sumX / n;
        double meanY = sumY / n;

        // S_xx reduces to nA*nB/n, e.g. nA=2, nB=3 gives 1.2. It is zero only when a group is
        // empty.
        double S_xx = sumXX - sumX * sumX / n;
        double S_xy = sumXY - sumX * sumY / n;

        if (Math.abs(S_xx) < 1e-10) {
            // Avoid division by zero if group A is empty/all X=0
            return new RLMResult(0.0, 0.0, 0.0, 0.0, 1.0);
        }

        // Slope (diff)
        double slope = S_xy / S_xx;
        // Intercept (B_B)
        double intercept = meanY - slope * meanX;

        // --- Standard Error Calculation (OLS Matrix-Free) ---
        double rss = 0.0;

        // Residual for Group B (X=0)
        double predB = intercept;
        for (double y : groupBExpression) {
            double resid = y - predB;
            rss += resid * resid;
        }

        // Residual for Group A (X=1)
        double predA = intercept + slope;
        for (double y : groupAExpression) {
            double resid = y - predA;
            rss += resid * resid;
        }

        // Degrees of Freedom (N - P) = N - 2 for simple regression
        double df = n - 2;
        // The n > 2 check guarantees df ≥ 1.
        double mse = rss / df;
        // SE(slope) = sqrt( MSE / S_xx )
        double slopeStdErr = Math.sqrt(mse / S_xx);

        // T-statistic
        double tStat = (slopeStdErr > 0) ? (slope / slopeStdErr) : 0.0;

        // P-value (Student's t-test two-tailed)
        double pValue = 1.0;
        if (!Double.isNaN(tStat) && slopeStdErr > 0) {
            pValue = 2.0 * Probability.studentT(df, -Math.abs(tStat));
        }

        return new RLMResult(intercept, slope, tStat, slopeStdErr, pValue);
    }

}
