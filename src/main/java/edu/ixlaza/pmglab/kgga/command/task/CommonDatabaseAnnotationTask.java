/*
 * Annotates the current variant set with the variant-level and epigenomic interval databases
 * listed in the options, and writes an annotated variant file. Results are looked up in the global
 * task tracker, keyed by class name, an MD5 of the input file and a digest of the database lists.
 * A recorded result is reused when the variants did not change upstream and the recorded file
 * still exists. With no databases configured, the input is copied unchanged. Every path that
 * completes ends with the output path published as `AnnotationBaseVariantSet` for the next task.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.annotation.database.IntervalDatabaseDescription;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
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
import java.nio.file.Files;
import java.util.Optional;

public class CommonDatabaseAnnotationTask implements ITask {
    File outputFile;
    AnnotationOptions annotationOptions;
    int threadNum;

    public CommonDatabaseAnnotationTask(AnnotationOptions annotationOptions, File outputDir, boolean makeDir, int threadNum) throws IOException {
        // 构造路径
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status lastReturn, Context context) throws Exception, Error {
        // 获取变量
        context.getTracker();
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) updatedVariantSet = false;

        // Starts at the configured count and drops to 1 as soon as any variant database lives on
        // HTTP.
        int usedThreadNum = this.threadNum;


        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // On a tracker hit, the recorded output path replaces the one built in the constructor.
        // The `exists` check below and the final context entry then use that earlier file.
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // Reuse is reported as "variants unchanged", so later tasks can also skip their work.
        if (!updatedVariantSet && this.outputFile.exists() && outputPathOpt.isPresent()) {
            // 更新标签
            context.put("UpdatedBaseVariantSet", false);
        } else {
            List<DatabaseDescription> databaseDescriptions = this.annotationOptions.varAnnotDatabase;
            List<IntervalDatabaseDescription> epigeneDatabaseDescriptions = this.annotationOptions.epigeneAnnotDatabase;
            if (databaseDescriptions == null || databaseDescriptions.isEmpty()) {
                if ((epigeneDatabaseDescriptions == null || epigeneDatabaseDescriptions.isEmpty())) {

                    // `Files.copy` without `REPLACE_EXISTING` throws if the target exists, so any
                    // stale output is deleted first.
                    if (this.outputFile.exists()) this.outputFile.delete();
                    Files.copy(inputFile.toPath(), this.outputFile.toPath());

                    // 更新标签
                    context.put("UpdatedBaseVariantSet", true);

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                    context.put("AnnotationBaseVariantSet", this.outputFile);
                    // Returns early because the copy is already published and recorded, so the
                    // annotator below never runs.
                    return;
                }
            }

            // 将变异位点读取到本地
            GTBManager input = new GTBManager(inputFile);
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(input, false, true)).setOutput(this.outputFile).addMeta(input.getMeta());
            DatabaseBatch.InputSetting<Variant> batch = DatabaseBatch.init(Variant.class);

            if (databaseDescriptions != null) {
                for (DatabaseDescription databaseDescription : databaseDescriptions) {

                    // The path is saved before the factory call and set back after it. The
                    // description then holds the same path afterwards as before.
                    LiveFile orgPath = databaseDescription.getPath();

                    Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);

                    // A single HTTP database forces single-threaded annotation for the whole run,
                    // epigenomic databases included.
                    if (databaseDescription.getPath().getFileType() == FileType.HTTP) usedThreadNum = 1;

                    // 转换回原始databaseDescription路径
                    databaseDescription.setPath(orgPath);
                    batch.add(database);
                    // 超过10个库时打包一次
                    if (batch.numOfDatabases() > 10) {
                        annotator.addDatabases(batch.build());
                        batch = DatabaseBatch.init(Variant.class);
                    }
                }
            }
            if (epigeneDatabaseDescriptions != null) {

                for (IntervalDatabaseDescription databaseDescription : epigeneDatabaseDescriptions) {
                    Database<?, Variant> database = DataBaseFactory.instanceOfBED(databaseDescription);
                    batch.add(database);
                    // 超过10个库时打包一次
                    if (batch.numOfDatabases() > 10) {
                        annotator.addDatabases(batch.build());
                        batch = DatabaseBatch.init(Variant.class);
                    }
                }
            }
            // Adds the last, partly filled batch. `append` then runs the annotation with the
            // chosen thread count and writes `outputFile`.
            annotator.addDatabases(batch.build());
            annotator.setListener(new AnnotationListener<>()).append(usedThreadNum);
            // 打印统计结果
            GTBManager manager = new GTBManager(this.outputFile);
            SetupApplication.GlobalLogger.info("{} variants are annotated with common databases.", manager.numOfVariants());

            // 更新标签
            context.put("UpdatedBaseVariantSet", true);

            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        }

        context.put("AnnotationBaseVariantSet", this.outputFile);
    }

    /**
     * Covers only the two database lists, joined in order by their `toString` values. The input
     * file is keyed separately by its MD5, and thread count does not affect the key.
     */
    private String digest() {
        List<DatabaseDescription> databaseDescriptions = this.annotationOptions.varAnnotDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }

        List<IntervalDatabaseDescription> epiDatabaseDescriptions = this.annotationOptions.epigeneAnnotDatabase;
        for (IntervalDatabaseDescription dd : epiDatabaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }

        return ITrack.digest(dbCodes.toString());
    }
}
