/*
 * Tests LDPruner.ldPruning on four variants that form two pairs with identical genotypes. Each
 * pair should be cut down to the variant with the highest SCORE, and the upper and lower maps
 * should be filled. A second call passes no score names, so every comparison ties and the earlier
 * variant of a linked pair stays. The variant helper builds biallelic variants on chromosome "1"
 * from allele doses.
 */
package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.Genotypes;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class LDPrunerTest {
    /**
     * Dose 2 gives both alleles 1, dose 1 gives alleles 0 and 1, and dose 0 gives both alleles 0;
     * the score may be null.
     */
    private static Variant variant(int position, int[] doses, Double score) {
        Genotypes genotypes = new Genotypes(doses.length);
        for (int i = 0; i < doses.length; i++) {
            genotypes.set(i, Genotype.of(doses[i] == 2 ? 1 : 0, doses[i] >= 1 ? 1 : 0));
        }
        return new Variant("1", position).addAllele("A").addAllele("C").setGenotypes(genotypes).setProperty("SCORE", score);
    }

    @Test
    void keepsTheHighestScoredVariantOfEachLinkedGroup() throws Exception {
        // Positions 100 and 200 share dose vector p, and 300 and 400 share q; variants with
        // identical doses are linked well above the 0.8 threshold.
        int[] p = {0, 1, 2, 0, 1, 2, 0, 1};
        int[] q = {1, 0, 1, 2, 0, 1, 2, 0};
        // Within each pair, 5.0 beats 1.0, and 2.0 beats the null score of 300, which ranks lowest
        // as NaN below.
        List<Variant> batch = List.wrap(new Variant[]{
                variant(100, p, 1.0), variant(200, p, 5.0), variant(300, q, null), variant(400, q, 2.0)});
        // Scores compare ascending with NaN lowest, as the pruning tasks order them.
        Comparator<LDPairs> byScore = (a, b) -> {
            // Scores are compared in order of the score names; at the first index where only one
            // side is NaN, that side is the lower one.
            for (int i = 0; i < a.scores.length; i++) {
                boolean nanA = Double.isNaN(a.scores[i]);
                if (nanA != Double.isNaN(b.scores[i])) {
                    return nanA ? -1 : 1;
                }
                if (!nanA && a.scores[i] != b.scores[i]) {
                    return Double.compare(a.scores[i], b.scores[i]);
                }
            }
            return 0;
        };
        GenericObjectPool<LDProperty> pool = new GenericObjectPool<>(() -> new LDProperty(8));
        TIntObjectMap<TIntHashSet> upper = new TIntObjectHashMap<>();
        TIntObjectMap<TIntHashSet> lower = new TIntObjectHashMap<>();

        // Besides the batch and the score names, the call takes the 0.8 threshold, 1000, a
        // position order, the score order, the two maps it fills and the pool its LDProperty
        // objects come from.
        List<Variant> kept = LDPruner.ldPruning(batch, new HashMap<>(), new StringArray("SCORE"), 0.8f, 1000,
                Comparator.comparingInt(Variant::getPosition), byScore, upper, lower, pool);

        assertEquals(java.util.List.of(200, 400), new java.util.ArrayList<>(kept.apply(Variant::getPosition)));
        assertTrue(upper.get(100).contains(200));
        assertTrue(lower.get(100).contains(300));
        // The LDProperty is stored as a property under its class name, only on the variants that
        // are kept.
        assertNull(batch.get(0).getProperty(LDProperty.class.getName()));
        assertNotNull(kept.get(0).getProperty(LDProperty.class.getName()));

        // Without scores every variant ties, and the earlier one of a linked pair stays.
        List<Variant> unscored = LDPruner.ldPruning(List.wrap(new Variant[]{variant(10, p, null), variant(20, p, null)}),
                new HashMap<>(), (StringArray) null, 0.8f, 1000, Comparator.comparingInt(Variant::getPosition), byScore,
                new TIntObjectHashMap<>(), new TIntObjectHashMap<>(), pool);
        // The two variants share p, so only position 10, the earlier one, remains.
        assertEquals(10, unscored.get(0).getPosition());
        assertEquals(1, unscored.size());
    }
}
