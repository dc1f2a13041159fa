/*
 * Tests every variant in a GTB file for association with each phenotype and writes the results as
 * float64 fields into a new annotated GTB file. execute first asks the global task tracker whether
 * an earlier run with the same input checksum and settings can be reused. Otherwise it builds one
 * field group per phenotype from the chosen methods and runs an annotator whose anonymous
 * PointerDatabase does the work. That object filters samples, builds covariates and opens the
 * source files once, then, per variant, runs regression, contingency, model and ANOVA tests and
 * combines their p values with CCT. Regression objects live in static per-phenotype thread-local
 * pools, which the constructor must create before execute runs.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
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
import edu.ixlaza.pmglab.stat.LinearRegressionGtyFast;
import edu.ixlaza.pmglab.stat.LogisticRegressionGty;
import edu.ixlaza.pmglab.stat.LogisticRegressionGtyFast;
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
 * Task unit for the executor: the constructor fixes output location and thresholds, and execute
 * reads and writes the shared Context keys AnnotationBaseVariantSet and UpdatedBaseVariantSet.
 */
public class VariantAssocTask implements ITask {
    /**
     * Genotype coding modes passed to processGenotypeData, runLogistic and runLinear; any value
     * other than DOMINANT or RECESSIVE is treated as additive.
     */
    private static final int ADDITIVE = 0;
    private static final int DOMINANT = 1;
    private static final int RECESSIVE = 2;
    /**
     * Per-thread scratch objects, so annotator worker threads can reuse them without sharing;
     * processData grows TEMP_ARRAY_POOL and stores the larger array back into it.
     */
    private static final ThreadLocal<AssociationModel> ASSOCIATION_MODEL_POOL = ThreadLocal.withInitial(AssociationModel::new);
    private static final ThreadLocal<List<double[]>> COV_TMP_POOL = ThreadLocal.withInitial(List::new);
    private static final ThreadLocal<List<Double>> NEW_ROW_POOL = ThreadLocal.withInitial(List::new);
    private static final ThreadLocal<double[]> TEMP_ARRAY_POOL = ThreadLocal.withInitial(() -> new double[1000]);
    /**
     * Arrays indexed by phenotype position; the constructor replaces them, so they hold one
     * ThreadLocal per phenotype and each worker thread lazily gets its own regression object for
     * each phenotype.
     */
    private static ThreadLocal<LinearRegressionGty>[] LINEAR_REGRESSION_POOL;
    private static ThreadLocal<LinearRegressionGtyFast>[] LINEAR_REGRESSION_POOL_FAST;
    private static ThreadLocal<LogisticRegressionGty>[] LOGISTIC_REGRESSION_POOL;
    private static ThreadLocal<LogisticRegressionGtyFast>[] LOGISTIC_REGRESSION_POOL_FAST;
    GeneralIOOptions generalIOOptions;
    LDPruneOptions ldPruneOptions;
    /**
     * Association p cutoff: a variant is kept by annotate only if some phenotype's CCT p is at or
     * below this; it is taken from ldPruneOptions.pruneP.
     */
    double pCut;
    /**
     * Target GTB file; execute may swap it for a path recorded by the task tracker from an earlier
     * run.
     */
    File outputFile;
    /**
     * Column descriptors; only simpleName() and type() are used, to name fields inside each
     * phenotype's "<pheno>_Assoc" group and to build the "<pheno>_Assoc@<name>" property keys.
     */
    final FieldMeta Logistic_Add_P;
    final FieldMeta Logistic_Add_Beta;
    final FieldMeta Logistic_Add_Beta_SE;
    final FieldMeta Logistic_Add_OR;
    final FieldMeta Logistic_Add_Upper;
    final FieldMeta Logistic_Add_Lower;

    final FieldMeta Logistic_Dom_P;
    final FieldMeta Logistic_Dom_Beta;
    final FieldMeta Logistic_Dom_Beta_SE;
    final FieldMeta Logistic_Dom_OR;
    final FieldMeta Logistic_Dom_Upper;
    final FieldMeta Logistic_Dom_Lower;

    final FieldMeta Logistic_Rec_P;
    final FieldMeta Logistic_Rec_Beta;
    final FieldMeta Logistic_Rec_Beta_SE;
    final FieldMeta Logistic_Rec_OR;
    final FieldMeta Logistic_Rec_Upper;
    final FieldMeta Logistic_Rec_Lower;

    final FieldMeta Allelic_Assoc_P;
    final FieldMeta Model_Trend_P;
    final FieldMeta Model_Allelic_P;
    final FieldMeta Model_Dominant_P;
    final FieldMeta Model_Recessive_P;
    final FieldMeta Model_Genotypic_P;
    final FieldMeta ANOVA_P;
    final FieldMeta ANOVA_F;
    final FieldMeta ANOVA_DFB;
    final FieldMeta ANOVA_DFW;
    final FieldMeta CCT_P;

    final FieldMeta Linear_Add_P;
    final FieldMeta Linear_Add_Beta;
    final FieldMeta Linear_Add_Beta_SE;
    final FieldMeta Linear_Add_T;
    final FieldMeta Linear_Rec_P;
    final FieldMeta Linear_Rec_Beta;
    final FieldMeta Linear_Rec_Beta_SE;
    final FieldMeta Linear_Rec_T;
    final FieldMeta Linear_Dom_P;
    final FieldMeta Linear_Dom_Beta;
    final FieldMeta Linear_Dom_Beta_SE;
    final FieldMeta Linear_Dom_T;


    /**
     * Allocates the static regression pools sized by GlobalPedIndividuals' phenotype count, so the
     * pedigree data must already be loaded; creating a second task replaces the pools seen by
     * every instance.
     */
    @SuppressWarnings("unchecked")
    public VariantAssocTask(File outputDir, boolean makeDir, GeneralIOOptions generalIOOptions, LDPruneOptions ldPruneOptions) {
        // one regression pool per phenotype
        String[] phenotypeNames = GlobalPedIndividuals.getPhenotypeNames();
        LOGISTIC_REGRESSION_POOL_FAST = new ThreadLocal[phenotypeNames.length];
        LINEAR_REGRESSION_POOL = new ThreadLocal[phenotypeNames.length];
        LINEAR_REGRESSION_POOL_FAST = new ThreadLocal[phenotypeNames.length];
        LOGISTIC_REGRESSION_POOL = new ThreadLocal[phenotypeNames.length];
        for (int i = 0; i < phenotypeNames.length; i++) {
            LOGISTIC_REGRESSION_POOL_FAST[i] = ThreadLocal.withInitial(LogisticRegressionGtyFast::new);
            LINEAR_REGRESSION_POOL[i] = ThreadLocal.withInitial(LinearRegressionGty::new);
            LINEAR_REGRESSION_POOL_FAST[i] = ThreadLocal.withInitial(LinearRegressionGtyFast::new);
            LOGISTIC_REGRESSION_POOL[i] = ThreadLocal.withInitial(LogisticRegressionGty::new);
        }
        this.pCut = 1;
        this.Logistic_Add_P = FieldMeta.of("Logistic_Add_P", FieldType.float64);
        this.Logistic_Add_Beta = FieldMeta.of("Logistic_Add_Beta", FieldType.float64);
        this.Logistic_Add_Beta_SE = FieldMeta.of("Logistic_Add_Beta_SE", FieldType.float64);
        this.Logistic_Add_OR = FieldMeta.of("Logistic_Add_OR", FieldType.float64);
        // The field is named Upper but the written column is Logistic_Add_OR_Upper; output names
        // come from these strings, not from the Java field names.
        this.Logistic_Add_Upper = FieldMeta.of("Logistic_Add_OR_Upper", FieldType.float64);
        this.Logistic_Add_Lower = FieldMeta.of("Logistic_Add_OR_Lower", FieldType.float64);

        this.Logistic_Dom_P = FieldMeta.of("Logistic_Dom_P", FieldType.float64);
        this.Logistic_Dom_Beta = FieldMeta.of("Logistic_Dom_Beta", FieldType.float64);
        this.Logistic_Dom_Beta_SE = FieldMeta.of("Logistic_Dom_Beta_SE", FieldType.float64);
        this.Logistic_Dom_OR = FieldMeta.of("Logistic_Dom_OR", FieldType.float64);
        this.Logistic_Dom_Upper = FieldMeta.of("Logistic_Dom_OR_Upper", FieldType.float64);
        this.Logistic_Dom_Lower = FieldMeta.of("Logistic_Dom_OR_Lower", FieldType.float64);

        this.Logistic_Rec_P = FieldMeta.of("Logistic_Rec_P", FieldType.float64);
        this.Logistic_Rec_Beta = FieldMeta.of("Logistic_Rec_Beta", FieldType.float64);
        this.Logistic_Rec_Beta_SE = FieldMeta.of("Logistic_Rec_Beta_SE", FieldType.float64);
        this.Logistic_Rec_OR = FieldMeta.of("Logistic_Rec_OR", FieldType.float64);
        this.Logistic_Rec_Upper = FieldMeta.of("Logistic_Rec_OR_Upper", FieldType.float64);
        this.Logistic_Rec_Lower = FieldMeta.of("Logistic_Rec_OR_Lower", FieldType.float64);

        this.Allelic_Assoc_P = FieldMeta.of("Allelic_Assoc_P", FieldType.float64);
        // Column names put the model after its type (Trend_Model_P), reversed from the Java field
        // names.
        this.Model_Trend_P = FieldMeta.of("Trend_Model_P", FieldType.float64);
        this.Model_Allelic_P = FieldMeta.of("Allelic_Model_P", FieldType.float64);
        this.Model_Dominant_P = FieldMeta.of("Dominant_Model_P", FieldType.float64);
        this.Model_Recessive_P = FieldMeta.of("Recessive_Model_P", FieldType.float64);
        this.Model_Genotypic_P = FieldMeta.of("Genotypic_Model_P", FieldType.float64);
        this.ANOVA_P = FieldMeta.of("ANOVA_P", FieldType.float64);
        this.ANOVA_F = FieldMeta.of("ANOVA_FStatistic", FieldType.float64);
        this.ANOVA_DFB = FieldMeta.of("ANOVA_DFB", FieldType.float64);
        this.ANOVA_DFW = FieldMeta.of("ANOVA_DFW", FieldType.float64);
        this.CCT_P = FieldMeta.of("CCT_P", FieldType.float64);
        this.Linear_Add_P = FieldMeta.of("Linear_Add_P", FieldType.float64);
        this.Linear_Add_Beta = FieldMeta.of("Linear_Add_Beta", FieldType.float64);
        this.Linear_Add_Beta_SE = FieldMeta.of("Linear_Add_Beta_SE", FieldType.float64);
        this.Linear_Add_T = FieldMeta.of("Linear_Add_T", FieldType.float64);
        this.Linear_Rec_P = FieldMeta.of("Linear_Rec_P", FieldType.float64);
        this.Linear_Rec_Beta = FieldMeta.of("Linear_Rec_Beta", FieldType.float64);
        this.Linear_Rec_Beta_SE = FieldMeta.of("Linear_Rec_Beta_SE", FieldType.float64);
        this.Linear_Rec_T = FieldMeta.of("Linear_Rec_T", FieldType.float64);
        this.Linear_Dom_P = FieldMeta.of("Linear_Dom_P", FieldType.float64);
        this.Linear_Dom_Beta = FieldMeta.of("Linear_Dom_Beta", FieldType.float64);
        this.Linear_Dom_Beta_SE = FieldMeta.of("Linear_Dom_Beta_SE", FieldType.float64);
        this.Linear_Dom_T = FieldMeta.of("Linear_Dom_T", FieldType.float64);

        // With makeDir the output goes into a subdirectory named after this class, e.g.
        // <outputDir>/VariantAssocTask/<annotation file name>.
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());
            outputDir.mkdirs();
        }
        outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.generalIOOptions = generalIOOptions;
        this.ldPruneOptions = ldPruneOptions;
        // Replaces the initial cutoff of 1, so the pruning threshold always comes from the LD
        // prune options.
        this.pCut = ldPruneOptions.pruneP;
    }


    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The variant set to annotate comes from the previous pipeline step through the shared
        // context.
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");
        GTBManager inputManager = new GTBManager(inputFile);

        // A missing flag is treated as false, meaning no upstream step changed the variant set in
        // this run.
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        if (updatedVariantSet == null) {
            updatedVariantSet = false;
        }

        // 2.1 task md5
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile), digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);

        // When the tracker knows a matching earlier run, its recorded output path replaces the
        // default one.
        outputPathOpt.ifPresent(file -> outputFile = file);

        // Reuse needs all three: upstream unchanged, the recorded file still on disk and a tracker
        // match; then downstream is told nothing changed and no annotation runs.
        if (!updatedVariantSet && outputFile.exists() && outputPathOpt.isPresent()) {
            context.put("UpdatedBaseVariantSet", false);
        } else {
            // Collects the distinct source file IDs stored in the input metadata; each one is
            // opened later as a lookup table holding the full genotypes.
            Set<String> filePathIDs = inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> ((String) meta.getValue())).toSet();
            // Method names are matched exactly against the literal strings below, e.g.
            // "logistic-add" or "anova"; unknown names add no fields.
            Set<String> methods = new HashSet<>(Arrays.asList(ldPruneOptions.associationOptionSet.getAssociationMethod()));
            String[] phenotypeNames = GlobalPedIndividuals.getPhenotypeNames();
            // These flags record which methods were requested; they are set inside the
            // per-phenotype loop but hold the same value for all phenotypes because methods does
            // not change.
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
            int phenoNum = phenotypeNames.length;
            FieldGroupMetas fieldsAll = new FieldGroupMetas();
            // One field group per phenotype, named "<pheno>_Assoc", holding the columns of every
            // requested method in a fixed order.
            for (int i = 0; i < phenoNum; i++) {
                String phenoName = phenotypeNames[i];
                String groupName = phenoName + "_" + "Assoc";
                FieldGroupMeta fields = new FieldGroupMeta(groupName);
                if (methods.contains("logistic-add")) {
                    // Lower is added before Upper here; the same order is used for all three
                    // logistic modes.
                    fields.addField(Logistic_Add_P.simpleName(), Logistic_Add_P.type());
                    fields.addField(Logistic_Add_Beta.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Add_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Add_OR.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Add_Lower.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Add_Upper.simpleName(), FieldType.float64);
                    hadLogisticAdd = true;
                }

                if (methods.contains("logistic-dom")) {
                    fields.addField(Logistic_Dom_P.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Dom_Beta.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Dom_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Dom_OR.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Dom_Lower.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Dom_Upper.simpleName(), FieldType.float64);
                    hasLogisticDom = true;
                }

                if (methods.contains("logistic-rec")) {
                    fields.addField(Logistic_Rec_P.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Rec_Beta.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Rec_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Rec_OR.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Rec_Lower.simpleName(), FieldType.float64);
                    fields.addField(Logistic_Rec_Upper.simpleName(), FieldType.float64);
                    hasLogisticRec = true;
                }

                if (methods.contains("linear-add")) {
                    fields.addField(Linear_Add_P.simpleName(), FieldType.float64);
                    fields.addField(Linear_Add_Beta.simpleName(), FieldType.float64);
                    fields.addField(Linear_Add_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Linear_Add_T.simpleName(), FieldType.float64);
                    hasLinearAdd = true;
                }
                if (methods.contains("linear-rec")) {
                    fields.addField(Linear_Rec_P.simpleName(), FieldType.float64);
                    fields.addField(Linear_Rec_Beta.simpleName(), FieldType.float64);
                    fields.addField(Linear_Rec_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Linear_Rec_T.simpleName(), FieldType.float64);
                    hasLinearRec = true;
                }
                if (methods.contains("linear-dom")) {
                    fields.addField(Linear_Dom_P.simpleName(), FieldType.float64);
                    fields.addField(Linear_Dom_Beta.simpleName(), FieldType.float64);
                    fields.addField(Linear_Dom_Beta_SE.simpleName(), FieldType.float64);
                    fields.addField(Linear_Dom_T.simpleName(), FieldType.float64);
                    hasLinearDom = true;
                }


                if (methods.contains("allelic")) {
                    fields.addField(Allelic_Assoc_P.simpleName(), FieldType.float64);
                    hasAllelic = true;
                }
                if (methods.contains("model-gen")) {
                    fields.addField(Model_Genotypic_P.simpleName(), FieldType.float64);
                    hasModelGen = true;
                }
                if (methods.contains("model-trend")) {
                    fields.addField(Model_Trend_P.simpleName(), FieldType.float64);
                    hasModelTrend = true;
                }
                if (methods.contains("model-dom")) {
                    fields.addField(Model_Dominant_P.simpleName(), FieldType.float64);
                    hasModelDom = true;
                }

                if (methods.contains("model-rec")) {
                    fields.addField(Model_Recessive_P.simpleName(), FieldType.float64);
                    hasModelRec = true;
                }

                if (methods.contains("model-all")) {
                    fields.addField(Model_Allelic_P.simpleName(), Model_Allelic_P.type());
                    hasModelAll = true;
                }

                if (methods.contains("anova")) {
                    fields.addField(ANOVA_P.simpleName(), ANOVA_P.type());
                    fields.addField(ANOVA_F.simpleName(), ANOVA_F.type());
                    fields.addField(ANOVA_DFB.simpleName(), ANOVA_DFB.type());
                    fields.addField(ANOVA_DFW.simpleName(), ANOVA_DFW.type());
                    hasAnova = true;
                }
                // Every phenotype group gets the combined CCT p column, whatever methods are
                // chosen.
                fields.addField(CCT_P.simpleName(), CCT_P.type());
                fieldsAll.addFields(fields);
            }
            // The anonymous class below can only capture effectively final locals, and the flags
            // above are reassigned in the loop, so final copies are taken.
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
            // Builds and runs the annotation: input variants are read, each is looked up in the
            // source tables through the pointer database and annotate decides the output, with
            // work spread over generalIOOptions.threads threads.
            GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true))
                    .setOutput(outputFile)
                    .addMeta(inputManager.getMeta())
                    .setListener(new AnnotationListener<>("Associated", "Variants"))
                    .addDatabase(new PointerDatabase<>() {
                        @Override
                        public Object getSource(Variant variant) {
                            // Source file ID that selects which added table holds this variant's
                            // record.
                            return variant.getProperty("SOURCE@FILE_ID");
                        }

                        @Override
                        public long getPointer(Variant variant) {
                            // Position of the variant's record within that source file; the cast
                            // assumes the property is stored as a Long.
                            return (long) variant.getProperty("SOURCE@FILE_POINTER");
                        }

                        @Override
                        public IFieldCollection getAllFields() {
                            // Declares every output column for every phenotype so the annotator
                            // can lay out the output file.
                            return fieldsAll;
                        }

                        // Option snapshot taken once when the database object is built; covariates
                        // count as in use whenever covariable names were given.
                        final boolean useInteraction = ldPruneOptions.associationOptionSet.isUseInter();
                        final boolean useSex = ldPruneOptions.associationOptionSet.isUseSex();
                        final boolean useCov = generalIOOptions.phenoFileSet.covariableNames != null;
                        final int[] interaction = ldPruneOptions.associationOptionSet.getInteractionParameters();
                        final boolean standardBeta = ldPruneOptions.associationOptionSet.getStandardBeta();
                        final int cell = ldPruneOptions.associationOptionSet.getCell();
                        // allCov, allPhenotype, allSex and sampleIds are filled by
                        // processIndividualData in the initializer below.
                        double[][] allCov;

                        double[][] allPhenotype;

                        double[] allSex;

                        IntList sampleIds;

                        // Declared before the initializer block on purpose: Java runs field
                        // initializers and instance blocks in textual order, and
                        // processIndividualData needs this array.
                        final boolean[] isBinaryPhenotypes = GlobalPedIndividuals.getIsBinaryPhenotypes();

                        {
                            // Runs before combinedCov is computed, because that initializer reads
                            // allSex and allCov.
                            processIndividualData();
                        }

                        // One covariate row per retained sample, in the same order as allPhenotype
                        // columns and sampleIds.
                        final double[][] combinedCov = combineCovariates(allSex, allCov, useSex, useCov);

                        {
                            // Quantitative traits are standardized only when a linear method is
                            // requested; binary traits are never changed.
                            if (finalHasLinearAdd || finalHasLinearDom || finalHasLinearRec) {
                                standardizePhenotypes(allPhenotype);
                            }
                            // Opens each source GTB so annotate can read the GT field of matching
                            // records.
                            for (String filePath : filePathIDs) {
                                GTBManager gtbManager = new GTBManager(filePath);
                                addTable(filePath, new GTBReaderOption(gtbManager, true, false));
                            }
                        }

                        // Converts each quantitative trait to z-scores in place when standard
                        // betas are asked for; with mean 2 and sd 1 a value 3 becomes 1. A trait
                        // with sd 0 is left as is to avoid division by zero.
                        private void standardizePhenotypes(double[][] phenotypes) {
                            if (standardBeta) {
                                for (int t = 0; t < isBinaryPhenotypes.length; t++) {
                                    if (!isBinaryPhenotypes[t]) {
                                        double mean = Summary.mean(phenotypes[t]);
                                        double sd = Summary.sd(phenotypes[t]);
                                        if (sd > 0) {
                                            for (int i = 0; i < phenotypes[t].length; i++) {
                                                phenotypes[t][i] = (phenotypes[t][i] - mean) / sd;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // recodes allele counts for the dominant (0/1/1) or recessive (0/0/1) model and counts non-zero entries
                        private int processGenotypeData(double[] geno, double[] processedGeno, int mode) {
                            // Example: allele counts [0,1,2] give [0,1,1] with count 2 for
                            // DOMINANT and [0,0,1] with count 1 for RECESSIVE.
                            int countNonZero = 0;
                            for (int i = 0; i < geno.length; i++) {
                                switch (mode) {
                                    case DOMINANT ->
                                            processedGeno[i] = geno[i] == 2 ? 1 : geno[i];
                                    case RECESSIVE ->
                                            processedGeno[i] = geno[i] == 1 ? 0 : (geno[i] == 2 ? 1 : geno[i]);
                                    default ->
                                            processedGeno[i] = geno[i];
                                }
                                if (processedGeno[i] != 0) {
                                    countNonZero++;
                                }
                            }
                            return countNonZero;
                        }

                        // Keeps a sample only if its phenotype array has no NaN, its covariates
                        // have no NaN when covariates are used, and its sex code is not 0 when sex
                        // is used; null arrays count as NaN through hasNaN.
                        private void processIndividualData() {
                            IntList idList = new IntList();
                            List<double[]> phenotypesTmp = new List<>();
                            DoubleList sexTmp = new DoubleList();
                            List<double[]> covTmp = new List<>();

                            // Loop index i is the sample's position in GlobalPedIndividuals, which
                            // is also its index in each variant's genotype list.
                            int subjectNum = GlobalPedIndividuals.size();
                            for (int i = 0; i < subjectNum; i++) {
                                double[] vals = (double[]) GlobalPedIndividuals.get(i, "phenotype");
                                if (!hasNaN(vals)) {
                                    double[] covCode = (double[]) GlobalPedIndividuals.get(i, "covarTraits");
                                    if (!useCov || !hasNaN(covCode)) {
                                        int sexCode = (int) GlobalPedIndividuals.get(i, "SEX");
                                        if (!useSex || sexCode != 0) {
                                            phenotypesTmp.add(vals);
                                            idList.add(i);
                                            // Covariate and sex values are stored even when
                                            // unused, so all temporary lists stay aligned by
                                            // sample.
                                            covTmp.add(covCode);
                                            sexTmp.add(sexCode);
                                        }
                                    }
                                }
                            }

                            // Results are transposed to allPhenotype[trait][sample]; e.g. two
                            // retained samples with phenotypes {1,0.5} and {0,1.2} give rows {1,0}
                            // and {0.5,1.2}.
                            allCov = covTmp.toArray(new double[0][0]);
                            allPhenotype = new double[isBinaryPhenotypes.length][phenotypesTmp.size()];
                            subjectNum = phenotypesTmp.size();
                            for (int i = 0; i < subjectNum; i++) {
                                for (int j = 0; j < isBinaryPhenotypes.length; j++) {
                                    allPhenotype[j][i] = phenotypesTmp.get(i)[j];
                                }
                            }

                            // sampleIds maps a retained sample's position back to its original
                            // index, used by annotate to pick genotypes.
                            sampleIds = idList;
                            allSex = sexTmp.toArray();
                        }

                        // Builds one design row per sample from the enabled pieces; with both
                        // enabled, sex 1 and covariates {40,2} give row {1,40,2}.
                        private double[][] combineCovariates(double[] sex, double[][] cov, boolean isSexEnabled, boolean isCovEnabled) {
                            if (!isSexEnabled && !isCovEnabled) {
                                // With neither enabled, rows are null, which processData and
                                // jointInteractiveGTY treat as "no covariates".
                                return new double[sex.length][];
                            } else if (!isSexEnabled) {
                                // Only covariates enabled: the covariate rows are returned as they
                                // are.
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

                        // A null array counts as containing NaN, so samples lacking a phenotype or
                        // covariate array are rejected.
                        private boolean hasNaN(double[] array) {
                            if (array == null) {
                                return true;
                            }
                            for (double value : array) {
                                if (Double.isNaN(value)) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        private boolean allNaN(double[] array) {
                            if (array == null) {
                                return true;
                            }
                            for (double value : array) {
                                if (!Double.isNaN(value)) {
                                    return false;
                                }
                            }
                            return true;
                        }

                        // Builds the retained samples' genotype vector for one variant, runs each
                        // requested test for each phenotype, writes result properties and returns
                        // true when some phenotype's CCT p is at or below pCut.
                        @Override
                        public boolean annotate(List<BoxRecord> databaseRecords, long pointer, Variant variant) {
                            // Only the first matched source record is read; its GT bytes hold
                            // genotypes for all samples in original order.
                            BoxRecord databaseRecord = databaseRecords.get(0);
                            IGenotypes fullGenotypes = IGenotypes.load(((Bytes) databaseRecord.get(null, "GT")));
                            DoubleList genoTmp = new DoubleList();
                            int countNonZero = 0;

                            for (int i = 0; i < sampleIds.size(); i++) {
                                int originalIndex = sampleIds.get(i);
                                Genotype genotypeForSample = fullGenotypes.get(originalIndex);
                                // Samples with no called alleles become NaN, which processData and
                                // screenGenotypeForPhenotypes later drop; otherwise the value is
                                // the alternate allele count, 0, 1 or 2 for diploids.
                                if (genotypeForSample.getAN() == 0) {
                                    genoTmp.add(Double.NaN);
                                } else {
                                    int ac = genotypeForSample.getAC();
                                    genoTmp.add((double) ac);
                                    if (ac != 0) {
                                        countNonZero++;
                                    }
                                }
                            }

                            double[] geno = genoTmp.toArray();
                            int minNonZero = 3;
                            // Variants with three or fewer carriers among called samples are
                            // treated as too sparse; e.g. 3 carriers gives muchZero true and
                            // additive and ANOVA results become NaN.
                            boolean muchZero = countNonZero <= minNonZero;

                            // One p value list per phenotype; every test run for that phenotype
                            // appends to it and CCT combines the list at the end.
                            DoubleList[] pValuesCCT = new DoubleList[phenoNum];
                            for (int t = 0; t < phenoNum; t++) {
                                pValuesCCT[t] = new DoubleList();
                            }

                            // Regression tests run for all phenotypes before the per-phenotype
                            // loop below, filling pValuesCCT first.
                            if (finalHadLogisticAdd) {
                                runLogistic(variant, geno, combinedCov, allPhenotype, ADDITIVE, minNonZero, muchZero, pValuesCCT);
                            }                            if (finalHasLogisticDom) {
                                    runLogistic(variant, geno, combinedCov, allPhenotype, DOMINANT, minNonZero, muchZero, pValuesCCT);
                                }                            if (finalHasLogisticRec) {
                                    runLogistic(variant, geno, combinedCov, allPhenotype, RECESSIVE, minNonZero, muchZero, pValuesCCT);
                                }

                            if (finalHasLinearAdd) {
                                runLinear(variant, geno, combinedCov, allPhenotype, ADDITIVE, minNonZero, muchZero, pValuesCCT);
                            }

                            if (finalHasLinearDom) {
                                runLinear(variant, geno, combinedCov, allPhenotype, DOMINANT, minNonZero, muchZero, pValuesCCT);
                            }                            if (finalHasLinearRec) {
                                    runLinear(variant, geno, combinedCov, allPhenotype, RECESSIVE, minNonZero, muchZero, pValuesCCT);
                                }

                            // Per-phenotype pass for the count-based tests, ANOVA and the CCT
                            // combination.
                            boolean atLeastOneOK = false;
                            for (int t = 0; t < phenoNum; t++) {
                                String groupName = phenotypeNames[t] + "_" + "Assoc@";
                                if (finalHasAllelic || finalHasModelGen || finalHasModelTrend || finalHasModelDom || finalHasModelRec || finalHasModelAll || finalHasAnova) {
                                    // Genotype counts are read from "<pheno>_GTYSUM@..."
                                    // properties an earlier step must have set; unboxing a missing
                                    // one to int throws NullPointerException.
                                    int AACase = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "RefHomGtyNum_CASE");
                                    int AaCase = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "HetGtyNum_CASE");
                                    int aaCase = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "AltHomGtyNum_CASE");
                                    int AAControl = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "RefHomGtyNum_CONTROL");
                                    int AaControl = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "HetGtyNum_CONTROL");
                                    int aaControl = (int) variant.getProperty(phenotypeNames[t] + "_GTYSUM@" + "AltHomGtyNum_CONTROL");
                                    // Size limit passed to the model tests: twice the retained
                                    // sample count plus 10, e.g. 500 samples give 1010.
                                    int maxSize = geno.length * 2 + 10;
                                    // One AssociationModel per thread, reused by switching
                                    // strategy before each execute; pVal is read right after each
                                    // run.
                                    AssociationModel associationModel = ASSOCIATION_MODEL_POOL.get();
                                    if (finalHasAllelic) {
                                        // allele counts: rows case/control, columns ref/alt
                                        long[][] counts = new long[2][2];
                                        // Each homozygote contributes two alleles and each
                                        // heterozygote one; e.g. cases 10 ref-hom, 5 het, 1
                                        // alt-hom give 25 ref and 7 alt alleles.
                                        counts[0][0] = (long) AACase + (long) AACase + AaCase;
                                        counts[0][1] = (long) AaCase + aaCase + (long) aaCase;
                                        counts[1][0] = (long) AAControl + (long) AAControl + AaControl;
                                        counts[1][1] = (long) AaControl + aaControl + (long) aaControl;
                                        double p = ContingencyTable.chiSquareTest(counts);
                                        variant.setProperty(groupName + Allelic_Assoc_P.simpleName(), p);
                                        pValuesCCT[t].add(p);
                                    }
                                    if (finalHasModelTrend) {
                                        associationModel.setMethodStrategy(new ModelTrend());
                                        associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                        variant.setProperty(groupName + Model_Trend_P.simpleName(), associationModel.pVal);
                                        pValuesCCT[t].add(associationModel.pVal);
                                    }

                                    if (finalHasModelDom) {
                                        associationModel.setMethodStrategy(new ModelDominant());
                                        associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                        variant.setProperty(groupName + Model_Dominant_P.simpleName(), associationModel.pVal);
                                        pValuesCCT[t].add(associationModel.pVal);
                                    }

                                    if (finalHasModelRec) {
                                        associationModel.setMethodStrategy(new ModelRecessive());
                                        associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                        variant.setProperty(groupName + Model_Recessive_P.simpleName(), associationModel.pVal);
                                        pValuesCCT[t].add(associationModel.pVal);
                                    }

                                    if (finalHasModelAll) {
                                        associationModel.setMethodStrategy(new ModelAllelic());
                                        associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, cell);
                                        variant.setProperty(groupName + Model_Allelic_P.simpleName(), associationModel.pVal);
                                        pValuesCCT[t].add(associationModel.pVal);
                                    }
                                }

                                // ANOVA uses the full genotype vector against the phenotype;
                                // sparse variants get NaN columns and add no p value to the CCT
                                // list.
                                if (finalHasAnova) {
                                    ANOVA anova = new ANOVA(cell);
                                    if (!muchZero) {
                                        anova.setConfig(geno, allPhenotype[t]);
                                        anova.calculate();
                                        variant.setProperty(groupName + ANOVA_P.simpleName(), anova.getPVal());
                                        variant.setProperty(groupName + ANOVA_F.simpleName(), anova.getFStatistic());
                                        variant.setProperty(groupName + ANOVA_DFB.simpleName(), anova.getDfb());
                                        variant.setProperty(groupName + ANOVA_DFW.simpleName(), anova.getDfw());
                                        pValuesCCT[t].add(anova.getPVal());
                                    } else {
                                        setAnovaNaNs(variant, groupName);
                                    }
                                }

                                // Start above any valid p so a NaN CCT result can never pass the
                                // cutoff; with pCut 0.01 and CCT p 0.004 the variant passes.
                                double minCCTP = 10;
                                // Combined p over all tests recorded for this phenotype, written
                                // even when NaN.
                                double cctP = CCT.calculate(pValuesCCT[t], null);
                                if (!Double.isNaN(cctP) && cctP < minCCTP) {
                                    minCCTP = cctP;
                                }
                                variant.setProperty(groupName + CCT_P.simpleName(), cctP);
                                if (minCCTP <= pCut) {
                                    atLeastOneOK = true;
                                }
                            }
                            // True when at least one phenotype passes, not all of them.
                            return atLeastOneOK;
                        }


                        // Runs one logistic mode for every phenotype: sparse genotypes get NaN
                        // columns, otherwise a fast precomputed score test is tried and
                        // significant results are refitted with the full model.
                        private void runLogistic(Variant variant, double[] originalGeno, double[][] cov, double[][] phenotypes, int mode, int minNonZero, boolean isMuchZero, DoubleList[] pValuesCCT) {
                            // Fewer than two retained samples means nothing can be fitted, so no
                            // columns are written for any phenotype.
                            if (phenotypes[0].length < 2) {
                                return;
                            }
                            for (int t = 0; t < phenotypeNames.length; t++) {
                                String groupName = phenotypeNames[t] + "_Assoc@";
                                double[] genoToUse;
                                FieldMeta pField, betaField, seField, orField, lowerField, upperField;

                                // Additive uses raw allele counts and reuses the sparsity verdict
                                // from annotate; dominant and recessive recode and recount
                                // carriers first.
                                if (mode == ADDITIVE) {
                                    genoToUse = originalGeno;
                                    if (isMuchZero) {
                                        // Writes NaN columns for the current phenotype and then
                                        // returns from the whole method instead of moving to the
                                        // next phenotype.
                                        setLogisticNaNs(variant, Logistic_Add_P, Logistic_Add_Beta, Logistic_Add_Beta_SE, Logistic_Add_OR, Logistic_Add_Lower, Logistic_Add_Upper, groupName);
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
                                    int nonZeroCount = processGenotypeData(originalGeno, processedGeno, mode);

                                    // Recoding can lower the carrier count; e.g. 5 heterozygotes
                                    // and 2 alt homozygotes leave only 2 carriers under RECESSIVE,
                                    // so the mode gets NaN columns.
                                    if (nonZeroCount <= minNonZero) {
                                        if (mode == DOMINANT) {
                                            setLogisticNaNs(variant, Logistic_Dom_P, Logistic_Dom_Beta, Logistic_Dom_Beta_SE, Logistic_Dom_OR, Logistic_Dom_Lower, Logistic_Dom_Upper, groupName);
                                        } else {
                                            setLogisticNaNs(variant, Logistic_Rec_P, Logistic_Rec_Beta, Logistic_Rec_Beta_SE, Logistic_Rec_OR, Logistic_Rec_Lower, Logistic_Rec_Upper, groupName);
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

                                // Row 0 is the tested genotype; with interaction on, further rows
                                // hold genotype times selected covariates.
                                double[][] transposedGty;
                                if (useInteraction) {
                                    transposedGty = jointInteractiveGTY(genoToUse, cov, interaction);
                                } else {
                                    transposedGty = new double[][]{genoToUse};
                                }

                                double p = Double.NaN;
                                // Each thread keeps its own fast model per phenotype; preCalculate
                                // runs once per thread with that phenotype and the shared
                                // covariates, which stay fixed for the whole run.
                                LogisticRegressionGtyFast logisticRegression = LOGISTIC_REGRESSION_POOL_FAST[t].get();
                                if (!logisticRegression.isPreCalculated()) {
                                    logisticRegression.preCalculate(phenotypes[t], cov);
                                }

                                // First row of the fast result holds beta, SE and p in that order.
                                double[] betaSEP = logisticRegression.testSnp(transposedGty)[0];
                                p = betaSEP[2];

                                // non-significant results keep the fast estimate; otherwise refit the full model
                                if (p > 0.05) {
                                    variant.setProperty(groupName + pField.simpleName(), p);
                                    variant.setProperty(groupName + betaField.simpleName(), betaSEP[0]);
                                    variant.setProperty(groupName + seField.simpleName(), betaSEP[1]);
                                    variant.setProperty(groupName + orField.simpleName(), Math.exp(betaSEP[0]));
                                    // Wald 95% interval from the fast estimate; e.g. beta 0.5 and
                                    // SE 0.2 give OR 1.649 with bounds exp(0.108)=1.114 and
                                    // exp(0.892)=2.440.
                                    double orL = Math.exp(betaSEP[0] - 1.96 * betaSEP[1]);
                                    double orU = Math.exp(betaSEP[0] + 1.96 * betaSEP[1]);
                                    variant.setProperty(groupName + lowerField.simpleName(), orL);
                                    variant.setProperty(groupName + upperField.simpleName(), orU);
                                } else {
                                    // The refit uses an explicit intercept and drops samples with
                                    // missing genotype; screenGenotypeForPhenotypes drops the same
                                    // samples so rows and outcomes stay aligned.
                                    double[][] X = processData(genoToUse, cov, interaction, useInteraction, true);
                                    double[] availablePhenotypes = screenGenotypeForPhenotypes(phenotypes[t], genoToUse);
                                    LogisticRegressionGty logisticRegression1 = LOGISTIC_REGRESSION_POOL[t].get();
                                    logisticRegression1.reset(X, availablePhenotypes, false);
                                    try {
                                        // Index 1 is the genotype coefficient because column 0 is
                                        // the intercept.
                                        logisticRegression1.fitLM5();
                                        double[] coef = logisticRegression1.getCoefs();
                                        double[] se = logisticRegression1.getSE();
                                        double[] OR = logisticRegression1.getOR();
                                        double[][] confidenceInterval = logisticRegression1.getORConfidenceInterval();
                                        p = logisticRegression1.getCoefPValueWithTTest(1);
                                        variant.setProperty(groupName + pField.simpleName(), p);
                                        variant.setProperty(groupName + betaField.simpleName(), coef[1]);
                                        variant.setProperty(groupName + seField.simpleName(), se[1]);
                                        variant.setProperty(groupName + orField.simpleName(), OR[1]);
                                        variant.setProperty(groupName + lowerField.simpleName(), confidenceInterval[1][0]);
                                        variant.setProperty(groupName + upperField.simpleName(), confidenceInterval[1][1]);
                                    } catch (Exception e) {
                                        setLogisticNaNs(variant, pField, betaField, seField, orField, lowerField, upperField, groupName);
                                    }
                                }

                                // The p value reaches the CCT list whichever path produced it.
                                pValuesCCT[t].add(p);
                            }
                        }

                        // Linear counterpart of runLogistic with the same sparsity rules, fast
                        // screening and full refit, writing P, beta, SE and t per phenotype.
                        private void runLinear(Variant variant, double[] originalGeno, double[][] cov, double[][] phenotypes, int mode, int minNonZero, boolean isMuchZero, DoubleList[] pValuesCCT) {
                            if (phenotypes[0].length < 2) {
                                return;
                            }
                            for (int t = 0; t < phenotypeNames.length; t++) {
                                String groupName = phenotypeNames[t] + "_Assoc@";
                                double[] genoToUse;
                                FieldMeta pField, betaField, seField, tField;

                                if (mode == ADDITIVE) {
                                    genoToUse = originalGeno;
                                    // As in runLogistic, this returns from the whole method after
                                    // writing NaN for the current phenotype.
                                    if (isMuchZero) {
                                        setLinearNaNs(variant, Linear_Add_P, Linear_Add_Beta, Linear_Add_Beta_SE, Linear_Add_T, groupName);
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
                                            setLinearNaNs(variant, Linear_Dom_P, Linear_Dom_Beta, Linear_Dom_Beta_SE, Linear_Dom_T, groupName);
                                        } else {
                                            setLinearNaNs(variant, Linear_Rec_P, Linear_Rec_Beta, Linear_Rec_Beta_SE, Linear_Rec_T, groupName);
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

                                double p = Double.NaN;
                                LinearRegressionGtyFast linearRegression = LINEAR_REGRESSION_POOL_FAST[t].get();
                                // Fast model precomputed once per thread and phenotype from the
                                // possibly standardized phenotype and shared covariates.
                                if (!linearRegression.isPreCalculated()) {
                                    linearRegression.preCalculate(phenotypes[t], cov);
                                }

                                double[][] transposedGty;
                                if (useInteraction) {
                                    transposedGty = jointInteractiveGTY(genoToUse, cov, interaction);
                                } else {
                                    transposedGty = new double[][]{genoToUse};
                                }
                                double[] betaSEP = linearRegression.testSnp(transposedGty)[0];
                                p = betaSEP[2];
                                // non-significant results keep the fast estimate; otherwise refit the full model
                                if (p > 0.05) {
                                    variant.setProperty(groupName + pField.simpleName(), p);
                                    variant.setProperty(groupName + betaField.simpleName(), betaSEP[0]);
                                    variant.setProperty(groupName + seField.simpleName(), betaSEP[1]);
                                    // t is beta over SE; e.g. beta 0.3 and SE 0.1 give t 3.
                                    variant.setProperty(groupName + tField.simpleName(), betaSEP[0] / betaSEP[1]);
                                } else {
                                    double[][] X = processData(genoToUse, cov, interaction, useInteraction, true);
                                    double[] availablePhenotypes = screenGenotypeForPhenotypes(phenotypes[t], genoToUse);
                                    LinearRegressionGty linearRegression1 = LINEAR_REGRESSION_POOL[t].get();
                                    linearRegression1.reset(X, availablePhenotypes, false);
                                    try {
                                        linearRegression1.fit();
                                        // calculatePValues()[1] is the genotype term, after the
                                        // intercept at index 0.
                                        p = linearRegression1.calculatePValues()[1];
                                        variant.setProperty(groupName + pField.simpleName(), p);
                                        variant.setProperty(groupName + betaField.simpleName(), linearRegression1.beta(1));
                                        variant.setProperty(groupName + seField.simpleName(), linearRegression1.getSE()[1]);
                                        variant.setProperty(groupName + tField.simpleName(), linearRegression1.getTValues()[1]);
                                    } catch (Exception e) {
                                        setLinearNaNs(variant, pField, betaField, seField, tField, groupName);
                                    }
                                }

                                pValuesCCT[t].add(p);
                            }
                        }

                        // Marks every column of one logistic mode as NaN so the output row has all
                        // declared fields.
                        private void setLogisticNaNs(Variant v, FieldMeta p, FieldMeta beta, FieldMeta se, FieldMeta or, FieldMeta lower, FieldMeta upper, String groupName) {
                            v.setProperty(groupName + p.simpleName(), Double.NaN);
                            v.setProperty(groupName + beta.simpleName(), Double.NaN);
                            v.setProperty(groupName + se.simpleName(), Double.NaN);
                            v.setProperty(groupName + or.simpleName(), Double.NaN);
                            v.setProperty(groupName + lower.simpleName(), Double.NaN);
                            v.setProperty(groupName + upper.simpleName(), Double.NaN);
                        }

                        // Same as setLogisticNaNs for the four linear columns.
                        private void setLinearNaNs(Variant v, FieldMeta p, FieldMeta beta, FieldMeta se, FieldMeta tv, String groupName) {
                            v.setProperty(groupName + p.simpleName(), Double.NaN);
                            v.setProperty(groupName + beta.simpleName(), Double.NaN);
                            v.setProperty(groupName + se.simpleName(), Double.NaN);
                            v.setProperty(groupName + tv.simpleName(), Double.NaN);
                        }

                        // Same for the four ANOVA columns.
                        private void setAnovaNaNs(Variant v, String groupName) {
                            v.setProperty(groupName + ANOVA_P.simpleName(), Double.NaN);
                            v.setProperty(groupName + ANOVA_F.simpleName(), Double.NaN);
                            v.setProperty(groupName + ANOVA_DFB.simpleName(), Double.NaN);
                            v.setProperty(groupName + ANOVA_DFW.simpleName(), Double.NaN);
                        }


                        // builds the design matrix rows (optional intercept, genotype, covariates, interactions), skipping missing genotypes
                        private double[][] processData(double[] geno, double[][] covData, int[] paraList, boolean hasInteraction, boolean addIntercept) {
                            // The result list is per thread and cleared on entry, so it must not
                            // be reused after the next call on this thread.
                            List<double[]> resultList = COV_TMP_POOL.get();
                            resultList.clear();
                            List<Double> newRow = NEW_ROW_POOL.get();
                            double[] temp = TEMP_ARRAY_POOL.get();

                            for (int i = 0; i < geno.length; i++) {
                                newRow.clear();
                                double gty = geno[i];
                                if (!Double.isNaN(gty)) {
                                    double[] COV = covData[i];
                                    // Without covariates a row is just {1, g} or {g}; e.g.
                                    // genotype 2 gives {1,2}.
                                    if (COV == null || COV.length == 0) {
                                        if (addIntercept) {
                                            resultList.add(new double[]{1.0, gty});
                                        } else {
                                            resultList.add(new double[]{gty});
                                        }
                                        continue;
                                    } else {
                                        // Row layout before the intercept: genotype, covariates,
                                        // then interaction terms; e.g. g=2, covariates {1,40} and
                                        // parameters {2} give {2,1,40,80}, then {1,2,1,40,80}.
                                        newRow.add(gty);
                                        for (double v : COV) {
                                            newRow.add(v);
                                        }

                                        if (hasInteraction) {
                                            addInteractionTerms(gty, COV, paraList, newRow);
                                        }
                                    }

                                    // The per-thread scratch array only grows and is stored back
                                    // so later calls on this thread reuse it.
                                    if (temp.length < newRow.size()) {
                                        temp = new double[newRow.size()];
                                        TEMP_ARRAY_POOL.set(temp);
                                    }

                                    for (int j = 0; j < newRow.size(); j++) {
                                        temp[j] = newRow.get(j);
                                    }

                                    // Each row is a fresh array, so returned rows do not share
                                    // storage with the scratch buffer.
                                    double[] row;
                                    if (addIntercept) {
                                        row = new double[newRow.size() + 1];
                                        row[0] = 1;
                                        System.arraycopy(temp, 0, row, 1, newRow.size());
                                    } else {
                                        row = new double[newRow.size()];
                                        System.arraycopy(temp, 0, row, 0, row.length);
                                    }

                                    resultList.add(row);
                                }
                            }
                            return resultList.toArray(new double[resultList.size()][]);
                        }

                        // Row 0 is the genotype. Row j+1 is the genotype times the j-th selected
                        // covariate, selected as in addInteractionTerms. Missing genotypes or
                        // covariates make every interaction entry NaN.
                        private double[][] jointInteractiveGTY(double[] geno, double[][] covData, int[] paraList) {
                            // Columns come from interactionColumns; e.g. no parameters and
                            // covariates {3,5} with genotype 1 give rows {1}, {3}, {5}.
                            int[] cols = interactionColumns(covData, paraList);
                            // The genotype row is copied, so later writes to newGty do not touch
                            // the caller's array.
                            double[][] newGty = new double[cols.length + 1][geno.length];

                            System.arraycopy(geno, 0, newGty[0], 0, geno.length);

                            for (int i = 0; i < geno.length; i++) {
                                double gty = geno[i];
                                double[] COV = covData[i];
                                // A missing genotype or an empty covariate row makes the
                                // interaction entries NaN while row 0 keeps the genotype as is.
                                if (Double.isNaN(gty) || COV == null || COV.length == 0) {
                                    for (int j = 0; j < cols.length; j++) {
                                        newGty[j + 1][i] = Double.NaN;
                                    }
                                } else {
                                    for (int j = 0; j < cols.length; j++) {
                                        newGty[j + 1][i] = gty * COV[cols[j]];
                                    }
                                }
                            }
                            return newGty;
                        }

                        // 0-based covariate columns chosen by the 1-based interaction parameters;
                        // none given means all covariates, out-of-range parameters are ignored.
                        private int[] interactionColumns(double[][] covData, int[] paraList) {
                            // Covariate count comes from the first non-empty row, assuming all
                            // rows have the same length; with no covariates the list is empty.
                            int covNum = 0;
                            for (double[] row : covData) {
                                if (row != null && row.length > 0) {
                                    covNum = row.length;
                                    break;
                                }
                            }
                            IntList cols = new IntList();
                            if (paraList == null || paraList.length == 0) {
                                for (int k = 0; k < covNum; k++) {
                                    cols.add(k);
                                }
                            } else {
                                // Example with 3 covariates: parameters {0,2,9} map to indexes -1,
                                // 1 and 8, and only 1 is kept.
                                for (int param : paraList) {
                                    int index = param - 1;
                                    if (index >= 0 && index < covNum) {
                                        cols.add(index);
                                    }
                                }
                            }
                            return cols.toArray();
                        }

                        private int[] screenGenotype0(double[] geno) {
                            IntList missingIndexes = new IntList();
                            for (int i = 0; i < geno.length; i++) {
                                if (Double.isNaN(geno[i])) {
                                    missingIndexes.add(i);
                                }
                            }
                            return missingIndexes.toArray();
                        }

                        private double[] screenGenotypeForPhenotypes(double[] phenotypes, double[] geno) {
                            // Keeps phenotype values only for samples with a called genotype,
                            // matching the rows processData keeps.
                            DoubleList availablePhenotypes = new DoubleList();
                            for (int i = 0; i < geno.length; i++) {
                                if (!Double.isNaN(geno[i])) {
                                    availablePhenotypes.add(phenotypes[i]);
                                }
                            }
                            return availablePhenotypes.toArray();
                        }

                        // interaction parameters are 1-based covariate indexes; none given means all covariates
                        private void addInteractionTerms(double SNP, double[] COV, int[] paraList, List<Double> newRow) {
                            // Same selection as interactionColumns, except the range check uses
                            // this sample's row length.
                            if (paraList == null || paraList.length == 0) {
                                for (double v : COV) {
                                    newRow.add(SNP * v);
                                }
                            } else {
                                for (int param : paraList) {
                                    int index = param - 1;
                                    if (index >= 0 && index < COV.length) {
                                        newRow.add(SNP * COV[index]);
                                    }
                                }
                            }
                        }
                    })
                    .submit(generalIOOptions.threads);
            // Records the finished run so a later run with the same key can reuse outputFile.
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            GTBManager outputManager = new GTBManager(outputFile);
            // Reports how many variants passed the cutoff by comparing output and input counts.
            SetupApplication.GlobalLogger.info("{} out of {} variants are retained after pruning by association p value cutoff {}.", outputManager.numOfVariants(), inputManager.numOfVariants(), pCut);
            // Tells later steps the variant set changed in this run.
            context.put("UpdatedBaseVariantSet", true);
        }
        // Set on both paths so later steps always read the current annotated file.
        context.put("AnnotationBaseVariantSet", outputFile);
    }


    /**
     * Settings key for the task tracker built from phenotype names, covariable names, the
     * association option set's hash and pCut, then hashed through ITrack.digest.
     */
    private String digest() {
        StringBuilder sb = new StringBuilder();
        sb.append(Arrays.toString(GlobalPedIndividuals.getPhenotypeNames())).append("|");
        sb.append(Arrays.toString(GlobalPedIndividuals.getCovariableNames())).append("|");
        sb.append(ldPruneOptions.associationOptionSet.hashCode());
        sb.append(",").append(pCut);
        return ITrack.digest(sb.toString());
    }


}
