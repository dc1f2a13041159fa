/*
 * Decodes the SBEG payload once in the constructor into two parallel arrays of listed indexes and
 * codes. Each get then binary-searches those indexes and falls back to the counter's most frequent
 * genotype.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import java.util.Arrays;

/**
 * Sparse genotypes: the most frequent genotype everywhere except at the listed indexes.
 */
public class SBEGCacheGenotypes extends CacheGenotypes {
    final Genotype major;
    final int[] indexes;
    final int[] codes;

    public SBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.major = counter.argmax();

        ByteStream reader = codec.toByteStream();
        reader.rSeek(offset);
        int m = reader.getVarInt32();
        this.indexes = new int[m];
        this.codes = new int[m];
        int last = -1;
        for (int i = 0; i < m; i++) {
            // Each stored gap is counted from the previous listed index, starting at -1. For
            // example, gaps 3 and 2 give indexes 2 and 4.
            last += reader.getVarInt32();
            indexes[i] = last;
            codes[i] = reader.getVarInt32();
        }
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // The encoder writes gaps of at least 1, so indexes is strictly ascending, as binarySearch
        // requires. A negative result means the index is not listed.
        int i = Arrays.binarySearch(indexes, index);
        return i < 0 ? major : Genotype.of(codes[i]);
    }
}
