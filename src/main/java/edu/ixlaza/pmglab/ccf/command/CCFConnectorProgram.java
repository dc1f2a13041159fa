/*
 * Concatenates several CCF files into one output file by appending their rows. main parses the
 * arguments into the annotated fields, then loops over the inputs in order. For each input it
 * builds a reader option through the shared CCFCommandOptions bundle and collects three things:
 * the Processor input, that input's field groups (all of them, or only the --field subset), and
 * its table meta. The merged field set drives both the output layout and the BoxRecord2BoxRecord
 * converter, and the merged meta goes into the output option. One Processor run then copies every
 * record, and the elapsed time is reported.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.BoxRecord2BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that appends the rows of several CCF files into one output file; the options shared
 * with the other commands are in {@link CCFCommandOptions}.
 */
@Parser(usage = "concat <input> <input> ... [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Concatenate multiple *.ccf files into a single *.ccf file by appending rows vertically.")}
)
class CCFConnectorProgram extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFConnectorProgram.class);

    // Positional list taken from the words after "concat". Because it is required, parsing refuses
    // a call with no input at all.
    @Option(names = "concat", type = FieldType.livefile, container = Container.LIST, required = true)
    List<LiveFile> inputs;

    // When -o is absent, the output goes to archive.ccf under RuntimeProperty.WORKSPACE_PATH.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", defaultTo = "./archive.ccf", description = "Set the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "archive.ccf");

    // Stays null unless --field is given, and main reads null as "keep every read field". A Set
    // drops repeated names.
    @Option(names = {"--field", "-f"}, type = FieldType.string, container = Container.SET)
    @OptionUsage(group = "Subset Selection Options", format = "--field <field> <field> ...", description = "Specify the fields to be concatenated. If not specified, all fields will be concatenated.")
    Set<String> fieldNames;

    // Shared bundle that provides the reader, input and output option builders and the thread
    // count used by main.
    @OptionBundle
    final CCFCommandOptions options = new CCFCommandOptions();

    public static void main(String[] args) throws IOException {
        CCFConnectorProgram program = new CCFConnectorProgram();
        // A lone "concat" word is replaced by "--help", so the bare command prints its usage
        // instead of failing on the required input list.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("concat") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // Every input is loaded in the order given, so a missing or unreadable file stops the
        // command before anything is written, and the output keeps the input order.
        List<CCFInputOption> inputs = new List<>();
        // The field groups of every input land in this one collection, which is later used for
        // both the output layout and the converter, keeping the two in step.
        FieldGroupMetas fields = new FieldGroupMetas();
        // Collects the meta of every input so the output option is built from all of them.
        CCFMeta meta = new CCFMeta();
        for (LiveFile inputPath : program.inputs) {
            // The reader option is built with the bundle's settings; the same option also supplies
            // the field list and the table meta below.
            ReaderOption option = program.options.readerOption(inputPath);
            inputs.add(program.options.input(option));

            // 添加字段: the read fields, or only those named by "--field"
            fields.addFields(program.fieldNames == null ? option : option.subsetFields(program.fieldNames));

            // 添加CCF文件的meta信息
            meta.adds(option.getTable().getMeta());
        }

        logger.info("\n{}", options);

        long startTime = System.currentTimeMillis();
        // All gathered inputs feed one output, and the converter is built from the same fields
        // that were added to that output.
        Processor.setInputs(inputs)
                .setOutput(program.options.output(program.output, meta).addFields(fields))
                .bridge(new BoxRecord2BoxRecord(fields))
                .submit(program.options.threads);
        // Logs the result for the output path using the time taken since startTime.
        CCFCommandOptions.report(logger, program.output, startTime);
    }
}
