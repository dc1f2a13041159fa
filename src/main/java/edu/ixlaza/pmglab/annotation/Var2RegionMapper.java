/*
 * Reads gene sub-region records (symbol ID, sub-region type, coordinates and variant pointers)
 * from a gene annotation CCF two folders above the annotation base, and turns them into
 * GenomeRegion objects. A thread pool then reads each region's variants from the annotation base,
 * with one reader per worker thread. For each region it keeps, in an identity-keyed RegionData,
 * one event per counted variant (case and control subject IDs, weight, reference frequency) and
 * sets the mean predictor values on the region. Later calls can standardize the predictors and
 * turn the weights into quantiles. populate pushes each region's events into the region once, and
 * the region sets are then built from single regions, from interaction lines or from gene-set
 * lines, each finished with log1p-derived features. Because populate runs only once per region,
 * any weight transform must happen before the region sets are built. A separate path samples
 * per-subject alternative allele counts for chosen genes.
 */
package edu.ixlaza.pmglab.annotation;

import edu.ixlaza.pmglab.analysis.CalcRegionSet;
import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.kgga.command.setting.GeneSetAssocSetting;
import edu.ixlaza.pmglab.kgga.command.setting.InteractionSetting;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.stat.DynamicScanWindows;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.set.TIntSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Maps the variants of the annotation base onto gene regions (as assigned by AssignVar2GeneTask in
 * AssignVar2GeneTask/genes.annot.hg38.ccf beside the folder of the annotation base) and collects,
 * per region, the mutations of cases and controls with their weighting scores, the allele counts
 * expected from reference populations and the mean predictor values. The regions then become the
 * region sets of the mutation-count regression and of the gene-set association.
 */
public class Var2RegionMapper {
    /**
     * The unit of weighted counts (see TNBRegression): standardized scores lie in (0, 1].
     */
    static final double SCORE_BIN = 0.5;
    /**
     * Resolved against the grandparent folder of the annotation base by geneAnnotationFileOf, so a
     * base at /a/b/c.gtb leads to /a/AssignVar2GeneTask/genes.annot.hg38.ccf.
     */
    static final String GENE_ANNOTATION = "AssignVar2GeneTask/genes.annot.hg38.ccf";

    /**
     * Region labels are decimal indexes into this set: symbolOf maps an index to a symbol, and
     * sampleGenotypesGenes maps a symbol back with indexOf.
     */
    IndexableSet<String> geneSymbolMap;
    /**
     * When null or empty, collect counts every variant of a region; otherwise it counts only
     * variants whose feature on the region's gene is in this set.
     */
    TIntSet responseGeneFeature;

    /**
     * The regions made by the assign methods and used as input by every later step;
     * cleanAllGeneRegions and removeDuplicateRegionSet replace the list instead of clearing it.
     */
    List<GenomeRegion> baseRegions = new List<>();
    /**
     * Filled only by finish; getCalcRegionSetList builds it lazily from baseRegions when it is
     * still empty.
     */
    final List<CalcRegionSet> calcRegionSetList = new List<>();
    /**
     * Filled by separateRegions; the group names keep the order in which they first appear among
     * baseRegions.
     */
    final Map<String, List<GenomeRegion>> separateRegionMap = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so two GenomeRegion objects with equal coordinates keep separate
     * data; the synchronized wrapper serializes the computeIfAbsent calls that the pool threads of
     * forEachRegion make at the same time.
     */
    final Map<GenomeRegion, RegionData> regionData = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * names of the predictors; the caller may append RefCount, RegionLength_RefCount and ControlCount
     */
    List<String> featureLabels = new List<>();
    /**
     * How many leading entries of featureLabels are predictors read from the variants; labels
     * after them are the derived ones that finish computes.
     */
    int predictorNum = 0;
    /**
     * True as soon as a weight field name is given, even if the base lacks that field; finish then
     * counts in bins of SCORE_BIN instead of 0.
     */
    boolean weighted = false;
    /**
     * the numbers of cases and controls, which turn allele counts into the frequencies that freqRatio compares
     */
    int caseSubjectNum = 1, controlSubjectNum = 1;

    /**
     * The mutations of one variant in a region.
     */
    static final class Event {
        /**
         * Subject IDs carrying the mutation; an empty array when the field is absent or holds no
         * StringArray.
         */
        final String[] cases;
        final String[] controls;
        /**
         * NaN when no weight field is read; populate passes it through the transform before adding
         * it to the region.
         */
        final float score;
        /**
         * The expected alternative allele count, or else the mean of the available reference
         * frequencies; NaN when neither is available, in which case populate adds no reference
         * score.
         */
        final float refFreq;

        Event(String[] cases, String[] controls, float score, float refFreq) {
            this.cases = cases;
            this.controls = controls;
            this.score = score;
            this.refFreq = refFreq;
        }
    }

    /**
     * What was collected for a region before its scores are put into it.
     */
    static final class RegionData {
        /**
         * One entry per counted variant, in the order in which the region's pointers were read.
         */
        final List<Event> events = new List<>();
        /**
         * Set by collect from the caller's flag; populate uses it to choose between the max-score
         * and sum-score additions.
         */
        boolean countOnce = true;
        /**
         * Length in bases: for genes it is the sum over their sub-regions, and for windows it is
         * end - start + 1. It feeds the RegionLength_RefCount feature.
         */
        int length = 0;
        /**
         * Makes populate run at most once per region, so the first transform applied to the
         * weights is the one that stays.
         */
        boolean populated = false;
    }

    public void setGeneSymbolMap(IndexableSet<String> geneSymbolMap) {
        this.geneSymbolMap = geneSymbolMap;
    }

    /**
     * @param responseGeneFeature the gene features (VarGeneFeatureType) of the mutations that are counted
     */
    public void setResponseGeneFeature(TIntSet responseGeneFeature) {
        this.responseGeneFeature = responseGeneFeature;
    }

    public void setSubjectNums(int caseSubjectNum, int controlSubjectNum) {
        // Clamping to at least 1 keeps the frequency ratio in collect free of division by zero; a
        // count of 0 or -3 becomes 1.
        this.caseSubjectNum = Math.max(1, caseSubjectNum);
        this.controlSubjectNum = Math.max(1, controlSubjectNum);
    }

    /**
     * Forgets the regions and the region sets.
     */
    public void cleanAllGeneRegions() {
        // A new list is made rather than clearing the old one, so a list handed in through
        // setBaseRegions is not emptied; regionData and separateRegionMap keep their entries.
        baseRegions = new List<>();
        calcRegionSetList.clear();
    }

    public void setBaseRegions(List<GenomeRegion> regions) {
        // The list is held by reference, so later assign calls append their regions to the
        // caller's list.
        this.baseRegions = regions;
    }

    public List<CalcRegionSet> getCalcRegionSetList() {
        // Builds single-region sets only when no sets exist yet; after an interaction or gene-set
        // build, those sets are returned instead.
        if (calcRegionSetList.isEmpty() && !baseRegions.isEmpty()) {
            generateCalcGeneRegionSet();
        }
        return calcRegionSetList;
    }

    public Map<String, List<GenomeRegion>> getSeparateRegionMap() {
        return separateRegionMap;
    }

    /**
     * Reads the gene regions written by AssignVar2GeneTask.
     *
     * @return the regions by "symbolID#subRegionType" (or "symbolID" without sub-region types)
     */
    public Map<String, GenomeRegion> readAssignedVarPointersOfGenes(File geneAnnotationFile) throws IOException {
        // Keeps the file order; a later record with the same key replaces the earlier one.
        Map<String, GenomeRegion> regions = new LinkedHashMap<>();
        try (CCFReader reader = new CCFReader(new ReaderOption(geneAnnotationFile, true))) {
            IRecord record;
            while ((record = reader.read()) != null) {
                int symbolID = record.get("Basic@SymbolID");
                int type = record.get("Basic@GeneSubRegionTypeID");
                // A record whose type equals this sentinel gets type 0 and is keyed by its symbol
                // ID alone.
                boolean hasType = type != -99999999;
                GenomeRegion region = new GenomeRegion(String.valueOf(symbolID), hasType ? type : 0);
                Chromosome chromosome = record.get("Basic@Chromosome");
                region.setCoordinate(chromosome, record.get("Basic@Start"), record.get("Basic@End"));

                VarInt64RangeList pointers = record.get("Basic@OutcomeVarPointers");
                NamedVarInt64RangeList outcome = new NamedVarInt64RangeList(String.valueOf(symbolID));
                // Tracks the pointer span. If no pointers are read, max stays -1 and both start
                // and end pointer become -1. Pointers {40, 12, 25} give start 12 and end 40.
                long min = Long.MAX_VALUE, max = -1;
                if (pointers != null) {
                    for (TLongIterator it = pointers.iterator(); it.hasNext(); ) {
                        long pointer = it.next();
                        outcome.add(pointer);
                        min = Math.min(min, pointer);
                        max = Math.max(max, pointer);
                    }
                }
                region.setOutcomeVarPointers(outcome);
                region.setStartPointer(max < 0 ? -1 : min);
                region.setEndPointer(max);
                // Symbol 17 with type 3 is stored as "17#3", and symbol 17 without a type as "17".
                regions.put(hasType ? symbolID + "#" + type : String.valueOf(symbolID), region);
            }
        }
        return regions;
    }

    /**
     * Assigns the variants to genes (all sub-regions of a gene together) and collects their
     * mutations, expected counts and predictors.
     *
     * @param adjustedACMeta        field of the expected alternative allele count of cases (null: the reference frequencies)
     * @param caseACMeta            field of the alternative allele count of cases
     * @param inputFile             the annotation base
     * @param countWeightingScore   field of the weights of mutations (null: unweighted)
     * @param varFeatureNames       predictor fields; the list is read again when the region sets are made
     * @param countOnce             whether a subject counts once per region (with its largest weight)
     * @param freqRatio             mutations are left out when the case to control allele frequency ratio is within (1/freqRatio, freqRatio)
     * @param freqFields            allele frequency fields of reference populations
     */
    public void assignVars2GenesWithPredictors(String adjustedACMeta, String caseACMeta, File inputFile,
                                               String mutationSubjectField, String mutationCountField,
                                               String mutationSubjectControlField, String mutationCountControlField,
                                               String countWeightingScore, List<String> varFeatureNames,
                                               IndexableSet<String> geneSymbMap, Map<Integer, Map<Integer, int[]>> geneSubRegionLength,
                                               boolean countOnce, int threadNum, double freqRatio, String[] freqFields) throws Exception {
        this.geneSymbolMap = geneSymbMap;
        // Stores varFeatureNames by reference as featureLabels and fixes predictorNum at its
        // current size, so labels appended later become derived features in finish.
        prepare(varFeatureNames, countWeightingScore);

        // genes: all sub-regions of a gene together
        Map<String, GenomeRegion> genes = new LinkedHashMap<>();
        // Merges the sub-regions into one region per label. The coordinates come only from the
        // first sub-region met, and the pointers are the union over all sub-regions.
        for (GenomeRegion region : readAssignedVarPointersOfGenes(geneAnnotationFileOf(inputFile)).values()) {
            GenomeRegion gene = genes.get(region.getLabel());
            if (gene == null) {
                gene = new GenomeRegion(region.getLabel(), 0);
                gene.setCoordinate(region.getChromID(), region.getStart(), region.getEnd());
                gene.setOutcomeVarPointers(new NamedVarInt64RangeList(region.getLabel()));
                genes.put(region.getLabel(), gene);
            }
            for (TLongIterator it = region.getOutcomeVarPointers().iterator(); it.hasNext(); ) {
                gene.getOutcomeVarPointers().add(it.next());
            }
            // The merged gene object is the identity key. Its length sums the lengths of its
            // sub-regions: types 0 and 1 of lengths 300 and 120 give 420.
            RegionData data = regionData.computeIfAbsent(gene, k -> new RegionData());
            data.length += lengthOf(geneSubRegionLength, region);
        }

        // Opens a GTBManager on the base and turns the names of fields the base lacks into null,
        // so collect never reads them.
        Fields fields = new Fields(inputFile, adjustedACMeta, mutationSubjectField, mutationCountField,
                mutationSubjectControlField, mutationCountControlField, countWeightingScore, varFeatureNames, freqFields);
        List<GenomeRegion> regions = new List<>(genes.values());
        // Each gene runs on a pool thread with that thread's reader; freqRatio filters the
        // mutations here, unlike in the sub-region path.
        forEachRegion(regions, threadNum, fields, (region, reader) -> {
            List<Variant> variants = readVariants(reader, region);
            collect(region, variants, fields, countOnce, freqRatio);
        });
        // Appends rather than replaces, so repeated calls add to the regions already held.
        baseRegions.addAll(regions);
    }

    /**
     * Assigns the variants to the sub-regions of genes, scanning long sub-regions for windows with
     * more mutations in cases than expected (DynamicScanWindows), and collects the mutations of the
     * resulting regions.
     *
     * @param pValueInRegion the p value cutoff of the windows (as configured in DynamicScanWindows)
     */
    public void assignVars2GenesWithThreadPool(String adjustedACMeta, String caseACMeta, File inputFile,
                                               String mutationSubjectField, String mutationCountField, String countWeightingScore,
                                               String mutationSubjectControlField, String mutationCountControlField,
                                               List<String> varFeatureNames, IndexableSet<String> geneSymbMap,
                                               Map<Integer, Map<Integer, int[]>> geneSubRegionLength, boolean countOnce,
                                               int threadNum, boolean scanBySize, float pValueInRegion) throws Exception {
        this.geneSymbolMap = geneSymbMap;
        prepare(varFeatureNames, countWeightingScore);

        // The scanner is a shared instance, so the meta fields and cutoff set here stay in place
        // for any later user of it.
        DynamicScanWindows scanner = DynamicScanWindows.getInstance();
        scanner.setMeta(caseACMeta, adjustedACMeta);
        scanner.setFDRCutoff(pValueInRegion);

        Fields fields = new Fields(inputFile, adjustedACMeta, mutationSubjectField, mutationCountField,
                mutationSubjectControlField, mutationCountControlField, countWeightingScore, varFeatureNames, null);
        List<GenomeRegion> subRegions = new List<>(readAssignedVarPointersOfGenes(geneAnnotationFileOf(inputFile)).values());
        List<GenomeRegion> results = new List<>();

        forEachRegion(subRegions, threadNum, fields, (region, reader) -> {
            List<Variant> variants = readVariants(reader, region);
            // A sub-region without readable variants gets no RegionData and is left out of
            // baseRegions.
            if (variants.isEmpty()) return;
            // The scan works on variants in position order, while the pointer order may differ.
            variants.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));

            List<GenomeRegion> windows = null;
            // Scanning needs the expected-count field, an enabled scanner and a sub-region that
            // judge accepts given the lengths; otherwise the sub-region is kept whole.
            if (adjustedACMeta != null && scanner.isUseScan() && scanner.judge(geneSubRegionLength, region)) {
                DynamicScanWindows.DynamicScanThread scan = new DynamicScanWindows.DynamicScanThread();
                scan.setTask(variants, region, scanBySize);
                scan.execute(null, null);
                // Windows found by the scan replace the whole sub-region; each window is collected
                // from its own variants.
                if (!scan.getResultRegions().isEmpty()) {
                    windows = scan.getResultRegions();
                    scan.changeGeneSubRegionLength(geneSubRegionLength, geneSymbMap);
                }
            }

            if (windows == null) {
                // The length comes from the sub-region length table, and NaN as freqRatio switches
                // off the case-to-control ratio filter.
                regionData.computeIfAbsent(region, k -> new RegionData()).length = lengthOf(geneSubRegionLength, region);
                collect(region, variants, fields, countOnce, Double.NaN);
                // Pool threads add to the same list, so each add holds the list's lock.
                synchronized (results) {
                    results.add(region);
                }
            } else {
                for (GenomeRegion window : windows) {
                    // Window length counts both ends: start 101 and end 250 give 150.
                    regionData.computeIfAbsent(window, k -> new RegionData()).length = window.getEnd() - window.getStart() + 1;
                    collect(window, window.getVariants(), fields, countOnce, Double.NaN);
                    synchronized (results) {
                        results.add(window);
                    }
                }
            }
        });
        baseRegions.addAll(results);
    }

    /**
     * Drops the regions that repeat an earlier one (the same gene, sub-region and coordinates).
     */
    public void removeDuplicateRegionSet() {
        // Keys on label, type, chromosome and span. The first occurrence is kept in the original
        // order; regionData entries of dropped regions remain.
        java.util.Set<String> seen = new java.util.HashSet<>();
        List<GenomeRegion> kept = new List<>();
        for (GenomeRegion region : baseRegions) {
            if (seen.add(region.getLabel() + "#" + region.getType() + "#" + region.getChromID() + ":" + region.getStart() + "-" + region.getEnd())) {
                kept.add(region);
            }
        }
        baseRegions = kept;
    }

    /**
     * Groups the regions by their kind of sub-region: CodingExon, UTR5, UTR3, UpStream, DownStream,
     * Intron or OtherRegions.
     */
    public void separateRegions() {
        separateRegionMap.clear();
        // The remainder of the type by the scanner's scale picks the group: 0 to 4 are named
        // kinds, 11 or more is Intron, and 5 to 10 or a negative remainder is OtherRegions.
        int scale = DynamicScanWindows.getInstance().getScale();
        for (GenomeRegion region : baseRegions) {
            int type = region.getType() % scale;
            String name;
            switch (type) {
                case 0: name = "CodingExon"; break;
                case 1: name = "UTR5"; break;
                case 2: name = "UTR3"; break;
                case 3: name = "UpStream"; break;
                case 4: name = "DownStream"; break;
                default: name = type >= 11 ? "Intron" : "OtherRegions";
            }
            separateRegionMap.computeIfAbsent(name, k -> new List<>()).add(region);
        }
    }

    /**
     * Standardizes each predictor over the regions (mean 0 and standard deviation 1).
     */
    public void standardizeRegionFeatureScores() {
        // Each predictor is standardized on its own. Every region in baseRegions must already have
        // region scores from collect.
        for (int j = 0; j < predictorNum; j++) {
            double sum = 0, squares = 0;
            int n = 0;
            for (GenomeRegion region : baseRegions) {
                double value = region.getRegionScores()[j];
                // NaN values are left out of the mean and sd, so regions without values for a
                // predictor do not pull it.
                if (!Double.isNaN(value)) {
                    sum += value;
                    squares += value * value;
                    n++;
                }
            }
            // With fewer than two values, or zero spread, the predictor is left as it is.
            if (n < 2) continue;
            double mean = sum / n;
            // Uses the sample sd (n - 1), and max(…, 0) stops rounding from giving a negative
            // variance. Values 1, 2, 3 give mean 2 and (14 - 12) / 2 = 1, so sd 1.
            double sd = Math.sqrt(Math.max((squares - n * mean * mean) / (n - 1), 0));
            if (sd == 0) continue;
            for (GenomeRegion region : baseRegions) {
                region.standardizeFeatureScore(j, mean, sd);
            }
        }
    }

    /**
     * Replaces the weights of the mutations in the regions by their quantiles among all the weights
     * (in (0, 1]) and puts the mutations into the regions.
     */
    public void newStandardizeVariantScoresWithThread(int threadNum) throws Exception {
        // The array is sized by all events, but only the non-NaN weights are copied, so n can be
        // smaller than size.
        int size = 0;
        for (GenomeRegion region : baseRegions) {
            RegionData data = regionData.get(region);
            if (data != null) size += data.events.size();
        }
        float[] scores = new float[size];
        int n = 0;
        for (GenomeRegion region : baseRegions) {
            RegionData data = regionData.get(region);
            if (data == null) continue;
            for (Event event : data.events) {
                if (!Float.isNaN(event.score)) scores[n++] = event.score;
            }
        }
        // Sorts the non-NaN weights of all regions together, so a weight's quantile is its rank
        // over the whole base.
        float[] sorted = Arrays.copyOf(scores, n);
        Arrays.sort(sorted);

        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadNum));
        try {
            java.util.List<Future<?>> futures = new ArrayList<>();
            for (GenomeRegion region : baseRegions) {
                // One task per region; a region populated earlier, for example by
                // generateCalcGeneRegionSet, keeps its raw weights because populate runs only
                // once.
                futures.add(pool.submit(() -> populate(region, score -> quantileOf(sorted, (float) score))));
            }
            // get waits for each task in turn and rethrows the first failure as an
            // ExecutionException; the pool is then shut down in finally.
            for (Future<?> future : futures) future.get();
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Returns the share of sorted weights at or below the score, found by an upper-bound binary
     * search. For sorted [0.2, 0.5, 0.5, 0.9], 0.5 gives 3/4 = 0.75, 0.9 gives 1.0 and 0.2 gives
     * 0.25. NaN, or an empty array, returns the score unchanged.
     */
    private static float quantileOf(float[] sorted, float score) {
        if (Float.isNaN(score) || sorted.length == 0) return score;
        int low = 0, high = sorted.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (sorted[mid] <= score) low = mid + 1;
            else high = mid;
        }
        return (float) low / sorted.length;
    }

    /**
     * Makes one region set of each region.
     */
    public void generateCalcGeneRegionSet() {
        // Each region is populated with its weights unchanged; this has no effect if a quantile
        // transform already populated it.
        calcRegionSetList.clear();
        for (GenomeRegion region : baseRegions) {
            populate(region, score -> score);
            // The set is named by the gene symbol when the label is a valid symbol index, and by
            // the raw label otherwise.
            CalcRegionSet set = new CalcRegionSet(symbolOf(region), "");
            set.addRegion(region);
            finish(set);
        }
    }

    /**
     * Makes one region set of the genes of each interaction (a line of the interaction file: genes
     * followed by a score) whose score reaches the threshold.
     */
    public void generateCalcGeneRegionSet(InteractionSetting interactionSetting, IndexableSet<String> geneSymbMap) throws IOException {
        this.geneSymbolMap = geneSymbMap;
        calcRegionSetList.clear();
        // Only the first region of each symbol is kept, so with sub-region based regions an
        // interaction or gene set takes a single sub-region per gene.
        Map<String, GenomeRegion> genes = regionsBySymbol();
        for (String[] cells : readTable(interactionSetting.getInteractionUnitFile(), interactionSetting.getSeparator(), interactionSetting.isHasHeader())) {
            // A line needs at least one gene and a score. A last cell that is not a number, such
            // as a header, makes the line be skipped.
            if (cells.length < 2) continue;
            double score;
            try {
                score = Double.parseDouble(cells[cells.length - 1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (score < interactionSetting.getScoreFilterThreshold()) continue;

            // Every cell but the last is a gene. "TP53\tMDM2\t0.8" with threshold 0.5 gives the
            // set "TP53;MDM2" labelled "0.8".
            String[] members = Arrays.copyOf(cells, cells.length - 1);
            CalcRegionSet set = new CalcRegionSet(String.join(";", members), String.valueOf(score));
            boolean complete = true;
            for (String member : members) {
                GenomeRegion region = genes.get(member.trim());
                if (region == null) {
                    complete = false;
                    break;
                }
                set.addRegion(region);
            }
            // A set is kept only if every gene has a region; one unknown gene drops the whole
            // interaction.
            if (complete) finish(set);
        }
    }

    /**
     * Makes one region set of the genes of each gene set (a line of the gene-set file: the set's ID,
     * URL and genes, separated by tabs, commas, semicolons or blanks) of which at least the threshold
     * proportion of genes have regions.
     */
    public void generateCalcGeneRegionSet(GeneSetAssocSetting geneSetAssocSetting, IndexableSet<String> geneSymbMap) throws IOException {
        this.geneSymbolMap = geneSymbMap;
        calcRegionSetList.clear();
        Map<String, GenomeRegion> genes = regionsBySymbol();
        // a header line names no genes, so it makes no set
        for (String[] cells : readTable(geneSetAssocSetting.getPath(), geneSetAssocSetting.getSeparator(), geneSetAssocSetting.isHasHeader())) {
            // Lines with no cell at or beyond the gene start index are skipped; the URL is empty
            // when its column is missing.
            int start = geneSetAssocSetting.getGeneStartIndex();
            if (cells.length <= start) continue;
            String name = cells[geneSetAssocSetting.getIdIndex()];
            String url = geneSetAssocSetting.getUrlIndex() < cells.length ? cells[geneSetAssocSetting.getUrlIndex()] : "";
            CalcRegionSet set = new CalcRegionSet(name, url);
            int listed = 0;
            for (int i = start; i < cells.length; i++) {
                String gene = cells[i].trim();
                if (gene.isEmpty()) continue;
                // listed counts the non-empty gene cells, found or not, so a repeated gene name
                // counts twice.
                listed++;
                GenomeRegion region = genes.get(gene);
                if (region != null) set.addRegion(region);
            }
            // A set with no regions found is dropped. With 10 genes listed, 7 found and threshold
            // 0.6, 7 >= 6 keeps the set.
            if (set.getRegions() != null && set.getRegions().size() >= geneSetAssocSetting.getThreshold() * listed) {
                finish(set);
            }
        }
    }

    /**
     * Samples the genotypes of up to maxQTLPerGene variants of each gene (in the order of the genes).
     *
     * @return per gene with variants, the alternative allele counts (-1 for missing) [variant][subject]
     */
    public List<byte[][]> sampleGenotypesGenes(File inputFile, IndexableSet<String> genes, int threadNum, int maxQTLPerGene) throws Exception {
        // Passes null for both receivers, so the caller learns neither which genes were sampled
        // nor which had no variants.
        return sampleGenotypesGenes(inputFile, genes, threadNum, maxQTLPerGene, null, null);
    }

    /**
     * @param collectedGenes receives the genes with variants, in the order of the returned list
     * @param genesWithoutVariants receives the genes without variants
     */
    public List<byte[][]> sampleGenotypesGenes(File inputFile, IndexableSet<String> genes, int threadNum, int maxQTLPerGene,
                                               IndexableSet<String> collectedGenes, IndexableSet<String> genesWithoutVariants) throws Exception {
        Map<String, GenomeRegion> regions = new LinkedHashMap<>();
        // Merges sub-regions by adding their pointers into the first sub-region's own pointer
        // list, instead of building a new region as the predictor path does.
        for (GenomeRegion region : readAssignedVarPointersOfGenes(geneAnnotationFileOf(inputFile)).values()) {
            GenomeRegion gene = regions.get(region.getLabel());
            if (gene == null) {
                regions.put(region.getLabel(), region);
            } else {
                for (TLongIterator it = region.getOutcomeVarPointers().iterator(); it.hasNext(); ) {
                    gene.getOutcomeVarPointers().add(it.next());
                }
            }
        }

        List<String> selected = new List<>();
        List<long[]> pointers = new List<>();
        for (String gene : genes) {
            // geneSymbolMap must already be set; a gene not in it, or a gene without pointers,
            // goes to genesWithoutVariants.
            int symbolID = geneSymbolMap.indexOf(gene);
            GenomeRegion region = symbolID < 0 ? null : regions.get(String.valueOf(symbolID));
            if (region == null || region.getOutcomeVarPointers().size() == 0) {
                if (genesWithoutVariants != null) genesWithoutVariants.add(gene);
                continue;
            }
            long[] all = new long[(int) region.getOutcomeVarPointers().size()];
            int k = 0;
            for (TLongIterator it = region.getOutcomeVarPointers().iterator(); it.hasNext(); ) all[k++] = it.next();
            // a reproducible sample per gene
            Random random = new Random(gene.hashCode());
            // A Fisher–Yates shuffle; its first maxQTLPerGene entries are a uniform sample without
            // repeats.
            for (int i = all.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                long t = all[i];
                all[i] = all[j];
                all[j] = t;
            }
            long[] chosen = Arrays.copyOf(all, Math.min(maxQTLPerGene, all.length));
            // Sorting the sample makes the later seeks move forward through the base. 50 pointers
            // with maxQTLPerGene 20 give 20 sorted pointers.
            Arrays.sort(chosen);
            selected.add(gene);
            pointers.add(chosen);
            if (collectedGenes != null) collectedGenes.add(gene);
        }

        // Each task writes only its own gene's slot, so the tasks share no written state.
        byte[][][] codes = new byte[selected.size()][][];
        GTBManager manager = new GTBManager(inputFile);
        // The order of these subjects fixes the column order of every returned row.
        IndexableSet<String> subjects = GlobalPedIndividuals.uniqueIDs();
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadNum));
        try {
            java.util.List<Future<?>> futures = new ArrayList<>();
            for (int g = 0; g < selected.size(); g++) {
                int gene = g;
                futures.add(pool.submit(() -> {
                    Map<String, GTBReader> sources = new LinkedHashMap<>();
                    // Each task opens its own annotation reader that loads only the source file ID
                    // and pointer, plus its own cache of genotype-file readers, which are closed
                    // when the task ends.
                    try (GTBReader annotation = new GTBReader(new GTBReaderOption(manager, false, false).addFields("SOURCE@FILE_ID", "SOURCE@FILE_POINTER"))) {
                        long[] chosen = pointers.fastGet(gene);
                        codes[gene] = new byte[chosen.length][];
                        for (int v = 0; v < chosen.length; v++) {
                            annotation.seek(chosen[v]);
                            codes[gene][v] = genotypeCodes(annotation.read(), subjects, sources);
                        }
                    } finally {
                        for (GTBReader source : sources.values()) source.close();
                    }
                    return null;
                }));
            }
            for (Future<?> future : futures) future.get();
        } finally {
            pool.shutdown();
        }
        // Genes without variants have no slot, so the list lines up with collectedGenes, not with
        // the input genes.
        return List.wrap(codes);
    }

    /**
     * The alternative allele counts of the subjects (in the order of the subjects), read from the
     * genotype file of the annotated variant.
     */
    private static byte[] genotypeCodes(Variant annotated, IndexableSet<String> subjects, Map<String, GTBReader> sources) throws IOException {
        String file = annotated.getProperty("SOURCE@FILE_ID");
        long pointer = annotated.getProperty("SOURCE@FILE_POINTER");
        byte[] codes = new byte[subjects.size()];
        // -1 marks subjects that are missing from the genotype file or have a missing allele.
        Arrays.fill(codes, (byte) -1);
        GTBReader reader = sources.get(file);
        // Opens each genotype file once per task and reuses it for later variants from the same
        // file.
        if (reader == null) {
            reader = new GTBReader(file);
            sources.put(file, reader);
        }
        reader.seek(pointer);
        Variant variant = reader.read();
        // Maps each subject to its position in this file; a negative position means the file lacks
        // that subject.
        IntList indexes = subjects.findIndicesIn(reader.getIndividuals());
        // The alternative allele is the annotated variant's allele 1, looked up by value because
        // the source file may list alleles in another order.
        int alt = variant.indexOfAllele(annotated.alleleOfIndex(1));
        for (int i = 0; i < codes.length; i++) {
            int index = indexes.fastGet(i);
            if (index < 0) continue;
            int left = variant.getGenotypes().get(index).left();
            int right = variant.getGenotypes().get(index).right();
            if (left < 0 || right < 0) continue;
            // Counts the haplotypes carrying that allele: with alt 1, genotype 0|1 gives 1, 1|1
            // gives 2 and 2|2 gives 0.
            codes[i] = (byte) ((left == alt ? 1 : 0) + (right == alt ? 1 : 0));
        }
        return codes;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The fields read from the annotation base.
     */
    final class Fields {
        final GTBManager manager;
        final String adjustedAC, caseSubjects, caseCount, controlSubjects, controlCount, weight;
        final String[] predictors;
        final String[] freqFields;
        final String[] all;

        Fields(File inputFile, String adjustedAC, String caseSubjects, String caseCount, String controlSubjects,
               String controlCount, String weight, List<String> predictors, String[] freqFields) throws IOException {
            // Each Fields opens its own manager, which supplies both the field checks below and
            // the readers of forEachRegion.
            this.manager = new GTBManager(inputFile);
            this.adjustedAC = present(adjustedAC);
            this.caseSubjects = present(caseSubjects);
            this.caseCount = present(caseCount);
            this.controlSubjects = present(controlSubjects);
            this.controlCount = present(controlCount);
            this.weight = present(weight);
            // Predictors are kept in full, so index j still matches featureLabels even if some are
            // absent from the base.
            this.predictors = predictors.toArray(new String[0]);
            List<String> frequencies = new List<>();
            if (freqFields != null) {
                for (String field : freqFields) {
                    if (present(field) != null) frequencies.add(field);
                }
            }
            // Only frequency fields the base contains are kept.
            this.freqFields = frequencies.toArray(new String[0]);

            // The distinct present fields, in a fixed order, that every reader loads; the two
            // GeneFeature fields come first so collect can filter by gene feature.
            List<String> all = new List<>();
            for (String field : new String[]{"GeneFeature@HitGenes", "GeneFeature@HitGeneFeatures", this.adjustedAC, this.caseSubjects,
                    this.caseCount, this.controlSubjects, this.controlCount, this.weight}) {
                if (present(field) != null && !all.contains(field)) all.add(field);
            }
            for (String field : this.predictors) {
                if (present(field) != null && !all.contains(field)) all.add(field);
            }
            for (String field : this.freqFields) {
                if (!all.contains(field)) all.add(field);
            }
            this.all = all.toArray(new String[0]);
        }

        private String present(String field) {
            // Returns the name only when the base contains the field, so absent fields become null
            // and later code skips them.
            return field != null && manager.containsField(field) ? field : null;
        }
    }

    @FunctionalInterface
    interface RegionWork {
        /**
         * Receives the region and the reader owned by the running pool thread.
         */
        void run(GenomeRegion region, GTBReader reader) throws Exception;
    }

    private void forEachRegion(List<GenomeRegion> regions, int threadNum, Fields fields, RegionWork work) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadNum));
        java.util.List<GTBReader> readers = Collections.synchronizedList(new ArrayList<>());
        // Each pool thread gets one reader on first use, registered in readers so that finally can
        // close it. The IOException is wrapped because withInitial cannot throw a checked one.
        ThreadLocal<GTBReader> localReaders = ThreadLocal.withInitial(() -> {
            try {
                GTBReader reader = new GTBReader(new GTBReaderOption(fields.manager, false, false).addFields(fields.all));
                readers.add(reader);
                return reader;
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        try {
            java.util.List<Future<?>> futures = new ArrayList<>();
            for (GenomeRegion region : regions) {
                futures.add(pool.submit(() -> {
                    work.run(region, localReaders.get());
                    return null;
                }));
            }
            // Waits for every region. A failure surfaces as an ExecutionException carrying the
            // work's exception.
            for (Future<?> future : futures) future.get();
        } finally {
            pool.shutdown();
            for (GTBReader reader : readers) reader.close();
        }
    }

    private static List<Variant> readVariants(GTBReader reader, GenomeRegion region) throws IOException {
        List<Variant> variants = new List<>();
        VarInt64RangeList pointers = region.getOutcomeVarPointers();
        // A region without a pointer list yields no variants.
        if (pointers == null) return variants;
        for (TLongIterator it = pointers.iterator(); it.hasNext(); ) {
            reader.seek(it.next());
            Variant variant = reader.read();
            // Pointers that read as null are skipped; the order follows the pointer list.
            if (variant != null) variants.add(variant);
        }
        return variants;
    }

    private void prepare(List<String> varFeatureNames, String countWeightingScore) {
        this.featureLabels = varFeatureNames;
        this.predictorNum = varFeatureNames.size();
        // Only a null weight field means unweighted; an empty name still counts as weighted here.
        this.weighted = countWeightingScore != null;
    }

    /**
     * Collects the mutations of the region's variants whose feature on the region's gene is counted.
     */
    private void collect(GenomeRegion region, List<Variant> variants, Fields fields, boolean countOnce, double freqRatio) {
        RegionData data = regionData.computeIfAbsent(region, k -> new RegionData());
        // The flag is stored per region, so regions made by different calls can count in different
        // ways.
        data.countOnce = countOnce;
        // Region labels must be decimal symbol IDs, because they are matched against HitGenes.
        int gene = Integer.parseInt(region.getLabel());
        double[] sums = new double[predictorNum];
        int[] counts = new int[predictorNum];

        for (Variant variant : variants) {
            if (responseGeneFeature != null && !responseGeneFeature.isEmpty()) {
                IntList hitGenes = variant.getProperty("GeneFeature@HitGenes");
                ShortList features = variant.getProperty("GeneFeature@HitGeneFeatures");
                // The gene's position in HitGenes picks its feature from HitGeneFeatures; a
                // variant not hitting this gene is skipped.
                int index = hitGenes == null ? -1 : hitGenes.indexOf(gene);
                if (index < 0 || features == null || !responseGeneFeature.contains(features.fastGet(index))) continue;
            }

            String[] cases = subjectsOf(variant, fields.caseSubjects);
            String[] controls = subjectsOf(variant, fields.controlSubjects);

            // Only with freqRatio above 1 and both count fields present are mutations dropped when
            // cases and controls have similar frequencies.
            if (!Double.isNaN(freqRatio) && freqRatio > 1 && fields.caseCount != null && fields.controlCount != null) {
                double caseCount = numberOf(variant, fields.caseCount);
                double controlCount = numberOf(variant, fields.controlCount);
                // Adding 0.5 keeps zero counts finite. With 4 case and 1 control alleles and 100
                // subjects each, the ratio is 4.5 / 1.5 = 3: kept at freqRatio 2, dropped at
                // freqRatio 5.
                double ratio = (caseCount + 0.5) / caseSubjectNum / ((controlCount + 0.5) / controlSubjectNum);
                if (ratio > 1 / freqRatio && ratio < freqRatio) continue;
            }

            float score = fields.weight == null ? Float.NaN : (float) numberOf(variant, fields.weight);
            float refFreq = Float.NaN;
            // The expected-count field wins; otherwise the mean of the non-NaN frequencies is
            // used, so 0.01 and 0.03 give 0.02.
            if (fields.adjustedAC != null) {
                refFreq = (float) numberOf(variant, fields.adjustedAC);
            } else if (fields.freqFields.length > 0) {
                double sum = 0;
                int n = 0;
                for (String field : fields.freqFields) {
                    double value = numberOf(variant, field);
                    if (!Double.isNaN(value)) {
                        sum += value;
                        n++;
                    }
                }
                if (n > 0) refFreq = (float) (sum / n);
            }
            data.events.add(new Event(cases, controls, score, refFreq));

            // Predictors are averaged only over variants that passed the filters, each skipping
            // its own NaN values.
            for (int j = 0; j < predictorNum; j++) {
                double value = numberOf(variant, fields.predictors[j]);
                if (!Double.isNaN(value)) {
                    sums[j] += value;
                    counts[j]++;
                }
            }
        }

        double[] regionScores = new double[predictorNum];
        for (int j = 0; j < predictorNum; j++) {
            // A predictor without any value is NaN; a region without counted variants still gets
            // an array of NaNs.
            regionScores[j] = counts[j] == 0 ? Double.NaN : sums[j] / counts[j];
        }
        region.setRegionScores(regionScores);
    }

    /**
     * Puts the collected mutations into the region, with the weights transformed (once).
     */
    private void populate(GenomeRegion region, java.util.function.DoubleUnaryOperator transform) {
        RegionData data = regionData.get(region);
        // Regions never collected are skipped. The flag is set before any additions, so a later
        // call does nothing even with another transform.
        if (data == null || data.populated) return;
        data.populated = true;
        // makes the per-subject maps and score lists even for regions without mutations
        region.addCaseSubjectIDMutMaxScore(null, Float.NaN);
        region.addControlSubjectIDMutMaxScore(null, Float.NaN);
        for (Event event : data.events) {
            float score = (float) transform.applyAsDouble(event.score);
            if (event.cases.length > 0) {
                // With countOnce a subject keeps its largest weight in the region; otherwise its
                // weights are summed.
                if (data.countOnce) region.addCaseSubjectIDMutMaxScore(event.cases, score);
                else region.addCaseSubjectIDMutSumScore(event.cases, score);
            }
            if (event.controls.length > 0) {
                if (data.countOnce) region.addControlSubjectIDMutMaxScore(event.controls, score);
                else region.addControlSubjectIDMutSumScore(event.controls, score);
            }
            if (!Float.isNaN(event.refFreq)) {
                // The reference score uses the transformed weight, so it is on the same scale as
                // the case counts.
                region.addRefFreqScore(event.refFreq, score);
            }
        }
    }

    /**
     * Sets the final predictors of a region set in the order of the feature labels and keeps it.
     */
    private void finish(CalcRegionSet set) {
        // Weighted counts use bins of SCORE_BIN; unweighted ones pass 0.
        double bin = weighted ? SCORE_BIN : 0;
        double[] regionScores = set.getRegionScores();
        double[] features = new double[featureLabels.size()];
        int length = 0;
        for (GenomeRegion region : set.getRegions()) {
            // Populates each member region, a no-op for regions already populated, so the counts
            // below include the region's mutations.
            populate(region, score -> score);
            RegionData data = regionData.get(region);
            // Member lengths are summed; regions without RegionData add nothing.
            if (data != null) length += data.length;
        }
        for (int j = 0; j < features.length; j++) {
            String label = featureLabels.get(j);
            // The first predictorNum labels take the set's region scores; a derived label is
            // recognized only after them.
            if (j < predictorNum) {
                features[j] = regionScores == null || j >= regionScores.length ? Double.NaN : regionScores[j];
            } else if (label.equals("RefCount")) {
                features[j] = Math.log1p(set.getMutNumRef(bin, false));
            } else if (label.equals("RegionLength_RefCount")) {
                // The summed member length, on a log scale: a length of 420 gives ln 421, about
                // 6.04.
                features[j] = Math.log1p(length);
            } else if (label.equals("ControlCount")) {
                features[j] = Math.log1p(set.getInteractedMutNumControl(bin, false));
            } else {
                // An unknown label after the predictors gets NaN.
                features[j] = Double.NaN;
            }
        }
        set.setFinalFeatureScore(features);
        calcRegionSetList.add(set);
    }

    private Map<String, GenomeRegion> regionsBySymbol() {
        Map<String, GenomeRegion> genes = new LinkedHashMap<>();
        for (GenomeRegion region : baseRegions) {
            // putIfAbsent keeps the first region of each symbol in baseRegions order.
            genes.putIfAbsent(symbolOf(region), region);
        }
        return genes;
    }

    private String symbolOf(GenomeRegion region) {
        try {
            int id = Integer.parseInt(region.getLabel());
            // A valid index gives its symbol; an index out of range, or no symbol set, gives the
            // raw label.
            return geneSymbolMap != null && id >= 0 && id < geneSymbolMap.size() ? geneSymbolMap.valueOf(id) : region.getLabel();
        } catch (NumberFormatException e) {
            return region.getLabel();
        }
    }

    private static int lengthOf(Map<Integer, Map<Integer, int[]>> geneSubRegionLength, GenomeRegion region) {
        if (geneSubRegionLength == null) return 0;
        // Looks up the length by gene ID, then by sub-region type; the length is the first element
        // of the array, and a missing or negative entry gives 0.
        Map<Integer, int[]> lengths = geneSubRegionLength.get(Integer.parseInt(region.getLabel()));
        if (lengths == null) return 0;
        int[] length = lengths.get(region.getType());
        return length == null || length[0] < 0 ? 0 : length[0];
    }

    private static File geneAnnotationFileOf(File annotationBase) {
        // Goes up two folders from the absolute base path.
        return FileUtils.getSubFile(annotationBase.getAbsoluteFile().getParentFile().getParentFile(), GENE_ANNOTATION);
    }

    private static String[] subjectsOf(Variant variant, String field) {
        if (field == null) return new String[0];
        Object value = variant.getProperty(field);
        // Only a StringArray yields subjects; any other value gives an empty array, so the event
        // has no subjects on that side.
        if (value instanceof StringArray) {
            StringArray ids = (StringArray) value;
            String[] subjects = new String[ids.length()];
            for (int i = 0; i < subjects.length; i++) subjects[i] = ids.get(i);
            return subjects;
        }
        return new String[0];
    }

    private static double numberOf(Variant variant, String field) {
        if (field == null) return Double.NaN;
        Object value = variant.getProperty(field);
        // Any non-numeric or missing value gives NaN, which every caller skips or passes on.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * @param separator the separator of the columns; null finds it in each line (tab, comma, semicolon or blank)
     */
    private static List<String[]> readTable(edu.ixlaza.pmglab.io.file.LiveFile file, String separator, boolean hasHeader) throws IOException {
        List<String[]> rows = new List<>();
        try (ReaderStream stream = file.openAsText()) {
            Bytes line;
            boolean first = true;
            while ((line = stream.readline()) != null) {
                // Only the first line is skipped as the header, even when it is blank.
                if (first && hasHeader) {
                    first = false;
                    continue;
                }
                first = false;
                String text = line.toString();
                // Blank lines make no row.
                if (text.trim().isEmpty()) continue;
                String sep = separator;
                if (sep == null) {
                    // Without a given separator, each line picks its own: tab, then comma, then
                    // semicolon, then a blank.
                    sep = text.indexOf('\t') >= 0 ? "\t" : text.indexOf(',') >= 0 ? "," : text.indexOf(';') >= 0 ? ";" : " ";
                }
                // Quoting makes the separator literal, so "|" or "." are not read as regex. The
                // limit of -1 keeps trailing empty cells: "A,B," gives "A", "B" and "".
                rows.add(text.split(java.util.regex.Pattern.quote(sep), -1));
            }
        }
        return rows;
    }
}
