/*
 * Decodes the DBEG payload written by GenotypesType.encode. The constructor reads the index width
 * k from the first payload byte and builds a dictionary of genotypes in the counter's codeIterator
 * order, which is the order the encoder numbered them. get then unpacks the k-bit index of a
 * genotype and looks it up.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.cache;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import gnu.trove.iterator.TIntIterator;

/**
 * Genotypes stored as k-bit indexes into the ascending list of codes held by the counter.
 */
public class DBEGCacheGenotypes extends CacheGenotypes {
    final int offset;
    final int bits;
    final int perByte;
    final int mask;
    final Genotype[] dictionary;

    public DBEGCacheGenotypes(boolean phased, ICounter counter, int offset, Bytes codec) {
        super(phased, counter, codec);
        this.bits = codec.fastByteAt(offset);
        // The width byte sits before the packed indexes, so the packed data starts one byte later.
        this.offset = offset + 1;
        this.perByte = 8 / bits;
        this.mask = (1 << bits) - 1;
        this.dictionary = new Genotype[counter.size()];

        TIntIterator iterator = counter.codeIterator();
        int index = 0;
        while (iterator.hasNext()) {
            dictionary[index++] = Genotype.of(iterator.next());
        }
    }

    @Override
    public Genotype get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        // Indexes are packed from the low bits of each byte. For example, with bits = 2, perByte =
        // 4 and index 6, this reads byte 1, shifts right by 4 and masks with 3.
        return dictionary[(codec.fastByteAt(offset + index / perByte) >>> ((index % perByte) * bits)) & mask];
    }
}
