/*
 * Merges several GTB, VCF or PLINK inputs into one GTB output, in one of three modes chosen by
 * flags. Site-only mode copies the CHROM, POS and ALLELE of every variant into the output, then
 * sorts the file if needed and indexes it. Individual-only mode takes the union of sample
 * identifiers and writes a GTB that holds only those individuals. The default mode first gathers
 * individuals from all inputs, then streams every variant and swaps its genotypes for AC, AN, AF
 * and an encoded genotype counter before writing it. Each mode keeps per-file counts keyed by
 * input path and logs a summary at the end.
 */
package edu.ixlaza.pmglab.gtb.command.program;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.loader.CCFChunk;
import edu.ixlaza.pmglab.ccf.loader.CCFLoader;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.Available;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.container.entry.TIntLongEntry;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKFile;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKReader;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKType;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFReader;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IgnoreGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IgnoreINFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.StandardVCFGenotypeParser;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The counter rule allows at most one of --only-site and --only-individual, so the if/else chain
 * in main never sees both flags set at once.
 */
@Parser(
        usage = "collect <input> <input> ... --output <output> [options]",
        usage_item = @UsageItem(
                key = "About",
                value = "The command processes multiple GTB/VCF/PLINK files to extract all variant sites (coordinates) and individual identifiers, generating a new \"blank\" GTB file. The output GTB contains full coordinate and individual, but all genotypes are set to './.'."
        ),
        rule = @Rule(
                counter = @Counter(
                        item = {"--only-site", "--only-individual"},
                        rule = Counter.Type.AT_MOST,
                        count = 1
                )
        ),
        indirect = @Indirect(
                enable = true
        )
)
public class CollectProgram extends ICommandProgram {
    private final static Logger LOGGER = LoggerFactory.getLogger(CollectProgram.class);
    @Option(
            names = "--silent",
            type = FieldType.NULL
    )
    @OptionUsage(
            description = "Suppress terminal output logs."
    )
    boolean silent = false;

    // Positional input paths given after the subcommand name. They are kept as a Set, so a path
    // given twice is processed once, and "Total unique input files" reports the set size.
    @Option(
            names = "collect",
            type = FieldType.string,
            container = Container.SET,
            required = true
    )
    Set<String> files;
    // Only the site-only mode reads this, for sorting and indexing; the other modes read and write
    // on a single thread.
    @Option(
            names = {"--threads", "-t"},
            type = FieldType.varInt32,
            defaultTo = "4"
    )
    @OptionUsage(
            format = "--threads <int>",
            defaultTo = "4",
            description = "Configure the number of concurrent threads."
    )
    int threads = RuntimeProperty.INIT_THREADS;
    // Only GTB and VCF are tested by name in main. Every other allowed value falls through to the
    // PLINK branches, where PLINKType.valueOf maps the string to a constant by name.
    @Option(
            names = "--type",
            available = @Available(
                    value = {"GTB", "VCF", "BED", "PGEN"},
                    upper = true
            ),
            defaultTo = "GTB"
    )
    @OptionUsage(
            description = "Specify the input file type.",
            format = "--type [GTB/VCF/BED/PGEN]",
            defaultTo = "GTB"
    )
    String type = "GTB";

    // Every mode writes this path. The site-only mode also reopens it from disk to sort and index
    // it after writing.
    @Option(
            names = {"--output", "-o"},
            type = FieldType.file,
            defaultTo = "./archive.gtb"
    )
    @OptionUsage(
            description = "Set the output file path.",
            defaultTo = "./archive.gtb",
            format = "--output < file>"
    )
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "archive.gtb");

    // Selects the first branch of main; if neither only-flag is set, the full collection branch
    // runs.
    @Option(names = {"--only-site", "-os"}, type = FieldType.NULL)
    @OptionUsage(description = "Collect only variant site coordinates.")
    boolean onlySite = false;

    @Option(names = {"--only-individual", "-oi"}, type = FieldType.NULL)
    @OptionUsage(description = "Collect only individual identifiers.")
    boolean onlyIndividual = false;

    // Parses the arguments, prints usage when help is requested, and otherwise runs exactly one of
    // the three collection branches against the fields filled in by parsing.
    public static void main(String[] args) throws IOException {
        CollectProgram program = new CollectProgram();

        // A lone "collect" argument is replaced by --help, so running the bare subcommand prints
        // usage.
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("collect") ? new String[]{"--help"} : args);

        // Returns before any input is opened or any output is created.
        if (options.isHelp()) {
            LOGGER.info("\n{}", options.usage());
            return;
        }

        if (program.onlySite) {
            // Maps each input path to the number of variant records read from it.
            TObjectLongMap<String> counter = new TObjectLongHashMap<>();

            // The writer is declared with the full GTB field set, but this branch only fills
            // CHROM, POS and ALLELE.
            CCFWriter writer = CCFWriter
                    .setOutput(program.output)
                    .addFields(GTBManager.FIELDS)
                    .instance();

            // One record object, owned by the writer, is reused for every variant from every
            // input, so each read or set overwrites the previous variant's values.
            BoxRecord record = writer.getRecord();

            long total = 0L;

            // Two counters: finished files, and variants read. Each bar.step call below adds its
            // arguments to these counters in that order.
            MultiProgressBar bar = new MultiProgressBar.Builder()
                    .setRenderers(new TextProgressRenderers()
                                    .add("Done", "files", false)
                                    .add("Input", "variants", true)
                    )
                    .build();

            if (program.type.equals("GTB")) {
                // Only the field-group metadata and data chunks are loaded, which is what reading
                // the variant fields below requires.
                CCFLoader loader = new CCFLoader(List.wrap(CCFChunk.Type.FIELD_GROUP_META, CCFChunk.Type.FIELD_GROUP_DATA).toSet());

                for (String file : program.files) {
                    // Reads only the three coordinate fields, straight into the writer's record,
                    // so nothing is copied between reading and writing.
                    try (CCFReader reader = new CCFReader(
                            new ReaderOption(loader.parse(file))
                                    .addFields(GTBManager.FIELDS.subsetFields("CHROM", "POS", "ALLELE"))
                    )) {
                        long count = 0L;

                        // Records are appended in input order, file after file. The combined
                        // output is therefore only sorted if the inputs happen to follow one
                        // another in order.
                        while (reader.read(record)) {
                            writer.write(record);

                            bar.step(0L, 1L);
                            count++;
                        }

                        total += count;

                        // Because files is a set, each path gets exactly one put, so no earlier
                        // count is overwritten.
                        counter.put(file, count);
                    }

                    // Runs after the try block has closed the reader, so it marks one fully
                    // finished file.
                    bar.step(1L, 0L);
                }
            } else if (program.type.equals("VCF")) {
                for (String file : program.files) {
                    // INFO and genotype parsing are both replaced with ignoring parsers, since
                    // only coordinates and alleles are copied out.
                    try (VCFReader reader = VCFReader
                            .setInput(file)
                            .setInfoParser(IgnoreINFOParser.INSTANCE)
                            .setGenotypeParser(value -> new IgnoreGenotypeParser(value, false))
                            .instance()) {
                        Variant variant;

                        long count = 0L;

                        while ((variant = reader.read()) != null) {
                            record.set("CHROM", variant.getChromosome());
                            record.set("POS", variant.getPosition());
                            record.set("ALLELE", variant.getAlleles());

                            writer.write(record);

                            bar.step(0L, 1L);
                            count++;
                        }

                        total += count;

                        counter.put(file, count);
                    }

                    bar.step(1L, 0L);
                }
            } else {
                for (String file : program.files) {
                    // The flag passed to instance is false here and true in the default mode,
                    // which is the only mode that reads genotypes.
                    try (PLINKReader reader = PLINKFile
                            .load(file, PLINKType.valueOf(program.type))
                            .instance(false)) {
                        Variant variant;

                        long count = 0L;

                        while ((variant = reader.read()) != null) {
                            record.set("CHROM", variant.getChromosome());
                            record.set("POS", variant.getPosition());
                            record.set("ALLELE", variant.getAlleles());

                            writer.write(record);

                            bar.step(0L, 1L);
                            count++;
                        }

                        total += count;

                        counter.put(file, count);
                    }

                    bar.step(1L, 0L);
                }
            }

            // The writer must be closed before the sorter below reopens the same path, or the file
            // on disk would be incomplete.
            bar.close();

            writer.close();

            // Reopens the freshly written output. The ordering check runs first, so an already
            // ordered file skips the sort.
            GTBSorter sorter = GTBSorter
                    .setInput(program.output)
                    .setListener(
                            new SortListener<>("Crude Indexed", "Sorted", "variants")
                    );

            if (!sorter.isOrdered(program.threads)) {
                // Sorts into program.output itself, replacing the unsorted file at the same path.
                sorter.sort(program.output, program.threads, false);
            }

            // Indexing comes after sorting so that the index describes the final record order.
            GTBIndexer
                    .setInput(program.output)
                    .setListener(
                            new InputListener<>("Indexed", "variants"))
                    .save(program.threads);

            StringBuilder report = new StringBuilder();

            // US grouping prints, for example, 1234567 as "1,234,567".
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

            report.append("\nSummary:\n");
            report.append(String.format("  - Total unique input files: %s\n", numberFormat.format(program.files.size())));
            // The total is the sum of per-file counts, so a site found in two inputs counts twice.
            report.append(String.format("  - Total variant sites collected: %s\n\n", numberFormat.format(total)));
            report.append("Detailed site counts per file:\n");

            for (String file : program.files) {
                // Every path in the set has an entry here, because each loop iteration above put
                // one before the next file began.
                report.append(String.format("  - %s: %s sites\n", file, numberFormat.format(counter.get(file))));
            }

            report.append("\nOutput file: ").append(program.output);

            LOGGER.info(report.toString());
        } else if (program.onlyIndividual) {
            // Maps each input path to the number of individuals that file declares, including
            // those already seen in earlier files.
            TObjectLongMap<String> counter = new TObjectLongHashMap<>();

            // The running union of identifiers; addAll merges, so a sample present in several
            // inputs is stored once.
            IndexableSet<String> individuals = new LinkedSet<>();

            MultiProgressBar bar = new MultiProgressBar.Builder()
                    .setRenderers(new TextProgressRenderers()
                                    .add("Done", "files", false)
                                    .add("Input", "individuals", false)
                    )
                    .build();

            if (program.type.equals("GTB")) {
                // Loads only the option chunk, where GTB files keep their individual list under
                // GTB_INDIVIDUAL. A file without that option yields the empty default and adds no
                // one.
                CCFLoader loader = new CCFLoader(
                        List.wrap(CCFChunk.Type.OPTION).toSet());

                for (String file : program.files) {
                    IndexableSet<String> finds = loader
                            .parse(file)
                            .getOption("GTB_INDIVIDUAL", IndexableSet.EMPTY());

                    counter.put(file, finds.size());

                    // The size difference across addAll is the number of newly added identifiers.
                    // For example, 100 known plus a file of 80 with 30 new gives 130, and the bar
                    // advances by 30.
                    long before = individuals.size();

                    individuals.addAll(finds);

                    bar.step(1L, individuals.size() - before);
                }
            } else if (program.type.equals("VCF")) {
                for (String file : program.files) {
                    // Opened with default parsers, but only the header's individual list is used;
                    // no variant is read.
                    try (VCFReader reader = VCFReader
                            .setInput(file)
                            .instance()) {
                        IndexableSet<String> finds = reader.getIndividuals();

                        counter.put(file, finds.size());

                        long before = individuals.size();

                        individuals.addAll(finds);

                        bar.step(1L, individuals.size() - before);
                    }
                }
            } else {
                for (String file : program.files) {
                    // The PLINK individual list comes from a static helper, without opening a
                    // variant reader.
                    IndexableSet<String> finds = PLINKFile.getIndividuals(file, PLINKType.valueOf(program.type));

                    counter.put(file, finds.size());

                    long before = individuals.size();

                    individuals.addAll(finds);

                    bar.step(1L, individuals.size() - before);
                }
            }

            bar.close();

            // Creates the writer with the collected individuals and closes it right away. The
            // output therefore lists the individuals and holds no variants.
            GTBWriter.setOutput(program.output)
                    .addIndividuals(individuals)
                    .instance()
                    .close();

            StringBuilder report = new StringBuilder();

            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

            report.append("\nSummary:\n");
            report.append(String.format("  - Total unique input files: %s\n", numberFormat.format(program.files.size())));
            // This is the union size, so it can be smaller than the sum of the per-file lines
            // below.
            report.append(String.format("  - Total unique individuals collected: %s\n\n", numberFormat.format(individuals.size())));
            report.append("Detailed individual counts per file:\n");

            for (String file : program.files) {
                report.append(String.format("  - %s: %s individuals\n", file, numberFormat.format(counter.get(file))));
            }

            report.append("\nOutput file: ").append(program.output);

            LOGGER.info(report.toString());
        } else {
            // The key holds a file's individual count, set in the first pass. The value holds its
            // variant count, filled in during the second pass.
            Map<String, TIntLongEntry> counter = new HashMap<>();
            IndexableSet<String> individuals = new LinkedSet<>();
            long total = 0L;

            // Every input's individuals must be known before the writer exists, because they are
            // passed in through addIndividuals when the writer is built.
            if (program.type.equals("GTB")) {
                CCFLoader loader = new CCFLoader(
                        List.wrap(CCFChunk.Type.OPTION).toSet()
                );

                for (String file : program.files) {
                    IndexableSet<String> finds = loader
                            .parse(file)
                            .getOption("GTB_INDIVIDUAL", IndexableSet.EMPTY());

                    // The variant count starts at 0 and is replaced once the second pass has read
                    // this file.
                    counter.put(file, new TIntLongEntry(finds.size(), 0L));

                    individuals.addAll(finds);
                }
            } else if (program.type.equals("VCF")) {
                for (String file : program.files) {
                    try (VCFReader reader = VCFReader
                            .setInput(file)
                            .instance()) {
                        IndexableSet<String> finds = reader.getIndividuals();

                        counter.put(file, new TIntLongEntry(finds.size(), 0L));

                        individuals.addAll(finds);
                    }
                }
            } else {
                for (String file : program.files) {
                    IndexableSet<String> finds = PLINKFile.getIndividuals(file, PLINKType.valueOf(program.type));
                    counter.put(file, new TIntLongEntry(finds.size(), 0L));
                    individuals.addAll(finds);
                }

            }

            // Four summary fields are declared so that each written variant can carry allele
            // statistics in place of its genotypes.
            GTBWriter writer = GTBWriter
                    .setOutput(program.output)
                    .addIndividuals(individuals)
                    .addField(null, "AC", FieldType.varInt32)
                    .addField(null, "AN", FieldType.varInt32)
                    .addField(null, "AF", FieldType.float32)
                    .addField(null, "GT_COUNTER", FieldType.bytecode)
                    .instance();

            // Three counters: finished files, individuals and variants. Each bar.step call gives
            // three increments in that order.
            MultiProgressBar bar = new MultiProgressBar.Builder()
                    .setRenderers(new TextProgressRenderers()
                                    .add("Done", "files", false)
                                    .add("Input", "individuals", false)
                                    .add("Input", "variants", true)
                    )
                    .build();

            // The individuals counter is advanced once by the full union size, since the first
            // pass ran before the bar existed.
            bar.step(0L, individuals.size(), 0L);

            if (program.type.equals("GTB")) {
                for (String file : program.files) {
                    try (GTBReader reader = new GTBReader(
                            new GTBReaderOption(file, true, false)
                    )) {
                        Variant variant;
                        long count = 0L;
                        while ((variant = reader.read()) != null) {
                            // The counter is computed from the genotypes before they are dropped;
                            // everything the written record keeps about them comes from this
                            // object.
                            ICounter c = variant.getGenotypes().counter();

                            variant.setProperty("AC", c.getAC());
                            variant.setProperty("AN", c.getAN());
                            variant.setProperty("AF", c.getAF());
                            // The encoded counter goes into the bytecode field declared as
                            // GT_COUNTER on the writer.
                            variant.setProperty("GT_COUNTER", c.encode());

                            // Clearing the genotypes after summarizing means the written variant
                            // carries only the four summary properties, not per-sample calls.
                            variant.setGenotypes(null);

                            writer.write(variant);

                            bar.step(0L, 0L, 1L);
                            count++;
                        }

                        total += count;

                        // Replaces the entry with the same individual count and this file's
                        // variant count. counter.get(file) is non-null because the first pass
                        // iterated the same set and put every path.
                        counter.put(file, new TIntLongEntry(counter.get(file).getKey(), count));
                    }
                    bar.step(1L, 0L, 0L);
                }
            } else if (program.type.equals("VCF")) {
                for (String file : program.files) {
                    try (VCFReader reader = VCFReader
                            .setInput(file)
                            .setInfoParser(IgnoreINFOParser.INSTANCE)
                            .setGenotypeParser(value -> new StandardVCFGenotypeParser(value, true))
                            .instance()) {
                        Variant variant;

                        long count = 0L;

                        while ((variant = reader.read()) != null) {
                            ICounter c = variant.getGenotypes().counter();

                            variant.setProperty("AC", c.getAC());
                            variant.setProperty("AN", c.getAN());
                            variant.setProperty("AF", c.getAF());
                            variant.setProperty("GT_COUNTER", c.encode());

                            variant.setGenotypes(null);

                            writer.write(variant);

                            bar.step(0L, 0L, 1L);
                            count++;
                        }

                        total += count;

                        counter.put(file, new TIntLongEntry(counter.get(file).getKey(), count));
                    }

                    bar.step(1L, 0L, 0L);
                }
            } else {
                for (String file : program.files) {
                    try (PLINKReader reader = PLINKFile
                            .load(file, PLINKType.valueOf(program.type))
                            .instance(true)) {
                        Variant variant;

                        long count = 0L;

                        while ((variant = reader.read()) != null) {
                            ICounter c = variant.getGenotypes().counter();

                            variant.setProperty("AC", c.getAC());
                            variant.setProperty("AN", c.getAN());
                            variant.setProperty("AF", c.getAF());
                            variant.setProperty("GT_COUNTER", c.encode());

                            variant.setGenotypes(null);

                            writer.write(variant);

                            bar.step(0L, 0L, 1L);
                            count++;
                        }

                        total += count;

                        counter.put(file, new TIntLongEntry(counter.get(file).getKey(), count));
                    }
                    bar.step(1L, 0L, 0L);
                }
            }

            bar.close();
            // Closing the writer finishes the output file; no sorting or indexing step follows in
            // this mode.
            writer.close();

            StringBuilder report = new StringBuilder();

            NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

            report.append("\nSummary:\n");
            report.append(String.format("  - Total unique input files: %s\n", numberFormat.format(program.files.size())));
            report.append(String.format("  - Total unique individuals collected: %s\n", numberFormat.format(individuals.size())));
            // As in site-only mode, this total sums per-file variant counts and does not merge
            // sites shared between inputs.
            report.append(String.format("  - Total unique variant sites collected: %s\n\n", numberFormat.format(total)));
            report.append("Detailed individual counts per file:\n");

            for (String file : program.files) {
                // Each line combines both halves of the entry: the key gives individuals and the
                // value gives variant sites.
                report.append(String.format("  - %s: %s individuals and %s variant sites\n",
                        file,
                        numberFormat.format(counter.get(file).getKey()),
                        numberFormat.format(counter.get(file).getValue())));
            }

            report.append("\nOutput file: ").append(program.output);

            LOGGER.info(report.toString());
        }
    }

}
