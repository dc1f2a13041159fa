/*
 * Mutable genotype collection storing one byte code per sample, covering codes 0..255, with 0
 * meaning missing. GTs counts how many samples hold each code. Bytes are always read back through
 * & 0xff, so codes 128..255 compare and index as positive values. set and clear keep the array and
 * GTs in step, and the ArrayCounter wraps the same GTs.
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
 * Genotypes Collection backed by a byte array.
 */
public class LiteGenotypes extends IGenotypes {
    // in the main implementation, we use byte array to store the genotypes
    // (0 - 255)
    final byte[] genotypes;
    // the GT() map
    final IntArray GTs;
    // the phased
    final boolean phased;
    // the counter
    final ICounter counter;

    public LiteGenotypes(int size) {
        this(size, false);
    }

    public LiteGenotypes(int size, boolean phased) {
        this.phased = phased;

        // For a positive size, the zero-filled array means every sample starts missing, recorded
        // as GTs[0] = size. Otherwise GTs stays null and the counter is empty.
        if (size <= 0) {
            this.genotypes = EmptyArray.BYTE;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = new byte[size];
            this.GTs = new IntArray(1);
            this.GTs.set(0, size);
            this.counter = new ArrayCounter(GTs, size);
        }
    }

    public LiteGenotypes(boolean phased, byte[] genotypes, IntArray GTs) {
        this.phased = phased;
        if (genotypes == null || genotypes.length == 0) {
            this.genotypes = EmptyArray.BYTE;
            this.GTs = null;
            this.counter = EmptyCounter.INSTANCE();
        } else {
            this.genotypes = genotypes;
            // A histogram is counted from the bytes, read unsigned, only when none is passed in. A
            // passed-in GTs is used unchanged.
            if (GTs == null) {
                this.GTs = new IntArray(1);
                for (byte genotype : this.genotypes) {
                    int code = genotype & 0xff;
                    this.GTs.ensureIndex(code);
                    this.GTs.offset(code, 1);
                }
            } else {
                this.GTs = GTs;
            }

            this.counter = new ArrayCounter(this.GTs, genotypes.length);
        }
    }

    public LiteGenotypes clear() {
        // Empty collections return before GTs, which is null for them, is read.
        if (genotypes.length == 0) return this;
        // If the missing bin already holds every sample, clearing is a no-op.
        if (GTs.get(0) == genotypes.length) return this;

        // fast clear GT map
        // 1. clear all genotypes to be missing
        if (GTs.get(0) == 0) {
            Arrays.fill(genotypes, (byte) 0);
        } else {
            // The loop zeroes non-missing bytes and stops after count of them, so it can end well
            // before the array end. For example, 8 samples with 5 missing stop after 3 changes.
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
        // Each non-empty bin is zeroed until the zeroed counts reach the length. Bin 0 is then set
        // to the full length.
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
    public LiteGenotypes set(int index, int genotype) {
        // Codes outside 0..255 do not fit a byte and are stored as 0, the missing code.
        if (genotype < 0 || genotype >= 256) {
            genotype = 0;
        }

        // unphased collection: normalize the genotype code
        if (!phased) {
            if (genotype != 0) {
                genotype = Genotype.of(genotype, false).intcode();
            }
        }

        // The current byte is read unsigned so it matches the non-negative new code.
        int originCode = genotypes[index] & 0xff;
        if (genotype != originCode) {
            // The histogram is grown to cover the new code before moving one count from the old
            // bin to the new bin. If the codes are equal, neither the array nor GTs changes.
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = (byte) genotype;
        }

        return this;
    }

    @Override
    public LiteGenotypes set(int index, Genotype g) {
        if (g == null) {
            g = Genotype.MISSING;
        }

        if (!phased) {
            g = g.toUnPhased();
        }

        // bytecode is masked to compare as unsigned, but the raw byte is what gets stored.
        int genotype = g.bytecode() & 0xff;
        int originCode = genotypes[index] & 0xff;

        if (genotype != originCode) {
            GTs.ensureIndex(genotype);

            GTs.offset(originCode, -1);
            GTs.offset(genotype, 1);

            genotypes[index] = g.bytecode();
        }

        return this;
    }

    /**
     * Returns the backing byte array itself; changes through it are not reflected in GTs.
     */
    public byte[] getCache() {
        return genotypes;
    }
}
