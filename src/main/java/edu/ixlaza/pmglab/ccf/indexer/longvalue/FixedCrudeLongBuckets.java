/*
 * Spreads long values over slot indexes 0 to 262143, keyed by an int code from a caller-given
 * function. Each slot is a LongBucket that keeps every record index. Records are routed one at a
 * time or merged slot by slot from another instance. refined walks the slots in index order,
 * joining neighbouring non-empty buckets into larger ones.
 */
package edu.ixlaza.pmglab.ccf.indexer.longvalue;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import gnu.trove.function.TLongFunction;

import java.util.function.ToIntFunction;

public class FixedCrudeLongBuckets {
    final TLongFunction bucketBuilder;
    final LinkedObjectPool<LongBucket> buckets = new LinkedObjectPool<>(() -> new LongBucket(true))
            .require(262144);

    public FixedCrudeLongBuckets(ToIntFunction<Long> builder) {
        if (builder == null) {
            bucketBuilder = v -> 0;
        } else {
            bucketBuilder = builder::applyAsInt;
        }
    }

    public List<LongBucket> refined(int minRefinedBucketSize, int maxRefinedBucketSize) {
        List<LongBucket> refinedBuckets = new List<>();
        LongBucket bucket, refinedBucket = new LongBucket(true);
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            bucket = buckets.isInit(bucketIndex) ? buckets.fastGet(bucketIndex) : null;

            if (bucket == null || bucket.getCount() == 0) {
                continue;
            }

            // Once a refined bucket has reached the minimum size and is compact, it only grows
            // with a compact bucket directly next to it by record index; anything else closes it.
            // Below the minimum, or when it is not compact, buckets are merged unconditionally.
            // With minimum 10, a refined bucket over indexes 0..11 takes a bucket over 12..19 but
            // is closed before one over 30..31.
            if (refinedBucket.getCount() >= minRefinedBucketSize && refinedBucket.isCompact()) {
                // enter a refined bucket
                if (bucket.isCompact() && (refinedBucket.getMaxPointer() + 1 == bucket.getMinPointer() || refinedBucket.getMinPointer() == bucket.getMaxPointer() + 1)) {
                    // add to a refined bucket when above two conditions are satisfied
                    refinedBucket.update(bucket);
                } else {
                    // a non-continuous region
                    refinedBuckets.add(refinedBucket);
                    refinedBucket = new LongBucket(true);
                    refinedBucket.update(bucket);
                }
            } else {
                // current refined bucket is below the minimum size or not compact
                refinedBucket.update(bucket);
            }

            // The size check runs after a whole crude bucket is merged, so a refined bucket can
            // pass the maximum: with maximum 100, 90 records plus a bucket of 50 closes at 140.
            if (refinedBucket.getCount() >= maxRefinedBucketSize) {
                // the refined bucket is full
                refinedBuckets.add(refinedBucket);
                refinedBucket = new LongBucket(true);
            }
        }

        if (refinedBucket.getCount() > 0) {
            refinedBuckets.add(refinedBucket);
        }

        return refinedBuckets;
    }

    public FixedCrudeLongBuckets update(long value, long pointer) {
        // Subtracting Integer.MIN_VALUE maps the int code onto 0..2^32-1. Shifting by 14 then
        // gives a slot in 0..262143 that covers 16384 consecutive codes, so code Integer.MIN_VALUE
        // lands in slot 0 and code 0 in slot 131072.
        long code = bucketBuilder.execute(value) - Integer.MIN_VALUE;

        int bucketIndex = (int) (code >>> 14);
        LongBucket bucket = buckets.get(bucketIndex);
        bucket.update(value, pointer);

        return this;
    }

    public FixedCrudeLongBuckets update(FixedCrudeLongBuckets crudeBucket) {
        LongBucket otherBucket;
        for (int bucketIndex = 0; bucketIndex < buckets.size(); bucketIndex++) {
            otherBucket = crudeBucket.buckets.isInit(bucketIndex) ? crudeBucket.buckets.fastGet(bucketIndex) : null;

            if (otherBucket != null) {
                LongBucket bucket = buckets.get(bucketIndex);
                bucket.update(otherBucket);
            }
        }

        return this;
    }

    public LongBucket getBucket(int index) {
        return buckets.get(index);
    }

    public int numOfBuckets() {
        return buckets.size();
    }

    public long getCount() {
        long count = 0;

        for (LongBucket bucket : buckets) {
            count += bucket.getCount();
        }

        return count;
    }
}
