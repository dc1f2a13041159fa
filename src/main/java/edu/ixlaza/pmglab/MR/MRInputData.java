/*
 * Holds exposure (X) and outcome (Y) effect estimates with their standard errors as four parallel
 * 2-D arrays, where the first index picks a row and the second a variant. The 1-D constructor
 * makes each array row 0, so the getters without an index read that row. The list getters hand out
 * the stored arrays themselves, so callers share them. normalRandomSimulator adds seeded Gaussian
 * noise to X and Y in place, so clone first to keep the original values; clone checks the row
 * counts and deep-copies all four arrays.
 */
package edu.ixlaza.pmglab.MR;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well44497b;

/**
 * MR的数据输入层
 */
public class MRInputData implements Cloneable{
    private double[][] betaX, betaY;
    private double[][] betaXSe, betaYSe;

    /**
     * Each argument becomes row 0 of a new outer array, but the inner arrays are stored without
     * copying, so the caller and this object see each other's changes, including those from
     * normalRandomSimulator.
     */
    public MRInputData(double[] betaX, double[] betaY, double[] betaXSe, double[] betaYSe) {
        this.betaX = new double[][]{betaX};
        this.betaXSe = new double[][]{betaXSe};
        this.betaY = new double[][]{betaY};
        this.betaYSe = new double[][]{betaYSe};
    }

    /**
     * Arrays are stored as given, with no null or length checks; clone is where row counts are
     * compared.
     */
    public MRInputData(double[][] betaX, double[][] betaY, double[][] betaXSe, double[][] betaYSe) {
        this.betaX = betaX;
        this.betaXSe = betaXSe;
        this.betaY = betaY;
        this.betaYSe = betaYSe;
    }

    double[] getBetaX() {
        return betaX[0];
    }

    double[] getBetaX(int index) {
        return betaX[index];
    }

    double[] getBetaY() {
        return betaY[0];
    }

    double[] getBetaY(int index) {
        return betaY[index];
    }

    double[] getBetaXSe() {
        return betaXSe[0];
    }

    double[] getBetaXSe(int index) {
        return betaXSe[index];
    }

    double[] getBetaYSe() {
        return betaYSe[0];
    }

    double[] getBetaYSe(int index) {
        return betaYSe[index];
    }

    double[][] getBetaXList() {
        return betaX;
    }

    double[][] getBetaYList() {
        return betaY;
    }

    double[][] getBetaXSeList() {
        return betaXSe;
    }

    double[][] getBetaYSeList() {
        return betaYSe;
    }

    /**
     * 对X、Y按各自标准误加入正态扰动重新模拟
     *
     * <p><em>betaX[n] = betaX[n] + RandomN(0,1) * betaXSe[n]</em>
     * <em>betaY[n] = betaY[n] + RandomN(0,1) * betaYSe[n]</em>
     *
     * @param randomSeed 随机种子
     */
    void normalRandomSimulator(long randomSeed) {
        // The variant count comes from row 0 of betaX, so every row of all four arrays needs at
        // least n entries, or indexing throws ArrayIndexOutOfBoundsException.
        int n = betaX[0].length;
        int m = betaX.length;
        // A fixed seed gives a fixed sequence of draws. The draws alternate X then Y per row
        // inside each variant, so reordering the loops changes the result for the same seed.
        RandomGenerator random = new Well44497b(randomSeed);

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                betaX[j][i] += random.nextGaussian() * betaXSe[j][i];
                betaY[j][i] += random.nextGaussian() * betaYSe[j][i];
            }
        }
    }

    @Override
    public MRInputData clone() throws CloneNotSupportedException {
        // super.clone shares the arrays with this object; they are replaced by deep copies below.
        MRInputData clone = (MRInputData) super.clone();

        // A null array fails here with a NullPointerException carrying the given message, before
        // any length check runs.
        clone.betaX = Objects.requireNonNull(betaX, "betaX数组不可为null");
        clone.betaY = Objects.requireNonNull(betaY, "betaY数组不可为null");
        clone.betaXSe = Objects.requireNonNull(betaXSe, "betaXSe数组不可为null");
        clone.betaYSe = Objects.requireNonNull(betaYSe, "betaYSe数组不可为null");

        // Only the number of rows is compared; the lengths of individual rows are not checked.
        int expectedLength = betaX.length;
        if (betaY.length != expectedLength) {
            throw new IllegalArgumentException(
                    "betaY长度(" + betaY.length + ")与betaX(" + expectedLength + ")不一致");
        }
        if (betaXSe.length != expectedLength) {
            throw new IllegalArgumentException(
                    "betaXSe长度(" + betaXSe.length + ")与betaX(" + expectedLength + ")不一致");
        }
        if (betaYSe.length != expectedLength) {
            throw new IllegalArgumentException(
                    "betaYSe长度(" + betaYSe.length + ")与betaX(" + expectedLength + ")不一致");
        }

        // Deep copies mean that perturbing the clone with normalRandomSimulator leaves this
        // object's data unchanged.
        clone.betaX = deepCopy(betaX);
        clone.betaXSe = deepCopy(betaXSe);
        clone.betaY = deepCopy(betaY);
        clone.betaYSe = deepCopy(betaYSe);

        return clone;
    }


    /**
     * The outer array is copied first and then each non-null row, so a null row stays null in the
     * copy; for example {{1,2},null} gives a new outer array holding a new {1,2} and null.
     */
    public double[][] deepCopy(double[][] original) {
        double[][] deepCopy = Arrays.copyOf(original, original.length);
        for (int i = 0; i < deepCopy.length; i++) {
            if (original[i] != null) {
                deepCopy[i] = Arrays.copyOf(original[i], original[i].length);
            }
        }
        return deepCopy;
    }

}
