/*
 * Converts a CCF table to tab-separated text, which is BGZIP-compressed when the output name's
 * suffix asks for it. The parsed options build a reader option and a CCF input, which may be
 * limited to a record index range. A map from output column to formatter is then built, with one
 * entry per read field or one per --field. Processor streams each input record through a bridge
 * that fills a per-thread TextRecord column by column in the map's order. The writer takes its
 * header from the same key set, so header and values line up.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.CCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.TextOutputOption;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ccf2tsv命令
 */
@Parser(usage = "ccf2tsv <input> [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Convert records from Chunked Columnar Format (CCF) to " +
                        "Tab-Separated Values (TSV) format or BGZIP-compressed TSV format.")}
)
class Ccf2TsvProgram extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(Ccf2TsvProgram.class);

    // The positional input is declared under the command's own name.
    @Option(names = "ccf2tsv", type = FieldType.livefile, required = true)
    LiveFile input;

    // Null means standard output, and main tests this null to decide whether to log the options,
    // elapsed time and file size.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", description = {"Specify the output file path. Defaults to standard output.",
            "If the file name ends with '.gz' or '.bgz', the output will be " +
                    "automatically compressed using BGZIP (level = 5)."})
    File output;

    // Each occurrence becomes one map with the keys "name" and "rule"; main reads an empty "rule"
    // as plain output of the stored field.
    @DynamicOption(names = {"--field", "-f"}, args = {"name", "rule="}, repeated = true)
    @OptionUsage(group = "Subset Selection Options", format = "--field <name> [rule=<rule>]",
            description = {
                    "Specify column fields and optional value transformation rules (in Java expression) " +
                            "for the output TSV file. In the expressions, " +
                            "use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.",
                    "If not specified, all fields will be retained."
            })
    List<Map<String, String>> fields;

    // Passed unchanged to the input's limit; null keeps every record, and for example 10~20 keeps
    // records 10 through 19.
    @Option(names = {"--index-range", "-ir"}, type = FieldType.longInterval)
    @OptionUsage(group = "Subset Selection Options", format = "--index-range <min>~<max>",
            description = "Retrieve records within a specified range of record indices from 'min' (inclusive) to 'max' (exclusive).")
    LongInterval range;

    // Supplies the reader option, the CCF input, the output meta and the thread count used below.
    @OptionBundle
    final CCFCommandOptions options = new CCFCommandOptions();

    public static void main(String[] args) throws IOException {
        Ccf2TsvProgram program = new Ccf2TsvProgram();
        // A bare command word is replaced by --help, so typing just the command prints the usage
        // text.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("ccf2tsv") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // The reader option starts with every field of the input table; --read-field narrows it.
        ReaderOption readerOption = program.options.readerOption(program.input);
        CCFInputOption input = program.options.input(readerOption);
        // The limit is set on the input before the bridge is built, so only records in range reach
        // the formatters.
        if (program.range != null) {
            input.limit(program.range);
        }

        // Without --field every read field keeps its stored type's text form.
        Map<String, Function<IRecord, Object>> formatters = new LinkedHashMap<>();
        // Null means --field was never given: each field name of the reader option becomes a
        // column with no formatter, in the reader's order.
        if (program.fields == null) {
            for (String field : readerOption.getAllFieldNames()) {
                formatters.put(field, null);
            }
        } else {
            // A repeated name replaces the earlier formatter in the LinkedHashMap but keeps the
            // column's first position.
            for (Map<String, String> field : program.fields) {
                String name = field.get("name");
                // A column without a rule is read straight from the record's box, so its name must
                // be a read field; otherwise a ParameterException stops the program before any
                // record is processed.
                if (field.get("rule").isEmpty()) {
                    if (!readerOption.containsField(name)) {
                        throw new ParameterException("Missing value description for field '" + name + "'");
                    }
                    formatters.put(name, null);
                } else {
                    // The rule is compiled once into a function of the record, and the column name
                    // need not exist in the input. For example, --field N rule=record.get(0)
                    // creates a column N holding the first read field's value.
                    formatters.put(name, JavaCompiler.eval(field.get("rule"), JavaCompiler.Param.of("record", IRecord.class), Object.class));
                }
            }
        }

        // Header columns come from formatters.keySet() in insertion order, which is the same order
        // the bridge fills each line.
        TextOutputOption output = new TextOutputOption(program.output)
                .addFields(formatters.keySet())
                .addMeta(program.options.meta(readerOption.getTable().getMeta()));

        // One unmodifiable key set is shared by every per-thread record, so all lines carry the
        // same columns.
        IndexableSet<String> keys = new LinkedSet<>(formatters.keySet()).asUnmodifiable();
        // Each worker thread reuses one TextRecord for all its records; the clear call in the
        // bridge drops the previous record's values first.
        ThreadLocal<TextRecord> records = ThreadLocal.withInitial(() -> new TextRecord(keys));
        Processor.BridgeSetting<BoxRecord, CCFInputOption, TextRecord, TextOutputOption> bridge = Processor.setInput(input)
                .setOutput(output)
                .bridge((BoxRecord record) -> {
                    TextRecord line = records.get();
                    line.clear();
                    for (Map.Entry<String, Function<IRecord, Object>> formatter : formatters.entrySet()) {
                        if (formatter.getValue() == null) {
                            Box<?, ?> box = record.getBox(formatter.getKey());
                            // A null box gives an empty cell marker (null); otherwise the box's
                            // own byte form is written, which keeps the stored type's text form.
                            line.set(formatter.getKey(), box.isNull() ? null : box.toBytes());
                        } else {
                            Object value = formatter.getValue().apply(record);
                            // Rule results become text through String.valueOf; a null result stays
                            // null rather than becoming the text "null".
                            line.set(formatter.getKey(), value == null ? null : String.valueOf(value));
                        }
                    }
                    return line;
                });

        // Only file output logs the options and the written file's size, since that size is read
        // back from the finished file.
        if (program.output != null) {
            logger.info("\n{}", options);

            long startTime = System.currentTimeMillis();
            bridge.submit(program.options.threads);
            long endTime = System.currentTimeMillis();

            // Milliseconds are divided as floats, so 2500 ms is reported as 2.5 s.
            logger.info("Total Processing time: {} s; TSV size: {}",
                    (float) (endTime - startTime) / 1000.0f,
                    LiveFile.of(program.output).formatLength(null));
        } else {
            bridge.submit(program.options.threads);
        }
    }
}
