/*
 * Builds a GTB annotation database of dbNSFP rank scores from one or more text files, and opens a
 * built database for lookups. Building is a chain of calls. buildFrom gathers the input files into
 * an InputSetting, setOutput turns that into an OutputSetting, the optional setters change
 * reference genome, resume and silent, and build(threads) does the work. In build, each text row
 * becomes a Variant placed at the chosen genome's coordinates, carrying its ref and alt alleles
 * and up to 46 score properties. Rows with an invalid site or no score at all give no record, and
 * the output is then sorted if needed and indexed. An opened database reports only single-base
 * biallelic variants as covered.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseException;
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
import edu.ixlaza.pmglab.gtb.genome.coordinate.RefGenomeVersion;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;
import edu.ixlaza.pmglab.io.text.TextRecord;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * The constructors only pass their source on to the GTBDatabase base class, which does the
 * reading; the static buildFrom methods are the entry point for creating new database files.
 */
public class DBNSFP_RankScore extends GTBDatabase {
    public DBNSFP_RankScore(String file) throws IOException {
        super(file);
    }

    public DBNSFP_RankScore(File file) throws IOException {
        super(file);
    }

    public DBNSFP_RankScore(LiveFile file) throws IOException {
        super(file);
    }

    public DBNSFP_RankScore(CCFTable file) throws IOException {
        super(file);
    }

    public DBNSFP_RankScore(GTBManager file) throws IOException {
        super(file);
    }

    /**
     * Unlike the other constructors, these two take a prepared reader option and declare no
     * IOException; the three-argument form also hands field and meta collections to the base
     * class.
     */
    public DBNSFP_RankScore(GTBReaderOption file) {
        super(file);
    }

    public DBNSFP_RankScore(GTBReaderOption file, IFieldCollection fields, ICCFMeta meta) {
        super(file, fields, meta);
    }

    /**
     * A path that LiveFile.exists rejects gives an InputSetting with no inputs instead of an
     * error, so a missing file is not reported here.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        if (LiveFile.exists(file))
            return new InputSetting(List.singleton(LiveFile.of(file)));

        return new InputSetting(List.EMPTY());
    }

    /**
     * A null or non-existent File likewise yields an empty input list.
     */
    public static InputSetting buildFrom(File file) throws IOException {
        if (file != null && file.exists())
            return new InputSetting(List.singleton(new LocalFile(file)));

        return new InputSetting(List.EMPTY());
    }

    /**
     * The LiveFile is not checked for existence; only null is turned into an empty list.
     */
    public static InputSetting buildFrom(LiveFile file) {
        if (file != null)
            return new InputSetting(List.singleton(file));

        return new InputSetting(List.EMPTY());
    }

    /**
     * The given list is copied into a new one, and a null list gives no inputs; null elements are
     * kept here and only removed in build by the nonNull filter.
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
     * Example: alleles A and G are contained, but an insertion such as A to AT, or a site with a
     * second alt allele, is reported as not contained.
     */
    @Override
    public boolean contains(Variant target) {
        return target.numOfAlleles() == 2 && target.alleleOfIndex(0).length() == 1 && target.alleleOfIndex(1).length() == 1;
    }

    @Override
    public String getDatabaseName() {
        return "dbNSFP_RankScore";
    }

    /**
     * First builder step, which holds the input files until an output path is chosen.
     */
    public static class InputSetting {
        final List<LiveFile> inputs;

        private InputSetting(List<LiveFile> inputs) {
            this.inputs = inputs;
        }

        /**
         * The string is treated as a local path, so the output is always a plain File whose
         * exists() check drives the resume logic in build.
         */
        public OutputSetting setOutput(String output) {
            return new OutputSetting(inputs, new File(output));
        }

        public OutputSetting setOutput(File output) {
            return new OutputSetting(inputs, output);
        }
    }

    /**
     * Second builder step, which carries the inputs, output path and options and runs the
     * conversion in build.
     */
    public static class OutputSetting {
        final List<LiveFile> inputs;
        final File output;

        /**
         * Each entry pairs a stored float16 field under dbNSFP_rankscore with the text column it
         * is read from, whose name is the field name plus _rankscore. The list order sets the
         * output field order and the order of the per-field meta lines, and the converter walks
         * the list by index.
         */
        private final List<DatabaseField> FIELDS = List.wrap(
                // ~ dbNSFP section
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "SIFT_converted", FieldType.float16)            , "SIFT_converted_rankscore")             , // 1
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "SIFT4G_converted", FieldType.float16)          , "SIFT4G_converted_rankscore")           , // 2
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "Polyphen2_HDIV", FieldType.float16)            , "Polyphen2_HDIV_rankscore")             , // 3
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "Polyphen2_HVAR", FieldType.float16)            , "Polyphen2_HVAR_rankscore")             , // 4
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MutationTaster_converted", FieldType.float16)  , "MutationTaster_converted_rankscore")   , // 5
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MutationAssessor", FieldType.float16)          , "MutationAssessor_rankscore")           , // 6
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "PROVEAN_converted", FieldType.float16)         , "PROVEAN_converted_rankscore")          , // 7
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "VEST4", FieldType.float16)                     , "VEST4_rankscore")                      , // 8
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MetaSVM", FieldType.float16)                   , "MetaSVM_rankscore")                    , // 9
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MetaLR", FieldType.float16)                    , "MetaLR_rankscore")                     , // 10
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MetaRNN", FieldType.float16)                   , "MetaRNN_rankscore")                    , // 11
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "M-CAP", FieldType.float16)                     , "M-CAP_rankscore")                      , // 12
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "REVEL", FieldType.float16)                     , "REVEL_rankscore")                      , // 13
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MutPred", FieldType.float16)                   , "MutPred_rankscore")                    , // 14
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MVP", FieldType.float16)                       , "MVP_rankscore")                        , // 15
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "gMVP", FieldType.float16)                      , "gMVP_rankscore")                       , // 16
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MPC", FieldType.float16)                       , "MPC_rankscore")                        , // 17
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "PrimateAI", FieldType.float16)                 , "PrimateAI_rankscore")                  , // 18
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "DEOGEN2", FieldType.float16)                   , "DEOGEN2_rankscore")                    , // 19
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "BayesDel_addAF", FieldType.float16)            , "BayesDel_addAF_rankscore")             , // 20
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "BayesDel_noAF", FieldType.float16)             , "BayesDel_noAF_rankscore")              , // 21
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "ClinPred", FieldType.float16)                  , "ClinPred_rankscore")                   , // 22
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "LIST-S2", FieldType.float16)                   , "LIST-S2_rankscore")                    , // 23
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "VARITY_R", FieldType.float16)                  , "VARITY_R_rankscore")                   , // 24
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "VARITY_ER", FieldType.float16)                 , "VARITY_ER_rankscore")                  , // 25
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "VARITY_R_LOO", FieldType.float16)              , "VARITY_R_LOO_rankscore")               , // 26
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "VARITY_ER_LOO", FieldType.float16)             , "VARITY_ER_LOO_rankscore")              , // 27
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "ESM1b", FieldType.float16)                     , "ESM1b_rankscore")                      , // 28
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "AlphaMissense", FieldType.float16)             , "AlphaMissense_rankscore")              , // 29
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "PHACTboost", FieldType.float16)                , "PHACTboost_rankscore")                 , // 30
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MutFormer", FieldType.float16)                 , "MutFormer_rankscore")                  , // 31
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "MutScore", FieldType.float16)                  , "MutScore_rankscore")                   , // 32
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "CADD_raw", FieldType.float16)                  , "CADD_raw_rankscore")                   , // 33
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "DANN", FieldType.float16)                      , "DANN_rankscore")                       , // 34
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "fathmm-XF_coding", FieldType.float16   )       , "fathmm-XF_coding_rankscore")           , // 35
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "Eigen-raw_coding", FieldType.float16)          , "Eigen-raw_coding_rankscore")           , // 36
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "Eigen-PC-raw_coding", FieldType.float16)       , "Eigen-PC-raw_coding_rankscore")        , // 37
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "GERP++_RS", FieldType.float16)                 , "GERP++_RS_rankscore")                  , // 38
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "GERP_91_mammals", FieldType.float16)           , "GERP_91_mammals_rankscore")            , // 39
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phyloP100way_vertebrate", FieldType.float16)   , "phyloP100way_vertebrate_rankscore")    , // 40
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phyloP470way_mammalian", FieldType.float16)    , "phyloP470way_mammalian_rankscore")     , // 41
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phyloP17way_primate", FieldType.float16)       , "phyloP17way_primate_rankscore")        , // 42
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phastCons100way_vertebrate", FieldType.float16) , "phastCons100way_vertebrate_rankscore"), // 43
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phastCons470way_mammalian", FieldType.float16)  , "phastCons470way_mammalian_rankscore") , // 44
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "phastCons17way_primate", FieldType.float16)     , "phastCons17way_primate_rankscore")     , // 45
                new DatabaseField(FieldMeta.of("dbNSFP_rankscore", "bStatistic_converted", FieldType.float16)      , "bStatistic_converted_rankscore")      // 46
        ).asUnmodifiable();

        /**
         * Chooses which coordinate columns build reads; hg38 is both the default and the value a
         * null argument restores.
         */
        RefGenomeVersion refGenomeVersion = RefGenomeVersion.hg38;
        /**
         * With resume on, an existing output file is taken as already built and is left untouched.
         */
        boolean resume = true;
        /**
         * When set, no progress listener is attached to the conversion, the sort or the indexing.
         */
        boolean silent = false;

        private OutputSetting(List<LiveFile> inputs, File output) {
            this.inputs = inputs;
            this.output = output;
        }

        /**
         * Only hg18, hg19 and hg38 are accepted by build; any other version is stored here without
         * complaint but makes build throw a DatabaseException.
         */
        public OutputSetting setRefGenomeVersion(RefGenomeVersion version) {
            if (version == null)
                this.refGenomeVersion = RefGenomeVersion.hg38;
            else
                this.refGenomeVersion = version;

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

        /**
         * Runs three passes over the output file: convert the inputs, sort if the records are out
         * of order, then write the index. The resume and genome checks come first, so a skipped or
         * unsupported build writes nothing.
         */
        public void build(int threads) throws IOException {
            // skip if this file exists
            if (resume && output.exists()) {
                // This return comes before the genome check, so an existing output is kept even
                // when the chosen version is unsupported.
                return;
            }

            String chromosomeField;
            String positionField;

            // Example: with hg19 the site is read from columns hg19_chr and hg19_pos(1-based),
            // while hg38 uses the plain chr and pos(1-based) columns.
            if (refGenomeVersion.equals(RefGenomeVersion.hg18)) {
                chromosomeField = "hg18_chr";
                positionField = "hg18_pos(1-based)";
            } else if (refGenomeVersion.equals(RefGenomeVersion.hg19)) {
                chromosomeField = "hg19_chr";
                positionField = "hg19_pos(1-based)";
            } else if (refGenomeVersion.equals(RefGenomeVersion.hg38)) {
                chromosomeField = "chr";
                positionField = "pos(1-based)";
            } else {
                throw new DatabaseException("Unsupported reference genome version: " + refGenomeVersion);
            }

            // Null inputs are dropped before each file is wrapped as a text input. The output
            // declares every field in FIELDS, one Database meta line and one meta line per field
            // built by DatabaseField.getMeta.
            Processor.setInputs(inputs
                            .filter(Objects::nonNull)
                            .apply(TextInputOption::new))
                    .setOutput(new GTBOutputOption(output)
                            .addFields(FIELDS.apply(DatabaseField::getField))
                            .addMeta(
                                    // begin of dbNSFP
                                    CCFMetaItem.of("Database", "<Name=dbNSFP,Description=\"dbNSFP is a comprehensive database developed for functional prediction and annotation of all potential nonsynonymous single-nucleotide variants (nsSNVs) and splice-site SNVs (ssSNVs) in the human genome. It compiles prediction scores from multiple algorithms, conservation scores, allele frequencies, and gene information to facilitate variant interpretation.\">")
                            )
                            .addMeta(FIELDS.apply(DatabaseField::getMeta))
                    )
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        // Each worker thread keeps one property map keyed by the full names of the
                        // FIELDS entries. Its key set is fixed and unmodifiable, so only the
                        // values change, and the same map object is handed to every Variant that
                        // thread builds.
                        final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(() -> new FixedIndexableMap<>(FIELDS.apply(databaseField -> databaseField.getField().fullName()).toIndexableSet().asUnmodifiable()));

                        @Override
                        public Variant converter(TextRecord input) {
                            // The column names depend on refGenomeVersion, so one input file can
                            // be built against whichever of the three genomes it has coordinate
                            // columns for.
                            Chromosome chr = Chromosome.get(input.get(chromosomeField).toString());
                            int pos = input.get(positionField).toInt();

                            // A position of 0 or less breaks the 1-based coordinate rule, and it
                            // is rejected together with an UNKNOWN chromosome.
                            if (chr == Chromosome.UNKNOWN || pos <= 0) {
                                // ignore invalid sites
                                return null;
                            }

                            // The ref column becomes allele 0 and alt becomes allele 1, the
                            // two-allele shape that contains() expects.
                            Variant variant = new Variant(new Coordinate(chr, pos))
                                    .addAllele(input.get("ref").toString())
                                    .addAllele(input.get("alt").toString())
                                    .setProperty(properties.get());

                            // Becomes true once any score column in this row holds a real value.
                            boolean anyValue = false;
                            // Walks FIELDS by index, so every key in the shared map is rewritten
                            // for this row, with either the column bytes or null.
                            for (int i = 0, l = FIELDS.size(); i < l; i++) {
                                DatabaseField field = FIELDS.fastGet(i);

                                // A source column missing from the input sets that field to null,
                                // so no value from the previous record on this thread remains.
                                int index = input.indexOf(field.getSource());

                                // The raw Bytes of the column are stored; the float16 type comes
                                // from the field declaration and is not parsed here.
                                if (index != -1) {
                                    Bytes value = input.get(index);

                                    // A '.' cell marks a missing score, so it is stored as null
                                    // and does not set anyValue.
                                    if (value.valueEquals((byte) '.')) {
                                        // ignore empty value
                                        variant.setProperty(field.getField().fullName(), null);
                                    } else {
                                        anyValue = true;
                                        variant.setProperty(field.getField().fullName(), value);
                                    }
                                } else {
                                    variant.setProperty(field.getField().fullName(), null);
                                }
                            }

                            // Example: a row whose 46 score cells are all '.' leaves anyValue
                            // false and returns null, so sites with no rank score at all stay out
                            // of the database.
                            if (anyValue) {
                                return variant;
                            } else {
                                return null;
                            }
                        }
                    })
                    .setListener(silent ? null : new InputOutputListener<>())
                    .submit(threads);

            // The sort runs only when the written records are found out of order, writes back to
            // the same output file, and finishes before indexing reads it.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());

            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }

            // The index is built last, on the final sorted file.
            GTBIndexer.setInput(output).setListener(silent ? null : new InputListener<>("Indexed", "records")).save(threads);
        }

        public static void main(String[] args) {
        }
    }
}
