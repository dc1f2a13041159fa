/*
 * Builds a CCF table that stores, for each gene sub-region with at least one passing variant, the
 * frequency and score values of the variants that fall in it, read from an annotated variant GTB
 * file. execute first decides whether the work must be redone by comparing a digest with the
 * tracker's records. It then maps variant pointers to gene regions and runs one thread-pool task
 * per chromosome. Each task reads its regions' variants by pointer, filters them through
 * collectFreqScores, and writes one record per region. The tasks share the CCFWriter, the progress
 * bar, an atomic region counter and a pool of writer IDs that is guarded by synchronized blocks.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.NamedVarInt64RangeList;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.setting.AFGRESetting;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionRunnerSetting;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import gnu.trove.iterator.TLongIterator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GenerateReferenceGeneFreqScoreTask implements ITask {
    /**
     * Fixed file name under the output directory; its size and modification time also feed the
     * digest.
     */
    File outputFile;

    /**
     * Score columns come after the frequency columns, both in collectFreqScores' list array and in
     * the output schema.
     */
    String[] scoreFieldNames;
    String[] freqFieldNames;
    AnnotationOptions annotationOptions;
    MutationCountAnalysisOptions mutationCountAnalysisOptions;

    /**
     * Used for writer slots, the thread pool and region assignment; execute caps it at 10 before
     * any of these are created.
     */
    int threadNum;

    /**
     * When makeDir is true, the output goes into a subdirectory named after this class's simple
     * name, and mkdirs is called whether or not it already exists.
     */
    public GenerateReferenceGeneFreqScoreTask(AnnotationOptions annotationOptions,
                                              MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                              File outputDir,
                                              String[] scoreFieldNames,
                                              String[] freqFieldNames,
                                              boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFile = new File(FileUtils.getSubFile(outputDir.getPath(), "gene.mutation.freq.score.hg38.ccf"));
        this.scoreFieldNames = scoreFieldNames;
        this.freqFieldNames = freqFieldNames;
        this.annotationOptions = annotationOptions;
        this.mutationCountAnalysisOptions = mutationCountAnalysisOptions;
        this.threadNum = threadNum;
    }

    /**
     * Appends one variant's values to freqScores and returns true only if the variant passes every
     * check. freqs and vals are caller-owned scratch arrays that are reset here, so one pair can
     * be reused per thread. freqs must be at least freqNum long and vals at least scoreNum long.
     */
    private boolean collectFreqScores(Variant variant, FloatList[] freqScores, FloatInterval mafCut, FloatInterval altFreqCut, float[] freqs, float[] vals) {
        int freqNum = freqFieldNames.length;
        int scoreNum = scoreFieldNames == null ? 0 : scoreFieldNames.length;

        Arrays.fill(freqs, 0); //reuse

        Arrays.fill(vals, Float.NaN); //reuse

        boolean valid = true;
        int zeroFreqNum = 0;
        for (int i = 0; i < freqNum; i++) {
            // A NaN frequency is treated as 0 and checked against the cuts as 0; unboxing a null
            // property would throw a NullPointerException.
            float tmpFreq = (Float) variant.getProperty(freqFieldNames[i]);
            if (Float.isNaN(tmpFreq)) {
                tmpFreq = 0f;
            }
            freqs[i] = tmpFreq;
            if (tmpFreq == 0f) {
                zeroFreqNum++;
            }

            // One out-of-range frequency rejects the whole variant; for example, frequencies 0.02
            // and 0.3 against a cut of 0 to 0.05 stop at the second field.
            if (mafCut != null && !mafCut.contains(tmpFreq, true)) {
                valid = false;
                break;
            }
            if (altFreqCut != null && !altFreqCut.contains(tmpFreq, true)) {
                valid = false;
                break;
            }
        }

        if (!valid) {
            return false;
        }
        // A variant whose frequencies are all zero or NaN is dropped. With no frequency fields at
        // all, 0 equals 0, so every variant is rejected.
        if (zeroFreqNum == freqNum) {
            return false;
        }

        int naNum = 0;
        for (int i = 0; i < scoreNum; i++) {
            float tmpScore = (Float) variant.getProperty(scoreFieldNames[i]);
            vals[i] = tmpScore;
            if (Float.isNaN(tmpScore)) {
                naNum++;
            }
        }
        // Rejected only when every score is NaN; with three scores and two NaN, naNum is 2, the
        // variant is kept and both NaNs are stored.
        if (scoreNum > 0 && naNum >= scoreNum) {
            return false;
        }

        // Appends happen only after all checks, so the k-th entry of every list belongs to the
        // same variant.
        for (int i = 0; i < freqNum; i++) {
            freqScores[i].add(freqs[i]);
        }
        for (int i = 0; i < scoreNum; i++) {
            freqScores[i + freqNum].add(vals[i]);
        }
        return true;
    }

    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        ITrack track = context.getTracker();

        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        // A redo is needed if the upstream variant set changed, the output is missing, or the
        // tracker lacks this digest; touching either file changes its size or mtime and so forces
        // a redo.
        boolean needRedo = updatedVariantSet || !outputFile.exists() || !track.contains(digest(inputFile, outputFile));
        if (needRedo) {
            SetupApplication.GlobalLogger.info("Generate mutation frequency score at genes ...");

            IndexableSet<String> neededFields = new LinkedSet<>();
            FloatInterval mafCut = annotationOptions.dbMaf;
            FloatInterval altFreqCut = annotationOptions.dbAf;

            if (this.threadNum > 10) {
                this.threadNum = 10;
            }

            GTBManager manager = new GTBManager(inputFile);

            // The chromosome indexer's tags decide how many tasks are started, one per chromosome,
            // and its buckets give each chromosome's record range.
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

            // determine the needed fields
            for (String fieldName : scoreFieldNames) {
                FieldMeta field = manager.getField(fieldName);
                neededFields.add(field.fullName());
            }
            for (String fieldName : freqFieldNames) {
                FieldMeta field = manager.getField(fieldName);
                neededFields.add(field.fullName());
            }

            // determine the output fields
            FieldGroupMetas outputFields = new FieldGroupMetas()
                    .addField("Basic@SymbolID", FieldType.varInt32)
                    .addField("Basic@GeneSubRegionTypeID", FieldType.varInt32)
                    .addField("Basic@Chromosome", FieldType.chromosome)
                    .addFields(new List<FieldMeta>() {{
                        for (String freqFieldName : GenerateReferenceGeneFreqScoreTask.this.freqFieldNames) {
                            add(FieldMeta.of(freqFieldName, FieldType.float32List));
                        }
                        for (String scoreFieldName : GenerateReferenceGeneFreqScoreTask.this.scoreFieldNames) {
                            add(FieldMeta.of(scoreFieldName, FieldType.float32List));
                        }
                    }});

            // initialize the CCFWriter
            CCFWriter writers = CCFWriter
                    .setOutput(outputFile)
                    .addFields(outputFields)
                    .instance(threadNum);

            // The number of distinct resolved fields, which sets how many value lists each region
            // allocates.
            int freqScoreNum = neededFields.size();
            // Key: chromosome name
            // Value: gene regions holding the pointers of their variants in the annotation file
            Map<String, Map<String, NamedVarInt64RangeList>> chromRegions = Utility.assignVariant2GeneRegions(threadNum, manager, chromosomeTree, true);

            AtomicInteger totalRegionNum = new AtomicInteger(0);

            // generate freq_score at each gene with multi-threads
            ThreadQueue threadPool = new ThreadQueue(threadNum);

            int totalRegions = 0;
            for (Map.Entry<String, Map<String, NamedVarInt64RangeList>> entry : chromRegions.entrySet()) {
                totalRegions += entry.getValue().size();
            }

            ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("Processed", "regions").setInitialMax(totalRegions).build();

            // Pool of writer IDs. Each task takes one under a lock and puts it back when it
            // finishes, so tasks that run at the same time never share a slot.
            IntList writerIDs = IntList.range(0, threadNum - 1);
            for (Chromosome curChromosome : chromosomeTree.getTags()) {
                // Each task handles every gene region of one chromosome.
                threadPool.addTask((taskStatus, taskContext) -> {
                    int writerID;
                    synchronized (writerIDs) {
                        writerID = writerIDs.popFirst();
                    }
                    RefinedIntBuckets buckets = chromosomeTree.getTag(curChromosome);
                    if (buckets == null) {
                        return;
                    }

                    // Each task opens its own reader over the shared manager, limited to its
                    // chromosome's record range, so readers are never shared across threads.
                    GTBReader annotReader = new GTBReader(new GTBReaderOption(manager, false, false).addFields(neededFields));
                    annotReader.limit(buckets.getRecordIndexRange());
                    annotReader.seek(0L);

                    // Per-task scratch buffers that collectFreqScores resets and reuses for each
                    // variant.
                    float[] freqs = new float[freqFieldNames.length];
                    float[] vals = new float[scoreFieldNames.length];

                    Map<String, NamedVarInt64RangeList> currentChromRegions = chromRegions.get(curChromosome.getName());
                    List<NamedVarInt64RangeList> geneRegions = new List<>(currentChromRegions.values());
                    // Regions are ordered by their first and then last stored pointer, so reads
                    // move through the chromosome in a stable order.
                    geneRegions.sort(Comparator.comparingLong((VarInt64RangeList o) -> o.get(0L)).thenComparingLong(o -> o.get(o.size() - 1L)));
                    int geneNum = geneRegions.size();

                    LongList pointersAnnotFile = new LongList();

                    List<Variant> variantsTmp = new List<>();
                    IRecord iRecord = new Record(outputFields);
                    String label;
                    String[] items;
                    String tab = "#";
                    int freqNum = freqFieldNames.length;
                    int scoreNum = scoreFieldNames.length;
                    int addedValue = 0;

                    for (int geneIndex = 0; geneIndex < geneNum; geneIndex++) {
                        // The bar steps for every region, including skipped ones, so it reaches
                        // the totalRegions maximum.
                        progressBar.step(1);

                        NamedVarInt64RangeList pb = geneRegions.get(geneIndex);
                        pointersAnnotFile.clear();
                        if (pb != null) {
                            // collect the variant pointers of this region
                            TLongIterator pbIters = pb.iterator();
                            while (pbIters.hasNext()) {
                                long pointer = pbIters.next();
                                pointersAnnotFile.add(pointer);
                            }

                            if (pointersAnnotFile.isEmpty()) {
                                continue;
                            }

                            // Sorting the pointers makes the seeks go forward and keeps the stored
                            // values in file order.
                            pointersAnnotFile.sort();
                            int size = pointersAnnotFile.size();

                            variantsTmp.clear();
                            for (int m = 0; m < size; m++) {
                                annotReader.seek(pointersAnnotFile.get(m));
                                Variant annotVariant = annotReader.read();
                                variantsTmp.add(annotVariant);
                            }

                            if (variantsTmp.isEmpty()) {
                                continue;
                            }

                            // Fresh lists for each region, so values from the previous region
                            // never leak into this record.
                            FloatList[] freqScores = new FloatList[freqScoreNum];
                            for (int k = 0; k < freqScoreNum; k++) {
                                freqScores[k] = new FloatList();
                            }

                            addedValue = 0;
                            for (Variant variant : variantsTmp) {
                                boolean isAdded = collectFreqScores(variant, freqScores, mafCut, altFreqCut, freqs, vals);
                                if (isAdded) {
                                    addedValue++;
                                }
                            }
                            // A region with no passing variant writes no record and is not counted
                            // in totalRegionNum.
                            if (addedValue == 0) {
                                continue;
                            }

                            // The region name holds "#"-separated integers; "123#4" gives symbol
                            // ID 123 and sub-region type 4, and a non-numeric item throws
                            // NumberFormatException.
                            label = pb.getName();
                            items = label.split(tab);

                            iRecord.set("Basic@SymbolID", Integer.parseInt(items[0]));
                            iRecord.set("Basic@GeneSubRegionTypeID", Integer.parseInt(items[1]));
                            iRecord.set("Basic@Chromosome", curChromosome);

                            // Frequency lists sit at indices 0 to freqNum-1 and score lists at
                            // freqNum+i, matching the layout that collectFreqScores fills.
                            for (int i = 0; i < freqNum; i++) {
                                iRecord.set(freqFieldNames[i], freqScores[i]);
                            }
                            for (int i = 0; i < scoreNum; i++) {
                                iRecord.set(scoreFieldNames[i], freqScores[i + freqNum]);
                            }

                            // The same record object is reused for every region in this task and
                            // is written through this task's own slot.
                            writers.write(writerID, iRecord);

                            totalRegionNum.incrementAndGet();
                        }
                    }

                    synchronized (writerIDs) {
                        writerIDs.add(writerID);
                    }

                    annotReader.close();
                });
            }
            // The writer is closed after the pool, since the tasks write through it.
            threadPool.close();
            writers.close();
            progressBar.close();

            SetupApplication.GlobalLogger.info(" {} gene regions are obtained frequencies and scores.", totalRegionNum);

            // The digest is taken after writing, so it records the new output's length and mtime
            // that the next run compares against.
            track.add(getClass().getName(), digest(inputFile, outputFile));
            // Tells later tasks whether the gene-level set was rebuilt.
            context.put("UpdatedBaseGeneSet", true);
        } else {
            context.put("UpdatedBaseGeneSet", false);
        }

        // The output file is published under this class's key whether or not it was recomputed.
        context.put(GenerateReferenceGeneFreqScoreTask.class, outputFile);
    }

    /**
     * Joins, with "|", the canonical paths, lengths and modification times of both files, plus the
     * regression weight fields and AFGRE fields. A null setting adds an empty segment, so a change
     * to any of these yields a new key.
     */
    private String digest(File inputFile, File outputFile) throws IOException {
        AFGRESetting afgreOptions = mutationCountAnalysisOptions.afgre;
        CountRegressionRunnerSetting countRegressionRunnerSetting = mutationCountAnalysisOptions.countRegressionRunnerSetting;

        StringBuilder sb = new StringBuilder();
        sb.append(inputFile.getCanonicalPath())
                .append("|").append(inputFile.length())
                .append("|").append(inputFile.lastModified())
                .append("|").append(outputFile.getCanonicalPath())
                .append("|").append(outputFile.length())
                .append("|").append(outputFile.lastModified())
                .append("|").append(countRegressionRunnerSetting == null ? "" : Arrays.toString(countRegressionRunnerSetting.getWeightFields()))
                .append("|").append(afgreOptions == null ? "" : afgreOptions.getAllFields());
        return sb.toString();
    }
}
