/*
 * Mutable genotype collection storing one 16-bit code per sample, with code 0 meaning missing. GTs
 * is a histogram in which GTs[c] is how many samples currently hold code c. Every set and clear
 * updates the array and the histogram together, and the ArrayCounter is given the same GTs object.
 * Writes made directly into the array returned by getCache do not touch the histogram.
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
 * Genotypes Collection backed by a short array.
 */
public class Genotypes extends IGenotypes {
    // in the main implementation, we use short array to store the genotypes
    // (0 - 65535)
    final short[] genotypes;
    // the GT() map
    final IntArray GTs;
    // the phased
    final boolean phased;
    // the counter
    final ICounter counter;

    public Genotypes(int size) {
        this(size, false);
    }

    public Genotypes(int size, boolean phased) {
        this.phased = phased;

        // A new array is all zeros, so the histogram starts with one bin: GTs[0] equals size.
        // Non-positive sizes give an empty array and a null GTs, which is why clear checks the
        // length first.
        if (size <= 0) {
            this.genotypes = EmptyArray.SHORT;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = new short[size];
            this.GTs = new IntArray(1);
            this.GTs.set(0, size);
            this.counter = new ArrayCounter(GTs, size);
        }
    }

    public Genotypes(boolean phased, short[] genotypes, IntArray GTs) {
        this.phased = phased;
        if (genotypes == null || genotypes.length == 0) {
            this.genotypes = EmptyArray.SHORT;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = genotypes;
            // Without a supplied histogram, one is built by counting each code read as unsigned. A
            // supplied GTs is used as given and must already match the array.
            if (GTs == null) {
                this.GTs = new IntArray(1);
                for (short genotype : this.genotypes) {
                    int code = genotype & 0xffff;
                    this.GTs.ensureIndex(code);
                    this.GTs.offset(code, 1);
                }
            } else {
                this.GTs = GTs;
            }

            this.counter = new ArrayCounter(this.GTs, genotypes.length);
        }
    }

    public Genotypes clear() {
        // Returning early for an empty array also keeps the null GTs from being read.
        if (genotypes.length == 0) return this;
        // Every sample is already missing, so there is nothing to clear.
        if (GTs.get(0) == genotypes.length) return this;

        // fast clear GT map
        // 1. clear all genotypes to be missing
        if (GTs.get(0) == 0) {
            Arrays.fill(genotypes, (short) 0);
        } else {
            // count is the number of non-missing cells, and the scan stops once that many have
            // been zeroed. For example, length 10 with GTs[0] = 7 stops after the third non-zero
            // cell.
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
        // Bins are zeroed until their counts add up to the length. This also zeroes bin 0, which
        // is set back to the full length afterwards.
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
    public Genotypes set(int index, int genotype) {
        // Codes outside 1..65535 are stored as 0, the missing code.
        if (genotype <= 0 || genotype >= 65536) {
            genotype = 0;
        }

        if (!phased) {
            if (genotype != 0) {
                // For an unphased collection, non-missing codes are rewritten through
                // Genotype.of(code, false), so the stored code is the unphased form.
                genotype = Genotype.of(genotype, false).intcode();
            }
        }

        int originCode = genotypes[index] & 0xffff;
        if (genotype != originCode) {
            // The histogram is grown to reach the new code first. Then the old bin is decremented
            // and the new one incremented. Writing the code a cell already holds changes nothing.
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = (short) genotype;
        }

        return this;
    }

    @Override
    public Genotypes set(int index, Genotype g) {
        if (g == null) {
            g = Genotype.MISSING;
        }

        if (!phased) {
            g = g.toUnPhased();
        }

        // The short code is compared as unsigned, which matches how stored cells are read on the
        // next line.
        int genotype = g.shortcode() & 0xffff;
        int originCode = genotypes[index] & 0xffff;

        if (genotype != originCode) {
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = g.shortcode();
        }

        return this;
    }

    /**
     * Returns the backing array itself, so callers see and can alter the live data.
     */
    public short[] getCache() {
        return genotypes;
    }
}
