package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for long values.
 */
public interface ILongFilter {
    /**
     * Tests whether a long value passes this filter.
     *
     * @param element long value to test
     * @return {@code true} if the value is accepted
     */
    boolean filter(long element);
}
