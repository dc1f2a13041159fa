/*
 * Implements the simulate subcommand by parsing the command line into five option bundles and then
 * running one Executor through a fixed sequence of stages. The stages are: the tracking task,
 * building a GTB annotation base from the quality-controlled input, the annotation pipeline,
 * optional LD pruning followed by phenotype simulation, and finally a TSV export of variants. Each
 * stage adds its tasks, calls execute, then calls clearTasks, so later stages start from an empty
 * task list. Parameters placed on the workflow with setParam are set before the tasks that read
 * them are queued.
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
import edu.ixlaza.pmglab.kgga.command.pipeline.SimulationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.task.AssignVar2GeneTask;
import edu.ixlaza.pmglab.kgga.command.task.ExpressionPhenotypeSimulateTask;
import edu.ixlaza.pmglab.kgga.command.task.LDPruningTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.command.task.PhenotypeSimulateTask;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run phenotype simulation
 *
 */
@Parser(
        usage = "simulate -i <input> -i <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "simulate <input> <input> ... -o <output> [options]\n" +
                        "simulate phenotypes."),
        summary_filter = {ConflictingOptionRule.class,
                VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class SimulationProgram extends ICommandProgram {
    // Declares the subcommand word "simulate" as an option with no value (FieldType.NULL) and
    // bind=false, so the parser accepts the word itself among the arguments.
    @Option(names = "simulate", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(SimulationProgram.class);

    // Each bundle is filled in place by parse. The QC bundle is also registered on the workflow by
    // class so tasks can fetch it.
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();

    @OptionBundle
    private final GeneralIOOptions generalIOOptions = new GeneralIOOptions();

    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();

    @OptionBundle
    private final LDPruneOptions ldPruneOptions = new LDPruneOptions();

    @OptionBundle
    private final SimulationOptions simulationOptions = new SimulationOptions();

    public static void execute(String... args) throws Exception, Error {
        SimulationProgram program = new SimulationProgram();
        // A lone "simulate" argument is replaced by "--help". For example, args ["simulate"]
        // become ["--help"], the usage text is logged and nothing runs.
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("simulate") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // Both cut-offs below zero means neither --r2-cut nor --p-cut was given, so the run stops
        // before any file work. Only pruneR2 decides a task later in this method.
        if (program.ldPruneOptions.pruneR2 < 0 && program.ldPruneOptions.pruneP < 0) {
            logger.error("\n{}", "No prune options [--r2-cut] or [--p-cut] specified");
            return;
        }

        // The --output value is the workspace directory that the cache log and every task receive.
        File workspace = (File) options.value("--output");
        Utility.setCacheLog(workspace); // set cache log path
        logger.info("\n{}", options);

        Executor workflow = new Executor();
        workflow.setParam(VCFQualityControlOptions.class, program.vcfQCOption);
        Utility.addTrack(workflow, workspace);
        workflow.execute();
        workflow.clearTasks();

        InputType inputGtyType = program.generalIOOptions.outputGtyFormat;
        // The genotype output format is overwritten with GTB before the annotation base is built.
        // The overwrite stays in effect for every later task given generalIOOptions.
        program.generalIOOptions.outputGtyFormat = InputType.GTB;
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.generalIOOptions, program.vcfQCOption, workflow, workspace);

        // The path of the generated GTB is registered under "AnnotationBaseVariantSet" before the
        // annotation tasks are queued, so those tasks run after it is set.
        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        workflow.addTask(
                new AnnotationPipeline(program.annotationOptions, workspace, program.generalIOOptions.threads)
                        .build()
        );

        workflow.execute();
        workflow.clearTasks();

        // LD pruning is queued only for a positive r2 cut-off. A value of 0 or below skips it, and
        // the simulation then sees the unpruned set.
        if (program.ldPruneOptions.pruneR2 > 0) {
            workflow.addTask(new LDPruningTask(program.ldPruneOptions, null, workspace, true, program.generalIOOptions.threads));
        }

        // Region type is never considered when variants are assigned to genes in this command.
        boolean considerRegionType = false;
        // When an xQTL gene file is given, variants are first assigned to genes and an
        // expression-based phenotype is simulated. Otherwise the plain phenotype simulation runs.
        // Pruning and simulation share one execute call, in the order they were added.
        if (program.simulationOptions.xqtlGeneFile != null) {
            workflow.addTask(new AssignVar2GeneTask(program.annotationOptions, workspace, program.simulationOptions.xqtlGeneFile, considerRegionType, true, program.generalIOOptions.threads));
            workflow.addTask(new ExpressionPhenotypeSimulateTask(program.generalIOOptions, program.annotationOptions, program.simulationOptions, workspace, true));
        } else {
            workflow.addTask(new PhenotypeSimulateTask(program.generalIOOptions, program.annotationOptions, program.simulationOptions, workspace, true));
        }

        workflow.execute();
        workflow.clearTasks();

        // The variant table is written last, after simulation has finished.
        workflow.addTask(new OutputVariants2TSVTask(workspace, program.generalIOOptions.threads));
        workflow.execute();
    }
}
