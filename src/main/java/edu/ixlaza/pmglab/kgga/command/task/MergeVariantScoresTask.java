/*
 * Adds one combined score per named group of variant score fields to an annotated variant file.
 * The constructor fixes the output path. execute reads the current annotation file from the
 * context and declares a float field named "Combined@" plus the key for each group. It then
 * gathers score lists and a square matrix for every group and runs a GTB annotator whose database
 * callback combines each variant's values group by group. A task tracker keyed by the input's MD5
 * and digest() lets a recorded output be reused, and either way the output becomes the context's
 * AnnotationBaseVariantSet.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.SequentialDatabase;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class MergeVariantScoresTask implements ITask {
    File outputFile;
    /**
     * Maps each merge name to the fields combined under it. Its iteration order sets the index of
     * each group's output field, matrix and score lists, so the map must stay unchanged while
     * execute runs.
     */
    Map<String, String[]> groupsFieldsForMerge;
    int threadNum;

    /**
     * With makeDir the file goes in a subfolder named MergeVariantScoresTask, created if absent.
     * The path may later be replaced by one the tracker recorded.
     */
    public MergeVariantScoresTask(File outputDir, Map<String, String[]> groupsFieldsForMerge, boolean makeDir, int threadNum) {
        this.groupsFieldsForMerge = groupsFieldsForMerge;
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        GTBManager inputManager = new GTBManager(inputFile);
        // A missing flag counts as false, meaning no earlier task rewrote the variant set.
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }
        FieldMeta mergedField;
        FieldGroupMetas fieldMetasToAdd = new FieldGroupMetas();
        List<String> mergedScoreNames = new List<>();
        // Fields are added in map order, so field j of fieldMetasToAdd pairs with group j in the
        // arrays built below.
        for (Map.Entry<String, String[]> entry : groupsFieldsForMerge.entrySet()) {
            String mergedName = entry.getKey();
            mergedField = FieldMeta.of("Combined@" + mergedName, FieldType.float32);
            fieldMetasToAdd.addField(mergedField);
            mergedScoreNames.add(mergedField.fullName());
        }

        // The combined names are published to the context only when at least one group exists, and
        // the same flag is handed to collectVariantScoreList.
        boolean mergeScore = false;
        if (!mergedScoreNames.isEmpty()) {
            String[] mergedScoreNameArray = mergedScoreNames.toArray(new String[0]);
            context.put("mergedScoreNameArray", mergedScoreNameArray);
            mergeScore = true;
        }
        // A tracker hit returns the output path recorded for this class, input MD5 and group
        // digest, and that path then replaces outputFile.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile), this.digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> outputFile = file);
        boolean contain = outputPathOpt.isPresent();
        // Recomputes when the variant set was updated upstream, the output file is missing, or no
        // record exists. Otherwise only the context flags change.
        if (updatedVariantSet || !outputFile.exists() || !contain) {
            DoubleMatrix2D[] corMatrixs = new DoubleMatrix2D[this.groupsFieldsForMerge.size()];
            DoubleList[][] allSortedScores = new DoubleList[this.groupsFieldsForMerge.size()][];
            String[][] groupsFieldsNamesForMerge = new String[this.groupsFieldsForMerge.size()][];
            int inc = 0;
            boolean containGroup = false;
            for (Map.Entry<String, String[]> entry : groupsFieldsForMerge.entrySet()) {
                // If any merge key already names a field group in the input, submit is used below
                // instead of append.
                if (inputManager.containsFieldGroup(entry.getKey())) {
                    containGroup = true;
                }
                String[] toBeMergedScores = entry.getValue();
                // A group of n fields gets an n-by-n matrix, for example 3x3 for three fields.
                // That matrix is later given to the standardization for this group.
                corMatrixs[inc] = new DenseDoubleMatrix2D(toBeMergedScores.length, toBeMergedScores.length);
                allSortedScores[inc] = Utility.collectVariantScoreList(inputManager, toBeMergedScores, corMatrixs[inc], this.threadNum, 1_00000, mergeScore);
                groupsFieldsNamesForMerge[inc] = toBeMergedScores;
                inc++;
            }

            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager))
                    .setOutput(outputFile)
                    .addMeta(inputManager.getMeta())
                    .addDatabase(new SequentialDatabase<Variant>() {
                        @Override
                        public IFieldCollection getAllFields() {
                            return fieldMetasToAdd;
                        }

                        @Override
                        public boolean annotate(List<BoxRecord> resources, long pointer, Variant var) {
                            float varScore = 0;
                            boolean hasNNA = false;
                            // For group j every member field is read as a float. If at least one
                            // value is not NaN, for example [NaN, 0.4, 1.2], the values are
                            // combined with the group's lists and matrix. If all are NaN, the
                            // combined score is NaN.
                            for (int j = 0; j < groupsFieldsNamesForMerge.length; j++) {
                                final String[] toBeMergedScores = groupsFieldsNamesForMerge[j];
                                float[] tmpValues = new float[toBeMergedScores.length];
                                hasNNA = false;
                                for (int i = 0; i < toBeMergedScores.length; i++) {
                                    final float varScore0 = (float) var.getProperty(toBeMergedScores[i]);
                                    tmpValues[i] = varScore0;
                                    if (!Float.isNaN(varScore0)) {
                                        hasNNA = true;
                                    }
                                }
                                if (hasNNA) {
                                    varScore = Utility.standardizeEffectivelyIndependentAverageScores(tmpValues, allSortedScores[j], corMatrixs[j], true);
                                } else {
                                    varScore = Float.NaN;
                                }

                                var.setProperty(fieldMetasToAdd.getField(j).fullName(), varScore);
                            }
                            return true;
                        }

                        @Override
                        public String toString() {
                            return super.toString();
                        }
                    });
            if (containGroup) {
                annotator.submit(this.threadNum);
            } else {
                annotator.append(this.threadNum);
            }
            // Records the output path under the key checked above, so an unchanged input and
            // grouping can reuse it.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            GTBManager outputManager = new GTBManager(outputFile);
            SetupApplication.GlobalLogger.info("{} variants are obtained the combined scores.", outputManager.numOfVariants());
            context.put("UpdatedBaseVariantSet", true);
        } else {
            context.put("UpdatedBaseVariantSet", false);
        }
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Writes each group as "key,f1,f2" (just the key when it has no fields), in map order with no
     * separator between groups. It then appends "|" and hashes the text, so {S: [a, b]} hashes
     * "S,a,b|".
     */
    private String digest() throws IOException {
        StringBuilder scores = new StringBuilder();
        for (Map.Entry<String, String[]> entry : groupsFieldsForMerge.entrySet()) {
            scores.append(entry.getKey());
            if (entry.getValue().length > 0) {
                scores.append(",");
                scores.append(List.wrap(entry.getValue()).toString(","));
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(scores).append("|");
        String code = ITrack.digest(sb.toString());
        return code;
    }
}
