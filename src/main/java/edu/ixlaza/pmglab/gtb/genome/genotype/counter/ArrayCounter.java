/*
 * Answers the ICounter queries from an IntArray whose entry at a genotype code holds how many
 * times that genotype occurs. Every statistic is recomputed by scanning the array on each call and
 * skipping zero counts, so nothing is cached. count() is the exception: it returns the size given
 * at construction rather than a sum over the array.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.counter;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

import gnu.trove.iterator.TIntIterator;

import java.util.NoSuchElementException;

/**
 * Counter backed by an array indexed by genotype code. The array is read live, so a container
 * that updates it keeps this counter current; size is the total number of genotypes.
 */
public class ArrayCounter extends ICounter {
    final IntArray GTs;
    final int size;

    public ArrayCounter(IntArray GTs, int size) {
        this.GTs = GTs;
        this.size = size;
    }

    @Override
    public int count(int code) {
        // Negative codes and codes past the end of the array answer 0 instead of throwing.
        return code < 0 || code >= GTs.length() ? 0 : GTs.get(code);
    }

    @Override
    public int count(IFilter<Genotype> filter) {
        int sum = 0;
        int l = GTs.length();
        for (int code = 0; code < l; code++) {
            int count = GTs.get(code);
            // A null filter accepts every genotype; zero counts are skipped before the filter is
            // asked, so the filter only sees genotypes that occur.
            if (count > 0 && (filter == null || filter.filter(Genotype.of(code)))) {
                sum += count;
            }
        }
        return sum;
    }

    @Override
    public int count() {
        return size;
    }

    @Override
    public int size() {
        // Counts codes with a positive count, so the missing genotype is included when it occurs.
        int distinct = 0;
        int l = GTs.length();
        for (int code = 0; code < l; code++) {
            if (GTs.get(code) > 0) {
                distinct++;
            }
        }
        return distinct;
    }

    @Override
    public int getAC() {
        int AC = 0;
        int l = GTs.length();
        // The scan starts at code 1 and leaves out code 0, the code count(Genotype) uses for a
        // null genotype; getAN below does the same.
        for (int code = 1; code < l; code++) {
            int count = GTs.get(code);
            if (count > 0) {
                AC += Genotype.of(code).getAC() * count;
            }
        }
        return AC;
    }

    @Override
    public int getAN() {
        int AN = 0;
        int l = GTs.length();
        for (int code = 1; code < l; code++) {
            int count = GTs.get(code);
            if (count > 0) {
                AN += Genotype.of(code).getAN() * count;
            }
        }
        return AN;
    }

    @Override
    public float getAF() {
        int AN = getAN();
        return AN == 0 ? Float.NaN : (float) getAC() / AN;
    }

    @Override
    public int getAC(int alleleIndex) {
        int AC = 0;
        int l = GTs.length();
        // Starts at code 0 so that alleleIndex -1 can also count missing alleles.
        for (int code = 0; code < l; code++) {
            int count = GTs.get(code);
            if (count > 0) {
                AC += Genotype.of(code).getAC(alleleIndex) * count;
            }
        }
        return AC;
    }

    @Override
    public int[] getACs() {
        int maxAlleleIndex = maxAlleleIndex();
        if (maxAlleleIndex == -1) {
            return EmptyArray.INT;
        }

        // One slot per allele index up to the largest that occurs. Each called side of a genotype
        // adds that genotype's count to its own allele, so 3 copies of 0/1 add 3 to slot 0 and 3
        // to slot 1.
        int[] ACs = new int[maxAlleleIndex + 1];
        int l = GTs.length();
        for (int code = 1; code < l; code++) {
            int count = GTs.get(code);
            if (count > 0) {
                Genotype genotype = Genotype.of(code);
                if (genotype.left() != -1) {
                    ACs[genotype.left()] += count;
                }
                if (genotype.right() != -1) {
                    ACs[genotype.right()] += count;
                }
            }
        }
        return ACs;
    }

    @Override
    public int maxAlleleIndex() {
        int max = -1;
        int l = GTs.length();
        for (int code = 1; code < l; code++) {
            if (GTs.get(code) > 0) {
                Genotype genotype = Genotype.of(code);
                // A missing side is -1, so it never raises max.
                max = Math.max(max, Math.max(genotype.left(), genotype.right()));
            }
        }
        return max;
    }

    @Override
    public Genotype argmax() {
        int maxCount = 0;
        int maxCode = 0;
        int l = GTs.length();
        for (int code = 0; code < l; code++) {
            // The strict comparison keeps the lowest code on ties, and if every count is zero the
            // result is Genotype.of(0).
            if (GTs.get(code) > maxCount) {
                maxCount = GTs.get(code);
                maxCode = code;
            }
        }
        return Genotype.of(maxCode);
    }

    @Override
    public TIntIterator codeIterator() {
        return new TIntIterator() {
            int code = 0;

            @Override
            public boolean hasNext() {
                // Skips zero counts and reads GTs on every call, so codes come out in ascending
                // order.
                while (code < GTs.length() && GTs.get(code) <= 0) {
                    code++;
                }
                return code < GTs.length();
            }

            @Override
            public int next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return code++;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
