package edu.ixlaza.pmglab.kggsum.command.executor;

import edu.ixlaza.pmglab.MR.CausalPair;
import edu.ixlaza.pmglab.MR.CausalPairSummary;
import edu.ixlaza.pmglab.MR.MDArray.Array1D;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Functional;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.RConnectValidator;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.converter.LDPruneOption;
import edu.ixlaza.pmglab.kggsum.command.converter.VariantMROptions;
import edu.ixlaza.pmglab.kggsum.command.task.LDClumpingTask;
import edu.ixlaza.pmglab.kggsum.command.task.MendelianRandomizationTask;
import edu.ixlaza.pmglab.kggsum.command.task.OutputVariants2TSVTask;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Mendelian randomization of causal pairs of GWAS summary files: for each pair, the exposure's
 * variants are clumped into independent instruments (P < effIVPCut), and MendelianRandomizationTask
 * estimates the causal effect on the outcome. Its initial estimate (the variance of pleiotropy and
 * the correlation of the two traits' errors, PCMR.initEst, which fixes the causal effect at 0) and
 * its reference outcome effects take the independent variants not associated with the exposure
 * (P > initIVPCut).
 */
@Parser(
        usage = "mr -i <reference vcf> --sum-file file=<exposure gwas> --sum-file file=<outcome gwas> --pcmr causalPair=1t2 -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "mr -i <reference vcf> --sum-file file=<exposure gwas> --sum-file file=<outcome gwas> --pcmr causalPair=1t2 -o <output> [options]\n" +
                        "Estimate causal effects between the traits of GWAS summary files by Mendelian randomization."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class MendelianRandomizationProgram extends ICommandProgram {
    // Usage group under which the --pcmr and --r-server options are listed.
    private final static String group = "Mendelian Randomization Options";
    // Registers the mode word "mr"; a lone "mr" is turned into --help below.
    @Option(names = "mr", type = FieldType.NULL, bind = false)
    private final static Logger logger = SetupApplication.GlobalLogger;
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    final AnnotationOptions annotationOptions = new AnnotationOptions();

    @DynamicOption(names = "--pcmr",
            args = {"causalPair", "ldPruneCut=0.1", "ldStickCut=0.8", "effIVPCut=1E-3", "effIVPCorrect=fixed", "initIVPCut=0.5"},
            converter = VariantMROptions.Converter.class)
    @OptionUsage(group = group,
            format = "--pcmr causalPair=<e>t<o>[,<s>s<e>t<o>...] [ldPruneCut=0.1] [effIVPCut=1E-3] [effIVPCorrect=fixed/bonf/bhfdr/byfdr] [initIVPCut=0.5]",
            description = {
                    "Set the causal pairs by the order of their --sum-file (1-based): exposure e to outcome o, instruments chosen by the p-values of e (or of s).",
                    "Instruments are the variants clumped at r^2 <= ldPruneCut with p < effIVPCut; the initial estimate uses the independent variants with p > initIVPCut."
            })
    VariantMROptions mrOptions = null;

    @Option(names = "--r-server", type = FieldType.ipsocket, validator = RConnectValidator.class)
    @OptionUsage(group = group, format = "--r-server host_ip:host_port", description = "Set the address and port number of the R Server, which runs the DIVW and JCWC methods.")
    InetSocketAddress rServer = null;

    public static void execute(String... args) throws Exception {
        MendelianRandomizationProgram program = new MendelianRandomizationProgram();
        // Only the exact single argument "mr" becomes --help. "mr" followed by other options is
        // parsed as given.
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("mr") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }
        VariantMROptions mrOptions = program.mrOptions;
        // Without causal pairs there is nothing to estimate, so the run stops before the costly
        // base is built.
        if (mrOptions == null || mrOptions.causalPairs == null) {
            throw new ParameterException("Set the causal pairs by --pcmr causalPair=<exposure>t<outcome>");
        }

        File workspace = (File) options.value("--output");
        // The annotated base is built once for all pairs. Its path is kept in baseFile because the
        // tasks below overwrite AnnotationBaseVariantSet.
        Executor workflow = SumStatBase.build(options, program.generalIOOptions, program.vcfQCOption, program.annotationOptions);
        File baseFile = workflow.getParam("AnnotationBaseVariantSet");
        // Indexed by the 0-based order of --sum-file. Pair indices are 0-based here, which is why
        // the folder and instrument numbers below add 1. Only the first group name of each file is
        // used.
        List<String>[] groupNames = SetupApplication.globalGroupNameManger.getAllSumFileGroupNames();
        int threads = program.generalIOOptions.threads;
        boolean prioritizeGeneFeature = !program.annotationOptions.noGeneFeature;

        File resultFile = new File(workspace, "MR/causal.pairs.mr.tsv");
        // The MR folder must exist before the writer opens the result file inside it.
        resultFile.getParentFile().mkdirs();
        // Maps a 1-based instrument trait to its two clumped files: the instruments first, then
        // the independent variants.
        Map<Integer, File[]> clumpedIVs = new HashMap<>();
        try (PrintWriter results = new PrintWriter(resultFile)) {
            results.println("TraitPair\tMethod\tP\tEffect(SE)\tOR(95% CI)\tIntercept(SE)\tInterceptP\tPleiotropy\tPleiotropyP\tOtherGroupEffect(SE)\tOtherGroupOR(95% CI)");
            for (CausalPair pair : mrOptions.causalPairs) {
                String exposure = groupNames[pair.exposure].fastGet(0);
                String outcome = groupNames[pair.outcome].fastGet(0);
                // A negative ivSelection means the exposure's own P values choose the instruments.
                // For example, exposure 0 with no selection gives trait 1.
                int ivTrait = (pair.ivSelection < 0 ? pair.exposure : pair.ivSelection) + 1;
                // Two levels under the output folder, where the task looks for the log.
                File pairDir = new File(workspace, "MR/" + (pair.exposure + 1) + "t" + (pair.outcome + 1));
                // Pairs of one instrument trait share its clumping: clumped again, it would be written
                // anew over the first pair's files, which that pair's recorded MR task reads.
                File[] clumped = clumpedIVs.get(ivTrait);
                if (clumped == null) {
                    // Both clumpings start from baseFile. The second uses a P cut of 1 with fixed
                    // correction, so independence alone decides which variants are kept for the
                    // initial estimate.
                    clumpedIVs.put(ivTrait, clumped = new File[]{
                            clump(workflow, baseFile, pairDir, new LDPruneOption(ivTrait, mrOptions.effPCut, mrOptions.effPCutMutiCorrectMethod, mrOptions.ldPruneCut), prioritizeGeneFeature, program.rServer, threads),
                            clump(workflow, baseFile, new File(pairDir, "InitialIVs"), new LDPruneOption(ivTrait, 1, "fixed", mrOptions.ldPruneCut), prioritizeGeneFeature, program.rServer, threads)});
                }
                File effectiveIVFile = clumped[0], independentFile = clumped[1];
                // A minP of -1 keeps every variant whose exposure P is a number, because any such
                // P exceeds it.
                Map<String, Object> effectiveIVs = readIVs(effectiveIVFile, exposure, outcome, -1);
                CausalPairSummary summary = new CausalPairSummary(exposure + " -> " + outcome);

                // The task's digest holds the p cuts and the instrument number, which tell runs on
                // other instruments apart.
                workflow.setParam("AnnotationBaseVariantSet", effectiveIVFile);
                // The initial-estimate variants are read with initPCut, so only those with an
                // exposure P above it are passed. The instrument count is the number of exposure
                // effects read just above.
                workflow.addTask(new MendelianRandomizationTask(summary, program.rServer, null, effectiveIVs, readIVs(independentFile, exposure, outcome, mrOptions.initPCut), new HashMap<>(),
                        mrOptions.effPCut, mrOptions.initPCut, ((Array1D) effectiveIVs.get("beta_hat_1")).length(), pairDir, true, threads, false, 1L));
                // Writes the pair's variants with both traits' statistics into the pair's folder.
                workflow.addTask(new OutputVariants2TSVTask(pairDir, true, new String[]{exposure, outcome}, threads));
                // Tasks are run and then cleared for each pair, so the next pair's workflow holds
                // only its own tasks.
                workflow.execute();
                workflow.clearTasks();

                // One row per method that the task recorded, laid out under the header by
                // tableRow.
                summary.getMrResults().forEach((method, values) -> results.println(summary.getTraitPair() + "\t" + method + "\t" + String.join("\t", tableRow(values))));
            }
        }
        logger.info("The results of Mendelian randomization are in {}.", resultFile);
    }

    /**
     * Clumps the variants of the base by the p-values of the instrument trait and returns the file
     * of the variants kept.
     */
    static File clump(Executor workflow, File baseFile, File outputDir, LDPruneOption option, boolean prioritizeGeneFeature, InetSocketAddress rServer, int threads) throws Exception {
        // The base is reset first because each earlier clumping or MR task leaves its own output
        // under this name.
        workflow.setParam("AnnotationBaseVariantSet", baseFile);
        workflow.addTask(new LDClumpingTask(outputDir, option, rServer, prioritizeGeneFeature, true, threads));
        workflow.execute();
        workflow.clearTasks();
        // The clumping task leaves the file of kept variants under this name, and that file is
        // what is returned.
        return workflow.getParam("AnnotationBaseVariantSet");
    }

    /**
     * Reads the effects of the variants with an exposure P above minP that have an effect and SE
     * in both traits, under the names MendelianRandomizationTask reads: beta_hat_1/seb1
     * (exposure), beta_hat_2/seb2 (outcome) and keys (coordinate and alleles).
     */
    static Map<String, Object> readIVs(File ivFile, String exposure, String outcome, double minP) throws IOException {
        // The four lists and the keys grow together, so index i refers to the same variant in all
        // of them.
        ArrayList<Double> betaExposure = new ArrayList<>(), seExposure = new ArrayList<>();
        ArrayList<Double> betaOutcome = new ArrayList<>(), seOutcome = new ArrayList<>();
        List<String> keys = new List<>();
        try (GTBReader reader = new GTBReader(new GTBReaderOption(new GTBManager(ivFile), false, true))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                double[] values = {value(variant, exposure + "@Beta"), value(variant, exposure + "@SE"), value(variant, outcome + "@Beta"), value(variant, outcome + "@SE")};
                // A NaN in any of the four effects makes the sum NaN, so one missing value drops
                // the variant. A missing or NaN P also fails the strict comparison. With minP 0.5,
                // a P of exactly 0.5 is dropped.
                if (Double.isNaN(values[0] + values[1] + values[2] + values[3]) || !(value(variant, exposure + "@P") > minP)) {
                    continue;
                }
                betaExposure.add(values[0]);
                seExposure.add(values[1]);
                betaOutcome.add(values[2]);
                seOutcome.add(values[3]);
                // The key is the coordinate text followed directly by the allele text.
                keys.add(variant.getCoordinate().toString() + variant.getAlleles().toString());
            }
        }
        Map<String, Object> ivs = new HashMap<>();
        ivs.put("beta_hat_1", new Array1D(betaExposure));
        ivs.put("seb1", new Array1D(seExposure));
        ivs.put("beta_hat_2", new Array1D(betaOutcome));
        ivs.put("seb2", new Array1D(seOutcome));
        ivs.put("keys", keys.toArray(new String[0]));
        return ivs;
    }

    private static double value(Variant variant, String field) {
        Object value = variant.getProperty(field);
        // An absent or non-numeric property reads as NaN, which the caller treats as missing.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * Puts a method's result columns under the table's header: Egger's five and the others' three
     * as they are, the two-category PCMR's (pleiotropy, its P, P, effect and OR of the dominant
     * group, of the other group) in the columns they name.
     */
    static String[] tableRow(String[] values) {
        // Nine columns, which is the header's eleven minus TraitPair and Method. A result with a
        // length other than seven must have at most nine entries.
        String[] row = new String[9];
        Arrays.fill(row, "");
        // With seven values, [2..4] go to P, Effect and OR, [0] and [1] go to Pleiotropy and its
        // P, and [5] and [6] go to the other group's effect and OR. The two intercept columns stay
        // empty.
        if (values.length == 7) {
            System.arraycopy(values, 2, row, 0, 3);
            row[5] = values[0];
            row[6] = values[1];
            row[7] = values[5];
            row[8] = values[6];
        } else {
            System.arraycopy(values, 0, row, 0, values.length);
        }
        return row;
    }
}
