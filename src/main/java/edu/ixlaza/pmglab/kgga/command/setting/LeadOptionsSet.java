/*
 * Bundles training options parsed from keyword options by the nested Converter: epoch count,
 * cross-validation folds, bagging count, variant sample sizes, a function score name, three yes/no
 * flags, a permutation count and a seed. Integer options go through getPositiveIntParam, which
 * turns missing, non-numeric or non-positive text into IllegalArgumentException. Flags are read by
 * their first letter. The variantSampleSize text is expanded into a list of sizes. equals and
 * hashCode cover all ten fields, with the size list and score name compared through
 * Objects.equals.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.container.list.IntList;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class LeadOptionsSet {
    int epoch;
    int crossFold;
    int variantSampleTimes;
    /**
     * Candidate sample sizes expanded from the variantSampleSize option; the list stays empty when
     * ignoreGty is set.
     */
    IntList variantSampleSize;
    String functionScore;
    boolean infer;
    boolean downSample;
    boolean ignoreGty;
    /**
     * Zero when no permutNumber option was given; otherwise a positive count.
     */
    int permutNum;
    long seed;
    public LeadOptionsSet(int epoch, int crossFold, int variantSampleTimes, IntList variantSampleSize, String functionScore,
                          boolean infer, boolean downSample, boolean ignoreGty, int permutNum, long seed) {
        this.epoch = epoch;
        this.crossFold = crossFold;
        this.variantSampleTimes = variantSampleTimes;
        this.variantSampleSize = variantSampleSize;
        this.functionScore = functionScore;
        this.infer = infer;
        this.downSample = downSample;
        this.ignoreGty = ignoreGty;
        this.permutNum = permutNum;
        this.seed = seed;
    }

    public boolean equals(Object o) {
        if (o != null && this.getClass() == o.getClass()) {
            LeadOptionsSet that = (LeadOptionsSet)o;
            return this.epoch == that.epoch && this.crossFold == that.crossFold && this.variantSampleTimes == that.variantSampleTimes && this.infer == that.infer && this.downSample == that.downSample && this.ignoreGty == that.ignoreGty && this.permutNum == that.permutNum && this.seed == that.seed && Objects.equals(this.variantSampleSize, that.variantSampleSize) && Objects.equals(this.functionScore, that.functionScore);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(this.epoch, this.crossFold, this.variantSampleTimes, this.variantSampleSize, this.functionScore, this.infer, this.downSample, this.ignoreGty, this.permutNum, this.seed);
    }

    public static class Converter implements IDynamicConverter<LeadOptionsSet> {
        public Converter() {}

        /**
         * Builds the set from the option map; the name argument is not used.
         */
        public LeadOptionsSet convert(String name, Map<String, String> options) {
            // maxEpoch, crossFold and baggingNumber are required. A missing key yields null, which
            // Integer.parseInt rejects, so getPositiveIntParam throws IllegalArgumentException.
            int epoch = LeadOptionsSet.getPositiveIntParam(options.get("maxEpoch"));
            int crossFold = LeadOptionsSet.getPositiveIntParam(options.get("crossFold"));
            int variantSampleTimes = LeadOptionsSet.getPositiveIntParam(options.get("baggingNumber"));

            String functionScore = options.get("functionScore");
            String inferString = options.get("impute");
            String downSampleString = options.get("downSample");
            String ignoreGtyString = options.get("ignoreGty");
            // A flag is true only when its text starts with Y or y; text such as "no" or "1" gives
            // false.
            boolean infer = inferString.toUpperCase().startsWith("Y");
            boolean downSample = downSampleString.toUpperCase().startsWith("Y");
            boolean ignoreGty = ignoreGtyString.toUpperCase().startsWith("Y");
            String permutNumString = options.get("permutNumber");
            String seedString = options.get("seed");
            // Without a seed option, the seed is drawn from a fresh Random in [0,
            // Integer.MAX_VALUE), so runs differ. A given seed such as "42" makes runs repeatable.
            long seed = (new Random()).nextInt(Integer.MAX_VALUE);
            int permutNum;
            if (seedString != null && !seedString.isEmpty()) {
                try {
                    seed = Long.parseLong(seedString);
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Invalid seed: " + options.get("seed"));
                }
            }

            // A given permutNumber must parse and be positive. Both a parse failure and the
            // exception thrown for 0 or negatives are rewrapped as a RuntimeException that quotes
            // the option.
            permutNum = 0;
            if (permutNumString != null && !permutNumString.isEmpty()) {
                try {
                    permutNum = Integer.parseInt(permutNumString);
                    if (permutNum <= 0) {
                        throw new NumberFormatException("permutNum must be positive!");
                    }
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Invalid permutNum: " + options.get("permutNumber"));
                }
            }

            String size;
            String[] split;
            IntList variantSampleSize = new IntList();
            size = options.get("variantSampleSize");
            int start;

            // Sizes are parsed only when genotypes are used. Three forms are accepted: a comma
            // list, a colon range, or a single number.
            if (!ignoreGty) {
                if (size.contains(",")) {
                    // Comma list: "100,200,500" gives 100, 200, 500 in that order, and every entry
                    // must be a positive integer.
                    split = size.split(",");

                    for (String once : split) {
                        variantSampleSize.add(LeadOptionsSet.getPositiveIntParam(once));
                    }
                } else if (size.contains(":")) {
                    split = size.split(":");
                    // start:end adds each integer from start up to end, with end excluded. "5:8"
                    // gives 5, 6, 7, and start >= end gives nothing.
                    if (split.length == 2) {
                        start = LeadOptionsSet.getPositiveIntParam(split[0]);
                        int end = LeadOptionsSet.getPositiveIntParam(split[1]);

                        for (; start < end; ++start) {
                            variantSampleSize.add(start);
                        }
                    } else if (split.length == 3) {
                        start = LeadOptionsSet.getPositiveIntParam(split[0]);
                        int end = LeadOptionsSet.getPositiveIntParam(split[1]);
                        int step = LeadOptionsSet.getPositiveIntParam(split[2]);

                        for (; start < end; start += step) {
                            variantSampleSize.add(start);
                        }
                    }
                } else {
                    // A single number gives a one-element list, for example "300" gives [300].
                    variantSampleSize.add(LeadOptionsSet.getPositiveIntParam(size));
                }
            }

            return new LeadOptionsSet(epoch, crossFold, variantSampleTimes, variantSampleSize, functionScore, infer, downSample, ignoreGty, permutNum, seed);
        }
    }

    public int getEpoch() {return this.epoch;}
    public int getCrossFold() {return this.crossFold;}
    public int getVariantSampleTimes() {return this.variantSampleTimes;}
    public IntList getVariantSampleSize() {return this.variantSampleSize;}
    public String getFunctionScore() {return this.functionScore;}
    public boolean isInfer() {return this.infer;}
    public boolean isDownSample() {return this.downSample;}
    public boolean isIgnoreGty() {return this.ignoreGty;}
    public int getPermutNum() {return this.permutNum;}
    public long getSeed() {return this.seed;}

    /**
     * Parses text as a strictly positive int. Both a parse failure and a value of zero or less
     * become IllegalArgumentException, so callers handle one exception type.
     */
    private static int getPositiveIntParam(String paramName) {
        try {
            int value = Integer.parseInt(paramName);

            if (value <= 0) {throw new IllegalArgumentException(paramName + " must be positive, got: " + value);}

            return value;
        } catch (NumberFormatException e) {throw new IllegalArgumentException(paramName + " must be a valid integer");}
    }

}
