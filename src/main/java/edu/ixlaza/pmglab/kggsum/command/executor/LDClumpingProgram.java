/*
 * Sets up the clump mode. It parses the command line, builds the annotated base through
 * SumStatBase without allele frequencies, and queues an LD clumping task followed by a TSV export,
 * both writing to the output folder. The clumping settings come from the LDPruneOption bundle.
 * Gene features get priority in clumping unless the annotation options disable them.
 */
package edu.ixlaza.pmglab.kggsum.command.executor;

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
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.converter.LDPruneOption;
import edu.ixlaza.pmglab.kggsum.command.task.LDClumpingTask;
import edu.ixlaza.pmglab.kggsum.command.task.OutputVariants2TSVTask;

import java.io.File;

import org.slf4j.Logger;

/**
 * LD clumping of the variants of GWAS summary files: for each group of variants in LD (from the
 * reference genotypes), the one with the smallest p-value is kept.
 */
@Parser(
        usage = "clump -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "clump -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]\n" +
                        "Clump the variants of GWAS summary files by p-value and LD."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        )
)
public class LDClumpingProgram extends ICommandProgram {
    // Registers the mode word "clump"; a lone "clump" is turned into --help below.
    @Option(names = "clump", type = FieldType.NULL, bind = false)
    private final static Logger logger = SetupApplication.GlobalLogger;
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    final AnnotationOptions annotationOptions = new AnnotationOptions();
    // Parsed into directly from the command line; the mr mode builds the same type itself from a
    // trait number, a p cut, a correction method and an r^2 cut.
    @OptionBundle
    final LDPruneOption ldPruneOption = new LDPruneOption();

    public static void execute(String... args) throws Exception {
        LDClumpingProgram program = new LDClumpingProgram();
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("clump") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // The output folder serves as both the clumping folder and the export folder.
        File workspace = (File) options.value("--output");
        // The four-argument build passes false, so the base gets no GTY_SUM@A1F field.
        Executor workflow = SumStatBase.build(options, program.generalIOOptions, program.vcfQCOption, program.annotationOptions);

        // No R server address is given here, whereas the mr mode passes its --r-server value. The
        // gene-feature flag is the negation of noGeneFeature, so gene features are prioritized by
        // default.
        workflow.addTask(new LDClumpingTask(workspace, program.ldPruneOption, null, !program.annotationOptions.noGeneFeature, true, program.generalIOOptions.threads));
        // Queued after clumping so the export runs on the workflow as clumping leaves it. It
        // passes null where the mr mode passes the exposure and outcome names.
        workflow.addTask(new OutputVariants2TSVTask(workspace, true, null, program.generalIOOptions.threads));
        // Runs the clumping and export tasks in queue order on the base built above.
        workflow.execute();
    }
}
