/*
 * Reduces an annotated variant set to variants that are not in strong linkage disequilibrium with
 * each other, and reuses an earlier result when the task tracker holds a record for the same input
 * checksum and option digest whose file still exists. execute handles one chromosome at a time: it
 * splits the chromosome's records into parts, runs pruningInBlocks on each part in parallel, and
 * then runs pruningBetweenBlocks on the chromosome file so that variants near part boundaries are
 * pruned together. Per-chromosome files are then merged, sorted and indexed as needed. The result
 * path is published under the same context key the input was read from. LDProperty objects come
 * from one shared pool and go back to it before each variant is written.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.container.LDPairs;
import edu.ixlaza.pmglab.container.LDPruner;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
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
import java.util.Map;
import java.util.Optional;

public class LDPruningTask implements ITask {
    /**
     * Starts as the file under the output directory, but execute replaces it with the tracker's
     * recorded path when a completed run is found.
     */
    File outputFile;
    LDPruneOptions ldPruneOptions;
    int threadNum;
    /**
     * When not null, a variant is pruned and kept only if at least one of these properties is at
     * or below pruneP; otherwise it is dropped before any LD work.
     */
    String[] pFieldLabels;

    public LDPruningTask(LDPruneOptions ldPruneOptions,
                         String[] pFieldLabels,
                         File outputDir,
                         boolean makeDir,
                         int threadNum) {
        // With makeDir the result goes into a subdirectory named after this class's simple name;
        // without it, it goes straight into outputDir.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.ldPruneOptions = ldPruneOptions;
        this.threadNum = threadNum;
        this.pFieldLabels = pFieldLabels;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The input comes from the same context key that execute writes at the end, so tasks
        // chained on this key each see the previous task's result.
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(
                this.getClass().getName(),
                Utility.MD5File(inputFile),
                digest()
        );
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // it has been finished, reuse the recorded output file
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        // The pipeline is skipped only when a record exists and its file is still on disk; if the
        // record exists but the file is gone, the output is rebuilt at the recorded path.
        if (!this.outputFile.exists() || !outputPathOpt.isPresent()) {
            GTBManager manager = new GTBManager(inputFile);
            // The chromosome indexer supplies each chromosome's record index range, which limits
            // the reader to that chromosome.
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);
            //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // Ⅰ. prune variants in blocks
            SetupApplication.GlobalLogger.info("Pruning variants ...");
            long initialVarNum = manager.numOfVariants();
            MultiProgressBar progressBar = new MultiProgressBar.Builder()
                    .setRenderers(
                            new TextProgressRenderers()
                                    .add("ReadIn", "variants")
                                    .add("Retained", "variants")
                    )
                    .build();
            // Pooled LDProperty objects are sized to the global individual count and shared by all
            // worker threads of a chromosome.
            GenericObjectPool<LDProperty> ldPropertyObjectPool = new GenericObjectPool<>(
                    () -> new LDProperty(GlobalPedIndividuals.size())
            );
            ICCFMeta meta = manager.getMeta();
            int chromNum = chromosomeTree.getTags().size();
            List<GTBManager> convertedInputFiles = new List<>();
            for (Chromosome chromosome : chromosomeTree.getTags()) {
                RefinedIntBuckets buckets = chromosomeTree.getTag(chromosome);
                GTBReader annotVariantReader = new GTBReader(manager);
                annotVariantReader.limit(buckets.getRecordIndexRange());
                // part may return fewer readers than threadNum, so threadNum0 sizes the writer
                // parts, the thread queue and the interval array.
                List<GTBReader> partReaders = annotVariantReader.part(threadNum);
                int threadNum0 = partReaders.size();
                File chromFile;
                // With several chromosomes, each one gets its own file named with the chromosome
                // suffix, and these files are merged into outputFile later; with one chromosome,
                // the output is written directly.
                if (chromNum > 1) {
                    chromFile = new File(this.outputFile + "." + chromosome.getName());
                } else {
                    chromFile = this.outputFile;
                }

                // One writer with a part per reader; each thread writes only to its own index, so
                // parts keep the reader order.
                GTBWriter writers = GTBWriter.setOutput(chromFile)
                        .addFields(manager.getAllFields())
                        .addIndividuals(GlobalPedIndividuals.getIndividuals().getUIDs())
                        .instance(threadNum0);
                writers.addMeta(meta);
                ThreadQueue threadPool = new ThreadQueue(threadNum0);
                // Row i receives the first and last written positions of part i; -1 marks "nothing
                // written yet".
                int[][] breakIntervals = new int[threadNum0][2];
                for (int i = 0; i < threadNum0; i++) {
                    final int writerIndex = i % threadNum0;
                    threadPool.addTask((status1, context1) -> {
                        // Resetting to -1 before pruning lets the "< 0" checks in pruningInBlocks
                        // detect the first write of the part.
                        Arrays.fill(breakIntervals[writerIndex], -1);
                        pruningInBlocks(
                                partReaders.get(writerIndex), progressBar,
                                writers, writerIndex, breakIntervals[writerIndex],
                                ldPropertyObjectPool);
                    });
                }
                threadPool.close();
                // close readers
                for (GTBReader gtbReader : partReaders) {
                    gtbReader.close();
                }
                partReaders.clear();

                // close writer
                writers.close();

                //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                // Ⅱ. prune in intervals

                List<int[]> nonEmptyIntervals = new List<>();
                // Parts that wrote nothing keep -1 as their end and are dropped, so
                // pruningBetweenBlocks sees only real positions; for example, with four parts
                // where part 2 is empty, three intervals remain.
                for (int i = 0; i < threadNum0; i++) {
                    if (breakIntervals[i][1] >= 0) {
                        nonEmptyIntervals.add(breakIntervals[i]);
                    }
                }

                if (!nonEmptyIntervals.isEmpty()) {
                    pruningBetweenBlocks(chromFile, nonEmptyIntervals.toArray(new int[0][0]), ldPropertyObjectPool);
                }
                // The chromosome file is reopened after both passes so the merge step reads the
                // final content.
                convertedInputFiles.add(new GTBManager(chromFile));
                ldPropertyObjectPool.clear();
            }
            progressBar.close();
            ldPropertyObjectPool.clear();

            // merge files
            if (chromNum > 1) {
                // Fields, meta and individuals are copied from the first chromosome file only, so
                // all per-chromosome files are written with the same fields and individuals for
                // this to hold.
                Processor.setInputs(
                                convertedInputFiles.apply(GTBInputOption::new)
                        )
                        .setOutput(new GTBOutputOption(this.outputFile),
                                (inputs, output) -> {
                                    output.addFields(inputs.fastGet(0).getAllFields());
                                    output.addMeta(inputs.fastGet(0).getMeta());
                                    output.addIndividuals(inputs.fastGet(0).getIndividuals());
                                }
                        )
                        .bridge(new Variant2Variant())
                        .setListener(new InputOutputListener<>())
                        .submit(threadNum);

                for (GTBManager gtb : convertedInputFiles) {
                    // Per-chromosome files are kept until the JVM exits and are then removed.
                    gtb.getFile().deleteOnExit();
                }
            }

            // check output file
            manager = new GTBManager(this.outputFile);
            SetupApplication.GlobalLogger.info("{} out of {} variants are retained after LD clumping with r^2 cutoff {}. ", manager.numOfVariants(), initialVarNum, ldPruneOptions.pruneR2);

            // sort positions
            GTBSorter sorter = GTBSorter.setInput(this.outputFile);
            // An unsorted result is sorted in place and then indexed; a sorted result that lacks
            // an index is only indexed.
            if (!sorter.isOrdered(this.threadNum)) {
                sorter.sort(this.outputFile, this.threadNum, true);
                GTBIndexer.setInput(this.outputFile).save(this.threadNum);
            } else if (new GTBManager(this.outputFile).getIndexer() == null) {
                GTBIndexer.setInput(this.outputFile).save(this.threadNum);
            }

            // Recording the path lets a later run with the same input and options reuse this file.
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }
        context.put("AnnotationBaseVariantSet", this.outputFile);
    }


    /**
     * Streams one part, drops variants with at most one allele or no p-value at or below pruneP,
     * and buffers the rest. Each time 1000 variants are buffered, LDPruner thins them into
     * preprunedVariants. When a variant lies more than the window beyond firstPos, both buffers
     * are pruned jointly, and the leading survivors that lie more than the window before that
     * variant are written, since no later variant can fall within their window. At the end, the
     * leftovers are pruned and written. startEndPos receives the first and last written positions.
     */
    private void pruningInBlocks(GTBReader annotVariantReader,
                                 MultiProgressBar progressBar,
                                 GTBWriter writers,
                                 int writerIndex,
                                 int[] startEndPos,
                                 GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {

        double thresholdP = this.ldPruneOptions.pruneP;
        float ldR2Cutoff = this.ldPruneOptions.pruneR2;
        // pruneWindow is scaled by 1000 into position units; for example, 500 becomes a window of
        // 500000.
        int windowSize = this.ldPruneOptions.pruneWindow * 1000;
        StringArray fieldsPrioritization = this.ldPruneOptions.pruneScoreField;
        // Caps the unpruned buffer so a dense window is thinned in batches rather than all at
        // once.
        int checkingNum = 1000; // prune every 1,000 variants

        // Filled by LDPruner with genotype readers keyed by source; they are closed when the part
        // finishes.
        Map<String, GTBReader> gtyReaders = new THashMap<>();
        List<Variant> retainedVariants = new List<>();
        List<Variant> preprunedVariants = new List<>();
        List<Variant> unprunedVariants = new List<>();
        int firstPos = 0;
        // LD link maps keyed by variant position, carried across LDPruner calls; a position's
        // entries are removed when that variant is written, so the maps only cover buffered
        // variants.
        TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
        TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();
        Variant variant;
        while ((variant = annotVariantReader.read()) != null) {
            progressBar.step(1, 0);
            if (variant.numOfAlleles() <= 1) {
                continue;
            }

            if (this.pFieldLabels != null) {
                // if not in a significant sites, skip
                boolean isLess = false;
                for (String pFieldLabel : pFieldLabels) {
                    // The cast requires every listed property to hold a non-null Double; a missing
                    // value fails on unboxing.
                    double p = (Double) variant.getProperty(pFieldLabel);
                    if (p <= thresholdP) {
                        isLess = true;
                        break;
                    }
                }
                if (!isLess) {
                    continue;
                }
            }


            // firstPos is the position of the earliest buffered variant.
            if (unprunedVariants.isEmpty() && preprunedVariants.isEmpty()) {
                firstPos = variant.getPosition();
            }

            // get preliminarily pruned variants
            if (variant.getPosition() - firstPos <= windowSize) {
                unprunedVariants.add(variant);
                if (unprunedVariants.size() >= checkingNum) {
                    List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, windowSize, this.varFileIDComparator, this.ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                    unprunedVariants.clear();
                    preprunedVariants.addAll(tmpPrunedVariants);
                    firstPos = preprunedVariants.get(0).getPosition();
                }
            } else {
                // The out-of-window variant joins the unpruned batch first, so it is pruned
                // together with everything still buffered.
                unprunedVariants.add(variant);
                List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, windowSize, this.varFileIDComparator, this.ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                unprunedVariants.clear();

                preprunedVariants.addAll(tmpPrunedVariants);
                // prune all
                tmpPrunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, windowSize, this.varFileIDComparator, this.ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                preprunedVariants.clear();
                preprunedVariants.addAll(tmpPrunedVariants);

                // Counts leading survivors more than the window before the new variant; for
                // example, with window 500000 and the new variant at 1200000, survivors at 600000,
                // 650000 and 800000 give t = 2. The scan stops at the first one inside the window,
                // so it treats the list as ordered by position.
                int t = 0;
                int size = preprunedVariants.size();
                while (t < size && variant.getPosition() - preprunedVariants.get(t).getPosition() > windowSize) {
                    t++;
                }

                if (t > 0) {
                    if (startEndPos[0] < 0) {
                        startEndPos[0] = preprunedVariants.get(0).getPosition();
                    }
                    // write variants
                    for (int i = 0; i < t; i++) {
                        // Reusing variant here leaves it holding the last written survivor, which
                        // the end-position update below relies on.
                        variant = preprunedVariants.get(i);

                        simplifiedLDUpper.remove(variant.getPosition());
                        simplifiedLDLower.remove(variant.getPosition());
                        // The pooled LDProperty is returned and genotypes are dropped before
                        // writing, so only annotations reach the output.
                        LDProperty property = (LDProperty) variant.getProperty(LDProperty.class.getName());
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
                    // Survivors not yet written become the new preprunedVariants, with
                    // retainedVariants used as temporary space and left empty.
                    retainedVariants.clear();
                    retainedVariants.addAll(preprunedVariants.subList(t, preprunedVariants.size()));
                    preprunedVariants.clear();
                    preprunedVariants.addAll(retainedVariants);
                    retainedVariants.clear();
                }

                // If nothing is left, the next kept variant resets firstPos through the
                // empty-buffer check above.
                if (!preprunedVariants.isEmpty()) {
                    firstPos = preprunedVariants.get(0).getPosition();
                }
            }
        }

        // At end of input, the remaining unpruned batch is thinned first, and then all prepruned
        // variants are pruned once more together.
        if (!unprunedVariants.isEmpty()) {
            // if variants left
            List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, windowSize, this.varFileIDComparator, this.ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            unprunedVariants.clear();
            preprunedVariants.addAll(tmpPrunedVariants);
        }
        if (!preprunedVariants.isEmpty()) {
            // if variants left
            List<Variant> prunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, windowSize, this.varFileIDComparator, this.ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            // retainedVariants is empty here because it is cleared after each use inside the loop,
            // so it holds only the final survivors.
            retainedVariants.addAll(prunedVariants);
            preprunedVariants.clear();
        }

        // write remaining variants
        for (Variant variant1 : retainedVariants) {
            LDProperty property = (LDProperty) variant1.getProperty(LDProperty.class.getName());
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
            // The last retained variant is taken as the part's highest position when extending the
            // interval end.
            variant = retainedVariants.get(retainedVariants.size() - 1);
            if (startEndPos[1] < variant.getPosition()) {
                startEndPos[1] = variant.getPosition();
            }
            retainedVariants.clear();
        }

        annotVariantReader.close();
        // Closes the genotype readers that LDPruner opened for this part.
        for (GTBReader gtyReader : gtyReaders.values()) {
            gtyReader.close();
        }
    }

    /**
     * Rereads a chromosome file and rewrites it to the same path with one writer part per
     * interval. Each interval is shrunk by the window on both sides. Variants in a gap between the
     * shrunk end of interval k and the shrunk start of interval k+1 are buffered and pruned
     * jointly by a WriteIntervalTask written to part k; all other variants are copied through to
     * the current part. The same allele and p-value filters as in the first pass are applied
     * again.
     */
    private void pruningBetweenBlocks(File inputFile, int[][] breakIntervals, GenericObjectPool<LDProperty> ldPropertyObjectPool) throws IOException {
        double thresholdP = this.ldPruneOptions.pruneP;
        float ldR2Cutoff = this.ldPruneOptions.pruneR2;
        int windowSize = this.ldPruneOptions.pruneWindow * 1000;
        StringArray fieldsPrioritization = this.ldPruneOptions.pruneScoreField;

        GTBManager manager = new GTBManager(inputFile);
        GTBReader annotVariantReader = new GTBReader(inputFile);
        GTBWriter writer = GTBWriter.setOutput(inputFile)
                .addFields(manager.getAllFields())
                .instance(breakIntervals.length);
        writer.addMeta(manager.getMeta());

        List<Variant> unprunedVariants = new List<>();
        for (int i = 0; i < breakIntervals.length; i++) {
            // Example with window 500000: parts spanning 1..10000000 and 11000000..20000000 become
            // 500001..9500000 and 11500000..19500000, so variants from 9500000 through 11500000
            // are buffered. The arrays are changed in place.
            breakIntervals[i][0] += windowSize;
            breakIntervals[i][1] -= windowSize;
        }

        Variant variant;
        int firstPos = 0;
        int steppedIntervalIndex = 0;
        ThreadQueue threadPool = new ThreadQueue(writer.numOfParts());
        while ((variant = annotVariantReader.read()) != null) {
            if (variant.numOfAlleles() <= 1) {
                continue;
            }

            if (this.pFieldLabels != null) {
                // if not in a significant sites, skip
                boolean isLess = false;
                for (String pFieldLabel : pFieldLabels) {
                    double p = (Double) variant.getProperty(pFieldLabel);
                    if (p <= thresholdP) {
                        isLess = true;
                        break;
                    }
                }
                if (!isLess) {
                    continue;
                }
            }

            // Past the shrunk end of the current interval, and not in the last interval: a variant
            // beyond the next interval's shrunk start closes the gap, which sends the buffer to a
            // task and moves this variant into the next part; otherwise it is buffered.
            if (variant.getPosition() >= breakIntervals[steppedIntervalIndex][1] && steppedIntervalIndex != breakIntervals.length - 1) {
                if (variant.getPosition() > breakIntervals[steppedIntervalIndex + 1][0]) {
                    int finalSteppedIntervalIndex = steppedIntervalIndex;
                    threadPool.addTask(new WriteIntervalTask(unprunedVariants, fieldsPrioritization, ldR2Cutoff, writer, finalSteppedIntervalIndex, ldPropertyObjectPool));
                    unprunedVariants.clear();
                    steppedIntervalIndex++;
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
        threadPool.addTask(new WriteIntervalTask(unprunedVariants, fieldsPrioritization, ldR2Cutoff, writer, steppedIntervalIndex, ldPropertyObjectPool));
        threadPool.close();

        annotVariantReader.close();
        writer.close();
    }

    /**
     * Prunes one snapshot of a boundary buffer with fresh LD maps and genotype readers, and writes
     * the survivors, without genotypes, to the given writer part. Tasks run on the thread queue,
     * possibly at the same time as the reading loop keeps writing to other parts.
     */
    private class WriteIntervalTask implements ITask {

        List<Variant> unprunedVariants;
        StringArray fieldsPrioritization;
        float ldR2Cutoff;
        GTBWriter writer;
        int finalSteppedIntervalIndex;
        GenericObjectPool<LDProperty> ldPropertyObjectPool;

        public WriteIntervalTask(List<Variant> unprunedVariants,
                                 StringArray fieldsPrioritization,
                                 float ldR2Cutoff,
                                 GTBWriter writer,
                                 int finalSteppedIntervalIndex,
                                 GenericObjectPool<LDProperty> ldPropertyObjectPool) {
            // The list is copied so that clearing the caller's buffer after submission does not
            // empty this task's input.
            this.unprunedVariants = new List<>(unprunedVariants);
            this.fieldsPrioritization = fieldsPrioritization;
            this.ldR2Cutoff = ldR2Cutoff;
            this.writer = writer;
            this.finalSteppedIntervalIndex = finalSteppedIntervalIndex;
            this.ldPropertyObjectPool = ldPropertyObjectPool;
        }

        @Override
        public void execute(Status status, Context context) throws Exception, Error {
            TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
            TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();
            Map<String, GTBReader> gtyReaders = new THashMap<>();
            List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, fieldsPrioritization, ldR2Cutoff, ldPruneOptions.pruneWindow * 1000, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            // Genotype readers are closed before writing because the survivors no longer need
            // genotype access.
            for (GTBReader gtyReader : gtyReaders.values()) {
                gtyReader.close();
            }
            for (Variant variant1 : tmpPrunedVariants) {
                LDProperty property = (LDProperty) variant1.getProperty(LDProperty.class.getName());
                if (property != null) {
                    ldPropertyObjectPool.returnObject(property);
                }
                variant1.setGenotypes(null);
                writer.write(finalSteppedIntervalIndex, variant1);
            }
        }
    }


    /**
     * Orders LD pairs by their score arrays element by element, assuming both arrays have the same
     * length. A NaN score sorts before any number, and the first differing score decides; for
     * example, {NaN, 3} vs {0.1, 2} gives -1. Because interval is 0, every score is compared with
     * Double.compare; a positive interval would compare the first score by its floor(s / interval)
     * bucket.
     */
    Comparator<LDPairs> ldPairsComparator = (o1, o2) -> {
        int size = o1.scores.length;
        final double interval = 0d;
        for (int i = 0; i < size; i++) {
            double s0 = o1.scores[i];
            double s1 = o2.scores[i];

            boolean isNaN0 = Double.isNaN(s0);
            boolean isNaN1 = Double.isNaN(s1);
            if (isNaN0 != isNaN1) {
                return isNaN0 ? -1 : 1;
            } else if (!isNaN0) {
                if (interval > 0 && i == 0) {
                    long key0 = (long) Math.floor(s0 / interval);
                    long key1 = (long) Math.floor(s1 / interval);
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
        }
        return 0;
    };

    /**
     * Orders variants by their source file id string, then by their stored file pointer; both
     * properties must be present, and the pointer must be stored as a Long.
     */
    Comparator<Variant> varFileIDComparator = (o1, o2) -> {
        int cmp = o1.getProperty("SOURCE@FILE_ID").toString().compareTo(o2.getProperty("SOURCE@FILE_ID").toString());
        if (cmp == 0) {
            long p1 = (long) o1.getProperty("SOURCE@FILE_POINTER");
            long p2 = (long) o2.getProperty("SOURCE@FILE_POINTER");
            cmp = Long.compare(p1, p2);
        }
        return cmp;
    };

    /**
     * Joins the options that change the result into a string such as "1.0E-5|500|0.2|.|." and
     * hashes it, so changing any of them gives a new tracker key and forces a rerun.
     */
    private String digest() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(ldPruneOptions.pruneP).
                append('|').append(ldPruneOptions.pruneWindow).
                append('|').append(ldPruneOptions.pruneR2).
                append('|').append(ldPruneOptions.associationOptionSet == null ? "." : ldPruneOptions.associationOptionSet.hashCode()).
                append('|').append(ldPruneOptions.pruneScoreField == null ? "." : ldPruneOptions.pruneScoreField.toString());
        return ITrack.digest(sb.toString());
    }

}
