/*
 * Holds a public double buffer and builds each element-wise result through the two private op
 * helpers, which fill a fresh array and wrap it without a second copy. Reductions (sum, mean, var,
 * min, max, argmax) read the buffer directly. Because dataBuffer is public and the in-place forms
 * share it, a change made through one holder is seen by every other.
 */
package edu.ixlaza.pmglab.MR.MDArray;

import edu.ixlaza.pmglab.MR.MDArray.Op.DoubleOp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Dense 1D array of doubles. Arithmetic returns a new array and leaves this one unchanged; the
 * names ending in "i" (parseVectori, toArrayi) share the buffer instead of copying it. Variances
 * and standard deviations use n - 1, and a shorter operand is recycled, as in R (x.mul(y) with y
 * of length 1 scales x by y[0]).
 */
public class Array1D implements Serializable {
    public double[] dataBuffer;

    public Array1D(int length) {
        dataBuffer = new double[length];
    }

    public Array1D(double... doubleArray) {
        dataBuffer = doubleArray.clone();
    }

    /**
     * With inPlace true the caller's array becomes the buffer, so later writes on either side show
     * in both.
     */
    public Array1D(double[] doubleArray, boolean inPlace) {
        dataBuffer = inPlace ? doubleArray : doubleArray.clone();
    }

    public Array1D(List<Double> values) {
        dataBuffer = values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public static Array1D parseVectori(double... doubleArray) {
        return new Array1D(doubleArray, true);
    }

    public int length() {
        return dataBuffer.length;
    }

    public double get(int index) {
        return dataBuffer[index];
    }

    /**
     * Picks the values at the given indices, in their order, e.g. get(R.order(x)) sorts x.
     */
    public Array1D get(int[] indices) {
        // Indices may repeat or skip values; any index outside the buffer makes the array access
        // throw.
        double[] out = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            out[i] = dataBuffer[indices[i]];
        }
        return parseVectori(out);
    }

    public void set(int index, double value) {
        dataBuffer[index] = value;
    }

    public Array1D dup() {
        // Goes through the varargs constructor, which clones, so the duplicate is independent of
        // this array.
        return new Array1D(dataBuffer);
    }

    private Array1D op(DoubleOp f, double d) {
        double[] out = new double[dataBuffer.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = f.apply(dataBuffer[i], d);
        }
        return parseVectori(out);
    }

    private Array1D op(DoubleOp f, double[] other) {
        double[] out = new double[dataBuffer.length];
        for (int i = 0; i < out.length; i++) {
            // The index wraps over the other array, e.g. length 4 against length 2 pairs positions
            // 0, 1, 2, 3 with 0, 1, 0, 1. The result always has this array's length, and an empty
            // other array makes the modulo throw once this array is non-empty.
            out[i] = f.apply(dataBuffer[i], other[i % other.length]);
        }
        return parseVectori(out);
    }

    public Array1D abs() {
        // Unary operations pass a dummy 0 as the second operand, which the function ignores.
        return op(params -> Math.abs(params[0]), 0);
    }

    public Array1D log() {
        return op(params -> Math.log(params[0]), 0);
    }

    public Array1D pow(double exponent) {
        return op(params -> Math.pow(params[0], params[1]), exponent);
    }

    public Array1D sort() {
        double[] out = dataBuffer.clone();
        Arrays.sort(out);
        return parseVectori(out);
    }

    public Array1D add(double d) {
        return op(params -> params[0] + params[1], d);
    }

    public Array1D add(Array1D other) {
        return op(params -> params[0] + params[1], other.dataBuffer);
    }

    public Array1D sub(Array1D other) {
        return op(params -> params[0] - params[1], other.dataBuffer);
    }

    public Array1D mul(double d) {
        return op(params -> params[0] * params[1], d);
    }

    public Array1D mul(double[] other) {
        return op(params -> params[0] * params[1], other);
    }

    public Array1D mul(Array1D other) {
        return mul(other.dataBuffer);
    }

    public Array1D div(double d) {
        return op(params -> params[0] / params[1], d);
    }

    public Array1D div(double[] other) {
        return op(params -> params[0] / params[1], other);
    }

    public double sum() {
        double sum = 0;
        for (double d : dataBuffer) {
            sum += d;
        }
        return sum;
    }

    public double mean() {
        // An empty array gives 0 / 0, so NaN.
        return sum() / dataBuffer.length;
    }

    public double var() {
        double mean = mean();
        double sum = 0;
        for (double d : dataBuffer) {
            sum += (d - mean) * (d - mean);
        }
        // Divides by n - 1: {1, 2, 3} has mean 2 and squared deviations summing to 2, so the
        // variance is 1. A single value gives 0 / 0, which is NaN.
        return sum / (dataBuffer.length - 1);
    }

    public double std() {
        return Math.sqrt(var());
    }

    public double min() {
        return Arrays.stream(dataBuffer).min().orElse(Double.NaN);
    }

    public double max() {
        return Arrays.stream(dataBuffer).max().orElse(Double.NaN);
    }

    /**
     * The first index of the largest value.
     */
    public int argmax() {
        // An empty buffer still returns 0; on ties the earlier index wins, because only a strictly
        // larger value moves it.
        int argmax = 0;
        for (int i = 1; i < dataBuffer.length; i++) {
            if (dataBuffer[i] > dataBuffer[argmax]) {
                argmax = i;
            }
        }
        return argmax;
    }

    public double[] toArray() {
        return dataBuffer.clone();
    }

    /**
     * Returns the buffer itself, unlike toArray, so writes to it change this array.
     */
    public double[] toArrayi() {
        return dataBuffer;
    }

    @Override
    public String toString() {
        return Arrays.toString(dataBuffer);
    }
}
