package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.list.IntList;

/**
 * One variant of a batch being pruned by {@link LDPruner}: its priority scores and the batch
 * positions of the variants in LD with it.
 */
public class LDPairs {
    /**
     * The priority scores, compared field by field by the pruning comparator; a missing score is
     * NaN.
     */
    public final double[] scores;

    /**
     * The position of the variant in the batch.
     */
    final int index;

    /**
     * The batch positions of the variants whose r^2 with this one exceeds the cutoff.
     */
    final IntList partners = new IntList();

    /**
     * The scores array is kept as passed, not copied, so the caller must not change it afterwards.
     */
    LDPairs(int index, double[] scores) {
        this.index = index;
        this.scores = scores;
    }
}
