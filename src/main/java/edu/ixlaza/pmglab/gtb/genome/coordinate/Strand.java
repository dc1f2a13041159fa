package edu.ixlaza.pmglab.gtb.genome.coordinate;

/**
 * Strand of a genomic feature; its text form is "+", "-" or ".".
 */
public enum Strand {
    FORWARD("+"),
    REVERSE("-"),
    UNKNOWN(".");

    final String symbol;

    Strand(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Reads "+" or "-" (any other text is {@link #UNKNOWN}).
     */
    public static Strand get(String strand) {
        if (strand != null) {
            // Surrounding whitespace is ignored. ".", null and any other text give UNKNOWN.
            strand = strand.trim();
            if (strand.equals("+")) {
                return FORWARD;
            } else if (strand.equals("-")) {
                return REVERSE;
            }
        }

        return UNKNOWN;
    }

    public boolean isReverse() {
        return this == REVERSE;
    }

    @Override
    public String toString() {
        // The text form is the symbol, so get(toString()) returns the same constant for all three
        // values.
        return symbol;
    }
}
