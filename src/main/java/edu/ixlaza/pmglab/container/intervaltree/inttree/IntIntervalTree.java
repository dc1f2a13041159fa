package edu.ixlaza.pmglab.container.intervaltree.inttree;

import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.List;

/**
 * Immutable query interface over closed int intervals, the int counterpart of
 * {@code LongIntervalTree}. Build instances with Builder.
 *
 * @param <T> the type of the payloads
 */
public interface IntIntervalTree<T> {
    /**
     * Returns true if some interval contains the position.
     */
    boolean contains(int pos);

    /**
     * Returns true if some interval contains the whole of [start, end]; a reversed range is never
     * contained.
     */
    boolean contains(int start, int end);

    /**
     * Returns the payloads of the intervals sharing at least one point with [start, end], sorted by
     * interval order; a reversed range overlaps nothing.
     */
    List<T> getOverlaps(int start, int end);

    /**
     * Collects intervals, then builds an immutable tree. Duplicate intervals are kept as separate
     * entries.
     */
    class Builder<T> {
        /**
         * Kept in insertion order; build hands it to the tree, which builds from a clone.
         */
        final List<IntIntervalObject<T>> objects = new List<>();

        public Builder<T> add(int start, int end, T data) {
            // Endpoints go to IntInterval as given. Each call adds one entry, and the payload may
            // be null.
            this.objects.add(new IntIntervalObject<>(new IntInterval(start, end), data));
            return this;
        }

        /**
         * A null interval makes this throw NullPointerException straight away, before building.
         */
        public Builder<T> add(IntInterval interval, T data) {
            if (interval == null) {
                throw new NullPointerException("null interval");
            }
            // Returns this for chaining, as the other add does.
            this.objects.add(new IntIntervalObject<>(interval, data));
            return this;
        }

        /**
         * The tree copies the list, so later adds do not change trees that are already built.
         */
        public IntIntervalTree<T> build() {
            // A builder can keep adding after build and build again; each call makes a separate
            // tree.
            return new ImplIntIntervalTree<>(this.objects);
        }
    }
}
