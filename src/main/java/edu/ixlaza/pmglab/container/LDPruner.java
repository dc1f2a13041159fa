package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Greedy LD pruning of a batch of variants. Every pair of the batch within the window is compared; the variants are
 * then visited from the highest priority down, and each variant still present removes the
 * variants whose r^2 with it exceeds the cutoff. Priority is the order of the variants' score
 * arrays under the given comparator, greatest first, and the earlier variant of the batch on ties.
 * <p>
 * The genotypes of a variant come from the file named by its property SOURCE@FILE_ID, at the
 * pointer SOURCE@FILE_POINTER, read through the readers of gtyReaders (opened on first use and
 * left open for the caller to close). Each loaded variant holds an LDProperty borrowed from the
 * pool; the pruner returns those of the variants it removes.
 * <p>
 * The outcome of each comparison is kept in two maps keyed by the position of the earlier
 * variant: simplifiedLDUpper holds the positions whose r^2 with it exceeds the cutoff,
 * simplifiedLDLower those whose r^2 does not. A pair found there is not compared again, so the
 * maps must only be shared by calls on the same sequence of variants; the caller drops the entries
 * of variants it has written.
 */
public final class LDPruner {
    static final String FILE_ID = "SOURCE@FILE_ID";
    static final String FILE_POINTER = "SOURCE@FILE_POINTER";
    /**
     * This is the property key under which a loaded variant holds its pooled LDProperty.
     */
    static final String LD_PROPERTY = LDProperty.class.getName();

    private LDPruner() {
    }

    /**
     * Prunes variants prioritized by score fields.
     *
     * @param variants             the batch, in position order
     * @param fieldsPrioritization the properties whose values make the score array, or null
     * @param windowSize           only variants at most this many bp apart are compared
     * @return the retained variants, in batch order
     */
    public static List<Variant> ldPruning(List<Variant> variants, Map<String, GTBReader> gtyReaders,
                                          StringArray fieldsPrioritization, float ldR2Cutoff, int windowSize,
                                          Comparator<Variant> varFileIDComparator, Comparator<LDPairs> ldPairsComparator,
                                          TIntObjectMap<TIntHashSet> simplifiedLDUpper, TIntObjectMap<TIntHashSet> simplifiedLDLower,
                                          GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        // A null field list gives every variant an empty score array, which leaves the order to
        // the comparator and then to batch position.
        int fieldNum = fieldsPrioritization == null ? 0 : fieldsPrioritization.length();
        LDPairs[] pairs = new LDPairs[variants.size()];
        for (int i = 0; i < pairs.length; i++) {
            double[] scores = new double[fieldNum];
            for (int j = 0; j < fieldNum; j++) {
                scores[j] = score(variants.get(i).getProperty(fieldsPrioritization.get(j)));
            }
            pairs[i] = new LDPairs(i, scores);
        }

        return prune(variants, pairs, gtyReaders, ldR2Cutoff, windowSize, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
    }

    /**
     * Prunes variants prioritized by association p-values, then by score fields. The first score
     * is -log10 of the smallest p-value among pFieldsPrioritization (NaN when none is present), so
     * the more significant variant has priority.
     *
     * @param variants              the batch, in position order
     * @param pFieldsPrioritization the p-value properties, or null
     * @param fieldsPrioritization  the properties whose values make the remaining scores, or null
     * @return the retained variants, in batch order
     */
    public static List<Variant> ldPruning(List<Variant> variants, Map<String, GTBReader> gtyReaders,
                                          String[] pFieldsPrioritization, String[] fieldsPrioritization, float ldR2Cutoff,
                                          Comparator<Variant> varFileIDComparator, Comparator<LDPairs> ldPairsComparator,
                                          TIntObjectMap<TIntHashSet> simplifiedLDUpper, TIntObjectMap<TIntHashSet> simplifiedLDLower,
                                          GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        int offset = pFieldsPrioritization == null ? 0 : 1;
        int fieldNum = fieldsPrioritization == null ? 0 : fieldsPrioritization.length;
        LDPairs[] pairs = new LDPairs[variants.size()];
        for (int i = 0; i < pairs.length; i++) {
            Variant variant = variants.get(i);
            double[] scores = new double[offset + fieldNum];
            if (offset == 1) {
                double minP = Double.NaN;
                for (String pField : pFieldsPrioritization) {
                    double p = score(variant.getProperty(pField));
                    // The test is true when minP is still NaN or p is smaller, so NaN values are
                    // skipped and the least p wins. For p values 0.01, NaN and 0.001, minP is
                    // 0.001 and scores[0] is 3.
                    if (!Double.isNaN(p) && !(p >= minP)) {
                        minP = p;
                    }
                }
                // With no p-value present this is NaN. A p-value of 0 gives positive infinity,
                // which is the top priority.
                scores[0] = -Math.log10(minP);
            }
            for (int j = 0; j < fieldNum; j++) {
                scores[offset + j] = score(variant.getProperty(fieldsPrioritization[j]));
            }
            pairs[i] = new LDPairs(i, scores);
        }

        // This overload has no window: Integer.MAX_VALUE lets every pair of the batch be compared.
        return prune(variants, pairs, gtyReaders, ldR2Cutoff, Integer.MAX_VALUE, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
    }

    /**
     * Anything but a Number, including null for an absent property, scores NaN.
     */
    private static double score(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    private static List<Variant> prune(List<Variant> variants, LDPairs[] pairs, Map<String, GTBReader> gtyReaders,
                                       float ldR2Cutoff, int windowSize, Comparator<Variant> varFileIDComparator, Comparator<LDPairs> ldPairsComparator,
                                       TIntObjectMap<TIntHashSet> simplifiedLDUpper, TIntObjectMap<TIntHashSet> simplifiedLDLower,
                                       GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        int size = variants.size();
        // A batch of zero or one variant is returned as a new list, without loading genotypes or
        // borrowing an LDProperty.
        if (size <= 1) {
            return new List<>(variants);
        }

        // Genotypes must be in place before any pair is compared.
        load(variants, gtyReaders, varFileIDComparator, ldPropertyObjectPool);

        // A cached outcome is keyed by position, so it is used only for positions that a single
        // variant of the batch holds.
        TIntHashSet positions = new TIntHashSet(size);
        // This set holds the positions shared by two or more variants. For positions 100, 100 and
        // 205 it holds only 100.
        TIntHashSet sharedPositions = new TIntHashSet();
        for (Variant variant : variants) {
            if (!positions.add(variant.getPosition())) {
                sharedPositions.add(variant.getPosition());
            }
        }

        for (int i = 0; i < size; i++) {
            Variant variant0 = variants.get(i);
            for (int j = i + 1; j < size; j++) {
                Variant variant1 = variants.get(j);
                // The break relies on the batch being in position order. A distance of exactly
                // windowSize is still compared.
                if (variant1.getPosition() - variant0.getPosition() > windowSize) {
                    break;
                }
                if (inLD(variant0, variant1, ldR2Cutoff, sharedPositions, simplifiedLDUpper, simplifiedLDLower)) {
                    // Partners are recorded on both sides, so whichever of the two has priority
                    // removes the other.
                    pairs[i].partners.add(j);
                    pairs[j].partners.add(i);
                }
            }
        }

        LDPairs[] order = pairs.clone();
        // Sorting a copy keeps pairs in batch order. Reversing puts the greatest score first, and
        // equal scores fall back to the smaller index.
        Arrays.sort(order, ldPairsComparator.reversed().thenComparingInt(pair -> pair.index));

        boolean[] removed = new boolean[size];
        for (LDPairs pair : order) {
            // A removed variant removes nothing. With A ahead of B ahead of C, A linked to B, B
            // linked to C and A not linked to C, A removes B and C is kept.
            if (!removed[pair.index]) {
                for (int k = 0; k < pair.partners.size(); k++) {
                    removed[pair.partners.fastGet(k)] = true;
                }
            }
        }

        List<Variant> retained = new List<>(size);
        for (int i = 0; i < size; i++) {
            Variant variant = variants.get(i);
            if (removed[i]) {
                // Only removed variants give back their LDProperty. Retained ones keep it, so a
                // later call on the same variants does not load them again. The property is
                // cleared before it goes back to the pool.
                LDProperty property = variant.getProperty(LD_PROPERTY);
                if (property != null) {
                    variant.setProperty(LD_PROPERTY, null);
                    ldPropertyObjectPool.returnObject(property);
                }
            } else {
                retained.add(variant);
            }
        }
        return retained;
    }

    /**
     * Gives every variant without an LDProperty its genotypes and a pooled LDProperty. Variants
     * are read in file and pointer order, so each reader moves forward.
     */
    private static void load(List<Variant> variants, Map<String, GTBReader> gtyReaders,
                             Comparator<Variant> varFileIDComparator,
                             GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        List<Variant> pending = new List<>();
        for (Variant variant : variants) {
            // A variant that already holds an LDProperty was loaded by an earlier call and is
            // skipped.
            if (variant.getProperty(LD_PROPERTY) == null) {
                pending.add(variant);
            }
        }
        // Only the pending list is sorted, so variants keeps its position order.
        pending.sort(varFileIDComparator);

        for (Variant variant : pending) {
            // Genotypes already present are not read again. FILE_ID and FILE_POINTER are needed
            // only on this path, and FILE_POINTER must hold a Long.
            if (variant.getGenotypes() == null || variant.getGenotypes().size() == 0) {
                String fileId = variant.getProperty(FILE_ID).toString();
                long pointer = variant.getProperty(FILE_POINTER);
                GTBReader reader = gtyReaders.get(fileId);
                if (reader == null) {
                    // The file ID is used as the path. The reader stays in gtyReaders for later
                    // variants of the same file.
                    reader = new GTBReader(fileId);
                    gtyReaders.put(fileId, reader);
                }
                reader.seek(pointer);
                variant.setGenotypes(reader.read().getGenotypes());
            }
            // The LDProperty is reloaded only after the variant has its genotypes.
            variant.setProperty(LD_PROPERTY, ldPropertyObjectPool.borrowObject().reload(variant));
        }
    }

    private static boolean inLD(Variant variant0, Variant variant1, float ldR2Cutoff, TIntHashSet sharedPositions,
                                TIntObjectMap<TIntHashSet> upper, TIntObjectMap<TIntHashSet> lower) {
        int pos0 = variant0.getPosition();
        int pos1 = variant1.getPosition();
        // A pair is cached only when neither position is shared, because a position key cannot
        // tell apart two variants at the same position.
        boolean cacheable = !sharedPositions.contains(pos0) && !sharedPositions.contains(pos1);
        // Keying by the smaller position finds the pair whichever order the two variants arrive
        // in.
        int key = Math.min(pos0, pos1);
        int other = Math.max(pos0, pos1);

        if (cacheable) {
            TIntHashSet above = upper.get(key);
            if (above != null && above.contains(other)) {
                return true;
            }
            TIntHashSet below = lower.get(key);
            if (below != null && below.contains(other)) {
                return false;
            }
        }

        boolean linked = false;
        // A variant without genotypes is never in LD, and that outcome is cached like any other.
        if (variant0.getGenotypes() != null && variant1.getGenotypes() != null) {
            float r2 = Math.abs((float) GenotypeLD.INSTANCE.apply(variant0, variant1).get("R^2"));
            // A NaN r^2 (a monomorphic variant) is not above the cutoff.
            linked = r2 > ldR2Cutoff;
        }

        if (cacheable) {
            // Each outcome goes into one map only, so a pair is never found in both.
            TIntObjectMap<TIntHashSet> map = linked ? upper : lower;
            TIntHashSet set = map.get(key);
            if (set == null) {
                set = new TIntHashSet();
                map.put(key, set);
            }
            set.add(other);
        }
        return linked;
    }
}
