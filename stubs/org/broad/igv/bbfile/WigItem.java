/*
 * Stand-in for the IGV bigWig/bigBed reader (org.broad.igv.bbfile), written here because that library
 * is not served by Maven Central. Only the members its callers use.
 */
package org.broad.igv.bbfile;

/**
 * One bigWig value over the 0-based half-open interval [startBase, endBase).
 */
public class WigItem {
    private final String chromosome;
    private final int startBase;
    private final int endBase;
    private final float wigValue;

    WigItem(String chromosome, int startBase, int endBase, float wigValue) {
        this.chromosome = chromosome;
        this.startBase = startBase;
        this.endBase = endBase;
        this.wigValue = wigValue;
    }

    public String getChromosome() {
        return chromosome;
    }

    public int getStartBase() {
        return startBase;
    }

    public int getEndBase() {
        return endBase;
    }

    public float getWigValue() {
        return wigValue;
    }
}
