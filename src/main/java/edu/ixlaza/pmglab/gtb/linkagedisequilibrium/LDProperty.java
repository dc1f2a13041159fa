package edu.ixlaza.pmglab.gtb.linkagedisequilibrium;

import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

import java.util.Arrays;

/**
 * The genotypes of a variant as bit sets, one bit per individual, for the LD models. Every
 * allele other than the reference (0) counts as the alternative allele. An instance holds up to
 * the number of individuals it was made for, and is meant to be reused ({@link #reload}).
 */
public class LDProperty {
    /**
     * capacity fixes the array length. size is the individual count of the last loaded variant and
     * may be smaller.
     */
    final int capacity;
    int size;
    /**
     * genotype: called (at least one allele), at least one alternative allele (dose >= 1), two
     * alternative alleles (dose 2; a haploid alternative call counts as dose 2)
     */
    final long[] called;
    final long[] dose1;
    final long[] dose2;
    /**
     * haplotypes: called and alternative on the left and the right side
     */
    final long[] leftCalled;
    final long[] leftAlt;
    final long[] rightCalled;
    final long[] rightAlt;

    public LDProperty(int size) {
        this.capacity = size;
        // This is ceil(size / 64): 64 individuals take 1 word, 65 take 2.
        int words = (size + 63) >>> 6;
        this.called = new long[words];
        this.dose1 = new long[words];
        this.dose2 = new long[words];
        this.leftCalled = new long[words];
        this.leftAlt = new long[words];
        this.rightCalled = new long[words];
        this.rightAlt = new long[words];
    }

    /**
     * Loads the genotypes of a variant.
     *
     * @return this property
     */
    public LDProperty reload(Variant variant) {
        IGenotypes genotypes = variant.getGenotypes();
        // The arrays cannot grow, so a larger variant is rejected.
        if (genotypes.size() > capacity) {
            throw new IllegalArgumentException("The variant " + variant.getCoordinate() + " holds " + genotypes.size() + " genotypes, more than the " + capacity + " of this property");
        }

        this.size = genotypes.size();
        // Every word is cleared, including those beyond the new size. A reused instance therefore
        // keeps no bit of an earlier variant, and bits past size stay 0 for count.
        Arrays.fill(called, 0);
        Arrays.fill(dose1, 0);
        Arrays.fill(dose2, 0);
        Arrays.fill(leftCalled, 0);
        Arrays.fill(leftAlt, 0);
        Arrays.fill(rightCalled, 0);
        Arrays.fill(rightAlt, 0);

        for (int i = 0; i < size; i++) {
            Genotype genotype = genotypes.get(i);
            int word = i >>> 6;
            // Java uses only the low 6 bits of a long shift count, so individual 65 becomes bit 1
            // of word 1.
            long bit = 1L << i;

            // -1 marks a missing allele, and any allele above 0 counts as alternative.
            if (genotype.left() != -1) {
                leftCalled[word] |= bit;
                if (genotype.left() > 0) {
                    leftAlt[word] |= bit;
                }
            }

            if (genotype.right() != -1) {
                rightCalled[word] |= bit;
                if (genotype.right() > 0) {
                    rightAlt[word] |= bit;
                }
            }

            int an = genotype.getAN();
            if (an > 0) {
                called[word] |= bit;
                // A haploid call counts twice: AC 1 with AN 1 gives dose 2, the same as a
                // homozygous alternative diploid.
                int dose = genotype.getAC() * (an == 1 ? 2 : 1);
                if (dose >= 1) {
                    dose1[word] |= bit;
                }
                if (dose == 2) {
                    dose2[word] |= bit;
                }
            }
        }

        return this;
    }

    /**
     * A stored property is used as it is, without reload, so it must already hold this variant's
     * genotypes. Otherwise a new one, sized to this variant, is built for this call only.
     */
    static LDProperty of(Variant variant) {
        Object property = variant.getProperty(LDProperty.class.getName());
        if (property instanceof LDProperty) {
            return (LDProperty) property;
        }

        return new LDProperty(variant.getGenotypes().size()).reload(variant);
    }

    /**
     * Counts the individuals whose bit is set in every given array, over the first `words` words.
     */
    static int count(long[] a, long[] b, int words) {
        int count = 0;
        for (int i = 0; i < words; i++) {
            count += Long.bitCount(a[i] & b[i]);
        }
        return count;
    }

    static int count(long[] a, long[] b, long[] c, int words) {
        int count = 0;
        for (int i = 0; i < words; i++) {
            count += Long.bitCount(a[i] & b[i] & c[i]);
        }
        return count;
    }

    static int count(long[] a, long[] b, long[] c, long[] d, int words) {
        int count = 0;
        for (int i = 0; i < words; i++) {
            count += Long.bitCount(a[i] & b[i] & c[i] & d[i]);
        }
        return count;
    }

    /**
     * This comes from size, not capacity, so the unused tail words of a larger reused instance are
     * skipped.
     */
    int words() {
        return (size + 63) >>> 6;
    }
}
