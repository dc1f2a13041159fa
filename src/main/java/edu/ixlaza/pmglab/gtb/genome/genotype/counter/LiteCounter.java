/*
 * Answers every query from one genotype and its count: it multiplies the genotype's own allele
 * counts by that count instead of keeping an array. A count of 0 makes the counter empty, so
 * size() and the iterator report nothing and maxAlleleIndex gives -1.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.counter;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

import gnu.trove.iterator.TIntIterator;

import java.util.NoSuchElementException;

/**
 * Counter of a collection in which every genotype is the same.
 */
public class LiteCounter extends ICounter {
    final int size;
    final Genotype genotype;

    public LiteCounter(int size, Genotype genotype) {
        this.size = size;
        // A null genotype is stored as the missing genotype, so later calls never see null.
        this.genotype = genotype == null ? Genotype.MISSING : genotype;
    }

    @Override
    public int count(int code) {
        return code == genotype.intcode() ? size : 0;
    }

    @Override
    public int count(IFilter<Genotype> filter) {
        return filter == null || filter.filter(genotype) ? size : 0;
    }

    @Override
    public int count() {
        return size;
    }

    @Override
    public int size() {
        // The number of distinct genotypes is one unless no genotype is counted.
        return size == 0 ? 0 : 1;
    }

    @Override
    public int getAC() {
        return genotype.getAC() * size;
    }

    @Override
    public int getAN() {
        return genotype.getAN() * size;
    }

    @Override
    public float getAF() {
        int AN = getAN();
        return AN == 0 ? Float.NaN : (float) getAC() / AN;
    }

    @Override
    public int getAC(int alleleIndex) {
        return genotype.getAC(alleleIndex) * size;
    }

    @Override
    public int[] getACs() {
        int maxAlleleIndex = maxAlleleIndex();
        if (maxAlleleIndex == -1) {
            return EmptyArray.INT;
        }

        // For 4 copies of 1/1 the array has length 2 and slot 1 gets 8, because both sides add
        // size to the same allele.
        int[] ACs = new int[maxAlleleIndex + 1];
        if (genotype.left() != -1) {
            ACs[genotype.left()] += size;
        }
        if (genotype.right() != -1) {
            ACs[genotype.right()] += size;
        }
        return ACs;
    }

    @Override
    public int maxAlleleIndex() {
        return size == 0 ? -1 : Math.max(genotype.left(), genotype.right());
    }

    @Override
    public Genotype argmax() {
        return genotype;
    }

    @Override
    public TIntIterator codeIterator() {
        return new TIntIterator() {
            // The iterator starts consumed when size is 0, so an empty counter yields no code;
            // otherwise it yields the genotype's code once.
            boolean consumed = size == 0;

            @Override
            public boolean hasNext() {
                return !consumed;
            }

            @Override
            public int next() {
                if (consumed) {
                    throw new NoSuchElementException();
                }
                consumed = true;
                return genotype.intcode();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
