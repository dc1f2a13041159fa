/*
 * Builds a conservation score database in GTB form and uses it to annotate variants. The fluent
 * chain buildFrom, then setOutput, then the optional liftover, resume and silent settings, then
 * build(threads) reads a text table. Build turns each row into a one-allele Variant carrying up to
 * fourteen score fields, writes the GTB file, sorts it only if it is out of order, and then
 * indexes it. When querying, contains admits variants whose first allele is a single base.
 * Annotate copies every stored field from the first matching resource.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.OutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.FixedIndexableMap;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * {@link Conservation} is used for exosing the scores of the evolutionary conservation of genomic regions.
 */
public class Conservation extends GTBDatabase {

    /**
     * Every constructor passes its argument to GTBDatabase to open an existing database; building
     * a new one starts from buildFrom instead.
     */
    public Conservation(String file) throws IOException {
        super(file);
    }

    public Conservation(File file) throws IOException {
        super(file);
    }

    public Conservation(LiveFile file) throws IOException {
        super(file);
    }

    public Conservation(CCFTable file) throws IOException {
        super(file);
    }

    public Conservation(GTBManager file) throws IOException {
        super(file);
    }

    public Conservation(GTBReaderOption file) {
        super(file);
    }

    public Conservation(GTBReaderOption readerOption, IFieldCollection fields, ICCFMeta metadata) {
        super(readerOption, fields, metadata);
    }

    /**
     * A String path goes through LiveFile.of, while a File is wrapped in a LocalFile.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        return new InputSetting(LiveFile.of(file));
    }

    public static InputSetting buildFrom(File file) throws IOException {
        return new InputSetting(new LocalFile(file));
    }

    public static InputSetting buildFrom(LiveFile file) {
        return new InputSetting(file);
    }

    @Override
    public boolean contains(Variant variant) {
        // Only the first allele is checked, and it must be one character long: a variant whose
        // first allele is "A" passes, while one with "AT" or with no alleles fails.
        return variant.numOfAlleles() >= 1 && variant.alleleOfIndex(0).length() == 1;
    }

    @Override
    public boolean annotate(List<Variant> resources, long rangeIndex, Variant variant) {
        // The first resource whose first allele equals the variant's first allele supplies all
        // field values, and later resources are ignored. The method returns true whether or not a
        // match is found, including when resources is null or empty.
        if (resources != null && resources.size() > 0) {
            for (Variant resource : resources) {
                // find the matched allele
                if (variant.alleleOfIndex(0).equals(resource.alleleOfIndex(0))) {
                    // The full name is used both to read from the resource and to write to the
                    // variant, so each value keeps its key.
                    for (FieldMeta field : fields) {
                        variant.setProperty(field.fullName(), resource.getProperty(field.fullName()));
                    }
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public String getDatabaseName() {
        return "conservation";
    }

    /**
     * The constructor is private, so this step is reached only through buildFrom, and it holds
     * nothing but the input file.
     */
    public static class InputSetting {
        final LiveFile input;

        private InputSetting(LiveFile input) {
            this.input = input;
        }

        public OutputSetting setOutput(String output) {
            return new OutputSetting(input, new File(output));
        }

        public OutputSetting setOutput(File output) {
            return new OutputSetting(input, output);
        }
    }

    public static class OutputSetting {
        final LiveFile inputFile;
        final File output;
        /**
         * Each DatabaseField pairs a FieldMeta in the "conservation" group with the text column it
         * reads from, and here the two names are always the same. Thirteen scores are float16.
         * bStatistic is varInt32 and declares -1 as its MissingValue. The list is unmodifiable
         * because both the GTB schema and the converter's map keys are derived from it.
         */
        private final List<DatabaseField> fields = List.wrap(new DatabaseField[]{
                new DatabaseField(FieldMeta.of("conservation", "GC", FieldType.float16), "GC"),
                new DatabaseField(FieldMeta.of("conservation", "CpG", FieldType.float16), "CpG"),
                new DatabaseField(FieldMeta.of("conservation", "scoreSegDup", FieldType.float16), "scoreSegDup"),

                new DatabaseField(FieldMeta.of("conservation", "priPhCons", FieldType.float16), "priPhCons"),
                new DatabaseField(FieldMeta.of("conservation", "mamPhCons", FieldType.float16), "mamPhCons"),
                new DatabaseField(FieldMeta.of("conservation", "verPhCons", FieldType.float16), "verPhCons"),

                new DatabaseField(FieldMeta.of("conservation", "priPhyloP", FieldType.float16), "priPhyloP"),
                new DatabaseField(FieldMeta.of("conservation", "mamPhyloP", FieldType.float16), "mamPhyloP"),
                new DatabaseField(FieldMeta.of("conservation", "verPhyloP", FieldType.float16), "verPhyloP"),

                new DatabaseField(FieldMeta.of("conservation", "GerpN", FieldType.float16), "GerpN"),
                new DatabaseField(FieldMeta.of("conservation", "GerpS", FieldType.float16), "GerpS"),

                new DatabaseField(FieldMeta.of("conservation", "bStatistic", FieldType.varInt32), "bStatistic").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("conservation", "fitCons_all", FieldType.float16), "fitCons_all"),
                new DatabaseField(FieldMeta.of("conservation", "SiPhy", FieldType.float16), "SiPhy")
        }).asUnmodifiable();

        /**
         * By default positions are not lifted, an existing output is kept, and progress listeners
         * are attached.
         */
        LiftOver liftover = LiftOver.ITSELF;
        boolean resume = true;
        boolean silent = false;

        private OutputSetting(LiveFile inputFile, File output) {
            this.inputFile = inputFile;
            this.output = output;
        }

        public OutputSetting liftover(LiftOver liftOver) {
            // A null argument becomes LiftOver.ITSELF, so the converter can always call convert
            // without a null check.
            if (liftOver == null) liftOver = LiftOver.ITSELF;
            this.liftover = liftOver;
            return this;
        }

        public OutputSetting resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        public OutputSetting silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public void build(int threads) throws IOException {
            // When resume is on and the output path already exists, build returns at once and
            // writes nothing. Call resume(false) to force a rebuild.
            if (resume && output.exists()){
                return;
            }
            // Columns are read by name, so the header line supplies the names that the converter
            // looks up: chr, end_pos, ref and each field's source.
            Processor.setInput(new TextInputOption(inputFile)
                            .setHeaderParser(IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN)
                            .setMetadataParser(IMetadataParser.NO_METADATA))
                    .setOutput(new GTBOutputOption(output)
                            // fields
                            .addFields(fields.apply(DatabaseField::getField))
                            // metadata
                            .addMeta(CCFMetaItem.of("Database",
                                    "<Name=conservation,Description=\"Conservation scores, such as GERP++, PhyloP, and phastCons, are metrics that assess the evolutionary conservation of genomic regions across different species, helping to identify functionally important elements in the genome.\",Source=\"" + inputFile + "\">"))
                            .addMeta(fields.apply(DatabaseField::getMeta)))
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        // thread-safe property setter
                        final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(() -> new FixedIndexableMap<>(fields.apply(databaseField -> databaseField.getField().fullName()).toIndexableSet().asUnmodifiable()));

                        @Override
                        public Variant converter(TextRecord input) throws IOException {
                            // The position comes from end_pos. When liftover returns null because
                            // the position cannot be mapped, the row is dropped before any score
                            // is read.
                            Coordinate coordinate = liftover.convert(new Coordinate(Chromosome.get(input.get("chr").toString()), input.get("end_pos").toInt()));
                            if (coordinate == null) return null;

                            // The reference base becomes the only allele, which is what contains
                            // and annotate later compare. Each thread attaches its own fixed-key
                            // map from the ThreadLocal, so concurrent rows do not share a map.
                            Variant variant = new Variant(coordinate)
                                    .addAllele(input.get("ref").toString())
                                    .setProperty(properties.get());

                            // flag for whether the variant is valid
                            boolean anyValue = false;
                            DatabaseField field;
                            int index;
                            Bytes value;
                            // A column missing from the table has index -1 and is skipped, and its
                            // key gets no value from this row.
                            for (DatabaseField field0 : fields) {
                                field = field0;
                                // The column index is looked up by the field's source name for
                                // every row.
                                index = input.indexOf(field.getSource());
                                if (index != -1){
                                    value = input.get(index);
                                    // A lone '.' does not count as a value: the integer field stores
                                    // -1, the MissingValue declared for bStatistic, and float fields
                                    // store null.
                                    if (value.valueEquals((byte) '.')){
                                        variant.setProperty(field.getField().fullName(), field.getField().type() == FieldType.varInt32 ? -1 : null);
                                        continue;
                                    }
                                    anyValue = true;
                                    // The raw bytes are stored unchanged as the property value.
                                    variant.setProperty(field.getField().fullName(), value);
                                }
                            }
                            // A row where every score present is '.' returns null and produces no
                            // record. For example, GC "0.42" with all other columns '.' is kept,
                            // while a row of only '.' is not.
                            if (anyValue) {
                                return variant;
                            }
                            return null;
                        }
                    })
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);
            // Rows may be written out of genomic order, for example after liftover, so order is
            // checked first and the file is sorted in place only when needed.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());
            if (!sorter.isOrdered(threads)){
                sorter.sort(output, threads, false);
            }
            // Indexing runs last so the index matches the final, sorted layout of the file.
            GTBIndexer.setInput(output).setListener(silent ? null : new InputListener<>("Indexed", "records")).save(threads);
        }
    }
}
