/*
 * Joins several GTB archives of the same individuals into one archive. main turns the options into
 * a GTBOutputOption and one GTBInputOption per input. Each input option carries the chosen fields,
 * the shared liftover and compiled filter rules, and the loop rejects inputs whose individuals
 * differ. Field metas and meta items from all inputs are merged into the output. Processor then
 * copies the variants into the output, or into a temporary ".concat" file that is sorted into the
 * output and deleted. An optional index is built from the final file, which is then reopened to
 * log its variant count and size.
 */
package edu.ixlaza.pmglab.gbc.command;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.runtimecompiler.JavaCompiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concatenates GTB files of the same individuals. The subject selection (--subject,
 * --subject-file), --normalize, --liftover-field and --phased of the older concat have no
 * counterpart in the built GTB writer and readers, and --build-index takes no bucket size.
 */
@Parser(usage = "concat <input> <input> ... [options]",
        usage_item = {@UsageItem(key = "Version", value = "stable-2.0"),
                @UsageItem(key = "About", value = "Concatenate multiple *.gtb into a single *.gtb. Concatenate means adding variants to *.gtb (e.g., re-combining split chromosomes).")},
        rule = @Rule(counter = @Counter(item = {"--disable-sort", "--build-index"}, rule = Counter.Type.AT_MOST, count = 1)))
public class ConcatCLI extends ICommandProgram {
    private final static Logger logger = LoggerFactory.getLogger(ConcatCLI.class);

    // Positional inputs, processed in the given order; the first one's individuals are the
    // reference the others must match.
    @Option(names = "concat", type = FieldType.livefile, container = Container.LIST, required = true)
    List<LiveFile> inputs;

    // With sorting on, this path receives the sorted archive and "<output>.concat" holds the
    // unsorted data in between.
    @Option(names = {"--output", "-o"}, type = FieldType.file)
    @OptionUsage(format = "--output <file>", defaultTo = "./archive.gtb", description = "Set the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "./archive.gtb");

    // One thread count drives the processor, the sorter and the indexer.
    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32)
    @OptionUsage(format = "--threads <int>", description = "Set the number of threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    // The class rule allows at most one of this flag and --build-index per run.
    @Option(names = "--disable-sort", type = FieldType.NULL)
    @OptionUsage(description = "Disable sorting the variants of the output by coordinate.")
    boolean disableSort = false;

    @Option(names = "--build-index", type = FieldType.NULL)
    @OptionUsage(description = "Build the coordinate index of the output.")
    boolean buildIndex = false;

    // When null, every field of each input is read; otherwise only the named fields are read.
    @Option(names = {"--field", "-f"}, type = FieldType.string, container = Container.SET)
    @OptionUsage(format = "--field <field> <field> ...", description = "Specify the fields to be concatenated. If not specified, all fields will be concatenated.")
    Set<String> fields;

    @Option(names = "--filter", type = FieldType.string, container = Container.LIST)
    @OptionUsage(format = "--filter <rule> <rule> ...", description = "Keep the variants for which every rule (a Java boolean expression over 'variant') is true.")
    List<String> filters;

    // Left null, the output keeps its default compression level; --max-variant-num follows the
    // same rule.
    @Option(names = "--level", type = FieldType.varInt32)
    @OptionUsage(group = "GTB Archive Options", format = "--level <int>", description = "Set the compression level.")
    Integer level;

    @Option(names = "--max-variant-num", type = FieldType.varInt32)
    @OptionUsage(group = "GTB Archive Options", format = "--max-variant-num <int>", description = "Set the maximum number of variants in a block.")
    Integer maxVariantNum;

    // Chain file path; null means no coordinate conversion.
    @Option(names = "--liftover", type = FieldType.string)
    @OptionUsage(group = "Liftover Options", format = "--liftover <chain>", description = "Convert the coordinates with the given liftover chain file (e.g. hg19ToHg38.over.chain.gz).")
    String liftover;

    @DynamicOption(names = "--add-meta", arbitrary = true)
    @OptionUsage(group = "Meta Configuration Options", format = "--add-meta <key>=<value> <key>=<value> ...", description = "Add meta information.")
    Map<String, String> metas;

    @Option(names = "--rm-meta", type = FieldType.NULL)
    @OptionUsage(group = "Meta Configuration Options", description = "Remove the meta information of the inputs.")
    boolean rmMeta = false;

    // Applied after the input meta and the --add-meta entries, so duplicates among all of them are
    // dropped.
    @Option(names = "--rm-duplicate-meta", type = FieldType.NULL)
    @OptionUsage(group = "Meta Configuration Options", description = "Remove duplicated meta information.")
    boolean rmDuplicateMeta = false;

    public static void main(String[] args) throws IOException {
        ConcatCLI program = new ConcatCLI();
        // A lone "concat" argument is turned into --help, so the bare command prints usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("concat") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            logger.info("\n{}", options.usage());
            return;
        }

        // Without sorting the archive is written straight to the output; otherwise it is sorted
        // from a temporary file into the output.
        File concatenated = program.disableSort ? program.output : new File(program.output.getPath() + ".concat");
        // Only options given on the command line override the output file configuration.
        GTBOutputOption output = new GTBOutputOption(concatenated).configureFileOptions(configuration -> {
            if (program.level != null) {
                configuration.setDefaultCompressionLevel(program.level);
            }
            if (program.maxVariantNum != null) {
                configuration.setMaxRecordsPerBlock(program.maxVariantNum);
            }
        });
        // One LiftOver is built from the chain and shared by every input.
        LiftOver liftOver = program.liftover == null ? null : LiftOver.of(program.liftover);

        // Each expression is compiled once into a Boolean predicate over a parameter named
        // "variant", and all of them are registered on every input.
        List<Function<Variant, Boolean>> rules = new List<>();
        if (program.filters != null) {
            for (String filter : program.filters) {
                // A rule that does not compile stops the run before any input is opened.
                rules.add(JavaCompiler.eval(filter, JavaCompiler.Param.of("variant", Variant.class), Boolean.class));
            }
        }

        List<GTBInputOption> inputs = new List<>();
        FieldGroupMetas fields = new FieldGroupMetas();
        java.util.List<String> individuals = null;
        for (LiveFile inputPath : program.inputs) {
            // The manager supplies both the reader option and the individual list checked below.
            GTBManager manager = new GTBManager(inputPath);
            // --field keeps only the named supplementary fields, collected across all inputs.
            GTBInputOption input = new GTBInputOption(program.fields == null ? new GTBReaderOption(manager).addAllFields()
                    : new GTBReaderOption(manager, true, false).addFields(program.fields)).liftover(liftOver);
            // The genotypes are copied as they are, so every input must hold the same individuals
            // in the same order.
            java.util.List<String> subjects = new ArrayList<>();
            // The individuals are copied into a list so the check is order-sensitive: inputs with
            // [S1,S2] and [S2,S1] are rejected.
            manager.getIndividuals().forEach(subjects::add);
            // The first input fixes the reference list and registers the individuals on the output
            // once.
            if (individuals == null) {
                individuals = subjects;
                output.addIndividuals(subjects);
            } else if (!individuals.equals(subjects)) {
                throw new ParameterException("The individuals of " + inputPath + " differ from those of " + program.inputs.get(0));
            }

            for (Function<Variant, Boolean> rule : rules) {
                // rule::apply adapts each compiled function to the input's filter type.
                input.addFilter(rule::apply);
            }
            inputs.add(input);
            // Collects the union of fields over all inputs, so the output can hold a field that
            // only some inputs carry.
            fields.addFields(input.getAllFields());
            if (!program.rmMeta) {
                // With --rm-meta no input meta reaches the output, but --add-meta entries are
                // still added below.
                output.addMeta(input.getMeta());
            }
        }
        // Fields are added after the loop so the output sees the union from every input.
        output.addFields(fields);

        // --rm-meta leaves the meta of the inputs out, and the --add-meta entries are added after.
        if (program.metas != null) {
            // Each key=value pair becomes one meta item.
            for (String key : program.metas.keySet()) {
                output.addMeta(CCFMetaItem.of(key, program.metas.get(key)));
            }
        }

        if (program.rmDuplicateMeta) {
            output.dropDuplicateMeta();
        }

        logger.info("{}", options);

        // Timing covers copying, sorting and indexing, but not option parsing or input setup.
        long startTime = System.currentTimeMillis();
        // Every input is copied variant by variant into the output option's file, which is the
        // temporary file unless sorting is disabled.
        Processor.setInputs(inputs)
                .setOutput(output)
                .bridge(new Variant2Variant())
                .setListener(new InputOutputListener<>())
                .submit(program.threads);

        if (!program.disableSort) {
            // Sorts the temporary file into the final output, and the temporary file is deleted
            // afterwards.
            GTBSorter.setInput(concatenated)
                    .setListener(new SortListener<>("Crude Indexed", "Sorted", "variants"))
                    .sort(program.output, program.threads, false);
            concatenated.delete();
        }

        // The index is built from the finished archive.
        if (program.buildIndex) {
            // Runs after sorting because the index must describe the final order of the output
            // file.
            GTBIndexer.setInput(program.output)
                    .setListener(new InputListener<>("Indexed", "variants"))
                    .save(program.threads);
        }

        long endTime = System.currentTimeMillis();

        // Reopens the finished output so the counts reflect what was actually written, after
        // filtering and sorting.
        GTBManager manager = new GTBManager(program.output);
        // The plural is chosen by count: 1 logs "1 variant" and 5 logs "5 variants".
        logger.info("{} variant{} have been processed", manager.numOfVariants(), manager.numOfVariants() > 1 ? "s" : "");
        // Elapsed milliseconds are divided by 1000f, so 2500 ms is logged as 2.5 s.
        logger.info("Total Processing time: {} s; GTB size: {}", ((endTime - startTime) / 1000f), manager.getFile().formatLength(null));
    }
}
