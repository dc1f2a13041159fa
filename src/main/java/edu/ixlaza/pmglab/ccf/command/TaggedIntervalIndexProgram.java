/*
 * Builds a tag-level index for a CCF table whose records are ordered by tagged interval, and
 * stores it in the table under the option key "INDEXER". If --output is given, the input is first
 * copied there without its existing INDEXER option, and the copy is indexed instead of the input.
 * A compiled rule turns each record into a TaggedInterval whose tag and start value are the index
 * keys, and buckets close at --bucket-size records. The index is saved only when the built indexer
 * reports both ordered and compact. Otherwise a failure is logged and the copy is deleted.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.generics.CCFIndexer;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Indexer;
import edu.ixlaza.pmglab.ccf.toolkit.RecordConcatenator;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedInterval;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description ti-index命令
 */
@Parser(usage = "ti-index <input> [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Construct a tag-level index tree for tagged-interval-ordered Chunked Columnar Format (*.ccf) file.")}
)
class TaggedIntervalIndexProgram<K, V extends Comparable<V>> extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(TaggedIntervalIndexProgram.class);

    // The positional input is declared under the command's own name.
    @Option(names = "ti-index", type = FieldType.livefile, required = true)
    LiveFile input;

    // Null means the index is written into the input file itself.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", description = "Specify the output file path: a copy of the input that holds the index. By default the index is stored in the input file.")
    File output;

    // The same count is used both to build the index and to save it.
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32)
    @OptionUsage(format = "--threads <int>", description = "Set the number of threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    // Only these fields are read while indexing, so they must cover every field the
    // tagged-interval rule reads.
    @Option(names = "--field", type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--field <field> <field> ...", defaultTo = "CHROM POS_START POS_END",
            description = "Set the field(s) to identify as the tagged interval.")
    List<String> fields = List.wrap(new String[]{"CHROM", "POS_START", "POS_END"});

    // Element 0 names the tag's type and element 1 the start value's type; each is resolved with
    // IFieldType.get.
    @Option(names = "--field-type", type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--field-type <tag_field> <start_point_type>", defaultTo = "chromosome varInt32",
            description = "Set the field type for the tag and start-point of the tagged-interval.")
    List<String> fieldTypes = List.wrap(new String[]{"chromosome", "varInt32"});

    /**
     * The rules are compiled without imports, so the types they name are fully qualified.
     */
    static final String TAGGED_INTERVAL = "new edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedInterval<>(record.get(\"CHROM\"), ((int) record.get(\"POS_START\")) + 1, (int) record.get(\"POS_END\"))";

    // The default rule adds one to POS_START, so a stored start of 99 gives an interval start of
    // 100, while the end is POS_END unchanged. A custom rule must evaluate to a TaggedInterval.
    @Option(names = "--tagged-interval", type = FieldType.string)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--tagged-interval <rule>", defaultTo = TAGGED_INTERVAL,
            description = "Specify the transformation rules for the tagged interval of the record. " +
                    "In the expressions, use 'record.get(string)' or 'record.get(int)' to retrieve the values of specified fields.")
    String taggedInterval = TAGGED_INTERVAL;

    // declared on the old CCFIndexer
    @Option(names = "--bucket-size", type = FieldType.varInt32)
    @OptionUsage(group = "Tagged Interval Defined Options", format = "--bucket-size <int>", defaultTo = "4096", description = "Set the maximum number of records in a bucket of the index.")
    int bucketSize = 4096;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws IOException {
        // The raw type matches the raw indexer and interval types used in main, which the
        // suppressed warnings cover.
        TaggedIntervalIndexProgram program = new TaggedIntervalIndexProgram();
        // A bare command word is replaced by --help, so typing just the command prints the usage
        // text.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("ti-index") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // The index is stored in the file that it indexes: the input, or its copy at --output.
        CCFTable table = new CCFTable(program.input);
        // The copy keeps all fields, meta and options except INDEXER, so no earlier index is
        // carried over into it.
        if (program.output != null) {
            new RecordConcatenator(program.output)
                    .addFields(table.getAllFields())
                    .addMeta(table.getMeta())
                    .addOptions(table.getOptions().filter(item -> !item.getKey().equals("INDEXER")))
                    .append(table)
                    .finish();
            // The table is reopened on the copy, so reading and saving below act on the copy and
            // leave the input file untouched.
            table = new CCFTable(program.output);
        }

        // The rule is compiled once and shared by both index mappers below; only the listed
        // fields are read to build intervals.
        Function<IRecord, TaggedInterval> taggedIntervalFunction = JavaCompiler.eval(program.taggedInterval,
                JavaCompiler.Param.of("record", IRecord.class), TaggedInterval.class);

        // The tag and the value each call the compiled rule on their own, so the rule runs twice
        // per record and must give the same interval both times.
        Indexer.IndexSetting builder = Indexer.setInput(new ReaderOption(table, false).addFields(program.fields))
                .getTagFrom(record -> taggedIntervalFunction.apply(record).getTag(), IFieldType.get((String) program.fieldTypes.get(0)))
                .getValueFrom(record -> taggedIntervalFunction.apply(record).getStart().getValue(), IFieldType.get((String) program.fieldTypes.get(1)))
                .buildBucketIf((bucket, value, pointer) -> bucket.getCount() >= program.bucketSize);

        // The timing covers both the build pass and the save pass.
        long startTime = System.currentTimeMillis();
        // An unordered result means the input is not tagged-interval-ordered, and no index is
        // written.
        CCFIndexer indexer = builder.build(program.threads);
        // Saving is skipped unless both checks pass, so an input that is not interval-ordered
        // keeps no partial index.
        if (indexer.isOrdered() && indexer.isCompact()) {
            builder.save("INDEXER", program.threads);
        }
        long endTime = System.currentTimeMillis();

        // The same condition chooses the report. On failure, a copy made at --output is deleted,
        // so no unindexed copy is left behind.
        if (!indexer.isOrdered() || !indexer.isCompact()) {
            logger.info("Failed to build index for {}: tagged-interval-ordered CCF required", program.input);
            if (program.output != null) {
                program.output.delete();
            }
        } else {
            logger.info("Succeeded to build index for {}", program.input);
            logger.info("The tagged-interval-based indexer has been generated and stored in " + table.getFile());
            // The float cast happens before the division, so 1234 ms is reported as 1.234 s rather
            // than being truncated.
            logger.info("Total Processing time: {} s", (float) (endTime - startTime) / 1000);
        }
    }
}
