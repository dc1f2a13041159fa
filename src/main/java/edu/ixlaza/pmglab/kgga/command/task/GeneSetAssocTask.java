/*
 * Runs a gene-set association step once per count-weighting score and writes one result file per
 * score into the output folder. The annotated variant file, score names, gene symbol map, gene
 * sub-region lengths and case/control count field names all come from the shared Context, where
 * earlier steps put them. For each score, a Var2RegionMapper assigns variants to genes,
 * standardises variant scores when a score is set, and builds the gene region set.
 * GeneNetworkExplorer then compares mutation frequencies over that set. A digest of the input, the
 * output and some settings is stored in the tracker, so a later run can skip an unchanged result.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.analysis.DriverType;
import edu.ixlaza.pmglab.analysis.GeneNetworkExplorer;
import edu.ixlaza.pmglab.annotation.Var2RegionMapper;
import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.setting.GeneSetAssocSetting;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GeneSetAssocTask implements ITask {
    final File outputFolder;

    AnnotationOptions annotationOptions;
    MutationCountAnalysisOptions mutationCountAnalysisOptions;
    GeneralIOOptions generalIOOptions;

    /**
     * With makeDir set, results go to a subfolder named after this class's simple name, which is
     * created here; otherwise outputDir is used as given.
     */
    public GeneSetAssocTask(GeneralIOOptions generalIOOptions,
                            AnnotationOptions annotationOptions,
                            MutationCountAnalysisOptions mutationCountAnalysisOptions,
                            File outputDir,
                            boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.outputFolder = outputDir;
        this.mutationCountAnalysisOptions = mutationCountAnalysisOptions;
        this.annotationOptions = annotationOptions;
        this.generalIOOptions = generalIOOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        ITrack track = context.getTracker();
        File inputFile = context.cast("AnnotationBaseVariantSet");
        Boolean updatedVariantSet = context.cast("UpdatedBaseVariantSet");
        // A missing flag is treated as no upstream change to the variant set.
        if (updatedVariantSet == null) updatedVariantSet = false;

        List<String> freqFields = new List<>();
        String adjustedACMeta = context.cast("AdjustedAC");
        String caseACMeta = context.cast("CaseMutationCount");

        // Field names from every configured frequency database are collected and passed to the
        // mapper as one array; with no database configured the task fails before any output is
        // written.
        List<DatabaseDescription> databaseDescriptions = annotationOptions.freqDatabase;
        if (databaseDescriptions != null && !databaseDescriptions.isEmpty()) {
            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                freqFields.addAll(List.wrap(database.getAllFieldNames()));
            }
        } else {
            throw new RuntimeException("No background allelic frequency reference databases are set!");
        }

        Boolean updatedGeneSet = context.cast("UpdatedBaseGeneSet");

        GeneSetAssocSetting geneSetAssocSetting = mutationCountAnalysisOptions.geneSetAssocSetting;

        // Score names put in the Context by an earlier step take precedence over the configured
        // weight fields; if neither supplies any, a single null entry makes the loop run once
        // without weighting.
        String[] mergedScoreNameArray = context.cast("mergedScoreNameArray");
        if (mergedScoreNameArray == null) {
            mergedScoreNameArray = geneSetAssocSetting.getWeightFields();
            if (mergedScoreNameArray == null || mergedScoreNameArray.length == 0) {
                mergedScoreNameArray = new String[]{null};
            }
        }

        for (String countWeightingScore : mergedScoreNameArray) {
            // String concatenation turns a null score into the text "null", so the unweighted run
            // writes null.geneset.assoc.txt.
            String outputPrefix = outputFolder.toString() + File.separator + countWeightingScore + ".geneset.assoc.txt";

            File outputFile = new File(outputPrefix);

            // A result is reused only when all four hold: no upstream change to variants or genes,
            // an existing output file, and a recorded digest that still matches that file's
            // current length and modification time.
            if (!updatedVariantSet && !updatedGeneSet && outputFile.exists() && track.contains(digest(inputFile, outputFile))) {
                SetupApplication.GlobalLogger.info(outputPrefix + " is not regenerated!");
            } else {
                String mutationSubjectField = context.cast("CaseMutationCountSubID");
                String mutationCountField = context.cast("CaseMutationCount");

                Map<Integer, Map<Integer, int[]>> geneSubRegionLength = context.cast("geneSubRegionLength");
                IndexableSet<String> geneSymbMap = context.cast("geneSymbolIDMap");
                List<String> varFeatureNames = new List<>();
                Var2RegionMapper var2RegionMapper = new Var2RegionMapper();

                var2RegionMapper.setGeneSymbolMap(geneSymbMap);

                // The configured gene feature IDs are copied from the range list into a hash set,
                // the form setResponseGeneFeature accepts.
                TIntSet selectedFeatures = new TIntHashSet();
                VarInt32RangeList featureIDDs = annotationOptions.geneFeatureIn;
                TIntIterator ids = featureIDDs.iterator();
                while (ids.hasNext()) {
                    selectedFeatures.add(ids.next());
                }
                var2RegionMapper.setResponseGeneFeature(selectedFeatures);
                DriverType driverType = DriverType.GENE;

                List<String> runningVarFeatureNames = new List<>();
                runningVarFeatureNames.addAll(varFeatureNames);
                var2RegionMapper.cleanAllGeneRegions();

                int threadNum = generalIOOptions.threads;
                String mutationSubjectControlField = context.cast("ControlMutationCountSubID");
                String mutationCountControlField = context.cast("ControlMutationCount");

                var2RegionMapper.assignVars2GenesWithPredictors(adjustedACMeta, caseACMeta, inputFile, mutationSubjectField, mutationCountField,
                        mutationSubjectControlField, mutationCountControlField, countWeightingScore, runningVarFeatureNames,
                        geneSymbMap, geneSubRegionLength, true, threadNum, Double.NaN, freqFields.toArray(new String[0]));

                // Score standardisation runs only for weighted runs; the null-score run skips it.
                boolean considerFunVar = countWeightingScore != null;
                if (considerFunVar) {
                    var2RegionMapper.newStandardizeVariantScoresWithThread(threadNum);
                }

                var2RegionMapper.generateCalcGeneRegionSet(geneSetAssocSetting, geneSymbMap);

                GeneNetworkExplorer geneNetworkExplorer = new GeneNetworkExplorer(mutationCountAnalysisOptions.rServer);
                // The region set built for this score is written to this score's own file, so the
                // files for different scores do not overwrite each other.
                geneNetworkExplorer.compareMutationFreq(var2RegionMapper.getCalcRegionSetList(), outputFile, threadNum, geneSymbMap);

                // The digest is taken after the output is written, so it holds the new file's
                // length and timestamp; any later change to that file alters the digest and forces
                // regeneration.
                track.add(getClass().getName(), digest(inputFile, outputFile));
            }
        }
    }

    /**
     * Returns a plain pipe-separated string rather than a hash. It holds the canonical path,
     * length and last-modified time of both files, then three mutation-count settings, each
     * written as "." when null. For example, with all three settings null, the string ends in
     * "|.|.|.".
     */
    public String digest(File inputFile, File outputFile) throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append(inputFile.getCanonicalPath()).append("|").
                append(inputFile.length()).append("|").
                append(inputFile.lastModified()).append("|").
                append(outputFile.getCanonicalPath()).append("|").
                append(outputFile.length()).append("|").
                append(outputFile.lastModified()).append("|").
                append(mutationCountAnalysisOptions.countRegressionRunnerSetting == null ? "." : mutationCountAnalysisOptions.countRegressionRunnerSetting.toString()).append("|").
                append(mutationCountAnalysisOptions.countRegressionVSRSetting == null ? "." : mutationCountAnalysisOptions.countRegressionVSRSetting.toString()).append("|").
                append(mutationCountAnalysisOptions.interactionSetting == null ? "." : mutationCountAnalysisOptions.interactionSetting.toString());

        return sb.toString();
    }
}
