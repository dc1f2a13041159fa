/*
 * Annotates variants with gene features from gene databases and publishes four ID tables to the
 * Context for later tasks: gene symbols, gene IDs, transcript IDs and canonical transcript IDs.
 * The default database paths are filled in first, and the TaskResult is then keyed on the input's
 * MD5 plus digest(). On a fresh run, getUnifiedIDs fills new containers and annotateTo writes the
 * output using them. On reuse, the same tables are read from the tracked output's stored options
 * under "$" keys. Both branches put the same five Context entries.
 */
package edu.ixlaza.pmglab.kgga.command.task;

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
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

public class GeneFeatureAnnotationTask implements ITask {

    File outputFile;
    AnnotationOptions annotationOptions;
    int threadNum;

    public GeneFeatureAnnotationTask(AnnotationOptions annotationOptions, int threadNum, File outputDir, boolean makeDir) throws IOException {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        // Default output path; replaced only on the reuse branch.
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.annotationOptions = annotationOptions;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        context.getTracker();
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) { // 在上一个步骤中没有更新的变异集合文件
            updatedVariantSet = false;
        }
        // Runs before digest(), so the key is computed from the descriptions as they are after
        // this call.
        GeneFeatureDBUtility.INSTANCE.fillPathWithDefaultDatabases(annotationOptions.geneDatabase);

        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        IndexableSet<String> geneSymbolIDMap;
        IndexableSet<String> geneIDMap;
        IndexableSet<String> transcriptIDMap;
        TIntSet canonicalTranscriptIDSet;

        // Rebuilds when the input was rewritten upstream, the tracked file is missing, or the
        // tracker has no match; this is the negation of the skip test used by the frequency and
        // expression tasks.
        if (updatedVariantSet || !outputFile.exists() || !outputPathOpt.isPresent()) {
            geneSymbolIDMap = new LinkedSet<>();
            geneIDMap = new LinkedSet<>();
            transcriptIDMap = new LinkedSet<>();
            canonicalTranscriptIDSet = new TIntHashSet();
            // Fills the four containers passed in; it must run before annotateTo, which receives
            // the same containers.
            GeneFeatureDBUtility.INSTANCE.getUnifiedIDs(annotationOptions.geneDatabase, geneSymbolIDMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet);
            GeneFeatureDBUtility.INSTANCE.annotateTo(inputFile, outputFile, geneSymbolIDMap, geneIDMap, transcriptIDMap, canonicalTranscriptIDSet, annotationOptions, threadNum);
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult); // 记录已完成的任务, 以实现有状态任务管理
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // On reuse the tracked path replaces outputFile before the file is opened.
            outputFile = outputPathOpt.get();
            GTBManager manager = new GTBManager(outputFile);
            ICCFOptions meta = manager.getOptions();
            // Expects the reused output's options to hold these four keys; the values feed the
            // same Context entries as a fresh run.
            geneSymbolIDMap = meta.get("$GeneSymbolIDMap");
            geneIDMap = meta.get("$GeneIDMap");
            transcriptIDMap = meta.get("$TranscriptIDMap");
            canonicalTranscriptIDSet = meta.get("$CanonicalTranscriptIDSet");
            context.put("UpdatedBaseVariantSet", false);
        }

        // Every downstream reader gets the variant set and all four tables, whichever branch ran.
        context.put("AnnotationBaseVariantSet", outputFile);
        context.put("geneSymbolIDMap", geneSymbolIDMap);
        context.put("geneIDMap", geneIDMap);
        context.put("transcriptIDMap", transcriptIDMap);
        context.put("canonicalTranscriptIDSet", canonicalTranscriptIDSet);
    }

    /**
     * Builds the key as downstreamDis, upstreamDis and splicingDis joined by "|", then each
     * description, feature ID and excluded gene followed by ";". Example: 1000, 5000, 10, database
     * A and feature IDs 1 and 2 give "1000|5000|10|A;1;2;". geneFeatureIn must be non-null because
     * its iterator is taken unconditionally, a null geneExcluded adds nothing, and threadNum is
     * not part of the key.
     */
    private String digest() throws IOException {
        List<DatabaseDescription> databaseDescriptions = annotationOptions.geneDatabase;
        StringBuilder dbCodes = new StringBuilder();
        for (DatabaseDescription dd : databaseDescriptions) {
            dbCodes.append(dd.toString()).append(";");
        }
        VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
        TIntIterator ids = featureIDDs.iterator();
        while (ids.hasNext()) {
            dbCodes.append(ids.next()).append(";");
        }
        Set<String> excludedGenes = annotationOptions.geneExcluded;
        if (excludedGenes != null) {
            for (String gene : excludedGenes) {
                dbCodes.append(gene).append(";");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(annotationOptions.downstreamDis).append("|")
                .append(annotationOptions.upstreamDis).append("|")
                .append(annotationOptions.splicingDis).append("|")
                .append(dbCodes);
        return ITrack.digest(sb.toString());
    }
}
