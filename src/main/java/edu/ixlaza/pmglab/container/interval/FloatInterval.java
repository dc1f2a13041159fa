package edu.ixlaza.pmglab.container.interval;

/**
 * Range of floats where NaN marks an open side: NaN as start means no lower bound and NaN as end
 * no upper bound, so (Float.NaN, 0.5) is "~0.5". Bounds that are both set must satisfy start <= end.
 */
public final class FloatInterval {
    private final float start;
    private final float end;

    public FloatInterval(float start, float end) {
        // Comparisons with NaN are false, so an open side never fails this check.
        if (start > end) {
            throw new IllegalArgumentException("start > end");
        }

        this.start = start;
        this.end = end;
    }

    public float start() {
        return this.start;
    }

    public float end() {
        return this.end;
    }

    /**
     * Both bounds are included; an open side accepts every value on its side.
     */
    public boolean contains(float value) {
        return contains(value, true);
    }

    /**
     * With containsEnd false the upper bound is excluded, so 0~0.5 then holds 0 but not 0.5. An
     * open side accepts every value on its side.
     */
    public boolean contains(float value, boolean containsEnd) {
        // Written as a negated <= so that a NaN value fails any set lower bound. A NaN value is
        // contained only when both sides are open.
        if (!Float.isNaN(this.start) && !(this.start <= value)) {
            return false;
        }

        // A NaN value fails both comparisons here, so it passes only when the end is open.
        return Float.isNaN(this.end) || (containsEnd ? value <= this.end : value < this.end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FloatInterval)) {
            return false;
        }
        FloatInterval that = (FloatInterval) o;
        // Float.compare makes NaN bounds equal, so intervals open on the same side compare equal,
        // while 0.0 and -0.0 stay distinct.
        return Float.compare(this.start, that.start) == 0 && Float.compare(this.end, that.end) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(this.start) + Float.hashCode(this.end);
    }

    @Override
    public String toString() {
        return (Float.isNaN(this.start) ? "" : String.valueOf(this.start)) + "~" + (Float.isNaN(this.end) ? "" : String.valueOf(this.end));
    }
}
