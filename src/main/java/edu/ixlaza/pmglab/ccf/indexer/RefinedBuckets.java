/*
 * Holds a fixed, sorted set of non-empty buckets together with one summary Bucket merged from all
 * of them, and answers value and range queries over them. The constructor freezes each bucket,
 * fills the summary, sorts the buckets and can index each bucket's value span in an interval tree.
 * Each query first tests the summary and returns false or null at once when that fails. The
 * boolean checks then accept the summary answer when there is only one bucket. Otherwise they scan
 * the buckets in sorted order or ask the tree, and lookups that find nothing return null rather
 * than an empty array.
 */
package edu.ixlaza.pmglab.ccf.indexer;

import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.intervaltree.IntervalTree;

import java.util.Iterator;

/**
 * 精细化的桶的管理类
 *
 */
public class RefinedBuckets<V extends Comparable<V>> implements Iterable<Bucket<V>> {
    /**
     * 存储桶的基类，是无需重新排序，维持桶的一致性
     */
    final BaseArray<Bucket<V>> buckets;
    /**
     * Summary of all stored buckets: count, value bounds, pointer bounds and compactness are read
     * from it, and every query uses it as a first filter.
     */
    final Bucket<V> bucket = new Bucket<>();
    /**
     * Null unless requested; each bucket is stored under its own minimum and maximum value.
     */
    final IntervalTree<Bucket<V>, V> intervalTree;

    /**
     * 构建 RefinedBuckets, 会阻断对 buckets 的修改
     *
     * @param buckets 桶列表
     */
    public RefinedBuckets(BaseArray<Bucket<V>> buckets, boolean buildIntervalTree) {
        // A new array is filled, so later changes to the caller's array leave this one alone, but
        // the Bucket objects themselves are kept.
        this.buckets = new Array<>(buckets.size());
        for (Bucket<V> bucket : buckets) {
            if (bucket.getCount() > 0) {
                // Because the same objects are kept, the caller's buckets become unmodifiable too.
                bucket.asUnmodifiable(); // 阻断修改
                this.buckets.add(bucket);
                this.bucket.update(bucket);
            }
        }

        // Throws when no bucket had any value, including when the input array is empty.
        if (this.bucket.getCount() == 0) {
            throw new UnsupportedOperationException();
        }

        // Sort buckets
        this.buckets.sort(Bucket::compareTo);

        if (buildIntervalTree) {
            this.intervalTree = new IntervalTree<>();
            for (Bucket<V> bucket : this.buckets) {
                // The tree learns only each bucket's value span, not the values inside it.
                this.intervalTree.addInterval(bucket.getMinValue(), bucket.getMaxValue(), bucket);
            }
        } else {
            this.intervalTree = null;
        }
    }

    public RefinedBuckets(BaseArray<Bucket<V>> buckets) {
        // Builds without an interval tree.
        this(buckets, false);
    }

    /**
     * 获取指定索引的桶
     *
     * @param index 索引
     * @return 桶
     */
    public Bucket<V> getBucket(int index) {
        // The index follows the sorted order set by the constructor.
        return this.buckets.get(index);
    }

    /**
     * 获取数据的总数量
     *
     * @return 当前索引管理的总记录数
     */
    public long getCount() {
        return this.bucket.getCount();
    }

    /**
     * 获取存在值的最小值
     *
     * @return 当前索引存在的最小值
     */
    public V getMinValue() {
        return this.bucket.getMinValue();
    }

    /**
     * 获取存在值的最大值
     *
     * @return 当前索引存在的最大值
     */
    public V getMaxValue() {
        return this.bucket.getMaxValue();
    }

    /**
     * 获取值的区间范围
     *
     * @return 当前索引存在的最大/最小值范围 [minValue, maxValue)
     */
    public Interval<V> getValueRange() {
        // Both ends come from the summary bucket.
        return new Interval<>(getMinValue(), getMaxValue());
    }

    /**
     * 获取值对应数据索引的最小值
     *
     * @return 当前索引存在的最小存储索引
     */
    public long getMinPointer() {
        return this.bucket.getMinPointer();
    }

    /**
     * 获取值对应数据索引的最大值
     *
     * @return 当前索引存在的最大存储索引
     */
    public long getMaxPointer() {
        return this.bucket.getMaxPointer();
    }

    /**
     * 判断当前桶的是否是紧凑的
     *
     * @return true -> 紧凑 false -> 稀疏
     */
    public boolean isCompact() {
        return this.bucket.isCompact();
    }

    /**
     * 获取管理的数据索引范围
     *
     * @return 返回 Long Interval 表征的值范围
     */
    public Interval<Long> getRecordIndexRange() {
        // The end is exclusive: pointers 0 to 99 give Interval(0, 100).
        return new Interval<>(getMinPointer(), getMaxPointer() + 1);
    }

    /**
     * 判断是否为合法值, 即判断值是否在区间范围内
     *
     * @param value 需要判断的值
     * @return true -> 位于区间内 false -> 不位于区间内
     */
    public boolean contains(V value) {
        if (!this.bucket.contains(value)) {
            return false;
        } else {
            // With one bucket the summary was merged from that bucket alone, so the summary test
            // already decided the answer.
            if (this.buckets.size() == 1) {
                return true;
            } else {
                if (this.intervalTree == null) {
                    // Without a tree this falls back to a forward scan over the sorted buckets.
                    return this.getFirstBucketContains(value) != null;
                } else {
                    // The tree answers from each bucket's value span only.
                    return this.intervalTree.contains(value);
                }
            }
        }
    }

    /**
     * 判断当前桶中是否包含区间, 应当满足: [minValue, maxValue)
     *
     * @param maxValue 需要判断的区间
     * @return true -> 位于区间内 false -> 不位于区间内
     */
    public boolean contains(V minValue, V maxValue) {
        if (!this.bucket.contains(minValue, maxValue)) {
            return false;
        } else {
            if (this.buckets.size() == 1) {
                return true;
            } else {
                if (this.intervalTree == null) {
                    for (Bucket<V> bucket : this) {
                        // Stops at the first bucket whose minimum exceeds maxValue, which assumes
                        // that buckets later in sorted order start no lower; a null maxValue never
                        // stops the scan.
                        if (maxValue != null && bucket.getMinValue().compareTo(maxValue) > 0) {
                            break;
                        } else {
                            if (bucket.contains(minValue, maxValue)) {
                                return true;
                            }
                        }
                    }

                    return false;
                } else {
                    // The tree answers from each bucket's value span only.
                    return this.intervalTree.containsInterval(minValue, maxValue);
                }
            }
        }
    }

    /**
     * 判断当前桶中的数据是否和给定的区间有重叠, 应当满足: [minValue, maxValue)
     *
     * @param maxValue 需要判断的区间
     * @return true -> 位于区间内 false -> 不位于区间内
     */
    public boolean overlaps(V minValue, V maxValue) {
        if (!this.bucket.overlaps(minValue, maxValue)) {
            return false;
        } else {
            if (this.buckets.size() == 1) {
                return true;
            } else {
                if (this.intervalTree == null) {
                    for (Bucket<V> bucket : this) {
                        // Same early stop as in contains: a bucket whose minimum is above maxValue
                        // ends the scan, unless maxValue is null.
                        if (maxValue != null && bucket.getMinValue().compareTo(maxValue) > 0) {
                            break;
                        } else {
                            if (bucket.overlaps(minValue, maxValue)) {
                                return true;
                            }
                        }
                    }

                    return false;
                } else {
                    return this.intervalTree.overlapsInterval(minValue, maxValue);
                }
            }
        }
    }

    /**
     * Scans forward and never consults the interval tree. Example: for buckets spanning 1 to 5 and
     * 10 to 20, a search for 7 passes the first bucket, since its minimum of 1 is not above 7, and
     * returns null at the second, whose minimum of 10 is.
     */
    public Bucket<V> getFirstBucketContains(V value) {
        if (!this.bucket.contains(value)) {
            return null;
        } else {
            for (Bucket<V> bucket : this) {
                if (bucket.contains(value)) {
                    return bucket;
                }

                if (bucket.getMinValue().compareTo(value) > 0) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Walks the buckets through lastIterator and stops at the first bucket whose maximum is below
     * the value, without consulting the interval tree.
     */
    public Bucket<V> getLastBucketContains(V value) {
        if (!this.bucket.contains(value)) {
            return null;
        } else {
            for (Bucket<V> bucket : this.buckets.lastIterator()) {
                if (bucket.contains(value)) {
                    return bucket;
                }

                if (bucket.getMaxValue().compareTo(value) < 0) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Returns every bucket holding the value, or null when none does; unlike contains, there is no
     * shortcut for a single bucket.
     */
    public BaseArray<Bucket<V>> getBucketContains(V value) {
        if (!this.bucket.contains(value)) {
            return null;
        } else {
            if (this.intervalTree == null) {
                BaseArray<Bucket<V>> buckets = new Array<>(1, true);
                // The scan follows the sorted list, so the result is already in sorted order.
                for (Bucket<V> bucket : this.buckets) {
                    if (bucket.contains(value)) {
                        buckets.add(bucket);
                    }
                }

                if (buckets.size() == 0) {
                    return null;
                } else {
                    return buckets;
                }
            } else {
                // Tree results are sorted only when there are two or more, to match the order of
                // the scan path.
                BaseArray<Bucket<V>> buckets = this.intervalTree.getContains(value);
                if (buckets.size() == 0) {
                    return null;
                } else if (buckets.size() > 1) {
                    buckets.sort(Bucket::compareTo);
                }

                return buckets;
            }
        }
    }

    /**
     * Same pattern as the single-value lookup, using the range test for both the summary and each
     * bucket.
     */
    public BaseArray<Bucket<V>> getBucketContains(V minValue, V maxValue) {
        if (!this.bucket.contains(minValue, maxValue)) {
            return null;
        } else {
            if (this.intervalTree == null) {
                BaseArray<Bucket<V>> buckets = new Array<>(1, true);
                for (Bucket<V> bucket : this.buckets) {
                    if (bucket.contains(minValue, maxValue)) {
                        buckets.add(bucket);
                    }
                }

                if (buckets.size() == 0) {
                    return null;
                } else {
                    return buckets;
                }
            } else {
                BaseArray<Bucket<V>> buckets = this.intervalTree.getContains(minValue, maxValue);
                if (buckets.size() == 0) {
                    return null;
                } else if (buckets.size() > 1) {
                    buckets.sort(Bucket::compareTo);
                }

                return buckets;
            }
        }
    }

    /**
     * Same pattern, keeping the buckets that overlap the range instead of those that contain it.
     */
    public BaseArray<Bucket<V>> getBucketOverlaps(V minValue, V maxValue) {
        if (!this.bucket.overlaps(minValue, maxValue)) {
            return null;
        } else {
            if (this.intervalTree == null) {
                BaseArray<Bucket<V>> buckets = new Array<>(1, true);
                for (Bucket<V> bucket : this.buckets) {
                    if (bucket.overlaps(minValue, maxValue)) {
                        buckets.add(bucket);
                    }
                }

                if (buckets.size() == 0) {
                    return null;
                } else {
                    return buckets;
                }
            } else {
                BaseArray<Bucket<V>> buckets = this.intervalTree.getOverlaps(minValue, maxValue);
                if (buckets.size() == 0) {
                    return null;
                } else if (buckets.size() > 1) {
                    buckets.sort(Bucket::compareTo);
                }

                return buckets;
            }
        }
    }

    /**
     * 桶的数量
     *
     * @return buckets 数量
     */
    public int numOfBuckets() {
        // Only non-empty buckets were kept, so every counted bucket holds at least one value.
        return this.buckets.size();
    }

    @Override
    public Iterator<Bucket<V>> iterator() {
        // Yields the buckets in the order set by the constructor's sort, which the scans above
        // rely on.
        return this.buckets.iterator();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Numbering starts at 1 and each entry begins with a newline, so the text starts with an
        // empty line.
        int bucketIndex = 1;
        for (Bucket<V> bucket : this.buckets) {
            if (bucket.isCompact()) {
                builder.append("\nBucket " + bucketIndex + " (compact): " + bucket);
            } else {
                builder.append("\nBucket " + bucketIndex + ": " + bucket);
            }

            bucketIndex++;
        }

        return builder.toString();
    }
}
