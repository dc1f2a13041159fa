package edu.ixlaza.pmglab.utils;

/**
 * Small helpers for values: clamping, comparing and counting.
 */
public final class ValueUtils {
    private ValueUtils() {
    }

    /**
     * Clamps a value into [min, max].
     */
    public static int valueOf(int value, int min, int max) {
        // When min > max, values under min give min and all others give max.
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Clamps a value into [min, max].
     */
    public static long valueOf(long value, long min, long max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Gets the larger of two values; {@code a} when they compare equal.
     */
    public static <V extends Comparable<V>> V max(V a, V b) {
        // With equal values, max and min both return a, not b.
        return a.compareTo(b) >= 0 ? a : b;
    }

    /**
     * Gets the smaller of two values; {@code a} when they compare equal.
     */
    public static <V extends Comparable<V>> V min(V a, V b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * Counts the occurrences of a char in a string.
     */
    public static int count(String value, char c) {
        int count = 0;
        // Counts UTF-16 chars, so a character outside the BMP cannot be counted as a single char.
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}
