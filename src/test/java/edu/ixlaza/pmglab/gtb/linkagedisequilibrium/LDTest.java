package edu.ixlaza.pmglab.gtb.linkagedisequilibrium;

import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LD coefficients of two known genotype vectors.
 */
class LDTest {
    static Variant variant(int position, boolean phased, Genotype... genotypes) {
        LargeGenotypes container = new LargeGenotypes(genotypes.length, phased);
        for (int i = 0; i < genotypes.length; i++) {
            container.set(i, genotypes[i]);
        }
        Variant variant = new Variant("1", position).addAllele("A").addAllele("G");
        variant.setGenotypes(container);
        return variant;
    }

    static Genotype g(int left, int right) {
        return Genotype.of(left, right);
    }

    @Test
    void genotypeCorrelation() {
        // dosages x = 0 1 2 1 0 and y = 0 1 2 2 0 over the individuals called at both; the last
        // individual is missing in y and left out
        Variant x = variant(100, false, g(0, 0), g(0, 1), g(1, 1), g(0, 1), g(0, 0), g(1, 1));
        Variant y = variant(200, false, g(0, 0), g(0, 1), g(1, 1), g(1, 1), g(0, 0), Genotype.MISSING);

        // sums of products about the means: xy 3.0, xx 2.8, yy 4.0, so r2 = 9 / 11.2
        IRecord record = GenotypeLD.INSTANCE.apply(x, y);
        assertEquals(9 / 11.2, (Float) record.get("R^2"), 1e-5);
        assertEquals(200, (Integer) record.get("POS2"));

        // the pooled property gives the same value, and minAssoc drops the pair
        x.setProperty(LDProperty.class.getName(), new LDProperty(6).reload(x));
        y.setProperty(LDProperty.class.getName(), new LDProperty(10).reload(y));
        assertTrue(GenotypeLD.INSTANCE.apply(x, y, 0.8f, record));
        assertFalse(GenotypeLD.INSTANCE.apply(x, y, 0.81f, record));
    }

    @Test
    void haplotypeAndEntropyLD() {
        // haplotypes A-A, G-G, A-A, G-G ... : complete LD
        Variant x = variant(1, true, g(0, 1), g(1, 0), g(0, 0), g(1, 1));
        Variant y = variant(2, true, g(0, 1), g(1, 0), g(0, 0), g(1, 1));
        IRecord record = HaplotypeLD.INSTANCE.apply(x, y);
        assertEquals(1.0, (Float) record.get("D'"), 1e-6);
        assertEquals(1.0, (Float) record.get("R^2"), 1e-6);
        assertEquals(1.0, (Float) EntropyLD.INSTANCE.apply(x, y).get("NMI"), 1e-6);

        // the same genotypes with the haplotypes of the second and third individuals swapped at y
        Variant z = variant(3, true, g(0, 1), g(0, 1), g(0, 0), g(1, 1));
        assertEquals(0.25, (Float) HaplotypeLD.INSTANCE.apply(x, z).get("R^2"), 1e-6);
    }
}
