package edu.ixlaza.pmglab.stat;

/**
 * Ordinary least squares regression with t and p statistics of the coefficients; the fit is the one of
 * {@link LinearRegressionGty}.
 */
public class LinearRegression extends LinearRegressionGty {
    /**
     * @param x            the independent variables, one row per sample
     * @param y            the dependent variable
     * @param addIntercept whether a column of ones is put before the columns of x
     */
    public LinearRegression(double[][] x, double[] y, boolean addIntercept) {
        // Passing through to reset means a column of ones is added unless x[0][0] is already 1.
        super(x, y, addIntercept);
    }
}
