package edu.ixlaza.pmglab.ccf.indexer.longvalue;

/**
 * Decides whether the active bucket is closed before the next record is added to a new bucket.
 */
@FunctionalInterface
public interface LongBucketFlusher {
    /**
     * @param bucket  the active bucket
     * @param value   value of the next record
     * @param pointer record index of the next record
     * @return true to put the next record into a new bucket
     */
    boolean flush(LongBucket bucket, long value, long pointer);
}
