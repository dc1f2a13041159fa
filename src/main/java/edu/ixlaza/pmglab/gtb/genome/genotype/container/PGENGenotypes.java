package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes read from a PGEN file as allele codes, two per individual (pgenlib's read_alleles
 * layout); negative codes (-9) are missing alleles.
 */
public class PGENGenotypes extends IGenotypes {
    final boolean phased;
    final int[] alleles;
    ICounter counter;

    /**
     * @param counter the counter of these genotypes, or null to count them on first use
     */
    public PGENGenotypes(boolean phased, int[] alleles, ICounter counter) {
        this.phased = phased;
        this.alleles = alleles;
        this.counter = counter;
    }

    @Override
    public boolean isPhased() {
        return phased;
    }

    @Override
    public int size() {
        // There are two codes per individual, so an odd trailing code is ignored.
        return alleles.length / 2;
    }

    @Override
    public Genotype get(int index) {
        int left = alleles[index * 2];
        int right = alleles[index * 2 + 1];
        // Every negative code becomes -1, so all missing alleles look alike.
        Genotype genotype = Genotype.of(left < 0 ? -1 : left, right < 0 ? -1 : right);
        // When the data is unphased, calls are returned in unphased form whatever the stored
        // order.
        return phased ? genotype : genotype.toUnPhased();
    }

    @Override
    public synchronized ICounter counter() {
        // Built from the genotypes on first use when none was passed in, then cached.
        if (counter == null) {
            counter = ICounter.instanceOf(this);
        }
        return counter;
    }
}
