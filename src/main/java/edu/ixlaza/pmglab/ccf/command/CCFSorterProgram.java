/*
 * Sorts the records of one CCF file by a tag and a sorting value, both written as Java
 * expressions, and can then rewrite the sorted file with a chosen field set. main compiles the
 * --tag, --value and --bucket rules with JavaCompiler.eval into functions over a record or over a
 * value. It passes them to Sorter along with the bucket size and runs a bucket sort. When --field
 * or filters are in play, the sort writes a temporary ".sorting" file first. A Processor pass then
 * converts that file into the real output the same way edit does, and the temporary file is
 * deleted afterwards.
 */
package edu.ixlaza.pmglab.ccf.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.Sorter;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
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
import edu.ixlaza.pmglab.commandParser.validator.range.IRangeValidator;
import edu.ixlaza.pmglab.container.interval.Interval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parser(usage = "sort <input> --value <rule> [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2 (last edited on 2024.03.10)"),
                @UsageItem(key = "About", value = "Sort the records in a *.ccf file by specified fields using the Rough-Refined Bucket Sort Algorithm."),
                @UsageItem(key = "", value = "The rough-refined bucket sort algorithm is used to efficiently sort datasets containing a massive number of records on devices with limited memory. In a record, data (or mappings of data) are partitioned into tag values (e.g., \"chromosome\" in genomics, which can be unordered), sorting values (e.g., \"base coordinate\" in genomics, which are ordered within the same tag value), and other fields. Sorting values are mapped to positive integers and then evenly distributed into multiple buckets to reduce the memory pressure of single-pass sorting.")}
)
class CCFSorterProgram<T extends Comparable<T>> extends ICommandProgram {
    private static final Logger logger = LoggerFactory.getLogger(CCFSorterProgram.class);

    // Single required input, taken from the word after "sort".
    @Option(names = "sort", type = FieldType.livefile, required = true)
    LiveFile input;

    // Used as the final output; in the two-pass case it also gives the name of the temporary file.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", defaultTo = "./archive.ccf", description = "Set the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "./archive.ccf");

    // The following options were declared on the old CCFSorter. Its --sort-tag (a comparator of
    // tags) has no counterpart in the built sorter, which orders comparable tags naturally, and
    // its --sort-value was never read.
    @Option(names = {"--comparable-field", "-cf"}, type = FieldType.string, container = Container.LIST)
    @OptionUsage(group = "Sort Options", format = "--comparable-field <field> <field> ...",
            description = "Specify the fields read to compute the tag and the sorting value. If not specified, the read fields are used.")
    List<String> comparableFields;

    // The default "0" gives every record the same tag, so all records are sorted as one group.
    @Option(names = "--tag", type = FieldType.string)
    @OptionUsage(group = "Sort Options", format = "--tag <rule>", defaultTo = "0",
            description = "Specify the tag of a record (in Java expression); records of one tag are sorted together.")
    String tag = "0";

    // Required expression that must evaluate to a Comparable. Records with the same tag are
    // ordered by this value.
    @Option(names = "--value", type = FieldType.string, required = true)
    @OptionUsage(group = "Sort Options", format = "--value <rule>",
            description = "Specify the sorting value of a record (in Java expression, a Comparable), e.g. (int) record.get(\"POS\").")
    String value;

    // The default casts the sorting value to int, so an Integer value of 12345 falls in bucket key
    // 12345.
    @Option(names = "--bucket", type = FieldType.string)
    @OptionUsage(group = "Sort Options", format = "--bucket <rule>", defaultTo = "(int) value",
            description = "Map the sorting 'value' to a positive integer (in Java expression) that places it in a bucket.")
    String bucket = "(int) value";

    // Upper limit on the number of records per refined bucket, checked by BucketSizeValidator; the
    // default of 1048576 lies inside its interval.
    @Option(names = "--bucket-size", type = FieldType.varInt32, validator = BucketSizeValidator.class)
    @OptionUsage(group = "Sort Options", format = "--bucket-size <int, 131072~4194304>", defaultTo = "1048576",
            description = "Set the maximum number of records in a refined bucket.")
    int bucketSize = 1048576;

    // Parsed like edit's --field: one map of name, type and rule per occurrence, or null when none
    // is given.
    @DynamicOption(names = {"--field", "-f"}, args = {"name", "type=", "rule="}, repeated = true)
    @OptionUsage(group = "Subset Selection Options", format = "--field <group@name> [type] [rule=<rule>]",
            description = "Specify fields and optional value transformation rules (in Java expression) for the output CCF file, as in edit.")
    List<Map<String, String>> fields;

    @OptionBundle
    final CCFCommandOptions options = new CCFCommandOptions();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) throws IOException {
        // A raw type is used here, so the class's type parameter plays no part in main; the
        // unchecked and raw warnings come from this and from the raw Comparable below.
        CCFSorterProgram program = new CCFSorterProgram();
        // A lone "sort" word becomes "--help", so the bare command prints its usage instead of
        // failing on the required options.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("sort") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // create CCF Reader Option
        ReaderOption readerOption = program.options.readerOption(program.input);
        // By default the sorter reads the same fields as the reader option. --comparable-field
        // replaces them with a fresh option on the same table that holds only the named fields.
        ReaderOption comparable = readerOption;
        if (program.comparableFields != null) {
            comparable = new ReaderOption(readerOption.getTable(), false).addFields(program.comparableFields);
        }

        // Each rule is compiled once and then applied per record. Tag and value expressions see
        // the record as "record", while the bucket expression sees the sorting result as "value".
        Function<IRecord, Object> tag = JavaCompiler.eval(program.tag, JavaCompiler.Param.of("record", IRecord.class), Object.class);
        Function<IRecord, Comparable> value = JavaCompiler.eval(program.value, JavaCompiler.Param.of("record", IRecord.class), Comparable.class);
        Function<Object, Integer> bucket = JavaCompiler.eval(program.bucket, JavaCompiler.Param.of("value", Object.class), Integer.class);

        // Field handling matches the edit command: the sorted records are written straight to the
        // output, unless fields, filters or computed values ask for a second pass through the
        // edit converter.
        FieldGroupMetas fields = new FieldGroupMetas();
        Map<FieldMeta, Function<IRecord, Object>> computed = new LinkedHashMap<>();
        CCFCommandOptions.addFields(readerOption, program.fields, fields, computed);
        // The second pass is needed only for --field entries or bundle filters; otherwise the sort
        // writes the final file directly.
        boolean edited = program.fields != null || program.options.filters != null;
        // In the two-pass case the sort target is the output path plus ".sorting", for example
        // out.ccf becomes out.ccf.sorting.
        File sorted = edited ? new File(program.output.getPath() + ".sorting") : program.output;

        logger.info("\n{}", options);
        long startTime = System.currentTimeMillis();
        // The output always receives the reader option's fields. In the two-pass case it is a
        // plain CCFOutputOption on the temporary file; otherwise the bundle builds the final
        // output with the input table's meta.
        Sorter.setInput(comparable)
                .getTagFrom(record -> tag.apply(record))
                .getValueFrom(record -> value.apply(record))
                .projectValue(v -> bucket.apply(v))
                .setMaxBucketSize(program.bucketSize)
                .setListener(new SortListener<>("Crude Indexed", "Sorted", "records"))
                .bucketSort((edited ? new CCFOutputOption(sorted) : program.options.output(sorted, readerOption.getTable().getMeta()))
                        .addFields(readerOption), program.options.threads);

        // The temporary file is read back with all its fields through the bundle's input builder.
        // It is then converted with the same field layout and computed map that edit would use,
        // and written to the real output.
        if (edited) {
            Processor.setInput(program.options.input(new ReaderOption(sorted).addAllFields()))
                    .setOutput(program.options.output(program.output, readerOption.getTable().getMeta()).addFields(fields))
                    .bridge(CCFCommandOptions.converter(fields, computed))
                    .submit(program.options.threads);
            // Removes the temporary file once the second pass has finished writing the output.
            sorted.delete();
        }
        // Reports the final output and the time elapsed since startTime, which covers both passes.
        CCFCommandOptions.report(logger, program.output, startTime);
    }

    // Range check for --bucket-size, with a single instance.
    private enum BucketSizeValidator implements IRangeValidator<Integer> {
        INSTANCE;

        @Override
        public Interval<Integer> range() {
            // The allowed bucket sizes run from 131072 to 4194304.
            return new Interval<>(131072, 4194304);
        }
    }
}
