/*
 * Filters and annotates a variant set by allele frequency as one cached pipeline step. execute
 * takes the input GTB file from the context and builds a cache key from the input's MD5 and
 * digest(). It reruns only when upstream data changed, the output is missing or no earlier run is
 * recorded. A rerun attaches every configured frequency database to a GTBAnnotator and, unless
 * filtering is forced off, one extra database that tests each variant's annotated frequencies
 * against the AF and MAF cuts. The resulting file and an updated flag are put back into the
 * context for the next task.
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
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * 变异频率注释任务
 */
public class FreqDBAnnotationTask implements ITask {
    /**
     * Target GTB file; execute replaces it with the path of a recorded earlier run when the
     * tracker finds one.
     */
    File outputFile;
    /**
     * When true, no frequency filter is attached, so variants are only annotated, and the cache
     * key gains a suffix.
     */
    boolean forceNotFilterByFreq;
    AnnotationOptions annotationOptions;
    int threadNum;

    public FreqDBAnnotationTask(AnnotationOptions annotationOptions,
                                File outputDir,
                                boolean forceNotFilterByFreq,
                                boolean makeDir,
                                int threadNum
    ) {
        // With makeDir the output goes into a subfolder named after this class, e.g.
        // outputDir/FreqDBAnnotationTask, keeping this task's annotation file apart from others
        // with the same file name.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.forceNotFilterByFreq = forceNotFilterByFreq;
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;

    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        // A missing flag is treated as no upstream task having rewritten the variant set.
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        // 使用数据库的 MAF 频率和 AF 频率进行过滤
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                Utility.MD5File(inputFile),
                digest()
        );

        // 检查是否执行过并获取结果文件位置
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> this.outputFile = file);

        // Rerun if upstream changed the input, the recorded or default output file is gone, or no
        // run matching this input MD5 and digest is recorded.
        boolean needUpdate = updatedVariantSet || !outputFile.exists() || !outputPathOpt.isPresent();
        if (needUpdate) {
            // 获取注释的截断频率
            FloatInterval mafCut = annotationOptions.dbMaf;
            FloatInterval altFreqCut = annotationOptions.dbAf;

            // Index 0 flags a MAF cut starting at 0 and index 1 an AF cut starting at 0; either
            // one lets NaN frequencies pass in the filter below.
            boolean[] includeFreqCutZero = new boolean[]{false, false};
            boolean doMafCut = false;
            boolean doAltFreqCut = false;

            if (mafCut != null) {
                if (mafCut.start() == 0.0f) {
                    includeFreqCutZero[0] = true;
                }
                // doMafCut and doAltFreqCut only choose the log lines: [0,1] keeps every
                // frequency, while e.g. [0,0.05] ends below 1 and counts as a real cut.
                doMafCut = mafCut.start() > 0 || mafCut.end() < 1;
            }

            if (altFreqCut != null) {
                if (altFreqCut.start() == 0) {
                    includeFreqCutZero[1] = true;
                }
                doAltFreqCut = altFreqCut.start() > 0 || altFreqCut.end() < 1;
            }

            GTBManager inputManager = new GTBManager(inputFile);

            // 初始化注释对象
            GTBAnnotator annotator = GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true)).setOutput(outputFile
            ).addMeta(inputManager.getMeta());

            // 添加注释数据库
            List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
            // Starts at the configured thread count and drops to 1 as soon as any database is read
            // over HTTP.
            int usedThreadNum = this.threadNum;
            FieldGroupMetas annotatedFreqFields = new FieldGroupMetas();
            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                Database<?, Variant> database = (Database<?, Variant>) DataBaseFactory.instanceOf(databaseDescription);
                if ((databaseDescription.getPath()).getFileType() == FileType.HTTP) {
                    usedThreadNum = 1;
                }

                annotator.addDatabase(database);

                assert database != null;
                // Every field of every frequency database is collected so the filter can check
                // each one on the variant.
                annotatedFreqFields.addFields(database.getAllFields());
            }
            // The filter database is added after the frequency databases whose field values it
            // reads from the variant.
            if (!forceNotFilterByFreq) {
                // 添加Freq注释数据库
                annotator.addDatabase(new SequentialDatabase<>() {
                    @Override
                    public boolean annotate(List<BoxRecord> resources, long pointer, Variant variant) {
                        // 如果 mafCut, AltCut 都为空，则直接返回
                        if ((mafCut == null && altFreqCut == null)) {
                            // With neither cut set every variant passes.
                            return true;
                        }

                        for (FieldMeta ccfField : annotatedFreqFields) {
                            // A field with no value for this variant is skipped rather than
                            // failing it.
                            if (variant.getProperty(ccfField.fullName()) == null) {
                                continue;
                            }

                            float variantAF = (float) variant.getProperty(ccfField.fullName());
                            // A NaN frequency passes this field if either cut starts at 0, and
                            // the later fields are still checked.
                            if (Float.isNaN(variantAF) && (includeFreqCutZero[0] || includeFreqCutZero[1])) {
                                continue;
                            }

                            // Any single field outside a cut rejects the variant, so a variant
                            // passes only if every field with a value passes both cuts.
                            if (altFreqCut != null && !altFreqCut.contains(variantAF, true)) {
                                return false;
                            }

                            // The minor allele frequency is folded from the value: 0.9 gives
                            // min(0.9, 0.1) = 0.1, which lies outside a [0,0.05] cut and returns
                            // false.
                            if (mafCut != null && !mafCut.contains(Math.min(variantAF, 1 - variantAF), true)) {
                                return false;
                            }
                        }
                        return true;
                    }
                });
            }

            // Runs all attached databases over the input and writes outputFile with usedThreadNum
            // threads.
            annotator.submit(usedThreadNum);

            // Retained variants are counted by reopening the written file and compared with a
            // fresh reader on the input.
            GTBManager manager = new GTBManager(outputFile);
            // 输出过滤结果
            if (!forceNotFilterByFreq) {
                if (doMafCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with minor allele frequencies {} are retained and annotated.",
                            manager.numOfVariants(),
                            new GTBManager(inputFile).numOfVariants(),
                            mafCut);
                }

                if (doAltFreqCut) {
                    SetupApplication.GlobalLogger.info("{} out of {} variants with alternative allele frequencies {} are retained and annotated.",
                            manager.numOfVariants(),
                            new GTBManager(inputFile).numOfVariants(),
                            altFreqCut
                    );
                }
            } else {
                SetupApplication.GlobalLogger.info("{} variants are annotated with allele frequencies.", manager.numOfVariants());
            }

            // Recording the run lets a later call with the same input MD5 and digest reuse
            // outputFile.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            // 提供 AnnotationBaseVariantSet 和 UpdatedBaseVariantSet 的更新
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // On a cache hit the incoming flag is passed on unchanged, so downstream tasks rerun
            // only if something earlier did.
            context.put("UpdatedBaseVariantSet", updatedVariantSet);
        }

        // Either the fresh or the recorded file becomes the input of the next task.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Cache key of the form "db1;db2;|<dbAf>|<dbMaf>", followed by "|noFreqFilter" when filtering is
     * forced off. Changing any frequency database, either cut or the filter switch invalidates earlier results.
     */
    public String digest() throws IOException {
        List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString());
            dbCodes.append(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dbCodes).append("|");
        // String.valueOf writes an unset cut as "null", so an unset cut and a set one give
        // different keys.
        sb.append(String.valueOf(annotationOptions.dbAf)).append("|");
        sb.append(String.valueOf(annotationOptions.dbMaf));
        if (forceNotFilterByFreq) {
            sb.append("|noFreqFilter");
        }
        return sb.toString();
    }
}
