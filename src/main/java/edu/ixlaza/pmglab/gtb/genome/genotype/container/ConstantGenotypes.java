/*
 * Represents size copies of one genotype without storing any per-sample data. get returns the same
 * Genotype for every valid index, and the counter is a LiteCounter built from only that genotype
 * and the size.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.EmptyCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.LiteCounter;

/**
 * Constant Genotypes
 */
public final class ConstantGenotypes extends IGenotypes {
    final Genotype genotype;
    final boolean phased;
    final int size;
    final ICounter counter;

    public ConstantGenotypes(int size) {
        this(size, null);
    }

    public ConstantGenotypes(int size, Genotype genotype) {
        this(size, false, genotype);
    }

    public ConstantGenotypes(int size, boolean phased, Genotype genotype) {
        // Negative sizes are rejected. Zero is allowed and yields an empty collection.
        if (size < 0)
            throw new IllegalArgumentException("count of genotypes equals to a negative value " + size + " (< 0)");
        // A null genotype becomes MISSING. Any other genotype is converted to unphased form when
        // the collection is unphased, so the stored value agrees with isPhased.
        if (genotype == null) {
            genotype = Genotype.MISSING;
        } else if (!phased) {
            genotype = genotype.toUnPhased();
        }

        this.phased = phased;
        this.size = size;

        // With size 0 the given genotype is dropped and an empty counter is used, so an empty
        // collection never holds a non-missing genotype.
        if (this.size == 0) {
            this.genotype = Genotype.MISSING;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotype = genotype;
            this.counter = new LiteCounter(size, genotype);
        }
    }

    @Override
    public boolean isModifiable() {
        return false;
    }

    @Override
    public boolean isPhased() {
        return phased;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Genotype get(int index) {
        // Bounds are checked explicitly because there is no backing array to raise the exception.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(String.valueOf(index));
        return genotype;
    }

    @Override
    public ICounter counter() {
        return counter;
    }
}
