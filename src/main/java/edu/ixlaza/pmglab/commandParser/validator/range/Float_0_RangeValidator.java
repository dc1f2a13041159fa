/*
 * Singleton Float validator for non-negative values.
 */
package edu.ixlaza.pmglab.commandParser.validator.range;

import edu.ixlaza.pmglab.container.interval.Interval;

/**
 * Accepts values in [0, +inf).
 */
public enum Float_0_RangeValidator implements IRangeValidator<Float> {
    INSTANCE;

    /**
     * With infinity as the end there is no finite upper limit: 1e30f passes, and -0.5f fails.
     */
    private final Interval<Float> range = new Interval<>(0f, Float.POSITIVE_INFINITY);

    @Override
    public Interval<Float> range() {
        return this.range;
    }
}
