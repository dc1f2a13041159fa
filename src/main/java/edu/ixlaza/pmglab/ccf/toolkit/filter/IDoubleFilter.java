package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for double values.
 */
public interface IDoubleFilter {
    /**
     * Tests whether a double value passes this filter.
     *
     * @param element double value to test
     * @return {@code true} if the value is accepted
     */
    boolean filter(double element);
}
