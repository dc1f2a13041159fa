/*
 * Computes association statistics between each variant's genotypes and the first phenotype, and
 * writes them as Assoc fields into a new annotation file. execute reads the current variant file
 * from the Context and reuses an earlier result when the task tracker holds a matching record.
 * Otherwise it builds a field group from the configured method names and runs a GTBAnnotator whose
 * pointer database loads each variant's full genotypes from its source file. For each variant,
 * annotate filters to samples with called genotypes, runs the selected regression,
 * contingency-table, model and ANOVA tests, and pools their p-values with CCT.calculate; it
 * returns true only when that value is neither NaN nor above pCut. The output path and an updated
 * flag go back into the Context.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.PointerDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.stat.ANOVA;
import edu.ixlaza.pmglab.stat.AssociationModel;
import edu.ixlaza.pmglab.stat.CCT;
import edu.ixlaza.pmglab.stat.ContingencyTable;
import edu.ixlaza.pmglab.stat.LinearRegressionGty;
import edu.ixlaza.pmglab.stat.LogisticRegressionGty;
import edu.ixlaza.pmglab.stat.ModelAllelic;
import edu.ixlaza.pmglab.stat.ModelDominant;
import edu.ixlaza.pmglab.stat.ModelRecessive;
import edu.ixlaza.pmglab.stat.ModelTrend;
import edu.ixlaza.pmglab.stat.Summary;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * One instance holds the options and the output path that both execute and digest read.
 */
public class VariantAssocTask1 implements ITask {
    /**
     * Genotype coding modes for runLogistic, runLinear and processGenotypeData. Any value other
     * than DOMINANT or RECESSIVE is treated as additive, which leaves allele counts unchanged.
     */
    private static final int ADDITIVE = 0;
    private static final int DOMINANT = 1;
    private static final int RECESSIVE = 2;

    /**
     * Per-thread reusable objects. annotate can run on several threads at once, since submit takes
     * a thread count, so ThreadLocal gives each thread its own model, regression objects and
     * buffers instead of shared mutable ones.
     */
    private static final ThreadLocal<AssociationModel> ASSOCIATION_MODEL_POOL = ThreadLocal.withInitial(AssociationModel::new);
    private static final ThreadLocal<List<double[]>> COV_TMP_POOL = ThreadLocal.withInitial(List::new);
    private static final ThreadLocal<List<Double>> NEW_ROW_POOL = ThreadLocal.withInitial(List::new);
    /**
     * Scratch row buffer, 1000 slots to start. processData replaces it with a larger array, and
     * stores that back, when a design row is longer.
     */
    private static final ThreadLocal<double[]> TEMP_ARRAY_POOL = ThreadLocal.withInitial(() -> new double[1000]);
    private static final ThreadLocal<LinearRegressionGty> LINEAR_REGRESSION_POOL = ThreadLocal.withInitial(LinearRegressionGty::new);
    private static final ThreadLocal<LogisticRegressionGty> LOGISTIC_REGRESSION_POOL = ThreadLocal.withInitial(LogisticRegressionGty::new);

    GeneralIOOptions generalIOOptions;
    LDPruneOptions ldPruneOptions;

    /**
     * Cutoff on the combined p-value. The default of 1 is always overwritten by the constructor
     * with ldPruneOptions.pruneP.
     */
    double pCut = 1;
    /**
     * Target annotation file. execute replaces it with the path the task tracker recorded when an
     * identical earlier run exists.
     */
    File outputFile;

    // INFO fields
    final FieldMeta Logistic_Add_P = FieldMeta.of("Assoc@Logistic_Add_P", FieldType.float64);
    /**
     * Each name carries the Assoc@ prefix. The group built in execute holds only the fields of
     * requested methods plus CCT_P, so other fields never appear in the output.
     */
    final FieldMeta Logistic_Add_Beta = FieldMeta.of("Assoc@Logistic_Add_Beta", FieldType.float64);
    final FieldMeta Logistic_Add_Beta_SE = FieldMeta.of("Assoc@Logistic_Add_Beta_SE", FieldType.float64);
    final FieldMeta Logistic_Add_OR = FieldMeta.of("Assoc@Logistic_Add_OR", FieldType.float64);
    final FieldMeta Logistic_Add_Upper = FieldMeta.of("Assoc@Logistic_Add_OR_Upper", FieldType.float64);
    final FieldMeta Logistic_Add_Lower = FieldMeta.of("Assoc@Logistic_Add_OR_Lower", FieldType.float64);

    final FieldMeta Logistic_Dom_P = FieldMeta.of("Assoc@Logistic_Dom_P", FieldType.float64);
    final FieldMeta Logistic_Dom_Beta = FieldMeta.of("Assoc@Logistic_Dom_Beta", FieldType.float64);
    final FieldMeta Logistic_Dom_Beta_SE = FieldMeta.of("Assoc@Logistic_Dom_Beta_SE", FieldType.float64);
    final FieldMeta Logistic_Dom_OR = FieldMeta.of("Assoc@Logistic_Dom_OR", FieldType.float64);
    final FieldMeta Logistic_Dom_Upper = FieldMeta.of("Assoc@Logistic_Dom_OR_Upper", FieldType.float64);
    final FieldMeta Logistic_Dom_Lower = FieldMeta.of("Assoc@Logistic_Dom_OR_Lower", FieldType.float64);

    final FieldMeta Logistic_Rec_P = FieldMeta.of("Assoc@Logistic_Rec_P", FieldType.float64);
    final FieldMeta Logistic_Rec_Beta = FieldMeta.of("Assoc@Logistic_Rec_Beta", FieldType.float64);
    final FieldMeta Logistic_Rec_Beta_SE = FieldMeta.of("Assoc@Logistic_Rec_Beta_SE", FieldType.float64);
    final FieldMeta Logistic_Rec_OR = FieldMeta.of("Assoc@Logistic_Rec_OR", FieldType.float64);
    final FieldMeta Logistic_Rec_Upper = FieldMeta.of("Assoc@Logistic_Rec_OR_Upper", FieldType.float64);
    final FieldMeta Logistic_Rec_Lower = FieldMeta.of("Assoc@Logistic_Rec_OR_Lower", FieldType.float64);

    /**
     * The trend, allelic, dominant and recessive model p-values come from AssociationModel
     * strategies in annotate. Allelic_Assoc_P comes from a direct 2x2 allele chi-square test.
     */
    final FieldMeta Allelic_Assoc_P = FieldMeta.of("Assoc@Allelic_Assoc_P", FieldType.float64);
    final FieldMeta Model_Trend_P = FieldMeta.of("Assoc@Trend_Model_P", FieldType.float64);
    final FieldMeta Model_Allelic_P = FieldMeta.of("Assoc@Allelic_Model_P", FieldType.float64);
    final FieldMeta Model_Dominant_P = FieldMeta.of("Assoc@Dominant_Model_P", FieldType.float64);
    final FieldMeta Model_Recessive_P = FieldMeta.of("Assoc@Recessive_Model_P", FieldType.float64);
    final FieldMeta Model_Genotypic_P = FieldMeta.of("Assoc@Genotypic_Model_P", FieldType.float64);

    /**
     * These are set only when the phenotype is continuous.
     */
    final FieldMeta ANOVA_P = FieldMeta.of("Assoc@ANOVA_P", FieldType.float64);
    final FieldMeta ANOVA_F = FieldMeta.of("Assoc@ANOVA_FStatistic", FieldType.float64);
    final FieldMeta ANOVA_DFB = FieldMeta.of("Assoc@ANOVA_DFB", FieldType.float64);
    final FieldMeta ANOVA_DFW = FieldMeta.of("Assoc@ANOVA_DFW", FieldType.float64);

    /**
     * Added to the group whatever methods are chosen, because annotate writes it for every variant
     * whose combined p-value is not NaN.
     */
    final FieldMeta CCT_P = FieldMeta.of("Assoc@CCT_P", FieldType.float64);

    /**
     * Linear outputs report the SNP coefficient, which sits at column 1 of the design matrix,
     * right after the intercept.
     */
    final FieldMeta Linear_Add_P = FieldMeta.of("Assoc@Linear_Add_P", FieldType.float64);
    final FieldMeta Linear_Add_Beta = FieldMeta.of("Assoc@Linear_Add_Beta", FieldType.float64);
    final FieldMeta Linear_Add_Beta_SE = FieldMeta.of("Assoc@Linear_Add_Beta_SE", FieldType.float64);
    final FieldMeta Linear_Add_T = FieldMeta.of("Assoc@Linear_Add_T", FieldType.float64);


    final FieldMeta Linear_Rec_P = FieldMeta.of("Assoc@Linear_Rec_P", FieldType.float64);
    final FieldMeta Linear_Rec_Beta = FieldMeta.of("Assoc@Linear_Rec_Beta", FieldType.float64);
    final FieldMeta Linear_Rec_Beta_SE = FieldMeta.of("Assoc@Linear_Rec_Beta_SE", FieldType.float64);
    final FieldMeta Linear_Rec_T = FieldMeta.of("Assoc@Linear_Rec_T", FieldType.float64);

    final FieldMeta Linear_Dom_P = FieldMeta.of("Assoc@Linear_Dom_P", FieldType.float64);
    final FieldMeta Linear_Dom_Beta = FieldMeta.of("Assoc@Linear_Dom_Beta", FieldType.float64);
    final FieldMeta Linear_Dom_Beta_SE = FieldMeta.of("Assoc@Linear_Dom_Beta_SE", FieldType.float64);
    final FieldMeta Linear_Dom_T = FieldMeta.of("Assoc@Linear_Dom_T", FieldType.float64);

    /**
     * With makeDir, the output goes into a subdirectory named after this class, created if absent.
     * pCut is copied from pruneP here so that digest and annotate see the same cutoff.
     */
    public VariantAssocTask1(File outputDir, boolean makeDir, GeneralIOOptions generalIOOptions, LDPruneOptions ldPruneOptions) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.generalIOOptions = generalIOOptions;
        this.ldPruneOptions = ldPruneOptions;
        this.pCut = ldPruneOptions.pruneP;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The preceding task supplies the input under this Context key. The same key is
        // overwritten with this task's output at the end of execute.
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        GTBManager inputManager = new GTBManager(inputFile);
        // A null flag means no earlier task set it, and it counts as not updated.
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        // The record is keyed by class name, the MD5 of the input file and digest(). A changed
        // input or changed association options therefore gives a record that does not match an
        // earlier one.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), this.digest());

        // 检查是否重复执行
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // When a matching record exists, its recorded output path replaces the constructor's path,
        // so the existence check below tests the earlier run's file.
        outputPathOpt.ifPresent(file -> outputFile = file);

        // Recompute when an upstream task rewrote the variant set, when the target file is
        // missing, or when no earlier record matched. Only if none of these holds is the earlier
        // output reused.
        if (updatedVariantSet || !outputFile.exists() || !outputPathOpt.isPresent()) {
            // Gathers the distinct source file IDs from the input metadata. A set ensures each
            // source file is opened and registered once in the database initializer.
            Set<String> filePathIDs = inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> (String) meta.getValue()).toSet();
            // Method names come from the association options. Duplicates collapse in the set, and
            // names not tested below are ignored.
            Set<String> methods = new HashSet<>(Arrays.asList(ldPruneOptions.associationOptionSet.getAssociationMethod()));

            // Each requested method appends its fields in a fixed order. getAllFields hands this
            // group to the annotator.
            FieldGroupMeta fields = new FieldGroupMeta("Assoc");

            boolean hadLogisticAdd = false;
            boolean hasLogisticDom = false;
            boolean hasLogisticRec = false;
            boolean hasAllelic = false;
            boolean hasModelGen = false;
            boolean hasModelTrend = false;
            boolean hasModelDom = false;
            boolean hasModelRec = false;
            boolean hasModelAll = false;
            boolean hasAnova = false;
            boolean hasLinearAdd = false;
            boolean hasLinearDom = false;
            boolean hasLinearRec = false;

            if (methods.contains("logistic-add")) {
                fields.addField(Logistic_Add_P);
                fields.addField(Logistic_Add_Beta);
                fields.addField(Logistic_Add_Beta_SE);
                fields.addField(Logistic_Add_OR);
                fields.addField(Logistic_Add_Lower);
                fields.addField(Logistic_Add_Upper);
                hadLogisticAdd = true;
            }

            if (methods.contains("logistic-dom")) {
                fields.addField(Logistic_Dom_P);
                fields.addField(Logistic_Dom_Beta);
                fields.addField(Logistic_Dom_Beta_SE);
                fields.addField(Logistic_Dom_OR);
                fields.addField(Logistic_Dom_Lower);
                fields.addField(Logistic_Dom_Upper);
                hasLogisticDom = true;
            }

            if (methods.contains("logistic-rec")) {
                fields.addField(Logistic_Rec_P);
                fields.addField(Logistic_Rec_Beta);
                fields.addField(Logistic_Rec_Beta_SE);
                fields.addField(Logistic_Rec_OR);
                fields.addField(Logistic_Rec_Lower);
                fields.addField(Logistic_Rec_Upper);
                hasLogisticRec = true;
            }

            if (methods.contains("linear-add")) {
                fields.addField(Linear_Add_P);
                fields.addField(Linear_Add_Beta);
                fields.addField(Linear_Add_Beta_SE);
                fields.addField(Linear_Add_T);
                hasLinearAdd = true;
            }

            if (methods.contains("linear-rec")) {
                fields.addField(Linear_Rec_P);
                fields.addField(Linear_Rec_Beta);
                fields.addField(Linear_Rec_Beta_SE);
                fields.addField(Linear_Rec_T);
                hasLinearRec = true;
            }

            if (methods.contains("linear-dom")) {
                fields.addField(Linear_Dom_P);
                fields.addField(Linear_Dom_Beta);
                fields.addField(Linear_Dom_Beta_SE);
                fields.addField(Linear_Dom_T);
                hasLinearDom = true;
            }

            if (methods.contains("allelic")) {
                fields.addField(Allelic_Assoc_P);
                hasAllelic = true;
            }

            if (methods.contains("model-gen")) {
                fields.addField(Model_Genotypic_P);
                hasModelGen = true;
            }

            if (methods.contains("model-trend")) {
                fields.addField(Model_Trend_P);
                hasModelTrend = true;
            }

            if (methods.contains("model-dom")) {
                fields.addField(Model_Dominant_P);
                hasModelDom = true;
            }

            if (methods.contains("model-rec")) {
                fields.addField(Model_Recessive_P);
                hasModelRec = true;
            }

            if (methods.contains("model-all")) {
                fields.addField(Model_Allelic_P);
                hasModelAll = true;
            }

            if (methods.contains("anova")) {
                fields.addField(ANOVA_P);
                fields.addField(ANOVA_F);
                fields.addField(ANOVA_DFB);
                fields.addField(ANOVA_DFW);
                hasAnova = true;
            }

            // CCT_P is added unconditionally, even when no method name matched.
            fields.addField(CCT_P);

            // Copies into effectively final locals. The anonymous database class below captures
            // them, and Java only lets inner classes capture variables that are never reassigned,
            // which the flags above are.
            boolean finalHadLogisticAdd = hadLogisticAdd;
            boolean finalHasLogisticDom = hasLogisticDom;
            boolean finalHasLogisticRec = hasLogisticRec;
            boolean finalHasLinearAdd = hasLinearAdd;
            boolean finalHasLinearDom = hasLinearDom;
            boolean finalHasLinearRec = hasLinearRec;
            boolean finalHasAllelic = hasAllelic;
            boolean finalHasModelGen = hasModelGen;
            boolean finalHasModelTrend = hasModelTrend;
            boolean finalHasModelDom = hasModelDom;
            boolean finalHasModelRec = hasModelRec;
            boolean finalHasModelAll = hasModelAll;
            boolean finalHasAnova = hasAnova;

            // Reads the input variants, copies the input metadata into the output, and resolves
            // each variant's source record through the pointer database defined inline. submit
            // runs it with the configured thread count.
            GTBAnnotator
                    .setInput(new GTBReaderOption(inputManager, false, true))
                    .setOutput(outputFile)
                    .addMeta(inputManager.getMeta())
                    .setListener(new AnnotationListener<>("Associated", "Variants"))
                    .addDatabase(new PointerDatabase<Variant>() {

                        // Chooses which registered table holds the variant's full record. The
                        // value is the variant's SOURCE@FILE_ID, the same kind of ID used to name
                        // the tables in the initializer.
                        @Override
                        public Object getSource(Variant variant) {
                            return variant.getProperty("SOURCE@FILE_ID");
                        }

                        // Locates the record inside the chosen source file. The cast requires the
                        // property to be stored as a long.
                        @Override
                        public long getPointer(Variant variant) {
                            return (long) variant.getProperty("SOURCE@FILE_POINTER");
                        }

                        @Override
                        public IFieldCollection getAllFields() {
                            return fields;
                        }

                        // These fields are set when the anonymous instance is created. Java runs
                        // field initializers and the initializer block in textual order, so these
                        // must stay above the block, which calls processIndividualData and reads
                        // useCov, useSex and isContinuous.
                        final boolean useInteraction = ldPruneOptions.associationOptionSet.isUseInter();
                        final boolean useSex = ldPruneOptions.associationOptionSet.isUseSex();
                        final boolean useCov = generalIOOptions.phenoFileSet.covariableNames != null;
                        final int[] interaction = ldPruneOptions.associationOptionSet.getInteractionParameters();
                        final boolean standardBeta = ldPruneOptions.associationOptionSet.getStandardBeta();
                        final int cell = ldPruneOptions.associationOptionSet.getCell();
                        // Per-sample arrays built once by processIndividualData. Index i of
                        // allCov, allPhenotype and allSex describes the individual whose original
                        // index is sampleIds.get(i).
                        double[][] allCov;
                        double[] allPhenotype;
                        double[] allSex;
                        IntList sampleIds;
                        // Whether phenotype 0 is non-binary. It switches phenotype coding in
                        // processIndividualData and gates linear regression, standardization and
                        // ANOVA in annotate.
                        final boolean isContinuous = !GlobalPedIndividuals.isBinaryPhenotypes(0);

                        {
                            // initialize phenotypes and covariates
                            processIndividualData();

                            // Registers one table per source file ID, so that each getSource value
                            // has a table to read from.
                            for (String filePath : filePathIDs) {
                                GTBManager gtbManager = new GTBManager(filePath);
                                this.addTable(filePath, new GTBReaderOption(gtbManager, true, false));
                            }
                        }

                        // Converts phenotypes to z-scores in place when standardized betas were
                        // requested; a value equal to the mean becomes 0. A standard deviation of
                        // 0, meaning all values are equal, leaves the array untouched rather than
                        // dividing by zero.
                        private void standardizePhenotypes(double[] phenotypes) {
                            if (standardBeta) {
                                double mean = Summary.mean(phenotypes);
                                double sd = Summary.sd(phenotypes);
                                if (sd > 0) {
                                    for (int i = 0; i < phenotypes.length; i++) {
                                        phenotypes[i] = (phenotypes[i] - mean) / sd;
                                    }
                                }
                            }
                        }

                        // Recodes allele counts for the chosen mode and returns how many recoded
                        // values are nonzero. For example, [0,1,2,2] gives [0,1,1,1] under
                        // DOMINANT with 3 nonzero, and [0,0,1,1] under RECESSIVE with 2. Values
                        // other than 0, 1 and 2 pass through unchanged.
                        private int processGenotypeData(double[] geno, double[] processedGeno, int mode) {
                            int countNonZero = 0;
                            for (int i = 0; i < geno.length; i++) {
                                switch (mode) {
                                    case DOMINANT:
                                        processedGeno[i] = (geno[i] == 2.0) ? 1.0 : geno[i];
                                        break;
                                    case RECESSIVE:
                                        // Under recessive coding only a count of 2 becomes 1, and
                                        // heterozygotes become 0.
                                        processedGeno[i] = (geno[i] == 1.0) ? 0.0 : (geno[i] == 2.0 ? 1.0 : geno[i]);
                                        break;
                                    default:
                                        processedGeno[i] = geno[i];
                                        break;
                                }
                                // The count is taken after recoding, so a heterozygote counts
                                // under dominant coding but not under recessive.
                                if (processedGeno[i] != 0.0) {
                                    countNonZero++;
                                }
                            }
                            return countNonZero;
                        }

                        // Selects the individuals used for every variant. An individual is dropped
                        // for a NaN phenotype, for missing or NaN covariates when covariates are
                        // used, or for sex code 0 when sex is used. The four lists grow together,
                        // so they stay aligned by position.
                        private void processIndividualData() {
                            IntList idList = new IntList();
                            DoubleList phenotypesTmp = new DoubleList();
                            DoubleList sexTmp = new DoubleList();
                            List<double[]> covTmp = new List<>();

                            int subjectNum = GlobalPedIndividuals.size();

                            for (int i = 0; i < subjectNum; i++) {
                                double val = (double) GlobalPedIndividuals.get(i, "phenotype");
                                if (Double.isNaN(val)) continue;

                                double[] covCode = (double[]) GlobalPedIndividuals.get(i, "covarTraits");
                                // hasNaN treats a null covariate array as missing. With covariates
                                // enabled, an individual without them is therefore dropped.
                                if (useCov && hasNaN(covCode)) continue;

                                int sexCode = (int) GlobalPedIndividuals.get(i, "SEX");
                                if (useSex && sexCode == 0) continue;

                                // A continuous phenotype is kept as its raw value. Covariates are
                                // stored even when unused, and unchecked in that case.
                                if (isContinuous) {
                                    phenotypesTmp.add(val);
                                    idList.add(i);
                                    covTmp.add(covCode);
                                    sexTmp.add(sexCode);
                                } else {
                                    // The int cast truncates, so 2.7 counts as 2. Only codes 1 and
                                    // 2 are kept, mapped to 0 and 1; any other code, such as 0,
                                    // drops the individual from all tests.
                                    int affectedStatus = (int) val;
                                    if (affectedStatus == 1 || affectedStatus == 2) {
                                        // normalize matrix y to 0 or 1
                                        phenotypesTmp.add(affectedStatus - 1);
                                        idList.add(i);
                                        covTmp.add(covCode);
                                        sexTmp.add(sexCode);
                                    }
                                }
                            }

                            // Publishes the shared arrays that every annotate call only reads.
                            allCov = covTmp.toArray(new double[0][0]);
                            allPhenotype = phenotypesTmp.toArray();
                            sampleIds = idList;
                            allSex = sexTmp.toArray();
                        }

                        // Builds each sample's covariate row from sex and other covariates
                        // according to the two switches. The result has one row per sample,
                        // matching geno.
                        private double[][] combineCovariates(double[] sex, double[][] cov, boolean isSexEnabled, boolean isCovEnabled) {
                            if (!isSexEnabled && !isCovEnabled) {
                                // Rows stay null, which processData treats as having no covariates
                                // and turns into [1, SNP].
                                return new double[sex.length][];
                            } else if (!isSexEnabled) {
                                return cov;
                            } else if (!isCovEnabled) {
                                double[][] result = new double[sex.length][1];
                                for (int i = 0; i < sex.length; i++) {
                                    result[i][0] = sex[i];
                                }
                                return result;
                            } else {
                                double[][] combined = new double[sex.length][];
                                for (int i = 0; i < sex.length; i++) {
                                    // Sex takes column 0 and the covariates follow. For example,
                                    // sex 2 with covariates [35, 0.4] gives [2, 35, 0.4]; a null
                                    // covariate row leaves just the sex column.
                                    double[] row = new double[1 + (cov != null && cov[i] != null ? cov[i].length : 0)];
                                    row[0] = sex[i];
                                    if (cov != null && cov[i] != null) {
                                        System.arraycopy(cov[i], 0, row, 1, cov[i].length);
                                    }
                                    combined[i] = row;
                                }
                                return combined;
                            }
                        }

                        // Returns true for a null array as well as for any NaN entry, so callers
                        // treat absent covariates as missing.
                        private boolean hasNaN(double[] array) {
                            if (array == null) return true;
                            for (double value : array) {
                                if (Double.isNaN(value)) return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean annotate(List<BoxRecord> databaseRecords, long pointer, Variant variant) {
                            // Only the first returned record is used. Its GT bytes are looked up
                            // by each individual's original index, which is why sampleIds keeps
                            // original indices.
                            BoxRecord databaseRecord = databaseRecords.get(0);
                            IGenotypes fullGenotypes = IGenotypes.load((Bytes) databaseRecord.get(null, "GT"));

                            DoubleList genoTmp = new DoubleList();
                            DoubleList pheTmp = new DoubleList();
                            List<double[]> covTmp = new List<>();
                            DoubleList sexTmp = new DoubleList();
                            int countNonZero = 0;

                            for (int i = 0; i < sampleIds.size(); i++) {
                                int originalIndex = sampleIds.get(i);
                                Genotype genotypeForSample = fullGenotypes.get(originalIndex);

                                // Samples with no called alleles (AN 0) are left out of every test
                                // for this variant, so the analysed sample set can differ from
                                // variant to variant.
                                if (genotypeForSample.getAN() == 0) continue;

                                // The allele count from getAC is the additive genotype value, and
                                // any nonzero count makes the sample a carrier.
                                int ac = genotypeForSample.getAC();
                                genoTmp.add(ac);
                                if (ac != 0) countNonZero++;

                                // Indexed by i, not originalIndex, because the shared arrays are
                                // positioned by sampleIds order.
                                pheTmp.add(allPhenotype[i]);
                                covTmp.add(allCov[i]);
                                sexTmp.add(allSex[i]);
                            }

                            double[] geno = genoTmp.toArray();
                            double[] phenotypes = pheTmp.toArray();
                            double[][] cov = covTmp.toArray(new double[0][0]);
                            double[] sex = sexTmp.toArray();

                            // 处理协变量
                            cov = combineCovariates(sex, cov, useSex, useCov);

                            // With 3 or fewer carriers, for example exactly 3, muchZero is true,
                            // and additive regressions and ANOVA write NaN instead of fitting.
                            // Dominant and recessive modes recount carriers after recoding.
                            int minNonZero = 3;
                            boolean muchZero = countNonZero <= minNonZero;

                            // Collects the p-value of every test that runs, including NaN values
                            // from failed fits. Tests skipped for too few carriers add nothing.
                            DoubleList pValuesCCT = new DoubleList();

                            // Standardize phenotypes if required for linear regression
                            if (isContinuous && (finalHasLinearAdd || finalHasLinearDom || finalHasLinearRec)) {
                                standardizePhenotypes(phenotypes);
                            }

                            // Logistic tests run in additive, dominant, recessive order regardless
                            // of phenotype type. Each adds at most one p-value.
                            if (finalHadLogisticAdd)
                                runLogistic(variant, geno, cov, phenotypes, ADDITIVE, minNonZero, muchZero, pValuesCCT);
                            if (finalHasLogisticDom)
                                runLogistic(variant, geno, cov, phenotypes, DOMINANT, minNonZero, muchZero, pValuesCCT);
                            if (finalHasLogisticRec)
                                runLogistic(variant, geno, cov, phenotypes, RECESSIVE, minNonZero, muchZero, pValuesCCT);

                            // Linear tests need a continuous phenotype. For binary phenotypes
                            // their fields stay unset.
                            if (finalHasLinearAdd && isContinuous)
                                runLinear(variant, geno, cov, phenotypes, ADDITIVE, minNonZero, muchZero, pValuesCCT);
                            if (finalHasLinearDom && isContinuous)
                                runLinear(variant, geno, cov, phenotypes, DOMINANT, minNonZero, muchZero, pValuesCCT);
                            if (finalHasLinearRec && isContinuous)
                                runLinear(variant, geno, cov, phenotypes, RECESSIVE, minNonZero, muchZero, pValuesCCT);

                            if (finalHasAllelic || finalHasModelGen || finalHasModelTrend || finalHasModelDom || finalHasModelRec || finalHasModelAll || finalHasAnova) {

                                // Case and control genotype counts come from GTYSUM properties on
                                // the variant, not from the filtered samples above. The int casts
                                // require those properties to hold integers.
                                int AACase = (int) variant.getProperty("GTYSUM@RefHomGtyNum_CASE");
                                int AaCase = (int) variant.getProperty("GTYSUM@HetGtyNum_CASE");
                                int aaCase = (int) variant.getProperty("GTYSUM@AltHomGtyNum_CASE");
                                int AAControl = (int) variant.getProperty("GTYSUM@RefHomGtyNum_CONTROL");
                                int AaControl = (int) variant.getProperty("GTYSUM@HetGtyNum_CONTROL");
                                int aaControl = (int) variant.getProperty("GTYSUM@AltHomGtyNum_CONTROL");

                                // Size passed to each model run. For example, 100 samples with
                                // calls gives 210.
                                int maxSize = (geno.length * 2) + 10;

                                // One model per thread. Each block below sets its strategy,
                                // executes, and reads pVal before the next block overwrites it.
                                AssociationModel associationModel = ASSOCIATION_MODEL_POOL.get();

                                if (finalHasAllelic) {
                                    // Allele table with rows for case and control and columns for
                                    // reference and alternate alleles; each homozygote contributes
                                    // two alleles. For example, case counts 10, 5 and 1 give 25
                                    // reference and 7 alternate alleles. Casting the first operand
                                    // to long makes the whole sum long.
                                    long[][] counts = new long[2][2];
                                    counts[0][0] = (long) AACase + AACase + AaCase;
                                    counts[0][1] = (long) AaCase + aaCase + aaCase;
                                    counts[1][0] = (long) AAControl + AAControl + AaControl;
                                    counts[1][1] = (long) AaControl + aaControl + aaControl;
                                    double p = ContingencyTable.chiSquareTest(counts);
                                    variant.setProperty(Allelic_Assoc_P.fullName(), p);
                                    pValuesCCT.add(p);
                                }

                                if (finalHasModelTrend) {
                                    associationModel.setMethodStrategy(new ModelTrend());
                                    associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                    variant.setProperty(Model_Trend_P.fullName(), associationModel.pVal);
                                    pValuesCCT.add(associationModel.pVal);
                                }

                                if (finalHasModelDom) {
                                    associationModel.setMethodStrategy(new ModelDominant());
                                    associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                    variant.setProperty(Model_Dominant_P.fullName(), associationModel.pVal);
                                    pValuesCCT.add(associationModel.pVal);
                                }

                                if (finalHasModelRec) {
                                    associationModel.setMethodStrategy(new ModelRecessive());
                                    associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                    variant.setProperty(Model_Recessive_P.fullName(), associationModel.pVal);
                                    pValuesCCT.add(associationModel.pVal);
                                }

                                if (finalHasModelAll) {
                                    associationModel.setMethodStrategy(new ModelAllelic());
                                    associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                    variant.setProperty(Model_Allelic_P.fullName(), associationModel.pVal);
                                    pValuesCCT.add(associationModel.pVal);
                                }
                            }

                            if (finalHasAnova && isContinuous) {
                                // ANOVA uses the raw allele counts as groups and is skipped, with
                                // NaN outputs, when carriers are 3 or fewer.
                                if (!muchZero) {
                                    ANOVA anova = new ANOVA(cell);
                                    anova.setConfig(geno, phenotypes);
                                    anova.calculate();
                                    variant.setProperty(ANOVA_P.fullName(), anova.getPVal());
                                    variant.setProperty(ANOVA_F.fullName(), anova.getFStatistic());
                                    variant.setProperty(ANOVA_DFB.fullName(), anova.getDfb());
                                    variant.setProperty(ANOVA_DFW.fullName(), anova.getDfw());
                                    pValuesCCT.add(anova.getPVal());
                                } else {
                                    setAnovaNaNs(variant);
                                }
                            }

                            // Combines every collected p-value. A NaN result returns false before
                            // CCT_P is set.
                            double cctP = CCT.calculate(pValuesCCT, null);
                            if (Double.isNaN(cctP)) {
                                return false;
                            }
                            variant.setProperty(CCT_P.fullName(), cctP);

                            // True when cctP is at most pCut. With pCut 0.05, a cctP of 0.05 gives
                            // true and 0.06 gives false.
                            return !(cctP > pCut);
                        }

                        // Fits one logistic regression for the chosen coding, writes six outputs,
                        // and adds its p-value to the pool. With fewer than 2 samples it returns
                        // without writing or adding anything.
                        private void runLogistic(Variant variant, double[] originalGeno, double[][] cov, double[] phenotypes, int mode, int minNonZero, boolean isMuchZero, DoubleList pValuesCCT) {
                            int logLength = phenotypes.length;
                            if (logLength < 2) return;

                            double[] genoToUse = originalGeno;
                            FieldMeta pField, betaField, seField, orField, lowerField, upperField;

                            if (mode == ADDITIVE) {
                                // Additive mode relies on the carrier count computed in annotate
                                // from the raw allele counts.
                                if (isMuchZero) {
                                    setLogisticNaNs(variant, Logistic_Add_P, Logistic_Add_Beta, Logistic_Add_Beta_SE, Logistic_Add_OR, Logistic_Add_Lower, Logistic_Add_Upper);
                                    return;
                                }
                                pField = Logistic_Add_P;
                                betaField = Logistic_Add_Beta;
                                seField = Logistic_Add_Beta_SE;
                                orField = Logistic_Add_OR;
                                lowerField = Logistic_Add_Lower;
                                upperField = Logistic_Add_Upper;
                            } else {
                                double[] processedGeno = new double[originalGeno.length];
                                // Dominant and recessive modes use their own recoded carrier
                                // count. For example, genotypes [0,1,1,1,2] have 4 carriers under
                                // dominant coding but 1 under recessive, so the recessive fit is
                                // skipped.
                                int nonZeroCount = processGenotypeData(originalGeno, processedGeno, mode);
                                if (nonZeroCount <= minNonZero) {
                                    if (mode == DOMINANT) {
                                        setLogisticNaNs(variant, Logistic_Dom_P, Logistic_Dom_Beta, Logistic_Dom_Beta_SE, Logistic_Dom_OR, Logistic_Dom_Lower, Logistic_Dom_Upper);
                                    } else {
                                        setLogisticNaNs(variant, Logistic_Rec_P, Logistic_Rec_Beta, Logistic_Rec_Beta_SE, Logistic_Rec_OR, Logistic_Rec_Lower, Logistic_Rec_Upper);
                                    }
                                    return;
                                }
                                genoToUse = processedGeno;
                                if (mode == DOMINANT) {
                                    pField = Logistic_Dom_P;
                                    betaField = Logistic_Dom_Beta;
                                    seField = Logistic_Dom_Beta_SE;
                                    orField = Logistic_Dom_OR;
                                    lowerField = Logistic_Dom_Lower;
                                    upperField = Logistic_Dom_Upper;
                                } else {
                                    pField = Logistic_Rec_P;
                                    betaField = Logistic_Rec_Beta;
                                    seField = Logistic_Rec_Beta_SE;
                                    orField = Logistic_Rec_OR;
                                    lowerField = Logistic_Rec_Lower;
                                    upperField = Logistic_Rec_Upper;
                                }
                            }

                            // The design matrix has the intercept in column 0 and the SNP in
                            // column 1. Index 1 below therefore always refers to the SNP effect,
                            // whatever covariates follow.
                            double[][] X = processData(genoToUse, cov, interaction, useInteraction, true);

                            // Perform logistic regression
                            LogisticRegressionGty logisticRegression = LOGISTIC_REGRESSION_POOL.get();
                            // The pooled instance is reset with this variant's data before every
                            // fit, because it still carries state from the previous variant on the
                            // same thread.
                            logisticRegression.reset(X, phenotypes, false);

                            double p = Double.NaN;
                            // If fitting throws, all six fields are set to NaN. A p that was never
                            // assigned stays NaN and is still added to the pool.
                            try {
                                logisticRegression.fitLM5();

                                double[] coef = logisticRegression.getCoefs();
                                double[] se = logisticRegression.getSE();
                                double[] OR = logisticRegression.getOR();
                                double[][] confidenceInterval = logisticRegression.getORConfidenceInterval();

                                p = logisticRegression.getCoefPValueWithTTest(1);

                                variant.setProperty(pField.fullName(), p);
                                variant.setProperty(betaField.fullName(), coef[1]);
                                variant.setProperty(seField.fullName(), se[1]);
                                variant.setProperty(orField.fullName(), OR[1]);
                                variant.setProperty(lowerField.fullName(), confidenceInterval[1][0]);
                                variant.setProperty(upperField.fullName(), confidenceInterval[1][1]);
                            } catch (Exception e) {
                                setLogisticNaNs(variant, pField, betaField, seField, orField, lowerField, upperField);
                            }

                            pValuesCCT.add(p);
                        }

                        // Mirrors runLogistic for continuous phenotypes, with four outputs per
                        // mode. Here reset sits inside the try, so errors it raises also end in
                        // NaN outputs.
                        private void runLinear(Variant variant, double[] originalGeno, double[][] cov, double[] phenotypes, int mode, int minNonZero, boolean isMuchZero, DoubleList pValuesCCT) {
                            int logLength = phenotypes.length;
                            if (logLength < 2) return;

                            double[] genoToUse = originalGeno;
                            FieldMeta pField, betaField, seField, tField;

                            if (mode == ADDITIVE) {
                                if (isMuchZero) {
                                    setLinearNaNs(variant, Linear_Add_P, Linear_Add_Beta, Linear_Add_Beta_SE, Linear_Add_T);
                                    return;
                                }
                                pField = Linear_Add_P;
                                betaField = Linear_Add_Beta;
                                seField = Linear_Add_Beta_SE;
                                tField = Linear_Add_T;
                            } else {
                                double[] processedGeno = new double[originalGeno.length];
                                int nonZeroCount = processGenotypeData(originalGeno, processedGeno, mode);
                                if (nonZeroCount <= minNonZero) {
                                    if (mode == DOMINANT) {
                                        setLinearNaNs(variant, Linear_Dom_P, Linear_Dom_Beta, Linear_Dom_Beta_SE, Linear_Dom_T);
                                    } else {
                                        setLinearNaNs(variant, Linear_Rec_P, Linear_Rec_Beta, Linear_Rec_Beta_SE, Linear_Rec_T);
                                    }
                                    return;
                                }
                                genoToUse = processedGeno;
                                if (mode == DOMINANT) {
                                    pField = Linear_Dom_P;
                                    betaField = Linear_Dom_Beta;
                                    seField = Linear_Dom_Beta_SE;
                                    tField = Linear_Dom_T;
                                } else {
                                    pField = Linear_Rec_P;
                                    betaField = Linear_Rec_Beta;
                                    seField = Linear_Rec_Beta_SE;
                                    tField = Linear_Rec_T;
                                }
                            }

                            double[][] X = processData(genoToUse, cov, interaction, useInteraction, true);
                            LinearRegressionGty linearRegression = LINEAR_REGRESSION_POOL.get();

                            double p = Double.NaN;
                            try {
                                // Resetting each time clears state left by the previous variant in
                                // this thread's pooled instance.
                                linearRegression.reset(X, phenotypes, false);
                                linearRegression.fit();
                                p = linearRegression.calculatePValues()[1]; // Use the p-value of the SNP effect

                                variant.setProperty(pField.fullName(), p);
                                variant.setProperty(betaField.fullName(), linearRegression.beta(1)); // beta for SNP
                                variant.setProperty(seField.fullName(), linearRegression.getSE()[1]);
                                variant.setProperty(tField.fullName(), linearRegression.getTValues()[1]);
                            } catch (Exception e) {
                                setLinearNaNs(variant, pField, betaField, seField, tField);
                            }

                            pValuesCCT.add(p);
                        }

                        // Writes NaN to every output of a skipped or failed logistic test, so each
                        // requested field still gets a value.
                        private void setLogisticNaNs(Variant v, FieldMeta p, FieldMeta beta, FieldMeta se, FieldMeta or, FieldMeta lower, FieldMeta upper) {
                            v.setProperty(p.fullName(), Double.NaN);
                            v.setProperty(beta.fullName(), Double.NaN);
                            v.setProperty(se.fullName(), Double.NaN);
                            v.setProperty(or.fullName(), Double.NaN);
                            v.setProperty(lower.fullName(), Double.NaN);
                            v.setProperty(upper.fullName(), Double.NaN);
                        }

                        // Linear counterpart of setLogisticNaNs, covering p, beta, standard error
                        // and t.
                        private void setLinearNaNs(Variant v, FieldMeta p, FieldMeta beta, FieldMeta se, FieldMeta t) {
                            v.setProperty(p.fullName(), Double.NaN);
                            v.setProperty(beta.fullName(), Double.NaN);
                            v.setProperty(se.fullName(), Double.NaN);
                            v.setProperty(t.fullName(), Double.NaN);
                        }

                        // Fills the four ANOVA fields with NaN when too few carriers make the test
                        // meaningless.
                        private void setAnovaNaNs(Variant v) {
                            v.setProperty(ANOVA_P.fullName(), Double.NaN);
                            v.setProperty(ANOVA_F.fullName(), Double.NaN);
                            v.setProperty(ANOVA_DFB.fullName(), Double.NaN);
                            v.setProperty(ANOVA_DFW.fullName(), Double.NaN);
                        }

                        // Builds one design row per sample. For example, SNP 2 with covariates [1,
                        // 35] and interaction parameter [2] gives [1, 2, 1, 35, 70]. With a null
                        // parameter list it gives [1, 2, 1, 35, 2, 70].
                        private double[][] processData(double[] geno, double[][] covData, int[] paraList, boolean hasInteraction, boolean addIntercept) {
                            // The thread-local list is cleared first because it still holds rows
                            // from this thread's previous call.
                            List<double[]> resultList = COV_TMP_POOL.get();
                            resultList.clear();
                            List<Double> newRow = NEW_ROW_POOL.get();
                            double[] temp = TEMP_ARRAY_POOL.get();

                            for (int i = 0; i < geno.length; i++) {
                                newRow.clear();
                                double SNP = geno[i];
                                double[] COV = covData[i];

                                // Without covariates the row is just the intercept and the SNP,
                                // and no interaction terms are added.
                                if (COV == null || COV.length == 0) {
                                    if (addIntercept) {
                                        resultList.add(new double[]{1.0, SNP});
                                    } else {
                                        resultList.add(new double[]{SNP});
                                    }
                                    continue;
                                }

                                // Row order is SNP, then covariates, then interaction terms. The
                                // intercept is prepended afterwards, so the SNP sits at index 1
                                // when addIntercept is true.
                                newRow.add(SNP);
                                for (double covValue : COV) {
                                    newRow.add(covValue);
                                }

                                if (hasInteraction) {
                                    addInteractionTerms(SNP, COV, paraList, newRow);
                                }

                                // Grows the scratch buffer and stores it back into the pool, so
                                // later calls on this thread reuse the larger array.
                                if (temp.length < newRow.size()) {
                                    temp = new double[newRow.size()];
                                    TEMP_ARRAY_POOL.set(temp);
                                }

                                // Unboxes the row into the scratch buffer. Only the first
                                // newRow.size() slots are valid, which is why the copies below use
                                // that length.
                                for (int j = 0; j < newRow.size(); j++) {
                                    temp[j] = newRow.get(j);
                                }

                                double[] row;
                                if (addIntercept) {
                                    row = new double[newRow.size() + 1];
                                    row[0] = 1.0;
                                    System.arraycopy(temp, 0, row, 1, newRow.size());
                                } else {
                                    row = new double[newRow.size()];
                                    System.arraycopy(temp, 0, row, 0, row.length);
                                }

                                resultList.add(row);
                            }
                            return resultList.toArray(new double[resultList.size()][]);
                        }

                        // Appends SNP-by-covariate products. A null or empty parameter list uses
                        // every covariate, in order.
                        private void addInteractionTerms(double SNP, double[] COV, int[] paraList, List<Double> newRow) {
                            if (paraList == null || paraList.length == 0) {
                                for (double covValue : COV) {
                                    newRow.add(SNP * covValue);
                                }
                            } else {
                                for (int param : paraList) {
                                    // Parameters are 1-based covariate positions, and out-of-range
                                    // values, including 0, are ignored. For example, SNP 2 with
                                    // covariates [1, 35] and parameters [2, 5] adds only 70.
                                    int index = param - 1;
                                    if (index >= 0 && index < COV.length) {
                                        newRow.add(SNP * COV[index]);
                                    }
                                }
                            }
                        }
                    })
                    .submit(generalIOOptions.threads);

            // The result is recorded only after annotation, so a run that throws earlier leaves no
            // completion record.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);

            // Reopens the written file to report how many variants were kept against the input
            // count.
            GTBManager outputManager = new GTBManager(outputFile);
            SetupApplication.GlobalLogger.info("{} out of {} variants are retained after pruning by association p value cutoff {}.",
                    outputManager.numOfVariants(), inputManager.numOfVariants(), pCut);
            // Sets the key this task reads at its start, marking the base variant set as
            // rewritten.
            context.put("UpdatedBaseVariantSet", true);
        } else {
            // The earlier output is reused, so the variant set is marked unchanged.
            context.put("UpdatedBaseVariantSet", false);
        }

        // Either branch hands later tasks this task's output, whether fresh or reused.
        context.put("AnnotationBaseVariantSet", outputFile);
    }

    /**
     * Fingerprint for the task tracker: the association option set's hashCode and pCut, joined by
     * a comma and hashed by ITrack.digest. Only these two values enter it.
     */
    private String digest() {
        StringBuilder sb = new StringBuilder();
        sb.append(ldPruneOptions.associationOptionSet.hashCode()).append(",");
        sb.append(pCut);
        return ITrack.digest(sb.toString());
    }
}
