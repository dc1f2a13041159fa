/*
 * Annotates variants with gene features as a cached pipeline step and publishes the gene, symbol
 * and transcript ID tables used for it. execute fills default gene database paths, keys the run by
 * the input's MD5 and digest(), and on a rerun has GeneFeatureDBUtility fill four shared ID
 * collections and annotate the input into outputFile. On a cache hit the same collections are read
 * back from the options stored in the recorded output file. Either way the output file and the
 * four collections are put into the context for later tasks.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.annotation.database.GeneFeatureDBUtility;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * 基因特征注释任务
 */
public class GeneFeatureAnnotationTask implements ITask {
    /**
     * Target file; a cache hit replaces it with the recorded run's path.
     */
    File outputFile;
    AnnotationOptions annotationOptions;
    int threadNum;

    public GeneFeatureAnnotationTask(AnnotationOptions annotationOptions,
                                     int threadNum,
                                     File outputDir,
                                     boolean makeDir) throws IOException {
        // Same per-class subfolder layout as FreqDBAnnotationTask:
        // outputDir/GeneFeatureAnnotationTask.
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
        /*
         根据唯一转录本ID进行注释, 下面四个对象共享属性信息
        */
        File inputFile = context.cast("AnnotationBaseVariantSet");
        IndexableSet<String> geneSymbolIDMap;
        IndexableSet<String> geneIDMap;
        IndexableSet<String> transcriptIDMap;
        TIntSet canonicalTranscriptIDSet;
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");

        // Runs before digest() so the cache key is built from the descriptions after default paths
        // are filled in.
        GeneFeatureDBUtility.INSTANCE.fillPathWithDefaultDatabases(annotationOptions.geneDatabase);

        // 注释结果文件完整路径和输入文件MD5值识别文件是否匹配
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                Utility.MD5File(inputFile),
                digest()
        );

        // 检查是否执行过并获取结果文件位置
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // 判断是否需要更新缓存，如果上游注释更新 或者 没有指定有效缓存地址
        boolean needUpdate = updatedVariantSet || !outputPathOpt.isPresent();

        // Rebuilds when upstream changed the variant set or no run with this input MD5 and digest
        // is recorded.
        if (needUpdate) {
            // 获取基因映射表
            geneSymbolIDMap = new LinkedSet<>();
            geneIDMap = new LinkedSet<>();
            transcriptIDMap = new LinkedSet<>();
            canonicalTranscriptIDSet = new TIntHashSet();
            TIntSet selectedFeatures = new TIntHashSet();
            VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
            TIntIterator ids = featureIDDs.iterator();
            while (ids.hasNext()) {
                selectedFeatures.add(ids.next());
            }

            // Fills the four empty collections in place; annotateTo then receives the same
            // instances, so the tables put into the context are the ones used for annotating.
            GeneFeatureDBUtility.INSTANCE.getUnifiedIDs(annotationOptions.geneDatabase, geneSymbolIDMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet);
            // 执行注释, 并返回输出文件
            GeneFeatureDBUtility.INSTANCE.annotateTo(inputFile, outputFile, geneSymbolIDMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet, annotationOptions, this.threadNum);

            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            // 提供 AnnotationBaseVariantSet 和 UpdatedBaseVariantSet 的更新
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // 直接引用记录数据
            outputFile = outputPathOpt.get();
            GTBManager manager = new GTBManager(outputFile);
            ICCFOptions meta = manager.getOptions();
            // On a cache hit the four collections are restored from the recorded file's options
            // under these keys instead of being rebuilt.
            geneSymbolIDMap = meta.get("$GeneSymbolIDMap");
            geneIDMap = meta.get("$GeneIDMap");
            transcriptIDMap = meta.get("$TranscriptIDMap");
            canonicalTranscriptIDSet = meta.get("$CanonicalTranscriptIDSet");

            // Passes the incoming flag on, so a cache hit does not itself mark the set as changed.
            context.put("UpdatedBaseVariantSet", updatedVariantSet);
        }

        context.put("AnnotationBaseVariantSet", outputFile);
        // Later tasks read the ID tables from the context under these names.
        context.put("geneSymbolIDMap", geneSymbolIDMap);
        context.put("geneIDMap", geneIDMap);
        context.put("transcriptIDMap", transcriptIDMap);
        context.put("canonicalTranscriptIDSet", canonicalTranscriptIDSet);
    }

    /**
     * Returns true when sizes differ or any element of set1 sits at another position in set2; e.g.
     * [A,B] against [B,A] gives true at A (index 0 vs 1).
     */
    private boolean isUnequal(IndexableSet<String> set1, IndexableSet<String> set2) {
        boolean unequal = false;
        if (set1.size() == set2.size()) {
            for (String ele : set1) {
                if (set1.indexOf(ele) == set2.indexOf(ele)) {
                } else {
                    unequal = true;
                    break;
                }
            }
        } else {
            unequal = true;
        }
        return unequal;
    }

    private String digest() {
        List<DatabaseDescription> databaseDescriptions = annotationOptions.geneDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString());
            dbCodes.append(";");
        }

        // Each selected feature ID is appended after the database descriptions, so changing the
        // feature selection changes the string passed on.
        VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
        TIntIterator ids = featureIDDs.iterator();
        while (ids.hasNext()) {
            dbCodes.append(ids.next());
            dbCodes.append(";");
        }

        // The downstream, upstream and splicing distances are combined with the database and
        // feature string into one cache key.
        return ITrack.digest(annotationOptions.downstreamDis,
                annotationOptions.upstreamDis,
                annotationOptions.splicingDis,
                dbCodes.toString()
        );
    }
}
