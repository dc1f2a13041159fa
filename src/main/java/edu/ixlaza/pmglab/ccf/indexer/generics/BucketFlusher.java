package edu.ixlaza.pmglab.ccf.indexer.generics;

/**
 * Decides whether the active bucket is closed before the next record is added to a new bucket.
 *
 * @param <V> value type
 */
@FunctionalInterface
public interface BucketFlusher<V extends Comparable<V>> {
    /**
     * @param bucket  the active bucket
     * @param value   value of the next record
     * @param pointer record index of the next record
     * @return true to put the next record into a new bucket
     */
    boolean flush(Bucket<V> bucket, V value, long pointer);
}
