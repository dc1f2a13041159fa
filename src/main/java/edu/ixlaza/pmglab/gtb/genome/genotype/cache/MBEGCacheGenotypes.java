/*
 * Decodes the MBEG payload, where each genotype is a two-byte big-endian code at offset + 2 *
 * index.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes stored as two-byte (big-endian) codes.
 */
public class MBEGCacheGenotypes extends CacheGenotypes {
    final int offset;

    public MBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.offset = offset;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        int start = offset + index * 2;
        // Masking each byte with 0xFF keeps a negative byte from filling the upper bits. For
        // example, 0x01 0x02 gives code 258.
        return Genotype.of(((codec.fastByteAt(start) & 0xFF) << 8) | (codec.fastByteAt(start + 1) & 0xFF));
    }
}
