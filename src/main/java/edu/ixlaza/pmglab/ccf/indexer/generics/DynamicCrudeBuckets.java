/*
 * Groups a stream of value and pointer pairs into buckets in arrival order, closing the active
 * bucket whenever the flusher says so and starting a fresh one. Each update writes to the active
 * bucket, which is already in the list. Calling refined() wraps the collected list in a
 * RefinedBuckets, and iteration goes through that same path. Another instance's non-empty buckets
 * can be appended as the same objects.
 */
package edu.ixlaza.pmglab.ccf.indexer.generics;

import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

/**
 * @param <V> value type
 */
public class DynamicCrudeBuckets<V extends Comparable<V>> implements Iterable<Bucket<V>> {
    final List<Bucket<V>> buckets;
    final BucketFlusher<V> flusher;
    /**
     * The bucket that receives updates; it is added to the list when it gets its first entry.
     */
    private Bucket<V> activeBucket = new Bucket<>(false);

    public DynamicCrudeBuckets(BucketFlusher<V> flusher) {
        // A null flusher defaults to closing the active bucket once it holds 4096 entries, so the
        // 4097th value opens a new bucket.
        this.flusher = flusher == null ? (bucket, value, pointer) -> bucket.getCount() >= 4096L : flusher; // default flush size
        this.buckets = new List<>();
    }

    public RefinedBuckets<V> refined() {
        // a non-insert buckets
        return new RefinedBuckets<>(buckets);
    }

    public DynamicCrudeBuckets<V> update(V value, long pointer) {
        // Only the very first update sees an empty active bucket, because each replacement bucket
        // gets its entry straight away.
        if (activeBucket.getCount() == 0) {
            activeBucket.update(value, pointer);
            // Append to buckets only on the first entry, so no empty bucket is added
            buckets.add(activeBucket);
        } else {
            // The flusher is consulted before the incoming pair is added, so it judges the bucket
            // as it stands against the new value and pointer.
            if (flusher.flush(activeBucket, value, pointer)) {
                activeBucket = new Bucket<>();
                // Append the new bucket once the active one is flushed
                buckets.add(activeBucket);
            }

            activeBucket.update(value, pointer);
        }

        return this;
    }

    /**
     * Other buckets are shared rather than rebuilt, and this instance's active bucket stays in
     * place, so later updates keep filling it.
     */
    public DynamicCrudeBuckets<V> update(DynamicCrudeBuckets<V> crudeBucket) {
        Bucket<V> otherBucket;
        for (int bucketIndex = 0; bucketIndex < crudeBucket.numOfBuckets(); bucketIndex++) {
            otherBucket = crudeBucket.getBucket(bucketIndex);
            if (otherBucket.getCount() > 0) {
                buckets.add(otherBucket);
            }
        }

        return this;
    }

    public Bucket<V> getBucket(int index) {
        return buckets.get(index);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    @Override
    public Iterator<Bucket<V>> iterator() {
        // Each call builds a new RefinedBuckets, so iteration walks sorted, non-empty buckets
        // instead of the raw arrival order.
        return this.refined().iterator();
    }
}
