package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for float values. The value is represented as a double.
 */
public interface IFloatFilter {
    /**
     * Tests whether a float value passes this filter.
     *
     * @param element float value widened to double
     * @return {@code true} if the value is accepted
     */
    boolean filter(double element);
}
