package edu.ixlaza.pmglab.utils;

/**
 * Sets up an object that a method hands over, e.g. the options of a writer.
 *
 * @param <T> the type of the object to set up
 */
@FunctionalInterface
public interface Configurator<T> {
    /**
     * Implementations change target in place; nothing is returned.
     */
    void configure(T target);
}
