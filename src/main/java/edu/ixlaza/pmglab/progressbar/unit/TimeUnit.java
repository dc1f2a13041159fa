package edu.ixlaza.pmglab.progressbar.unit;

/**
 * Each size is how many of this unit make one of the next, e.g. 60 s per min.
 */
public enum TimeUnit implements IUnit {
    /**
     * convert() climbs from milliseconds while the value reaches the step size: 90,000 ms becomes
     * 1.5 min. Larger values stay in days.
     */
    MILLIS("ms", 1000),
    SECONDS("s", 60),
    MINUTES("min", 60),
    HOURS("h", 24),
    DAYS("d", 1);

    final String unit;
    final int size;

    TimeUnit(String unit, int size) {
        this.unit = unit;
        this.size = size;
    }

    @Override
    public String getUnit() {
        return this.unit;
    }

    @Override
    public int getUnitSize() {
        return this.size;
    }
}
