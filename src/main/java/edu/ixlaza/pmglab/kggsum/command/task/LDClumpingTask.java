/*
 * Removes variants in linkage disequilibrium from an annotated variant set, optionally after a
 * p-value filter, and publishes the result as the new base variant set in the shared Context.
 * execute resolves the trait names first. It then reuses a tracked earlier result when the input
 * file and the parameters match. Otherwise it handles each chromosome in turn: the chromosome's
 * records are split among threads, each part is streamed through pruningInBlocks with a sliding
 * position window, and pruningBetweenBlocks then re-prunes the variants near the seams between
 * parts. Per-chromosome files are merged when there are several, and the output is sorted or
 * indexed as needed.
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
import edu.ixlaza.pmglab.ccf.type.FieldType;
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
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kggsum.command.converter.LDPruneOption;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongDoubleMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Task that reads "AnnotationBaseVariantSet", "UpdatedBaseVariantSet" and "SubjectNumInRefVCF"
 * from the Context. It writes back the pruned file, the flag and the retained variant count.
 */
public class LDClumpingTask implements ITask {
    File outputFile;
    /**
     * When true, a variant is kept only if its index-trait p-value is at most the threshold; when
     * false, only if it is above it. In the false case the log calls the run pruning rather than
     * clumping.
     */
    boolean isLess;
    double pValueThreshold;
    /**
     * Null or "fixed" (in any letter case) skips multiple-testing correction; any other value is
     * passed to Utility.multipleTestCorrection.
     */
    String pCorrectMethod;
    String[] traitNames;
    /**
     * Zero-based position in the global group-name array of the group whose first name becomes the
     * index trait; -1 means unset.
     */
    int indexPTrait = -1;
    String indexPTraitName = null;
    float ldCutoff;
    int threadNum;
    /**
     * Window width in base positions. It decides when buffered variants are written out, and it
     * widens the seam zones that are re-pruned between blocks.
     */
    int scanLDWindowSize = 10000000;
    /**
     * Non-p fields handed to LDPruner as priorities; stays null when no prioritized field is
     * requested.
     */
    String[] fieldsPrioritization = null;
    String[] pFieldsPrioritization = null;
    /**
     * Address handed to the correction routine.
     */
    InetSocketAddress rServer;

    /**
     * Builds a task from explicit trait names. indexPTrait stays -1 and traitNames stays non-null,
     * so execute keeps these names.
     */
    public LDClumpingTask(String outputFilePath, boolean prioritizeGeneFeature, boolean isLess, double pValueThreshold,
                          String[] traitNames, float ldCutoff, int threadNum) {
        this.outputFile = new File(outputFilePath);
        this.isLess = isLess;
        this.pValueThreshold = pValueThreshold;
        this.traitNames = traitNames;
        this.ldCutoff = ldCutoff;
        this.threadNum = threadNum;

        // fields priority
        List<String> prioritizedFields = new List<>();


        // For clumping, each trait contributes its "@P" field; e.g. traits {"T1","T2"} give
        // {"T1@P","T2@P"}. indexPTraitName stays null until execute picks traitNames[0].
        if (isLess && traitNames != null) {
            pFieldsPrioritization = new String[traitNames.length];
            for (int i = 0; i < pFieldsPrioritization.length; i++) {
                pFieldsPrioritization[i] = traitNames[i] + "@P";
            }
        } else {
            // In the pruning case traitNames must be non-null, because its first entry becomes the
            // index trait straight away.
            assert traitNames != null;

            indexPTraitName = traitNames[0];
        }

        // gene field
        if (prioritizeGeneFeature) {
            prioritizedFields.add("GeneFeature@MarkGeneFeature");
        }
        // Null rather than an empty array is kept when nothing is prioritized, and digest renders
        // that as ".".
        if (!prioritizedFields.isEmpty()) {
            fieldsPrioritization = prioritizedFields.toArray(new String[0]);
        }
    }

    /**
     * Builds a task from LDPruneOption. traitNames is left null, so execute fills it from the
     * global group names.
     */
    public LDClumpingTask(File outputFilePath, LDPruneOption ldPruneOption, InetSocketAddress rServer, boolean prioritizeGeneFeature, boolean makeDir, int threadNum) {
        if (makeDir) {
            // With makeDir, the output becomes <outputFilePath>/LDClumpingTask/<annotation file
            // name>. The directory is created before the inner file path is derived.
            this.outputFile = FileUtils.getSubFile(outputFilePath, this.getClass().getSimpleName());
            this.outputFile.mkdirs();
            this.outputFile = FileUtils.getSubFile(outputFile, InputOutputFileSet.getAnnotationFileName());
        } else {
            this.outputFile = outputFilePath;
        }

        // This form clumps, applying the p-value cutoff.
        this.isLess = true;
        // pIndex is one-based, so pIndex 1 selects group 0.
        this.indexPTrait = ldPruneOption.pIndex - 1;
        this.pValueThreshold = ldPruneOption.pCut;
        this.pCorrectMethod = ldPruneOption.pCorrect;
        this.rServer = rServer;
        this.ldCutoff = ldPruneOption.r2Cut;

        this.threadNum = threadNum;

        // fields priority
        List<String> prioritizedFields = new List<>();

        // gene field
        if (prioritizeGeneFeature) {
            prioritizedFields.add("GeneFeature@MarkGeneFeature");
        }
        if (!prioritizedFields.isEmpty()) {
            fieldsPrioritization = prioritizedFields.toArray(new String[0]);
        }
    }

    /**
     * The output path either comes from the task tracker or is computed again. In both branches it
     * is published as "AnnotationBaseVariantSet".
     */
    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        // This Boolean is unboxed in the rerun test below, so the Context must hold a value for
        // this key.
        Boolean updatedBaseVariantSet = context.cast("UpdatedBaseVariantSet");

        // Trait names are rebuilt from every summary-file group when an index group was configured
        // or no names were given. For example, groups [[A,B],[C]] with indexPTrait 1 give
        // traitNames {A,B,C}, index trait C and p fields {A@P,B@P,C@P}.
        if (indexPTrait >= 0 || traitNames == null) {
            List<String>[] groupNameList = SetupApplication.globalGroupNameManger.getAllSumFileGroupNames();

            List<String> allGroupNames = new List<>();
            for (List<String> strings : groupNameList) {
                allGroupNames.addAll(strings);
            }
            traitNames = allGroupNames.toArray(new String[0]);

            indexPTraitName = indexPTrait >= 0 ? groupNameList[indexPTrait].fastGet(0) : traitNames[0];

            if (isLess && traitNames != null) {
                pFieldsPrioritization = new String[traitNames.length];
                for (int i = 0; i < pFieldsPrioritization.length; i++) {
                    pFieldsPrioritization[i] = traitNames[i] + "@P";
                }
            }
        } else if (indexPTraitName == null) {
            // Reached with explicitly named traits when no index trait was chosen yet.
            indexPTraitName = traitNames[0];
        }

        // query the previous result from the task tracker
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), digest());

        // The key combines the class name, the input file's MD5 and digest(), so a change to the
        // input or to any digested parameter forces a rerun.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // After the recorded path is adopted, the existence check and the final publication both
        // refer to the earlier result.
        outputPathOpt.ifPresent(file -> outputFile = file);

        // rerun unless a previous result can be reused
        if (updatedBaseVariantSet || !outputFile.exists() || !outputPathOpt.isPresent()) {
            // correct the p-values
            String pcutCorrectMethod = pCorrectMethod;
            // Both entries start at the raw cutoff. Entry 1 is the value handed to every filter,
            // and the array itself is passed to the correction call.
            double[] thresholds = {pValueThreshold, pValueThreshold};

            TLongDoubleMap varCorrectedPMap;

            // Without a correction the map stays null, so no "@Q" column is written and no Q
            // lookup happens in the pruning passes.
            if (pcutCorrectMethod != null && !pcutCorrectMethod.equalsIgnoreCase("fixed")) {
                varCorrectedPMap = Utility.multipleTestCorrection(inputFile, indexPTraitName + "@P", pcutCorrectMethod, thresholds, rServer);
            } else {
                varCorrectedPMap = null;
            }

            GTBManager manager = new GTBManager(inputFile);
            // The chromosome tags from this indexer drive the per-chromosome loop, and each tag's
            // buckets give its record index range.
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);
            SetupApplication.GlobalLogger.info("Pruning variants ...");

            // compute the number of variants (before LD pruning)
            long initialVarNum = manager.numOfVariants();

            // init progress bar
            MultiProgressBar progressBar = new MultiProgressBar.Builder().setRenderers(new TextProgressRenderers().add("ReadIn", "variants").add("Retained", "variants")).build();

            // read the meta
            ICCFMeta meta = manager.getMeta();

            // More than one chromosome means per-chromosome temporary files plus a merge step.
            int chromNum = chromosomeTree.getTags().size();
            List<GTBManager> convertedInputFiles = new List<>();

            // init the field names
            Set<String> neededFields = new HashSet<>();
            if (fieldsPrioritization != null) {
                neededFields.addAll(Arrays.asList(fieldsPrioritization));
            }
            if (pFieldsPrioritization != null) {
                neededFields.addAll(Arrays.asList(pFieldsPrioritization));
            }
            // With trait names, the gene-feature fields present in the input and every field of
            // each trait group are read, so they can be written to the output.
            if (traitNames != null) {
                // add the most relative fields for feasibility
                if (manager.containsField("GeneFeature@MarkFeatureGene")) {
                    neededFields.add("GeneFeature@MarkFeatureGene");
                }

                if (manager.containsField("GeneFeature@StuckGenes")) {
                    neededFields.add("GeneFeature@StuckGenes");
                }

                // HitGeneFeatures is added whenever HitGenes exists.
                if (manager.containsField("GeneFeature@HitGenes")) {
                    neededFields.add("GeneFeature@HitGenes");
                    neededFields.add("GeneFeature@HitGeneFeatures");
                }

                for (String groupName : traitNames) {
                    FieldGroupMeta group = manager.getFieldGroup(groupName);
                    for (FieldMeta field : group) {
                        neededFields.add(field.fullName());
                    }
                }
            }
            // The source file id and pointer are always read, because varFileIDComparator orders
            // variants by them.
            neededFields.add("SOURCE@FILE_ID");
            neededFields.add("SOURCE@FILE_POINTER");

            // The writers below take their field list from this reader option.
            GTBReaderOption readerOption = new GTBReaderOption(manager, false, false).addFields(neededFields);

            // read the sample number
            Integer subjectNumInRefVCF = context.cast("SubjectNumInRefVCF");

            // init the object pool
            GenericObjectPool<LDProperty> ldPropertyObjectPool = new GenericObjectPool<>(() -> new LDProperty(subjectNumInRefVCF));

            // Chromosomes are processed one after another; within one chromosome, the parts run in
            // parallel.
            for (Chromosome chromosome : chromosomeTree.getTags()) {
                RefinedIntBuckets buckets = chromosomeTree.getTag(chromosome);

                // init the reader and writer
                GTBReader annotVariantReader = new GTBReader(readerOption);
                annotVariantReader.limit(buckets.getRecordIndexRange());
                // part may return fewer readers than requested, so threadNum0, the actual count,
                // sizes the writer, the pool and the interval arrays.
                List<GTBReader> partReaders = annotVariantReader.part(threadNum);
                int threadNum0 = partReaders.size();

                File chromFile;
                if (chromNum > 1) {
                    // For example, output "res" and chromosome "2" give "res.2". With a single
                    // chromosome, the pruned records go straight to the output file.
                    chromFile = new File(outputFile + "." + chromosome.getName());
                } else {
                    chromFile = outputFile;
                }

                GTBWriter.Builder builder = GTBWriter.setOutput(chromFile).addFields(readerOption.getAllFields());
                // The extra float64 "@Q" column exists only when corrected values were computed.
                if (varCorrectedPMap != null) {
                    builder.addField(FieldMeta.of(indexPTraitName + "@Q", FieldType.float64));
                }
                // There is one writer part per reader part, so each thread writes to its own
                // index.
                GTBWriter writers = builder.instance(threadNum0);

                // write the meta
                writers.addMeta(meta);

                // init the thread pool
                ThreadQueue threadPool = new ThreadQueue(threadNum0);

                // init the start and end variation positions besides which it is allowed to perform LD pruning
                int[][] breakIntervals = new int[threadNum0][2];

                // start the threads
                for (int index = 0; index < threadNum0; index++) {
                    // Equal to index, since index is below threadNum0; the lambda needs an
                    // effectively final copy to capture.
                    int writerIndex = index % threadNum0;
                    // set the executed task
                    threadPool.addTask((status1, context1) -> {
                        // -1 marks the part as having written nothing. pruningInBlocks overwrites
                        // it with the first and the largest written positions.
                        Arrays.fill(breakIntervals[writerIndex], -1);

                        pruningInBlocks(partReaders.get(writerIndex),
                                progressBar,
                                writers,
                                writerIndex,
                                breakIntervals[writerIndex],
                                ldPropertyObjectPool,
                                varCorrectedPMap,
                                thresholds[1]
                        );
                    });
                }

                // block and wait.
                threadPool.close();

                // Readers and writer are closed only after the pool has drained, so every part is
                // finished before chromFile is read again.
                for (GTBReader gtbReader : partReaders) {
                    gtbReader.close();
                }
                partReaders.clear();
                writers.close();

                // Parts that wrote nothing keep [-1,-1] and are dropped, so the seam pass sees
                // only intervals with data, kept in part order.
                List<int[]> nonEmptyIntervals = new List<>();
                for (int index = 0; index < threadNum0; index++) {
                    if (breakIntervals[index][1] >= 0) {
                        nonEmptyIntervals.add(breakIntervals[index]);
                    }
                }

                if (!nonEmptyIntervals.isEmpty()) {
                    // The seam pass rewrites chromFile in place.
                    pruningBetweenBlocks(chromFile,
                            nonEmptyIntervals.toArray(new int[0][0]),
                            ldPropertyObjectPool,
                            thresholds[1]);
                }

                // The chromosome file is reopened after both passes so the merge step can read it.
                GTBManager convertedInputFile = new GTBManager(chromFile);
                convertedInputFiles.add(convertedInputFile);
            }

            progressBar.close();

            // The pool is emptied once every chromosome is done.
            ldPropertyObjectPool.clear();
            if (chromNum > 1) {
                // combine the files
                Processor.setInputs(convertedInputFiles.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(outputFile), (inputs, output) -> {
                            // The merged output takes its fields, meta and individuals from the
                            // first chromosome file.
                            output.addFields(inputs.fastGet(0).getAllFields());
                            output.addMeta(inputs.fastGet(0).getMeta());
                            output.addIndividuals(inputs.fastGet(0).getIndividuals());
                        })
                        .bridge(new Variant2Variant())
                        .submit(threadNum);

                for (GTBManager gtb : convertedInputFiles) {
                    // Per-chromosome files are deleted when the JVM exits, not immediately.
                    gtb.getFile().deleteOnExit();
                }
            }

            // manager now refers to the final output, whose variant count is logged and published.
            manager = new GTBManager(outputFile);
            if (isLess) {
                SetupApplication.GlobalLogger.info("{} out of {} variants are retained after LD clumping by the R^2 ({}) and p-value ({}) cutoffs.", manager.numOfVariants(), initialVarNum, ldCutoff, pValueThreshold);
            } else {
                SetupApplication.GlobalLogger.info("{} out of {} variants are retained after LD pruning by the R^2 ({}) cutoff.", manager.numOfVariants(), initialVarNum, ldCutoff);
            }

            // An unordered output is sorted in place and re-indexed; an ordered one gets an index
            // only when it has none.
            GTBSorter sorter = GTBSorter.setInput(outputFile);
            if (!sorter.isOrdered(threadNum)) {
                sorter.sort(outputFile, threadNum, true);
                GTBIndexer.setInput(outputFile).save(threadNum);
            } else {
                if (new GTBManager(outputFile).getIndexer() == null) {
                    GTBIndexer.setInput(outputFile).save(threadNum);
                }
            }

            // update the variant information
            context.put("UpdatedBaseVariantSet", true);
            context.put("RetainedAnnotationBaseVariantNumber", manager.numOfVariants());

            // update the task information
            completeTaskResult.setOutputPath(outputFile);
            // Records the output path under this task's key, so a later run with the same input
            // and parameters can skip the work.
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        } else {
            // Reached only when the flag is false, the output exists and the tracker had a result,
            // so false is passed on.
            context.put("UpdatedBaseVariantSet", updatedBaseVariantSet);

            GTBManager manager = new GTBManager(outputFile);

            // update the variant information
            context.put("RetainedAnnotationBaseVariantNumber", manager.numOfVariants());
        }

        // update the variant information
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Streams one part of a chromosome, filters variants by allele count and p-value, prunes them
     * in batches, and writes the survivors to part writerIndex. startEndPos records the first and
     * the largest written positions. Variants move through three buffers: unpruned holds raw
     * arrivals, prepruned holds batch survivors awaiting cross-batch checks, and retained holds
     * temporary or final survivors.
     */
    private void pruningInBlocks(
            GTBReader annotVariantReader,
            MultiProgressBar progressBar,
            GTBWriter writers, int writerIndex, int[] startEndPos,
            GenericObjectPool<LDProperty> ldPropertyObjectPool,
            TLongDoubleMap varIDQValueMap,
            double correctedpValueThreshold
    ) throws IOException {
        // init the buffer for LD pruning
        int checkingNum = 1000;

        // Genotype readers opened through LDPruner, keyed by name; they are closed at the end of
        // this method.
        Map<String, GTBReader> gtyReaders = new THashMap<>();
        List<Variant> retainedVariants = new List<>();
        List<Variant> preprunedVariants = new List<>();
        List<Variant> unprunedVariants = new List<>();

        String pFieldLabel = null;

        if (traitNames != null) {
            pFieldLabel = indexPTraitName + "@P";
        }

        // init the Q-value
        boolean hasQValues = varIDQValueMap != null;

        String qFieldLabel = null;

        if (hasQValues && traitNames != null) {
            qFieldLabel = indexPTraitName + "@Q";
        }

        Variant variant;

        // Position of the oldest buffered variant, which serves as the reference for the window
        // test.
        int firstPos = 0;

        // LD caches keyed by variant position and shared by every pruning call in this part; a
        // written variant's entries are removed.
        TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
        TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();

        while ((variant = annotVariantReader.read()) != null) {
            progressBar.step(1, 0);

            // Variants with a single allele are skipped and never written.
            if (variant.numOfAlleles() > 1) {
                // p filter
                if (pFieldLabel != null) {
                    // The property must hold a Double; it is the index trait's p-value for this
                    // record.
                    double p = (double) variant.getProperty(pFieldLabel);
                    // trim when p filter failed
                    if (Double.isNaN(p) || (isLess ? p > correctedpValueThreshold : p <= correctedpValueThreshold)) {
                        // With isLess and threshold 5e-8, p 1e-6 is dropped and p 1e-9 is kept. A
                        // NaN p-value is always dropped.
                        continue;
                    }
                }

                // store the record index to look up the Q-value when writing
                variant.setProperty(qFieldLabel, annotVariantReader.tell() - 1);

                // Starting a fresh raw batch resets the window reference.
                if (unprunedVariants.isEmpty()) {
                    firstPos = variant.getPosition();
                }

                // check whether the variant leaves the scanning window
                if (variant.getPosition() - firstPos > scanLDWindowSize) {
                    // register current variant
                    unprunedVariants.add(variant);

                    // LD pruning for the unpruned snps
                    List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, this.ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                    unprunedVariants.clear();
                    preprunedVariants.addAll(tmpPrunedVariants);

                    // LD pruning for the pre-pruned snps
                    tmpPrunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, this.ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                    // The second pass tests pairs between earlier survivors and the newly pruned
                    // batch. It runs only once the current variant lies more than the window
                    // beyond firstPos, e.g. firstPos 1,000,000 and position 11,000,001.
                    preprunedVariants.clear();
                    preprunedVariants.addAll(tmpPrunedVariants);

                    // count the head elements that are out of the window of the current variant
                    int t = 0;
                    int size = preprunedVariants.size();
                    // Head variants more than the window behind the current one are treated as
                    // final and written out. At position 11,000,001, for instance, every buffered
                    // variant below 1,000,001 qualifies.
                    while (t < size && variant.getPosition() - preprunedVariants.get(t).getPosition() > scanLDWindowSize) {
                        t++;
                    }

                    // write out the head variants that are out of the window
                    if (t > 0) {
                        // update the start position of break intervals
                        if (startEndPos[0] < 0) {
                            // The part's start is the position of the first variant it writes.
                            startEndPos[0] = preprunedVariants.get(0).getPosition();
                        }

                        // write the retained variants
                        for (int i = 0; i < t; i++) {
                            variant = preprunedVariants.get(i);

                            // get rid of the record in buffer
                            simplifiedLDUpper.remove(variant.getPosition());
                            simplifiedLDLower.remove(variant.getPosition());

                            LDProperty property = (LDProperty) variant.getProperty(LDProperty.class.getName());

                            // clear the data
                            if (property != null) {
                                // Returning the LDProperty to the pool lets later variants reuse
                                // it.
                                ldPropertyObjectPool.returnObject(property);
                            }

                            variant.setGenotypes(null);

                            // reset the q-value
                            if (hasQValues) {
                                // The property holds the record index stored earlier, which is
                                // swapped here for the corrected value from the map.
                                long id = (long) variant.getProperty(qFieldLabel);

                                // look up the Q value
                                double q = varIDQValueMap.get(id);

                                // set the q value
                                variant.setProperty(qFieldLabel, q);
                            }

                            // register current variant
                            writers.write(writerIndex, variant);

                            // Step on the second bar, which counts retained variants.
                            progressBar.step(1, 1);
                        }

                        // After the loop, variant is the last head variant written, and the larger
                        // of the two positions is kept as the part's end.
                        if (startEndPos[1] < variant.getPosition()) {
                            startEndPos[1] = variant.getPosition();
                        }

                        // clear the unused
                        retainedVariants.clear();
                        // Variants still inside the window stay in prepruned by way of
                        // retainedVariants, which is emptied again so the final flush starts
                        // empty.
                        retainedVariants.addAll(preprunedVariants.subList(t, preprunedVariants.size()));

                        // clear the preprunedVariants and put the unpruned variants into the preprunedVariants
                        preprunedVariants.clear();
                        preprunedVariants.addAll(retainedVariants);
                        retainedVariants.clear();
                    }

                    if (!preprunedVariants.isEmpty()) {
                        // The oldest kept survivor becomes the new window reference. If none
                        // remain, firstPos is reset when the next raw variant arrives.
                        firstPos = preprunedVariants.get(0).getPosition();
                    }
                } else {
                    // register current variant
                    unprunedVariants.add(variant);

                    // Without a window crossing, raw variants are still pruned after every 1000
                    // arrivals.
                    if (unprunedVariants.size() >= checkingNum) {
                        // LD pruning for the unpruned snps
                        List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, this.ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
                        unprunedVariants.clear();
                        preprunedVariants.addAll(tmpPrunedVariants);

                        // The window reference moves to the oldest survivor, so the window is
                        // measured from variants still buffered.
                        firstPos = preprunedVariants.get(0).getPosition();
                    }
                }
            }
        }

        // LD pruning for the unpruned snps
        if (!unprunedVariants.isEmpty()) {
            // At end of input, the remaining raw variants get their own pass before the final
            // cross-check.
            List<Variant> tmpPrunedVariants = LDPruner.ldPruning(unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, this.ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            unprunedVariants.clear();
            preprunedVariants.addAll(tmpPrunedVariants);
        }

        if (!preprunedVariants.isEmpty()) {
            // Every survivor of this last pass is written below.
            List<Variant> prunedVariants = LDPruner.ldPruning(preprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, ldCutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);
            retainedVariants.addAll(prunedVariants);
            preprunedVariants.clear();
        }

        // register the variants
        for (Variant variant1 : retainedVariants) {
            // clear the data
            LDProperty property = (LDProperty) variant1.getProperty(LDProperty.class.getName());
            if (property != null) {
                ldPropertyObjectPool.returnObject(property);
            }

            // The genotypes are not carried into the output.
            variant1.setGenotypes(null);

            // replace the stored record index by the q-value
            if (hasQValues) {
                // Same swap of record index for Q-value as for the head variants above.
                long id = (long) variant1.getProperty(qFieldLabel);

                // look up the Q value
                double q = varIDQValueMap.get(id);

                // set the q value
                variant1.setProperty(qFieldLabel, q);
            }

            writers.write(writerIndex, variant1);

            progressBar.step(1, 1);
        }

        if (!retainedVariants.isEmpty()) {
            // If nothing was written during streaming, the first final variant sets the start.
            if (startEndPos[0] < 0) {
                startEndPos[0] = retainedVariants.get(0).getPosition();
            }

            // The last final variant can raise the part's end position.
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
     * Prunes one buffered seam zone on a pool thread and writes the survivors into a given writer
     * part. Each task uses its own genotype readers and its own LD caches.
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
                                 GenericObjectPool<LDProperty> ldPropertyObjectPool) {
            // A new List is built here because the caller clears its buffer right after
            // submitting.
            this.unprunedVariants = new List<>(unprunedVariants);
            this.ldPropertyObjectPool = ldPropertyObjectPool;
            this.fieldsPrioritization = fieldsPrioritization;
            this.ldR2Cutoff = ldR2Cutoff;
            this.writer = writer;
            this.finalSteppedIntervalIndex = finalSteppedIntervalIndex;
        }

        /**
         * Uses the enclosing task's pFieldsPrioritization, while the other priorities and the
         * cutoff come from the constructor.
         */
        @Override
        public void execute(Status status, Context context) throws Exception, Error {
            TIntObjectMap<TIntHashSet> simplifiedLDUpper = new TIntObjectHashMap<>();
            TIntObjectMap<TIntHashSet> simplifiedLDLower = new TIntObjectHashMap<>();

            Map<String, GTBReader> gtyReaders = new THashMap<>();

            // LD pruning on the copied boundary variants
            List<Variant> tmpPrunedVariants = LDPruner.ldPruning(this.unprunedVariants, gtyReaders, pFieldsPrioritization, fieldsPrioritization, this.ldR2Cutoff, varFileIDComparator, ldPairsComparator, simplifiedLDUpper, simplifiedLDLower, ldPropertyObjectPool);

            // The genotype readers are closed as soon as pruning returns, before anything is
            // written.
            for (GTBReader gtyReader : gtyReaders.values()) {
                gtyReader.close();
            }

            // Variants read back from the chromosome file already carry their final "@Q" values,
            // so no lookup is done here, and the progress bar is not stepped.
            for (Variant variant1 : tmpPrunedVariants) {
                // clear the data
                LDProperty property = (LDProperty) variant1.getProperty(LDProperty.class.getName());

                if (property != null) {
                    this.ldPropertyObjectPool.returnObject(property);
                }

                variant1.setGenotypes(null);

                // Survivors go to the part of the interval that precedes the seam.
                writer.write(finalSteppedIntervalIndex, variant1);
            }
        }
    }

    /**
     * Rereads a chromosome file written by the per-part pass and rewrites it in place, with one
     * writer part per non-empty interval. Interior variants are copied as they are. Variants near
     * a seam, which the parts pruned separately, are buffered and pruned jointly by
     * WriteIntervalTask.
     */
    private void pruningBetweenBlocks(File inputFile,
                                      int[][] breakIntervals,
                                      GenericObjectPool<LDProperty> ldPropertyObjectPool,
                                      double correctedPValueThreshold) throws IOException {
        GTBManager manager = new GTBManager(inputFile);
        GTBReader annotVariantReader = new GTBReader(inputFile);

        GTBWriter writer = GTBWriter.setOutput(inputFile).addFields(manager.getAllFields()).instance(breakIntervals.length);
        // write the meta
        writer.addMeta(manager.getMeta());

        List<Variant> unprunedVariants = new List<>();
        Variant variant;

        // handle the boundary problem
        for (int i = 0; i < breakIntervals.length; i++) {
            // Each interval shrinks by the window at both ends. For example, part 0 ending at
            // 50,000,000 and part 1 starting at 50,100,000 give a seam zone from 40,000,000 to
            // 60,100,000.
            breakIntervals[i][0] += scanLDWindowSize;
            breakIntervals[i][1] -= scanLDWindowSize;
        }

        int firstPos = 0;
        String pFieldLabel = null;
        if (traitNames != null) {
            pFieldLabel = indexPTraitName + "@P";
        }

        int steppedIntervalIndex = 0;

        // One pool thread per writer part.
        ThreadQueue threadPool = new ThreadQueue(writer.numOfParts());

        while ((variant = annotVariantReader.read()) != null) {
            if (variant.numOfAlleles() > 1) {
                // p filter
                if (pFieldLabel != null) {
                    // The same p filter as the first pass is applied again with the same
                    // threshold.
                    double p = (double) variant.getProperty(pFieldLabel);
                    // trim when p filter failed
                    if (isLess ? p > correctedPValueThreshold : p <= correctedPValueThreshold) {
                        continue;
                    }
                }

                // The last interval has no following seam, so its variants are always written
                // directly.
                if (variant.getPosition() >= breakIntervals[steppedIntervalIndex][1] && steppedIntervalIndex != breakIntervals.length - 1) {
                    // Crossing the next interval's shrunk start closes the current seam zone.
                    if (variant.getPosition() > breakIntervals[steppedIntervalIndex + 1][0]) {
                        // the variant enters the next interval: prune the buffered boundary variants
                        int finalSteppedIntervalIndex = steppedIntervalIndex;
                        threadPool.addTask(new WriteIntervalTask(unprunedVariants, fieldsPrioritization, this.ldCutoff, writer, finalSteppedIntervalIndex, ldPropertyObjectPool));

                        unprunedVariants.clear();

                        steppedIntervalIndex += 1;

                        // The first variant past the zone opens the next part.
                        writer.write(steppedIntervalIndex, variant);
                    } else {
                        unprunedVariants.add(variant);
                    }
                } else {
                    // Interior variants are written unchanged to the current part.
                    writer.write(steppedIntervalIndex, variant);
                }
            }
        }

        // Variants still buffered when the input ends (a last part shorter than the window) are
        // pruned jointly, as a closed zone is; the boundary tasks end before the writer is closed.
        threadPool.addTask(new WriteIntervalTask(unprunedVariants, fieldsPrioritization, this.ldCutoff, writer, steppedIntervalIndex, ldPropertyObjectPool));
        threadPool.close();

        annotVariantReader.close();
        writer.close();
    }

    /**
     * Orders LDPairs by their score arrays element by element, and the first differing element
     * decides. A NaN sorts before any number, and two NaNs count as equal at that element; e.g.
     * {NaN, 0.3} comes before {0.1, 0.2}.
     */
    Comparator<LDPairs> ldPairsComparator = (t0, t1) -> {
        // Both arrays are indexed up to t0's length.
        int size = t0.scores.length;
        double interval = 0;

        for (int i = 0; i < size; i++) {
            double s0 = t0.scores[i];
            double s1 = t1.scores[i];

            boolean isNaN0 = Double.isNaN(s0);
            boolean isNaN1 = Double.isNaN(s1);

            if (isNaN0 != isNaN1) {
                return isNaN0 ? -1 : 1;
            }

            if (!isNaN0) {
                if ((interval > 0) && (i == 1)) {
                    long key0 = (long) Math.floor(s0 / interval);
                    long key1 = (long) Math.floor(s1 / interval);

                    int comp = Long.compare(key0, key1);

                    if (comp != 0) {
                        return comp;
                    }
                } else {
                    // Plain numeric order for non-NaN scores.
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
     * Orders variants by source file id compared as text, then by file pointer. Because the ids
     * are compared as text, id "10" sorts before "9".
     */
    Comparator<Variant> varFileIDComparator = (o1, o2) -> {
        int cmp = o1.getProperty("SOURCE@FILE_ID").toString().compareTo(o2.getProperty("SOURCE@FILE_ID").toString());

        if (cmp == 0) {
            // start pointer
            long p1 = (long) o1.getProperty("SOURCE@FILE_POINTER");
            long p2 = (long) o2.getProperty("SOURCE@FILE_POINTER");

            cmp = Long.compare(p1, p2);
        }

        return cmp;
    };

    /**
     * Hashes every parameter that shapes the result, so a tracked earlier run is reused only when
     * all of them match. Null arrays are written as ".".
     */
    private String digest() {
        List<String> effectiveParams = new List<>();

        effectiveParams.add(String.valueOf(isLess));
        effectiveParams.add(String.valueOf(pValueThreshold));
        effectiveParams.add(pCorrectMethod);
        effectiveParams.add(traitNames == null ? "." : Arrays.toString(traitNames));
        effectiveParams.add(String.valueOf(ldCutoff));
        effectiveParams.add(String.valueOf(indexPTrait));
        effectiveParams.add(String.valueOf(indexPTraitName));
        effectiveParams.add(String.valueOf(scanLDWindowSize));
        effectiveParams.add(pFieldsPrioritization == null ? "." : Arrays.toString(pFieldsPrioritization));
        effectiveParams.add(fieldsPrioritization == null ? "." : Arrays.toString(fieldsPrioritization));

        // The values are joined with commas in a fixed order before hashing, so reordering these
        // lines changes every key.
        return ITrack.digest(effectiveParams.toString(","));
    }
}
