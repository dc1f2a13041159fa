/*
 * Implements the annotate subcommand by parsing input, quality-control and annotation options and
 * then driving one Executor through four stages. The stages are: tracking, building a GTB
 * annotation base from the inputs, running the annotation pipeline on it, then exporting variants
 * to TSV and, if requested, converting genotypes. Each stage ends with execute followed by
 * clearTasks, so tasks from one stage never run again in the next. The generated base's path is
 * shared with later tasks through the "AnnotationBaseVariantSet" parameter.
 */
package edu.ixlaza.pmglab.kgga.command.executor;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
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
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.task.OutputGenotypes2OtherTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run variant annotation system
 *
 */
@Parser(
        usage = "annotate --input <input> --input <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "annotate <input> <input> ... -o <output> [options]"),
        summary_filter = {ConflictingOptionRule.class,
                VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class VariantAnnotationProgram extends ICommandProgram {
    // Registers the bare word "annotate" as a valueless, unbound option so the subcommand name
    // passes parsing.
    @Option(names = "annotate", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(VariantAnnotationProgram.class);

    @OptionBundle
    private final GeneralIOOptions inputsOptions = new GeneralIOOptions();

    @OptionBundle
    private final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();

    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();

    // A single "annotate" argument is turned into "--help", which prints usage and returns without
    // touching the workspace.
    public static void execute(String... args) throws Exception, Error {
        VariantAnnotationProgram program = new VariantAnnotationProgram();
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("annotate") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // The output directory doubles as the workspace for the cache log, intermediate files and
        // results.
        File workspace = (File) options.value("--output");
        Utility.setCacheLog(workspace); // set cache log path
        logger.info("\n{}", options);

        // The tracking task runs alone and is cleared before preprocessing queues anything.
        Executor workflow = new Executor();
        Utility.addTrack(workflow, workspace);
        workflow.execute();
        workflow.clearTasks();

        // The user's output genotype format is passed through unchanged here. The simulate and
        // prune commands force GTB instead.
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.inputsOptions, program.vcfQCOption,  workflow, workspace);

        // Set before the annotation tasks are added, so they find the base produced by the
        // preprocessing step.
        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        workflow.addTask(
                new AnnotationPipeline(program.annotationOptions, workspace, program.inputsOptions.threads)
                        .build()
        );

        workflow.execute();
        workflow.clearTasks();

        // The TSV export is always queued. Genotype conversion is added only when an output
        // genotype format was chosen, and both run in the same final execute call.
        workflow.addTask(new OutputVariants2TSVTask(workspace, program.inputsOptions.threads));

        if (program.inputsOptions.outputGtyFormat != null) {
            workflow.addTask(
                    new OutputGenotypes2OtherTask(program.inputsOptions, workspace)
            );
        }

        workflow.execute();
        workflow.clearTasks();
    }
}
