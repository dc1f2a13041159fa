/*
 * Command-line entry that builds an annotation base from the inputs using the QC options,
 * annotates it, optionally prunes variants by p-value and by r2, trains a LEAP model, and writes
 * outputs. execute drives one shared Executor through these stages, each added, run and cleared in
 * turn. Stages exchange data through executor parameters such as the QC options and
 * AnnotationBaseVariantSet. The genotype output format is held at GTB while the pipeline runs and
 * is restored only for the final export.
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
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.LDPruneOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PhenoPredictionOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.PreprocessingPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.GwasSumFileOption;
import edu.ixlaza.pmglab.kgga.command.task.AppendVariants2RootVariantSetTask;
import edu.ixlaza.pmglab.kgga.command.task.LDPruningTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputGenotypes2OtherTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.command.task.TrainLEAPModelTask1;
import edu.ixlaza.pmglab.kgga.command.task.VariantAssocTask1;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "predict -i <input> -i <input> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                                value = "predict <input> <input> ... -o <output> [options]" + "\n" +
                                        "predict phenotypes."),
        summary_filter = {ConflictingOptionRule.class,
                VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = {@Rule(function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class))})
public class PhenoPredictionProgram extends ICommandProgram {
    @Option(names = "predict", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(PhenoPredictionProgram.class);
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    private final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();
    @OptionBundle
    private final LDPruneOptions ldPruneOptions = new LDPruneOptions();
    @OptionBundle
    private final PhenoPredictionOptions phenoPredictionOptions = new PhenoPredictionOptions();

    public static void execute(String... args) throws Exception, Error {
        PhenoPredictionProgram program = new PhenoPredictionProgram();

        // parse command line parameters
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("predict") ? new String[]{"--help"}
                                                      : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // get options
        File workspace = (File) options.value("--output");

        // cache log to output file
        Utility.setCacheLog(workspace);

        logger.info("\n{}", options);

        Executor workflow = new Executor();
        // Stores the QC options in the executor, keyed by their class, before any task runs.
        workflow.setParam(VCFQualityControlOptions.class,
                program.vcfQCOption);
        Utility.addTrack(workflow,
                workspace);
        workflow.execute();
        workflow.clearTasks();

        // output .gtb file
        InputType inputGtyType = program.generalIOOptions.outputGtyFormat;
        program.generalIOOptions.outputGtyFormat = InputType.GTB;

        // get annotation base
        GTBManager annotationBasedGTB = PreprocessingPipeline.INSTANCE.generateAnnotationBase(program.generalIOOptions,
                                                                                              program.vcfQCOption,
                                                                                              workflow,
                                                                                              workspace);

        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        workflow.addTask(new AnnotationPipeline(program.annotationOptions,
                                                workspace,
                                                program.generalIOOptions.threads).build());
        workflow.execute();
        workflow.clearTasks();

        // association test for p-value based pruning
        if (program.ldPruneOptions.pruneP > 0) {
            workflow.addTask(new VariantAssocTask1(workspace,
                                                   true,
                                                   program.generalIOOptions,
                                                   program.ldPruneOptions));
            workflow.execute();
            workflow.clearTasks();
        }

        // Stays null when no GWAS summary files are given, and that null is passed on to pruning
        // and training.
        String[] pFieldNames = null;
        List<GwasSumFileOption> summaryFiles = program.generalIOOptions.gwasSumFileOptions;
        if (summaryFiles != null) {
            List<String> pFieldList = new List<>();

            for (GwasSumFileOption gwasSumFileOption : summaryFiles) {
                List<LiveFile> gwasFiles = gwasSumFileOption.inputFiles;

                for (LiveFile liveFile : gwasFiles) {
                    // The task is built from the shared option object, so this field selects which
                    // of its files the task appends. It is set before each task is constructed and
                    // run.
                    gwasSumFileOption.tmpActiveInputFile = liveFile;
                    workflow.addTask(new AppendVariants2RootVariantSetTask(gwasSumFileOption,
                                                                           workspace,
                                                                           true,
                                                                           program.generalIOOptions.threads));
                    workflow.execute();
                    workflow.clearTasks();

                    // One p-value field name per file, formed from the file name plus @P; a file
                    // named height.tsv gives height.tsv@P. The list follows file order across all
                    // summary options.
                    pFieldList.add(liveFile.getName() + "@P");
                }
            }

            pFieldNames = pFieldList.toArray(new String[0]);
        }

        // r2 pruning
        if (program.ldPruneOptions.pruneR2 > 0) {
            workflow.addTask(new LDPruningTask(program.ldPruneOptions,
                                               pFieldNames,
                                               workspace,
                                               true,
                                               program.generalIOOptions.threads));
            workflow.execute();
            workflow.clearTasks();
        }

        // train leap model
        workflow.addTask(new TrainLEAPModelTask1(program.generalIOOptions,
                                                 pFieldNames,
                                                 program.phenoPredictionOptions,
                                                 workspace,
                                                 true));
        workflow.execute();
        workflow.clearTasks();

        // Restores the user's format; when it was null, no genotype export is queued.
        program.generalIOOptions.outputGtyFormat = inputGtyType;
        if (program.generalIOOptions.outputGtyFormat != null) {
            workflow.addTask(new OutputGenotypes2OtherTask(program.generalIOOptions, workspace));
        }
        // output annotate
        workflow.addTask(new OutputVariants2TSVTask(workspace, program.generalIOOptions.threads));

        // This last execute runs the optional genotype export and the TSV output together, and the
        // tasks are not cleared since nothing runs after it.
        workflow.execute();
    }
}
