/*
 * Builds a gnomAD allele-frequency annotation database in GTB format from text variant files, and
 * reads such a database back through the inherited GTBDatabase behaviour. The static buildFrom
 * methods gather input files into an InputSetting, setOutput turns that into an OutputSetting,
 * optional liftover, resume and silent calls adjust it, and build runs the whole job. During build
 * each text record becomes a Variant carrying thirty frequency fields taken from its INFO column.
 * Records that cannot be lifted over, or that carry none of those fields, are dropped. The written
 * file is then sorted if it is out of order and finally indexed, so the call order buildFrom,
 * setOutput, optional setters, build is enforced by the types themselves.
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
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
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
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.INFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.SpecifiedINFOParser;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;
import edu.ixlaza.pmglab.io.text.TextRecord;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Adds no reading logic of its own: the constructors forward to GTBDatabase and the class only
 * supplies the database name, while the nested builder classes produce the file it reads.
 */
public class GNOMAD extends GTBDatabase {
    /**
     * Each constructor only passes its argument to the matching GTBDatabase constructor; the two
     * GTBReaderOption forms declare no IOException.
     */
    public GNOMAD(String option) throws IOException {
        super(option);
    }

    public GNOMAD(File option) throws IOException {
        super(option);
    }

    public GNOMAD(LiveFile option) throws IOException {
        super(option);
    }

    public GNOMAD(CCFTable option) throws IOException {
        super(option);
    }

    public GNOMAD(GTBManager option) throws IOException {
        super(option);
    }

    public GNOMAD(GTBReaderOption option) {
        super(option);
    }

    public GNOMAD(GTBReaderOption option, IFieldCollection fields, ICCFMeta meta) {
        super(option, fields, meta);
    }

    /**
     * Its constructor is private, so an instance is only obtained through a buildFrom method, and
     * its sole use is to pick the output file.
     */
    public static class InputSetting {
        /**
         * May be empty when buildFrom found no usable file, and a list passed to buildFrom(List)
         * may also carry null entries, which build filters out.
         */
        final List<LiveFile> inputs;

        private InputSetting(List<LiveFile> inputs) {
            this.inputs = inputs;
        }

        /**
         * Neither overload checks the path; whether an existing file is skipped or rewritten is
         * decided later by the resume flag in build.
         */
        public OutputSetting setOutput(String output) {
            return new OutputSetting(inputs, new File(output));
        }

        public OutputSetting setOutput(File output) {
            return new OutputSetting(inputs, output);
        }
    }

    /**
     * Holds the inputs, the output file and three options, each setter returning this so calls can
     * be chained before build.
     */
    public static class OutputSetting {
        final List<LiveFile> inputs;
        final File output;

        /**
         * Thirty float16 fields in three groups of ten (joint, genomes, exomes), each group being
         * ALL followed by nine ancestry codes; the second constructor argument is the INFO key the
         * value is read from. This list fixes the field order in the output, the parser's key set
         * and the per-record loop, so a new field added here is picked up by all three at once.
         */
        private final List<DatabaseField> FIELDS = List.wrap(
                // gnomAD_joint
                new DatabaseField(FieldMeta.of("gnomAD_joint", "ALL", FieldType.float16), "AF_joint")
                        .addDescription("Description", "\"Alternate allele frequency.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "AFR", FieldType.float16), "AF_joint_afr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of African / African - American ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "AMI", FieldType.float16), "AF_joint_ami")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Amish ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "AMR", FieldType.float16), "AF_joint_amr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Latino ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "ASJ", FieldType.float16), "AF_joint_asj")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Ashkenazi Jewish ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "EAS", FieldType.float16), "AF_joint_eas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of East Asian ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "FIN", FieldType.float16), "AF_joint_fin")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Finnish ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "MID", FieldType.float16), "AF_joint_mid")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Middle Eastern ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "NFE", FieldType.float16), "AF_joint_nfe")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Non - Finnish European ancestry in joint dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_joint", "SAS", FieldType.float16), "AF_joint_sas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of South Asian ancestry in joint dataset.\""),
                // gnomAD_genomes
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "ALL", FieldType.float16), "AF_genomes")
                        .addDescription("Description", "\"Alternate allele frequency in joint subset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "AFR", FieldType.float16), "AF_genomes_afr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of African / African - American ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "AMI", FieldType.float16), "AF_genomes_ami")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Amish ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "AMR", FieldType.float16), "AF_genomes_amr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Latino ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "ASJ", FieldType.float16), "AF_genomes_asj")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Ashkenazi Jewish ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "EAS", FieldType.float16), "AF_genomes_eas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of East Asian ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "FIN", FieldType.float16), "AF_genomes_fin")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Finnish ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "MID", FieldType.float16), "AF_genomes_mid")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Middle Eastern ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "NFE", FieldType.float16), "AF_genomes_nfe")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Non - Finnish European ancestry in genomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_genomes", "SAS", FieldType.float16), "AF_genomes_sas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of South Asian ancestry in genomes dataset.\""),
                // gnomAD_exomes
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "ALL", FieldType.float16), "AF_exomes")
                        .addDescription("Description", "\"Alternate allele frequency in joint subset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "AFR", FieldType.float16), "AF_exomes_afr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of African / African - American ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "AMI", FieldType.float16), "AF_exomes_ami")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Amish ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "AMR", FieldType.float16), "AF_exomes_amr")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Latino ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "ASJ", FieldType.float16), "AF_exomes_asj")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Ashkenazi Jewish ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "EAS", FieldType.float16), "AF_exomes_eas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of East Asian ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "FIN", FieldType.float16), "AF_exomes_fin")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Finnish ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "MID", FieldType.float16), "AF_exomes_mid")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Middle Eastern ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "NFE", FieldType.float16), "AF_exomes_nfe")
                        .addDescription("Description", "\"Alternate allele frequency in samples of Non - Finnish European ancestry in exomes dataset.\""),
                new DatabaseField(FieldMeta.of("gnomAD_exomes", "SAS", FieldType.float16), "AF_exomes_sas")
                        .addDescription("Description", "\"Alternate allele frequency in samples of South Asian ancestry in exomes dataset.\"")
        ).asUnmodifiable();

        /**
         * Default used when no LiftOver is set or when null is passed to liftover.
         */
        LiftOver liftover = LiftOver.ITSELF;
        /**
         * With the default true, build returns at once whenever the output file already exists,
         * without sorting or indexing it again.
         */
        boolean resume = true;
        boolean silent = false;

        private OutputSetting(List<LiveFile> inputs, File output) {
            this.inputs = inputs;
            this.output = output;
        }

        /**
         * 设置 {@link LiftOver LiftOver} 对象
         */
        public OutputSetting liftover(LiftOver liftOver) {
            // Null is replaced by the default so the converter can call liftover.convert without a
            // null check.
            if (liftOver == null) {
                this.liftover = LiftOver.ITSELF;
            } else {
                this.liftover = liftOver;
            }
            return this;
        }

        /**
         * Pass false to rebuild over an existing output file.
         */
        public OutputSetting resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        /**
         * When true, build passes null instead of progress listeners to the conversion, sort and
         * index steps.
         */
        public OutputSetting silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Runs three steps in order: convert inputs into the output file, sort it if needed, then
         * index it; threads is passed to every step.
         */
        public void build(int threads) throws IOException {
            // Only the existence of the file is checked, so a partly written file left by an
            // earlier failed run is also skipped.
            if (resume) {
                if (output.exists()) {
                    return;
                }
            }
            // Null inputs are removed before each file is wrapped as a text input; the output gets
            // the field definitions, one Database meta item and every field's own meta items.
            Processor.setInputs(inputs
                            .filter(Objects::nonNull)
                            .apply(TextInputOption::new))
                    .setOutput(new GTBOutputOption(output)
                            .addFields(FIELDS.apply(DatabaseField::getField))
                            .addMeta(CCFMetaItem.of("Database", "<Name=gnomAD,Description=\"gnomAD is a resource that aggregates and harmonizes exome and genome sequencing data from a wide variety of large-scale sequencing projects, providing allele frequency information for genetic variants across diverse populations.\">"))
                            .addMeta(FIELDS.apply(DatabaseField::getMeta)))
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        // Each worker thread gets one fixed-key map over the thirty field full
                        // names and reuses it for every record it converts; because the loop below
                        // writes all thirty keys each time, including explicit nulls, no value
                        // from a previous record can remain.
                        final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(() -> new FixedIndexableMap<>(FIELDS.apply(databaseField -> databaseField.getField().fullName()).toIndexableSet().asUnmodifiable()));
                        // The parser is given only the thirty source keys, so other INFO entries
                        // are not returned in its map.
                        final INFOParser parse = new SpecifiedINFOParser(FIELDS.apply(DatabaseField::getSource));
                        final Bytes NA = new Bytes("NA");

                        @Override
                        public Variant converter(TextRecord input) throws IOException {
                            // CHROM and POS build the input coordinate, which the configured
                            // LiftOver then converts; a null result means the position has no
                            // target and the record is skipped.
                            Coordinate coordinate = liftover.convert(new Coordinate(Chromosome.get(input.get("CHROM").toString()), input.get("POS").toInt()));
                            if (coordinate == null) {
                                return null;
                            }

                            // REF is added before ALT, so the reference is the first allele; ALT
                            // is taken as one string, whatever it contains.
                            Variant variant = new Variant(coordinate)
                                    .addAllele(input.get("REF").toString())
                                    .addAllele(input.get("ALT").toString())
                                    .setProperty(properties.get());
                            // 1. 解析 TextRecord 对象的 INFO 字段
                            Map<String, Bytes> infos = parse.parse(input.get("INFO"));

                            // 标记是否有有效注释
                            boolean anyValue = false;

                            // 2. 标注 gnomAD 信息
                            for (DatabaseField field : FIELDS) {
                                // A key absent from INFO yields null, which is stored as null
                                // rather than left unset.
                                Bytes value = infos.get(field.getSource());
                                if (value == null) {
                                    variant.setProperty(field.getField().fullName(), null);
                                } else {
                                    anyValue = true;
                                    variant.setProperty(field.getField().fullName(), value);
                                }
                            }
                            // For example, a record whose INFO has AF_exomes but none of the other
                            // twenty-nine keys is kept with twenty-nine null fields, while a
                            // record with none of the thirty keys returns null like a failed
                            // liftover.
                            if (anyValue) {
                                return variant;
                            }
                            return null;
                        }
                    })
                    .setListener(silent ? null : new InputOutputListener<>())
                    .submit(threads);

            // The order check reads the written file; sorting is only run when that check reports
            // it unordered.
            GTBSorter sorter = GTBSorter.setInput(output)
                    .setListener(silent ? null : new SortListener<>());

            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }

            // 索引文件
            GTBIndexer.setInput(output)
                    .setListener(silent ? null : new InputListener<>("Indexed", "records"))
                    .save(threads);
        }
    }

    /**
     * A path that does not exist gives an empty input list instead of an error, so build then runs
     * with no inputs.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        if (LiveFile.exists(file)) {
            return new InputSetting(List.singleton(LiveFile.of(file)));
        }
        return new InputSetting(List.EMPTY());
    }

    /**
     * A null or missing File gives an empty input list; otherwise the file is wrapped as a
     * LocalFile.
     */
    public static InputSetting buildFrom(File file) throws IOException {
        if (file == null || (!file.exists())) {
            return new InputSetting(List.EMPTY());
        }
        return new InputSetting(List.singleton(new LocalFile(file)));
    }

    /**
     * Null gives an empty input list; the file is not checked for existence here.
     */
    public static InputSetting buildFrom(LiveFile file) {
        if (file == null) {
            return new InputSetting(List.EMPTY());
        }
        return new InputSetting(List.singleton(file));
    }

    /**
     * Entries are copied into a new list, so changing the caller's list afterwards does not change
     * the inputs; a null list gives an empty one, and null entries are kept until build filters
     * them.
     */
    public static InputSetting buildFrom(List<LiveFile> files) {
        List<LiveFile> inputs = new List<>();
        if (files != null) {
            for (LiveFile file : files) {
                inputs.add(file);
            }
        }
        return new InputSetting(inputs);
    }

    /**
     * Fixed name for this database.
     */
    @Override
    public String getDatabaseName() {
        return "gnomAD";
    }
}
