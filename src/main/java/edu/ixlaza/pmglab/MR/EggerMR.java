/*
 * Computes an MR-Egger estimate: a weighted linear regression of the outcome effects on the
 * exposure effects with a free intercept, each variant weighted by its inverse squared outcome SE.
 * exec reads betaX, betaY and betaYSe from the inherited key-value store. It fits the model with
 * Commons Math OLS on rows scaled by the square root of each weight. It then stores slope results
 * under beta, se, p, ciLow and ciHigh, and intercept results under the matching Intercept keys,
 * which the getters read back.
 */
package edu.ixlaza.pmglab.MR;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class EggerMR extends BaseMR {
    public EggerMR() {
        super(0L);
    }

    public EggerMR(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe) {
        super(betaX, betaY, betaXSe, betaYSe, 0L);
    }

    public double getBetaIntercept() {
        Object value = this.get("betaIntercept");
        return value == null ? Double.NaN : (Double) value;
    }

    public double getSeIntercept() {
        Object value = this.get("seIntercept");
        return value == null ? Double.NaN : (Double) value;
    }

    public double getPIntercept() {
        Object value = this.get("pIntercept");
        return value == null ? Double.NaN : (Double) value;
    }

    /**
     * Unlike the three getters above there is no NaN fallback; the stored value is unboxed
     * directly, so this needs exec to have set the key first.
     */
    public double getCiLowIntercept() {
        return (Double) this.get("ciLowIntercept");
    }

    public double getCiHighIntercept() {
        return (Double) this.get("ciHighIntercept");
    }

    @Override
    public int exec() {
        double[] betaX = (double[]) this.get("betaX");
        double[] betaY = (double[]) this.get("betaY");
        double[] betaYSe = (double[]) this.get("betaYSe");
        int n = betaX.length;

        // Two fitted parameters need at least three variants to leave one residual degree of
        // freedom; otherwise every result key is set to NaN and -1 is returned before the input
        // arrays are touched.
        if (n < 3) {
            this.set("beta", Double.NaN);
            this.set("se", Double.NaN);
            this.set("p", Double.NaN);
            this.set("ciLow", Double.NaN);
            this.set("ciHigh", Double.NaN);
            this.set("betaIntercept", Double.NaN);
            this.set("seIntercept", Double.NaN);
            this.set("pIntercept", Double.NaN);
            this.set("ciLowIntercept", Double.NaN);
            this.set("ciHighIntercept", Double.NaN);
            return -1;
        }

        // Flip negative betaX (and the matching betaY)
        for (int i = 0; i < n; i++) {
            if (betaX[i] < 0) {
                betaY[i] *= -1;
                betaX[i] *= -1;
            }
        }

        // Calculate weights
        double[] weights = new double[n];
        for (int i = 0; i < n; i++) {
            // A zero outcome SE gives an infinite weight.
            weights[i] = 1.0 / (betaYSe[i] * betaYSe[i]);
        }

        // Define regression model
        double[] weightedBetaY = new double[n];
        double[][] weightedPredictors = new double[n][2];
        for (int i = 0; i < n; i++) {
            // Multiplying response and predictors by sqrt(w) turns weighted least squares into
            // ordinary least squares. The constant column of sqrt(w) carries the intercept, which
            // is why the library's own intercept is switched off.
            double sqrtWeight = Math.sqrt(weights[i]);
            weightedBetaY[i] = betaY[i] * sqrtWeight;
            weightedPredictors[i][0] = sqrtWeight;
            weightedPredictors[i][1] = betaX[i] * sqrtWeight;
        }

        // Run weighted regression
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        regression.setNoIntercept(true);
        regression.newSampleData(weightedBetaY, weightedPredictors);

        // Coefficient order follows the predictor columns: index 0 is the intercept and index 1
        // the slope on betaX.
        double[] coefficients = regression.estimateRegressionParameters();
        double[] rawSE = regression.estimateRegressionParametersStandardErrors();
        // Adjust for sample size and adjust standard errors accordingly
        int degreesOfFreedom = n - 2;
        double residualSumOfSquares = regression.calculateResidualSumOfSquares();
        double residualVariance = degreesOfFreedom > 0 ? residualSumOfSquares / degreesOfFreedom : 1.0;

        // The OLS standard errors already scale with the residual SD; dividing by min(1, SD) gives
        // the multiplicative random-effects SE, never below the fixed-effect SE. Example: RSS 2
        // with n=6 gives df 4, SD sqrt(0.5), so the SE grows by 1/sqrt(0.5)≈1.414.
        double correctionFactor = Math.min(1.0, Math.sqrt(residualVariance));
        double[] correctedSE = {
                rawSE[0] / correctionFactor,  // Intercept SE
                rawSE[1] / correctionFactor   // Slope SE
        };

        // Extract intercept and slope
        TDistribution tDist = new TDistribution(degreesOfFreedom);

        // Two-sided 95% critical value of Student's t with n - 2 degrees of freedom, shared by
        // both intervals; e.g. n = 6 gives about 2.776.
        double t_975 = tDist.inverseCumulativeProbability(0.975);

        double interceptBeta = coefficients[0];
        double interceptSE = correctedSE[0];
        double interceptTStat = interceptBeta / interceptSE;
        // Two-sided p-value: twice the upper tail of the same t distribution beyond the absolute t
        // statistic.
        double interceptP = 2 * (1 - tDist.cumulativeProbability(Math.abs(interceptTStat)));
        double interceptCiLow = interceptBeta - t_975 * interceptSE;
        double interceptCiHigh = interceptBeta + t_975 * interceptSE;

        double slopeBeta = coefficients[1];
        double slopeSE = correctedSE[1];
        double slopeTStat = slopeBeta / slopeSE;
        double slopeP = 2 * (1 - tDist.cumulativeProbability(Math.abs(slopeTStat)));
        double slopeCiLow = slopeBeta - t_975 * slopeSE;
        double slopeCiHigh = slopeBeta + t_975 * slopeSE;


        this.set("beta", slopeBeta);
        this.set("se", slopeSE);
        this.set("p", slopeP);
        this.set("ciLow", slopeCiLow);
        this.set("ciHigh", slopeCiHigh);
        this.set("betaIntercept", interceptBeta);
        this.set("seIntercept", interceptSE);
        this.set("pIntercept", interceptP);
        this.set("ciLowIntercept", interceptCiLow);
        this.set("ciHighIntercept", interceptCiHigh);
        return 0;
    }
}
