package edu.ixlaza.pmglab.MR.tools;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Utils {
    /**
     * Joins the values with the separator, e.g. {0.1, 0.5} and "_" give "0.1_0.5".
     */
    public static String strConcat(double[] values, String separator) {
        // An empty array gives an empty string; values below 0.001 come out in Java's notation,
        // e.g. 1.0E-4.
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(separator));
    }
}
