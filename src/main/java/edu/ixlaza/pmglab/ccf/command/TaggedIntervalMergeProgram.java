/*
 * Merges several tagged-interval CCF files into one new CCF file. Two compiled rules form a
 * TaggedInterval.Mapper over the first input's sort fields: one reads an interval from a record,
 * and the other writes an interval back into an output record. Each --add-input becomes a reader
 * option on that shared mapper. Each is added to a TaggedIntervalMerger together with an optional
 * compiled rule that fills output fields from the records matched at each coordinate. The inputs'
 * supplementary fields and metas are collected into the output, the bundle's filters and meta are
 * applied, and submit runs the merge with the configured threads and file options.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedInterval;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalMerger;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalReaderOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ti-merge命令
 */
@Parser(usage = "ti-merge --add-input <input> --add-input <input> ... -o <output> [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Merge the value fields of multiple tagged-interval files and generate a new file with non-overlapping intervals."),
                @UsageItem(key = "", value = "The Interval Merging Algorithm efficiently merges overlapping or adjacent intervals within a collection of tagged intervals. " +
                        "It achieves this by first sorting the intervals based on their starting and ending points. " +
                        "Then, it iterates through the sorted intervals, merging any overlapping or adjacent intervals "
                        + "into larger contiguous intervals. " +
                        "This algorithm ensures that intervals within the same tag group remain in order " +
                        "while merging, resulting in a compact set of non-overlapping intervals.")})
class TaggedIntervalMergeProgram<K, V extends Comparable<V>> extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(TaggedIntervalMergeProgram.class);
    /**
     * The rules are compiled without imports, so the types they name are fully qualified.
     */
    private static final String TAGGED_POINT = "edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedPoint";
    // The default storing rule reverses ti-index's default reading rule: an interval starting at
    // 100 is stored as POS_START 99, and its end is stored as POS_END. The rule is a sequence of
    // statements separated by semicolons.
    private static final String STORE_TAGGED_INTERVAL = "record.set(\"CHROM\", interval.getTag());record.set(\"POS_START\", ((int) interval.getStart().getValue()) - 1);record.set(\"POS_END\", interval.getEnd().getValue());";

    // The command word takes no value; inputs are given only through the repeated --add-input.
    @Option(names = "ti-merge", type = FieldType.NULL, required = true)
    boolean merge;

    // Each occurrence becomes one map with the keys "path" and "rule". An empty rule means default
    // filling, and the first occurrence's path also supplies the mapper's table.
    @DynamicOption(names = "--add-input", args = {"path", "rule="}, repeated = true)
    @OptionUsage(format = "--add-input <path> [rule=<rule>]", description = {
            "Specify the files to be merged and the rules for generating field values.",
            "In the expression, 'matches' represents the records matched from this file, " +
                    "'matches.getKey()' obtains the current coordinate, " +
                    "and 'matches.getValue()' obtains all tagged-interval records covering the current coordinate. " +
                    "Use 'record.set(string, value)' to fill in the value."
    })
    List<Map<String, String>> inputs;

    // By default the output is written as archive.ccf under the workspace path.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", defaultTo = "./archive.ccf", description = "Set the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "./archive.ccf");

    // The mapper is built on this subset of the first input's fields, so the subset must include
    // every field that the two interval rules read or write.
    @Option(names = "--field", type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--field <field> <field> ...", defaultTo = "CHROM POS_START POS_END",
            description = "Specify fields as sorting keys instead of using the entire record object. " +
                    "These fields include all the fields needed to build a tagged interval.")
    List<String> fields = List.wrap(new String[]{"CHROM", "POS_START", "POS_END"});

    // as in ti-index
    @Option(names = "--tagged-interval", type = FieldType.string)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--tagged-interval <rule>", defaultTo = TaggedIntervalIndexProgram.TAGGED_INTERVAL,
            description = "Specify the transformation rules for the tagged interval of the record. " +
                    "In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.")
    String taggedInterval = TaggedIntervalIndexProgram.TAGGED_INTERVAL;

    // Compiled with parameters "interval" and "record"; the statements() helper adds the return
    // that the compiled function needs.
    @Option(names = "--store-tagged-interval", type = FieldType.string)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--store-tagged-interval <rule>",
            defaultTo = STORE_TAGGED_INTERVAL,
            description = "Specify the conversion rules for storing tagged-interval in the record object (using Java expressions). " +
                    "In the expression, 'interval' represents the tagged interval, " +
                    "and use 'record.set(string, value)' to fill in values.")
    String storeTaggedInterval = STORE_TAGGED_INTERVAL;

    // --threads, --filter, --read-field (the supplementary fields read from the inputs), and the
    // archive and meta options
    @OptionBundle
    final CCFCommandOptions options = new CCFCommandOptions();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws IOException {
        TaggedIntervalMergeProgram program = new TaggedIntervalMergeProgram();
        // A bare command word is replaced by --help, so typing just the command prints the usage
        // text.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("ti-merge") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        List<Map<String, String>> inputs = program.inputs;

        // Compiled once and shared through the mapper by every input, so all inputs must hold the
        // fields this rule reads.
        Function<IRecord, TaggedInterval> taggedIntervalFunction = JavaCompiler.eval(
                program.taggedInterval,
                JavaCompiler.Param.of("record", IRecord.class),
                TaggedInterval.class
        );

        // Compiled as a BiFunction whose result is always null and ignored; only its writes into
        // the record matter.
        BiFunction<TaggedInterval, IRecord, Object> taggedIntervalFillerFunction = JavaCompiler.eval(
                statements(program.storeTaggedInterval),
                JavaCompiler.Param.of("interval", TaggedInterval.class),
                JavaCompiler.Param.of("record", IRecord.class),
                JavaCompiler.Param.of(Object.class)
        );

        // The mapper takes its table from the first input alone, and the same mapper is handed to
        // every reader option below.
        TaggedInterval.Mapper mapper = new TaggedInterval.Mapper<>(
                new CCFTable(LiveFile.of(inputs.get(0).get("path"))).subsetFields(program.fields),
                taggedIntervalFunction::apply,
                taggedIntervalFillerFunction::apply
        );

        // The thread count and the file configuration, such as archive options, come from the
        // shared option bundle.
        TaggedIntervalMerger merger = TaggedIntervalMerger.of(program.output, mapper)
                .setThreads(program.options.threads)
                .configureFileOptions((Configurator<CCFConfiguration>) program.options::configure);

        // Collects the meta of every input in --add-input order, to become the base of the output
        // meta.
        CCFMeta inherited = new CCFMeta();
        for (Map<String, String> input : inputs) {
            // The last argument is true only when --read-field is absent; when it is given, the
            // flag is false and exactly those fields are added to the reader.
            TaggedIntervalReaderOption readerOption = TaggedIntervalReaderOption.of(LiveFile.of(input.get("path")), mapper, program.options.readFields == null);
            if (program.options.readFields != null) {
                readerOption.getReaderOption().addFields(program.options.readFields);
            }

            // With no rule, the input still takes part in the merge and fills the added fields
            // from its first matching record.
            if (input.get("rule").isEmpty()) {
                merger.addItem(readerOption, null);
            } else {
                // The type string makes "matches" a TEntry of TaggedPoint to a List of IRecord
                // inside the compiled source, so a rule can call getKey and getValue without
                // casts.
                BiFunction<TEntry, IRecord, Object> rule = JavaCompiler.eval(
                        statements(input.get("rule")),
                        JavaCompiler.Param.of("matches", TEntry.class, TAGGED_POINT + ", " + List.class.getName() + "<" + IRecord.class.getName() + ">"),
                        JavaCompiler.Param.of("record", IRecord.class),
                        JavaCompiler.Param.of(Object.class)
                );
                // The compiled function's null result is dropped by adapting it to a BiConsumer.
                merger.addItem(readerOption, (BiConsumer<TEntry, IRecord>) rule::apply);
            }

            // Each input's supplementary fields are added to the output fields, in input order.
            merger.addFields(readerOption.getSupplementaryFields());
            inherited.adds(readerOption.getTable().getMeta());
        }

        // Each filter function from the bundle is registered on the merger in the order the bundle
        // returns them.
        for (Function<IRecord, Boolean> filter : program.options.rules()) {
            merger.addRecordFilter(filter);
        }
        // The bundle's meta handling is applied on top of the metas gathered from all inputs.
        merger.addMeta(program.options.meta(inherited));

        // Logs the merger's configuration before the merge starts.
        logger.info("{}", merger);

        long startTime = System.currentTimeMillis();
        merger.submit();
        // The report receives the output path and the start time taken before submit.
        CCFCommandOptions.report(logger, program.output, startTime);
    }

    /**
     * A rule of statements, compiled as a function whose value is not used.
     */
    private static String statements(String rule) {
        // Makes a statement rule valid as a function body: "a; b" becomes "a; b; return null;" and
        // "a;" becomes "a; return null;". The trim is used only for the test, so the rule text
        // itself is kept unchanged.
        return rule.trim().endsWith(";") ? rule + " return null;" : rule + "; return null;";
    }
}
