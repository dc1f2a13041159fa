package edu.ixlaza.pmglab.gtb.genome.coordinate;

/**
 * How a position counts bases: from 0 (BED-like, half-open) or from 1 (VCF-like).
 */
public enum PositionType {
    /**
     * A base at 1-based position 100 is at 0-based position 99.
     */
    ZERO_BASED,
    ONE_BASED
}
