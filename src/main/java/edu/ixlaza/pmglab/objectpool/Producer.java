package edu.ixlaza.pmglab.objectpool;

/**
 * Makes a new object for a pool (or for anyone who needs a fresh instance on each call).
 *
 * @param <T> the type of the objects
 */
@FunctionalInterface
public interface Producer<T> {
    /**
     * @return a new object
     */
    T offer();
}
