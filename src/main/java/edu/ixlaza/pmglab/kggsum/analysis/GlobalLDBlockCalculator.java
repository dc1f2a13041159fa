package edu.ixlaza.pmglab.kggsum.analysis;

import cern.colt.list.IntArrayList;

import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import java.io.IOException;

/**
 * Settings of the partition of a list of variants into LD blocks, which is
 * LDProcessor.generateLDBlockingBoundaries: an r^2 cut that starts at initR2 and rises by incR2 up
 * to maxR2 until no block is longer than maxBlockSize, a violator share, then blocks shorter than
 * minBlockSize merged. That partition fixes the start and the step at 0.01 and 0.015, and has no
 * counterpart of the decay factor, the window or the valid-sample share, which are only kept.
 */
public class GlobalLDBlockCalculator {
    float decayFactor;
    float initR2 = 0.01F;
    float incR2 = 0.015F;
    float maxR2 = 0.1F;
    int windowSize;
    float violatorPercent = 0.05F;
    float minValidSamplePercent;
    int minBlockSize = 10;
    int maxBlockSize = 500;

    /**
     * Each setter returns this, so settings can be chained before calculateBlockBoundaries is
     * called.
     */
    public GlobalLDBlockCalculator setDecayFactor(float decayFactor) {
        this.decayFactor = decayFactor;
        return this;
    }

    public GlobalLDBlockCalculator setInitR2(float initR2) {
        this.initR2 = initR2;
        return this;
    }

    public GlobalLDBlockCalculator setIncR2(float incR2) {
        this.incR2 = incR2;
        return this;
    }

    public GlobalLDBlockCalculator setMaxR2(float maxR2) {
        this.maxR2 = maxR2;
        return this;
    }

    public GlobalLDBlockCalculator setWindowSize(int windowSize) {
        this.windowSize = windowSize;
        return this;
    }

    public GlobalLDBlockCalculator setViolatorPercent(float violatorPercent) {
        this.violatorPercent = violatorPercent;
        return this;
    }

    public GlobalLDBlockCalculator setMinValidSamplePercent(float minValidSamplePercent) {
        this.minValidSamplePercent = minValidSamplePercent;
        return this;
    }

    public GlobalLDBlockCalculator setMinBlockSize(int minBlockSize) {
        this.minBlockSize = minBlockSize;
        return this;
    }

    public GlobalLDBlockCalculator setMaxBlockSize(int maxBlockSize) {
        this.maxBlockSize = maxBlockSize;
        return this;
    }

    /**
     * The block endpoints: consecutive entries are the half-open blocks [a, b) of the variants,
     * which must carry their genotypes.
     */
    public IntList calculateBlockBoundaries(List<Variant> variants) throws IOException {
        // Only maxR2, violatorPercent, minBlockSize and maxBlockSize reach the partition, so the
        // other setters change nothing here.
        IntArrayList endpoints = LDProcessor.INSTANCE.generateLDBlockingBoundaries(variants, maxR2, violatorPercent, minBlockSize, maxBlockSize);
        // elements() can be longer than the list, so the bounds 0 and size keep only the filled
        // endpoints.
        return new IntList(endpoints.elements(), 0, endpoints.size());
    }
}
