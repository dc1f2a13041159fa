package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Least squares line {@code y = intercept + slope x} through paired observations.
 */
public class SimpleLinearRegression {
    private final double[] x;
    private final double[] y;
    /**
     * NaN until compute() runs, so the getters return NaN before any fit.
     */
    private double slope = Double.NaN;
    private double intercept = Double.NaN;

    public SimpleLinearRegression(double[] x, double[] y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Fits the line; with fewer than two distinct x the slope and intercept are NaN.
     */
    public void compute() {
        SimpleRegression regression = new SimpleRegression();
        // Pairs are taken by index up to x.length, so y needs at least that many elements; any
        // extra y values are left out.
        for (int i = 0; i < this.x.length; i++) {
            regression.addData(this.x[i], this.y[i]);
        }
        this.slope = regression.getSlope();
        this.intercept = regression.getIntercept();
    }

    public double getSlope() {
        return this.slope;
    }

    public double getIntercept() {
        return this.intercept;
    }
}
