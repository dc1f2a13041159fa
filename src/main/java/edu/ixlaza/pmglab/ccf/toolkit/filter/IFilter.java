package edu.ixlaza.pmglab.ccf.toolkit.filter;

/**
 * Generic filter interface for accepting or rejecting input objects.
 *
 * @param <I> target object type
 */
public interface IFilter<I> {
    /**
     * Tests whether an object passes this filter.
     *
     * @param element object to test
     * @return {@code true} if the object is accepted
     */
    boolean filter(I element);
}
