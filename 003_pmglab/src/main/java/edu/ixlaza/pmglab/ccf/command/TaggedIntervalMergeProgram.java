package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.ccf.CCFFormat;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedInterval;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalMerger;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalReaderOption;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.BindOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ti-merge命令
 */
@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "ti-merge --add-input <input> <input> ... -o <output> [options]",
        api = TaggedIntervalMerger.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = {"Merge the value fields of multiple tagged-interval files and generate a new file with non-overlapping intervals.",
                "The Interval Merging Algorithm efficiently merges overlapping or adjacent intervals within a collection of tagged intervals. " +
                        "It achieves this by first sorting the intervals based on their starting and ending points. " +
                        "Then, it iterates through the sorted intervals, merging any overlapping or adjacent intervals "
                        + "into larger contiguous intervals. " +
                        "This algorithm ensures that intervals within the same tag group remain in order " +
                        "while merging, resulting in a compact set of non-overlapping intervals."})

@OptionGroup.MultiGroups({
        // The hidden command-name option is declared void; inputs are given only through the
        // repeated --add-input.
        @OptionGroup(name = "Options", items = {
                @Option(names = {"ti-merge", ""}, type = void.class, hidden = true, required = true),

                @Option(names = "--add-input", type = String[].class, arity = {1, 2}, repeated = true,
                        format = "--add-input <path> [rule]",
                        description = {
                        "Specify the files to be merged and the rules for generating field values.",
                        "In the expression, 'matches' represents the records matched from this file, " +
                                "'matches.getKey()' obtains the current coordinate, " +
                                "and 'matches.getValue()' obtains all tagged-interval records covering the current coordinate. " +
                                "Use 'record.set(string, value)' to fill in the value."
                }),

                @Option(names = "--output", from = CCFSorterProgram.class),
                @Option(names = "--threads", from = ThreadValidator.class),
                @Option(names = "--filter", from = CCFSorterProgram.class )
        }),

        @OptionGroup(name = "Tagged Interval Defined Options", items = {
                @Option(names = "--field", type = String[].class,
                        splitter = EmptySplitter.class,
                        arity = {1, -1},
                        defaultTo = {"CHROM", "POS_START", "POS_END"},
                        format = "--field <field> <field> ...",
                        description = "Specify fields as sorting keys instead of using the entire record object. " +
                                "These fields include all the fields needed to build a tagged interval."),

                @Option(names = "--tagged-interval", from = TaggedIntervalIndexProgram.class),

                @Option(names = "--store-tagged-interval", type = String.class, arity = 1,
                        defaultTo = "record.set(\"CHROM\", interval.getTag());record.set(\"POS_START\", ((int) interval.getStart().getValue()) - 1);record.set(\"POS_END\", interval.getEnd().getValue());",
                        format = "--store-tagged-interval <rule>",
                        description = "Specify the conversion rules for storing tagged-interval in the record object (using Java expressions). " +
                                "In the expression, 'value' represents the tagged interval, " +
                                "and use 'record.set(string, value)' to fill in values.")
        })
})
class TaggedIntervalMergeProgram<K, V extends Comparable<V>> extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(TaggedIntervalMergeProgram.class);
    // The parser also takes the option declarations of JavaCompiler, CCFFormat and CCFMeta, which
    // supply --import, --level, --max-record-num, --max-block-memory and the meta options.
    private static final CommandParser parser = new CommandParser(TaggedIntervalMergeProgram.class, JavaCompiler.class, CCFFormat.class, CCFMeta.class);

    @BindOption("--import")
    private JavaCompiler compiler;

    @BindOption("--filter")
    private String[] filters;

    private TaggedIntervalMergeProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        // Each element is one --add-input occurrence: a path, then an optional rule.
        BaseArray<String[]> inputs = options.value("--add-input");

        // The default rule adds 1 to POS_START and the default store rule subtracts 1, so a stored
        // start of 99 is read as 100 and written back as 99.
        Function<IRecord, TaggedInterval<K, V>> taggedIntervalFunction = compiler.eval(
                options.value("--tagged-interval"),
                JavaCompiler.Param.of("record", IRecord.class),
                JavaCompiler.Param.of(TaggedInterval.class)
        );

        // This consumer writes a merged interval back into an output record; it binds 'interval'
        // and 'record' and returns nothing.
        BiConsumer<TaggedInterval<K, V>, IRecord> taggedIntervalFillerFunction = compiler.exec(
                options.value("--store-tagged-interval"),
                JavaCompiler.Param.of("interval", TaggedInterval.class),
                JavaCompiler.Param.of("record", IRecord.class)
        );

        // Sorting-key fields are resolved against the first input's table only, so every input
        // must have fields with those names.
        TaggedInterval.Mapper<K, V> mapper = new TaggedInterval.Mapper<>(
                CCFTable.load(inputs.get(0)[0]).getFields(options.value("--field", String[].class)),
                taggedIntervalFunction,
                taggedIntervalFillerFunction
        );

        // Without --output, the result goes to archive.ccf in the workspace directory.
        TaggedIntervalMerger<K, V> merger = TaggedIntervalMerger.of(
                options.valueOrDefault("--output", Source.WORKSPACE_PATH.getSubFile("./archive.ccf")),
                mapper
        ).setThreads(options.toInt("--threads")).silent(false).setCCFFormat(new CCFFormat(options.value("--level"), options.value("--max-record-num"), options.value("--max-block-memory")));


        for (String[] input : inputs) {
            TaggedIntervalReaderOption<K, V> readerOption = TaggedIntervalReaderOption.of(input[0], mapper);

            // With no rule, the input still takes part in the merge but fills no value fields of
            // its own.
            if (input.length == 1) {
                merger.addItem(readerOption, null);
            } else {
                merger.addItem(
                        readerOption,
                        compiler.exec(
                                input[1],
                                JavaCompiler.Param.of("matches", Entry.class, "TaggedPoint, BaseArray<IRecord>"),
                                JavaCompiler.Param.of("record", IRecord.class)
                        )
                );
            }

            // Each input's supplementary fields and meta are added in input order, so later
            // inputs' entries follow earlier ones.
            merger.addFields(readerOption.getSupplementaryFields());
            merger.addMeta(readerOption.getTable().getMeta());
        }

        if (filters != null) {
            for (String filter : filters) {
                merger.addRecordFilter(
                        compiler.eval(filter, JavaCompiler.Param.of("record", IRecord.class), Boolean.class)
                );
            }
        }

        // Meta removal comes after all inputs' meta is gathered and before --add-meta, so only
        // user-added entries stay.
        if (options.passed("--rm-meta")) {
            merger.clearMeta();
        }

        if (options.passed("--add-meta")) {
            Map<String, String> metas = options.value("--add-meta");
            for (String key : metas.keySet()) {
                merger.addMeta(key, metas.get(key));
            }
        }

        // Duplicate removal runs last so it sees both inherited and added meta.
        if (options.passed("--rm-duplicate-meta")) {
            merger.dropDuplicationMeta();
        }

        logger.info("{}", merger);

        long startTime = System.currentTimeMillis();
        // submit does the whole merge and writes the output before the size is read.
        merger.submit();
        long endTime = System.currentTimeMillis();

        // Timing is in seconds, e.g. 3400 ms becomes 3.4 s; the size is the output file length
        // formatted to 3 digits.
        logger.info("Total Processing time: {} s; CCF size: {}",
                (float) (endTime - startTime) / 1000.0f,
                File.formatSize(merger.getOutputFile().length(), 3)
        );
    }
}
