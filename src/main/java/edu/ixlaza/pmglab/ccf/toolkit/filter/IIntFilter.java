package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for int values.
 */
public interface IIntFilter {
    /**
     * Tests whether an int value passes this filter.
     *
     * @param element int value to test
     * @return {@code true} if the value is accepted
     */
    boolean filter(int element);
}
