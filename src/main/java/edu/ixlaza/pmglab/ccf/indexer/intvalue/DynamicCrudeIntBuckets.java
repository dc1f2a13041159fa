/*
 * Groups a stream of int values and pointers into buckets in arrival order, closing the active
 * bucket when the flusher says so and starting a fresh one. Each update goes to the active bucket,
 * which is already in the list. Calling refined() builds a RefinedIntBuckets over the list, and
 * iteration uses that same path. Merging another instance appends its non-empty buckets as the
 * same objects.
 */
package edu.ixlaza.pmglab.ccf.indexer.intvalue;

import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

public class DynamicCrudeIntBuckets implements Iterable<IntBucket> {
    final List<IntBucket> buckets;
    final IntBucketFlusher flusher;
    /**
     * Receives updates; it is added to the list at its first entry, so the list never holds an
     * empty bucket from here.
     */
    private IntBucket activeBucket = new IntBucket(false);

    public DynamicCrudeIntBuckets(IntBucketFlusher flusher) {
        // A null flusher defaults to closing a bucket at 4096 entries, so entries 1 to 4096 share
        // a bucket and entry 4097 starts the next.
        this.flusher = flusher == null ? (bucket, value, pointer) -> bucket.getCount() >= 4096L : flusher; // default flush size
        this.buckets = new List<>();
    }

    public RefinedIntBuckets refined() {
        // a non-insert buckets
        return new RefinedIntBuckets(buckets);
    }

    public DynamicCrudeIntBuckets update(int value, long pointer) {
        // The active bucket is empty only before the first update, because each new bucket is
        // filled immediately.
        if (activeBucket.getCount() == 0) {
            activeBucket.update(value, pointer);
            // Append to buckets only on the first entry, so no empty bucket is added
            buckets.add(activeBucket);
        } else {
            // The flusher decides before the incoming pair is added, seeing the current bucket
            // together with the value and pointer about to arrive.
            if (flusher.flush(activeBucket, value, pointer)) {
                activeBucket = new IntBucket();
                // Append the new bucket once the active one is flushed
                buckets.add(activeBucket);
            }

            activeBucket.update(value, pointer);
        }

        return this;
    }

    /**
     * The active bucket is untouched, so buckets appended here can sit between it and the buckets
     * it later spawns.
     */
    public DynamicCrudeIntBuckets update(DynamicCrudeIntBuckets crudeBucket) {
        IntBucket otherBucket;
        for (int bucketIndex = 0; bucketIndex < crudeBucket.numOfBuckets(); bucketIndex++) {
            otherBucket = crudeBucket.getBucket(bucketIndex);
            if (otherBucket.getCount() > 0) {
                buckets.add(otherBucket);
            }
        }

        return this;
    }

    public IntBucket getBucket(int index) {
        return buckets.get(index);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    @Override
    public Iterator<IntBucket> iterator() {
        // Iteration rebuilds the refined view on every call, giving sorted non-empty buckets.
        return this.refined().iterator();
    }
}
