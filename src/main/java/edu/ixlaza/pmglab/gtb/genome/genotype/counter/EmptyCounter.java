/*
 * Shared LiteCounter of zero genotypes: its counts are zero, its frequency NaN, its iterator empty
 * and its argmax the missing genotype.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.counter;

/**
 * Counter of an empty genotype collection.
 */
public final class EmptyCounter extends LiteCounter {
    private static final EmptyCounter INSTANCE = new EmptyCounter();

    private EmptyCounter() {
        super(0, null);
    }

    public static EmptyCounter INSTANCE() {
        return INSTANCE;
    }
}
