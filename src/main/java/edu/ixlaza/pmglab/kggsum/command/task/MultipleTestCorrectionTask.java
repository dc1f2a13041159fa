/*
 * Annotates the variant set produced by the previous task with allele frequencies from the
 * configured frequency databases and, unless disabled, keeps only variants whose frequencies fall
 * inside the configured MAF and alternative-allele-frequency ranges. execute reads its input file
 * and an update flag from the context, and reuses a tracked earlier output when the checksum and
 * digest match, the file still exists and no earlier task reported an update. Otherwise it runs a
 * GTBAnnotator over the input with each database plus an optional filtering database, logs
 * retained counts and records completion. It then publishes its output under
 * AnnotationBaseVariantSet and sets UpdatedBaseVariantSet for the tasks that follow.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.SequentialDatabase;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kggsum.command.converter.LDPruneOption;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public class MultipleTestCorrectionTask implements ITask {
    File outputFile;
    boolean forceNotFilterByFreq;
    AnnotationOptions annotationOptions;
    int threadNum;
    double pValueThreshold;
    String pCorrectMethod;

    /**
     * Only the p-value cutoff and the correction method are taken from ldPruneOption; makeDir
     * places the output in a subdirectory named after this class.
     */
    public MultipleTestCorrectionTask(LDPruneOption ldPruneOption, File outputDir, boolean forceNotFilterByFreq, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.forceNotFilterByFreq = forceNotFilterByFreq;
        this.pValueThreshold = ldPruneOption.pCut;
        this.pCorrectMethod = ldPruneOption.pCorrect;

        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        // A missing flag counts as false.
        updatedVariantSet = updatedVariantSet == null ? false : updatedVariantSet;

        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // Reruns when an earlier task reported a rewritten variant set, when the tracker has no
        // record for this input and digest, or when the recorded output file is gone.
        if (updatedVariantSet || !outputPathOpt.isPresent() || !outputFile.exists()) {
            FloatInterval mafCut = annotationOptions.dbMaf;
            FloatInterval altFreqCut = annotationOptions.dbAf;
            // includeFreqCutZero marks a range starting at 0, MAF at index 0 and AF at index 1;
            // doMafCut and doAltFreqCut mark a range narrower than [0, 1] and only choose log
            // messages. Example: an MAF range [0, 0.05] sets includeFreqCutZero[0] and doMafCut,
            // while [0, 1] sets only includeFreqCutZero[0].
            boolean[] includeFreqCutZero = new boolean[]{false, false};
            boolean doMafCut = false, doAltFreqCut = false;
            if (mafCut != null) {
                if (mafCut.start() == 0) {
                    includeFreqCutZero[0] = true;
                }

                if (mafCut.start() > 0 || mafCut.end() < 1) {
                    doMafCut = true;
                }
            }
            if (altFreqCut != null) {
                if (altFreqCut.start() == 0) {
                    includeFreqCutZero[1] = true;
                }

                if (altFreqCut.start() > 0 || altFreqCut.end() < 1) {
                    doAltFreqCut = true;
                }
            }

            GTBManager inputManager = new GTBManager(inputFile);
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                    .setOutput(outputFile)
                    .addMeta(inputManager.getMeta());

            // instance and add freq. databases
            List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
            int usedThreadNum = threadNum;
            // Collects the fields every frequency database adds, so the filter below knows which
            // properties to inspect.
            FieldGroupMetas annotatedFreqFields = new FieldGroupMetas();


            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                // A single HTTP-hosted database drops the whole annotation run to one thread.
                if (databaseDescription.getPath().getFileType() == FileType.HTTP) {
                    usedThreadNum = 1;
                }

                annotator.addDatabase(database);

                assert database != null;
                annotatedFreqFields.addFields(database.getAllFields());
            }

            if (!forceNotFilterByFreq) {
                // A false result marks the variant as failing the frequency filter; every
                // frequency field present on the variant must satisfy both configured ranges.
                annotator.addDatabase(new SequentialDatabase<Variant>() {
                    @Override
                    public boolean annotate(List<BoxRecord> resources, long pointer, Variant variant) {
                        // With no ranges every variant passes; a variant carrying none of the
                        // frequency fields also passes, since the loop skips missing fields.
                        if (mafCut == null && altFreqCut == null) {
                            return true;
                        }

                        for (FieldMeta ccfField : annotatedFreqFields) {
                            if (variant.getProperty(ccfField.fullName()) == null) {
                                continue;
                            }

                            float variantAF = (float) variant.getProperty(ccfField.fullName());

                            // A NaN frequency passes this field, and the remaining fields are
                            // still checked.
                            if (Float.isNaN(variantAF) && (includeFreqCutZero[0] || includeFreqCutZero[1])) { // making sure that variant with NaN has zero freq.
                                continue;
                            }

                            if (altFreqCut != null) {//check AF
                                if (!altFreqCut.contains(variantAF, true)) {
                                    return false;
                                }
                            }

                            if (mafCut != null) {//check MAF
                                // MAF is the smaller of AF and 1 - AF: AF 0.93 gives MAF 0.07,
                                // which passes an MAF range [0.01, 0.5] yet fails an AF range [0,
                                // 0.05].
                                if (!mafCut.contains(Math.min(variantAF, (1 - variantAF)), true)) {
                                    return false;
                                }
                            }
                        }

                        return true;
                    }

                });
            }

            // usedThreadNum is 1 if any database was HTTP-hosted, otherwise threadNum.
            annotator.submit(usedThreadNum);

            // The log compares the finished output with a fresh manager on the input, so the first
            // count is the variants kept after filtering.
            GTBManager manager = new GTBManager(outputFile);
            if (!forceNotFilterByFreq) {
                if (doMafCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with minor allele frequencies {} are retained and annotated.", manager.numOfVariants(), new GTBManager(inputFile).numOfVariants(), mafCut);
                }

                if (doAltFreqCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with alternative allele frequencies {} are retained and annotated.", manager.numOfVariants(), new GTBManager(inputFile).numOfVariants(), altFreqCut);
                }
            } else {
                SetupApplication.GlobalLogger.info("{} variants are annotated with allele frequencies.", manager.numOfVariants());
            }

            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            // Signals that the base variant set was rewritten, so a later task checking this flag,
            // as this one does, reruns instead of reusing its tracked output.
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // Reached only when the flag is false, which is passed on unchanged.
            context.put("UpdatedBaseVariantSet", updatedVariantSet);
        }

        // The chosen output, new or reused, becomes the input of the next task.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * The digest covers the database descriptions, the AF and MAF ranges and the forceNotFilterByFreq
     * flag. Changing any of them forces a rerun. The thread count is not part of it.
     */
    public String digest() throws IOException {
        // Database descriptions are joined in list order, so reordering them changes the digest; a
        // null range is appended as the text null, so an unset range differs from a set one.
        List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(dbCodes).append("|");
        sb.append(String.valueOf(annotationOptions.dbAf)).append("|");
        sb.append(String.valueOf(annotationOptions.dbMaf));
        if (forceNotFilterByFreq) {
            sb.append("|noFreqFilter");
        }
        return sb.toString();
    }
}
