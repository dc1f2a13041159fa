package edu.ixlaza.pmglab.container.intervaltree.generics;

import edu.ixlaza.pmglab.container.list.List;

/**
 * Immutable query interface over closed intervals of any Comparable type, the generic counterpart
 * of {@code LongIntervalTree}. Build instances with Builder.
 *
 * @param <K> the type of the interval endpoints
 * @param <T> the type of the payloads
 */
public interface IntervalTree<K extends Comparable<K>, T> {
    /**
     * Returns true if some interval contains the position.
     */
    boolean contains(K pos);

    /**
     * Returns true if some interval contains the whole of [start, end].
     */
    boolean contains(K start, K end);

    /**
     * Returns true if some interval shares at least one point with [start, end].
     */
    boolean overlaps(K start, K end);

    /**
     * Returns the payloads of the intervals containing the position, sorted by interval order.
     */
    List<T> getContains(K pos);

    /**
     * Returns the payloads of the intervals containing the whole of [start, end], sorted by
     * interval order.
     */
    List<T> getContains(K start, K end);

    /**
     * Returns the payloads of the intervals overlapping [start, end], sorted by interval order.
     */
    List<T> getOverlaps(K start, K end);

    /**
     * Collects intervals, then builds an immutable tree. Duplicate intervals are kept as separate
     * entries.
     */
    class Builder<K extends Comparable<K>, T> {
        /**
         * Kept in insertion order; build hands this list to the tree, which builds from a clone.
         */
        final List<IntervalObject<K, T>> objects = new List<>();

        /**
         * Returns this for chaining. Each call adds one entry, even if an equal interval was added
         * before, and the payload may be null.
         */
        public Builder<K, T> add(K start, K end, T data) {
            this.objects.add(new IntervalObject<>(start, end, data));
            return this;
        }

        /**
         * The tree copies the list, so later adds do not change trees that are already built.
         */
        public IntervalTree<K, T> build() {
            // A builder can keep adding after build and build again; each call makes a separate
            // tree.
            return new ImplIntervalTree<>(this.objects);
        }
    }
}
