/*
 * Implements the prune subcommand by building a GTB annotation base from quality-controlled input,
 * annotating it, and then optionally running a variant association test and LD pruning. The user's
 * genotype output format is saved, replaced by GTB while the base is built, and restored before
 * genotype export. Association runs in its own execute stage. LD pruning, genotype export and the
 * TSV export are queued together and run in one final execute call in the order added. At least
 * one of the two cut-offs must be given or the command stops before doing any work.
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
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.task.LDPruningTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputGenotypes2OtherTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.command.task.VariantAssocTask;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run variant prune based on genotypes and annotation information
 *
 */
@Parser(
        usage = "prune -i <input> -i <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "prune <input> <input> ... -o <output> [options]\n" +
                        "prune variants according to p-value, LD and annotation."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class VariantPruneProgram extends ICommandProgram {
    // Lets the subcommand word "prune" appear among the arguments as an unbound option with no
    // value.
    @Option(names = "prune", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(VariantPruneProgram.class);
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    private final GeneralIOOptions generalIOOptions = new GeneralIOOptions();

    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();

    @OptionBundle
    private final LDPruneOptions ldPruneOptions = new LDPruneOptions();

    public static void execute(String... args) throws Exception, Error {
        VariantPruneProgram program = new VariantPruneProgram();
        // A lone "prune" argument becomes "--help", which logs the usage and returns.
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("prune") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // Negative values on both cut-offs mean neither was supplied. For example, with no
        // --r2-cut or --p-cut the error is logged and nothing is written.
        if (program.ldPruneOptions.pruneR2 < 0 && program.ldPruneOptions.pruneP < 0) {
            logger.error("\n{}", "No prune options [--r2-cut] or [--p-cut] specified");
            return;
        }

        File workspace = (File) options.value("--output");
        Utility.setCacheLog(workspace); // set cache log path
        logger.info("\n{}", options);

        Executor workflow = new Executor();
        // The QC bundle is registered by class before any task runs, so every stage can look it
        // up.
        workflow.setParam(VCFQualityControlOptions.class, program.vcfQCOption);
        Utility.addTrack(workflow, workspace);
        workflow.execute();
        workflow.clearTasks();

        // Keeps the requested format so it can be restored at the end. GTB is forced only for
        // building the annotation base.
        InputType inputGtyType = program.generalIOOptions.outputGtyFormat;
        program.generalIOOptions.outputGtyFormat = InputType.GTB;
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.generalIOOptions, program.vcfQCOption, workflow, workspace);

        // Published before the annotation tasks are queued so they operate on the freshly
        // generated base.
        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        workflow.addTask(
                new AnnotationPipeline(program.annotationOptions, workspace, program.generalIOOptions.threads)
                        .build()
        );

        workflow.execute();
        workflow.clearTasks();

        // The association test runs only for a positive p cut-off and finishes in its own execute
        // call before any pruning task is queued. For example, with --p-cut 0.05 and no --r2-cut,
        // only this stage and the final exports run.
        if (program.ldPruneOptions.pruneP > 0) {
            workflow.addTask(new VariantAssocTask(workspace, true, program.generalIOOptions, program.ldPruneOptions));
            workflow.execute();
            workflow.clearTasks();
        }

        // LD pruning is queued only for a positive r2 cut-off and is not started until the final
        // execute.
        if (program.ldPruneOptions.pruneR2 > 0) {
            if (program.annotationOptions.noGeneFeature) {

            }
            workflow.addTask(new LDPruningTask(program.ldPruneOptions, null, workspace, true, program.generalIOOptions.threads));
        }

        // Restoring the saved format means genotype export uses the user's choice, not the GTB
        // forced above. A null restored value leaves conversion to depend on the PLINK options.
        program.generalIOOptions.outputGtyFormat = inputGtyType;

        // Genotype export is queued when either a target format or PLINK options were given, and
        // it runs after pruning in the same final stage.
        if (program.generalIOOptions.outputGtyFormat != null || program.generalIOOptions.plinkOptionsSet != null) {
            workflow.addTask(new OutputGenotypes2OtherTask(program.generalIOOptions, workspace));

            if (program.generalIOOptions.plinkOptionsSet != null) {

            }
        }

        // The variant table is queued last, so the single execute call runs pruning, genotype
        // export and TSV export in that order.
        workflow.addTask(new OutputVariants2TSVTask(workspace, program.generalIOOptions.threads));
        workflow.execute();
    }
}
