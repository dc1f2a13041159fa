/*
 * Simulates disease or quantitative phenotypes, age-dependent gene expression and spatial gene
 * expression from an annotated variant set, writing all results under one output folder. execute
 * reads the variant file and update flags from the Context, then runs up to three stages in order:
 * phenotype, timing expression and spatial expression. Each stage runs only when its setting is
 * present, and is skipped when the trackers show the inputs and outputs are unchanged. All stages
 * share one Random, one seed and one Var2RegionMapper, whose gene regions are cleared before each
 * stage samples genotypes for genes read from the xQTL gene file. The digest methods turn the
 * options into fingerprints that the trackers compare between runs.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.annotation.Var2RegionMapper;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.reader.CustomSeparator;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.SimulationOptions;
import edu.ixlaza.pmglab.kgga.command.setting.OrderSeparator;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingGroupSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SpatialGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.TimingGeneModelSetting;
import edu.ixlaza.pmglab.kgga.command.setting.TimingGeneSetting;
import edu.ixlaza.pmglab.kgga.command.setting.XqtlGeneSetting;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.simulation.GeneExpressionLiabilitySimulator;
import edu.ixlaza.pmglab.simulation.SpatialTranscriptomicsSimulator;
import edu.ixlaza.pmglab.simulation.SpatialTranscriptomicsSimulatorMaternKernel;
import edu.ixlaza.pmglab.stat.Summary;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.random.RandomGenerator;

import static edu.ixlaza.pmglab.kgga.command.SetupApplication.GlobalLogger;
import static edu.ixlaza.pmglab.kgga.command.SetupApplication.GlobalTaskTracker;

/**
 * Task that turns sampled genotypes into simulated phenotype, timing-expression and
 * spatial-expression files; all of its state is the options passed in and the output folder.
 */
public class ExpressionPhenotypeSimulateTask implements ITask {
    /**
     * Folder that receives every file this task writes; it is fixed at construction.
     */
    final File outputFolder;
    SimulationOptions simulationOptions;
    AnnotationOptions annotationOptions;
    GeneralIOOptions generalIOOptions;

    /**
     * When makeDir is true, output goes into a subfolder named after this class's simple name,
     * created with mkdirs; the result of mkdirs is not checked, so a failure only surfaces when a
     * writer opens a file there.
     */
    public ExpressionPhenotypeSimulateTask(GeneralIOOptions generalIOOptions,
                                           AnnotationOptions annotationOptions,
                                           SimulationOptions simulationOptions,
                                           File outputDir,
                                           boolean makeDir) {

        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        outputFolder = outputDir;
        this.simulationOptions = simulationOptions;
        this.annotationOptions = annotationOptions;
        this.generalIOOptions = generalIOOptions;
    }

    /**
     * Returns gene names from the first column of the file, in file order, stopping after
     * topGeneNum lines or at end of file. Because the check follows the read, at least one line is
     * read even when topGeneNum is zero or below. A name that repeats still counts toward
     * topGeneNum but is stored once, so the set can hold fewer names than lines read.
     */
    private IndexableSet<String> readCandidateGenes(LiveFile file, int topGeneNum) throws IOException {
        IndexableSet<String> idSet = new LinkedSet<>();

        try (ReaderStream fs = file.openAsText()) {
            // read the gene names in the first column
            CustomSeparator separator = new CustomSeparator(new OrderSeparator());
            int count = 0;
            Bytes line;
            List<Bytes> row;
            do {
                line = fs.readline();
                // End of file ends the read early and returns whatever has been collected, which
                // may be an empty set.
                if (line == null) {
                    return idSet;
                }
                row = separator.accept(line);
                // LinkedSet keeps insertion order, so a gene's index in the set matches its rank
                // in the file.
                idSet.add(row.fastGet(0).toString());
            } while (++count < topGeneNum);
        }

        return idSet;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The tracker keeps phenotype digests so that an unchanged run can skip regenerating
        // phenotype.ped.
        ITrack track = context.getTracker();
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        // A missing update flag counts as "not updated", so only tracker and file checks decide
        // whether to regenerate.
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        Boolean updatedGeneSet = (Boolean) context.cast("UpdatedBaseGeneSet");

        // A seed of 0 is replaced with the clock time, so such runs are not reproducible; this
        // same value later seeds the subsample shuffles and the spatial chips.
        long randomSeed = generalIOOptions.randomSeed;
        if (randomSeed == 0) {
            randomSeed = System.nanoTime();
        }
        // One Random is passed to every simulator in this run, so the draws in a later stage
        // depend on whether an earlier stage ran.
        Random random = new Random(randomSeed);

        XqtlGeneSetting xqtlGenes = simulationOptions.xqtlGeneSetting;
        int maxQTLPerGene = xqtlGenes.getMaxNum();
        PhenotypeGeneSetting phenotypeGenes = simulationOptions.phenotypeGeneSetting;
        IndexableSet<String> geneSymbMap = (IndexableSet<String>) context.cast("geneSymbolIDMap");

        Var2RegionMapper var2RegionMapper = new Var2RegionMapper();
        var2RegionMapper.setGeneSymbolMap(geneSymbMap);
        // Subject order in this set must match the order of the simulated liabilities, because the
        // writers use the same index for the ID and the liability.
        IndexableSet<String> subjectsIDs = GlobalPedIndividuals.uniqueIDs();
        File outputFileLiability = new File(outputFolder + File.separator + "phenotype.ped");
        int threadNum = generalIOOptions.threads;

        // set default model config
        TimingGeneModelSetting timingGeneModel = simulationOptions.timingGeneModelSetting == null ? new TimingGeneModelSetting() : simulationOptions.timingGeneModelSetting;


        // ! simulate phenotype
        // update the phenotypes if: the genes, samples or inputs is updated | no phenotype file found | not monitored by the tracker
        if (phenotypeGenes != null && (updatedVariantSet || updatedGeneSet || !outputFileLiability.exists() || !track.contains(digestPhenotype(inputFile, outputFileLiability)))) {
            // Number of top genes read from the xQTL gene file to drive the phenotype.
            int susceptibilityGeneNum = phenotypeGenes.getMaxDrivers();
            // the global prevalence
            double prevalence = phenotypeGenes.getPrevalence();

            // the heritability specified in phenotype contains the heritability of the phenotype genes
            if (xqtlGenes.getHeritability() < phenotypeGenes.getHeritability()) {
                // The phenotype heritability is a share of the xQTL heritability, so a smaller
                // xQTL value is rejected and the whole process exits with status -1.
                GlobalLogger.error("The heritability defined by '--xqtl-gene' must be >= that defined by  '--phenotype-gene!'");
                System.exit(-1);
            }

            // xQTL simulator: the heritability of all xQTLs is defined by the mean 'heritability' of 'xQTL-gene'
            // and the heritability of phenotype genes
            GeneExpressionLiabilitySimulator simulator = new GeneExpressionLiabilitySimulator(xqtlGenes.getEffectScale(),
                    xqtlGenes.getHeritability(), phenotypeGenes.getHeritability(), 1, random);

            // Clears regions left by an earlier sampling, so only this stage's genes are mapped.
            var2RegionMapper.cleanAllGeneRegions();
            // Susceptibility genes are the first susceptibilityGeneNum names from the xQTL gene
            // file.
            IndexableSet<String> susceptibilityGenes = readCandidateGenes(simulationOptions.xqtlGeneFile, susceptibilityGeneNum);

            // generate the liabilities of all subjects
            List<byte[][]> genotypeCodes = var2RegionMapper.sampleGenotypesGenes(inputFile, susceptibilityGenes, threadNum, maxQTLPerGene);
            // One liability per subject. genotypeCodes.size() is later logged as the number of
            // genes actually used, which can be smaller than requested.
            float[] liabilities = simulator.simuLiability(genotypeCodes);


            // outputPhenotypes fills these lists with subject indexes. For a dichotomous trait,
            // cases and controls are split. For a continuous trait, every subject goes into
            // caseIDs and controlIDs stays empty.
            IntList caseIDs = new IntList();
            IntList controlIDs = new IntList();
            // Writes the full phenotype.ped; this must come before the digest below because the
            // digest includes the output file's size and modification time.
            outputPhenotypes(subjectsIDs, liabilities, prevalence, outputFileLiability, caseIDs, controlIDs);


            // -------------- track the simulation --------------
            track.add(this.getClass().getName(), digestPhenotype(inputFile, outputFileLiability));


            // Reports the subject count, the number of genes used and the output path.
            GlobalLogger.info("{} subjects phenotypes according to {} susceptibility genes are generated and saved in {}.", subjectsIDs.size(), genotypeCodes.size(), outputFileLiability.getCanonicalPath());

            // random subsampling
            List<SamplingSetting> ccSizes = simulationOptions.samplingSetting;
            // The group setting is read without a null check, so it must be set whenever
            // samplingSetting is set.
            SamplingGroupSetting samplingGroupSetting = simulationOptions.samplingGroupSetting;

            // Subsamples are written only when a sampling setting exists; each group goes to
            // phenotype.ped.<group index>.
            if (ccSizes != null) {
                int groupNum = samplingGroupSetting.getGroupNum();

                // A NaN prevalence marks a continuous trait, matching the branch in
                // outputPhenotypes that put every subject into caseIDs.
                if (Double.isNaN(prevalence)) {
                    // continuous trait
                    for (int i = 0; i < groupNum; i++) {
                        // The shuffle seed is randomSeed * (4 + i); for example, seed 7 gives 28
                        // for group 0 and 35 for group 1. Each shuffle permutes the list left by
                        // the previous group, not the original order.
                        caseIDs.shuffle(randomSeed * (4 + i));

                        // Only the first SamplingSetting is used, and the requested size is
                        // clamped to the number of available subjects.
                        int caseSize = ccSizes.get(0).getSampleSize();
                        if (caseSize > caseIDs.size()) {
                            caseSize = caseIDs.size();
                        }
                        String outputPath = outputFileLiability.getCanonicalPath() + "." + i;

                        // Takes the first caseSize subjects of the shuffled list as this group's
                        // subsample.
                        outputPhenotypes(subjectsIDs, liabilities, outputPath, caseIDs.subList(0, caseSize));
                    }
                } else {
                    // dichotomous trait
                    for (int i = 0; i < groupNum; i++) {
                        // Cases and controls are shuffled with the same per-group seed but are
                        // separate lists, so their orders are independent.
                        caseIDs.shuffle(randomSeed * (4 + i));
                        controlIDs.shuffle(randomSeed * (4 + i));

                        // Case and control sizes come only from the first SamplingSetting, and
                        // each is clamped below to the size of its own list.
                        int controlSize = ccSizes.get(0).getControlSampleSize();
                        int caseSize = ccSizes.get(0).getCaseSampleSize();

                        if (caseSize > caseIDs.size()) {
                            caseSize = caseIDs.size();
                        }
                        if (controlSize > controlIDs.size()) {
                            controlSize = controlIDs.size();
                        }

                        String outputPath = outputFileLiability.getCanonicalPath() + "." + i;

                        // Writes this group's case and control subsample with coded disease
                        // status.
                        outputPhenotypes(subjectsIDs, outputPath, caseIDs.subList(0, caseSize), controlIDs.subList(0, controlSize));
                    }
                }
            }
        } else {
            // Reached when there is no phenotype setting, or when every check shows the existing
            // file is current.
            GlobalLogger.info("{} is not regenerated!", outputFileLiability);
        }

        // ! simulate timing expression
        TimingGeneSetting timingGenes = simulationOptions.timingGeneSetting;
        // The timing stage runs whenever a timing setting exists, whether or not a phenotype was
        // simulated.
        if (timingGenes != null) {
            double startAge = timingGenes.getStartAge();
            double endAge = timingGenes.getEndAge();
            double ageInterval = timingGenes.getAgeInterval();

            // Without a phenotype setting, a default PhenotypeGeneSetting supplies the phenotype
            // heritability passed to this simulator.
            GeneExpressionLiabilitySimulator simulator = new GeneExpressionLiabilitySimulator(xqtlGenes.getEffectScale(), xqtlGenes.getHeritability(), (phenotypeGenes == null ? new PhenotypeGeneSetting() : phenotypeGenes).getHeritability(), 1f, random);
            simulator.setTimingGeneModel(timingGeneModel);

            // Regions from the phenotype stage are cleared before the timing genes are mapped.
            var2RegionMapper.cleanAllGeneRegions();
            // Timing genes are the first getMaxTimeGenes names of the same xQTL gene file.
            IndexableSet<String> eQTLGenes = readCandidateGenes(simulationOptions.xqtlGeneFile, timingGenes.getMaxTimeGenes());

            int pointSampleSize = timingGenes.getSampleSizePerAge();
            int sampleNum = timingGenes.getSampleNum();

            int batchNum = 0;
            // Number of age points, counting both ends; for example, ages 20 to 60 in steps of 10
            // give 40 / 10 + 1 = 5. It sizes each gene's mean/variance array.
            int ageNum = (int) ((endAge - startAge) / ageInterval + 1);
            // Maps each gene to a float array of length ageNum * 2 laid out as [mean0, var0,
            // mean1, var1, ...]. The map is reused across samples, and each sample overwrites the
            // slots it fills.
            Map<String, float[]> geneMeanSEMap = new THashMap<>();


            // Each sample draws a fresh genotype sampling and is written to its own file,
            // gene.timing.expression.txt.<sampleID>.
            for (int sampleID = 0; sampleID < sampleNum; sampleID++) {
                IndexableSet<String> nonEQTLGenes = new LinkedSet<>();
                IndexableSet<String> collectedEQTLGenes = new LinkedSet<>();
                // generate the liabilities of all subjects, which are used to generate the gene expression at those time points
                List<byte[][]> genotypeCodes = var2RegionMapper.sampleGenotypesGenes(inputFile, eQTLGenes, threadNum, maxQTLPerGene, collectedEQTLGenes, nonEQTLGenes);

                // collectedEQTLGenes receives the genes for which genotypes were obtained, and
                // nonEQTLGenes the rest; their sizes set the two expression loops below.
                int collectedEQTLGenesNum = collectedEQTLGenes.size();
                int nonEQTLGenesNum = nonEQTLGenes.size();

                // batchNum both indexes the age slot and selects the block of subjects used at
                // that age.
                batchNum = 0;

                //! simulate gene expression at various time points
                startAge = timingGenes.getStartAge();

                // The timing output file is fixed per sample; the tracker result is recorded with
                // this path after writing.
                AtomicReference<File> outputFileTimingExpression = new AtomicReference<>(new File(outputFolder + File.separator + "gene.timing.expression.txt." + sampleID));

                // The tracker key depends on the class name, an MD5 of the input file and the
                // timing digest. It does not include sampleID, so every sample shares one key.
                TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                        Utility.MD5File(inputFile), digestTimingExpression());
                Optional<File> outputPathOpt = GlobalTaskTracker.checkTask(completeTaskResult);

                // Regenerates when an input changed, the tracker has no record of this key, or
                // this sample's file is missing.
                if (updatedVariantSet || updatedGeneSet || !outputPathOpt.isPresent() || !outputFileTimingExpression.get().exists()) {
                    List<String> ageLabels = new List<>();
                    while (startAge <= endAge) {
                        // Each age uses a separate block of subjects: with pointSampleSize 100,
                        // the third age (batchNum 2) uses subjects 200 to 299.
                        float[][] qtlGeneExpression = simulator.simuGeneExpression(genotypeCodes, batchNum * pointSampleSize, batchNum * pointSampleSize + pointSampleSize, startAge);

                        // get the EQTL gene expression
                        for (int i = 0; i < collectedEQTLGenesNum; i++) {
                            // Row i of qtlGeneExpression corresponds to the gene at index i of
                            // collectedEQTLGenes.
                            String gene = collectedEQTLGenes.valueOf(i);
                            // The array is created the first time a gene is seen and reused for
                            // every later age and sample.
                            float[] expressionMeanSE = geneMeanSEMap.computeIfAbsent(gene, k -> new float[ageNum * 2]);

                            double mean = Summary.mean(qtlGeneExpression[i]);
                            // The value stored in the SE slot is the sample variance of the
                            // expression across the batch.
                            double SE = Summary.variance(qtlGeneExpression[i], mean);
                            // Age slot k stores the mean at index 2k and the variance at 2k + 1.
                            expressionMeanSE[batchNum * 2] = (float) mean;
                            expressionMeanSE[batchNum * 2 + 1] = (float) SE;
                        }

                        // simulate the regular gene expression
                        float[][] nonQtlGeneExpression = simulator.simuGeneExpressionTotal(qtlGeneExpression, nonEQTLGenes.size(), true);

                        // get the non-EQTL gene expression
                        for (int i = 0; i < nonEQTLGenesNum; i++) {
                            // Non-eQTL rows are derived from the eQTL expression of the same
                            // batch, so this loop must follow the one above.
                            String gene = nonEQTLGenes.valueOf(i);
                            float[] expressionMeanSE = geneMeanSEMap.computeIfAbsent(gene, k -> new float[ageNum * 2]);

                            double mean = Summary.mean(nonQtlGeneExpression[i]);
                            double SE = Summary.variance(nonQtlGeneExpression[i], mean);
                            expressionMeanSE[batchNum * 2] = (float) mean;
                            expressionMeanSE[batchNum * 2 + 1] = (float) SE;
                        }

                        // The age label is the double's text, such as "20.0"; the label list
                        // length gives the number of ages actually written.
                        ageLabels.add(String.valueOf(startAge));
                        startAge += ageInterval;
                        batchNum++;
                    }

                    // outputSE is false, so the file contains only the means, not the variances.
                    outputTimingGeneExpression(geneMeanSEMap, ageLabels, collectedEQTLGenes, nonEQTLGenes, outputFileTimingExpression.get(), false);

                    // -------------- track the simulation --------------
                    completeTaskResult.setOutputPath(outputFileTimingExpression.get());
                    // Records the run under the shared key with this sample's path; each later
                    // sample overwrites the recorded path.
                    GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

                    // Reports the gene counts, the number of ages and the output path for this
                    // sample.
                    GlobalLogger.info("{} temporal-specific and {} other genes expression at {} ages are assigned and saved in {}.", collectedEQTLGenesNum, nonEQTLGenesNum, ageLabels.size(), outputFileTimingExpression.get().getCanonicalPath());
                }
            }
        }

        // ! simulate spatial expression
        AtomicReference<File> outputFileSpatialExpression = new AtomicReference<>(new File(outputFolder + File.separator + "gene.spatial.expression.0.txt"));

        // track the results
        SpatialGeneSetting spatialGene = simulationOptions.spatialGeneSetting;

        // The spatial stage is tracked the same way as the timing stage, with its own digest.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(),
                Utility.MD5File(inputFile), digestSpatialExpression());
        Optional<File> outputPathOpt = GlobalTaskTracker.checkTask(completeTaskResult);
        // A path recorded by an earlier run replaces the default file, so the existence check
        // below tests that recorded file.
        outputPathOpt.ifPresent(outputFileSpatialExpression::set);

        // Regenerates only when a spatial setting exists and an input changed, the output file is
        // missing, or the tracker has no record of this key.
        if (spatialGene != null && (updatedVariantSet || updatedGeneSet || !outputFileSpatialExpression.get().exists() || !outputPathOpt.isPresent())) {
            // The chip is a square of gridSize by gridSize spots.
            int gridSize = spatialGene.getChipSize();
            int[] hotSpots = null;
            // Hot locations are read only if the text contains ':'. The format is "x:y,x:y", so
            // "3:4,10:2" becomes [3, 4, 10, 2]. Otherwise hotSpots stays null and no gene gets a
            // hotspot.
            if (spatialGene.getHotLocations().indexOf(':') >= 0) {
                // parse the location 'x:y'
                String[] hotSpotStr = spatialGene.getHotLocations().split(",");
                hotSpots = new int[hotSpotStr.length * 2];

                for (int i = 0; i < hotSpotStr.length; i++) {
                    String[] locations = hotSpotStr[i].split(":");
                    // A part that is not an integer throws NumberFormatException, and an entry
                    // with no ':' throws ArrayIndexOutOfBoundsException.
                    hotSpots[i * 2] = Integer.parseInt(locations[0]);
                    hotSpots[i * 2 + 1] = Integer.parseInt(locations[1]);

                    // A coordinate above gridSize is only logged and is still used; a value equal
                    // to gridSize passes the check.
                    if (hotSpots[i * 2] > gridSize || hotSpots[i * 2 + 1] > gridSize) {
                        GlobalLogger.error("The hot expression region {} is out of the chip size {}!", hotSpotStr[i], gridSize);
                    }
                }
            }

            // Number of top genes from the xQTL file that are treated as spatially specific.
            int specificGeneNum = spatialGene.getMaxHotExpressionGenes();
            double spatialSparsity = spatialGene.getDropoutRate();
            int chipNum = spatialGene.getNumChips();


            // Sampling here is used only to split genes into collected and non-collected sets; the
            // returned genotypes are discarded.
            var2RegionMapper.cleanAllGeneRegions();
            IndexableSet<String> nonEQTLGenes = new LinkedSet<>();
            IndexableSet<String> collectedEQTLGenes = new LinkedSet<>();
            IndexableSet<String> eQTLGenes = readCandidateGenes(simulationOptions.xqtlGeneFile, specificGeneNum);
            var2RegionMapper.sampleGenotypesGenes(inputFile, eQTLGenes, threadNum, maxQTLPerGene, collectedEQTLGenes, nonEQTLGenes);

            int collectedEQTLGenesNum = collectedEQTLGenes.size();
            int nonEQTLGenesNum = nonEQTLGenes.size();

            // (gridSize x gridSize)
            java.util.List<int[]> locations = new ArrayList<>();
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    locations.add(new int[]{i, j});
                }
            }

            // generate spatial expression data for all genes
            int numGenes = collectedEQTLGenesNum + nonEQTLGenesNum;
            // One hotspot list per gene: eQTL genes take indexes 0 to collectedEQTLGenesNum - 1,
            // then non-eQTL genes follow with empty lists. This order must match the column order
            // used in outputSpatialGeneExpression.
            java.util.List<java.util.List<int[]>> hotspotsPerGene = new ArrayList<>();
            for (int g = 0; g < numGenes; g++) {
                hotspotsPerGene.add(new ArrayList<>());
            }
            // set preference hotspot locations for each eQTL
            if (hotSpots != null) {
                // Every collected eQTL gene gets the same full list of hotspot coordinates.
                int hotSpotsNum = hotSpots.length / 2;

                for (int g = 0; g < collectedEQTLGenesNum; g++) {
                    for (int i = 0; i < hotSpotsNum; i++) {
                        hotspotsPerGene.get(g).add(new int[]{hotSpots[i * 2], hotSpots[i * 2 + 1]});
                    }
                }
            }

            // Each chip is written to its own file, gene.spatial.expression.txt.<chip index>, and
            // seeded with randomSeed * (n + 1), so chips differ but can be reproduced for a fixed
            // seed.
            for (int n = 0; n < chipNum; n++) {
                outputFileSpatialExpression.set(new File(outputFolder + File.separator + "gene.spatial.expression.txt." + n));

                int[][] counts = generateSpatialArrayMaternKernel(gridSize, spatialSparsity, hotspotsPerGene, randomSeed * (n + 1));

                outputSpatialGeneExpression(counts, collectedEQTLGenes, nonEQTLGenes,
                        outputFileSpatialExpression.get());

                // -------------- track the simulation --------------
                completeTaskResult.setOutputPath(outputFileSpatialExpression.get());

                // Called once per chip under one key, so the tracker keeps the path of the last
                // chip written.
                GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

                // Reports the gene counts, the chip count and the path of the chip just written.
                GlobalLogger.info("{} spatial-specific and {} other genes expression at {} chips are assigned and saved in {}.", collectedEQTLGenesNum, nonEQTLGenesNum, chipNum, outputFileSpatialExpression.get().getCanonicalPath());
            }
        }
    }

    /**
     * Builds a count matrix with the FFT-based simulator. Its parameters are fixed and its
     * generator is seeded with 42, so the result depends only on the arguments, not on the task's
     * seed.
     */
    int[][] generateSpatialArrayGP(int gridSize, java.util.List<int[]> locations, int numGenes, double spatialSparsity, java.util.List<java.util.List<int[]>> hotspotsPerGene) {
        // Create simulator
        SpatialTranscriptomicsSimulator simulatorS = new SpatialTranscriptomicsSimulator();

        // Configuration parameters
        double baseBeta0 = -0.5;
        double alpha = 4.0;
        double l = 5.0;
        double sigma2 = 0.5;
        double r = 5.0;

        // Generate data
        RandomGenerator random1 = new MersenneTwister(42);
        // The grid width and height are both gridSize, and the given spot list and gene count are
        // passed through.
        int[][] counts = simulatorS.generateDataWithFFT(
                gridSize, gridSize, locations, numGenes,
                r, l, sigma2, alpha, baseBeta0,
                spatialSparsity, hotspotsPerGene, random1);

        return counts;
    }

    /**
     * Builds a spot-by-gene count matrix from the Matern-kernel simulator, simulating one gene at
     * a time from that gene's hotspot list. Rows are spots and columns follow the order of
     * hotspotsPerGene.
     */
    int[][] generateSpatialArrayMaternKernel(int gridSize, double spatialSparsity, java.util.List<java.util.List<int[]>> hotspotsPerGene, long seed) {
        // Configuration parameters
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        int W = gridSize;
        int H = gridSize;
        double baseline = 1.0;
        double dropout = spatialSparsity;
        // A single length scale and smoothness candidate are given, and element 0 of each is what
        // every gene uses.
        double[] ellCands = {1.5};
        double[] nuCands = {2.5};
        double hotspotAmplitude = 4.0;
        double kernelCutoff = 1e-3;

        SpatialTranscriptomicsSimulatorMaternKernel sim = new SpatialTranscriptomicsSimulatorMaternKernel(
                W, H, baseline, dropout, ellCands, nuCands, threads, seed, kernelCutoff);

        // The same seed drives the simulator and this generator, so a given seed reproduces the
        // whole chip.
        RandomGenerator random1 = new MersenneTwister(seed);

        // Generate data (vector x)
        int numGenes = hotspotsPerGene.size();
        // Rows are spots flattened row by row: with gridSize 10, spot (2, 3) is row 2 * 10 + 3 =
        // 23.
        int[][] counts = new int[gridSize * gridSize][numGenes];
        for (int i = 0; i < numGenes; i++) {
            int[][] countsPerGene = sim.generateSingleGeneExpression(hotspotsPerGene.get(i), hotspotAmplitude, ellCands[0], nuCands[0], random1);
            for (int j = 0; j < countsPerGene.length; j++) {
                for (int k = 0; k < countsPerGene[j].length; k++) {
                    // The row width is taken from countsPerGene[j].length, which equals gridSize
                    // for a square chip.
                    counts[j * countsPerGene[j].length + k][i] = countsPerGene[j][k];
                }
            }
        }

        return counts;
    }

    /**
     * output the gene expression matrix
     *
     * @param counts
     * @param nonEQTLGenes
     * @param outputFile
     * @throws IOException
     */
    public void outputSpatialGeneExpression(int[][] counts, IndexableSet<String> collectedEQTLGenes, IndexableSet<String> nonEQTLGenes, File outputFile) throws IOException {
        // Writes a tab-separated matrix whose header lists the spots as "i:j" and whose rows are
        // genes, eQTL genes first. The grid side is taken as the square root of the row count, so
        // 100 rows give a 10 by 10 header.
        WriterStream fs = new WriterStream(outputFile, WriterStream.Option.DEFAULT);
        fs.writeChar("gene");

        int spotNum = (int) Math.sqrt(counts.length);
        for (int i = 0; i < spotNum; i++) {
            for (int j = 0; j < spotNum; j++) {
                fs.write('\t');
                fs.writeChar(i + ":" + j);
            }
        }
        fs.write('\n');

        // eQTL genes read columns 0 to geneNum - 1; non-eQTL genes read columns starting at
        // geneNum, matching the order in which hotspot lists were built.
        int geneNum = collectedEQTLGenes.size();
        for (int g = 0; g < geneNum; g++) {
            String gene = collectedEQTLGenes.valueOf(g);
            fs.writeChar(gene);
            for (int i = 0; i < spotNum; i++) {
                for (int j = 0; j < spotNum; j++) {
                    fs.write('\t');
                    fs.writeChar(counts[i * spotNum + j][g]);
                }
            }
            fs.write('\n');
        }

        int nonEQTLGeneNum = nonEQTLGenes.size();
        for (int g = 0; g < nonEQTLGeneNum; g++) {
            String gene = nonEQTLGenes.valueOf(g);
            fs.writeChar(gene);
            for (int i = 0; i < spotNum; i++) {
                for (int j = 0; j < spotNum; j++) {
                    fs.write('\t');
                    fs.writeChar(counts[i * spotNum + j][g + geneNum]);
                }
            }
            fs.write('\n');
        }
        // The stream is closed only on normal completion; an exception while writing leaves it
        // open.
        fs.close();
    }

    /**
     * output the gene expression matrix
     *
     * @param ageLabels
     * @throws IOException
     */
    public void outputTimingGeneExpression(Map<String, float[]> geneMeanSEMap, List<String> ageLabels, IndexableSet<String> collectedEQTLGenes, IndexableSet<String> nonEQTLGenes, File outputFile, boolean outputSE) throws IOException {
        // Writes one row per gene with its mean at each age. When outputSE is true, each age
        // column is followed by a "<age>.SE" column taken from the odd slots. Every listed gene
        // must have an entry in geneMeanSEMap.
        WriterStream fs = new WriterStream(outputFile, WriterStream.Option.DEFAULT);
        fs.writeChar("gene");
        int ageNum = ageLabels.size();
        for (int i = 0; i < ageNum; i++) {
            fs.write('\t');
            fs.writeChar(ageLabels.get(i));
            if (outputSE) {
                fs.write('\t');
                fs.writeChar(ageLabels.get(i));
                fs.writeChar(".SE");
            }
        }
        fs.write('\n');

        // eQTL genes are written first, then non-eQTL genes, each in set order.
        for (String gene : collectedEQTLGenes) {
            fs.writeChar(gene);
            float[] expressionMeanSE = geneMeanSEMap.get(gene);
            for (int i = 0; i < ageNum; i++) {
                fs.write('\t');
                fs.writeChar(expressionMeanSE[i * 2]);

                if (outputSE) {
                    fs.write('\t');
                    fs.writeChar(expressionMeanSE[i * 2 + 1]);
                }
            }
            fs.write('\n');
        }

        for (String gene : nonEQTLGenes) {
            fs.writeChar(gene);
            float[] expressionMeanSE = geneMeanSEMap.get(gene);
            for (int i = 0; i < ageNum; i++) {
                fs.write('\t');
                fs.writeChar(expressionMeanSE[i * 2]);

                if (outputSE) {
                    fs.write('\t');
                    fs.writeChar(expressionMeanSE[i * 2 + 1]);
                }
            }
            fs.write('\n');
        }
        fs.close();
    }

    /**
     * output a random subsample
     *
     * @param subjectsIDs
     * @param outputFilePath
     * @param caseIDs
     * @param controlIDs
     * @throws IOException
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, String outputFilePath, IntList caseIDs, IntList controlIDs) throws IOException {
        // Writes a case/control subsample. Family and individual IDs are both the subject ID, the
        // parents are 0, sex is 1, and disease is 2 for cases and 1 for controls; indexes refer to
        // positions in subjectsIDs.
        WriterStream fs = new WriterStream(new File(outputFilePath), WriterStream.Option.DEFAULT);
        fs.writeChar("fid\tiid\tpid\tmid\tsex\tdisease\n");

        int caseSize = caseIDs.size();
        int controlSize = controlIDs.size();

        for (int i = 0; i < caseSize; i++) {
            int index = caseIDs.get(i);
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1\t2\n");
        }

        for (int i = 0; i < controlSize; i++) {
            int index = controlIDs.get(i);
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1\t1\n");
        }
        fs.close();
    }

    /**
     * output a random subsample
     *
     * @param subjectsIDs
     * @param liabilities
     * @param outputFilePath
     * @param sampleIDs
     * @throws IOException
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, float[] liabilities, String outputFilePath, IntList sampleIDs) throws IOException {
        // Writes a continuous-trait subsample whose last column is each chosen subject's
        // liability, looked up by the same index as its ID.
        int sampleSize = sampleIDs.size();
        WriterStream fs = new WriterStream(new File(outputFilePath), WriterStream.Option.DEFAULT);
        fs.writeChar("fid\tiid\tpid\tmid\tsex\ttrait\n");
        for (int i = 0; i < sampleSize; i++) {
            int index = sampleIDs.get(i);
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1\t");
            fs.writeChar(liabilities[index]);
            fs.write('\n');
        }
        fs.close();
    }

    /**
     * output the phenotypes
     *
     * @param subjectsIDs
     * @param liabilities
     * @param outputFile
     * @param caseIDs
     * @param controlIDs
     * @throws IOException
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, float[] liabilities, double prevalence, File outputFile, IntList caseIDs, IntList controlIDs) throws IOException {
        // ordered index
        float[] liabilitiesSorted = liabilities.clone();
        // A sorted copy is used to find the threshold, and the original keeps subject order for
        // writing.
        Arrays.sort(liabilitiesSorted);

        float cut = Float.NaN;
        boolean hasCut = false;
        // use dichotomous trait
        if (!Double.isNaN(prevalence)) {
            // With a prevalence p, the cut is the liability at sorted index (1 - p) * n - 1. For
            // example, n = 1000 and p = 0.1 give index 899, so the 100 liabilities above that
            // value become cases and the rest become controls. A NaN p skips the cut entirely, so
            // every subject keeps a continuous value.
            cut = liabilitiesSorted[Math.max(0, (int) Math.round((1.0f - prevalence) * liabilitiesSorted.length) - 1)];
            // The flag records that a prevalence was given and selects coded status instead of raw
            // liabilities.
            hasCut = true;
        }

        WriterStream fs = null;
        fs = new WriterStream(outputFile, WriterStream.Option.DEFAULT);
        // The header always names the last column "disease", even when it holds continuous
        // liabilities.
        fs.writeChar("fid\tiid\tpid\tmid\tsex\tdisease\n");
        for (int i = 0; i < liabilities.length; i++) {
            fs.writeChar(subjectsIDs.valueOf(i));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(i));
            fs.writeChar("\t0\t0\t1\t");
            if (hasCut) {
                // A liability equal to the cut counts as a control, so ties at the threshold can
                // leave slightly fewer cases than the prevalence suggests.
                if (liabilities[i] <= cut) {
                    fs.writeChar(1);
                    controlIDs.add(i);
                } else {
                    fs.writeChar(2);
                    caseIDs.add(i);
                }
            } else {
                // For a continuous trait, the raw liability is written and every subject is added
                // to caseIDs, which the caller then subsamples.
                fs.writeChar(liabilities[i]);
                caseIDs.add(i);
            }
            fs.write('\n');
        }
        fs.close();
    }

    /**
     * Fingerprints the phenotype run from the input and output paths, sizes and modification times
     * plus the simulation settings and seed. Because the output's size and time are included, a
     * recorded digest stops matching once phenotype.ped changes. phenotypeGeneSetting is read
     * without a null check, which holds in execute because it is called only after that setting is
     * confirmed non-null.
     */
    public String digestPhenotype(File inputFile, File outputFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(inputFile.getCanonicalPath()).append("|").append(inputFile.length()).append("|").append(inputFile.lastModified()).append("|").append(outputFile.getCanonicalPath()).append("|").append(outputFile.length()).append("|").append(outputFile.lastModified()).append("|");
        sb.append(simulationOptions.timingGeneModelSetting == null ? "" : simulationOptions.timingGeneModelSetting.toString()).append("|");
        sb.append(simulationOptions.spatialGeneSetting == null ? "" : simulationOptions.spatialGeneSetting.toString()).append("|");
        sb.append(simulationOptions.xqtlGeneFile.hashCode()).append("|");
        sb.append(simulationOptions.phenotypeGeneSetting.toString()).append("|");
        sb.append(simulationOptions.samplingSetting == null ? "" : simulationOptions.samplingSetting.toString()).append("|");
        sb.append(generalIOOptions.randomSeed).append("|");
        return ITrack.digest(sb.toString());
    }

    /**
     * The timing fingerprint leaves out the input file, which is covered separately by the MD5 in
     * the TaskResult; a "." stands for a missing setting.
     */
    public String digestTimingExpression() {
        StringBuilder sb = new StringBuilder();
        sb.append(simulationOptions.timingGeneModelSetting == null ? "." : simulationOptions.timingGeneModelSetting.toString()).append("|");
        sb.append(simulationOptions.xqtlGeneFile.hashCode()).append("|");
        sb.append(simulationOptions.timingGeneSetting == null ? "." : simulationOptions.timingGeneSetting.toString()).append("|");
        sb.append(generalIOOptions.randomSeed).append("|");
        return ITrack.digest(sb.toString());
    }

    /**
     * The spatial fingerprint includes the timing model and the spatial setting, appended through
     * its string form, along with the gene file's hash and the seed.
     */
    public String digestSpatialExpression() {
        StringBuilder sb = new StringBuilder();
        sb.append(simulationOptions.timingGeneModelSetting == null ? "." : simulationOptions.timingGeneModelSetting.toString()).append("|");
        sb.append(simulationOptions.xqtlGeneFile.hashCode()).append("|");
        sb.append(simulationOptions.spatialGeneSetting == null ? "." : simulationOptions.spatialGeneSetting).append("|");
        sb.append(generalIOOptions.randomSeed).append("|");
        return ITrack.digest(sb.toString());
    }
}
