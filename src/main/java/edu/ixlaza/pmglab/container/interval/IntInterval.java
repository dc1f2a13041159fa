/*
 * Represents an immutable closed range of ints whose start never exceeds its end, which the
 * constructor enforces. contains, overlaps and getOverlaps work from an intersection built from
 * the larger start and the smaller end. A containsEnd flag switches those checks between inclusive
 * and half-open ends. The static merge folds a list sorted by start into ranges that neither
 * overlap nor touch, and compareTo supplies that start-then-end order. divide splits one range
 * into consecutive pieces of near-equal size.
 */
package edu.ixlaza.pmglab.container.interval;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

import java.util.Objects;

public final class IntInterval implements Comparable<IntInterval> {
    private final int start;
    private final int end;

    /**
     * Equal endpoints are allowed, giving a one-value range such as 5~5.
     */
    public IntInterval(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("start > end");
        }

        this.start = start;
        this.end = end;
    }

    /**
     * merge the ordered intervals
     */
    public static List<IntInterval> merge(List<IntInterval> intervals) {
        // The input must be sorted by start, as compareTo sorts it, and null entries are skipped.
        // Ranges that are unchanged come back as the same instances, and a new instance is built
        // only when a range grows.
        Assert.that(intervals != null);

        if (intervals.size() == 0) {
            return new List<>(0);
        }

        if (intervals.size() == 1) {
            return List.singleton(intervals.fastGet(0));
        }

        List<IntInterval> output = new List<>();
        int offset = -1;

        // Finds the first non-null entry to seed the output; if every entry is null the result is
        // empty.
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
            // last is the tail of the output, and every merge rewrites that slot through fastSet
            // at size - 1 instead of appending.
            IntInterval last = output.lastGet(0);
            IntInterval curr = intervals.fastGet(i);

            if (curr != null) {
                // A start below the tail's start means the input was not ordered, so the method
                // throws.
                if (curr.start() < last.start()) {
                    throw new IllegalArgumentException("Ordered intervals are required here");
                }

                // When the starts are equal, the range that ends later is kept, so 2~4 then 2~7
                // leaves 2~7.
                if (last.start() == curr.start()) {
                    if (last.end() < curr.end()) {
                        output.fastSet(output.size() - 1, curr);
                    }
                } else if (last.end() + 1 >= curr.start()) {
                    int start = last.start();
                    int end = Math.max(curr.end(), last.end());

                    if (end != last.end()) {
                        output.fastSet(output.size() - 1, new IntInterval(start, end));
                    }
                } else {
                    output.add(curr);
                }
            }
        }

        return output;
    }

    public int start() {
        return this.start;
    }

    public int end() {
        return this.end;
    }

    public boolean contains(int value) {
        if (this.start > value) {
            return false;
        }

        return this.end >= value;
    }

    /**
     * With containsEnd false the range acts as half-open, so 3~5 contains 3 and 4 but not 5.
     */
    public boolean contains(int value, boolean containsEnd) {
        if (this.start > value) {
            return false;
        }

        return ((containsEnd) && (this.end >= value)) || (this.end > value);
    }

    public boolean contains(int start, int end) {
        // This is also false when the given start exceeds the given end, so an inverted pair is
        // never contained.
        return ((this.start <= start) && (start <= end) && (this.end >= end));
    }

    public boolean overlaps(IntInterval otherInterval) {
        return overlaps(otherInterval, true);
    }

    /**
     * With containsEnd false, ranges that only touch do not overlap. For 1~3 and 3~5 the bounds
     * are 3 and 3, which gives true when inclusive and false when exclusive. The identity shortcut
     * runs before the null check.
     */
    public boolean overlaps(IntInterval otherInterval, boolean containsEnd) {
        if (otherInterval == this) {
            return true;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        int start = Math.max(this.start, otherInterval.start());
        int end = Math.min(this.end, otherInterval.end());

        if (containsEnd) {
            return start <= end;
        } else {
            return start < end;
        }
    }

    public boolean overlaps(int start, int end) {
        return overlaps(start, end, true);
    }

    public boolean overlaps(int start, int end, boolean containsEnd) {
        // The parameters are overwritten with the intersection bounds, and the given pair is not
        // checked for order.
        start = Math.max(this.start, start);
        end = Math.min(this.end, end);

        if (containsEnd) {
            return start <= end;
        } else {
            return start < end;
        }
    }

    /**
     * Returns this or otherInterval when the intersection equals one of them, null when the ranges
     * are disjoint, and otherwise a new range. For example, 1~5 with 3~9 gives a new 3~5, while
     * 1~5 with 2~4 returns the argument itself.
     */
    public IntInterval getOverlaps(IntInterval otherInterval) {
        if (otherInterval == this) {
            return this;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        int start = Math.max(this.start, otherInterval.start());
        int end = Math.min(this.end, otherInterval.end());

        // When both ranges are equal by value, this is returned because it is checked first.
        if (start == this.start && end == this.end) {
            return this;
        }

        if (start == otherInterval.start() && end == otherInterval.end()) {
            return otherInterval;
        }

        if (start > end) {
            return null;
        }

        return new IntInterval(start, end);
    }

    public IntInterval getOverlaps(int start, int end) {
        // A raw pair is never returned as given; the result is this, null or a fresh range.
        start = Math.max(this.start, start);
        end = Math.min(this.end, end);

        if (start == this.start && end == this.end) {
            return this;
        }

        if (start > end) {
            return null;
        }

        return new IntInterval(start, end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start(), end());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntInterval range = (IntInterval) o;

        return start() == range.start() && end() == range.end();
    }

    @Override
    public String toString() {
        return this.start + "~" + this.end;
    }

    /**
     * Splits the range into expectSize consecutive pieces whose sizes differ by at most one, and
     * the first length % expectSize pieces take the extra unit. With containsEnd true the pieces
     * are disjoint closed ranges. With it false they are half-open, and neighbours share an
     * endpoint.
     */
    public List<IntInterval> divide(int expectSize, boolean containsEnd) {
        if (expectSize <= 0) {
            throw new IllegalArgumentException();
        }

        List<IntInterval> intervals = new List<>(expectSize);
        // length counts values when the end is included and steps otherwise, so 0~10 gives 11 or
        // 10.
        int length = this.end - this.start + (containsEnd ? 1 : 0);

        if (expectSize >= length) { // 如果子组的数量超过片段数
            if (containsEnd) {
                // Each value becomes its own piece, so the list can be shorter than expectSize,
                // and it is empty for 4~4 with containsEnd false.
                for (int i = 0; i < length; i++) {
                    intervals.add(new IntInterval(this.start + i, this.start + i));
                }
            } else {
                for (int i = 0; i < length; i++) {
                    intervals.add(new IntInterval(this.start + i, this.start + i + 1));
                }
            }
            return intervals;
        }

        int eachIntervalLength = length / expectSize;
        int addOnes = length % expectSize;
        // pointer holds the piece boundaries, and the last one is pinned to end so no remainder is
        // lost.
        int[] pointer = new int[expectSize + 1];
        pointer[expectSize] = this.end;

        if (containsEnd) {
            // Starting one below start lets each closed piece begin at the previous boundary + 1.
            // For 0~10 into 3 pieces: length 11, base 3 and remainder 2 give boundaries -1,3,7,10
            // and pieces 0~3,4~7,8~10.
            pointer[0] = this.start - 1;

            for (int i = 1; i < expectSize; i++) {
                if (i <= addOnes) {
                    pointer[i] = pointer[i - 1] + eachIntervalLength + 1;
                } else {
                    pointer[i] = pointer[i - 1] + eachIntervalLength;
                }
            }

            for (int i = 0; i < expectSize; i++) {
                intervals.add(new IntInterval(pointer[i] + 1, pointer[i + 1]));
            }

        } else {
            // Half-open pieces reuse the boundaries directly. For 0~10 into 3 pieces: length 10,
            // base 3 and remainder 1 give boundaries 0,4,7,10 and pieces 0~4,4~7,7~10.
            pointer[0] = this.start;

            for (int i = 1; i < expectSize; i++) {
                if (i <= addOnes) {
                    pointer[i] = pointer[i - 1] + eachIntervalLength + 1;
                } else {
                    pointer[i] = pointer[i - 1] + eachIntervalLength;
                }
            }

            for (int i = 0; i < expectSize; i++) {
                intervals.add(new IntInterval(pointer[i], pointer[i + 1]));
            }

        }

        return intervals;

    }

    @Override
    public int compareTo(IntInterval o) {
        // The int endpoints are widened to long for the comparison, and end breaks ties between
        // equal starts.
        int status = Long.compare(this.start, o.start);

        if (status == 0) {
            status = Long.compare(this.end, o.end);
        }

        return status;
    }
}
