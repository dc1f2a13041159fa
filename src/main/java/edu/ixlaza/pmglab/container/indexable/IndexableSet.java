package edu.ixlaza.pmglab.container.indexable;

import edu.ixlaza.pmglab.container.list.IntList;

import java.util.Set;

/**
 * A set whose elements keep their insertion order and are addressed by position: the i-th added
 * element has index i, so {@code valueOf(indexOf(x)) == x} for every element x.
 *
 * @param <E> the type of elements
 */
public interface IndexableSet<E> extends Set<E> {
    /**
     * Returns the shared empty set, which refuses every change.
     */
    static <E> IndexableSet<E> EMPTY() {
        return LinkedSet.EMPTY();
    }

    /**
     * @return the position of the element, or -1 if it is not in the set
     */
    int indexOf(E value);

    /**
     * @return the element at the position, or null if the position is out of range
     */
    E valueOf(int index);

    /**
     * Adds the elements in order, skipping those already present.
     *
     * @return true if any element was added
     */
    boolean addAll(E[] values);

    /**
     * Finds where each element of this set stands in another set.
     *
     * @param other the set to look in
     * @return a list of this set's size whose entry i is {@code other.indexOf(valueOf(i))}, -1
     * where other lacks the element
     */
    IntList findIndicesIn(IndexableSet<E> other);

    /**
     * @return true if at least one element of this set is in other
     */
    boolean hasOverlaps(Set<E> other);

    /**
     * @return a read-only view of this set
     */
    IndexableSet<E> asUnmodifiable();
}
