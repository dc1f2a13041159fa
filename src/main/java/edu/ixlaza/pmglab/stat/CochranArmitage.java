package edu.ixlaza.pmglab.stat;

import cern.jet.stat.Probability;

/**
 * Cochran-Armitage test for a trend in the proportion of row 0 (cases) across the ordered columns of a
 * 2 x k table, with the score statistic and its normal approximation.
 */
public class CochranArmitage {
    private int[][] table;
    private double[] weights;
    private String alternative = "two-sided";
    /**
     * Stays NaN until calculate runs. It is set back to NaN whenever z cannot be computed.
     */
    private double pVal = Double.NaN;

    /**
     * @param table 2 rows (cases, controls) by k ordered columns
     */
    public void setX(int[][] table) {
        this.table = table;
    }

    /**
     * @param weights the scores of the columns; null gives 0, 1, ..., k - 1
     */
    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    /**
     * @param alternative "two-sided", "greater" (the case proportion rises with the score) or "less"
     */
    public void setAlternative(String alternative) {
        this.alternative = alternative;
    }

    public void calculate() {
        // k comes from row 0, so row 1 must be at least as long. Weights, when given, need k
        // entries.
        int k = this.table[0].length;
        double[] t = new double[k];
        for (int i = 0; i < k; i++) {
            t[i] = this.weights == null ? i : this.weights[i];
        }

        double r1 = 0, r2 = 0;
        double[] colSums = new double[k];
        for (int i = 0; i < k; i++) {
            r1 += this.table[0][i];
            r2 += this.table[1][i];
            colSums[i] = this.table[0][i] + this.table[1][i];
        }
        double n = r1 + r2;

        // T = sum t_i (N1i R2 - N2i R1); Var(T) = R1 R2 / N [sum t_i^2 C_i (N - C_i) - 2 sum_{i<j} t_i t_j C_i C_j]
        double statistic = 0;
        double variance = 0;
        for (int i = 0; i < k; i++) {
            statistic += t[i] * (this.table[0][i] * r2 - this.table[1][i] * r1);
            variance += t[i] * t[i] * colSums[i] * (n - colSums[i]);
            for (int j = i + 1; j < k; j++) {
                variance -= 2 * t[i] * t[j] * colSums[i] * colSums[j];
            }
        }
        // For k = 2 with scores 0 and 1 this reduces to R1 R2 C_0 C_1 / N, and T to N1,1 R2 - N2,1
        // R1.
        variance *= r1 * r2 / n;

        // When every count lies in one row or in one column, both T and the variance are 0, so z
        // is NaN.
        double z = statistic / Math.sqrt(variance);
        if (Double.isNaN(z)) {
            this.pVal = Double.NaN;
            return;
        }

        // The alternative is read only once z is defined. A null value then throws
        // NullPointerException and an unknown one IllegalArgumentException, but neither is raised
        // for a NaN z.
        switch (this.alternative) {
            case "two-sided":
                // Probability.normal is the standard normal CDF, so z = 2 gives 2 * normal(-2),
                // about 0.0455.
                this.pVal = 2 * Probability.normal(-Math.abs(z));
                break;
            case "greater":
                this.pVal = Probability.normal(-z);
                break;
            case "less":
                this.pVal = Probability.normal(z);
                break;
            default:
                throw new IllegalArgumentException("Unknown alternative: " + this.alternative);
        }
    }

    public double getPval() {
        return this.pVal;
    }
}
