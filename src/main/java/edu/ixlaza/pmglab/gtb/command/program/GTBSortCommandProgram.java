/*
 * Sorts the variants of a GTB file by chromosome and position and writes the result to a new file,
 * using command-line options bound to the annotated fields. main parses the arguments and
 * configures a GTBSorter with the buffer and refined bucket sizes. Unless --no-check is given, it
 * first asks the sorter whether the input is already ordered, and an ordered input is copied
 * through a RecordConcatenator instead of being sorted. In either case the coordinate index is
 * then built over the output file, unless --ignore-index is given. The same thread count is used
 * for the order check, the sort and the index build.
 */
package edu.ixlaza.pmglab.gtb.command.program;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.toolkit.RecordConcatenator;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Chain;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.IRangeValidator;
import edu.ixlaza.pmglab.container.interval.Interval;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>GTBSortCommandProgram</code> class is designed for the sorting of the GTB file.
 * <p>
 */
@Parser(usage = "sort <input> --output <output> [options]",
        usage_item = {@UsageItem(key = "API", value = "edu.ixlaza.pmglab.gbc.toolkit.GTBSorter"),
                @UsageItem(key = "About", value = "Sort the variants in *.gtb by coordinate fields (CHROM, POS).")},
        rule = @Rule(chain = @Chain(item = {@Counter(item = "--no-crude-bucket"),
                @Counter(item = {
                        "--min-refined-bucket-size",
                        "--max-refined-bucket-size",
                        "--buffer-size"
                }, count = 0)})),
        indirect = @Indirect(enable = true))
public class GTBSortCommandProgram extends ICommandProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(GTBSortCommandProgram.class);

    // One value drives the order check, the sort and the index build below.
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32, defaultTo = "4")
    @OptionUsage(
            format = "--threads <int>", defaultTo = "4",
            description = "Configure the number of concurrent threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    @Option(names = "--silent", type = FieldType.NULL)
    @OptionUsage(description = "Suppress terminal output logs.")
    boolean silent = false;

    // Bound to the subcommand token itself, so the argument that follows sort is read as the input
    // file.
    @Option(names = "sort", type = FieldType.livefile, required = true)
    LiveFile file;

    @Option(names = {"--output", "-o"}, type = FieldType.file, defaultTo = "./archive.gtb")
    @OptionUsage(
            description = "Set the output file path.",
            defaultTo = "./archive.gtb",
            format = "--output < file>")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "archive.gtb");

    // Holds the positive behaviour, and its usage text says --ignore-index disables it. check and
    // fastSort follow the same pattern: --no-check and --no-crude-bucket name the opposite of the
    // field.
    @Option(names = "--ignore-index", type = FieldType.NULL)
    @OptionUsage(
            group = "Output Options",
            description = "Disable coordinate-index table generation. By default, indexes are automatically created for optimized access.")
    boolean buildIndex = true;

    @Option(names = "--no-check", type = FieldType.NULL)
    @OptionUsage(description = "Do not check that the input file is in order.")
    boolean check = true;

    // Passed as the third argument of sort. When set, every coordinate and pointer is loaded into
    // memory instead of using crude bucket scanning.
    @Option(names = "--no-crude-bucket", type = FieldType.NULL)
    @OptionUsage(description = "Disable crude bucket scanning. All coordinates and pointers are loaded into memory, which is typically useful for small genomic files.")
    boolean fastSort = false;

    @Option(names = "--buffer-size", type = FieldType.int32, defaultTo = "65536", validator = Buffer_Size_RangeValidator.class)
    @OptionUsage(
            defaultTo = "65536", format = "--buffer-size <int>",
            description = "Batch size for in-memory sorting (controls variants processed per batch).")
    int bufferSize = 65536;

    @Option(names = "--min-refined-bucket-size", type = FieldType.int32, defaultTo = "1024", validator = Bucket_Size_RangeValidator.class)
    @OptionUsage(
            defaultTo = "1024", format = "--min-refined-bucket-size <int>",
            description = "Minimum refined bucket size during merging (avoids tiny buckets harming I/O).")
    int minRefinedBucketSize = 1024;

    @Option(names = "--max-refined-bucket-size", type = FieldType.int32, defaultTo = "2097152", validator = Bucket_Size_RangeValidator.class)
    @OptionUsage(
            defaultTo = "2097152", format = "--max-refined-bucket-size <int>",
            description = "Maximum refined bucket size during merging (balances memory and disk efficiency).")
    int maxRefinedBucketSize = 2097152;

    public static void main(String[] args) throws IOException {
        GTBSortCommandProgram program = new GTBSortCommandProgram();
        // A lone sort argument is replaced by --help, so calling the bare subcommand prints usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("sort") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            LOGGER.info("\n{}", options.usage());
            return;
        }

        // The parsed option summary is logged only when not silent, and the same flag replaces
        // every listener below with null.
        if (!program.silent)
            LOGGER.info("\n{}", options);

        GTBManager gtb = new GTBManager(program.file);
        // The sorter is configured before the order check because isOrdered is called on this same
        // sorter.
        GTBSorter sorter = GTBSorter.setInput(gtb)
                .setBufferSize(program.bufferSize)
                .setMinRefinedBucketSize(program.minRefinedBucketSize)
                .setMaxRefinedBucketSize(program.maxRefinedBucketSize)
                .setListener(program.silent ? null : new SortListener<>("Crude Indexed", "Sorted", "variants"));

        // Check the input file is ordered
        if (program.check && sorter.isOrdered(program.threads)) {
            // The && short-circuits, so with --no-check isOrdered is never called and the else
            // branch always sorts. When the check passes, the table is copied unchanged with its
            // fields and metadata. Only the option keyed INDEXER is left out, and a new index is
            // written below when buildIndex is true.
            RecordConcatenator concatenator = new RecordConcatenator(program.output);
            concatenator.addFields(gtb.getTable().getAllFields())
                    .addMeta(gtb.getMeta())
                    .addOptions(gtb.getTable().getOptions().filter(item -> !item.getKey().equals("INDEXER")))
                    .append(gtb.getTable())
                    .finish();
        } else
            sorter.sort(program.output, program.threads, program.fastSort);

        // Runs on the output file, not the input, so the index covers both the copied result and
        // the sorted result.
        if (program.buildIndex)
            GTBIndexer.setInput(program.output)
                    .setListener(program.silent ? null : new InputListener<>("Indexed", "variants"))
                    .save(program.threads);
    }

    // Checks --buffer-size against the bounds 64 and 268435456 (2^28). The default of 65536 lies
    // inside them.
    private enum Buffer_Size_RangeValidator implements IRangeValidator<Integer> {
        INSTANCE;

        @Override
        public Interval<Integer> range() {
            return new Interval<>(64, 268435456);
        }
    }

    // Shared by both refined bucket options, with bounds 128 and 268435456. The defaults 1024 and
    // 2097152 (2^21) both lie inside them.
    private enum Bucket_Size_RangeValidator implements IRangeValidator<Integer> {
        INSTANCE;

        @Override
        public Interval<Integer> range() {
            return new Interval<>(128, 268435456);
        }
    }
}
