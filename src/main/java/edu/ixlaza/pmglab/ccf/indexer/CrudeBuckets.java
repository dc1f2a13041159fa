/*
 * Groups indexed values into a fixed table of slots, picking each slot from a hash of the value,
 * and then regroups the slots into size-limited buckets handed to a RefinedBuckets. Values arrive
 * one at a time through update(value, pointer), which creates a slot's Bucket on first use, and
 * another instance can be merged in slot by slot. refined walks the slots in index order and joins
 * slot contents into fresh buckets while their pointer ranges stay adjacent. It closes a bucket
 * once its count reaches the limit, and no interval tree is built for the result.
 */
package edu.ixlaza.pmglab.ccf.indexer;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;

import java.util.function.Function;

/**
 * 粗粒度的桶
 *
 */
public class CrudeBuckets<V extends Comparable<V>> {
    /**
     * Must return a non-negative int whose top 17 bits pick the slot, so every hash from 0 to
     * 16383 shares slot 0.
     */
    final Function<V, Integer> bucketBuilder; // 分桶方法，
    /**
     * Filled with nulls up to capacity so that get and set work at any slot index; a slot stays
     * null until a value lands in it.
     */
    final BaseArray<Bucket<V>> buckets; // nullable 存储多个桶

    /**
     * 重新构建为 RefinedBuckets 进行存储和构建
     *
     * @param maxRefinedBucketSize 精细化桶的最大大小, 超过此大小则将后面的桶作为新的桶
     * @return 构建的 RefinedBuckets
     */
    public RefinedBuckets<V> refined(int maxRefinedBucketSize) {
        // 待返回的桶列表
        BaseArray<Bucket<V>> refinedBuckets = new Array<>();

        // 当前活跃的桶, 动态调节方法为, 检索到相连的桶则进行合并(存在压缩的), 不满足条件则创建新的桶
        Bucket<V> refinedBucket = new Bucket<>();

        for (Bucket<V> bucket : buckets) { // 遍历所有的 buckets
            // Null slots and empty buckets are skipped and never start or close a refined bucket.
            if (bucket != null && bucket.getCount() > 0) { // nullable 存在 null 元素
                // 检索是否是相连的桶, 是的话则考虑更新(可能经过合并)
                if (refinedBucket.isCompact()) {
                    // Both buckets must be compact and their pointer ranges must touch on either
                    // side; for example, a current bucket holding pointers 0 to 59 joins a slot
                    // holding 60 to 99, but not one starting at 61.
                    if (bucket.isCompact() &&
                            (refinedBucket.getMaxPointer() + 1 == bucket.getMinPointer() ||
                                    refinedBucket.getMinPointer() == bucket.getMaxPointer() + 1)) { // 合并
                        refinedBucket.update(bucket);
                    } else { // 不满足, 则放入先创建的桶
                        // If the current bucket is still empty at this point, it is dropped later,
                        // because the RefinedBuckets constructor keeps only buckets with a
                        // positive count.
                        refinedBuckets.add(refinedBucket);

                        // 创建新的桶
                        refinedBucket = new Bucket<>();
                        refinedBucket.update(bucket);
                    }
                } else {
                    // A current bucket that is not compact takes in the slot whatever its pointers
                    // are.
                    refinedBucket.update(bucket);
                }

                // 判断是否达到允许的数量限制, 新建桶
                if (refinedBucket.getCount() >= maxRefinedBucketSize) {
                    // Example: with a limit of 100, a current bucket of 60 that merges a slot of
                    // 40 reaches 100 and is closed here; whole slots are merged at once, so a
                    // bucket can pass the limit.
                    refinedBuckets.add(refinedBucket);

                    // 创建新的桶
                    refinedBucket = new Bucket<>();
                }
            }
        }

        // 添加最后一个桶
        if (refinedBucket.getCount() > 0) {
            refinedBuckets.add(refinedBucket);
        }

        // The slot contents were merged into fresh Bucket objects, so the slot buckets themselves
        // are not the ones handed over and frozen.
        return new RefinedBuckets<>(refinedBuckets, false);
    }

    /**
     * 桶粗粒度管理类的初始化构造器
     *
     * @param bucketBuilder 分桶建造器，建议建造的分桶是 base^2
     */
    public CrudeBuckets(Function<V, Integer> bucketBuilder) {
        if (bucketBuilder == null) {
            // With no builder every value hashes to 0, so a single slot is enough.
            this.bucketBuilder = v -> 0;
            this.buckets = new Array<>(1, false);

            // 需要填满
            for (int i = 0; i < buckets.getCapacity(); i++) {
                this.buckets.add(null);
            }
        } else {
            this.bucketBuilder = bucketBuilder;
            // 1 << 17 slots cover every index that hash >>> 14 can give for a non-negative int,
            // since 2147483647 >>> 14 is 131071.
            this.buckets = new Array<>(1 << 17, false);

            // 需要填满
            for (int i = 0; i < buckets.getCapacity(); i++) {
                this.buckets.add(null);
            }
        }
    }

    /**
     * 更新桶粗粒度构造器
     *
     * @param value   需要更新的值
     * @param pointer 指针
     * @return 粗粒度桶构建器
     */
    public CrudeBuckets<V> update(V value, long pointer) {
        int hashcode = this.bucketBuilder.apply(value);
        // A negative hash would shift to an index of 131072 or more, outside the table, so it is
        // rejected first.
        if (hashcode < 0) {
            throw new UnsupportedOperationException("Bucket hash error: Non-negative int needed here");
        }

        // Example: hash 16383 goes to slot 0 and hash 16384 goes to slot 1.
        int bucketIndex = hashcode >>> 14;
        Bucket<V> bucket = this.buckets.get(bucketIndex);

        if (bucket == null) {
            bucket = new Bucket<>();
            this.buckets.set(bucketIndex, bucket);
        }

        bucket.update(value, pointer);
        return this;
    }

    /**
     * 更新桶粗粒度构造器
     *
     * @param crudeBucket 合并的粗粒度
     * @return 粗粒度桶构建器
     */
    public CrudeBuckets<V> update(CrudeBuckets<V> crudeBucket) {
        // The loop runs over this table's size and reads the other table at the same index, so the
        // other instance must have at least as many slots as this one.
        for (int bucketIndex = 0; bucketIndex < this.buckets.size(); bucketIndex++) {
            Bucket<V> otherBucket = crudeBucket.buckets.get(bucketIndex);
            if (otherBucket != null) {
                Bucket<V> bucket = this.buckets.get(bucketIndex);

                if (bucket == null) {
                    bucket = new Bucket<>();
                    this.buckets.set(bucketIndex, bucket);
                }

                // The other side's contents are merged into this side's own Bucket; the other
                // Bucket object is not stored here.
                bucket.update(otherBucket);
            }
        }

        return this;
    }

    /**
     * 获取指定索引的桶, 该索引不是连续的
     *
     * @param index 索引
     * @return 桶 (nullable)
     */
    public Bucket<V> getBucket(int index) {
        // The index is a slot number (hash >>> 14), not a position among filled buckets.
        return this.buckets.get(index);
    }

    /**
     * 获取桶的数量
     *
     * @return buckets 数量
     */
    public int numOfBuckets() {
        // Counts every slot, null ones included.
        return this.buckets.size();
    }

    /**
     * 获取数据的总数量
     *
     * @return 记录总数
     */
    public long getCount() {
        long count = 0L;
        for (Bucket<V> bucket : this.buckets) {
            if (bucket != null) { // nullable 存在 null 元素
                count += bucket.getCount();
            }
        }

        return count;
    }

    /**
     * 获取所有桶 (自动调整)
     *
     * @param maxRefinedBucketSize 精细化桶的最大大小, 超过此大小则将后面的桶作为新的桶
     * @return 遍历桶 Iterable<Bucket<V>>
     */
    public Iterable<Bucket<V>> iterator(int maxRefinedBucketSize) {
        // Each call rebuilds the buckets through refined.
        return refined(maxRefinedBucketSize);
    }
}
