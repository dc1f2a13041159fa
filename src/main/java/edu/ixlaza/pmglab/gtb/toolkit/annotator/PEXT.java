/*
 * Converts a tab-style text table of per-exon expression proportions into a GTB database, and lets
 * that database act as an annotator for single-base biallelic variants. Building is a fluent
 * chain: buildFrom wraps the input file, InputSetting.setOutput fixes the output, OutputSetting
 * collects the fields, liftover, resume and silent flags, and build(threads) runs the whole job.
 * During build each text record has its coordinate lifted over and its tx_annotation column split
 * by parseTxAnnotation into one map per brace-delimited entry, and each map becomes a separate
 * Variant. The written file is then sorted only if it is out of order, and finally indexed.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.converter.IConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.OutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.indexable.FixedIndexableMap;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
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
import java.util.HashMap;
import java.util.Map;

public class PEXT extends GTBDatabase {
    /**
     * Every constructor hands its argument unchanged to GTBDatabase, which opens an existing
     * database; building a new one goes through the static buildFrom methods instead.
     */
    public PEXT(String input) throws IOException {
        super(input);
    }

    public PEXT(File input) throws IOException {
        super(input);
    }

    public PEXT(LiveFile input) throws IOException {
        super(input);
    }

    public PEXT(CCFTable input) throws IOException {
        super(input);
    }

    public PEXT(GTBManager input) throws IOException {
        super(input);
    }

    public PEXT(GTBReaderOption option) {
        super(option);
    }

    public PEXT(GTBReaderOption option, IFieldCollection fields, ICCFMeta meta) {
        super(option, fields, meta);
    }

    /**
     * Pack input (local/online file)
     *
     * @param input local/online file
     * @return packer
     */
    public static InputSetting buildFrom(String input) throws IOException {
        return new InputSetting(LiveFile.of(input));
    }

    /**
     * Pack input (local file)
     *
     * @param input local file
     * @return packer
     */
    public static InputSetting buildFrom(File input) throws IOException {
        return new InputSetting(new LocalFile(input));
    }

    /**
     * Pack input (local/online file)
     *
     * @param input local/online file
     * @return packer
     */
    public static InputSetting buildFrom(LiveFile input) {
        return new InputSetting(input);
    }

    /**
     * 解析 JSON 格式文本为键值对列表
     *
     * @param sequence 输入的文本串，格式为 {key1:value1, key2:value2,……}
     * @return 解析后的键值对列表
     */
    public static List<Map<String, Bytes>> parseTxAnnotation(Bytes sequence, IndexableSet<String> keys) {
        // The first pass cuts out the text between each '{' and the next '}'; a new '{' restarts
        // the segment, so for [{"a":1},{"b":"x"}] the segments are "a":1 and "b":"x", without
        // braces.
        List<Bytes> sequences = new List<>(1);
        int startPointer = -1;
        int temp;

        int length = sequence.length();
        for (int i = 0; i < length; i++) {
            if (sequence.fastByteAt(i) == '{') {
                startPointer = i + 1;
            }

            if (sequence.fastByteAt(i) == '}') {
                sequences.add(sequence.subBytes(startPointer, i));
                startPointer = -1;
            }
        }

        // Only non-empty segments produce a map, so an entry written as {} adds nothing and the
        // result can hold fewer maps than there were brace pairs.
        List<Map<String, Bytes>> parsed = new List<>(sequences.size());
        for (Bytes annotation : sequences) {
            ByteStream reader = annotation.toByteStream();

            boolean error = false;

            if (reader.rRemaining() > 0) {
                Map<String, Bytes> element;
                // With a null key set the map accepts any key; otherwise it is a FixedIndexableMap
                // over the given keys, and the caller receives that map type when it looks values
                // up.
                if (keys == null) {
                    element = new HashMap<>();
                } else {
                    element = new FixedIndexableMap<>(keys);
                }
                parsed.add(element);

                // Each pass reads one "key":value pair; the format allows no whitespace, because
                // the byte right after a comma must be a double quote or the entry is rejected.
                while (true) {
                    // 读取 key
                    temp = reader.read();
                    // A key must open with a double quote; anything else marks the entry as
                    // malformed and stops the loop.
                    if (temp != '"') {
                        error = true;
                        break;
                    }

                    // 读取到下一个双引号
                    temp = reader.find((byte) '"');
                    // find gives the distance to the closing quote, so the key is read up to but
                    // not including it, and the quote is skipped next.
                    String key = reader.getString(temp);

                    // 跳过双引号
                    reader.rSkip(1);

                    // 读取冒号
                    temp = reader.read();
                    // A colon must follow the key directly.
                    if (temp != ':') {
                        error = true;
                        break;
                    }

                    Bytes value;

                    // 读取值
                    temp = reader.read();
                    // A quoted value runs to the next double quote and may therefore contain
                    // commas, e.g. "csq":"a,b" yields a,b.
                    if (temp == '"') {
                        // 读取到下一个双引号
                        temp = reader.find((byte) '"');
                        value = reader.getBytes(temp);

                        // 跳过双引号
                        reader.rSkip(1);
                    } else {
                        // 退格继续读取
                        reader.rSeek(reader.rTell() - 1);
                        // For an unquoted value the reader steps back one byte, because the byte
                        // just read is the value's first character, then takes everything up to
                        // the next comma, or the rest of the entry if no comma follows;
                        // "lof":HC,"x":1 gives HC.
                        temp = reader.find((byte) ',');
                        if (temp == -1) {
                            value = reader.getBytes(reader.rRemaining());
                        } else {
                            value = reader.getBytes(temp);
                        }
                    }

                    // A repeated key in the same entry overwrites the earlier value.
                    element.put(key, value);

                    // 读取逗号
                    temp = reader.read();
                    // End of the entry (read returns -1) finishes the pair loop normally; any byte
                    // other than a comma after a value is an error.
                    if (temp == -1) {
                        break;
                    } else if (temp != ',') {
                        error = true;
                        break;
                    }
                }
            }

            // The reader is closed before the error check so it is released even when the entry is
            // about to be rejected.
            reader.close();

            if (error) {
                // The message carries the whole tx_annotation text, not just the failing entry,
                // and one bad entry aborts the parse of the entire record.
                throw new IllegalArgumentException("Invalid JSON format for tx_annotation: " + sequence);
            }
        }

        return parsed;
    }

    @Override
    public boolean contains(Variant variant) {
        // Only variants with exactly two alleles, each of length 1, are looked up in this
        // database; a multiallelic site or an indel returns false.
        return variant.numOfAlleles() == 2 &&
                variant.alleleOfIndex(0).length() == 1 &&
                variant.alleleOfIndex(1).length() == 1;
    }

    @Override
    public String getDatabaseName() {
        return "PEXT";
    }

    /**
     * First step of the builder: it only stores the input so that setOutput can pair it with an
     * output location.
     */
    public static class InputSetting {
        final LiveFile input;

        private InputSetting(LiveFile input) {
            this.input = input;
        }

        /**
         * Set output file path
         *
         * @param output output file path
         * @return packer
         */
        public OutputSetting setOutput(String output) {
            return new OutputSetting(input, new File(output));
        }

        /**
         * Set output file
         *
         * @param output output file
         * @return packer
         */
        public OutputSetting setOutput(File output) {
            return new OutputSetting(input, output);
        }
    }

    public static class OutputSetting {
        final LiveFile inputFile;
        final File output;
        /**
         * The default schema has five string fields whose missing value is described as "null",
         * followed by float32 columns for each tissue and mean_proportion; in every default entry
         * the source key equals the field name, and that key is what the converter looks up in
         * each parsed tx_annotation map.
         */
        private final List<DatabaseField> fields = List.wrap(
                new DatabaseField(FieldMeta.of("PEXT", "ensg", FieldType.string), "ensg").addDescription("MissingValue", "null"),
                new DatabaseField(FieldMeta.of("PEXT", "csq", FieldType.string), "csq").addDescription("MissingValue", "null"),
                new DatabaseField(FieldMeta.of("PEXT", "symbol", FieldType.string), "symbol").addDescription("MissingValue", "null"),
                new DatabaseField(FieldMeta.of("PEXT", "lof", FieldType.string), "lof").addDescription("MissingValue", "null"),
                new DatabaseField(FieldMeta.of("PEXT", "lof_flag", FieldType.string), "lof_flag").addDescription("MissingValue", "null"),
                new DatabaseField(FieldMeta.of("PEXT", "Adipose_Subcutaneous", FieldType.float32), "Adipose_Subcutaneous"),
                new DatabaseField(FieldMeta.of("PEXT", "Adipose_Visceral_Omentum_", FieldType.float32), "Adipose_Visceral_Omentum_"),
                new DatabaseField(FieldMeta.of("PEXT", "AdrenalGland", FieldType.float32), "AdrenalGland"),
                new DatabaseField(FieldMeta.of("PEXT", "Artery_Aorta", FieldType.float32), "Artery_Aorta"),
                new DatabaseField(FieldMeta.of("PEXT", "Artery_Coronary", FieldType.float32), "Artery_Coronary"),
                new DatabaseField(FieldMeta.of("PEXT", "Artery_Tibial", FieldType.float32), "Artery_Tibial"),
                new DatabaseField(FieldMeta.of("PEXT", "Bladder", FieldType.float32), "Bladder"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Amygdala", FieldType.float32), "Brain_Amygdala"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Anteriorcingulatecortex_BA24_", FieldType.float32), "Brain_Anteriorcingulatecortex_BA24_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Caudate_basalganglia_", FieldType.float32), "Brain_Caudate_basalganglia_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_CerebellarHemisphere", FieldType.float32), "Brain_CerebellarHemisphere"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Cerebellum", FieldType.float32), "Brain_Cerebellum"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Cortex", FieldType.float32), "Brain_Cortex"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_FrontalCortex_BA9_", FieldType.float32), "Brain_FrontalCortex_BA9_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Hippocampus", FieldType.float32), "Brain_Hippocampus"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Hypothalamus", FieldType.float32), "Brain_Hypothalamus"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Nucleusaccumbens_basalganglia_", FieldType.float32), "Brain_Nucleusaccumbens_basalganglia_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Putamen_basalganglia_", FieldType.float32), "Brain_Putamen_basalganglia_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Spinalcord_cervicalc_1_", FieldType.float32), "Brain_Spinalcord_cervicalc_1_"),
                new DatabaseField(FieldMeta.of("PEXT", "Brain_Substantianigra", FieldType.float32), "Brain_Substantianigra"),
                new DatabaseField(FieldMeta.of("PEXT", "Breast_MammaryTissue", FieldType.float32), "Breast_MammaryTissue"),
                new DatabaseField(FieldMeta.of("PEXT", "Cells_EBV_transformedlymphocytes", FieldType.float32), "Cells_EBV_transformedlymphocytes"),
                new DatabaseField(FieldMeta.of("PEXT", "Cells_Transformedfibroblasts", FieldType.float32), "Cells_Transformedfibroblasts"),
                new DatabaseField(FieldMeta.of("PEXT", "Cervix_Ectocervix", FieldType.float32), "Cervix_Ectocervix"),
                new DatabaseField(FieldMeta.of("PEXT", "Cervix_Endocervix", FieldType.float32), "Cervix_Endocervix"),
                new DatabaseField(FieldMeta.of("PEXT", "Colon_Sigmoid", FieldType.float32), "Colon_Sigmoid"),
                new DatabaseField(FieldMeta.of("PEXT", "Colon_Transverse", FieldType.float32), "Colon_Transverse"),
                new DatabaseField(FieldMeta.of("PEXT", "Esophagus_GastroesophagealJunction", FieldType.float32), "Esophagus_GastroesophagealJunction"),
                new DatabaseField(FieldMeta.of("PEXT", "Esophagus_Mucosa", FieldType.float32), "Esophagus_Mucosa"),
                new DatabaseField(FieldMeta.of("PEXT", "Esophagus_Muscularis", FieldType.float32), "Esophagus_Muscularis"),
                new DatabaseField(FieldMeta.of("PEXT", "FallopianTube", FieldType.float32), "FallopianTube"),
                new DatabaseField(FieldMeta.of("PEXT", "Heart_AtrialAppendage", FieldType.float32), "Heart_AtrialAppendage"),
                new DatabaseField(FieldMeta.of("PEXT", "Heart_LeftVentricle", FieldType.float32), "Heart_LeftVentricle"),
                new DatabaseField(FieldMeta.of("PEXT", "Kidney_Cortex", FieldType.float32), "Kidney_Cortex"),
                new DatabaseField(FieldMeta.of("PEXT", "Liver", FieldType.float32), "Liver"),
                new DatabaseField(FieldMeta.of("PEXT", "Lung", FieldType.float32), "Lung"),
                new DatabaseField(FieldMeta.of("PEXT", "MinorSalivaryGland", FieldType.float32), "MinorSalivaryGland"),
                new DatabaseField(FieldMeta.of("PEXT", "Muscle_Skeletal", FieldType.float32), "Muscle_Skeletal"),
                new DatabaseField(FieldMeta.of("PEXT", "Nerve_Tibial", FieldType.float32), "Nerve_Tibial"),
                new DatabaseField(FieldMeta.of("PEXT", "Ovary", FieldType.float32), "Ovary"),
                new DatabaseField(FieldMeta.of("PEXT", "Pancreas", FieldType.float32), "Pancreas"),
                new DatabaseField(FieldMeta.of("PEXT", "Pituitary", FieldType.float32), "Pituitary"),
                new DatabaseField(FieldMeta.of("PEXT", "Prostate", FieldType.float32), "Prostate"),
                new DatabaseField(FieldMeta.of("PEXT", "Skin_NotSunExposed_Suprapubic_", FieldType.float32), "Skin_NotSunExposed_Suprapubic_"),
                new DatabaseField(FieldMeta.of("PEXT", "Skin_SunExposed_Lowerleg_", FieldType.float32), "Skin_SunExposed_Lowerleg_"),
                new DatabaseField(FieldMeta.of("PEXT", "SmallIntestine_TerminalIleum", FieldType.float32), "SmallIntestine_TerminalIleum"),
                new DatabaseField(FieldMeta.of("PEXT", "Spleen", FieldType.float32), "Spleen"),
                new DatabaseField(FieldMeta.of("PEXT", "Stomach", FieldType.float32), "Stomach"),
                new DatabaseField(FieldMeta.of("PEXT", "Testis", FieldType.float32), "Testis"),
                new DatabaseField(FieldMeta.of("PEXT", "Thyroid", FieldType.float32), "Thyroid"),
                new DatabaseField(FieldMeta.of("PEXT", "Uterus", FieldType.float32), "Uterus"),
                new DatabaseField(FieldMeta.of("PEXT", "Vagina", FieldType.float32), "Vagina"),
                new DatabaseField(FieldMeta.of("PEXT", "WholeBlood", FieldType.float32), "WholeBlood"),
                new DatabaseField(FieldMeta.of("PEXT", "mean_proportion", FieldType.float32), "mean_proportion"));

        /**
         * Defaults: coordinates pass through unchanged, an existing output file is kept, and
         * progress listeners are attached.
         */
        LiftOver liftover = LiftOver.ITSELF;
        boolean resume = true;
        boolean silent = false;

        private OutputSetting(LiveFile inputFile, File output) {
            this.inputFile = inputFile;
            this.output = output;
        }

        public OutputSetting liftover(LiftOver liftOver) {
            // A null liftover is replaced by LiftOver.ITSELF so the converter can always call
            // convert without a null check.
            if (liftOver == null) {
                this.liftover = LiftOver.ITSELF;
            } else {
                this.liftover = liftOver;
            }

            return this;
        }

        /**
         * 恢复标志
         * <p>
         * 如果数据库文件已存在，则不再打包，直接返回。
         *
         * @param resume 恢复标志
         * @return 输出配置
         */
        public OutputSetting resume(boolean resume) {
            // When true, build returns immediately if the output file exists, skipping writing,
            // sorting and indexing alike.
            this.resume = resume;
            return this;
        }

        /**
         * 静默模式
         *
         * @param silent 静默标志
         * @return 输出配置
         */
        public OutputSetting silent(boolean silent) {
            // Silent mode passes null instead of a listener to the writer, the sorter and the
            // indexer.
            this.silent = silent;
            return this;
        }

        public OutputSetting addField(DatabaseField field) {
            // Null fields are ignored rather than added to the schema.
            if (field != null) {
                this.fields.add(field);
            }
            return this;
        }

        /**
         * The missing text only becomes a MissingValue description in the field metadata; the
         * converter still turns a string value into null only when it equals the literal null.
         */
        public OutputSetting addField(String group, String name, IFieldType type, String source, String missing) {
            return this.addField(
                    new DatabaseField(FieldMeta.of(group, name, type), source)
                            .addDescription("MissingValue", missing)
            );
        }

        /**
         * Removes the default fields as well, so callers can start from an empty schema and add
         * only their own fields.
         */
        public OutputSetting clearFields() {
            this.fields.clear();
            return this;
        }

        public void build(int threads) throws IOException {
            // The resume check looks only at whether the output path exists, not at what it
            // contains.
            if (resume &&
                    output.exists()) {
                return;
            }

            // The input's first line is the header and no metadata lines are read; the converter
            // reads the columns chrom, pos, ref, alt and tx_annotation by name, so these headers
            // must be present.
            Processor.setInput(
                            new TextInputOption(inputFile)
                                    .setHeaderParser(IHeaderParser.FIRST_LINE)
                                    .setMetadataParser(IMetadataParser.NO_METADATA)
                    )
                    .setOutput(
                            new GTBOutputOption(output)
                                    .addFields(fields.apply(DatabaseField::getField))
                                    .addMeta(
                                            CCFMetaItem.of(
                                                    "Database",
                                                    "<Name=PEXT, Description=\"PEXT is a dataset that provides estimates of the proportion of expression across different tissues for each exon, helping to assess the potential impact of splicing variants on gene function.\",Source=\"" + inputFile + "\">"
                                            )
                                    )
                                    .addMeta(fields.apply(DatabaseField::getMeta))
                    )
                    .bridge(
                            new IConverter<TextRecord, TextInputOption, Variant, GTBOutputOption>() {
                                // Shared literal compared against string values so the text null
                                // becomes a real missing value.
                                final Bytes NULL = new Bytes("null");
                                // Built once per converter from the source names and passed to
                                // parseTxAnnotation, so every parsed map is keyed by the same set.
                                final IndexableSet<String> inputKeys = fields.apply(DatabaseField::getSource).toIndexableSet().asUnmodifiable();
                                // Output property keys are the fields' full names, giving each
                                // variant a fixed property map with one slot per schema field.
                                final IndexableSet<String> outputKeys = fields.apply(databaseField -> databaseField.getField().fullName()).toIndexableSet().asUnmodifiable();

                                @Override
                                public Iterable<Variant> converter(TextRecord input, TextInputOption source, long pointer, GTBOutputOption target) throws IOException {
                                    // The position is lifted from the input build to the target
                                    // build before any annotation is parsed.
                                    Coordinate coordinate = liftover.convert(
                                            new Coordinate(
                                                    Chromosome.get(input.get("chrom").toString()),
                                                    input.get("pos").toInt()
                                            ));

                                    // Returning null drops this record, so no variant is written
                                    // for a position that cannot be converted.
                                    if (coordinate == null) {
                                        // 坐标转换失败则跳过该记录
                                        return null;
                                    }

                                    // One variant is created per tx_annotation entry, all sharing
                                    // the same coordinate, ref and alt; a record with three
                                    // entries yields three variants at one position, and one with
                                    // none yields none.
                                    List<Map<String, Bytes>> parsers = PEXT.parseTxAnnotation(input.get("tx_annotation"), inputKeys);

                                    String ref = input.get("ref").toString();
                                    String alt = input.get("alt").toString();

                                    List<Variant> variants = new List<>(parsers.size());

                                    for (Map<String, Bytes> parser : parsers) {
                                        Variant variant = new Variant(coordinate)
                                                .addAllele(ref)
                                                .addAllele(alt)
                                                .setProperty(new FixedIndexableMap<>(outputKeys));

                                        variants.add(variant);

                                        // A field absent from the entry is stored as null; a
                                        // present value is stored as its raw bytes, with the
                                        // string-only check below deciding whether the text null
                                        // also counts as missing.
                                        for (DatabaseField field : fields) {
                                            Bytes value = parser.get(field.getSource());
                                            if (value == null) {
                                                variant.setProperty(field.getField().fullName(), null);
                                                continue;
                                            }

                                            // Only string fields get the null-literal check;
                                            // float32 fields keep whatever bytes the entry holds.
                                            if (field.getField().type() == FieldType.string) {
                                                if (value.valueEquals(NULL)) {
                                                    variant.setProperty(field.getField().fullName(), null);
                                                    continue;
                                                }
                                            }

                                            variant.setProperty(field.getField().fullName(), value);
                                        }
                                    }

                                    return variants;
                                }
                            }
                    )
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);

            // Sorting runs after all records are written, and only when the sorter finds the file
            // out of order, because annotation entries are emitted in input order.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());

            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }

            // Indexing comes last so it works on the final, ordered file.
            GTBIndexer.setInput(output)
                    .setListener(silent ? null : new InputListener<>("Indexed", "records"))
                    .save(threads);
        }
    }
}
