package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.indexer.CCFIndexer;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedInterval;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalReaderOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.BindOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.splitter.EmptySplitter;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ti-index命令
 */

@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "ti-index <input> [options]",
        api = CCFIndexer.class,
        version = "stable-2 (last edited on 2024.03.10)",
        about = "Construct a tag-level index tree for tagged-interval-ordered Chunked Columnar Format (*.ccf) file.")
@OptionGroup.MultiGroups({
        // The positional input is declared under the command's own name and is read back with
        // options.value("ti-index").
        @OptionGroup(name = "Options", items = {
                @Option(names = {"ti-index", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = {"--output", "-o"}, type = File.class, description = "Specify the output file path."),
                @Option(names = "--threads", from = ThreadValidator.class)
        }),

        @OptionGroup(name = "Tagged Interval Defined Options", items = {
                @Option(names = "--field", type = String[].class,
                        splitter = EmptySplitter.class,
                        arity = {1, -1},
                        defaultTo = {"CHROM", "POS_START", "POS_END"},
                        format = "--field <field> <field> ...",
                        description = "Set the field(s) to identify as the tagged interval."
                ),

                @Option(
                        names = "--field-type",
                        type = String[].class,
                        splitter = EmptySplitter.class,
                        arity = 2,
                        defaultTo = {"chromosome", "varInt32"},
                        format = "--field-type <tag_field> <start_point_type>",
                        description = "Set the field type for the tag and start-point of the tagged-interval."
                ),

                @Option(
                        names = "--tagged-interval",
                        type = String.class,
                        arity = 1,
                        defaultTo = "new TaggedInterval<Chromosome, Integer>(record.get(\"CHROM\"), ((int) record.get(\"POS_START\")) + 1, (int) record.get(\"POS_END\"))",
                        format = "--tagged-interval <rule>",
                        description = "Specify the transformation rules for the tagged interval of the record. " +
                                "In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields."
                )
        })
})
class TaggedIntervalIndexProgram<K, V extends Comparable<V>> extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(TaggedIntervalIndexProgram.class);
    private static final CommandParser parser = new CommandParser(TaggedIntervalIndexProgram.class, JavaCompiler.class, CCFIndexer.class);

    @BindOption("--import")
    private JavaCompiler compiler;

    private TaggedIntervalIndexProgram(String[] args) {
        // The second constructor argument is true here but false in ccf2tsv, whose output may go
        // to standard output.
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        CCFTable table = CCFTable.load(options.value("ti-index"));

        // The rule is compiled once and shared by the interval reader and both index mappers
        // below.
        Function<IRecord, TaggedInterval<K, V>> taggedIntervalFunction = compiler.eval(
                options.value("--tagged-interval"),
                JavaCompiler.Param.of("record", IRecord.class),
                JavaCompiler.Param.of(TaggedInterval.class)
        );

        // Only the listed fields are read to build intervals; the filler is null because indexing
        // never writes intervals back.
        TaggedInterval.Mapper<K, V> mapper = new TaggedInterval.Mapper<>(
                table.getFields(options.value("--field", String[].class)),
                taggedIntervalFunction,
                null
        );

        // The tag and start-point types come from --field-type, whose two values are tag type and
        // start type, default chromosome and varInt32.
        CCFIndexer.Builder<K, V> builder = new CCFIndexer.Builder<K, V>(TaggedIntervalReaderOption.of(table, mapper, false))
                .setThreads(options.toInt("--threads"))
                .setTagMapper(record -> taggedIntervalFunction.apply(record).getTag(), FieldType.get(options.value("--field-type", 0)))
                .setValueMapper(record -> taggedIntervalFunction.apply(record).getStart().getValue(), FieldType.get(options.value("--field-type", 1)))
                .silent(false)
                .setBucketSize(options.toInt("--bucket-size"));

        long startTime = System.currentTimeMillis();
        // A null result means the input is not tagged-interval-ordered, and no index is written.
        CCFIndexer<K, V> indexer = builder.rebuild();
        long endTime = System.currentTimeMillis();

        if (indexer == null) {
            logger.info("Failed to build index for {}: tagged-interval-ordered CCF required", options.value("ti-index").toString());
        } else {
            File output;

            if (options.passed("--output")) {
                output = indexer.save(options.toFile("--output"));
            } else {
                // An HTTP input cannot take a file beside it, so the index goes under the
                // CCFConfig location with the table's file name plus ".idx".
                if (table.getFilePath().getFileType() == Path.Type.HTTP) {
                    output = indexer.save(CCFConfig.get(table.getFileName() + ".idx"));
                } else {
                    // A local input gets its index next to it, e.g. data.ccf becomes data.ccf.idx.
                    output = indexer.save(table.getFilePath() + ".idx");
                }
            }

            logger.info("Succeeded to build index for {}", options.value("ti-index").toString());
            logger.info("The tagged-interval-based indexer has been generated and stored in " + output);
            // Milliseconds are turned into seconds, e.g. 1200 ms is logged as 1.2 s.
            logger.info("Total Processing time: {} s", (float) (endTime - startTime) / 1000);
        }
    }
}
