/*
 * Command-line entry that prioritizes variants or genes. execute parses the options and runs a
 * database field check on them. It then builds a GTB annotation base from the inputs, runs the
 * annotation pipeline, and hands the shared Executor to one mutation-count analysis, chosen by
 * which settings are present. The parser rule requires at least one of --afgre, --runner, --mcvs
 * or --gene-set-assoc.
 */
package edu.ixlaza.pmglab.kgga.command.executor;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Functional;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAdjustPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.MutationCountAnalysisOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.DatabaseFieldValidator;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "prioritize --input <input> --input <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                                value = "prioritize -i <input> -i <input> ... -o <output> [options]" + "\n" +
                                        "Prioritize variants or genes for based on allelic frequencies in reference populations."),
        summary_filter = {ConflictingOptionRule.class,
                VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class),
                counter = @Counter(item = {"--afgre", "--runner", "--mcvs", "--gene-set-assoc"},
                        rule = Counter.Type.AT_LEAST,
                        description =
                                "please specify at least one of the following options:" +
                                        "'--afgre' '--runner' '--mcvs' '--gene-set-assoc'")))
public class PrioritizationProgram extends ICommandProgram {
    @Option(names = "prioritize", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(PrioritizationProgram.class);
    @OptionBundle
    private final VCFQualityControlOptions vcfQualityControlOptions = new VCFQualityControlOptions();
    @OptionBundle
    private final GeneralIOOptions inputsOptions = new GeneralIOOptions();
    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();
    @OptionBundle
    private final MutationCountAnalysisOptions mutationCountAnalysisOptions = new MutationCountAnalysisOptions();


    public static void execute(String... args) throws Exception, Error {
        PrioritizationProgram program = new PrioritizationProgram();

        // parse command line parameters
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("prioritize") ? new String[]{"--help"}
                                                      : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // get output path
        File mainWorkspace = (File) options.value("--output");

        // cache log to output file
        Utility.setCacheLog(mainWorkspace);

        // print all options
        logger.info("\n{}", options);

        // checking built-in static reference database
        DatabaseFieldValidator.checkingMissingFieldsInDatabase(options);

        Executor mainExecutor = new Executor();
        // The tracking task is queued here but not run on its own; it stays in the executor until
        // the executor is next run.
        Utility.addTrack(mainExecutor,
                         mainWorkspace);

        // preprocessing: build the annotation base
        program.inputsOptions.outputGtyFormat = InputType.GTB;
        // outputGtyFormat is forced to GTB just before this call and is not restored afterwards in
        // this method.
        GTBManager annotationBasedGTB =
                PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.inputsOptions,
                                                                      program.vcfQualityControlOptions,
                                                                      mainExecutor,
                                                                      mainWorkspace);
        // Later tasks find the annotation base under this key, as a File built from the manager's
        // path.
        mainExecutor.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        mainExecutor.addTask(new AnnotationPipeline(program.annotationOptions,
                                                    mainWorkspace,
                                                    program.inputsOptions.threads).build());

        // The annotation pipeline, together with any tasks still queued, runs here, and the list
        // is cleared before the count analysis.
        mainExecutor.execute();
        mainExecutor.clearTasks();

        // counting analysis and adjustment
        if (program.mutationCountAnalysisOptions.countRegressionRunnerSetting == null &&
                program.mutationCountAnalysisOptions.afgre == null) {
            // If none of the four settings is non-null, no analysis runs and the method ends after
            // annotation.
            if (program.mutationCountAnalysisOptions.countRegressionVSRSetting != null) {
                MutationCountAdjustPipeline.INSTANCE.variableScannedRegionExecutor(program.inputsOptions,
                                                                                   program.annotationOptions,
                                                                                   program.mutationCountAnalysisOptions,
                                                                                   mainExecutor,
                                                                                   mainWorkspace);
            } else if (program.mutationCountAnalysisOptions.geneSetAssocSetting != null) {
                MutationCountAdjustPipeline.INSTANCE.geneSetAssocExecutor(program.inputsOptions,
                                                                          program.annotationOptions,
                                                                          program.mutationCountAnalysisOptions,
                                                                          mainExecutor,
                                                                          mainWorkspace);
            }
        } else {
            // Only this path also receives the QC options. It runs when the runner setting, the
            // afgre setting, or both are non-null.
            MutationCountAdjustPipeline.INSTANCE.afgreAndRunnerExecutor(program.inputsOptions,
                                                                        program.vcfQualityControlOptions,
                                                                        program.annotationOptions,
                                                                        program.mutationCountAnalysisOptions,
                                                                        mainExecutor,
                                                                        mainWorkspace);
        }
    }
}
