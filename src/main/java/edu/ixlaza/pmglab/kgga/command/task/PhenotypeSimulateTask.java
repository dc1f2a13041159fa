/*
 * Simulates one or two disease or quantitative phenotypes from sampled genotypes and writes them
 * as PED-style tables. execute reads the variant file from the shared context and skips all work
 * when a tracked digest shows the same inputs and settings already produced phenotype.ped.
 * Otherwise it simulates liabilities for the first phenotype and, when a causal setting is given,
 * a second phenotype that reuses part of the first one's variants. The overload that takes a
 * prevalence array writes every subject and fills the per-subject status records that the other
 * two overloads then draw case-control or quantitative subsamples from.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.SimulationOptions;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeCausalSetting;
import edu.ixlaza.pmglab.kgga.command.setting.PhenotypeVariantSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingGroupSetting;
import edu.ixlaza.pmglab.kgga.command.setting.SamplingSetting;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.simulation.LiabilitySimulator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class PhenotypeSimulateTask implements ITask {
    /**
     * Set once in the constructor; phenotype.ped and all sampled copies of it are written here.
     */
    final File outputFolder;

    SimulationOptions simulationOptions;
    AnnotationOptions annotationOptions;
    GeneralIOOptions generalIOOptions;

    /**
     * With makeDir set, output goes to a subfolder named after this class's simple name inside
     * outputDir; the result of mkdirs is not checked.
     */
    public PhenotypeSimulateTask(GeneralIOOptions generalIOOptions, AnnotationOptions annotationOptions, SimulationOptions simulationOptions, File outputDir, boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFolder = outputDir;
        this.simulationOptions = simulationOptions;
        this.annotationOptions = annotationOptions;
        this.generalIOOptions = generalIOOptions;
    }

    /**
     * Reads "AnnotationBaseVariantSet" as a File and "UpdatedBaseVariantSet" as a Boolean from the
     * context, so a task that supplies them must run earlier in the pipeline.
     */
    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        ITrack track = context.getTracker();

        // 2. get the specified genotypes information
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        // An absent flag counts as false, so regeneration then depends only on the output file and
        // the tracked digest.
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        long randomSeed = generalIOOptions.randomSeed;
        // A configured seed of 0 means a time-based seed, so runs differ; every later seed (times
        // 2, 3, 4 + i, 5 + i) is derived from this value.
        if (randomSeed == 0) {
            randomSeed = System.nanoTime();
        }

        // 1. simulate the phenotype according to the settings
        Random random = new Random(randomSeed);
        List<PhenotypeVariantSetting> phenotypeVariants = simulationOptions.phenotypeVariantSetting;
        PhenotypeVariantSetting phenotype1Variants = phenotypeVariants.get(0);
        // A second phenotype setting is optional, but the causal branch below reads its QTL
        // pattern, so it must be present whenever a causal setting is given.
        PhenotypeVariantSetting phenotype2Variants = phenotypeVariants.size() > 1 ? phenotypeVariants.get(1) : null;

        IndexableSet<String> subjectsIDs = GlobalPedIndividuals.uniqueIDs();
        File outputFileLiability = new File(outputFolder + File.separator + "phenotype.ped");
        int threadNum = generalIOOptions.threads;
        PhenotypeCausalSetting causalSetting = simulationOptions.phenotypeCausalSetting;
        float[][] genotypeCodes;
        float[] liabilities;
        float[][] liabilitiesAll;

        // The existence check comes first, so the digest, which reads the output file's length and
        // modification time, is only computed for a file that exists.
        if (phenotype1Variants != null
                && (updatedVariantSet
                || !outputFileLiability.exists()
                || !track.contains(digestPhenotype(inputFile, outputFileLiability)))) {

            // Settings with a NaN prevalence become quantitative traits when thresholded below.
            double[] prevalence = new double[phenotypeVariants.size()];
            for (int t = 0; t < prevalence.length; t++) {
                prevalence[t] = phenotypeVariants.get(t).getPrevalence();
            }

            // The pattern is a comma list of count@type with type 1 to 3, for example "10@1,5@3"
            // gives qtlNum {10, 0, 5}; a type outside 1 to 3 throws, and a repeated type keeps its
            // last count.
            String[] qtlNumStrs = phenotype1Variants.getQtlPattern().split(",");
            int[] qtlNum = new int[3];
            Arrays.fill(qtlNum, 0);
            for (String qtlNumStr : qtlNumStrs) {
                String[] sizeTypes = qtlNumStr.split("@");
                int index = Integer.parseInt(sizeTypes[1]) - 1;
                qtlNum[index] = Integer.parseInt(sizeTypes[0]);
            }
            // The total is added before each slot is turned into a running sum: for {10, 0, 5} the
            // total is 15 and qtlNum becomes {10, 10, 15}.
            int susceptibilityVarNum = 0;
            for (int i = 0; i < qtlNum.length; i++) {
                susceptibilityVarNum += qtlNum[i];
                // The simulator takes running sums, as for phenotype 2 below.
                if (i > 0) {
                    qtlNum[i] += qtlNum[i - 1];
                }
            }

            LiabilitySimulator simulator = new LiabilitySimulator(random);
            // Passed empty; the code below treats it afterwards as the indexes of the variants
            // drawn for phenotype 1.
            IntList selectedIndexes = new IntList();
            genotypeCodes = Utility.sampleCentralizedGenotypes(inputFile, threadNum, susceptibilityVarNum, randomSeed * 2, selectedIndexes);
            // Shared between the phenotype 1 and phenotype 2 simulator calls, so both see the same
            // array.
            double[] availableVar = new double[]{0.0, 0, 0, 0};
            liabilities = simulator.simuLiabilityP1(phenotype1Variants, genotypeCodes, qtlNum, availableVar);

            // Each type count is split into shared and unique parts; for example 10@1 with
            // proportion 0.3 gives 3 shared and 7 unique, since the cast truncates.
            if (causalSetting != null) {
                qtlNumStrs = phenotype2Variants.getQtlPattern().split(",");
                int[] qtlNumUnique = new int[3];
                Arrays.fill(qtlNumUnique, 0);
                int[] qtlNumsShared = new int[3];
                Arrays.fill(qtlNumsShared, 0);

                double overlappedQTLProportion = causalSetting.getPleiotropyIVProportion();
                for (String qtlNumStr : qtlNumStrs) {
                    String[] sizeTypes = qtlNumStr.split("@");
                    int index = Integer.parseInt(sizeTypes[1]) - 1;
                    qtlNumUnique[index] = Integer.parseInt(sizeTypes[0]);
                    qtlNumsShared[index] = (int) (overlappedQTLProportion * qtlNumUnique[index]);
                    qtlNumUnique[index] -= qtlNumsShared[index];
                }

                // susceptibilityVarNum becomes the full phenotype 2 count and
                // sharedSusceptibilityVarNum only the shared part; both arrays are then turned
                // into running sums the same way as qtlNum.
                susceptibilityVarNum = 0;
                int sharedSusceptibilityVarNum = 0;
                for (int i = 0; i < qtlNumsShared.length; i++) {
                    susceptibilityVarNum += qtlNumsShared[i];
                    sharedSusceptibilityVarNum += qtlNumsShared[i];
                    susceptibilityVarNum += qtlNumUnique[i];

                    if (i > 0) {
                        qtlNumsShared[i] += qtlNumsShared[i - 1];
                        qtlNumUnique[i] += qtlNumUnique[i - 1];
                    }
                }

                // simulate causal effect
                liabilitiesAll = new float[2][];
                liabilitiesAll[0] = liabilities;

                // sampling shared and unique SNPs for IP2
                GTBManager manager = new GTBManager(inputFile);
                // Math.toIntExact throws if the variant count does not fit in an int.
                int numRecords = Math.toIntExact(manager.numOfVariants());
                int selectSize = selectedIndexes.size();
                IntList retainedIndexes = new IntList(numRecords - selectSize);
                // The merge walk below needs the selected indexes ascending and distinct; after
                // it, retainedIndexes holds every variant index not drawn for phenotype 1.
                selectedIndexes.sort();
                int inc = 0;
                for (int i = 0; i < numRecords; i++) {
                    if (inc < selectSize && i == selectedIndexes.get(inc)) {
                        inc++;
                        continue;
                    }
                    retainedIndexes.add(i);
                }
                // After sorting, the shared pool is the sharedSusceptibilityVarNum lowest indexes
                // among the phenotype 1 variants.
                selectedIndexes = selectedIndexes.subList(0, sharedSusceptibilityVarNum);
                // Draws phenotype 2 genotypes from the shared pool and the remaining variants with
                // a seed separate from the phenotype 1 draw.
                genotypeCodes = Utility.sampleCentralizedGenotypes(inputFile, threadNum, susceptibilityVarNum, randomSeed * 3, selectedIndexes, retainedIndexes);

                // The two branches pass availableVar and the phenotype 1 liabilities in swapped
                // positions, so each calls a different simuLiabilityP2 overload, picked by the
                // double[] and float[] argument types.
                if (causalSetting.getCausalEffect() == 0.0) {
                    liabilitiesAll[1] = simulator.simuLiabilityP2(causalSetting, phenotype2Variants, genotypeCodes, qtlNumsShared, qtlNumUnique, availableVar, sharedSusceptibilityVarNum, liabilities);
                } else {
                    liabilitiesAll[1] = simulator.simuLiabilityP2(causalSetting, phenotype2Variants, genotypeCodes, qtlNumsShared, qtlNumUnique, liabilities, sharedSusceptibilityVarNum, availableVar);
                }
            } else {
                liabilitiesAll = new float[1][];
                liabilitiesAll[0] = liabilities;
            }

            // Filled with one {subjectIndex, status1, status2...} record per subject, in subject
            // order, for the sampling step below.
            List<int[]> sampleCCIndexes = new List<>();
            outputPhenotypes(subjectsIDs, liabilitiesAll, prevalence, outputFileLiability, sampleCCIndexes);
            // Must follow the write, because the digest includes the output file's length and
            // modification time; recording it earlier would make the next run's check fail.
            track.add(getClass().getName(), digestPhenotype(inputFile, outputFileLiability));
            SetupApplication.GlobalLogger.info("{} subjects phenotypes according to {} susceptibility variants are generated and saved in {}.", subjectsIDs.size(), genotypeCodes.length, outputFileLiability.getCanonicalPath());

            // sampling
            List<SamplingSetting> ccSizes = simulationOptions.samplingSetting;
            SamplingGroupSetting samplingGroupSetting = simulationOptions.samplingGroupSetting;
            // When sampling settings exist, the group setting is read without a null check, so
            // both must be given together.
            if (ccSizes != null) {
                float sampleOverlappingRate = samplingGroupSetting.getOverlapping();
                int groupSampleNumber = samplingGroupSetting.getGroupNum();
                int ccSizeNum = ccSizes.size();
                List<int[]> availableIndexes = new List<>();

                for (int i = 0; i < groupSampleNumber; i++) {
                    int sampleSize = 0;
                    int overlappedSampleSize = 0;
                    // Overlap sizes come only from the first sampling setting; with rate 0.2 and
                    // 500 cases, the second file reuses 100 of the first file's cases.
                    int overlappedSizeCase = (int) (sampleOverlappingRate * ccSizes.get(0).getCaseSampleSize());
                    int overlappedSizeControl = (int) (sampleOverlappingRate * ccSizes.get(0).getControlSampleSize());
                    int maxIndex = 0;
                    String outputPath;
                    IntList caseIndexes = new IntList();
                    IntList controlIndexes = new IntList();
                    IntList availableIndexes1 = new IntList();
                    int phenoIndex = 1;
                    // sampleSize and overlappedSampleSize stay 0 unless the first setting is
                    // quantitative.
                    if (ccSizes.get(0).isQuantitativeTrait()) {
                        sampleSize = ccSizes.get(0).getSampleSize();
                        overlappedSampleSize = (int) (sampleOverlappingRate * sampleSize);
                        // Files are named phenotype.ped.i, with .0 or .1 appended per condition
                        // when two sampling settings exist.
                        sampleCCIndexes.shuffle(randomSeed * (4 + i));
                        String outputPath1 = outputFileLiability.getCanonicalPath() + "." + i;

                        if (ccSizeNum > 1) {
                            outputPath1 += ".0";
                        }
                        outputPhenotypes(subjectsIDs, liabilitiesAll, outputPath1, sampleCCIndexes.subList(0, sampleSize));
                    } else {
                        // With no overlap indexes and a start of 0, the call takes the first
                        // caseSize cases and controlSize controls by phenotype 1 status from the
                        // shuffled records and leaves their positions in caseIndexes and
                        // controlIndexes.
                        sampleCCIndexes.shuffle(randomSeed * (5 + i));
                        // output case and control info respectively
                        int controlSize = ccSizes.get(0).getControlSampleSize();
                        int caseSize = ccSizes.get(0).getCaseSampleSize();
                        outputPath = outputFileLiability.getCanonicalPath() + "." + i;

                        if (ccSizeNum > 1) {
                            outputPath += ".0";
                        }
                        availableIndexes1.clear();
                        outputPhenotypes(subjectsIDs, outputPath, liabilitiesAll.length, 1, caseIndexes, controlIndexes, availableIndexes1, caseSize, controlSize, 0, sampleCCIndexes);
                    }


                    if (ccSizeNum > 1) {
                        // selecting shared samples between conditions
                        if (ccSizes.get(1).isQuantitativeTrait()) {
                            // sampled shared populations
                            availableIndexes.clear();
                            availableIndexes.addAll(sampleCCIndexes.subList(0, overlappedSampleSize));
                            int caseSize2 = ccSizes.get(1).getSampleSize();
                            // For example, sampleSize 1000, overlap 200 and a second size 800 take
                            // positions 0 to 199 and 1000 to 1599, so 200 subjects appear in both
                            // files; the end is capped at the record count.
                            int endIndex = sampleSize + caseSize2 - overlappedSampleSize;
                            outputPath = outputFileLiability.getCanonicalPath() + "." + i + ".1";
                            availableIndexes.addAll(sampleCCIndexes.subList(sampleSize, Math.min(endIndex, sampleCCIndexes.size())));
                            outputPhenotypes(subjectsIDs, liabilitiesAll, outputPath, availableIndexes);
                        } else {
                            // the second condition
                            availableIndexes1.clear();
                            // These positions come from the first condition's call, so the first
                            // setting must have been case-control for the overlap to be non-empty.
                            availableIndexes1.addAll(caseIndexes.subList(0, overlappedSizeCase));
                            availableIndexes1.addAll(controlIndexes.subList(0, overlappedSizeControl));
                            // Scanning for the second condition starts at the highest position
                            // used by the first, so earlier positions are not scanned again; with
                            // either list empty the scan starts at 0.
                            if (!caseIndexes.isEmpty() && !controlIndexes.isEmpty()) {
                                // using the unselected individuals
                                maxIndex = Math.max(caseIndexes.get(caseIndexes.size() - 1), controlIndexes.get(controlIndexes.size() - 1));
                            }
                            int controlSize = ccSizes.get(1).getControlSampleSize();
                            int caseSize = ccSizes.get(1).getCaseSampleSize();
                            // Cases and controls for this file are chosen by the second
                            // phenotype's status.
                            phenoIndex = 2;
                            outputPath = outputFileLiability.getCanonicalPath() + "." + i + ".1";
                            outputPhenotypes(subjectsIDs, outputPath, liabilitiesAll.length, phenoIndex, caseIndexes, controlIndexes, availableIndexes1, caseSize, controlSize, maxIndex, sampleCCIndexes);
                            // Cleared so the next group starts from empty lists.
                            availableIndexes1.clear();
                            caseIndexes.clear();
                            controlIndexes.clear();
                        }
                    }
                }
            }
        } else {
            SetupApplication.GlobalLogger.info("{} is not regenerated!", outputFileLiability);
        }
    }

    /**
     * output the Bernoulli trait
     *
     * @param availableIndexes available sample set
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, String outputFilePath, int phenoNum, int indexPheno, IntList caseIndexes, IntList controlIndexes, IntList availableIndexes, int caseSize, int controlSize, int startIndex, List<int[]> caseControlIndexes) throws IOException {
        // Every row writes the status of each phenotype, while only column indexPheno drives
        // case-control selection; status 1 is control and 2 is case.
        WriterStream fs = null;
        fs = new WriterStream(new File(outputFilePath), WriterStream.Option.DEFAULT);
        fs.writeChar("fid\tiid\tpid\tmid\tsex");
        for (int j = 0; j < phenoNum; j++) {
            fs.writeChar("\tdisease" + j);
        }
        fs.writeChar("\n");

        caseIndexes.clear();
        controlIndexes.clear();
        // The overlap entries are written without any quota check, but they count toward caseSize
        // and controlSize before the scan below.
        int size = availableIndexes.size();
        for (int i = 0; i < size; i++) {
            int[] indexes = caseControlIndexes.get(availableIndexes.fastGet(i));
            int index = indexes[0];

            // contains the end-caseIndexes and controlIndexes
            if (indexes[indexPheno] == 1) {
                // In this loop the loop counter i, not the record position, is added, so after
                // this loop the lists serve as counts.
                controlIndexes.add(i);
            } else if (indexes[indexPheno] == 2) {
                caseIndexes.add(i);
            }

            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1");
            for (int j = 0; j < phenoNum; j++) {
                fs.writeChar("\t" + indexes[j + 1]);
            }
            fs.writeChar("\n");
        }

        // The scan walks the shuffled records from startIndex, skipping a subject whose group is
        // already full and stopping once both quotas are met.
        size = caseControlIndexes.size();
        for (int i = startIndex; i < size; i++) {
            int[] indexes = caseControlIndexes.get(i);
            int index = indexes[0];
            // contains the end-caseIndexes and controlIndexes
            if (indexes[indexPheno] == 1) {
                // Records for quantitative phenotypes carry status 1, so they are counted here as
                // controls.
                if (controlIndexes.size() >= controlSize) {
                    continue;
                } else {
                    controlIndexes.add(i);
                }
            } else if (indexes[indexPheno] == 2) {
                if (caseIndexes.size() >= caseSize) {
                    continue;
                } else {
                    caseIndexes.add(i);
                }
            }


            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1");
            for (int j = 0; j < phenoNum; j++) {
                fs.writeChar("\t" + indexes[j + 1]);
            }
            fs.writeChar("\n");


            if (caseIndexes.size() >= caseSize && controlIndexes.size() >= controlSize) {
                break;
            }
        }

        // Running out of records gives only warnings, so a file can hold fewer subjects than
        // requested.
        if (caseIndexes.size() < caseSize) {
            SetupApplication.GlobalLogger.warn("The case sample size {} is less than the required {} in {}!", caseIndexes.size(), caseSize, outputFilePath);
        }

        if (controlIndexes.size() < controlSize) {
            SetupApplication.GlobalLogger.warn("The control sample size {} is less than the required {} in {}!", controlIndexes.size(), controlSize, outputFilePath);
        }


        fs.close();
    }


    /**
     * output the continuous trait
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, float[][] liabilities, String outputFilePath, List<int[]> sampleIDs) throws IOException {
        // Writes the raw liabilities of every phenotype for each chosen record; only element 0,
        // the subject index, is read from each record.
        int phenotypeNum = liabilities.length;
        WriterStream fs = new WriterStream(new File(outputFilePath), WriterStream.Option.DEFAULT);
        fs.writeChar("fid\tiid\tpid\tmid\tsex");
        for (int i = 0; i < phenotypeNum; i++) {
            fs.writeChar("\ttrait" + i);
        }
        fs.writeChar("\n");

        int sampleSize = sampleIDs.size();
        for (int i = 0; i < sampleSize; i++) {
            int index = sampleIDs.get(i)[0];

            fs.writeChar(subjectsIDs.valueOf(index));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(index));
            fs.writeChar("\t0\t0\t1");
            // Each liability array is indexed by subject, so all arrays must share the subject
            // order of subjectsIDs.
            for (float[] liability : liabilities) {
                fs.writeChar("\t");
                fs.writeChar(liability[index]);
            }
            fs.write('\n');
        }

        fs.close();
    }


    /**
     * Computes, for each phenotype, a liability cut from its prevalence, writes every subject's
     * status or raw liability to outputFile, and appends one status record per subject to
     * caseControlIDs.
     */
    public void outputPhenotypes(IndexableSet<String> subjectsIDs, float[][] liabilities, double[] prevalence, File outputFile, List<int[]> caseControlIDs) throws IOException {
        int phenotypeNum = liabilities.length;
        float[] cuts = new float[phenotypeNum];

        boolean[] hasCut = new boolean[phenotypeNum];

        // calculate cut
        for (int i = 0; i < phenotypeNum; i++) {
            // Sorting a clone keeps the caller's liability arrays in subject order for the row
            // loop below.
            float[] liabilitiesSorted = liabilities[i].clone();
            Arrays.sort(liabilitiesSorted);

            // A prevalence of 1 gives index max(0, -1) = 0, so only subjects tied with the
            // smallest liability become controls.
            if (!Double.isNaN(prevalence[i])) {
                // The cut is the largest liability of the controls. For example, 1000 subjects
                // with prevalence 0.1 give sorted index 899, so the 100 above it are cases.
                cuts[i] = liabilitiesSorted[Math.max(0, (int) Math.round((1 - prevalence[i]) * liabilitiesSorted.length) - 1)];
                hasCut[i] = true;
            } else {
                // Without a cut the phenotype is written as its raw liability and recorded with
                // status 1.
                cuts[i] = Float.NaN;
                hasCut[i] = false;
            }
        }

        WriterStream fs = null;
        fs = new WriterStream(outputFile, WriterStream.Option.DEFAULT);
        fs.writeChar("fid\tiid\tpid\tmid\tsex");
        for (int j = 0; j < phenotypeNum; j++) {
            fs.writeChar("\tdisease" + j);
        }
        fs.writeChar("\n");

        // Row i uses subjectsIDs.valueOf(i), so the liability arrays must be in the same subject
        // order as the ID set.
        for (int i = 0; i < liabilities[0].length; i++) {
            fs.writeChar(subjectsIDs.valueOf(i));
            fs.write('\t');
            fs.writeChar(subjectsIDs.valueOf(i));
            fs.writeChar("\t0\t0\t1");

            int[] indexes = new int[phenotypeNum + 1];

            indexes[0] = i;
            for (int j = 0; j < phenotypeNum; j++) {
                fs.writeChar("\t");
                if (hasCut[j]) {
                    // The comparison is <=, so subjects tied with the cut value are controls and
                    // the case count can fall below prevalence times the subject count.
                    if (liabilities[j][i] <= cuts[j]) {
                        fs.writeChar(1);
                        indexes[j + 1] = 1;
                    } else {
                        fs.writeChar(2);
                        indexes[j + 1] = 2;
                    }
                } else {
                    indexes[j + 1] = 1;
                    fs.writeChar(liabilities[j][i]);
                }
            }

            // Records are added in subject order; the sampling step later shuffles them.
            caseControlIDs.add(indexes);
            fs.write('\n');
        }
        fs.close();
    }

    /**
     * Joins the canonical paths, sizes and modification times of both files with every simulation
     * setting and the configured seed, then hashes the text with ITrack.digest, so editing the
     * output or any setting changes the digest and forces regeneration.
     */
    public String digestPhenotype(File inputFile, File outputFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(inputFile.getCanonicalPath()).append("|").append(inputFile.length()).append("|").append(inputFile.lastModified()).append("|")
                .append(outputFile.getCanonicalPath()).append("|").append(outputFile.length()).append("|").append(outputFile.lastModified()).append("|");
        for (PhenotypeVariantSetting pv : simulationOptions.phenotypeVariantSetting) {
            sb.append(pv.toString()).append("|");
        }
        sb.append(simulationOptions.samplingGroupSetting).append("|");
        sb.append(simulationOptions.samplingSetting == null ? "" : List.wrap(simulationOptions.samplingSetting.toString())).append("|");
        sb.append(simulationOptions.phenotypeCausalSetting == null ? "" : simulationOptions.phenotypeCausalSetting.toString()).append("|");
        // The configured seed is recorded, so with seed 0 the digest stays the same across runs
        // even though the time-based seed differs.
        sb.append(generalIOOptions.randomSeed).append("|");
        return ITrack.digest(sb.toString());
    }
}
