/*
 * Collects long values with their record indexes into a growing list of summary buckets that keep
 * no pointers. A new bucket opens whenever the flusher says the active one is closed. refined()
 * and iteration turn that list into a RefinedLongBuckets.
 */
package edu.ixlaza.pmglab.ccf.indexer.longvalue;

import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

public class DynamicCrudeLongBuckets implements Iterable<LongBucket> {
    final List<LongBucket> buckets;
    final LongBucketFlusher flusher;
    private LongBucket activeBucket = new LongBucket(false);

    public DynamicCrudeLongBuckets(LongBucketFlusher flusher) {
        // With no flusher, a bucket closes once it holds 4096 records, so the 4097th record opens
        // the second bucket.
        this.flusher = flusher == null ? (bucket, value, pointer) -> bucket.getCount() >= 4096L : flusher; // default flush size
        this.buckets = new List<>();
    }

    public RefinedLongBuckets refined() {
        // a non-insert buckets
        return new RefinedLongBuckets(buckets);
    }

    public DynamicCrudeLongBuckets update(long value, long pointer) {
        if (activeBucket.getCount() == 0) {
            activeBucket.update(value, pointer);
            // Append to buckets only on the first entry, so no empty bucket is added
            buckets.add(activeBucket);
        } else {
            if (flusher.flush(activeBucket, value, pointer)) {
                activeBucket = new LongBucket();
                // Append the new bucket once the active one is flushed
                buckets.add(activeBucket);
            }

            activeBucket.update(value, pointer);
        }

        return this;
    }

    public DynamicCrudeLongBuckets update(DynamicCrudeLongBuckets crudeBucket) {
        LongBucket otherBucket;
        // The other instance's bucket objects are appended themselves, not copies, and this
        // instance's active bucket is left as it was.
        for (int bucketIndex = 0; bucketIndex < crudeBucket.numOfBuckets(); bucketIndex++) {
            otherBucket = crudeBucket.getBucket(bucketIndex);
            if (otherBucket.getCount() > 0) {
                buckets.add(otherBucket);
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

    @Override
    public Iterator<LongBucket> iterator() {
        // A new RefinedLongBuckets is built from the list on each call.
        return this.refined().iterator();
    }
}
