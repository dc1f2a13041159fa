/*
 * Annotates the current variant set with expression databases and can drop variants whose
 * expression values fall outside a configured range. If the task tracker already holds a result
 * for the same input and settings, that result is reused. execute reads the input GTB file and an
 * "updated" flag from the shared Context, and keys a TaskResult on the input file's MD5 plus
 * digest(). It then either skips the work or builds a GTBAnnotator chain: one database per
 * description, then a filtering database over the fields those databases contribute. Afterwards it
 * logs counts, records completion, and hands the output file and flag to the next task through the
 * Context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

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
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public class ExpDBAnnotationTask implements ITask {
    /**
     * Starts as the default path set by the constructor; execute replaces it with the tracked path
     * when checkTask finds a match.
     */
    File outputFile;
    AnnotationOptions annotationOptions;
    int threadNum;

    /**
     * With makeDir the output goes into a subdirectory named after the class, e.g.
     * outputDir/ExpDBAnnotationTask/ followed by the annotation file name.
     */
    public ExpDBAnnotationTask(AnnotationOptions annotationOptions, File outputDir, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        context.getTracker();
        File inputFile = context.cast("AnnotationBaseVariantSet");
        // Set by an earlier task; null means no earlier task reported, which is treated the same
        // as "not rewritten".
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) { // 在上一个步骤中没有更新的变异集合文件
            updatedVariantSet = false;
        }
        // The key combines the class name, the input file's MD5 and digest(), so a changed input
        // or changed expression settings gives a different key.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest()); // 检查文件是否已存在, 如果存在则使用已有的文件路径
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        // Reassigned before the exists() check so that the check tests the tracked path, not the
        // default one.
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        // Skipping needs all three: the upstream input was not rewritten, a tracked result exists,
        // and its file is still on disk.
        if (!updatedVariantSet && this.outputFile.exists() && outputPathOpt.isPresent()) { // 文件已存在且已处理过, 则跳过注释
            context.put("UpdatedBaseVariantSet", false);
        } else {
            FloatInterval expCut = this.annotationOptions.expRange;
            // Held in a one-element array because the anonymous database below can only capture
            // effectively final locals, and this value is assigned conditionally.
            boolean[] considerFreqCutZero = {false};
            // Example: a range of [0, 0.5] sets the flag, so NaN values are passed over; [0.1,
            // 0.5] leaves it false, so a NaN reaches the range check.
            if (expCut != null && expCut.start() == 0) {
                considerFreqCutZero[0] = true;
            }
            GTBManager inputManager = new GTBManager(inputFile);
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                                                 .setOutput(this.outputFile)
                                                 .addMeta(inputManager.getMeta());
            List<DatabaseDescription> databaseDescriptions = annotationOptions.expDatabase;
            FieldGroupMetas annotatedFreqFields = new FieldGroupMetas();
            LiveFile orgPath;
            Database<?, Variant> database;
            // Once any description is an HTTP path this drops to 1 and stays 1 for the whole
            // submit, since it is never reset inside the loop.
            int usedThreadNum = this.threadNum;
            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                // 判断是否为URL, 如果为URL则单线程进行注释
                orgPath = databaseDescription.getPath();
                // The path is saved before the factory call and restored after it, so the
                // description keeps its original path whatever the factory does to it.
                database = DataBaseFactory.instanceOf(databaseDescription);
                if (databaseDescription.getPath().getFileType() == FileType.HTTP) { // 如果是URL, 则opt线程数量为1
                    usedThreadNum = 1;
                }
                databaseDescription.setPath(orgPath);
                annotator.addDatabase(database);
                // Gathers every field from every expression database, so the filter below checks
                // all of them and not just the last database's.
                annotatedFreqFields.addFields(database.getAllFields()); // 记录注释过的频率ccfField, 确定哪些地方频率缺失
            }
            // Added after the loop, so the field list it reads is complete when annotation runs.
            annotator.addDatabase(new SequentialDatabase<Variant>() {
                @Override
                public boolean annotate(List<BoxRecord> resources, long pointer, Variant variant) {
                    if (expCut == null) { // 未设置范围, 不进行过滤
                        return true;
                    }
                    // Every non-null field must pass, and the first field that fails drops the
                    // variant. A NaN field under a zero-start range is passed over, and the
                    // remaining fields are still checked. If no fields were recorded, every
                    // variant is kept.
                    for (FieldMeta ccfField : annotatedFreqFields) {
                        // A variant without a value for this field is not judged on it.
                        if (variant.getProperty(ccfField.fullName()) == null) {
                            continue;
                        }
                        float variantAF = variant.getProperty(ccfField.fullName());
                        if (Float.isNaN(variantAF) && considerFreqCutZero[0]) { // 遇到缺失值且配置为保留缺失值 【完整逻辑】
                            continue;
                        }
                        // 正常的逻辑, 丢弃缺失值(.)或(0)
                        if (!expCut.contains(variantAF, true)) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            // Always submit here, even with no range, in which case the filter keeps every
            // variant.
            annotator.submit(usedThreadNum);
            // The input is reopened only to count its variants for the log line.
            inputManager = new GTBManager(inputFile);
            GTBManager outputManager = new GTBManager(this.outputFile);
            if (expCut != null) {
                SetupApplication.GlobalLogger.info("{} out of {} variants with expression values {} are retained and annotated.", outputManager.numOfVariants
                        (), inputManager.numOfVariants(), expCut);
            } else {
                SetupApplication.GlobalLogger.info("{} variants are annotated with expression values.", outputManager.numOfVariants());
            }
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            context.put("UpdatedBaseVariantSet", true);
        }
        // Set on both branches, so the next task always receives either the fresh output or the
        // reused one.
        context.put("AnnotationBaseVariantSet", this.outputFile);
    }

    /**
     * Builds the reuse key from the descriptions' strings, each followed by ";", then "|" and the
     * range or ".". Example: databases A and B with no range give "A;B;|." before hashing.
     * threadNum is not part of the key, so changing the thread count still reuses a tracked
     * result.
     */
    public String digest() throws IOException {
        List<DatabaseDescription> databaseDescriptions = this.annotationOptions.expDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dbCodes).append("|")
          .append(this.annotationOptions.expRange == null ? "." : this.annotationOptions.expRange.toString());
        return ITrack.digest(sb.toString());
    }
}
