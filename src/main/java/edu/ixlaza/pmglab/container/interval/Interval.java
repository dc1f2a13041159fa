/*
 * Represents an immutable closed range over any Comparable type, and it rejects null endpoints and
 * a start that compares above the end. Containment, overlap and intersection all rely on
 * compareTo, and a containsEnd flag chooses between inclusive and half-open ends. For
 * intersections, ValueUtils supplies the larger start and the smaller end, and compareTo orders
 * ranges by start, then end.
 */
package edu.ixlaza.pmglab.container.interval;

import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Objects;

public final class Interval<V extends Comparable<V>> implements Comparable<Interval<V>> {
    private final V start;
    private final V end;

    public Interval(V start, V end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("null endpoint");
        }

        if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException("start > end");
        }

        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return this.start + "~" + this.end;
    }

    public V start() {
        return this.start;
    }

    public V end() {
        return this.end;
    }

    public boolean contains(V value) {
        if (value == null) {
            throw new IllegalArgumentException("null value");
        }

        // Only compareTo is used, so 3~5 contains both 3 and 5.
        if (this.start.compareTo(value) > 0) {
            return false;
        }

        return this.end.compareTo(value) >= 0;
    }

    public boolean contains(V value, boolean containsEnd) {
        if (value == null) {
            throw new IllegalArgumentException("null value");
        }

        // containsEnd false makes the end exclusive, so 3~5 then holds 3 and 4 but not 5.
        if (this.start.compareTo(value) > 0) {
            return false;
        }

        return ((containsEnd) && (this.end.compareTo(value) >= 0)) || (this.end.compareTo(value) > 0);
    }

    public boolean contains(V start, V end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("null endpoints");
        }

        // This also requires the given start not to exceed the given end, so an inverted pair is
        // never contained.
        return ((this.start.compareTo(start) <= 0) && (start.compareTo(end) <= 0) && (this.end.compareTo(end) >= 0));
    }

    public boolean overlaps(Interval<V> otherInterval) {
        return overlaps(otherInterval, true);
    }

    public boolean overlaps(Interval<V> otherInterval, boolean containsEnd) {
        // The identity shortcut returns true before the null check runs.
        if (otherInterval == this) {
            return true;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        V start = ValueUtils.max(this.start, otherInterval.start());
        V end = ValueUtils.min(this.end, otherInterval.end());

        // Touching ranges such as 1~3 and 3~5 meet at 3, so they overlap only when containsEnd is
        // true.
        if (containsEnd) {
            return start.compareTo(end) <= 0;
        } else {
            return start.compareTo(end) < 0;
        }
    }

    public boolean overlaps(V start, V end) {
        return overlaps(start, end, true);
    }

    public boolean overlaps(V start, V end, boolean containsEnd) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("null endpoints");
        }

        // The parameters are replaced by the intersection bounds, and they are non-null because of
        // the check above.
        start = ValueUtils.max(this.start, start);
        end = ValueUtils.min(this.end, end);

        if (containsEnd) {
            return start.compareTo(end) <= 0;
        } else {
            return start.compareTo(end) < 0;
        }
    }

    /**
     * Returns this or otherInterval when the intersection equals one of them, checking this first.
     * It returns null when the ranges are disjoint and a new range otherwise, so 1~5 with 3~9
     * yields 3~5.
     */
    public Interval<V> getOverlaps(Interval<V> otherInterval) {
        if (otherInterval == this) {
            return this;
        }

        if (otherInterval == null) {
            throw new IllegalArgumentException("null interval");
        }

        V start = ValueUtils.max(this.start, otherInterval.start());
        V end = ValueUtils.min(this.end, otherInterval.end());

        if (start.compareTo(this.start) == 0 && end.compareTo(this.end) == 0) {
            return this;
        }

        if (start.compareTo(otherInterval.start()) == 0 && end.compareTo(otherInterval.end()) == 0) {
            return otherInterval;
        }

        if (start.compareTo(end) > 0) {
            return null;
        }

        return new Interval<>(start, end);
    }

    public Interval<V> getOverlaps(V start, V end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("null endpoints");
        }

        start = ValueUtils.max(this.start, start);
        end = ValueUtils.min(this.end, end);

        // A raw pair is never returned as given; the result is this, null or a new range.
        if (start.compareTo(this.start) == 0 && end.compareTo(this.end) == 0) {
            return this;
        }

        if (start.compareTo(end) > 0) {
            return null;
        }

        return new Interval<>(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval<?> interval = (Interval<?>) o;

        // The endpoints are compared here with equals, not compareTo.
        return Objects.equals(this.start, interval.start) && Objects.equals(this.end, interval.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start(), end());
    }

    @Override
    public int compareTo(Interval<V> o) {
        // end breaks ties between equal starts.
        int status = this.start.compareTo(o.start);

        if (status == 0) {
            status = this.end.compareTo(o.end);
        }

        return status;
    }
}
