/*
 * Serves as a query view over a set of buckets. Empty buckets are dropped, the rest are made
 * unmodifiable and sorted, and each is entered into an interval tree under its minimum and maximum
 * value. A summary bucket merges every member and supplies the total count, value and pointer
 * ranges, and the ordered and compact flags. Value and range queries are delegated to the tree,
 * which returns the buckets stored at matching intervals.
 */
package edu.ixlaza.pmglab.ccf.indexer.generics;

import edu.ixlaza.pmglab.container.interval.Interval;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.intervaltree.generics.IntervalTree;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;
import java.util.Objects;

/**
 * @param <V> value type
 */
public class RefinedBuckets<V extends Comparable<V>> implements Iterable<Bucket<V>> {
    final List<Bucket<V>> buckets;
    /**
     * Summary bucket folded from all members; the getters below read their totals and ranges from
     * it.
     */
    final Bucket<V> bucket = new Bucket<>(false);
    final IntervalTree<V, Bucket<V>> tree;

    public RefinedBuckets(List<Bucket<V>> buckets) {
        // Null and empty buckets map to null and are filtered out by Objects::nonNull, so neither
        // the tree nor the summary sees them.
        this.buckets = buckets.apply(bucket -> {
                    if (bucket == null || bucket.getCount() == 0) {
                        return null;
                    }

                    return bucket.asUnmodifiable();
                }, Objects::nonNull);

        // Sorting by Bucket's natural order fixes the order seen by iteration, getBucket indexes
        // and toString numbering.
        this.buckets.sort(Bucket::compareTo);

        IntervalTree.Builder<V, Bucket<V>> builder = new IntervalTree.Builder<>();
        for (Bucket<V> bucket : this.buckets) {
            // The summary bucket must absorb every member so that getCount and the value and
            // pointer ranges cover the whole set.
            this.bucket.update(bucket);
            builder.add(bucket.getMinValue(), bucket.getMaxValue(), bucket);
        }

        this.tree = builder.build();
    }

    public Bucket<V> getBucket(int index) {
        return buckets.get(index);
    }

    public long getCount() {
        // Reads the summary count, whereas numOfRecords sums the member counts directly.
        return bucket.getCount();
    }

    public V getMinValue() {
        return bucket.getMinValue();
    }

    public V getMaxValue() {
        return bucket.getMaxValue();
    }

    public Interval<V> getValueRange() {
        return new Interval<>(this.getMinValue(), this.getMaxValue());
    }

    public long getMinPointer() {
        return bucket.getMinPointer();
    }

    public long getMaxPointer() {
        return bucket.getMaxPointer();
    }

    public long numOfRecords() {
        long count = 0;

        for (Bucket<V> bucket : this.buckets) {
            count += bucket.getCount();
        }

        return count;
    }

    /**
     * For example, pointers 10 through 19 give the interval [10, 20).
     */
    public LongInterval getRecordIndexRange() {
        // left: inclusive, right exclusive
        return new LongInterval(getMinPointer(), getMaxPointer() + 1);
    }

    public boolean contains(V value) {
        // value check
        return tree.contains(value);
    }

    public boolean contains(V minValue, V maxValue) {
        // range check
        return tree.contains(minValue, maxValue);
    }

    public boolean overlaps(V minValue, V maxValue) {
        // range check
        return tree.overlaps(minValue, maxValue);
    }

    /**
     * Returns the buckets the tree stores at intervals matching the value.
     */
    public List<Bucket<V>> getContains(V value) {
        return tree.getContains(value);
    }

    public List<Bucket<V>> getContains(V minValue, V maxValue) {
        return tree.getContains(minValue, maxValue);
    }

    public List<Bucket<V>> getOverlaps(V minValue, V maxValue) {
        return tree.getOverlaps(minValue, maxValue);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    public boolean isOrdered() {
        return bucket.isOrdered();
    }

    public boolean isCompact() {
        return bucket.isCompact();
    }

    @Override
    public Iterator<Bucket<V>> iterator() {
        return buckets.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Numbering starts at 1 and follows the sorted order; compact buckets are labelled as
        // such.
        int bucketIndex = 1;
        for (Bucket<V> bucket : buckets) {
            if (bucket.isCompact()) {
                builder.append("\nBucket " + bucketIndex + " (compact): " + bucket);
            } else {
                builder.append("\nBucket " + bucketIndex + ": " + bucket);
            }

            bucketIndex++;
        }

        return builder.toString();
    }
}
