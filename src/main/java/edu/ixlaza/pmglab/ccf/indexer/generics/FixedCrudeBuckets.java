/*
 * Spreads value and pointer pairs over a fixed grid of bucket slots chosen by an integer code from
 * bucketBuilder, kept in a pool sized with require(262144). update maps a value's code to a slot.
 * refined then walks the slots in index order and merges them into larger buckets, breaking where
 * compact pointer ranges stop touching or a maximum size is reached. Each source slot is destroyed
 * once its contents are merged. Two instances combine slot by slot, so equal codes meet in the
 * same slot.
 */
package edu.ixlaza.pmglab.ccf.indexer.generics;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * @param <V> value type
 */
public class FixedCrudeBuckets<V extends Comparable<V>> {
    final ToLongFunction<V> bucketBuilder;
    final LinkedObjectPool<Bucket<V>> buckets = new LinkedObjectPool<Bucket<V>>(() -> new Bucket<>(true))
            .require(262144);

    public FixedCrudeBuckets(ToIntFunction<V> builder) {
        if (builder == null) {
            // With no builder every value gets code 0, so all entries land in one slot.
            bucketBuilder = v -> 0;
        } else {
            bucketBuilder = builder::applyAsInt;
        }
    }

    public List<Bucket<V>> refined(int minRefinedBucketSize, int maxRefinedBucketSize) {
        List<Bucket<V>> refinedBuckets = new List<>();
        // refinedBucket accumulates merged slots until it is closed and a fresh one takes its
        // place.
        Bucket<V> bucket, refinedBucket = new Bucket<>(true);
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            // Slots the pool has not initialised are treated as empty and are never fetched.
            bucket = buckets.isInit(bucketIndex) ? buckets.fastGet(bucketIndex) : null;

            if (bucket == null || bucket.getCount() == 0) {
                continue;
            }

            // A non-empty compact refined bucket absorbs only a compact slot whose pointers
            // continue it at either end, for example refined 0..99 with slot 100..150. An empty or
            // non-compact refined bucket takes any slot.
            if (refinedBucket.getCount() > 0 && refinedBucket.isCompact()) {
                // enter a refined bucket
                if (bucket.isCompact() && (refinedBucket.getMaxPointer() + 1 == bucket.getMinPointer() || refinedBucket.getMinPointer() == bucket.getMaxPointer() + 1)) {
                    // add to a refined bucket when above two conditions are satisfied
                    refinedBucket.update(bucket);
                } else {
                    // a non-continuous region
                    refinedBuckets.add(refinedBucket);
                    refinedBucket = new Bucket<>(true);
                    refinedBucket.update(bucket);
                }
            } else {
                // current refined bucket is empty or not compact
                refinedBucket.update(bucket);
            }

            // The size check runs after the merge, so a closed bucket can exceed the maximum by
            // less than the last slot's count.
            if (refinedBucket.getCount() >= maxRefinedBucketSize) {
                // the refined bucket is full
                refinedBuckets.add(refinedBucket);
                refinedBucket = new Bucket<>(true);
            }

            // The source slot is destroyed only after its contents have been copied into the
            // refined bucket.
            bucket.destroy();
        }

        // Keeps the trailing partial bucket; an instance with no entries yields an empty list.
        if (refinedBucket.getCount() > 0) {
            refinedBuckets.add(refinedBucket);
        }

        return refinedBuckets;
    }

    public FixedCrudeBuckets<V> update(V value, long pointer) {
        // Subtracting Integer.MIN_VALUE moves an int code into 0..2^32-1, and the shift by 14
        // divides by 16384, giving 2^18 = 262144 slots. For example, code 0 becomes 2147483648,
        // which lands in slot 131072.
        long code = bucketBuilder.applyAsLong(value) - Integer.MIN_VALUE;

        int bucketIndex = (int) (code >>> 14);
        Bucket<V> bucket = buckets.get(bucketIndex);
        bucket.update(value, pointer);

        return this;
    }

    public FixedCrudeBuckets<V> update(FixedCrudeBuckets<V> crudeBucket) {
        Bucket<V> otherBucket;
        // The loop uses this pool's size and reads the other pool only at initialised slots,
        // merging each into the slot with the same index.
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            otherBucket = crudeBucket.buckets.isInit(bucketIndex) ? crudeBucket.buckets.fastGet(bucketIndex) : null;

            if (otherBucket != null) {
                Bucket<V> bucket = buckets.get(bucketIndex);
                bucket.update(otherBucket);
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

    public long getCount() {
        long count = 0;

        // Sums counts over every bucket the pool iterates.
        for (Bucket<V> bucket : buckets) {
            count += bucket.getCount();
        }

        return count;
    }
}
