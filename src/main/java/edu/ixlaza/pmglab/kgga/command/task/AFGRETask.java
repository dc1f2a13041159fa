/*
 * Adds AFGRE-recalibrated score fields to an annotated variant set. execute reads the current
 * variant file from the shared context. generateCombinedAFGREIndividualScores then works one
 * chromosome at a time: it loads per gene-region weight tables from the weight database and splits
 * the chromosome's variants over worker threads. Each worker looks up a variant's scores in those
 * tables and writes scaled, capped weights into new float fields, then the per-chromosome files
 * are merged into one output. A tracked digest of the settings and of the input, output and
 * database files lets a rerun skip the work when nothing changed, and execute publishes the output
 * under the same context key for later tasks.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import cern.colt.list.DoubleArrayList;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.array.FloatArray;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.ShortList;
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
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.setting.AFGRESetting;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class AFGRETask implements ITask {
    final File outputFile;
    File weightDatabasePath;
    boolean updatedRefGeneSet;
    /**
     * Full names of the variant score fields to recalibrate; the same names are read from the
     * weight database, and the text after the first '@' becomes part of each output field name.
     */
    String[] scoredFields;
    /**
     * One output field is made per constant and scored field; each database weight array holds a
     * block of score thresholds followed by one block of weights per constant.
     */
    int[] priorConstants;
    String[] freqFields4Filtration;
    /**
     * Reassigned to the number of reader parts for each chromosome, so later chromosomes and the
     * final merge use that count.
     */
    int threadNum;
    AnnotationOptions annotationOptions;

    public AFGRETask(AnnotationOptions annotationOptions, File outputDir, File weightDatabasePath, boolean updatedRefGeneSet, AFGRESetting afgre, String[] freqFields4Filtration, boolean makeDir, int threadNum) {
        // With makeDir the result goes into a subdirectory named after this class, created if
        // absent.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.weightDatabasePath = weightDatabasePath;
        this.updatedRefGeneSet = updatedRefGeneSet;
        this.scoredFields = afgre.getFields();
        this.priorConstants = afgre.getCs();
        this.freqFields4Filtration = freqFields4Filtration;

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());

        this.threadNum = threadNum;
        this.annotationOptions = annotationOptions;
    }

    /**
     * Collects, per scored field, every non-NaN threshold from the leading block of each database
     * row's weight array into one list, then sorts each list ascending.
     */
    private DoubleArrayList[] extractWeightScores() throws IOException {
        DoubleArrayList[] scoresForWeight = new DoubleArrayList[scoredFields.length];
        for (int i = 0; i < scoresForWeight.length; i++) {
            scoresForWeight[i] = new DoubleArrayList();
        }

        CCFReader reader = new CCFReader(new CCFTable(weightDatabasePath));
        reader.getReaderOption().addFields(scoredFields);

        float[][] values = new float[scoredFields.length][];
        IRecord record;
        while ((record = reader.read()) != null) {
            for (int j = 0; j < scoredFields.length; j++) {
                values[j] = record.get(scoredFields[j]);
                // The array length is split into priorConstants.length + 1 equal blocks, and only
                // the first block, the thresholds, is read; e.g. length 12 with 2 constants gives
                // unit 4.
                int unit = values[j].length / (priorConstants.length + 1);

                for (int i = 0; i < unit; i++) {
                    if (!Float.isNaN(values[j][i])) {
                        scoresForWeight[j].add(values[j][i]);
                    }
                }
            }
        }

        reader.close();

        for (DoubleArrayList doubleArrayList : scoresForWeight) {
            doubleArrayList.sort();
        }

        return scoresForWeight;
    }

    public void generateCombinedAFGREIndividualScores(Status status, Context context) throws IOException {
        ITrack track = context.getTracker();

        // The variant set produced by the previous annotation task; execute overwrites this key
        // with this task's output.
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        // A missing flag is read as false, so an absent earlier task does not by itself force
        // recomputation.
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        String[] scoreFieldNames = new String[scoredFields.length];
        // Field-major layout: the meta for constant t and field j sits at t + j *
        // priorConstants.length, e.g. with 2 constants and 3 fields, t=1, j=2 lands at 5.
        FieldMeta[] mutationWeightScales = new FieldMeta[priorConstants.length * scoredFields.length];

        Map<String, String[]> GroupedAFGREFieldMap = new THashMap<>();

        for (int t = 0; t < priorConstants.length; t++) {
            String[] fieldNames = new String[scoredFields.length];
            for (int j = 0; j < scoredFields.length; j++) {
                // If a name has no '@', indexOf returns -1 and the whole name is kept.
                int separatorIndex = scoredFields[j].indexOf("@");
                scoreFieldNames[j] = scoredFields[j].substring(separatorIndex + 1);

                mutationWeightScales[t + j * priorConstants.length] = FieldMeta.of("AFGRE@C" + priorConstants[t] + scoreFieldNames[j], FieldType.float32);
                fieldNames[j] = mutationWeightScales[t + j * priorConstants.length].fullName();
            }

            // Groups, under key "scale" plus the constant, the output field names of all scored
            // fields for that constant, for a later combining step.
            GroupedAFGREFieldMap.put("scale" + priorConstants[t], fieldNames);
        }

        context.put("GroupedAFGREFieldMapForCombine", GroupedAFGREFieldMap);

        String code = digest(inputFile, outputFile);
        boolean contain = track.contains(code);

        // Work is redone when the input or the gene set changed, the output is missing, or the
        // tracker has no record of this exact digest.
        boolean needRedo = updatedVariantSet || updatedRefGeneSet || !outputFile.exists() || !contain;

        if (needRedo) {
            SetupApplication.GlobalLogger.info("Recalibrate variant scores by AFGREs ...");

            // Position is always 0, so this index only groups database rows by chromosome, giving
            // each chromosome's first and last record pointer.
            CCFIntIndexer<Chromosome> chromIndexers = GTBIndexer.setInput(weightDatabasePath, "Basic@Chromosome").getChromosomeFrom(indexRecord -> ((Chromosome) indexRecord.get(0))).getPositionFrom(indexRecord -> 0).build(threadNum);
            GTBManager manager = new GTBManager(inputFile);
            CCFIntIndexer<Chromosome> chromosomeTree = manager.getIndexer(true, null);

            ThreadQueue threadPool = new ThreadQueue(threadNum);

            ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("Processed", "variants")
                    .setInitialMax(manager.numOfVariants()).build();

            FloatInterval mafCut = this.annotationOptions.dbMaf;
            FloatInterval altFreqCut = this.annotationOptions.dbAf;
            // Flags whether the MAF or alt-frequency interval starts at 0; a variant with a NaN
            // frequency is kept only if at least one of them does.
            boolean[] includeFreqCutZero = {false, false};
            boolean needFilterByFreq = false;
            if (mafCut != null && mafCut.start() == 0.0f) {
                includeFreqCutZero[0] = true;
            }

            if (altFreqCut != null && altFreqCut.start() == 0.0f) {
                includeFreqCutZero[1] = true;
            }

            if (freqFields4Filtration != null) {
                needFilterByFreq = true;
            }

            List<File> chromosomeFiles = new List<>();

            for (Chromosome curChromosome : chromosomeTree.getTags()) {
                RefinedIntBuckets buckets = chromosomeTree.getTag(curChromosome);
                // Chromosomes with no variants in the input index are skipped.
                if (buckets == null) {
                    continue;
                }

                GTBReader readerRoot = new GTBReader(manager);
                readerRoot.limit(buckets.getRecordIndexRange());
                readerRoot.seek(0);

                List<String> neededFields = new List<>();
                neededFields.add("Basic@SymbolID");
                neededFields.add("Basic@GeneSubRegionTypeID");
                neededFields.addAll(scoredFields);
                ReaderOption readerOption = new ReaderOption(weightDatabasePath).addFields(neededFields);
                CCFReader reader = new CCFReader(readerOption);
                RefinedIntBuckets databaseIndexer = chromIndexers.getTag(curChromosome);
                // A chromosome absent from the database produces no per-chromosome file, so its
                // variants are left out of the merged output.
                if (databaseIndexer == null) {
                    continue;
                }

                // Restricts reading to this chromosome's rows in the weight database.
                reader.limit(databaseIndexer.getMinPointer(), databaseIndexer.getMaxPointer() + 1);

                Map<String, FloatArray[]> geneRegionValues = new THashMap<>();

                IRecord record;
                while ((record = reader.read()) != null) {
                    // Key is "symbolID#regionTypeID", the same form built from each variant's hit
                    // gene and region type below.
                    String geneRegion = record.get("Basic@SymbolID") + "#" + record.get("Basic@GeneSubRegionTypeID");

                    FloatArray[] values = new FloatArray[scoredFields.length];
                    for (int j = 0; j < scoredFields.length; j++) {
                        values[j] = record.get(scoredFields[j]);
                    }

                    // For a repeated key the first row is kept and later rows are only reported.
                    if (geneRegionValues.containsKey(geneRegion)) {
                        SetupApplication.GlobalLogger.warn("The gene-region ID ({}) is not unique!", geneRegion);
                        continue;
                    }

                    geneRegionValues.put(geneRegion, values);
                }

                reader.close();

                List<GTBReader> partReaders = readerRoot.part(threadNum);
                // part may return fewer readers than requested, and the writer instance count and
                // the task loop must match the actual number of parts.
                threadNum = partReaders.size();

                GTBWriter writer = GTBWriter.setOutput(new File(outputFile + "_chr" + curChromosome + ".gtb")).
                        // add all input fields plus the AFGRE score fields
                                     addFields(manager.getAllFields()).addFields(List.wrap(mutationWeightScales)).instance(threadNum).addMeta(readerRoot.getManager().getMeta());

                // A one-element array lets the worker lambdas report a failure back to this
                // thread.
                boolean[] partFailed = {false};
                for (int k = 0; k < threadNum; k++) {
                    // Copies into effectively final locals so the lambda can capture them.
                    boolean finalNeedFilterByFreq = needFilterByFreq;
                    int finalK = k;
                    threadPool.addTask((taskStatus, taskContext) -> {
                        try {
                            GTBReader partReader = partReaders.get(finalK);
                            int scoreNum = scoredFields.length;
                            float[][] weights = new float[scoreNum][priorConstants.length];
                            int nonNANum = 0;
                            Variant variant;
                            while ((variant = partReader.read()) != null) {
                                progressBar.step(1);

                                IntList geneIDs = (IntList) variant.getProperty("GeneFeature@HitGenes");
                                ShortList regionTypeIDs = (ShortList) variant.getProperty("GeneFeature@HitGeneRegionTypes");
                                // Variants hitting no gene are never written, so they are absent
                                // from the output.
                                if (geneIDs == null || geneIDs.isEmpty()) {
                                    continue;
                                }

                                if (finalNeedFilterByFreq) {
                                    boolean invalid = false;
                                    // Each listed frequency must lie in both the MAF and
                                    // alt-frequency intervals when these are set; a NaN frequency
                                    // rejects the variant unless an interval starts at 0.
                                    for (String freqFieldName : freqFields4Filtration) {
                                        float curFreq = variant.getProperty(freqFieldName);
                                        if (Float.isNaN(curFreq)) {
                                            if (!includeFreqCutZero[0] && !includeFreqCutZero[1]) {
                                                invalid = true;
                                                break;
                                            }
                                        } else {
                                            if (mafCut != null && !mafCut.contains(curFreq, true)) {
                                                invalid = true;
                                                break;
                                            }

                                            if (altFreqCut != null && !altFreqCut.contains(curFreq, true)) {
                                                invalid = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (invalid) {
                                        continue;
                                    }
                                }

                                // Weights start as NaN for each variant so fields without a usable
                                // score are written as NaN.
                                nonNANum = 0;
                                for (int i = 0; i < scoreNum; i++) {
                                    Arrays.fill(weights[i], Float.NaN);
                                }

                                // Gene IDs and region types are parallel lists, element i of each
                                // describing the same hit.
                                for (int i = 0, size = geneIDs.size(); i < size; i++) {
                                    String label = geneIDs.fastGet(i) + "#" + regionTypeIDs.fastGet(i);
                                    FloatArray[] scoreWeightMatrix = geneRegionValues.get(label);
                                    if (scoreWeightMatrix == null) {
                                        continue;
                                    }

                                    for (int fieldIdx = 0; fieldIdx < scoreNum; fieldIdx++) {
                                        String fieldName = scoredFields[fieldIdx];
                                        FloatArray scoreWeights = scoreWeightMatrix[fieldIdx];
                                        if (scoreWeights == null || scoreWeights.length() == 0) {
                                            continue;
                                        }

                                        float varScore = variant.getProperty(fieldName);

                                        if (!Float.isNaN(varScore)) {
                                            // Example: a 12-element array with 2 constants gives
                                            // unit 4, thresholds at 0..3, weights for constant 0
                                            // at 4..7 and for constant 1 at 8..11; binarySearch
                                            // needs the thresholds sorted ascending.
                                            int unit = scoreWeights.length() / (priorConstants.length + 1);
                                            double diff = 1;
                                            // An exact match keeps diff at 1; otherwise the
                                            // insertion point is taken and clamped to the last
                                            // threshold.
                                            int index = Arrays.binarySearch(scoreWeights.getData(), 0, unit, varScore);
                                            if (index < 0) {
                                                index = -index - 1;
                                                if (index >= unit) {
                                                    index = unit - 1;
                                                }

                                                // diff rescales by how far the score is from the
                                                // chosen threshold; a zero threshold would divide by
                                                // zero, so a large fixed factor of 100000 is used
                                                // instead.
                                                if (scoreWeights.get(index) == 0f) {
                                                    diff = 100000;
                                                } else {
                                                    diff = varScore / scoreWeights.get(index);
                                                }
                                            }

                                            // Moves up past equal or smaller following thresholds,
                                            // but never beyond unit - 2.
                                            while (index < unit - 2 && scoreWeights.get(index + 1) <= varScore) {
                                                index += 1;
                                            }

                                            for (int priorIdx = 0; priorIdx < priorConstants.length; priorIdx++) {
                                                if (Float.isNaN(weights[fieldIdx][priorIdx])) {
                                                    weights[fieldIdx][priorIdx] = 0f;
                                                }

                                                // Weight = table weight × score × diff. With
                                                // thresholds [0.1, 0.3, 0.5, 0.9] and score 0.4, the
                                                // search gives index 2 and diff 0.8, so constant 0
                                                // uses element 6 times 0.4 × 0.8, capped at 1.
                                                weights[fieldIdx][priorIdx] = scoreWeights.get(index + (priorIdx + 1) * unit);
                                                weights[fieldIdx][priorIdx] *= varScore;
                                                weights[fieldIdx][priorIdx] = (float) (weights[fieldIdx][priorIdx] * diff);

                                                if (weights[fieldIdx][priorIdx] > 1) { // cap the weight at 1
                                                    weights[fieldIdx][priorIdx] = 1f;
                                                }
                                            }

                                            nonNANum++;
                                        }
                                    }

                                    // nonNANum counts the fields scored for this variant; if none
                                    // could be scored, all AFGRE fields are set to NaN.
                                    if (nonNANum > 0) {
                                        for (int priorIdx = 0; priorIdx < priorConstants.length; priorIdx++) {
                                            for (int fieldIdx = 0; fieldIdx < scoreNum; fieldIdx++) {
                                                float weight = Float.NaN;
                                                if (!Float.isNaN(weights[fieldIdx][priorIdx])) {
                                                    weight = weights[fieldIdx][priorIdx];
                                                }

                                                variant.setProperty("AFGRE@C" + priorConstants[priorIdx] + scoreFieldNames[fieldIdx], weight);
                                            }
                                        }
                                    } else {
                                        for (FieldMeta mutationWeightScale : mutationWeightScales) {
                                            variant.setProperty(mutationWeightScale.fullName(), Float.NaN);
                                        }
                                    }

                                    // Only the first hit gene-region found in the database is
                                    // used, and the variant is written once; variants whose hits
                                    // all miss the database are not written.
                                    writer.write(finalK, variant);
                                    break;
                                }
                            }

                            partReader.close();
                        } catch (Exception e) {
                            partFailed[0] = true;
                            e.printStackTrace();
                        }
                    });
                }

                // All parts must finish before the readers and writer are closed and the
                // chromosome file is complete.
                threadPool.await();
                partReaders.close();
                writer.close();
                // A failure in any part aborts the run after closing the shared pool and progress
                // bar.
                if (partFailed[0]) {
                    threadPool.close();
                    progressBar.close();
                    throw new IOException("Failed to process variants of chromosome " + curChromosome);
                }
                chromosomeFiles.add(writer.getFile());
            }

            threadPool.close();
            progressBar.close();

            // Merges the per-chromosome files in order into outputFile, taking the fields and meta
            // of the first file.
            Processor.setInputs(chromosomeFiles.apply(chromosomeFile -> {
                        try {
                            return new GTBInputOption(chromosomeFile);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }))
                    .setOutput(new GTBOutputOption(outputFile).addFields(manager.getAllFields()).addFields(List.wrap(mutationWeightScales)), ((inputs, output) -> {
                        // add the fields and meta of the first chromosome file
                        output.addFields(inputs.fastGet(0).getAllFields());
                        output.addMeta(inputs.fastGet(0).getMeta());
                    }))
                    .bridge(new Variant2Variant()).setListener(new InputOutputListener<>()).submit(threadNum);

            // The per-chromosome files are temporary and are removed once merged.
            for (File file : chromosomeFiles) {
                file.delete();
            }

            // Reports the input variant count, not the number of variants written.
            SetupApplication.GlobalLogger.info("{} variants are prioritized by AFGRE.", manager.numOfVariants());

            // The digest is recomputed because the output file's length and modification time have
            // changed.
            code = digest(inputFile, outputFile);
            track.add(getClass().getName(), code);
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // Nothing is recomputed; the count is read from the existing output.
            SetupApplication.GlobalLogger.info("{} variants are prioritized by AFGRE.", new GTBManager(outputFile).numOfVariants());
            context.put("UpdatedBaseVariantSet", false);
        }
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        generateCombinedAFGREIndividualScores(status, context);
        // Later tasks read this task's output as the current variant set.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Builds a string from the constants, the scored fields and the canonical path, length and
     * modification time of the input, output and weight database, then hashes it; a missing output
     * file contributes length 0 and time 0, as java.io.File returns.
     */
    public String digest(File inputFile, File outputFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int scale : this.priorConstants) {
            sb.append(scale).append(",");
        }

        for (String str : this.scoredFields) {
            sb.append(str).append(",");
        }

        sb.append(inputFile.getCanonicalPath()).append("|").append(inputFile.length()).append("|").append(inputFile.lastModified()).append("|")
                .append(outputFile.getCanonicalPath()).append("|").append(outputFile.length()).append("|").append(outputFile.lastModified()).append("|")
                .append(this.weightDatabasePath.getCanonicalPath()).append("|").append(this.weightDatabasePath.length()).append("|").append(this.weightDatabasePath.lastModified()).append("|");

        return ITrack.digest(sb.toString());
    }

    public static void main(String[] args) throws IOException {
    }
}
