/*
 * Stand-in for the IGV bigWig/bigBed reader (org.broad.igv.bbfile), written here because that library
 * is not served by Maven Central. Only the members its callers use.
 */
package org.broad.igv.bbfile;

/**
 * One bigBed record over the 0-based half-open interval [startBase, endBase); the fields after the
 * third BED column are kept as text.
 */
public class BedFeature {
    private final String chromosome;
    private final int startBase;
    private final int endBase;
    private final String[] restOfFields;

    BedFeature(String chromosome, int startBase, int endBase, String[] restOfFields) {
        this.chromosome = chromosome;
        this.startBase = startBase;
        this.endBase = endBase;
        this.restOfFields = restOfFields;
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

    public String[] getRestOfFields() {
        return restOfFields;
    }
}
