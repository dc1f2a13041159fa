package edu.ixlaza.pmglab.stat;

import edu.ixlaza.pmglab.container.list.DoubleList;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The per-variant tests of the association methods (--assoc), against textbook values.
 */
class AssociationStatisticsTest {
    @Test
    void fisherExactThroughTheDominantModel() {
        // dominant model: cases AA=3, Aa+aa=1; controls AA=1, Aa+aa=3 -> the tea-tasting table [[3,1],[1,3]]
        AssociationModel model = new AssociationModel();
        model.setMethodStrategy(new ModelDominant());
        model.execute(3, 1, 0, 1, 2, 1, 100, 0);
        // The hypergeometric probabilities are 1, 16, 36, 16 and 1 out of 70. The two-sided p is
        // 34/70 and the right tail is 17/70.
        assertEquals(0.4857142857, model.pVal, 1e-9);
        assertEquals(0.2428571429, new FisherExact(20).getRightTailedP(3, 1, 1, 3), 1e-9);

        // a cell below the minimum is not tested
        model.execute(3, 1, 0, 1, 2, 1, 100, 2);
        assertTrue(Double.isNaN(model.pVal));
    }

    @Test
    void chiSquareAndTrendTests() {
        // Expected counts are 12, 18, 28 and 42. Without continuity correction, chi² = 0.794 on 1
        // df.
        assertEquals(0.3729984836, ContingencyTable.chiSquareTest(new long[][]{{10, 20}, {30, 40}}), 1e-9);
        // A column of zeros has expected counts of 0, so no statistic exists.
        assertTrue(Double.isNaN(ContingencyTable.chiSquareTest(new long[][]{{10, 0}, {30, 0}})));

        // R: prop.trend.test(c(83, 90, 129, 70), c(86, 93, 136, 82)) gives p = 0.004132
        CochranArmitage trend = new CochranArmitage();
        // The second row holds the failures, n − x, of the R call.
        trend.setX(new int[][]{{83, 90, 129, 70}, {3, 3, 7, 12}});
        trend.setWeights(null);
        trend.setAlternative("two-sided");
        trend.calculate();
        assertEquals(0.0041318975, trend.getPval(), 1e-9);
    }

    @Test
    void trendModelTestsTheGenotypeCounts() {
        // cases AA=20, Aa=15, aa=5; controls 30, 8, 2. R: prop.trend.test(c(20, 15, 5), c(50, 23, 7)) gives p = 0.025537
        AssociationModel model = new AssociationModel();
        model.setMethodStrategy(new ModelTrend());
        // Controls are given as counts; R takes case + control totals 50, 23 and 7.
        model.execute(20, 15, 5, 30, 8, 2, 1000, 0);
        assertEquals(0.0255371250, model.pVal, 1e-9);
    }

    @Test
    void anovaOfTraitByGenotype() {
        // group means 2, 3, 6: SSB = 26, SSW = 6, F(2, 6) = 13, p = (1 + 2F/6)^-3; the NaN genotype is left out
        double[] genotypes = {0, 0, 0, 1, 1, 1, 2, 2, 2, Double.NaN};
        double[] trait = {1, 2, 3, 2, 3, 4, 5, 6, 7, 100};
        ANOVA anova = new ANOVA(0);
        anova.setConfig(genotypes, trait);
        anova.calculate();
        assertEquals(13, anova.getFStatistic(), 1e-9);
        assertEquals(2, anova.getDfb());
        assertEquals(6, anova.getDfw());
        assertEquals(Math.pow(1 + 26 / 6.0, -3), anova.getPVal(), 1e-9);

        // Each genotype group has 3 subjects, fewer than 4, so no p-value is given.
        ANOVA tooSmallGroups = new ANOVA(4);
        tooSmallGroups.setConfig(genotypes, trait);
        tooSmallGroups.calculate();
        assertTrue(Double.isNaN(tooSmallGroups.getPVal()));
    }

    @Test
    void cauchyCombinationLeavesOutUntestedMethods() {
        // T = (tan(0.49 pi) + tan(0)) / 2
        assertEquals(0.0199802997, CCT.calculate(DoubleList.wrap(0.01, Double.NaN, 0.5), null), 1e-9);
        // A single p-value is returned unchanged.
        assertEquals(0.3, CCT.calculate(DoubleList.wrap(0.3), null), 1e-12);
        // With only untested methods there is nothing to combine.
        assertTrue(Double.isNaN(CCT.calculate(DoubleList.wrap(Double.NaN), null)));
    }

    @Test
    void logisticRegressionCoefficients() throws Exception {
        // y is 1 in 1/4, 2/4 and 3/4 of x = 0, 1 and 2. These give logits -ln 3, 0 and ln 3, an
        // exact fit.
        double[][] x = {{0}, {0}, {0}, {1}, {1}, {1}, {2}, {2}, {2}, {2}, {1}, {0}};
        double[] y = {0, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0};
        LogisticRegression regression = new LogisticRegression(x, y, true);
        assertTrue(regression.fitLM());
        // maximum likelihood: intercept -ln 3, slope ln 3 (SE 0.8165, Wald p 0.1785)
        assertEquals(-Math.log(3), regression.getCoef(0), 1e-5);
        assertEquals(Math.log(3), regression.getCoef(1), 1e-5);
        assertEquals(0.8164965809, regression.getSE()[1], 1e-4);
        assertEquals(0.1784574425, regression.getCoefPValueWithTTest(1), 1e-4);
    }
}
