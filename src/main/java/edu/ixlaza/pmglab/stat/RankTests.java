/*
 * Computes one-sided p-values for whether the second ("smaller") sample sits higher than the first
 * ("larger") one, using ranks of the pooled, sorted values. The weighted test ranks each value by
 * its distance from the first non-negative value, then compares the smaller sample's weighted mean
 * rank with 1000 random draws to get a normal-approximation p. The Lepage-style test computes
 * Wilcoxon and Ansari-Bradley z-scores and returns the Wilcoxon upper tail. Every permutation draw
 * uses the instance's one seeded generator, so a result depends on how many earlier calls were
 * made on the same instance.
 */
package edu.ixlaza.pmglab.stat;

import cern.colt.list.DoubleArrayList;
import cern.jet.random.Uniform;
import cern.jet.random.engine.RandomEngine;
import cern.jet.stat.Descriptive;
import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jsc.independentsamples.MannWhitneyTest;
import jsc.tests.H1;

/**
 * Weighed rank tests.
 *
 */
public class RankTests {
    /**
     * A fixed seed makes a fresh instance give the same permutation results for the same sequence
     * of calls.
     */
    RandomEngine tm = new cern.jet.random.engine.MersenneTwister(19972006);
    Uniform um = new Uniform(tm);

    /**
     * Pooled entry: index holds the 1-based rank and is rewritten during a test, groupID is 1 for
     * the larger sample and 2 for the smaller, and weight scales the rank.
     */
    static class WeighedValue {
        double value;
        int index;
        int groupID;
        double weight;

        public WeighedValue(double value, int index, int groupID, double weight) {
            this.value = value;
            this.index = index;
            this.groupID=groupID;
            this.weight = weight;
        }
    }

    /**
     * Orders by value alone with Double.compare, so NaN sorts after every number and -0.0 before
     * 0.0.
     */
    public class WeighedValueComparator implements Comparator<WeighedValue> {

        @Override
        public int compare(WeighedValue WeighedValue1, WeighedValue WeighedValue2) {
            return Double.compare(WeighedValue1.value, WeighedValue2.value);
        }
    }

    /**
     * Permutation test. Using higher rank value to represent larger sample.
     *
     * @param largerSample   the values of larger sample.
     * @param smallerSample smaller sample.
     * @return alternative p.
     */
    public double weightedBidirecRankTest(double[] largerSample, double[] smallerSample) {
        // Passing null weights makes the core test give every value weight 1.
        DoubleArrayList largerSampleList = new DoubleArrayList(largerSample);
        DoubleArrayList smallerSampleList = new DoubleArrayList(smallerSample);
        return weightedBidirecRankTest(largerSampleList, null, smallerSampleList, null);
    }

    /**
     * Permutation test. Using higher rank value to represent larger sample.
     *
     * @param largerSample   the values of larger sample.
     * @param largerSampleW  the weights of larger sample.
     * @param smallerSample smaller sample.
     * @param smallerSampleW smaller sample weights.
     * @return alternative p.
     */
    public double weightedBidirecRankTest(double[] largerSample, DoubleArrayList largerSampleW,
            double[] smallerSample, DoubleArrayList smallerSampleW) {
        DoubleArrayList largerSampleList = new DoubleArrayList(largerSample);
        DoubleArrayList smallerSampleList = new DoubleArrayList(smallerSample);
        return weightedBidirecRankTest(largerSampleList, largerSampleW, smallerSampleList, smallerSampleW);
    }

    /**
     * Lepage test on arrays.
     *
     * @param largerSample   the values of larger sample.
     * @param smallerSample smaller sample.
     * @return alternative p.
     */
    public double LepageTest(double[] largerSample, double[] smallerSample) {
        DoubleArrayList largerSampleList = new DoubleArrayList(largerSample);
        DoubleArrayList smallerSampleList = new DoubleArrayList(smallerSample);
        return LepageTest(largerSampleList, smallerSampleList);
    }

    /**
     * Adds the Ansari-Bradley score, which is high near the middle of the pooled order and low at
     * both ends.
     */
    class LepageValue extends WeighedValue {
        int AnsariBradleyIndex;

        public LepageValue(double value, int index, int AnsariBradleyIndex, int groupID, double weight) {
            super(value, index, groupID, weight);
            this.AnsariBradleyIndex = AnsariBradleyIndex;
        }
    }

    /**
     * Lepage test.
     *
     * @param largerSample the values of larger sample.
     * @param smallerSample smaller sample.
     * @return one-sided p of the Wilcoxon component.
     */
    public double LepageTest(DoubleArrayList largerSample, DoubleArrayList smallerSample) {
        // values
        double n = smallerSample.size();
        // Sizes are kept as doubles so the moment formulas below use floating-point division.
        double m = largerSample.size();
        double N = m + n;

        List<LepageValue> values = new ArrayList<>();
        for (int i = 0; i < m; i++) {
            values.add(new LepageValue(largerSample.getQuick(i), -1, -1, 1, 1.0));
        }

        for (int i = 0; i < n; i++) {
            values.add(new LepageValue(smallerSample.getQuick(i), -1, -1, 2, 1.0));
        }

        // List.sort is stable, so tied values keep insertion order (larger sample first) and get
        // distinct ranks rather than averaged ones.
        values.sort(new WeighedValueComparator());

        // get test statistics
        double C = 0.0;
        double W = 0.0;
        for (int i = 0; i < N; i++) {
            values.get(i).index = i + 1;
            // Ansari-Bradley scores rise from both ends: for N = 5 the scores are 1, 2, 3, 2, 1.
            if (i < (N + 1.0) / 2.0) {
                values.get(i).AnsariBradleyIndex = i + 1;
            } else {
                values.get(i).AnsariBradleyIndex = (int) (N - i);
            }
            // Only the smaller sample's scores and ranks are summed, so C and W are its
            // Ansari-Bradley and Wilcoxon rank sums.
            if (values.get(i).groupID == 2) {
                C += values.get(i).AnsariBradleyIndex;
                W += values.get(i).index;
            }
        }
        // Wilcoxon test statistics
        double Wstar = (W - n * (N + 1.0) / 2.0) / Math.sqrt(m * n * (N + 1.0) / 12.0);
        // Ansari-Bradley test statistics
        double Cstar = (C - n * (N + 1.0) / N * (N + 1.0) / 4.0) / Math
                .sqrt(m * n * (N + 1.0) / N / N * (3.0 + N * N) / 48.0);

        double D = Wstar * Wstar + Cstar * Cstar;

        double p1 = 1.0;
        double p2 = 1.0;

        // Probability.normal is the standard normal CDF, so negating first makes p1 the upper tail
        // P(Z > W*), which is small when the smaller sample ranks high.
        Wstar = -Wstar;
        p1 = Probability.normal(Wstar);
        p2 = Probability.normal(Cstar);

        double p = Math.log(p1) + Math.log(p2);
        p = Probability.chiSquareComplemented(4.0, (-2 * p));
        // The value returned is p1, the Wilcoxon upper-tail probability on its own.
        return p1;
    }

    /**
     * Permutation test. Using higher rank value to represent larger sample.
     *
     * @param largerSample   the values of larger sample.
     * @param largerSampleWeight  the weights of larger sample.
     * @param smallerSample smaller sample.
     * @param smallerSampleWeight smaller sample weights.
     * @return alternative p.
     */
    public double weightedBidirecRankTest(DoubleArrayList largerSample, DoubleArrayList largerSampleWeight,
            DoubleArrayList smallerSample, DoubleArrayList smallerSampleWeight) {
        // values
        DoubleArrayList alllWeights = new DoubleArrayList();
        double sum = 0.0;
        double sum1 = 0.0;
        double sum2 = 0.0;
        double totalSize = 0.0;
        // Weights are applied only when both weight lists are given; if either is null every value
        // gets weight 1.
        if (largerSampleWeight != null && smallerSampleWeight != null) {
            alllWeights.addAllOf(largerSampleWeight);
            alllWeights.addAllOf(smallerSampleWeight);
            sum1 = Descriptive.sum(largerSampleWeight);
            sum2 = Descriptive.sum(smallerSampleWeight);
            sum = Descriptive.sum(alllWeights);
            totalSize = alllWeights.size();
        }

        List<WeighedValue> values = new ArrayList<>();
        int size1 = largerSample.size();
        if (largerSampleWeight != null && smallerSampleWeight != null) {
            for (int i = 0; i < size1; i++) {
                // Weights are rescaled to average 1 over the pool: weights 2, 2, 4 with totalSize
                // 3 and sum 8 become 0.75, 0.75, 1.5.
                double score = largerSampleWeight.getQuick(i) / sum * totalSize;
                values.add(new WeighedValue(largerSample.getQuick(i), -1, 1, score));
            }
        } else {
            for (int i = 0; i < size1; i++) {
                values.add(new WeighedValue(largerSample.getQuick(i), -1, 1, 1.0));
            }
        }


        size1 = smallerSample.size();
        if (largerSampleWeight != null && smallerSampleWeight != null) {
            for (int i = 0; i < size1; i++) {
                double score = smallerSampleWeight.getQuick(i) / sum * totalSize;
                values.add(new WeighedValue(smallerSample.getQuick(i), -1, 2, score));
            }
        } else {
            for (int i = 0; i < size1; i++) {
                values.add(new WeighedValue(smallerSample.getQuick(i), -1, 2, 1.0));
            }
        }

        Collections.sort(values, new WeighedValueComparator());
        size1 = values.size();

        // zeroValueIndex is the rank of the first value at or above zero; it stays -1 if every
        // value is negative.
        int zeroValueIndex = -1;
        for (int i = 0; i < size1; i++) {
            values.get(i).index = i + 1;
            if (zeroValueIndex < 0 && values.get(i).value >= 0) {
                zeroValueIndex = i + 1;
            }
        }

        // get test statistics
        double accRanks = 0;
        int inc = 0;
        for (int i = 0; i < size1; i++) {
            if (values.get(i).index < zeroValueIndex) {
                // Ranks become distances from the zero position: sorted values -2, -1, 0.5, 3 give
                // zeroValueIndex 3 and new ranks 2, 1, 0, 1. With all values negative, each rank
                // becomes rank + 1.
                values.get(i).index = zeroValueIndex - values.get(i).index;
            } else {
                values.get(i).index = values.get(i).index - zeroValueIndex;
            }

            if (values.get(i).groupID == 2) {
                // The weighted rank sum and the count cover only the smaller sample.
                accRanks += values.get(i).index * values.get(i).weight;
                inc++;
            }

        }
        // If the smaller sample is empty, inc is 0 and this double division gives NaN.
        accRanks /= inc;

        int permuTime = 1000;

        DoubleArrayList randRanks = new DoubleArrayList();
        size1 = smallerSample.size();
        int allSize = values.size();
        double tmpRank = 0;
        // The null distribution is built from 1000 means, each the mean of smallerSample.size()
        // weighted ranks drawn from the whole pool.
        for (int i = 0; i < permuTime; i++) {
            tmpRank = 0;
            for (int j = 0; j < size1; j++) {
                // Draws are with replacement, and nextIntFromTo includes both bounds, so every
                // pooled entry can be chosen.
                int index1 = um.nextIntFromTo(0, allSize - 1);
                tmpRank += values.get(index1).index * values.get(index1).weight;
            }
            tmpRank /= size1;
            randRanks.add(tmpRank);
        }

        double mean = Descriptive.mean(randRanks);
        double sv = Descriptive.sampleVariance(randRanks, mean);
        // The observed mean becomes a z-score against the draws; zero sample variance makes it
        // infinite or NaN.
        accRanks = (accRanks - mean) / Math.sqrt(sv);
        accRanks = -accRanks;
        // After negation, the normal CDF gives the upper-tail probability that a random draw is at
        // least as large as the observed mean.
        double p = Probability.normal(accRanks);
        return p;
    }

    /**
     * The Mann Whitney U test.
     *
     * @param largerSample  larger sample (phenotypes values)
     * @param smallerSample smaller sample (phenotype values)
     * @return one-sided p value.
     */
    public double wilcoxonRankSumTest(DoubleArrayList largerSample, DoubleArrayList smallerSample) {
        int size1 = largerSample.size();
        double[] values1 = new double[size1];
        for (int i = 0; i < size1; i++) {
            values1[i] = largerSample.getQuick(i);
        }

        size1 = smallerSample.size();
        double[] values2 = new double[size1];
        for (int i = 0; i < size1; i++) {
            values2[i] = smallerSample.getQuick(i);
        }

        // jsc's MannWhitneyTest with H1.LESS_THAN takes the first array as the sample under test,
        // here the larger sample, against the smaller one.
        MannWhitneyTest mt1 = new MannWhitneyTest(values1, values2, H1.LESS_THAN);
        double p = mt1.getSP();
        return p;
    }
}
