/*
 * Spreads int values and pointers over a fixed grid of bucket slots, chosen by a code from
 * bucketBuilder and held in a pool sized with require(262144). update sends each value to the slot
 * for its code. refined walks the slots in index order and merges them into buckets bounded by a
 * minimum and a maximum size and by pointer continuity. Instances merge slot by slot, so slots
 * with the same index combine.
 */
package edu.ixlaza.pmglab.ccf.indexer.intvalue;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import gnu.trove.function.TIntFunction;
import gnu.trove.function.TLongFunction;

public class FixedCrudeIntBuckets {
    final TLongFunction bucketBuilder;
    final LinkedObjectPool<IntBucket> buckets = new LinkedObjectPool<>(() -> new IntBucket(true))
            .require(262144);

    public FixedCrudeIntBuckets(TIntFunction builder) {
        if (builder == null) {
            // With no builder the value itself is the code, so each slot covers 16384 consecutive
            // ints.
            bucketBuilder = v -> v;
        } else {
            // The long argument always comes from an int value here, so narrowing it back loses
            // nothing.
            bucketBuilder = l -> builder.execute((int) l);
        }
    }

    public List<IntBucket> refined(int minRefinedBucketSize, int maxRefinedBucketSize) {
        List<IntBucket> refinedBuckets = new List<>();
        IntBucket bucket, refinedBucket = new IntBucket(true);
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            bucket = buckets.isInit(bucketIndex) ? buckets.fastGet(bucketIndex) : null;

            if (bucket == null || bucket.getCount() == 0) {
                continue;
            }

            // Below minRefinedBucketSize, or once it is not compact, the refined bucket absorbs
            // any slot. After that it takes only compact slots whose pointers continue it. For
            // example, with a minimum of 100 and a count of 50, a non-adjacent slot still merges.
            if (refinedBucket.getCount() >= minRefinedBucketSize && refinedBucket.isCompact()) {
                // enter a refined bucket
                if (bucket.isCompact() && (refinedBucket.getMaxPointer() + 1 == bucket.getMinPointer() || refinedBucket.getMinPointer() == bucket.getMaxPointer() + 1)) {
                    // add to a refined bucket when above two conditions are satisfied
                    refinedBucket.update(bucket);
                } else {
                    // a non-continuous region
                    refinedBuckets.add(refinedBucket);
                    refinedBucket = new IntBucket(true);
                    refinedBucket.update(bucket);
                }
            } else {
                // current refined bucket is below the minimum size or not compact
                refinedBucket.update(bucket);
            }

            // Checked after merging, so a refined bucket can pass the maximum by less than the
            // last slot's count.
            if (refinedBucket.getCount() >= maxRefinedBucketSize) {
                // the refined bucket is full
                refinedBuckets.add(refinedBucket);
                refinedBucket = new IntBucket(true);
            }
        }

        // Adds the final partial bucket; an instance with no entries returns an empty list.
        if (refinedBucket.getCount() > 0) {
            refinedBuckets.add(refinedBucket);
        }

        return refinedBuckets;
    }

    public FixedCrudeIntBuckets update(int value, long pointer) {
        // Shifting by Integer.MIN_VALUE and then by 14 bits maps code c to slot (c + 2^31) /
        // 16384. For example, value -1 goes to slot 131071 and value 0 to slot 131072.
        long code = bucketBuilder.execute(value) - Integer.MIN_VALUE;

        int bucketIndex = (int) (code >>> 14);
        IntBucket bucket = buckets.get(bucketIndex);
        bucket.update(value, pointer);

        return this;
    }

    public FixedCrudeIntBuckets update(FixedCrudeIntBuckets crudeBucket) {
        IntBucket otherBucket;
        // The loop is bounded by this pool's size, and the other pool is read only at initialised
        // slots, which are merged into the slot with the same index.
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            otherBucket = crudeBucket.buckets.isInit(bucketIndex) ? crudeBucket.buckets.fastGet(bucketIndex) : null;

            if (otherBucket != null) {
                IntBucket bucket = buckets.get(bucketIndex);
                bucket.update(otherBucket);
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

    public long getCount() {
        long count = 0;

        // Totals the counts of all buckets the pool iterates.
        for (IntBucket bucket : buckets) {
            count += bucket.getCount();
        }

        return count;
    }
}
