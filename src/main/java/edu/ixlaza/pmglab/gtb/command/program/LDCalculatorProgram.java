/*
 * Computes pairwise linkage disequilibrium between nearby variants of a GTB file and writes the
 * qualifying pairs to a CCF output. main picks the LD model and its score fields from the single
 * model flag. It resolves the individual subset, builds one interval tree per chromosome from
 * --pos, and gives a CCFSlidingPairwiseCalculator a per-record converter. That converter drops
 * records outside the coordinate selection or the AC, AN and AF ranges, and turns the rest into
 * biallelic Variants over the selected individuals. The calculator pairs variants on the same
 * chromosome that lie within --window-bp bases and scores each pair on worker threads. Each
 * variant holds a pooled LDProperty from its init callback until its destroy callback.
 */
package edu.ixlaza.pmglab.gtb.command.program;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.CCFSlidingPairwiseCalculator;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt32Box;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.ICommandProgram;
import edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.validator.range.Float_0_1_RangeValidator;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.intervaltree.inttree.IntIntervalTree;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.command.GenomicCoordinatesSelectionConverter;
import edu.ixlaza.pmglab.gtb.command.IndividualsSelectionConverter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.genotype.BitwiseGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.EntropyLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.GenotypeLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.HaplotypeLD;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.ILDModel;
import edu.ixlaza.pmglab.gtb.linkagedisequilibrium.LDProperty;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.objectpool.GenericObjectPool;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The counter rule requires exactly one of --hap-ld, --geno-ld and --entropy-ld, which lets main
 * choose a single model.
 */
@Parser(
        usage = "ld <input> [options]",
        usage_item = @UsageItem(
                key = "About",
                value = {"Calculate pairwise the linkage disequilibrium or genotypic correlation.",
                        "GBC-LDCalculator performs linkage disequilibrium calculations for biallelic variants, which is a common processing strategy. For multi-allelic variants, GBC-LDCalculator designates the highest frequency ALLELE as reference ALLELE, treating others as alternative ALLELE during computation. For multiple variants with the same coordinates, GBC selects the variant with the maximum MAF for calculation and discards the others."}
        ),
        rule =
        @Rule(
                counter = @Counter(
                        item = {"--hap-ld", "--geno-ld", "--entropy-ld"},
                        rule = Counter.Type.EQUAL,
                        count = 1
                )
        )
)
public class LDCalculatorProgram extends ICommandProgram {
    private static final Logger LOGGER = LoggerFactory.getLogger(LDCalculatorProgram.class);

    @Option(names = "ld", type = FieldType.livefile, required = true)
    LiveFile input;

    @Option(names = {"--output", "-o"}, type = FieldType.file, defaultTo = "./archive.ld.ccf")
    @OptionUsage(defaultTo = "./archive.ld.ccf", description = "Specify the output file path.")
    File output = new File(RuntimeProperty.WORKSPACE_PATH, "./archive.ld.ccf");

    @Option(names = "--silent", type = FieldType.NULL)
    @OptionUsage(description = "Suppress terminal output logs.")
    boolean silent = false;

    @Option(names = {"--threads", "-t"}, type = FieldType.varInt32, defaultTo = "4")
    @OptionUsage(
            format = "--threads <int>", defaultTo = "4",
            description = "Configure the number of concurrent threads.")
    int threads = RuntimeProperty.INIT_THREADS;

    @Option(names = "--hap-ld", type = FieldType.NULL)
    @OptionUsage(group = "LD Model Options", description = "Calculate the linkage disequilibrium coefficient for paired variants using D' method.")
    boolean hapLd = false;

    @Option(names = "--geno-ld", type = FieldType.NULL)
    @OptionUsage(group = "LD Model Options", description = "Calculate the linkage disequilibrium coefficient for paired variants using the Pearson correlation coefficient method applied to the mutation genotype counts.")
    boolean genoLd = false;

    @Option(names = "--entropy-ld", type = FieldType.NULL)
    @OptionUsage(group = "LD Model Options", description = "Calculate the linkage disequilibrium coefficient for paired variants using mutual information (MI) method.")
    boolean entropyLd = false;

    // An inclusive limit, in bases, on the distance between the two positions of a pair, checked
    // in makeWindowsIf. With the default 10000, positions 100 and 10100 form a pair but 100 and
    // 10101 do not.
    @Option(names = {"--window-bp", "-bp"}, type = FieldType.varInt32, defaultTo = "10000")
    @OptionUsage(
            group = "LD Model Options", defaultTo = "10000", format = "--window-bp <int>",
            description = "Set the maximum number of physical bases between the variants being calculated for LD. ")
    int windows = 10000;

    // Passed to model.apply for every pair. The validator keeps it between 0 and 1.
    @Option(names = "--min-assoc", type = FieldType.float32, validator = Float_0_1_RangeValidator.class, defaultTo = "0.2")
    @OptionUsage(
            group = "LD Model Options", defaultTo = "0.2", format = "--min-assoc <float>",
            description = "Exclude pairs with R2/NMI values less than --min-assoc.")
    float minAssoc = 0.2f;

    // Null means every individual of the input is used, in input order.
    @CustomOption(names = "--individual", converter = IndividualsSelectionConverter.class)
    @OptionUsage(
            description = "Select a subset of individuals. Individuals not found in the inputs will have their genotype filled with './.'.",
            format = "--individual <string>,<string>,...",
            group = "Subset Selection Options")
    IndexableSet<String> individuals = null;

    // Null means no coordinate selection. The map is turned into one interval tree per chromosome
    // before reading starts.
    @CustomOption(names = "--pos", converter = GenomicCoordinatesSelectionConverter.class, arity = -1)
    @OptionUsage(
            description = {"Retrieve the variants by the specified coordinate expression of variant.",
                    "The expression can follow one of three formats: '<chr>' for the entire chromosome, '<chr>:<pos>,<pos>,...' for specific positions, or '<chr>:<start>-<end>,<start>-<end>,...' for coordinate ranges."},
            format = "--pos [expression] [expression] ...",
            group = "Subset Selection Options")
    Map<Chromosome, List<IntInterval>> poses = null;

    // The default 1~ starts at 1, so a variant with no alternate allele after subsetting is
    // dropped.
    @Option(names = "--seq-ac", type = FieldType.intInterval, defaultTo = "1~")
    @OptionUsage(
            group = "Subset Selection Options",
            defaultTo = "1~",
            format = "--seq-ac <minAc>~<maxAc>",
            description = {"Exclude variants with the alternate allele count (AC) per variant outside the range [minAc, maxAc].",
                    "If a subset selection occurs, this filter applies to the genotype sequences after selection."})
    IntInterval ac = new IntInterval(1, Integer.MAX_VALUE);

    // Checked against the AN of the subset genotypes. The default lower bound of 50 drops variants
    // with fewer non-missing alleles.
    @Option(names = "--seq-an", type = FieldType.intInterval, defaultTo = "50~")
    @OptionUsage(
            group = "Subset Selection Options",
            defaultTo = "50~",
            format = "--seq-an <minAn>~<maxAn>",
            description = {"Exclude variants with the non-missing allele number (AN) per variant outside the range [minAn, maxAn].",
                    "If a subset selection occurs, this filter applies to the genotype sequences after selection."})
    IntInterval an = new IntInterval(50, Integer.MAX_VALUE);

    // Checked after AC and AN. The default keeps alternate allele frequencies from 0.05 to 0.95.
    @Option(names = "--seq-af", type = FieldType.floatInterval, defaultTo = "0.05~0.95")
    @OptionUsage(
            group = "Subset Selection Options",
            defaultTo = "0.05~0.95",
            format = "--seq-af <minAf>~<maxAf>",
            description = {"Exclude variants with the alternate allele frequency (AF) per variant outside the range [minAf, maxAf].",
                    "If a subset selection occurs, this filter applies to the genotype sequences after selection."})
    FloatInterval af = new FloatInterval(0.05f, 0.95f);

    public static void main(String[] args) throws IOException {
        LDCalculatorProgram program = new LDCalculatorProgram();
        CommandOptions options = program.parse(args.length == 1 && args[0].equals("ld") ? new String[]{"--help"} : args);

        if (options.isHelp()) {
            LOGGER.info("\n{}", options.usage());
            return;
        }

        // Logged even with --silent, which only removes the progress listener.
        LOGGER.info("\n{}", options);
        GTBManager input = new GTBManager(program.input);

        ILDModel model;
        IFieldCollection fields;

        // Each model comes with its own SCORE field collection. That collection builds both the
        // per-thread output record and the output file's fields, so the two always match.
        if (program.hapLd) {
            model = HaplotypeLD.INSTANCE;
            fields = HaplotypeLD.SCORE;
        } else if (program.genoLd) {
            model = GenotypeLD.INSTANCE;
            fields = GenotypeLD.SCORE;
        } else if (program.entropyLd) {
            model = EntropyLD.INSTANCE;
            fields = EntropyLD.SCORE;
        } else {
            model = null;
            fields = null;
        }

        IndexableSet<String> individuals;
        // A LinkedSet filled from the input keeps the input's order of individuals.
        if (program.individuals == null) {
            individuals = new LinkedSet<>();
            individuals.addAll(input.getIndividuals());
        } else {
            individuals = program.individuals;
        }

        // 转换成 IntervalTree 以实现快速检索
        Map<Chromosome, IntIntervalTree<Void>> trees = GenomicCoordinatesSelectionConverter.toIntervalTree(program.poses);

        // Maps each selected individual to its position among the input's individuals, and
        // subGenotypes uses it to cut every genotype set down to the selection. It is computed
        // once, outside the converter, because it is the same for every record.
        IntList relativeIndexes = individuals.findIndicesIn(input.getIndividuals());
        // Each LDProperty is sized to the selection so that it matches the subset genotypes. The
        // pool lets variants reuse these objects instead of allocating one per variant.
        GenericObjectPool<LDProperty> properties = new GenericObjectPool<>(() -> new LDProperty(individuals.size()));
        // The converter runs once per record. It returns null to skip the record, or a one-element
        // list holding its Variant.
        CCFSlidingPairwiseCalculator.setInput(new GTBReaderOption(input, true, false), record -> {
                    VarInt32Box posBox = record.getBox(null, "POS");
                    Coordinate coordinate = new Coordinate(record.get(null, "CHROM"), posBox.intValue());
                    // 不在选择范围内时, 返回 null
                    if (trees != null) {
                        // When a coordinate selection exists, any chromosome the selection does
                        // not name is skipped outright.
                        if (!trees.containsKey(coordinate.getChromosome())) {
                            return null;
                        }

                        // A null tree for a named chromosome lets every position through.
                        // Otherwise the position must be contained in that chromosome's tree.
                        IntIntervalTree<Void> tree = trees.get(coordinate.getChromosome());
                        if (tree != null && !tree.contains(coordinate.getPosition())) {
                            return null;
                        }
                    }

                    Variant variant = new Variant(coordinate);
                    // Alleles are added only when the ALLELE field is present with the string set
                    // type.
                    if (record.containsKey(null, "ALLELE", FieldType.stringIndexableSet)) {
                        variant.addAlleles((Iterable<String>) record.get("ALLELE"));
                    }

                    // Genotypes are decoded from GT, mapped with BitwiseGenotypes.BIALLELIC, and
                    // then cut to the selected individuals. All later counts therefore refer to
                    // the subset.
                    if (record.containsKey(null, "GT", FieldType.bytecode)) {
                        variant.setGenotypes(IGenotypes.load((Bytes) record.get(null, "GT"))
                                .map(BitwiseGenotypes.BIALLELIC)
                                .subGenotypes(relativeIndexes));
                    } else {
                        // Without GT, a constant genotype block of the selection's size gives
                        // every variant the same width as the subset.
                        variant.setGenotypes(new ConstantGenotypes(individuals.size()).map(BitwiseGenotypes.BIALLELIC));
                    }

                    // check the ac, an, af
                    if (program.ac != null && !program.ac.contains(variant.getGenotypes().counter().getAC())) {
                        return null;
                    }

                    if (program.an != null && !program.an.contains(variant.getGenotypes().counter().getAN())) {
                        return null;
                    }

                    if (program.af != null && !program.af.contains(variant.getGenotypes().counter().getAF(), true)) {
                        return null;
                    }

                    return List.singleton(variant);
                })
                .calculate(new BiFunction<Variant, Variant, IRecord>() {
                    // local record
                    final ThreadLocal<IRecord> records = ThreadLocal.withInitial(() -> new BoxRecord(fields));

                    @Override
                    public IRecord apply(Variant variant1, Variant variant2) {
                        IRecord record = records.get();
                        // model.apply receives minAssoc and the thread's record. A true result
                        // returns that record for output, and false returns null, so the pair is
                        // not written.
                        if (model.apply(variant1, variant2, program.minAssoc, records.get())) {
                            return record;
                        }

                        return null;
                    }
                })
                .setOutput(new CCFOutputOption(program.output).addFields(fields))
                .makeWindowsIf((variant1, variant2) -> {
                    if (variant1.getChromosome() != variant2.getChromosome()) {
                        return false;
                    }

                    return Math.abs(variant1.getPosition() - variant2.getPosition()) <= program.windows;
                })
                .init(variant -> variant.setProperty(LDProperty.class.getName(), properties.borrowObject().reload(variant)))
                .destroy(variant -> properties.returnObject(variant.getProperty(LDProperty.class.getName())))
                .setListener(
                        program.silent ? null : new InputOutputListener<>("Input", "variants", "Calculated", "pairs")
                )
                .submit(program.threads);
    }
}
