package edu.ixlaza.pmglab.gtb.genome.genotype;

import java.util.function.Function;

/**
 * Genotypes held as bit sets: for every allele and each side of the genotypes (left, right) one
 * bit per individual, set when that side carries the allele. A side carrying no allele (missing)
 * has no bit set.
 */
public final class BitwiseGenotypes {
    /**
     * Keeps every genotype as it is.
     */
    public static final Function<Genotype, Genotype> NULL = genotype -> genotype;

    /**
     * Keeps the reference allele (0) and turns every other allele into the alternative allele 1.
     */
    public static final Function<Genotype, Genotype> BIALLELIC = genotype -> Genotype.of(
            genotype.left() > 1 ? 1 : genotype.left(),
            genotype.right() > 1 ? 1 : genotype.right());

    final int size;
    final long[][] left;
    final long[][] right;

    /**
     * @param genotypes the genotypes
     * @param alleleNum number of alleles held (alleles with a larger index are left out)
     * @param mapping   mapping applied to each genotype first
     */
    public BitwiseGenotypes(IGenotypes genotypes, int alleleNum, Function<Genotype, Genotype> mapping) {
        this.size = genotypes.size();
        // There is one bit per individual in 64-bit words. For example, 130 individuals need 3
        // words.
        int words = (size + 63) >>> 6;
        // A negative alleleNum gives no rows, so every genotype is skipped.
        this.left = new long[Math.max(alleleNum, 0)][words];
        this.right = new long[Math.max(alleleNum, 0)][words];

        for (int i = 0; i < size; i++) {
            Genotype genotype = mapping == null ? genotypes.get(i) : mapping.apply(genotypes.get(i));
            // Missing sides (-1) and alleles at or above alleleNum set no bit.
            if (genotype.left() >= 0 && genotype.left() < alleleNum) {
                // Java shifts a long by only the low 6 bits of i, so individual 70 sets bit 6 of
                // word 1.
                left[genotype.left()][i >>> 6] |= 1L << i;
            }
            if (genotype.right() >= 0 && genotype.right() < alleleNum) {
                right[genotype.right()][i >>> 6] |= 1L << i;
            }
        }
    }
}
