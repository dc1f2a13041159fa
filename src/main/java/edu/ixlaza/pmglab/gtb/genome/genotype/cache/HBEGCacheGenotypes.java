/*
 * Decodes the HBEG payload, where each genotype is a three-byte big-endian code at offset + 3 *
 * index. This covers codes up to 2^24.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes stored as three-byte (big-endian) codes.
 */
public class HBEGCacheGenotypes extends CacheGenotypes {
    final int offset;

    public HBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.offset = offset;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        int start = offset + index * 3;
        // Each byte is masked with 0xFF before shifting so that sign extension cannot spoil the
        // high bits. For example, the bytes 0x01 0x00 0x05 give code 65541.
        return Genotype.of(((codec.fastByteAt(start) & 0xFF) << 16) | ((codec.fastByteAt(start + 1) & 0xFF) << 8) | (codec.fastByteAt(start + 2) & 0xFF));
    }
}
