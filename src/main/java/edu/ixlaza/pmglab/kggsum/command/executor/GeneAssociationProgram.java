/*
 * Sets up the gene-assoc mode. It parses the command line into four option bundles and stops on
 * help or when gene features are disabled. It then builds the annotated base through SumStatBase
 * with allele frequencies added. For every group name of every summary file, it queues a
 * gene-based test followed by a conditional test, and it ends with one TSV export of the workspace
 * variants. All tasks share one Executor, so they run in queue order when execute is called once
 * at the end.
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
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.Channel;
import edu.ixlaza.pmglab.kgga.command.ConflictingOptionRule;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kggsum.command.SetupApplication;
import edu.ixlaza.pmglab.kggsum.command.task.GeneBasedAssociationTask;
import edu.ixlaza.pmglab.kggsum.command.task.GeneBasedConditionalAssociationTask;
import edu.ixlaza.pmglab.kggsum.command.task.OutputVariants2TSVTask;

import java.io.File;

import org.slf4j.Logger;

/**
 * Gene-based association of GWAS summary statistics with the LD of the reference genotypes: the
 * gene table (ECS, GATES and CCT p-values of each gene), then the conditional gene-based
 * association and the enrichment of the associated genes in the conditions of gene score files.
 */
@Parser(
        usage = "gene-assoc -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]",
        usage_item = @UsageItem(key = "About",
                value = "gene-assoc -i <reference vcf> --sum-file file=<gwas> ... -o <output> [options]\n" +
                        "Test genes for association by the p-values of GWAS summary files."),
        summary_filter = {ConflictingOptionRule.class, VCFQualityControlOptions.QCOptionsDisplayFilter.class},
        rule = @Rule(
                function = @Functional(item = VCFQualityControlOptions.QCOptionsRule.class)
        ),
        delegation = Channel.class
)
public class GeneAssociationProgram extends ICommandProgram {
    // Registers the mode word "gene-assoc"; a lone "gene-assoc" is turned into --help below.
    @Option(names = "gene-assoc", type = FieldType.NULL, bind = false)
    private final static Logger logger = SetupApplication.GlobalLogger;
    // Filled by parse; this bundle and the next two are handed to SumStatBase.build, which reads
    // the quality control, input/output and annotation settings from them.
    @OptionBundle
    final VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    final AnnotationOptions annotationOptions = new AnnotationOptions();
    // Association settings given unchanged to both gene-based tasks of every group.
    @OptionBundle
    final AssociationOptions associationOptions = new AssociationOptions();

    public static void execute(String... args) throws Exception {
        GeneAssociationProgram program = new GeneAssociationProgram();
        CommandOptions options = program.parse((args.length == 1) && args[0].equals("gene-assoc") ? new String[]{"--help"} : args);
        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }
        // Checked before build, so no base or annotation work is done for a run that could not
        // produce gene results.
        if (program.annotationOptions.noGeneFeature) {
            logger.error("The gene-based association needs the gene feature annotation; remove --disable-gene-feature.");
            return;
        }

        File workspace = (File) options.value("--output");
        // Passing true makes the base carry the allele frequency GTY_SUM@A1F, which the gene-based
        // tests read; the other modes build without it.
        Executor workflow = SumStatBase.build(options, program.generalIOOptions, program.vcfQCOption, program.annotationOptions, true);

        // one gene table and conditional test a group; several groups get a folder each
        List<String>[] groupNames = SetupApplication.globalGroupNameManger.getAllSumFileGroupNames();
        // Counts group names over all summary files. For example, two files with one group each
        // give 2, so each group writes to its own subfolder, while a lone group writes straight
        // into the output folder.
        int groupNum = 0;
        for (List<String> names : groupNames) {
            groupNum += names.size();
        }
        int threads = program.generalIOOptions.threads;
        for (int i = 0; i < groupNames.length; i++) {
            // The prevalence is taken from the i-th summary file option, so groupNames must be in
            // the same order as gwasSumFileOptions; every group of one file shares that value.
            float prevalence = program.generalIOOptions.gwasSumFileOptions.get(i).prevalence;
            for (String groupName : groupNames[i]) {
                File outputDir = groupNum > 1 ? FileUtils.getSubFile(workspace, groupName) : workspace;
                // For each group, the plain test is queued before the conditional one, and both
                // use the same output folder and thread count.
                workflow.addTask(new GeneBasedAssociationTask(program.associationOptions, groupName, outputDir, true, threads));
                workflow.addTask(new GeneBasedConditionalAssociationTask(program.associationOptions, groupName, prevalence, outputDir, true, threads));
            }
        }
        // Queued once after all groups, so it exports the workspace variants as a whole rather
        // than once per group.
        workflow.addTask(new OutputVariants2TSVTask(workspace, true, null, threads));
        // Runs every queued task in one pass; the base tasks were already executed and cleared
        // inside build.
        workflow.execute();
    }
}
