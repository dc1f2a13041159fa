package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Filter for a pair of object values.
 *
 * @param <I1> first object type
 * @param <I2> second object type
 */
public interface IObjectObjectFilter<I1, I2> {
    /**
     * Tests whether the pair of objects passes this filter.
     *
     * @param element1 first object to test
     * @param element2 second object to test
     * @return {@code true} if the pair is accepted
     */
    boolean filter(I1 element1, I2 element2);
}
