/*
 * Gene-level association and enrichment routines, held in one enum instance. One path reads gene
 * records with variant pointer ranges from a CCF table, pulls annotation and genotype records for
 * those variants, prunes them by LD and groups them into LD blocks with correlation matrices.
 * Block-wise ECS, GATES or combined z-score p values are computed from those blocks, along with
 * conditional per-gene p values and heritability. A second path loads gene-by-condition score
 * tables from Feather or delimited text, turns each gene's row into scores, deduplicates genes and
 * tests significant genes against all genes per condition or spatial spot. Those p values are
 * folded back into gene scores. Parallel work runs on ThreadQueue pools, one task per chromosome
 * or per gene, writing into collections the caller passes in.
 */
package edu.ixlaza.pmglab.kggsum.analysis;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.jet.random.Uniform;
import cern.jet.stat.Gamma;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;
import edu.ixlaza.pmglab.stat.ECSSolver;
import edu.ixlaza.pmglab.stat.EffectiveNumberEstimator;
import edu.ixlaza.pmglab.stat.FisherExactTest;
import edu.ixlaza.pmglab.stat.MannWhitneyUTestOptimized;
import edu.ixlaza.pmglab.stat.OutlierDetector;
import edu.ixlaza.pmglab.stat.RobustLinearRegression;
import edu.ixlaza.pmglab.stat.RobustTTest;
import edu.ixlaza.pmglab.stat.SatterthwaiteWCSTest;
import edu.ixlaza.pmglab.stat.SatterthwaiteWCSTest1;
import edu.ixlaza.pmglab.stat.Summary;
import edu.ixlaza.pmglab.stat.TimeResolvedExpression;
import edu.ixlaza.pmglab.utils.Downloader;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.Float2Vector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowFileReader;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.commons.math3.util.Pair;
import org.ejml.data.FMatrixRMaj;

/**
 * Singleton with no instance fields: every member is reached through INSTANCE, so parallel callers
 * share nothing through the enum itself, only through the arguments they pass.
 */
public enum GeneAssocProcessor {
    INSTANCE;

    /**
     * Runs GATES separately on each LD block and merges the block p values with a Fisher
     * combination test. Each inner list is sorted in place by ascending p before use, so callers
     * see their lists reordered afterwards. The returned summary carries -1 where the single-block
     * overload returns the ldMatrixID of its chosen variant.
     */
    public RegionStatSum pValueGATES(List<FMatrixRMaj> blockedLDMatrix, List<List<VarStatSum>> pValueWeightLists) throws Exception {
        int blockNum = blockedLDMatrix.size();
        double[] pValues = new double[blockNum];
        // Block i pairs matrix i with list i, so both outer lists must have the same length and
        // the same order.
        for (int i = 0; i < blockNum; i++) {
            List<VarStatSum> pValueWeightList = pValueWeightLists.get(i);
            // The single-block overload scans variants from the smallest p upward and does not
            // sort by itself, so this in-place sort is required before each call.
            pValueWeightList.sort(Comparator.comparingDouble(o -> o.pValue));
            RegionStatSum pg = pValueGATES(blockedLDMatrix.get(i), pValueWeightList);
            pValues[i] = pg.getEcsP();
        }
        double p = FisherExactTest.INSTANCE.combinePValuebyFisherCombinationTest(pValues);

        return new RegionStatSum(null, p, -1D);
    }

    /**
     * Computes a GATES p value for one block whose entries are already sorted by ascending p. The
     * LD r values are converted into a p-value correlation matrix, the total effective number of
     * tests Me is estimated, and the sorted p values are scanned to pick a variant i. Me_i is the
     * effective number among the top i+1 variants. The result is Me·p_i/Me_i, returned with the
     * ldMatrixID of variant i.
     */
    public RegionStatSum pValueGATES(FMatrixRMaj ldMatrix, List<VarStatSum> pValueWeightList) throws Exception {
        int snpNum = pValueWeightList.size();
        double MIN_R2 = 1e-3;
        FMatrixRMaj pCovMatrix = new FMatrixRMaj(snpNum, snpNum);
        for (int i = 0; i < snpNum; i++) {
            pCovMatrix.set(i, i, 1.0F);
            for (int j = (i + 1); j < snpNum; j++) {
                // Rows and columns of pCovMatrix follow list order, while ldMatrix is addressed
                // through each entry's ldMatrixID. This lets the list be a subset or a reordering
                // of the variants in the LD matrix.
                double r = ldMatrix.get(pValueWeightList.get(i).ldMatrixID, pValueWeightList.get(j).ldMatrixID);
                r *= r;
                // The squared correlation goes through a fixed sixth-degree polynomial with no
                // constant term, so r² = 0 stays 0. r² = 1 gives about 0.9989, and r² = 0.5 gives
                // about 0.368.
                double x = r;

                // polynominal fitting 
                x = (((((0.7723 * x - 1.5659) * x +
                        1.2010) * x - 0.2355) * x + 0.2184) * x + 0.6086) * x;

                // Values at or below 1e-3 are set to exactly zero, in both triangles, so the
                // matrix stays symmetric and weak correlations add nothing to the effective-number
                // estimates.
                if (x > MIN_R2) {
                    pCovMatrix.set(i, j, (float) x);
                    pCovMatrix.set(j, i, (float) x);
                } else {
                    pCovMatrix.set(i, j, 0F);
                    pCovMatrix.set(j, i, 0F);
                }
            }
        }
        // Me for the whole block. This call passes null, while the later calls pass the list of
        // selected indices to get Me for a prefix of the sorted variants.
        double totalEffectiveSize = EffectiveNumberEstimator.calculateMXLiNumberSlidingWindow(pCovMatrix, null);

        // selectedIndex always holds a prefix 0..j of the sorted list once it has been extended.
        // The hash set mirrors it, so the loop below does not add an index twice when a longer
        // prefix overlaps the previous one.
        IntArrayList selectedIndex = new IntArrayList();
        TIntSet selectedIndexSet = new TIntHashSet();
        selectedIndex.add(0);
        selectedIndexSet.add(0);

        // snpNum now holds the last valid index, and n is that bound. i is the current best
        // variant, k is the last position where Me was computed exactly, and Me_i and Me_k are the
        // effective numbers at i and k. Both start at 1 for the single top variant.
        snpNum -= 1;
        int i = 0;
        int j = i + 1;
        int k = 0;
        double Me_i = 1D;
        double Me_k = 1D;
        int n = snpNum;
        double Me = totalEffectiveSize;
        // The scan ends once j passes the last index. With a single variant, n is 0, the loop
        // never runs, and variant 0 is returned.
        while (i < n && j <= n) {
            // Because the list is ascending, p_i/p_j is at most 1, and equals 1 on ties. Variant j
            // can only replace i if this ratio exceeds Me_i/Me_j. The quick test puts Me_k +
            // (j-k), capped at Me, in place of Me_j, and only when it passes is the exact Me_j
            // computed.
            double rareOfPij = pValueWeightList.get(i).pValue / pValueWeightList.get(j).pValue;
            if (rareOfPij > Me_i / Math.min(Me_k + (j - k), Me)) {
                for (int t = 0; t <= j; t++) {
                    if (!selectedIndexSet.contains(t)) {
                        selectedIndex.add(t);
                        selectedIndexSet.add(t);
                    }
                }
                // Exact effective number for the prefix 0..j. k and Me_k move to j in both
                // branches below, so the next quick test starts from this known value.
                double Me_j = EffectiveNumberEstimator.calculateMXLiNumberSlidingWindow(pCovMatrix, selectedIndex);
                // If j still beats i under the exact Me_j, j becomes the new best variant, and its
                // Me becomes Me_i for later comparisons.
                if (rareOfPij > Me_i / Me_j) {
                    i = j;
                    k = j;
                    j = j + 1;
                    Me_i = Me_j;
                    Me_k = Me_j;
                } else {
                    k = j;
                    j = j + 1;
                    Me_k = Me_j;
                }
            } else {
                // Skips ahead to the smallest j at which the quick test could pass, estimated as
                // Me_i/ratio + k - Me_k. Example: Me_i = 1, Me_k = 1, k = 0 and a ratio of 0.2
                // give ceil(5 + 0 - 1) = 4, so j jumps to 4. The max with j+1 guarantees the loop
                // advances.
                j = Math.max((int) Math.ceil(Me_i / rareOfPij + k - Me_k), j + 1);
            }
        }
        // Example: Me = 10, p_i = 0.001 and Me_i = 3 give about 0.0033. When no later variant was
        // chosen, i = 0 and Me_i = 1, so the result is Me times the smallest p.
        double minP = Me * pValueWeightList.get(i).pValue / Me_i;

        return new RegionStatSum(null, minP, pValueWeightList.get(i).ldMatrixID);
    }

    /**
     * Sums ECS chi-square, degrees of freedom, EHE and EHE variance over LD blocks, then turns the
     * totals into one p value. List i of snpBlockLists must pair with matrix i. Each inner call
     * renumbers the ldMatrixID of that list's entries to local matrix positions.
     */
    public RegionStatSum pValueECS(List<FMatrixRMaj> blockedLDMatrix, List<List<VarStatSum>> snpBlockLists, double cValue, boolean toCalcEHE) throws Exception {
        int blockNum = blockedLDMatrix.size();
        double df = 0; // degree of freedom
        double chi = 0;
        double ehe = 0;
        double eheVar = 0;

        for (int i = 0; i < blockNum; i++) {
            RegionStatSum pg = pValueECS(blockedLDMatrix.get(i), snpBlockLists.get(i), cValue, toCalcEHE);
            // A null block summary is skipped and adds neither degrees of freedom nor chi-square.
            if (pg != null) {
                df += pg.eDegreeFreedom;
                chi += pg.eChiSquare;
                ehe += pg.geteH2();
                eheVar += pg.geteH2Var();
            }
        }

        // incompleteGammaComplement(df/2, chi/2) is the upper tail of a chi-square with df degrees
        // of freedom. For example, df = 2 and chi = 5.99 give about 0.05. A non-integer df, as
        // produced by these sums, is accepted.
        double p = Gamma.incompleteGammaComplement(df / 2, chi / 2); // Satterthwaite approximation
        RegionStatSum regionStatSum = new RegionStatSum(null, null, -1D, p, chi, df);
        regionStatSum.seteH2(ehe);
        regionStatSum.seteH2Var(eheVar);
        return regionStatSum;
    }

    /**
     * Same aggregation over blocks as the multi-block ECS overload, but each block is scored by
     * pValueCombinedZScore on signed correlations. The block EHE fields are summed into the result
     * as well.
     */
    public RegionStatSum pValueZScore(List<FMatrixRMaj> blockedLDMatrix, List<List<VarStatSum>> pValueWeightLists, double cValue, boolean toCalcEHE) throws Exception {
        int blockNum = blockedLDMatrix.size();
        double df = 0; // degree of freedom
        double chi = 0;
        double ehe = 0;
        double eheVar = 0;

        for (int i = 0; i < blockNum; i++) {
            RegionStatSum pg = pValueCombinedZScore(blockedLDMatrix.get(i), pValueWeightLists.get(i), cValue, toCalcEHE);
            if (pg != null) {
                df += pg.eDegreeFreedom;
                chi += pg.eChiSquare;
                ehe += pg.geteH2();
                eheVar += pg.geteH2Var();
            }
        }

        double p = Gamma.incompleteGammaComplement(df / 2, chi / 2); // Satterthwaite approximation
        RegionStatSum regionStatSum = new RegionStatSum(null, null, -1D, p, chi, df);
        regionStatSum.seteH2(ehe);
        regionStatSum.seteH2Var(eheVar);
        return regionStatSum;
    }

    /**
     * Runs ECS on a subset of the list given by positions in indexSet. When the set is null, or
     * holds at least as many entries as the list, the whole list is used. Subset entries are
     * rebuilt as new VarStatSum objects carrying p, ldMatrixID and sample sizes. The renumbering
     * inside the main overload therefore changes only these copies, and the caller's list keeps
     * its original ids for further subsets.
     */
    public RegionStatSum pValueECS(FMatrixRMaj orgMat, List<VarStatSum> pValueWeightList, TIntSet indexSet, double cValue, boolean toCalcEHE) throws Exception {
        List<VarStatSum> pValueWeightSubList = null;

        // indexSet values are positions in pValueWeightList, not ldMatrixID values.
        if (indexSet != null && indexSet.size() < pValueWeightList.size()) {
            int[] indexes = indexSet.toArray();
            int newSampleSize = indexes.length;
            pValueWeightSubList = new List<>(newSampleSize);
            // Sorting keeps the subset in the original list order, so the partitioning by position
            // downstream sees variants in the same relative order as the full list.
            Arrays.sort(indexes);
            for (int index : indexes) {
                VarStatSum varStatSum0 = pValueWeightList.get(index);
                VarStatSum varStatSum = new VarStatSum(varStatSum0.pValue, varStatSum0.ldMatrixID);
                varStatSum.effectiveSampleSizes = varStatSum0.effectiveSampleSizes;
                pValueWeightSubList.add(varStatSum);
            }
        } else {
            pValueWeightSubList = new List<>(pValueWeightList);
        }

        return pValueECS(orgMat, pValueWeightSubList, cValue, toCalcEHE);
    }

    /**
     * Prepares a conditional EHE. Entries in fullIndexSet but not in subIndexSet come first in
     * ascending order, then the subIndexSet entries in ascending order, and the size of the first
     * group becomes the break point. Example: full {1,3,5,7} and sub {3,7} give the order
     * [1,5,3,7] and break point 2. Entries are copied, so renumbering downstream leaves the
     * caller's list untouched.
     */
    public RegionStatSum calcCondiHeritEHE(FMatrixRMaj origMat, List<VarStatSum> pValueWeightList, TIntSet fullIndexSet, TIntSet subIndexSet, boolean isSignificant) throws Exception {
        List<VarStatSum> pValueWeightFullList = null;

        // put these indexes in indexSet at the last positions in their order.
        TIntSet availableIndexSet = new TIntHashSet(fullIndexSet);
        availableIndexSet.removeAll(subIndexSet);

        // removeAll acted on the copy, so fullIndexSet is still the caller's set here. A subset
        // set with any index outside it stops the method with an exception before any list is
        // built.
        if (!fullIndexSet.containsAll(subIndexSet)) {
            throw new Exception("The conditional indexes are not subset of the full indexes!");
        }

        int[] fullIndexes = null;
        int[] availIndexes = null;
        availIndexes = availableIndexSet.toArray();
        Arrays.sort(availIndexes);
        int[] subIndexes = subIndexSet.toArray();
        Arrays.sort(subIndexes);

        // Because subIndexSet lies inside fullIndexSet, this length equals the size of
        // fullIndexSet.
        int newSampleSize = availIndexes.length + subIndexes.length;

        fullIndexes = new int[newSampleSize];
        System.arraycopy(availIndexes, 0, fullIndexes, 0, availIndexes.length);
        System.arraycopy(subIndexes, 0, fullIndexes, availIndexes.length, subIndexes.length);

        pValueWeightFullList = new List<>(newSampleSize);
        for (int i = 0; i < newSampleSize; i++) {
            VarStatSum varStatSum0 = pValueWeightList.get(fullIndexes[i]);
            VarStatSum varStatSum = new VarStatSum(varStatSum0.pValue, varStatSum0.ldMatrixID);
            varStatSum.effectiveSampleSizes = varStatSum0.effectiveSampleSizes;
            pValueWeightFullList.add(varStatSum);
        }

        // breakPoint counts the unconditioned entries, which sit in positions 0..breakPoint-1 of
        // the reordered list.
        return calcCondiHeritEHE(origMat, pValueWeightFullList, availIndexes.length, isSignificant);
    }

    /**
     * Builds an r² matrix from |r|², zeroing entries at or below 1e-3, and renumbers each entry's
     * ldMatrixID to its list position. The matrix goes to the conditional EHE solver, with
     * breakPoint marking where the conditioning variants start. The returned summary carries only
     * the solver's heritability estimate and its variance.
     */
    public RegionStatSum calcCondiHeritEHE(FMatrixRMaj ldMatrix, List<VarStatSum> pValueWeightList, int breakPoint, boolean isSignificant) throws Exception {
        final double MIN_R2 = 1e-3;

        int snpNum = pValueWeightList.size();
        FMatrixRMaj chiCovMatrix = new FMatrixRMaj(snpNum, snpNum);
        for (int i = 0; i < snpNum; i++) {
            chiCovMatrix.set(i, i, 1.0F);
            for (int j = (i + 1); j < snpNum; j++) {
                // cValue = 2.0
                double r = ldMatrix.get(pValueWeightList.get(i).ldMatrixID, pValueWeightList.get(j).ldMatrixID);
                //---------convert to Chi variance------------
                r = Math.pow(Math.abs(r), 2);

                if ((r) > MIN_R2) {
                    chiCovMatrix.set(i, j, (float) r);
                    chiCovMatrix.set(j, i, (float) r);
                } else {
                    chiCovMatrix.set(i, j, 0.0F);
                    chiCovMatrix.set(j, i, 0.0F);
                }
            }
        }

        for (int i = 0; i < snpNum; i++) {
            // From here on, ldMatrixID means a row of chiCovMatrix, not of the original LD matrix.
            // The matrix was fully built before this loop because it reads ldMatrix through the
            // old ids.
            pValueWeightList.get(i).ldMatrixID = i;
        }

        // Positions 0..snpNum are split into windows of about 300 with overlap fraction 0.5.
        // Start/end pairs go into the two lists, so the window count is half of each list's size.
        int superBlockLen = 300;
        IntArrayList inclusionBounderies = new IntArrayList();
        IntArrayList exclusionBounderies = new IntArrayList();

        EffectiveNumberEstimator.partitionEvenBlock(0, snpNum, superBlockLen, 0.5, inclusionBounderies, exclusionBounderies);

        double totalChiSquare = 0.0;
        double totalDF = 0.0;
        double totalEHE = 0.0;
        double totalEHEVar = 0.0;

        RegionStatSum regionStatSum = null;
        int blockNum = inclusionBounderies.size() / 2;
        // Read without a null check, so the first entry passed here must carry at least one
        // effective sample size.
        double amplificationFolder = pValueWeightList.get(0).effectiveSampleSizes.fastGet(0);
        if (blockNum == 1) {
            RegionStatSum regionStatSum1 = ECSSolver.INSTANCE.condiEheSolver(chiCovMatrix, pValueWeightList, breakPoint, amplificationFolder, isSignificant);
            regionStatSum = new RegionStatSum(regionStatSum1.geteH2(), regionStatSum1.geteH2Var());
            return regionStatSum;
        }

        return regionStatSum;
    }

    /**
     * Computes the ECS statistic, and optionally EHE, for one LD block. Correlations are raised to
     * |r|^cValue to form the chi-square covariance matrix, the list is renumbered to that matrix,
     * and positions are split into overlapping windows of about 300. With one window the solver's
     * result is returned directly. Otherwise, statistics of inclusion windows are added and those
     * of exclusion windows subtracted before the chi-square p value is taken, and EHE follows the
     * same pattern on an r² matrix.
     */
    public RegionStatSum pValueECS(FMatrixRMaj ldMatrix, List<VarStatSum> pValueWeightList, double cValue, boolean toCalcEHE) throws Exception {
        final double MIN_R2 = 1e-3;

        int snpNum = pValueWeightList.size();
        FMatrixRMaj chiCovMatrix = new FMatrixRMaj(snpNum, snpNum);
        for (int i = 0; i < snpNum; i++) {
            chiCovMatrix.set(i, i, 1.0F);
            for (int j = (i + 1); j < snpNum; j++) {
                double r = ldMatrix.get(pValueWeightList.get(i).ldMatrixID, pValueWeightList.get(j).ldMatrixID);
                //---------convert to Chi variance------------
                r = Math.pow(Math.abs(r), cValue);

                // cValue sets how LD maps to chi-square covariance. With cValue = 2, r = 0.3 gives
                // 0.09 and is kept, while r = 0.03 gives 0.0009 and falls under the 1e-3 floor to
                // become zero.
                if ((r) > MIN_R2) {
                    chiCovMatrix.set(i, j, (float) r);
                    chiCovMatrix.set(j, i, (float) r);
                } else {
                    chiCovMatrix.set(i, j, 0F);
                    chiCovMatrix.set(j, i, 0F);
                }
            }
        }

        // a matrix to calculate EHE
        FMatrixRMaj rSquareMatrix = null;

        // for EHE calculation, use the r^2 matrix
        if (toCalcEHE) {
            // With cValue equal to 2, the covariance matrix already holds r² under the same floor,
            // so it is reused as the EHE matrix instead of being built twice.
            if (cValue == 2) {
                rSquareMatrix = chiCovMatrix;
            } else {
                // A separate r² matrix is built with the same floor. This has to happen before the
                // renumbering loop below, because it still reads ldMatrix through each entry's
                // original ldMatrixID.
                rSquareMatrix = new FMatrixRMaj(snpNum, snpNum);
                for (int i = 0; i < snpNum; i++) {
                    rSquareMatrix.set(i, i, 1.0F);
                    for (int j = (i + 1); j < snpNum; j++) {
                        double r = ldMatrix.get(pValueWeightList.get(i).ldMatrixID, pValueWeightList.get(j).ldMatrixID);
                        r = r * r;
                        if (r > MIN_R2) {
                            rSquareMatrix.set(i, j, (float) (r));
                            rSquareMatrix.set(j, i, (float) (r));
                        } else {
                            rSquareMatrix.set(i, j, 0F);
                            rSquareMatrix.set(j, i, 0F);
                        }
                    }
                }
            }
        }

        // Renumbering is the last use of the original ids. Afterwards, entries index chiCovMatrix
        // and rSquareMatrix by list position, and the caller's VarStatSum objects keep these new
        // values.
        for (int i = 0; i < snpNum; i++) {
            pValueWeightList.get(i).ldMatrixID = i;
        }

        int superBlockLen = 300;
        IntArrayList inclusionBoundaries = new IntArrayList();
        IntArrayList exclusionBoundaries = new IntArrayList();

        EffectiveNumberEstimator.partitionEvenBlock(0, snpNum, superBlockLen, 0.5, inclusionBoundaries, exclusionBoundaries);

        double totalChiSquare = 0.0;
        double totalDF = 0.0;
        double totalEHE = 0.0;
        double totalEHEVar = 0.0;

        // One window means the whole list; the solvers are then called once on positions 0 to the
        // list size.
        int blockNum = inclusionBoundaries.size() / 2;
        // Scale passed to the EHE solver: the first effective sample size of the first entry, or 1
        // when the entry has none.
        double amplificationFolder = 1;
        if (pValueWeightList.get(0).effectiveSampleSizes != null && !pValueWeightList.get(0).effectiveSampleSizes.isEmpty()) {
            amplificationFolder = pValueWeightList.get(0).effectiveSampleSizes.fastGet(0);
        }

        // Fixed to false, so the EJML linear solver is used in every branch below.
        boolean useNNL = false;
        if (blockNum == 1) {
            RegionStatSum regionStatSum;
            if (useNNL) {
                regionStatSum = ECSSolver.INSTANCE.nnlmSolver(chiCovMatrix, pValueWeightList, 0, pValueWeightList.size());
            } else {
                regionStatSum = ECSSolver.INSTANCE.ejmlLinearSolver(chiCovMatrix, pValueWeightList, 0, pValueWeightList.size());
            }

            if (toCalcEHE) {
                boolean isSignificant;
                // The EHE solver is told whether this block's ECS p value is below 0.05.
                if (regionStatSum.getEcsP() < 0.05) {
                    isSignificant = true;
                } else {
                    isSignificant = false;
                }

                RegionStatSum regionStatSum1 = ECSSolver.INSTANCE.eheSolver(rSquareMatrix, pValueWeightList, 0, pValueWeightList.size(), amplificationFolder, isSignificant);
                totalEHE = regionStatSum1.geteH2();
                totalEHEVar = regionStatSum1.geteH2Var();

                // For giving conservative EHE estimates, set negative EHE to zero
                if (totalEHE < 0) {
                    totalEHE = 0;
                    totalEHEVar = 0;
                }

                regionStatSum.seteH2(totalEHE);
                regionStatSum.seteH2Var(totalEHEVar);
            }

            return regionStatSum;
        }

        // Each inclusion window adds its chi-square and degrees of freedom to the totals, solving
        // only the slice given by its start/end pair on the shared matrices.
        for (int i = 0; i < blockNum; i++) {
            RegionStatSum regionStatSum;
            if (useNNL) {
                regionStatSum = ECSSolver.INSTANCE.nnlmSolver(chiCovMatrix, pValueWeightList, inclusionBoundaries.get(i * 2), inclusionBoundaries.get(i * 2 + 1));
            } else {
                regionStatSum = ECSSolver.INSTANCE.ejmlLinearSolver(chiCovMatrix, pValueWeightList, inclusionBoundaries.get(i * 2), inclusionBoundaries.get(i * 2 + 1));
            }

            totalChiSquare += regionStatSum.eChiSquare;
            totalDF += regionStatSum.eDegreeFreedom;

            if (toCalcEHE) {
                boolean isSignificant;
                if (regionStatSum.getEcsP() < 0.05) {
                    isSignificant = true;
                } else {
                    isSignificant = false;
                }

                RegionStatSum regionStatSum1 = ECSSolver.INSTANCE.eheSolver(rSquareMatrix, pValueWeightList, inclusionBoundaries.get(i * 2), inclusionBoundaries.get(i * 2 + 1), amplificationFolder, isSignificant);
                totalEHE += regionStatSum1.geteH2();
                totalEHEVar += regionStatSum1.geteH2Var();
            }
        }

        // Exclusion windows are solved the same way and subtracted, removing the statistics they
        // cover from the inclusion sum. EHE and its variance are adjusted the same way.
        blockNum = exclusionBoundaries.size() / 2;
        for (int i = 0; i < blockNum; i++) {
            RegionStatSum regionStatSum;
            if (useNNL) {
                regionStatSum = ECSSolver.INSTANCE.nnlmSolver(chiCovMatrix, pValueWeightList, exclusionBoundaries.get(i * 2), exclusionBoundaries.get(i * 2 + 1));
            } else {
                regionStatSum = ECSSolver.INSTANCE.ejmlLinearSolver(chiCovMatrix, pValueWeightList, exclusionBoundaries.get(i * 2), exclusionBoundaries.get(i * 2 + 1));
            }
            totalChiSquare -= regionStatSum.eChiSquare;
            totalDF -= regionStatSum.eDegreeFreedom;

            if (toCalcEHE) {
                boolean isSignificant;
                if (regionStatSum.getEcsP() < 0.05) {
                    isSignificant = true;
                } else {
                    isSignificant = false;
                }

                RegionStatSum regionStatSum1 = ECSSolver.INSTANCE.eheSolver(rSquareMatrix, pValueWeightList, exclusionBoundaries.get(i * 2), exclusionBoundaries.get(i * 2 + 1), amplificationFolder, isSignificant);
                totalEHE -= regionStatSum1.geteH2();
                totalEHEVar -= regionStatSum1.geteH2Var();
            }
        }

        // Same upper-tail chi-square as in the multi-block overload, now on the window-corrected
        // totals.
        double p = Gamma.incompleteGammaComplement(totalDF / 2, totalChiSquare / 2); // Satterthwaite approximation
        RegionStatSum regionStatSum = new RegionStatSum(null, null, -1D, p, totalChiSquare, totalDF);

        // For giving conservative EHE estimates, set negative EHE to zero
        if (totalEHE < 0) {
            totalEHE = 0;
            totalEHEVar = 0;
        }
        regionStatSum.seteH2(totalEHE);
        regionStatSum.seteH2Var(totalEHEVar);

        return regionStatSum;
    }

    /**
     * Follows the main ECS overload but scores windows with the z-score solver. The matrix keeps
     * signed r rather than a power of |r|, and no EHE solver is called, so cValue and toCalcEHE do
     * not change the result.
     */
    public RegionStatSum pValueCombinedZScore(FMatrixRMaj ldMatrix, List<VarStatSum> pValueWeightList, double cValue, boolean toCalcEHE) throws Exception {
        final double MIN_R2 = 1e-3;

        int snpNum = pValueWeightList.size();
        FMatrixRMaj rSquareMatrix = new FMatrixRMaj(snpNum, snpNum);
        for (int i = 0; i < snpNum; i++) {
            rSquareMatrix.set(i, i, 1.0F);
            for (int j = (i + 1); j < snpNum; j++) {
                double r = ldMatrix.get(pValueWeightList.get(i).ldMatrixID, pValueWeightList.get(j).ldMatrixID);
                // The floor applies to |r|, so a correlation of -0.4 keeps its sign in the matrix,
                // while -0.0005 becomes zero.
                if (Math.abs(r) > MIN_R2) {
                    rSquareMatrix.set(i, j, (float) r);
                    rSquareMatrix.set(j, i, (float) r);
                } else {
                    rSquareMatrix.set(i, j, 0F);
                    rSquareMatrix.set(j, i, 0F);
                }
            }
        }

        // As in the ECS overload, entries are renumbered to matrix positions only after the matrix
        // has been filled from the original ids.
        for (int i = 0; i < snpNum; i++) {
            pValueWeightList.get(i).ldMatrixID = i;
        }

        int superBlockLen = 300;
        IntArrayList inclusionBoundaries = new IntArrayList();
        IntArrayList exclusionBoundaries = new IntArrayList();

        EffectiveNumberEstimator.partitionEvenBlock(0, snpNum, superBlockLen, 0.5, inclusionBoundaries, exclusionBoundaries);

        double totalChiSquare = 0.0;
        double totalDF = 0.0;
        double totalEHE = 0.0;
        double totalEHEVar = 0.0;

        int blockNum = inclusionBoundaries.size() / 2;
        double amplificationFolder = 1;
        if (pValueWeightList.get(0).effectiveSampleSizes != null && !pValueWeightList.get(0).effectiveSampleSizes.isEmpty()) {
            amplificationFolder = pValueWeightList.get(0).effectiveSampleSizes.fastGet(0);
        }

        // With a single window, the solver's summary is returned as is, without the EHE fields set
        // at the end of this method.
        if (blockNum == 1) {
            RegionStatSum regionStatSum = ECSSolver.INSTANCE.ejmlZScoreSolver(rSquareMatrix, pValueWeightList, 0, pValueWeightList.size());
            return regionStatSum;
        }

        for (int i = 0; i < blockNum; i++) {
            RegionStatSum regionStatSum = ECSSolver.INSTANCE.ejmlZScoreSolver(rSquareMatrix, pValueWeightList, inclusionBoundaries.get(i * 2), inclusionBoundaries.get(i * 2 + 1));
            totalChiSquare += regionStatSum.eChiSquare;
            totalDF += regionStatSum.eDegreeFreedom;
        }

        // Exclusion windows are subtracted from the inclusion totals, as in the ECS path.
        blockNum = exclusionBoundaries.size() / 2;
        for (int i = 0; i < blockNum; i++) {
            RegionStatSum regionStatSum = ECSSolver.INSTANCE.ejmlZScoreSolver(rSquareMatrix, pValueWeightList, exclusionBoundaries.get(i * 2), exclusionBoundaries.get(i * 2 + 1));
            totalChiSquare -= regionStatSum.eChiSquare;
            totalDF -= regionStatSum.eDegreeFreedom;
        }

        double p = Gamma.incompleteGammaComplement(totalDF / 2, totalChiSquare / 2); // Satterthwaite approximation
        RegionStatSum regionStatSum = new RegionStatSum(null, null, -1D, p, totalChiSquare, totalDF);

        // For giving conservative EHE estimates, set negative EHE to zero
        if (totalEHE < 0) {
            totalEHE = 0;
            totalEHEVar = 0;
        }
        regionStatSum.seteH2(totalEHE);
        regionStatSum.seteH2Var(totalEHEVar);

        return regionStatSum;
    }

    /**
     * Builds, per chromosome, the LD-block lists used by the conditional analyses. For each
     * chromosome key of chromGeneRegions, a pool task finds that chromosome's record range in the
     * annotation index and collects and prunes the genes' variants. It then puts the resulting
     * block list into chromBlockedLDMatrix under the same key. neededFields[0] names the p-value
     * field and neededFields[1] the effective sample size field. Errors inside a task are printed,
     * and that chromosome gets no entry.
     */
    public void collectGeneVariant(File varAnnotFile, Map<String, List<RegionStatSum>> chromGeneRegions, String[] neededFields, float ldCutoff, int threadNum,
                                   Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix, int subjectNumInRefVCF) throws IOException {
        // read the annotation file
        ThreadQueue threadPool = new ThreadQueue(threadNum);

        // The manager and index are built once on the calling thread and read by every task.
        GTBManager manager = new GTBManager(varAnnotFile);
        CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

        // One task per chromosome entry. Each task reads only its own gene list and writes only
        // its own key.
        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            threadPool.addTask((status, context) -> {
                try {
                    List<LDBlockMatrixStatSum> ldBlockMatrixStatSumArray = new List<>();
                    Map<String, RegionStatSum> geneRegionMap = new HashMap<>();
                    List<RegionStatSum> geneRegions = entry.getValue();
                    // Buckets hold the record index range of this chromosome in the annotation
                    // file. Null means the file has no records for it, so the chromosome is
                    // skipped with no entry.
                    RefinedIntBuckets buckets = chromosomeTree.getTag(Chromosome.get(entry.getKey()));
                    if (buckets == null) {
                        return;
                    }

                    // collect the variants of significant genes on the chromosome
                    collectVariantSignificantGenes(manager, buckets, neededFields, neededFields[0], neededFields[1], ldCutoff, geneRegions, ldBlockMatrixStatSumArray, geneRegionMap, subjectNumInRefVCF);

                    // store the genes and the corresponding variant information 
                    chromBlockedLDMatrix.put(entry.getKey(), ldBlockMatrixStatSumArray);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            });
        }

        threadPool.close();
    }

    /**
     * Per chromosome, computes a gene-by-gene LD score matrix from pruned variants, in parallel.
     * Each matrix is indexed by the genes' positions after sorting by start and end pointer, and
     * that position is also stored on each gene with setIndexOnChrom. As a side effect, variants
     * receive a squared z score under tempChiSquareFieldName.
     */
    public Map<String, double[][]> collectGeneLDScore(File varAnnotFile, Map<String, List<RegionStatSum>> chromGeneRegions, String[] neededFields, String tempChiSquareFieldName, float ldCutoff, int threadNum, int subjectNumInRefVCF) throws IOException {
        // read the annotation file
        ThreadQueue threadPool = new ThreadQueue(threadNum);

        GTBManager manager = new GTBManager(varAnnotFile);
        CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

        Map<String, double[][]> chrGeneCovMap = new HashMap<>();
        // Each chromosome runs as its own task, and chromosomes missing from the annotation index
        // get no matrix.
        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            threadPool.addTask((status, context) -> {
                try {
                    Map<String, RegionStatSum> geneRegionMap = new HashMap<>();
                    List<RegionStatSum> geneRegions = entry.getValue();
                    RefinedIntBuckets buckets = chromosomeTree.getTag(Chromosome.get(entry.getKey()));
                    if (buckets == null) {
                        return;
                    }
                    double[][] geneCov = collectGeneLDScore(manager, buckets, neededFields, tempChiSquareFieldName, ldCutoff, geneRegions, geneRegionMap, subjectNumInRefVCF);

                    // HashMap does not support concurrent writes, so every task locks the same
                    // chromosomeTree object before storing its result.
                    synchronized (chromosomeTree) {
                        chrGeneCovMap.put(entry.getKey(), geneCov);
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            });
        }

        threadPool.close();

        return chrGeneCovMap;
    }

    /**
     * Reads, prunes and blocks the variants of all genes on one chromosome. Per gene, annotation
     * records are read at the gene's sorted pointers and genotypes are fetched from each record's
     * source file. A greedy adjacent-variant prune drops near-duplicates, dynamic LD blocks are
     * formed and pruned again, and survivors are tagged with the gene name. All genes' variants
     * are then pooled, sorted by position, re-blocked and turned into LD matrices. Each gene
     * records where its variants landed, and each block becomes one LDBlockMatrixStatSum.
     */
    private void collectVariantSignificantGenes(GTBManager manager, RefinedIntBuckets ranges, String[] neededFields, String pFieldLabel, String sampleSizeFieldLabel, float ldCutoff,
                                                List<RegionStatSum> geneRegions, List<LDBlockMatrixStatSum> ldBlockMatrixStatSumArray, Map<String, RegionStatSum> geneRegionMap,
                                                int subjectNumInRefVCF) throws IOException {
        // No genes: nothing is read, and the block list stays empty.
        if (geneRegions.isEmpty()) {
            return;
        }

        // restrict the reader to the records of the chromosome
        GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(neededFields));
        // limit() confines reads to this chromosome's records, and the gene pointers are then
        // seeked within that range.
        annotReader.limit(ranges.getRecordIndexRange());
        annotReader.seek(0);

        // sort the genes in increasing order
        geneRegions.sort(Comparator.comparingLong(RegionStatSum::getStartPointer).thenComparingLong(RegionStatSum::getEndPointer));

        // The gene list was sorted in place just above, so the caller sees it in start-then-end
        // pointer order afterwards. pointersAnnotFile, variantsTmp and variantsTmp1 are buffers
        // reused and cleared for each gene.
        LongList pointersAnnotFile = new LongList();
        List<Variant> variantsTmp = new List<>();
        List<Variant> variantsTmp1 = new List<>();
        String tab = "@";

        List<Variant> allVariants = new List<>();
        // One genotype reader per source file id, opened on first use and reused across genes. All
        // of them are closed after the gene loop.
        TMap<String, GTBReader> gtyReaders = new THashMap<>();
        // When the annotation has a MarkGeneFeature field, both pruning calls receive true for
        // prioritizeGeneFeaturePrune.
        boolean prioritizeGeneFeaturePrune = manager.containsField("MarkGeneFeature");

        List<List<Variant>> blockedVariantsTmp = new List<>();
        List<FMatrixRMaj> blockedLDMatrixTmp = new List<>();

        // Pool of LDProperty objects created with subjectNumInRefVCF. They are borrowed as
        // variants need LD data, and the pool is cleared after each gene's pruning.
        GenericObjectPool<LDProperty> ldPropertyObjectPool = new GenericObjectPool<>(() -> new LDProperty(subjectNumInRefVCF));

        for (RegionStatSum geneRegion : geneRegions) {
            RegionStatSum gene = geneRegion;

            // read the pointers for variants of each gene
            pointersAnnotFile.clear();
            if (gene == null) {
                continue;
            }
            TLongIterator pbIters = gene.getVarRangeList().iterator();
            while (pbIters.hasNext()) {
                long pointer = pbIters.next();
                pointersAnnotFile.add(pointer);
            }

            // A gene with no variant pointers is skipped and is never put into geneRegionMap.
            if (pointersAnnotFile.isEmpty()) {
                continue;
            }

            // read the annotations of each variant in the gene region
            pointersAnnotFile.sort();
            // Pointers are sorted ascending before reading, so the seeks move forward through the
            // chromosome's records. size is the gene's variant count before any pruning.
            int size = pointersAnnotFile.size();
            variantsTmp.clear();

            for (int m = 0; m < size; m++) {
                // adjust the file pointer of annotation file
                annotReader.seek(pointersAnnotFile.get(m));
                // read this variant in annotation file
                Variant annotVariant = annotReader.read();
                variantsTmp.add(annotVariant);
            }

            if (variantsTmp.isEmpty()) {
                continue;
            }

            variantsTmp1.clear();
            String label = gene.getName();
            // Genes are registered in geneRegionMap only once they have at least one annotation
            // record. Only these can be looked up when the pooled blocks are labelled below.
            geneRegionMap.put(label, gene);

            // read the genotypes of each variant
            for (Variant variant : variantsTmp) {
                // Each annotation record names the genotype file and offset of the same variant.
                // The genotypes are copied onto the annotation variant, so later LD steps see both
                // the annotation fields and the genotypes.
                String fileId1 = (String) variant.getProperty("SOURCE@FILE_ID");
                long pointer1 = (long) variant.getProperty("SOURCE@FILE_POINTER");
                // Readers are cached by file id, so several genes or variants from the same file
                // reuse one open reader.
                GTBReader reader1 = gtyReaders.get(fileId1);
                if (reader1 == null) {
                    reader1 = new GTBReader(fileId1);
                    gtyReaders.put(fileId1, reader1);
                }
                reader1.seek(pointer1);
                Variant gtyVariant1 = reader1.read();

                // set the genotypes to the 'variant'
                variant.setGenotypes(gtyVariant1.getGenotypes());

                // The first variant of a gene is kept unconditionally and becomes the reference
                // for the next comparison.
                if (variantsTmp1.isEmpty()) {
                    variantsTmp1.add(variant);
                    continue;
                }

                // Each variant is compared only with the last kept one. Example with cutoff 0.8:
                // an R² of 0.5 appends the variant. An R² of 0.9 treats the two as redundant, and
                // whichever has the higher GTY_SUM@A1F stays in the last slot.
                Variant variant0 = variantsTmp1.get(variantsTmp1.size() - 1);
                if (variant.getProperty(LDProperty.class.getName()) == null) {
                    variant.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant));
                }

                if (variant.getProperty(LDProperty.class.getName()) == null) {
                    variant.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant));
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant);
                if (Math.abs((Float) record.get("R^2")) <= ldCutoff) {
                    variantsTmp1.add(variant);
                } else {
                    float freq0 = (float) variant0.getProperty("GTY_SUM@A1F");
                    float freq1 = (float) variant.getProperty("GTY_SUM@A1F");
                    if (freq0 < freq1) {
                        // if the frequency of this variant is larger than that of the last variant in the list
                        // replace the last variant with this one!
                        variantsTmp1.set(variantsTmp1.size() - 1, variant);
                    }
                }
            }

            // The pruned list replaces the raw one, and variantsTmp1 is emptied for the next gene.
            variantsTmp.clear();
            variantsTmp.addAll(variantsTmp1);
            variantsTmp1.clear();

            // compute the dynamic LD blocks of the region
            IntList ldBlockEndpoints0 = new GlobalLDBlockCalculator()
                    .setDecayFactor(0.9F)
                    .setInitR2(0.01F)
                    .setIncR2(0.015F)
                    .setMaxR2(0.1F)
                    .setWindowSize(10_000_000)
                    .setViolatorPercent(0.05F)
                    .setMinValidSamplePercent(0.5F)
                    .setMinBlockSize(10)
                    .setMaxBlockSize(500)
                    .calculateBlockBoundaries(variantsTmp);
            // The endpoints of LD blocks of the region 
            IntArrayList ldBlockEndpoints = new IntArrayList(ldBlockEndpoints0.toArray());

            // Boundaries for this gene's blocks come from the calculator configured just above: an
            // R² ceiling of 0.1, blocks of 10 to 500 variants, and a window of 10,000,000. The
            // temporary block lists are reset before being filled again.
            blockedVariantsTmp.clear();
            blockedLDMatrixTmp.clear();

            // Second prune, inside each block, with the same ldCutoff. The pool is passed so LD
            // properties can be reused, and it is cleared once this gene is done.
            LDProcessor.INSTANCE.LDPruningInLDBlocks(ldBlockEndpoints, variantsTmp, ldCutoff, "GTY_SUM@A1F", blockedVariantsTmp, blockedLDMatrixTmp, false, false, prioritizeGeneFeaturePrune, ldPropertyObjectPool);
            variantsTmp.clear();
            ldPropertyObjectPool.clear();

            // Survivors are tagged with the gene name in a RegionLabel list and then pooled for
            // the chromosome-wide pass.
            int blockNum = blockedVariantsTmp.size();
            for (int t = 0; t < blockNum; t++) {
                variantsTmp = blockedVariantsTmp.get(t);
                int snpNum = variantsTmp.size();
                for (int i = 0; i < snpNum; i++) {
                    Variant variant = variantsTmp.get(i);
                    // The label list is created on the first tag, and later tags append to it.
                    List<String> regionLabels = (List<String>) variant.getProperty("RegionLabel");
                    if (regionLabels == null) {
                        regionLabels = new List<>();
                        variant.setProperty("RegionLabel", regionLabels);
                    }
                    regionLabels.add(label);

                    // allVariants collects every gene's surviving variants in gene order; it is
                    // re-sorted by position before the chromosome-wide blocking.
                    allVariants.add(variant);
                }
            }
        }

        // close the genotype and annotation readers
        for (Map.Entry<String, GTBReader> entry : gtyReaders.entrySet()) {
            // Readers are closed only after all genes have been read, since several genes may draw
            // from the same source file.
            entry.getValue().close();
        }
        gtyReaders.clear();

        // The annotation reader is closed too. Everything below works on variants already held in
        // memory.
        annotReader.close();

        // generate the dynamic LD blocks of target genomic region
        allVariants.sort(Comparator.comparingInt(Variant::getPosition));
        // All genes' variants are blocked again in position order, this time with an R² ceiling of
        // 0.15 instead of the 0.1 used per gene.
        IntList ldBlockEndpoints0 = new GlobalLDBlockCalculator()
                .setDecayFactor(0.9F)
                .setInitR2(0.01F)
                .setIncR2(0.015F)
                .setMaxR2(0.15F)
                .setWindowSize(10_000_000)
                .setViolatorPercent(0.05F)
                .setMinValidSamplePercent(0.5F)
                .setMinBlockSize(10)
                .setMaxBlockSize(500)
                .calculateBlockBoundaries(allVariants);
        // the endpoints of LD blocks for whole genes
        IntArrayList ldBlockEndpoints = new IntArrayList(ldBlockEndpoints0.toArray());

        // blockedLDMatrix t and blockedVariants t describe the same block once the call below
        // fills them.
        List<FMatrixRMaj> blockedLDMatrix = new List<>();
        List<List<Variant>> blockedVariants = new List<>();
        // Unlike the per-gene call, no object pool is passed and both boolean flags are true. A
        // cutoff of 1.01 lies above any R² value.
        LDProcessor.INSTANCE.LDPruningInLDBlocks(ldBlockEndpoints, allVariants, (float) 1.01, "GTY_SUM@A1F", blockedVariants, blockedLDMatrix, true, true, prioritizeGeneFeaturePrune);
        // free the memory of allVariants
        allVariants.clear();

        // Within block t, variant position i serves both as the gene's block index and as the
        // VarStatSum ldMatrixID into blockedLDMatrix t.
        int blockNum = blockedVariants.size();
        for (int t = 0; t < blockNum; t++) {
            variantsTmp = blockedVariants.get(t);
            int snpNum = variantsTmp.size();
            List<VarStatSum> pValueWeightList = new List<>();

            for (int i = 0; i < snpNum; i++) {
                Variant variant = variantsTmp.get(i);
                // store the block index of variant of each gene
                List<String> regionLabels = (List<String>) variant.getProperty("RegionLabel");
                if (regionLabels != null) {
                    for (String label1 : regionLabels) {
                        RegionStatSum gene = geneRegionMap.get(label1);
                        // Every label on a pooled variant was added for a gene already in
                        // geneRegionMap, so this lookup finds a gene.
                        gene.addVarBlockIndex(t, i);
                    }
                }

                // store the p value of each variant for a list
                VarStatSum vss = new VarStatSum(((Double) variant.getProperty(pFieldLabel)), i);
                vss.effectiveSampleSizes = (DoubleList) variant.getProperty(sampleSizeFieldLabel);
                pValueWeightList.add(vss);
            }

            // store the blocked LD matrix of each ld block
            LDBlockMatrixStatSum ldBlockMatrixStatSum = new LDBlockMatrixStatSum(pValueWeightList, blockedLDMatrix.get(t));
            ldBlockMatrixStatSumArray.add(ldBlockMatrixStatSum);
        }
    }

    /**
     * Uses the same per-gene read, genotype fetch, adjacent prune and in-block prune as
     * collectVariantSignificantGenes. Instead of pooling blocks, it keeps each gene's own variant
     * list and measures LD between genes. Variants with p outside (0, 1] are reported and left
     * out. The result is a symmetric matrix whose diagonal holds each gene's LD score with itself
     * and whose off-diagonal entries hold between-gene scores, using a 1e-3 floor.
     */
    private double[][] collectGeneLDScore(GTBManager manager, RefinedIntBuckets ranges, String[] neededFields, String tempChiSquareFieldName, double ldCutoff,
                                          List<RegionStatSum> geneRegions, Map<String, RegionStatSum> geneRegionMap, int subjectNumInRefVCF) throws IOException {
        // A chromosome without genes yields null instead of a matrix.
        if (geneRegions.isEmpty()) {
            return null;
        }

        // restrict the reader to the records of the chromosome
        GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(neededFields));
        annotReader.limit(ranges.getRecordIndexRange());
        annotReader.seek(0);

        // sort the genes in increasing order
        geneRegions.sort(Comparator.comparingLong(RegionStatSum::getStartPointer).thenComparingLong(RegionStatSum::getEndPointer));

        LongList pointersAnnotFile = new LongList();
        List<Variant> variantsTmp = new List<>();
        List<Variant> variantsTmp1 = new List<>();

        TMap<String, GTBReader> gtyReaders = new THashMap<>();
        boolean prioritizeGeneFeaturePrune = manager.containsField("MarkGeneFeature");

        List<List<Variant>> blockedVariantsTmp = new List<>();
        List<FMatrixRMaj> blockedLDMatrixTmp = new List<>();

        GenericObjectPool<LDProperty> ldPropertyObjectPool = new GenericObjectPool<>(() -> new LDProperty(subjectNumInRefVCF));

        for (RegionStatSum geneRegion : geneRegions) {
            RegionStatSum gene = geneRegion;

            // read the pointers for variants of each gene
            pointersAnnotFile.clear();
            if (gene == null) {
                continue;
            }
            TLongIterator pbIters = gene.getVarRangeList().iterator();
            while (pbIters.hasNext()) {
                long pointer = pbIters.next();
                pointersAnnotFile.add(pointer);
            }

            if (pointersAnnotFile.isEmpty()) {
                continue;
            }

            // read the annotations of each variant in the gene region
            pointersAnnotFile.sort();
            int size = pointersAnnotFile.size();
            variantsTmp.clear();

            for (int m = 0; m < size; m++) {
                // adjust the file pointer of annotation file
                annotReader.seek(pointersAnnotFile.get(m));
                // read this variant in annotation file
                Variant annotVariant = annotReader.read();
                variantsTmp.add(annotVariant);
            }

            if (variantsTmp.isEmpty()) {
                continue;
            }

            variantsTmp1.clear();
            String label = gene.getName();
            geneRegionMap.put(label, gene);

            // read the genotypes of each variant
            for (Variant variant : variantsTmp) {
                String fileId1 = (String) variant.getProperty("SOURCE@FILE_ID");
                long pointer1 = (long) variant.getProperty("SOURCE@FILE_POINTER");
                GTBReader reader1 = gtyReaders.get(fileId1);
                if (reader1 == null) {
                    reader1 = new GTBReader(fileId1);
                    gtyReaders.put(fileId1, reader1);
                }
                reader1.seek(pointer1);
                Variant gtyVariant1 = reader1.read();

                // set the genotypes to the 'variant'
                variant.setGenotypes(gtyVariant1.getGenotypes());

                if (variantsTmp1.isEmpty()) {
                    variantsTmp1.add(variant);
                    continue;
                }

                Variant variant0 = variantsTmp1.get(variantsTmp1.size() - 1);
                if (variant.getProperty(LDProperty.class.getName()) == null) {
                    variant.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant));
                }

                if (variant.getProperty(LDProperty.class.getName()) == null) {
                    variant.setProperty(LDProperty.class.getName(), ldPropertyObjectPool.borrowObject().reload(variant));
                }

                IRecord record = GenotypeLD.INSTANCE.apply(variant0, variant);
                if (Math.abs((Float) record.get("R^2")) <= ldCutoff) {
                    variantsTmp1.add(variant);
                } else {
                    float freq0 = (float) variant0.getProperty("GTY_SUM@A1F");
                    float freq1 = (float) variant.getProperty("GTY_SUM@A1F");
                    if (freq0 < freq1) {
                        // if the frequency of this variant is larger than that of the last variant in the list
                        // replace the last variant with this one!
                        variantsTmp1.set(variantsTmp1.size() - 1, variant);
                    }
                }
            }

            variantsTmp.clear();
            variantsTmp.addAll(variantsTmp1);
            variantsTmp1.clear();

            // compute the dynamic LD blocks of the region
            IntList ldBlockEndpoints0 = new GlobalLDBlockCalculator()
                    .setDecayFactor(0.9F)
                    .setInitR2(0.01F)
                    .setIncR2(0.015F)
                    .setMaxR2(0.1F)
                    .setWindowSize(10_000_000)
                    .setViolatorPercent(0.05F)
                    .setMinValidSamplePercent(0.5F)
                    .setMinBlockSize(10)
                    .setMaxBlockSize(500)
                    .calculateBlockBoundaries(variantsTmp);
            // The endpoints of LD blocks of the region 
            IntArrayList ldBlockEndpoints = new IntArrayList(ldBlockEndpoints0.toArray());

            blockedVariantsTmp.clear();
            blockedLDMatrixTmp.clear();

            // Unlike the pooled variant, the object pool is not cleared per gene, because the
            // gene-to-gene LD scores below still borrow from it. It is cleared once the matrix is
            // done.
            LDProcessor.INSTANCE.LDPruningInLDBlocks(ldBlockEndpoints, variantsTmp, (float) ldCutoff, "GTY_SUM@A1F", blockedVariantsTmp, blockedLDMatrixTmp, false, false, prioritizeGeneFeaturePrune, ldPropertyObjectPool);
            variantsTmp.clear();

            int blockNum = blockedVariantsTmp.size();

            List<Variant> variantList = new List<>();
            for (int t = 0; t < blockNum; t++) {
                variantsTmp = blockedVariantsTmp.get(t);
                int snpNum = variantsTmp.size();
                for (int i = 0; i < snpNum; i++) {
                    Variant variant = variantsTmp.get(i);
                    List<String> regionLabels = (List<String>) variant.getProperty("RegionLabel");
                    if (regionLabels == null) {
                        regionLabels = new List<>();
                        variant.setProperty("RegionLabel", regionLabels);
                    }

                    // The p value from neededFields[0] is converted to a z score and stored
                    // squared, so its sign does not matter. Values of 0 or above 1 are rejected,
                    // and the variant is then not labelled and not added to the gene's list.
                    double p = (double) variant.getProperty(neededFields[0]);
                    if ((p > 0.0) && (p <= 1.0)) {
                        double chiSquare = Summary.INSTANCE.pValue2zScore(p);
                        variant.setProperty(tempChiSquareFieldName, chiSquare * chiSquare);
                        regionLabels.add(label);
                        variantList.add(variant);
                    } else {
                        System.err.println("Invalid p value");
                    }
                }
            }

            // The gene keeps only variants with a valid p, in block order, and these lists feed
            // the LD scores below.
            gene.setVariantList(variantList);
        }

        // close the genotype and annotation readers
        for (Map.Entry<String, GTBReader> entry : gtyReaders.entrySet()) {
            entry.getValue().close();
        }
        gtyReaders.clear();
        annotReader.close();

        // Matrix index i is the gene's position in the sorted list, and it is stored on the gene
        // so later steps can find the gene's row.
        int geneNum = geneRegions.size();
        double[][] geneCov = new double[geneNum][geneNum];
        for (int i = 0; i < geneNum; i++) {
            RegionStatSum geneI = geneRegions.get(i);
            geneI.setIndexOnChrom(i);
            // Diagonal: LD score of a gene's variants with themselves. The upper triangle is
            // computed once and mirrored, giving n(n+1)/2 score calls for n genes.
            geneCov[i][i] = LDProcessor.INSTANCE.calcLDScore(geneI.getVariantList(), 1e-3, ldPropertyObjectPool);
            for (int j = i + 1; j < geneNum; j++) {
                geneCov[i][j] = LDProcessor.INSTANCE.calcLDScore(geneI.getVariantList(), geneRegions.get(j).getVariantList(), 1e-3, ldPropertyObjectPool);
                geneCov[j][i] = geneCov[i][j];
            }
        }

        // Genotypes are released only after all pairs are scored, since every pair of genes needs
        // both genotype sets.
        ldPropertyObjectPool.clear();
        // clear the genotypes to release the memories.
        for (int i = 0; i < geneNum; i++) {
            List<Variant> variants = geneRegions.get(i).getVariantList();
            int size = variants.size();
            for (int j = 0; j < size; j++) {
                variants.get(j).setGenotypes(null);
            }
        }

        return geneCov;
    }

    /**
     * One accepted row of the Feather table: gene id, per-condition values, and per-condition
     * standard errors, or null when the table has none. Returned from the parallel row mapping and
     * appended afterwards on the calling thread.
     */
    private static class GeneDataRecord {
        final String geneId;
        final float[] values;
        final float[] seValues;

        GeneDataRecord(String geneId, float[] values, float[] seValues) {
            this.geneId = geneId;
            this.values = values;
            this.seValues = seValues;
        }
    }

    // 读取 Feather 格式
    private void readTranscriptionTableFeatherFormat(String filePath,
                                                     IndexableSet<String> geneSymbolMap, Map<String, String> ensembleHgncGeneSymbMap,
                                                     List<String> tissueNames, List<String> geneGenes,
                                                     List<float[]> valueList, List<float[]> seList, boolean absValue, int threadNum) throws Exception {
        // Reads a Feather gene-by-condition table. Column 0 holds gene labels, and the other
        // columns hold half-precision values, with optional NAME.SE standard error columns. Each
        // batch is parsed row by row, in parallel when threadNum > 1, and rows are resolved to a
        // gene symbol and filtered. Accepted rows are appended to geneGenes, valueList and seList
        // in row order. With useCompositeGeneID false, ids are plain symbols.
        boolean useCompositeGeneID = false;
        boolean onlyHGNC = geneSymbolMap != null;
        // Set of all known symbols, used to recognise a bare symbol among a row's colon-separated
        // labels.
        Set<String> geneSymbolSet = new THashSet<>(ensembleHgncGeneSymbMap.values());

        // try-with-resources closes the reader, channel and allocator in reverse order, also when
        // reading fails.
        try (RootAllocator allocator = new RootAllocator(Long.MAX_VALUE);
             SeekableByteChannel channel = Files.newByteChannel(new File(filePath).toPath(),
                     StandardOpenOption.READ);
             ArrowFileReader reader = new ArrowFileReader(channel, allocator)) {

            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            java.util.List<Field> fields = root.getSchema().getFields();

            if (fields.size() <= 1) {
                throw new RuntimeException("Only one column in " + filePath + "!");
            }

            IntArrayList tissueColIndexes = new IntArrayList();
            IntArrayList seIndexes = new IntArrayList();

            // Maps upper-cased column names to indexes. Collectors.toMap throws
            // IllegalStateException if two column names differ only in case.
            Map<String, Integer> fieldNameToIndex = IntStream.range(0, fields.size())
                    .boxed()
                    .collect(Collectors.toMap(
                            i -> fields.get(i).getName().toUpperCase(),
                            i -> i));

            for (int i = 1; i < fields.size(); i++) {
                String colName = fields.get(i).getName();

                // Columns not ending in .SE, in any case, are conditions, and a .MEAN suffix is
                // cut off. So 'Liver.mean' and 'Liver.SE' pair up as condition 'Liver'.
                if (!colName.toUpperCase().endsWith(".SE")) {
                    if (colName.toUpperCase().endsWith(".MEAN")) {
                        colName = colName.substring(0, colName.length() - 5);
                    }
                    tissueNames.add(colName);
                    tissueColIndexes.add(i);
                }
            }

            // 检查是否有SE数据
            boolean hasSE = !tissueColIndexes.isEmpty() &&
                    tissueColIndexes.size() == (fields.size() - 1) / 2;

            // SE is used only when conditions are exactly half of the non-label columns, by
            // integer division. For example, 7 columns give (7-1)/2 = 3, matching 3 condition and
            // 3 SE columns. Each condition then needs its NAME.SE column, or an exception is
            // thrown.
            if (hasSE) {
                for (String tissue : tissueNames) {
                    Integer seIndex = fieldNameToIndex.get(tissue.toUpperCase() + ".SE");
                    if (seIndex == null) {
                        throw new Exception("The " + tissue + " has no corresponding SE column!");
                    }
                    seIndexes.add(seIndex);
                }
            } else {
                // 检查是否有SE列但数量不匹配
                boolean hasAnySE = fieldNameToIndex.keySet().stream()
                        .anyMatch(k -> k.endsWith(".SE"));
                // Some SE columns exist but their count does not match: values are still read, and
                // SE is ignored.
                if (hasAnySE) {
                    SetupApplication.GlobalLogger.warn("Warning: SE columns found but the count does not match expression columns. Ignoring SE values.");
                    hasSE = false;
                    seIndexes.clear();
                }
            }

            int tissueNum = tissueNames.size();

            // Rows accumulate across record batches, and root's vectors hold the current batch
            // after each loadNextBatch.
            while (reader.loadNextBatch()) {
                int rowCount = root.getRowCount();
                if (rowCount == 0) continue;

                VarCharVector geneNameVector = (VarCharVector) root.getVector(0);

                // Effectively final copy, so the row lambda can read it.
                boolean finalHasSE = hasSE;

                // Even in parallel, Collectors.toList on the ordered IntStream keeps results in
                // row order, so the output order matches the file.
                IntStream rowStream = IntStream.range(0, rowCount);
                if (threadNum > 1) {
                    rowStream = rowStream.parallel();
                }

                java.util.List<GeneDataRecord> batchResults = rowStream
                        .mapToObj(row -> {
                            byte[] geneNameBytes = geneNameVector.get(row);
                            // A null gene label drops the row.
                            if (geneNameBytes == null) return null;

                            // new String(bytes) decodes with the platform default charset.
                            String geneName = new String(geneNameBytes);
                            String[] labels = geneName.split(":");

                            String ensembleGene = null;
                            String ensemblTrans = null;
                            String geneSymbl = null;

                            // Each label is cut at its first dot when the dot is not the first
                            // character, and then classified. An ENSG id becomes the gene id and
                            // an ENST label the transcript id. A known symbol becomes the symbol,
                            // and the first other label fills the transcript slot if it is still
                            // empty.
                            for (String label : labels) {
                                // strip the version suffix after '.'
                                int index = label.indexOf('.');
                                String cell;

                                if (index > 0) {
                                    cell = label.substring(0, index);
                                } else {
                                    cell = label;
                                }

                                if (cell.startsWith("ENSG")) {
                                    ensembleGene = cell;
                                } else if (label.startsWith("ENST")) {
                                    ensemblTrans = cell;
                                } else if (geneSymbolSet.contains(cell)) {
                                    geneSymbl = cell;
                                } else if (ensemblTrans == null) {
                                    ensemblTrans = cell;
                                }
                            }

                            // A gene id, when present, decides the symbol through the map and
                            // overrides any symbol found among the labels. An unmapped id leaves
                            // it null, and the row is dropped. Without a gene id, the transcript
                            // slot becomes the symbol only if geneSymbolMap contains it.
                            if (ensembleGene != null) {
                                geneSymbl = ensembleHgncGeneSymbMap.get(ensembleGene);
                            } else if (ensemblTrans != null && geneSymbl == null) {
                                if (geneSymbolMap != null &&
                                        geneSymbolMap.contains(ensemblTrans)) {
                                    geneSymbl = ensemblTrans;
                                }
                            }

                            if (geneSymbl == null) {
                                return null;
                            }

                            // When geneSymbolMap is given, only symbols it contains are kept.
                            if (onlyHGNC && !geneSymbolMap.contains(geneSymbl)) {
                                return null;
                            }

                            String fullID;
                            // useCompositeGeneID is false, so fullID is the bare symbol. Rows of
                            // several transcripts of one gene then share an id and are separated
                            // later by formatGeneListAndScores.
                            if (!useCompositeGeneID) {
                                fullID = geneSymbl;
                            } else {
                                if (ensemblTrans != null) {
                                    fullID = geneSymbl + ":" + ensemblTrans;
                                } else if (ensembleGene != null) {
                                    fullID = geneSymbl + ":" + ensembleGene;
                                } else {
                                    fullID = geneSymbl;
                                }
                            }

                            // Values are read per condition for this row. absValue takes
                            // magnitudes before the NaN and constancy checks.
                            float[] expressionValues = new float[tissueNum];
                            int naNum = 0;
                            float val;
                            float firstVal = Float.NaN;
                            int equalNum = 0;

                            for (int i = 0; i < tissueNum; i++) {
                                Float2Vector vector = (Float2Vector) root.getVector(tissueColIndexes.get(i));

                                val = vector.get(row);
                                if (absValue) {
                                    val = Math.abs(val);
                                }
                                expressionValues[i] = val;

                                if (Float.isNaN(val)) {
                                    naNum++;
                                } else {
                                    if (Float.isNaN(firstVal)) {
                                        firstVal = val;
                                    }
                                    // equalNum counts non-NaN values equal to the first non-NaN
                                    // one. It reaches tissueNum only when no value is NaN and all
                                    // values are equal.
                                    if (val == firstVal) {
                                        equalNum++;
                                    }
                                }
                            }

                            // Rows that are all NaN, or constant with no NaN, are dropped. Example
                            // with 3 conditions: [2, 2, 2] is dropped, while [2, NaN, 2] is kept.
                            if (naNum == tissueNum || equalNum == tissueNum) {
                                return null;
                            }

                            float[] seValues = null;
                            if (finalHasSE) {
                                seValues = new float[tissueNum];

                                for (int i = 0; i < tissueNum; i++) {
                                    Float2Vector vector = (Float2Vector) root.getVector(seIndexes.get(i));

                                    float seVal = vector.get(row);
                                    // A single NaN standard error drops the whole row, which keeps
                                    // seList row-aligned with valueList.
                                    if (Float.isNaN(seVal)) {
                                        return null;
                                    } else {
                                        seValues[i] = seVal;
                                    }
                                }
                            }

                            return new GeneDataRecord(fullID, expressionValues, seValues);
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // Results are appended on the calling thread after the stream finishes, so the
                // output lists are never written concurrently.
                for (GeneDataRecord record : batchResults) {
                    geneGenes.add(record.geneId);
                    valueList.add(record.values);
                    if (record.seValues != null) {
                        seList.add(record.seValues);
                    }
                }
            }
        }

        SetupApplication.GlobalLogger.info("{} conditions of {} genes' scores are loaded from {}", tissueNames.size(), geneGenes.size(), filePath);
    }

    // 读取 Text 格式（.gz 压缩或普通文本）
    private void readTranscriptionTableTextFormat0(String fileName, IndexableSet<String> geneSymbolMap,
                                                   Map<String, String> ensembleHgncGeneSymbMap, List<String> tissueNames, List<String> geneGenes,
                                                   List<float[]> valueList, List<float[]> seList, boolean absValue) throws Exception {
        // Text reader for the same table layout as readTranscriptionTableTextFormat, with its own
        // header and label handling. The header parser collects condition columns and, when SE
        // columns make up half of the non-label columns, each condition's SE column. Rows are then
        // resolved to a gene symbol and parsed into values and standard errors.
        boolean useCompositeGeneID = false;

        IntArrayList tissueColIndexes = new IntArrayList(); // tissue column indexes
        IntArrayList seIndexes = new IntArrayList(); // tissue standard error column indexes
        // A one-element array, so the header lambda can set the flag.
        boolean[] hasSE = new boolean[1];
        hasSE[0] = false;
        String delim = "\t";

        // tissueNum is read right after instance() returns and relies on the header parser having
        // filled tissueNames and the column index lists by then.
        TextReader br = TextReader.setInput(fileName).setHeaderParser((values, separator, header) -> {
            List<Bytes> cells1 = separator.accept(values);
            if (cells1.size() <= 1) {
                throw new RuntimeException("Only one column in " + fileName + "!");
            }

            int colNum1 = cells1.size();
            int seColNum = 0;
            for (int i = 1; i < colNum1; i++) {
                Bytes cell1 = cells1.get(i);
                if (!(cell1.toString().toUpperCase().endsWith(".SE"))) {
                    if (cell1.toString().toUpperCase().endsWith(".MEAN")) {
                        cell1 = cell1.subBytes(0, cells1.get(i).length() - 5);
                    }
                    tissueNames.add(cell1.toString());
                    tissueColIndexes.add(i);
                } else {
                    seColNum++;
                }
            }

            // Integer division again: 5 columns give (5-1)/2 = 2, so two SE columns turn SE on.
            if (seColNum == (colNum1 - 1) / 2) {
                hasSE[0] = true;
            }

            if (hasSE[0]) {
                for (String tissue : tissueNames) {
                    String label = tissue.toUpperCase() + ".SE";
                    // The flag is reset for each condition and set again only when that
                    // condition's NAME.SE column is found. A missing one raises an exception.
                    hasSE[0] = false;
                    for (int i = 1; i < colNum1; i++) {
                        if (cells1.get(i).toString().toUpperCase().equals(label)) {
                            seIndexes.add(i);
                            hasSE[0] = true;
                            break;
                        }
                    }

                    if (!hasSE[0]) {
                        try {
                            throw new Exception("The " + tissue + " has not SE column!");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            // After the custom handling, the standard first-line parser records the header.
            IHeaderParser.FIRST_LINE.parse(values, separator, header);
            return true;
        }).setSeparator(new CustomSeparator(new BiConsumer<Bytes, List<Bytes>>() {
            // The separator is chosen once, from the first line this splitter sees, preferring
            // tab, then space, then comma. It is reused for every later line.
            byte separator = (byte)-1;

            @Override
            public void accept(Bytes byteCode, List<Bytes> byteCodes) {
                if (separator == -1) {
                    if (byteCode.indexOf((byte) '\t') != -1) {
                        separator = (byte) '\t';
                    } else if (byteCode.indexOf((byte) ' ') != -1) {
                        separator = (byte) ' ';
                    } else if (byteCode.indexOf((byte) ',') != -1) {
                        separator = (byte) ',';
                    }
                }

                byteCode.splitTo(separator, byteCodes);
            }
        })).instance();
        // All value and SE arrays for this table have this many entries, one per condition column.
        int tissueNum = tissueNames.size();
        boolean onlyHGNC = (geneSymbolMap != null);
        String fullID = null;
        Set<String> geneSymbolSet = new THashSet<>(ensembleHgncGeneSymbMap.values());
        boolean isValidSE = true;

        Bytes strVal = null;
        int invalidSENum = 0;
        List<Bytes> labels = new List<>();
        byte[] enst = "ENST".getBytes();
        byte[] ensg = "ENSG".getBytes();
        byte[] nas = "NA|NAN".getBytes();
        TextRecord cells;
        while ((cells = br.read()) != null) {
            // Lines with at most one cell carry no values and are skipped.
            if (cells.size() <= 1) {
                continue;
            }
            labels.clear();
            cells.get(0).splitTo((byte) ':', labels);

            String ensembleGene = null;
            String ensemblTrans = null;
            String geneSymbl = null;
            fullID = null;

            int colNum = labels.size();
            for (int t = 0; t < colNum; t++) {
                int index = labels.get(t).indexOf((byte) '.');
                Bytes cell;
                if (index > 0) {
                    cell = labels.get(t).subBytes(0, index);
                } else {
                    cell = labels.get(t);
                }

                if (cell.startsWith(ensg)) {
                    ensembleGene = cell.toString();
                } else if (labels.get(t).startsWith(ensg)) {
                    ensemblTrans = cell.toString();
                } else if (geneSymbolSet.contains(labels.get(t).toString())) {
                    geneSymbl = cell.toString();
                } else if (ensemblTrans == null) {
                    ensemblTrans = cell.toString();
                }
            }

            if (ensembleGene != null) {
                geneSymbl = ensembleHgncGeneSymbMap.get(ensembleGene);
            } else if (ensemblTrans != null && geneSymbl == null) {
                if (geneSymbolMap.contains(ensemblTrans)) {
                    geneSymbl = ensemblTrans;
                }
            }

            if (geneSymbl == null) {
                continue;
            }

            if (onlyHGNC) {
                // only selecting symbols occurring in the gene symbol map
                if (!geneSymbolMap.contains(geneSymbl)) {
                    continue;
                }
            }

            if (!useCompositeGeneID) {
                fullID = geneSymbl;
            } else {
                if (ensemblTrans != null) {
                    fullID = geneSymbl + ":" + ensemblTrans;
                } else if (ensembleGene != null) {
                    fullID = geneSymbl + ":" + ensembleGene;
                } else {
                    fullID = geneSymbl;
                }
            }
            float[] vals = new float[tissueNum];
            for (int j = 0; j < tissueNum; j++) {
                if (cells.get(tissueColIndexes.getQuick(j)) == null) {
                    vals[j] = Float.NaN;
                } else if (cells.get(tissueColIndexes.getQuick(j)).equalsIgnoreCase(nas)) {
                    vals[j] = Float.NaN;
                } else {
                    strVal = cells.get(tissueColIndexes.getQuick(j));
                    vals[j] = strVal.toFloat();
                    if (absValue) {
                        vals[j] = Math.abs(vals[j]);
                    }
                }
            }

            // isValidSE stays true unless SE is in use and every condition's SE is missing or
            // zero. In that case neither the values nor the SE are stored for the row.
            isValidSE = true;
            if (hasSE[0]) {
                float[] ses = new float[tissueNum];
                invalidSENum = 0;
                for (int j = 0; j < tissueNum; j++) {
                    if (cells.get(seIndexes.getQuick(j)) == null) {
                        invalidSENum++;
                        ses[j] = Float.NaN;
                    } else if (cells.get(seIndexes.getQuick(j)).equalsIgnoreCase(nas)) {
                        invalidSENum++;
                        ses[j] = Float.NaN;
                    } else {
                        ses[j] = cells.get(seIndexes.getQuick(j)).toFloat();
                        if (ses[j] == 0) {
                            invalidSENum++;
                            ses[j] = Float.NaN;
                        }
                    }
                }

                if (invalidSENum == tissueNum) {
                    isValidSE = false;
                }

                if (isValidSE) {
                    seList.add(ses);
                }
            }

            if (isValidSE) {
                valueList.add(vals);
                geneGenes.add(fullID);
            }
        }
        br.close();

        SetupApplication.GlobalLogger.info("{} conditions of {} genes' scores are loaded from {}", tissueNum, geneGenes.size(), fileName);
    }

    /**
     * ASCII-only upper-casing of a byte string. Bytes 'a'..'z' drop by 32, so 'a' = 97 becomes 'A'
     * = 65, and all other bytes, including UTF-8 multi-byte sequences, pass unchanged. A new array
     * is always allocated.
     */
    public Bytes toUpperCase(Bytes data) {
        int length = data.length();
        byte[] upper = new byte[length];

        for (int i = 0; i < length; i++) {
            byte b = data.fastByteAt(i);
            if (b >= 'a' && b <= 'z') {
                upper[i] = (byte) (b - 32);
            } else {
                upper[i] = b;
            }
        }
        return new Bytes(upper, 0, length);
    }

    private void readTranscriptionTableTextFormat(String fileName, IndexableSet<String> geneSymbolMap,
                                                  Map<String, String> ensembleHgncGeneSymbMap, List<String> tissueNames, List<String> geneGenes,
                                                  List<float[]> valueList, List<float[]> seList, boolean absValue) throws Exception {
        // Reads a delimited gene-by-condition table: first column gene label, then condition
        // columns and optional NAME.SE columns. The header decides condition names and value
        // columns, plus SE columns when every condition has one. Each row is then resolved to a
        // gene symbol, filtered and parsed. geneGenes, valueList and seList grow together, so
        // index k refers to the same gene in all three when SE is present.
        boolean useCompositeGeneID = false;

        IntArrayList tissueColIndexes = new IntArrayList(); // tissue column indexes
        IntArrayList seIndexes = new IntArrayList(); // tissue standard error column indexes
        boolean[] hasSE = new boolean[1];
        hasSE[0] = false;
        // These suffixes are compared with the ASCII upper-cased header cell, so '.se' and '.Se'
        // match too.
        byte[] SE_SUFFIX = ".SE".toUpperCase().getBytes();
        byte[] MEAN_SUFFIX = ".MEAN".toUpperCase().getBytes();

        TextReader br = TextReader.setInput(fileName).setHeaderParser((values, separator, header) -> {
            List<Bytes> cells = separator.accept(values);
            if (cells.size() <= 1) {
                throw new RuntimeException("Only one column in " + fileName + "!");
            }

            int colNum = cells.size();
            Map<String, Integer> seColumnMap = new HashMap<>();

            // Column 0 is the gene label, so conditions start at index 1.
            for (int i = 1; i < colNum; i++) {
                Bytes cell = cells.get(i);
                Bytes upperCell = toUpperCase(cell);

                if (!upperCell.endsWith(SE_SUFFIX)) {
                    if (upperCell.endsWith(MEAN_SUFFIX)) {
                        // .MEAN is five bytes, so 'Brain.mean' becomes condition 'Brain'.
                        cell = cell.subBytes(0, cell.length() - 5);
                    }
                    tissueNames.add(cell.toString());
                    tissueColIndexes.add(i);
                } else {
                    // 存储SE列对应的base tissue name（去掉.SE），转换为大写
                    String baseName = cell.subBytes(0, cell.length() - 3).toString().toUpperCase();
                    seColumnMap.put(baseName, i);
                }
            }

            // SE is used only if the number of SE columns equals the number of conditions, and
            // then every condition must have one. Example: conditions A and B with columns A.SE
            // and C.SE pass the count check but fail on B with a RuntimeException.
            if (!seColumnMap.isEmpty()) {
                hasSE[0] = (seColumnMap.size() == tissueNames.size());
            }

            if (hasSE[0]) {
                for (String tissue : tissueNames) {
                    Integer seIndex = seColumnMap.get(tissue.toUpperCase());
                    if (seIndex != null) {
                        seIndexes.add(seIndex);
                    } else {
                        throw new RuntimeException("The " + tissue + " has no corresponding .SE column!");
                    }
                }
            }

            IHeaderParser.FIRST_LINE.parse(values, separator, header);
            return true;
        }).setSeparator(new CustomSeparator(new BiConsumer<Bytes, List<Bytes>>() {
            // Same one-time separator choice as the other readers. If the first line has no tab,
            // space or comma, the separator keeps its initial value.
            byte separator = (byte) -1;

            @Override
            public void accept(Bytes byteCode, List<Bytes> byteCodes) {
                if (separator == -1) {
                    if (byteCode.indexOf((byte) '\t') != -1) {
                        separator = (byte) '\t';
                    } else if (byteCode.indexOf((byte) ' ') != -1) {
                        separator = (byte) ' ';
                    } else if (byteCode.indexOf((byte) ',') != -1) {
                        separator = (byte) ',';
                    }
                }
                byteCode.splitTo(separator, byteCodes);
            }
        })).instance();

        int tissueNum = tissueNames.size();
        // A header with no condition columns leaves nothing to parse. The reader is closed, and
        // the output lists are left as they are.
        if (tissueNum == 0) {
            br.close();
            SetupApplication.GlobalLogger.warn("No tissue columns found in {}", fileName);
            return;
        }

        boolean onlyHGNC = (geneSymbolMap != null);
        Set<String> geneSymbolSet = new THashSet<>(ensembleHgncGeneSymbMap.values());

        List<Bytes> labels = new List<>();
        byte[] ENSG_PREFIX = "ENSG".getBytes();
        byte[] ENST_PREFIX = "ENST".getBytes();
        byte[] NA_VAL = "NA".getBytes();
        byte[] NAN_VAL = "NAN".getBytes();

        // Allocated only when composite ids are on, and the fixed false above turns them off.
        StringBuilder fullIdBuilder = useCompositeGeneID ? new StringBuilder(100) : null;

        TextRecord cells;
        while ((cells = br.read()) != null) {
            if (cells.size() <= 1) {
                continue;
            }

            labels.clear();
            // The label cell is split on ':' into parts such as a symbol, a gene id and a
            // transcript id.
            cells.get(0).splitTo((byte) ':', labels);

            Bytes ensembleGeneBytes = null;
            Bytes ensemblTransBytes = null;
            String geneSymblCandidate = null;
            String geneSymbl = null;

            // Each part is cut at its first dot, unless the dot is at position 0. It is then
            // sorted into a gene id (ENSG prefix), a transcript id (ENST prefix), a known symbol,
            // or a fallback kept in the transcript slot if none is set yet. Later parts of the
            // same kind overwrite earlier ones.
            for (Bytes labelPart : labels) {
                Bytes cell = labelPart;
                int index = labelPart.indexOf((byte) '.');
                if (index > 0) {
                    cell = labelPart.subBytes(0, index);
                }

                if (cell.startsWith(ENSG_PREFIX)) {
                    ensembleGeneBytes = cell;
                } else if (cell.startsWith(ENST_PREFIX)) {
                    ensemblTransBytes = cell;
                } else {
                    String currentSymbol = cell.toString();
                    if (geneSymbolSet.contains(currentSymbol)) {
                        geneSymblCandidate = currentSymbol;
                    } else if (ensemblTransBytes == null) {
                        ensemblTransBytes = cell;
                    }
                }
            }

            // Symbol priority: the gene id's mapped symbol, then a known symbol among the parts,
            // then the fallback part if geneSymbolMap contains it. Example: 'ENSG0001.5:ABC' uses
            // the map entry for ENSG0001. It falls back to ABC only when that id is unmapped and
            // ABC is a known symbol.
            if (ensembleGeneBytes != null) {
                geneSymbl = ensembleHgncGeneSymbMap.get(ensembleGeneBytes.toString());
            }
            if (geneSymbl == null && geneSymblCandidate != null) {
                geneSymbl = geneSymblCandidate;
            }

            if (geneSymbl == null && ensemblTransBytes != null) {
                String transStr = ensemblTransBytes.toString();
                if (geneSymbolMap != null && geneSymbolMap.contains(transStr)) {
                    geneSymbl = transStr;
                }
            }

            if (geneSymbl == null) {
                continue;
            }
            // When geneSymbolMap is given, only symbols it contains are kept.
            if (onlyHGNC && !geneSymbolMap.contains(geneSymbl)) {
                continue;
            }

            // 构建 FullID
            String fullID;
            if (!useCompositeGeneID) {
                fullID = geneSymbl;
            } else {
                fullIdBuilder.setLength(0);
                fullIdBuilder.append(geneSymbl);
                if (ensemblTransBytes != null) {
                    fullIdBuilder.append(':').append(ensemblTransBytes.toString());
                } else if (ensembleGeneBytes != null) {
                    fullIdBuilder.append(':').append(ensembleGeneBytes.toString());
                }
                fullID = fullIdBuilder.toString();
            }

            float[] vals = new float[tissueNum];
            for (int j = 0; j < tissueNum; j++) {
                Bytes strVal = cells.get(tissueColIndexes.getQuick(j));
                // Missing, NA or NaN cells, in any case, become NaN. Other cells are parsed as
                // floats and made absolute when absValue is set.
                if (strVal == null || strVal.equalsIgnoreCase(NA_VAL) || strVal.equalsIgnoreCase(NAN_VAL)) {
                    vals[j] = Float.NaN;
                } else {
                    vals[j] = strVal.toFloat();
                    if (absValue) {
                        vals[j] = Math.abs(vals[j]);
                    }
                }
            }

            boolean isValidSE = true;
            float[] ses = null;

            // A missing, NA, NaN or zero SE counts as invalid and is stored as NaN. Zero is
            // treated like missing because later weighting divides by SE.
            if (hasSE[0]) {
                ses = new float[tissueNum];
                int invalidSENum = 0;
                for (int j = 0; j < tissueNum; j++) {
                    Bytes seVal = cells.get(seIndexes.getQuick(j));
                    if (seVal == null || seVal.equalsIgnoreCase(NA_VAL) || seVal.equalsIgnoreCase(NAN_VAL)) {
                        ses[j] = Float.NaN;
                        invalidSENum++;
                    } else {
                        float s = seVal.toFloat();
                        if (s == 0) {
                            ses[j] = Float.NaN;
                            invalidSENum++;
                        } else {
                            ses[j] = s;
                        }
                    }
                }

                if (invalidSENum == tissueNum) {
                    isValidSE = false; // discard the genes with all tissues without SE
                }
            }

            // Values, id and SE are appended together, which keeps the three lists row-aligned.
            if (isValidSE) {
                valueList.add(vals);
                geneGenes.add(fullID);
                if (hasSE[0]) {
                    seList.add(ses);
                }
            }
        }

        br.close();
        SetupApplication.GlobalLogger.info("{} conditions of {} genes' scores are loaded from {}", tissueNum, geneGenes.size(),  fileName);
    }

    /**
     * Builds a TextReader for the same table layout with the header logic of the text readers.
     * Conditions and their column indexes go into the lists passed in. hasSE[0] is set when there
     * are as many SE columns as conditions, and each condition then needs its NAME.SE column.
     */
    private TextReader configureTextReader(String filePath, List<String> tissueNames,
                                           IntArrayList tissueColIndexes, IntArrayList seIndexes, boolean[] hasSE) throws IOException {
        return TextReader.setInput(filePath)
                .setHeaderParser((values, separator, header) -> {
                    List<Bytes> cells = separator.accept(values);
                    if (cells.size() <= 1) {
                        throw new RuntimeException("Only one column in " + filePath + "!");
                    }

                    int colNum = cells.size();
                    int seColNum = 0;

                    // 首先识别所有列
                    for (int i = 1; i < colNum; i++) {
                        String colName = cells.get(i).toString();
                        if (!colName.toUpperCase().endsWith(".SE")) {
                            if (colName.toUpperCase().endsWith(".MEAN")) {
                                colName = colName.substring(0, colName.length() - 5);
                            }
                            tissueNames.add(colName);
                            tissueColIndexes.add(i);
                        } else {
                            seColNum++;
                        }
                    }

                    // 检查是否有SE列
                    if (seColNum > 0 && seColNum == tissueNames.size()) {
                        hasSE[0] = true;
                        // 构建列名到索引的映射
                        Map<String, Integer> colNameToIndex = new HashMap<>();
                        for (int i = 1; i < colNum; i++) {
                            colNameToIndex.put(cells.get(i).toString().toUpperCase(), i);
                        }

                        // 为每个组织查找对应的SE列
                        for (String tissue : tissueNames) {
                            String seLabel = tissue.toUpperCase() + ".SE";
                            Integer seIndex = colNameToIndex.get(seLabel);
                            if (seIndex != null) {
                                seIndexes.add(seIndex);
                            } else {
                                throw new RuntimeException("The " + tissue + " has no corresponding SE column!");
                            }
                        }
                    }

                    IHeaderParser.FIRST_LINE.parse(values, separator, header);
                    return true;
                })
                .setSeparator(new CustomSeparator(new BiConsumer<Bytes, List<Bytes>>() {
                    // Chosen once from the first line, with tab used when that line has none of
                    // tab, space or comma.
                    byte separator = (byte) -1;

                    @Override
                    public void accept(Bytes byteCode, List<Bytes> byteCodes) {
                        if (separator == -1) {
                            if (byteCode.indexOf((byte) '\t') != -1) {
                                separator = (byte) '\t';
                            } else if (byteCode.indexOf((byte) ' ') != -1) {
                                separator = (byte) ' ';
                            } else if (byteCode.indexOf((byte) ',') != -1) {
                                separator = (byte) ',';
                            } else {
                                separator = (byte) '\t'; // 默认
                            }
                        }
                        byteCode.splitTo(separator, byteCodes);
                    }
                }))
                .instance();
    }

    // 查找 list1 , list2 中不一样的数据的索引
    public static List<int[]> findDifferences(List<float[]> list1, List<float[]> list2) {
        // Lists every [row, column] pair whose values differ by more than 1e-6, walking the rows
        // of list1 and the columns of each of its arrays. list2 needs at least as many rows and
        // columns. NaN against anything is never reported, since a NaN difference fails the >
        // test. Example: 0.5 vs 0.5000005 is treated as equal, while 0.5 vs 0.5001 is reported.
        List<int[]> differences = new List<>();

        for (int i = 0; i < list1.size(); i++) {
            float[] array1 = list1.get(i);
            float[] array2 = list2.get(i);

            for (int j = 0; j < array1.length; j++) {
                if (Math.abs(array1[j] - array2[j]) > 1e-6) {  // 使用阈值处理浮动值
                    differences.add(new int[]{i, j});
                }
            }
        }

        return differences;
    }

    // 查找 geneGenes, geneGenes1 中不一样的数据的索引
    public static List<String> findDifferences1(List<String> list1, List<String> list2) {
        // Returns a message for each position where the two lists hold different strings, checking
        // positions 0 to list1.size()-1. A null entry in list1 throws, while a null in list2 is
        // reported as a difference.
        List<String> differences = new List<>();

        for (int i = 0; i < list1.size(); i++) {
            if (!list1.get(i).equals(list2.get(i))) {
                differences.add("索引 " + i + ": " + list1.get(i) + " (geneGenes) != " + list2.get(i) + " (geneGenes1)");
            }
        }

        return differences;
    }

    public void produceSelectiveScores(String inputPath, double minCut, IndexableSet<String> geneSymbolMap, Map<String, String> ensembleHgncGeneSymbMap,
                                       List<String> tissueNames, List<String> spcGenes, List<float[]> spcValues,
                                       int altMethodID, boolean toUseSE, boolean useAbs, String fittingMethod,
                                       File outputPath, int threadNum) throws Exception {
        // Loads a gene-by-condition table and turns each gene's row into per-condition scores
        // appended to spcGenes and spcValues. With fittingMethod GAM, the input is first converted
        // by TimeResolvedExpression into a cached file that later runs reuse. Otherwise Feather or
        // text is read directly. Scores come from a weighted robust z score (altMethodID 0), value
        // times weight (1) or the raw value (2). Genes run as parallel tasks, so results stay
        // paired but follow completion order, not file order.
        List<String> geneGenes = new List<>();
        List<float[]> expressionValues = new List<>();
        List<float[]> expressionSE = new List<>();

        if (fittingMethod != null && fittingMethod.equals("GAM")) {
            File inputFile = new File(inputPath);
            String inputName = inputFile.getName();
            // Output name is the input file name plus .GAM.tsv.gz inside outputPath, so input
            // expr.tsv gives expr.tsv.GAM.tsv.gz.
            String outputPath1 = outputPath.getCanonicalPath() + "/" + inputName + ".GAM.tsv.gz";

            AtomicReference<File> outputFile = new AtomicReference<>(new File(outputPath1));
            // The task record is keyed by this class name and the digest from Utility.MD5File of
            // the input, so a changed input does not match an earlier record.
            TaskTracker.TaskResult completeTaskResult =
                    new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), ".");

            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
            // When a matching completed task is found, its output path replaces the default one.
            outputPathOpt.ifPresent(outputFile::set);

            // run the GAM fitting only when no cached result exists
            if (!outputPathOpt.isPresent()) {
                // The fit runs with 10 as its last argument, and the task is recorded afterwards
                // so later runs can reuse the file.
                TimeResolvedExpression.ageResolvedGeneExpression(inputPath, outputFile.get(), 10);
                completeTaskResult.setOutputPath(outputFile.get());
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            } else {
                outputPath1 = outputFile.get().getCanonicalPath();
            }

            readTranscriptionTableTextFormat(outputPath1,
                    geneSymbolMap, ensembleHgncGeneSymbMap, tissueNames, geneGenes, expressionValues, expressionSE, useAbs);
        } else {
            // Inputs ending in .feather, in any case, use the Arrow reader with threadNum.
            // Everything else is read as delimited text.
            if (inputPath.toLowerCase().endsWith(".feather")) {
                readTranscriptionTableFeatherFormat(inputPath,
                        geneSymbolMap, ensembleHgncGeneSymbMap, tissueNames, geneGenes, expressionValues,
                        expressionSE, useAbs, threadNum);
            } else {
                readTranscriptionTableTextFormat(inputPath,
                        geneSymbolMap, ensembleHgncGeneSymbMap, tissueNames, geneGenes, expressionValues, expressionSE, useAbs);
            }
        }

        int geneSize = geneGenes.size();
        // No gene survived the readers, so nothing is scored and the output lists stay unchanged.
        if (geneSize == 0) {
            SetupApplication.GlobalLogger.warn("The condition inference aborts due to no valid GWAS genes available in the --gene-score-file {}.", inputPath);
            return;
        }

        // SE weighting is switched off when the table yielded no SE rows, even if the caller asked
        // for it.
        if (expressionSE.isEmpty() && toUseSE) {
            toUseSE = false;
        }

        final boolean toUseSELocal = toUseSE;
        final int tissueSizeOrg = tissueNames.size();

        // A NaN minCut disables the cut, so every non-NaN value counts as present.
        final boolean needMinCut = !Double.isNaN(minCut);
        OutlierDetector scl = new OutlierDetector();
        final int[] sigGenes = new int[tissueSizeOrg];
        Arrays.fill(sigGenes, 0);

        // The condition count is taken from the first gene's row, since the readers give every row
        // the same length.
        int tissueNum = expressionValues.get(0).length;

        // One task per gene. Tasks read their own row and write to the shared outputs only under
        // the lock below.
        ThreadQueue threadPool = new ThreadQueue(threadNum);
        for (int i = 0; i < geneSize; i++) {
            final int finalI = i;
            threadPool.addTask((status, context) -> {
                // naZeroNum counts NaN values, and nonZeroNum counts non-NaN values at or above
                // minCut. Genes with all values NaN or with no value above the cut are skipped and
                // add nothing to the outputs.
                int naZeroNum = 0;
                int nonZeroNum = 0;
                double maxVal = -Double.MAX_VALUE;
                double[] weights = new double[tissueSizeOrg];
                double[] tmpDb = new double[tissueSizeOrg];

                double[] pVL = new double[tissueSizeOrg];

                for (int k = 0; k < tissueNum; k++) {
                    if (Float.isNaN(expressionValues.get(finalI)[k])) {
                        naZeroNum++;
                    } else {
                        if (needMinCut) {
                            if (expressionValues.get(finalI)[k] >= minCut) {
                                nonZeroNum++;
                            }
                        } else {
                            nonZeroNum++;
                        }

                        if (maxVal < expressionValues.get(finalI)[k]) maxVal = expressionValues.get(finalI)[k];
                    }
                }

                if (naZeroNum == expressionValues.get(finalI).length) {
                    return;
                }

                if (nonZeroNum < 1) {
                    return;
                }

                // Weights start as NaN. With SE, a condition gets 1/SE, so SE 0.5 gives weight 2,
                // unless its SE is NaN or zero, which leaves NaN. Without SE every weight is 1.
                Arrays.fill(weights, Double.NaN);
                for (int k = 0; k < expressionValues.get(finalI).length; k++) {
                    if (toUseSELocal) {
                        if (Float.isNaN(expressionSE.get(finalI)[k]) || (expressionSE.get(finalI)[k] == 0))
                        {
                            continue;
                        }

                        weights[k] = 1.0F / expressionSE.get(finalI)[k];
                    } else {
                        weights[k] = 1.0;
                    }
                }

                // Method 0 copies the row into doubles, with NaN staying NaN, and takes the
                // weighted robust z score from OutlierDetector.
                if (altMethodID == 0) {
                    for (int t = 0; t < tmpDb.length; t++) {
                        tmpDb[t] = expressionValues.get(finalI)[t];
                    }

                    pVL = scl.robustZScore(tmpDb, weights, false);
                } else {
                    DoubleArrayList subArray = new DoubleArrayList();
                    for (int k = 0; k < expressionValues.get(finalI).length; k++) {
                        if (!Float.isNaN(expressionValues.get(finalI)[k])) {
                            subArray.add(expressionValues.get(finalI)[k]);
                        }
                    }

                    // The other methods fill only non-NaN conditions. Method 1 uses value times
                    // weight, so a NaN weight gives NaN, and method 2 uses the raw value. Any
                    // other id leaves the whole row NaN.
                    Arrays.fill(pVL, Double.NaN);
                    for (int k = 0; k < expressionValues.get(finalI).length; k++) {
                        if (!Float.isNaN(expressionValues.get(finalI)[k])) {
                            switch (altMethodID) {
                                case 1:
                                    pVL[k] = (expressionValues.get(finalI)[k] * weights[k]);
                                    break;

                                case 2:
                                    pVL[k] = (expressionValues.get(finalI)[k]);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // A null result from the robust z score drops the gene.
                if (pVL == null) {
                    return;
                }

                float[] fPVL = new float[pVL.length];
                for (int t = 0; t < fPVL.length; t++) {
                    fPVL[t] = (float) pVL[t];
                }

                // Results are appended to the shared lists under one lock. The gene's input row,
                // id and SE are then nulled to free memory, which is possible because each index
                // is touched only by its own task.
                synchronized (spcValues) {
                    spcGenes.add(geneGenes.get(finalI));
                    spcValues.add(fPVL);

                    // release the memory of the processed gene
                    expressionValues.set(finalI, null);
                    geneGenes.set(finalI, null);
                    if (toUseSELocal) {
                        expressionSE.set(finalI, null);
                    }
                }
            });
        }

        threadPool.close();

        // Inputs are cleared after all tasks; spcGenes and spcValues keep the results.
        expressionSE.clear();
        expressionValues.clear();
        geneGenes.clear();
    }

    /**
     * Fills gene-id-to-symbol and transcript-id-to-symbol maps and the set of all symbols from the
     * gzip, tab-separated ENSTGene resource. Column 0 is taken as the gene id, column 1 as the
     * transcript id and column 2 as the symbol. Rows with a missing or blank symbol are skipped,
     * and for repeated ids the last row wins.
     */
    public void readEnsemblIDGeneSymbols(Map<String, String> ensgGeneSymbMap, Map<String, String> enstGeneSymbMap, Set<String> allHGNCGenes) throws Exception {
        LiveFile geneIDFile = Channel.get("ENSTGene", "ENSTGene.gz");
        // When the channel does not give a local file, it is downloaded with 4 threads to
        // ./resources/ENSTGene.gz and read from there.
        if (geneIDFile.getFileType() != FileType.LOCAL) {
            File localFile = new File("./resources/ENSTGene.gz");

            Downloader downloader = new Downloader(geneIDFile, localFile);
            downloader.setThreads(4);
            downloader.download();

            geneIDFile = LiveFile.of(localFile);
        }

        ReaderStream br = new ReaderStream(geneIDFile.getPath(), ReaderStream.Option.GZIP);
        List<Bytes> strItems = new List<Bytes>();
        // This first readline consumes the header before the loop reads data rows.
        Bytes strLine = br.readline();
        int ensgID = 0;
        int enstID = 1;
        while ((strLine = br.readline()) != null) {
            strItems.clear();
            // Byte 9 is the tab character.
            strLine.splitTo((byte) 9, strItems);

            // Rows without a third column are skipped.
            if (strItems.get(2) == null) {
                continue;
            }

            Bytes strCell = strItems.get(2).trim();
            if (strCell.length() > 0) {
                ensgGeneSymbMap.put(strItems.get(ensgID).toString(), strCell.toString());
                enstGeneSymbMap.put(strItems.get(enstID).toString(), strCell.toString());
                allHGNCGenes.add(strCell.toString());
            }
        }

        br.close();
    }

    /**
     * Reverse mapping from symbol to gene id using the same resource and layout. A symbol on
     * several rows keeps the gene id of its last row.
     */
    public void readGeneSymbolEnsemblIDs(Map<String, String> geneSymbEnsgMap) throws Exception {
        LiveFile geneIDFile = Channel.get("ENSTGene", "ENSTGene.gz");
        if (geneIDFile.getFileType() != FileType.LOCAL) {
            File localFile = new File("./resources/ENSTGene.gz");

            Downloader downloader = new Downloader(geneIDFile, localFile);
            downloader.setThreads(4);
            downloader.download();

            geneIDFile = LiveFile.of(localFile);
        }

        ReaderStream br = new ReaderStream(geneIDFile.getPath(), ReaderStream.Option.GZIP);
        List<Bytes> strItems = new List<Bytes>();
        Bytes strLine = br.readline();
        int ensgID = 0;
        int enstID = 1;
        while ((strLine = br.readline()) != null) {
            strItems.clear();
            strLine.splitTo((byte) 9, strItems);

            if (strItems.get(2) == null) {
                continue;
            }

            Bytes strCell = strItems.get(2).trim();
            if (strCell.length() > 0) {
                // Later rows overwrite earlier ones for the same symbol.
                geneSymbEnsgMap.put(strCell.toString(), strItems.get(ensgID).toString());
            }
        }

        br.close();
    }

    /**
     * Pairs a row index into spcGenes with the part of the name after the colon, or with the whole
     * name when there is none.
     */
    static class IntStr {
        public int index;
        public String id;

        public IntStr(int index, String id) {
            this.index = index;
            this.id = id;
        }
    }

    /**
     * Deduplicates scored genes by symbol and transposes the scores. Names of the form SYMBOL:ID
     * are grouped by SYMBOL, optionally only for symbols in allHGNCGenes. A single row is kept if
     * its variance is finite and non-zero, and among several rows the one with the largest
     * variance wins. The result pairs the kept symbols with a float[condition][gene] matrix whose
     * gene order matches the set. spcGenes and spcValues are emptied, and null is returned when no
     * symbol qualifies.
     */
    public static Pair<IndexableSet<String>, float[][]> formatGeneListAndScores(Set<String> allHGNCGenes, List<String> spcGenes, List<float[]> spcValues) {
        // deduplicate the spcGene sets according to corresponding spcValues. Remain the one with the maximum variance
        Map<String, List<IntStr>> geneExp = new HashMap<String, List<IntStr>>();
        int delIndex = 0;
        String geneID = null;
        int geneNum = spcGenes.size();
        // A null allHGNCGenes turns the symbol filter off, so every non-null name is grouped.
        boolean checkHGNCName = allHGNCGenes != null;
        boolean noMultiTranscript = true;
        for (int g = 0; g < geneNum; g++) {
            String geneSymb = spcGenes.get(g);
            if (geneSymb == null) {
                continue;
            }

            String onlySymb;
            // Only a colon past position 0 splits the name. 'TP53:X1' gives symbol TP53 and id X1,
            // while ':X1' or 'TP53' is kept whole as both.
            delIndex = geneSymb.indexOf(':');
            if (delIndex > 0) {
                onlySymb = geneSymb.substring(0, delIndex);
                geneID = geneSymb.substring(delIndex + 1);
            } else {
                onlySymb = geneSymb;
                geneID = geneSymb;
            }

            // Each kept name adds its row index to its symbol's group, so several transcripts of
            // one symbol end up in one list.
            if (!checkHGNCName || allHGNCGenes.contains(onlySymb)) {
                List<IntStr> indexes = geneExp.computeIfAbsent(onlySymb, k -> new List<>());
                indexes.add(new IntStr(g, geneID));
                if (noMultiTranscript) {
                    if (indexes.size() > 1) {
                        noMultiTranscript = false;
                    }
                }
            }
        }

        if (geneExp.isEmpty()) {
            return null;
        }

        IndexableSet<String> spcGeneSet = new LinkedSet<String>();
        // Symbols are visited in HashMap key order, so the output order is not the input order.
        String[] spcGenesAll = geneExp.keySet().toArray(new String[0]);
        double maxGeniCoef = -1D;
        List<float[]> spcValueList = new List<>();
        for (String s : spcGenesAll) {
            String geneS = s;
            List<IntStr> indexes = geneExp.get(geneS);
            if (indexes == null) {
                continue;
            }

            int size = indexes.size();
            // With a single row, a NaN or zero variance drops the symbol.
            if (size == 1) {
                float[] vals = spcValues.fastGet(indexes.get(0).index);
                double variance = Summary.variance(vals);
                if (Double.isNaN(variance) || (variance == 0)) {
                    continue;
                } else {
                    spcValueList.add(vals);
                    spcGeneSet.add(geneS);
                }
            } else {
                int maxGeniIndex = -1;
                maxGeniCoef = -10;
                boolean allNA = true;
                // maxGeniCoef starts at -10, below any variance, and NaN variances fail the < test
                // so they are never picked. Example: variances NaN, 0.4 and 0.9 pick the third
                // row.
                for (int i = 0; i < size; i++) {
                    double geniCoef = Summary.variance(spcValues.fastGet(indexes.get(i).index));
                    if (maxGeniCoef < geniCoef) {
                        maxGeniCoef = geniCoef;
                        maxGeniIndex = indexes.get(i).index;
                    }

                    if (!Double.isNaN(geniCoef)) {
                        allNA = false;
                    }
                }

                // If every row is constant (maximum variance 0) or all are NaN, the symbol is
                // dropped.
                if ((maxGeniCoef == 0) || allNA) {
                    continue;
                }

                float[] vals = spcValues.fastGet(maxGeniIndex);

                spcValueList.add(vals);
                spcGeneSet.add(geneS);
            }
        }

        // clean the memory for storage
        spcGenes.clear();
        // The inputs are emptied here, so callers see spcGenes and spcValues empty after this
        // call.
        geneExp.clear();
        spcValues.clear();
        spcGenesAll = null;

        // Transpose: with 3 genes of 5 conditions each, spcValueArrays is float[5][3], and entry
        // [i][j] is condition i of gene j.
        int colNum = spcValueList.get(0).length;

        geneNum = spcValueList.size();
        float[][] spcValueArrays = new float[colNum][geneNum];

        for (int j = 0; j < geneNum; j++) {
            float[] vals = spcValueList.fastGet(j);
            for (int i = 0; i < colNum; i++) {
                spcValueArrays[i][j] = vals[i];
            }
        }

        return new Pair<>(spcGeneSet, spcValueArrays);
    }

    /**
     * For each condition column, tests whether the significant genes' values are shifted against
     * all genes' sorted values and records a TissueStatSum with the p value. For conditions with p
     * at or below ignoredTissuePCut, it adds log10(p) times each gene's normalised value into
     * geneScoreMap. Each gene in geneLists then gets its accumulated score, or NaN when it has
     * none. geneScoreMap may already hold scores, which are added to rather than reset.
     */
    public List<TissueStatSum> rankSumTestAndUpdateGeneScore(List<RegionStatSum> geneLists, Map<String, float[]> normalizedScoreAllSigGenes,
                                                             List<String> tissueNames, IndexableSet<String> spcGenes, float[][] spcValues, float[][] sortedSpcValues,
                                                             Set<String> sigGenes, Set<String> unsigGenes, int enrichmentMethodID, double ignoredTissuePCut, boolean needDetails, Map<String, float[]> geneScoreMap) {
        // store the scores of genes
        List<TissueStatSum> results = new List<>();
        float[] scores;
        int observedSig = 0;
        FloatList expListCondiSigGenes = new FloatList();  // collect the values for calculating P values
        FloatList expListCondiInsigGenes = new FloatList();

        double p;
        int validSelGeneNum = 0;
        int testNum = spcValues.length;
        String s;

        // Scores are updated for the union of significant and insignificant genes, not only the
        // significant ones.
        Set<String> allSigGenes = new THashSet<>(sigGenes);
        allSigGenes.addAll(unsigGenes);

        for (int colIndex = 0; colIndex < testNum; colIndex++) {
            expListCondiSigGenes.clear();
            expListCondiInsigGenes.clear();
            int subsetSigGeneNum = 0;

            int numSigGenes = 0;
            // Significant genes absent from spcGenes, or NaN in this condition, are left out of
            // the test.
            for (String geneS : sigGenes) {
                int index = spcGenes.indexOf(geneS);
                if (index < 0) {
                    continue;
                }

                float val = spcValues[colIndex][index];
                if (Double.isNaN(val)) {
                    continue;
                }

                numSigGenes++;
                expListCondiSigGenes.add(val);
            }

            // Sorted because the quantiles below are read by position.
            expListCondiSigGenes.sort();
            if (expListCondiSigGenes.size() > 0) {
                // enrichmentMethodID picks the test: 0 is a one-sided Mann-Whitney test, 1 a
                // robust regression comparing the groups, and 2 a robust Welch test with 0.1 as
                // its third argument, using the one-sided p. Any other id falls back to
                // Mann-Whitney.
                if (enrichmentMethodID == 0) {
                    p = MannWhitneyUTestOptimized.oneSidedTestLarge(expListCondiSigGenes.toArray(), sortedSpcValues[colIndex]);
                } else if (enrichmentMethodID == 1) {
                    RobustLinearRegression.RLMResult rlmResult = RobustLinearRegression.fitCompareGroups(expListCondiSigGenes.toArray(), sortedSpcValues[colIndex]);
                    p = rlmResult.pValue;
                } else if (enrichmentMethodID == 2) {
                    RobustTTest.WelchResult rtResult = RobustTTest.compareGroupsRobust(expListCondiSigGenes.toArray(), sortedSpcValues[colIndex], 0.1f);
                    p = rtResult.pValueOneSided;
                } else {
                    p = MannWhitneyUTestOptimized.oneSidedTestLarge(expListCondiSigGenes.toArray(), sortedSpcValues[colIndex]);
                }
            } else {
                // With no usable significant genes, p is 1, so the condition's row is recorded but
                // it never passes the cutoff.
                p = 1.0;
            }

            String detailValues = null;
            if (needDetails) {
                FloatList allExpressionValues = new FloatList(sortedSpcValues[colIndex]);
                FloatList expListCondiSigGeneList = new FloatList(expListCondiSigGenes.toArray());

                double[] expArrayAllGenesQuantiles = new double[3];
                // Quantiles are taken by index into ascending arrays. For 8 values the median is
                // element 4, the lower quartile element 2 and the upper element 6.
                expArrayAllGenesQuantiles[0] = allExpressionValues.fastGet(allExpressionValues.size() / 2);
                expArrayAllGenesQuantiles[1] = allExpressionValues.fastGet(allExpressionValues.size() / 4);
                expArrayAllGenesQuantiles[2] = allExpressionValues.fastGet(allExpressionValues.size() * 3 / 4);

                double[] expArrayCondiSigGenesQuantiles = new double[3];
                if (expListCondiSigGenes.size() > 0) {
                    expArrayCondiSigGenesQuantiles[0] = expListCondiSigGeneList.fastGet(expListCondiSigGenes.size() / 2);
                    expArrayCondiSigGenesQuantiles[1] = expListCondiSigGeneList.fastGet(expListCondiSigGenes.size() / 4);
                    expArrayCondiSigGenesQuantiles[2] = expListCondiSigGeneList.fastGet(expListCondiSigGenes.size() * 3 / 4);
                } else {
                    Arrays.fill(expArrayCondiSigGenesQuantiles, Double.NaN);
                }

                // Details read median(q1, q3) of the significant genes vs. median(q1, q3) of all
                // genes, each with three significant digits. NaN is shown when there were no
                // significant genes.
                detailValues = String.format("%.3g", expArrayCondiSigGenesQuantiles[0]) + "(" + String.format("%.3g", expArrayCondiSigGenesQuantiles[1]) + ", " + String.format("%.3g", expArrayCondiSigGenesQuantiles[2]) + ")";
                detailValues += " vs. " + String.format("%.3g", expArrayAllGenesQuantiles[0]) + "(" + String.format("%.3g", expArrayAllGenesQuantiles[1]) + ", " + String.format("%.3g", expArrayAllGenesQuantiles[2]) + ")";
            }

            // Every condition gets a result row, even when its p is skipped for scoring below.
            results.add(new TissueStatSum(tissueNames.get(colIndex), colIndex, validSelGeneNum, observedSig, p, detailValues));

            // update the gene scores only with the conditions whose p values are within the cutoff
            if ((p > ignoredTissuePCut) || Double.isNaN(p)) {
                continue;
            }

            double logp = 0;
            // For p ≤ 1, log10(p) is ≤ 0. A p of exactly 0 uses -50 in its place.
            if (p == 0) {
                logp = -50;
            } else {
                logp = Math.log10(p);
            }

            // Each gene's score grows by log10(p) times its normalised value here. Example: p =
            // 0.001 and a normalised value of 0.8 add -3 × 0.8 = -2.4, so lower scores mean
            // stronger evidence.
            for (String geneS : allSigGenes) {
                if (!normalizedScoreAllSigGenes.containsKey(geneS)) {
                    continue;
                }

                double normalizedRank = normalizedScoreAllSigGenes.get(geneS)[colIndex];
                // A new entry starts as a one-element array holding 0, and the array is then
                // changed in place, so the map never needs a second put.
                scores = geneScoreMap.computeIfAbsent(geneS, k -> new float[]{0F,});

                scores[0] += (float) (logp * normalizedRank);
            }
        }

        for (RegionStatSum geneList : geneLists) {
            RegionStatSum gene = geneList;
            s = gene.getName();
            scores = geneScoreMap.get(s);
            if (scores != null) {
                geneList.setScore(scores[0]);
            } else {
                // genes without any score
                geneList.setScore(Double.NaN);
            }
        }

        return results;
    }

    public List<TissueStatSum> stDRSTestAndUpdateGeneScore(List<RegionStatSum> geneLists, double ignoredTissuePCut, LiveFile spatialInfoFilePath, LiveFile positionFile) {

        GlobalPythonInterpreter interpreter = new GlobalPythonInterpreter();

        try {
            // All imports run in the interpreter first. A missing Python package fails here and
            // ends in the catch block.
            interpreter.exec("import anndata");
            interpreter.exec("import scdrs");
            interpreter.exec("import numpy as np");
            interpreter.exec("import scanpy as sc");
            interpreter.exec("import geopandas as gpd");
            interpreter.exec("import libpysal as lps");
            interpreter.exec("import scipy.stats as stats");
            interpreter.exec("from esda.moran import Moran");
            interpreter.exec("import pandas as pd");
            interpreter.exec("import scipy.sparse");
            // pass the paths as variables instead of embedding them into the code
            interpreter.setValue("spatialInfoFilePath", String.valueOf(spatialInfoFilePath));
            interpreter.setValue("position", String.valueOf(positionFile));
            interpreter.exec("adata = sc.read_h5ad(spatialInfoFilePath)");
            interpreter.exec("po = pd.read_csv(position, delimiter = ',')");
            interpreter.exec("po = po.set_index('spot')");
            interpreter.exec("adata.obs = pd.concat([adata.obs, po], axis=1)");
            // Spots missing any metadata value are dropped, including spots with no row in the
            // position file, since the column-wise concat leaves NaN for them.
            interpreter.exec("adata = adata[~adata.obs.isnull().any(axis=1)]");
            // Points are built with column y as the first coordinate and column x as the second.
            interpreter.exec("gdf = gpd.GeoDataFrame(adata.obs, geometry=gpd.points_from_xy(adata.obs['y'], adata.obs['x']))");
            interpreter.exec("w = lps.weights.KNN.from_dataframe(gdf, k=6)");

            interpreter.exec("genes = adata.var_names");
            interpreter.exec("moran_results = {}");
            interpreter.exec("for gene in genes:\n    expr = adata.obs_vector(gene)\n    mi = Moran(expr, w)\n    moran_results[gene] = mi.I\n");
            interpreter.exec("moran_df = pd.DataFrame(list(moran_results.items()), columns=['Gene', 'weight'])");
            interpreter.exec("moran_df = moran_df.sort_values(by = 'weight',ascending=False)");
            interpreter.exec("moran_df[\"weight\"] = moran_df[\"weight\"]*10");
            // scdrs preprocessing runs in place (copy=False) with 10 mean bins and 10 variance
            // bins before cells are scored.
            interpreter.exec("scdrs.preprocess(adata, cov=None, adj_prop=None, n_mean_bin=10, n_var_bin=10, n_chunk=None, copy=False)");
            interpreter.exec("genecondi_list = []");
            for (RegionStatSum genecondi : geneLists) {
                String name = genecondi.getName();
                double condiP = genecondi.getCondiP();
                interpreter.setValue("name", name);
                interpreter.setValue("condiP", condiP);
                interpreter.exec("genecondi_list.append(pd.DataFrame({'Gene':name,'weight': condiP},index=[0]))");
            }
            interpreter.exec("genecondi = pd.concat(genecondi_list, ignore_index=True)");
            // Two-sided p to z: p = 0.05 gives about 1.96, and smaller p gives larger weights.
            interpreter.exec("genecondi['weight'] = stats.norm.ppf(1 - genecondi['weight'] / 2)");
            interpreter.exec("merged_df = pd.merge(genecondi, moran_df, on='Gene', how='left', suffixes=('_genecondi', '_moran_df'))");
            // The final weight is z times the Moran weight. A gene with no Moran value keeps its
            // z, since the missing factor is filled with 1.
            interpreter.exec("merged_df['weight'] = merged_df['weight_genecondi'] * merged_df['weight_moran_df'].fillna(1)");
            interpreter.exec("merged_df = merged_df.sort_values(by = 'weight',ascending=False)");
            interpreter.exec("result_df = merged_df[['Gene', 'weight']]");
            // Only the 500 highest-weighted genes are passed to scoring.
            interpreter.exec("result_df = result_df.head(500)");
            interpreter.exec("dict_data = {\n    'SCZ': [result_df['Gene'].tolist(), result_df['weight'].tolist()]\n}\n");
            // The single dictionary entry under its fixed key is scored with 500 controls matched
            // on mean and variance, keeping normalised control scores.
            interpreter.exec("dict_df_score = dict()\nfor trait in dict_data:\n    gene_list, gene_weights = dict_data[trait]\n    dict_df_score[trait] = scdrs.score_cell(\n        data=adata,\n        gene_list=gene_list,\n        gene_weight=gene_weights,\n        ctrl_match_key=\"mean_var\",\n        n_ctrl=500,\n        weight_opt=\"vs\",\n        return_ctrl_raw_score=False,\n        return_ctrl_norm_score=True,\n        verbose=False,\n    )");
            interpreter.exec("adata.obs[\"mc_pval\"] = dict_df_score[trait][\"mc_pval\"]");
            interpreter.exec("result1 = adata.obs");
            interpreter.exec("result2 = adata.X");

            interpreter.getValue("result1", Object.class);
            interpreter.getValue("result2", Object.class);

            java.util.List<String> sportNames = new ArrayList<>();
            Map<String, Double> spotPValueMap = new HashMap<>();

            // After reset_index the dictionary is keyed by row position, so the spot names
            // collected below are those positions turned into strings.
            interpreter.exec("result1 = result1.reset_index()");
            interpreter.exec("result1_dict = result1.to_dict(orient='index')");
            Map<String, Map<String, Object>> result1Dict = interpreter.getValue("result1_dict", Map.class);

            java.util.List<String> spotNamesList = new ArrayList<>();
            java.util.List<Double> spotPValuesList = new ArrayList<>();

            for (Map.Entry<String, Map<String, Object>> entry : result1Dict.entrySet()) {
                String index = String.valueOf(entry.getKey());
                Map<String, Object> row = entry.getValue();
                spotNamesList.add(index);
                spotPValuesList.add((Double) row.get("mc_pval"));
            }

            for (int i = 0; i < spotNamesList.size(); i++) {
                String spotName = spotNamesList.get(i);
                Double spotPValue = spotPValuesList.get(i);
                sportNames.add(spotName);
                spotPValueMap.put(spotName, spotPValue);
            }

            // Sparse expression is made dense so each gene column can be listed per spot.
            interpreter.exec("if scipy.sparse.issparse(result2): result2 = result2.toarray()");
            interpreter.exec("result2 = pd.DataFrame(result2, index=adata.obs_names, columns=adata.var_names)");
            Map<String, float[]> geneSpotExpMap = new HashMap<String, float[]>();
            interpreter.exec("gene_names = result2.columns.tolist()");
            java.util.List<String> geneNames = interpreter.getValue("gene_names", java.util.List.class);

            // One interpreter round-trip per gene, turning the gene's expression across spots into
            // a float array in obs_names order.
            for (String geneName : geneNames) {
                interpreter.setValue("gene_name", geneName);
                interpreter.exec("expression_values = result2[gene_name].tolist()");
                java.util.List<Double> expressionValuesList = interpreter.getValue("expression_values", java.util.List.class);
                float[] expressionValues = new float[expressionValuesList.size()];

                for (int j = 0; j < expressionValuesList.size(); j++) {
                    expressionValues[j] = expressionValuesList.get(j).floatValue();
                }
                geneSpotExpMap.put(geneName, expressionValues);
            }
            // Spot names, per-gene expression and spot p values are handed over for score
            // accumulation.
            List<TissueStatSum> results = updateGeneScores(geneLists, ignoredTissuePCut, sportNames, geneSpotExpMap, spotPValueMap);
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The interpreter is closed on both the success and the error path.
            interpreter.close();
        }
    }

    /**
     * Spot counterpart of the condition loop in rankSumTestAndUpdateGeneScore. Each spot's p value
     * becomes a TissueStatSum, and spots with p at or below the cutoff add log10(p) times each
     * gene's expression at index colIndex to that gene's score. colIndex indexes both sportNames
     * and the per-gene expression arrays, so both must list spots in the same order. Genes without
     * any contribution get NaN.
     */
    private List<TissueStatSum> updateGeneScores(List<RegionStatSum> geneLists, double ignoredTissuePCut, java.util.List<String> sportNames, Map<String, float[]> geneSpotExpMap,
                                                 Map<String, Double> spotPValueMap) {
        // store the scores of genes
        List<TissueStatSum> results = new List<>();
        Map<String, float[]> geneScoreMap = new HashMap<>();
        float[] scores;
        int observedSig = 0;
        double p;
        int validSelGeneNum = 0;
        int spotNum = sportNames.size();
        int geneSize = geneLists.size();
        // Gene symbols are taken from geneLists in list order and matched to expression by exact
        // name.
        List<String> allGeneSymbols = new List<>();

        for (int i = 0; i < geneSize; i++) {
            RegionStatSum gene = geneLists.get(i);
            allGeneSymbols.add(gene.getName());
        }
        for (int colIndex = 0; colIndex < spotNum; colIndex++) {
            p = spotPValueMap.get(sportNames.get(colIndex));
            results.add(new TissueStatSum(sportNames.get(colIndex), colIndex, validSelGeneNum, observedSig, p, null));

            // update the gene scores only with the spots whose p values are within the cutoff
            if (p > ignoredTissuePCut || Double.isNaN(p)) {
                continue;
            }

            double logp = 0;
            // A p of exactly 0 uses -50 instead of negative infinity, the same substitute the
            // condition loop uses.
            if (p == 0) {
                logp = -50;
            } else {
                logp = Math.log10(p);
            }

            for (String geneS : allGeneSymbols) {
                float[] sportGeneExpression = geneSpotExpMap.get(geneS);
                if (sportGeneExpression == null) {
                    continue;
                }

                if (Float.isNaN(sportGeneExpression[colIndex])) {
                    continue;
                }

                // A new entry starts at 0 and is updated in place, like the condition-score map.
                scores = geneScoreMap.computeIfAbsent(geneS, k -> new float[]{0F,});
                scores[0] = (float) (scores[0] + logp * sportGeneExpression[colIndex]);
            }
        }

        for (int i = 0; i < geneSize; i++) {
            RegionStatSum gene = geneLists.get(i);
            String geneS = gene.getName();
            scores = geneScoreMap.get(geneS);
            if (scores != null) {
                geneLists.get(i).setScore(scores[0]);
            } else {
                // genes without any score
                geneLists.get(i).setScore(Double.NaN);
            }
        }

        return results;
    }

    /**
     * Returns a shuffled copy of the rows. Every row array is copied first, so the caller's arrays
     * are unchanged, and then the row order is permuted by a Fisher–Yates pass in which position i
     * swaps with a uniform position in 0..i inclusive. The in-row shuffle runs only when
     * randomizeCol is true, and it is set to false here.
     */
    public List<float[]> randomizeArray(List<float[]> spcValues, int seed, Uniform um) {
        List<float[]> spcValuesRand = new List<>();
        int rowNum = spcValues.size();
        // spcValues must be non-empty, since the column count is read from the first row.
        int colNum = spcValues.get(0).length;

        int colNum1 = colNum - 1;
        int rowNum1 = rowNum - 1;

        boolean randomizeCol = false;
        for (int i = 0; i < rowNum; i++) {
            float[] array = spcValues.get(i);
            float[] arrayTmp = new float[colNum];
            System.arraycopy(array, 0, arrayTmp, 0, arrayTmp.length);

            if (randomizeCol) {
                for (int j = 0; j < colNum; j++) {
                    int randomPosition = um.nextIntFromTo(0, colNum1);
                    // 交换元素
                    float temp = arrayTmp[j];
                    arrayTmp[j] = arrayTmp[randomPosition];
                    arrayTmp[randomPosition] = temp;
                }
            }

            spcValuesRand.add(arrayTmp);
        }

        // Example with 3 rows: i = 2 swaps with a draw from 0..2, then i = 1 with a draw from
        // 0..1. Each order is equally likely when um draws uniformly.
        for (int i = rowNum - 1; i > 0; i--) {
            int randomPosition = um.nextIntFromTo(0, i);
            // 交换元素

            float[] arrayTmp = spcValuesRand.get(randomPosition);
            spcValuesRand.set(randomPosition, spcValuesRand.get(i));
            spcValuesRand.set(i, arrayTmp);
        }

        return spcValuesRand;
    }

    /**
     * Shuffles the set's elements with the same Fisher–Yates pass and returns them in a new
     * LinkedSet. The input set is only read.
     */
    public IndexableSet<String> randomizeArray(IndexableSet<String> spcValues, Uniform um) {
        String[] spcValuesRand = spcValues.toArray(new String[0]);

        int rowNum = spcValuesRand.length;

        for (int i = rowNum - 1; i > 0; i--) {
            int randomPosition = um.nextIntFromTo(0, i);
            // 交换元素
            String arrayTmp = spcValuesRand[randomPosition];
            spcValuesRand[randomPosition] = spcValuesRand[i];
            spcValuesRand[i] = arrayTmp;
        }

        return new LinkedSet<>(spcValuesRand);
    }

    /**
     * Reads per-gene association results from a CCF table in two passes and groups the kept genes
     * by chromosome. The first pass collects every gene's CCT p value to derive a threshold:
     * divided by the gene count for bonf, through Summary's FDR routines for bhfdr or byfdr,
     * unchanged otherwise, and capped by the p of the maxSigGeneNum-th best gene. That threshold
     * is written to correctedPThreshold[0]. The second pass keeps genes at or below it when
     * filterByP is set.
     */
    public Map<String, List<RegionStatSum>> readAssignedVarPointersOfGenes(File geneVarAnnotFile, boolean filterByP, String multipleTestingMethod, double pValueFamiliariseThreshold, double[] correctedPThreshold, int maxSigGeneNum) throws IOException {
        CCFTable ccfTable = new CCFTable(geneVarAnnotFile);
        Map<String, List<RegionStatSum>> chromGeneRegions = new HashMap<>();

        String ecsPField = "Assoc@ECSP";
        String gatesPField = "Assoc@GATESP";
        String cctPField = "Assoc@CCTP";
        String cctFDRPField = "Assoc@CCT_FDR";
        String[] heritFields = {"Assoc@EHE", "Assoc@EHE.Var"};

        // EHE fields are read only when the table has them.
        boolean hasEhe = ccfTable.containsField(heritFields[0]);

        try {
            double pValue;

            DoubleList pValues = new DoubleList();
            CCFReader reader = new CCFReader(ccfTable);

            IRecord record;
            // Fixed to true, so thresholds are computed on the CCT p field, while the gene itself
            // keeps its ECS p.
            boolean useCCTP = true;
            while ((record = reader.read()) != null) {
                if (useCCTP) {
                    pValue = (double) record.get(cctPField);
                } else {
                    pValue = (double) record.get(ecsPField);
                }

                pValues.add(pValue);
            }

            // the maximal p value for the top N significant genes
            pValues.sort();
            // An empty table returns an empty map and leaves correctedPThreshold untouched.
            if (pValues.isEmpty()) {
                reader.close();
                return chromGeneRegions;
            }

            double maxTopGenePValue = 1D;
            // Top-N cap: with maxSigGeneNum = 100 and 20,000 genes, it is the 100th smallest p.
            // With fewer genes than that, it is the largest p, and a non-positive count leaves it
            // at 1.
            if (maxSigGeneNum > 0) {
                if (pValues.size() > maxSigGeneNum) {
                    maxTopGenePValue = pValues.fastGet(maxSigGeneNum - 1);
                } else {
                    maxTopGenePValue = pValues.fastGet(pValues.size() - 1);
                }
            }

            double pValueThreshold = pValueFamiliariseThreshold;
            // Example for bonf: a threshold of 0.05 over 20,000 genes gives 2.5e-6. The final
            // threshold is the smaller of this and the top-N cap.
            if (multipleTestingMethod.equals("bonf")) {
                pValueThreshold = pValueFamiliariseThreshold / pValues.size();

            } else if (multipleTestingMethod.equals("bhfdr")) {
                // increasing order
                pValues.sort();
                pValueThreshold = Summary.benjaminiHochbergFDRqValues(pValueFamiliariseThreshold, pValues);
            } else if (multipleTestingMethod.equals("byfdr")) {
                // increasing order
                pValues.sort();
                pValueThreshold = Summary.benjaminiYekutieliFDR(pValueFamiliariseThreshold, pValues.toArray(new double[0]));
            }

            // The caller receives the final threshold through this one-element array, and later
            // conditional steps compare against it.
            correctedPThreshold[0] = Math.min(pValueThreshold, maxTopGenePValue);

            pValueThreshold = correctedPThreshold[0];

            // Rewinds for the second pass over the same records.
            reader.seek(0);

            while ((record = reader.read()) != null) {
                if (useCCTP) {
                    pValue = (double) record.get(cctPField);
                } else {
                    pValue = (double) record.get(ecsPField);
                }

                // if needed, filter out the genes with p > the corrected threshold
                if (filterByP) {
                    if (pValue > pValueThreshold) {
                        continue;
                    }
                }

                // After filtering on CCT, the stored gene p value switches to the ECS field.
                if (useCCTP) {
                    pValue = (double) record.get(ecsPField);
                }
                String symbolID = (String) record.get("Region@SymbolID");
                String ensemblID = (String) record.get("Region@EnsemblID");
                String chomID = (String) record.get("Region@Chromosome");

                int startPos = (int) record.get("Region@Start");
                int endPos = (int) record.get("Region@End");
                int varNum = (int) record.get("Region@VarNum");

                RegionStatSum gr = new RegionStatSum(symbolID, ensemblID, pValue);
                gr.setTotalVarNum(varNum);
                gr.setCoordinate(chomID, startPos, endPos);
                // The score is log10 of the ECS p, so p = 1e-8 gives -8. The conditional sort
                // later puts smaller scores first.
                gr.setScore(Math.log10(pValue));

                gr.setGatesP((double) record.get(gatesPField));
                gr.setCctP((double) record.get(cctPField));
                gr.setCctFDR((double) record.get(cctFDRPField));

                if (hasEhe) {
                    gr.seteH2((double) record.get(heritFields[0]));
                    double var = (double) record.get(heritFields[1]);
                    gr.seteH2Var(var);
                }
                // Variant pointer ranges in the annotation file, later expanded by
                // collectGeneVariant to read each gene's variants.
                VarInt64RangeList pointers = (VarInt64RangeList) record.get("Region@VarIndex");
                gr.setVarRangeList(pointers);

                // Genes are grouped per chromosome in file order, which is the unit of work for
                // the parallel steps.
                List<RegionStatSum> regionStatSums = chromGeneRegions.computeIfAbsent(chomID, k -> new List<>());
                regionStatSums.add(gr);
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            String s = e.getMessage() + " when loading gene feature file.";
        }

        return chromGeneRegions;
    }

    /**
     * Simpler loader that keeps only genes named in retrievedGeneSet whose ECS p is at or below
     * threshlod, with no multiple-testing step. It fills the same region fields except the CCT
     * values.
     */
    public Map<String, List<RegionStatSum>> readAssignedVarPointersOfGenes(File geneVarAnnotFile, double threshlod, Set<String> retrievedGeneSet) throws IOException {
        CCFTable ccfTable = new CCFTable(geneVarAnnotFile);
        Map<String, List<RegionStatSum>> chromGeneRegions = new HashMap<>();

        String ecsPField = "Assoc@ECSP";
        String gatesPField = "Assoc@GATESP";
        String[] heritFields = {"Assoc@EHE", "Assoc@EHE.Var"};

        boolean hasEhe = ccfTable.containsField(heritFields[0]);

        try {
            double pValue;
            CCFReader reader = new CCFReader(ccfTable);

            IRecord record;
            while ((record = reader.read()) != null) {
                String symbolID = (String) record.get("Region@SymbolID");
                if (!retrievedGeneSet.contains(symbolID)) {
                    continue;
                }

                pValue = (double) record.get(ecsPField);
                if (pValue > threshlod) {
                    continue;
                }

                String chomID = (String) record.get("Region@Chromosome");
                String ensemblID = (String) record.get("Region@EnsemblID");
                int startPos = (int) record.get("Region@Start");
                int endPos = (int) record.get("Region@End");
                int varNum = (int) record.get("Region@VarNum");

                RegionStatSum gr = new RegionStatSum(symbolID, ensemblID, pValue);
                gr.setTotalVarNum(varNum);
                gr.setCoordinate(chomID, startPos, endPos);
                gr.setScore(Math.log10(pValue));
                gr.setGatesP((double) record.get(gatesPField));

                if (hasEhe) {
                    gr.seteH2((double) record.get(heritFields[0]));
                    double var = (double) record.get(heritFields[1]);
                    gr.seteH2Var(var);
                }
                VarInt64RangeList pointers = (VarInt64RangeList) record.get("Region@VarIndex");
                gr.setVarRangeList(pointers);

                List<RegionStatSum> regionStatSums = chromGeneRegions.computeIfAbsent(chomID, k -> new List<>());
                regionStatSums.add(gr);
            }

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            String s = e.getMessage() + " when loading gene feature file.";
        }

        return chromGeneRegions;
    }

    /**
     * Runs the conditional test per chromosome using the gene covariance matrices, then splits all
     * genes into conditionally significant and insignificant sets by condiP against
     * correctedPThreshold. With one thread it walks chromOrder, so chromosomes missing from
     * chromOrder are not tested. With more threads it runs one task per chromosome in the map.
     * Errors are printed, not thrown.
     */
    public void parallelConditionalGeneBasedAssoc(Map<String, List<RegionStatSum>> chromGeneRegions, Map<String, double[][]> chromBlockedGeneCov, int threadNum, String[] chromOrder, double correctedPThreshold, String tempChiSquareFieldName, String sampleSizeFeildName, Set<String> condiSigGenes, Set<String> condiInsigGenes, boolean calcEHE, double prevalence) {
        if (threadNum == 1) {
            try {
                for (String chrom : chromOrder) {
                    List<RegionStatSum> geneRegions = chromGeneRegions.get(chrom);
                    long startTime = System.nanoTime();
                    if (geneRegions == null) {
                        continue;
                    }

                    SatterthwaiteWCSTest.conditionalGeneBasedAssoc(chromBlockedGeneCov.get(chrom), geneRegions, tempChiSquareFieldName, sampleSizeFeildName, calcEHE, prevalence);

                    double time = (System.nanoTime() - startTime) / 1e9;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            // There are never more threads than chromosomes, since each task handles one whole
            // chromosome.
            if (threadNum > chromGeneRegions.size()) {
                threadNum = chromGeneRegions.size();
            }

            ThreadQueue threadPool = new ThreadQueue(threadNum);
            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
                threadPool.addTask((status, context) -> {
                    try {
                        List<RegionStatSum> geneRegions = entry.getValue();
                        long startTime = System.nanoTime();
                        if (geneRegions == null) {
                            return;
                        }

                        SatterthwaiteWCSTest.conditionalGeneBasedAssoc(chromBlockedGeneCov.get(entry.getKey()), geneRegions, tempChiSquareFieldName, sampleSizeFeildName, calcEHE, prevalence);

                        double time = (System.nanoTime() - startTime) / 1e9;
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                });
            }

            threadPool.close();
        }

        // split the genes by the corrected p-value threshold
        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            // Every gene of every chromosome in the map is classified into exactly one set. A NaN
            // condiP fails the <= test and counts as insignificant.
            List<RegionStatSum> geneRegions = entry.getValue();

            for (RegionStatSum geneRegion : geneRegions) {
                // The comparison includes equality, so a gene exactly at the threshold is
                // significant.
                if (geneRegion.getCondiP() <= correctedPThreshold) {
                    condiSigGenes.add(geneRegion.getName());
                } else {
                    condiInsigGenes.add(geneRegion.getName());
                }
            }
        }
    }

    /**
     * Same flow using the LD block summaries and accumulated block statistics per chromosome. With
     * useWCS false, the private ECS-based conditionalGeneBasedAssoc does the work, and
     * chromBlockedGeneCov and prevalence are not read on that path. Chromosomes without block
     * matrices are skipped.
     */
    public void parallelConditionalGeneBasedAssoc(Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix, Map<String, List<LDBlockAccuECS>> chromBlockedStat, Map<String, List<RegionStatSum>> chromGeneRegions, Map<String, double[][]> chromBlockedGeneCov, int threadNum, String[] chromOrder, double correctedPThreshold, Set<String> condiSigGenes, Set<String> condiInsigGenes, boolean calcEHE, double prevalence) {
        // Fixed to false, which selects the block-statistics path in both the single-thread and
        // multi-thread branches.
        boolean useWCS = false;
        if (threadNum == 1) {
            try {
                for (String chrom : chromOrder) {
                    List<RegionStatSum> geneRegions = chromGeneRegions.get(chrom);
                    List<LDBlockMatrixStatSum> blockedLDMatrix = chromBlockedLDMatrix.get(chrom);
                    List<LDBlockAccuECS> ldBlockedAccECSList = chromBlockedStat.get(chrom);
                    long startTime = System.nanoTime();
                    if (blockedLDMatrix == null) {
                        continue;
                    }

                    if (!useWCS) {
                        conditionalGeneBasedAssoc(blockedLDMatrix, ldBlockedAccECSList, geneRegions, calcEHE);
                    } else {
                        SatterthwaiteWCSTest1.conditionalGeneBasedAssoc(blockedLDMatrix, chromBlockedGeneCov.get(chrom), geneRegions, calcEHE, prevalence);
                    }

                    double time = (System.nanoTime() - startTime) / 1e9;
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            if (threadNum > chromGeneRegions.size()) {
                threadNum = chromGeneRegions.size();
            }
            ThreadQueue threadPool = new ThreadQueue(threadNum);
            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
                threadPool.addTask((status, context) -> {
                    try {
                        List<RegionStatSum> geneRegions = entry.getValue();
                        List<LDBlockMatrixStatSum> blockedLDMatrix = chromBlockedLDMatrix.get(entry.getKey());
                        List<LDBlockAccuECS> ldBlockedAccECSList = chromBlockedStat.get(entry.getKey());
                        long startTime = System.nanoTime();
                        if (blockedLDMatrix == null) {
                            return;
                        }

                        if (!useWCS) {
                            conditionalGeneBasedAssoc(blockedLDMatrix, ldBlockedAccECSList, geneRegions, calcEHE);
                        }

                        double time = (System.nanoTime() - startTime) / 1e9;
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                });
            }

            threadPool.close();
        }

        // split the genes by the corrected p-value threshold
        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            List<RegionStatSum> geneRegions = entry.getValue();
            for (RegionStatSum geneRegion : geneRegions) {
                if (geneRegion.getCondiP() <= correctedPThreshold) {
                    condiSigGenes.add(geneRegion.getName());
                } else {
                    condiInsigGenes.add(geneRegion.getName());
                }
            }
        }
    }

    /**
     * Computes a conditional ECS p value, and optionally heritability, for every gene of a
     * chromosome in order of significance. Genes with finite scores come first in ascending order,
     * with ECS p breaking ties, and NaN scores go last ordered by ECS p. For each gene, every LD
     * block holding its variants returns conditional chi-square, df and optionally EHE and
     * variance, and the sums give the p value. The block objects are reset once before the loop
     * and then reused for all genes in this order.
     */
    private void conditionalGeneBasedAssoc(List<LDBlockMatrixStatSum> ldBlockMatrixStatSumArray, List<LDBlockAccuECS> blockedLDStat,
                                           List<RegionStatSum> geneRegions, boolean calcEHE) throws Exception {
        if (blockedLDStat == null) {
            return;
        }
        // Each block's accessed indexes are cleared once here, before any gene is processed.
        int blockNum = blockedLDStat.size();
        for (int i = 0; i < blockNum; i++) {
            blockedLDStat.get(i).cleanAccessedIndexes();
        }

        // Output buffer filled by each calcConditionalECS call: chi-square and df, plus EHE and
        // its variance when calcEHE is set.
        float[] eChiDfDiff = new float[2];
        if (calcEHE) {
            eChiDfDiff = new float[4];
        }

        double condieECS = 0;
        double condieDF = 0;// degree of freedom
        double condiH2 = 0;
        double condiH2Var = 0;

        // Since scores are log10 p, ascending order puts the most significant genes first: -8
        // sorts before -3.
        geneRegions.sort((o1, o2) -> {
            if (Double.isNaN(o1.getScore()) || Double.isNaN(o2.getScore())) {
                if (!Double.isNaN(o1.getScore())) {
                    return -1;
                } else if (!Double.isNaN(o2.getScore())) {
                    return 1;
                } else {
                    return Double.compare(o1.getEcsP(), o2.getEcsP());
                }
            } else {
                if (o1.getScore() == o2.getScore()) {
                    return Double.compare(o1.getEcsP(), o2.getEcsP());
                } else {
                    return Double.compare(o1.getScore(), o2.getScore());
                }
            }
        });

        int geneNum = geneRegions.size();
        for (int geneIndex = 0; geneIndex < geneNum; geneIndex++) {
            RegionStatSum gene = geneRegions.get(geneIndex);
            Map<Integer, TIntSet> varBlockIndexMap = gene.getVarBlockIndexMap();

            condieECS = 0;
            condieDF = 0;// degree of freedom
            condiH2 = 0;
            condiH2Var = 0;
            // Block numbers and in-block positions come from addVarBlockIndex during variant
            // collection, so a gene spanning two blocks contributes from both.
            for (Map.Entry<Integer, TIntSet> indexEntry : varBlockIndexMap.entrySet()) {
                LDBlockMatrixStatSum ldBlockMatrixStatSum = ldBlockMatrixStatSumArray.get(indexEntry.getKey());
                LDBlockAccuECS blockedLDStat1 = blockedLDStat.get(indexEntry.getKey());

                blockedLDStat1.calcConditionalECS(indexEntry.getValue(), eChiDfDiff, calcEHE, ldBlockMatrixStatSum);

                condieECS += eChiDfDiff[0];
                condieDF += eChiDfDiff[1];
                if (calcEHE) {
                    condiH2 += eChiDfDiff[2];
                    condiH2Var += eChiDfDiff[3];
                }
            }

            double p = Gamma.incompleteGammaComplement(condieDF / 2, condieECS / 2); // Satterthwaite approximation
            gene.seteChiSquare(condieECS);
            gene.seteDegreeFreedom(condieDF);

            // Conditional heritability is bounded. Above the gene's own EHE it is replaced by that
            // value and its variance, and below zero it becomes zero. Example: a gene EHE of 0.02
            // and a conditional value of 0.03 give 0.02.
            if (condiH2 <= gene.geteH2()) {
                if (condiH2 < 0) {
                    gene.setCondiEH2(0);
                    gene.setCondiiEH2Var(0);
                } else {
                    gene.setCondiEH2(condiH2);
                    gene.setCondiiEH2Var(condiH2Var);
                }
            } else {
                gene.setCondiEH2(gene.geteH2());    // set the gene level heritability.
                gene.setCondiiEH2Var(gene.geteH2Var());
            }

            // The conditional p is never smaller than the gene's marginal ECS p, so 1e-6 against a
            // marginal 1e-4 becomes 1e-4.
            if (p < gene.getEcsP()) {
                p = gene.getEcsP();
            }

            gene.setCondiP(p);
        }
    }

    /**
     * Variant-list version: builds fresh block summaries and block statistics from the variants' p
     * values, using field pFieldLabel and position i as ldMatrixID. It then runs the same
     * conditional loop, without EHE sums or the floor at the marginal p.
     */
    private void conditionalGeneBasedAssoc(List<List<Variant>> blockedVariants, List<FMatrixRMaj> blockedLDMatrix,
                                           List<RegionStatSum> geneRegions, String pFieldLabel, boolean calcEHE) throws Exception {
        int blockNum = blockedVariants.size();

        List<LDBlockMatrixStatSum> ldBlockMatrixStatSumArray = new List<>();
        List<LDBlockAccuECS> blockedLDStatArray = new List<>();

        for (int t = 0; t < blockNum; t++) {
            List<Variant> variantsTmp = blockedVariants.get(t);
            int snpNum = variantsTmp.size();
            List<VarStatSum> pValueWeightList = new List<>();

            for (int i = 0; i < snpNum; i++) {
                Variant variant = variantsTmp.get(i);
                // store the p value of each variant for a list
                VarStatSum vss = new VarStatSum((Double) variant.getProperty(pFieldLabel), i);
                pValueWeightList.add(vss);
            }

            // store the blocked LD matrix of each ld block
            LDBlockMatrixStatSum ldBlockMatrixStatSum = new LDBlockMatrixStatSum(pValueWeightList, blockedLDMatrix.get(t));
            ldBlockMatrixStatSumArray.add(ldBlockMatrixStatSum);
            // A new LDBlockAccuECS per block, so the statistics start empty for this call.
            blockedLDStatArray.add(new LDBlockAccuECS());
        }

        float[] eChiDfDiff = new float[2];
        double condieECS = 0;
        double condieDF = 0;// degree of freedom

        // Unlike the other conditional loop, two NaN scores compare as equal here rather than by
        // ECS p.
        geneRegions.sort((o1, o2) -> {
            if (Double.isNaN(o1.getScore()) || Double.isNaN(o2.getScore())) {
                if (!Double.isNaN(o1.getScore())) {
                    return -1;
                } else if (!Double.isNaN(o2.getScore())) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (o1.getScore() == o2.getScore()) {
                    return Double.compare(o1.getEcsP(), o2.getEcsP());
                } else {
                    return Double.compare(o1.getScore(), o2.getScore());
                }
            }
        });

        int geneNum = geneRegions.size();
        for (int geneIndex = 0; geneIndex < geneNum; geneIndex++) {
            RegionStatSum gene = geneRegions.get(geneIndex);
            Map<Integer, TIntSet> varBlockIndexMap = gene.getVarBlockIndexMap();

            condieECS = 0;
            condieDF = 0;// degree of freedom
            for (Map.Entry<Integer, TIntSet> indexEntry : varBlockIndexMap.entrySet()) {
                LDBlockMatrixStatSum ldBlockMatrixStatSum = ldBlockMatrixStatSumArray.get(indexEntry.getKey());
                LDBlockAccuECS blockedLDStat1 = blockedLDStatArray.get(indexEntry.getKey());

                blockedLDStat1.calcConditionalECS(indexEntry.getValue(), eChiDfDiff, calcEHE, ldBlockMatrixStatSum);
                condieECS += eChiDfDiff[0];
                condieDF += eChiDfDiff[1];
            }

            double p = Gamma.incompleteGammaComplement(condieDF / 2, condieECS / 2); // Satterthwaite approximation
            gene.seteChiSquare(condieECS);
            gene.seteDegreeFreedom(condieDF);

            // The Satterthwaite p is stored as is, with no floor at the gene's marginal ECS p.
            gene.setCondiP(p);
        }
    }
}
