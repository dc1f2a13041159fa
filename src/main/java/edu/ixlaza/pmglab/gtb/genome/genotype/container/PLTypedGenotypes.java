/*
 * Decodes an int array of PL codes, each naming an allele pair with left <= right and both in
 * 0..4094. Two static tables, built once at class load, map codes to Genotype and back. get looks
 * up each code on every call, and counter is built lazily from this collection and then reused.
 */
package edu.ixlaza.pmglab.gtb.genome.genotype.container;

import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;

/**
 * PL Genotypes
 */
public class PLTypedGenotypes extends IGenotypes {
    // create decoder for PL code to genotype
    private static final Genotype[] DECODER;
    // create encoder for genotype to PL code
    private static final int[][] ENCODER;

    static {
        // 8386560 = 4095 * 4096 / 2, one slot for every pair j <= i with i up to 4094.
        DECODER = new Genotype[8386560];

        int index = 0;
        for (int i = 0; i <= 4094; i++) {
            for (int j = 0; j <= i; j++) {
                // Pair (j, i) lands at index i*(i+1)/2 + j, so the order runs (0,0)->0, (0,1)->1,
                // (1,1)->2, (0,2)->3, (1,2)->4.
                DECODER[index++] = Genotype.of(j, i);
            }
        }

        ENCODER = new int[4095][];
        for (int i = 0; i <= 4094; i++) {
            ENCODER[i] = new int[4094 - i + 1];

            for (int j = i; j <= 4094; j++) {
                // Row i covers right alleles i..4094, shifted so that column 0 is right == i. For
                // example, ENCODER[1][1] = 2*3/2 + 1 = 4, matching DECODER[4] = (1,2).
                ENCODER[i][j - i] = j * (j + 1) / 2 + i;
            }
        }
    }

    final int[] genotypes;
    // the counter
    ICounter counter;

    public PLTypedGenotypes(int[] genotypes) {
        this.genotypes = genotypes == null ? EmptyArray.INT : genotypes;
    }

    public static Genotype toGenotype(int code) {
        // Negative or too-large codes decode to MISSING instead of throwing.
        if (code < 0 || code >= DECODER.length) return Genotype.MISSING;

        return DECODER[code];
    }

    public static int toPLCode(Genotype genotype) {
        if (genotype == null) genotype = Genotype.MISSING;
        // Missing returns -1. Any pair the table cannot hold returns -2: a negative allele, one
        // above 4094, or left greater than right.
        if (genotype == Genotype.MISSING) return -1;

        if (genotype.left() <= -1 || genotype.right() <= -1 || genotype.left() > 4094 || genotype.right() > 4094 || genotype.left() > genotype.right()) return -2;

        return ENCODER[genotype.left()][genotype.right() - genotype.left()];
    }

    @Override
    public boolean isPhased() {
        return false;
    }

    @Override
    public int size() {
        return genotypes.length;
    }

    @Override
    public Genotype get(int index) {
        int code = genotypes[index];
        // The same range guard as toGenotype, so bad codes in the array read as MISSING.
        if (code < 0 || code >= DECODER.length) return Genotype.MISSING;

        return DECODER[genotypes[index]];
    }

    @Override
    public synchronized ICounter counter() {
        if (counter == null) {
            counter = ICounter.instanceOf(this);
        }

        return counter;
    }
}
