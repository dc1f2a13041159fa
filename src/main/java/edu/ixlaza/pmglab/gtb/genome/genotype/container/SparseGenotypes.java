/*
 * Mutable genotype collection for data dominated by one major genotype. The SparseIntArray is
 * created with the major code as its default value, and GTs counts samples per code, starting with
 * every sample in the major bin. set keeps the array and GTs in step in the same way as the dense
 * containers. clear resets the array and puts the whole size back into the default value's bin.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.container.sparsearray.SparseIntArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ArrayCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.EmptyCounter;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * Genotypes Collection backed by a sparse int array.
 */
public final class SparseGenotypes extends IGenotypes {
    // in the main implementation, we use sparse int array to store the genotypes
    final SparseIntArray genotypes;
    // the GT() map
    final IntArray GTs;
    // the phased
    final boolean phased;
    // the counter
    final ICounter counter;

    public SparseGenotypes(int size) {
        this(size, Genotype.MISSING);
    }

    public SparseGenotypes(int size, Genotype major) {
        this(size, false, major);
    }

    public SparseGenotypes(int size, boolean phased, Genotype major) {
        this.phased = phased;

        // A null major becomes MISSING. Otherwise it is made unphased for an unphased collection,
        // so the default code agrees with what set would store.
        if (major == null) {
            major = Genotype.MISSING;
        } else if (!this.phased) {
            major = major.toUnPhased();
        }

        // For a non-positive size, GTs stays null and the counter is empty; clear relies on that
        // null.
        if (size <= 0) {
            this.genotypes = new SparseIntArray(0);
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = new SparseIntArray(size, major.intcode(), 6);
            // GTs is sized to the major code plus one so the major bin exists from the start. For
            // example, a major code of 3 gives four bins, with bin 3 equal to size.
            this.GTs = new IntArray(major.intcode() + 1);
            this.GTs.set(major.intcode(), size);

            this.counter = new ArrayCounter(GTs, size);
        }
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
        return genotypes.size();
    }

    @Override
    public Genotype get(int index) {
        return Genotype.of(genotypes.get(index));
    }

    @Override
    public ICounter counter() {
        return counter;
    }

    @Override
    public SparseGenotypes set(int index, int genotype) {
        // Codes outside 0..16777215 become 0, the missing code.
        if (genotype < 0 || genotype > 16777215) {
            genotype = 0;
        }

        if (!phased) {
            if (genotype != 0) {
                genotype = Genotype.of(genotype, false).intcode();
            }
        }

        int originCode = genotypes.get(index);

        // Only a real change touches the histogram. ensureIndex grows GTs to reach the new code
        // before one count moves from the old bin to the new one.
        if (genotype != originCode) {
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes.set(index, genotype);
        }

        return this;
    }

    @Override
    public SparseGenotypes set(int index, Genotype g) {
        if (g == null) {
            g = Genotype.MISSING;
        }

        if (!phased) {
            g = g.toUnPhased();
        }

        int genotype = g.intcode();
        int originCode = genotypes.get(index);

        if (genotype != originCode) {
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes.set(index, genotype);
        }

        return this;
    }

    public SparseGenotypes clear() {
        // The null check skips clearing for a non-positive size, where GTs is null.
        if (genotypes != null && GTs != null) {
            genotypes.clear();
            GTs.fill(0);
            // After every bin is zeroed, the whole size goes to the bin of the array's default
            // value, which is the major code set at construction.
            GTs.set(genotypes.getDefaultValue(), genotypes.size());
        }

        return this;
    }
}
