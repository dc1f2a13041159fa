package edu.ixlaza.pmglab.stat;

/**
 * Logistic regression of a 0/1 outcome, column 0 of X being the intercept, fitted by Newton-Raphson as in
 * {@link LogisticRegressionGty}.
 */
public class LogisticRegression extends LogisticRegressionGty {
    /**
     * The no-argument constructor leaves X, Y and coef unset, so data must be supplied through
     * setX and setY, setVariables or reset before fitLM.
     */
    public LogisticRegression() {
    }

    /**
     * @param X            the independent variables, one row per sample
     * @param Y            the outcome, 0 or 1
     * @param addIntercept whether a column of ones is put before the columns of X
     */
    public LogisticRegression(double[][] X, double[] Y, boolean addIntercept) {
        super(X, Y, addIntercept);
    }

    /**
     * Fits the model.
     *
     * @return whether the fit converged
     * @throws IllegalArgumentException when the information matrix is singular
     */
    public boolean fitLM() throws Exception {
        // This delegates to fitLM5. It returns false when X or Y is missing or empty, or when the
        // fit has not converged within maxIterTime passes.
        return fitLM5();
    }
}
