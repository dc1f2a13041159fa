/*
 * Represents an immutable closed range of longs whose start never exceeds its end, which the
 * constructor enforces. contains, overlaps and getOverlaps work from an intersection of the larger
 * start and the smaller end, with a containsEnd flag for inclusive or half-open ends. The static
 * merge fuses a list sorted by start into ranges that neither overlap nor touch, relying on the
 * order that compareTo defines. divide cuts one range into consecutive pieces of near-equal size.
 */
package edu.ixlaza.pmglab.container.interval;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

import java.util.Objects;

public final class LongInterval implements Comparable<LongInterval> {
    private final long start;
    private final long end;

    /**
     * Equal endpoints are allowed, giving a one-value range.
     */
    public LongInterval(long start, long end) {
        if (start > end) {
            throw new IllegalArgumentException("start > end");
        }

        this.start = start;
        this.end = end;
    }

    /**
     * merge the ordered intervals
     */
    public static List<LongInterval> merge(List<LongInterval> intervals) {
        // The input must be sorted by start, and null entries are skipped. Ranges that are not
        // extended are passed through as the same instances.
        Assert.that(intervals != null);

        if (intervals.size() == 0) {
            return new List<>(0);
        }

        if (intervals.size() == 1) {
            return List.singleton(intervals.fastGet(0));
        }

        List<LongInterval> output = new List<>();
        int offset = -1;

        // The first non-null entry seeds the output, and an all-null input gives an empty list.
        for (int i = 0; i < intervals.size(); i++) {
            if (intervals.fastGet(i) != null) {
                offset = i;
                break;
            }
        }

        if (offset == -1) {
            return new List<>(0);
        }

        output.add(intervals.fastGet(offset));

        for (int i = offset + 1; i < intervals.size(); i++) {
            // last is the tail of the output, which merges overwrite in place at index size - 1.
            LongInterval last = output.lastGet(0);
            LongInterval curr = intervals.fastGet(i);

            if (curr != null) {
                // A falling start means the input was unordered, so the method throws.
                if (curr.start() < last.start()) {
                    throw new IllegalArgumentException("Ordered intervals are required here");
                }

                // For an equal start the longer range wins, so 2~4 then 2~7 keeps 2~7.
                if (last.start() == curr.start()) {
                    if (last.end() < curr.end()) {
                        output.fastSet(output.size() - 1, curr);
                    }
                } else if (last.end() + 1 >= curr.start()) {
                    long start = last.start();
                    long end = Math.max(curr.end(), last.end());

                    if (end != last.end()) {
                        output.fastSet(output.size() - 1, new LongInterval(start, end));
                    }
                } else {
                    output.add(curr);
                }
            }
        }

        return output;
    }

    public long start() {
        return this.start;
    }

    public long end() {
        return this.end;
    }

    public boolean contains(long value) {
        if (this.start > value) {
            return false;
        }

        return this.end >= value;
    }

    /**
     * containsEnd false treats the range as half-open, so 3~5 then excludes 5.
     */
    public boolean contains(long value, boolean containsEnd) {
        if (this.start > value) {
            return false;
        }

        return ((containsEnd) && (this.end >= value)) || (this.end > value);
    }

    public boolean contains(long start, long end) {
        // An inverted pair, where the given start exceeds the given end, is never contained.
        return ((this.start <= start) && (start <= end) && (this.end >= end));
    }

    public boolean overlaps(LongInterval otherInterval) {
        return overlaps(otherInterval, true);
    }

    /**
     * For 1~3 and 3~5 the intersection bounds are 3 and 3, so they overlap when containsEnd is
     * true and not when it is false. Identity is checked before null.
     */
    public boolean overlaps(LongInterval otherInterval, boolean containsEnd) {
        if (otherInterval == this) {
            return true;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        long start = Math.max(this.start, otherInterval.start());
        long end = Math.min(this.end, otherInterval.end());

        if (containsEnd) {
            return start <= end;
        } else {
            return start < end;
        }
    }

    public boolean overlaps(long start, long end) {
        return overlaps(start, end, true);
    }

    public boolean overlaps(long start, long end, boolean containsEnd) {
        // The arguments are overwritten with the clipped bounds, and their order is not checked.
        start = Math.max(this.start, start);
        end = Math.min(this.end, end);

        if (containsEnd) {
            return start <= end;
        } else {
            return start < end;
        }
    }

    /**
     * Reuses this or otherInterval when the intersection equals one of them, checking this first,
     * and returns null when the ranges are disjoint. For example, 1~5 with 3~9 builds a new 3~5.
     */
    public LongInterval getOverlaps(LongInterval otherInterval) {
        if (otherInterval == this) {
            return this;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        long start = Math.max(this.start, otherInterval.start());
        long end = Math.min(this.end, otherInterval.end());

        if (start == this.start && end == this.end) {
            return this;
        }

        if (start == otherInterval.start() && end == otherInterval.end()) {
            return otherInterval;
        }

        if (start > end) {
            return null;
        }

        return new LongInterval(start, end);
    }

    public LongInterval getOverlaps(long start, long end) {
        // The result is this, null or a new range, never the raw pair itself.
        start = Math.max(this.start, start);
        end = Math.min(this.end, end);

        if (start == this.start && end == this.end) {
            return this;
        }

        if (start > end) {
            return null;
        }

        return new LongInterval(start, end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start(), end());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LongInterval range = (LongInterval) o;

        return start() == range.start() && end() == range.end();
    }

    @Override
    public String toString() {
        return this.start + "~" + this.end;
    }

    /**
     * Produces expectSize consecutive pieces whose sizes differ by at most one, and the first
     * length % expectSize pieces get one extra unit. Closed pieces are disjoint, while half-open
     * pieces share endpoints with their neighbours.
     */
    public List<LongInterval> divide(int expectSize, boolean containsEnd) {
        if (expectSize <= 0) {
            throw new IllegalArgumentException();
        }

        List<LongInterval> intervals = new List<>(expectSize);
        // For 0~10, length is 11 when the end is counted and 10 otherwise.
        long length = this.end - this.start + (containsEnd ? 1 : 0);

        if (expectSize >= length) { // 如果子组的数量超过片段数
            if (containsEnd) {
                // Each value or step becomes its own piece here, so the result may hold fewer than
                // expectSize pieces, or none for a one-value range with containsEnd false.
                for (int i = 0; i < length; i++) {
                    intervals.add(new LongInterval(this.start + i, this.start + i));
                }
            } else {
                for (int i = 0; i < length; i++) {
                    intervals.add(new LongInterval(this.start + i, this.start + i + 1));
                }
            }
            return intervals;
        }

        long eachIntervalLength = length / expectSize;
        long addOnes = length % expectSize;
        long[] pointer = new long[expectSize + 1];
        // Pinning the last boundary to end keeps the final piece reaching the range's end.
        pointer[expectSize] = this.end;

        if (containsEnd) {
            // For 0~10 into 3 closed pieces: base 3 and remainder 2 give boundaries -1,3,7,10, so
            // the pieces are 0~3,4~7,8~10.
            pointer[0] = this.start - 1;

            for (int i = 1; i < expectSize; i++) {
                if (i <= addOnes) {
                    pointer[i] = pointer[i - 1] + eachIntervalLength + 1;
                } else {
                    pointer[i] = pointer[i - 1] + eachIntervalLength;
                }
            }

            for (int i = 0; i < expectSize; i++) {
                intervals.add(new LongInterval(pointer[i] + 1, pointer[i + 1]));
            }

        } else {
            // For 0~10 into 3 half-open pieces: base 3 and remainder 1 give boundaries 0,4,7,10,
            // so the pieces are 0~4,4~7,7~10.
            pointer[0] = this.start;

            for (int i = 1; i < expectSize; i++) {
                if (i <= addOnes) {
                    pointer[i] = pointer[i - 1] + eachIntervalLength + 1;
                } else {
                    pointer[i] = pointer[i - 1] + eachIntervalLength;
                }
            }

            for (int i = 0; i < expectSize; i++) {
                intervals.add(new LongInterval(pointer[i], pointer[i + 1]));
            }

        }

        return intervals;

    }

    @Override
    public int compareTo(LongInterval o) {
        // Ranges are ordered by start, with end breaking ties, which is the order merge needs.
        int status = Long.compare(this.start, o.start);

        if (status == 0) {
            status = Long.compare(this.end, o.end);
        }

        return status;
    }
}
