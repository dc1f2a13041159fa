/*
 * Groups variants into linkage-disequilibrium blocks, builds LD or correlation matrices, prunes
 * variants that are in high LD, and sums LD scores. Each pairwise value comes from
 * GenotypeLD.INSTANCE.apply on two Variant objects, and any variant with null genotypes or an
 * allele count (AN) of zero is skipped in the pairwise loops. Blocking runs onceBlocking
 * repeatedly through adaptiveBlocking, raising the R^2 cut for blocks that are too long.
 * generateLDBlockingBoundaries then merges small blocks. LDPruningInLDBlocks feeds each block to
 * an LDPruningByRegion overload, which shrinks the list in place and returns the survivors'
 * matrix. Several methods first attach an LDProperty borrowed from a pool to each variant, keyed
 * by that class name.
 */
package edu.ixlaza.pmglab.kggsum.analysis;

import cern.colt.list.FloatArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.CholeskyDecomposition;

import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.ejml.data.FMatrixRMaj;

/**
 * A single-instance enum with no fields: callers use INSTANCE, and all working state travels in
 * arguments or in properties set on the Variant objects.
 */
public enum LDProcessor {
    INSTANCE;

    /**
     * Re-reads each variant's genotypes from the reader at index SOURCE@FILE_ID, at offset
     * SOURCE@FILE_POINTER. A variant is kept only if no later variant in the list has an absolute
     * record value above ldCutoff. The last variant has no later partner, so it is always kept.
     * Example: with three variants where only pair 0-1 exceeds the cutoff, the result is variants
     * 1 and 2. The input list is not modified, and the result is a new list.
     */
    List<Variant> LDPruningByRegion(List<Variant> varList, List<GTBReader> gtyReaders, float ldCutoff) throws IOException {
        List<Variant> retainedVariants = new List<>();
        int varSize = varList.size();
        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            // Both properties are cast straight to int and long, so they must be stored as Integer
            // and Long.
            int fileId0 = (int) variant0.getProperty("SOURCE@FILE_ID");
            long pointer0 = (long) variant0.getProperty("SOURCE@FILE_POINTER");

            GTBReader reader0 = gtyReaders.get(fileId0);
            // Readers can be shared between variants, so every read is preceded by a seek to that
            // variant's own pointer.
            reader0.seek(pointer0);
            Variant gtyVariant0 = reader0.read();
            boolean hasHighLDVar = false;

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                int fileId1 = (int) variant1.getProperty("SOURCE@FILE_ID");
                long pointer1 = (long) variant1.getProperty("SOURCE@FILE_POINTER");

                GTBReader reader1 = gtyReaders.get(fileId1);
                reader1.seek(pointer1);
                Variant gtyVariant1 = reader1.read();

                // The left variant's coordinate is overwritten with the right variant's before the
                // call. The same gtyVariant0 object is reused across the inner loop, so it carries
                // the coordinate of the most recent partner.
                IRecord record = GenotypeLD.INSTANCE.apply(gtyVariant0.setCoordinate(gtyVariant1.getCoordinate()), gtyVariant1);
                // Field 3 of the record is compared by absolute value, and the test is strict: a
                // value equal to ldCutoff does not count.
                if (Math.abs((float) record.get(3)) > ldCutoff) {
                    hasHighLDVar = true;
                    // One high-LD later partner is enough to drop variant0, so the remaining
                    // partners are not read.
                    break;
                }
            }
            // Only variant0 is judged here; later variants get their own turn as the outer index
            // advances.
            if (!hasHighLDVar) {
                retainedVariants.add(variant0);
            }
        }
        return retainedVariants;
    }

    /**
     * @param varList   variants list
     * @param startIndex    start index of varList
     * @param endIndex      the end index of varList (not included)
     * @param screeningLength   number of rows followed by current row; number of columns in every screening matrix
     * @param initialLDR2      a threshold of r2, which identify variant as a violator
     * @param tolerableViolatorPercents     a threshold of percents of violator in a row, which identify block position
     */
    private IntArrayList onceBlocking(List<Variant> varList, int startIndex, int endIndex, int screeningLength,
                                      float initialLDR2, float tolerableViolatorPercents,
                                      Map<String, Float> sparMatrix, GenericObjectPool<LDProperty> ldPropertyObjectPool) {

        // The result starts with startIndex and ends with endIndex. Each interior entry is an
        // exclusive block end, rowIndex + 1, for a row that passed both the forward and the
        // backward check. The entries are strictly ascending, because interior entries exceed
        // startIndex and the last row never adds endIndex itself.
        IntArrayList ldBlockEndpoints = new IntArrayList();
        ldBlockEndpoints.add(startIndex);

        boolean isViolated = false;
        int currentViolators = 0;
        for (int rowIndex = startIndex; rowIndex < endIndex; rowIndex++) {

            Variant variant0 = varList.get(rowIndex);

            // A row without usable genotypes can never become a boundary; it simply joins the
            // current block.
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            isViolated = false;
            currentViolators = 0;

            // control the length of screen matrix
            int currentScreeningLength = Math.min(screeningLength, endIndex - rowIndex - 1);
            // The window shrinks near the end of the range. With endIndex 50 and rowIndex 45 it is
            // min(100, 4) = 4. The final row gets 0 and is skipped, and endIndex closes the last
            // block instead.
            if (currentScreeningLength == 0) {
                continue;
            }
            // The tolerance scales with the window. With 0.05, a 100-row window allows 5 violators
            // and fails on the 6th. A 4-row window rounds 0.2 to 0, so a single violator fails the
            // row.
            int maxViolators = Math.round(tolerableViolatorPercents * currentScreeningLength);

            for (int j = 1; j <= currentScreeningLength; j++) {
                Variant variant1 = varList.get(j + rowIndex);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }
                // Keys are "row-column" with row < column. The cached value is |R^2|, which does
                // not depend on the cut, so later calls sharing this map at a higher cut reuse
                // pairs that were already computed.
                String id = rowIndex + "-" + (j + rowIndex);
                Float r2 = sparMatrix.computeIfAbsent(id, key -> {
                    // The LDProperty is attached at most once per variant, and only when a pair is
                    // actually computed. Cached pairs borrow nothing from the pool.
                    if (ldPropertyObjectPool != null && variant0.getProperty(LDProperty.class.getName()) == null) {
                        variant0.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant0));
                    }

                    if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                        variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                    }

                    IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                    return Math.abs((float) (record.get("R^2")));
                });

                // Violators are counted only among usable partners, while maxViolators was sized
                // from the full window, skipped rows included.
                if (r2 > initialLDR2) {
                    currentViolators++;
                    if (currentViolators > maxViolators) {
                        isViolated = true;
                        break;
                    }
                }
            }

            // The backward check asks every usable earlier row of the current block to pass the
            // same forward window. This stops a boundary from splitting a variant from later rows
            // it is strongly linked to.
            if (!isViolated) {
                int lastBlockBoundary = ldBlockEndpoints.get(ldBlockEndpoints.size() - 1);
                // check in the opposite direction
                for (int k = rowIndex - 1; k > lastBlockBoundary; k--) {
                    Variant variant = varList.get(k);
                    if (variant.getGenotypes() == null || variant.getGenotypes().counter().getAN() == 0) {
                        continue;
                    }
                    // The count restarts for each earlier row, but the tolerance stays the one
                    // computed for rowIndex's window.
                    currentViolators = 0;
                    for (int j = 1; j <= currentScreeningLength; j++) {
                        Variant variant1 = varList.get(j + rowIndex);
                        if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                            continue;
                        }

                        String id = k + "-" + (j + rowIndex);
                        Float r2 = sparMatrix.computeIfAbsent(id, key -> {
                            if (ldPropertyObjectPool != null && variant.getProperty(LDProperty.class.getName()) == null) {
                                variant.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant));
                            }

                            if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                                variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                            }

                            IRecord record = GenotypeLD.INSTANCE.apply(variant, variant1);
                            return Math.abs((float) (record.get("R^2")));
                        });

                        if (r2 > initialLDR2) {
                            currentViolators++;
                            if (currentViolators > maxViolators) {
                                isViolated = true;
                                break;
                            }
                        }
                    }
                    if (isViolated) {
                        break;
                    }
                }
                if (!isViolated) {
                    // The endpoint is stored as the exclusive end of the block, so the next block
                    // starts at rowIndex + 1.
                    ldBlockEndpoints.add(rowIndex + 1);
                }
            }
        }
        // Closing the range with endIndex makes consecutive pairs of entries describe every block,
        // including the last.
        ldBlockEndpoints.add(endIndex);

        return ldBlockEndpoints;
    }

    /**
     * @param varList   variants list
     * @param startIndex    start index of varList
     * @param endIndex      the end index of varList (not included)
     * @param screeningLength   number of rows followed by current row; number of columns in every screening matrix
     * @param initialLDR2      a threshold of r2, which identify variant as a violator
     * @param tolerableViolatorPercents     a threshold of percents of violator in a row, which identify block position
     */
    private IntArrayList onceBlocking(List<Variant> varList, int startIndex, int endIndex, int screeningLength,
                                      float initialLDR2, float tolerableViolatorPercents,
                                      Map<String, Float> sparMatrix) {

        // The same algorithm as the pool-taking overload, except that no LDProperty is attached
        // before GenotypeLD.apply. Its first entry is startIndex and its last is endIndex.
        IntArrayList ldBlockEndpoints = new IntArrayList();
        ldBlockEndpoints.add(startIndex);

        boolean isViolated = false;
        int currentViolators = 0;
        for (int rowIndex = startIndex; rowIndex < endIndex; rowIndex++) {

            Variant variant0 = varList.get(rowIndex);

            // Rows lacking genotypes or with AN of zero are never boundaries, exactly as in the
            // pool-taking overload.
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            isViolated = false;
            currentViolators = 0;

            // control the length of screen matrix
            int currentScreeningLength = Math.min(screeningLength, endIndex - rowIndex - 1);
            if (currentScreeningLength == 0) {
                continue;
            }
            int maxViolators = Math.round(tolerableViolatorPercents * currentScreeningLength);

            for (int j = 1; j <= currentScreeningLength; j++) {
                Variant variant1 = varList.get(j + rowIndex);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }
                String id = rowIndex + "-" + (j + rowIndex);
                Float r2 = sparMatrix.computeIfAbsent(id, key -> {
                    IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                    return Math.abs((float) (record.get("R^2")));
                });

                if (r2 > initialLDR2) {
                    currentViolators++;
                    if (currentViolators > maxViolators) {
                        isViolated = true;
                        break;
                    }
                }
            }

            if (!isViolated) {
                // The block start used here is the last endpoint recorded in this call, so the
                // backward check stays within the current block.
                int lastBlockBoundary = ldBlockEndpoints.get(ldBlockEndpoints.size() - 1);
                // check in the opposite direction
                for (int k = rowIndex - 1; k > lastBlockBoundary; k--) {
                    Variant variant = varList.get(k);
                    if (variant.getGenotypes() == null || variant.getGenotypes().counter().getAN() == 0) {
                        continue;
                    }
                    currentViolators = 0;
                    for (int j = 1; j <= currentScreeningLength; j++) {
                        Variant variant1 = varList.get(j + rowIndex);
                        if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                            continue;
                        }

                        String id = k + "-" + (j + rowIndex);
                        Float r2 = sparMatrix.computeIfAbsent(id, key -> {
                            IRecord record = GenotypeLD.INSTANCE.apply(variant, variant1);
                            return Math.abs((float) (record.get("R^2")));
                        });

                        if (r2 > initialLDR2) {
                            currentViolators++;
                            if (currentViolators > maxViolators) {
                                isViolated = true;
                                break;
                            }
                        }
                    }
                    if (isViolated) {
                        break;
                    }
                }
                if (!isViolated) {
                    // As in the other overload, the boundary is the exclusive end rowIndex + 1.
                    ldBlockEndpoints.add(rowIndex + 1);
                }
            }
        }
        ldBlockEndpoints.add(endIndex);

        return ldBlockEndpoints;
    }

    /**
     * Sorts hasBlocked in place by block end. It then walks the sorted blocks, noting those that
     * end after start and whose cut is below currentLDR2Cut. The walk returns at the first such
     * block whose start lies beyond end.
     */
    private void mergeBlocks(List<float[]> hasBlocked, int start, int end, float currentLDR2Cut) {
        hasBlocked.sort((o1, o2) -> Float.compare(o1[1], o2[1]));

        int size = hasBlocked.size();
        TIntSet overlappedRegionIndexSet = new TIntHashSet();

        for (int i = 0; i < size; i++) {
            // The float endpoints are truncated to int for comparison; they hold whole numbers.
            if ((int) hasBlocked.get(i)[1] > start) {
                if ((int) hasBlocked.get(i)[0] > end) {
                    return;
                }

                if (currentLDR2Cut > hasBlocked.get(i)[2]) {
                    overlappedRegionIndexSet.add(i);
                }
            }
        }
    }

    /**
     * Uses a worklist of {start, end, cut} triples. Each round splits every pending range with
     * onceBlocking at its own cut. A resulting block no longer than maxBlockLength becomes final.
     * A longer block is queued again with its cut raised by checkingR2Inc, unless its cut already
     * exceeds tolerableLDR2Cut, in which case it is kept as it is. Because the cut grows each
     * round, every range is eventually finalized and the loop ends.
     */
    private void adaptiveBlocking(List<Variant> varList, int startIndex, int endIndex, int screeningLength, float tolerableLDR2Cut, float initialLDR2Cut, double checkingR2Inc,
                                  float tolerableViolatorPercents, int maxBlockLength, Map<String, Float> sparMatrix, IntArrayList globeLDBBlockEndpoints,
                                  GenericObjectPool<LDProperty> ldPropertyObjectPool) {

        // start endpoint, end endpoint, r2Cut
        List<float[]> toBeBlocked = new List<>();
        // Indices are stored as floats. Whole numbers stay exact only up to 2^24 (16,777,216),
        // which bounds the variant count this supports.
        toBeBlocked.add(new float[]{startIndex, endIndex, initialLDR2Cut});

        List<float[]> toBeBlockedTmp = new List<>();
        List<float[]> hasBlocked = new List<>();


        // Each pass of the do-while is one refinement level. New long blocks go into
        // toBeBlockedTmp so that toBeBlocked is not changed while it is being iterated.
        do {
            for (float[] block: toBeBlocked) {

                // All rounds share sparMatrix, so rescanning a sub-range at a higher cut only
                // reads cached |R^2| values for pairs seen before.
                IntArrayList ldBlockEndpoints = onceBlocking(varList, (int) block[0], (int) block[1], screeningLength, block[2],
                        tolerableViolatorPercents, sparMatrix, ldPropertyObjectPool);

                // Consecutive endpoints from onceBlocking tile the range with no gaps, so the
                // final blocks together always cover startIndex to endIndex.
                for (int i = 1; i < ldBlockEndpoints.size(); i++) {
                    if (ldBlockEndpoints.get(i) - ldBlockEndpoints.get(i - 1) > maxBlockLength) {
                        if (block[2] > tolerableLDR2Cut) { // stop raising the r2 cut and keep the block
                            hasBlocked.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), block[2]});
                        } else {
                            if (!hasBlocked.isEmpty()) {
                            }
                            // Example: at initial cut 0.01 with step 0.015, an overlong block is
                            // re-split at 0.025, then 0.04, and so on until it fits or its cut
                            // passes tolerableLDR2Cut.
                            toBeBlockedTmp.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), (float) (block[2] + checkingR2Inc)});
                        }
                    } else {
                        hasBlocked.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), block[2]});
                    }
                }
            }
            // The next round's pending list replaces the current one; the loop stops once a round
            // queues nothing.
            toBeBlocked.clear();
            toBeBlocked.addAll(toBeBlockedTmp);
            toBeBlockedTmp.clear();

        } while (!toBeBlocked.isEmpty());


        // Final blocks from different rounds are interleaved, so sorting by end restores
        // positional order.
        hasBlocked.sort((o1, o2) -> Float.compare(o1[1], o2[1]));


        // Only block ends are appended, which relies on the blocks being contiguous. The caller
        // must already have put the range start into the list.
        for (float[] floats : hasBlocked) {
            globeLDBBlockEndpoints.add((int) floats[1]);
        }
    }

    /**
     * Identical to the pool-taking adaptiveBlocking, but it calls the onceBlocking overload that
     * attaches no LDProperty.
     */
    private void adaptiveBlocking(List<Variant> varList, int startIndex, int endIndex, int screeningLength, float tolerableLDR2Cut, float initialLDR2Cut, double checkingR2Inc,
                                  float tolerableViolatorPercents, int maxBlockLength, Map<String, Float> sparMatrix, IntArrayList globeLDBBlockEndpoints) {

        // start endpoint, end endpoint, r2Cut
        List<float[]> toBeBlocked = new List<>();
        // The triple again holds start, end and R^2 cut as floats, starting from the whole range
        // at initialLDR2Cut.
        toBeBlocked.add(new float[]{startIndex, endIndex, initialLDR2Cut});

        List<float[]> toBeBlockedTmp = new List<>();
        List<float[]> hasBlocked = new List<>();


        do {
            for (float[] block: toBeBlocked) {

                IntArrayList ldBlockEndpoints = onceBlocking(varList, (int) block[0], (int) block[1], screeningLength, block[2],
                        tolerableViolatorPercents, sparMatrix);

                for (int i = 1; i < ldBlockEndpoints.size(); i++) {
                    if (ldBlockEndpoints.get(i) - ldBlockEndpoints.get(i - 1) > maxBlockLength) {
                        if (block[2] > tolerableLDR2Cut) { // stop raising the r2 cut and keep the block
                            hasBlocked.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), block[2]});
                        } else {
                            if (!hasBlocked.isEmpty()) {
                            }
                            toBeBlockedTmp.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), (float) (block[2] + checkingR2Inc)});
                        }
                    } else {
                        hasBlocked.add(new float[] {ldBlockEndpoints.get(i - 1), ldBlockEndpoints.get(i), block[2]});
                    }
                }
            }
            toBeBlocked.clear();
            toBeBlocked.addAll(toBeBlockedTmp);
            toBeBlockedTmp.clear();

        } while (!toBeBlocked.isEmpty());


        hasBlocked.sort((o1, o2) -> Float.compare(o1[1], o2[1]));


        for (float[] floats : hasBlocked) {
            globeLDBBlockEndpoints.add((int) floats[1]);
        }
    }

    /**
     * A recursive form of blocking that keeps boundaryCuts parallel to globeLDBBlockEndpoints, one
     * cut per endpoint. Blocks that fit are appended with the current cut. For an overlong block,
     * trailing endpoints near its start are trimmed, and the range from the last remaining
     * endpoint to the block's end is reblocked at the cut plus checkingR2Inc.
     */
    private void recursiveBlocking0(List<Variant> varList, int startIndex, int endIndex, int screeningLength, float tolerableLDR2Cut, float currentLDR2Cut, double checkingR2Inc,
                                    float tolerableViolatorPercents, int maxBlockLength, Map<String, Float> sparMatrix, IntArrayList globeLDBBlockEndpoints, FloatArrayList boundaryCuts) {
        // This is the recursion's stop: once the cut passes the tolerance, the whole remaining
        // range becomes one block ending at endIndex.
        if (currentLDR2Cut > tolerableLDR2Cut) {
            globeLDBBlockEndpoints.add(endIndex);
            boundaryCuts.add(currentLDR2Cut);
            return;
        }

        IntArrayList ldBlockEndpoints = onceBlocking(varList, startIndex, endIndex, screeningLength, currentLDR2Cut,
                tolerableViolatorPercents, sparMatrix);

        // Each consecutive endpoint pair is one block: blocks that fit are recorded directly, and
        // the others trigger recursion.
        for (int i = 1; i < ldBlockEndpoints.size(); i++) {
            if (ldBlockEndpoints.get(i) - ldBlockEndpoints.get(i - 1) > maxBlockLength) {
                if (currentLDR2Cut <= tolerableLDR2Cut) {
                    int size = globeLDBBlockEndpoints.size();
                    // Trimming is skipped while the global list has two or fewer endpoints.
                    if (size > 2) {
                        // Integer arithmetic runs left to right, so with a window of 100 the
                        // margin is 200 / 3 = 66. A long block starting at 500 gives bound 434;
                        // the result is clamped to 0.
                        int bound = ldBlockEndpoints.get(i - 1) - screeningLength * 2 / 3;
                        bound = Math.max(bound, 0);
                        // remove overlapping region
                        for (int k = size - 1; k >= 0; k--) {
                            // The list is scanned from its end. Endpoints above the bound are
                            // removed until one is found at or below it, or one whose cut is lower
                            // than the current cut, which is kept.
                            if (globeLDBBlockEndpoints.get(k) > bound) {
                                if (boundaryCuts.get(k) < currentLDR2Cut) {
                                    break;
                                }
                                // Both lists shrink together so that index k keeps pairing an
                                // endpoint with the cut that produced it.
                                globeLDBBlockEndpoints.remove(k);
                                boundaryCuts.remove(k);
                            } else {
                                break;
                            }
                            size = globeLDBBlockEndpoints.size();
                        }
                    }
                    // blocking recursively
                    recursiveBlocking0(varList, globeLDBBlockEndpoints.getQuick(size - 1), ldBlockEndpoints.get(i), screeningLength, tolerableLDR2Cut,
                            (float) (currentLDR2Cut + checkingR2Inc), checkingR2Inc, tolerableViolatorPercents, maxBlockLength, sparMatrix,
                            globeLDBBlockEndpoints, boundaryCuts);
                } else {
                    globeLDBBlockEndpoints.add(ldBlockEndpoints.get(i));
                    boundaryCuts.add(currentLDR2Cut);
                }
            } else {
                // A short block is final at this cut; its end and cut are recorded together.
                globeLDBBlockEndpoints.add(ldBlockEndpoints.get(i));
                boundaryCuts.add(currentLDR2Cut);
            }
        }
    }


    /** 鉴定连锁不平衡区域
     * @param varList   多区域变异数据集（非压缩型）
     * @param tolerableLDR2Cut 截断参数：区域内变异数量超过maxBlockLength时，逐步提高R2阈值继续细分，直至R2阈值超过该截断值
     * @param tolerableViolatorPercents  在识别连锁不平衡过程中，当前变异之后的筛查范围（100个变异）内R2超过阈值的变异（这部分变异称为violator）数量比例上限。如果该比例超出阈值则当前变异不作为区域边界
     * @param minBlockSize  最小连锁不平衡区域（变异数量）
     * @param maxBlockLength    最大连锁不平衡区域（变异数量）
     * @return  连锁不平衡区域的边界
     * @throws IOException  文件读取异常
     */
    public IntArrayList generateLDBlockingBoundaries(List<Variant> varList , float tolerableLDR2Cut , float tolerableViolatorPercents, int minBlockSize, int maxBlockLength) throws IOException {
        /* ld blocking parameters */
        IntArrayList globeLDBBlockEndpoints = new IntArrayList();
        // A single variant is one block, [0, 1]. An empty list reaches adaptiveBlocking with an
        // empty range and comes back as [0, 0].
        if (varList.size() == 1) {
            globeLDBBlockEndpoints.add(0);
            globeLDBBlockEndpoints.add(1);
            return globeLDBBlockEndpoints;
        }

        // r2矩阵
        Map<String, Float> sparMatrix = new HashMap<>();
        FloatArrayList boundaryCuts = new FloatArrayList();
        // Each row is screened against at most the next 100 rows, a fixed window independent of
        // the arguments.
        int screeningLength = 100;
        // Blocking starts at an R^2 cut of 0.01, and each refinement of an overlong block raises
        // it by 0.015.
        double checkingR2Inc = 0.015;
        float currentLDR2Cut = 0.01f;

        // The leading 0 is the first block's start; adaptiveBlocking appends only block ends after
        // it.
        globeLDBBlockEndpoints.add(0);


        // 自适应分区：区域过长时逐步提高R2阈值重新分区
        adaptiveBlocking(varList, 0, varList.size(), screeningLength, tolerableLDR2Cut, currentLDR2Cut, checkingR2Inc,
                tolerableViolatorPercents, maxBlockLength, sparMatrix, globeLDBBlockEndpoints);


        {
            // Merges blocks greedily. An endpoint is kept only when it lies at least minBlockSize
            // past the last kept endpoint, and the final endpoint is always restored. Example: [0,
            // 3, 5, 12, 14] with minBlockSize 4 gives [0, 5, 12, 14], so the last block can still
            // be shorter than the minimum.
            if (minBlockSize > 1) {
                // generate new blocking endpoints
                IntArrayList ldBlockEndpointsTmp = new IntArrayList();
                ldBlockEndpointsTmp.add(0);
                int movedIndex = 0;
                for (int i = 1; i < globeLDBBlockEndpoints.size(); i++) {
                    if (globeLDBBlockEndpoints.get(i) - globeLDBBlockEndpoints.get(movedIndex) >= minBlockSize) {
                        ldBlockEndpointsTmp.add(globeLDBBlockEndpoints.get(i));
                        movedIndex = i;
                    }
                }
                // When the last original endpoint was skipped, it is appended so that the
                // boundaries still reach the end of the list.
                if (movedIndex < (globeLDBBlockEndpoints.size() - 1)) {
                    ldBlockEndpointsTmp.add(globeLDBBlockEndpoints.get(globeLDBBlockEndpoints.size() - 1));
                }
                // The list is refilled in place, so the returned object is the same one
                // adaptiveBlocking wrote into.
                globeLDBBlockEndpoints.clear();
                globeLDBBlockEndpoints.addAllOf(ldBlockEndpointsTmp);
            }
        }

        return globeLDBBlockEndpoints;
    }

    /** 鉴定连锁不平衡区域
     * @param varList   多区域变异数据集（非压缩型）
     * @param tolerableLDR2Cut 截断参数：区域内变异数量超过maxBlockLength时，逐步提高R2阈值继续细分，直至R2阈值超过该截断值
     * @param tolerableViolatorPercents  在识别连锁不平衡过程中，当前变异之后的筛查范围（100个变异）内R2超过阈值的变异（这部分变异称为violator）数量比例上限。如果该比例超出阈值则当前变异不作为区域边界
     * @param minBlockSize  最小连锁不平衡区域（变异数量）
     * @param maxBlockLength    最大连锁不平衡区域（变异数量）
     * @return  连锁不平衡区域的边界
     * @throws IOException  文件读取异常
     */
    public IntArrayList generateLDBlockingBoundaries(List<Variant> varList , float tolerableLDR2Cut , float tolerableViolatorPercents, int minBlockSize, int maxBlockLength,
                                                     GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        /* ld blocking parameters */
        IntArrayList globeLDBBlockEndpoints = new IntArrayList();
        // A single variant yields the single block [0, 1] without any LD computation.
        if (varList.size() == 1) {
            globeLDBBlockEndpoints.add(0);
            globeLDBBlockEndpoints.add(1);
            return globeLDBBlockEndpoints;
        }

        // r2矩阵
        Map<String, Float> sparMatrix = new HashMap<>();
        FloatArrayList boundaryCuts = new FloatArrayList();
        int screeningLength = 100;
        double checkingR2Inc = 0.015;
        float currentLDR2Cut = 0.01f;

        // The leading 0 is the first block's start, since adaptiveBlocking appends only block
        // ends.
        globeLDBBlockEndpoints.add(0);


        // 自适应分区：区域过长时逐步提高R2阈值重新分区
        adaptiveBlocking(varList, 0, varList.size(), screeningLength, tolerableLDR2Cut, currentLDR2Cut, checkingR2Inc,
                tolerableViolatorPercents, maxBlockLength, sparMatrix, globeLDBBlockEndpoints, ldPropertyObjectPool);


        {
            // The same greedy merge of small blocks as in the overload without a pool.
            if (minBlockSize > 1) {
                // generate new blocking endpoints
                IntArrayList ldBlockEndpointsTmp = new IntArrayList();
                ldBlockEndpointsTmp.add(0);
                int movedIndex = 0;
                for (int i = 1; i < globeLDBBlockEndpoints.size(); i++) {
                    if (globeLDBBlockEndpoints.get(i) - globeLDBBlockEndpoints.get(movedIndex) >= minBlockSize) {
                        ldBlockEndpointsTmp.add(globeLDBBlockEndpoints.get(i));
                        movedIndex = i;
                    }
                }
                if (movedIndex < (globeLDBBlockEndpoints.size() - 1)) {
                    ldBlockEndpointsTmp.add(globeLDBBlockEndpoints.get(globeLDBBlockEndpoints.size() - 1));
                }
                globeLDBBlockEndpoints.clear();
                globeLDBBlockEndpoints.addAllOf(ldBlockEndpointsTmp);
            }
        }

        return globeLDBBlockEndpoints;
    }

    // 输出连锁不平衡矩阵/群体相关矩阵
    public FMatrixRMaj outputMatrix(List<Variant> varList, boolean needR2) throws IOException {
        // Fills a full symmetric matrix with signed R or R^2 from GenotypeLD, computing each pair
        // once and mirroring it. Pairs involving an unusable variant stay 0. One variant gives
        // [[1]], and an empty list gives a 0 by 0 matrix.
        int varSize = varList.size();
        if (varSize == 1) {
            FMatrixRMaj ldMatrix = new FMatrixRMaj(varSize, varSize);
            ldMatrix.set(0,0,1.0F);
            return ldMatrix;
        }
        FMatrixRMaj sparMatrix = new FMatrixRMaj(varSize, varSize);

        for (int i = 0; i < varSize; i++) {

            Variant variant0 = varList.get(i);

            // The diagonal is set before the usability check, so an unusable variant still has 1
            // on its diagonal and 0 elsewhere.
            sparMatrix.set(i, i, 1F);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                // Only the upper triangle is computed here; the mirrored assignments below fill
                // the lower one.
                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r;
                if (needR2) {
                    r = (float) (record.get("R^2"));
                } else {
                    r = (float) (record.get("R"));
                }

                sparMatrix.set(i, j, r);
                sparMatrix.set(j, i, r);
            }
        }

        return sparMatrix;
    }


    // 提取子矩阵
    private DoubleMatrix2D extractSubMatrix(double[][] fullMatrix, TIntSet removedIVIndexes) {
        // Copies the rows and columns not in removedIVIndexes, in their original order, into a
        // smaller Colt matrix whose diagonal is forced to 1. Example: size 5 with {1, 3} removed
        // maps kept rows 0, 2, 4 to 0, 1, 2, so entry (2, 4) lands at (1, 2).
        int fullSize = fullMatrix.length;
        int subSize = fullSize - removedIVIndexes.size();
        DoubleMatrix2D subMatrix = new DenseDoubleMatrix2D(subSize, subSize);
        int incI = 0;
        int incJ = 0;

        for (int i = 0; i < fullSize; i++) {

            if (removedIVIndexes.contains(i)) {
                continue;
            }

            // incI is the compressed position of full row i; it advances only for kept rows.
            subMatrix.setQuick(incI, incI, 1.D);

            // The column counter restarts at the row's own position, so the first kept j after i
            // lands at incI + 1.
            incJ = incI;

            for (int j = i + 1; j < fullSize; j++) {
                if (removedIVIndexes.contains(j)) {
                    continue;
                }
                incJ++;

                // Both triangles are written from the same full entry, which keeps the submatrix
                // symmetric.
                subMatrix.setQuick(incI, incJ, fullMatrix[i][j]);
                subMatrix.setQuick(incJ, incI, fullMatrix[i][j]);
            }
            incI++;
        }

        return subMatrix;
    }

    // 逐步移除p值较大或高度连锁的变异，直至相关矩阵正定且变异数量小于maxVarNum
    public FMatrixRMaj outputPositiveDefiniteMatrix(List<Variant> varList, boolean needR2, int maxVarNum, float initialCutR2, String pFieldLabel, double eQTLPCut) throws IOException {

        // Removes variants until the remaining correlation matrix passes Cholesky as symmetric
        // positive definite and has strictly fewer than maxVarNum columns. Each pass first removes
        // variants whose p value exceeds a shrinking scale, then removes linked partners above a
        // falling |value| threshold. It also stops once either threshold reaches zero or below.
        // varList is rewritten to the kept variants, and the returned matrix matches them row by
        // row.
        double[][] fullMatrix = outputMatrix1(varList, needR2);
        // The LD threshold is compared with absolute matrix entries. Example: initialCutR2 0.64
        // starts it at 0.8, then 0.775, 0.75, and so on.
        double ldPruningCutT = Math.sqrt(initialCutR2);
        int allIVNum = varList.size();
        int effectNum = varList.size();
        int lastEffectNum = effectNum;
        // The p-value scale starts at eQTLPCut and only shrinks, by 0.8 or 0.25 each pass.
        double scale = eQTLPCut;
        int equalNumTime = 0;
        boolean isDeadLoop = false;

        // 被移除变异的索引
        TIntSet removedIVIndexes = new TIntHashSet();
        // hasNew starts true, so the first pass tests the complete set before anything is removed.
        DoubleMatrix2D subMatrix = new DenseDoubleMatrix2D(fullMatrix);

        boolean hasNew = true;

        OUT:
        while (true) {
            // The Cholesky test is repeated only when the kept set changed since the last test.
            if (hasNew) {

                subMatrix = extractSubMatrix(fullMatrix, removedIVIndexes);

                // 检测相关矩阵是否正定
                CholeskyDecomposition cd = new CholeskyDecomposition(subMatrix);
                effectNum = subMatrix.columns();

                // The size test is strict, so exactly maxVarNum kept variants does not stop the
                // loop.
                if (effectNum < maxVarNum && cd.isSymmetricPositiveDefinite()) {
                    break OUT;
                }
            }

            // When too many variants remain, the scale shrinks four-fold per pass instead of by a
            // fifth. Example: 0.01 becomes 0.0025 rather than 0.008.
            if (effectNum <= maxVarNum) {
                scale *= 0.8D;
            } else {
                scale *= 0.25D;
            }

            hasNew = false;

            for (int i = 0; i < allIVNum; i++) {
                if (removedIVIndexes.contains(i)) {
                    continue;
                }

                // 移除p值超过当前阈值的变异
                double p = (double) varList.get(i).getProperty(pFieldLabel);

                // The property is cast from Object to double, so it must be stored as a Double.
                if (p > scale) {
                    // At least one variant is always kept: once all but one are removed, the scan
                    // stops.
                    if (removedIVIndexes.size() != (allIVNum - 1)) {
                        removedIVIndexes.add(i);
                        hasNew = true;
                    } else {
                        break;
                    }
                }
            }

            // Testing right after the p-value removals lets the loop stop before any LD-based
            // removal happens.
            if (hasNew) {
                subMatrix = extractSubMatrix(fullMatrix, removedIVIndexes);

                CholeskyDecomposition cd = new CholeskyDecomposition(subMatrix);
                effectNum = subMatrix.columns();

                if (effectNum < maxVarNum && cd.isSymmetricPositiveDefinite()) {
                    break OUT;
                }
            }

            // 调整连锁不平衡区域的cut阈值
            ldPruningCutT -= 0.025;
            // Each pass lowers the LD threshold by 0.025. Starting from an R^2 cut of 1, about 40
            // passes bring it to zero, which ends the loop.
            hasNew = false;

            // For each kept variant i, at most one later partner is removed per pass: the first j
            // whose absolute entry exceeds the threshold. The earlier variant is always the one
            // kept.
            for (int i = 0; i < allIVNum; i++) {
                if (removedIVIndexes.contains(i)) {
                    continue;
                }
                for (int j = i + 1; j < allIVNum; j++) {
                    if (removedIVIndexes.contains(j)) {
                        continue;
                    }
                    if (Math.abs(fullMatrix[i][j]) > ldPruningCutT) {
                        // This guard also keeps at least one variant, just like the p-value
                        // removal.
                        if (removedIVIndexes.size() == (allIVNum - 1)) {
                            break;
                        }
                        removedIVIndexes.add(j);
                        hasNew = true;
                        break;
                    }
                }
            }

            // When a threshold is used up, the matrix is rebuilt if the last pass removed
            // anything, so subMatrix always matches removedIVIndexes.
            if (!(scale > 0 && ldPruningCutT > 0)) {
                if (hasNew) {
                    subMatrix = extractSubMatrix(fullMatrix, removedIVIndexes);
                }
                break OUT;
            }
        }

        // The caller's list is overwritten with the kept variants in their original order, which
        // is the order of the returned matrix rows.
        if (!removedIVIndexes.isEmpty()) {
            List<Variant> varListUpdated = new List<>();
            for (int i = 0; i < allIVNum; i++) {
                if (removedIVIndexes.contains(i)) {
                    continue;
                }
                varListUpdated.add(varList.get(i));
            }
            varList.clear();
            varList.addAll(varListUpdated);
            varListUpdated.clear();
        }


        // The Colt double matrix is copied into an EJML float matrix with diagonal 1, mirroring
        // the upper triangle.
        int varSize = subMatrix.columns();
        FMatrixRMaj sparMatrix = new FMatrixRMaj(varSize, varSize);

        for (int i = 0; i < varSize; i++) {
            sparMatrix.set(i, i, 1.0F);
            for (int j = i + 1; j < varSize; j++) {
                float r = (float) subMatrix.getQuick(i, j);
                sparMatrix.set(i, j, r);
                sparMatrix.set(j, i, r);
            }
        }

        return sparMatrix;
    }

    /**
     * Works like outputMatrix but returns double[][]. The values pass through a float first, so
     * entries carry float precision. Pairs involving an unusable variant stay 0, and the diagonal
     * is 1.
     */
    public double[][] outputMatrix1(List<Variant> varList, boolean needR2) throws IOException {
        int varSize = varList.size();
        if (varSize == 1) {
            double[][] ldMatrix = new double[1][1];
            ldMatrix[0][0] = 1.D;
            return ldMatrix;
        }
        // Java zero-fills the array, which is how skipped pairs end up as 0.
        double[][]sparMatrix = new double[varSize][varSize];

        for (int i = 0; i < varSize; i++) {

            Variant variant0 = varList.get(i);

            sparMatrix[i][i] = 1.D;
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r;
                if (needR2) {
                    r = (float) (record.get("R^2"));
                } else {
                    r = (float) (record.get("R"));
                }

                sparMatrix[i][j] = r;
                sparMatrix[j][i] = r;
            }
        }

        return sparMatrix;
    }

    /**
     * LD pruning, keeping prioritized variants (e.g. eQTLs)
     * @param varList   variants need to be pruned
     * @param ldCutoff  ld cutoff
     * @param prioritizedFieldLabel  prioritized field labels
     * @param cleanGenotypes  clear memory
     * @param needLDMatrix    compute LD matrix
     * @param prioritizeGeneFeature prioritize eQTL
     * @param removedVarProgress   progress bar
     * @return  LD matrix
     * @throws IOException  file read error
     */
    public FMatrixRMaj LDPruningByRegion(List<Variant> varList,float ldCutoff, String prioritizedFieldLabel, String freqFieldLabel, boolean cleanGenotypes, boolean needLDMatrix, boolean prioritizeGeneFeature, ProgressBar removedVarProgress) throws IOException {
        // Uses greedy leader pruning. Each usable variant, in order, scans the later usable
        // variants. When |R^2| exceeds ldCutoff, either the leader loses, which ends its scan and
        // drops it, or the partner is recorded. A surviving leader has its recorded partners'
        // genotypes set to null, which makes them skipped from then on and never retained. The
        // caller's list is replaced by the survivors. The result is their matrix, or null when
        // needLDMatrix is false; a single variant gives [[1]].
        List<Variant> retainedVariants = new List<>();
        int geneFeatureID0 = -1;
        int varSize = varList.size();
        // Because needR2 is false, cached and computed matrix entries are signed R rather than
        // R^2.
        boolean needR2 = false;
        if (varSize == 1) {
            FMatrixRMaj ldMatrix = new FMatrixRMaj(varSize, varSize);
            ldMatrix.set(0,0,1.0F);
            return ldMatrix;
        }
        // The cache keys are "i-j" with original indices i < j. It holds only pairs below the
        // cutoff, which are the only pairs whose two members can both survive.
        TObjectFloatMap<String> sparMatrix = (needLDMatrix ? new TObjectFloatHashMap<>() : null);
        TIntList retainedIndexes = new TIntArrayList();
        // These are the partners that lose to the current leader. They are only pruned if the
        // leader completes its scan.
        TIntList indexesInLDWithLeader = new TIntArrayList();


        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            boolean pruneLeaderVar = false;
            if (prioritizeGeneFeature) {
                // With gene-feature priority on, a smaller ID wins. The property is cast to int,
                // so it must be an Integer.
                geneFeatureID0 = (int) variant0.getProperty("GeneFeature@MarkGeneFeature");
            }
            Number val = (Number) variant0.getProperty(prioritizedFieldLabel);
            double val0 = val.doubleValue();

            // The frequency is folded to the minor side, so 0.8 becomes 0.2. The property must be
            // a Float for this cast.
            float freq0 = (float) variant0.getProperty(freqFieldLabel);
            if (freq0 > 0.5) {
                freq0 = 1 - freq0;
            }
            indexesInLDWithLeader.clear();

            // Partners are only later variants, so each pair is examined once, from the earlier
            // variant's side.
            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r2 = Math.abs((float) (record.get("R^2")));

                // 与当前变异高度连锁
                if (r2 > ldCutoff) {
                    if (prioritizeGeneFeature) {
                        // prioritize eQTL
                        int geneFeatureID1 = (int) variant1.getProperty("GeneFeature@MarkGeneFeature");
                        // A leader whose gene-feature ID is larger than its partner's loses
                        // immediately, before values or frequencies are compared.
                        if (geneFeatureID0 > geneFeatureID1) {
                            // current variant has lower priority
                            pruneLeaderVar = true;
                            break;
                        } else {
                            // A partner can be recorded here and again below; setting its
                            // genotypes to null twice has the same effect.
                            indexesInLDWithLeader.add(j);
                        }
                    }

                    val = (Number) variant1.getProperty(prioritizedFieldLabel);
                    double val1 = val.doubleValue();
                    // The smaller prioritized value wins, and a tie falls through to the frequency
                    // test.
                    if (val0 > val1) {
                        pruneLeaderVar = true;
                        break;
                    } else {
                        float freq1 = (float) variant1.getProperty(freqFieldLabel);
                        if (freq1 > 0.5) {
                            freq1 = 1 - freq1;
                        }
                        // The leader loses only when its minor allele frequency is smaller than
                        // the partner's, and a tie removes the partner. Example: leader MAF 0.3
                        // against partner frequency 0.8 (MAF 0.2) keeps the leader; against 0.6
                        // (MAF 0.4) the leader is pruned.
                        if (freq0 < freq1){
                            pruneLeaderVar = true;
                            break;
                        } else {
                            // The progress bar advances once for each partner recorded under this
                            // leader.
                            indexesInLDWithLeader.add(j);
                            removedVarProgress.step(1);
                        }
                    }
                } else if (needLDMatrix) {
                    // Only pairs below the cutoff are cached, storing R (or |R^2| if needR2 were
                    // set).
                    sparMatrix.put(i + "-" + j, (needR2 ? r2 : (float) (record.get("R"))));
                }
            }
            // Clearing the leader's genotypes after its own scan does not affect later scans,
            // because partners are always later than the leader.
            if (cleanGenotypes) {
                variant0.setGenotypes(null);
            }
            if (pruneLeaderVar) {
                removedVarProgress.step(1);
                if (needLDMatrix) {
                    // Earlier leaders cached pairs "t-i" with this variant; those entries are
                    // dropped because the variant will not be retained.
                    for (int t = 0; t < i; t++) {
                        sparMatrix.remove(t + "-" + i);
                    }
                }
            } else {
                // The Trove procedure returns true to keep iterating. Setting genotypes to null
                // makes these variants fail the usability check when their turn as leader comes.
                indexesInLDWithLeader.forEach(i1 -> {
                    Variant variant1 = varList.get(i1);
                    variant1.setGenotypes(null);
                    return true;
                });
                retainedIndexes.add(i);
                retainedVariants.add(variant0);
            }
        }


        FMatrixRMaj ldMatrix = null;

        // The matrix is built before varList is replaced, since retainedIndexes point into the
        // original order.
        if (needLDMatrix) {
            varSize = retainedVariants.size();
            ldMatrix = new FMatrixRMaj(varSize, varSize);

            for (int i = 0; i < varSize; i++) {
                ldMatrix.set(i,i,1.0F);
                // retainedIndexes maps the matrix position i back to the variant's original index.
                Variant variant0 = varList.get(retainedIndexes.get(i));
                for (int j = i + 1; j < varSize; j++) {

                    String key = retainedIndexes.get(i) + "-" + retainedIndexes.get(j);
                    float r;
                    // Cached pairs are read back, and any pair missing from the cache is computed
                    // on the spot.
                    if (!sparMatrix.containsKey(key)) {
                        Variant variant1 = varList.get(retainedIndexes.get(j));
                        IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                        r = (needR2 ? (float) (record.get("R^2")) : (float) (record.get("R")));
                    } else {
                        r = sparMatrix.get(key);
                    }

                    ldMatrix.set(i,j,r);
                    ldMatrix.set(j,i,r);
                }
            }
            // The cache is emptied once the matrix is filled.
            sparMatrix.clear();
        }

        // varList is refilled in place, so its new order matches the matrix rows.
        varList.clear();
        varList.addAll(retainedVariants);
        retainedVariants.clear();
        return ldMatrix;
    }

    /**
     * Uses the same leader pruning as the overload without exemptPruneField, with one exemption.
     * When both variants carry a non-empty IntList under exemptPruneField and the lists' first
     * elements differ, the pair is never compared for pruning. Such a pair is only cached for the
     * matrix. A null exemptPruneField turns the exemption off entirely.
     */
    public FMatrixRMaj LDPruningByRegion(List<Variant> varList,String exemptPruneField, float ldCutoff, String prioritizedFieldLabel, String freqFieldLabel, boolean cleanGenotypes, boolean needLDMatrix, boolean prioritizeGeneFeature, ProgressBar removedVarProgress) throws IOException {
        List<Variant> retainedVariants = new List<>();
        int geneFeatureID0 = -1;
        int varSize = varList.size();
        boolean needR2 = false;
        if (varSize == 1) {
            FMatrixRMaj ldMatrix = new FMatrixRMaj(varSize, varSize);
            ldMatrix.set(0,0,1.0F);
            return ldMatrix;
        }
        TObjectFloatMap<String> sparMatrix = (needLDMatrix ? new TObjectFloatHashMap<>() : null);
        TIntList retainedIndexes = new TIntArrayList();
        TIntList indexesInLDWithLeader = new TIntArrayList();

        // When the field is absent, id0 stays null and is never read, because every use is guarded
        // by this flag.
        boolean hasExemptPruneField = (exemptPruneField != null);

        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            boolean pruneLeaderVar = false;
            if (prioritizeGeneFeature) {
                geneFeatureID0 = (int) variant0.getProperty("GeneFeature@MarkGeneFeature");
            }
            IntList id0 = null;
            if (hasExemptPruneField) {
                id0 = (IntList) variant0.getProperty(exemptPruneField);
            }
            Number val = (Number) variant0.getProperty(prioritizedFieldLabel);
            double val0 = val.doubleValue();

            float freq0 = (float) variant0.getProperty(freqFieldLabel);
            if (freq0 > 0.5) {
                freq0 = 1 - freq0;
            }
            indexesInLDWithLeader.clear();

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }
                if (hasExemptPruneField) {
                    IntList id1 = (IntList) variant1.getProperty(exemptPruneField);
                    // If either list is empty, the pair is not exempt and goes through the normal
                    // LD comparison.
                    if (!id0.isEmpty() && !id1.isEmpty()) {
                        if (id0.get(0) != id1.get(0)) {
                            if (needLDMatrix) {
                                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                                sparMatrix.put(i + "-" + j, (needR2 ? Math.abs((float) (record.get("R^2"))) : (float) (record.get("R"))));
                            }
                            // An exempt pair's entry is cached whatever its LD, which keeps both
                            // variants available for the final matrix.
                            continue;
                        }
                    }
                }

                // From here on, the rules match the overload without exemptPruneField:
                // gene-feature ID first, then the prioritized value, then minor allele frequency.
                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r2 = Math.abs((float) (record.get("R^2")));

                // 与当前变异高度连锁
                if (r2 > ldCutoff) {
                    if (prioritizeGeneFeature) {
                        // prioritize eQTL
                        int geneFeatureID1 = (int) variant1.getProperty("GeneFeature@MarkGeneFeature");
                        if (geneFeatureID0 > geneFeatureID1) {
                            // current variant has lower priority
                            pruneLeaderVar = true;
                            break;
                        } else {
                            indexesInLDWithLeader.add(j);
                        }
                    }

                    val = (Number) variant1.getProperty(prioritizedFieldLabel);
                    double val1 = val.doubleValue();
                    if (val0 > val1) {
                        pruneLeaderVar = true;
                        break;
                    } else {
                        float freq1 = (float) variant1.getProperty(freqFieldLabel);
                        if (freq1 > 0.5) {
                            freq1 = 1 - freq1;
                        }
                        if (freq0 < freq1){
                            pruneLeaderVar = true;
                            break;
                        } else {
                            indexesInLDWithLeader.add(j);
                            removedVarProgress.step(1);
                        }
                    }
                } else if (needLDMatrix) {
                    sparMatrix.put(i + "-" + j, (needR2 ? r2 : (float) (record.get("R"))));
                }
            }
            // Clearing the leader after its scan is harmless to the rest of the pass, because only
            // later variants are scanned as partners.
            if (cleanGenotypes) {
                variant0.setGenotypes(null);
            }
            if (pruneLeaderVar) {
                removedVarProgress.step(1);
                if (needLDMatrix) {
                    for (int t = 0; t < i; t++) {
                        sparMatrix.remove(t + "-" + i);
                    }
                }
            } else {
                // A surviving leader sets the recorded partners' genotypes to null, which keeps
                // them out of every later scan and out of the result.
                indexesInLDWithLeader.forEach(i1 -> {
                    Variant variant1 = varList.get(i1);
                    variant1.setGenotypes(null);
                    return true;
                });
                retainedIndexes.add(i);
                retainedVariants.add(variant0);
            }
        }


        FMatrixRMaj ldMatrix = null;

        if (needLDMatrix) {
            varSize = retainedVariants.size();
            ldMatrix = new FMatrixRMaj(varSize, varSize);

            for (int i = 0; i < varSize; i++) {
                ldMatrix.set(i,i,1.0F);
                Variant variant0 = varList.get(retainedIndexes.get(i));
                for (int j = i + 1; j < varSize; j++) {

                    String key = retainedIndexes.get(i) + "-" + retainedIndexes.get(j);
                    float r;
                    if (!sparMatrix.containsKey(key)) {
                        Variant variant1 = varList.get(retainedIndexes.get(j));
                        IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                        r = (needR2 ? (float) (record.get("R^2")) : (float) (record.get("R")));
                    } else {
                        r = sparMatrix.get(key);
                    }

                    ldMatrix.set(i,j,r);
                    ldMatrix.set(j,i,r);
                }
            }
            sparMatrix.clear();
        }

        varList.clear();
        varList.addAll(retainedVariants);
        retainedVariants.clear();
        return ldMatrix;
    }


    /**
     * Sums 2 for each variant plus 4·R^2 for each usable pair with R^2 at least minLDR2. This
     * equals 2 times the sum of R^2 over all ordered pairs, with the diagonal taken as 1 and pairs
     * below minLDR2 as 0. Example: three variants with pair R^2 of 0.5, 0.1 and 0.05 and minLDR2
     * 0.1 give 6 + 4·0.6 = 8.4.
     */
    public double calcLDScore(List<Variant> varList, double minLDR2, GenericObjectPool<LDProperty> ldPropertyObjectPool) {
        int varSize = varList.size();
        // A single variant gives 2, the value the general loop would also produce; an empty list
        // gives 0.
        if (varSize == 1) {
            return 2.D;
        }

        double geneVar = 0.D;

        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            // The 2 is added before the usability check, so unusable variants still count on the
            // diagonal.
            geneVar += 2;
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                // LDProperty objects are attached lazily, once per variant, and only for variants
                // that actually enter a pair.
                if (ldPropertyObjectPool != null && variant0.getProperty(LDProperty.class.getName()) == null) {
                    variant0.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant0));
                }

                if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                    variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r2 = (float) (record.get("R^2"));

                // R^2 is used signed, without an absolute value, and the threshold is inclusive.
                if (r2 >= minLDR2) {
                    geneVar += 4 * r2;
                }
            }
        }

        return geneVar;
    }

    /**
     * Sums 2·R^2 over every cross pair of one variant from each list with R^2 at least minLDR2.
     * There is no diagonal term, so if either list is empty the result is 0. Example: cross R^2
     * values 0.3 and 0.05 with minLDR2 0.1 give 0.6.
     */
    public double calcLDScore(List<Variant> varList1, List<Variant> varList2, double minLDR2, GenericObjectPool<LDProperty> ldPropertyObjectPool) {
        int varSize1 = varList1.size();
        int varSize2 = varList2.size();

        double geneCov = 0.D;

        for (int i = 0; i < varSize1; i++) {
            Variant variant0 = varList1.get(i);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            for (int j = 0; j < varSize2; j++) {
                Variant variant1 = varList2.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                if (ldPropertyObjectPool != null && variant0.getProperty(LDProperty.class.getName()) == null) {
                    variant0.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant0));
                }

                if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                    variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r2 = (float) (record.get("R^2"));

                // Each cross pair is counted once here, whereas calcLDScore over a single list
                // counts each pair twice.
                if (r2 >= minLDR2) {
                    geneCov += 2 * r2;
                }
            }
        }

        return geneCov;
    }

    /**
     * Pruning variant where the prioritized value is compared before the gene-feature ID, which is
     * read from "GeneFeature@MarkGeneFeature". A partner's genotypes are cleared as soon as the partner loses.
     * If a later partner then prunes the leader, the cleared partners are still skipped and
     * dropped. needR2 is always false, so matrix entries are R.
     */
    public FMatrixRMaj LDPruningByRegion(List<Variant> varList,float ldCutoff, String prioritizedFieldLabel, boolean cleanGenotypes, boolean needLDMatrix, boolean prioritizeGeneFeature, GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        List<Variant> retainedVariants = new List<>();
        int geneFeatureID0 = -1;
        int varSize = varList.size();
        boolean needR2 = false;
        if (varSize == 1) {
            FMatrixRMaj ldMatrix = new FMatrixRMaj(varSize, varSize);
            ldMatrix.set(0,0,1.0F);
            return ldMatrix;
        }
        // The cache holds only pairs below ldCutoff, keyed "i-j" by original indices.
        TObjectFloatMap<String> sparMatrix = (needLDMatrix ? new TObjectFloatHashMap<>() : null);
        IntArrayList retainedIndexes = new IntArrayList();

        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            boolean pruneLeaderVar = false;
            if (prioritizeGeneFeature) {
                geneFeatureID0 = (int) variant0.getProperty("GeneFeature@MarkGeneFeature");
            }
            Number val = (Number) variant0.getProperty(prioritizedFieldLabel);
            double val0 = val.doubleValue();

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                // The pool check runs for every pair, but a variant borrows an LDProperty only the
                // first time it lacks one.
                if (ldPropertyObjectPool != null && variant0.getProperty(LDProperty.class.getName()) == null) {
                    variant0.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant0));
                }

                if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                    variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);

                float r2 = Math.abs((float) (record.get("R^2")));

                // 与当前变异高度连锁
                if (r2 > ldCutoff) {
                    // The prioritized value is compared before the gene-feature ID, and the
                    // smaller value wins.
                    val = (Number) variant1.getProperty(prioritizedFieldLabel);
                    double val1 = val.doubleValue();
                    if (val0 > val1) {
                        pruneLeaderVar = true;
                        break;
                    } else {
                        if (prioritizeGeneFeature) {
                            int geneFeatureID1 = (int) variant1.getProperty("GeneFeature@MarkGeneFeature");
                            if (geneFeatureID0 > geneFeatureID1) {
                                pruneLeaderVar = true;
                                break;
                            } else {
                                // The partner's genotypes are cleared at once, so later leaders
                                // skip it whatever happens to the current leader.
                                variant1.setGenotypes(null);
                            }
                        } else {
                            variant1.setGenotypes(null);
                        }
                    }
                } else if (needLDMatrix) {
                    // Below-cutoff pairs are cached as signed R, since needR2 is false.
                    sparMatrix.put(i + "-" + j, (needR2 ? r2 : (float) (record.get("R"))));
                }
            }
            if (cleanGenotypes) {
                variant0.setGenotypes(null);
            }
            // A pruned leader's cached pairs with earlier leaders are removed, because it will not
            // appear in the matrix.
            if (pruneLeaderVar) {
                if (needLDMatrix) {
                    for (int t = 0; t < i; t++) {
                        sparMatrix.remove(t + "-" + i);
                    }
                }
            } else {
                retainedIndexes.add(i);
                retainedVariants.add(variant0);
            }
        }


        FMatrixRMaj ldMatrix = null;

        if (needLDMatrix) {
            varSize = retainedVariants.size();
            ldMatrix = new FMatrixRMaj(varSize, varSize);

            for (int i = 0; i < varSize; i++) {
                ldMatrix.set(i,i,1.0F);
                Variant variant0 = varList.get(retainedIndexes.get(i));
                for (int j = i + 1; j < varSize; j++) {

                    String key = retainedIndexes.get(i) + "-" + retainedIndexes.get(j);
                    float r;
                    if (!sparMatrix.containsKey(key)) {
                        Variant variant1 = varList.get(retainedIndexes.get(j));

                        // Pairs missing from the cache are computed here, so both variants need an
                        // LDProperty attached first.
                        if (ldPropertyObjectPool != null && variant0.getProperty(LDProperty.class.getName()) == null) {
                            variant0.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant0));
                        }

                        if (ldPropertyObjectPool != null && variant1.getProperty(LDProperty.class.getName()) == null) {
                            variant1.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant1));
                        }

                        IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                        r = (needR2 ? (float) (record.get("R^2")) : (float) (record.get("R")));
                    } else {
                        r = sparMatrix.get(key);
                    }

                    ldMatrix.set(i,j,r);
                    ldMatrix.set(j,i,r);
                }
            }
            sparMatrix.clear();
        }

        varList.clear();
        varList.addAll(retainedVariants);
        retainedVariants.clear();
        return ldMatrix;
    }

    /**
     * Like the pool-taking overload, but no LDProperty is attached before the LD calls. The
     * smaller prioritized value wins first. On a tie or a win, the leader can still lose to a
     * partner with a smaller gene-feature ID. A losing partner's genotypes are cleared at once.
     * Frequencies are not consulted, and entries are signed R.
     */
    public FMatrixRMaj LDPruningByRegion(List<Variant> varList,float ldCutoff, String prioritizedFieldLabel, boolean cleanGenotypes, boolean needLDMatrix, boolean prioritizeGeneFeature) throws IOException {
        List<Variant> retainedVariants = new List<>();
        int geneFeatureID0 = -1;
        int varSize = varList.size();
        boolean needR2 = false;
        if (varSize == 1) {
            FMatrixRMaj ldMatrix = new FMatrixRMaj(varSize, varSize);
            ldMatrix.set(0,0,1.0F);
            return ldMatrix;
        }
        TObjectFloatMap<String> sparMatrix = (needLDMatrix ? new TObjectFloatHashMap<>() : null);
        IntArrayList retainedIndexes = new IntArrayList();

        // Leaders are taken in list order, and only variants with usable genotypes, including ones
        // not cleared by an earlier leader, take part.
        for (int i = 0; i < varSize; i++) {
            Variant variant0 = varList.get(i);
            if (variant0.getGenotypes() == null || variant0.getGenotypes().counter().getAN() == 0) {
                continue;
            }
            boolean pruneLeaderVar = false;
            if (prioritizeGeneFeature) {
                geneFeatureID0 = (int) variant0.getProperty("GeneFeature@MarkGeneFeature");
            }
            Number val = (Number) variant0.getProperty(prioritizedFieldLabel);
            double val0 = val.doubleValue();

            for (int j = i + 1; j < varSize; j++) {
                Variant variant1 = varList.get(j);
                if (variant1.getGenotypes() == null || variant1.getGenotypes().counter().getAN() == 0) {
                    continue;
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                float r2 = Math.abs((float) (record.get("R^2")));

                // 与当前变异高度连锁
                if (r2 > ldCutoff) {
                    // Reached only for pairs above ldCutoff; the partner's prioritized value is
                    // read as any Number.
                    val = (Number) variant1.getProperty(prioritizedFieldLabel);
                    double val1 = val.doubleValue();
                    if (val0 > val1) {
                        pruneLeaderVar = true;
                        break;
                    } else {
                        // Gene-feature IDs are checked only when the leader did not lose on value.
                        if (prioritizeGeneFeature) {
                            int geneFeatureID1 = (int) variant1.getProperty("GeneFeature@MarkGeneFeature");
                            if (geneFeatureID0 > geneFeatureID1) {
                                pruneLeaderVar = true;
                                break;
                            } else {
                                variant1.setGenotypes(null);
                            }
                        } else {
                            variant1.setGenotypes(null);
                        }

                    }
                } else if (needLDMatrix) {
                    // Pairs below the cutoff are cached for the matrix, keyed by original indices.
                    sparMatrix.put(i + "-" + j, (needR2 ? r2 : (float) (record.get("R"))));
                }
            }
            if (cleanGenotypes) {
                variant0.setGenotypes(null);
            }
            // A pruned leader keeps no cached entries with earlier variants, and it is not added
            // to the survivors.
            if (pruneLeaderVar) {
                if (needLDMatrix) {
                    for (int t = 0; t < i; t++) {
                        sparMatrix.remove(t + "-" + i);
                    }
                }
            } else {
                retainedIndexes.add(i);
                retainedVariants.add(variant0);
            }
        }


        FMatrixRMaj ldMatrix = null;

        if (needLDMatrix) {
            varSize = retainedVariants.size();
            ldMatrix = new FMatrixRMaj(varSize, varSize);

            for (int i = 0; i < varSize; i++) {
                ldMatrix.set(i,i,1.0F);
                Variant variant0 = varList.get(retainedIndexes.get(i));
                for (int j = i + 1; j < varSize; j++) {

                    String key = retainedIndexes.get(i) + "-" + retainedIndexes.get(j);
                    float r;
                    if (!sparMatrix.containsKey(key)) {
                        Variant variant1 = varList.get(retainedIndexes.get(j));
                        IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant1);
                        r = (needR2 ? (float) (record.get("R^2")) : (float) (record.get("R")));
                    } else {
                        r = sparMatrix.get(key);
                    }

                    ldMatrix.set(i,j,r);
                    ldMatrix.set(j,i,r);
                }
            }
            sparMatrix.clear();
        }

        varList.clear();
        varList.addAll(retainedVariants);
        retainedVariants.clear();
        return ldMatrix;
    }


    /**
     * Splits varList into blocks at consecutive pairs of endpoints and prunes each block with the
     * six-argument LDPruningByRegion. The pruned block and its matrix are appended to
     * blockedVariants and blockedLDMatrix at the same position. The endpoints must ascend and lie
     * within 0 and varList.size(). varList itself is not changed, but genotypes on the shared
     * Variant objects may be set to null.
     */
    public void LDPruningInLDBlocks(IntArrayList ldBlockEndpoints, List<Variant> varList, float ldCutoff, String pFieldLabel, List<List<Variant>> blockedVariants, List<FMatrixRMaj> blockedLDMatrix, boolean needLDMatrix, boolean cleanGenotypes, boolean prioritizeGeneFeature) throws IOException {
        int blockNum = ldBlockEndpoints.size();

        // n endpoints give n − 1 blocks.
        for (int i = 1; i < blockNum; i++) {
            List<Variant> varListTmp = new List<>();
            // Each block gets a fresh list, because the pruning call replaces that list's contents
            // with the survivors.
            for (int j = ldBlockEndpoints.get(i - 1); j < ldBlockEndpoints.get(i); j++) {
                varListTmp.add(varList.get(j));
            }
            // The matrix is null when needLDMatrix is false, except that a one-variant block
            // always gets [[1]].
            FMatrixRMaj ldMatrix = LDPruningByRegion(varListTmp, ldCutoff, pFieldLabel, cleanGenotypes, needLDMatrix, prioritizeGeneFeature);
            blockedVariants.add(varListTmp);
            blockedLDMatrix.add(ldMatrix);
        }
    }

    /**
     * Same as the overload without a pool, but each block goes to the pool-taking
     * LDPruningByRegion, which attaches LDProperty objects before the LD calls.
     */
    public void LDPruningInLDBlocks(IntArrayList ldBlockEndpoints, List<Variant> varList, float ldCutoff, String pFieldLabel, List<List<Variant>> blockedVariants, List<FMatrixRMaj> blockedLDMatrix, boolean needLDMatrix, boolean cleanGenotypes, boolean prioritizeGeneFeature, GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        int blockNum = ldBlockEndpoints.size();

        for (int i = 1; i < blockNum; i++) {
            List<Variant> varListTmp = new List<>();
            for (int j = ldBlockEndpoints.get(i - 1); j < ldBlockEndpoints.get(i); j++) {
                varListTmp.add(varList.get(j));
            }
            // The pruned block and its matrix are appended at the same position, so both output
            // lists stay aligned by block.
            FMatrixRMaj ldMatrix = LDPruningByRegion(varListTmp, ldCutoff, pFieldLabel, cleanGenotypes, needLDMatrix, prioritizeGeneFeature, ldPropertyObjectPool);
            blockedVariants.add(varListTmp);
            blockedLDMatrix.add(ldMatrix);
        }
    }

}
