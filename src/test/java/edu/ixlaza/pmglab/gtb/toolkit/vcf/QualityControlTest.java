/*
 * Parses VCF genotype fields with StandardVCFGenotypeParser and checks both the quality controls
 * attached to it and those applied to whole variants. Genotype controls turn a failing call into
 * MISSING and leave the other calls as parsed, while malformed genotypes throw
 * InvalidVCFException. Variant controls return true from filter when the variant's AC, AN or AF
 * lies in their interval. The Hardy-Weinberg calculator is checked at equilibrium, at both
 * extremes and on one skewed sample.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.InvalidVCFException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.StandardVCFGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeADController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeDPController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypeGQController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype.GenotypePLController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.HardyWeinbergCalculator;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantACController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantAFController;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant.VariantANController;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The genotype and variant quality controls drop what their thresholds say.
 */
class QualityControlTest {
    /**
     * Wraps each sample field in Bytes and parses them all under one FORMAT string; each parser
     * built below is given the number of samples it will parse.
     */
    static IGenotypes parse(StandardVCFGenotypeParser parser, String format, String... samples) {
        List<Bytes> values = new List<>();
        for (String sample : samples) {
            values.add(new Bytes(sample));
        }
        return parser.parse(new Bytes(format), values, 2);
    }

    @Test
    void failingGenotypesBecomeMissing() {
        StandardVCFGenotypeParser parser = new StandardVCFGenotypeParser(7, false);
        // setController returns the parser, so the controls chain, and a call must pass all four
        // to keep its value.
        parser.setController(new GenotypeGQController(20))
                .setController(new GenotypeDPController(8))
                .setController(new GenotypeADController(8, 0.05f, 0.75f, 0.25f))
                .setController(new GenotypePLController(20));

        IGenotypes genotypes = parse(parser, "GT:GQ:DP:AD:PL",
                "0/1:30:10:5,5:30,0,40",   // passes every control
                "0/1:10:10:5,5:30,0,40",   // GQ < 20
                "1/1:30:3:0,3:50,20,0",    // DP < 8
                "0/0:30:10:6,4:0,30,60",   // 40 % alternative reads at 0/0
                "0/1:30:10:9,1:30,0,40",   // 10 % alternative reads at 0/1
                "0/1:30:10:5,5:30,5,40",   // second smallest PL < 20
                "1/1:.:.:.:.");            // missing values pass

        // The fourth call has AD 6,4 (4 of 10 reads alternative at 0/0) and the fifth 9,1 (1 of 10
        // at 0/1), so both fall outside the allowed share for their genotype; only the first and
        // last calls keep their value.
        Genotype[] expected = {Genotype.of(0, 1), Genotype.MISSING, Genotype.MISSING, Genotype.MISSING, Genotype.MISSING, Genotype.MISSING, Genotype.of(1, 1)};
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], genotypes.get(i), "individual " + i);
        }

        // An allele index of 2 and a genotype with three alleles both make the parser throw.
        assertThrows(InvalidVCFException.class, () -> parse(new StandardVCFGenotypeParser(1, false), "GT", "0/2"));
        assertThrows(InvalidVCFException.class, () -> parse(new StandardVCFGenotypeParser(1, false), "GT", "0/1/1"));
    }

    @Test
    void variantsOutsideTheRangesAreDropped() {
        StandardVCFGenotypeParser parser = new StandardVCFGenotypeParser(4, false);
        Variant common = new Variant("1", 1).addAllele("A").addAllele("G");
        // The missing call is not counted: AC = 1 + 2 + 0 = 3, AN = 6 and AF = 3 / 6 = 0.5, while
        // the monomorphic variant has AC 0, AN 8 and AF 0.
        common.setGenotypes(parse(parser, "GT", "0/1", "1/1", "0/0", "./."));
        Variant monomorphic = new Variant("1", 2).addAllele("A").addAllele("G");
        monomorphic.setGenotypes(parse(parser, "GT", "0/0", "0/0", "0/0", "0/0"));

        VariantACController ac = new VariantACController(new IntInterval(1, Integer.MAX_VALUE));
        assertTrue(ac.filter(common));
        assertFalse(ac.filter(monomorphic));
        // AN 6 passes [6, 8] but not [7, 8], so the lower bound is inclusive and the missing call
        // adds nothing to AN.
        assertTrue(new VariantANController(new IntInterval(6, 8)).filter(common));
        assertFalse(new VariantANController(new IntInterval(7, 8)).filter(common));
        // AF 0.5 passes with 0.5 as the upper bound, so that bound is inclusive; AF 0 fails a
        // range that starts at 0.05.
        assertTrue(new VariantAFController(new FloatInterval(0.05f, 0.5f)).filter(common));
        assertFalse(new VariantAFController(new FloatInterval(0.05f, 0.95f)).filter(monomorphic));
    }

    @Test
    void hardyWeinbergTests() {
        // 25, 50, 25 is exact equilibrium for allele frequency 0.5, so p is 1 in both modes; 50,
        // 0, 50 has no heterozygotes at all, so p is vanishingly small.
        assertEquals(1.0, HardyWeinbergCalculator.calculate(25, 50, 25, true), 1e-9);
        assertEquals(1.0, HardyWeinbergCalculator.calculate(25, 50, 25, false), 1e-9);
        assertTrue(HardyWeinbergCalculator.calculate(50, 0, 50, true) < 1e-20);
        assertTrue(HardyWeinbergCalculator.calculate(50, 0, 50, false) < 1e-20);
        // exact p of 7 heterozygotes among 100 genotypes with 21 minor alleles
        double p = HardyWeinbergCalculator.calculate(86, 7, 7, true);
        // The minor allele frequency is 21 / 200 = 0.105, which predicts about 2 * 100 * 0.105 *
        // 0.895, or roughly 19 heterozygotes, far more than the 7 observed.
        assertTrue(p > 1e-6 && p < 1e-3, String.valueOf(p));
        // With no minor allele only one table is possible, so p is 1.
        assertEquals(1.0, HardyWeinbergCalculator.calculate(100, 0, 0, true), 1e-9);
    }
}
