/*
 * Trains binary-phenotype classifiers in an embedded Python interpreter with K-fold
 * cross-validation and n variant samplings per fold, and can also predict new individuals and
 * annotate the variants that were used. execute drives the whole run: it loads named script
 * sections, pushes Java arrays into Python variables, and runs the sections in order (import,
 * function, sample, then per-epoch select/train/test, then predict, save, get_importance). With
 * ignoreGty only covariates are used. Otherwise a genotype file joined to the annotated variants
 * is built or reused, per-fold association p-values are computed, and for each candidate sample
 * size train calls sample every epoch to draw variant subsets and read their genotypes. The Python
 * global namespace is the state all methods share, and the best run is copied into global_* names
 * before saving.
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

/**
 * Executor task that reads "AnnotationBaseVariantSet" and "OutputGTYFile" from the context. In
 * genotype mode it replaces "AnnotationBaseVariantSet" with its own annotated output, so later
 * tasks see the LEAP fields.
 */
public class TrainLEAPModelTask1 implements ITask {
    File outputDir;
    /**
     * Annotated variant file written at the end of genotype mode and then published to the
     * context.
     */
    File outputFile;
    /**
     * Genotype file produced by generateGtyFile; execute replaces it with a tracked earlier output
     * when the task tracker finds a matching record.
     */
    File gtyFile;
    /**
     * Opened on gtyFile inside execute before training starts; train, sample and the final
     * annotation all read variants through it.
     */
    GTBManager manager;

    /**
     * Worker count for thread queues, GTB writers and indexing; only the value handed to Python is
     * capped by the core count.
     */
    int threads;
    File validateSavePath;
    File testSavePath;
    File modelSavePath;
    /**
     * These paths are passed to the Python "save" section as java_*_save_path strings, so the
     * section decides the file contents.
     */
    File variantSavePath;
    File predictResultPath;

    GeneralIOOptions generalIOOptions;
    LeadOptionsSet leadOptionsSet;
    PhenoFilesSet phenoFilesSet;

    /**
     * Variant property names holding external p-values; null skips that step and leaves every
     * summary value at -999.
     */
    String[] pFieldLabels;

    /**
     * Starts the application's "predict" command with a fixed argument list, so this pipeline can
     * be run directly from an IDE.
     */
    public static void main(String[] args) throws Exception {
        SetupApplication.execute("predict",
                "-i", "/public2/ukb/wgs/comm/variants.maf05.hg38.gtb",
                "--ped-file", "./AD/merged_all.fam",
                "--sum-file", "file=./AD/merged_filter_standard_p_raw.tsv", "cp12Cols=CHROM,POS", "pbsCols=P", "refG=hg19",
                "--assign-sample", "trainingSample=./AD/merged_data_with_age_sex.fam", "testingSample=./AD/merged_test_data_with_age_sex.fam",
                "pheno=disease", "covar=age,sex", "--elag", "maxEpoch=20", "crossFold=5", "baggingNumber=10",
                "variantSampleSize=300:1000:200", "impute=y", "downSample=y", "permutNum=100",
                "--threads", "32",
                "-o", "./AD/results"
        );
    }

    /**
     * Only resolves file locations and copies options; no files are written here apart from the
     * optional directory.
     */
    public TrainLEAPModelTask1(GeneralIOOptions generalIOOptions, String[] pFieldLabels, PhenoPredictionOptions phenoPredictionOptions, File outputDir, boolean makeDir) {
        if (makeDir) {
            // With makeDir the outputs go into a subdirectory named after the simple class name,
            // created when absent.
            outputDir = FileUtils.getSubFile(outputDir, getClass().getSimpleName());

            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
        }

        this.outputDir = outputDir;
        // All output files share one directory, so two runs with the same outputDir overwrite each
        // other's metrics, models and predictions.
        this.outputFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        this.gtyFile = FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationGtyFileName());
        this.validateSavePath = FileUtils.getSubFile(outputDir, "validate_metrics.tsv");
        this.testSavePath = FileUtils.getSubFile(outputDir, "test_metrics.tsv");
        this.modelSavePath = FileUtils.getSubFile(outputDir, "model_save_list.pth");
        this.variantSavePath = FileUtils.getSubFile(outputDir, "model_need_variant.tsv");
        this.predictResultPath = FileUtils.getSubFile(outputDir, "predict_result.tsv");

        this.generalIOOptions = generalIOOptions;
        this.threads = generalIOOptions.threads;

        this.leadOptionsSet = phenoPredictionOptions.leadOptionsSet;
        this.phenoFilesSet = phenoPredictionOptions.phenoFilesSet;
        this.pFieldLabels = pFieldLabels;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // Annotated variant set from an earlier task; its MD5 and digest form the cache key for
        // the genotype file.
        File inputFile = context.cast("AnnotationBaseVariantSet");
        boolean ignoreGty = leadOptionsSet.isIgnoreGty();

        // Covariate-only training has no other features, so it is refused up front rather than
        // failing later on a null covariate array.
        if (ignoreGty && phenoFilesSet.covariableNames == null)
            throw new Exception("ignoreGty=yes but covariate is null!");

        // The native library path has to be set before the first interpreter is created, because
        // it is read when Python starts.
        MainInterpreter.setJepLibraryPath(getJepPath());
        GlobalPythonInterpreter interpreter = new GlobalPythonInterpreter();

        int K = leadOptionsSet.getCrossFold(); // 交叉验证的折数
        int n = leadOptionsSet.getVariantSampleTimes(); // 每个交叉验证中采样的次数
        int epoch = leadOptionsSet.getEpoch(); // 训练轮数
        // Candidate numbers of variants per model; each one is trained in full and the one with
        // the highest test ROC is kept.
        IntList selectSize = leadOptionsSet.getVariantSampleSize();
        interpreter.setValue("java_K", K);
        interpreter.setValue("java_n", n);
        interpreter.setValue("ignoreGty", ignoreGty);

        long seed = leadOptionsSet.getSeed();
        interpreter.setValue("seed", seed);
        // Example: threads=32 on a 16-core host gives 16; threads=0 gives 1, so Python never
        // receives zero or a negative count.
        interpreter.setValue("threads", Math.min(Runtime.getRuntime().availableProcessors(), Math.max(threads, 1)));

        // Section bodies are keyed by their "#>>>" title line; see getLEAPScriptFromPython.
        Map<String, String> scripts = getLEAPScriptFromPython();
        // These two sections run first because the later evaluations use Python names, such as
        // torch and balanced_downsample_indices, that Java never sets.
        interpreter.exec(scripts.get("import"));
        interpreter.exec(scripts.get("function"));
        Boolean cudaAvailable = interpreter.getValue("torch.cuda.is_available()", Boolean.class);
        SetupApplication.GlobalLogger.info("CUDA available: {}", cudaAvailable);

        // Training phenotypes in trainUIDs order; the fold positions returned by Python index into
        // this same order.
        double[] labels = phenoFilesSet.trainPhenotypes.toArray();
        interpreter.setValue("labels", labels);

        // Both branches set the flag, so the Python sections always find down_sample defined.
        if (leadOptionsSet.isDownSample())
            interpreter.setValue("down_sample", true);
        else
            interpreter.setValue("down_sample", false);

        // Runs with the values set above and must leave a Python variable named folds.
        interpreter.exec(scripts.get("sample"));


        // folds[k][0] holds training positions and folds[k][1] validation positions inside the
        // training set for fold k, which is how train, sample and trainWithoutGty read them.
        int[][][] folds = interpreter.getValue("folds", int[][][].class);

        // 如果需要下采样，下采样原始测试集的数据
        IndexableSet<String> testDownSampleUIDs = phenoFilesSet.testUIDs;
        DoubleList testDownSamplePhenotypes = phenoFilesSet.testPhenotypes;
        double[][] testDownSampleCovariables = phenoFilesSet.testCovariables;
        // The UIDs, phenotypes and covariates are all rebuilt in the same index order, so position
        // i refers to the same individual in each.
        if (leadOptionsSet.isDownSample()) {
            testDownSampleUIDs = new LinkedSet<>();
            testDownSamplePhenotypes = new DoubleList();
            interpreter.setValue("testLabels", phenoFilesSet.testPhenotypes.toArray());
            interpreter.eval("index = balanced_downsample_indices(testLabels)");
            int[] index = interpreter.getValue("index", int[].class);
            for (int i : index) {
                testDownSampleUIDs.add(phenoFilesSet.testUIDs.valueOf(i));
                testDownSamplePhenotypes.add((int) phenoFilesSet.testPhenotypes.fastGet(i));
            }

            if (phenoFilesSet.covariableNames != null) {
                // Covariates are laid out as [covariate][individual]; each column keeps only the
                // downsampled individuals, in index order.
                testDownSampleCovariables = new double[phenoFilesSet.covariableNames.length][index.length];
                for (int covIndex = 0; covIndex < phenoFilesSet.covariableNames.length; covIndex++) {
                    testDownSampleCovariables[covIndex] = new double[index.length];
                    for (int idx = 0; idx < index.length; idx++) {
                        testDownSampleCovariables[covIndex][idx] = phenoFilesSet.testCovariables[covIndex][index[idx]];
                    }
                }
            }
        }

        // Zero removes the P column from the logged tables and the P field from the annotation.
        int permutNum = leadOptionsSet.getPermutNum();

        interpreter.setValue("permutation", permutNum);

        // Covariate-only mode: no genotype file is built, no variants are sampled and the input
        // variant set is not re-annotated.
        if (ignoreGty) {
            SetupApplication.GlobalLogger.info("Covariate: {} will be used for downstream model training.", Arrays.toString(phenoFilesSet.covariableNames));

            // One entry per test individual left after optional downsampling, in
            // testDownSampleUIDs order.
            DirectNumpyBinaryArray array = new DirectNumpyBinaryArray(testDownSampleUIDs.size());
            // Only binary phenotypes are accepted; other types stop the task here.
            if (GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                int[] phenotypes = Arrays.stream(testDownSamplePhenotypes.toArray()).mapToInt(value -> (int) value).toArray();
                array.setRange(0, phenotypes);
            } else {
                throw new Exception("Error! Phenotype currently only supports binary values.");
            }
            DirectNDArray testY = array.getAsDirectNDArray();

            // Fills Python models, metrics and the train/test data frames for a single
            // covariate-only run.
            trainWithoutGty(K, folds, testDownSampleCovariables, testY, interpreter, scripts);

            // There is only one run in this mode, so its results go straight into the global_*
            // names that the genotype branch fills for its best run.
            interpreter.eval("global_models_save_list = models_save_list");
            interpreter.eval("global_x_train_all = X_train_all");
            interpreter.eval("global_y_train_all = y_train_all");
            interpreter.eval("global_train_metrics_df = train_df.copy()");
            interpreter.eval("global_test_metrics_df = test_df.copy()");

            // Predict
            if (phenoFilesSet.needPredict) {
                // Prediction uses only covariates here, so no genotype arrays are passed.
                interpreter.setValue("java_predict_covars", phenoFilesSet.predictCovariables);
                interpreter.exec(scripts.get("predict"));
                // yPredictAll[j][i] is model j's probability for predicted individual i, with K*n
                // models in total.
                double[][] yPredictAll = interpreter.getValue("y_predict_all", double[][].class);
                // Column order in this mode is IID, mean, then 1..K*n.
                TextWriter.Builder builder = TextWriter.setOutput(predictResultPath).setHeaderFormatter(IHeaderFormatter.DIRECTLY).addFields("IID");
                builder.addField("mean");

                for (int i = 0; i < K * n; i++) {
                    builder.addField(String.valueOf(i + 1));
                }

                TextWriter textWriter = builder.instance();
                for (int i = 0; i < phenoFilesSet.predictUIDs.size(); i++) {
                    TextRecord textRecord = textWriter.getRecord();
                    textRecord.set("IID", phenoFilesSet.predictUIDs.valueOf(i));
                    double thisMean = 0;
                    for (int j = 0; j < K * n; j++) {
                        double prob = yPredictAll[j][i];
                        thisMean += prob;
                        textRecord.set(String.valueOf(j + 1), String.valueOf(prob));
                    }
                    // Average over all K*n models; for example, K=5 and n=10 divide the sum of 50
                    // probabilities by 50.
                    textRecord.set("mean", thisMean / K / n);
                    textWriter.write(textRecord);
                }
                textWriter.close();
            }

            // Output paths are set just before "save" runs because that section reads them from
            // the Python namespace.
            interpreter.setValue("java_train_save_path", validateSavePath.getAbsolutePath());
            interpreter.setValue("java_test_save_path", testSavePath.getAbsolutePath());
            interpreter.setValue("java_model_save_path", modelSavePath.getAbsolutePath());
            interpreter.setValue("java_variant_save_path", variantSavePath.getAbsolutePath());
            interpreter.exec(scripts.get("save"));

            // 输出importance
            SetupApplication.GlobalLogger.info("The model has been saved in {}\nTrain metrics has been saved in {}\nTest metrics has been saved in {}\nBest variants has been saved in {}", modelSavePath, validateSavePath, testSavePath, variantSavePath);
            // Every model gets the same feature list, the covariate names, because no variants are
            // used in this mode.
            String[][][] snpNames = new String[K][n][phenoFilesSet.covariableNames.length];

            for (int currentK = 0; currentK < K; currentK++) {
                for (int currentN = 0; currentN < n; currentN++) {
                    System.arraycopy(phenoFilesSet.covariableNames, 0, snpNames[currentK][currentN], 0, phenoFilesSet.covariableNames.length);
                }
            }

            interpreter.setValue("java_all_snp_list", snpNames);
            interpreter.exec(scripts.get("get_importance"));
            // Gains and permutation p-values come back keyed by feature name.
            Map<String, Double> snpGain = interpreter.getValue("export_gains", Map.class);
            Map<String, Double> snpP = interpreter.getValue("export_p", Map.class);

            // Sorted by descending gain; the printed rank is the position in this order plus one.
            List<Map.Entry<String, Double>> sortedEntries = snpGain.entrySet()
                    .stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .collect(Collectors.toList());

            // The first column's width is the longest key, or 20 when the gain map is empty.
            int maxKeyLength = snpGain.keySet().stream()
                    .mapToInt(String::length)
                    .max()
                    .orElse(20);

            // new char[m] holds m NUL characters; replacing them yields m dashes, for example
            // "----" when m=4.
            String keyLine = new String(new char[maxKeyLength]).replace('\0', '-');
            String valueLine = new String(new char[10]).replace('\0', '-');

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("\nCovariable Feature Gain and Rank Comparison:\n");

            // With permutations a P column is printed; keys missing from the P map show -1.
            if (permutNum != 0) {
                logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s | %10s\n",
                        "Covar", "Gain", "P", "Rank"));
                logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s-+-%10s\n",
                        keyLine, valueLine, valueLine, valueLine));

                for (int i = 0; i < sortedEntries.size(); i++) {
                    Map.Entry<String, Double> entry = sortedEntries.get(i);
                    String key = entry.getKey();
                    Double pValue = snpP.getOrDefault(key, -1D);

                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10.4f | %10d\n",
                            key,
                            entry.getValue(),
                            pValue,
                            i + 1));
                }
            } else {
                logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s\n",
                        "Covar", "Gain", "Rank"));
                logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s\n",
                        keyLine, valueLine, valueLine));

                for (int i = 0; i < sortedEntries.size(); i++) {
                    Map.Entry<String, Double> entry = sortedEntries.get(i);
                    String key = entry.getKey();

                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10d\n",
                            key,
                            entry.getValue(),
                            i + 1));
                }
            }

            SetupApplication.GlobalLogger.info(logBuilder.toString());
        } else {
            // The cache key combines the class name, the MD5 of the input file, and a digest of
            // its path, size and modification time.
            TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(inputFile), digest(inputFile));
            Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
            if (outputPathOpt.isPresent()) {
                gtyFile = outputPathOpt.get();
                SetupApplication.GlobalLogger.info("Use existing gty file: {}.", gtyFile.getAbsoluteFile());
            } else {
                // The "OutputGTYFile" source supplies the genotypes and the annotated variant set
                // supplies the coordinates and fields.
                generateGtyFile(context.cast("OutputGTYFile"), context.cast("AnnotationBaseVariantSet"), gtyFile, threads);
                // The new output is recorded only after it has been fully written and indexed, so
                // a failed run leaves no cache record.
                completeTaskResult.setOutputPath(gtyFile);
                SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            }

            manager = new GTBManager(gtyFile);

            SetupApplication.GlobalLogger.info("{} variants will be used for downstream model training.", manager.numOfVariants());

            // One slot per variant in file order; -999 marks variants with no usable external
            // p-value.
            double[] summaryPValues = new double[(int) manager.numOfVariants()];
            Arrays.fill(summaryPValues, -999);
            
            int validCount = 0;
            int pointer = 0;
            if(pFieldLabels != null){
                GTBReader pValueReader = new GTBReader(manager);
                Variant pValueVariant;
                // pointer counts the variants read, so summaryPValues[pointer] follows the variant
                // order of manager.
                while((pValueVariant = pValueReader.read()) != null){
                    DoubleList pValues = new DoubleList();
                    for(String pFieldName : pFieldLabels){
                        // NaN fields are skipped, and each remaining p is stored as -log10 p.
                        double p = (double) pValueVariant.getProperty(pFieldName);
                        if(!Double.isNaN(p)){
                            // Example: p=1e-250 is stored as 200 rather than 250, and p=0 also
                            // becomes 200 instead of infinity.
                            if(p < 1e-200){
                                pValues.add(200.0); // avoid inf when p less than 1e-200
                            }else{
                                pValues.add(-Math.log10(p));
                            }
                        }
                    }

                    // Exactly one usable field is stored as is; several are combined below; none
                    // leaves -999 and is not counted as valid.
                    if(pValues.size() == 1){
                        summaryPValues[pointer] = pValues.fastGet(0);
                        validCount++;
                    }else if(pValues.size() > 1){
                        // Construct a chi-squared statistic
                        double sumLogP = 0.0;
                        for (int i = 0; i < pValues.size(); i++) {
                            sumLogP -= pValues.fastGet(i) * Math.log(10);
                        }
                        // Fisher-style combination: chi-squared = -2 * sum(ln x) with 2m degrees
                        // of freedom, where m is the number of usable p values. The values summed
                        // here are natural logs of p recovered from the -log10 transforms above.
                        // For example, two fields with -log10 values 2 and 3 give
                        // 2 * ln(10) * (2 + 3), which is about 23.03.
                        double chiSquared = -2 * sumLogP;
                        // The degrees of freedom (df) are twice the number of independent p-values
                        int degreesOfFreedom = 2 * pValues.size();
                        // **Using the complementary integral gamma function to get an extremely small p-value synthesis result**
                        double combinedP = Gamma.incompleteGammaComplement(degreesOfFreedom / 2.0, chiSquared / 2.0);
                        // Stored as -log10 like the single-field case, with the same cap at 200.
                        summaryPValues[pointer] = combinedP < 1e-200 ? 200.0 : -Math.log10(combinedP);
                        validCount++;
                    }
                    // pointer advances even for variants without a value, which keeps the array
                    // slots aligned with the variants.
                    pointer++;
                }
                pValueReader.close();
                // Example: 8000 valid values among 10000 variants logs "80.00".
                SetupApplication.GlobalLogger.info("{}% was used as the external p-value.", String.format("%.2f", (double) validCount / manager.numOfVariants() * 100));
            }
            
            // Always set, even when every entry is -999, because the Python sections read it
            // unconditionally.
            interpreter.setValue("java_summary_pvalues", summaryPValues);

            // Function score logic
            if (!leadOptionsSet.getFunctionScore().isEmpty()) {
                // Check if field exists
                if (!manager.containsField(leadOptionsSet.getFunctionScore()))
                    throw new ParameterException("Field not found: " + leadOptionsSet.getFunctionScore());

                // Reads the chosen score from every variant; the assertion ensures one score per
                // variant so the Python tensor lines up with variant indices.
                GTBReader reader = new GTBReader(manager);
                FloatList caddScore = new FloatList();
                Variant variant;
                while ((variant = reader.read()) != null) {
                    // The property is cast to float, so the field must hold a numeric value.
                    caddScore.add((float) variant.getProperty(leadOptionsSet.getFunctionScore()));
                }
                Assert.that(caddScore.size() == manager.numOfVariants(), "caddScore.size() != variants.size() !");
                reader.close();

                // In Python, NaN scores are replaced by the mean of the others, then (tanh(x)+1)/2
                // maps each score into (0,1); for example 0 becomes 0.5.
                interpreter.setValue("java_cadd_score", caddScore.toArray());
                interpreter.setValue("java_function_score_type", "cadd");
                interpreter.exec("cadd_score = np.array(java_cadd_score)\n" +
                        "# 计算均值（NaN会被自动忽略）\n" +
                        "mean_value = np.nanmean(cadd_score)\n" +
                        "# 用均值填充NaN\n" +
                        "cadd_score_filled = np.where(np.isnan(cadd_score), mean_value, cadd_score)\n" +
                        "# cadd_score_filled = MinMaxScaler().fit_transform(cadd_score_filled.reshape(-1, 1))\n" +
                        "cadd_score = torch.tensor(cadd_score_filled.reshape(-1), device=device)\n" +
                        "cadd_score = (torch.tanh(cadd_score) + 1) / 2");
            } else {
                // Tells the Python sections that no function score tensor was prepared.
                interpreter.setValue("java_function_score_type", "normal");
            }

            // All pValue
            double[][] allPValues = calAllPValues(K, folds, manager, phenoFilesSet);

            // 声明测试集的基因型数组
            DirectNDArray[][] testX = new DirectNDArray[K][n];

            // 构建测试集数组
            DirectNumpyBinaryArray array = new DirectNumpyBinaryArray(testDownSampleUIDs.size());
            // Test labels are built once and reused for every sample size and epoch.
            if (GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                int[] phenotypes = Arrays.stream(testDownSamplePhenotypes.toArray()).mapToInt(value -> (int) value).toArray();
                array.setRange(0, phenotypes);
            } else {
                throw new Exception("Error! Phenotype currently only supports binary values.");
            }
            DirectNDArray testY = array.getAsDirectNDArray();

            // 生成最优Snp列表
            Coordinate[][][] advancedCoords = new Coordinate[K][n][];

            // Train

            int bestIndex = 0;
            // The best size changes only on a strictly greater ROC, so ties keep the earlier size,
            // and index 0 is the default.
            double bestRoc = 0;

            // Each candidate size runs a complete training; the Python state is reset at the end
            // of every round.
            for (int s = 0; s < selectSize.size(); s++) {
                int sampleSize = selectSize.fastGet(s);
                // train fills the rows of folds whose model improved; the chosen coordinates later
                // feed prediction and feature names.
                Coordinate[][][] advancedCoordsTemp = new Coordinate[K][n][sampleSize];

                SetupApplication.GlobalLogger.info("Start model training and testing. (SampleSize: {}, Epochs: {}, Folds: {}, Samples: {})", sampleSize, epoch, K, n);
                // testX is shared across sizes, and train overwrites the rows of improved folds.
                double roc = train(epoch, K, n, allPValues, sampleSize, folds, testDownSampleUIDs, testDownSampleCovariables, advancedCoordsTemp, testX, testY, interpreter, scripts);

                if (roc > bestRoc) {
                    bestIndex = s;
                    bestRoc = roc;
                    advancedCoords = advancedCoordsTemp;

                    // Snapshots the current run's models, training data and metric frames, because
                    // the reset below clears the working names.
                    interpreter.eval("global_models_save_list = models_save_list");
                    interpreter.eval("global_x_train_all = X_train_all");
                    interpreter.eval("global_y_train_all = y_train_all");
                    interpreter.eval("global_train_metrics_df = train_df.copy()");
                    interpreter.eval("global_test_metrics_df = test_df.copy()");
                }

                // 清空上次训练产生的任何多余的或错误数据, 保证结果正常保存
                interpreter.eval("train_df = train_df.iloc[0:0]");
                interpreter.eval("test_df = test_df.iloc[0:0]");
                interpreter.eval("probabilities_list = []");
                // Rebuilds one parameter set per fold, with beta fixed at 1 and gamma drawn
                // uniformly from [0,1].
                interpreter.eval("params_group = [\n" +
                        "    {\n" +
                        "        'beta': torch.nn.Parameter(torch.nn.init.constant_(torch.empty(1), 1)),\n" +
                        "        'gamma': torch.nn.Parameter(torch.nn.init.uniform_(torch.empty(1), 0, 1)),\n" +
                        "    }\n" +
                        "    for _ in range(K)\n" +
                        "]");
                // Per-fold best ROC and saved models start again at 0, so the next size cannot
                // inherit this size's models.
                interpreter.eval("best_models_auc_roc = [0 for _ in range(K)]");
                interpreter.eval("models_save_list = [0 for _ in range(K)]");
            }

            // The best size is also the denominator of the missing-variant percentage below.
            int bestSampleSize = selectSize.fastGet(bestIndex);
            SetupApplication.GlobalLogger.info("{} is the optimal number of sampling variants for the model, with the corresponding ROC score: {}", bestSampleSize, bestRoc);

            // 需要预测时，计算预测集的基因型
            if (phenoFilesSet.needPredict) {
                // Indexed [fold][sampling] like the training arrays, so each model gets genotypes
                // for its own coordinates.
                DirectNDArray[][] X_predict = new DirectNDArray[K][n]; // 预测集的基因型

                GTBManager predictManager = new GTBManager(phenoFilesSet.predictingGtyFile);
                // GTBFilter.find below needs an index; one is built for the prediction file and
                // the manager reopened so it sees it.
                if (predictManager.getIndexer() == null) {
                    GTBIndexer.setInput(phenoFilesSet.predictingGtyFile).save(threads);
                    predictManager = new GTBManager(phenoFilesSet.predictingGtyFile);
                }

                // Check if the predicted UIDs match what is in the file.
                IndexableSet<String> predictUIDs = phenoFilesSet.predictUIDs;
                // The individuals stored in the prediction genotype file, which the requested UIDs
                // are matched against.
                IndexableSet<String> predictIndividuals = predictManager.getIndividuals();
                if (predictIndividuals.isEmpty())
                    throw new Exception("The predicted genotype file contains no sample information!");

                // Position of each requested UID among the file's individuals, or -1 when it is
                // absent.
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

                // Absent individuals are only reported; the output has rows for validUIDs alone.
                if (!invalidUIDs.isEmpty()) {
                    SetupApplication.GlobalLogger.warn("The following samples to be predicted were not found in the predicted genotype file: {}. Subsequent predictions will ignore these samples.", invalidUIDs);
                }

                // 用于记录找不到的点位
                AtomicInteger notFound = new AtomicInteger(0);

                // validUIDs keeps the request order, so row j of every prediction array is
                // validUIDs position j.
                IntList validUIDsIndices = validUIDs.findIndicesIn(predictIndividuals);
                // Positions of training individuals among the ped individuals, used to subset
                // training genotypes for imputation.
                IntList trainUIDsIndices = phenoFilesSet.trainUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

                // Union over all K*n models, so each coordinate is looked up and read only once.
                Set<Coordinate> allCoordsSet = new HashSet<>();
                for (int currentK = 0; currentK < K; currentK++) {
                    for (int currentN = 0; currentN < n; currentN++)
                        allCoordsSet.addAll(Arrays.asList(advancedCoords[currentK][currentN]));
                }
                List<Coordinate> allCoords = new ArrayList<>(allCoordsSet);
                // Ascending order lets find and seek move forward through both files.
                allCoords.sort(Coordinate::compareTo);

                Map<Coordinate, IGenotypes> predictGenotypesCache = new HashMap<>();
                Map<Coordinate, IGenotypes> trainGenotypesCache = new HashMap<>();

                GTBReader predictReader = new GTBReader(predictManager);
                GTBFilter predictFilter = new GTBFilter(predictManager);
                GTBReader trainReader = new GTBReader(manager);
                GTBFilter trainFilter = new GTBFilter(manager);

                for (Coordinate coord : allCoords) {
                    // 尝试获取相同点位
                    if (predictFilter.find(coord)) {
                        // Seeks to the record find located; the genotypes are cut down to the
                        // valid prediction individuals.
                        predictReader.seek(predictFilter.tell());
                        predictGenotypesCache.put(coord, predictReader.read().getGenotypes().subGenotypes(validUIDsIndices));
                        continue;
                    }

                    // 尝试从训练集获取相同点位
                    if (leadOptionsSet.isInfer()) {
                        // With infer the training file must contain the coordinate; without infer
                        // a missing coordinate stays out of both caches and gets a constant later.
                        if (trainFilter.find(coord)) {
                            trainReader.seek(trainFilter.tell());
                            trainGenotypesCache.put(coord, trainReader.read().getGenotypes().subGenotypes(trainUIDsIndices));
                        } else {
                            // Every model coordinate came from the training file, so this only
                            // fires if that file's content no longer matches.
                            throw new Exception("The feature variants used for prediction were not found in the training genotype file!");
                        }
                    }
                }

                // All reads are done here, and the prediction tasks below work only from the two
                // caches.
                predictReader.close();
                predictFilter.close();
                trainReader.close();
                trainFilter.close();

                // 按最优点位预测
                ThreadQueue threadQueue = new ThreadQueue(threads);
                // One task per fold; each writes only X_predict[k] for its own k, so no two tasks
                // write the same slot.
                for (int currentK = 0; currentK < K; currentK++) {
                    int finalCurrentK = currentK;
                    Coordinate[][][] finalAdvancedCoords = advancedCoords;
                    threadQueue.addTask((s1,c1)-> {
                        for (int currentN = 0; currentN < n; currentN++) {
                            Coordinate[] coords = finalAdvancedCoords[finalCurrentK][currentN];
                            // Rows are valid prediction individuals and columns follow this
                            // model's coordinate order.
                            DirectNumpyGenotypeArray genotypeArray = new DirectNumpyGenotypeArray(validUIDs.size(), coords.length);
                            for (int p = 0; p < coords.length; p++) {
                                Coordinate coord = coords[p];
                                IGenotypes predictGenotypes = predictGenotypesCache.get(coord);
                                if (predictGenotypes != null) {
                                    for (int j = 0; j < validUIDs.size(); j++) {
                                        genotypeArray.set(j, p, predictGenotypes.get(j).getAC());
                                    }
                                } else {
                                    // Counts once per model and coordinate, so a coordinate shared
                                    // by several models is counted several times.
                                    notFound.incrementAndGet();
                                    if (leadOptionsSet.isInfer()) {
                                        // impute value
                                        IGenotypes trainGenotypes = trainGenotypesCache.get(coord);
                                        // Genotype counts over the training individuals give the
                                        // sampling weights for the imputation.
                                        ICounter counter = trainGenotypes.counter();
                                        int AA = counter.count(Genotype.of(0, 0));
                                        int Aa = counter.count(Genotype.of(0, 1)) + counter.count(Genotype.of(1, 0));
                                        int aa = counter.count(Genotype.of(1, 1));
                                        for (int j = 0; j < validUIDs.size(); j++) {
                                            // The first draw gives 0 with probability AA/total;
                                            // otherwise a second draw splits the rest. Example:
                                            // AA=60, Aa=30, aa=10 give 0 with 0.6, 1 with
                                            // 0.4×0.75=0.3, and 2 with 0.1.
                                            genotypeArray.set(j, p, ThreadLocalRandom.current().nextInt(AA + Aa + aa) < AA ? 0 : ThreadLocalRandom.current().nextInt(Aa + aa) < Aa ? 1 : 2);
                                        }
                                    } else {
                                        for (int j = 0; j < validUIDs.size(); j++) {
                                            // Without infer, every individual gets the constant 3
                                            // for this column.
                                            genotypeArray.set(j, p, 3);
                                        }
                                    }
                                }
                            }
                            // Conversion happens per model once its column loop is done.
                            X_predict[finalCurrentK][currentN] = genotypeArray.getAsDirectNDArray();
                        }
                    });
                }
                // X_predict is read only after close() returns.
                threadQueue.close();

                if (notFound.get() > 0)
                    SetupApplication.GlobalLogger.warn("{}% variants in the predict dataset were not found in the training dataset! Impute the genotypes of these variants based on the genotype data from the training set. The prediction accuracy may be compromised!",
                            String.format("%.2f", (double) notFound.get() / bestSampleSize / K / n * 100));

                // Covariates and genotype arrays are set together before the predict section runs.
                interpreter.setValue("java_predict_covars", phenoFilesSet.predictCovariables);
                interpreter.setValue("java_X_predict", X_predict);
                interpreter.exec(scripts.get("predict"));
                double[][] yPredictAll = interpreter.getValue("y_predict_all", double[][].class);

                // In this mode the columns are IID, 1..K*n, then mean.
                TextWriter.Builder builder = TextWriter.setOutput(predictResultPath).setHeaderFormatter(IHeaderFormatter.DIRECTLY).addFields("IID");
                for (int i = 0; i < K * n; i++) {
                    builder.addField(String.valueOf(i + 1));
                }
                builder.addField("mean");
                TextWriter textWriter = builder.instance();
                // One row per valid UID, taken from column i of each model's probabilities.
                for (int i = 0; i < validUIDs.size(); i++) {
                    TextRecord textRecord = textWriter.getRecord();
                    textRecord.set("IID", validUIDs.valueOf(i));
                    double thisMean = 0;
                    for (int j = 0; j < K * n; j++) {
                        double prob = yPredictAll[j][i];
                        thisMean += prob;
                        textRecord.set(String.valueOf(j + 1), String.valueOf(prob));
                    }
                    textRecord.set("mean", thisMean / K / n);
                    textWriter.write(textRecord);
                }
                textWriter.close();
            }

            // Uses the global_* snapshot of the best size; the paths must be set before the
            // section runs.
            interpreter.setValue("java_train_save_path", validateSavePath.getAbsolutePath());
            interpreter.setValue("java_test_save_path", testSavePath.getAbsolutePath());
            interpreter.setValue("java_model_save_path", modelSavePath.getAbsolutePath());
            interpreter.setValue("java_variant_save_path", variantSavePath.getAbsolutePath());
            interpreter.exec(scripts.get("save"));

            // 输出importance
            SetupApplication.GlobalLogger.info("The model has been saved in {}\nTrain metrics has been saved in {}\nTest metrics has been saved in {}\nBest variants has been saved in {}", modelSavePath, validateSavePath, testSavePath, variantSavePath);
            // Feature names per model: coordinate strings in model order followed by any covariate
            // names, built to match that model's features.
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
                        // Without covariates the names are just the coordinate strings.
                        snpNames[currentK][currentN] = Arrays.stream(coordinates).map(Coordinate::toString).toArray(String[]::new);
                    }
                }
            }

            interpreter.setValue("java_all_snp_list", snpNames);
            interpreter.exec(scripts.get("get_importance"));
            // Gains, permutation p-values and usage counts, all keyed by feature name, that is by
            // coordinate string or covariate name.
            Map<String, Double> snpGain = interpreter.getValue("export_gains", Map.class);
            Map<String, Double> snpP = interpreter.getValue("export_p", Map.class);
            Map<String, Integer> countUsage = interpreter.getValue("export_usages", Map.class);

            // Only covariate rows are logged; the variant rows go into the annotation instead.
            if (phenoFilesSet.covariableNames != null) {
                Set<String> targetKeys = new HashSet<>(Arrays.asList(phenoFilesSet.covariableNames));

                // Restricted to covariate names, while the column width below still uses all keys,
                // variants included.
                List<Map.Entry<String, Double>> sortedEntries = snpGain.entrySet()
                        .stream()
                        .filter(entry -> targetKeys.contains(entry.getKey()))
                        .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                        .collect(Collectors.toList());

                int maxKeyLength = snpGain.keySet().stream()
                        .mapToInt(String::length)
                        .max()
                        .orElse(20);

                String keyLine = new String(new char[maxKeyLength]).replace('\0', '-');
                String valueLine = new String(new char[10]).replace('\0', '-');

                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("\nCovariable Feature Gain and Rank Comparison:\n");

                if (permutNum != 0) {
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s | %10s\n",
                            "Covar", "Gain", "P", "Rank"));
                    logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s-+-%10s\n",
                            keyLine, valueLine, valueLine, valueLine));

                    for (int i = 0; i < sortedEntries.size(); i++) {
                        Map.Entry<String, Double> entry = sortedEntries.get(i);
                        String key = entry.getKey();
                        Double pValue = snpP.getOrDefault(key, -1D);

                        logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10.4f | %10d\n",
                                key,
                                entry.getValue(),
                                pValue,
                                i + 1));
                    }
                } else {
                    logBuilder.append(String.format("%-" + maxKeyLength + "s | %10s | %10s\n",
                            "Covar", "Gain", "Rank"));
                    logBuilder.append(String.format("%-" + maxKeyLength + "s-+-%10s-+-%10s\n",
                            keyLine, valueLine, valueLine));

                    for (int i = 0; i < sortedEntries.size(); i++) {
                        Map.Entry<String, Double> entry = sortedEntries.get(i);
                        String key = entry.getKey();

                        logBuilder.append(String.format("%-" + maxKeyLength + "s | %10.4f | %10d\n",
                                key,
                                entry.getValue(),
                                i + 1));
                    }
                }

                SetupApplication.GlobalLogger.info(logBuilder.toString());
            }

            // Field group "LEAP"; annotate sets the properties as "LEAP@Gain", "LEAP@P" and
            // "LEAP@Count" to match these names.
            FieldGroupMeta fields = new FieldGroupMeta("LEAP");
            fields.addField("Gain", FieldType.float64);
            // P exists only when permutations ran, matching the conditional setProperty in
            // annotate.
            if (permutNum != 0)
                fields.addField("P", FieldType.float64);
            fields.addField("Count", FieldType.varInt32);

            // Rewrites every variant of manager into outputFile with the original meta plus the
            // LEAP fields; the database has no source or pointer and decides each variant from its
            // coordinate alone.
            GTBAnnotator.setInput(new GTBReaderOption(manager, false, true)).setOutput(outputFile).addMeta(manager.getMeta()).addDatabase(new PointerDatabase<Variant>() {
                @Override
                public Object getSource(Variant variant) {
                    return null;
                }

                @Override
                public long getPointer(Variant variant) {
                    return 0;
                }

                @Override
                public IFieldCollection getAllFields() {
                    return fields;
                }

                @Override
                public boolean annotate(edu.ixlaza.pmglab.container.list.List<BoxRecord> databaseRecords, long pointer, Variant variant) {
                    // Looked up by Coordinate.toString, the same form used for snpNames, so gain
                    // keys and variants match.
                    String coords = variant.getCoordinate().toString();
                    if (snpGain.containsKey(coords)) {
                        variant.setProperty("LEAP@Gain", snpGain.get(coords));
                        if (permutNum != 0)
                            variant.setProperty("LEAP@P", snpP.get(coords));
                        // Count is the number of models that used this variant, as returned by
                        // get_importance.
                        variant.setProperty("LEAP@Count", countUsage.get(coords));
                        return true;
                    }
                    // Variants used by no model get no LEAP values.
                    return false;
                }
            }).submit(threads);

            // Later tasks read the annotated file instead of the input set.
            context.put("AnnotationBaseVariantSet", outputFile);
        }

        // Close the interpreter
        interpreter.close();
    }

    /**
     * Runs up to epoch epochs for one sample size and returns the mean test AUC-ROC of the last
     * tested epoch, or 0 if none was tested. Improved folds have their coordinates and test arrays
     * copied into advancedCoordsTemp and testX.
     */
    private double train(int epoch, int K, int n, double[][] allPValues, int sampleSize, int[][][] folds,
                                IndexableSet<String> testDownSampleUIDs, double[][] testDownSampleCovariables, Coordinate[][][] advancedCoordsTemp,
                                DirectNDArray[][] testX, DirectNDArray testY, GlobalPythonInterpreter interpreter, Map<String, String> scripts) throws IOException {
        // Number of consecutive epochs in which no fold's model improved.
        int isEnd = 0;
        double bestRoc = 0;
        double bestPr = 0;
        for (int i = 0; i < epoch; i++) {
            // The train section reads the epoch number from Python.
            interpreter.setValue("java_current_i", i);

            // The select section runs once per fold with that fold's p-values and the sample size,
            // before any sampling.
            for (int currentK = 0; currentK < K; currentK++) {
                interpreter.setValue("java_p_values", allPValues[currentK]);
                interpreter.setValue("java_k", currentK);
                interpreter.setValue("java_select_size", sampleSize);
                interpreter.exec(scripts.get("select"));
            }

            // 按概率采样获得最优点位的基因型
            WeightSampleResult sampleResults = sample(sampleSize, folds, manager, K, n, testDownSampleUIDs, threads, interpreter);

            // Training and validation features are indexed [fold][sampling]; the labels are per
            // fold.
            interpreter.setValue("java_X_train", sampleResults.getTrainX());
            interpreter.setValue("java_X_validate", sampleResults.getValidateX());

            interpreter.setValue("java_y_train", sampleResults.getTrainY());
            interpreter.setValue("java_y_validate", sampleResults.getValidateY());

            // 只有存在协变量才考虑加入
            if (phenoFilesSet.covariableNames != null) {
                // Covariates are sliced per fold with the same positions as the genotypes, so rows
                // line up.
                int covarNum = phenoFilesSet.covariableNames.length;
                double[][][] trainCovariables = new double[K][covarNum][];
                double[][][] validateCovariables = new double[K][covarNum][];

                // 构建训练数组
                for (int currentK = 0; currentK < K; currentK++) {
                    // Fold positions index trainCovariables columns, which are in training-set
                    // order.
                    int[] trainFold = folds[currentK][0];
                    int[] validFold = folds[currentK][1];

                    for (int currentC = 0; currentC < covarNum; currentC++) {
                        trainCovariables[currentK][currentC] = new double[trainFold.length];
                        for (int idx = 0; idx < trainFold.length; idx++)
                            trainCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][trainFold[idx]];

                        validateCovariables[currentK][currentC] = new double[validFold.length];
                        for (int idx = 0; idx < validFold.length; idx++)
                            validateCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][validFold[idx]];
                    }
                }

                // needCovar tells the train section whether covariate arrays exist.
                interpreter.setValue("needCovar", true);
                interpreter.setValue("java_train_covars", trainCovariables);
                interpreter.setValue("java_validate_covars", validateCovariables);
            } else {
                interpreter.setValue("needCovar", false);
            }

            interpreter.exec(scripts.get("train"));
            // Fold indices whose saved model changed during this epoch.
            int[] changeIndex = interpreter.getValue("change_index", int[].class);
            if (changeIndex.length != 0) {
                // Any improvement resets the no-improvement streak.
                isEnd = 0;
                for (int currentK = 0; currentK < K; currentK++) {
                    // Tests whether fold currentK appears among the changed indices.
                    boolean isModelUpdated = Arrays.stream(changeIndex).anyMatch(Integer.valueOf(currentK)::equals);
                    if (isModelUpdated) {
                        // 如果models_save_list变更，则将当前k折的新点位复制给变量
                        System.arraycopy(sampleResults.getSnpCoords()[currentK], 0, advancedCoordsTemp[currentK], 0, n);
                        System.arraycopy(sampleResults.getTestX()[currentK], 0, testX[currentK], 0, n);
                    }
                }
            } else {
                // 如果模型性能没有提升，且连续两次如此，提前退出
                isEnd += 1;
                // A second consecutive epoch without change returns before testing, with the ROC
                // of the last test that ran.
                if (isEnd == 2) {
                    SetupApplication.GlobalLogger.info("The model has shown no performance improvement for 3 consecutive times. The early stopping strategy has been triggered, and training is exited at the {}th epoch.", i);
                    return bestRoc;
                }
            }

            // For each fold, testX holds the arrays from the epoch when that fold last improved,
            // so the test matches the saved models.
            interpreter.setValue("java_X_test", testX);
            interpreter.setValue("java_y_test", testY);

            if (phenoFilesSet.covariableNames != null)
                interpreter.setValue("java_test_covars", testDownSampleCovariables);

            interpreter.exec(scripts.get("test"));
            // The last row of test_df holds this epoch's mean test metrics.
            bestRoc = interpreter.getValue("test_df.iloc[-1]['auc_roc']", Double.class);
            bestPr = interpreter.getValue("test_df.iloc[-1]['auc_pr']", Double.class);
            SetupApplication.GlobalLogger.info("Test mean metric for epoch {} is: AUC-ROC: {}, AUC-PR: {}", i, bestRoc, bestPr);

            // 清空概率，保证结果准确
            interpreter.eval("probabilities_list = []");
            // Drops the references to this epoch's arrays before the next sampling allocates new
            // ones.
            sampleResults.clear();
        }
        return bestRoc;
    }

    /**
     * Covariate-only version of one training and one test step: it builds per-fold labels and
     * covariate slices, runs train once as epoch 0, then runs test on the downsampled test
     * covariates.
     */
    private void trainWithoutGty(int K, int[][][] folds, double[][] testDownSampleCovariables, DirectNDArray testY, GlobalPythonInterpreter interpreter, Map<String, String> scripts) {
        // Y处理
        DirectNDArray[] trainY = new DirectNDArray[K];
        DirectNDArray[] validateY = new DirectNDArray[K];

        for (int currentK = 0; currentK < K; currentK++) {
            int[] trainIndex = folds[currentK][0];
            int[] validateIndex = folds[currentK][1];
            DirectNumpyBinaryArray trainY0 = new DirectNumpyBinaryArray(trainIndex.length);
            DirectNumpyBinaryArray validateY0 = new DirectNumpyBinaryArray(validateIndex.length);

            // Fold positions index trainPhenotypes; each phenotype is cast to int for the binary
            // array.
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

        // 构建训练数组
        int covarNum = phenoFilesSet.covariableNames.length;
        // Same [fold][covariate][individual] layout as in train, so the Python sections see
        // identical shapes.
        double[][][] trainCovariables = new double[K][covarNum][];
        double[][][] validateCovariables = new double[K][covarNum][];
        for (int currentK = 0; currentK < K; currentK++) {
            int[] trainFold = folds[currentK][0];
            int[] validFold = folds[currentK][1];
            for (int currentC = 0; currentC < covarNum; currentC++) {
                trainCovariables[currentK][currentC] = new double[trainFold.length];
                for (int idx = 0; idx < trainFold.length; idx++)
                    trainCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][trainFold[idx]];
                validateCovariables[currentK][currentC] = new double[validFold.length];
                for (int idx = 0; idx < validFold.length; idx++)
                    validateCovariables[currentK][currentC][idx] = phenoFilesSet.trainCovariables[currentC][validFold[idx]];
            }
        }

        // Always true here, because this mode refuses a run without covariates.
        interpreter.setValue("needCovar", true);
        interpreter.setValue("java_train_covars", trainCovariables);
        interpreter.setValue("java_validate_covars", validateCovariables);
        interpreter.setValue("java_y_train", trainY);
        interpreter.setValue("java_y_validate", validateY);
        // A single pass, reported to Python as epoch 0.
        interpreter.setValue("java_current_i", 0);
        interpreter.exec(scripts.get("train"));

        interpreter.setValue("java_y_test", testY);
        interpreter.setValue("java_test_covars", testDownSampleCovariables);

        // No java_X_test is set in this mode; the test section works from covariates and labels.
        interpreter.exec(scripts.get("test"));
        double bestRoc = interpreter.getValue("test_df.iloc[-1]['auc_roc']", Double.class);
        double bestPr = interpreter.getValue("test_df.iloc[-1]['auc_pr']", Double.class);
        SetupApplication.GlobalLogger.info("Test mean metric is: AUC-ROC: {}, AUC-PR: {}", bestRoc, bestPr);
    }

    /**
     * 对每一折的训练集，按病例/对照的等位基因计数做卡方检验，计算所有变异的p值
     */
    private double[][] calAllPValues(int K, int[][][] folds, GTBManager manager, PhenoFilesSet phenoFilesSet) {
        // Each fold gets a full array with one entry per variant in file order.
        int numOfVariants = (int) manager.numOfVariants();
        double[][] allPValues = new double[K][numOfVariants];

        // One task per fold; each writes only allPValues[k] for its own k.
        ThreadQueue threadQueue = new ThreadQueue(threads);
        try {
            for (int i = 0; i < K; i++) {
                int finalI = i;
                threadQueue.addTask((s, c) -> {
                    int[] trainIndices = folds[finalI][0];
                    IndexableSet<String> caseIDsInPed = new LinkedSet<>();
                    IndexableSet<String> controlIDsInPed = new LinkedSet<>();
                    for (int index : trainIndices) {
                        // Training individuals with phenotype 0.0 count as controls and 1.0 as
                        // cases; any other value joins neither group.
                        if (GlobalPedIndividuals.isBinaryPhenotypes(0)) {
                            if (phenoFilesSet.trainPhenotypes.fastGet(index) == 0.0)
                                controlIDsInPed.add(phenoFilesSet.trainUIDs.valueOf(index));
                            else if (phenoFilesSet.trainPhenotypes.fastGet(index) == 1.0)
                                caseIDsInPed.add(phenoFilesSet.trainUIDs.valueOf(index));
                        } else {
                            throw new Exception("Error! Phenotype currently only supports binary values.");
                        }
                    }

                    // Both groups become positions among the ped individuals, the order the
                    // genotype file stores.
                    IntList controlIndices = controlIDsInPed.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());
                    IntList caseIndices = caseIDsInPed.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

                    GTBReader reader = new GTBReader(manager);
                    double[] pValues = new double[numOfVariants];
                    int p = 0;
                    // p follows file order, so allPValues[k][v] belongs to variant v of manager.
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

                        // Allele counts, with rows case/control and columns ref/alt. Example: case
                        // AA=10, Aa=5, aa=1 give 25 ref and 7 alt.
                        long[][] counts = new long[2][2];
                        counts[0][0] = 2L * AACase + AaCase;
                        counts[0][1] = 2L * aaCase + AaCase;
                        counts[1][0] = 2L * AAControl + AaControl;
                        counts[1][1] = 2L * aaControl + AaControl;

                        double pValue = ContingencyTable.chiSquareTest(counts);
                        // A NaN test result, for example from an all-zero row or column, becomes
                        // the largest double below 1, so the value stays usable downstream.
                        pValues[p++] = Double.isNaN(pValue) ? 0.9999999999999999 : pValue;
                    }
                    reader.close();
                    // Stored only after the whole file is read, so a fold's row is either complete
                    // or unset.
                    allPValues[finalI] = pValues;
                });
            }
        } finally {
            threadQueue.close();
        }

        return allPValues;
    }

    /**
     * Draws sampleSize variant indices for each fold and sampling from Python, reads each drawn
     * variant once, and builds training, validation and test genotype matrices and coordinate
     * lists for all K×n models.
     */
    private WeightSampleResult sample(int sampleSize, int[][][] folds, GTBManager manager, int K, int n, IndexableSet<String> testUIDs, int threads, GlobalPythonInterpreter interpreter) throws IOException {
        IntList trainUIDsIndices = phenoFilesSet.trainUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());
        IntList testUIDsIndices = testUIDs.findIndicesIn(GlobalPedIndividuals.getIndividuals().getUIDs());

        // 一次得到所有采样索引
        interpreter.setValue("select_size", sampleSize);
        // sample_indices returns indices shaped [K][n][select_size], drawn from the list filled by
        // the select calls.
        interpreter.exec("indices_selected_list = sample_indices(probabilities_list, K, n, select_size)");
        int[][][] sampledIndices;
        sampledIndices = interpreter.getValue("indices_selected_list", int[][][].class);

        // 收集全局所有采样到的站点索引（并排序以减少随机I/O）
        Set<Integer> globalIndexSet = new HashSet<>();
        for (int k = 0; k < K; k++) {
            for (int nIdx = 0; nIdx < n; nIdx++) {
                for (int index : sampledIndices[k][nIdx]) {
                    globalIndexSet.add(index);
                }
            }
        }
        // Sorted union of all drawn indices, so each variant is read once and the seeks move
        // forward.
        int[] globalSortedIndices = globalIndexSet.stream().mapToInt(i -> i).sorted().toArray();

        // 全局缓存：存储全局所有采样到的站点在训练/测试集上的基因型，以及对应的SNP坐标
        Map<Integer, IGenotypes> globalTrainMap = new HashMap<>();
        Map<Integer, IGenotypes> globalTestMap = new HashMap<>();
        Map<Integer, Coordinate> globalCoordsMap = new HashMap<>();

        // 使用一个GTBReader顺序读取所有有效站点
        GTBReader reader = new GTBReader(new GTBReaderOption(manager, true, false));
        // Each index is a variant ordinal, the same numbering used for the p-value arrays sent to
        // select.
        for (int index : globalSortedIndices) {
            reader.seek(index);
            Variant variant = reader.read();
            // Training genotypes are kept in training-set order and test genotypes in testUIDs
            // order, so fold positions and test rows index them directly.
            globalTrainMap.put(index, variant.getGenotypes().subGenotypes(trainUIDsIndices));
            globalTestMap.put(index, variant.getGenotypes().subGenotypes(testUIDsIndices));
            globalCoordsMap.put(index, variant.getCoordinate());
        }
        reader.close();

        // 准备存储Python DirectNDArray的数组
        DirectNDArray[][] trainX = new DirectNDArray[K][n];
        DirectNDArray[][] validateX = new DirectNDArray[K][n];
        DirectNDArray[][] testX = new DirectNDArray[K][n];
        DirectNDArray[] trainY = new DirectNDArray[K];
        DirectNDArray[] validateY = new DirectNDArray[K];

        // 用于存储SNP坐标的三维数组
        Coordinate[][][] snpCoords = new Coordinate[K][n][sampleSize];

        // 构造数据
        ThreadQueue threadQueue = new ThreadQueue(threads);
        try {
            // Labels are built per fold; genotype matrices are built by one task per sampling.
            for (int currentK = 0; currentK < K; currentK++) {
                int finalCurrentK = currentK;
                int[] trainIndex = folds[finalCurrentK][0];
                int[] validateIndex = folds[finalCurrentK][1];
                // Each label array is sized by the fold's training and validation lengths.
                DirectNumpyBinaryArray trainY0 = new DirectNumpyBinaryArray(trainIndex.length);
                DirectNumpyBinaryArray validateY0 = new DirectNumpyBinaryArray(validateIndex.length);

                // 构建训练集和验证集的Y
                for (int i = 0; i < trainIndex.length; i++) {
                    double phenotype = phenoFilesSet.trainPhenotypes.fastGet(trainIndex[i]);
                    trainY0.set(i, (int) phenotype);
                }
                for (int i = 0; i < validateIndex.length; i++) {
                    double phenotype = phenoFilesSet.trainPhenotypes.fastGet(validateIndex[i]);
                    validateY0.set(i, (int) phenotype);
                }

                // 对于每个交叉验证折，提交n个任务，每个任务采样并构造对应的DirectNDArray
                for (int currentN = 0; currentN < n; currentN++) {
                    int finalCurrentN = currentN;
                    // Each task writes only slot [k][n] of the shared arrays, so tasks do not
                    // overlap.
                    threadQueue.addTask((s, c) -> {
                        DirectNumpyGenotypeArray trainX0 = new DirectNumpyGenotypeArray(trainIndex.length, sampleSize);
                        DirectNumpyGenotypeArray validateX0 = new DirectNumpyGenotypeArray(validateIndex.length, sampleSize);
                        DirectNumpyGenotypeArray testX0 = new DirectNumpyGenotypeArray(testUIDs.size(), sampleSize);
                        // 针对当前(k, n)采样的索引，进行排序后顺序读取对应站点数据
                        int[] sortedSampled = Arrays.stream(sampledIndices[finalCurrentK][finalCurrentN]).sorted().toArray();
                        // coords[p] is the coordinate of column p, giving feature names in
                        // ascending index order.
                        Coordinate[] coords = new Coordinate[sortedSampled.length];
                        int p = 0;
                        for (int index : sortedSampled) {
                            IGenotypes genotypes = globalTrainMap.get(index);
                            IGenotypes genotypesTest = globalTestMap.get(index);
                            coords[p] = globalCoordsMap.get(index);
                            // Column p of each matrix takes the getAC value of the p-th sorted
                            // index.
                            for (int i = 0; i < trainIndex.length; i++)
                                trainX0.set(i, p, genotypes.get(trainIndex[i]).getAC());

                            for (int i = 0; i < validateIndex.length; i++)
                                validateX0.set(i, p, genotypes.get(validateIndex[i]).getAC());

                            // Test rows follow testUIDs order, matching testY.
                            for (int i = 0; i < testUIDs.size(); i++)
                                testX0.set(i, p, genotypesTest.get(i).getAC());
                            p++;
                        }
                        trainX[finalCurrentK][finalCurrentN] = trainX0.getAsDirectNDArray();
                        validateX[finalCurrentK][finalCurrentN] = validateX0.getAsDirectNDArray();
                        testX[finalCurrentK][finalCurrentN] = testX0.getAsDirectNDArray();
                        snpCoords[finalCurrentK][finalCurrentN] = coords;
                    });
                    // Labels do not depend on the sampling, so rewriting them for each n leaves
                    // the same arrays.
                    trainY[finalCurrentK] = trainY0.getAsDirectNDArray();
                    validateY[finalCurrentK] = validateY0.getAsDirectNDArray();
                }
            }
        } finally {
            threadQueue.close();
        }

        // testY is left null; execute builds the test labels itself.
        return new WeightSampleResult(trainX, validateX, testX, trainY, validateY, null, snpCoords);
    }

    /**
     * Joins genotypes onto the coordinate variant set. Each coordinate variant names a source file
     * and record pointer; that record's genotypes are attached and the variant is written with the
     * source individuals and the coordinate file's fields, then the output is indexed.
     */
    private void generateGtyFile(File source, File coorFile, File output, int threads) throws IOException {
        GTBManager manager = new GTBManager(source);
        GTBManager coordsManager = new GTBManager(coorFile);
        // The coordinate file is split into per-thread readers, and the list's size sets the
        // number of tasks.
        edu.ixlaza.pmglab.container.list.List<GTBReader> coorReaders = new GTBReader(new GTBReaderOption(coordsManager, true, true)).part(threads);
        // The output keeps the individuals of the source manager and all fields of the coordinate
        // file.
        GTBWriter writers = GTBWriter.setOutput(output).addIndividuals(manager.getIndividuals())
                .addFields(coordsManager.getAllFields())
                .instance(threads);

        ThreadQueue queue = new ThreadQueue(threads);

        for (int i = 0; i < coorReaders.size(); i++) {
            int threadId = i;
            queue.addTask(new ITask() {
                // Per-task cache of genotype readers by file id, so each file is opened once per
                // task and closed at the end.
                final Map<String, GTBReader> gtyReaders = new HashMap<>();

                @Override
                public void execute(Status status, Context context) throws Exception, Error {
                    GTBReader coorReader = coorReaders.fastGet(threadId);
                    Variant variant;
                    while ((variant = coorReader.read()) != null) {
                        // These two properties locate the variant's genotype record, giving the
                        // file id and the position to seek.
                        String fileId = (String) variant.getProperty("SOURCE@FILE_ID");
                        long pointer = (long) variant.getProperty("SOURCE@FILE_POINTER");
                        GTBReader gtyReader;
                        if (gtyReaders.containsKey(fileId)) {
                            gtyReader = gtyReaders.get(fileId);
                        } else {
                            gtyReaders.put(fileId, gtyReader = new GTBReader(new GTBReaderOption(fileId, true, false)));
                        }
                        // Seeking before each read allows pointers to jump between records in any
                        // order.
                        gtyReader.seek(pointer);

                        Variant gtyVariant = gtyReader.read();
                        variant.setGenotypes(gtyVariant.getGenotypes());
                        // Each task writes into its own writer slot; finish marks that slot as
                        // done.
                        writers.write(threadId, variant);
                    }
                    writers.finish(threadId);

                    for (String fileId : gtyReaders.keySet()) {
                        gtyReaders.get(fileId).close();
                    }
                    gtyReaders.clear();

                    coorReader.close();
                }
            });
        }
        // The writers are closed only after every task has finished its slot.
        queue.close();

        writers.close();

        // The index is built for later lookups such as find and seek on this file.
        GTBIndexer.setInput(output).save(threads);
    }

    /**
     * Splits the bundled Python resource into sections at each "#>>>" marker. The trimmed first
     * line after a marker is the key, and the value is the marker plus the trimmed section text; a
     * section with an empty title line is dropped.
     */
    private Map<String, String> getLEAPScriptFromPython() throws IOException {
        Map<String, String> scripts = new HashMap<>();
        InputStream resource = TrainLEAPModelTask.class.getResourceAsStream("/edu/ixlaza/pmglab/kgga/command/python/script/LEAP_gpu.py");
        // The assert is active only with -ea; otherwise a missing resource fails at the reader.
        assert resource != null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));

        StringBuilder contentBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            contentBuilder.append(line).append("\n");
        }
        String content = contentBuilder.toString();

        // Text before the first marker becomes a section too, keyed by its first line when that
        // line is not empty.
        String[] strings = content.split("#>>>");
        for (String title : strings) {
            String s = title.split("\n")[0].trim();
            if (!s.isEmpty())
                scripts.put(s, "#>>>" + title.trim());
        }

        return scripts;
    }

    /**
     * Finds the native Jep library: first from pip's install location, then from the PYTHONJEP
     * variable, and finally from the location of the Jep classes.
     */
    private String getJepPath() throws IOException, InterruptedException {
        // 0. 根据操作系统决定库文件名
        String libName;
        // Picks the library file name by operating system, since each platform names native
        // libraries differently.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            libName = "jep.dll";
        } else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            libName = "libjep.jnilib";
        } else {
            libName = "libjep.so";
        }

        // 1. 调用 pip show jep，获取 Location
        ProcessBuilder processBuilder = new ProcessBuilder("pip", "show", "jep");
        String location = null;
        // Stays -1 when pip cannot be started, so the pip branch is skipped.
        int exitCode = -1;
        try {
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first "Location:" line is used; reading stops there.
                if (line.startsWith("Location:")) {
                    location = line.substring("Location:".length()).trim();
                    break;
                }
            }
            // The pip result is used only when the process exits with code 0.
            exitCode = process.waitFor();
        } catch (IOException e) {
            // no pip on the PATH: the steps below
        }

        // 2. 如果 pip 命令执行成功并找到了 Location，则构造并返回路径
        if (exitCode == 0 && location != null) {
            // Example: location /opt/py/site-packages on Linux gives
            // /opt/py/site-packages/jep/libjep.so.
            return Paths.get(location, "jep", libName).toAbsolutePath().toString();
        }

        // 3. 如果上述步骤失败，尝试从环境变量 PYTHONJEP 获取
        location = System.getenv("PYTHONJEP");
        // PYTHONJEP is used as the full library path; no file name is appended.
        if (location != null) {
            return Paths.get(location).toAbsolutePath().toString();
        }

        // 4. Else the location of the jep classes themselves (the stand-in in the jar)
        try {
            // Resolves the location the MainInterpreter class was loaded from; failure here ends
            // the search with a RuntimeException.
            return Paths.get(MainInterpreter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to find Jep installation location", e);
        }
    }

    /**
     * Cheap fingerprint of path, size and modification time; together with the MD5 it detects a
     * replaced or touched input.
     */
    private String digest(File inputFile) throws IOException {
        return ITrack.digest(inputFile.getCanonicalPath() + "|" + inputFile.length() + "|" + inputFile.lastModified());
    }

    /**
     * Holds one epoch's sampled arrays and coordinates, indexed [fold][sampling] for features and
     * [fold] for labels.
     */
    private static class WeightSampleResult {
        private DirectNDArray[][] trainX;
        private DirectNDArray[][] validateX;
        private DirectNDArray[][] testX;
        private DirectNDArray[] trainY;
        private DirectNDArray[] validateY;
        private DirectNDArray testY;
        private Coordinate[][][] snpCoords;

        public WeightSampleResult(DirectNDArray[][] trainX, DirectNDArray[][] validateX, DirectNDArray[][] testX, DirectNDArray[] trainY, DirectNDArray[] validateY, DirectNDArray testY, Coordinate[][][] snpCoords) {
            this.trainX = trainX;
            this.validateX = validateX;
            this.testX = testX;
            this.trainY = trainY;
            this.validateY = validateY;
            this.testY = testY;
            this.snpCoords = snpCoords;
        }

        // Getters for each array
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
         * Drops all references so the arrays can be reclaimed before the next epoch allocates new
         * ones.
         */
        public void clear() {
            trainX = null;
            validateX = null;
            testX = null;
            trainY = null;
            validateY = null;
            testY = null;
            snpCoords = null;

            // Optionally suggest garbage collection (not guaranteed to run immediately)
            System.gc();
        }
    }
}
