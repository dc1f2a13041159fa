/*
 * Command-line entry for annotating one or more MAF inputs. execute parses the options and
 * converts each input to GTB, one task at a time. When there is more than one input, it merges the
 * converted sets into a single annotation base without genotypes. It then runs the annotation
 * pipeline on that base and writes text tables. Each stage is added to one shared Executor, run,
 * and cleared before the next, and the base file reaches the pipeline through the executor
 * parameter AnnotationBaseVariantSet.
 */
package edu.ixlaza.pmglab.kgga.command.executor;

import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Executor;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.Utility;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.AnnotationPipeline;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.pipeline.VCFQualityControlOptions;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.command.task.ConvertMAF2GTBTask;
import edu.ixlaza.pmglab.kgga.command.task.OutputVariants2TSVTask;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "annotate-maf --input <input> --input <input> ... -o <output> [options]",
        usage_item =
        @UsageItem(key = "About", value = "annotate-maf --input <input> --input <input>  ... -o <output> [options]"))
public class MAFAnnotationProgram extends ICommandProgram {
    @Option(names = "annotate-maf", type = FieldType.NULL, bind = false)
    private final static Logger logger = LoggerFactory.getLogger(MAFAnnotationProgram.class);
    @OptionBundle
    private final GeneralIOOptions generalIOOptions = new GeneralIOOptions();
    @OptionBundle
    VCFQualityControlOptions vcfQCOption = new VCFQualityControlOptions();
    @OptionBundle
    private final AnnotationOptions annotationOptions = new AnnotationOptions();

    public static void execute(String... args) throws Exception, Error {
        MAFAnnotationProgram program = new MAFAnnotationProgram();

        // A lone subcommand word, such as annotate-maf with nothing after it, is swapped for
        // --help, so the usage text is printed instead of a parse of empty options.
        CommandOptions options = program.parse(
                args.length == 1 && args[0].equals("annotate-maf")
                        ? new String[]{"--help"}
                        : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // get options
        File workspace = (File) options.value("--output");

        // Called before the option dump below, so that dump is logged after the cache log has been
        // set up for the workspace.
        Utility.setCacheLog(workspace);

        logger.info("\n{}", options);

        Executor workflow = new Executor();

        // The tracking task is run and cleared on its own before any conversion is queued.
        Utility.addTrack(workflow,
                workspace);
        workflow.execute();
        workflow.clearTasks();

        // add task list
        List<VariantFileMeta> originalInputs = (List<VariantFileMeta>) options.value("--input");
        List<GTBManager> gtbManagers = new List<>();
        // add task
        for (VariantFileMeta orgInput : originalInputs) {
            // Each input gets its own execute and clearTasks, so the parameter read below is taken
            // right after this input's conversion and before the next one runs.
            workflow.addTask(new ConvertMAF2GTBTask(program.generalIOOptions,
                    orgInput,
                    true,
                    workspace,
                    true));
            workflow.execute();
            workflow.clearTasks();

            // The converted file set is read from the executor under this key, and its GTB manager
            // is collected for the merge or for direct use.
            VariantFileMeta fileSet = (VariantFileMeta) workflow.getParam("ConvertedOriginalGTBInputVariantFileSet");
            gtbManagers.add(fileSet.getGTB());
        }

        GTBManager annotationBasedGTB;

        // With several inputs, the field set and metadata of the first input define the merged
        // output, and the genotypes are dropped from every variant. The merged file is then sorted
        // and indexed using the same thread count as the merge.
        if (gtbManagers.size() > 1) {
            // merge annotation base variants
            File outputAnnotFile = FileUtils.getSubFile(new File(workspace + "/ConvertMAF2GTBTask/"),
                    InputOutputFileSet.getAnnotationFileName());
            Processor.setInputs(gtbManagers.apply(GTBInputOption::new))
                    .setOutput(new GTBOutputOption(outputAnnotFile), (inputs, output) -> {
                        output.addFields(inputs.fastGet(0).getAllFields());
                        output.addMeta(inputs.fastGet(0).getMeta());
                    })
                    // the inputs have different samples, whose mutations the summary fields keep
                    .bridge((Variant variant) -> variant.setGenotypes(null))
                    .setListener(new InputOutputListener<>())
                    .submit((Integer) options.value("--threads"));
            ConvertMAF2GTBTask.sortAndIndex(outputAnnotFile, (Integer) options.value("--threads"));

            // open annotation base variants
            annotationBasedGTB = new GTBManager(outputAnnotFile);
        } else {
            // With a single input, its converted GTB serves as the annotation base directly, with
            // no merge or re-sort.
            annotationBasedGTB = gtbManagers.get(0);
        }

        // Later tasks pick up the base through this key, as a File built from the manager's path.
        workflow.setParam("AnnotationBaseVariantSet", new File(annotationBasedGTB.getFile().getPath()));

        // The annotation pipeline is built from the annotation options and the thread count, then
        // run as one batch.
        workflow.addTask(new AnnotationPipeline(program.annotationOptions, workspace, program.generalIOOptions.threads).build());
        workflow.execute();
        workflow.clearTasks();

        // output files
        String[] outputGroups = {"TEXT"};
        String[] otherFields = new String[]{"MarkFeatureGene", "MarkGeneFeature"};

        workflow.addTask(new OutputVariants2TSVTask(workspace, outputGroups, otherFields));

        workflow.execute();
        workflow.clearTasks();
    }
}
