/*
 * Tracks a block of indexed records as two ranges: the smallest and largest value seen, and the
 * smallest and largest record pointer seen, plus how many records were added. A bucket starts
 * empty and widens both ranges as values are added one at a time or merged from another bucket. It
 * can then be frozen so that later updates throw. The query methods use those bounds to test
 * whether a value or value range can fall inside the block. They also report the pointer range
 * that has to be read to find such records.
 */
package edu.ixlaza.pmglab.ccf.indexer;

import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

/**
 * 分区, 记录一段值区间 [minValue, maxValue] 及其对应的指针区间 [minPointer, maxPointer]
 * <br>
 * 比较时依次比较 minValue, maxValue, minPointer, maxPointer, count
 *
 * @param <V> 值的类型
 */
public final class Bucket<V extends Comparable<V>> implements Comparable<Bucket<V>>{
    /**
     * A count of zero marks an empty bucket; while empty, the values are null and the pointers
     * hold sentinels that any real pointer replaces.
     */
    private long count = 0;
    private V minValue = null;
    private V maxValue = null;
    private long minPointer = Long.MAX_VALUE;
    private long maxPointer = Long.MIN_VALUE;
    /**
     * Cleared by asUnmodifiable; once false, both update overloads throw
     * UnsupportedOperationException.
     */
    private boolean modifiable = true;

    public Bucket(long count,
                  V minValue,
                  V maxValue,
                  long minPointer,
                  long maxPointer) {
        // Pointers span at least count slots, e.g. count 3 with pointers 0..2 passes, but pointers
        // 0..1 fail because 1 < 2.
        Assert.that(count > 0 && minPointer >= 0 && maxPointer >= 0 && minValue != null && maxValue != null);
        Assert.that(maxValue.compareTo(minValue) >= 0 && maxPointer >= minPointer);
        Assert.that(maxPointer - minPointer >= count - 1);  // 如果 counts = 3, startPointer = 0, endPointer = 2, 表示这三个点都是相连的.

        // A single record must be one point, in both value and pointer.
        if (count == 1) {  // 记录数为 1, 则 start 和 end 相等
            Assert.that(minValue.compareTo(maxValue) == 0);
            Assert.that(minPointer == maxPointer);
        }

        this.count = count;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minPointer = minPointer;
        this.maxPointer = maxPointer;
    }

    public Bucket() {
    }

    /**
     * 更新当前 Bucket
     *
     * @param updateValue   需要更新到 Bucket 中的数值
     * @param updatePointer 数值更新到 Bucket 中的指针
     * @return 更新后的 Bucket
     */
    public Bucket<V> update(V updateValue, long updatePointer) {
        if (!modifiable) {
            throw new UnsupportedOperationException();
        }

        Assert.that(updatePointer >= 0);
        Assert.that(updateValue != null);

        // The first record sets all four bounds directly, because the null values cannot be
        // compared and the sentinels would be left in place.
        if (count == 0) {
            minValue = updateValue;
            maxValue = updateValue;

            minPointer = updatePointer;
            maxPointer = updatePointer;
        } else {
            if (updateValue.compareTo(maxValue) > 0) {
                maxValue = updateValue;
            }

            if (updateValue.compareTo(minValue) < 0) {
                minValue = updateValue;
            }

            if (updatePointer > maxPointer) {
                maxPointer = updatePointer;
            }

            if (updatePointer < minPointer) {
                minPointer = updatePointer;
            }
        }

        // Incremented for every call, even when the value and pointer repeat ones already held.
        count += 1;
        return this;
    }

    /**
     * 合并一个 Bucket 到当前 Bucket 中
     *
     * @param bucket 需要合并到当前 Bucket 中的 Bucket
     * @return 当前 Bucket 本身
     */
    public Bucket<V> update(Bucket<V> bucket) {
        // A null or empty argument returns before the modifiable check, so a frozen bucket still
        // accepts this no-op merge.
        if (bucket == null || bucket.getCount() == 0) {
            return this;
        }

        if (!modifiable) {
            throw new UnsupportedOperationException();
        }

        // An empty target takes the other bucket's count and bounds as they are.
        if (count == 0) {
            count = bucket.count;

            maxValue = bucket.maxValue;
            minValue = bucket.minValue;

            maxPointer = bucket.maxPointer;
            minPointer = bucket.minPointer;
        } else {
            count += bucket.count;

            // On equal values the current bucket's own objects are kept.
            maxValue = maxValue.compareTo(bucket.maxValue) >= 0 ? maxValue : bucket.maxValue;
            minValue = minValue.compareTo(bucket.minValue) < 0 ? minValue : bucket.minValue;

            maxPointer = Math.max(maxPointer, bucket.maxPointer);
            minPointer = Math.min(minPointer, bucket.minPointer);
        }
        return this;
    }

    /**
     * 将当前 Bucket 设定为不可更新的状态
     */
    public Bucket<V> asUnmodifiable() {
        this.modifiable = false;
        return this;
    }

    /**
     * 记录数量
     */
    public long getCount() {
        return count;
    }

    /**
     * 获取当前 Bucket 按值比较得到的最小值
     */
    public V getMinValue() {
        return minValue;
    }

    /**
     * 获取当前 Bucket 按值比较得到的最大值
     */
    public V getMaxValue() {
        return maxValue;
    }

    /**
     * 获取当前 Bucket 中最小的记录指针
     */
    public long getMinPointer() {
        return minPointer;
    }

    /**
     * 获取当前 Bucket 中最大的记录指针
     */
    public long getMaxPointer() {
        return maxPointer;
    }

    /**
     * 记录指针的范围 [minPointer, maxPointer + 1), 没有记录时返回 null
     */
    public Interval<Long> getRecordIndexRange() {
        // Pointers 10 to 14 give the half-open interval [10, 15).
        return count > 0 ? new Interval<>(getMinPointer(), getMaxPointer() + 1) : null;
    }

    /**
     * 判断当前分区是否命中一个值
     *
     * @param value 需要判断的值
     * @return 当前分区是否命中一个值
     */
    public boolean contains(V value) {
        if (count == 0) {
            return false;
        } else if (count == 1) {
            return minValue.compareTo(value) == 0;
        } else if (count == 2) { // 如果所有的元素只有两个, 那么无需对中间区间进行匹配
            return minValue.compareTo(value) == 0 || maxValue.compareTo(value) == 0;
        } else {
            // With three or more records, the whole inclusive value range counts as a hit.
            return minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }
    }

    /**
     * 判断当前分区是否可以完全匹配一个值区间[startValue, endValue]
     */
    public boolean contains(V startValue, V endValue) {
        if (count == 0 || startValue == null || endValue == null) {
            return false;
        }

        // True only when [startValue, endValue] lies fully inside [minValue, maxValue].
        return minValue.compareTo(startValue) <= 0 && maxValue.compareTo(endValue) >= 0;
    }

    /**
     * 当前分区是否和一个区间有重合
     *
     * @param startValue 需要判断的值区间 start
     * @param endValue   需要判断的值区间 end
     */
    public boolean overlaps(V startValue, V endValue) {
        if (count == 0) {
            return false;
        }

        // A null bound is open, so a null start with end 50 matches any bucket whose minValue is
        // at most 50.
        if (startValue == null && endValue == null) {
            return true;
        } else if (startValue == null) {
            return minValue.compareTo(endValue) <= 0;
        } else if (endValue == null) {
            return maxValue.compareTo(startValue) >= 0;
        } else {
            return ValueUtils.intersect(startValue, endValue, minValue, maxValue);
        }
    }

    /**
     * 当前分区索引的指针是否紧凑, 可以视作一块单独的连续区域
     */
    public boolean isCompact() {
        // Count 3 with pointers 5..7 is compact (7 - 5 == 2); pointers 5..8 are not.
        return count > 0 && (maxPointer - minPointer == count - 1);
    }

    @Override
    public String toString() {
        return getCount() + " records in total, " + "valueRange=[" + getMinValue() + ", " + getMaxValue() + "], pointerRange=[" + getMinPointer() + ", " + getMaxPointer() + "]";
    }

    @Override
    public int compareTo(Bucket<V> o) {
        // Ties on each key fall through to the next: minValue, maxValue, minPointer, maxPointer,
        // then count.
        int status = minValue.compareTo(o.minValue);
        if (status == 0) {
            status = maxValue.compareTo(o.maxValue);
            if (status == 0) {
                status = Long.compare(minPointer, o.minPointer);
                if (status == 0) {
                    status = Long.compare(maxPointer, o.maxPointer);
                    if (status == 0) {
                        status = Long.compare(count, o.count);
                    }
                }
            }
        }
        return status;
    }
}
