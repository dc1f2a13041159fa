package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.PointerDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.listener.AnnotationListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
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
import edu.ixlaza.pmglab.stat.LinearRegression;
import edu.ixlaza.pmglab.stat.LogisticRegression;
import edu.ixlaza.pmglab.stat.ModelAllelic;
import edu.ixlaza.pmglab.stat.ModelDominant;
import edu.ixlaza.pmglab.stat.ModelRecessive;
import edu.ixlaza.pmglab.stat.ModelTrend;
import edu.ixlaza.pmglab.stat.Summary;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Runs association tests on each variant of the base set and writes one Assoc field per selected
 * statistic, plus a combined CCT p value. Only variants whose CCT p is not above pCut are kept.
 */
public class VariantAssocTask0 implements ITask {
    private static final int ADDITIVE = 0, DOMINANT = 1, RECESSIVE = 2;
    private static final ThreadLocal<AssociationModel> ASSOCIATION_MODEL_POOL = ThreadLocal.withInitial(AssociationModel::new);
    private static final ThreadLocal<List<double[]>> COV_TMP_POOL = ThreadLocal.withInitial(List::new);
    private static final ThreadLocal<List<Double>> NEW_ROW_POOL = ThreadLocal.withInitial(List::new);
    private static final ThreadLocal<double[]> TEMP_ARRAY_POOL = ThreadLocal.withInitial(() -> new double[1000]); // 安全初始大小
    GeneralIOOptions generalIOOptions;
    LDPruneOptions ldPruneOptions;
    double pCut = 1;
    File outputFile;
    // 模型
    // logistic regression
    final FieldMeta Logistic_Add_P = FieldMeta.of("Assoc@Logistic_Add_P", FieldType.float64);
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

    // Chi-square
    final FieldMeta Allelic_Assoc_P = FieldMeta.of("Assoc@Allelic_Assoc_P", FieldType.float64);

    // association models
    final FieldMeta Model_Trend_P = FieldMeta.of("Assoc@Trend_Model_P", FieldType.float64);
    final FieldMeta Model_Allelic_P = FieldMeta.of("Assoc@Allelic_Model_P", FieldType.float64);
    final FieldMeta Model_Dominant_P = FieldMeta.of("Assoc@Dominant_Model_P", FieldType.float64);
    final FieldMeta Model_Recessive_P = FieldMeta.of("Assoc@Recessive_Model_P", FieldType.float64);
    final FieldMeta Model_Genotypic_P = FieldMeta.of("Assoc@Genotypic_Model_P", FieldType.float64);
    final FieldMeta ANOVA_P = FieldMeta.of("Assoc@ANOVA_P", FieldType.float64);
    final FieldMeta ANOVA_F = FieldMeta.of("Assoc@ANOVA_FStatistic", FieldType.float64);
    final FieldMeta ANOVA_DFB = FieldMeta.of("Assoc@ANOVA_DFB", FieldType.float64);
    final FieldMeta ANOVA_DFW = FieldMeta.of("Assoc@ANOVA_DFW", FieldType.float64);
    final FieldMeta CCT_P = FieldMeta.of("Assoc@CCT_P", FieldType.float64);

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
     * With makeDir set, output goes into a subdirectory named after this class. The prune p value
     * becomes the retention cutoff.
     */
    public VariantAssocTask0(File outputDir, boolean makeDir, GeneralIOOptions generalIOOptions, LDPruneOptions ldPruneOptions) {
        // 中间结果文件分配
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.generalIOOptions = generalIOOptions;
        this.ldPruneOptions = ldPruneOptions;
        this.pCut = ldPruneOptions.pruneP;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        File inputFile = (File) context.cast("AnnotationBaseVariantSet");

        GTBManager inputManager = new GTBManager(inputFile);
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");
        updatedVariantSet = updatedVariantSet == null ? false : updatedVariantSet;

        // The cache key is the input file MD5 plus digest(). Any option not folded into digest()
        // does not invalidate a cached result.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), digest());
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        outputPathOpt.ifPresent(file -> outputFile = file);
        // Reuses the tracked output only when the upstream set was not changed, the file exists,
        // and the tracker matched the input MD5 plus this option digest.
        if (!updatedVariantSet && outputFile.exists() && outputPathOpt.isPresent()) {
            context.put("UpdatedBaseVariantSet", false);
        } else {
            // Source file IDs come from the input meta. Each one is opened again inside the
            // annotator as a lookup table.
            final Set<String> filePathIDs = inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> (String) meta.getValue()).toSet();
            // 根据配置选择分析方法
            Set<String> methods = new HashSet<String>(Arrays.asList(ldPruneOptions.associationOptionSet.getAssociationMethod()));

            // 设置要计算的字段
            boolean hadLogisticAdd = false;
            FieldGroupMeta fields = new FieldGroupMeta("Assoc");
            // 根据配置决定要计算的字段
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
            // CCT_P is always written, whatever methods are selected.
            fields.addField(CCT_P);

            // Effectively final copies of the method flags, captured by the anonymous database
            // class.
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

            GTBAnnotator.setInput(new GTBReaderOption(inputManager, false, true)).setOutput(outputFile)
                    .addMeta(inputManager.getMeta())
                    // 设置一些参数
                    .setListener(new AnnotationListener<>("Associated", "Variants"))
                    .addDatabase(new PointerDatabase<Variant>() {
                        @Override
                        public Object getSource(Variant variant) {
                            return variant.getProperty("SOURCE@FILE_ID");
                        }

                        @Override
                        public long getPointer(Variant variant) {
                            return (long) variant.getProperty("SOURCE@FILE_POINTER");
                        }

                        @Override
                        public IFieldCollection getAllFields() {
                            return fields;
                        }

                        final boolean useInteraction = ldPruneOptions.associationOptionSet.isUseInter();
                        final boolean useSex = ldPruneOptions.associationOptionSet.isUseSex();
                        final boolean useCov = generalIOOptions.phenoFileSet.covariableNames != null;
                        final int[] interaction = ldPruneOptions.associationOptionSet.getInteractionParameters();

                        final boolean standardBeta = ldPruneOptions.associationOptionSet.getStandardBeta();

                        // 控制参数
                        final int cell = ldPruneOptions.associationOptionSet.getCell();  // 控制ANOVA
                        // These arrays are filled once by processIndividualData and are indexed by
                        // the filtered sample order.
                        double[][] allCov;
                        double[] allPhenotype;
                        double[] allSex;
                        IntList sampleIds;
                        boolean hasMissingPhenotypes = false;
                        // The trait is taken as continuous unless the first phenotype is reported
                        // as binary.
                        final boolean isContinuous = GlobalPedIndividuals.isBinaryPhenotypes(0) ? false : true;

                        {
                            // 处理表型-SNP表，避免载入太多的Null值
                            processIndividualData(isContinuous);

                            // 设置数据库信息
                            for (String filePath : filePathIDs) {
                                // Registers one source table per file ID named in the input meta.
                                // getSource and getPointer then address records in these tables.
                                GTBManager gtbManager = new GTBManager(filePath);
                                addTable(filePath, new GTBReaderOption(gtbManager, true, false));
                            }
                        }


                        /**
                         * 标准化表型数据
                         */
                        private void standardizePhenotypes(double[] phenotypes) {
                            if (ldPruneOptions.associationOptionSet.getStandardBeta()) {
                                double mean = Summary.mean(phenotypes);
                                double sd = Summary.sd(phenotypes);
                                for (int i = 0; i < phenotypes.length; i++) {
                                    phenotypes[i] = ((phenotypes[i] - mean) / sd);
                                }
                            }
                        }

                        /*
                         * 0:添加剂
                         * 1:显性
                         * 2:隐性
                         */
                        private int processGenotypeData(double[] geno, double[] processedGeno, int mode) {
                            int countNonZero = 0;
                            for (int i = 0; i < geno.length; i++) {
                                switch (mode) {
                                    case DOMINANT:
                                        processedGeno[i] = geno[i] == 2 ? 1 : geno[i]; // 显性
                                        break;
                                    case RECESSIVE:
                                        processedGeno[i] = geno[i] == 1 ? 0 : (geno[i] == 2 ? 1 : geno[i]); // 隐性
                                        break;
                                    default:
                                        processedGeno[i] = geno[i]; // 添加剂
                                        break;
                                }
                                if (processedGeno[i] != 0) {
                                    countNonZero++;
                                }
                            }
                            return countNonZero;
                        }

                        /**
                         * 在一开始便将个体中表型存在缺失的个体去除，这样我们保证所有SNP面对的都是统一个表型用于关联计算
                         * @param isContinuous
                         */
                        private void processIndividualData(boolean isContinuous) throws IOException {
                            // 用于表型数据
                            IntList idList = new IntList();
                            DoubleList phenotypesTmp = new DoubleList();
                            DoubleList sexTmp = new DoubleList();
                            List<double[]> covTmp = new List<>();

                            // 获取表型和对应的协变量数据
                            int subjectNum = GlobalPedIndividuals.size();
                            for (int i = 0; i < subjectNum; i++) {
                                double val = (double) GlobalPedIndividuals.get(i, "phenotype");
                                if (!Double.isNaN(val)) {
                                    // 获取对应的
                                    double[] covCode = (double[]) GlobalPedIndividuals.get(i, "covarTraits");
                                    if (!useCov || !hasNaN(covCode)) {  // 协方差无缺失的个体
                                        int sexCode = (int) GlobalPedIndividuals.get(i, "SEX");
                                        if (sexCode != 0 || !useSex) {
                                            // 处理表型信息
                                            if (isContinuous) {
                                                phenotypesTmp.add(val);
                                                idList.add(i);
                                                covTmp.add(covCode);
                                                sexTmp.add(sexCode);
                                            } else {
                                                int affectedStatus = (int) val;
                                                // 对于二分类表型，转换为0/1格式
                                                if (affectedStatus == 2 || affectedStatus == 1) {
                                                    // Status 1 becomes 0 and status 2 becomes 1. Any
                                                    // other binary code drops the sample.
                                                    phenotypesTmp.add(affectedStatus - 1); // 0=对照，1=病例
                                                    idList.add(i);
                                                    covTmp.add(covCode);
                                                    sexTmp.add(sexCode);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // 后续选取的时候只选取这些有表型的样本
                            if (idList.size() != subjectNum) {
                                hasMissingPhenotypes = true;
                            }

                            allCov = covTmp.toArray(new double[0][0]);
                            allPhenotype = phenotypesTmp.toArray();
                            sampleIds = idList;
                            allSex = sexTmp.toArray();
                        }

                        // Builds the per-sample covariate rows in the order: sex first, then
                        // covariates. With neither option on, every row is null, and processData
                        // turns a null row into a genotype-only row.
                        private double[][] combineCovariates(double[] sex, double[][] cov, boolean isSexEnabled, boolean isCovEnabled) {
                            // 如果既不使用性别也不使用协变量
                            if (!isSexEnabled && !isCovEnabled) {
                                return new double[sex.length][];
                            }
                            // 如果只使用协变量不使用性别
                            if (!isSexEnabled && isCovEnabled) {
                                return cov;
                            }
                            // 如果只使用性别不使用协变量
                            if (isSexEnabled && !isCovEnabled) {
                                double[][] result = new double[sex.length][1];
                                for (int i = 0; i < sex.length; i++) {
                                    result[i][0] = sex[i];
                                }
                                return result;
                            }
                            // 同时使用性别和协变量
                            List<double[]> covsList = new List<>();
                            for (int i = 0; i < sex.length; i++) {
                                // Row width is 1 + the covariate count. For example, sex 2 with
                                // covariates {0.5, 3} gives {2, 0.5, 3}.
                                double[] row = new double[1 + (cov != null ? cov[i].length : 0)];
                                row[0] = sex[i];
                                // 如果有协变量，则复制协变量数据
                                if (cov != null) {
                                    System.arraycopy(cov[i], 0, row, 1, cov[i].length);
                                }
                                covsList.add(row);
                            }
                            // 转换为二维数组
                            return covsList.toArray(new double[covsList.size()][]);
                        }

                        private boolean hasNaN(double[] array) {
                            for (double value : array) {
                                if (Double.isNaN(value)) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean annotate(List<BoxRecord> databaseRecords, long pointer, Variant variant) {
                            int currentAltIndex = 1;
                            BoxRecord ind = databaseRecords.get(0);

                            // 用于关联分析，找到对应的ALT的下标
                            IndexableSet<String> originAlleles = (IndexableSet<String>) ind.get("ALLELE");
                            // For a biallelic variant checked against a database record with more
                            // alleles, this finds the database index of the variant's ALT. The
                            // default is 1.
                            if (variant.numOfAlleles() == 2) {
                                if (originAlleles.size() > 2) { // 如果数据库更丰富
                                    if (originAlleles.valueOf(0).length() == variant.alleleOfIndex(0).length()) {
                                        currentAltIndex = originAlleles.indexOf(variant.alleleOfIndex(1));
                                    } else {
                                        // The reference lengths differ, so the ALT is rebuilt by
                                        // appending the extra suffix of the database reference.
                                        // For example, variant ref "A" and alt "T" against
                                        // database ref "AG" looks up "TG".
                                        ByteStream container = ByteStream.getThreadInstance();
                                        container.writeChar(variant.alleleOfIndex(1));
                                        container.writeChar(originAlleles.valueOf(0).substring(variant.alleleOfIndex(0).length()));
                                        currentAltIndex = originAlleles.indexOf(container.getString(container.length()));
                                    }
                                }
                            }
                            IGenotypes genotypes = IGenotypes.load((Bytes) ind.get(null, "GT"));
                            int countNonZero = 0;
                            // A model is fitted only when more than 3 samples carry a non-zero
                            // coded genotype. Otherwise its fields are set to NaN and no p value
                            // goes into the CCT.
                            int minNonZero = 3; // 不超过3的，认为是稀有变异，不计算了
                            double[] geno;
                            double[] processedGeno;
                            double[] phenotypes;
                            double[][] cov;
                            double[] sex;
                            final int[][] genotypeCodes;
                            if (hasMissingPhenotypes) {
                                // Subsetting keeps only the samples that passed the phenotype,
                                // covariate and sex filters.
                                genotypes = genotypes.subGenotypes(sampleIds);
                                genotypeCodes = genotypes.getGenotypeCodes();
                            } else {
                                // 范围为[-1,N-1]
                                genotypeCodes = genotypes.getGenotypeCodes();
                            }
                            // When the counter's AN equals the number of retained samples, all
                            // samples are used as they are. A sample with both codes -1 is skipped
                            // and keeps 0 in geno, so it counts as a reference homozygote here.
                            if (genotypes.counter().getAN() == allPhenotype.length) {
                                geno = new double[genotypeCodes[0].length];
                                for (int i = 0; i < genotypeCodes[0].length; i++) {
                                    // 基因型缺失情况下不处理
                                    if (genotypeCodes[0][i] == -1 && genotypeCodes[1][i] == -1) {
                                        continue;
                                    }
                                    int ac = genotypes.get(i).getAC(currentAltIndex);
                                    geno[i] = ac;
                                    if (ac != 0) {
                                        countNonZero++;
                                    }
                                }
                                processedGeno = new double[geno.length];
                                // 表型数据
                                phenotypes = allPhenotype;
                                // 协变量数据
                                cov = allCov;
                                // 性别数据
                                sex = allSex;
                            } else {
                                // 用于表型数据
                                DoubleList pheTmp = new DoubleList();
                                DoubleList sexTmp = new DoubleList();
                                List<double[]> covTmp = new List<>();
                                DoubleList genoTmp = new DoubleList();
                                for (int i = 0; i < genotypeCodes[0].length; i++) {
                                    // 基因型缺失情况下不处理
                                    if (genotypeCodes[0][i] == -1 && genotypeCodes[1][i] == -1) {
                                        continue;
                                    }
                                    int ac = genotypes.get(i).getAC(currentAltIndex);
                                    genoTmp.add(ac);
                                    pheTmp.add(allPhenotype[i]);
                                    covTmp.add(allCov[i]);
                                    sexTmp.add(allSex[i]);
                                    if (ac != 0) {
                                        countNonZero++;
                                    }
                                }
                                geno = genoTmp.toArray();
                                processedGeno = new double[geno.length];
                                // 表型数据
                                phenotypes = pheTmp.toArray();
                                // 协变量数据
                                cov = covTmp.toArray(new double[0][0]);
                                // 性别数据
                                sex = sexTmp.toArray();
                            }
                            // 组合协变量数据和性别数据
                            cov = combineCovariates(sex, cov, useSex, useCov);

                            // Computed from additive allele counts. The dominant and recessive
                            // blocks recount on their recoded genotypes, because recessive coding
                            // can leave fewer non-zero samples.
                            boolean muchZero = countNonZero <= minNonZero;
                            // p值组
                            DoubleList pValuesCCT = new DoubleList();
                            if (finalHadLogisticAdd) {
                                if (!muchZero) {
                                    double p = Double.NaN;
                                    // X starts with the genotype column, so coefficient index 1 is
                                    // read as the genotype effect in every regression below.
                                    double[][] X = processData(geno, cov, interaction, useInteraction);
                                    LogisticRegression logisticRegression = new LogisticRegression(X, phenotypes, true);
                                    try {
                                        logisticRegression.fitLM5();
                                        double[] coef = logisticRegression.getCoefs();
                                        double[] se = logisticRegression.getSE();
                                        final double[] OR = logisticRegression.getOR();
                                        double[][] confidenceInterval = logisticRegression.getORConfidenceInterval();
                                        p = logisticRegression.getCoefPValueWithTTest(1);

                                        variant.setProperty(Logistic_Add_P.fullName(), p);
                                        variant.setProperty(Logistic_Add_Beta.fullName(), coef[1]);
                                        variant.setProperty(Logistic_Add_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Logistic_Add_OR.fullName(), OR[1]);
                                        variant.setProperty(Logistic_Add_Lower.fullName(), confidenceInterval[1][0]);
                                        variant.setProperty(Logistic_Add_Upper.fullName(), confidenceInterval[1][1]);

                                    } catch (Exception e) {
                                        variant.setProperty(Logistic_Add_P.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Add_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Add_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Add_OR.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Add_Upper.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Add_Lower.fullName(), Float.NaN);
                                    }
                                    // If the fit throws, p is still NaN and is added to the CCT
                                    // list anyway.
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Logistic_Add_P.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Add_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Add_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Add_OR.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Add_Upper.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Add_Lower.fullName(), Float.NaN);
                                }
                            }
                            if (finalHasLogisticDom) {
                                // 显性模型
                                countNonZero = processGenotypeData(geno, processedGeno, DOMINANT);
                                if (countNonZero > minNonZero) {
                                    double p = Double.NaN;
                                    double[][] X = processData(processedGeno, cov, interaction, useInteraction);
                                    LogisticRegression logisticRegression = new LogisticRegression(X, phenotypes, true);
                                    try {
                                        logisticRegression.fitLM5();  // 拟合模型
                                        double[] coef = logisticRegression.getCoefs();  // 获取回归方程系数
                                        double[] OR = logisticRegression.getOR();  // 获取 OR
                                        double[] se = logisticRegression.getSE();
                                        double[][] confidenceInterval = logisticRegression.getORConfidenceInterval();
                                        p = logisticRegression.getCoefPValueWithTTest(1);

                                        variant.setProperty(Logistic_Dom_P.fullName(), p);
                                        variant.setProperty(Logistic_Dom_Beta.fullName(), coef[1]);
                                        variant.setProperty(Logistic_Dom_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Logistic_Dom_OR.fullName(), OR[1]);
                                        variant.setProperty(Logistic_Dom_Lower.fullName(), confidenceInterval[1][0]);
                                        variant.setProperty(Logistic_Dom_Upper.fullName(), confidenceInterval[1][1]);
                                    } catch (Exception e) {
                                        variant.setProperty(Logistic_Dom_P.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Dom_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Dom_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Dom_OR.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Dom_Upper.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Dom_Lower.fullName(), Float.NaN);
                                    }
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Logistic_Dom_P.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Dom_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Dom_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Dom_OR.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Dom_Upper.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Dom_Lower.fullName(), Float.NaN);
                                }
                            }
                            if (finalHasLogisticRec) {
                                countNonZero = processGenotypeData(geno, processedGeno, RECESSIVE);
                                if (countNonZero > minNonZero) {
                                    double p = Double.NaN;
                                    double[][] X = processData(processedGeno, cov, interaction, useInteraction);
                                    LogisticRegression logisticRegression = new LogisticRegression(X, phenotypes, true);
                                    try {
                                        logisticRegression.fitLM5();  // 拟合模型
                                        double[] coef = logisticRegression.getCoefs();  // 获取回归方程系数
                                        double[] OR = logisticRegression.getOR();  // 获取 OR
                                        double[] se = logisticRegression.getSE();
                                        double[][] confidenceInterval = logisticRegression.getORConfidenceInterval();
                                        p = logisticRegression.getCoefPValueWithTTest(1);

                                        variant.setProperty(Logistic_Rec_P.fullName(), p);
                                        variant.setProperty(Logistic_Rec_Beta.fullName(), coef[1]);
                                        variant.setProperty(Logistic_Rec_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Logistic_Rec_OR.fullName(), OR[1]);
                                        variant.setProperty(Logistic_Rec_Lower.fullName(), confidenceInterval[1][0]);
                                        variant.setProperty(Logistic_Rec_Upper.fullName(), confidenceInterval[1][1]);
                                    } catch (Exception e) {
                                        variant.setProperty(Logistic_Rec_P.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Rec_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Rec_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Rec_OR.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Rec_Upper.fullName(), Float.NaN);
                                        variant.setProperty(Logistic_Rec_Lower.fullName(), Float.NaN);
                                    }
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Logistic_Rec_P.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Rec_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Rec_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Rec_OR.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Rec_Upper.fullName(), Float.NaN);
                                    variant.setProperty(Logistic_Rec_Lower.fullName(), Float.NaN);
                                }
                            }
                            // Must come after the logistic blocks, so logistic models see the 0/1
                            // phenotype. This rescales a copy of the array, so allPhenotype itself
                            // is not changed.
                            if (standardBeta && (finalHasLinearAdd || finalHasLinearDom || finalHasLinearRec)) {
                                phenotypes = phenotypes.clone();
                                standardizePhenotypes(phenotypes);
                            }
                            // Linear models and ANOVA run only for a continuous phenotype. A
                            // binary phenotype is never given these fields.
                            if (finalHasLinearAdd && isContinuous) {
                                if (!muchZero) {
                                    double p = Double.NaN;
                                    double[][] X = processData(geno, cov, interaction, useInteraction);
                                    try {
                                        LinearRegression linearRegression = new LinearRegression(X, phenotypes, true);
                                        if (variant.getPosition() == 15956) {
                                            int sssss = 0;
                                            try (PrintWriter pw = new PrintWriter("debug.txt", "UTF-8")) {
                                                for (int i = 0; i < phenotypes.length; i++) {
                                                    pw.println(i + "\t" + X[i][0] + "\t" + phenotypes[i]);
                                                }
                                            }
                                        }
                                        linearRegression.fit();  // 拟合模型
                                        p = linearRegression.calculatePValues()[1];
                                        if(p<0.1){
                                            int i=0;
                                        }
                                        double[] tValues = linearRegression.calculateTValues();
                                        double[] se = linearRegression.getSE();
                                        variant.setProperty(Linear_Add_Beta.fullName(), linearRegression.beta(1));
                                        variant.setProperty(Linear_Add_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Linear_Add_T.fullName(), tValues[1]);
                                        variant.setProperty(Linear_Add_P.fullName(), p);
                                    } catch (Exception e) {
                                        variant.setProperty(Linear_Add_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Add_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Add_T.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Add_P.fullName(), Float.NaN);
                                    }
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Linear_Add_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Add_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Add_T.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Add_P.fullName(), Float.NaN);
                                }
                            }

                            if (finalHasLinearRec && isContinuous) {
                                countNonZero = processGenotypeData(geno, processedGeno, RECESSIVE);
                                if (countNonZero > minNonZero) {
                                    double p = Double.NaN;
                                    double[][] X = processData(processedGeno, cov, interaction, useInteraction);
                                    try {
                                        LinearRegression linearRegression = new LinearRegression(X, phenotypes, true);
                                        linearRegression.fit();  // 拟合模型

                                        p = linearRegression.calculatePValues()[1];
                                        double[] tValues = linearRegression.calculateTValues();
                                        double[] se = linearRegression.getSE();
                                        variant.setProperty(Linear_Rec_Beta.fullName(), linearRegression.beta(1));
                                        variant.setProperty(Linear_Rec_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Linear_Rec_T.fullName(), tValues[1]);
                                        variant.setProperty(Linear_Rec_P.fullName(), p);

                                    } catch (Exception e) {
                                        variant.setProperty(Linear_Rec_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Rec_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Rec_T.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Rec_P.fullName(), Float.NaN);
                                    }
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Linear_Rec_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Rec_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Rec_T.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Rec_P.fullName(), Float.NaN);
                                }
                            }

                            if (finalHasLinearDom && isContinuous) {
                                // 显性模型
                                countNonZero = processGenotypeData(geno, processedGeno, DOMINANT);
                                if (countNonZero > minNonZero) {
                                    double p = Double.NaN;
                                    double[][] X = processData(processedGeno, cov, interaction, useInteraction);
                                    try {
                                        LinearRegression linearRegression = new LinearRegression(X, phenotypes, true);
                                        linearRegression.fit();  // 拟合模型
                                        p = linearRegression.calculatePValues()[1];
                                        double[] tValues = linearRegression.calculateTValues();
                                        double[] se = linearRegression.getSE();
                                        variant.setProperty(Linear_Dom_Beta.fullName(), linearRegression.beta(1));
                                        variant.setProperty(Linear_Dom_Beta_SE.fullName(), se[1]);
                                        variant.setProperty(Linear_Dom_T.fullName(), tValues[1]);
                                        variant.setProperty(Linear_Dom_P.fullName(), p);
                                    } catch (Exception e) {
                                        variant.setProperty(Linear_Dom_Beta.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Dom_Beta_SE.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Dom_T.fullName(), Float.NaN);
                                        variant.setProperty(Linear_Dom_P.fullName(), Float.NaN);
                                    }
                                    pValuesCCT.add(p);
                                } else {
                                    variant.setProperty(Linear_Dom_Beta.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Dom_Beta_SE.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Dom_T.fullName(), Float.NaN);
                                    variant.setProperty(Linear_Dom_P.fullName(), Float.NaN);
                                }
                            }

                            // 计数相关的统计值
                            int AACase = 0;
                            int AaCase = 0;
                            int aaCase = 0;
                            int AAControl = 0;
                            int AaControl = 0;
                            int aaControl = 0;
                            int allNum = 0;
                            int maxSize = 0;
                            int minCell = 0;
                            // The count-based tests read the genotype tallies stored on the
                            // variant under GTYSUM, not the filtered arrays above. Those
                            // properties must be present whenever any of these methods is
                            // selected.
                            if (finalHasAllelic || finalHasModelGen || finalHasModelTrend || finalHasModelDom || finalHasModelRec || finalHasModelAll || finalHasAnova) {

                                // 设置病例组基因型个数
                                AACase = (int) variant.getProperty("GTYSUM@RefHomGtyNum_CASE");
                                AaCase = (int) variant.getProperty("GTYSUM@HetGtyNum_CASE");
                                aaCase = (int) variant.getProperty("GTYSUM@AltHomGtyNum_CASE");

                                // 设置对照组基因型个数
                                AAControl = (int) variant.getProperty("GTYSUM@RefHomGtyNum_CONTROL");
                                AaControl = (int) variant.getProperty("GTYSUM@HetGtyNum_CONTROL");
                                aaControl = (int) variant.getProperty("GTYSUM@AltHomGtyNum_CONTROL");

                                allNum = geno.length;  // 获取总样本数量
                                // For example, 100 samples give maxSize = 210.
                                maxSize = allNum * 2 + 10;
                                minCell = cell;
                            }

                            if (finalHasAnova && isContinuous) {
                                if (!muchZero) {
                                    // ANOVA
                                    ANOVA anova = new ANOVA(minCell);
                                    anova.setConfig(geno, phenotypes);
                                    anova.calculate();

                                    variant.setProperty(ANOVA_P.fullName(), anova.getPVal());
                                    variant.setProperty(ANOVA_F.fullName(), anova.getFStatistic());
                                    variant.setProperty(ANOVA_DFB.fullName(), anova.getDfb());
                                    variant.setProperty(ANOVA_DFW.fullName(), anova.getDfw());

                                    pValuesCCT.add(anova.getPVal());
                                } else {
                                    variant.setProperty(ANOVA_P.fullName(), Double.NaN);
                                    variant.setProperty(ANOVA_F.fullName(), Double.NaN);
                                    variant.setProperty(ANOVA_DFB.fullName(), Double.NaN);
                                    variant.setProperty(ANOVA_DFW.fullName(), Double.NaN);
                                }

                            }


                            if (finalHasAllelic) {
                                // ALLELIC ASSOC
                                // 创建一个2x2的矩阵来保存等位基因的计数
                                long[][] counts = new long[2][2];  // 创建一个2x2的矩阵
                                // 表示计数的统计，行1和行2是不同的组
                                counts[0][0] = AACase + AACase + AaCase;  // 组1（病例）中参考等位基因的总数
                                counts[0][1] = AaCase + aaCase + aaCase;  // 组1（病例）中替代等位基因的总数
                                counts[1][0] = AAControl + AAControl + AaControl;  // 组2（对照）中参考等位基因的总数
                                counts[1][1] = AaControl + aaControl + aaControl;  // 组2（对照）中替代等位基因的总数

                                // 使用安全的卡方检验计算p值
                                double p = ContingencyTable.chiSquareTest(counts);  // 计算卡方检验的p值

                                // 如果卡方检验失败，设置 NaN
                                if (Double.isNaN(p)) {
                                    variant.setProperty(Allelic_Assoc_P.fullName(), Double.NaN);
                                } else {
                                    // 否则设置p值
                                    variant.setProperty(Allelic_Assoc_P.fullName(), p);
                                }
                                pValuesCCT.add(p);
                            }

                            // 创建一个模型对象
                            AssociationModel associationModel = ASSOCIATION_MODEL_POOL.get();

                            if (finalHasModelTrend) {
                                associationModel.setMethodStrategy(new ModelTrend());  // 设置趋势模型
                                associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, minCell);
                                variant.setProperty(Model_Trend_P.fullName(), associationModel.pVal);
                                pValuesCCT.add(associationModel.pVal);

                            }

                            if (finalHasModelDom) {
                                associationModel.setMethodStrategy(new ModelDominant());  // 设置显性模型
                                associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, minCell);
                                variant.setProperty(Model_Dominant_P.fullName(), associationModel.pVal);
                                pValuesCCT.add(associationModel.pVal);

                            }

                            if (finalHasModelRec) {
                                associationModel.setMethodStrategy(new ModelRecessive());  // 设置隐性模型
                                associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, minCell);
                                variant.setProperty(Model_Recessive_P.fullName(), associationModel.pVal);

                                pValuesCCT.add(associationModel.pVal);
                            }

                            if (finalHasModelAll) {
                                associationModel.setMethodStrategy(new ModelAllelic());  // 设置等位基因模型
                                associationModel.execute(AACase, AaCase, aaCase, AAControl, AaControl, aaControl, maxSize, minCell);
                                variant.setProperty(Model_Allelic_P.fullName(), associationModel.pVal);
                                pValuesCCT.add(associationModel.pVal);

                            }
                            // Combines every p value gathered above. If no method produced one,
                            // the list is empty.
                            double cctP = CCT.calculate(pValuesCCT, null);  // 计算 CCT p 值
                            variant.setProperty(CCT_P.fullName(), cctP);
                            // 检查 CCT 的 p 值是否小于等于 pCut
                            return !(cctP > pCut);  // 返回true如果p值小于等于阈值
                        }
                    }).submit(generalIOOptions.threads);
            completeTaskResult.setOutputPath(outputFile);
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            GTBManager outputManager = new GTBManager(outputFile);
            SetupApplication.GlobalLogger.info("{} out of {} variants are retained after pruning by association p value cutoff {}.", outputManager.numOfVariants(), inputManager.numOfVariants(), pCut);
            context.put("UpdatedBaseVariantSet", true);
        }
        context.put("AnnotationBaseVariantSet", outputFile);
    }


    /**
     * Digest covers the hash of associationOptionSet and the retention cutoff.
     */
    private String digest() {
        StringBuilder sb = new StringBuilder();
        sb.append(ldPruneOptions.associationOptionSet.hashCode());
        sb.append(pCut);
        return ITrack.digest(sb.toString());
    }

    /**
     * Builds the design matrix, one row per sample, in this order: genotype, then covariates, then
     * interaction terms. A null or empty covariate row gives a one-column row.
     */
    private double[][] processData(double[] geno, double[][] covData, int[] paraList, boolean hasInteraction) {
        // 使用线程局部变量避免重复创建对象
        List<double[]> resultList = COV_TMP_POOL.get();
        resultList.clear();  // 清空列表
        List<Double> newRow = NEW_ROW_POOL.get();
        double[] temp = TEMP_ARRAY_POOL.get();

        for (int i = 0; i < geno.length; i++) {
            newRow.clear();
            double SNP = geno[i];
            double[] COV = covData[i];

            if (COV == null || COV.length == 0) {
                // 仅包含 SNP 列
                resultList.add(new double[]{SNP});
            } else {
                newRow.add(SNP);
                // 添加协变量
                for (double cov : COV) {
                    newRow.add(cov);
                }
                if (hasInteraction) {
                    addInteractionTerms(SNP, COV, paraList, newRow);
                }
                // 确保 temp 足够大
                if (temp.length < newRow.size()) {
                    temp = new double[newRow.size()];
                    TEMP_ARRAY_POOL.set(temp);
                }

                // 转移到 temp 数组
                for (int j = 0; j < newRow.size(); j++) {
                    temp[j] = newRow.get(j);
                }
                // 添加到结果列表
                double[] row = new double[newRow.size()];
                System.arraycopy(temp, 0, row, 0, newRow.size());
                resultList.add(row);
            }
        }

        return resultList.toArray(new double[resultList.size()][]);
    }


    /**
     * Interaction indices are 1-based, and indices outside the covariate row are ignored. A null
     * or empty list interacts the genotype with every covariate. For example, {1, 3} with two
     * covariates adds only SNP * COV[0].
     */
    private void addInteractionTerms(double SNP, double[] COV, int[] paraList, List<Double> newRow) {
        if (paraList == null || paraList.length == 0) {
            // 交互所有协变量
            for (double cov : COV) {
                newRow.add(SNP * cov);
            }
        } else {
            // 交互指定协变量
            for (int param : paraList) {
                int index = param - 1;
                if (index >= 0 && index < COV.length) {
                    newRow.add(SNP * COV[index]);
                }
            }
        }
    }
}
