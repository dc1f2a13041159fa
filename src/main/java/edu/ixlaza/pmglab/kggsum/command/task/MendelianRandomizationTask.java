/*
 * Runs Mendelian randomization for one trait pair held in a CausalPairSummary, filling its result
 * map and, for GTB or CCF input, writing a copy of the IV file with a class label per IV. execute
 * first asks the global task tracker whether the same IV file and parameter digest already
 * finished; if so it reloads the saved results table and points the context's
 * AnnotationBaseVariantSet at the recorded output. Otherwise it orders the effective IVs and fits
 * a PCMR model. It writes each IV's component label into the copy and, unless the two-category
 * step is switched off, runs the heterogeneity bootstrap and pleiotropy test. It then runs
 * one-category PCMR, IVW, Egger, weighted median, MBE and, given an Rserve address, DIVW and ICMR
 * through the MRResultProvider adapter, formats them with MRResultFormatter, and saves the table
 * and the tracker record.
 */
package edu.ixlaza.pmglab.kggsum.command.task;

import edu.ixlaza.pmglab.MR.CausalPairSummary;
import edu.ixlaza.pmglab.MR.DivwMR;
import edu.ixlaza.pmglab.MR.EggerMR;
import edu.ixlaza.pmglab.MR.ICMR;
import edu.ixlaza.pmglab.MR.IvwMR;
import edu.ixlaza.pmglab.MR.MDArray.Array1D;
import edu.ixlaza.pmglab.MR.MbeMR;
import edu.ixlaza.pmglab.MR.PCMR;
import edu.ixlaza.pmglab.MR.WeightedMedianMR;
import edu.ixlaza.pmglab.MR.tools.R;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.BoxRecord2BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.converter.BoxRecord2TextRecord;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.TextOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.ZebraExcelExporter;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.rosuda.REngine.Rserve.RserveException;

/**
 * A task that performs a comprehensive Mendelian Randomization (MR) analysis between two traits.
 *
 * <p>This class orchestrates various MR models (PCMR, IVW, Egger, etc.), processes
 * instrumental variables, and formats the analysis results into a {@link CausalPairSummary} object.
 */
public class MendelianRandomizationTask implements ITask {
    // --- Core Data Structures ---
    private final CausalPairSummary mrSum;
    /**
     * Host and port of an Rserve server; when null the DIVW and ICMR methods are left out of the
     * standard analyses.
     */
    private final InetSocketAddress rServer;
    /**
     * Property names whose values, joined by underscores, rebuild an IV key when labelling
     * variants; for GTB input a null array switches to coordinate plus alleles, while the CCF path
     * reads them with no null check.
     */
    private final String[] ivKeyFieldNames;
    /**
     * Feeds the PCMR input, the per-IV classification and every standard method.
     */
    private final IVsData effectiveIVs;
    /**
     * Feeds only PCMR.initEst and the outcome reference arrays of the heterogeneity estimate.
     */
    private final IVsData initialIVs;
    /**
     * In the shown code ivPCut, ivFDRCut and ivNum are read only by digest, so they decide whether
     * a recorded run matches.
     */
    private final double ivPCut;
    private final double ivFDRCut;
    private final int ivNum;
    /**
     * Either the given directory or its MendelianRandomizationTask subdirectory, chosen by makeDir
     * in the constructor.
     */
    private final File outputDir;
    private final int threadNum;
    private final boolean no2CategoryPCMR;
    /**
     * Passed to the heterogeneity estimate, the bootstrap and the median and MBE methods.
     */
    private final long randSeed;

    // --- Output State ---
    private File outputGTB;

    /**
     * Defines constants used throughout the MR analysis.
     */
    private static final class Constants {
        /**
         * Multiplier on the SE for the lower and upper bounds in formatOddsRatio.
         */
        static final double Z_SCORE_95_CI = 1.96;
        /**
         * Pleiotropy test p-values at or above this count as "Absent"; it also chooses the info or
         * warn message before the standard methods.
         */
        static final double DEFAULT_PLEIOTROPY_P_THRESHOLD = 0.2;
        /**
         * Number of resamples given to PCMR.testCausal_bootstrap.
         */
        static final int BOOTSTRAP_SAMPLES = 1000;
        /**
         * Passed to PCMR.cEst as samples and sample_boot respectively.
         */
        static final int HETEROGENEITY_SAMPLES = 30;
        static final int HETEROGENEITY_BOOT_SAMPLES = 100;
        /**
         * Name of the integer field added to each labelled IV record.
         */
        static final String PCMR_CLASS_FIELD_NAME = "PCMR@Class";
    }

    /**
     * A helper class to hold instrumental variable data in a consistent format.
     */
    private static class IVsData {
        final Array1D beta_hat_1;
        final Array1D seb1;
        final Array1D beta_hat_2;
        final Array1D seb2;
        final String[] keys;

        /**
         * Reads the four arrays under fixed map keys with unchecked casts, so a missing key leaves
         * its field null and a wrong type fails here; "keys" is optional and stays null when
         * absent.
         */
        IVsData(Map<String, Object> ivMap) {
            this.beta_hat_1 = (Array1D) ivMap.get("beta_hat_1");
            this.seb1 = (Array1D) ivMap.get("seb1");
            this.beta_hat_2 = (Array1D) ivMap.get("beta_hat_2");
            this.seb2 = (Array1D) ivMap.get("seb2");
            this.keys = ivMap.containsKey("keys") ? (String[]) ivMap.get("keys") : null;
        }

        double[] getBetaExp() { return beta_hat_1.toArray(); }
        double[] getSeExp() { return seb1.toArray(); }
        double[] getBetaOut() { return beta_hat_2.toArray(); }
        double[] getSeOut() { return seb2.toArray(); }
    }

    /**
     * Constructs a task for performing Mendelian Randomization analysis.
     */
    public MendelianRandomizationTask(CausalPairSummary mrSum, InetSocketAddress rServer,
                                      String[] ivKeyFieldNames, Map<String, Object> effectiveIVs, Map<String, Object> initialIVs, Map<String, Object> weakIVs,
                                      double ivPCut, double ivFDRCut, int ivNum, File outputDir, boolean makeDir,
                                      int threadNum, boolean no2CategoryPCMR, long randSeed) {
        // With makeDir set, an output directory of /out becomes /out/MendelianRandomizationTask
        // and is created on the spot.
        this.mrSum = mrSum;
        this.rServer = rServer;
        this.ivKeyFieldNames = ivKeyFieldNames;
        this.effectiveIVs = new IVsData(effectiveIVs);
        this.initialIVs = new IVsData(initialIVs);
        this.ivPCut = ivPCut;
        this.ivFDRCut = ivFDRCut;
        this.ivNum = ivNum;
        if (makeDir) {
            this.outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            this.outputDir.mkdirs();
        } else {
            this.outputDir = outputDir;
        }
        this.threadNum = threadNum;
        this.no2CategoryPCMR = no2CategoryPCMR;
        this.randSeed = randSeed;
    }

    /**
     * Main execution method for the MR task.
     */
    @Override
    public void execute(Status status, Context context) throws Exception {
        // The file the previous task left under this context key; this task later replaces the
        // entry with its classified copy or the recorded output.
        File effectiveIVFile = (File) context.cast("AnnotationBaseVariantSet");
        if (effectiveIVFile == null || !effectiveIVFile.exists()) {
            SetupApplication.GlobalLogger.warn("Effective IV file not found. Skipping MR task for {}.", mrSum.getTraitPair());
            return;
        }

        // One-element array so checkTaskCompletion can return the tracker record and also report
        // whether a match was found.
        boolean[] isDuplicated = new boolean[]{false};
        TaskTracker.TaskResult completeTaskResult = checkTaskCompletion(effectiveIVFile, context, isDuplicated);
        if (isDuplicated[0]) {
            // Goes three directories above the output directory to name the shared log file in the
            // message.
            File logFile = FileUtils.getSubFile(outputDir.getParentFile().getParentFile().getParentFile(), "/log/info.log");
            SetupApplication.GlobalLogger.info("Skipping completed task for {}. Results in {} and IVs in {}.", mrSum.getTraitPair(), logFile, outputDir);
            // The completed run's results and classified IVs stand in for a new run's.
            for (String line : Files.readAllLines(getResultFile(outputGTB).toPath())) {
                // A limit of -1 keeps trailing empty cells, so each row regains exactly the
                // columns finalizeTask wrote; the first cell is the method name.
                String[] cells = line.split("\t", -1);
                mrSum.getMrResults().put(cells[0], Arrays.copyOfRange(cells, 1, cells.length));
            }
            // outputGTB now holds the path the tracker recorded, not the default one.
            context.put("AnnotationBaseVariantSet", outputGTB);
            return;
        }

        Object[] pcmrAnalysisObjects = runTwoCategoryPcmrAnalysis(effectiveIVFile, context);
        // A null return means one IV or fewer; the task then ends without writing results or
        // recording completion.
        if (pcmrAnalysisObjects == null) {
            return;
        }

        PCMR.TestCorPleiOutput pcmrResult = (PCMR.TestCorPleiOutput) pcmrAnalysisObjects[0];
        PCMR.Input pcmrInput = (PCMR.Input) pcmrAnalysisObjects[1];

        recordTwoCategoryPcmrResult(pcmrResult);

        // With no2CategoryPCMR false the first clause holds, and with it true the PCMR step
        // returns a null result so the second holds; every path reaching here runs the standard
        // methods.
        if (!no2CategoryPCMR || pcmrResult == null || pcmrResult.CHVPTest >= Constants.DEFAULT_PLEIOTROPY_P_THRESHOLD) {
            runStandardMrAnalyses(pcmrResult, pcmrInput);
        }

        // Runs last so the saved table holds every method stored above.
        finalizeTask(completeTaskResult);
    }

    /**
     * Checks if a task with the same inputs has already been completed.
     */
    private TaskTracker.TaskResult checkTaskCompletion(File effectiveIVFile, Context context, boolean[] isDuplicated) throws IOException {
        @SuppressWarnings("unchecked")
        Set<String> finalResultPathSet = (Set<String>) context.cast("FinalResultPathSet");
        // When the context holds no set, the output directory goes into a fresh set local to this
        // call.
        if (finalResultPathSet == null) {
            finalResultPathSet = new HashSet<>();
        }
        finalResultPathSet.add(outputDir.getCanonicalPath());

        // Default output path; a rerun needs this file to exist before it can be skipped, and
        // finalizeTask records it as the output.
        outputGTB = new File(outputDir.getCanonicalPath() + "/variants.annot.hg38.gtb");
        String code = digest();
        // The record keys on three values: this class name, the MD5 of the current IV file and the
        // parameter digest, so a changed IV file never matches.
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(), Utility.MD5File(effectiveIVFile), code);
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        Boolean updatedVariantSet = (Boolean) context.cast("UpdatedBaseVariantSet");

        // Skips the task only if three things hold: the tracker knows this class, IV-file MD5 and
        // parameter digest; the base variant set was not marked updated (null counts as not
        // updated); and the default GTB path and the results beside the recorded one exist.
        if (outputPathOpt.isPresent() && (updatedVariantSet == null || !updatedVariantSet) && outputGTB.exists() && getResultFile(outputPathOpt.get()).exists()) {
            outputGTB = outputPathOpt.get();
            isDuplicated[0] = true;
        } else {
            isDuplicated[0] = false;
        }
        return completeTaskResult;
    }

    /**
     * Executes the PCMR model to find a two-category genetic structure.
     */
    private Object[] runTwoCategoryPcmrAnalysis(File effectiveIVFile, Context context) throws IOException {
        PCMR.Input input = new PCMR.Input();

        // One index permutation is applied to all four arrays below, keeping each position tied to
        // the same IV across exposure and outcome.
        int[] order = R.order(effectiveIVs.beta_hat_1.toArray());
        input.beta_ex = effectiveIVs.beta_hat_1.get(order);

        // Fewer than two IVs cannot support the mixture fit or any standard method, so the pair is
        // skipped.
        if (input.beta_ex.length() <= 1) {
            SetupApplication.GlobalLogger.info("Only <=1 IV is available. No MR analysis will be carried out for {}.", mrSum.getTraitPair());
            return null;
        }

        input.beta_ex_se = effectiveIVs.seb1.get(order);
        input.beta_out = effectiveIVs.beta_hat_2.get(order);
        input.beta_out_se = effectiveIVs.seb2.get(order);
        input.num_gamma = 2;
        input.model = 1;
        input.isIntact = true;

        // Without the two-category test the model is fitted without initial rho and sigma2,
        // labelled and plotted, and no bootstrap runs; the null first element tells execute to
        // skip recordTwoCategoryPcmrResult.
        if (no2CategoryPCMR) {
            PCMR.Output resultRandom = PCMR.exec(input);
            PCMR.plot(resultRandom, 490, 300, outputDir + "/IVScatterPlots.pdf");
            File classifiedIVFile = getOutputIVFileName(effectiveIVFile);
            appendClassification(effectiveIVFile, effectiveIVs.keys, resultRandom, classifiedIVFile);
            context.put("AnnotationBaseVariantSet", classifiedIVFile);
            return new Object[]{null, input};
        }

        // Initial values come from the initial IV set, not the effective one; sigma2 is duplicated
        // so the input does not share the estimate's array.
        PCMR.InitOutput init = PCMR.initEst(initialIVs.beta_hat_1, initialIVs.seb1, initialIVs.beta_hat_2, initialIVs.seb2);
        input.rho = init.rho;
        input.sigma2 = init.sigma2.dup();

        PCMR.Output resultRandom = PCMR.exec(input);
        PCMR.plot(resultRandom, 490, 300, outputDir + "/IVScatterPlots.pdf");

        File classifiedIVFile = getOutputIVFileName(effectiveIVFile);
        appendClassification(effectiveIVFile, effectiveIVs.keys, resultRandom, classifiedIVFile);
        // The context is repointed before the bootstrap, so later tasks read the labelled IVs even
        // if the steps below throw.
        context.put("AnnotationBaseVariantSet", classifiedIVFile);

        // try-with-resources closes the worker pool after the heterogeneity estimate and the
        // bootstrap, both of which use it.
        try (ThreadQueue threadPool = new ThreadQueue(threadNum)) {
            PCMR.CEstInput cEstInput = new PCMR.CEstInput();
            cEstInput.result = resultRandom;
            // Reference outcome effects and SEs come from the initial IVs, reordered together by
            // their own outcome-effect order.
            int[] order2 = R.order(initialIVs.beta_hat_2.toArray());
            cEstInput.ref_beta_outcome = initialIVs.beta_hat_2.get(order2);
            cEstInput.ref_se_outcome = initialIVs.seb2.get(order2);
            cEstInput.samples = Constants.HETEROGENEITY_SAMPLES;
            cEstInput.sample_boot = Constants.HETEROGENEITY_BOOT_SAMPLES;
            cEstInput.cores = threadNum;

            PCMR.CEstOutput cEstResult = PCMR.cEst(cEstInput, threadPool, randSeed);
            PCMR.TestCausalBootstrapOutput bootstrapResult = PCMR.testCausal_bootstrap(cEstResult, Constants.BOOTSTRAP_SAMPLES, threadPool, randSeed);
            // The PCMR input goes back with the result so the one-category fit reuses its ordered
            // arrays and initial values.
            return new Object[]{PCMR.testCorPlei(bootstrapResult), input};
        }
    }

    /**
     * Records the result of the two-category PCMR analysis.
     */
    private void recordTwoCategoryPcmrResult(PCMR.TestCorPleiOutput result) {
        // Null arrives only from the no2CategoryPCMR path, where there is nothing to record.
        if (result == null) return;

        String pleiotropyStatus = "Present";
        String pleiotropyP = String.format("%.5g", result.CHVPTest);
        String causalP = String.format("%.5g", result.Pvalue);

        double effectLarger = result.effect;
        // The reported effect's SE is the bootstrap SD of the class whose gamma it equals; with
        // gamma {0.1, 0.4} and effect 0.4 it takes sdMaxClass.
        double seLarger = (result.effect == result.gamma.min()) ? result.getBootstrap().sdMinClass : result.getBootstrap().sdMaxClass;
        // The second effect is the other gamma: in that example 0.1 with sdMinClass; if both
        // gammas were equal it would repeat the first.
        double effectSmaller = (result.effect != result.gamma.min()) ? result.gamma.min() : result.gamma.max();
        double seSmaller = (result.effect != result.gamma.min()) ? result.getBootstrap().sdMinClass : result.getBootstrap().sdMaxClass;

        if (result.CHVPTest >= Constants.DEFAULT_PLEIOTROPY_P_THRESHOLD) {
            pleiotropyStatus = "Absent";
        }

        // Seven columns: pleiotropy status, pleiotropy p, causal p, then effect(SE) and OR(95% CI)
        // for the reported class followed by the other class.
        mrSum.getMrResults().put("TwoCategoryPCMR", new String[]{
                pleiotropyStatus,
                pleiotropyP,
                causalP,
                MRResultFormatter.formatEffectAndSE(effectLarger, seLarger),
                MRResultFormatter.formatOddsRatio(effectLarger, seLarger),
                MRResultFormatter.formatEffectAndSE(effectSmaller, seSmaller),
                MRResultFormatter.formatOddsRatio(effectSmaller, seSmaller)
        });

        // Read from a static field of the bootstrap output class rather than from this result; the
        // other group is logged with 100 minus this percentage.
        double prob = PCMR.TestCausalBootstrapOutput.dicernalbe_prob * 100;
        SetupApplication.GlobalLogger.info("PCMR (2-category) results for {}:", mrSum.getTraitPair());
        SetupApplication.GlobalLogger.info(
                "Estimated effect size (SE; probability of being the dominant IV group): {} ({}; {}%), {} ({}; {}%)",
                String.format("%.3g", effectLarger), String.format("%.3g", seLarger), String.format("%.1f", prob),
                String.format("%.3g", effectSmaller), String.format("%.3g", seSmaller), String.format("%.1f", 100 - prob)
        );
        SetupApplication.GlobalLogger.info("Pleiotropy test (P_plei-test for correlated horizontal pleiotropy): p={}. Causality evaluation test: p={}.\n", pleiotropyP, causalP);
    }

    /**
     * Runs and records standard MR analyses, warning when pleiotropy may be present.
     */
    private void runStandardMrAnalyses(PCMR.TestCorPleiOutput pleiOutput, PCMR.Input pcmrInput) throws RserveException {
        // Stays NaN when the two-category test did not run, which the summary log line then
        // prints.
        double pleiotropyPValue = Double.NaN;
        if (pleiOutput != null) {
            pleiotropyPValue = pleiOutput.CHVPTest;
            if (pleiotropyPValue >= Constants.DEFAULT_PLEIOTROPY_P_THRESHOLD) {
                SetupApplication.GlobalLogger.info("Correlated horizontal pleiotropy may be absent (P_plei-test >= {}), proceeding with standard MR methods.", Constants.DEFAULT_PLEIOTROPY_P_THRESHOLD);
            } else {
                SetupApplication.GlobalLogger.warn("Correlated horizontal pleiotropy may be present (P_plei-test < {}). Results of standard MR methods should be interpreted with caution. See details at: https://pcmr-docs.example/", Constants.DEFAULT_PLEIOTROPY_P_THRESHOLD);
            }
        }

        // LinkedHashMap keeps insertion order, which fixes the order of log lines and result
        // entries.
        Map<String, MRResultProvider> results = new LinkedHashMap<>();
        double[] betaExp = effectiveIVs.getBetaExp();
        double[] seExp = effectiveIVs.getSeExp();
        double[] betaOut = effectiveIVs.getBetaOut();
        double[] seOut = effectiveIVs.getSeOut();

        // Reuses the ordered two-category input with a single component; this changes the shared
        // input object in place.
        pcmrInput.num_gamma = 1;
        PCMR.Output pcmrOneCatResult = PCMR.exec(pcmrInput);
        results.put("OneCategoryPCMR", MRResultProvider.from(pcmrOneCatResult));

        IvwMR ivw = new IvwMR(betaExp, betaOut, seExp, seOut);
        ivw.exec();
        results.put("IVW_MR", MRResultProvider.from(ivw));

        // Egger runs only with three or more IVs and gets copies of the arrays, so any in-place
        // change cannot reach the methods after it; with fewer, an unexecuted no-argument instance
        // is recorded.
        EggerMR egger = betaExp.length >= 3 ? new EggerMR(betaExp.clone(), betaOut.clone(), seExp.clone(), seOut.clone()) : new EggerMR();
        if (betaExp.length >= 3) {
            egger.exec();
        }
        results.put("EGGER_MR", MRResultProvider.from(egger));

        WeightedMedianMR median = new WeightedMedianMR(betaExp, betaOut, seExp, seOut, randSeed, threadNum);
        median.exec();
        results.put("Median_MR", MRResultProvider.from(median));

        MbeMR mbe = new MbeMR(betaExp, betaOut, seExp, seOut, randSeed, threadNum);
        mbe.exec();
        results.put("MBE_MR", MRResultProvider.from(mbe));

        // These two methods call an Rserve server at the given host and port, so they run only
        // when an address was supplied.
        if (rServer != null) {
            DivwMR divwMR = new DivwMR(betaExp, betaOut, seExp, seOut, rServer.getHostName(), rServer.getPort());
            divwMR.exec();
            results.put("DIVW_MR", MRResultProvider.from(divwMR));

            ICMR jcwcmr = new ICMR(betaExp, betaOut, seExp, seOut, rServer.getHostName(), rServer.getPort());
            jcwcmr.exec();
            // Stored under the JCWC_MR key though the model class is ICMR.
            results.put("JCWC_MR", MRResultProvider.from(jcwcmr));
        }

        logStandardMrResults(pleiotropyPValue, results);
    }

    /**
     * Logs and records the results of standard MR methods.
     */
    private void logStandardMrResults(double pleiotropyPValue, Map<String, MRResultProvider> results) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(String.format("Standard MR results for %s (Pleiotropy test P-value: %.5g):\n", mrSum.getTraitPair(), pleiotropyPValue));

        for (Map.Entry<String, MRResultProvider> entry : results.entrySet()) {
            String methodName = entry.getKey();
            MRResultProvider result = entry.getValue();
            // Dropping the "_MR" suffix turns "IVW_MR" into "IVW" for the log; "OneCategoryPCMR"
            // has no suffix and stays as is.
            logBuilder.append(MRResultFormatter.formatFullMrResult(methodName.replace("_MR", ""), result));
            // Only the Egger adapter returns the model itself from getOriginalInstance, which is
            // how its intercept line is found.
            if (result.getOriginalInstance() instanceof EggerMR) {
                EggerMR egger = (EggerMR) result.getOriginalInstance();
                logBuilder.append(String.format("\t(Intercept(SE): %.3g(%.3g); p-value: %.3g)\n\n",
                        egger.getBetaIntercept(), egger.getSeIntercept(), egger.getPIntercept()));
            }
            // The summary keeps the full key, suffix included.
            MRResultFormatter.addMrResult(mrSum, methodName, result);
        }
        SetupApplication.GlobalLogger.info(logBuilder.toString());
    }

    /**
     * Finalizes the task by logging completion and recording the output in the global tracker.
     */
    private void finalizeTask(TaskTracker.TaskResult completeTaskResult) throws IOException {
        File logFile = FileUtils.getSubFile(outputDir.getParentFile().getParentFile().getParentFile(), "/log/info.log");
        SetupApplication.GlobalLogger.info("Causation inference for {} finished. Results are in {} and IVs are in {}.", mrSum.getTraitPair(), logFile, outputDir);
        // Records the default GTB path; the results table is written beside it.
        completeTaskResult.setOutputPath(this.outputGTB);
        // One tab-separated line per entry, method name first, the format execute reads back on a
        // skipped rerun; this includes any entries mrSum held before this task.
        try (PrintWriter writer = new PrintWriter(getResultFile(outputGTB))) {
            mrSum.getMrResults().forEach((method, values) -> writer.println(method + "\t" + String.join("\t", values)));
        }
        // Recorded only after the table is written, so a failure during the write leaves no
        // completion record and the next run repeats the work.
        SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
    }

    /**
     * The file beside the classified IVs that keeps each method's result columns, a line a method.
     */
    private static File getResultFile(File outputGTB) {
        // Takes the parent directory, so the table's path depends only on where the output file
        // sits, not on its name.
        return new File(outputGTB.getParentFile(), "mr.results.tsv");
    }

    /**
     * Determines the output file name for classified instrumental variables based on the input file type.
     */
    private File getOutputIVFileName(File inputFile) throws IOException {
        String inputPath = inputFile.getCanonicalPath();
        // Names follow the input extension; any other extension gets a generic name.
        if (inputPath.endsWith(".gtb")) {
            return FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName());
        } else if (inputPath.endsWith(".ccf")) {
            return FileUtils.getSubFile(outputDir, "genes.hg38.class.ccf");
        }
        return new File(outputDir, "classified_ivs.out");
    }

    /**
     * Writes the IVs together with their PCMR classification to the output file.
     */
    private void appendClassification(File inputFile, String[] keys, PCMR.Output result, File outputFile) throws IOException {
        // Inputs ending in neither .gtb nor .ccf get no file written, though the caller still puts
        // the returned path in the context.
        Map<String, Integer> keyToClassMap = computeVariantClasses(keys, result);
        FieldMeta pcmrClassField = FieldMeta.of(Constants.PCMR_CLASS_FIELD_NAME, FieldType.varInt32);

        String inputPath = inputFile.getCanonicalPath();
        if (inputPath.endsWith(".gtb")) {
            processGTBFile(inputFile, outputFile, keyToClassMap, pcmrClassField);
        } else if (inputPath.endsWith(".ccf")) {
            processCCFFile(inputFile, outputFile, keyToClassMap, pcmrClassField);
        }
    }

    /**
     * Computes the final, hard classification of each variant from the probabilistic PCMR output.
     */
    private Map<String, Integer> computeVariantClasses(String[] keys, PCMR.Output result) {
        // Holds one class value per position of the PCMR output, sized by LH.
        Array1D pleiClass = new Array1D(result.LH.length());
        for (int type = 1; type <= result.paras.num_gamma; type++) {
            // Each row sum of component type's indicator slice is multiplied by type and added, so
            // a row summing to 1 only under component 2 gives 2.
            double[][] W_ind_type = result.W_ind.get2D(type - 1, 1);
            Array1D rowSums = new Array1D(W_ind_type.length);
            for (int i = 0; i < W_ind_type.length; i++) {
                rowSums.set(i, new Array1D(W_ind_type[i]).sum());
            }
            pleiClass = rowSums.mul(type).add(pleiClass);
        }

        // Labels start as 1..num_gamma in component order.
        int[] types = new int[result.paras.num_gamma];
        for (int i = 0; i < result.paras.num_gamma; i++) types[i] = i + 1;

        // Make the component with the largest mixing proportion class 1
        int arg = result.pi_gamma.argmax();
        // With two components and pi_gamma largest at index 1, types becomes {2, 1}, so an IV
        // summed to 2 gets label 1.
        if (arg > 0) {
            int t = types[arg];
            types[arg] = types[0];
            types[0] = t;
        }

        // Position i of the PCMR output is paired with keys[i]; a duplicate key keeps the later
        // label.
        Map<String, Integer> keyToClassMap = new HashMap<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            // The truncated sum minus one indexes types, so each sum must lie in 1..num_gamma or
            // the lookup throws.
            keyToClassMap.put(keys[i], types[(int) pleiClass.get(i) - 1]);
        }
        return keyToClassMap;
    }

    /**
     * Processes a GTB file to add the PCMR classification field.
     */
    private void processGTBFile(File inputFile, File outputFile, Map<String, Integer> keyToClassMap, FieldMeta pcmrClassField) throws IOException {
        GTBManager inputManager = new GTBManager(inputFile);
        Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, false, true)))
                .setOutput(new GTBOutputOption(outputFile).addFields(pcmrClassField), (inputs, output) -> {
                    output.addFields(inputs.fastGet(0).getAllFields());
                    output.addMeta(inputs.fastGet(0).getMeta());
                })
                .bridge(input -> {
                    StringBuilder sb = new StringBuilder();
                    if (ivKeyFieldNames == null) {
                        // Without key names the coordinate string is joined to the allele string
                        // with no separator.
                        sb.append(input.getCoordinate().toString()).append(input.getAlleles().toString());
                    } else {
                        for (int i = 0; i < ivKeyFieldNames.length; i++) {
                            sb.append(input.getProperty(ivKeyFieldNames[i]).toString());
                            if (i < ivKeyFieldNames.length - 1) sb.append("_");
                        }
                    }
                    // -1 cannot be a real label, since labels run from 1 to num_gamma.
                    int classLabel = keyToClassMap.getOrDefault(sb.toString(), -1);
                    // A null return drops the variant, so only IVs with a label reach the output.
                    if (classLabel == -1) return null;
                    input.setProperty(pcmrClassField.fullName(), classLabel);
                    return input;
                })
                .submit(threadNum > 1 ? threadNum : 2);
    }

    /**
     * Processes a CCF file to add the PCMR classification field.
     */
    private void processCCFFile(File inputFile, File outputFile, Map<String, Integer> keyToClassMap, FieldMeta pcmrClassField) throws IOException {
        CCFTable inputTable = new CCFTable(inputFile);
        FieldGroupMetas outputFields = new FieldGroupMetas();
        FieldGroupMetas inputFields = new FieldGroupMetas();
        for (FieldMeta fieldMeta : inputTable.getAllFields()) {
            // The region index field is left out of both the read and the written schema.
            if (fieldMeta.fullName().equals("Region@VarIndex")) continue;
            outputFields.addField(fieldMeta);
            inputFields.addField(fieldMeta);
        }
        outputFields.addField(pcmrClassField);

        Processor.setInput(new CCFInputOption(new ReaderOption(inputTable).addFields(inputFields)))
                .setOutput(new CCFOutputOption(outputFile).addFields(outputFields))
                .bridge(new BoxRecord2BoxRecord(outputFields).setValue((input, output) -> {
                    StringBuilder sb = new StringBuilder();
                    // The key must be built the same way as the strings in keys, or no record
                    // matches.
                    for (int i = 0; i < ivKeyFieldNames.length; i++) {
                        sb.append(input.get(ivKeyFieldNames[i]).toString());
                        if (i < ivKeyFieldNames.length - 1) sb.append('_');
                    }
                    Integer classification = keyToClassMap.get(sb.toString());
                    // Returns true only for records whose key has a label, copying the input
                    // fields and setting the class; the rest return false.
                    if (classification != null) {
                        inputFields.forEach(field -> output.set(field, input.get(field)));
                        output.set(pcmrClassField, classification);
                        return true;
                    }
                    return false;
                }))
                .submit(1);
        // The TSV and XLS copies are derived from the finished CCF file.
        exportToTextAndExcel(outputFile);
    }

    /**
     * Exports a CCF table to TSV and XLS files for easier viewing.
     */
    private void exportToTextAndExcel(File ccfFile) throws IOException {
        String pathName = ccfFile.getCanonicalPath();
        // Drops the last four characters, the ".ccf" extension: genes.hg38.class.ccf becomes
        // genes.hg38.class.tsv and .xls.
        String baseName = pathName.substring(0, pathName.length() - 4);
        File tsvFile = new File(baseName + ".tsv");
        File xlsFile = new File(baseName + ".xls");

        Processor.setInput(new CCFInputOption(ccfFile))
                .setOutput(new TextOutputOption(tsvFile), (input, output) -> {
                    // Header names are the full field names taken from the input table's schema.
                    output.addFields(input.fastGet(0).getAllFields().apply(FieldMeta::fullName, false));
                    output.addMeta(input.fastGet(0).getMeta());
                })
                .bridge(new BoxRecord2TextRecord())
                .submit(1);

        new ZebraExcelExporter().exportToExcel(tsvFile, xlsFile);
    }

    /**
     * Generates a unique digest for the current task parameters to check for duplicates.
     */
    private String digest() {
        // Only the trait pair, the key fields, ivPCut, ivNum, ivFDRCut and no2CategoryPCMR feed the
        // digest: pairs of one exposure share the IV file. Changing threadNum, randSeed or rServer
        // still matches a recorded task and skips the run.
        return ITrack.digest(mrSum.getTraitPair(), Arrays.toString(ivKeyFieldNames), ivPCut, ivNum, ivFDRCut, no2CategoryPCMR);
    }

    /**
     * An interface to provide a consistent view of results from different MR models.
     */
    interface MRResultProvider {
        /**
         * Adapters forward each getter to the model when called, so values reflect the model's
         * state at read time, after exec.
         */
        double getBeta();
        double getP();
        double getSe();
        /**
         * Returns the adapter itself by default; only the Egger adapter overrides it to expose the
         * EggerMR for its intercept.
         */
        default Object getOriginalInstance() { return this; }

        static MRResultProvider from(IvwMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
            };
        }
        static MRResultProvider from(EggerMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
                @Override public Object getOriginalInstance() { return mr; }
            };
        }
        static MRResultProvider from(WeightedMedianMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
            };
        }
        static MRResultProvider from(MbeMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
            };
        }
        static MRResultProvider from(DivwMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
            };
        }
        static MRResultProvider from(ICMR mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.getBeta(); }
                @Override public double getSe() { return mr.getSe(); }
                @Override public double getP() { return mr.getP(); }
            };
        }
        /**
         * Reads effect, se and Pvalue fields from the PCMR output rather than calling getters.
         */
        static MRResultProvider from(PCMR.Output mr) {
            return new MRResultProvider() {
                @Override public double getBeta() { return mr.effect; }
                @Override public double getSe() { return mr.se; }
                @Override public double getP() { return mr.Pvalue; }
            };
        }
    }

    /**
     * Utility class for formatting MR results into human-readable strings and summary objects.
     */
    static class MRResultFormatter {
        public static String formatEffectAndSE(double effect, double se) {
            // A NaN effect or SE gives "NA"; otherwise three significant digits, so 0.1234 and
            // 0.0456 become "0.123(0.0456)".
            if (Double.isNaN(effect) || Double.isNaN(se)) return "NA";
            return String.format("%.3g(%.3g)", effect, se);
        }

        public static String formatOddsRatio(double effect, double se) {
            if (Double.isNaN(effect) || Double.isNaN(se)) return "NA";
            // Effect 0.5 with SE 0.1 gives exp(0.5)=1.65 and bounds exp(0.304)=1.36 and
            // exp(0.696)=2.01, printed "1.65(1.36-2.01)".
            double or = Math.exp(effect);
            double lower = Math.exp(effect - Constants.Z_SCORE_95_CI * se);
            double upper = Math.exp(effect + Constants.Z_SCORE_95_CI * se);
            return String.format("%.3g(%.3g-%.3g)", or, lower, upper);
        }

        public static String formatFullMrResult(String name, MRResultProvider result) {
            // "%%" prints a literal percent sign in the label.
            return String.format("By %s: Causal effect(SE): %s; OR(95%% CI): %s; P-value: %.3g\n",
                    name,
                    formatEffectAndSE(result.getBeta(), result.getSe()),
                    formatOddsRatio(result.getBeta(), result.getSe()),
                    result.getP()
            );
        }

        public static void addMrResult(CausalPairSummary summary, String methodName, MRResultProvider result) {
            Object originalInstance = result.getOriginalInstance();
            // Egger rows have five columns (p, effect(SE), OR, intercept(SE), intercept p); other
            // methods have three, with p first, unlike the two-category row.
            if (originalInstance instanceof EggerMR) {
                EggerMR egger = (EggerMR) originalInstance;
                summary.getMrResults().put(methodName, new String[]{
                        String.format("%.3g", egger.getP()),
                        formatEffectAndSE(egger.getBeta(), egger.getSe()),
                        formatOddsRatio(egger.getBeta(), egger.getSe()),
                        formatEffectAndSE(egger.getBetaIntercept(), egger.getSeIntercept()),
                        String.format("%.3g", egger.getPIntercept())
                });
            } else {
                summary.getMrResults().put(methodName, new String[]{
                        String.format("%.3g", result.getP()),
                        formatEffectAndSE(result.getBeta(), result.getSe()),
                        formatOddsRatio(result.getBeta(), result.getSe())
                });
            }
        }
    }
}
