package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.cache.CacheGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Encoded genotypes whose payload is a PLINK BED variant block (two bits per individual, low bits
 * first: 00 is 0/0, 01 missing, 10 is 0/1, 11 is 1/1).
 */
public class BEDGenotypes extends CacheGenotypes {
    /**
     * Ordered by the 2-bit code value so the masked pair indexes it directly.
     */
    private static final Genotype[] DECODER = {Genotype.of(0, 0), Genotype.MISSING, Genotype.of(0, 1), Genotype.of(1, 1)};

    /**
     * Start of this variant's block inside codec; the first individual's bits sit in the low bits
     * of this byte.
     */
    final int offset;

    public BEDGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.offset = offset;
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // Each byte packs four individuals, so index >> 2 picks the byte and (index & 3) * 2 the
        // bit pair. For example, index 5 reads byte offset + 1, shifted right by 2.
        return DECODER[(codec.fastByteAt(offset + (index >> 2)) >>> ((index & 3) * 2)) & 3];
    }
}
