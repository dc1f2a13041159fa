/*
 * Decodes the EBEG payload, where each genotype is one byte code at offset + index.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes stored as one byte code each.
 */
public class EBEGCacheGenotypes extends CacheGenotypes {
    final int offset;

    public EBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.offset = offset;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // The byte overload reads the code as unsigned, so codes 128 to 255 do not become
        // negative.
        return Genotype.of(codec.fastByteAt(offset + index));
    }
}
