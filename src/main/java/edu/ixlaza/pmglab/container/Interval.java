/*
 * A generic interval whose bounds may be null, each null side being unbounded. The constructor
 * rejects NaN bounds and derives the nullity flag once. contains tests membership with each end
 * chosen open or closed, overlapsWith intersects two intervals into a new one, and the static
 * divide cuts a Long interval into pieces. equals and hashCode look only at the two bounds, which
 * is enough because nullity follows from them.
 */
package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.util.Objects;

/**
 * @Description: the class mimic interval, that is a contiguous span of numbers bounded by a minimum and maximum value
 */
public class Interval<K extends Comparable<K>> {
    /**
     * A null start means no lower bound, as contains and toString treat it.
     */
    private final K start;
    private final K end;

    /**
     * True only when both bounds are set and start compares greater than end, so the interval
     * holds no value; a side left null can never make it empty.
     */
    private final boolean nullity;

    /**
     * Copies the three fields directly, so the NaN checks are not run again.
     */
    public Interval(Interval<K> interval) {
        this.start = interval.start();
        this.end = interval.end();
        this.nullity = interval.nullity();
    }

    public Interval(K start, K end) {
        // Only Float and Double bounds are checked for NaN; other Comparable types pass through
        // unchecked.
        if ((start instanceof Float && Float.isNaN((Float) start)) || (start instanceof Double && Double.isNaN((Double) start))) {
            // 检查浮点数
            throw new UnsupportedOperationException("NaN");
        }

        if ((end instanceof Float && Float.isNaN((Float) end)) || (end instanceof Double && Double.isNaN((Double) end))) {
            // 检查浮点数
            throw new UnsupportedOperationException("NaN");
        }

        this.start = start;
        this.end = end;
        // Example: (5, 3) gives nullity true, (3, 5) and (5, null) give false.
        this.nullity = this.start != null && this.end != null && this.start.compareTo(this.end) > 0;
    }

    public static <K extends Comparable<K>> Interval<K> of(K start, K end) {
        return new Interval<>(start, end);
    }

    /**
     * A missing bound prints as nothing around the dash: (null, 7) gives "-7", (2, null) gives
     * "2-", and both null give "-".
     */
    public String toString() {
        if (start == null) {
            if (end == null) {
                return "-";
            } else {
                return "-" + end;
            }
        } else {
            if (end == null) {
                return start + "-";
            } else {
                return start + "-" + end;
            }
        }
    }

    public K start() {
        return start;
    }

    public K end() {
        return end;
    }

    public boolean nullity() {
        return nullity;
    }

    /**
     * Check whether current interval represents a numerical contains
     *
     * @param value target value
     * @return whether target value is in current interval
     */
    public boolean contains(Object value, boolean containsStart, boolean containsEnd) {
        // With no bounds every value is contained, whatever the flags.
        if (start == null && end == null) {
            return true;
        }

        if (start == null) {
            if (containsEnd) {
                return end.compareTo((K) value) >= 0;
            } else {
                return end.compareTo((K) value) > 0;
            }
        } else if (end == null) {
            if (containsStart) {
                return start.compareTo((K) value) <= 0;
            } else {
                return start.compareTo((K) value) < 0;
            }
        }

        // Example: for [2, 5] and value 5, containsEnd false gives end.compareTo(5) == 0, which is
        // not > 0, so the result is false. An interval with nullity set contains nothing, since no
        // value can be at least start and at most end.
        if (containsStart) {
            if (start.compareTo((K) value) > 0) {
                return false;
            }
        } else {
            if (start.compareTo((K) value) >= 0) {
                return false;
            }
        }

        if (containsEnd) {
            return end.compareTo((K) value) >= 0;
        } else {
            return end.compareTo((K) value) > 0;
        }
    }

    /**
     * Return the overlapping area between two intervals; if there is no intersection, the returned interval has
     * nullity set.
     *
     * @param other other interval
     * @return overlapped interval
     */
    public Interval<K> overlapsWith(Interval<K> other) {
        // A null other leaves this interval unchanged.
        if (other == null) {
            return this;
        }

        // A null start on one side takes the other side's start, so (null, 8) overlapped with (5,
        // null) gives (5, 8).
        K start;
        if (this.start == null) {
            start = other.start();
        } else if (other.start() == null) {
            start = this.start;
        } else {
            start = ValueUtils.max(this.start, other.start());
        }

        K end;
        if (this.end == null) {
            end = other.end();
        } else if (other.end() == null) {
            end = this.end;
        } else {
            end = ValueUtils.min(this.end, other.end());
        }

        // Built through the constructor so nullity is recomputed; if the combined start passes the
        // combined end, the result is marked empty rather than null.
        return new Interval<>(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance never equals a plain Interval.
        if (o == null || getClass() != o.getClass()) return false;
        Interval<?> range = (Interval<?>) o;
        return Objects.equals(start(), range.start()) &&
                Objects.equals(end(), range.end());
    }

    @Override
    public int hashCode() {
        return Objects.hash(start(), end());
    }

    /**
     * split given interval to pieces
     *
     * @param interval    the interval to split
     * @param expectSize  number of pieces
     * @param containsEnd whether each interval includes the end point
     * @return split intervals
     */
    public static BaseArray<Interval<Long>> divide(Interval<Long> interval, final int expectSize, boolean containsEnd) {
        // Needs both bounds, end not below start, and at least one piece; otherwise
        // UnsupportedOperationException.
        if (interval.start() == null || interval.end() == null || interval.end() < interval.start() || expectSize <= 0) {
            throw new UnsupportedOperationException();
        }

        BaseArray<Interval<Long>> intervals = new Array<>(expectSize, true);
        long start = interval.start();

        if (containsEnd) {
            // Closed pieces of step + 1 integers, step = max(1, span / expectSize); each next
            // piece starts one past the last end. Example: [0, 10] with 3 gives step 3 and [0, 3],
            // [4, 7], [8, 10]. The count may differ from expectSize: [0, 10] with 5 gives four
            // pieces, and [5, 5] gives just [5, 5].
            long eachIntervalSize = Math.max(1, (interval.end() - interval.start()) / expectSize), end = Math.min(start + eachIntervalSize, interval.end());

            // 包含末尾的划分
            while (start <= end) {
                intervals.add(new Interval<>(start, end));
                start = end + 1;
                end = Math.min(start + eachIntervalSize, interval.end());
            }
        } else {
            // 剩余空间绰绰有余
            if (interval.end() - interval.start() <= expectSize) {
                // When the span is no larger than expectSize, unit pieces are made: [3, 6] with 5
                // gives [3, 4], [4, 5], [5, 6], and start equal to end gives none.
                for (int i = 0; i < interval.end() - interval.start(); ++i) {
                    intervals.add(new Interval<>(interval.start() + i, interval.start() + 1 + i));
                }
            } else {
                // Cut points are start + span * i / expectSize with integer division, the last
                // forced to end, and neighbours share endpoints. Example: [0, 10] with 3 gives
                // points 0, 3, 6, 10 and pieces [0, 3], [3, 6], [6, 10].
                long[] pointer = new long[expectSize + 1];
                for (int i = 0; i < expectSize; ++i) {
                    pointer[i] = interval.start() + (interval.end() - interval.start()) * i / expectSize;
                }
                pointer[expectSize] = interval.end();

                for (int i = 0; i < expectSize; ++i) {
                    intervals.add(new Interval<>(pointer[i], pointer[i + 1]));
                }
            }
        }

        return intervals;
    }
}
