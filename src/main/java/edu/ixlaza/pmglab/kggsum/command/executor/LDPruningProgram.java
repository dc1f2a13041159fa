/*
 * Sets up the prune mode. It parses the command line, including its own r^2 and p cuts, builds the
 * annotated base through SumStatBase, and queues an LD pruning task and a TSV export on the shared
 * Executor. Every group name of every summary file is passed to the pruning task as a trait, in
 * file order, together with both cuts. The pruned annotation file goes into a subfolder named
 * after the task class, while the export writes to the output folder itself.
 */
package edu.ixlaza.pmglab.kggsum.command.executor;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Functional;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.task.LDPruningTask;
import edu.ixlaza.pmglab.kggsum.command.task.OutputVariants2TSVTask;

import java.io.File;

import org.slf4j.Logger;

/**
 * LD pruning of the variants of GWAS summary files with the LD of the reference genotypes.
 */
@Parser(
        usage = "prune -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "prune -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]\n" +
                        "Prune the variants of GWAS summary files by LD."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class LDPruningProgram extends ICommandProgram {
    // Usage heading under which both prune-specific options are listed.
    private final static String group = "Prune Options";
    // Registers the mode word "prune"; a lone "prune" is turned into --help below.
    @Option(names = "prune", type = FieldType.NULL, bind = false)
    private final static Logger logger = SetupApplication.GlobalLogger;
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    final AnnotationOptions annotationOptions = new AnnotationOptions();

    // The validator range-checks the value to [0,1]. The default 0.1 is given to the parser, to
    // the usage text and to the field itself.
    @Option(names = "--r2-cut", type = FieldType.float32, validator = Float_0_1_RangeValidator.class, defaultTo = "0.1")
    @OptionUsage(group = group, format = "--r2-cut <r2>", defaultTo = "0.1", description = "Prune variants in LD with a retained variant at r^2 > r2.")
    float r2Cut = 0.1f;

    // Has no range validator, so any parsed double is passed on. By the usage text, the default 1
    // filters out no variant by p-value.
    @Option(names = "--p-cut", type = FieldType.float64, defaultTo = "1")
    @OptionUsage(group = group, format = "--p-cut <p>", defaultTo = "1", description = "Retain variants whose p-value of the first summary file is <= p.")
    double pCut = 1;

    public static void execute(String... args) throws Exception {
        LDPruningProgram program = new LDPruningProgram();
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("prune") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // Root folder for both the pruning subfolder and the TSV export.
        File workspace = (File) options.value("--output");
        // Builds without allele frequencies, as the clump mode does.
        Executor workflow = SumStatBase.build(options, program.generalIOOptions, program.vcfQCOption, program.annotationOptions);

        // The traits are the groups that the summary files got when they were appended.
        List<String> traitNames = new List<>();
        // Flattens the per-file group lists in order; for example, files with groups [A] and [B,
        // C] give the traits A, B, C.
        for (List<String> names : SetupApplication.globalGroupNameManger.getAllSumFileGroupNames()) {
            traitNames.addAll(names);
        }
        // Named after the task class, so the folder is LDPruningTask under the output folder.
        File outputDir = FileUtils.getSubFile(workspace, LDPruningTask.class.getSimpleName());
        // Created here because the task is given a file path inside this folder, not the folder
        // itself.
        outputDir.mkdirs();
        // Passes the annotation file path inside the subfolder, the gene-feature priority (true
        // unless gene features are disabled), the p cut, the traits, the r^2 cut and the thread
        // count.
        workflow.addTask(new LDPruningTask(FileUtils.getSubFile(outputDir, InputOutputFileSet.getAnnotationFileName()).getPath(), null,
                !program.annotationOptions.noGeneFeature, true, program.pCut, traitNames.toArray(new String[0]), program.r2Cut, program.generalIOOptions.threads));
        // Exports from the output folder root, not from the pruning subfolder.
        workflow.addTask(new OutputVariants2TSVTask(workspace, true, null, program.generalIOOptions.threads));
        // Runs the pruning and export tasks in queue order after the base tasks that build already
        // ran.
        workflow.execute();
    }
}
