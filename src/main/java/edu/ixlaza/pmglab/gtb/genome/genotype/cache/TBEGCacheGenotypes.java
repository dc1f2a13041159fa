/*
 * Reads genotypes packed as 4-bit codes, two per byte, from codec starting at byte offset; get
 * checks the index against size and turns one half-byte into a Genotype.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes stored as 4-bit codes, two per byte (low half first).
 */
public class TBEGCacheGenotypes extends CacheGenotypes {
    final int offset;

    public TBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.offset = offset;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // The byte is offset + index / 2, and odd indices shift by 4 to take the high half: index
        // 5 reads byte offset + 2, bits 4 to 7.
        return Genotype.of((codec.fastByteAt(offset + (index >> 1)) >>> ((index & 1) * 4)) & 0x0F);
    }
}
