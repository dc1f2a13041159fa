package edu.ixlaza.pmglab.stat;

import org.apache.commons.math3.special.Beta;

import java.util.Map;
import java.util.TreeMap;

/**
 * One-way analysis of variance of a quantitative trait between the groups formed by the values of a
 * factor (e.g. the genotypes 0, 1, 2). Samples with a NaN factor or trait are left out, and so are groups
 * with fewer samples than the minimum cell size. With fewer than two groups left every result is NaN.
 */
public class ANOVA {
    private final int minCell;
    private double[] factor;
    private double[] trait;

    private double pVal = Double.NaN;
    private double fStatistic = Double.NaN;
    private double dfb = Double.NaN;
    private double dfw = Double.NaN;

    /**
     * @param minCell the least number of samples a group needs to be tested
     */
    public ANOVA(int minCell) {
        this.minCell = minCell;
    }

    /**
     * @param factor the group of each sample
     * @param trait  the trait value of each sample
     */
    public void setConfig(double[] factor, double[] trait) {
        this.factor = factor;
        this.trait = trait;
    }

    public void calculate() {
        // per group: {count, sum, sum of squares}
        Map<Double, double[]> groups = new TreeMap<>();
        for (int i = 0; i < this.factor.length; i++) {
            if (Double.isNaN(this.factor[i]) || Double.isNaN(this.trait[i])) {
                continue;
            }
            // TreeMap compares Double keys with compareTo, so 0.0 and -0.0 form separate groups.
            double[] g = groups.computeIfAbsent(this.factor[i], key -> new double[3]);
            g[0]++;
            g[1] += this.trait[i];
            g[2] += this.trait[i] * this.trait[i];
        }
        // Small groups are dropped before the totals are taken, so the grand mean and the degrees
        // of freedom use only the kept groups.
        groups.values().removeIf(g -> g[0] < this.minCell);

        double n = 0, sum = 0;
        for (double[] g : groups.values()) {
            n += g[0];
            sum += g[1];
        }
        // The results are reset first so an early return never leaves values from an earlier call.
        this.pVal = this.fStatistic = this.dfb = this.dfw = Double.NaN;
        // The second test needs dfw of at least 1. Two groups of one sample each fail it.
        if (groups.size() < 2 || n - groups.size() < 1) {
            return;
        }

        double grandMean = sum / n;
        double ssb = 0, ssw = 0;
        for (double[] g : groups.values()) {
            double mean = g[1] / g[0];
            ssb += g[0] * (mean - grandMean) * (mean - grandMean);
            // This shortcut can come out slightly negative through rounding, which is why it is
            // clamped at zero below.
            ssw += g[2] - g[0] * mean * mean;
        }

        // For example, groups {1,3} and {5,7} give means 2 and 6, ssb 16, ssw 4, dfb 1, dfw 2 and
        // F 8.
        this.dfb = groups.size() - 1;
        this.dfw = n - groups.size();
        // Zero ssw makes F infinite. If ssb is also zero, F is NaN and pVal stays NaN.
        this.fStatistic = (ssb / this.dfb) / (Math.max(ssw, 0) / this.dfw);
        if (!Double.isNaN(this.fStatistic)) {
            // P(F > f) = I_x(dfw / 2, dfb / 2) with x = dfw / (dfw + dfb f)
            this.pVal = Beta.regularizedBeta(this.dfw / (this.dfw + this.dfb * this.fStatistic), this.dfw / 2, this.dfb / 2);
        }
    }

    public double getPVal() {
        return this.pVal;
    }

    public double getFStatistic() {
        return this.fStatistic;
    }

    public double getDfb() {
        return this.dfb;
    }

    public double getDfw() {
        return this.dfw;
    }
}
