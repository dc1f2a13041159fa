package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for short values.
 */
public interface IShortFilter {
    /**
     * Tests whether a short value passes this filter.
     *
     * @param element short value to test
     * @return {@code true} if the value is accepted
     */
    boolean filter(short element);
}
