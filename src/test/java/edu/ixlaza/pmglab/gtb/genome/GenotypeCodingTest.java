/*
 * Checks the integer code of genotypes and the round trip of genotype containers through encoding.
 * The first test walks allele pairs from -1 (missing) to 20 and requires Genotype.of to return the
 * identical instance from each code, with code width bounded by allele size. The helper fills a
 * LargeGenotypes from a seeded Random. The second test passes each case through
 * GenotypesType.encode and IGenotypes.load, then compares size, phasing, allele counts and every
 * genotype by identity. The last test prunes unseen alleles of a variant and checks that its
 * genotypes are renumbered.
 */
package edu.ixlaza.pmglab.gtb.genome;

import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.GenotypesType;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.BEDGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;

import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The genotype code and every storage type of encoded genotypes.
 */
class GenotypeCodingTest {
    @Test
    void codesAreOneToOneWithinTheirWidth() {
        assertEquals(0, Genotype.MISSING.intcode());
        assertEquals(2, Genotype.of(0, 0).intcode());
        for (int left = -1; left <= 20; left++) {
            for (int right = -1; right <= 20; right++) {
                Genotype genotype = Genotype.of(left, right);
                // assertSame, not assertEquals: decoding a code must return the very instance
                // Genotype.of made, so genotypes are compared by identity throughout these tests.
                assertSame(genotype, Genotype.of(genotype.intcode()));
                assertEquals(left, genotype.left());
                assertEquals(right, genotype.right());
                // Alleles up to 14 fit a one-byte code, up to 254 a two-byte code and up to 4094 a
                // three-byte code, as the asserts below check at the top of each range.
                if (left <= 14 && right <= 14) {
                    assertTrue(genotype.intcode() < 256);
                }
            }
        }
        assertTrue(Genotype.of(254, 254).intcode() < 65536);
        assertTrue(Genotype.of(4094, 4094).intcode() < 1 << 24);
        // Unphasing 2|1 gives the same instance as 1/2, so the smaller allele ends up on the left.
        assertSame(Genotype.of(1, 2), Genotype.of(2, 1).toUnPhased());
        assertEquals("0|1", Genotype.of(0, 1).toASCII(true).toString());
        // Without phasing, a genotype with a missing left allele prints only its right allele.
        assertEquals("1", Genotype.of(-1, 1).toASCII(false).toString());
    }

    /**
     * Genotypes of the given alleles (-1 is missing); most of them are the first allele pair.
     */
    static IGenotypes genotypes(boolean phased, int size, double rare, int... alleles) {
        // The seed comes from the size and the allele count, so each case gets a fixed, repeatable
        // vector.
        Random random = new Random(size + alleles.length);
        LargeGenotypes genotypes = new LargeGenotypes(size, phased);
        for (int i = 0; i < size; i++) {
            // rare is the share of individuals whose pair is drawn at random from alleles; with
            // rare 0 every pair is alleles[0] twice, and with rare 1 every pair is drawn.
            if (random.nextDouble() < rare) {
                genotypes.set(i, Genotype.of(alleles[random.nextInt(alleles.length)], alleles[random.nextInt(alleles.length)]));
            } else {
                genotypes.set(i, Genotype.of(alleles[0], alleles[0]));
            }
        }
        return genotypes;
    }

    @Test
    void everyStorageTypeDecodesTheSameGenotypes() {
        // Each case's trailing comment names the storage type it is built to reach; the last three
        // use alleles up to 13, 240 and 4094, inside the one-, two- and three-byte code ranges
        // checked above.
        IGenotypes[] cases = {
                genotypes(false, 100, 0, 0),                        // constant
                genotypes(true, 1000, 0.01, 0, 1),                  // sparse
                genotypes(false, 100, 0.5, 0, 1),                   // dictionary, two codes
                genotypes(true, 101, 1, -1, 0, 1, 2, 3, 4, 5, 6),   // dictionary, many codes
                genotypes(true, 99, 1, -1, 0, 1, 2),                // twin codes, odd size
                genotypes(false, 300, 1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13),
                genotypes(true, 300, 1, 0, 20, 30, 40, 50, 60, 70, 80, 90, 100, 120, 140, 160, 180, 200, 220, 240),
                genotypes(false, 300, 1, 0, 300, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600, 3900, 4000, 4094, 17)};

        for (IGenotypes expected : cases) {
            IGenotypes decoded = IGenotypes.load(GenotypesType.encode(expected));
            assertEquals(expected.size(), decoded.size());
            assertEquals(expected.isPhased(), decoded.isPhased());
            assertEquals(expected.counter().toString(), decoded.counter().toString());
            for (int i = 0; i < expected.size(); i++) {
                assertSame(expected.get(i), decoded.get(i));
            }
        }

        // PLINK BED blocks are kept as they are
        IGenotypes bed = BEDGenotypes.load(genotypes(false, 9, 1, -1, 0, 1));
        IGenotypes decoded = IGenotypes.load(GenotypesType.encode(bed));
        for (int i = 0; i < bed.size(); i++) {
            assertSame(bed.get(i), decoded.get(i));
        }
    }

    @Test
    void remapsAllelesAndRemovesUnseenOnes() {
        Variant variant = new Variant("1", 10).addAlleles(new String[]{"A", "C", "G", "T"});
        variant.setGenotypes(new LargeGenotypes(true, new int[]{Genotype.of(0, 3).intcode(), Genotype.of(3, 3).intcode(), Genotype.of(-1, 0).intcode()}, null));
        // Only A and T occur (as 0 and 3), so C and G are removed and T moves to index 1: 0|3
        // becomes 0|1, 3|3 becomes 1|1, and the missing allele stays -1.
        assertTrue(variant.prune());
        assertEquals(2, variant.numOfAlleles());
        assertEquals("T", variant.alleleOfIndex(1));
        assertSame(Genotype.of(0, 1), variant.getGenotypes().get(0));
        assertSame(Genotype.of(1, 1), variant.getGenotypes().get(1));
        assertSame(Genotype.of(-1, 0), variant.getGenotypes().get(2));
    }
}
