/*
 * Trains an ensemble of binary-phenotype classifiers inside an embedded Python interpreter, using
 * either sampled variant genotypes with optional covariates, or covariates alone. execute gets
 * fold assignments from Python and computes chi-square p-values for each fold. For each candidate
 * variant sample size it calls train, which repeatedly calls sample to build genotype matrices and
 * keeps the coordinates of folds whose models improved. The models from the best sample size may
 * then predict new individuals, are saved, and their per-feature gains are written back as
 * annotation fields. Java and Python share state only through named interpreter variables, so each
 * setValue must come before the script section that reads it.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import cern.jet.stat.Gamma;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.PointerDatabase;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.toolkit.GTBAnnotator;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.writer.IHeaderFormatter;
import edu.ixlaza.pmglab.io.text.writer.TextWriter;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PhenoPredictionOptions;
import edu.ixlaza.pmglab.kgga.command.python.toolkit.DirectNumpyBinaryArray;
import edu.ixlaza.pmglab.kgga.command.python.toolkit.DirectNumpyGenotypeArray;
import edu.ixlaza.pmglab.kgga.command.setting.LeadOptionsSet;
import edu.ixlaza.pmglab.kgga.command.setting.PhenoFilesSet;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;
import edu.ixlaza.pmglab.stat.ContingencyTable;
import edu.ixlaza.pmglab.utils.Assert;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import jep.DirectNDArray;
import jep.MainInterpreter;

public class TrainLEAPModelTask implements ITask {
    /**
     * Working directory for this task; every result path below is resolved against it.
     */
    File outputDir;
    /**
     * Annotated copy of the variant set carrying the LEAP gain fields; execute puts it back into
     * the context for the next task.
     */
    File outputFile;
    /**
     * Genotype file built from the variant set; execute replaces it with a tracked path when an
     * earlier run with the same input is found.
     */
    File gtyFile;
    /**
     * Opened on gtyFile inside execute; calAllPValues, sample and the annotator read through it,
     * so they can only run after it is assigned.
     */
    GTBManager manager;
    /**
     * Worker count used for every ThreadQueue, writer and indexer in this task; the value handed
     * to Python is clamped separately.
     */
    int threads;
    /**
     * Paths handed to the Python save section, and the TSV that receives per-individual prediction
     * probabilities.
     */
    File validateSavePath;
    File testSavePath;
    File modelSavePath;
    File variantSavePath;
    File predictResultPath;
    GeneralIOOptions generalIOOptions;
    LeadOptionsSet leadOptionsSet;
    PhenoFilesSet phenoFilesSet;
    /**
     * Variant property names that hold external p-values; when null, every external score stays at
     * the -999 marker.
     */
    String[] pFieldLabels;

    /**
     * Runs the predict command through SetupApplication with a fixed set of input, sample, option
     * and output arguments.
     */
    public static void main(String[] args) throws Exception {
        SetupApplication.execute("predict",
                "-i", "/public2/ukb/wgs/comm/variants.maf05.hg38.gtb",
                "--ped-file", "./AD/merged_all.fam",
                "--sum-file", "file=./AD/merged_filter_standard_p_raw.tsv", "cp12Cols=CHROM,POS", "pbsCols=P", "refG=hg19",
                "--assign-sample", "trainingSample=./AD/merged_data_with_age_sex.fam", "testingSample=./AD/merged_test_data_with_age_sex.fam", "pheno=disease", "covar=age,sex",
                "--elag", "maxEpoch=20", "crossFold=5", "baggingNumber=10", "variantSampleSize=300:1000:200", "impute=y", "downSample=y", "permutNum=100",
                "--threads", "32",
                "-o", "./AD/results"
        );
    }

    /**
     * With makeDir, the output directory becomes a subfolder named after this class and is created
     * if absent; every file path below depends on the directory chosen here.
     */
    public TrainLEAPModelTask(GeneralIOOptions generalIOOptions, String[] pFieldLabels, PhenoPredictionOptions phenoPredictionOptions, File outputDir, boolean makeDir) {
        if (makeDir) {
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
        }

        this.outputDir = outputDir;
        // Both names come from InputOutputFileSet, so downstream tasks that use the same helpers
        // find these files.
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.gtyFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationGtyFileName());

        this.validateSavePath = FileUtils.getSubFile(outputDir, "validate_metrics.tsv");
        this.testSavePath = FileUtils.getSubFile(outputDir, "test_metrics.tsv");
        this.modelSavePath = FileUtils.getSubFile(outputDir, "model_save_list.pth");
        this.variantSavePath = FileUtils.getSubFile(outputDir, "model_need_variant" + ".tsv");
        this.predictResultPath = FileUtils.getSubFile(outputDir, "predict_result.tsv");

        this.generalIOOptions = generalIOOptions;

        // 设置线程数
        this.threads = generalIOOptions.threads;
        // Training, validation, test and prediction samples, their phenotypes and their covariates
        // all come from phenoFilesSet; the model settings come from leadOptionsSet.
        this.leadOptionsSet = phenoPredictionOptions.leadOptionsSet;
        this.phenoFilesSet = phenoPredictionOptions.phenoFilesSet;
        this.pFieldLabels = pFieldLabels;

    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The variant set from the previous task; in the genotype branch it becomes the coordinate
        // source for generateGtyFile and is replaced in the context by outputFile.
        File inputFile = context.cast("AnnotationBaseVariantSet");

        boolean ignoreGty = leadOptionsSet.isIgnoreGty();
        // The covariate-only branch builds its features solely from covariableNames, so ignoring
        // genotypes without covariates would leave no features at all.
        if (ignoreGty && (phenoFilesSet.covariableNames == null)) {
            throw new Exception("ignoreGty=yes but covariate is null!");
        }
        // The Jep native library path must be set before the first interpreter is created, which
        // is why it is resolved here.
        MainInterpreter.setJepLibraryPath(getJepPath());
        // 训练模型
        GlobalPythonInterpreter interpreter = new GlobalPythonInterpreter();

        // K is the cross-fold count and n the number of variant subsets drawn per fold, so every
        // model grid below is K by n; selectSize lists the candidate subset sizes tried one after
        // another.
        int K = leadOptionsSet.getCrossFold();
        int n = leadOptionsSet.getVariantSampleTimes();
        int epoch = leadOptionsSet.getEpoch();
        IntList selectSize = leadOptionsSet.getVariantSampleSize();


        interpreter.setValue("java_K", K);
        interpreter.setValue("java_n", n);
        interpreter.setValue("ignoreGty", ignoreGty);
        long seed = leadOptionsSet.getSeed();
        interpreter.setValue("seed", seed);
        // The thread count given to Python is clamped between 1 and the processor count; for
        // example, threads=32 on 16 cores gives 16, and threads=0 gives 1.
        interpreter.setValue("threads", Math.min(Runtime.getRuntime().availableProcessors(), Math.max(threads, 1)));

        // Script sections keyed by the title that follows each #>>> marker in the bundled script.
        Map<String, String> scripts = getLEAPScriptFromPython();

        // Runs before any other section; every later section and each direct eval share this same
        // interpreter, so they can use whatever these two define.
        interpreter.exec(scripts.get("import"));
        interpreter.exec(scripts.get("function"));
        // Labels follow trainUIDs order, and every fold index read back from Python is a position
        // in this array.
        double[] labels = phenoFilesSet.trainPhenotypes.toArray();
        interpreter.setValue("labels", labels);
        if (leadOptionsSet.isDownSample()) {
            interpreter.setValue("down_sample", true);
        } else {
            interpreter.setValue("down_sample", false);
        }
        // Reads labels and down_sample and leaves the fold split in the Python variable folds.
        interpreter.exec(scripts.get("sample"));

        // folds[k][0] holds the training positions and folds[k][1] the validation positions of
        // fold k, both indexes into trainPhenotypes and trainUIDs, as calAllPValues, sample and
        // trainWithoutGty use them.
        int[][][] folds = interpreter.getValue("folds", int[][][].class);              //拉取下采样和k均分结果

        IndexableSet<String> testDownSampleUIDs = phenoFilesSet.testUIDs;            //下采样后的测试集样本
        DoubleList testDownSamplePhenotypes = phenoFilesSet.testPhenotypes;           //下采样后的测试集样本表型
        double[][] testDownSampleCovariables = phenoFilesSet.testCovariables;  //下采样后的测试集协变量信息
        // With down-sampling, the test set is replaced by the subset whose indices Python returns;
        // without it, the full test UIDs, phenotypes and covariates are used unchanged.
        if (leadOptionsSet.isDownSample()) {
            // 对测试集下采样
            testDownSampleUIDs = new LinkedSet<>();
            testDownSamplePhenotypes = new DoubleList();

            interpreter.setValue("testLabels", phenoFilesSet.testPhenotypes.toArray());
            interpreter.eval("index = balanced_downsample_indices(testLabels)");       //下采样返回[]

            int[] index = interpreter.getValue("index", int[].class);
            for (int i : index) {
                testDownSampleUIDs.add(phenoFilesSet.testUIDs.valueOf(i));
                // The phenotype is truncated to int before being stored again as a double; binary
                // 0/1 labels pass through unchanged.
                testDownSamplePhenotypes.add((int) phenoFilesSet.testPhenotypes.fastGet(i));
            }

            if (phenoFilesSet.covariableNames != null) {
                // Covariates are stored covariate-major as [covariate][sample]; for example, 2
                // covariates and index {3, 7} give a 2 by 2 array holding test samples 3 and 7.
                testDownSampleCovariables = new double[phenoFilesSet.covariableNames.length][index.length];
                for (int covIndex = 0; covIndex < phenoFilesSet.covariableNames.length; covIndex++) {
                    testDownSampleCovariables[covIndex] = new double[index.length];
                    for (int idx = 0; idx < index.length; idx++) {
                        testDownSampleCovariables[covIndex][idx] = phenoFilesSet.testCovariables[covIndex][index[idx]];
                    }
                }
            }
        }

        // A permutNum of 0 drops the P column from both the logged tables and the annotation
        // fields.
        int permutNum = leadOptionsSet.getPermutNum();
        interpreter.setValue("permutation", permutNum);

        // =================== 使用基因信息训练 =====================
        if (!ignoreGty) {
            // 记录输入文件的 MD5 和 digest
            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(this.getClass().getName(), Utility.MD5File(inputFile), digest(inputFile));

            // 检查任务是否已经完成
            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
            if (outputPathOpt.isPresent()) {
                // 如果任务已经完成，使用现有的输出文件
                gtyFile = outputPathOpt.get();
                SetupApplication.GlobalLogger.info("Use existing gty file: {}.", gtyFile.getAbsoluteFile());
            } else {
                // 如果任务尚未完成，生成新的输出文件
                generateGtyFile(context.cast("OutputGTYFile"), context.cast("AnnotationBaseVariantSet"), gtyFile, threads);

                // 记录任务完成的结果
                completeTaskResult.setOutputPath(gtyFile);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            }

            // 设置输入的二进制文件
            manager = new GTBManager(gtyFile);

            SetupApplication.GlobalLogger.info("{} variants will be used for downstream model training.", manager.numOfVariants());

            // One external score per variant in file order; -999 marks variants with no usable
            // external p-value.
            double[] summaryPValues = new double[(int) manager.numOfVariants()];
            Arrays.fill(summaryPValues, -999);
            int validCount = 0;

            // pointer advances on every variant, including those without a valid p-value, so index
            // i always matches the i-th variant of the file.
            int pointer = 0;
            if (pFieldLabels != null) {
                GTBReader sP = new GTBReader(manager);
                Variant spVar;
                while ((spVar = sP.read()) != null) {
                    DoubleList pValues = new DoubleList();
                    for (String pFieldName : pFieldLabels) {
                        // NaN values are skipped, so a variant counts as valid if at least one of
                        // its fields holds a number.
                        double p = spVar.getProperty(pFieldName);
                        if (!Double.isNaN(p)) {
                            // Scores are -log10(p) capped at 200, so p = 0 cannot produce
                            // infinity; for example, p = 1e-5 gives 5.
                            if (p < 1e-200) {
                                pValues.add(200D);
                            } else {
                                pValues.add(-Math.log10(p));
                            }
                        }
                    }

                    if (pValues.size() == 1) {
                        summaryPValues[pointer] = pValues.fastGet(0);
                        validCount++;
                    } else if (pValues.size() > 1) {
                        // When there are several fields, Fisher's method is applied to the raw
                        // p-values recovered from the stored -log10 values, and the combined
                        // p-value is stored as a -log10 score, the same scale as the single-field
                        // case.
                        double sumLogP = 0;
                        for (int i = 0; i < pValues.size(); i++) {
                            sumLogP += -pValues.fastGet(i) * Math.log(10);
                        }

                        double chiSquared = -2 * sumLogP;
                        int degreesOfFreedom = 2 * pValues.size();
                        // Worked example: scores 2 and 3 (p = 0.01 and 0.001) give sumLogP of
                        // about -11.51, a chi-square of 23.03 with 4 degrees of freedom, and Q(2,
                        // 11.51) = e^-11.51 × 12.51, about 1.25e-4, stored as about 3.90.
                        double combinedP = Gamma.incompleteGammaComplement(degreesOfFreedom / 2.0, chiSquared / 2.0);
                        summaryPValues[pointer] = combinedP < 1e-200 ? 200D : -Math.log10(combinedP);
                        validCount++;
                    }

                    pointer++;
                }
                sP.close();

                // Share of variants with at least one valid external p-value; for example, 500 of
                // 2000 logs 25.00.
                SetupApplication.GlobalLogger.info("{}% was used as the external p-value.", String.format("%.2f", (double) validCount / manager.numOfVariants() * 100));
            }

            // Set even when no fields were given, in which case every entry is the -999 marker.
            interpreter.setValue("java_summary_pvalues", summaryPValues);

            if (!leadOptionsSet.getFunctionScore().isEmpty()) {
                // A named function-score field must exist in the genotype file; otherwise a
                // ParameterException stops the task before any training.
                if (!manager.containsField(leadOptionsSet.getFunctionScore())) {
                    throw new ParameterException("Field not found: " + leadOptionsSet.getFunctionScore());
                }

                // 读取位置信息给 python
                GTBReader reader = new GTBReader(manager);
                FloatList caddScore = new FloatList();
                Variant variant;
                while ((variant = reader.read()) != null) {
                    caddScore.add(variant.getProperty(leadOptionsSet.getFunctionScore()));
                }

                // One score per variant keeps the Python array aligned with summaryPValues and
                // with variant indices.
                Assert.that(caddScore.size() == manager.numOfVariants(), "caddScore.size() != variants.size() !");
                reader.close();

                interpreter.setValue("java_cadd_score", caddScore.toArray());
                interpreter.setValue("java_function_score_type", "cadd");
                // The snippet replaces NaN scores with the mean of the rest and maps each score
                // through (tanh(x) + 1) / 2 into the range 0 to 1; for example, 0 maps to 0.5. It
                // needs np and torch to be defined by the earlier sections.
                interpreter.exec("cadd_score = np.array(java_cadd_score)\n" +
                        "# 计算均值（NaN会被自动忽略）\n" +
                        "mean_value = np.nanmean(cadd_score)\n" +
                        "# 用均值填充NaN\n" +
                        "cadd_score_filled = np.where(np.isnan(cadd_score), mean_value, cadd_score)\n" +
                        "# cadd_score_filled = MinMaxScaler().fit_transform(cadd_score_filled.reshape(-1, 1))\n" +
                        "cadd_score = torch.tensor(cadd_score_filled.reshape(-1))\n" +
                        "cadd_score = (torch.tanh(cadd_score) + 1) / 2");
            } else {
                interpreter.setValue("java_function_score_type", "normal");
            }

            // 计算所有 P 值
            double[][] allPValues = calAllPValues(K, folds, manager, phenoFilesSet);

            // testX is allocated once and shared across all sample sizes; train overwrites a
            // fold's slots only when that fold's model improves.
            DirectNDArray[][] testX = new DirectNDArray[K][n];
            // Test labels are built once and reused for every sample size.
            DirectNumpyBinaryArray array = new DirectNumpyBinaryArray(testDownSampleUIDs.size());
            if (!GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                throw new Exception("Error! Phenotype currently only supports binary values.");
            }
            int[] phenotypes = Arrays.stream(testDownSamplePhenotypes.toArray()).mapToInt(value -> (int) value).toArray();
            array.setRange(0, phenotypes);
            DirectNDArray testY = array.getAsDirectNDArray();

            // For each fold and bag, the variant coordinates of the kept model; replaced whenever
            // a sample size beats the best ROC so far.
            Coordinate[][][] advancedCoords = new Coordinate[K][n][];
            int bestIndex = 0;
            double bestRoc = 0.0;

            for (int s = 0; s < selectSize.size(); s++) {
                int sampleSize = selectSize.fastGet(s);
                // Passed to train, which fills it in place only for folds listed in change_index.
                Coordinate[][][] advancedCoordsTemp = new Coordinate[K][n][sampleSize];
                SetupApplication.GlobalLogger.info("Start model training and testing. (SampleSize: {}, Epochs: {}, Folds: {}, Samples: {})", sampleSize, epoch, K, n);

                // train returns the AUC-ROC from the last test round it ran for this sample size.
                double roc = train(epoch, K, n, allPValues, sampleSize, folds, testDownSampleUIDs,
                        testDownSampleCovariables, advancedCoordsTemp, testX, testY, interpreter, scripts);

                if (roc > bestRoc) {
                    bestIndex = s;
                    bestRoc = roc;
                    advancedCoords = advancedCoordsTemp;

                    // Copies the Python-side models, training data and metric tables under global_
                    // names, so that predict, save and get_importance later see the winning sample
                    // size rather than the last one tried.
                    interpreter.eval("global_models_save_list = models_save_list");
                    interpreter.eval("global_x_train_all = X_train_all");
                    interpreter.eval("global_y_train_all = y_train_all");
                    interpreter.eval("global_train_metrics_df = train_df.copy()");
                    interpreter.eval("global_test_metrics_df = test_df.copy()");
                }

                // Resets the metric tables, sampling probabilities, per-fold parameters and model
                // slots, so the next sample size starts training from fresh state.
                interpreter.eval("train_df = train_df.iloc[0:0]");
                interpreter.eval("test_df = test_df.iloc[0:0]");
                interpreter.eval("probabilities_list = []");
                // One parameter pair per fold: beta starts at 1 and gamma is drawn uniformly from
                // 0 to 1.
                interpreter.eval("params_group = [\n" +
                        "    {\n" +
                        "        'beta': torch.nn.Parameter(torch.nn.init.constant_(torch.empty(1), 1)),\n" +
                        "        'gamma': torch.nn.Parameter(torch.nn.init.uniform_(torch.empty(1), 0, 1)),\n" +
                        "    }\n" +
                        "    for _ in range(K)\n" +
                        "]");

                interpreter.eval("best_models_auc_roc = [0 for _ in range(K)]");
                interpreter.eval("models_save_list = [0 for _ in range(K)]");
            }

            int bestSampleSize = selectSize.fastGet(bestIndex);
            SetupApplication.GlobalLogger.info("{} is the optimal number of sampling variants for the model, with the corresponding ROC score: {}", bestSampleSize, bestRoc);

            // 判断是否需要预测
            if (phenoFilesSet.needPredict) {
                // 预测新数据
                DirectNDArray[][] X_predict = new DirectNDArray[K][n];

                // 设置 predict 的 manager
                GTBManager predictManager = new GTBManager(phenoFilesSet.predictingGtyFile);
                // A prediction file without an index is indexed in place, then reopened so the new
                // manager sees the index that GTBFilter.find relies on.
                if (predictManager.getIndexer() == null) {
                    GTBIndexer.setInput(phenoFilesSet.predictingGtyFile).save(threads);
                    // 重新加载
                    predictManager = new GTBManager(phenoFilesSet.predictingGtyFile);
                }

                //把预测样本IID 映射为在 gty 文件中的位置
                IndexableSet<String> predictUIDs = phenoFilesSet.predictUIDs;
                IndexableSet<String> predictIndividuals = predictManager.getIndividuals();
                if (predictIndividuals.isEmpty()) {
                    throw new Exception("The predicted genotype file contains no sample information!");
                }
                // findIndicesIn returns -1 for each prediction UID absent from the genotype file;
                // those samples are logged and left out of every matrix and of the result file.
                IntList predictUIDsIndices = predictUIDs.findIndicesIn(predictIndividuals);

                IndexableSet<String> validUIDs = new LinkedSet<>();
                IndexableSet<String> invalidUIDs = new LinkedSet<>();
                for (int i = 0; i < predictUIDsIndices.size(); i++) {
                    int index = predictUIDsIndices.fastGet(i);
                    if (index == -1) {
                        invalidUIDs.add(predictUIDs.valueOf(i));
                    } else {
                        validUIDs.add(predictUIDs.valueOf(i));
                    }
                }
                if (!invalidUIDs.isEmpty()) {
                    SetupApplication.GlobalLogger.warn("The following samples to be predicted were not found in the predicted genotype file: {}. Subsequent predictions will ignore these samples.", invalidUIDs);
                }

                AtomicInteger notFound = new AtomicInteger(0);
                // Recomputed over validUIDs alone, so row j of each prediction matrix is the j-th
                // valid UID.
                IntList validUIDsIndices = validUIDs.findIndicesIn(predictIndividuals);
                // Positions of the training individuals in the global pedigree list; used only to
                // take genotype frequencies for variants missing from the prediction file.
                IntList trainUIDsIndices = phenoFilesSet.trainUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

                // The union of every model's coordinates, sorted into file order so that each
                // coordinate is looked up once even when several bags share it.
                Set<Coordinate> allCoordsSet = new HashSet<>();
                for (int currentK = 0; currentK < K; currentK++) {
                    for (int currentN = 0; currentN < n; currentN++) {
                        allCoordsSet.addAll(Arrays.asList(advancedCoords[currentK][currentN]));
                    }
                }
                List<Coordinate> allCoords = new ArrayList<>(allCoordsSet);
                allCoords.sort(Coordinate::compareTo);

                // Both caches are filled on this thread before any worker starts, so the fold
                // tasks below only read from them.
                Map<Coordinate, IGenotypes> predictGenotypesCache = new HashMap<>();
                Map<Coordinate, IGenotypes> trainGenotypesCache = new HashMap<>();

                GTBReader predictReader = new GTBReader(predictManager);
                GTBFilter predictFilter = new GTBFilter(predictManager);
                GTBReader trainReader = new GTBReader(manager);
                GTBFilter trainFilter = new GTBFilter(manager);
                for (Coordinate coord : allCoords) {
                    // A variant found in the prediction file caches the valid samples' genotypes.
                    // Otherwise, with inference on, the training genotypes are cached, and a
                    // variant missing from both files stops the task.
                    if (predictFilter.find(coord)) {
                        predictReader.seek(predictFilter.tell());
                        predictGenotypesCache.put(coord, predictReader.read().getGenotypes().subGenotypes(validUIDsIndices));
                    } else {
                        if (leadOptionsSet.isInfer()) {
                            if (trainFilter.find(coord)) {
                                trainReader.seek(trainFilter.tell());
                                trainGenotypesCache.put(coord, trainReader.read().getGenotypes().subGenotypes(trainUIDsIndices));
                            } else {
                                throw new Exception("The feature variants used for prediction were not found in the training genotype file!");
                            }
                        }
                    }
                }
                predictReader.close();
                predictFilter.close();
                trainReader.close();
                trainFilter.close();

                // One task per fold; each writes only X_predict[k][*], so the only value shared
                // across tasks is the notFound counter.
                ThreadQueue threadQueue = new ThreadQueue(threads);


                for (int currentK = 0; currentK < K; currentK++) {
                    int finalCurrentK = currentK;
                    Coordinate[][][] finalAdvancedCoords = advancedCoords;
                    threadQueue.addTask((s1, c1) -> {
                        for (int currentN1 = 0; currentN1 < n; currentN1++) {
                            Coordinate[] coords = finalAdvancedCoords[finalCurrentK][currentN1];

                            DirectNumpyGenotypeArray genotypeArray = new DirectNumpyGenotypeArray(validUIDs.size(), coords.length);

                            for (int p1 = 0; p1 < coords.length; p1++) {
                                Coordinate coord1 = coords[p1];
                                IGenotypes predictGenotypes = predictGenotypesCache.get(coord1);
                                if (predictGenotypes != null) {
                                    for (int j1 = 0; j1 < validUIDs.size(); j1++) {
                                        // The feature value is the genotype's alternate-allele
                                        // count as reported by getAC, matching the encoding sample
                                        // uses for training.
                                        genotypeArray.set(j1, p1, predictGenotypes.get(j1).getAC());
                                    }
                                } else {
                                    // 未在预测文件中找到该位点的基因数据
                                    notFound.incrementAndGet();
                                    if (leadOptionsSet.isInfer()) {
                                        // 尝试从训练文件中推断该位点的基因数据
                                        IGenotypes trainGenotypes = trainGenotypesCache.get(coord1);
                                        ICounter counter = trainGenotypes.counter();
                                        int AA = counter.count(Genotype.of(0, 0));
                                        int Aa = counter.count(Genotype.of(0, 1)) + counter.count(Genotype.of(1, 0));
                                        int aa = counter.count(Genotype.of(1, 1));

                                        // 按训练集中各基因型的比例随机填充
                                        for (int j1 = 0; j1 < validUIDs.size(); j1++) {
                                            // Two draws reproduce the training genotype
                                            // frequencies: 0 with probability AA/(AA+Aa+aa),
                                            // otherwise 1 with probability Aa/(Aa+aa), else 2. For
                                            // example, AA=50, Aa=40 and aa=10 give 0.5, 0.4 and
                                            // 0.1.
                                            genotypeArray.set(j1, p1, ThreadLocalRandom.current().nextInt(AA + Aa + aa) < AA ? 0 : (ThreadLocalRandom.current().nextInt(Aa + aa) < Aa ? 1 : 2));
                                        }
                                    } else {
                                        // 不尝试推断，直接填充缺失值
                                        for (int j1 = 0; j1 < validUIDs.size(); j1++) {
                                            // Without inference, a missing variant is coded 3 for
                                            // every sample.
                                            genotypeArray.set(j1, p1, 3);
                                        }
                                    }
                                }
                            }
                            X_predict[finalCurrentK][currentN1] = genotypeArray.getAsDirectNDArray();
                        }
                    });
                }

                threadQueue.close();
                if (notFound.get() > 0) {
                    // notFound counts each missing (fold, bag, variant) slot, so the rate divides
                    // by bestSampleSize × K × n; for example, 30 misses with size 300, K=5 and
                    // n=10 logs 0.20.
                    SetupApplication.GlobalLogger.warn("{}% variants in the predict dataset were not found in the training dataset! Impute the genotypes of these variants based on the genotype data from the training set. The prediction accuracy may be compromised!", String.format("%.2f", (double) notFound.get() / bestSampleSize / K / n * 100));
                }

                interpreter.setValue("java_predict_covars", phenoFilesSet.predictCovariables);
                interpreter.setValue("java_X_predict", X_predict);
                interpreter.exec(scripts.get("predict"));

                // yPredictAll[j][i] is model j's probability for valid sample i, and the loops
                // below read K × n model rows.
                double[][] yPredictAll = interpreter.getValue("y_predict_all", double[][].class);

                TextWriter.Builder builder1 = TextWriter.setOutput(predictResultPath)
                        .setHeaderFormatter(IHeaderFormatter.DIRECTLY)
                        .addFields("IID");
                // Columns 1 to K × n hold the individual models' outputs in the row order returned
                // by Python, followed by their mean.
                for (int i = 0; i < K * n; i++) {
                    builder1.addField(String.valueOf(i + 1));
                }
                builder1.addField("mean");
                TextWriter textWriter = builder1.instance();

                for (int i = 0; i < validUIDs.size(); i++) {
                    TextRecord textRecord1 = textWriter.getRecord();
                    textRecord1.set("IID", validUIDs.valueOf(i));

                    double thisMean = 0;
                    for (int j = 0; j < K * n; j++) {
                        double prob = yPredictAll[j][i];
                        thisMean += prob;
                        textRecord1.set(String.valueOf(j + 1), String.valueOf(prob));
                    }
                    textRecord1.set("mean", (thisMean / K / n));
                    textWriter.write(textRecord1);
                }
                textWriter.close();
            }

            // 保存 model & metrics
            interpreter.setValue("java_train_save_path", validateSavePath.getAbsolutePath());
            interpreter.setValue("java_test_save_path", testSavePath.getAbsolutePath());
            interpreter.setValue("java_model_save_path", modelSavePath.getAbsolutePath());
            interpreter.exec(scripts.get("save"));

            SetupApplication.GlobalLogger.info("The model has been saved in {}\nTrain metrics has been saved in {}\nTest metrics has been saved in {}\nBest variants has been saved in {}", modelSavePath, validateSavePath, testSavePath, variantSavePath);

            // Feature names per model: the coordinate strings in column order, followed by the
            // covariate names, matching the column layout the models were trained on.
            String[][][] snpNames = new String[K][n][];
            for (int currentK = 0; currentK < K; currentK++) {
                for (int currentN = 0; currentN < n; currentN++) {
                    Coordinate[] coordinates = advancedCoords[currentK][currentN];
                    if (phenoFilesSet.covariableNames != null) {
                        snpNames[currentK][currentN] = new String[coordinates.length + phenoFilesSet.covariableNames.length];
                        for (int c = 0; c < coordinates.length; c++) {
                            snpNames[currentK][currentN][c] = coordinates[c].toString();
                        }
                        System.arraycopy(phenoFilesSet.covariableNames, 0, snpNames[currentK][currentN], coordinates.length, phenoFilesSet.covariableNames.length);
                    } else {
                        snpNames[currentK][currentN] = Arrays.stream(coordinates).map(Coordinate::toString).toArray(String[]::new);
                    }
                }
            }

            interpreter.setValue("java_all_snp_list", snpNames);
            interpreter.exec(scripts.get("get_importance"));

            // The three maps are keyed by feature name; variant keys are coordinate strings, which
            // annotate below matches against each variant.
            Map<String, Double> snpGain = interpreter.getValue("export_gains", java.util.Map.class);
            Map<String, Double> snpP = interpreter.getValue("export_p", java.util.Map.class);
            Map<String, Integer> countUsage = interpreter.getValue("export_usages", java.util.Map.class);
            // The table shows covariate entries only, sorted by gain in descending order, with
            // rank as the 1-based position in that order.
            if (phenoFilesSet.covariableNames != null) {
                Set<String> targetKeys = new HashSet<>(Arrays.asList(phenoFilesSet.covariableNames));
                // 筛选出值，然后降序排列
                List<Map.Entry<String, Double>> sortedEntries = snpGain.entrySet()
                        .stream()
                        .filter(entry -> targetKeys.contains(entry.getKey())) // 限定key
                        .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                        .collect(Collectors.toList());

                // 根据最长的 key 构建分隔符
                int maxKeyLength = snpGain.keySet().stream()
                        .mapToInt(String::length)
                        .max()
                        .orElse(20); // 默认宽度

                // 打印表头
                String keyLine = new String(new char[maxKeyLength]).replace('\0', '-');
                String valueLine = new String(new char[10]).replace('\0', '-'); // 可根据需要调整 Value 列宽度

                StringBuilder logBuilder = new StringBuilder("\nCovariable Feature Gain and Rank Comparison:\n");
                if (permutNum != 0) {
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s | %10s\n", "Covar", "Gain", "P", "Rank")); // 格式化表头，保证清晰
                    logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s-+-%10s\n", keyLine, valueLine, valueLine, valueLine)); // 分隔符
                    // 打印每一行数据， 包括rank
                    for (int i = 0; i < sortedEntries.size(); i++) {
                        Map.Entry<String, Double> entry = sortedEntries.get(i);
                        String key = entry.getKey();
                        // -1.0 is shown when get_importance produced no P for a covariate.
                        Double pValue = snpP.getOrDefault(key, -1.0);
                        logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10.4f | %10d\n", key, entry.getValue(), pValue, i + 1)); // 左对齐Key, 格式化输出Value
                    }
                } else {
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s\n", "Covar", "Gain", "Rank")); // 格式化表头，保证清晰
                    logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s\n", keyLine, valueLine, valueLine)); // 分隔符

                    // 打印每一行数据， 包括rank
                    for (int i = 0; i < sortedEntries.size(); i++) {
                        Map.Entry<String, Double> entry = sortedEntries.get(i);
                        String key = entry.getKey();
                        logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10d\n", key, entry.getValue(), i + 1)); // 左对齐Key, 格式化输出Value
                    }
                }
                SetupApplication.GlobalLogger.info(logBuilder.toString());
            }

            // Declares the LEAP field group; its fields appear on variants as LEAP@Gain, LEAP@P
            // when permutations ran, and LEAP@Count.
            FieldGroupMeta fields = new FieldGroupMeta("LEAP");
            fields.addField("Gain", FieldType.float64);
            if (permutNum != 0) {
                fields.addField("P", FieldType.float64);
            }
            fields.addField("Count", FieldType.varInt32);


            // No external records are looked up: getSource and getPointer return placeholders, and
            // annotate sets the fields straight from the maps, only on variants whose coordinate
            // string is a key of snpGain.
            GTBAnnotator.setInput(new GTBReaderOption(manager, false, true))
                    .setOutput(outputFile)
                    .addMeta(manager.getMeta())
                    .addDatabase(
                            new PointerDatabase<Variant>() {
                                @Override
                                public Object getSource(Variant source) {
                                    return null;
                                }

                                @Override
                                public long getPointer(Variant source) {
                                    return 0;
                                }

                                @Override
                                public IFieldCollection getAllFields() {
                                    return fields;
                                }

                                @Override
                                public boolean annotate(edu.ixlaza.pmglab.container.list.List<BoxRecord> databaseRecords, long pointer, Variant source) {
                                    // The key must be built exactly as the snpNames entries were,
                                    // with Coordinate.toString, or no variant will match.
                                    String coords = source.getCoordinate().toString();
                                    if (snpGain.containsKey(coords)) {
                                        source.setProperty("LEAP@Gain", snpGain.get(coords));
                                        if (permutNum != 0) {
                                            source.setProperty("LEAP@P", snpP.get(coords));
                                        }
                                        source.setProperty("LEAP@Count", countUsage.get(coords));
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                    ).submit(threads);

            // Later tasks read the annotated file under the same context key; the covariate-only
            // branch leaves the original entry in place.
            context.put("AnnotationBaseVariantSet", outputFile);
        }


        // =================== 只使用表型和协变量信息训练 =====================
        else {
            // Covariate-only path: non-null covariableNames is guaranteed by the check at the top
            // of execute.
            SetupApplication.GlobalLogger.info("Covariate: {} will be used for downstream model training.", Arrays.toString(phenoFilesSet.covariableNames));

            // Built once here because trainWithoutGty runs only one training and test pass.
            DirectNumpyBinaryArray array = new DirectNumpyBinaryArray(testDownSampleUIDs.size());
            if (!GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                throw new Exception("Error! Phenotype currently only supports binary values.");
            }
            int[] phenotypes = Arrays.stream(testDownSamplePhenotypes.toArray()).mapToInt(value -> (int) value).toArray();
            array.setRange(0, phenotypes);
            DirectNDArray testY = array.getAsDirectNDArray();

            trainWithoutGty(K, folds, testDownSampleCovariables, testY, interpreter, scripts);

            // Uses the same global_ names as the genotype branch, so the predict, save and
            // get_importance sections work unchanged in either branch.
            interpreter.eval("global_models_save_list = models_save_list");
            interpreter.eval("global_x_train_all = X_train_all");
            interpreter.eval("global_y_train_all = y_train_all");
            interpreter.eval("global_train_metrics_df = train_df.copy()");
            interpreter.eval("global_test_metrics_df = test_df.copy()");

            // 判断是否需要预测
            if (phenoFilesSet.needPredict) {
                // 预测新数据
                interpreter.setValue("java_predict_covars", phenoFilesSet.predictCovariables);
                // No genotype matrices are passed here; only the prediction covariates are set
                // before this section runs.
                interpreter.exec(scripts.get("predict"));
                double[][] yPredictAll = interpreter.getValue("y_predict_all", double[][].class);

                TextWriter.Builder builder1 = TextWriter.setOutput(predictResultPath)
                        .setHeaderFormatter(IHeaderFormatter.DIRECTLY)
                        .addFields("IID");
                builder1.addField("mean");
                // Each column is one model's output, numbered from 1; row j of yPredictAll is the
                // j-th model's output.
                for (int i = 0; i < yPredictAll.length; i++) {
                    builder1.addField(String.valueOf(i + 1));
                }
                TextWriter textWriter = builder1.instance();

                // Rows follow predictUIDs directly, with no filtering against a genotype file.
                for (int i = 0; i < phenoFilesSet.predictUIDs.size(); i++) {
                    TextRecord textRecord1 = textWriter.getRecord();
                    textRecord1.set("IID", phenoFilesSet.predictUIDs.valueOf(i));

                    double thisMean = 0;
                    for (int j = 0; j < yPredictAll.length; j++) {
                        double prob = yPredictAll[j][i];
                        thisMean += prob;
                        textRecord1.set(String.valueOf(j + 1), String.valueOf(prob));
                    }
                    // The mean is divided by the number of models summed.
                    textRecord1.set("mean", (thisMean / yPredictAll.length));
                    textWriter.write(textRecord1);
                }
                textWriter.close();
            }

            // 保存 model & metrics
            interpreter.setValue("java_train_save_path", validateSavePath.getAbsolutePath());
            interpreter.setValue("java_test_save_path", testSavePath.getAbsolutePath());
            interpreter.setValue("java_model_save_path", modelSavePath.getAbsolutePath());
            interpreter.exec(scripts.get("save"));

            SetupApplication.GlobalLogger.info("The model has been saved in {}\nTrain metrics has been saved in {}\nTest metrics has been saved in {}\nBest variants has been saved in {}", modelSavePath, validateSavePath, testSavePath, variantSavePath);

            // Every model's feature list is just the covariate names, repeated over the K by n
            // grid that get_importance expects.
            String[][][] snpNames = new String[K][n][phenoFilesSet.covariableNames.length];
            for (int currentK = 0; currentK < K; currentK++) {
                for (int currentN = 0; currentN < n; currentN++) {
                    System.arraycopy(phenoFilesSet.covariableNames, 0, snpNames[currentK][currentN], 0, phenoFilesSet.covariableNames.length);
                }
            }

            interpreter.setValue("java_all_snp_list", snpNames);
            interpreter.exec(scripts.get("get_importance"));

            // No count map is read here, because nothing is annotated in this branch.
            Map<String, Double> snpGain = interpreter.getValue("export_gains", Map.class);
            Map<String, Double> snpP = interpreter.getValue("export_p", Map.class);

            // 按值降序排列
            List<Map.Entry<String, Double>> sortedEntries = snpGain.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).collect(Collectors.toList());
            // 根据最长的 key 构建分隔符
            int maxKeyLength = snpGain.keySet().stream().mapToInt(String::length).max().orElse(20); // 默认宽度

            // 打印表头
            String keyLine = new String(new char[maxKeyLength]).replace('\0', '-');
            String valueLine = new String(new char[10]).replace('\0', '-'); // 可根据需要调整 Value 列宽度

            StringBuilder logBuilder = new StringBuilder("\nCovariable Feature Gain and Rank Comparison:\n");
            if (permutNum != 0) {
                logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s | %10s\n", "Covar", "Gain", "P", "Rank")); // 格式化表头，保证清晰
                logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s-+-%10s\n", keyLine, valueLine, valueLine, valueLine)); // 分隔符
                // 打印每一行数据， 包括rank
                for (int i = 0; i < sortedEntries.size(); i++) {
                    Map.Entry<String, Double> entry = sortedEntries.get(i);
                    String key = entry.getKey();
                    Double pValue = snpP.getOrDefault(key, -1.0);
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10.4f | %10d\n", key, entry.getValue(), pValue, i + 1)); // 左对齐Key, 格式化输出Value
                }
            } else {
                logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s\n", "Covar", "Gain", "Rank")); // 格式化表头，保证清晰
                logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s\n", keyLine, valueLine, valueLine)); // 分隔符

                // 打印每一行数据， 包括rank
                for (int i = 0; i < sortedEntries.size(); i++) {
                    Map.Entry<String, Double> entry = sortedEntries.get(i);
                    String key = entry.getKey();
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10d\n", key, entry.getValue(), i + 1)); // 左对齐Key, 格式化输出Value
                }
            }
            SetupApplication.GlobalLogger.info(logBuilder.toString());
        }

        // Closed only after both branches finish; every Python state read above depends on this
        // one interpreter.
        interpreter.close();
    }

    /**
     * Runs up to epoch rounds. Each round selects per-fold sampling probabilities, draws new
     * variant subsets, trains, copies the results of improved folds into the caller's arrays, and
     * tests. Returns the AUC-ROC of the last test run, or 0.0 when epoch is 0.
     */
    private double train(int epoch, int K, int n, double[][] allPValues, int sampleSize, int[][][] folds, IndexableSet<String> testDownSampleUIDs, double[][] testDownSampleCovariables, Coordinate[][][] advancedCoordsTemp, DirectNDArray[][] testX, DirectNDArray testY, GlobalPythonInterpreter interpreter, Map<String, String> scripts) throws IOException {
        int isEnd = 0;
        double bestRoc = 0.0;
        double bestPr = 0.0;

        for (int i = 0; i < epoch; i++) {
            interpreter.setValue("java_current_i", i);

            // select runs once per fold with that fold's p-values; sample_indices later reads
            // probabilities_list, which is emptied at the end of every round.
            for (int currentK = 0; currentK < K; currentK++) {
                interpreter.setValue("java_p_values", allPValues[currentK]);
                interpreter.setValue("java_k", currentK);
                interpreter.setValue("java_select_size", sampleSize);
                interpreter.exec(scripts.get("select"));
            }

            // Returns K by n training, validation and test matrices, plus the coordinates of the
            // variants in each matrix's columns.
            WeightSampleResult sampleResults = sample(sampleSize, folds, manager, K, n, testDownSampleUIDs, threads, interpreter);

            interpreter.setValue("java_X_train", sampleResults.getTrainX());
            interpreter.setValue("java_X_validate", sampleResults.getValidateX());
            interpreter.setValue("java_y_train", sampleResults.getTrainY());
            interpreter.setValue("java_y_validate", sampleResults.getValidateY());

            // Covariates are sliced by the same fold positions as the labels, keeping the
            // [fold][covariate][sample] layout.
            if (phenoFilesSet.covariableNames != null) {
                int covarNum = phenoFilesSet.covariableNames.length;
                double[][][] trainCovariables = new double[K][covarNum][];
                double[][][] validateCovariables = new double[K][covarNum][];

                for (int currentK = 0; currentK < K; currentK++) {
                    int[] trainFold = folds[currentK][0];
                    int[] validFold = folds[currentK][1];

                    for (int currentC = 0; currentC < covarNum; currentC++) {
                        trainCovariables[currentK][currentC] = new double[trainFold.length];
                        for (int idx = 0; idx < trainFold.length; idx++) {
                            trainCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][trainFold[idx]];
                        }

                        validateCovariables[currentK][currentC] = new double[validFold.length];
                        for (int idx = 0; idx < validFold.length; idx++) {
                            validateCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][validFold[idx]];
                        }
                    }
                }

                interpreter.setValue("needCovar", true);
                interpreter.setValue("java_train_covars", trainCovariables);
                interpreter.setValue("java_validate_covars", validateCovariables);
            } else {
                interpreter.setValue("needCovar", false);
            }

            interpreter.exec(scripts.get("train"));
            int[] changeIndex = interpreter.getValue("change_index", int[].class);
            // change_index lists the folds whose models improved this round; any improvement
            // resets the no-improvement counter.
            if (changeIndex.length != 0) {
                isEnd = 0;
                for (int currentK = 0; currentK < K; currentK++) {
                    // Boxes currentK and compares it with each int in changeIndex.
                    boolean isModelUpdated = Arrays.stream(changeIndex).anyMatch(Integer.valueOf(currentK)::equals);
                    if (isModelUpdated) {
                        // Copies only the n references for an improved fold; folds that did not
                        // improve keep the coordinates and test matrices of their earlier best
                        // models.
                        System.arraycopy(sampleResults.getSnpCoords()[currentK], 0, advancedCoordsTemp[currentK], 0, n);
                        System.arraycopy(sampleResults.getTestX()[currentK], 0, testX[currentK], 0, n);
                    }
                }
            } else {
                // The second consecutive round without any improved fold stops training before
                // that round's test step.
                isEnd++;
                if (isEnd == 2) {
                    SetupApplication.GlobalLogger.info("The model has shown no performance improvement for 3 consecutive times. The early stopping strategy has been triggered, and training is exited at the {}th epoch.", i);
                    break;
                }
            }

            // testX always holds, for each fold, the test matrices that match the coordinates kept
            // in advancedCoordsTemp.
            interpreter.setValue("java_X_test", testX);
            interpreter.setValue("java_y_test", testY);
            if (phenoFilesSet.covariableNames != null) {
                interpreter.setValue("java_test_covars", testDownSampleCovariables);
            }
            interpreter.exec(scripts.get("test"));

            // Reads the last row of test_df, which the test section appends for this round.
            bestRoc = interpreter.getValue("test_df.iloc[-1]['auc_roc']", Double.class);
            bestPr = interpreter.getValue("test_df.iloc[-1]['auc_pr']", Double.class);

            SetupApplication.GlobalLogger.info("Test mean metric for epoch {} is: AUC-ROC: {}, AUC-PR: {}", i, bestRoc, bestPr);
            interpreter.eval("probabilities_list = []");

            // Drops this round's arrays and requests a garbage collection before the next round
            // allocates new matrices.
            sampleResults.clear();
        }

        return bestRoc;
    }

    /**
     * Builds per-fold label arrays and covariate slices, then runs one training and one test pass
     * with java_current_i set to 0. No genotype matrices or sampling steps are involved.
     */
    private void trainWithoutGty(int K, int[][][] folds, double[][] testDownSampleCovariables, DirectNDArray testY, GlobalPythonInterpreter interpreter, Map<String, String> scripts) {
        DirectNDArray[] trainY = new DirectNDArray[K];
        DirectNDArray[] validateY = new DirectNDArray[K];

        for (int currentK = 0; currentK < K; currentK++) {
            int[] trainIndex = folds[currentK][0];
            int[] validateIndex = folds[currentK][1];
            DirectNumpyBinaryArray trainY0 = new DirectNumpyBinaryArray(trainIndex.length);
            DirectNumpyBinaryArray validateY0 = new DirectNumpyBinaryArray(validateIndex.length);
            for (int i = 0; i < trainIndex.length; i++) {
                double phenotype = phenoFilesSet.trainPhenotypes.fastGet(trainIndex[i]);
                trainY0.set(i, (int) phenotype);
            }
            for (int i = 0; i < validateIndex.length; i++) {
                double phenotype = phenoFilesSet.trainPhenotypes.fastGet(validateIndex[i]);
                validateY0.set(i, (int) phenotype);
            }
            trainY[currentK] = trainY0.getAsDirectNDArray();
            validateY[currentK] = validateY0.getAsDirectNDArray();
        }

        // Safe to read here only because execute rejects ignoreGty without covariates.
        int covarNum = phenoFilesSet.covariableNames.length;
        double[][][] trainCovariables = new double[K][covarNum][];
        double[][][] validateCovariables = new double[K][covarNum][];

        for (int currentK = 0; currentK < K; currentK++) {
            int[] trainFold = folds[currentK][0];
            int[] validFold = folds[currentK][1];

            for (int currentC = 0; currentC < covarNum; currentC++) {
                trainCovariables[currentK][currentC] = new double[trainFold.length];
                for (int idx = 0; idx < trainFold.length; idx++) {
                    trainCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][trainFold[idx]];
                }

                validateCovariables[currentK][currentC] = new double[validFold.length];
                for (int idx = 0; idx < validFold.length; idx++) {
                    validateCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][validFold[idx]];
                }
            }
        }

        // needCovar is always true in this path, since covariates are its only features.
        interpreter.setValue("needCovar", true);
        interpreter.setValue("java_train_covars", trainCovariables);
        interpreter.setValue("java_validate_covars", validateCovariables);
        interpreter.setValue("java_y_train", trainY);
        interpreter.setValue("java_y_validate", validateY);
        interpreter.setValue("java_current_i", 0);

        interpreter.exec(scripts.get("train"));

        interpreter.setValue("java_y_test", testY);
        interpreter.setValue("java_test_covars", testDownSampleCovariables);
        interpreter.exec(scripts.get("test"));

        double bestRoc = interpreter.getValue("test_df.iloc[-1]['auc_roc']", Double.class);
        double bestPr = interpreter.getValue("test_df.iloc[-1]['auc_pr']", Double.class);

        SetupApplication.GlobalLogger.info("Test mean metric is: AUC-ROC: {}, AUC-PR: {}", bestRoc, bestPr);
    }

    /**
     * Runs one task per fold. Each splits the fold's training samples into controls (phenotype 0)
     * and cases (phenotype 1), ignoring other values, and scans every variant. The resulting
     * p-values feed the select section in train.
     */
    private double[][] calAllPValues(int K, int[][][] folds, GTBManager manager, PhenoFilesSet phenoFilesSet) {
        int numOfVariants = (int) manager.numOfVariants();
        double[][] allPValues = new double[K][numOfVariants];
        try (ThreadQueue threadQueue = new ThreadQueue(threads)) {
            for (int i = 0; i < K; i++) {
                int finalI = i;
                threadQueue.addTask((s, c) -> {
                    int[] trainIndices = folds[finalI][0];
                    IndexableSet<String> caseIDsInPed = new LinkedSet<>();
                    IndexableSet<String> controlIDsInPed = new LinkedSet<>();
                    for (int index : trainIndices) {
                        // Rechecked for every training sample; a non-binary phenotype aborts the
                        // fold's task.
                        if (!GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                            throw new Exception("Error! Phenotype currently only supports binary values.");
                        }
                        if (phenoFilesSet.trainPhenotypes.fastGet(index) == 0) {
                            controlIDsInPed.add(phenoFilesSet.trainUIDs.valueOf(index));
                        } else if (phenoFilesSet.trainPhenotypes.fastGet(index) == 1) {
                            caseIDsInPed.add(phenoFilesSet.trainUIDs.valueOf(index));
                        }
                    }
                    // Positions in the global pedigree list, which is the individual order of
                    // gtyFile, since generateGtyFile writes the source manager's individuals.
                    IntList controlIndices = controlIDsInPed.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());
                    IntList caseIndices = caseIDsInPed.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

                    GTBReader reader = new GTBReader(manager);
                    double[] pValues = new double[numOfVariants];
                    int p = 0;
                    while (reader.hasNext()) {
                        Variant variant = reader.read();
                        ICounter controlGenotypeCounter = variant.getGenotypes().subGenotypes(controlIndices).counter();
                        ICounter caseGenotypeCounter = variant.getGenotypes().subGenotypes(caseIndices).counter();

                        int AACase = caseGenotypeCounter.count(Genotype.of(0, 0));
                        int AaCase = caseGenotypeCounter.count(Genotype.of(0, 1)) + caseGenotypeCounter.count(Genotype.of(1, 0));
                        int aaCase = caseGenotypeCounter.count(Genotype.of(1, 1));
                        int AAControl = controlGenotypeCounter.count(Genotype.of(0, 0));
                        int AaControl = controlGenotypeCounter.count(Genotype.of(0, 1)) + controlGenotypeCounter.count(Genotype.of(1, 0));
                        int aaControl = controlGenotypeCounter.count(Genotype.of(1, 1));

                        long[][] counts = new long[2][2];
                        // Allele-count table with rows case and control, columns reference and
                        // alternate alleles; for example, cases with AA=10, Aa=5 and aa=1 give 25
                        // reference and 7 alternate alleles.
                        counts[0][0] = 2L * AACase + AaCase;
                        counts[0][1] = 2L * aaCase + AaCase;
                        counts[1][0] = 2L * AAControl + AaControl;
                        counts[1][1] = 2L * aaControl + AaControl;

                        double pValue = ContingencyTable.chiSquareTest(counts);
                        // A NaN test result becomes 1 - 1e-16, so every entry is a finite number
                        // just below 1.
                        pValues[p++] = Double.isNaN(pValue) ? (1 - Math.pow(10, -16)) : pValue;
                    }

                    reader.close();
                    // Each task writes only its own row, so the tasks never touch the same slot.
                    allPValues[finalI] = pValues;
                });
            }
        }
        return allPValues;
    }

    /**
     * Asks Python for K by n sampled variant index sets and reads each distinct variant once. It
     * then builds every fold and bag's training, validation and test genotype matrices in
     * parallel, with columns in variant order.
     */
    private WeightSampleResult sample(int sampleSize, int[][][] folds, GTBManager manager, int K, int n,
                                      IndexableSet<String> testUIDs, int threads, GlobalPythonInterpreter interpreter) throws IOException {

        // Both index lists map UIDs to positions in the global pedigree list, which subGenotypes
        // uses to pick each variant's columns.
        IntList trainUIDsIndices = phenoFilesSet.trainUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());
        IntList testUIDsIndices = testUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

        interpreter.setValue("select_size", sampleSize);
        // Draws sampleSize indices for each fold and bag from the probabilities the select section
        // just produced.
        interpreter.exec("indices_selected_list = sample_indices(probabilities_list, K, n, select_size)");
        int[][][] sampledIndices = interpreter.getValue("indices_selected_list", int[][][].class);

        Set<Integer> globalIndexSet = new HashSet<>();
        for (int k = 0; k < K; k++) {
            for (int nIdx = 0; nIdx < n; nIdx++) {
                for (int index : sampledIndices[k][nIdx]) {
                    globalIndexSet.add(index);
                }
            }
        }
        // The union of all sampled indices, sorted, so that a variant shared by several bags is
        // read only once.
        int[] globalSortedIndices = globalIndexSet.stream().mapToInt(Integer::intValue).sorted().toArray();

        Map<Integer, IGenotypes> globalTrainMap = new HashMap<>();
        Map<Integer, IGenotypes> globalTestMap = new HashMap<>();
        Map<Integer, Coordinate> globalCoordsMap = new HashMap<>();

        GTBReader reader = new GTBReader(new GTBReaderOption(manager, true, false));

        for (int index : globalSortedIndices) {
            // Positions the reader at a sampled variant's index in file order, the same order the
            // p-value rows use.
            reader.seek(index);
            Variant variant = reader.read();
            // Training genotypes follow trainUIDs order, so fold positions from folds index them
            // directly; test genotypes follow testUIDs order.
            globalTrainMap.put(index, variant.getGenotypes().subGenotypes(trainUIDsIndices));
            globalTestMap.put(index, variant.getGenotypes().subGenotypes(testUIDsIndices));
            globalCoordsMap.put(index, variant.getCoordinate());
        }

        reader.close();

        DirectNDArray[][] trainX = new DirectNDArray[K][n];
        DirectNDArray[][] validateX = new DirectNDArray[K][n];
        DirectNDArray[][] testX = new DirectNDArray[K][n];
        DirectNDArray[] trainY = new DirectNDArray[K];
        DirectNDArray[] validateY = new DirectNDArray[K];
        Coordinate[][][] snpCoords = new Coordinate[K][n][sampleSize];

        try (ThreadQueue threadQueue = new ThreadQueue(threads)) {
            for (int currentK = 0; currentK < K; currentK++) {
                int finalCurrentK = currentK;
                int[] trainIndex = folds[finalCurrentK][0];
                int[] validateIndex = folds[finalCurrentK][1];
                // Labels are built on this thread for each fold; only the genotype matrices are
                // built in the queued tasks.
                DirectNumpyBinaryArray trainY0 = new DirectNumpyBinaryArray(trainIndex.length);
                DirectNumpyBinaryArray validateY0 = new DirectNumpyBinaryArray(validateIndex.length);

                for (int i = 0; i < trainIndex.length; i++) {
                    double phenotype = phenoFilesSet.trainPhenotypes.fastGet(trainIndex[i]);
                    trainY0.set(i, (int) phenotype);
                }

                for (int i = 0; i < validateIndex.length; i++) {
                    double phenotype = phenoFilesSet.trainPhenotypes.fastGet(validateIndex[i]);
                    validateY0.set(i, (int) phenotype);
                }

                for (int currentN = 0; currentN < n; currentN++) {
                    int finalCurrentN = currentN;
                    threadQueue.addTask((s, c) -> {
                        DirectNumpyGenotypeArray trainX0 = new DirectNumpyGenotypeArray(trainIndex.length, sampleSize);
                        DirectNumpyGenotypeArray validateX0 = new DirectNumpyGenotypeArray(validateIndex.length, sampleSize);
                        DirectNumpyGenotypeArray testX0 = new DirectNumpyGenotypeArray(testUIDs.size(), sampleSize);

                        // Sorted so that column p and coords[p] both refer to the p-th sampled
                        // variant in file order.
                        int[] sortedSampled = Arrays.stream(sampledIndices[finalCurrentK][finalCurrentN]).sorted().toArray();
                        Coordinate[] coords = new Coordinate[sortedSampled.length];

                        int p = 0;
                        for (int index : sortedSampled) {
                            IGenotypes genotypes = globalTrainMap.get(index);
                            IGenotypes genotypesTest = globalTestMap.get(index);
                            coords[p] = globalCoordsMap.get(index);

                            for (int i = 0; i < trainIndex.length; i++) {
                                trainX0.set(i, p, genotypes.get(trainIndex[i]).getAC());
                            }
                            for (int i = 0; i < validateIndex.length; i++) {
                                validateX0.set(i, p, genotypes.get(validateIndex[i]).getAC());
                            }
                            for (int i = 0; i < testUIDs.size(); i++) {
                                testX0.set(i, p, genotypesTest.get(i).getAC());
                            }
                            p++;
                        }

                        trainX[finalCurrentK][finalCurrentN] = trainX0.getAsDirectNDArray();
                        validateX[finalCurrentK][finalCurrentN] = validateX0.getAsDirectNDArray();
                        testX[finalCurrentK][finalCurrentN] = testX0.getAsDirectNDArray();
                        snpCoords[finalCurrentK][finalCurrentN] = coords;
                    });
                    // Reassigned on each bag iteration with the same arrays, so the value is
                    // identical whichever bag runs last.
                    trainY[finalCurrentK] = trainY0.getAsDirectNDArray();
                    validateY[finalCurrentK] = validateY0.getAsDirectNDArray();
                }
            }
        }
        // testY is passed as null; train builds the test labels separately in execute.
        return new WeightSampleResult(trainX, validateX, testX, trainY, validateY, null, snpCoords);
    }

    /**
     * Splits the coordinate file into per-thread readers. For each variant, a task follows
     * SOURCE@FILE_ID and SOURCE@FILE_POINTER to the source genotype file, copies the genotypes
     * onto the variant, and writes it through its own writer slot. The output is indexed once all
     * tasks finish.
     */
    private void generateGtyFile(File source, File coorFile, File output, int threads) throws IOException {
        GTBManager manager = new GTBManager(source);
        GTBManager coordsManager = new GTBManager(coorFile);
        edu.ixlaza.pmglab.container.list.List<GTBReader> coorReaders = new GTBReader(new GTBReaderOption(coordsManager, true, true)).part(threads);
        GTBWriter writers = GTBWriter.setOutput(output)
                .addIndividuals(manager.getIndividuals())
                .addFields(coordsManager.getAllFields())
                .instance(threads);

        ThreadQueue queue = new ThreadQueue(threads);
        for (int i = 0; i < coorReaders.size(); i++) {
            int threadId = i;
            queue.addTask(new ITask() {
                // One reader cache per task, so each thread opens its own reader for every source
                // file it meets.
                final Map<String, GTBReader> gtyReaders = new HashMap<>();

                @Override
                public void execute(Status status, Context c) throws Exception, Error {
                    GTBReader coorReader = coorReaders.fastGet(threadId);
                    Variant variant;
                    while ((variant = coorReader.read()) != null) {
                        String fileId = (String) variant.getProperty("SOURCE@FILE_ID");
                        long pointer = (long) variant.getProperty("SOURCE@FILE_POINTER");
                        GTBReader gtyReader;
                        if (gtyReaders.containsKey(fileId)) {
                            gtyReader = gtyReaders.get(fileId);
                        } else {
                            gtyReaders.put(fileId, gtyReader = new GTBReader(new GTBReaderOption(fileId, true, false)));
                        }
                        // The stored pointer locates the matching variant in that source file, so
                        // a reader is reused across variants from the same file.
                        gtyReader.seek(pointer);
                        Variant gtyVariant = gtyReader.read();
                        variant.setGenotypes(gtyVariant.getGenotypes());

                        // 将数据写出
                        writers.write(threadId, variant);
                    }
                    // Marks this thread's writer slot as complete; writers.close below runs only
                    // after the queue has been closed.
                    writers.finish(threadId);

                    for (String fileId : gtyReaders.keySet()) {
                        gtyReaders.get(fileId).close();
                    }
                    gtyReaders.clear();
                    coorReader.close();
                }
            });
        }

        queue.close();
        writers.close();
        // The index is needed by the GTBFilter lookups and the reader seeks run later against this
        // file.
        GTBIndexer.setInput(output).save(threads);
    }

    /**
     * Holds one round's matrices for each fold and bag, together with their column coordinates;
     * train reads it, then clears it.
     */
    private static class WeightSampleResult {
        private DirectNDArray[][] trainX;
        private DirectNDArray[][] validateX;
        private DirectNDArray[][] testX;
        private DirectNDArray[] trainY;
        private DirectNDArray[] validateY;
        private DirectNDArray testY;
        private Coordinate[][][] snpCoords;

        public WeightSampleResult(DirectNDArray[][] trainX, DirectNDArray[][] validateX, DirectNDArray[][] testX,
                                  DirectNDArray[] trainY, DirectNDArray[] validateY, DirectNDArray testY,
                                  Coordinate[][][] snpCoords) {
            this.trainX = trainX;
            this.validateX = validateX;
            this.testX = testX;
            this.trainY = trainY;
            this.validateY = validateY;
            this.testY = testY;
            this.snpCoords = snpCoords;
        }

        public DirectNDArray[][] getTrainX() {
            return trainX;
        }

        public DirectNDArray[][] getValidateX() {
            return validateX;
        }

        public DirectNDArray[][] getTestX() {
            return testX;
        }

        public DirectNDArray[] getTrainY() {
            return trainY;
        }

        public DirectNDArray[] getValidateY() {
            return validateY;
        }

        public DirectNDArray getTestY() {
            return testY;
        }

        public Coordinate[][][] getSnpCoords() {
            return snpCoords;
        }

        /**
         * Nulls every reference so the large matrices can be reclaimed before the next round, then
         * requests a collection.
         */
        public void clear() {
            this.trainX = null;
            this.validateX = null;
            this.testX = null;
            this.trainY = null;
            this.validateY = null;
            this.testY = null;
            this.snpCoords = null;

            System.gc();
        }
    }

    // 读取 LEAP.py，并按 #>>> 标记拆分为各段 script
    private Map<String, String> getLEAPScriptFromPython() throws IOException {
        // Maps each section title to its text, with the #>>> marker put back at the start.
        Map<String, String> scripts = new HashMap<>();

        InputStream resource = TrainLEAPModelTask.class.getResourceAsStream("/edu/ixlaza/pmglab/kgga/command/python/script/LEAP.py");
        // Checked only when assertions are enabled.
        assert resource != null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));

        StringBuilder contentBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            contentBuilder.append(line).append("\n");
        }
        String content = contentBuilder.toString();

        // Each piece's first line is its title; for example, a piece starting with " train"
        // followed by code is stored under "train". A piece whose first line trims to nothing is
        // skipped.
        String[] strings = content.split("#>>>");
        for (String title : strings) {
            String s = title.split("\n")[0].trim();
            if (!s.isEmpty()){
                scripts.put(s, "#>>>" + title.trim());
            }
        }
        return scripts;
    }

    // 获取 jep 路径
    private String getJepPath() throws IOException, InterruptedException {
        // The Jep native library file name depends on the operating system name.
        String libName;
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            libName = "jep.dll";
        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            libName = "libjep.jnilib";
        } else {
            libName = "libjep.so";
        }

        // 通过 pip show 命令获取 Jep 的安装路径
        ProcessBuilder processBuilder = new ProcessBuilder("pip", "show", "jep");
        Process process = processBuilder.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String location = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("Location:")) {
                location = line.substring("Location:".length()).trim();
                break;
            }
        }

        // The output is read before waiting, and a non-zero exit or a missing Location line falls
        // through to the environment variable.
        int exitCode = process.waitFor();
        if (exitCode == 0 && location != null) {
            return Paths.get(location, "jep", libName).toAbsolutePath().toString();
        }

        // 通过 PYTHONJEP 环境变量获取 Jep 的安装路径
        location = System.getenv("PYTHONJEP");
        if (location != null) {
            // PYTHONJEP is used as the full library path, without appending the library name.
            return Paths.get(location).toAbsolutePath().toString();
        }
        throw new RuntimeException("Failed to find Jep installation location");
    }

    /**
     * The digest combines the canonical path, byte length and modification time, so touching or
     * replacing the file changes it even when the content stays the same.
     */
    private String digest(File inputFile) throws IOException {
        return ITrack.digest(inputFile.getCanonicalPath() + "|" + inputFile.length() + "|" + inputFile.lastModified());
    }
}
