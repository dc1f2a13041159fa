package edu.ixlaza.pmglab.container.interval;

/**
 * Range of doubles where NaN marks an open side: NaN as start means no lower bound and NaN as end
 * no upper bound, so (Double.NaN, 0.5) is "~0.5". Bounds that are both set must satisfy start <= end.
 */
public final class DoubleInterval {
    private final double start;
    private final double end;

    public DoubleInterval(double start, double end) {
        // Comparisons with NaN are false, so an open side never fails this check.
        if (start > end) {
            throw new IllegalArgumentException("start > end");
        }

        this.start = start;
        this.end = end;
    }

    public double start() {
        return this.start;
    }

    public double end() {
        return this.end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DoubleInterval)) {
            return false;
        }
        DoubleInterval that = (DoubleInterval) o;
        // Double.compare treats NaN as equal to NaN, so two intervals open on the same side are
        // equal. It also tells 0.0 from -0.0, unlike ==.
        return Double.compare(this.start, that.start) == 0 && Double.compare(this.end, that.end) == 0;
    }

    @Override
    public int hashCode() {
        // Built from Double.hashCode, which agrees with Double.compare on NaN and signed zero, so
        // it stays consistent with equals.
        return 31 * Double.hashCode(this.start) + Double.hashCode(this.end);
    }

    @Override
    public String toString() {
        return (Double.isNaN(this.start) ? "" : String.valueOf(this.start)) + "~" + (Double.isNaN(this.end) ? "" : String.valueOf(this.end));
    }
}
