package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Unphased biallelic genotypes read from a PGEN file as hardcalls, one byte per individual holding
 * the count of allele 1 (0, 1 or 2); any other value (pgenlib writes -9) is missing.
 */
public class LitePGENGenotypes extends IGenotypes {
    private static final Genotype[] DECODER = {Genotype.of(0, 0), Genotype.of(0, 1), Genotype.of(1, 1)};

    final byte[] hardcalls;
    final ICounter counter;

    /**
     * The counter is returned as given and is never recomputed from hardcalls.
     */
    public LitePGENGenotypes(byte[] hardcalls, ICounter counter) {
        this.hardcalls = hardcalls;
        this.counter = counter;
    }

    @Override
    public boolean isPhased() {
        return false;
    }

    @Override
    public int size() {
        return hardcalls.length;
    }

    @Override
    public Genotype get(int index) {
        // There is no range check here, so an index outside the array throws from the array
        // access.
        byte code = hardcalls[index];
        // Codes 0 to 2 index DECODER directly. Any other value, negative or above 2, reads as
        // missing.
        return code >= 0 && code <= 2 ? DECODER[code] : Genotype.MISSING;
    }

    @Override
    public ICounter counter() {
        return counter;
    }
}
