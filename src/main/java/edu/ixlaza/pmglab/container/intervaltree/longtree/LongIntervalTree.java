package edu.ixlaza.pmglab.container.intervaltree.longtree;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.intervaltree.generics.IntervalTree;
import edu.ixlaza.pmglab.container.list.List;

/**
 * Immutable query interface over long intervals. Build instances with Builder. Iteration returns
 * stored objects in insertion order.
 */
public interface LongIntervalTree<T> extends Iterable<LongIntervalObject<T>> {
    /**
     * Checks whether an position is in this <code>IntervalTree</code>. Returned {@code true} if <code>this</code>
     * contains the specified element.
     *
     * @param pos element whose presence in this tree is to be tested
     */
    boolean contains(long pos);

    /**
     * Checks whether an interval is in this <code>IntervalTree</code>. Returned {@code true} if <code>this</code>
     * contains the specified element.
     *
     * @param start start position
     * @param end   end position
     */
    boolean contains(long start, long end);

    /**
     * Checks whether an interval is in this <code>IntervalTree</code>. Returned {@code true} if <code>this</code>
     * contains the specified element.
     *
     * @param intervalObject interval
     * @see #contains(long, long)
     */
    default boolean contains(LongInterval intervalObject) {
        // A null interval is treated as absent, never as an error.
        if (intervalObject == null) {
            return false;
        }
        return this.contains(intervalObject.start(), intervalObject.end());
    }

    /**
     * Checks whether an interval overlaps to this <code>IntervalTree</code>. Returned {@code true} if an interval
     * of <code>this</code> overlaps the specified interval.
     *
     * @param start start position
     * @param end   end position
     */
    boolean overlaps(long start, long end);

    /**
     * Checks whether an interval overlaps to this <code>IntervalTree</code>. Returned {@code true} if an interval
     * of <code>this</code> overlaps the specified interval.
     *
     * @param intervalObject interval
     * @see #overlaps(long, long)
     */
    default boolean overlaps(LongInterval intervalObject) {
        if (intervalObject == null) {
            return false;
        }
        return this.overlaps(intervalObject.start(), intervalObject.end());
    }

    /**
     * Returns the payload of one interval containing pos, or null. A null payload cannot be told
     * apart from a miss.
     */
    T getSingletonContains(long pos);

    /**
     * Results are sorted by interval order. The empty implementation returns null, not an empty
     * list.
     */
    List<T> getContains(long pos);

    /**
     * Returns all presence intervals that are inclusion to interval.
     */
    List<T> getContains(long start, long end);

    /**
     * Returns all presence intervals that are inclusion to interval.
     */
    default List<T> getContains(LongInterval intervalObject) {
        // A null interval gives the shared empty list, not null.
        if (intervalObject == null) {
            return List.EMPTY();
        }
        return this.getContains(intervalObject.start(), intervalObject.end());
    }

    /**
     * Returns all presence intervals that at least intersect this interval.
     */
    List<T> getOverlaps(long start, long end);

    /**
     * Returns all presence intervals that at least intersect this interval.
     */
    default List<T> getOverlaps(LongInterval intervalObject) {
        if (intervalObject == null) {
            return List.EMPTY();
        }
        return this.getOverlaps(intervalObject.start(), intervalObject.end());
    }

    /**
     * Returns all presence intervals that contain the single position.
     */
    List<LongIntervalObject<T>> getIntervalContains(long pos);

    /**
     * Returns all presence intervals that are inclusion to interval.
     */
    List<LongIntervalObject<T>> getIntervalContains(long start, long end);

    /**
     * Returns all presence intervals that are inclusion to interval.
     */
    default List<LongIntervalObject<T>> getIntervalContains(LongInterval intervalObject) {
        if (intervalObject == null) {
            return List.EMPTY();
        }
        return this.getIntervalContains(intervalObject.start(), intervalObject.end());
    }

    /**
     * Returns all presence intervals that at least intersect this interval.
     */
    List<LongIntervalObject<T>> getIntervalOverlaps(long start, long end);

    /**
     * Returns all presence intervals that at least intersect this interval.
     */
    default List<LongIntervalObject<T>> getIntervalOverlaps(LongInterval intervalObject) {
        if (intervalObject == null) {
            return List.EMPTY();
        }
        return this.getIntervalOverlaps(intervalObject.start(), intervalObject.end());
    }


    /**
     * Returns the interval spanning from the lowest start to the highest end of the intervals in this tree.
     *
     * @return the endpoints of this tree
     */
    LongInterval getEndpoint();

    /**
     * Returns the number of intervals in this <code>IntervalTree</code>.
     *
     * @return the number of intervals in this <code>IntervalTree</code>.
     */
    int size();

    /**
     * Copies every interval into the generic Long-keyed tree through its builder. Payloads are
     * shared, not copied.
     */
    default IntervalTree<Long, T> toGenericIntervalTree() {
        IntervalTree.Builder<Long, T> builder = new IntervalTree.Builder<>();
        for (LongIntervalObject<T> intervalObject : this) {
            builder.add(intervalObject.start(), intervalObject.end(), intervalObject.data());
        }

        return builder.build();
    }

    /**
     * Collects intervals, then builds an immutable tree. Duplicate intervals are kept as separate
     * entries.
     */
    class Builder<T> {
        final List<LongIntervalObject<T>> objects = new List<>();

        public Builder<T> add(LongIntervalObject<T> object) {
            this.objects.add(object);
            return this;
        }

        public Builder<T> add(long start, long end, T data) {
            this.objects.add(new LongIntervalObject<>(start, end, data));
            return this;
        }

        /**
         * A null interval makes this throw NullPointerException straight away, before building.
         */
        public Builder<T> add(LongInterval object, T data) {
            this.objects.add(new LongIntervalObject<>(object, data));
            return this;
        }

        /**
         * No objects gives the shared empty tree. Otherwise the tree copies the list, so later
         * adds do not change trees that are already built.
         */
        public LongIntervalTree<T> build() {
            if (this.objects.size() == 0) {
                return EmptyLongIntervalTree.INSTANCE;
            }

            return new ImplLongIntervalTree<>(objects);
        }
    }
}
