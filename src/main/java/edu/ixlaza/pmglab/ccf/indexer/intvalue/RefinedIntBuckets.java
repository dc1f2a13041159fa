package edu.ixlaza.pmglab.ccf.indexer.intvalue;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.intervaltree.longtree.LongIntervalTree;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;
import java.util.Objects;

/**
 * The int counterpart of {@link edu.ixlaza.pmglab.ccf.indexer.generics.RefinedBuckets}: final
 * buckets sorted by value, with a summary over all of them and an interval tree over their value
 * ranges.
 */
public class RefinedIntBuckets implements Iterable<IntBucket> {
    final List<IntBucket> buckets;
    /**
     * Running summary across all buckets.
     */
    final IntBucket bucket = new IntBucket(false);
    final LongIntervalTree<IntBucket> tree;

    /**
     * Empty and null buckets are dropped; the rest are made unmodifiable, then sorted.
     */
    public RefinedIntBuckets(List<IntBucket> buckets) {
        this.buckets = buckets.apply(bucket -> {
            if (bucket == null || bucket.getCount() == 0) {
                return null;
            }

            return bucket.asUnmodifiable();
        }, Objects::nonNull);

        // Sorting before the loop makes getBucket(i), iteration and toString follow compareTo
        // order, minimum value first.
        this.buckets.sort(IntBucket::compareTo);

        LongIntervalTree.Builder<IntBucket> builder = new LongIntervalTree.Builder<>();
        for (IntBucket bucket : this.buckets) {
            // The summary keeps no pointers, so merging restored buckets that are not compact
            // never throws here. The list buckets themselves are left unchanged.
            this.bucket.update(bucket);
            builder.add(bucket.getMinValue(), bucket.getMaxValue(), bucket);
        }

        this.tree = builder.build();
    }

    public IntBucket getBucket(int index) {
        return buckets.get(index);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    public long getCount() {
        return bucket.getCount();
    }

    public int getMinValue() {
        return bucket.getMinValue();
    }

    public int getMaxValue() {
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
        // With no buckets the summary keeps its sentinels, giving [Long.MAX_VALUE, Long.MIN_VALUE
        // + 1).
        return new LongInterval(getMinPointer(), getMaxPointer() + 1);
    }

    /**
     * @return whether the value range of some bucket holds the value
     */
    public boolean contains(int value) {
        return tree.contains(value);
    }

    /**
     * @return whether the value range of some bucket overlaps [minValue, maxValue]
     */
    public boolean overlaps(int minValue, int maxValue) {
        return tree.overlaps(minValue, maxValue);
    }

    /**
     * @return the buckets whose value range holds the value
     */
    public List<IntBucket> getContains(int value) {
        return tree.getContains(value);
    }

    /**
     * @return the buckets whose value range overlaps [minValue, maxValue]
     */
    public List<IntBucket> getOverlaps(int minValue, int maxValue) {
        return tree.getOverlaps(minValue, maxValue);
    }

    public boolean isOrdered() {
        // False when there are no buckets, since the summary count is 0.
        return bucket.isOrdered();
    }

    public boolean isCompact() {
        // True only when all buckets together cover a gap-free index range with no index counted
        // twice.
        return bucket.isCompact();
    }

    @Override
    public Iterator<IntBucket> iterator() {
        return buckets.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Buckets are numbered from 1.
        int bucketIndex = 1;
        for (IntBucket bucket : buckets) {
            builder.append("\nBucket " + bucketIndex + (bucket.isCompact() ? " (compact): " : ": ") + bucket);
            bucketIndex++;
        }

        return builder.toString();
    }
}
