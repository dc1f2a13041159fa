package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Constant genotypes: every genotype is the only one the counter holds; the codec has no payload.
 */
public class CBEGCacheGenotypes extends CacheGenotypes {
    final Genotype genotype;

    /**
     * The counter is expected to hold one distinct genotype, so its argmax is the value at every
     * index and the codec holds nothing to read.
     */
    public CBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.genotype = counter.argmax();
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return genotype;
    }
}
