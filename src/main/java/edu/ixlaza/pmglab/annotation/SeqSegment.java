package edu.ixlaza.pmglab.annotation;

import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

/**
 * A segment [start, end) of a chromosome, such as an exon (0-based start, as in the gene model
 * tables).
 */
public class SeqSegment {
    /**
     * Not set by either constructor, so it stays null unless assigned.
     */
    public Chromosome chromID;
    public int start;
    public int end;

    public SeqSegment() {
    }

    /**
     * start is 0-based inclusive and end exclusive, so the length is end - start.
     */
    public SeqSegment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public Chromosome getChromID() {
        return chromID;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
