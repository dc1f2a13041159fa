package edu.ixlaza.pmglab.ccf.indexer.longvalue;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.intervaltree.longtree.LongIntervalTree;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;
import java.util.Objects;

/**
 * The long counterpart of {@link edu.ixlaza.pmglab.ccf.indexer.generics.RefinedBuckets}: final
 * buckets sorted by value, with a summary over all of them and an interval tree over their value
 * ranges.
 */
public class RefinedLongBuckets implements Iterable<LongBucket> {
    final List<LongBucket> buckets;
    /**
     * Running summary across all buckets.
     */
    final LongBucket bucket = new LongBucket(false);
    final LongIntervalTree<LongBucket> tree;

    /**
     * Empty and null buckets are dropped; the rest are made unmodifiable, then sorted.
     */
    public RefinedLongBuckets(List<LongBucket> buckets) {
        // Returning null together with the nonNull filter is what drops a bucket.
        this.buckets = buckets.apply(bucket -> {
            if (bucket == null || bucket.getCount() == 0) {
                return null;
            }

            // Made unmodifiable before sorting and summarising, so later updates through getBucket
            // throw.
            return bucket.asUnmodifiable();
        }, Objects::nonNull);

        // Value order comes first; the summary below is merged in this order.
        this.buckets.sort(LongBucket::compareTo);

        LongIntervalTree.Builder<LongBucket> builder = new LongIntervalTree.Builder<>();
        for (LongBucket bucket : this.buckets) {
            // Merging in value order keeps the summary ordered only when each pointer range
            // follows the previous one and values never step back.
            this.bucket.update(bucket);
            // Each value range goes in as the inclusive interval [min, max], so queries match on
            // either end.
            builder.add(bucket.getMinValue(), bucket.getMaxValue(), bucket);
        }

        this.tree = builder.build();
    }

    public LongBucket getBucket(int index) {
        return buckets.get(index);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    public long getCount() {
        return bucket.getCount();
    }

    public long getMinValue() {
        return bucket.getMinValue();
    }

    public long getMaxValue() {
        return bucket.getMaxValue();
    }

    public long getMinPointer() {
        return bucket.getMinPointer();
    }

    public long getMaxPointer() {
        return bucket.getMaxPointer();
    }

    /**
     * @return [minPointer, maxPointer + 1)
     */
    public LongInterval getRecordIndexRange() {
        return new LongInterval(getMinPointer(), getMaxPointer() + 1);
    }

    /**
     * @return whether the value range of some bucket holds the value
     */
    public boolean contains(long value) {
        return tree.contains(value);
    }

    /**
     * @return whether the value range of some bucket overlaps [minValue, maxValue]
     */
    public boolean overlaps(long minValue, long maxValue) {
        return tree.overlaps(minValue, maxValue);
    }

    /**
     * @return the buckets whose value range holds the value
     */
    public List<LongBucket> getContains(long value) {
        return tree.getContains(value);
    }

    /**
     * @return the buckets whose value range overlaps [minValue, maxValue]
     */
    public List<LongBucket> getOverlaps(long minValue, long maxValue) {
        return tree.getOverlaps(minValue, maxValue);
    }

    public boolean isOrdered() {
        return bucket.isOrdered();
    }

    public boolean isCompact() {
        // True only when all buckets together cover a gap-free run of record indexes.
        return bucket.isCompact();
    }

    @Override
    public Iterator<LongBucket> iterator() {
        return buckets.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        int bucketIndex = 1;
        for (LongBucket bucket : buckets) {
            // Buckets are numbered from 1.
            builder.append("\nBucket " + bucketIndex + (bucket.isCompact() ? " (compact): " : ": ") + bucket);
            bucketIndex++;
        }

        return builder.toString();
    }
}
