/*
 * Runs conditional gene-based association on genes that pass a multiple-testing cut, writes a
 * per-gene table and, when gene score files are configured, ranks tissues or conditions by
 * enrichment with permutation-adjusted p-values. execute reads its inputs from the shared Context,
 * builds LD blocks, runs the conditional test, writes the table and records completion in the
 * global task tracker, keyed by the gene file's MD5 and a digest of the options. It then hands off
 * to runPermutedDESE1, which runs permutations as parallel tasks, or to runPermutedDESE0, which
 * runs them one after another. Both call runDESEModel, which alternates conditional testing with
 * rank-sum enrichment, and adjustPValues, which calibrates tissue p-values against permutation
 * minima.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import cern.colt.list.DoubleArrayList;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;
import cern.jet.stat.Descriptive;
import cern.jet.stat.Probability;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.ZebraExcelExporter;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.kggsum.analysis.GeneAssocProcessor;
import edu.ixlaza.pmglab.kggsum.analysis.LDBlockAccuECS;
import edu.ixlaza.pmglab.kggsum.analysis.LDBlockMatrixStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.RegionStatSum;
import edu.ixlaza.pmglab.kggsum.analysis.TissueStatSum;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kggsum.command.converter.EHEOptions;
import edu.ixlaza.pmglab.kggsum.command.converter.GeneScoreFileOption;
import edu.ixlaza.pmglab.kggsum.command.executor.AssociationOptions;
import edu.ixlaza.pmglab.progressbar.ProgressBar;
import edu.ixlaza.pmglab.stat.ECSSolver;
import edu.ixlaza.pmglab.stat.LatinSquaresInReducedForm;
import edu.ixlaza.pmglab.stat.Summary;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jxl.write.WriteException;

import org.apache.commons.math3.util.Pair;

/**
 * One instance carries the options for a single phenotype group, and groupName prefixes the P and
 * N field labels read from the variant annotations. The outputFile field is not fixed. execute,
 * topGeneHeritability and each runPermutedDESE method overwrite it, either with a per-score-file
 * path or with the path the task tracker recorded, so it holds whatever the last processed file
 * set.
 */
public class GeneBasedConditionalAssociationTask implements ITask {
    /**
     * Folder for every table this task writes. Its canonical path is also published to the Context
     * under FinalResultPathSet.
     */
    File outputDir;
    AssociationOptions associationOptions;
    /**
     * Worker count. execute compares it with permutationNum to choose the parallel or the
     * sequential permutation path. It also sets how many chromosome orders the Latin square
     * supplies.
     */
    int threadNum;
    String groupName;
    /**
     * Disease prevalence. NaN leaves the ECS solver's prevalence weight untouched, and any other
     * value makes execute recompute that weight.
     */
    float prevalence;
    /**
     * Path recorded with the task tracker as this task's output. It starts as
     * genes.hg38.condi.assoc.tsv inside the final outputDir.
     */
    File outputFile;

    public GeneBasedConditionalAssociationTask(AssociationOptions associationOptions,
                                               String groupName,
                                               float prevalence,
                                               File outputDir,
                                               boolean makeDir,
                                               int threadNum) {
        // When makeDir is set, output goes to a subfolder named after the class's simple name,
        // created with mkdirs whose result is not checked; otherwise outputDir is used as given.
        // outputFile is derived after this choice, so it sits in the same folder as the other
        // tables.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputDir = outputDir;
        this.groupName = groupName;
        this.threadNum = threadNum;
        this.associationOptions = associationOptions;
        this.prevalence = prevalence;
        this.outputFile = FileUtils.getSubFile(outputDir, "genes.hg38.condi.assoc.tsv");
    }

    /**
     * Refines tissue enrichment by alternating two steps on LD-score covariances: a rank-sum
     * enrichment test that refills geneScoreMap, and a conditional gene-based test that refills
     * the significant and insignificant gene sets. The caller's sets are copied first, so they are
     * not modified here. geneScoreMap is cleared before every enrichment test, so after the call
     * it reflects only the last test performed.
     */
    private List<TissueStatSum> runDESEModel(Set<String> condiSigGenes0,
                                             Set<String> condiInsigGenes0,
                                             Map<String, float[]> normalizedScoreAllSigGenes,
                                             List<String> tissueNames,
                                             IndexableSet<String> availableGenes,
                                             float[][] geneExpressionScores,
                                             float[][] geneExpressionScoresSorted,
                                             int enrichmentMethodID,
                                             double ignoredTissuePCut,
                                             boolean needDetails,
                                             Map<String, List<RegionStatSum>> chromGeneRegions,
                                             Map<String, double[][]> chromBlockedGeneCov,
                                             List<RegionStatSum> allSigGenes,
                                             int threadNum,
                                             String[] chromOrder,
                                             double correctedPThreshold,
                                             String tempChiSquareFieldName,
                                             String sampleSizeFieldLabel,
                                             boolean calcEHE,
                                             double prevalence,
                                             Map<String, float[]> geneScoreMap) {
        // These are working copies. The loop clears and refills them each round, and the
        // permutation tasks pass the same caller sets into many runs.
        Set<String> condiSigGenes = new THashSet<>(condiSigGenes0);
        Set<String> condiInsigGenes = new THashSet<>(condiInsigGenes0);

        // initial tissue enrichment test with the given conditional gene sets
        geneScoreMap.clear();
        List<TissueStatSum> enrichedTissuesInit = GeneAssocProcessor.INSTANCE.rankSumTestAndUpdateGeneScore(allSigGenes,
                normalizedScoreAllSigGenes, tissueNames, availableGenes, geneExpressionScores, geneExpressionScoresSorted,
                condiSigGenes, condiInsigGenes, enrichmentMethodID, ignoredTissuePCut, needDetails, geneScoreMap);

        // The result is wrapped in a new list so that the later clear and addAll calls never touch
        // the list the processor returned.
        List<TissueStatSum> enrichedTissues = new List<>(enrichedTissuesInit);

        // iterate until the tissue p-values converge
        int iter = 0;
        // The do-while checks iter <= maxIter after incrementing, so the body runs up to three
        // times: iter becomes 1, 2 and 3, and the check fails only after the third round. A
        // difference above 0.25 in log10 p means a ratio above about 1.78. For example, 1e-4
        // against 2e-4 (difference 0.30) keeps iterating, while 1e-4 against 1.5e-4 (difference
        // 0.18) counts as converged.
        final int maxIter = 2;
        final double minLogDiff = 0.25;
        Set<String> condiSigGenesLast = new THashSet<>(condiSigGenes);
        do {
            iter++;
            // Both sets are cleared before the conditional test, which receives them as the output
            // sets for this round.
            condiSigGenes.clear();
            condiInsigGenes.clear();
            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromGeneRegions, chromBlockedGeneCov, threadNum, chromOrder,
                    correctedPThreshold, tempChiSquareFieldName, sampleSizeFieldLabel,
                    condiSigGenes, condiInsigGenes,
                    calcEHE, prevalence);

            // re-test tissue enrichment with the updated gene sets
            geneScoreMap.clear();
            List<TissueStatSum> enrichedTissuesTmp = GeneAssocProcessor.INSTANCE.rankSumTestAndUpdateGeneScore(allSigGenes, normalizedScoreAllSigGenes, tissueNames, availableGenes,
                    geneExpressionScores, geneExpressionScoresSorted, condiSigGenes, condiInsigGenes, enrichmentMethodID, ignoredTissuePCut, needDetails, geneScoreMap);

            int tissueNum = enrichedTissues.size();
            boolean notConverged = false;
            // Tissues are paired by list position, so both enrichment calls must return tissues in
            // the same order. The first pair that moves by more than minLogDiff in log10 space is
            // enough to continue iterating.
            for (int i = 0; i < tissueNum; i++) {
                if (Math.abs(Math.log10(enrichedTissues.get(i).p) - Math.log10(enrichedTissuesTmp.get(i).p)) > minLogDiff) {
                    notConverged = true;
                    break;
                }
            }
            condiSigGenesLast.removeAll(condiSigGenes);
            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);

            // On convergence the method returns the previous round's tissue list, not
            // enrichedTissuesTmp. The gene sets and geneScoreMap from this round are still the
            // latest ones.
            if (!notConverged) {
                break;
            }

            // Without convergence, the newest results become the baseline for the next comparison.
            // If the round limit ends the loop after this point, these are the results returned.
            enrichedTissues.clear();
            enrichedTissues.addAll(enrichedTissuesTmp);

            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);
        } while (iter <= maxIter);

        return enrichedTissues;
    }

    /**
     * Uses the same alternating refinement as the covariance overload, but the conditional step
     * works on LD block matrices and per-block ECS accumulators. chromBlockedECSStat is passed
     * unchanged into every round, so the same accumulator objects serve all rounds of one call.
     */
    private List<TissueStatSum> runDESEModel(Set<String> condiSigGenes0,
                                             Set<String> condiInsigGenes0,
                                             Map<String, float[]> normalizedScoreAllSigGenes,
                                             List<String> tissueNames,
                                             IndexableSet<String> availableGenes,
                                             float[][] geneExpressionScores,
                                             float[][] geneExpressionScoresSorted,
                                             int enrichmentMethodID,
                                             double ignoredTissuePCut,
                                             boolean needDetails,
                                             Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix,
                                             Map<String, List<LDBlockAccuECS>> chromBlockedECSStat,
                                             Map<String, List<RegionStatSum>> chromGeneRegions,
                                             Map<String, double[][]> chromBlockedGeneCov,
                                             List<RegionStatSum> allSigGenes,
                                             int threadNum,
                                             String[] chromOrder,
                                             double correctedPThreshold,
                                             boolean calcEHE,
                                             double prevalence,
                                             Map<String, float[]> geneScoreMap) {
        // The copies keep the caller's sets intact across the many permutation runs that pass them
        // in.
        Set<String> condiSigGenes = new THashSet<>(condiSigGenes0);
        Set<String> condiInsigGenes = new THashSet<>(condiInsigGenes0);

        // initial tissue enrichment test with the given conditional gene sets
        geneScoreMap.clear();
        List<TissueStatSum> enrichedTissuesInit = GeneAssocProcessor.INSTANCE.rankSumTestAndUpdateGeneScore(allSigGenes,
                normalizedScoreAllSigGenes, tissueNames, availableGenes, geneExpressionScores, geneExpressionScoresSorted,
                condiSigGenes, condiInsigGenes, enrichmentMethodID, ignoredTissuePCut, needDetails, geneScoreMap);

        List<TissueStatSum> enrichedTissues = new List<>(enrichedTissuesInit);

        // iterate until the tissue p-values converge
        int iter = 0;
        // There are up to three conditional rounds, because maxIter 2 is checked after the
        // increment. The 0.25 log10 tolerance lets a tissue p move by up to a factor of about 1.78
        // between rounds.
        final int maxIter = 2;
        final double minLogDiff = 0.25;
        Set<String> condiSigGenesLast = new THashSet<>(condiSigGenes);
        do {
            iter++;
            condiSigGenes.clear();
            condiInsigGenes.clear();
            // The chromOrder passed here comes from the caller: the parallel path supplies a
            // Latin-square row and the sequential path supplies null.
            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromBlockedLDMatrix, chromBlockedECSStat, chromGeneRegions,
                    chromBlockedGeneCov, threadNum, chromOrder, correctedPThreshold,
                    condiSigGenes, condiInsigGenes,
                    calcEHE, prevalence);

            // re-test tissue enrichment with the updated gene sets
            geneScoreMap.clear();
            List<TissueStatSum> enrichedTissuesTmp = GeneAssocProcessor.INSTANCE.rankSumTestAndUpdateGeneScore(allSigGenes, normalizedScoreAllSigGenes, tissueNames, availableGenes,
                    geneExpressionScores, geneExpressionScoresSorted, condiSigGenes, condiInsigGenes, enrichmentMethodID, ignoredTissuePCut, needDetails, geneScoreMap);

            int tissueNum = enrichedTissues.size();
            boolean notConverged = false;
            // The pairing is positional again: the tissue at index i in the old list is compared
            // with index i in the new one.
            for (int i = 0; i < tissueNum; i++) {
                if (Math.abs(Math.log10(enrichedTissues.get(i).p) - Math.log10(enrichedTissuesTmp.get(i).p)) > minLogDiff) {
                    notConverged = true;
                    break;
                }
            }
            condiSigGenesLast.removeAll(condiSigGenes);
            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);

            // On convergence the baseline list from the previous round is returned, not the latest
            // test.
            if (!notConverged) {
                break;
            }

            enrichedTissues.clear();
            enrichedTissues.addAll(enrichedTissuesTmp);

            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);
        } while (iter <= maxIter);

        return enrichedTissues;
    }

    /**
     * Spot-level variant of the refinement loop for spatial data. stDRSTestAndUpdateGeneScore
     * takes the gene list, a spot p cut and the two spatial files rather than the gene sets.
     * maxIter is 0, so the body runs exactly once: iter becomes 1 and 1 <= 0 fails. The method
     * reads the prevalence field rather than a parameter, and it empties the caller's allSigGenes
     * list before returning.
     */
    private List<TissueStatSum> runSMAGSSingle(LiveFile spatialInfoFilePath,
                                               LiveFile positionFile,
                                               Set<String> condiSigGenes0,
                                               Set<String> condiInsigGenes0,
                                               double ignoredSpotPCut,
                                               Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix,
                                               Map<String, List<LDBlockAccuECS>> chromBlockedECSStat,
                                               Map<String, List<RegionStatSum>> chromGeneRegions,
                                               Map<String, double[][]> chromBlockedGeneCov,
                                               List<RegionStatSum> allSigGenes,
                                               int threadNum,
                                               double correctedPThreshold,
                                               boolean calcEHE) {
        Set<String> condiSigGenes = new THashSet<>(condiSigGenes0);
        Set<String> condiInsigGenes = new THashSet<>(condiInsigGenes0);

        // initial spot enrichment test
        List<TissueStatSum> enrichedSpotsTmp = GeneAssocProcessor.INSTANCE.stDRSTestAndUpdateGeneScore(allSigGenes, ignoredSpotPCut, spatialInfoFilePath, positionFile);

        List<TissueStatSum> enrichedTissues = new List<>(enrichedSpotsTmp);

        // iterate until the spot p-values converge
        int iter = 0;
        final int maxIter = 0;
        final double minLogDiff = 0.25;
        Set<String> condiSigGenesLast = new THashSet<>(condiSigGenes);
        do {
            iter++;
            condiSigGenes.clear();
            condiInsigGenes.clear();
            // chromOrder is null here, which leaves the chromosome order to the processor.
            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromBlockedLDMatrix, chromBlockedECSStat, chromGeneRegions,
                    chromBlockedGeneCov, threadNum, null, correctedPThreshold,
                    condiSigGenes, condiInsigGenes,
                    calcEHE, prevalence);

            // re-test spot enrichment with the updated gene sets
            enrichedSpotsTmp = GeneAssocProcessor.INSTANCE.stDRSTestAndUpdateGeneScore(allSigGenes, ignoredSpotPCut, spatialInfoFilePath, positionFile);

            int tissueNum = enrichedTissues.size();
            boolean notConverged = false;
            for (int i = 0; i < tissueNum; i++) {
                // Spots are paired by index with the initial test, as in the tissue loops.
                if (Math.abs(Math.log10(enrichedTissues.get(i).p) - Math.log10(enrichedSpotsTmp.get(i).p)) > minLogDiff) {
                    notConverged = true;
                    break;
                }
            }
            condiSigGenesLast.removeAll(condiSigGenes);
            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);

            if (!notConverged) {
                break;
            }

            enrichedTissues.clear();
            enrichedTissues.addAll(enrichedSpotsTmp);

            condiSigGenesLast.clear();
            condiSigGenesLast.addAll(condiSigGenes);
        } while (iter <= maxIter);

        // The caller's gene list is cleared in place, so it holds no genes after this call.
        allSigGenes.clear();

        return enrichedTissues;
    }

    /**
     * Alternate form of execute that models LD through per-chromosome gene covariance matrices
     * from collectGeneLDScore instead of LD block matrices, and dispatches to the covariance
     * overloads of the permutation methods. The tracker keys, thresholds, ten-gene minimum and
     * output names match execute.
     */
    public void execute1(Status status, Context context) throws Exception, Error {
        IndexableSet<String> geneSymbolMap = context.cast("geneSymbolIDMap");
        Boolean updatedGeneSet = context.cast("UpdatedBaseGeneSet");
        File geneAssocFile = context.cast("AnnotationBaseGeneSet");
        File varAnnotFile = context.cast("AnnotationBaseVariantSet");

        Set<String> finalResultPathSet = context.cast("FinalResultPathSet");
        if (finalResultPathSet == null) {
            finalResultPathSet = new HashSet<>();
        }

        finalResultPathSet.add(outputDir.getCanonicalPath());
        context.put("FinalResultPathSet", finalResultPathSet);

        String hashCode;
        {
            // The digest of the gene score options is folded into the association option digest.
            // Together with the gene file's MD5, this decides whether a recorded run can be
            // reused.
            String codeTmp0 = hashCodeGeneScoreFileOptions(associationOptions.geneScoreFiles);
            hashCode = hashCodeAssociationOption(codeTmp0);
        }
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                Utility.MD5File(geneAssocFile), hashCode);
        Optional<File> outputPathOpt;
        if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
            outputFile = outputPathOpt.get();

        boolean needUpdate = updatedGeneSet || !outputPathOpt.isPresent();

        if (needUpdate) {
            SetupApplication.GlobalLogger.info("Region/Gene based conditional association analysis ...");
            String pFieldLabel = groupName + "@P";
            String sampleSizeFieldLabel = groupName + "@N";
            // This temporary field label is handed to collectGeneLDScore and to every conditional
            // test call in this path, so all of them must use the same label.
            String tempChiSquareFieldName = "TEMP@ChiSquare";

            double[] correctedPThreshold = new double[1];
            String multiTestingMethod = associationOptions.geneMultipleTesting;
            double threshold = associationOptions.familyGenePCut;
            int maxSigGeneNum = associationOptions.maxSigGeneNum;

            Map<String, List<RegionStatSum>> chromGeneRegionsOriginal = GeneAssocProcessor.INSTANCE.readAssignedVarPointersOfGenes(geneAssocFile, true,
                    multiTestingMethod, threshold, correctedPThreshold, maxSigGeneNum);

            int totalRegions = 0;
            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                totalRegions += entry.getValue().size();
            }

            SetupApplication.GlobalLogger.info("{} genes/regions are collected according to the p-value threshold {} for conditional gene based test. ",
                    totalRegions, correctedPThreshold[0]);

            if (totalRegions < 10) {
                SetupApplication.GlobalLogger.warn("Because the genes/regions collected for conditional gene based test is less than 10, the analysis is aborted!");
                return;
            }

            String[] neededFields = {pFieldLabel, sampleSizeFieldLabel, "SOURCE@FILE_ID", "SOURCE@FILE_POINTER", "GeneFeature@MarkGeneFeature", "GTY_SUM@A1F"};
            float ldCutoff = associationOptions.ldPrueCut;

            EHEOptions calcEheOption = associationOptions.calcEheOption;
            boolean calcEHE = calcEheOption != null;

            int topSelectiveGene = 0;

            Set<String> condiSigGenes = new THashSet<>();
            Set<String> condiInsigGenes = new THashSet<>();

            // collect the LD scores of the genes' variants
            Integer subjectNumInRefVCF = context.cast("SubjectNumInRefVCF");
            // Builds per-chromosome covariance matrices from the variant annotation file for the
            // selected genes, using the LD prune cut and threadNum.
            Map<String, double[][]> chromBlockedGeneCov = GeneAssocProcessor.INSTANCE.collectGeneLDScore(varAnnotFile, chromGeneRegionsOriginal, neededFields,
                    tempChiSquareFieldName, ldCutoff, threadNum, subjectNumInRefVCF);

            boolean instantCalcEHE = calcEHE;
            if (calcEHE) {
                topSelectiveGene = calcEheOption.calcTopSelectGeneNum;
                if (!Float.isNaN(prevalence)) {
                    double cutOff = Probability.normalInverse(1f - prevalence);
                    Normal nor = new Normal(0, 1, null);
                    double in = nor.pdf(cutOff) / prevalence;
                    ECSSolver.INSTANCE.prevalenceWeight = (1f - prevalence) * (1f - prevalence) / (in * in);
                }

                instantCalcEHE = associationOptions.geneScoreFiles != null && !associationOptions.geneScoreFiles.isEmpty();
                instantCalcEHE = !instantCalcEHE;
            }

            // conditional gene-based association test
            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromGeneRegionsOriginal, chromBlockedGeneCov, threadNum, null,
                    correctedPThreshold[0], tempChiSquareFieldName, sampleSizeFieldLabel,
                    condiSigGenes, condiInsigGenes,
                    instantCalcEHE, prevalence);

            // save the conditional gene p-values ...
            calcEHE = associationOptions.calcEheOption != null;
            File outCondiGeneFile = FileUtils.getSubFile(outputDir, "genes.hg38.condi.assoc.tsv");
            saveCondiGenePValuesInTSVFile(chromGeneRegionsOriginal, outCondiGeneFile, calcEHE, false);
            {
                completeTaskResult.setOutputPath(outputFile);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            }

            // calculate heritability enrichment score ...
            if (associationOptions.geneScoreFiles == null || associationOptions.geneScoreFiles.isEmpty())
                return;

            File outputPath = outputFile.getParentFile();

            // This covariance path uses the same threadNum comparison as execute to choose between
            // parallel and sequential permutations.
            if (associationOptions.permutationNum >= threadNum) {
                runPermutedDESE1(geneAssocFile, geneSymbolMap, chromGeneRegionsOriginal, condiSigGenes, condiInsigGenes, chromBlockedGeneCov,
                        correctedPThreshold, tempChiSquareFieldName, sampleSizeFieldLabel, updatedGeneSet, outputPath);
            } else {
                runPermutedDESE0(geneAssocFile, geneSymbolMap, chromGeneRegionsOriginal, condiSigGenes, condiInsigGenes, chromBlockedGeneCov,
                        correctedPThreshold, tempChiSquareFieldName, sampleSizeFieldLabel, updatedGeneSet, outputPath);
            }

            System.gc();
        }

        SetupApplication.GlobalLogger.info("The conditional gene-based association summaries and relevant prioritization results are saved in {}.", outputDir);
    }

    /**
     * Entry point run by the executor. When the tracker already holds a result for the same gene
     * file and options, and the upstream gene set is unchanged, nothing is recomputed and the
     * method only logs where the results are.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        IndexableSet<String> geneSymbolMap = context.cast("geneSymbolIDMap");
        // This flag is unboxed when needUpdate is computed, so an earlier task must have stored it
        // in the Context.
        Boolean updatedGeneSet = context.cast("UpdatedBaseGeneSet");
        File geneAssocFile = context.cast("AnnotationBaseGeneSet");
        File varAnnotFile = context.cast("AnnotationBaseVariantSet");

        // The set is shared across tasks through the Context. It is created on first use, this
        // task adds its canonical output folder, and the set is stored back so later tasks can
        // collect every result location.
        Set<String> finalResultPathSet = context.cast("FinalResultPathSet");
        if (finalResultPathSet == null) {
            finalResultPathSet = new HashSet<>();
        }

        finalResultPathSet.add(outputDir.getCanonicalPath());
        context.put("FinalResultPathSet", finalResultPathSet);

        String hashCode;
        {
            String codeTmp0 = hashCodeGeneScoreFileOptions(associationOptions.geneScoreFiles);
            hashCode = hashCodeAssociationOption(codeTmp0);
        }
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                Utility.MD5File(geneAssocFile), hashCode);
        Optional<File> outputPathOpt;
        // If the same inputs and options were recorded before, outputFile switches to the recorded
        // path instead of the default name.
        if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
            outputFile = outputPathOpt.get();

        // The analysis is recomputed when the gene set was updated upstream or when no matching
        // record exists. If both conditions are false, all of the analysis below is skipped.
        boolean needUpdate = updatedGeneSet || !outputPathOpt.isPresent();

        if (needUpdate) {
            SetupApplication.GlobalLogger.info("Region/Gene based conditional association analysis ...");
            String pFieldLabel = groupName + "@P";
            String sampleSizeFieldLabel = groupName + "@N";

            // A one-element array used as an out parameter. readAssignedVarPointersOfGenes stores
            // the corrected p-value threshold in slot 0, and every later conditional test reads it
            // from there.
            double[] correctedPThreshold = new double[1];
            String multiTestingMethod = associationOptions.geneMultipleTesting;
            double threshold = associationOptions.familyGenePCut;
            int maxSigGeneNum = associationOptions.maxSigGeneNum;

            // Loads the genes that pass the configured multiple-testing method at familyGenePCut,
            // grouped by chromosome key. maxSigGeneNum also comes from the options.
            Map<String, List<RegionStatSum>> chromGeneRegionsOriginal = GeneAssocProcessor.INSTANCE.readAssignedVarPointersOfGenes(geneAssocFile, true,
                    multiTestingMethod, threshold, correctedPThreshold, maxSigGeneNum);

            int totalRegions = 0;
            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                totalRegions += entry.getValue().size();
            }

            SetupApplication.GlobalLogger.info("{} genes/regions are collected according to the p-value threshold {} for conditional gene based test. ",
                    totalRegions, correctedPThreshold[0]);

            // With fewer than ten regions the method returns before writing or recording anything.
            // The tracker therefore keeps no record and the next run tries again. The closing log
            // line is skipped as well.
            if (totalRegions < 10) {
                SetupApplication.GlobalLogger.warn("Because the genes/regions collected for conditional gene based test is less than 10, the analysis is aborted!");
                return;
            }

            // Per-variant fields to load: the group's P and N columns, whose names are built from
            // groupName, plus four fixed annotation fields.
            String[] neededFields = {pFieldLabel, sampleSizeFieldLabel, "SOURCE@FILE_ID", "SOURCE@FILE_POINTER", "GeneFeature@MarkGeneFeature", "GTY_SUM@A1F"};
            float ldCutoff = associationOptions.ldPrueCut;

            EHEOptions calcEheOption = associationOptions.calcEheOption;
            boolean calcEHE = calcEheOption != null;

            int topSelectiveGene = 0;

            Set<String> condiSigGenes = new THashSet<>();
            Set<String> condiInsigGenes = new THashSet<>();

            // collect the genes' variants into LD blocks
            Integer subjectNumInRefVCF = context.cast("SubjectNumInRefVCF");
            // collectGeneVariant fills this map in place with a list of LD block matrices for each
            // chromosome.
            Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix = new HashMap<>();
            GeneAssocProcessor.INSTANCE.collectGeneVariant(varAnnotFile, chromGeneRegionsOriginal, neededFields,
                    ldCutoff, threadNum, chromBlockedLDMatrix, subjectNumInRefVCF);

            String tempChiSquareFieldName = "TEMP@ChiSquare";

            // This path passes a null gene covariance map, so conditional testing works from the
            // LD block matrices.
            Map<String, double[][]> chromBlockedGeneCov = null;

            boolean instantCalcEHE = calcEHE;
            if (calcEHE) {
                topSelectiveGene = calcEheOption.calcTopSelectGeneNum;
                // Computes the prevalence weight for K: cutOff is the inverse normal of 1 - K, in
                // is the normal density at cutOff divided by K, and weight is (1 - K)^2 / in^2.
                // For K = 0.01, cutOff is about 2.326, the density is about 0.0267, in is about
                // 2.67, and the weight is about 0.98 / 7.10, or 0.138. The value is stored on the
                // ECSSolver singleton, so it stays in effect for later solver use in the process.
                if (!Float.isNaN(prevalence)) {
                    double cutOff = Probability.normalInverse(1f - prevalence);
                    Normal nor = new Normal(0, 1, null);
                    double in = nor.pdf(cutOff) / prevalence;
                    ECSSolver.INSTANCE.prevalenceWeight = (1f - prevalence) * (1f - prevalence) / (in * in);
                }

                // Heritability is estimated right away only when EHE is requested and no gene
                // score files exist. When score files exist, the estimate is left to the
                // unpermuted DESE run instead.
                instantCalcEHE = associationOptions.geneScoreFiles != null && !associationOptions.geneScoreFiles.isEmpty();
                instantCalcEHE = !instantCalcEHE;
            }

            // one ECS accumulator per LD block, then the conditional gene-based association test
            Map<String, List<LDBlockAccuECS>> chromBlockedLDAccECS = new HashMap<>();
            for (Map.Entry<String, List<LDBlockMatrixStatSum>> entry : chromBlockedLDMatrix.entrySet()) {
                List<LDBlockMatrixStatSum> ldBlocks = entry.getValue();

                if (ldBlocks == null || ldBlocks.isEmpty())
                    continue;

                List<LDBlockAccuECS> ldBlocksStatTmp = new List<>();
                for (LDBlockMatrixStatSum block : ldBlocks) {
                    ldBlocksStatTmp.add(new LDBlockAccuECS());
                }

                chromBlockedLDAccECS.put(entry.getKey(), ldBlocksStatTmp);
            }

            // chromOrder is null here, and the heritability flag passed is instantCalcEHE.
            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromBlockedLDMatrix, chromBlockedLDAccECS, chromGeneRegionsOriginal, chromBlockedGeneCov, threadNum, null,
                    correctedPThreshold[0],
                    condiSigGenes, condiInsigGenes,
                    instantCalcEHE, prevalence);

            // save the conditional gene p-values ...
            calcEHE = associationOptions.calcEheOption != null;
            File outCondiGeneFile = FileUtils.getSubFile(outputDir, "genes.hg38.condi.assoc.tsv");
            saveCondiGenePValuesInTSVFile(chromGeneRegionsOriginal, outCondiGeneFile, calcEHE, false);
            {
                // Completion is recorded right after the gene table and before enrichment, using
                // the outputFile field rather than outCondiGeneFile. The two differ when a
                // recorded path replaced the default.
                completeTaskResult.setOutputPath(outputFile);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            }

            // calculate heritability enrichment score ...
            if (associationOptions.geneScoreFiles == null || associationOptions.geneScoreFiles.isEmpty())
                return;

            // The folder of outputFile, which is handed to produceSelectiveScores as its output
            // folder.
            File outputPath = outputFile.getParentFile();

            // Permutations run as parallel tasks when there are at least as many of them as
            // threads; for example, 100 permutations on 8 threads take runPermutedDESE1.
            // Otherwise, such as 4 permutations on 8 threads, they run one at a time and the
            // threads work inside each test.
            if (associationOptions.permutationNum >= threadNum) {
                runPermutedDESE1(geneAssocFile, geneSymbolMap, chromGeneRegionsOriginal, condiSigGenes, condiInsigGenes, chromBlockedLDMatrix, chromBlockedGeneCov,
                        correctedPThreshold, updatedGeneSet, outputPath);
            } else {
                runPermutedDESE0(geneAssocFile, geneSymbolMap, chromGeneRegionsOriginal, condiSigGenes, condiInsigGenes, chromBlockedLDMatrix, chromBlockedGeneCov,
                        correctedPThreshold, updatedGeneSet, outputPath);
            }

            // Requests a garbage collection after the large per-chromosome maps go out of use.
            System.gc();
        }

        SetupApplication.GlobalLogger.info("The conditional gene-based association summaries and relevant prioritization results are saved in {}.", outputDir);
    }

    /**
     * For each gene score file, ranks genes by their selective score in every tissue and takes the
     * top topGeneNum. It then runs the LD block conditional test with heritability on just those
     * genes and logs the summed conditional eH2 for each tissue. Tissues run as tasks on a pool of
     * four threads, and their rows are gathered into one table per score file. A file is skipped
     * when a tracker record exists, its output still exists and the gene set was not updated.
     */
    public void topGeneHeritability(Context contextMain, IndexableSet<String> geneSymbolMap,
                                    File varAnnotFile, File geneAssocFile,
                                    String[] neededFields, double pValueThreshold,
                                    float ldCutoff, boolean updatedGeneSet, int topGeneNum, int subjectNumInRefVCF) throws Exception {
        // These maps are loaded once and passed to produceSelectiveScores for every score file.
        IndexableSet<String> allHGNCGenes = new LinkedSet<>();
        Map<String, String> ensgGeneSymbMap = new THashMap<>();
        Map<String, String> enstGeneSymbMap = new THashMap<>();
        GeneAssocProcessor.INSTANCE.readEnsemblIDGeneSymbols(ensgGeneSymbMap, enstGeneSymbMap, allHGNCGenes);

        List<String> tissueNames = new List<>();
        List<String> availableGenes = new List<>();
        List<float[]> geneExpressionScores = new List<>();

        boolean toUseSE = false;
        boolean useMaxGeneScore = true;

        // A pool of four workers for the tissue tasks, independent of threadNum.
        ThreadQueue threadPool = new ThreadQueue(4);

        // Column names for the top-gene table. Their count also sets the row width passed to
        // convertCondiGenePValuesInList: one condition cell, seven gene cells, four heritability
        // cells and the score make 13.
        String[] colNames = {"Condition", "RegionID", "Chromosome", "StartPosition", "EndPosition", "#Var", "ECS.P", "Condi.ECS.P", "eH2", "eH2.SE", "Condi.eH2", "Condi.eH2.SE", "Score"};

        List<GeneScoreFileOption> geneScoreFiles = associationOptions.geneScoreFiles;
        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            boolean useAbs = geneScoreFileOption.noDirection;
            int methodID = geneScoreFileOption.calcSpecificity ? 0 : 1; // MaxSPE or MaxBeta 0:1

            String fittingMethod = geneScoreFileOption.fittingMethod;

            for (LiveFile scoreFile : geneScoreFileOption.inputFiles) {
                tissueNames.clear();
                geneExpressionScores.clear();
                availableGenes.clear();

                // The per-score-file output reassigns the shared field, and that path is what gets
                // recorded with the tracker.
                outputFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".top.genes.hg38.condi.assoc.tsv");
                String hashCode = hashCodeGeneScoreFileOption(geneScoreFileOption, scoreFile);

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(geneAssocFile), hashCode);
                Optional<File> outputPathOpt;
                if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
                    outputFile = outputPathOpt.get();

                // Unlike execute, a missing output file also forces a rerun, even when the tracker
                // has a record.
                if (updatedGeneSet || !outputPathOpt.isPresent() || !outputFile.exists()) {
                    File outputPath = outputFile.getParentFile();
                    GeneAssocProcessor.INSTANCE.produceSelectiveScores(scoreFile.getPath(), geneScoreFileOption.minValue, geneSymbolMap, ensgGeneSymbMap,
                            tissueNames, availableGenes, geneExpressionScores, methodID, toUseSE, useAbs, fittingMethod, outputPath, 4);

                    int tissueNum = tissueNames.size();
                    int geneNum = availableGenes.size();

                    File outSelectiveGeneFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".selective.gene.score.tsv");
                    outputSelectiveGeneExpData(outSelectiveGeneFile, tissueNames, availableGenes, geneExpressionScores);

                    List<String[]> outCondGenes = new List<>();
                    for (int i = 0; i < tissueNum; i++) {
                        int finalI = i;
                        // One task is created per tissue column, and finalI captures the loop
                        // index for the lambda.
                        threadPool.addTask((status, context) -> {
                            List<RegionStatSum> regionStatSums = new List<>();
                            Map<String, RegionStatSum> regionStatSumMap = new HashMap<>();
                            Set<String> topGeneSet = new HashSet<>();

                            for (int j = 0; j < geneNum; j++) {
                                // Scores are negated so that the ascending sort puts the
                                // highest-scoring genes first. For example, 0.9, 0.4 and 0.7
                                // become -0.9, -0.4 and -0.7, which sort in the order of the 0.9,
                                // 0.7 and 0.4 genes.
                                regionStatSums.add(new RegionStatSum(availableGenes.get(j), -1.0, -geneExpressionScores.get(j)[finalI]));
                            }

                            regionStatSums.sort(Comparator.comparing(RegionStatSum::getScore));
                            // The loop indexes the sorted list directly, so topGeneNum must not
                            // exceed the number of genes in this score file.
                            for (int j = 0; j < topGeneNum; j++) {
                                topGeneSet.add(regionStatSums.get(j).getName());
                                regionStatSumMap.put(regionStatSums.get(j).getName(), regionStatSums.get(j));
                            }

                            // Reloads only the top genes from the gene file, using a p cut of 1.0.
                            Map<String, List<RegionStatSum>> chromTopGenes = GeneAssocProcessor.INSTANCE.readAssignedVarPointersOfGenes(geneAssocFile, 1.0, topGeneSet);
                            Set<String> condiSigGenes = new THashSet<>();
                            Set<String> condiInsigGenes = new THashSet<>();

                            List<String> chromOrder = new List<>(chromTopGenes.keySet());

                            Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix = new HashMap<>();
                            // Each of the four pool tasks uses the full threadNum inside this
                            // call.
                            GeneAssocProcessor.INSTANCE.collectGeneVariant(varAnnotFile, chromTopGenes, neededFields,
                                    ldCutoff, threadNum, chromBlockedLDMatrix, subjectNumInRefVCF);

                            Map<String, List<LDBlockAccuECS>> chromBlockedLDAccECS = new HashMap<>();
                            for (Map.Entry<String, List<LDBlockMatrixStatSum>> entry : chromBlockedLDMatrix.entrySet()) {
                                List<LDBlockMatrixStatSum> ldBlocks = entry.getValue();

                                if (ldBlocks == null || ldBlocks.isEmpty())
                                    continue;

                                List<LDBlockAccuECS> ldBlocksStatTmp = new List<>();
                                for (LDBlockMatrixStatSum block : ldBlocks) {
                                    ldBlocksStatTmp.add(new LDBlockAccuECS());
                                }

                                chromBlockedLDAccECS.put(entry.getKey(), ldBlocksStatTmp);
                            }

                            // Copies each top gene's negated tissue score onto the loaded region.
                            // A region whose name is not in the top map gets NaN.
                            for (Map.Entry<String, List<RegionStatSum>> entry : chromTopGenes.entrySet()) {
                                for (RegionStatSum regionStatSum : entry.getValue()) {
                                    String geneSymb = regionStatSum.getName();

                                    if (regionStatSumMap.containsKey(geneSymb)) {
                                        regionStatSum.setScore(regionStatSumMap.get(geneSymb).getScore());
                                    } else {
                                        regionStatSum.setScore(Double.NaN);
                                    }
                                }
                            }

                            Map<String, double[][]> chromBlockedGeneCov = new HashMap<>();
                            // Runs with one thread per tissue task, the chromosome order taken
                            // from the loaded keys, and a threshold of 1.1, above any p-value.
                            // Heritability is on, and the covariance map passed is empty.
                            GeneAssocProcessor.INSTANCE.parallelConditionalGeneBasedAssoc(chromBlockedLDMatrix, chromBlockedLDAccECS, chromTopGenes, chromBlockedGeneCov, 1, chromOrder.toArray(new String[0]),
                                    1.1,
                                    condiSigGenes, condiInsigGenes,
                                    true, prevalence);

                            // outCondGenes is shared by all tissue tasks, so appends are
                            // synchronized. Rows land in task completion order, which can differ
                            // from tissue order.
                            synchronized (outCondGenes) {
                                convertCondiGenePValuesInList(tissueNames.get(finalI), colNames.length, chromTopGenes, outCondGenes, true, true);
                            }

                            // Sums conditional eH2 over every loaded top gene for the log line
                            // only; the total is not written to a file.
                            double totalHeritability = 0;
                            for (Map.Entry<String, List<RegionStatSum>> entry : chromTopGenes.entrySet()) {
                                for (RegionStatSum regionStatSum : entry.getValue()) {
                                    totalHeritability += regionStatSum.getCondiEH2();
                                }
                            }

                            SetupApplication.GlobalLogger.info("Total heritability of top {} selectively expressed genes at {}: {} ", topGeneNum, tissueNames.get(finalI), totalHeritability);
                        });
                    }

                    // Waits for all tissue tasks before writing, so the table holds every tissue
                    // of this score file.
                    threadPool.await();

                    outputSelectiveGeneHeritData(outputFile, colNames, outCondGenes);

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }
            }
        }

        // The pool is closed only after the last score file has been processed.
        threadPool.close();
    }

    private void outputSelectiveGeneExpData(File outCondiGeneFile, List<String> tissueNames,
                                            List<String> availableGenes, List<float[]> geneExpressionScores) throws IOException {
        // Writes one row per gene with that gene's score in each tissue, in tissue order, so
        // availableGenes and geneExpressionScores must be aligned by index. Values use
        // Float.toString, so 0.5 prints as 0.5 and 1.0E-5 stays in exponent form.
        WriterStream fs = new WriterStream(outCondiGeneFile, WriterStream.Option.DEFAULT);

        fs.writeChar("Gene");
        for (int i = 0; i < tissueNames.size(); i++) {
            fs.write('\t');
            fs.writeChar(tissueNames.get(i));
        }
        fs.write('\n');

        int size = geneExpressionScores.size();
        for (int i = 0; i < size; i++) {
            fs.writeChar(availableGenes.get(i));
            float[] values = geneExpressionScores.get(i);
            for (float value : values) {
                fs.write('\t');
                fs.writeChar(String.valueOf(value));
            }
            fs.write('\n');
        }

        fs.close();
    }

    private void outputSelectiveGeneHeritData(File outCondiGeneFile,
                                              String[] columnNames,
                                              List<String[]> outCondGenes) throws IOException {
        // Writes a header from columnNames and then each prepared row, tab-separated and in list
        // order. Each row is written to its own length, independent of the header.
        WriterStream fs = new WriterStream(outCondiGeneFile, WriterStream.Option.DEFAULT);

        fs.writeChar(columnNames[0]);
        for (int i = 1; i < columnNames.length; i++) {
            fs.write('\t');
            fs.writeChar(columnNames[i]);
        }
        fs.write('\n');

        for (String[] values : outCondGenes) {
            fs.writeChar(values[0]);
            for (int i = 1; i < values.length; i++) {
                fs.write('\t');
                fs.writeChar(values[i]);
            }
            fs.write('\n');
        }

        fs.close();
    }

    private List<String> sortChromNames(Set<String> chromNameSet) {
        // Orders chromosome names numerically, with X, Y and M mapped to 22, 23 and 24; for
        // example, {"10", "X", "2", "1"} becomes 1, 2, 10, X. Any other name must parse as an
        // integer, or the comparator throws NumberFormatException. The permutation paths index
        // this list with Latin-square rows.
        List<String> orderedChromNames = new List<>(chromNameSet);

        orderedChromNames.sort((o1, o2) -> {
            int id1 = -1;
            int id2 = -1;
            switch (o1) {
                case "X":
                    id1 = 22;
                    break;
                case "Y":
                    id1 = 23;
                    break;
                case "M":
                    id1 = 24;
                    break;
                default:
                    id1 = Integer.parseInt(o1);
                    break;
            }

            switch (o2) {
                case "X":
                    id2 = 22;
                    break;
                case "Y":
                    id2 = 23;
                    break;
                case "M":
                    id2 = 24;
                    break;
                default:
                    id2 = Integer.parseInt(o2);
                    break;
            }

            return id1 - id2;
        });

        return orderedChromNames;
    }

    private Map<String, float[]> normalizeScores(float[][] spcValueArrays, float[][] sortedSpcValueArrays,
                                                 List<String> allSigGeneSymbols,
                                                 IndexableSet<String> expressedGenes,
                                                 boolean useMaxGeneScore) {
        // Turns each significant gene's score in each tissue column into a rank fraction within
        // that column. The gene's index comes from expressedGenes, which may be a shuffled label
        // set, so the same value arrays are read under permuted names. The rank is looked up in
        // the column's sorted copy and divided by its length, giving values in (0, 1]. Genes
        // missing from expressedGenes, or NaN in a column, leave that slot NaN. Genes missing from
        // every column get no entry.
        Map<String, float[]> normalizedScoreAllSigGenes = new THashMap<>();
        for (int colIndex = 0; colIndex < spcValueArrays.length; colIndex++) {
            float[] sortedSpcCol = sortedSpcValueArrays[colIndex];
            float[] spcColValues = spcValueArrays[colIndex];

            int size1 = sortedSpcCol.length;

            // The last found index narrows the next lookup. A smaller value searches [0,
            // lastIndex], an equal value reuses lastIndex, and a larger value searches [lastIndex,
            // size1]. lastVal starts as NaN, so the first gene falls through to the full-range
            // branch, because every comparison with NaN is false.
            int lastIndex = 0;
            double lastVal = Double.NaN;

            for (String geneS : allSigGeneSymbols) {
                int index = expressedGenes.indexOf(geneS);

                if (index < 0)
                    continue;

                double val = spcColValues[index];
                if (Double.isNaN(val))
                    continue;

                int boundLow, boundUp;

                if (val < lastVal) {
                    boundLow = 0;
                    boundUp = lastIndex;
                } else if (val == lastVal) {
                    boundLow = lastIndex;
                    boundUp = lastIndex;
                } else {
                    boundLow = lastIndex;
                    boundUp = size1;
                }

                int rankID = Summary.findLowerBound(sortedSpcCol, boundLow, boundUp, val);
                // A negative result is decoded as -result - 1 and used directly as the rank, while
                // a hit at index k becomes rank k + 1. With the sorted column [0.1, 0.3, 0.5,
                // 0.7], 0.5 found at index 2 gives rank 3 and 0.75, while a missing 0.4 with
                // insertion point 2 gives 0.5.
                if (rankID < 0) {
                    rankID = -rankID - 1;
                    lastIndex = rankID;
                } else {
                    lastIndex = rankID;
                    rankID = rankID + 1;
                }

                double normalizedRank = (double) rankID / size1;

                // With useMaxGeneScore false the fraction is flipped, so 0.75 becomes 0.25. Each
                // call in this class passes true.
                if (!useMaxGeneScore) {
                    normalizedRank = 1 - normalizedRank;
                }

                // Arrays are created on first use with NaN in every tissue slot, so tissues that
                // are never filled stay NaN.
                float[] scores = normalizedScoreAllSigGenes.computeIfAbsent(geneS, k -> {
                    float[] newArray = new float[spcValueArrays.length];
                    Arrays.fill(newArray, Float.NaN);
                    return newArray;
                });

                scores[colIndex] = (float) normalizedRank;
                lastVal = val;
            }
        }

        return normalizedScoreAllSigGenes;
    }

    /**
     * Parallel permutation path for the covariance model. For each score file it builds selective
     * scores, sorted copies per tissue and one task per permutation id. Id 0 uses the real gene
     * labels and writes the tissue and gene tables, while later ids shuffle the labels with a
     * generator seeded by the id. Each task clones the gene regions, runs runDESEModel
     * single-threaded in its own chromosome order, and stores every tissue's p-value in that id's
     * slot for adjustPValues.
     */
    private void runPermutedDESE1(File geneAssocFile,
                                  IndexableSet<String> geneSymbolMap,
                                  Map<String, List<RegionStatSum>> chromGeneRegionsOriginal,
                                  Set<String> condiSigGenes, Set<String> condiInsigGenes,
                                  Map<String, double[][]> chromBlockedGeneCov,
                                  double[] correctedPThreshold,
                                  String tempChiSquareFieldName,
                                  String sampleSizeFieldLabel,
                                  boolean hasUpdatedGeneSet,
                                  File outputFolder) throws Exception {
        IndexableSet<String> allHGNCGenes = new LinkedSet<>();
        Map<String, String> ensgGeneSymbMap = new THashMap<>();
        Map<String, String> enstGeneSymbMap = new THashMap<>();
        GeneAssocProcessor.INSTANCE.readEnsemblIDGeneSymbols(ensgGeneSymbMap, enstGeneSymbMap, allHGNCGenes);

        List<String> tissueNames = new List<>();
        List<String> availableGenes = new List<>();
        List<float[]> geneExpressionScores = new List<>();

        boolean useMaxGeneScore = true;
        double ignoredTissuePCut = 1.0;

        EHEOptions calcEheOption = associationOptions.calcEheOption;
        boolean calcEHEFinal = calcEheOption != null;

        List<String> orderedChromNames = sortChromNames(chromGeneRegionsOriginal.keySet());

        List<TissueStatSum> enrichedTissues = new List<>();
        Map<String, DoubleArrayList> tissuePValues = new HashMap<>();

        List<GeneScoreFileOption> geneScoreFiles = associationOptions.geneScoreFiles;
        int permutationNum = associationOptions.permutationNum;

        ThreadQueue threadPool = new ThreadQueue(threadNum);

        // The enrichment method comes from a case-insensitive prefix: "RLM..." gives 1, "RT..."
        // gives 2 and anything else gives 0. For example, "rtest" gives 2. RLM is checked first.
        int enrichmentMethodID;
        if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RLM")) {
            enrichmentMethodID = 1;
        } else if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RT")) {
            enrichmentMethodID = 2;
        } else {
            enrichmentMethodID = 0;
        }

        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            boolean useAbs = geneScoreFileOption.noDirection;
            boolean toUseSE = !geneScoreFileOption.ignoreSE;
            String fittingMethod = geneScoreFileOption.fittingMethod;

            int methodID = geneScoreFileOption.calcSpecificity ? 0 : 1; // MaxSPE or MaxBeta 0:1

            for (LiveFile scoreFile : geneScoreFileOption.inputFiles) {
                // The working lists are reused for every score file, so they are emptied before
                // produceSelectiveScores fills them again.
                tissueNames.clear();
                geneExpressionScores.clear();
                availableGenes.clear();
                enrichedTissues.clear();

                outputFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".genes.hg38.condi.assoc.tsv");
                String hashCode = hashCodeGeneScoreFileOption(geneScoreFileOption, scoreFile);

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(geneAssocFile), hashCode);
                Optional<File> outputPathOpt;
                if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
                    outputFile = outputPathOpt.get();

                if (!(hasUpdatedGeneSet || !outputPathOpt.isPresent() || !outputFile.exists())) {
                }

                // Fills tissueNames, availableGenes and geneExpressionScores in place for this
                // file.
                GeneAssocProcessor.INSTANCE.produceSelectiveScores(scoreFile.getPath(), geneScoreFileOption.minValue,
                        geneSymbolMap, ensgGeneSymbMap, tissueNames, availableGenes, geneExpressionScores, methodID, toUseSE, useAbs, fittingMethod, outputFolder, threadNum);

                if (availableGenes.isEmpty()) {
                    SetupApplication.GlobalLogger.error("No gene symbols were identified in {}.", scoreFile);
                    continue;
                }

                // Pairs the gene label set with the per-tissue score arrays. A null result skips
                // the file, and no tracker record is written for it.
                Pair<IndexableSet<String>, float[][]> expressionGeneScores = GeneAssocProcessor.formatGeneListAndScores(geneSymbolMap, availableGenes, geneExpressionScores);

                if (expressionGeneScores == null)
                    continue;

                float[][] spcValueArrays = expressionGeneScores.getSecond();
                float[][] sortedSpcValueArrays = new float[spcValueArrays.length][];

                // The sorted copies serve rank lookups, while cloning keeps the original arrays in
                // label order for the index-based reads.
                for (int colIndex = 0; colIndex < spcValueArrays.length; colIndex++) {
                    sortedSpcValueArrays[colIndex] = spcValueArrays[colIndex].clone();
                    Arrays.parallelSort(sortedSpcValueArrays[colIndex]);
                }

                // Gene names are collected in map iteration order, and normalizeScores visits them
                // in this order.
                List<String> allSigGeneSymbols = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    for (RegionStatSum gene : geneRegions) {
                        allSigGeneSymbols.add(gene.getName());
                    }
                }

                int tissueNum = tissueNames.size();
                tissuePValues.clear();

                // Each tissue gets permutationNum + 1 slots preset to -1, and slot id receives the
                // p-value of run id.
                for (int i = 0; i < tissueNum; i++) {
                    DoubleArrayList data = new DoubleArrayList();
                    for (int s = 0; s <= permutationNum; s++) {
                        data.add(-1);
                    }
                    tissuePValues.put(tissueNames.get(i), data);
                }

                // Each task takes row finalId % threadNum of a Latin square over the chromosome
                // count as its chromosome order. With 8 threads, ids 0 and 8 share a row, while
                // ids 0 to 7 each get a different one.
                int[][] interlacedChromOrders = LatinSquaresInReducedForm.produce(0, chromGeneRegionsOriginal.size(), threadNum);
                ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("Running DESE", "times").build();

                // This map is filled only by run 0, which also fills enrichedTissues; the other
                // tasks never write to either.
                Map<String, List<RegionStatSum>> chromGeneRegionsUnpermutated = new THashMap<>();

                for (int id = 0; id < permutationNum; id++) {
                    int finalId = id;

                    threadPool.addTask((status, context) -> {
                        try {
                            // Each task builds its own per-chromosome lists from partialClone of
                            // every gene and runs its tests on those lists rather than on the
                            // originals.
                            Map<String, List<RegionStatSum>> chromGeneRegionsTmp = new HashMap<>();
                            List<RegionStatSum> allSigGenesTmp = new List<>();
                            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                                List<RegionStatSum> geneRegions = entry.getValue();

                                if (geneRegions == null || geneRegions.isEmpty())
                                    continue;

                                List<RegionStatSum> geneRegionsTmp = new List<>();
                                for (RegionStatSum gene : geneRegions) {
                                    geneRegionsTmp.add(gene.partialClone());
                                }

                                allSigGenesTmp.addAll(geneRegionsTmp);
                                chromGeneRegionsTmp.put(entry.getKey(), geneRegionsTmp);
                            }

                            Map<String, float[]> geneScoreMap = new HashMap<>();
                            // Seeding with the id makes each run's shuffle repeatable between
                            // executions.
                            RandomEngine tm = new MersenneTwister(finalId);
                            Uniform um = new Uniform(tm);

                            boolean calcEHE = calcEHEFinal;
                            boolean needDetails = true;

                            IndexableSet<String> geneExpressionLabelsLocal = expressionGeneScores.getFirst();
                            // Runs above 0 shuffle the labels, so scores attach to random genes.
                            // These runs also switch off heritability and detail output.
                            if (finalId > 0) {
                                geneExpressionLabelsLocal = GeneAssocProcessor.INSTANCE.randomizeArray(expressionGeneScores.getFirst(), um);
                                calcEHE = false;
                                needDetails = false;
                            }

                            // Translates the Latin-square row into chromosome names through the
                            // sorted name list.
                            int[] chromIDs = interlacedChromOrders[finalId % threadNum];
                            String[] chromNames = new String[chromIDs.length];
                            for (int i = 0; i < chromIDs.length; i++) {
                                chromNames[i] = orderedChromNames.get(chromIDs[i]);
                            }

                            Map<String, float[]> normalizedScoreAllSigGenes = normalizeScores(spcValueArrays, sortedSpcValueArrays,
                                    allSigGeneSymbols, geneExpressionLabelsLocal, useMaxGeneScore);

                            // The model runs with one thread, because the parallelism comes from
                            // running permutations as separate tasks.
                            List<TissueStatSum> tissues = runDESEModel(condiSigGenes, condiInsigGenes, normalizedScoreAllSigGenes,
                                    tissueNames, geneExpressionLabelsLocal, spcValueArrays, sortedSpcValueArrays,
                                    enrichmentMethodID, ignoredTissuePCut, needDetails,
                                    chromGeneRegionsTmp, chromBlockedGeneCov,
                                    allSigGenesTmp, 1, chromNames, correctedPThreshold[0], tempChiSquareFieldName, sampleSizeFieldLabel,
                                    calcEHE, prevalence, geneScoreMap);

                            // Writes slot finalId of each tissue's list, looked up by tissue name;
                            // distinct tasks write distinct slots.
                            for (int i = 0; i < tissueNum; i++) {
                                DoubleArrayList data = tissuePValues.get(tissues.get(i).getName());
                                data.set(finalId, tissues.get(i).p);
                            }

                            // Run 0 copies its cloned regions and tissue results into the shared
                            // outputs, which are read after await.
                            if (finalId == 0) {
                                chromGeneRegionsUnpermutated.putAll(chromGeneRegionsTmp);

                                enrichedTissues.addAll(tissues);
                            }

                            progressBar.step(1);
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                            throw new Exception(e);
                        }
                    });

                }

                // await returns once all permutation tasks have finished, so run 0's results are
                // complete before anything is written.
                threadPool.await();
                progressBar.close();

                {
                    File outTissueFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".enrichment.tsv");

                    // Index 0 is treated as the observed run, and the remaining slots form the
                    // null distribution.
                    Map<String, Double> adjustedTissuePValues = adjustPValues(tissuePValues, permutationNum, 0);
                    saveTissuePValuesInTSVFile(enrichedTissues, adjustedTissuePValues, outTissueFile);

                    // Writes run 0's gene table, including its Score column, to outputFile.
                    saveCondiGenePValuesInTSVFile(chromGeneRegionsUnpermutated, outputFile, calcEHEFinal, true);

                    SetupApplication.GlobalLogger.info("The prioritized {} is stored in {}.", scoreFile.getName(), outTissueFile.getPath());

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }
            }
        }

        threadPool.close();
    }

    /**
     * LD block form of the parallel permutation path. It matches the covariance version, except
     * that each task builds fresh ECS accumulators and passes the shared LD matrices to
     * runDESEModel.
     */
    private void runPermutedDESE1(File geneAssocFile,
                                  IndexableSet<String> geneSymbolMap,
                                  Map<String, List<RegionStatSum>> chromGeneRegionsOriginal,
                                  Set<String> condiSigGenes, Set<String> condiInsigGenes,
                                  Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix,
                                  Map<String, double[][]> chromBlockedGeneCov,
                                  double[] correctedPThreshold,
                                  boolean hasUpdatedGeneSet,
                                  File outputFolder) throws Exception {
        IndexableSet<String> allHGNCGenes = new LinkedSet<>();
        Map<String, String> ensgGeneSymbMap = new THashMap<>();
        Map<String, String> enstGeneSymbMap = new THashMap<>();
        GeneAssocProcessor.INSTANCE.readEnsemblIDGeneSymbols(ensgGeneSymbMap, enstGeneSymbMap, allHGNCGenes);

        List<String> tissueNames = new List<>();
        List<String> availableGenes = new List<>();
        List<float[]> geneExpressionScores = new List<>();

        boolean useMaxGeneScore = true;
        double ignoredTissuePCut = 1.0;

        EHEOptions calcEheOption = associationOptions.calcEheOption;
        boolean calcEHEFinal = calcEheOption != null;

        List<String> orderedChromNames = sortChromNames(chromGeneRegionsOriginal.keySet());

        List<TissueStatSum> enrichedTissues = new List<>();
        Map<String, DoubleArrayList> tissuePValues = new HashMap<>();

        List<GeneScoreFileOption> geneScoreFiles = associationOptions.geneScoreFiles;
        int permutationNum = associationOptions.permutationNum;

        ThreadQueue threadPool = new ThreadQueue(threadNum);

        int enrichmentMethodID;
        if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RLM")) {
            enrichmentMethodID = 1;
        } else if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RT")) {
            enrichmentMethodID = 2;
        } else {
            enrichmentMethodID = 0;
        }

        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            boolean useAbs = geneScoreFileOption.noDirection;
            boolean toUseSE = !geneScoreFileOption.ignoreSE;
            String fittingMethod = geneScoreFileOption.fittingMethod;

            int methodID = geneScoreFileOption.calcSpecificity ? 0 : 1; // MaxSPE or MaxBeta 0:1

            for (LiveFile scoreFile : geneScoreFileOption.inputFiles) {
                tissueNames.clear();
                geneExpressionScores.clear();
                availableGenes.clear();
                enrichedTissues.clear();

                outputFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".genes.hg38.condi.assoc.tsv");
                String hashCode = hashCodeGeneScoreFileOption(geneScoreFileOption, scoreFile);

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(geneAssocFile), hashCode);
                Optional<File> outputPathOpt;
                if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
                    outputFile = outputPathOpt.get();

                if (!(hasUpdatedGeneSet || !outputPathOpt.isPresent() || !outputFile.exists())) {
                }

                GeneAssocProcessor.INSTANCE.produceSelectiveScores(scoreFile.getPath(), geneScoreFileOption.minValue,
                        geneSymbolMap, ensgGeneSymbMap, tissueNames, availableGenes, geneExpressionScores, methodID, toUseSE, useAbs, fittingMethod, outputFolder, threadNum);

                if (availableGenes.isEmpty()) {
                    SetupApplication.GlobalLogger.error("No gene symbols were identified in {}.", scoreFile);
                    continue;
                }

                Pair<IndexableSet<String>, float[][]> expressionGeneScores = GeneAssocProcessor.formatGeneListAndScores(geneSymbolMap, availableGenes, geneExpressionScores);

                if (expressionGeneScores == null)
                    continue;

                float[][] spcValueArrays = expressionGeneScores.getSecond();
                float[][] sortedSpcValueArrays = new float[spcValueArrays.length][];

                for (int colIndex = 0; colIndex < spcValueArrays.length; colIndex++) {
                    sortedSpcValueArrays[colIndex] = spcValueArrays[colIndex].clone();
                    Arrays.parallelSort(sortedSpcValueArrays[colIndex]);
                }

                List<String> allSigGeneSymbols = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    for (RegionStatSum gene : geneRegions) {
                        allSigGeneSymbols.add(gene.getName());
                    }
                }

                int tissueNum = tissueNames.size();
                tissuePValues.clear();

                for (int i = 0; i < tissueNum; i++) {
                    DoubleArrayList data = new DoubleArrayList();
                    for (int s = 0; s <= permutationNum; s++) {
                        data.add(-1);
                    }
                    tissuePValues.put(tissueNames.get(i), data);
                }

                int[][] interlacedChromOrders = LatinSquaresInReducedForm.produce(0, chromGeneRegionsOriginal.size(), threadNum);
                ProgressBar progressBar = new ProgressBar.Builder().setTextRenderer("Running DESE", "times").build();

                Map<String, List<RegionStatSum>> chromGeneRegionsUnpermutated = new THashMap<>();

                for (int id = 0; id < permutationNum; id++) {
                    int finalId = id;

                    threadPool.addTask((status, context) -> {
                        try {
                            Map<String, List<RegionStatSum>> chromGeneRegionsTmp = new HashMap<>();
                            List<RegionStatSum> allSigGenesTmp = new List<>();
                            for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                                List<RegionStatSum> geneRegions = entry.getValue();

                                if (geneRegions == null || geneRegions.isEmpty())
                                    continue;

                                List<RegionStatSum> geneRegionsTmp = new List<>();
                                for (RegionStatSum gene : geneRegions) {
                                    geneRegionsTmp.add(gene.partialClone());
                                }

                                allSigGenesTmp.addAll(geneRegionsTmp);
                                chromGeneRegionsTmp.put(entry.getKey(), geneRegionsTmp);
                            }

                            // Per-task accumulators, one per LD block, so tasks running at the
                            // same time share the LD matrices but each has its own accumulators.
                            Map<String, List<LDBlockAccuECS>> chromBlockedECSStatTmp = new HashMap<>();
                            for (Map.Entry<String, List<LDBlockMatrixStatSum>> entry : chromBlockedLDMatrix.entrySet()) {
                                List<LDBlockMatrixStatSum> ldBlocks = entry.getValue();

                                if (ldBlocks == null || ldBlocks.isEmpty())
                                    continue;

                                List<LDBlockAccuECS> ldBlocksStatTmp = new List<>();
                                for (LDBlockMatrixStatSum block : ldBlocks) {
                                    ldBlocksStatTmp.add(new LDBlockAccuECS());
                                }

                                chromBlockedECSStatTmp.put(entry.getKey(), ldBlocksStatTmp);
                            }

                            Map<String, float[]> geneScoreMap = new HashMap<>();
                            RandomEngine tm = new MersenneTwister(finalId);
                            Uniform um = new Uniform(tm);

                            boolean calcEHE = calcEHEFinal;
                            boolean needDetails = true;

                            IndexableSet<String> geneExpressionLabelsLocal = expressionGeneScores.getFirst();
                            if (finalId > 0) {
                                geneExpressionLabelsLocal = GeneAssocProcessor.INSTANCE.randomizeArray(expressionGeneScores.getFirst(), um);
                                calcEHE = false;
                                needDetails = false;
                            }

                            int[] chromIDs = interlacedChromOrders[finalId % threadNum];
                            String[] chromNames = new String[chromIDs.length];
                            for (int i = 0; i < chromIDs.length; i++) {
                                chromNames[i] = orderedChromNames.get(chromIDs[i]);
                            }

                            Map<String, float[]> normalizedScoreAllSigGenes = normalizeScores(spcValueArrays, sortedSpcValueArrays,
                                    allSigGeneSymbols, geneExpressionLabelsLocal, useMaxGeneScore);

                            // chromBlockedECSStatTmp belongs to this task and is reused across the
                            // refinement rounds inside runDESEModel.
                            List<TissueStatSum> tissues = runDESEModel(condiSigGenes, condiInsigGenes, normalizedScoreAllSigGenes,
                                    tissueNames, geneExpressionLabelsLocal, spcValueArrays, sortedSpcValueArrays,
                                    enrichmentMethodID, ignoredTissuePCut, needDetails,
                                    chromBlockedLDMatrix, chromBlockedECSStatTmp, chromGeneRegionsTmp, chromBlockedGeneCov,
                                    allSigGenesTmp, 1, chromNames, correctedPThreshold[0],
                                    calcEHE, prevalence, geneScoreMap);

                            for (int i = 0; i < tissueNum; i++) {
                                DoubleArrayList data = tissuePValues.get(tissues.get(i).getName());
                                data.set(finalId, tissues.get(i).p);
                            }

                            if (finalId == 0) {
                                chromGeneRegionsUnpermutated.putAll(chromGeneRegionsTmp);

                                enrichedTissues.addAll(tissues);
                            }

                            progressBar.step(1);
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                            throw new Exception(e);
                        }
                    });

                }

                threadPool.await();
                progressBar.close();

                {
                    File outTissueFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".enrichment.tsv");

                    Map<String, Double> adjustedTissuePValues = adjustPValues(tissuePValues, permutationNum, 0);
                    saveTissuePValuesInTSVFile(enrichedTissues, adjustedTissuePValues, outTissueFile);

                    saveCondiGenePValuesInTSVFile(chromGeneRegionsUnpermutated, outputFile, calcEHEFinal, true);

                    SetupApplication.GlobalLogger.info("The prioritized {} is stored in {}.", scoreFile.getName(), outTissueFile.getPath());

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }
            }
        }

        threadPool.close();
    }

    /**
     * Sequential permutation path for the covariance model. Gene regions are cloned once per score
     * file and reused by every run. Runs 0 to permutationNum execute one after another, and each
     * runDESEModel call gets the full threadNum. One generator seeded with permutationNum supplies
     * every shuffle in turn. Run 0 writes the gene table immediately, and the tissue table follows
     * after all runs.
     */
    private void runPermutedDESE0(File geneAssocFile,
                                  IndexableSet<String> geneSymbolMap,
                                  Map<String, List<RegionStatSum>> chromGeneRegionsOriginal,
                                  Set<String> condiSigGenes, Set<String> condiInsigGenes,
                                  Map<String, double[][]> chromBlockedGeneCov,
                                  double[] correctedPThreshold,
                                  String tempChiSquareFieldName, String sampleSizeFieldLabel,
                                  boolean updatedGeneSet,
                                  File outputFolder) throws Exception {
        IndexableSet<String> allHGNCGenes = new LinkedSet<>();
        Map<String, String> ensgGeneSymbMap = new THashMap<>();
        Map<String, String> enstGeneSymbMap = new THashMap<>();
        GeneAssocProcessor.INSTANCE.readEnsemblIDGeneSymbols(ensgGeneSymbMap, enstGeneSymbMap, allHGNCGenes);

        List<String> tissueNames = new List<>();
        List<String> availableGenes = new List<>();
        List<float[]> geneExpressionScores = new List<>();

        double minScore = 0.05;
        boolean useMaxGeneScore = true;
        double ignoredTissuePCut = 1.0;

        EHEOptions calcEheOption = associationOptions.calcEheOption;
        boolean calcEHE = calcEheOption != null;

        int enrichmentMethodID;
        if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RLM")) {
            enrichmentMethodID = 1;
        } else if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RT")) {
            enrichmentMethodID = 2;
        } else {
            enrichmentMethodID = 0;
        }

        List<TissueStatSum> enrichedTissues = new List<>();
        Map<String, DoubleArrayList> tissuePValues = new HashMap<>();

        List<GeneScoreFileOption> geneScoreFiles = associationOptions.geneScoreFiles;
        int permutationNum = associationOptions.permutationNum;

        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            for (LiveFile scoreFile : geneScoreFileOption.inputFiles) {
                outputFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".genes.hg38.condi.assoc.tsv");
                String hashCode = hashCodeGeneScoreFileOption(geneScoreFileOption, scoreFile);

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(geneAssocFile), hashCode);
                Optional<File> outputPathOpt;
                if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
                    outputFile = outputPathOpt.get();

                if (!(updatedGeneSet || !outputPathOpt.isPresent() || !outputFile.exists())) {
                }

                boolean useAbs = geneScoreFileOption.noDirection;
                boolean toUseSE = !geneScoreFileOption.ignoreSE;
                String fittingMethod = geneScoreFileOption.fittingMethod;

                int methodID = geneScoreFileOption.calcSpecificity ? 0 : 1; // MaxSPE or MaxBeta 0:1
                // needDetails is reset for each score file and is switched off by the first
                // shuffled run.
                boolean needDetails = true;

                tissueNames.clear();
                geneExpressionScores.clear();
                availableGenes.clear();
                enrichedTissues.clear();

                GeneAssocProcessor.INSTANCE.produceSelectiveScores(scoreFile.getPath(), geneScoreFileOption.minValue,
                        geneSymbolMap, ensgGeneSymbMap, tissueNames, availableGenes, geneExpressionScores, methodID, toUseSE, useAbs, fittingMethod, outputFolder, threadNum);

                Pair<IndexableSet<String>, float[][]> expressionGeneScores = GeneAssocProcessor.formatGeneListAndScores(geneSymbolMap, availableGenes, geneExpressionScores);

                if (expressionGeneScores == null)
                    continue;

                float[][] spcValueArrays = expressionGeneScores.getSecond();
                float[][] sortedSpcValueArrays = new float[spcValueArrays.length][];

                List<String> allSigGeneSymbols = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    for (RegionStatSum gene : geneRegions) {
                        allSigGeneSymbols.add(gene.getName());
                    }
                }

                for (int colIndex = 0; colIndex < spcValueArrays.length; colIndex++) {
                    sortedSpcValueArrays[colIndex] = spcValueArrays[colIndex].clone();
                    Arrays.parallelSort(sortedSpcValueArrays[colIndex]);
                }

                int tissueNum = tissueNames.size();
                tissuePValues.clear();

                for (int i = 0; i < tissueNum; i++) {
                    DoubleArrayList data = new DoubleArrayList();
                    for (int s = 0; s <= permutationNum; s++) {
                        data.add(-1);
                    }
                    tissuePValues.put(tissueNames.get(i), data);
                }

                // The clones are made once and passed to every run of this score file, whereas the
                // parallel path clones afresh in each task.
                Map<String, List<RegionStatSum>> chromGeneRegionsTmp = new HashMap<>();
                List<RegionStatSum> allSigGenesTmp = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    List<RegionStatSum> geneRegionsTmp = new List<>();
                    for (RegionStatSum gene : geneRegions) {
                        geneRegionsTmp.add(gene.partialClone());
                    }

                    allSigGenesTmp.addAll(geneRegionsTmp);
                    chromGeneRegionsTmp.put(entry.getKey(), geneRegionsTmp);
                }

                Map<String, float[]> finaleGeneScoreMap = new HashMap<>();
                Map<String, float[]> geneScoreMap = new HashMap<>();
                // Seeded with the permutation count, so changing permutationNum changes every
                // shuffle.
                RandomEngine tm = new MersenneTwister(permutationNum);
                Uniform um = new Uniform(tm);

                // The bound is inclusive: permutationNum + 1 runs fill every slot prepared above.
                for (int finalId = 0; finalId <= permutationNum; finalId++) {
                    IndexableSet<String> geneExpressionLabelsLocal = expressionGeneScores.getFirst();
                    if (finalId > 0) {
                        geneExpressionLabelsLocal = GeneAssocProcessor.INSTANCE.randomizeArray(expressionGeneScores.getFirst(), um);

                        calcEHE = false;
                        needDetails = false;
                    }

                    // Cleared before each run; run 0's entries are copied into finaleGeneScoreMap.
                    geneScoreMap.clear();
                    Map<String, float[]> normalizedScoreAllSigGenes = normalizeScores(spcValueArrays, sortedSpcValueArrays,
                            allSigGeneSymbols, geneExpressionLabelsLocal, useMaxGeneScore);

                    List<TissueStatSum> tissues = runDESEModel(condiSigGenes, condiInsigGenes, normalizedScoreAllSigGenes,
                            tissueNames, geneExpressionLabelsLocal, spcValueArrays, sortedSpcValueArrays,
                            enrichmentMethodID, ignoredTissuePCut, needDetails,
                            chromGeneRegionsTmp, chromBlockedGeneCov,
                            allSigGenesTmp, threadNum, null, correctedPThreshold[0], tempChiSquareFieldName, sampleSizeFieldLabel,
                            calcEHE, prevalence, geneScoreMap);

                    for (int i = 0; i < tissueNum; i++) {
                        DoubleArrayList data = tissuePValues.get(tissues.get(i).getName());
                        data.set(finalId, tissues.get(i).p);
                    }

                    if (finalId == 0) {
                        // Run 0 writes the gene table right away, before any shuffled run changes
                        // calcEHE.
                        saveCondiGenePValuesInTSVFile(chromGeneRegionsTmp, outputFile, calcEHE, true);

                        enrichedTissues.addAll(tissues);
                        finaleGeneScoreMap.putAll(geneScoreMap);
                    }
                }

                {
                    File outTissueFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".enrichment.tsv");

                    Map<String, Double> adjustedTissuePValues = null;
                    // With zero permutations no adjusted values exist, and the null map makes the
                    // tissue table drop the Adjusted(p) column and the note.
                    if (permutationNum > 0) {
                        adjustedTissuePValues = adjustPValues(tissuePValues, permutationNum, 0);
                    }
                    saveTissuePValuesInTSVFile(enrichedTissues, adjustedTissuePValues, outTissueFile);

                    SetupApplication.GlobalLogger.info("The prioritized {} is stored in {}.", scoreFile.getName(), outTissueFile.getPath());

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }
            }
        }
    }

    /**
     * LD block form of the sequential path. One set of per-block accumulators is built per score
     * file and shared by all runs, in the same way the gene clones are shared.
     */
    private void runPermutedDESE0(File geneAssocFile,
                                  IndexableSet<String> geneSymbolMap,
                                  Map<String, List<RegionStatSum>> chromGeneRegionsOriginal,
                                  Set<String> condiSigGenes, Set<String> condiInsigGenes,
                                  Map<String, List<LDBlockMatrixStatSum>> chromBlockedLDMatrix,
                                  Map<String, double[][]> chromBlockedGeneCov,
                                  double[] correctedPThreshold,
                                  boolean updatedGeneSet,
                                  File outputFolder) throws Exception {
        IndexableSet<String> allHGNCGenes = new LinkedSet<>();
        Map<String, String> ensgGeneSymbMap = new THashMap<>();
        Map<String, String> enstGeneSymbMap = new THashMap<>();
        GeneAssocProcessor.INSTANCE.readEnsemblIDGeneSymbols(ensgGeneSymbMap, enstGeneSymbMap, allHGNCGenes);

        List<String> tissueNames = new List<>();
        List<String> availableGenes = new List<>();
        List<float[]> geneExpressionScores = new List<>();

        double minScore = 0.05;
        boolean useMaxGeneScore = true;
        double ignoredTissuePCut = 1.0;

        EHEOptions calcEheOption = associationOptions.calcEheOption;
        boolean calcEHE = calcEheOption != null;

        // Defaults to 0 in the declaration, and only an RLM or RT prefix overrides it.
        int enrichmentMethodID = 0;
        if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RLM")) {
            enrichmentMethodID = 1;
        } else if (associationOptions.geneEnrichmentTesting.toUpperCase().startsWith("RT")) {
            enrichmentMethodID = 2;
        }

        List<TissueStatSum> enrichedTissues = new List<>();
        Map<String, DoubleArrayList> tissuePValues = new HashMap<>();

        List<GeneScoreFileOption> geneScoreFiles = associationOptions.geneScoreFiles;
        int permutationNum = associationOptions.permutationNum;

        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            for (LiveFile scoreFile : geneScoreFileOption.inputFiles) {
                outputFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".genes.hg38.condi.assoc.tsv");
                String hashCode = hashCodeGeneScoreFileOption(geneScoreFileOption, scoreFile);

                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(geneAssocFile), hashCode);
                Optional<File> outputPathOpt;
                if ((outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult)).isPresent())
                    outputFile = outputPathOpt.get();

                if (!(updatedGeneSet || !outputPathOpt.isPresent() || !outputFile.exists())) {
                }

                boolean useAbs = geneScoreFileOption.noDirection;
                boolean toUseSE = !geneScoreFileOption.ignoreSE;
                String fittingMethod = geneScoreFileOption.fittingMethod;

                int methodID = geneScoreFileOption.calcSpecificity ? 0 : 1; // MaxSPE or MaxBeta 0:1

                boolean needDetails = true;

                tissueNames.clear();
                geneExpressionScores.clear();
                availableGenes.clear();
                enrichedTissues.clear();

                GeneAssocProcessor.INSTANCE.produceSelectiveScores(scoreFile.getPath(), geneScoreFileOption.minValue,
                        geneSymbolMap, ensgGeneSymbMap, tissueNames, availableGenes, geneExpressionScores, methodID, toUseSE, useAbs, fittingMethod, outputFolder, threadNum);

                Pair<IndexableSet<String>, float[][]> expressionGeneScores = GeneAssocProcessor.formatGeneListAndScores(geneSymbolMap, availableGenes, geneExpressionScores);

                if (expressionGeneScores == null)
                    continue;

                float[][] spcValueArrays = expressionGeneScores.getSecond();
                float[][] sortedSpcValueArrays = new float[spcValueArrays.length][];

                List<String> allSigGeneSymbols = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    for (RegionStatSum gene : geneRegions) {
                        allSigGeneSymbols.add(gene.getName());
                    }
                }

                for (int colIndex = 0; colIndex < spcValueArrays.length; colIndex++) {
                    sortedSpcValueArrays[colIndex] = spcValueArrays[colIndex].clone();
                    Arrays.parallelSort(sortedSpcValueArrays[colIndex]);
                }

                int tissueNum = tissueNames.size();
                tissuePValues.clear();

                for (int i = 0; i < tissueNum; i++) {
                    DoubleArrayList data = new DoubleArrayList();
                    for (int s = 0; s <= permutationNum; s++) {
                        data.add(-1);
                    }
                    tissuePValues.put(tissueNames.get(i), data);
                }

                Map<String, List<RegionStatSum>> chromGeneRegionsTmp = new HashMap<>();
                List<RegionStatSum> allSigGenesTmp = new List<>();
                for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegionsOriginal.entrySet()) {
                    List<RegionStatSum> geneRegions = entry.getValue();

                    if (geneRegions == null || geneRegions.isEmpty())
                        continue;

                    List<RegionStatSum> geneRegionsTmp = new List<>();
                    for (RegionStatSum gene : geneRegions) {
                        geneRegionsTmp.add(gene.partialClone());
                    }

                    allSigGenesTmp.addAll(geneRegionsTmp);
                    chromGeneRegionsTmp.put(entry.getKey(), geneRegionsTmp);
                }

                Map<String, List<LDBlockAccuECS>> chromBlockedStatTmp = new HashMap<>();
                for (Map.Entry<String, List<LDBlockMatrixStatSum>> entry : chromBlockedLDMatrix.entrySet()) {
                    List<LDBlockMatrixStatSum> ldBlocks = entry.getValue();

                    if (ldBlocks == null || ldBlocks.isEmpty())
                        continue;

                    List<LDBlockAccuECS> ldBlocksStatTmp = new List<>();
                    // One accumulator is created per block, indexed to match the block list.
                    for (int i = 0, size = ldBlocks.size(); i < size; i++) {
                        ldBlocksStatTmp.add(new LDBlockAccuECS());
                    }

                    chromBlockedStatTmp.put(entry.getKey(), ldBlocksStatTmp);
                }

                Map<String, float[]> finaleGeneScoreMap = new HashMap<>();
                Map<String, float[]> geneScoreMap = new HashMap<>();
                RandomEngine tm = new MersenneTwister(permutationNum);
                Uniform um = new Uniform(tm);

                for (int finalId = 0; finalId <= permutationNum; finalId++) {
                    IndexableSet<String> geneExpressionLabelsLocal = expressionGeneScores.getFirst();
                    if (finalId > 0) {
                        geneExpressionLabelsLocal = GeneAssocProcessor.INSTANCE.randomizeArray(expressionGeneScores.getFirst(), um);

                        calcEHE = false;
                        needDetails = false;
                    }

                    geneScoreMap.clear();
                    Map<String, float[]> normalizedScoreAllSigGenes = normalizeScores(spcValueArrays, sortedSpcValueArrays,
                            allSigGeneSymbols, geneExpressionLabelsLocal, useMaxGeneScore);

                    List<TissueStatSum> tissues = runDESEModel(condiSigGenes, condiInsigGenes, normalizedScoreAllSigGenes,
                            tissueNames, geneExpressionLabelsLocal, spcValueArrays, sortedSpcValueArrays,
                            enrichmentMethodID, ignoredTissuePCut, needDetails,
                            chromBlockedLDMatrix, chromBlockedStatTmp, chromGeneRegionsTmp, chromBlockedGeneCov,
                            allSigGenesTmp, threadNum, null, correctedPThreshold[0],
                            calcEHE, prevalence, geneScoreMap);

                    for (int i = 0; i < tissueNum; i++) {
                        DoubleArrayList data = tissuePValues.get(tissues.get(i).getName());
                        data.set(finalId, tissues.get(i).p);
                    }

                    if (finalId == 0) {
                        saveCondiGenePValuesInTSVFile(chromGeneRegionsTmp, outputFile, calcEHE, true);

                        enrichedTissues.addAll(tissues);
                        finaleGeneScoreMap.putAll(geneScoreMap);
                    }
                }

                {
                    File outTissueFile = FileUtils.getSubFile(outputDir, scoreFile.getName() + ".enrichment.tsv");

                    Map<String, Double> adjustedTissuePValues = null;
                    if (permutationNum > 0) {
                        adjustedTissuePValues = adjustPValues(tissuePValues, permutationNum, 0);
                    }
                    saveTissuePValuesInTSVFile(enrichedTissues, adjustedTissuePValues, outTissueFile);

                    SetupApplication.GlobalLogger.info("The prioritized {} is stored in {}.", scoreFile.getName(), outTissueFile.getPath());

                    completeTaskResult.setOutputPath(outputFile);
                    SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
                }
            }
        }
    }

    // Empirical p-values: each tissue's z-score is ranked against the null distribution of per-permutation minimum p-values
    private Map<String, Double> adjustPValues(Map<String, DoubleArrayList> tissuePValues, int permuteNum, int orgIndex) {
        // Returns one value per tissue name, keyed the same way as tissuePValues.
        Map<String, Double> tissuePValueAdj = new HashMap<>();

        // A single run gives no null distribution, so the observed p in slot orgIndex is returned
        // unchanged despite the local variable's name.
        if (permuteNum == 1) {
            for (Map.Entry<String, DoubleArrayList> item : tissuePValues.entrySet()) {
                double zScore = item.getValue().getQuick(orgIndex);
                tissuePValueAdj.put(item.getKey(), zScore);
            }
            return tissuePValueAdj;
        } else {
            DoubleArrayList topTempValues = new DoubleArrayList();

            boolean isUsingZ = true;
            // Null values come from slots 0 to permuteNum - 1, excluding orgIndex, so with
            // orgIndex 0 and 100 permutations there are 99 minima. NaN p-values never pass the <
            // test. A run with no usable p leaves minP at Double.MAX_VALUE, which the clamp below
            // turns into 0.999999999999999.
            for (int i = 0; i < permuteNum; i++) {
                if (i == orgIndex)
                    continue;

                double minP = Double.MAX_VALUE;

                for (Map.Entry<String, DoubleArrayList> item : tissuePValues.entrySet()) {
                    if (item.getValue().get(i) < minP) {
                        minP = item.getValue().get(i);
                    }
                }

                double zScore;
                if (isUsingZ) {
                    // Clamping keeps normalInverse finite by holding p within [1e-323,
                    // 0.999999999999999]. The z is the upper-tail quantile, so p = 0.001 gives
                    // about 3.09 and p = 0.5 gives 0.
                    if (minP < 1e-323) {
                        minP = 1e-323;
                    }

                    if (Double.isNaN(minP) || minP > 0.999999999999999) {
                        minP = 0.999999999999999;
                    }

                    zScore = -Probability.normalInverse(minP);
                } else {
                    minP = minP / 2;

                    if (minP < 1e-323) {
                        minP = 1e-323;
                    }

                    if (Double.isNaN(minP) || minP > 0.999999999999999) {
                        minP = 0.999999999999999;
                    }

                    zScore = Probability.normalInverse(minP);
                    zScore = zScore * zScore;
                }

                topTempValues.add(zScore);
            }

            // Sorted ascending, which the binarySearch below requires.
            topTempValues.quickSort();
            double median = Descriptive.median(topTempValues);

            double meanTop = Descriptive.mean(topTempValues);

            double sdTop = Descriptive.sampleVariance(topTempValues, meanTop);
            sdTop = Math.sqrt(sdTop);

            double[] values = new double[topTempValues.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = topTempValues.getQuick(i);
            }

            double meanNor = Descriptive.mean(topTempValues);

            double sdNor = Descriptive.sampleVariance(topTempValues, meanNor);
            sdNor = Math.sqrt(sdNor);

            for (Map.Entry<String, DoubleArrayList> item : tissuePValues.entrySet()) {
                // Each tissue's observed p is turned into a z with the same clamps, so the
                // observed and null values are on one scale.
                double zScore = item.getValue().getQuick(orgIndex);

                if (isUsingZ) {
                    if (zScore < 1e-323) {
                        zScore = 1e-323;
                    }

                    if (Double.isNaN(zScore) || zScore > 0.999999999999999) {
                        zScore = 0.999999999999999;
                    }

                    zScore = -Probability.normalInverse(zScore);
                } else {
                    zScore = zScore / 2;

                    if (zScore < 1e-323) {
                        zScore = 1e-323;
                    }

                    if (Double.isNaN(zScore) || zScore > 0.999999999999999) {
                        zScore = 0.999999999999999;
                    }

                    zScore = Probability.normalInverse(zScore);
                    zScore = zScore * zScore;
                }

                // Finds the position of the observed z among the sorted null z values. A miss
                // returns -(insertion) - 1, which is recovered as the count of smaller null
                // values. The adjusted value is then the share of nulls at or above the observed
                // z. With nulls [1.2, 2.0, 2.5, 3.1], z = 2.8 inserts at 3, giving (4 - 3) / 4 =
                // 0.25, and z = 4 gives 0.
                double p = topTempValues.binarySearch(zScore);

                if (p < 0) {
                    p = -p - 1;
                }

                p = (topTempValues.size() - p) / topTempValues.size();

                tissuePValueAdj.put(item.getKey(), p);
            }

            return tissuePValueAdj;
        }
    }

    /**
     * Writes the gene table as TSV plus an .xls with the same cells. Columns are 8 fixed, then 4
     * eH2 columns when calcHerit, then Score when hasScore, so Score sits at index 8 or 12, then
     * GATES.P and CCT.P.
     */
    private void saveCondiGenePValuesInTSVFile(Map<String, List<RegionStatSum>> chromGeneRegions, File outpath, boolean calcHerit, boolean hasScore) throws IOException, WriteException {
        WriterStream fs = new WriterStream(outpath, WriterStream.Option.DEFAULT);

        String[] colNames = new String[]{"RegionID", "EnsemblID", "Chromosome", "StartPosition", "EndPosition", "#Var", "ECS.P", "Condi.ECS.P"};
        List<String> colNameList = new List<>(colNames);

        if (calcHerit) {
            colNameList.add("eH2");
            colNameList.add("eH2.SE");
            colNameList.add("Condi.eH2");
            colNameList.add("Condi.eH2.SE");
        }

        if (hasScore) {
            colNameList.add("Score");
        }
        // the gene table's GATES and CCT p-values close the row
        colNameList.add("GATES.P");
        colNameList.add("CCT.P");

        // The header starts from colNames[0], which is also element 0 of colNameList, and
        // continues from index 1 of the list.
        fs.writeChar(colNames[0]);
        for (int i = 1; i < colNameList.size(); i++) {
            fs.write('\t');
            fs.writeChar(colNameList.get(i));
        }
        fs.write('\n');

        // The Excel copy sits beside the TSV, with xls in place of the tsv extension.
        ZebraExcelExporter excelExporter = new ZebraExcelExporter(FileUtils.changeExtension(outpath, "xls", "tsv"), colNameList.toArray(new String[0]));
        // One cells array is reused for every row and handed to addRow after it is filled.
        String[] cells = new String[colNameList.size()];

        int extraColNum = 0;
        if (calcHerit) {
            extraColNum = 4;
        }

        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            // Chromosome keys are normalized through Chromosome.get before being printed.
            String chromName = Chromosome.get(entry.getKey()).getName();

            List<RegionStatSum> genes = entry.getValue();
            for (RegionStatSum gene : genes) {
                cells[0] = gene.getName();
                fs.writeChar(cells[0]);
                fs.write('\t');

                cells[1] = gene.getID();
                // A missing ID prints as a dot, so the column count stays fixed.
                if (cells[1] == null) {
                    cells[1] = ".";
                }
                fs.writeChar(cells[1]);
                fs.write('\t');

                cells[2] = chromName;
                fs.writeChar(cells[2]);
                fs.write('\t');

                cells[3] = String.valueOf(gene.getStart());
                fs.writeChar(cells[3]);
                fs.write('\t');

                cells[4] = String.valueOf(gene.getEnd());
                fs.writeChar(cells[4]);
                fs.write('\t');

                cells[5] = String.valueOf(gene.getTotalVarNum());
                fs.writeChar(cells[5]);
                fs.write('\t');

                // Values are printed with three significant digits: 0.000123456 prints as 0.000123
                // and 1.23456e-7 as 1.23e-07.
                cells[6] = String.format("%.3g", gene.getEcsP());
                fs.writeChar(cells[6]);
                fs.write('\t');

                cells[7] = String.format("%.3g", gene.getCondiP());
                fs.writeChar(cells[7]);

                if (calcHerit) {
                    fs.write('\t');
                    cells[8] = String.format("%.3g", gene.geteH2());
                    fs.writeChar(cells[8]);
                    fs.write('\t');

                    // Standard errors are the square roots of the stored variances; for example,
                    // 0.0004 prints as 0.0200.
                    cells[9] = String.format("%.3g", Math.sqrt(gene.geteH2Var()));
                    fs.writeChar(cells[9]);
                    fs.write('\t');

                    cells[10] = String.format("%.3g", gene.getCondiEH2());
                    fs.writeChar(cells[10]);
                    fs.write('\t');

                    cells[11] = String.format("%.3g", Math.sqrt(gene.getCondiiEH2Var()));
                    fs.writeChar(cells[11]);
                }

                if (hasScore) {
                    fs.write('\t');
                    // The Score index shifts past the four heritability columns when they are
                    // present. The stored score is negated on output, so -0.8 prints as 0.800.
                    cells[8 + extraColNum] = String.format("%.3g", -gene.getScore());
                    fs.writeChar(cells[8 + extraColNum]);
                }

                fs.write('\t');
                // GATES.P and CCT.P are addressed from the end of the array, so they land
                // correctly whichever optional columns are present. Without heritability but with
                // a score there are 11 cells: Score at 8, GATES.P at 9 and CCT.P at 10.
                cells[cells.length - 2] = String.format("%.3g", gene.getGatesP());
                fs.writeChar(cells[cells.length - 2]);
                fs.write('\t');
                cells[cells.length - 1] = String.format("%.3g", gene.getCctP());
                fs.writeChar(cells[cells.length - 1]);

                fs.write('\n');
                excelExporter.addRow(cells);
            }
        }

        // The TSV stream is closed before the Excel exporter.
        fs.close();
        excelExporter.close();
    }

    private void convertCondiGenePValuesInList(String groupName, int colNum, Map<String, List<RegionStatSum>> chromGeneRegions, List<String[]> values, boolean calcHerit, boolean hasScore) {
        // Builds the same gene fields as the TSV writer as string rows, each prefixed with a
        // condition name and without EnsemblID, GATES.P or CCT.P. The variant count uses
        // getUsedVariantNum rather than the total. colNum sets the row width, and cells past the
        // last written index stay null, so callers size it to match the flags they pass. The
        // groupName parameter shadows the field of the same name.
        int size = colNum;

        for (Map.Entry<String, List<RegionStatSum>> entry : chromGeneRegions.entrySet()) {
            String chromName = Chromosome.get(entry.getKey()).getName();

            List<RegionStatSum> genes = entry.getValue();
            for (RegionStatSum gene : genes) {
                String[] valueRow = new String[size];

                int index = 0;
                valueRow[index] = groupName;
                index++;
                valueRow[index] = gene.getName();
                index++;
                valueRow[index] = chromName;
                index++;
                valueRow[index] = String.valueOf(gene.getStart());
                index++;
                valueRow[index] = String.valueOf(gene.getEnd());
                index++;
                valueRow[index] = String.valueOf(gene.getUsedVariantNum());
                index++;
                valueRow[index] = String.format("%.3g", gene.getEcsP());
                index++;
                valueRow[index] = String.format("%.3g", gene.getCondiP());

                if (calcHerit) {
                    index++;
                    valueRow[index] = String.format("%.3g", gene.geteH2());

                    index++;
                    valueRow[index] = String.format("%.3g", Math.sqrt(gene.geteH2Var()));

                    index++;
                    valueRow[index] = String.format("%.3g", gene.getCondiEH2());

                    index++;
                    valueRow[index] = String.format("%.3g", Math.sqrt(gene.getCondiiEH2Var()));
                }

                if (hasScore) {
                    index++;
                    valueRow[index] = String.format("%.3g", -gene.getScore());
                }

                values.add(valueRow);
            }
        }
    }

    private void saveTissuePValuesInTSVFile(List<TissueStatSum> enrichedTissues, Map<String, Double> adjustedTissuePValues, File outPath) throws IOException, WriteException {
        // Writes the tissue table sorted by raw p ascending, and the sort is done in place on the
        // caller's list. EnrichmentScore is -log10(p), so p = 1e-5 prints as 5.00. Adjusted(p) and
        // the closing note appear only when adjusted values are supplied. In that case every
        // tissue name must be present in the map, because its value is unboxed.
        WriterStream fs = new WriterStream(outPath, WriterStream.Option.DEFAULT);

        String[] colNames = new String[]{"Condition", "Median(IQR)SigVsAll", "EnrichmentScore"};
        boolean hasPValue = adjustedTissuePValues != null;

        if (hasPValue) {
            colNames = new String[]{"Condition", "Median(IQR)SigVsAll", "EnrichmentScore", "Adjusted(p)"};
        }

        fs.writeChar(colNames[0]);
        for (int i = 1; i < colNames.length; i++) {
            fs.write('\t');
            fs.writeChar(colNames[i]);
        }
        fs.write('\n');

        enrichedTissues.sort(Comparator.comparingDouble(o -> o.p));

        ZebraExcelExporter excelExporter = new ZebraExcelExporter(FileUtils.changeExtension(outPath, "xls", "tsv"), colNames);
        String[] cells = new String[colNames.length];

        boolean isNotFull = true;
        for (TissueStatSum entry : enrichedTissues) {
            cells[0] = entry.getName();
            fs.writeChar(cells[0]);
            fs.write('\t');

            cells[1] = entry.detailValues;
            fs.writeChar(cells[1]);
            fs.write('\t');

            cells[2] = String.format("%.3g", -Math.log10(entry.getP()));
            fs.writeChar(cells[2]);

            if (hasPValue) {
                fs.write('\t');
                double p = adjustedTissuePValues.get(entry.getName());
                cells[3] = String.format("%.3g", p);
                fs.writeChar(cells[3]);
            }

            fs.write('\n');

            // addRow reports whether the Excel sheet accepted the row. After the first false, no
            // more rows go to Excel, while the TSV still receives every tissue.
            if (isNotFull) {
                isNotFull = excelExporter.addRow(cells);
            }
        }

        // A blank spacer row precedes the note in the Excel file, while the TSV gets the note on
        // its own.
        if (hasPValue) {
            Arrays.fill(cells, "");
            excelExporter.addRow(cells);

            cells[0] = "Note: The unadjusted p-values may be inflated due to selection bias in the iteration. The Adjusted(p) values are adjusted by permutation for BOTH selection bias and multiple testing.";
            fs.writeChar(cells[0] + "\n");
            excelExporter.addRow(cells);
        }

        fs.close();
        excelExporter.close();
    }

    private void saveTissuePValuesInTSVFile(List<TissueStatSum> enrichedTissues, String outPathPrefix) throws IOException {
        // Plain-text variant keyed by a path prefix. It writes each tissue name with its
        // unadjusted p, sorted ascending, followed by the note, and makes no Excel copy.
        String outpath = outPathPrefix + ".tsv";
        WriterStream fs = new WriterStream(new File(outpath), WriterStream.Option.DEFAULT);

        String[] colNames = new String[]{"Condition", "Unadjusted(p)"};
        DoubleArrayList values = new DoubleArrayList();

        fs.writeChar(colNames[0]);
        for (int i = 1; i < colNames.length; i++) {
            fs.write('\t');
            fs.writeChar(colNames[i]);
        }
        fs.write('\n');

        enrichedTissues.sort(Comparator.comparingDouble(o -> o.p));

        for (TissueStatSum entry : enrichedTissues) {
            fs.writeChar(entry.getName());
            fs.write('\t');

            fs.writeChar(String.format("%.3g", entry.getP()));
            fs.write('\n');
        }

        fs.writeChar("Note: The unadjusted p-values may be inflated due to selection bias in the iteration. The Adjusted(p) values are adjusted by permutation for BOTH selection bias and multiple testing.\n");

        fs.close();
    }

    public String hashCodeAssociationOption(String code) throws IOException {
        // Builds the option digest for the tracker from the optional prefix code, the EHE option's
        // unique code (or a dot when EHE is off), the LD cut, the multiple-testing method, the
        // family p cut, the permutation count, the significant gene cap and the enrichment method.
        // A change in any of these yields a new digest and so a rerun.
        List<String> effectiveParams = new List<>();

        if (code != null) {
            effectiveParams.add(code);
        }

        effectiveParams.add((this.associationOptions.calcEheOption != null) ?
                String.valueOf(this.associationOptions.calcEheOption.uniqueCode()) : ".");

        effectiveParams.add(String.valueOf(this.associationOptions.ldPrueCut));
        effectiveParams.add(this.associationOptions.geneMultipleTesting);
        effectiveParams.add(String.valueOf(this.associationOptions.familyGenePCut));
        effectiveParams.add(String.valueOf(this.associationOptions.permutationNum));
        effectiveParams.add(String.valueOf(this.associationOptions.maxSigGeneNum));
        effectiveParams.add(String.valueOf(this.associationOptions.geneEnrichmentTesting));

        return ITrack.digest(effectiveParams);
    }

    public String hashCodeGeneScoreFileOptions(List<GeneScoreFileOption> geneScoreFiles) throws IOException {
        // A null list returns the literal "NULL" rather than a digest. Otherwise each option's
        // unique code is followed by a "|" entry, the list is joined with commas and digested, so
        // the order of options matters.
        if (geneScoreFiles == null)
            return "NULL";

        List<String> effectiveParams = new List<>();

        for (GeneScoreFileOption geneScoreFileOption : geneScoreFiles) {
            effectiveParams.add(geneScoreFileOption.uniqueCode());
            effectiveParams.add("|");
        }

        return ITrack.digest(effectiveParams.toString(","));
    }

    public String hashCodeGeneScoreFileOption(GeneScoreFileOption geneScoreFileOption, LiveFile scoreFile) throws IOException {
        // Builds a per-file key from the option code, the file name, the size and the last
        // modification time, separated by "|" entries. Editing or replacing a file under the same
        // name changes its size or time and forces a rerun.
        List<String> effectiveParams = new List<>();
        effectiveParams.add(geneScoreFileOption.uniqueCode());
        effectiveParams.add("|");
        effectiveParams.add(scoreFile.getName());
        effectiveParams.add("|");
        effectiveParams.add(String.valueOf(scoreFile.length()));
        effectiveParams.add("|");
        effectiveParams.add(String.valueOf(scoreFile.lastModifyTime()));

        return ITrack.digest(effectiveParams.toString(","));
    }

    /**
     * Returns a fixed label for display.
     */
    @Override
    public String toString() {
        return "process...";
    }

}
