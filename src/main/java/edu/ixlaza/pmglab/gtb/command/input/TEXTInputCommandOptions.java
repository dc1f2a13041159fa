/*
 * Turns command-line options into input settings for delimited text variant files, and builds the
 * function that turns each parsed text record into a Variant. getInputOptions wraps every given
 * file in a TextInputOption whose metadata and header parsers read the skip, prefix and header
 * fields, and pairs those inputs with the converter from getConverter. The converter reads the
 * chromosome, position and allele fields named by the options, applies liftover and then the --pos
 * selection, and copies every remaining field as a property. Two nested helpers hide an option
 * from the usage summary and reject passing both header options together.
 */
package edu.ixlaza.pmglab.gtb.command.input;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.converter.TextSeparatorConverter;
import edu.ixlaza.pmglab.commandParser.rule.CountRule;
import edu.ixlaza.pmglab.commandParser.rule.IRule;
import edu.ixlaza.pmglab.commandParser.usage.summary.IParsingSummary;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.command.GenomicCoordinatesSelectionConverter;
import edu.ixlaza.pmglab.gtb.command.IndividualsSelectionConverter;
import edu.ixlaza.pmglab.gtb.command.LiftoverConverter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.cache.CacheGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.ISeparator;
import edu.ixlaza.pmglab.io.text.reader.Separator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

public class TEXTInputCommandOptions {
    /**
     * The converter calls convert on every record's coordinate; a null result drops that record
     * before any position filtering.
     */
    @CustomOption(names = "--liftover", converter = LiftoverConverter.class)
    @OptionUsage(
            description = {
                    "Lift over variants from one reference genome version to another.",
                    "Chain files are auto-downloaded from http://hgdownload.cse.ucsc.edu/goldenPath/<version>/liftOver"
            },
            format = "--liftover <chain>",
            item = {
                    @UsageItem(key = "Available", value = "hg19ToHg38, hg38ToHg19, hg18ToHg19, hg18ToHg38")
            },
            group = "Input Options"
    )
    LiftOver liftover = LiftOver.ITSELF;

    /**
     * Null means no position filter; getConverter turns it into per-chromosome interval trees
     * once, not per record.
     */
    @CustomOption(names = "--pos", converter = GenomicCoordinatesSelectionConverter.class, arity = -1)
    @OptionUsage(
            description = {
                    "Retrieve the variants by the specified coordinate expression of variant.",
                    "The expression can follow one of three formats: '<chr>' for the entire chromosome, '<chr>:<pos>,<pos>,...' for specific positions, or '<chr>:<start>-<end>,<start>-<end>,...' for coordinate ranges."
            },
            format = "--pos [expression] [expression] ...",
            group = "Input Options"
    )
    Map<Chromosome, List<IntInterval>> poses = null;

    /**
     * Passed to StandardVariantInputCommandOptions; when non-empty, its size also sets the width
     * of the shared ConstantGenotypes given to every variant.
     */
    @CustomOption(names = "--individual", converter = IndividualsSelectionConverter.class, arity = -1)
    @OptionUsage(
            description = "Select a subset of individuals. Individuals not found in the inputs will have their genotype filled with './.'.",
            format = "--individual <string>,<string>,...",
            group = "Input Options"
    )
    IndexableSet<String> individuals = null;

    /**
     * Only consulted for lines whose pointer is at or past skip; earlier lines are consumed as
     * metadata without checking this prefix.
     */
    @Option(names = "--meta-starts-with", defaultTo = "##")
    @OptionUsage(
            description = {
                    "Specify the prefix used to identify metadata lines in the input file."
            },
            format = "--meta-starts-with <string>",
            defaultTo = "##",
            group = "Text Format Options"
    )
    String metaStartsWith = "##";

    /**
     * Compared against the pointer given to the metadata parser, so with skip = 2 the lines at
     * pointers 0 and 1 are consumed unconditionally.
     */
    @Option(names = "--skip", type = FieldType.int32, defaultTo = "0")
    @OptionUsage(
            description = "Specify the number of initial lines to skip before parsing.",
            format = "--skip <int, >=0>",
            defaultTo = "0",
            group = "Text Format Options"
    )
    int skip = 0;

    @Option(names = "--header-starts-with", defaultTo = "#")
    @OptionUsage(
            description = "Specify the prefix used to identify the header line.",
            format = "--header-starts-with <string>",
            defaultTo = "#",
            group = "Text Format Options"
    )
    String headerStartsWith = "#";

    /**
     * When set, the header parser never reads the file's line, so field names come only from
     * --header if it was given.
     */
    @Option(names = "--header-absent", type = FieldType.NULL)
    @OptionUsage(
            description = "Indicate that the input file lacks a header line, using default field names (V1, V2, ...) instead.",
            group = "Text Format Options"
    )
    boolean headerAbsent = false;

    /**
     * Stays null unless passed; when present it replaces whatever names were parsed from the file.
     */
    @Option(names = "--header", type = FieldType.string, container = Container.LIST)
    @OptionUsage(
            description = {
                    "Specify the custom header line to override the existing header line."
            },
            format = "--header <string> <string> ...",
            group = "Text Format Options"
    )
    List<String> header;

    /**
     * Handed to every TextInputOption and thus to the header parser as well as record splitting.
     */
    @CustomOption(names = "--separator", converter = TextSeparatorConverter.class, defaultTo = "TAB")
    @OptionUsage(
            description = "Specify the delimiter used to separate fields in the input file.",
            format = "--separator <string>",
            item = {
                    @UsageItem(key = "Available: TAB, COMMA, SEMICOLON, UNIVERSAL, BLANK, MULTI_BLANK, BDD, CDD, SDD, NONE"),
            },
            defaultTo = "TAB",
            group = "Text Format Options"
    )
    ISeparator separator = Separator.TAB;

    /**
     * Looked up by exact name in each record; a missing field throws NoSuchElementException
     * instead of skipping the record.
     */
    @Option(names = "--chrom-field", type = FieldType.string, defaultTo = "CHROM")
    @OptionUsage(
            description = "Specify the field name that represents chromosome information.",
            format = "--chrom-field <string>",
            defaultTo = "CHROM",
            group = "Text Format Options"
    )
    String chrom = "CHROM";

    /**
     * The field initializer supplies the POS default; the value must parse with toInt on each
     * record.
     */
    @Option(names = "--pos-field", type = FieldType.string)
    @OptionUsage(
            description = "Specify the field name that represents the genomic position.",
            format = "--pos-field <string>",
            defaultTo = "POS",
            group = "Text Format Options"
    )
    String pos = "POS";

    /**
     * Each named field may itself hold several comma-separated alleles, which are added in order.
     */
    @Option(names = "--allele-field", type = FieldType.stringArray, defaultTo = "REF,ALT")
    @OptionUsage(
            description = "Specify the field names that represent reference and alternate alleles.",
            format = "--allele-field <string>,<string>,...",
            defaultTo = "REF,ALT",
            group = "Text Format Options"
    )
    StringArray alleles = new StringArray("REF", "ALT");

    public TEXTInputCommandOptions() {
    }

    /**
     * One converter is built per call and shared by all files, while each file gets its own parser
     * instances, so state inside the parsers is not shared between files.
     */
    public StandardVariantInputCommandOptions<TextRecord, TextInputOption> getInputOptions(List<LiveFile> files) throws IOException {
        StandardVariantInputCommandOptions<TextRecord, TextInputOption> options = new StandardVariantInputCommandOptions<>(getConverter(), individuals);

        for (LiveFile file : files) {
            options.addInput(
                    new TextInputOption(file)
                            .setMetadataParser(new IMetadataParser() {
                                final IMetadataParser parser = IMetadataParser.beginWith(metaStartsWith, true);

                                @Override
                                public boolean parse(long pointer, Bytes data, ICCFMeta metas) {
                                    // lines before the skip count are consumed as metadata
                                    if (pointer < skip) {
                                        // Returning true here consumes the line as metadata, so
                                        // skipped lines need not start with metaStartsWith.
                                        return true;
                                    }

                                    return parser.parse(pointer, data, metas);
                                }
                            })
                            .setHeaderParser(new IHeaderParser() {
                                final IHeaderParser parser = IHeaderParser.beginWith(headerStartsWith, true);

                                @Override
                                public boolean parse(Bytes data, ISeparator separator, IndexableSet<String> header) {
                                    // The prefix parser is bypassed entirely; the returned false
                                    // comes back without reading data.
                                    if (headerAbsent) {
                                        if (TEXTInputCommandOptions.this.header != null) {
                                            header.addAll(TEXTInputCommandOptions.this.header);
                                        }
                                        return false;
                                    }

                                    boolean success = parser.parse(data, separator, header);

                                    // Custom names are applied after the file's line is parsed, so
                                    // they replace the parsed names completely while success still
                                    // reports the prefix parser's own result.
                                    if (TEXTInputCommandOptions.this.header != null) {
                                        header.clear();
                                        header.addAll(TEXTInputCommandOptions.this.header);
                                    }

                                    return success;
                                }
                            })
                            .setSeparator(separator)
            );
        }

        return options;
    }

    /**
     * The selection trees, excluded field set and genotype object are built once here and captured
     * by the lambda, so later changes to the option fields do not affect a converter already
     * returned.
     */
    private Function<TextRecord, Variant> getConverter() {
        Map<Chromosome, IntIntervalTree<Void>> coordinates = GenomicCoordinatesSelectionConverter.toIntervalTree(poses);
        Set<String> excludes = excludeFields();
        // Every variant gets this same instance; a null or empty individual set falls back to
        // CacheGenotypes.EMPTY.
        IGenotypes genotypes = individuals != null && individuals.size() != 0 ? new ConstantGenotypes(individuals.size()) : CacheGenotypes.EMPTY;

        return (record) -> {
            if (!record.containsKey(chrom)) {
                throw new NoSuchElementException("The specified chromosome field '--chrom-field " + chrom + "' does not exist in the input file.");
            }

            if (!record.containsKey(pos)) {
                throw new NoSuchElementException("The specified position field '--pos-field " + pos + "' does not exist in the input file.");
            }

            // The chromosome is resolved from the field's text and the position parsed as an int;
            // liftover runs first, so --pos ranges are matched against converted coordinates.
            Coordinate coordinate = liftover.convert(new Coordinate(Chromosome.get(record.get(chrom).toString()), record.get(pos).toInt()));
            if (coordinate == null) {
                return null;
            }

            // A null map disables selection; otherwise a chromosome not in the map drops the
            // record, while a chromosome mapped to a null tree lets every position through.
            if (coordinates != null) {
                if (!coordinates.containsKey(coordinate.getChromosome())) {
                    return null;
                }

                IntIntervalTree<Void> tree = coordinates.get(coordinate.getChromosome());
                if (tree != null) {
                    if (!tree.contains(coordinate.getPosition())) {
                        return null;
                    }
                }
            }

            // Variant is created from the lifted coordinate, so its position may differ from the
            // text field.
            Variant variant = new Variant(coordinate);
            variant.setGenotypes(genotypes);

            int index;
            Bytes bytes;
            // Alleles accumulate across fields in the listed order; for example REF "A" and ALT
            // "G,T" give alleles A, G, T.
            for (String allele : alleles) {
                if (!record.containsKey(allele)) {
                    throw new NoSuchElementException("The specified allele field '--allele-field " + List.wrap(alleles).toString(",") + "' does not exist in the input file: missing '" + allele + "'");
                }
                bytes = record.get(allele);

                // A field without a comma is added directly, avoiding a splitter for the common
                // single-allele case.
                index = bytes.indexOf((byte) ',');
                if (index == -1) {
                    variant.addAllele(bytes.toString());
                } else {
                    BytesSplitter splitter = new BytesSplitter((byte) ',').init(bytes);
                    while (splitter.hasNext()) {
                        variant.addAllele(splitter.next().toString());
                    }
                    // The splitter is cleared once all parts have been read, releasing its hold on
                    // the record's bytes.
                    splitter.clear();
                }
            }

            // Every field not used for chromosome, position or alleles is copied as a property
            // under its own name, so the output keeps extra columns such as IDs or annotations.
            for (String field : record.keys()) {
                if (excludes.contains(field)) {
                    continue;
                }

                variant.setProperty(field, record.get(field));
            }

            return variant;
        };
    }

    /**
     * Hides --header-starts-with from the parsing summary whenever --header-absent was passed,
     * since the prefix is not used then.
     */
    public enum TextOptionsSummaryDisplayFilter implements IObjectObjectFilter<CommandOptions, CommandOption<?>> {
        INSTANCE;

        final IObjectObjectFilter<CommandOptions, CommandOption<?>> rule = IParsingSummary
                .disableIf((commands) -> commands.passed("--header-absent"), "--header-starts-with");

        @Override
        public boolean filter(CommandOptions options, CommandOption<?> option) {
            return rule.filter(options, option);
        }
    }

    /**
     * Built as a set, so a field named both as position and as an allele, for example, appears
     * once; the converter calls this once rather than per record.
     */
    public Set<String> excludeFields() {
        Set<String> excludes = new HashSet<>();
        excludes.add(chrom);
        excludes.add(pos);
        excludes.addAll(List.wrap(alleles));
        return excludes;
    }

    /**
     * Passes only when at most one of --header-starts-with and --header-absent was counted;
     * toString supplies the message shown when it fails.
     */
    public static class OptionPassedRule implements IRule {
        CountRule rule = new CountRule(count -> count <= 1, new String[]{"--header-starts-with", "--header-absent"});

        @Override
        public boolean filter(CommandOptions options) {
            return rule.filter(options);
        }

        @Override
        public String toString() {
            return "The option '--header-starts-with' and '--header-absent' cannot be used together; only one of them may be specified.";
        }
    }
}
