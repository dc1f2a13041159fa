/*
 * Pairs a payload with a LongInterval and answers point, containment and overlap tests by
 * delegating to that interval; the tree nodes call these tests during queries. Ordering compares
 * the intervals only, so the payload never affects the sorted order of query results.
 */
package edu.ixlaza.pmglab.container.intervaltree.longtree;

import edu.ixlaza.pmglab.container.interval.LongInterval;

public class LongIntervalObject<T> implements Comparable<LongIntervalObject<T>> {
    final T data;
    final LongInterval interval;

    public LongIntervalObject(LongInterval interval, T data) {
        // Rejecting a null interval here keeps later start, end and query calls from failing far
        // from where the object was made. The data itself may be null.
        if (interval == null) {
            throw new NullPointerException("null interval");
        }

        this.interval = interval;
        this.data = data;
    }

    public LongIntervalObject(long start, long end, T data) {
        this.interval = new LongInterval(start, end);
        this.data = data;
    }

    public T data() {
        return data;
    }

    public long start() {
        return interval.start();
    }

    public long end() {
        return interval.end();
    }

    public boolean contains(long pos) {
        return interval.contains(pos, true);
    }

    public boolean contains(long start, long end) {
        return interval.contains(start, end);
    }

    public boolean overlaps(long start, long end) {
        return interval.overlaps(start, end);
    }

    @Override
    public String toString() {
        return "[" + interval.start() + ", " + interval.end() + "]" + ": " + data;
    }

    /**
     * Objects with equal intervals compare as zero whatever their data, so their relative order
     * after a sort depends on the sort itself.
     */
    @Override
    public int compareTo(LongIntervalObject<T> o) {
        return interval.compareTo(o.interval);
    }
}
