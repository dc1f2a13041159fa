package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.variant;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * Hardy-Weinberg equilibrium test of the genotype counts of a biallelic variant.
 */
public final class HardyWeinbergCalculator {
    private static final ChiSquaredDistribution CHI_SQUARED_1 = new ChiSquaredDistribution(1);

    private HardyWeinbergCalculator() {
    }

    /**
     * @param AA    number of homozygous reference genotypes
     * @param AB    number of heterozygous genotypes
     * @param BB    number of homozygous alternative genotypes
     * @param exact true for the exact test (Wigginton, Cutler and Abecasis, 2005), false for the
     *              chi-squared test with one degree of freedom
     * @return the p-value (1 when there is no genotype or the variant is monomorphic)
     */
    public static double calculate(int AA, int AB, int BB, boolean exact) {
        int n = AA + AB + BB;
        if (n == 0) {
            return 1.0;
        }

        // rare is the number of minor alleles. For AA 50, AB 10 and BB 0 it is 10. Zero means
        // monomorphic, and either test is skipped.
        int rare = 2 * Math.min(AA, BB) + AB;
        if (rare == 0) {
            return 1.0;
        }

        // The exact test takes the heterozygotes, the rarer homozygote count and the commoner one,
        // in that order.
        return exact ? exactTest(AB, Math.min(AA, BB), Math.max(AA, BB)) : chiSquaredTest(AA, AB, BB);
    }

    private static double chiSquaredTest(int AA, int AB, int BB) {
        double n = AA + AB + BB;
        // p is the frequency of the A allele. For AA 50, AB 10 and BB 0 it is 110/120.
        double p = (2.0 * AA + AB) / (2.0 * n);
        double q = 1.0 - p;
        double[] expected = {n * p * p, 2.0 * n * p * q, n * q * q};
        int[] observed = {AA, AB, BB};
        double statistic = 0;
        for (int i = 0; i < 3; i++) {
            // A zero expected count is skipped so the statistic never divides by zero.
            if (expected[i] > 0) {
                statistic += (observed[i] - expected[i]) * (observed[i] - expected[i]) / expected[i];
            }
        }
        return 1.0 - CHI_SQUARED_1.cumulativeProbability(statistic);
    }

    private static double exactTest(int hets, int homRare, int homCommon) {
        int rare = 2 * homRare + hets;
        int genotypes = hets + homRare + homCommon;
        double[] probabilities = new double[rare + 1];

        // start at the most likely number of heterozygotes, with the parity of the rare alleles
        int mid = (int) ((long) rare * (2L * genotypes - rare) / (2L * genotypes));
        if ((mid % 2) != (rare % 2)) {
            mid++;
        }

        // These probabilities are relative to mid and are normalised by sum at the end. Entries of
        // the wrong parity stay 0.
        probabilities[mid] = 1.0;
        double sum = 1.0;

        int currentHets = mid;
        int currentHomRare = (rare - mid) / 2;
        int currentHomCommon = genotypes - currentHets - currentHomRare;
        while (currentHets >= 2) {
            probabilities[currentHets - 2] = probabilities[currentHets] * currentHets * (currentHets - 1.0) / (4.0 * (currentHomRare + 1.0) * (currentHomCommon + 1.0));
            sum += probabilities[currentHets - 2];
            currentHets -= 2;
            currentHomRare++;
            currentHomCommon++;
        }

        currentHets = mid;
        currentHomRare = (rare - mid) / 2;
        currentHomCommon = genotypes - currentHets - currentHomRare;
        while (currentHets <= rare - 2) {
            probabilities[currentHets + 2] = probabilities[currentHets] * 4.0 * currentHomRare * currentHomCommon / ((currentHets + 2.0) * (currentHets + 1.0));
            sum += probabilities[currentHets + 2];
            currentHets += 2;
            currentHomRare--;
            currentHomCommon--;
        }

        // The p-value adds every outcome no more likely than the observed heterozygote count.
        double target = probabilities[hets];
        double p = 0;
        for (double probability : probabilities) {
            if (probability <= target) {
                p += probability;
            }
        }

        // min keeps rounding from giving a p-value above 1.
        return Math.min(1.0, p / sum);
    }
}
