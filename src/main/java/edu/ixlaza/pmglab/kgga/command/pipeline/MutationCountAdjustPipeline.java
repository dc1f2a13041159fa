/*
 * Runs three alternative mutation-count analyses, each as a series of task batches on a shared
 * Executor: tasks are queued with addTask, run with execute and then dropped with clearTasks, so
 * later batches see the workspace files that earlier batches wrote. variableScannedRegionExecutor
 * configures the DynamicScanWindows singleton, adjusts allele frequencies and runs regression in
 * scanned regions. geneSetAssocExecutor runs a single batch that ends in gene-set association.
 * afgreAndRunnerExecutor can recalibrate scores by AFGRE on background frequencies, merge weight
 * scores, and run negative-binomial count regression with a PubMed search; results are handed
 * between batches through getParam on the executors.
 */
package edu.ixlaza.pmglab.kgga.command.pipeline;

import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.kgga.command.setting.AFGRESetting;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionMCVSSetting;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionRunnerSetting;
import edu.ixlaza.pmglab.kgga.command.setting.GeneSetAssocSetting;
import edu.ixlaza.pmglab.kgga.command.setting.InteractionSetting;
import edu.ixlaza.pmglab.kgga.command.task.AFGRETask;
import edu.ixlaza.pmglab.kgga.command.task.AdjustPopulationAlleleFreqTask;
import edu.ixlaza.pmglab.kgga.command.task.AppendMutationSubjectIDTask;
import edu.ixlaza.pmglab.kgga.command.task.AssignVar2GeneTask;
import edu.ixlaza.pmglab.kgga.command.task.GeneSetAssocTask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateReferenceAFGRETask;
import edu.ixlaza.pmglab.kgga.command.task.GenerateReferenceGeneFreqScoreTask;
import edu.ixlaza.pmglab.kgga.command.task.MergeVariantScoresTask;
import edu.ixlaza.pmglab.kgga.command.task.MutationCountRegressionTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.command.task.PubMedSearchTask;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.stat.DynamicScanWindows;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-constant enum with no fields, so every call works only on its arguments and on the
 * executor and workspace passed in.
 */
public enum MutationCountAdjustPipeline {
    INSTANCE;

    public void variableScannedRegionExecutor(GeneralIOOptions inputsOptions,
                                              AnnotationOptions annotationOptions,
                                              MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                              Executor mainExecutor,
                                              File mainWorkspace) throws Exception {

        // Settings are written into the object returned by getInstance, so they stay in place for
        // any later user of that same object, not only for this run.
        DynamicScanWindows dynamicScanWindows = DynamicScanWindows.getInstance();
        dynamicScanWindows.setRServer(mutationCountAnalysisOptions.rServer);

        // Copies each scan threshold from the --mcvs setting one-to-one into the scanner; the
        // setter names and the setting field names do not match and are kept as they stand.
        dynamicScanWindows.setLengthThreshold(mutationCountAnalysisOptions.countRegressionVSRSetting.unitLenThreshold);
        dynamicScanWindows.setVariantSizeThreshold(mutationCountAnalysisOptions.countRegressionVSRSetting.unitSizeThreshold);
        dynamicScanWindows.setFDRCutoff(mutationCountAnalysisOptions.countRegressionVSRSetting.pValueInRegion);
        dynamicScanWindows.setVarInRegion(mutationCountAnalysisOptions.countRegressionVSRSetting.variantInRegion);
        dynamicScanWindows.setWindowLength(mutationCountAnalysisOptions.countRegressionVSRSetting.lengthInRegion);
        dynamicScanWindows.setRatio(mutationCountAnalysisOptions.countRegressionVSRSetting.overlappedProportion);

        // The test type and FDR correction are fixed here and cannot be changed from the command
        // line.
        dynamicScanWindows.setTestType("RankSum");
        dynamicScanWindows.useFDRCorrection(true);

        // Frequency fields come from each description's declared getFields, whereas the other two
        // methods open every database and take all of its field names.
        List<String> freqFields4Regression = new List<>();
        CountRegressionMCVSSetting countRegressionMCVSSetting = mutationCountAnalysisOptions.countRegressionVSRSetting;
        String[] regressionFeatureNames = countRegressionMCVSSetting.getPredictorFields();
        String[] countWeightingScores = countRegressionMCVSSetting.getWeightFields();
        List<String> wight4Regression = new List<>();
        wight4Regression.addAll(countWeightingScores);
        boolean stepwise = false;

        List<DatabaseDescription> freqDatabase = annotationOptions.freqDatabase;
        for (DatabaseDescription descriptions : freqDatabase) {
            freqFields4Regression.addAll(descriptions.getFields());
        }

        // The same flag goes to the subject-ID task here and to the regression task below, so both
        // work in allele-frequency-adjusted mode.
        boolean adjustAF = true;
        mainExecutor.addTask(new AppendMutationSubjectIDTask(inputsOptions, mainWorkspace, true, adjustAF, freqFields4Regression));

        mainExecutor.addTask(new AdjustPopulationAlleleFreqTask(inputsOptions, mainWorkspace, true, freqFields4Regression));
        // The first batch must finish before TSV output and gene assignment, which read the
        // adjusted frequencies from the workspace.
        mainExecutor.execute();
        mainExecutor.clearTasks();

        mainExecutor.addTask(new OutputVariants2TSVTask(mainWorkspace, inputsOptions.threads));
        mainExecutor.addTask(new AssignVar2GeneTask(annotationOptions, mainWorkspace, true, inputsOptions.threads));
        mainExecutor.execute();
        mainExecutor.clearTasks();

        // regression after adjusting allele frequency
        mainExecutor.addTask(new MutationCountRegressionTask(inputsOptions,
                annotationOptions,
                mutationCountAnalysisOptions,
                mainWorkspace,
                regressionFeatureNames,
                wight4Regression,
                freqFields4Regression,
                null,
                stepwise,
                true,
                adjustAF));

        // Regression runs in its own batch after the variants have been written out and assigned
        // to genes; stepwise is always false on this path.
        mainExecutor.execute();
        mainExecutor.clearTasks();

    }

    public void geneSetAssocExecutor(GeneralIOOptions inputsOptions,
                                     AnnotationOptions annotationOptions,
                                     MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                     Executor mainExecutor,
                                     File mainWorkspace) throws Exception {
        // The list is freshly empty, so the branch below always runs and fills it with every field
        // name of every configured frequency database; a null or empty database list throws.
        List<String> freqFields4Regression = new List<>();
        GeneSetAssocSetting geneSetAssocSetting = mutationCountAnalysisOptions.geneSetAssocSetting;
        List<DatabaseDescription> freqDatabase = annotationOptions.freqDatabase;

        if (freqFields4Regression.isEmpty()) {
            if ((freqDatabase == null) || (freqDatabase.isEmpty())) {
                throw new RuntimeException("No background allelic frequency reference databases are set!");
            }

            for (DatabaseDescription databaseDescription : freqDatabase) {
                Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                freqFields4Regression.addAll(List.wrap(database.getAllFieldNames()));
            }
        }

        boolean isCombine = geneSetAssocSetting.isCombine();

        if (isCombine) {
            String[] scoresToBeMerged = geneSetAssocSetting.getWeightFields();

            // Merging needs combine, at least two weight fields, and a first field other than
            // @AFGRE. For example, weight=CADD,REVEL is grouped under "MutationScore", while
            // weight=@AFGRE,CADD is not merged at all.
            if ((scoresToBeMerged.length > 1) && (!scoresToBeMerged[0].equalsIgnoreCase("@AFGRE"))) {
                Map<String, String[]> groupedFieldMap = new THashMap<>();
                groupedFieldMap.put("MutationScore", scoresToBeMerged);

                mainExecutor.addTask(new MergeVariantScoresTask(mainWorkspace, groupedFieldMap, true, inputsOptions.threads));
            }
        }

        // All remaining tasks go into one batch, in order: subject IDs, TSV output, gene
        // assignment, then the association test.
        mainExecutor.addTask(new AppendMutationSubjectIDTask(inputsOptions, mainWorkspace, true));
        mainExecutor.addTask(new OutputVariants2TSVTask(mainWorkspace, inputsOptions.threads));
        mainExecutor.addTask(new AssignVar2GeneTask(annotationOptions, mainWorkspace, true, inputsOptions.threads));
        mainExecutor.addTask(new GeneSetAssocTask(inputsOptions, annotationOptions, mutationCountAnalysisOptions, mainWorkspace, true));
        mainExecutor.execute();
        mainExecutor.clearTasks();

    }

    public void afgreAndRunnerExecutor(GeneralIOOptions inputsOptions,
                                       VCFQualityControlOptions vcfQualityControlOptions,
                                       AnnotationOptions annotationOptions,
                                       MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                       Executor mainExecutor,
                                       File mainWorkspace) throws Exception {
        // Step 1: initialize
        List<String> freqFields4Regression = new List<>(); // the default freqField4Regression is empty, which indicates that all fields of allele frequencies will be extracted.
        List<String> scoreFields4Regression = new List<>();
        AFGRESetting afgre = mutationCountAnalysisOptions.afgre;
        CountRegressionRunnerSetting regressionSetting = mutationCountAnalysisOptions.countRegressionRunnerSetting;
        InteractionSetting interactionSetting = mutationCountAnalysisOptions.interactionSetting;

        // A null setting turns the matching step off: no --afgre means no recalibration, and no
        // --runner means no subject-ID task, gene assignment, regression or PubMed search.
        boolean toCalcAFGRE = afgre != null;
        boolean toPerformFreqBasedRegression = regressionSetting != null;

        // This stays null unless AFGRE runs, and the regression task receives it as null in that
        // case.
        File generateReferenceGeneFreqScoreTaskPath = null;

        // One map is shared by every merge task below, so groups added in step 2.2 are still
        // present when step 3 adds "MutationScore".
        Map<String, String[]> mergedFields = new HashMap<>();

        // Step 2: fitting AFGRE model and recalibrating local deleterious scores to obtain recalibrated mutation scores.
        if (toCalcAFGRE) {
            // Step 2.0: Calculate allelic frequencies for controlled population.
            Executor subExecutor = ProcessBackgroundMutationPipeline.INSTANCE.generateBackgroundFrequencies(inputsOptions,
                    vcfQualityControlOptions,
                    annotationOptions,
                    mutationCountAnalysisOptions,
                    mainExecutor,
                    mainWorkspace,
                    scoreFields4Regression, freqFields4Regression);

            // The sub-executor returns task outputs keyed by task class; both values are reference
            // files produced during background-frequency generation.
            File generateReferenceAFGRETaskPath = (File) subExecutor.getParam(GenerateReferenceAFGRETask.class);
            generateReferenceGeneFreqScoreTaskPath = (File) subExecutor.getParam(GenerateReferenceGeneFreqScoreTask.class);

            if (toCalcAFGRE) {
                // Step 2.1: Calculate the recalibration coefficients.
                Boolean updatedGReferenceSet = (Boolean) subExecutor.getParam("UpdatedBaseGeneSet");
                // Runs alone so that its output parameter "GroupedAFGREFieldMapForCombine" exists
                // on mainExecutor before step 2.2 reads it.
                mainExecutor.addTask(new AFGRETask(annotationOptions, mainWorkspace, generateReferenceAFGRETaskPath, updatedGReferenceSet, afgre, null, true, inputsOptions.threads));
                mainExecutor.execute();
                mainExecutor.clearTasks();

                // Step 2.2: merge recalibrated scores.
                if ((afgre.getFields().length > 1) && (afgre.isCombine())) {
                    // Unchecked cast; a null map simply skips merging, and merging is tried only
                    // for combine with more than one AFGRE field.
                    Map<String, String[]> groupedAFGREFieldMap = (Map<String, String[]>) mainExecutor.getParam("GroupedAFGREFieldMapForCombine");
                    if (groupedAFGREFieldMap != null) {
                        mergedFields.putAll(groupedAFGREFieldMap);
                        mainExecutor.addTask(new MergeVariantScoresTask(mainWorkspace, mergedFields, true, inputsOptions.threads));
                    }
                }

                mainExecutor.execute();
                mainExecutor.clearTasks();
            }
        }

        // step 3: merge scores
        String[] scoresToBeMerged = regressionSetting == null ? new String[0] : regressionSetting.getWeightFields();

        // Only the first entry is checked for @AFGRE. When it matches, nothing is added to
        // scoreFields4Regression here.
        if ((scoresToBeMerged.length > 0)
                && (!scoresToBeMerged[0].equalsIgnoreCase("@AFGRE"))) {
            // With combine and two or more fields, regression uses the single merged column
            // "Combined@MutationScore". With one field, or with combine off, the raw field names
            // are used unchanged.
            if ((regressionSetting.isCombine()) && (scoresToBeMerged.length > 1)) {
                mergedFields.put("MutationScore", scoresToBeMerged);
                // This task is executed by a later execute call, together with the output and
                // regression tasks queued after it.
                mainExecutor.addTask(new MergeVariantScoresTask(mainWorkspace, mergedFields, true, inputsOptions.threads));
                scoreFields4Regression.add("Combined@MutationScore");
            } else {
                String[] mutationCountWeightScores = regressionSetting.getWeightFields();
                scoreFields4Regression.addAll(mutationCountWeightScores);
            }
        }

        // Fallback when the AFGRE step did not provide frequency fields: every field of every
        // configured frequency database becomes a regression predictor, and no databases at all
        // throws.
        if (freqFields4Regression.isEmpty()) {
            List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
            if ((databaseDescriptions == null) || (databaseDescriptions.isEmpty())) {
                throw new RuntimeException("No background allelic frequency reference databases are set!");
            }

            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                freqFields4Regression.addAll(List.wrap(database.getAllFieldNames()));
            }
        }

        if (toPerformFreqBasedRegression) {
            mainExecutor.addTask(new AppendMutationSubjectIDTask(inputsOptions, mainWorkspace, true));
        }

        // Queued in every case. Without regression it is the only task run, by the final execute
        // below.
        mainExecutor.addTask(new OutputVariants2TSVTask(inputsOptions, mainWorkspace, null, true));

        // Step 3: perform regression.
        if (toPerformFreqBasedRegression) {
            // step 3.1: assign variants in genes
            mainExecutor.addTask(new AssignVar2GeneTask(annotationOptions, mainWorkspace, true, inputsOptions.threads));

            // step 3.2: exclude regression if the size of patients is less than a specific size.
            int minIndiv = 10;
            boolean stepwise = false;
            // Fewer than 10 individuals throws instead of running the regression. For example, 9
            // throws and 10 continues.
            if (GlobalPedIndividuals.size() < minIndiv) {
                throw new Exception("No regression is performed because the number of patients is less " + minIndiv + ".");
            }

            // step 3.3: performing negative-binomial (NB) regression
            String[] regressionFeatureNames = regressionSetting.getPredictorFields();

            // With weight fields the regression gets the score list, which is empty when the
            // weights start with @AFGRE. Without weight fields it gets null.
            if (regressionSetting.getWeightFields().length > 0) {
                mainExecutor.addTask(new MutationCountRegressionTask(inputsOptions,
                        annotationOptions,
                        mutationCountAnalysisOptions,
                        interactionSetting,
                        mainWorkspace,
                        regressionFeatureNames,
                        scoreFields4Regression,
                        freqFields4Regression,
                        generateReferenceGeneFreqScoreTaskPath, stepwise, true));
            } else {
                mainExecutor.addTask(new MutationCountRegressionTask(inputsOptions,
                        annotationOptions,
                        mutationCountAnalysisOptions,
                        interactionSetting,
                        mainWorkspace,
                        regressionFeatureNames,
                        null,
                        freqFields4Regression,
                        generateReferenceGeneFreqScoreTaskPath, stepwise, true));
            }

            // Runs the pending merge, output, gene assignment and regression tasks as one batch,
            // so the PubMed search is queued only after the regression has finished.
            mainExecutor.execute();
            mainExecutor.clearTasks();
            mainExecutor.addTask(new PubMedSearchTask(mainWorkspace, true, mutationCountAnalysisOptions.pubmedMining));
        }

        // Runs either the lone TSV output task (no regression) or the PubMed search task
        // (regression path).
        mainExecutor.execute();
        mainExecutor.clearTasks();
    }
}
