package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for byte values.
 */
public interface IByteFilter {
    /**
     * Tests whether a byte value passes this filter.
     *
     * @param element byte value to test
     * @return {@code true} if the value is accepted
     */
    boolean filter(byte element);
}
