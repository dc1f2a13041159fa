/*
 * Computes background mutation frequencies from the configured reference frequency databases. It
 * uses its own Executor, so its tasks and parameters stay apart from the main one. The database
 * GTB files become inputs to PreprocessingPipeline, and the resulting annotation base is annotated
 * and assigned to genes. Optional AFGRE and count-regression steps add score fields, and a final
 * task builds reference gene frequency scores. The caller's two field lists are filled as outputs,
 * and the returned Executor carries the task results as named parameters.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.setting.AFGRESetting;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionRunnerSetting;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.command.task.AFGRETask;
import edu.ixlaza.pmglab.kgga.command.task.AssignVar2GeneTask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateReferenceAFGRETask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateReferenceGeneFreqScoreTask;
import edu.ixlaza.pmglab.kgga.command.task.MergeVariantScoresTask;
import edu.ixlaza.pmglab.kgga.io.InputType;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.util.Map;

/**
 * @Description: Process the background mutation frequency spectra
 * <p>
 */
public enum ProcessBackgroundMutationPipeline {

    INSTANCE;

    /**
     * Requires at least one frequency database, and each one must load as a GTBDatabase or the
     * cast fails. freqFields4Regression receives every field name of every database, and
     * scoreFields4Regression receives the score fields chosen below. Both lists are appended to,
     * never cleared.
     */
    public Executor generateBackgroundFrequencies(GeneralIOOptions inputsOptions,
                                                  VCFQualityControlOptions vcfQualityControlOptions,
                                                  AnnotationOptions annotationOptions,
                                                  MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                                  Executor mainExecutor,
                                                  File outputDir,
                                                  List<String> scoreFields4Regression,
                                                  List<String> freqFields4Regression) throws Exception {
        // The main executor's values are set on the sub-executor under the same names, so tasks
        // run here can find them.
        Executor subExecutor = new Executor();
        // set global IDMaps
        subExecutor.setParam("geneSymbolIDMap", mainExecutor.getParam("geneSymbolIDMap"));
        subExecutor.setParam("geneIDMap", mainExecutor.getParam("geneIDMap"));
        subExecutor.setParam("transcriptIDMap", mainExecutor.getParam("transcriptIDMap"));
        subExecutor.setParam("canonicalTranscriptIDSet", mainExecutor.getParam("canonicalTranscriptIDSet"));
        subExecutor.setParam("geneSubRegionLength", mainExecutor.getParam("geneSubRegionLength"));

        // AFGRE is computed only when its settings are present. The same flag later stops the
        // annotation step from filtering by frequency.
        boolean calcAFGRE = mutationCountAnalysisOptions.afgre != null;
        // All intermediate files go into a folder named after this class under outputDir, apart
        // from the main run's files.
        File subWorkspace = FileUtils.getSubFile(outputDir, ProcessBackgroundMutationPipeline.class.getSimpleName());
        subWorkspace.mkdirs();
        Utility.addTrack(subExecutor, subWorkspace);

        // generate annotation-based GTB
        List<VariantFileMeta> inputFilesSub = new List<>();
        List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;

        if (databaseDescriptions == null || databaseDescriptions.isEmpty()) {
            throw new RuntimeException("No background allelic frequency reference databases are set!");
        }

        FieldGroupMetas metas = new FieldGroupMetas();

        for (DatabaseDescription databaseDescription : databaseDescriptions) {
            Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
            // Each database file becomes a GTB input for the annotation base, tagged with the
            // global annotation genome version.
            GTBDatabase gtbDatabase = (GTBDatabase) database;
            inputFilesSub.add(
                    new VariantFileMeta(LiveFile.of(gtbDatabase.getReaderOption().getFile().getPath()),
                            InputType.GTB,
                            inputsOptions.globalAnnotationGenomeVersion,
                            gtbDatabase.getReaderOption().getFile().getPath(),
                            null,
                            null)
            );

            // Every field of every database counts as a frequency field for regression, so two
            // databases with three fields each add six names.
            freqFields4Regression.addAll(List.wrap(database.getAllFieldNames()));
        }

        final int threadNum = inputsOptions.threads;

        // Uses the list overload, so the frequency database files themselves become the variant
        // set. This call also overwrites the pipeline's cached base.
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE
                .generateAnnotationBase(inputsOptions, vcfQualityControlOptions, subExecutor, subWorkspace, inputFilesSub);
        subExecutor.execute();
        subExecutor.clearTasks();
        // Stores the base under AnnotationBaseVariantSet, the same name the case-control QC step
        // in PreprocessingPipeline publishes its base under.
        subExecutor.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        // annotation
        final boolean forceNotFilterByFreq = calcAFGRE;
        subExecutor.addTask(new AnnotationPipeline(annotationOptions,
                subWorkspace,
                false,
                forceNotFilterByFreq,
                threadNum).build());
        // Transcripts are always merged when variants are assigned to genes here.
        final boolean mergeTrans = true;
        subExecutor.addTask(new AssignVar2GeneTask(annotationOptions, subWorkspace, mergeTrans, threadNum));
        subExecutor.execute();

        // clear tasks after executing them
        subExecutor.clearTasks();

        String[] mutationCountWeightScores = null;
        boolean useAFGREasRegressionWeight = false;
        CountRegressionRunnerSetting regressionSetting = mutationCountAnalysisOptions.countRegressionRunnerSetting;
        if (regressionSetting != null) {
            mutationCountWeightScores = regressionSetting.getWeightFields();

            // A first weight field of @AFGRE, in any letter case, makes the AFGRE scores serve as
            // regression weights. Any later weight entries are then ignored, because the
            // named-weight block below is skipped.
            if (mutationCountWeightScores.length > 0 &&
                    mutationCountWeightScores[0].equalsIgnoreCase("@AFGRE")) {
                useAFGREasRegressionWeight = true;
            }
        }

        if (calcAFGRE) {
            AFGRESetting afgreOptions = mutationCountAnalysisOptions.afgre;
            String[] scoreFieldNamesAFGRE = afgreOptions.getFields();

            subExecutor.addTask(
                    new GenerateReferenceAFGRETask(mutationCountAnalysisOptions,
                            subWorkspace,
                            scoreFieldNamesAFGRE,
                            freqFields4Regression.toArray(new String[0]),
                            true,
                            inputsOptions.threads));

            subExecutor.execute();
            subExecutor.clearTasks();

            // Only in this case are AFGRE scores computed per variant and added as score fields;
            // otherwise only the reference AFGRE task runs.
            if (useAFGREasRegressionWeight) {
                Boolean updatedGReferenceSet = (Boolean) subExecutor.getParam("UpdatedBaseGeneSet");
                File generateReferenceAFGRETaskPath = subExecutor.getParam(GenerateReferenceAFGRETask.class);

                subExecutor.addTask(
                        new AFGRETask(annotationOptions,
                                subWorkspace,
                                generateReferenceAFGRETaskPath,
                                updatedGReferenceSet, afgreOptions,
                                freqFields4Regression.toArray(new String[0]),
                                true,
                                inputsOptions.threads));

                subExecutor.execute();
                subExecutor.clearTasks();
                Map<String, String[]> groupedAFGREFieldMap = subExecutor.getParam("GroupedAFGREFieldMapForCombine");

                // With several AFGRE fields and combining on, one combined field per group is
                // used, so a group key G yields Combined@G. The merge task is only queued here and
                // runs at the final execute. Otherwise each grouped field is added under its own
                // name.
                if (afgreOptions.getFields().length > 1 && afgreOptions.isCombine()) {
                    subExecutor.addTask(new MergeVariantScoresTask(subWorkspace, groupedAFGREFieldMap, true, inputsOptions.threads));
                    for (String str : groupedAFGREFieldMap.keySet()) {
                        scoreFields4Regression.add("Combined@" + str);
                    }
                } else {
                    for (Map.Entry<String, String[]> entry : groupedAFGREFieldMap.entrySet()) {
                        scoreFields4Regression.addAll(entry.getValue());
                    }
                }
            }
        }

        if (regressionSetting != null) {
            // generate the regression module here
            // the gene-based summary annotation GTB will be updated if we use the AFGRE scores for mutation count regression
            if (mutationCountWeightScores.length > 0 && !useAFGREasRegressionWeight) {
                // add the score of mutation count regression
                // User should check the availability of weights used in the regression process before applying the GAM.
                boolean isCombine = regressionSetting.isCombine();
                String combinedScoreName = "Combined@MutationScore";
                // With combine on and at least two weights, all weights go into one MutationScore
                // group named Combined@MutationScore. A single weight is used as it is, even when
                // combine is on.
                if (isCombine && mutationCountWeightScores.length > 1) {
                    scoreFields4Regression.add(combinedScoreName);

                    Map<String, String[]> groupedFieldMap = new THashMap<>();
                    groupedFieldMap.put("MutationScore", mutationCountWeightScores);
                    subExecutor.addTask(new MergeVariantScoresTask(subWorkspace, groupedFieldMap, true, inputsOptions.threads));
                } else {
                    scoreFields4Regression.addAll(mutationCountWeightScores);
                }
            }

            // Queued after any merge task above, so all of them run in the final execute below.
            subExecutor.addTask(
                    new GenerateReferenceGeneFreqScoreTask(annotationOptions,
                            mutationCountAnalysisOptions,
                            subWorkspace,
                            scoreFields4Regression.toArray(new String[0]),
                            freqFields4Regression.toArray(new String[0]),
                            true,
                            inputsOptions.threads)
            );
        }

        subExecutor.execute();
        subExecutor.clearTasks();
        // Returned so the caller can read task results from its parameters; its task list is
        // already cleared.
        return subExecutor;
    }
}
