/*
 * Static helpers for a genotype analysis command. They set up log files and a tracking file in a
 * workspace, fingerprint files, export genotypes and run external tools, and map variants to gene
 * labels per chromosome on worker threads. They also sample and centre genotype rows, collect
 * score columns with their Spearman correlations, combine scores weighted by effective counts, and
 * correct p-values for multiple testing. checkWhetherOutputGenotypes sets
 * GeneralIOOptions.outputGtyFormat, and genotypOuputAndRunning swaps it for each tool and then
 * restores it. Parallel work goes through a ThreadQueue: workers write to per-part maps, a
 * synchronized set of lists, or distinct array rows or cells, and the results are read only after
 * await.
 */
package edu.ixlaza.pmglab.kgga.command;

import cern.colt.matrix.DoubleMatrix2D;

import ch.qos.logback.classic.Level;

import edu.ixlaza.pmglab.LogBackOptions;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.executor.IExecutor;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.FileTracker;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.task.OutputGenotypes2OtherTask;
import edu.ixlaza.pmglab.kgga.command.task.RunOtherToolTask;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.progressbar.ProgressBar;
import edu.ixlaza.pmglab.stat.EffectiveNumberEstimator;
import edu.ixlaza.pmglab.stat.SpearmanRankCorrelation;
import edu.ixlaza.pmglab.stat.Summary;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongDoubleMap;
import gnu.trove.map.hash.TLongDoubleHashMap;
import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.FileSystemException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single-constant enum: every helper is static except loadVariantByChromosome, which is called
 * through INSTANCE.
 */
public enum Utility {
    INSTANCE;

    /**
     * Makes sure the workspace directory exists, then adds two logback file appenders under its
     * log folder: one for INFO events and one for ERROR events.
     */
    public static void setCacheLog(File workspace) throws IOException {
        if(!workspace.exists()) {
            boolean mkdirs = workspace.mkdirs();
            // This throws only when mkdirs reports success but the directory is still absent; a
            // false return from mkdirs falls through to the appender setup.
            if (mkdirs && !workspace.exists()) throw new FileSystemException("Readonly file system: " + workspace);
        }

        if(System.getProperty("ccf.cache")==null){
        }

        // The predicate matches INFO exactly, so WARN and DEBUG events reach neither file; the
        // canonical path fixes the location even if the workspace was given relatively.
        LogBackOptions.addFileAppender(FileUtils.getSubFile(workspace.getCanonicalPath(), "/log/info.log"),
                level -> level.equals(Level.INFO),
                "%-5level %date{yyyy-MM-dd HH:mm:ss} %msg%n"
        );
        // This pattern also records the logger name, which logback abbreviates to fit 50
        // characters, so error lines show their source.
        LogBackOptions.addFileAppender(FileUtils.getSubFile(workspace.getCanonicalPath(), "/log/error.log"),
                level -> level.equals(Level.ERROR),
                "%-5level %date{yyyy-MM-dd HH:mm:ss} %logger{50} %msg%n");
    }

    /**
     * The tracker is set from inside a queued task, so it exists in the context only once the
     * workflow runs that task; call this before adding the tasks that should see the workspace's
     * .track file.
     */
    public static void addTrack(IExecutor<?> workflow, File workspace) {
        workflow.addTask((status, context) -> {
            context.setTracker(new FileTracker(FileUtils.getSubFile(workspace.getCanonicalPath(), ".track")));
        });
    }

    /**
     * The fingerprint is built from file metadata, not content: the canonical path, length and
     * last-modified time joined by "|", then digested. An edit that keeps both size and
     * modification time yields the same digest.
     */
    public static String MD5File(File file) throws IOException {
        String msg = file.getCanonicalPath() + "|" + file.length() + "|" + file.lastModified() + "|";
        return ITrack.digest(msg);
    }

    /**
     * Same fingerprint for a LiveFile, but it uses getPath rather than a canonical path, so two
     * spellings of one path give different digests.
     */
    public static String MD5File(LiveFile file) throws IOException {
        String msg = file.getPath() + "|" + file.length() + "|" + file.lastModifyTime() + "|";
        return ITrack.digest(msg);
    }

    /**
     * Runs the optional plain export first. Then, for PLINK2, PLINK and GCTA in that order, it
     * runs each tool whose option set is present: if needed it re-exports genotypes in the tool's
     * input type, writes a sample file, runs the tool, and restores outputGtyFormat before the
     * next tool.
     */
    public static void genotypOuputAndRunning(GeneralIOOptions generalIOOptions, File workspace, Executor workflow) throws IOException {
        if(generalIOOptions.outputGtyFormat != null){
            workflow.addTask(new OutputGenotypes2OtherTask(generalIOOptions, workspace));
            // Executing and then clearing makes this export a run of its own, so later execute
            // calls on the same workflow do not repeat it.
            workflow.execute();
            workflow.clearTasks();
        }

        if (generalIOOptions.plink2OptionsSet != null) {
            // Starts as the tool's input type. If that differs from the current output format, the
            // export below is queued in the tool's type, and type keeps the previous format so it
            // can be put back afterwards.
            InputType type = generalIOOptions.plink2OptionsSet.getInputGTYType();
            if (type != generalIOOptions.outputGtyFormat) {
                type = generalIOOptions.outputGtyFormat;
                generalIOOptions.outputGtyFormat = generalIOOptions.plink2OptionsSet.getInputGTYType();
                workflow.addTask(new OutputGenotypes2OtherTask(generalIOOptions, workspace));
            }
            // Writes a .fam for PLINK_BED or a .psam for PLINK_PGEN, chosen by type and named
            // after the annotation file's base name; any other type writes no sample file.
            if (type == InputType.PLINK_BED){
                GlobalPedIndividuals.getIndividuals().export2PlinkFamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".fam"));
            }
            else if (type == InputType.PLINK_PGEN){
                GlobalPedIndividuals.getIndividuals().export2PlinkSamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".psam"));
            }
            // The tool task is queued after any export above, so one execute call writes the
            // genotypes and then runs the tool on them.
            workflow.addTask(new RunOtherToolTask(generalIOOptions, workspace));
            workflow.execute();
            workflow.clearTasks();
            // Restoring the format makes the next tool block compare against the same starting
            // format rather than the previous tool's type.
            generalIOOptions.outputGtyFormat = type;
        }

        // Same swap, export, sample-file and run sequence for the PLINK option set.
        if (generalIOOptions.plinkOptionsSet != null) {
            InputType type = generalIOOptions.plinkOptionsSet.getInputGTYType();
            if (type != generalIOOptions.outputGtyFormat) {
                type = generalIOOptions.outputGtyFormat;
                generalIOOptions.outputGtyFormat = generalIOOptions.plinkOptionsSet.getInputGTYType();
                workflow.addTask(new OutputGenotypes2OtherTask(generalIOOptions, workspace));
            }
            if (type == InputType.PLINK_BED){
                GlobalPedIndividuals.getIndividuals().export2PlinkFamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".fam"));
            }
            else if (type == InputType.PLINK_PGEN){
                GlobalPedIndividuals.getIndividuals().export2PlinkSamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".psam"));
            }
            workflow.addTask(new RunOtherToolTask(generalIOOptions, workspace));
            workflow.execute();
            workflow.clearTasks();
            generalIOOptions.outputGtyFormat = type;
        }

        // Same sequence for the GCTA option set.
        if (generalIOOptions.gctaOptionsSet != null) {
            InputType type = generalIOOptions.gctaOptionsSet.getInputGTYType();
            if (type != generalIOOptions.outputGtyFormat) {
                type = generalIOOptions.outputGtyFormat;
                generalIOOptions.outputGtyFormat = generalIOOptions.gctaOptionsSet.getInputGTYType();
                workflow.addTask(new OutputGenotypes2OtherTask(generalIOOptions, workspace));
            }
            if (type == InputType.PLINK_BED){
                GlobalPedIndividuals.getIndividuals().export2PlinkFamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".fam"));
            }
            else if (type == InputType.PLINK_PGEN){
                GlobalPedIndividuals.getIndividuals().export2PlinkSamFile(FileUtils.getSubFile(workspace, InputOutputFileSet.getAnnotationFileNameNoExtension() + ".psam"));
            }
            workflow.addTask(new RunOtherToolTask(generalIOOptions, workspace));
            workflow.execute();
            workflow.clearTasks();
            generalIOOptions.outputGtyFormat = type;
        }

    }

    /**
     * Sets the output format from the first option set present, checked in the order PLINK, GCTA,
     * PLINK2. With none present, outputGtyFormat is left unchanged.
     */
    public static void checkWhetherOutputGenotypes(GeneralIOOptions generalIOOptions) {
        if(generalIOOptions.plinkOptionsSet != null){
            generalIOOptions.outputGtyFormat = generalIOOptions.plinkOptionsSet.getInputGTYType();
        } else if (generalIOOptions.gctaOptionsSet != null) {
            generalIOOptions.outputGtyFormat = generalIOOptions.gctaOptionsSet.getInputGTYType();
        } else if(generalIOOptions.plink2OptionsSet != null) {
            generalIOOptions.outputGtyFormat = generalIOOptions.plink2OptionsSet.getInputGTYType();
        }

    }

    /**
     * For each chromosome that has index buckets, it reads that chromosome's records in threadNum
     * parts and lists each record index under every gene label the record hits. The labels from
     * all parts are then merged. The result maps chromosome name to label to a list of record
     * indexes; the label is the gene ID, or "gene#regionType" when considerRegionType is set.
     */
    public static Map<String, Map<String, NamedVarInt64RangeList>> assignVariant2GeneRegions(int threadNum, GTBManager manager, CCFIntIndexer<Chromosome> chromosomeTree, boolean considerRegionType) throws IOException {
        AtomicInteger assignedVarNum = new AtomicInteger(0);
        Map<String, Map<String, NamedVarInt64RangeList>> chromRegions = new THashMap<>();
        ThreadQueue threadPool = new ThreadQueue(threadNum);
        ProgressBar progressBar = new ProgressBar.Builder()
                .setTextRenderer("Processed", "variants")
                .setInitialMax(manager.numOfVariants())
                .build();
        // Only these two annotation fields are requested, so the reader decodes nothing else.
        String[] fields = new String[]{"GeneFeature@HitGenes", "GeneFeature@HitGeneRegionTypes"};
        for (Chromosome curChromosome : chromosomeTree.getTags()) {
            RefinedIntBuckets buckets = chromosomeTree.getTag(curChromosome);
            // Chromosomes without a bucket are skipped and do not appear as keys in the result.
            if (buckets == null) continue;

            GTBReader readerRoot = new GTBReader(new GTBReaderOption(manager, false, false)
                    .addFields(fields));
            // limit confines reading to this chromosome's record index range, and seek(0)
            // positions the root reader before part splits the range.
            readerRoot.limit(buckets.getRecordIndexRange());
            readerRoot.seek(0);
            // part may return fewer readers than threadNum, so partNum, not threadNum, sizes the
            // per-part arrays and tasks.
            List<GTBReader> partReaders = readerRoot.part(threadNum);
            int partNum = partReaders.size();

            // Each part gets its own map, so workers add labels and pointers without locking; the
            // maps are combined only after await.
            Map<String, NamedVarInt64RangeList>[] chromRegionIDThreads = new THashMap[partNum];
            for (int k = 0; k < partNum; ++k) {
                chromRegionIDThreads[k] = new THashMap<>();
                final int finalK = k;
                threadPool.addTask((status, context) -> {
                    Variant var;
                    GTBReader partReader = partReaders.get(finalK);
                    while ((var = partReader.read()) != null) {
                        progressBar.step(1);
                        IntList geneIDs = (IntList) var.getProperty("GeneFeature@HitGenes");
                        ShortList regionTypeIDs = (ShortList) var.getProperty("GeneFeature@HitGeneRegionTypes");
                        if (geneIDs == null || geneIDs.isEmpty()) continue;
                        // After read, tell points past the record just read, so subtracting one
                        // gives that variant's record index.
                        long varPointer = partReader.tell() - 1;

                        int size = geneIDs.size();

                        for (int i = 0; i < size; ++i) {
                            String label;
                            if (considerRegionType) {
                                // The two lists are used as parallel arrays: gene 12 with region
                                // type 3 gives the label "12#3", so the same gene in different
                                // region types is kept separate.
                                label = geneIDs.fastGet(i) + "#" + regionTypeIDs.fastGet(i);
                            } else {
                                label = String.valueOf(geneIDs.fastGet(i));
                            }

                            NamedVarInt64RangeList geneRegions = chromRegionIDThreads[finalK].get(label);
                            if (geneRegions == null) {
                                geneRegions = new NamedVarInt64RangeList(label);
                                chromRegionIDThreads[finalK].put(label, geneRegions);
                            }
                            // Within one part, records are read in ascending order, so each list
                            // receives its pointers sorted.
                            geneRegions.add(varPointer);

                            assignedVarNum.getAndIncrement();
                        }
                    }
                });
            }
            // await has to come before closing the readers and merging, because the tasks are
            // still reading and filling the per-part maps until then.
            threadPool.await();
            for (GTBReader gtbReader : partReaders)
                gtbReader.close();

            // Part 0's lists seed the merged map. For a label also found in part 2, part 2's
            // pointers are appended and the list re-sorted; a label that first appears in a later
            // part is moved over as is.
            Map<String, NamedVarInt64RangeList> currentChromRegionMap = new THashMap<>(chromRegionIDThreads[0]);
            for (int t = 1; t < partNum; ++t) {
                for (Map.Entry<String, NamedVarInt64RangeList> entry : chromRegionIDThreads[t].entrySet()) {
                    NamedVarInt64RangeList gr = currentChromRegionMap.get(entry.getKey());
                    if (gr != null) {
                        NamedVarInt64RangeList entryRegions = entry.getValue();
                        TLongIterator pbIters = entryRegions.iterator();
                        while (pbIters.hasNext()) {
                            long pointer = pbIters.next();
                            gr.add(pointer);
                        }
                        gr.sort();
                    } else {
                        currentChromRegionMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            chromRegions.put(curChromosome.getName(), currentChromRegionMap);
        }
        // The pool is shared by all chromosomes and closed only once every chromosome has been
        // merged.
        threadPool.close();
        progressBar.close();
        return chromRegions;
    }

    /**
     * The caller's selectedIndexes become the first rows, and the list is topped up with randomly
     * chosen record indexes up to maxQTLNu; the list itself is extended. Each record's genotypes
     * are read from the source GTB named in its annotation, converted to per-subject allele sums,
     * and centred on the mean of non-missing values. Missing values stay NaN.
     */
    public static float[][] sampleCentralizedGenotypes(File varAnnotFile, int threadNum, int maxQTLNu, long randomSeed, IntList selectedIndexes) throws IOException {
        GTBManager manager = new GTBManager(varAnnotFile);
        String[] necessaryFields = new String[]{"SOURCE@FILE_ID",
                "SOURCE@FILE_POINTER",
        };
        IndexableSet<String> neededFields = new LinkedSet<>(necessaryFields);

        ThreadQueue threadqueue = new ThreadQueue(threadNum);
        GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(neededFields));
        Map<String, GTBReader> gtyReaders = new THashMap<>();
        Map<String, IntList> gtyIndividualIDs = new THashMap<>();
        // Every row has one column per global individual.
        int subjectNum = GlobalPedIndividuals.size();

        int i;
        // toIntExact throws when there are more records than an int can hold, instead of silently
        // wrapping.
        int numRecords = Math.toIntExact(manager.numOfVariants());
        IntList allIndexes = new IntList(numRecords);
        for (i = 0; i < numRecords; i++) {
            allIndexes.add(i);
        }

        // A seed of 0 switches to the clock, so the sample differs on every run; any other seed
        // reproduces the same shuffle.
        if (randomSeed != 0) {
            allIndexes.shuffle(randomSeed);
        } else {
            allIndexes.shuffle(System.nanoTime());
        }

        if (maxQTLNu >= numRecords) {
            maxQTLNu = numRecords;
        }
        IntList addedIndex = new IntList();
        // With 3 preselected indexes and maxQTLNu 10, shuffled positions 3 to 9 supply 7 new
        // indexes; if the preselection already reaches maxQTLNu, nothing is added.
        for (i = selectedIndexes.size(); i < maxQTLNu; i++) {
            addedIndex.add(allIndexes.fastGet(i));
        }
        allIndexes.clear();
        // Sorting the new block makes its annotation seeks move forward through the file.
        addedIndex.sort();
        selectedIndexes.addAll(addedIndex);

        int size = selectedIndexes.size();
        float[][] genotypes = new float[maxQTLNu][subjectNum];
        for (int j = 0; j < size; j++) {
            int m = selectedIndexes.fastGet(j);

            // Seeking and reading happen on this thread because the annotation and genotype
            // readers are shared; only the conversion below goes to the pool.
            annotReader.seek(m);
            Variant annotVariant = annotReader.read();
            String fileId = (String) annotVariant.getProperty("SOURCE@FILE_ID");
            long pointer = (long) annotVariant.getProperty("SOURCE@FILE_POINTER");
            GTBReader gtyReader = gtyReaders.get(fileId);

            IntList subjectIDs;
            // One genotype reader per source file is opened on first use and cached. The mapping
            // from global individuals to that file's sample order is computed once with it, and is
            // stored as null when no global individuals are loaded.
            if (gtyReader == null) {
                gtyReader = new GTBReader(fileId);
                gtyReaders.put(fileId, gtyReader);

                if (GlobalPedIndividuals.size() > 0) {
                    subjectIDs = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(gtyReader.getIndividuals());
                } else {
                    subjectIDs = null;
                }

                gtyIndividualIDs.put(fileId, subjectIDs);
            } else {
                subjectIDs = gtyIndividualIDs.get(fileId);
            }

            gtyReader.seek(pointer);
            Variant gtyVariant = gtyReader.read();

            IntList finalSubjectIDs = subjectIDs;
            int finalJ = j;
            threadqueue.addTask((status, context) -> {
                // The annotation's first two alleles are located in the source variant's allele
                // list, so the biallelic codes follow the annotation's allele order even if the
                // source lists its alleles differently.
                annotVariant.setGenotypes(gtyVariant.getGenotypes().subGenotypes(finalSubjectIDs)
                        .toBiallelic(gtyVariant.indexOfAllele(annotVariant.alleleOfIndex(0)),
                                gtyVariant.indexOfAllele(annotVariant.alleleOfIndex(1)), -1));
                // codes[0] and codes[1] hold the two allele codes of each subject; a negative
                // first code marks the subject as missing.
                int[][] codes = annotVariant.getGenotypes().getGenotypeCodes();
                // Both genotype objects are dropped once the codes are in hand, since only the
                // float row is kept.
                gtyVariant.setGenotypes(null);
                annotVariant.setGenotypes(null);
                double missingRate = 0, avg = 0;
                for (int t=0; t<codes[0].length; ++t) {
                    if (codes[0][t] < 0) {
                        genotypes[finalJ][t] = Float.NaN;
                        ++missingRate;
                    } else {
                        genotypes[finalJ][t] = (float) (codes[0][t] + codes[1][t]);
                        avg += genotypes[finalJ][t];
                    }
                }
                // The mean covers non-missing subjects only: values 0, 1, 2 and one missing give
                // avg 1 and missingRate 0.25, and the row becomes -1, 0, 1, NaN.
                avg /= (codes[0].length - missingRate);
                missingRate /= codes[0].length;
                // A high missing rate only logs a warning; the row is still kept and centred.
                if (missingRate > 0.5) {
                    SetupApplication.GlobalLogger.warn("The missing rate is {}", missingRate);
                }

                for (int t=0; t<codes[0].length; ++t) {
                    if (!Float.isNaN(genotypes[finalJ][t])) {
                        genotypes[finalJ][t] -= avg;
                    }
                }
            });

        }
        // Each task writes only its own row, and await ensures all rows are filled before the
        // readers are closed and the matrix is returned.
        threadqueue.await();
        threadqueue.close();
        annotReader.close();
        for (Map.Entry<String, GTBReader> entry : gtyReaders.entrySet()) {
            entry.getValue().close();
        }

        return genotypes;
    }

    /**
     * Works like the overload above, except the random top-up comes from the caller's
     * retainedIndexes, which is shuffled in place, instead of from all records. retainedIndexes
     * must therefore hold at least maxQTLNu entries; the cap still uses the total record count.
     */
    public static float[][] sampleCentralizedGenotypes(File varAnnotFile, int threadNum, int maxQTLNu, long randomSeed, IntList selectedIndexes, IntList retainedIndexes) throws IOException {
        GTBManager manager = new GTBManager(varAnnotFile);
        String[] necessaryFields = new String[]{"SOURCE@FILE_ID",
                "SOURCE@FILE_POINTER",
        };
        IndexableSet<String> neededFields = new LinkedSet<>(necessaryFields);

        ThreadQueue threadqueue = new ThreadQueue(threadNum);
        GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(neededFields));
        Map<String, GTBReader> gtyReaders = new THashMap<>();
        Map<String, IntList> gtyIndividualIDs = new THashMap<>();
        int subjectNum = GlobalPedIndividuals.size();

        int i;
        int numRecords = (int)manager.numOfVariants();

        if (randomSeed != 0) {
            retainedIndexes.shuffle(randomSeed);
        } else {
            retainedIndexes.shuffle(System.nanoTime());
        }

        if (maxQTLNu >= numRecords) {
            maxQTLNu = numRecords;
        }
        IntList addedIndex = new IntList();
        // With 2 preselected indexes and maxQTLNu 5, shuffled retainedIndexes positions 2, 3 and 4
        // are appended.
        for (i = selectedIndexes.size(); i < maxQTLNu; i++) {
            addedIndex.add(retainedIndexes.fastGet(i));
        }
        addedIndex.sort();
        selectedIndexes.addAll(addedIndex);

        int size = selectedIndexes.size();
        float[][] genotypes = new float[maxQTLNu][subjectNum];
        for (int j = 0; j < size; j++) {
            int m = selectedIndexes.fastGet(j);

            annotReader.seek(m);
            Variant annotVariant = annotReader.read();
            String fileId = (String) annotVariant.getProperty("SOURCE@FILE_ID");
            long pointer = (long) annotVariant.getProperty("SOURCE@FILE_POINTER");
            GTBReader gtyReader = gtyReaders.get(fileId);

            IntList subjectIDs;
            if (gtyReader == null) {
                gtyReader = new GTBReader(fileId);
                gtyReaders.put(fileId, gtyReader);

                if (GlobalPedIndividuals.size() > 0) {
                    subjectIDs = GlobalPedIndividuals.getIndividuals().getUIDs().findIndicesIn(gtyReader.getIndividuals());
                } else {
                    subjectIDs = null;
                }

                gtyIndividualIDs.put(fileId, subjectIDs);
            } else {
                subjectIDs = gtyIndividualIDs.get(fileId);
            }

            gtyReader.seek(pointer);
            Variant gtyVariant = gtyReader.read();

            IntList finalSubjectIDs = subjectIDs;
            int finalJ = j;
            threadqueue.addTask((status, context) -> {
                annotVariant.setGenotypes(gtyVariant.getGenotypes().subGenotypes(finalSubjectIDs)
                        .toBiallelic(gtyVariant.indexOfAllele(annotVariant.alleleOfIndex(0)),
                                gtyVariant.indexOfAllele(annotVariant.alleleOfIndex(1)), -1));
                int[][] codes = annotVariant.getGenotypes().getGenotypeCodes();
                gtyVariant.setGenotypes(null);
                annotVariant.setGenotypes(null);
                double missingRate = 0, avg = 0;
                for (int t=0; t<codes[0].length; ++t) {
                    if (codes[0][t] < 0) {
                        genotypes[finalJ][t] = Float.NaN;
                        ++missingRate;
                    } else {
                        genotypes[finalJ][t] = (float) (codes[0][t] + codes[1][t]);
                        avg += genotypes[finalJ][t];
                    }
                }
                avg /= (codes[0].length - missingRate);
                missingRate /= codes[0].length;
                if (missingRate > 0.5) {
                    SetupApplication.GlobalLogger.warn("The missing rate is {}", missingRate);
                }

                for (int t=0; t<codes[0].length; ++t) {
                    if (!Float.isNaN(genotypes[finalJ][t])) {
                        genotypes[finalJ][t] -= avg;
                    }
                }
            });

        }
        threadqueue.await();
        threadqueue.close();
        annotReader.close();
        for (Map.Entry<String, GTBReader> entry : gtyReaders.entrySet()) {
            entry.getValue().close();
        }

        return genotypes;
    }

    /**
     * Reads records in parallel and keeps each row whose score fields are all non-NaN, storing one
     * value per field, until about maxNum rows are gathered. It then fills corMatrix with pairwise
     * Spearman correlations and a diagonal of 1. Finally it either sorts each list for rank
     * lookups or closes them. corMatrix must be at least n by n for n score fields.
     */
    public static DoubleList[] collectVariantScoreList(GTBManager inputManager,
                                                       String[] toBeMergedScores, DoubleMatrix2D corMatrix, int threadNum, int maxNum,
                                                       boolean toSortDataList) throws IOException {

        List<GTBReader> partReaders = new GTBReader(new GTBReaderOption(inputManager, false, true)).part(threadNum);
        // The actual number of parts sets both the pool size and the task count.
        threadNum = partReaders.size();
        ThreadQueue threadPool = new ThreadQueue(threadNum);
        DoubleList[] allScores = new DoubleList[toBeMergedScores.length];
        for (int i=0; i<allScores.length; ++i) {
            allScores[i] = new DoubleList();
        }

        for (int k=0; k<threadNum; ++k) {
            int finalK = k;
            threadPool.addTask((status, context) -> {
                GTBReader partReader = partReaders.get(finalK);
                Variant var;
                float[] tmpValues =new float[toBeMergedScores.length];
                boolean hasNA = false;
                while ((var = partReader.read())!=null) {
                    hasNA = false;
                    for (int i=0; i<tmpValues.length; ++i) {
                        // A single NaN drops the whole row, so the lists stay aligned: index s
                        // refers to the same variant in every list.
                        tmpValues[i] = (float)var.getProperty(toBeMergedScores[i]);
                        if (Float.isNaN(tmpValues[i])) {
                            hasNA = true;
                            break;
                        }
                    }
                    if (hasNA) continue;

                    // The lock makes appending one row to all lists a single step, so rows from
                    // different threads cannot interleave across lists.
                    synchronized (allScores) {
                        for (int i = 0; i < tmpValues.length; i++) {
                            allScores[i].add(tmpValues[i]);
                        }
                    }
                    // The size is read outside the lock and each thread stops only after it sees
                    // the limit, so the final count can exceed maxNum by rows other threads add in
                    // the meantime.
                    if (allScores[0].size() >= maxNum) {
                        break;
                    }
                }
                partReader.close();
            });
        }
        threadPool.await();
        partReaders.close();
        // The row count is fixed here, after all reading has finished, and is shared by every pair
        // task.
        int scoreNum = allScores[0].size();

        for (int i=0; i<allScores.length; ++i) {
            corMatrix.setQuick(i, i, 1);
            int firstIdx = i;
            for (int j=i+1; j<allScores.length; ++j) {
                int secondIdx = j;
                // Each pair i<j gets its own task and writes only the two mirrored cells of that
                // pair, so tasks never touch the same cell.
                threadPool.addTask((status, context) -> {
                    DoubleList scores1 = new DoubleList();
                    DoubleList scores2 = new DoubleList();
                    scores1.clear();
                    scores2.clear();
                    for (int s=0; s<scoreNum; ++s) {
                        double score1 = allScores[firstIdx].get(s);
                        double score2 = allScores[secondIdx].get(s);
                        if (!Double.isNaN(score1) && !Double.isNaN(score2)) {
                            scores1.add(score1);
                            scores2.add(score2);
                        }
                    }
                    // Spearman correlation uses ranks, so the correlation reflects monotonic
                    // agreement between two scores rather than linear scale.
                    double cor = SpearmanRankCorrelation.spearman(scores1.toArray(), scores2.toArray());
                    corMatrix.setQuick(firstIdx, secondIdx, cor);
                    corMatrix.setQuick(secondIdx, firstIdx, cor);
                    scores1.clear();
                    scores2.clear();
                });
            }
        }
        threadPool.close();

        // The sorted lists serve as the reference distributions for rank standardization in
        // standardizeEffectivelyIndependentAverageScores; if sorting is not requested, the lists
        // are closed before being returned.
        if (toSortDataList) {
            for (DoubleList allScore : allScores) {
                allScore.sort();
            }
        } else {
            for(DoubleList allScore : allScores) {
                allScore.close();
            }
        }

        return allScores;
    }

    /**
     * Orders the non-NaN scores from highest to lowest and asks EffectiveNumberEstimator for each
     * one's effective count in that order. It returns the count-weighted sum of the scores, or of
     * their rank fractions when toStandardize is set, divided by the total count. It returns NaN
     * when every score is NaN.
     */
    public static float standardizeEffectivelyIndependentAverageScores(float[] tmpValues, DoubleList[] allSortedScores,
                                                                       DoubleMatrix2D corMatrix, boolean toStandardize) {
        List<float[]> scoreIndexes = new List<>();
        int i;
        for (i=0; i<tmpValues.length; ++i) {
            if (!Float.isNaN(tmpValues[i])) {
                scoreIndexes.add(new float[]{i, tmpValues[i]});
            }
        }
        if (scoreIndexes.isEmpty()) return Float.NaN;
        // The descending order matters because the effective counts come back aligned with this
        // order, and the estimator receives the highest score first.
        scoreIndexes.sort((o1, o2) -> Float.compare(o2[1], o1[1]));
        IntList effectiveIndexes = new IntList();
        for (float[] item : scoreIndexes) {
            effectiveIndexes.add((int) item[0]);
        }

        double[] effectiveCounts = EffectiveNumberEstimator.calculateEffectiveIndexesDiff(corMatrix, effectiveIndexes.toArray());

        double effectiveTotal = 0;
        for (double effectiveCount : effectiveCounts) {
            effectiveTotal += effectiveCount;
        }
        int j, effectiveScoreNum = effectiveIndexes.size();

        int nonNANum = 0;
        double sumScores = 0;
        float avgScore = Float.NaN;
        for (j=0; j<effectiveScoreNum; ++j) {
            float varScore = tmpValues[effectiveIndexes.get(j)];
            if (!Float.isNaN(varScore)) {
                double scoreValue = varScore;
                if (toStandardize) {
                    int rank;
                    // When the value equals the smallest reference value, its rank is 0 without a
                    // search.
                    if (allSortedScores[effectiveIndexes.get(j)].get(0) == scoreValue) {
                        rank =0;
                    } else {
                        // A negative result is converted to an insertion point: searching for 0.4
                        // in [0.1, 0.3, 0.5] returns -3, giving rank 2, the number of smaller
                        // values.
                        rank = allSortedScores[effectiveIndexes.get(j)].binarySearch(scoreValue);
                        if (rank < 0) {
                            rank = -rank - 1;
                        }
                    }
                    // step back over tied values so the rank counts only strictly smaller scores
                    if (rank < allSortedScores[effectiveIndexes.get(j)].size()) {
                        while (allSortedScores[effectiveIndexes.get(j)].get(rank) == scoreValue) {
                            if (--rank < 0) break;
                        }
                        // Stepping back past the first element leaves -1, which is clamped to 0.
                        if (rank<0) rank = 0;
                    }
                    // The rank is divided by the list size next: rank 2 of 3 reference values
                    // becomes about 0.667, the fraction of values below it.
                    scoreValue = rank;
                    //标准化分数
                    scoreValue /= allSortedScores[effectiveIndexes.get(j)].size();
                }

                // Each score counts in proportion to its effective count, so scores strongly
                // correlated with a higher-ranked one contribute less.
                sumScores += scoreValue * effectiveCounts[j];
                ++nonNANum;
            }
        }

        if (nonNANum>0) {
            // The divisor is the total effective count, not the number of scores: scores 0.8 and
            // 0.4 with counts 1 and 0.5 give (0.8 + 0.2) / 1.5, about 0.667.
            avgScore = (float) (sumScores / effectiveTotal);
        }

        return avgScore;
    }

    /**
     * Corrects the p-values of one field of a GTB for multiple testing.
     *
     * @param pField     the field of the p-values; records where it is missing or NaN are left out
     * @param method     "bonf" (Bonferroni), "bhfdr" (Benjamini-Hochberg) or "byfdr" (Benjamini-Yekutieli)
     * @param thresholds [0] the error rate; [1] receives the p-value cutoff that keeps it
     * @param rServer    an R server; these methods are computed here and do not use it
     * @return the corrected p-value (q-value) by record index of the GTB
     */
    public static TLongDoubleMap multipleTestCorrection(File gtbFile, String pField, String method, double[] thresholds, InetSocketAddress rServer) throws IOException {
        TLongArrayList recordIndexes = new TLongArrayList();
        DoubleList pValues = new DoubleList();
        // Only the p-value field is decoded, and try-with-resources closes the reader even when
        // reading fails.
        try (GTBReader reader = new GTBReader(new GTBReaderOption(gtbFile, false, false).addField(pField))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                Object p = variant.getProperty(pField);
                // Non-numeric or absent values fail the instanceof test and are skipped just like
                // NaN.
                if (p instanceof Number && !Double.isNaN(((Number) p).doubleValue())) {
                    // tell minus one is the record index of the variant just read, kept in
                    // parallel with its p-value.
                    recordIndexes.add(reader.tell() - 1);
                    pValues.add(((Number) p).doubleValue());
                }
            }
        }

        // The q-values come back in the order of pValues, so qValues[i] belongs to
        // recordIndexes[i].
        double[] qValues = multipleTestCorrection(pValues.toArray(), method, thresholds);
        TLongDoubleMap qValueMap = new TLongDoubleHashMap(qValues.length);
        for (int i = 0; i < qValues.length; i++) {
            qValueMap.put(recordIndexes.get(i), qValues[i]);
        }
        return qValueMap;
    }

    /**
     * Corrects p-values for multiple testing, as the GTB form above does.
     *
     * @return the corrected p-values (q-values) in the order of pValues
     */
    public static double[] multipleTestCorrection(double[] pValues, String method, double[] thresholds) {
        int m = pValues.length;
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) {
            order[i] = i;
        }
        // Sorting boxed indexes by p-value keeps the original position of each value. Arrays.sort
        // on objects is stable, so tied p-values stay in input order, and Double.compare puts NaN
        // last.
        Arrays.sort(order, (a, b) -> Double.compare(pValues[a], pValues[b]));
        double[] sortedP = new double[m];
        for (int i = 0; i < m; i++) {
            sortedP[i] = pValues[order[i]];
        }

        double[] qValues;
        switch (method.toLowerCase()) {
            case "bonf":
                qValues = new double[m];
                for (int i = 0; i < m; i++) {
                    // Bonferroni multiplies by the test count and caps at 1: p 0.02 with 10 tests
                    // gives 0.2.
                    qValues[i] = Math.min(1, sortedP[i] * m);
                }
                // Math.max keeps an empty input from dividing by zero; with no tests the cutoff
                // equals the error rate itself.
                thresholds[1] = thresholds[0] / Math.max(1, m);
                break;
            case "bhfdr":
                // Both FDR methods receive the p-values in ascending order, as the sort above
                // guarantees, together with the thresholds array.
                qValues = Summary.benjaminiHochbergFDRqValues(sortedP, thresholds);
                break;
            case "byfdr":
                qValues = Summary.benjaminiYekutieliFDRqValues(sortedP, thresholds);
                break;
            default:
                // The method is lowercased before matching, so "BONF" works too; any name not
                // matched here throws.
                throw new IllegalArgumentException("Unknown multiple testing method: " + method + " (bonf, bhfdr, byfdr or fixed)");
        }

        double[] qValuesInOrder = new double[m];
        for (int i = 0; i < m; i++) {
            // Sorted position i maps back to original index order[i]: for p = [0.04, 0.01],
            // Bonferroni gives sorted q = [0.02, 0.08], returned as [0.08, 0.02].
            qValuesInOrder[order[i]] = qValues[i];
        }
        return qValuesInOrder;
    }

    /**
     * Reads the variants of a GTB with all their fields, grouped by chromosome name in file order.
     */
    public Map<String, List<Variant>> loadVariantByChromosome(File gtbFile) throws IOException {
        // LinkedHashMap keeps chromosomes in the order they first appear in the file.
        Map<String, List<Variant>> chromVariants = new LinkedHashMap<>();
        try (GTBReader reader = new GTBReader(new GTBReaderOption(gtbFile, false, true))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                // Every variant is held in memory, appended to its chromosome's list in read
                // order.
                chromVariants.computeIfAbsent(variant.getChromosome().getName(), name -> new List<>()).add(variant);
            }
        }
        return chromVariants;
    }
}
