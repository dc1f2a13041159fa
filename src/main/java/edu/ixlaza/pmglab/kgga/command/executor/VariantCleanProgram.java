/*
 * Implements the clean subcommand, which applies quality control to the inputs without annotation.
 * After parsing and the tracking stage, the code checks the IO options, builds a GTB base from the
 * filtered input and runs any tasks queued by that step. It then exports the variant table and
 * finally hands genotype output to a utility that queues its own tasks. Each stage runs execute
 * and clearTasks before the next one is queued. The base path is registered as
 * "AnnotationBaseVariantSet" before the export task is added.
 */
package edu.ixlaza.pmglab.kgga.command.executor;

import edu.ixlaza.pmglab.RuntimeProperty;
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
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run variant clean system based on genotypes and annotation information
 *
 */
@Parser(
        usage = "clean -i <input> -i <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "filter <input> <input> ... -o <output> [options]\n" +
                        "Remove genotypes and variants according to quality control and other criteria."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        ),
        delegation = Channel.class
)
public class VariantCleanProgram extends ICommandProgram {
    // Accepts the word "clean" as a valueless option that is not bound to any field.
    @Option(names = "clean", bind = false, type = FieldType.NULL)
    private final static Logger logger = LoggerFactory.getLogger(VariantCleanProgram.class);

    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();

    @OptionBundle
    private final GeneralIOOptions generalIOOptions = new GeneralIOOptions();

    // Standalone entry point that adds the canonical workspace path as a Channel. It then prints
    // the parent directory of the location holding SetupApplication's code, which is the directory
    // containing its jar or class folder.
    public static void main(String[] args) throws IOException {
        Channel.addChannel(RuntimeProperty.WORKSPACE_PATH.getCanonicalPath());
        System.out.println(new File(SetupApplication.class.getProtectionDomain().getCodeSource().getLocation().getFile()).getParentFile());
    }

    /**
     * run quality control
     *
     * @param args command-line arguments
     */
    public static void execute(String... args) throws Exception, Error {
        VariantCleanProgram program = new VariantCleanProgram();
        // Passing only "clean" maps to "--help", so usage is logged and the method returns early.
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("clean") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        File workspace = (File) options.value("--output");
        Utility.setCacheLog(workspace); // set cache log path
        logger.info("\n{}", options);

        Executor workflow = new Executor();
        Utility.addTrack(workflow, workspace);
        workflow.execute();
        workflow.clearTasks();

        // Runs against the IO options before the base is generated, so its outcome is in place
        // when preprocessing reads them.
        Utility.checkWhetherOutputGenotypes(program.generalIOOptions);

        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.generalIOOptions, program.vcfQCOption, workflow, workspace);
        // Unlike the other commands, execute is called directly after generateAnnotationBase. This
        // runs whatever tasks the workflow holds at that point, before the base path is published.
        workflow.execute();
        workflow.clearTasks();

        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));
        // The false argument is passed here while the other commands use the constructor without
        // it; the export runs alone in its own stage.
        workflow.addTask(new OutputVariants2TSVTask(workspace, false, program.generalIOOptions.threads));
        workflow.execute();
        workflow.clearTasks();

        // The genotype output tasks are queued by this utility, and they only run at the following
        // execute.
        Utility.genotypOuputAndRunning(program.generalIOOptions, workspace, workflow);

        workflow.execute();
        workflow.clearTasks();
    }
}
