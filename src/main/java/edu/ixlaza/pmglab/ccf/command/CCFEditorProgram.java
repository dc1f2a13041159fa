/*
 * Rewrites one CCF file into a new CCF file, keeping an optional range of record indices and a
 * chosen or computed set of fields. main builds a reader option for the input and wraps it as a
 * Processor input, limited to --index-range when given. CCFCommandOptions.addFields then fills two
 * collections from the --field entries: the output field layout and a map of computed fields. The
 * output option takes the input table's meta plus that layout. A converter built from the same two
 * collections maps each record while the Processor runs on the configured threads.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "edit <input> [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Edit *.ccf file and export as Chunked Columnar Format (including subset, filter, etc.).")}
)
class CCFEditorProgram extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFEditorProgram.class);

    // Single required input file, taken from the word after "edit".
    @Option(names = "edit", type = FieldType.livefile, required = true)
    LiveFile input;

    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", defaultTo = "./archive.ccf", description = "Set the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "archive.ccf");

    // Each --field occurrence is parsed into a map keyed by "name", "type" and "rule", and
    // repeated=true keeps every occurrence in order. The list is null when no --field is given;
    // the usage text promises that all fields are then kept.
    @DynamicOption(names = {"--field", "-f"}, args = {"name", "type=", "rule="}, repeated = true)
    @OptionUsage(group = "Subset Selection Options", format = "--field <group@name> [type] [rule=<rule>]", description = {
            "Specify fields and optional value transformation rules (in Java expression) for the output CCF file. In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.",
            "If not specified, all fields will be retained."
    })
    List<Map<String, String>> fields;

    // Null unless given. Per the usage text, 10~20 selects records with indices 10 through 19.
    @Option(names = {"--index-range", "-ir"}, type = FieldType.longInterval)
    @OptionUsage(group = "Subset Selection Options", format = "--index-range <min>~<max>",
            description = "Retrieve records within a specified range of record indices from 'min' (inclusive) to 'max' (exclusive).")
    LongInterval range;

    @OptionBundle
    final CCFCommandOptions options = new CCFCommandOptions();

    public static void main(String[] args) throws IOException {
        CCFEditorProgram program = new CCFEditorProgram();
        // A lone "edit" word is turned into "--help", so the bare command shows its usage instead
        // of a missing-input error.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("edit") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // create CCF Reader Option
        ReaderOption readerOption = program.options.readerOption(program.input);
        CCFInputOption input = program.options.input(readerOption);
        // The limit is applied only when a range was parsed; otherwise every record is read.
        if (program.range != null) {
            input.limit(program.range);
        }

        FieldGroupMetas fields = new FieldGroupMetas();
        // LinkedHashMap keeps the computed fields in the order addFields inserts them, so the
        // converter sees them in that order.
        Map<FieldMeta, Function<IRecord, Object>> computed = new LinkedHashMap<>();
        // Fills both fields and computed from the reader option and the parsed --field entries.
        // The two must be built together, because the output layout and the converter below share
        // them.
        CCFCommandOptions.addFields(readerOption, program.fields, fields, computed);

        // The output inherits the input table's meta and gets exactly the field layout that the
        // converter produces.
        CCFOutputOption output = program.options.output(program.output, readerOption.getTable().getMeta()).addFields(fields);
        logger.info("\n{}", options);

        long startTime = System.currentTimeMillis();
        // A single input is streamed through the converter into the output, on the thread count
        // from the bundle.
        Processor.setInput(input)
                .setOutput(output)
                .bridge(CCFCommandOptions.converter(fields, computed))
                .submit(program.options.threads);
        // Reports the output path and the time elapsed since startTime.
        CCFCommandOptions.report(logger, program.output, startTime);
    }
}
