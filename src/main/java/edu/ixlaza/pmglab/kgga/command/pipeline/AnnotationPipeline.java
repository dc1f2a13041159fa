/*
 * Builds an annotation pipeline by appending tasks in a set sequence: an input check, then
 * frequency, expression, gene-feature and general database annotation. Each task is chosen from
 * the AnnotationOptions fields, chiefly whether the database lists are non-empty and whether
 * noGeneFeature is set. Every task depends on the context entry "AnnotationBaseVariantSet", which
 * an opening task checks before the others. The two constructors differ in their opening task, in
 * the frequency-filter switch, in whether the gene-region summary runs, and in whether the general
 * database task depends on the options.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.annotation.database.IntervalDatabaseDescription;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Pipeline;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.kgga.command.task.CommonDatabaseAnnotationTask;
import edu.ixlaza.pmglab.kgga.command.task.ExpDBAnnotationTask;
import edu.ixlaza.pmglab.kgga.command.task.FreqDBAnnotationTask;
import edu.ixlaza.pmglab.kgga.command.task.GeneFeatureAnnotationTask;
import edu.ixlaza.pmglab.kgga.command.task.SummarizeGeneIDSubRegionLengthTask;

import java.io.File;
import java.io.IOException;

public class AnnotationPipeline extends Pipeline.Builder {
    /**
     * Uses the fixed sequence: summary task and frequency filtering both on, general database task
     * only when a database is given.
     */
    public AnnotationPipeline(AnnotationOptions annotationOptions, File workspace, int threadNum) throws IOException {
        // Fixed at false here, so this constructor always builds the frequency task with
        // forceNotFilterByFreq false.
        boolean forceNotFilterByFreq = false;
        add(new ITask[]{
                (status, context) -> {

                    // 检查待注释的文件是否已被传递，如果没有文件被传递，将会报错
                    if (context.get("AnnotationBaseVariantSet") == null) {
                        throw new RuntimeException("Missing input file for annotation.");
                    }

                    // The null check above means a missing entry fails here with a clear message
                    // rather than a cast on null.
                    File baseVarFile = (File) context.cast("AnnotationBaseVariantSet");
                    // The manager is opened only to count variants for the remote-resource
                    // decision.
                    GTBManager manager = new GTBManager(baseVarFile);

                    // 当数据行较少时，自动加载远程资源
                    if (manager.numOfVariants() < 1000L) {
                        // Only inputs with fewer than 1000 variants register the remote resource
                        // channel; the system property kgga.resources.url points it elsewhere.
                        Channel.addChannel(System.getProperty("kgga.resources.url", "https://resources.example/annotation/resources/"));
                    }
                }
        });
        // A null or empty list adds no frequency task, so the later tasks run without frequency
        // annotation.
        if (annotationOptions.freqDatabase != null && !annotationOptions.freqDatabase.isEmpty())
            add(new FreqDBAnnotationTask(annotationOptions, workspace, forceNotFilterByFreq, true, threadNum));

        if (annotationOptions.expDatabase != null && !annotationOptions.expDatabase.isEmpty())
            add(new ExpDBAnnotationTask(annotationOptions, workspace, true, threadNum));

        // Despite its name this holds the disable flag, so gene-feature tasks are added only when
        // noGeneFeature is false.
        boolean annotateGeneFeature = annotationOptions.noGeneFeature;
        if (!annotateGeneFeature) {
            add(new GeneFeatureAnnotationTask(annotationOptions, threadNum, workspace, true));
            // Appended right after gene-feature annotation, and skipped together with it when gene
            // features are disabled.
            add(new SummarizeGeneIDSubRegionLengthTask(annotationOptions, threadNum));
        }

        List<DatabaseDescription> databaseDescriptions = annotationOptions.varAnnotDatabase;
        List<IntervalDatabaseDescription> epigeneDatabaseDescriptions = annotationOptions.epigeneAnnotDatabase;
        // One task covers both the variant and the region databases; it is added if either list
        // has an entry.
        if ((databaseDescriptions != null && !databaseDescriptions.isEmpty()) || (epigeneDatabaseDescriptions != null && !epigeneDatabaseDescriptions.isEmpty()))
            add(new CommonDatabaseAnnotationTask(annotationOptions, workspace, true, threadNum));
    }

    /**
     * Callers pick whether the gene-region summary runs and whether the frequency task is forced
     * not to filter.
     */
    public AnnotationPipeline(AnnotationOptions annotationOptions, File workspace, boolean toSummarizeGeneIDSubRegionLength, boolean forceNotFilterByFreq, int threadNum) throws IOException {
        // This opening task only checks that the input is present; unlike the first constructor it
        // opens no file and registers no remote channel.
        add(new ITask[]{
                (status, context) -> {

                    // 检查待注释的文件是否已被传递，如果没有文件被传递，将会报错
                    if (context.get("AnnotationBaseVariantSet") == null) {
                        throw new RuntimeException("Missing input file for annotation.");
                    }
                }
        });

        if (annotationOptions.freqDatabase != null && !annotationOptions.freqDatabase.isEmpty())
            add(new FreqDBAnnotationTask(annotationOptions, workspace, forceNotFilterByFreq, true, threadNum));

        if (annotationOptions.expDatabase != null && !annotationOptions.expDatabase.isEmpty())
            add(new ExpDBAnnotationTask(annotationOptions, workspace, true, threadNum));

        boolean annotateGeneFeature = annotationOptions.noGeneFeature;
        if (!annotateGeneFeature) {
            add(new GeneFeatureAnnotationTask(annotationOptions, threadNum, workspace, true));

            // With gene features disabled the summary task is skipped whatever this argument says.
            if (toSummarizeGeneIDSubRegionLength)
                add(new SummarizeGeneIDSubRegionLengthTask(annotationOptions, threadNum));
        }

        // Added whether or not any variant or region database is configured, unlike the first
        // constructor.
        add(new CommonDatabaseAnnotationTask(annotationOptions, workspace, true, threadNum));
    }
}
