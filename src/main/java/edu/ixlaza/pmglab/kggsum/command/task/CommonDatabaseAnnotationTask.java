/*
 * Annotates a GTB variant file with the configured common variant databases and interval (BED)
 * databases, and reuses an earlier result when the task tracker holds a matching record. The
 * constructor fixes the output location. execute reads the input file and an update flag from the
 * shared context. It then annotates, copies the input unchanged, or keeps the recorded output.
 * Afterwards the context's variant-set entry points at this task's output, so later tasks read it.
 * The update flag becomes true whenever the work was redone.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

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
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.FileType;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

public class CommonDatabaseAnnotationTask implements ITask {
    /**
     * Target GTB file; execute replaces it with the path the tracker recorded for an identical
     * earlier run, if one exists.
     */
    File outputFile;
    AnnotationOptions annotationOptions;
    /**
     * Thread count handed to the annotator; a run that includes any HTTP database uses one thread
     * instead.
     */
    int threadNum;

    /**
     * When makeDir is true, the output goes into a subdirectory named after this class's simple
     * name, created if missing; otherwise it goes directly into outputDir.
     */
    public CommonDatabaseAnnotationTask(AnnotationOptions annotationOptions, File outputDir, boolean makeDir, int threadNum) throws IOException {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        // A missing flag means no earlier task changed the variant set, so it counts as false.
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }
        // The tracker key combines this class name, the input file's MD5 and the database digest,
        // so a change to either the input content or the database list yields a new key.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile), digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        // Work is redone if an upstream task changed the variant set, if the output file is gone,
        // or if the tracker has no record. The recorded output is reused only when none of these
        // holds.
        if (updatedVariantSet || !outputFile.exists() || !outputPathOpt.isPresent()) {
            List<DatabaseDescription> databaseDescriptions = annotationOptions.varAnnotDatabase;
            List<IntervalDatabaseDescription> epigeneDatabaseDescriptions = annotationOptions.epigeneAnnotDatabase;
            // Local copy, so lowering it for HTTP databases leaves the field unchanged.
            int usedThreadNum = this.threadNum;
            if (databaseDescriptions == null || databaseDescriptions.isEmpty()) {
                // no common databases
                if (epigeneDatabaseDescriptions != null && !epigeneDatabaseDescriptions.isEmpty()) {
                    // add epigene database
                    GTBManager input = new GTBManager(inputFile);
                    // The input's meta header is carried into the output; in this branch only
                    // interval databases, each opened as BED, are added to the batch.
                    GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(input, false, true)).setOutput(outputFile).addMeta(input.getMeta());
                    DatabaseBatch.InputSetting<Variant> batch = DatabaseBatch.init(Variant.class);
                    for (IntervalDatabaseDescription databaseDescription : epigeneDatabaseDescriptions) {
                        Database<?, Variant> database = DataBaseFactory.instanceOfBED(databaseDescription);
                        batch.add(database);
                    }
                    annotator.addDatabases(batch.build());
                    // The output is reopened after submit only to log how many variants it holds.
                    annotator.setListener(new AnnotationListener<>()).submit(usedThreadNum);
                    GTBManager manager = new GTBManager(outputFile);
                    SetupApplication.GlobalLogger.info("{} variants are annotated with common databases.", manager.numOfVariants());
                } else {
                    // copy
                    if (outputFile.exists()) {
                        // Files.copy without a replace option throws if the target exists, so the
                        // stale output is removed first.
                        outputFile.delete();
                    }
                    Files.copy(inputFile.toPath(), outputFile.toPath());
                }
            } else {
                GTBManager input = new GTBManager(inputFile);
                GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(input, false, true)).setOutput(outputFile).addMeta(input.getMeta());
                DatabaseBatch.InputSetting<Variant> batch = DatabaseBatch.init(Variant.class);
                for (DatabaseDescription databaseDescription : databaseDescriptions) {
                    Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                    // One HTTP database drops the count to one for the whole batch, including
                    // local databases added before or after it.
                    if (databaseDescription.getPath().getFileType() == FileType.HTTP) {
                        // HTTP databases are annotated with a single thread
                        usedThreadNum = 1;
                    }
                    batch.add(database);
                }
                // Interval databases join the same batch after the common ones, so a single
                // annotation pass applies both kinds.
                if (epigeneDatabaseDescriptions != null && !epigeneDatabaseDescriptions.isEmpty()) {
                    for (IntervalDatabaseDescription databaseDescription : epigeneDatabaseDescriptions) {
                        Database<?, Variant> database = DataBaseFactory.instanceOfBED(databaseDescription);
                        batch.add(database);
                    }
                }
                annotator.addDatabases(batch.build());
                annotator.setListener(new AnnotationListener<>()).submit(usedThreadNum);
                GTBManager manager = new GTBManager(outputFile);
                SetupApplication.GlobalLogger.info("{} variants are annotated with common databases.", manager.numOfVariants());
            }
            // Signals downstream tasks that the variant set changed, which forces them to redo
            // their work too.
            context.put("UpdatedBaseVariantSet", true);
            completeTaskResult.setOutputPath(outputFile);
            // Stores the output path under this key, so a later run with the same input and
            // databases can find and reuse it.
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
        } else {
            // On reuse, the incoming flag is passed through unchanged.
            context.put("UpdatedBaseVariantSet", updatedVariantSet);
        }
        // Set in every path, so the next task reads either the fresh output or the reused one.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Joins each description's toString with a trailing semicolon, common databases first and then
     * interval ones, and appends the result to itself; descriptions A and B give "A;B;A;B;".
     */
    private String digest() {
        List<DatabaseDescription> databaseDescriptions = annotationOptions.varAnnotDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }
        List<IntervalDatabaseDescription> epiDatabaseDescriptions = annotationOptions.epigeneAnnotDatabase;
        for (IntervalDatabaseDescription dd : epiDatabaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }
        dbCodes.append(dbCodes);
        return dbCodes.toString();
    }
}
