/*
 * Annotates the current variant set with allele-frequency databases and optionally filters
 * variants by alternative allele frequency (dbAf) and minor allele frequency (dbMaf). It follows
 * the same tracker pattern as the expression task: a TaskResult keyed on the input's MD5 and
 * digest() decides between reusing a tracked output and running the GTBAnnotator. When it runs,
 * each frequency database is added and its fields are collected. Unless forceNotFilterByFreq is
 * set, a filtering database that reads those fields is added too. The annotator is submitted when
 * a range actually narrows [0, 1] and appended to otherwise. The output file and an "updated" flag
 * go back into the Context.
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

public class FreqDBAnnotationTask implements ITask {
    File outputFile;
    /**
     * When true, no filtering database is added, append is used instead of submit, and the digest
     * gets an extra marker.
     */
    boolean forceNotFilterByFreq;
    AnnotationOptions annotationOptions;
    int threadNum;

    public FreqDBAnnotationTask(AnnotationOptions annotationOptions, File outputDir, boolean forceNotFilterByFreq, boolean makeDir, int threadNum) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        // Default output path; execute overrides it with a tracked path when checkTask matches.
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.forceNotFilterByFreq = forceNotFilterByFreq;
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status,
                        Context context) throws Exception, Error {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) { // 在上一个步骤中没有更新的变异集合文件
            updatedVariantSet = false;
        }
        // A changed input file, database list, either range or the force flag yields a different
        // key, so the task runs again.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest()); // 检查文件是否已存在, 如果存在则使用已有的文件路径
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);
        // Skipping needs the upstream input unchanged, a tracker match, and the tracked file still
        // on disk.
        if (!updatedVariantSet && this.outputFile.exists() && outputPathOpt.isPresent()) { // 文件已处理过并存在, 则无需添加新的文件记录
            context.put("UpdatedBaseVariantSet", false);
        } else {
            FloatInterval mafCut = this.annotationOptions.dbMaf;
            FloatInterval altFreqCut = this.annotationOptions.dbAf;

            boolean doMafCut;
            boolean doAltFreqCut;
            // Index 0 is for dbMaf and index 1 for dbAf; an array is used so the anonymous filter
            // can read values assigned conditionally.
            boolean[] includeFreqCutZero = {false, false};
            if (mafCut != null) {
                if (mafCut.start() == 0) {
                    includeFreqCutZero[0] = true;
                }
                // Filtering counts as requested only when the range is narrower than [0, 1].
                // Examples: [0, 1] gives false; [0, 0.05] gives true because end < 1; [0.01, 1]
                // gives true because start > 0.
                doMafCut = mafCut.start() > 0
                        || mafCut.end() < 1;
            } else doMafCut = false;
            if (altFreqCut != null) {
                if (altFreqCut.start() == 0) {
                    includeFreqCutZero[1] = true;
                }
                doAltFreqCut = altFreqCut.start() > 0
                        || altFreqCut.end() < 1;
            } else doAltFreqCut = false;

            GTBManager inputManager = new GTBManager(inputFile);
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                                                 .setOutput(this.outputFile)
                                                 .addMeta(inputManager.getMeta());
            List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
            // Falls to 1 once any description is an HTTP path and is not reset for later
            // descriptions.
            int usedThreadNum = this.threadNum;
            LiveFile orgPath;
            Database<?, Variant> database;
            FieldGroupMetas annotatedFreqFields = new FieldGroupMetas();
            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                // 判断是否为URL, 如果为URL则单线程进行注释
                orgPath = databaseDescription.getPath();
                database = DataBaseFactory.instanceOf(databaseDescription);
                if (databaseDescription.getPath().getFileType() == FileType.HTTP) { // 如果是URL, 则opt线程数量为1
                    usedThreadNum = 1;
                }
                databaseDescription.setPath(orgPath);
                annotator.addDatabase(database);
                assert database != null;
                annotatedFreqFields.addFields(database.getAllFields()); // 记录注释过的频率ccfField, 确定哪些地方频率缺失
            }

            // 添加一个用于过滤的database: 按maf和af范围过滤变异, 并处理频率缺失值
            if (!forceNotFilterByFreq) {
                annotator.addDatabase(new SequentialDatabase<Variant>() {
                    @Override
                    public boolean annotate(List<BoxRecord> resources,
                                            long pointer,
                                            Variant variant) {
                        // With no ranges configured, every variant is kept.
                        if (mafCut == null && altFreqCut == null) {
                            return true;
                        }
                        for (FieldMeta ccfField : annotatedFreqFields) {
                            if (variant.getProperty(ccfField.fullName()) == null) {
                                continue;
                            }
                            float variantAF = variant.getProperty(ccfField.fullName());
                            // If either range starts at 0, NaN values are kept for both checks,
                            // and the remaining fields are still checked.
                            if (Float.isNaN(variantAF) && (includeFreqCutZero[0] || includeFreqCutZero[1])) { // 遇到缺失值且配置为保留缺失值 【完整逻辑】
                                continue;
                            }

                            // 正常的逻辑, 丢弃缺失值(.)或(0)
                            if (altFreqCut != null && !altFreqCut.contains(variantAF, true)) {
                                return false;
                            }
                            if (mafCut != null && !mafCut.contains(Math.min(variantAF, 1 - variantAF), true)) { // 将af转换为maf进行判断
                                return false;
                            }
                        }
                        return true;
                    }
                });
            }
            // Uses submit only when at least one range narrows [0, 1]; a forced run or full-range
            // settings use append.
            if (!forceNotFilterByFreq && (doMafCut || doAltFreqCut)) { // 需要进行频率过滤
                annotator.submit(usedThreadNum); // 直接注释过滤
            } else {
                annotator.append(usedThreadNum); // 仅注释, 不过滤
            }
            // Counts come from the written output; the input is reopened for each log line to get
            // its total.
            GTBManager manager = new GTBManager(this.outputFile);
            if (!forceNotFilterByFreq) {
                // With both ranges narrowed, two log lines are written and both report the same
                // retained count.
                if (doMafCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with minor allele frequencies {} are retained and annotated.",
                            manager.numOfVariants(), new GTBManager(inputFile).numOfVariants(), mafCut);
                }
                if (doAltFreqCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with alternative allele frequencies {} are retained and annotated.",
                            manager.numOfVariants(), new GTBManager(inputFile).numOfVariants(), altFreqCut);
                }
            } else {
                SetupApplication.GlobalLogger.info("{} variants are annotated with allele frequencies.", manager.numOfVariants());
            }
            completeTaskResult.setOutputPath(this.outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult); // 记录已完成的任务, 以实现有状态任务管理
            // Tells the next task that the variant set was rewritten, so its own tracked result
            // cannot be reused.
            context.put("UpdatedBaseVariantSet", true);
        }
        context.put("AnnotationBaseVariantSet", this.outputFile);
    }

    /**
     * The key covers descriptions in order, then dbAf and dbMaf, with "." for null.
     * forceNotFilterByFreq is appended only when it is set.
     */
    public String digest() throws IOException {
        List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dbCodes).append("|")
                .append(this.annotationOptions.dbAf == null ? "." : this.annotationOptions.dbAf.toString()).append("|")
                .append(this.annotationOptions.dbMaf == null ? "." : this.annotationOptions.dbMaf.toString());
        // A forced run and an unforced run with otherwise equal settings get different keys, so
        // neither reuses the other's output.
        if (this.forceNotFilterByFreq) {
            sb.append("|noFreqFilter");
        }
        return ITrack.digest(sb.toString());
    }
}
