/*
 * Mutable genotype collection storing one int code per sample, covering codes up to 16777215, with
 * 0 meaning missing. GTs is a histogram of how many samples hold each code. Each set and clear
 * keeps the array and the histogram in step, and the ArrayCounter is built over the same GTs
 * object. Codes are stored and compared as plain ints, with no unsigned masking.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ArrayCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.EmptyCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

import java.util.Arrays;

/**
 * Genotypes Collection backed by an int array.
 */
public class LargeGenotypes extends IGenotypes {
    // in the main implementation, we use int array to store the genotypes
    // (0 - 16777215)
    final int[] genotypes;
    // the GT() map
    final IntArray GTs;
    // the phased
    final boolean phased;
    // the counter
    final ICounter counter;

    public LargeGenotypes(int size) {
        this(size, false);
    }

    public LargeGenotypes(int size, boolean phased) {
        this.phased = phased;

        // A new array is all zeros, so GTs starts with bin 0 equal to size. A non-positive size
        // gives an empty array and a null GTs.
        if (size <= 0) {
            this.genotypes = EmptyArray.INT;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = new int[size];
            this.GTs = new IntArray(1);
            this.GTs.set(0, size);
            this.counter = new ArrayCounter(GTs, size);
        }
    }

    public LargeGenotypes(boolean phased, int[] genotypes, IntArray GTs) {
        this.phased = phased;
        if (genotypes == null || genotypes.length == 0) {
            this.genotypes = EmptyArray.INT;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = genotypes;
            // When no histogram is supplied, each stored int is used directly as a bin index, so
            // every code must be non-negative. A supplied GTs is trusted to match the array.
            if (GTs == null) {
                this.GTs = new IntArray(1);
                for (int genotype : this.genotypes) {
                    this.GTs.ensureIndex(genotype);
                    this.GTs.offset(genotype, 1);
                }
            } else {
                this.GTs = GTs;
            }

            this.counter = new ArrayCounter(this.GTs, genotypes.length);
        }
    }

    public LargeGenotypes clear() {
        // The length check comes first because GTs is null for an empty collection.
        if (genotypes.length == 0) return this;
        // If all samples are already missing, the method returns without writing.
        if (GTs.get(0) == genotypes.length) return this;

        // fast clear GT map
        // 1. clear all genotypes to be missing
        if (GTs.get(0) == 0) {
            Arrays.fill(genotypes, 0);
        } else {
            // Only the non-missing cells need zeroing, and the scan ends as soon as all of them
            // have been found. For example, 100 samples with 98 missing stop at the second
            // non-zero cell.
            int count = genotypes.length - GTs.get(0);
            for (int i = 0; i < genotypes.length; i++) {
                if (genotypes[i] != 0) {
                    genotypes[i] = 0;
                    if (--count == 0) break;
                }
            }
        }

        // 2. clear the GT map
        int count = genotypes.length;
        // Non-empty bins are zeroed until their counts sum to the length, including bin 0, which
        // is restored to the full length below.
        for (int i = 0; i < GTs.length(); i++) {
            if (GTs.get(i) > 0) {
                count -= GTs.get(i);
                GTs.set(i, 0);

                if (count == 0) break;
            }
        }

        GTs.set(0, genotypes.length);
        return this;
    }

    @Override
    public boolean isModifiable() {
        return true;
    }

    @Override
    public boolean isPhased() {
        return phased;
    }

    @Override
    public int size() {
        return genotypes.length;
    }

    @Override
    public Genotype get(int index) {
        return Genotype.of(genotypes[index]);
    }

    @Override
    public ICounter counter() {
        return counter;
    }

    @Override
    public LargeGenotypes set(int index, int genotype) {
        // Codes outside 0..16777215 fall back to 0, the missing code.
        if (genotype < 0 || genotype > 16777215) {
            genotype = 0;
        }

        if (!phased) {
            if (genotype != 0) {
                // For an unphased collection, the non-missing code is replaced by the intcode of
                // its unphased Genotype.
                genotype = Genotype.of(genotype, false).intcode();
            }
        }

        int originCode = genotypes[index];
        if (genotype != originCode) {
            // ensureIndex must run before the offsets, or a code beyond the current bins could not
            // be counted. Old and new bins move by one each, so the histogram total stays equal to
            // size.
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = genotype;
        }

        return this;
    }

    @Override
    public LargeGenotypes set(int index, Genotype g) {
        if (g == null) {
            g = Genotype.MISSING;
        }

        if (!phased) {
            g = g.toUnPhased();
        }

        // The full intcode is stored, with no narrowing as in the smaller containers.
        int genotype = g.intcode();
        int originCode = genotypes[index];

        if (genotype != originCode) {
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = genotype;
        }

        return this;
    }

    /**
     * Exposes the backing array directly. Edits through it bypass GTs.
     */
    public int[] getCache() {
        return genotypes;
    }
}
