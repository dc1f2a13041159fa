/*
 * Builds an index over values that must arrive with consecutive pointers and non-decreasing
 * values, filling an active Bucket until a partitioner says to cut it. Each update checks the new
 * value against the active bucket's maximum pointer and value and throws on any break in order.
 * The active bucket joins the list on its first value and keeps growing in place. refined sorts
 * the list, checks again that neighbouring buckets continue one another, and merges neighbours
 * whose combined bucket the partitioner would not cut. It returns a RefinedBuckets with an
 * interval tree.
 */
package edu.ixlaza.pmglab.ccf.indexer;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;

import java.util.Iterator;
import java.util.function.Function;

/**
 * 按序存储的桶
 *
 */
public class OrderedCrudeBuckets<V extends Comparable<V>> implements Iterable<Bucket<V>> {
    /**
     * buckets
     **/
    final BaseArray<Bucket<V>> buckets;

    /**
     * 桶分区器
     **/
    private final Function<Bucket<V>, Boolean> partitioner; // 判断是否需要切割分区

    /**
     * The bucket receiving values; once it holds a value it is also an element of buckets, so
     * growing it grows the listed bucket.
     */
    private Bucket<V> activeBucket;

    public OrderedCrudeBuckets(Function<Bucket<V>, Boolean> partitioner) {
        // The default cuts a bucket once it holds 16384 (1 << 14) values.
        this.partitioner = (partitioner == null) ? bucket -> bucket.getCount() >= 1 << 14 : partitioner;
        this.buckets = new Array<>();
        this.activeBucket = new Bucket<>();
    }

    public RefinedBuckets<V> refined(boolean allowDuplicates) {
        BaseArray<Bucket<V>> refinedBuckets = new Array<>();
        // Sorts the stored list in place, so the order seen through getBucket changes after this
        // call.
        this.buckets.sort(Bucket::compareTo);

        // 当前活跃的桶, 动态调节方法为, 检索到相连的桶则进行合并(存在压缩的), 不满足条件则创建新的桶
        Bucket<V> refinedBucket = null;

        for (int bucketIndex = 0; bucketIndex < this.buckets.size(); bucketIndex++) {
            Bucket<V> bucket = this.buckets.get(bucketIndex);
            if (bucket.getCount() > 0) {
                // Only compact buckets are accepted.
                if (!bucket.isCompact()) {
                    throw new UnsupportedOperationException();
                }

                // 检测是否是重叠的桶
                if (refinedBucket != null) {
                    // Each bucket must start at the pointer right after the merged bucket ends;
                    // for example, a maximum of 99 requires a minimum of 100.
                    if (refinedBucket.getMaxPointer() + 1 != bucket.getMinPointer()) {
                        throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                    }

                    if (allowDuplicates) {
                        // When duplicates are allowed, equal boundary values pass and only a
                        // decrease throws.
                        if (refinedBucket.getMaxValue().compareTo(bucket.getMinValue()) > 0) {
                            throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                        }
                    } else { // 不允许值出现重叠
                        // A decrease and an equal boundary value throw with different messages.
                        if (refinedBucket.getMaxValue().compareTo(bucket.getMinValue()) > 0) {
                            throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                        } else if (refinedBucket.getMaxValue().compareTo(bucket.getMinValue()) == 0) {
                            throw new UnsupportedOperationException("Failed to build index for CCF file with duplicate values");
                        }
                    }
                }

                // 尝试创建下一个桶, 判断是否需要合并
                if (refinedBucket == null || partitioner.apply(new Bucket<V>().update(refinedBucket).update(bucket))) {
                    // The partitioner is tested on a scratch copy of both buckets, so merging
                    // stops as soon as the combined bucket would be cut. A copy of the stored
                    // bucket becomes the refined bucket, so later merges grow only that copy.
                    refinedBucket = new Bucket<V>().update(bucket);
                    // The bucket is added as soon as it is created, so later merges through the
                    // else branch grow the listed object.
                    refinedBuckets.add(refinedBucket);
                } else { // 不满足, 则放入先创建的桶
                    refinedBucket.update(bucket);
                }
            }
        }

        // True requests the interval tree for value lookups.
        return new RefinedBuckets<>(refinedBuckets, true);
    }

    public OrderedCrudeBuckets<V> update(V value, long pointer, boolean allowDuplicates) {
        // 检验数据是否有序
        if (this.activeBucket.getCount() == 0) { // 是否是新创建的 bucket
            this.activeBucket.update(value, pointer);
            // A freshly cut active bucket is listed only here, on its first value, so it never
            // sits in the list empty.
            this.buckets.add(activeBucket);
        } else {
            // Pointers must run on without gaps: after pointer 41, only 42 is accepted.
            if (this.activeBucket.getMaxPointer() + 1 != pointer) {
                throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
            }

            if (allowDuplicates) {
                // Equal values are allowed, so 5 after 5 passes, while 4 after 5 throws.
                if (this.activeBucket.getMaxValue().compareTo(value) > 0) {
                    throw new UnsupportedOperationException("Data with value greater or equal than " + this.activeBucket.getMaxValue() + " must be added to this ordered index bucket (if add)");
                } else {
                    this.activeBucket.update(value, pointer);
                }
            } else {
                // The value must be strictly greater, so 5 after 5 throws.
                if (this.activeBucket.getMaxValue().compareTo(value) >= 0) {
                    throw new UnsupportedOperationException("Failed to build index for unordered CCF file with index field");
                } else {
                    this.activeBucket.update(value, pointer);
                }
            }
        }

        // With the default partitioner, the call that stores the 16384th value starts a fresh
        // active bucket, and the next value goes there.
        if (this.partitioner.apply(this.activeBucket)) { // 是否需要切割分区
            this.activeBucket = new Bucket<>(); // 需要创建新的桶
        }

        return this;
    }

    /**
     * 更新桶粗粒度构造器
     *
     * @param crudeBucket 合并的粗粒度
     * @return 粗粒度桶构建器
     */
    public OrderedCrudeBuckets<V> update(OrderedCrudeBuckets<V> crudeBucket) {
        // Appends the other instance's non-empty Bucket objects themselves without any order
        // check; this instance's active bucket is unchanged, so later values still continue it.
        for (int bucketIndex = 0; bucketIndex < crudeBucket.numOfBuckets(); bucketIndex++) {
            Bucket<V> otherBucket = crudeBucket.getBucket(bucketIndex);
            if (otherBucket.getCount() > 0) {
                this.buckets.add(otherBucket);
            }
        }

        return this;
    }

    /**
     * 获取指定索引的桶
     *
     * @param index 索引
     * @return 桶
     */
    public Bucket<V> getBucket(int index) {
        // The index follows list order, which refined changes by sorting.
        return this.buckets.get(index);
    }

    /**
     * 获取桶的数量
     *
     * @return buckets 数量
     */
    public int numOfBuckets() {
        return this.buckets.size();
    }

    @Override
    public Iterator<Bucket<V>> iterator() {
        // Rebuilds on every call and allows duplicate values.
        return this.refined(true).iterator();
    }
}
