/*
 * Singleton Float validator; the inherited check refuses null and any value outside [0, 1].
 */
package edu.ixlaza.pmglab.commandParser.validator.range;

import edu.ixlaza.pmglab.container.interval.Interval;

/**
 * Accepts values in [0, 1].
 */
public enum Float_0_1_RangeValidator implements IRangeValidator<Float> {
    INSTANCE;

    /**
     * Built once and shared by every validation call.
     */
    private final Interval<Float> range = new Interval<>(0f, 1f);

    @Override
    public Interval<Float> range() {
        return this.range;
    }
}
