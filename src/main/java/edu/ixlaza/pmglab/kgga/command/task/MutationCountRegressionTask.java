/*
 * Runs truncated negative binomial regression on gene mutation counts and writes prioritized gene
 * files, one run per count-weighting score. execute reads the annotated variant file, subject
 * counts, gene maps and count field names from the context, and keeps the requested predictors
 * present in the file. A Var2RegionMapper assigns variants to gene regions and builds the regions
 * to test. With a variable-region setting, regions are split by type and one TNBRegression is
 * fitted per type into subfolders. With a runner setting, one regression covers all genes. A
 * digest of file paths, sizes, modification times and settings lets the context tracker skip
 * unchanged outputs, and the resulting file list is put in the context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.analysis.DriverType;
import edu.ixlaza.pmglab.analysis.GenomeRegion;
import edu.ixlaza.pmglab.analysis.TNBRegression;
import edu.ixlaza.pmglab.annotation.Var2RegionMapper;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionMCVSSetting;
import edu.ixlaza.pmglab.kgga.command.setting.CountRegressionRunnerSetting;
import edu.ixlaza.pmglab.kgga.command.setting.InteractionSetting;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MutationCountRegressionTask implements ITask {
    final File outputFolder;

    /**
     * Names the requested predictor fields. Empty names are ignored, and names the input lacks are
     * logged and dropped.
     */
    String[] regressionFeatureNames;
    /**
     * One result file per entry. A null list becomes one null entry, so execute still runs once,
     * without weighting.
     */
    String[] countWeightingScores;
    String[] freqFieldNames;
    File geneScoreFreqDBPath;

    AnnotationOptions annotationOptions;
    MutationCountAnalysisOptions mutationCountAnalysisOptions;
    GeneralIOOptions generalIOOptions;
    InteractionSetting interactionSetting;

    /**
     * With makeDir the folder is a class-named subfolder. With adjustAF, seven region subfolders
     * such as CodingExon and Intron are made up front for the per-region-type output paths.
     * freqFieldNames must not be null, since toArray is called on it.
     */
    public MutationCountRegressionTask(GeneralIOOptions generalIOOptions,
                                       AnnotationOptions annotationOptions,
                                       MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                       File outputDir,
                                       String[] regressionFeatureNames,
                                       List<String> countWeightingScores,
                                       List<String> freqFieldNames,
                                       File geneScoreFreqDBPath,
                                       boolean stepwise, boolean makeDir, boolean adjustAF) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFolder = outputDir;
        this.regressionFeatureNames = regressionFeatureNames;

        if (countWeightingScores == null) {
            this.countWeightingScores = new String[]{null};
        } else {
            this.countWeightingScores = countWeightingScores.toArray(new String[0]);
        }
        this.geneScoreFreqDBPath = geneScoreFreqDBPath;
        this.freqFieldNames = freqFieldNames.toArray(new String[0]);

        this.mutationCountAnalysisOptions = mutationCountAnalysisOptions;
        this.annotationOptions = annotationOptions;
        this.generalIOOptions = generalIOOptions;

        if (adjustAF) {
            FileUtils.getSubFile(outputFolder, "CodingExon").mkdirs();
            FileUtils.getSubFile(outputFolder, "UTR5").mkdirs();
            FileUtils.getSubFile(outputFolder, "UTR3").mkdirs();
            FileUtils.getSubFile(outputFolder, "UpStream").mkdirs();
            FileUtils.getSubFile(outputFolder, "DownStream").mkdirs();
            FileUtils.getSubFile(outputFolder, "OtherRegions").mkdirs();
            FileUtils.getSubFile(outputFolder, "Intron").mkdirs();
        }
    }

    /**
     * Sets up the same fields as the other constructor and also stores an InteractionSetting, but
     * makes no region subfolders.
     */
    public MutationCountRegressionTask(GeneralIOOptions generalIOOptions,
                                       AnnotationOptions annotationOptions,
                                       MutationCountAnalysisOptions mutationCountAnalysisOptions,
                                       InteractionSetting interactionSetting,
                                       File outputDir, String[] regressionFeatureNames, List<String> countWeightingScores,
                                       List<String> freqFieldNames,
                                       File geneScoreFreqDBPath, boolean stepwise, boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFolder = outputDir;
        this.regressionFeatureNames = regressionFeatureNames;

        if (countWeightingScores == null) {
            this.countWeightingScores = new String[]{null};
        } else {
            this.countWeightingScores = countWeightingScores.toArray(new String[0]);
        }
        this.interactionSetting = interactionSetting;
        this.geneScoreFreqDBPath = geneScoreFreqDBPath;
        this.freqFieldNames = freqFieldNames.toArray(new String[0]);

        this.mutationCountAnalysisOptions = mutationCountAnalysisOptions;
        this.annotationOptions = annotationOptions;
        this.generalIOOptions = generalIOOptions;

    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        ITrack track = context.getTracker();
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        Boolean updatedGeneSet = context.cast("UpdatedBaseGeneSet");
        int caseSubjectNum = context.cast("CaseSubjectNum");

        boolean countOnce = false;
        boolean iRunner = false;
        boolean useDynamicRegions = false;
        boolean runner = false;
        boolean controlPredictor = false;

        // A runner setting turns on runner mode and supplies countOnce and controlPredictor. A
        // variable-region setting turns on per-type fitting, and its countOnce wins because it is
        // read second. An interaction setting turns on the interaction runner.
        CountRegressionRunnerSetting regressionRunnerSetting = mutationCountAnalysisOptions.countRegressionRunnerSetting;
        CountRegressionMCVSSetting countRegressionMCVSSetting = mutationCountAnalysisOptions.countRegressionVSRSetting;
        InteractionSetting interactionSetting = mutationCountAnalysisOptions.interactionSetting;
        if (regressionRunnerSetting != null) {
            runner = true;
            countOnce = regressionRunnerSetting.isCountOnce();
            controlPredictor = regressionRunnerSetting.isControlPredictor();
        }
        if (countRegressionMCVSSetting != null) {
            countOnce = countRegressionMCVSSetting.isCountOnce();
            useDynamicRegions = true;
        }
        if (interactionSetting != null) {
            iRunner = true;
        }

        List<File> resultFiles = new List<>();
        for (String countWeightingScore : countWeightingScores) {
            // For a null score, string concatenation gives
            // "null.regression.prioritized.genes.txt".
            String outputPrefix = outputFolder.toString() + File.separator + countWeightingScore + ".regression.prioritized.genes";
            File outputFile = new File(outputPrefix + ".txt");
            // Skips a score only when neither variant nor gene set was rewritten, the file exists,
            // and the tracker holds a digest matching the file's current path, size and
            // modification time. A file edited or touched since it was recorded no longer matches
            // and is rebuilt.
            if (!updatedVariantSet && !updatedGeneSet && outputFile.exists() && track.contains(this.digest(inputFile, outputFile))) {
                resultFiles.add(outputFile);
                SetupApplication.GlobalLogger.info("{}.txt is not regenerated!", outputPrefix);
                continue;
            }

            String mutationSubjectField = context.cast("CaseMutationCountSubID");
            String mutationCountField = context.cast("CaseMutationCount");
            Map<Integer, Map<Integer, int[]>> geneSubRegionLength = context.cast("geneSubRegionLength");
            GTBManager annoManager = new GTBManager(inputFile);
            IndexableSet<String> geneSymbMap = context.cast("geneSymbolIDMap");

            String residualType = "pearson";

            List<String> unavailableRegressionFeatures = new List<>();
            List<String> varFeatureNames = new List<>();
            for (String name : this.regressionFeatureNames) {
                if (!name.isEmpty()) {
                    if (annoManager.containsField(name)) {
                        varFeatureNames.add(name);
                    } else {
                        unavailableRegressionFeatures.add(name);
                    }
                }
            }
            if (!unavailableRegressionFeatures.isEmpty()) {
                SetupApplication.GlobalLogger.info("{} features {} are unavailable in {} for regression analysis as predictors!", unavailableRegressionFeatures.size(), unavailableRegressionFeatures, annoManager.getFile());
            }

            Var2RegionMapper var2RegionMapper = new Var2RegionMapper();
            var2RegionMapper.setGeneSymbolMap(geneSymbMap);
            // The response gene features are the ids in annotationOptions.geneFeatureIn, copied
            // into a set.
            TIntSet selectedFeatures = new TIntHashSet();
            VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
            TIntIterator ids = featureIDDs.iterator();
            while (ids.hasNext()) {
                selectedFeatures.add(ids.next());
            }
            var2RegionMapper.setResponseGeneFeature(selectedFeatures);

            int minSampleSize = 200;
            DriverType driverType = DriverType.GENE;
            List<String> runningVarFeatureNames = new List<>();
            runningVarFeatureNames.addAll(varFeatureNames);

            var2RegionMapper.cleanAllGeneRegions();
            int threadNum = generalIOOptions.threads;

            String adjustedACMeta = context.cast("AdjustedAC");
            String caseACMeta = context.cast("CaseMutationCount");

            String mutationSubjectControlField = context.cast("ControlMutationCountSubID");
            String mutationCountControlField = context.cast("ControlMutationCount");
            int controlSubjectNum = context.cast("ControlSubjectNum");
            caseSubjectNum = context.cast("CaseSubjectNum");
            var2RegionMapper.setSubjectNums(caseSubjectNum, controlSubjectNum);
            // The ratio stays NaN unless there are more than 10 controls. For example, 500 cases
            // and 250 controls give 2.0, while 8 controls leave NaN.
            double caseControlRatio = Double.NaN;
            if (controlSubjectNum > 10) {
                caseControlRatio = (double) caseSubjectNum / controlSubjectNum;
            }

            // The variable-region branch passes the setting's scanBySize and pValueInRegion. The
            // runner branch passes the runner setting's freqRatio and the frequency fields.
            if (useDynamicRegions) {
                var2RegionMapper.assignVars2GenesWithThreadPool(adjustedACMeta, caseACMeta, inputFile, mutationSubjectField, mutationCountField, countWeightingScore, mutationSubjectControlField, mutationCountControlField, runningVarFeatureNames, geneSymbMap, geneSubRegionLength, countOnce, threadNum, countRegressionMCVSSetting.scanBySize, countRegressionMCVSSetting.pValueInRegion);
            } else if (runner || iRunner) {
                var2RegionMapper.assignVars2GenesWithPredictors(adjustedACMeta, caseACMeta, inputFile, mutationSubjectField, mutationCountField, mutationSubjectControlField, mutationCountControlField, countWeightingScore, runningVarFeatureNames, geneSymbMap, geneSubRegionLength, countOnce, threadNum, regressionRunnerSetting.getFreqRatio(), freqFieldNames);
                // These added labels, plus ControlCount when controlPredictor is set, become
                // predictor columns in the regression labels set below.
                runningVarFeatureNames.add("RefCount");
                runningVarFeatureNames.add("RegionLength_RefCount");
                if (controlPredictor) {
                    runningVarFeatureNames.add("ControlCount");
                }
            }

            // Weighted counting and score standardization apply only when the score is non-null.
            boolean considerFunVar = countWeightingScore != null;

            // An adjust method of "full" (any case) maps to 0 and any other value to 1. With
            // neither setting present it stays 0.
            int weightCountAdjustModel = 0;
            if (regressionRunnerSetting != null) {
                weightCountAdjustModel = regressionRunnerSetting.getAdjustMethod().equalsIgnoreCase("full") ? 0 : 1;
            } else if (countRegressionMCVSSetting != null) {
                weightCountAdjustModel = countRegressionMCVSSetting.getAdjustMethod().equalsIgnoreCase("full") ? 0 : 1;
            }

            // Duplicate region sets are dropped and regions split by type. Each type then gets its
            // own regressor, output file and tracker entry.
            if (useDynamicRegions) {
                var2RegionMapper.removeDuplicateRegionSet();
                var2RegionMapper.separateRegions();
                for (Map.Entry<String, List<GenomeRegion>> separateRegions : var2RegionMapper.getSeparateRegionMap().entrySet()) {
                    // With a weighting score, the mapper is reset to this type's regions, region
                    // feature scores and variant scores are standardized, and the test regions are
                    // rebuilt. Without a score these steps are skipped.
                    if (considerFunVar) {
                        var2RegionMapper.cleanAllGeneRegions();
                        var2RegionMapper.setBaseRegions(separateRegions.getValue());
                        var2RegionMapper.standardizeRegionFeatureScores();

                        var2RegionMapper.newStandardizeVariantScoresWithThread(threadNum);
                        var2RegionMapper.generateCalcGeneRegionSet();
                    }

                    TNBRegression tnbRegressor = new TNBRegression()
                            .setRServer(mutationCountAnalysisOptions.rServer)
                            .setThreads(generalIOOptions.threads)
                            .setRunStepwise(false)
                            .setMinMutCount(mutationCountAnalysisOptions.minCount)
                            .setMinSampleSize(minSampleSize);

                    residualType = "deviance";

                    tnbRegressor.setResidualType(residualType);
                    tnbRegressor.setFieldLabels(runningVarFeatureNames);
                    String regionType = separateRegions.getKey();

                    tnbRegressor.setRegions(var2RegionMapper.getCalcRegionSetList());
                    // Replaces the fixed 200 with a tenth of the region count using integer
                    // division, so 2,000 regions give 200 and 9 regions give 0.
                    tnbRegressor.setMinSampleSize(var2RegionMapper.getCalcRegionSetList().size() / 10);
                    // In this mode countOnce sets the control-mutation predictor switch.
                    tnbRegressor.setUseControlMutPredictor(countOnce);

                    // Reassigns outputPrefix and outputFile, so the digest and result list refer
                    // to outputFolder/<type>/<score> rather than the top-level file checked
                    // earlier.
                    outputPrefix = outputFolder + File.separator + regionType + File.separator + countWeightingScore + ".regression.prioritized.genes";
                    outputFile = new File(outputPrefix + ".txt");

                    SetupApplication.GlobalLogger.info("Running truncated negative binomial regression in the {} ...", regionType);

                    // useDynamicRegions is always true here, so AF adjustment is always on in this
                    // branch.
                    tnbRegressor.setAdjustAF(useDynamicRegions);
                    tnbRegressor.produceRegionPValues(geneSymbMap, considerFunVar, outputPrefix, weightCountAdjustModel, caseControlRatio);
                    // The digest is taken after writing, so it captures the new file's size and
                    // modification time that the skip check compares later.
                    track.add(this.getClass().getName(), this.digest(inputFile, outputFile));
                    resultFiles.add(outputFile);
                }
            } else if (regressionRunnerSetting != null) {
                if (considerFunVar) {
                    var2RegionMapper.newStandardizeVariantScoresWithThread(threadNum);
                }
                if (iRunner) {
                    var2RegionMapper.generateCalcGeneRegionSet(interactionSetting, geneSymbMap);
                } else {
                    var2RegionMapper.generateCalcGeneRegionSet();
                }
                TNBRegression tnbRegressor = new TNBRegression()
                        .setRServer(mutationCountAnalysisOptions.rServer)
                        .setThreads(generalIOOptions.threads)
                        .setRunStepwise(false)
                        .setMinMutCount(mutationCountAnalysisOptions.minCount)
                        .setMinSampleSize(minSampleSize)
                        .setDriverType(driverType);

                residualType = "deviance";

                tnbRegressor.setResidualType(residualType);

                tnbRegressor.setRegions(var2RegionMapper.getCalcRegionSetList());

                tnbRegressor.setFieldLabels(runningVarFeatureNames);
                // Here the control predictor follows controlPredictor, matching whether
                // ControlCount was added to the labels.
                tnbRegressor.setUseControlMutPredictor(controlPredictor);
                tnbRegressor.setIsIRunner(iRunner);

                SetupApplication.GlobalLogger.info("Running truncated negative binomial regression ...");
                tnbRegressor.produceRegionPValues(geneSymbMap, considerFunVar, outputPrefix, weightCountAdjustModel, caseControlRatio);
                track.add(this.getClass().getName(), this.digest(inputFile, outputFile));
                resultFiles.add(outputFile);
            }
        }

        // Includes both skipped and newly written files, in the order the scores and region types
        // were processed.
        context.put("MutationCountRegressionTaskOutput", resultFiles);
    }

    /**
     * Joins the canonical path, byte length and modification time of input and output, then the
     * runner, variable-region and interaction settings' text, with "." for any absent setting.
     * Parts are separated by "|", and the text is returned unhashed.
     */
    public String digest(File inputFile, File outputFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(inputFile.getCanonicalPath()).append("|");
        sb.append(inputFile.length()).append("|");
        sb.append(inputFile.lastModified()).append("|");

        sb.append(outputFile.getCanonicalPath()).append("|");
        sb.append(outputFile.length()).append("|");
        sb.append(outputFile.lastModified()).append("|");

        sb.append(mutationCountAnalysisOptions.countRegressionRunnerSetting == null ? "." : mutationCountAnalysisOptions.countRegressionRunnerSetting.toString()).append("|");
        sb.append(mutationCountAnalysisOptions.countRegressionVSRSetting == null ? "." : mutationCountAnalysisOptions.countRegressionVSRSetting.toString()).append("|");
        sb.append(mutationCountAnalysisOptions.interactionSetting == null ? ".": mutationCountAnalysisOptions.interactionSetting.toString());

        return sb.toString();
    }

}
