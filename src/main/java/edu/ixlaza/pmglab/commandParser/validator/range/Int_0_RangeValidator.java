/*
 * Singleton Integer validator for non-negative values.
 */
package edu.ixlaza.pmglab.commandParser.validator.range;

import edu.ixlaza.pmglab.container.interval.Interval;

/**
 * Accepts values in [0, 2147483647].
 */
public enum Int_0_RangeValidator implements IRangeValidator<Integer> {
    INSTANCE;

    /**
     * With Integer.MAX_VALUE as the end, every non-negative int passes; only negatives and null
     * fail.
     */
    private final Interval<Integer> range = new Interval<>(0, Integer.MAX_VALUE);

    @Override
    public Interval<Integer> range() {
        return this.range;
    }
}
