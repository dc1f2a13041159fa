/*
 * Removes variants in linkage disequilibrium from the annotation base variant set, chromosome by
 * chromosome, and hands the retained set on through the task context. execute reuses an earlier
 * output when the tracker holds a matching digest. Otherwise it splits each chromosome's records
 * into parts and prunes each part on its own thread with pruningInBlocks. It then prunes again
 * across the seams between parts with pruningBetweenBlocks and WriteIntervalTask. Both stages pass
 * the two comparators and one shared pool of LDProperty objects to LDPruner, and each pooled
 * object is returned as its variant is written.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.container.LDPairs;
import edu.ixlaza.pmglab.container.LDPruner;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LDPruningTask implements ITask {
    File outputFile;
    /**
     * Selects clumping (keep variants with p at or below pValueThreshold, with P fields as a
     * pruning priority) rather than plain pruning (keep variants with p above the threshold).
     */
    boolean isLess;
    double pValueThreshold;
    String[] traitNames;
    float ldCutoff;
    int threadNum;
    String exemptPruneField;
    /**
     * Width of the scanning LD window, in the same units as Variant positions: 10,000,000.
     */
    int scanLDWindowSize = 10 * 1000 * 1000;
    String[] fieldsPrioritization = null; // LD pruning order
    String[] pFieldsPrioritization = null; // LD pruning order


    /**
     * fieldsPrioritization stays null unless prioritizeGeneFeature is set, because it is only
     * filled from a non-empty list; pFieldsPrioritization is filled only in clumping mode with
     * trait names.
     */
    public LDPruningTask(String outputFilePath, String exemptPruneField, boolean prioritizeGeneFeature, boolean isLess, double pValueThreshold, String[] traitNames, float ldCutoff, int threadNum) {
        this.outputFile = new File(outputFilePath);
        this.isLess = isLess;
        this.pValueThreshold = pValueThreshold;
        this.traitNames = traitNames;
        this.ldCutoff = ldCutoff;
        this.threadNum = threadNum;
        this.exemptPruneField = exemptPruneField;

        List<String> prioritizedFields = new List<>();

        if (isLess && traitNames != null) {
            pFieldsPrioritization = new String[traitNames.length];
            for (int i = 0; i < pFieldsPrioritization.length; i++) {
                // For trait "T1" this gives "T1@P", the column that also drives the p-value filter
                // in both pruning stages.
                pFieldsPrioritization[i] = traitNames[i] + "@P";
            }
        }
        if (prioritizeGeneFeature) {
            prioritizedFields.add("GeneFeature@MarkGeneFeature");
        }


        if (!prioritizedFields.isEmpty()) {
            this.fieldsPrioritization = prioritizedFields.toArray(new String[0]);
        }
    }

    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        ITrack track = context.getTracker();

        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedBaseVariantSet = context.cast("UpdatedBaseVariantSet");
        // The cached output is reused only when no earlier task changed the base set, the output
        // exists, and the tracker has the digest. That digest covers the output's size and
        // modification time, so any later change to the file forces a rerun.
        if (!updatedBaseVariantSet && outputFile.exists() && track.contains(digest(inputFile, outputFile))) {
            context.put("UpdatedBaseVariantSet", false);
            GTBManager gtbManager = new GTBManager(outputFile);
            // The count is still published on the reuse path, so later tasks see it either way.
            context.put("RetainedAnnotationBaseVariantNumber", gtbManager.numOfVariants());
        } else {
            GTBManager manager = new GTBManager(inputFile);
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

            SetupApplication.GlobalLogger.info("Pruning variants ...");

            long initialVarNum = manager.numOfVariants();
            // show a process bar
            MultiProgressBar progressBar = new MultiProgressBar.Builder()
                    .setRenderers(new TextProgressRenderers()
                            .add("ReadIn", "variants")
                            .add("Retained", "variants"))
                    .build();

            ICCFMeta meta = manager.getMeta();
            // The chromosome count decides whether each chromosome goes to its own temporary file
            // that is merged afterwards, or straight to outputFile.
            int chromNum = chromosomeTree.getTags().size();
            List<GTBManager> convertedInputFiles = new List<>();
            // Only these fields are read and written, so the output carries just the P, priority,
            // gene-feature and trait-group columns plus the source ids.
            Set<String> neededFields = new HashSet<>();
            if (fieldsPrioritization != null) {
                neededFields.addAll(Arrays.asList(fieldsPrioritization));
            }
            if (pFieldsPrioritization != null) {
                neededFields.addAll(Arrays.asList(pFieldsPrioritization));
            }
            if (exemptPruneField != null) {
                neededFields.add(exemptPruneField);
            }
            if (traitNames != null) {
                // These gene-feature columns are added only when the input has them; when HitGenes
                // exists, HitGeneFeatures is added with it.
                if (manager.containsField("GeneFeature@MarkFeatureGene")) {
                    neededFields.add("GeneFeature@MarkFeatureGene");
                }
                if (manager.containsField("GeneFeature@StuckGenes")) {
                    neededFields.add("GeneFeature@StuckGenes");
                }

                if (manager.containsField("GeneFeature@HitGenes")) {
                    neededFields.add("GeneFeature@HitGenes");
                    neededFields.add("GeneFeature@HitGeneFeatures");

                }
                // Every field of each named trait group is kept, not only its P column.
                for (String groupName : traitNames) {
                    FieldGroupMeta group = manager.getFieldGroup(groupName);
                    for (FieldMeta field : group) {
                        neededFields.add(field.fullName());
                    }
                }

            }
            // varFileIDComparator reads these two properties, so they are always requested
            // whatever the other options are.
            neededFields.add("SOURCE@FILE_ID");
            neededFields.add("SOURCE@FILE_POINTER");
            GTBReaderOption readerOption = new GTBReaderOption(manager, false, false).addFields(neededFields);
            Integer subjectNumInRefVCF = context.cast("SubjectNumInRefVCF");
            // A single pool is shared by every part thread and every chromosome. It is cleared
            // only after all chromosomes are done.
            GenericObjectPool<LDProperty> ldPropertyObjectPool = new GenericObjectPool<>(() -> new LDProperty(subjectNumInRefVCF));
            for (Chromosome chromosome : chromosomeTree.getTags()) {
                RefinedIntBuckets buckets = chromosomeTree.getTag(chromosome);

                GTBReader annotVariantReader = new GTBReader(readerOption);
                // Restricts the reader to this chromosome's record range before it is split into
                // per-thread parts.
                annotVariantReader.limit(buckets.getRecordIndexRange());
                List<GTBReader> partReaders = annotVariantReader.part(threadNum);
                // The number of parts actually returned, not threadNum, sets the writer part count
                // and the pool width, so each part has its own writer slot.
                final int threadNum0 = partReaders.size();

                File dstFile;
                if (chromNum > 1) {
                    dstFile = new File(outputFile + "." + chromosome.getName());
                } else {
                    dstFile = outputFile;
                }

                // Writer part k receives only the variants of reader part k, so part order matches
                // the order of the records.
                GTBWriter writers = GTBWriter.setOutput(dstFile).addFields(readerOption.getAllFields()).instance(threadNum0);
                writers.addMeta(meta);

                ThreadQueue threadPool = new ThreadQueue(threadNum0);
                final int[][] breakIntervals = new int[threadNum0][2];
                for (int index = 0; index < threadNum0; index++) {
                    // The modulo leaves index unchanged. Copying it into a new local per iteration
                    // gives each lambda its own effectively final part index to capture.
                    int writerIndex = index % threadNum0;
                    threadPool.addTask((status1, context1) -> {
                        // -1 marks a part that wrote nothing. pruningInBlocks fills [0] with the
                        // first written position and [1] with the last.
                        Arrays.fill(breakIntervals[writerIndex], -1);
                        pruningInBlocks(partReaders.get(writerIndex), progressBar, writers, writerIndex, breakIntervals[writerIndex], ldPropertyObjectPool);
                    });
                }
                // Readers and the writer are closed only after the pool has been closed.
                threadPool.close();
                for (GTBReader gtbReader : partReaders) {
                    gtbReader.close();
                }
                partReaders.clear();
                writers.close();

                List<int[]> nonEmptyIntervals = new List<>();
                for (int index = 0; index < threadNum0; index++) {
                    // Only parts that wrote at least one variant take part in seam pruning. If
                    // every part was empty, that step is skipped.
                    if (breakIntervals[index][1] >= 0) {
                        nonEmptyIntervals.add(breakIntervals[index]);
                    }
                }
                if (!nonEmptyIntervals.isEmpty()) {
                    pruningBetweenBlocks(dstFile, nonEmptyIntervals.toArray(new int[0][0]), ldPropertyObjectPool);
                }
                // Each chromosome's result is queued for the merge step, or is the final output
                // when there is only one chromosome.
                convertedInputFiles.add(new GTBManager(dstFile));
            }
            progressBar.close();
            ldPropertyObjectPool.clear();

            if (chromNum > 1) {
                // Fields, meta and individuals are copied from the first per-chromosome file, and
                // Variant2Variant passes the records through into outputFile. The temporary files
                // are then marked for deletion at JVM exit.
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(outputFile), (inputs, output) -> {
                            output.addFields(inputs.fastGet(0).getAllFields());
                            output.addMeta(inputs.fastGet(0).getMeta());
                            output.addIndividuals(inputs.fastGet(0).getIndividuals());
                        })
                        .bridge(new Variant2Variant())
                        .submit(threadNum);
                for (GTBManager gtb : convertedInputFiles) {
                    gtb.getFile().deleteOnExit();
                }
            }
            manager = new GTBManager(outputFile);
            if (isLess) {
                SetupApplication.GlobalLogger.info("{} out of {} variants are retained after LD clumping by the R^2 ({}) and p-value ({}) cutoffs.", manager.numOfVariants(), initialVarNum, ldCutoff, pValueThreshold);
            } else {
                SetupApplication.GlobalLogger.info("{} out of {} variants are retained after LD pruning by the R^2 ({}) cutoff.", manager.numOfVariants(), initialVarNum, ldCutoff);
            }

            track.add(this.getClass().getName(), digest(inputFile, outputFile));

            String hashCode = digest(inputFile, outputFile);
            context.put("UpdatedBaseVariantSet", true);
            context.put("RetainedAnnotationBaseVariantNumber", manager.numOfVariants());
            track.add(this.getClass().getName(), hashCode);
        }
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Streams one part, keeping a window of candidates. New variants gather in unprunedVariants
     * and are pruned in batches of checkingNum. A variant beyond the window triggers a joint prune
     * of all pending survivors, and those more than scanLDWindowSize behind it are written out.
     * simplifiedLDUpper/Lower, keyed by position, carry LD results across these calls until a
     * variant is written.
     */
    private void pruningInBlocks(GTBReader annotVariantReader, MultiProgressBar progressBar, GTBWriter writers, int writerIndex, int[] startEndPos, GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        final int checkingNum = 1000;
        // LDPruner fills this cache of genotype readers, and all of them are closed when the part
        // ends.
        Map<String, GTBReader> gtyReaders = new THashMap<>();
        List<Variant> retainedVariants = new List<>();
        List<Variant> preprunedVariants = new List<>();
        List<Variant> unprunedVariants = new List<>();
        Variant variant;

        String pFieldLabel = null;
        if (traitNames != null) {
            // Only the first trait's P column is filtered on, even when several traits are given.
            pFieldLabel = traitNames[0] + "@P";
        }

        int firstPos = 0, i, t, size;
        TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
        TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();
        List<Variant> tmpPrunedVariants;
        while ((variant = annotVariantReader.read()) != null) {
            progressBar.step(1, 0);
            // Variants with at most one allele are skipped before any LD work.
            if (variant.numOfAlleles() <= 1) {
                continue;
            }
            if (pFieldLabel != null) {
                double p = variant.getProperty(pFieldLabel);
                // NaN p-values are always dropped. For example, with threshold 5e-8, p = 1e-9
                // passes in clumping mode but is dropped in pruning mode.
                if (Double.isNaN(p) || (isLess ? p > pValueThreshold : p <= pValueThreshold)) {
                    continue;
                }
            }
            if (unprunedVariants.isEmpty()) {
                firstPos = variant.getPosition();
            }
            // Window check against the first buffered variant. For example, with the buffer
            // starting at 1,000,000, a variant at 11,000,001 is 10,000,001 away, which goes to the
            // else branch.
            if (variant.getPosition() - firstPos <= scanLDWindowSize) {
                unprunedVariants.add(variant);
                if (unprunedVariants.size() >= checkingNum) {
                    tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                    unprunedVariants.clear();
                    preprunedVariants.addAll(tmpPrunedVariants);
                    firstPos = preprunedVariants.get(0).getPosition();
                }
            } else {
                unprunedVariants.add(variant);
                tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                unprunedVariants.clear();
                preprunedVariants.addAll(tmpPrunedVariants);

                // Pruning all survivors together removes LD between variants that came from
                // different batches.
                tmpPrunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                preprunedVariants.clear();
                preprunedVariants.addAll(tmpPrunedVariants);

                // t becomes the number of leading survivors more than a window behind the current
                // variant. For example, at 11,000,001 with survivors at 500,000 and 2,000,000, t =
                // 1, so only 500,000 is written.
                for (t = 0, size = preprunedVariants.size(); t < size; t++) {
                    // move to the boundary of scanning LD window
                    if (variant.getPosition() - preprunedVariants.get(t).getPosition() <= scanLDWindowSize) {
                        break;
                    }
                }
                if (t > 0) {
                    if (startEndPos[0] < 0) {
                        startEndPos[0] = preprunedVariants.get(0).getPosition();
                    }
                    for (i = 0; i < t; i++) {
                        // variant is reused here, so after the loop it holds the last written
                        // variant, which sets startEndPos[1].
                        variant = preprunedVariants.get(i);
                        // A written variant is final, so its LD map entries and pooled LDProperty
                        // are released, and its genotypes are cleared before it is written.
                        simplifiedLDUpper.remove(variant.getPosition());
                        simplifiedLDLower.remove(variant.getPosition());
                        LDProperty property = variant.getProperty(LDProperty.class.getName());
                        if (property != null) {
                            ldPropertyObjectPool.returnObject(property);
                        }
                        variant.setGenotypes(null);
                        writers.write(writerIndex, variant);
                        progressBar.step(1, 1);
                    }
                    if (startEndPos[1] < variant.getPosition()) {
                        startEndPos[1] = variant.getPosition();
                    }
                    // retainedVariants is only scratch for keeping survivors from t onward, and it
                    // is emptied again so the end-of-part step starts from an empty list.
                    retainedVariants.clear();
                    retainedVariants.addAll(preprunedVariants.subList(t, preprunedVariants.size()));
                    preprunedVariants.clear();
                    preprunedVariants.addAll(retainedVariants);
                    retainedVariants.clear();
                }
                if (!preprunedVariants.isEmpty()) {
                    firstPos = preprunedVariants.get(0).getPosition();
                }
            }
        }

        // At the end of the part, the last batch is pruned and then all survivors are pruned
        // together before being written.
        if (!unprunedVariants.isEmpty()) {
            tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            unprunedVariants.clear();
            preprunedVariants.addAll(tmpPrunedVariants);
        }
        if (!preprunedVariants.isEmpty()) {
            List<Variant> prunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            retainedVariants.addAll(prunedVariants);
            preprunedVariants.clear();
        }
        for (Variant variant1 : retainedVariants) {
            LDProperty property = variant1.getProperty(LDProperty.class.getName());
            if (property != null) {
                ldPropertyObjectPool.returnObject(property);
            }
            variant1.setGenotypes(null);
            writers.write(writerIndex, variant1);
            progressBar.step(1, 1);
        }
        if (!retainedVariants.isEmpty()) {
            if (startEndPos[0] < 0) {
                startEndPos[0] = retainedVariants.get(0).getPosition();
            }
            // The last retained variant is the furthest written, since survivors stay in read
            // order.
            variant = retainedVariants.get(retainedVariants.size() - 1);
            if (startEndPos[1] < variant.getPosition()) {
                startEndPos[1] = variant.getPosition();
            }
            retainedVariants.clear();
        }
        annotVariantReader.close();
        for (GTBReader gtyReader : gtyReaders.values()) {
            gtyReader.close();
        }
    }

    /**
     * Re-reads one chromosome's output and re-prunes only the seams between parts. Each [first,
     * last] interval is pulled in by one window on both sides. Variants from an interval's
     * shrunken end up to the next interval's shrunken start are buffered and pruned together by a
     * WriteIntervalTask. All others are written unchanged to the part of the interval being
     * stepped through.
     */
    private void pruningBetweenBlocks(File inputFile, int[][] breakIntervals, GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        GTBManager manager = new GTBManager(inputFile);
        GTBReader annotVariantReader = new GTBReader(inputFile);
        // The writer has one part per non-empty block, and the part index equals the block index
        // in breakIntervals.
        GTBWriter writer = GTBWriter.setOutput(inputFile).addFields(manager.getAllFields()).instance(breakIntervals.length);
        writer.addMeta(manager.getMeta());
        List<Variant> unprunedVariants = new List<>();
        Variant variant;
        int i;
        for (i = 0; i < breakIntervals.length; i++) {
            // For example, [1,000,000, 30,000,000] and [30,500,000, 60,000,000] become
            // [11,000,000, 20,000,000] and [40,500,000, 50,000,000], so variants from 20,000,000
            // to 40,500,000 are buffered.
            breakIntervals[i][0] += scanLDWindowSize;
            breakIntervals[i][1] -= scanLDWindowSize;
        }
        int firstPos = 0;

        String pFieldLabel = null;
        if (traitNames != null) {
            pFieldLabel = traitNames[0] + "@P";
        }

        int steppedIntervalIndex = 0;
        ThreadQueue threadPool = new ThreadQueue(writer.numOfParts());
        while ((variant = annotVariantReader.read()) != null) {
            if (variant.numOfAlleles() <= 1) {
                continue;
            }
            if (pFieldLabel != null) {
                double p = variant.getProperty(pFieldLabel);
                if (isLess ? p > pValueThreshold : p <= pValueThreshold) {
                    continue;
                }
            }
            // The last interval has no following seam, so its variants are always written
            // directly.
            if (variant.getPosition() >= breakIntervals[steppedIntervalIndex][1] && steppedIntervalIndex != breakIntervals.length - 1) {
                // variants in this window are considered
                if (variant.getPosition() > breakIntervals[steppedIntervalIndex + 1][0]) {
                    // is a start pos
                    final int finalSteppedIntervalIndex = steppedIntervalIndex;
                    // Closes the seam. The buffered variants are pruned on the pool and written to
                    // the part of the interval just left.
                    threadPool.addTask(new WriteIntervalTask(
                            unprunedVariants,
                            fieldsPrioritization,
                            ldCutoff,
                            writer,
                            finalSteppedIntervalIndex,
                            ldPropertyObjectPool
                    ));
                    unprunedVariants.clear();
                    steppedIntervalIndex++;
                    // The first variant past the next interval's shrunken start is written
                    // straight to the new part rather than buffered.
                    writer.write(steppedIntervalIndex, variant);
                } else {
                    unprunedVariants.add(variant);
                }
            } else {
                writer.write(steppedIntervalIndex, variant);
            }
        }

        // Variants still buffered when the input ends (a last part shorter than the window) are
        // pruned jointly, as a closed zone is.
        threadPool.addTask(new WriteIntervalTask(unprunedVariants, fieldsPrioritization, ldCutoff, writer, steppedIntervalIndex, ldPropertyObjectPool));
        threadPool.close();

        annotVariantReader.close();
        writer.close();
    }

    /**
     * Prunes one seam buffer with its own LD maps and genotype reader cache, so tasks running at
     * once share only the writer and the object pool.
     */
    private class WriteIntervalTask implements ITask {
        List<Variant> unprunedVariants;
        String[] fieldsPrioritization;
        float ldR2Cutoff;
        GTBWriter writer;
        int finalSteppedIntervalIndex;
        GenericObjectPool<LDProperty> ldPropertyObjectPool;

        public WriteIntervalTask(List<Variant> unprunedVariants,
                                 String[] fieldsPrioritization,
                                 float ldR2Cutoff,
                                 GTBWriter writer,
                                 int finalSteppedIntervalIndex,
                                 GenericObjectPool<LDProperty> ldPropertyObjectPool
        ) {
            // The caller clears and refills its buffer right after submitting, so this task works
            // on the list built here at construction rather than on that buffer.
            this.unprunedVariants = new List<>(unprunedVariants);
            this.ldPropertyObjectPool = ldPropertyObjectPool;
            this.fieldsPrioritization = fieldsPrioritization;
            this.ldR2Cutoff = ldR2Cutoff;
            this.writer = writer;
            this.finalSteppedIntervalIndex = finalSteppedIntervalIndex;
        }

        @Override
        public void execute(Status status, Context context) throws Exception, Error {
            TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
            TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();
            Map<String, GTBReader> gtyReaders = new THashMap<>();
            // pFieldsPrioritization comes from the enclosing task; the other settings come from
            // this task's fields.
            List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldR2Cutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            for (GTBReader gtyReader : gtyReaders.values()) {
                gtyReader.close();
            }
            for (Variant variant1 : tmpPrunedVariants) {
                LDProperty property = variant1.getProperty(LDProperty.class.getName());
                if (property != null) {
                    ldPropertyObjectPool.returnObject(property);
                }
                // As in pruningInBlocks, each pooled LDProperty is returned and the genotypes are
                // cleared before writing.
                variant1.setGenotypes(null);
                writer.write(finalSteppedIntervalIndex, variant1);
            }
        }
    }

    /**
     * Compares LDPairs score by score, using o1's score count, so o2 needs at least as many
     * scores. A NaN orders before a number, and two NaNs move on to the next score.
     */
    Comparator<LDPairs> ldPairsComparator = (o1, o2) -> {
        int size = o1.scores.length;
        double interval = 0.25;
        for (int i = 0; i < size; i++) {
            final double s0 = o1.scores[i], s1 = o2.scores[i];
            boolean isNaN0 = Double.isNaN(s0), isNaN1 = Double.isNaN(s1);
            if (isNaN0 != isNaN1) {
                return isNaN0 ? -1 : 1;
            }
            if (isNaN0) {
                // both are NaN, skip
                continue;
            }
            // Only the first score is compared by quarter-wide bucket. For example, 0.80 and 0.90
            // both give floor(x/0.25) = 3 and tie, so the next score decides; 0.74 gives 2 and
            // orders before both.
            if (interval > 0 && i == 0) {
                // batch 1.00, 0.75, 0.50, 0.25, 0.00
                long key0 = (long) Math.floor(s0 / interval), key1 = (long) Math.floor(s1 / interval);
                int comp = Long.compare(key0, key1);
                if (comp != 0) {
                    return comp;
                }
            } else {
                int comp = Double.compare(s0, s1);
                if (comp != 0) {
                    return comp;
                }
            }
        }
        return 0;
    };

    /**
     * Orders variants by source file id, as strings, then by file pointer. The pointer property
     * must hold a Long for the cast to succeed.
     */
    Comparator<Variant> varFileIDComparator = (o1, o2) -> {
        int cmp = o1.getProperty("SOURCE@FILE_ID").toString()
                .compareTo(o2.getProperty("SOURCE@FILE_ID").toString());
        if (cmp == 0) {
            long p1 = (long) o1.getProperty("SOURCE@FILE_POINTER");
            long p2 = (long) o2.getProperty("SOURCE@FILE_POINTER");
            cmp = Long.compare(p1, p2);
        }
        return cmp;
    };

    /**
     * The key joins the output's canonical path, length and modification time with the pruning
     * settings using commas. A field prioritization list of null is written as ".".
     */
    private String digest(File inputFile, File outputFile) throws IOException {
        List<String> effectiveParams = new List<>();
        effectiveParams.add(outputFile.getCanonicalPath());
        effectiveParams.add(String.valueOf(outputFile.length()));
        effectiveParams.add(String.valueOf(outputFile.lastModified()));

        effectiveParams.add(String.valueOf(isLess));
        effectiveParams.add(String.valueOf(pValueThreshold));
        effectiveParams.add(Arrays.toString(traitNames));
        effectiveParams.add(String.valueOf(ldCutoff));
        effectiveParams.add(fieldsPrioritization == null ? "." : Arrays.toString(fieldsPrioritization));

        return ITrack.digest(effectiveParams.toString(","));
    }

}
