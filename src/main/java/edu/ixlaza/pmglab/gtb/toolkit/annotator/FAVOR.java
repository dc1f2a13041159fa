/*
 * Builds and serves the FAVOR variant annotation table in GTB form. The class extends GTBDatabase
 * for lookups and answers membership only for variants with two alleles. A fluent builder turns
 * delimited text files into a GTB file: buildFrom gives an InputSetting, setOutput gives an
 * OutputSetting, optional liftover, resume and silent calls adjust it, and build runs the
 * pipeline. build reads each text row, lifts its coordinate, fills the fixed FIELDS schema into a
 * Variant, and writes it. It then sorts the output if needed and indexes it, all with the same
 * thread count.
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
import edu.ixlaza.pmglab.io.text.reader.Separator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * FAVOR database
 */
public final class FAVOR extends GTBDatabase {
    /**
     * Each constructor hands its source unchanged to GTBDatabase. The overloads that open a path,
     * file, table or manager declare IOException; the two reader-option overloads do not.
     */
    public FAVOR(String option) throws IOException {
        super(option);
    }

    public FAVOR(File option) throws IOException {
        super(option);
    }

    public FAVOR(LiveFile option) throws IOException {
        super(option);
    }

    public FAVOR(CCFTable option) throws IOException {
        super(option);
    }

    public FAVOR(GTBManager option) throws IOException {
        super(option);
    }

    public FAVOR(GTBReaderOption option) {
        super(option);
    }

    /**
     * The caller supplies the field collection and metadata directly here, and GTBDatabase
     * receives them alongside the reader option.
     */
    public FAVOR(GTBReaderOption option, IFieldCollection fields, ICCFMeta meta) {
        super(option, fields, meta);
    }

    /**
     * A path that LiveFile.exists rejects gives an InputSetting with an empty input list instead
     * of an exception. A bad path is therefore not reported at this step.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        if (LiveFile.exists(file)) {
            return new InputSetting(List.singleton(LiveFile.of(file)));
        }

        return new InputSetting(List.EMPTY());
    }

    /**
     * A null file and a file that does not exist are handled the same way: both give an empty
     * input list. An existing file is wrapped as a LocalFile.
     */
    public static InputSetting buildFrom(File file) throws IOException {
        if (file != null && file.exists()) {
            return new InputSetting(List.singleton(new LocalFile(file)));
        }

        return new InputSetting(List.EMPTY());
    }

    /**
     * This overload checks only for null and does not test existence, unlike the String and File
     * overloads. A non-null LiveFile is always accepted as the single input.
     */
    public static InputSetting buildFrom(LiveFile file) {
        if (file != null) {
            return new InputSetting(List.singleton(file));
        }

        return new InputSetting(List.EMPTY());
    }

    /**
     * The elements are copied into a new list, so adding to or removing from the caller's list
     * later does not change this setting. A null list gives an empty input list. Null elements
     * inside the list are copied as they are.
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
     * The database only contains biallelic variants.
     *
     * @param variant a variant to query
     * @return true if containing else false
     */
    @Override
    public boolean contains(Variant variant) {
        // The answer comes from the allele count alone, with no table lookup. A variant with one
        // ref and one alt allele returns true even if its position is absent from the data. A
        // triallelic or monoallelic variant returns false. This matches build, which always adds
        // exactly two alleles per row.
        return variant.numOfAlleles() == 2;
    }

    @Override
    public String getDatabaseName() {
        // This name matches the Name entry in the Database meta item that build writes into the
        // output.
        return "FAVOR";
    }

    /**
     * This is the first builder stage and holds only the input list. Its constructor is private,
     * so only the buildFrom overloads create it.
     */
    public static class InputSetting {
        /**
         * Passed as is to OutputSetting, with no further copy.
         */
        final List<LiveFile> inputs;

        private InputSetting(List<LiveFile> inputs) {
            this.inputs = inputs;
        }

        /**
         * The path string is wrapped as a File without any check. build later tests only whether
         * it exists, for resume mode.
         */
        public OutputSetting setOutput(String output) {
            return new OutputSetting(inputs, new File(output));
        }

        public OutputSetting setOutput(File output) {
            return new OutputSetting(inputs, output);
        }
    }

    /**
     * This is the second builder stage. The setters change fields on this same object and return
     * it, and build reads those fields when it is called, so every option must be set before
     * build.
     */
    public static class OutputSetting {
        final List<LiveFile> inputs;
        final File output;

        /**
         * This schema maps each output field (group, name, type) to the source column name read
         * from the text header. List order is the order in which fields and their meta are added
         * to the output. Every varInt32 field carries MissingValue=-1, which matches the converter
         * writing -1 for an empty varInt32 cell. The float32 fields carry no such entry. The list
         * is an instance field, so each OutputSetting builds its own unmodifiable copy.
         */
        private final List<DatabaseField> FIELDS = List.wrap(new DatabaseField[]{
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "TOPMed_Bravo", FieldType.float32), "bravo_af"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_Total", FieldType.float32), "af_total"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_RAW", FieldType.float32), "af_raw"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_AFR", FieldType.float32), "af_afr"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_AMR", FieldType.float32), "af_amr"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_EAS", FieldType.float32), "af_eas"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_NFE", FieldType.float32), "af_nfe"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_FIN", FieldType.float32), "af_fin"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_SAS", FieldType.float32), "af_sas"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_AMI", FieldType.float32), "af_ami"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_ASJ", FieldType.float32), "af_asj"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "FAVOR_OTH", FieldType.float32), "af_oth"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_ALL", FieldType.float32), "tg_all"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_AFR", FieldType.float32), "tg_afr"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_AMR", FieldType.float32), "tg_amr"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_EAS", FieldType.float32), "tg_eas"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_EUR", FieldType.float32), "tg_eur"),
                new DatabaseField(FieldMeta.of("AlleleFrequencies", "1000GP3_SAS", FieldType.float32), "tg_sas"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_protein_function", FieldType.float32), "apc_protein_function"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_protein_function_v2", FieldType.float32), "apc_protein_function_v2"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_protein_function_v3", FieldType.float32), "apc_protein_function_v3"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_conservation", FieldType.float32), "apc_conservation"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_conservation_v2", FieldType.float32), "apc_conservation_v2"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_epigenetics", FieldType.float32), "apc_epigenetics"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_epigenetics_active", FieldType.float32), "apc_epigenetics_active"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_epigenetics_repressed", FieldType.float32), "apc_epigenetics_repressed"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_epigenetics_transcription", FieldType.float32), "apc_epigenetics_transcription"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_local_nucleotide_diversity", FieldType.float32), "apc_local_nucleotide_diversity"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_local_nucleotide_diversity_v2", FieldType.float32), "apc_local_nucleotide_diversity_v2"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_local_nucleotide_diversity_v3", FieldType.float32), "apc_local_nucleotide_diversity_v3"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_mutation_density", FieldType.float32), "apc_mutation_density"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_transcription_factor", FieldType.float32), "apc_transcription_factor"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_mappability", FieldType.float32), "apc_mappability"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_micro_rna", FieldType.float32), "apc_micro_rna"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_proximity_to_coding", FieldType.float32), "apc_proximity_to_coding"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_proximity_to_coding_v2", FieldType.float32), "apc_proximity_to_coding_v2"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "apc_proximity_to_tsstes", FieldType.float32), "apc_proximity_to_tsstes"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "cadd_rawscore", FieldType.float32), "cadd_rawscore"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "cadd_phred", FieldType.float32), "cadd_phred"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "linsight", FieldType.float32), "linsight"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "fathmm_xf", FieldType.float32), "fathmm_xf"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "funseq_value", FieldType.float32), "funseq_value"),
                new DatabaseField(FieldMeta.of("IntegrativeScore", "aloft_value", FieldType.float32), "aloft_value"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "polyphen_val", FieldType.float32), "polyphen_val"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "polyphen2_hdiv_score", FieldType.float32), "polyphen2_hdiv_score"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "polyphen2_hvar_score", FieldType.float32), "polyphen2_hvar_score"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "grantham", FieldType.float32), "grantham"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "mutation_taster_score", FieldType.float32), "mutation_taster_score"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "mutation_assessor_score", FieldType.float32), "mutation_assessor_score"),
                new DatabaseField(FieldMeta.of("ProteinFunction", "sift_val", FieldType.float32), "sift_val"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encode_dnase_sum", FieldType.float32), "encode_dnase_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k27ac_sum", FieldType.float32), "encodeh3k27ac_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k4me1_sum", FieldType.float32), "encodeh3k4me1_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k4me2_sum", FieldType.float32), "encodeh3k4me2_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k4me3_sum", FieldType.float32), "encodeh3k4me3_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k9ac_sum", FieldType.float32), "encodeh3k9ac_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh4k20me1_sum", FieldType.float32), "encodeh4k20me1_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh2afz_sum", FieldType.float32), "encodeh2afz_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k9me3_sum", FieldType.float32), "encodeh3k9me3_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k27me3_sum", FieldType.float32), "encodeh3k27me3_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k36me3_sum", FieldType.float32), "encodeh3k36me3_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodeh3k79me2_sum", FieldType.float32), "encodeh3k79me2_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "encodetotal_rna_sum", FieldType.float32), "encodetotal_rna_sum"),
                new DatabaseField(FieldMeta.of("Epigenetics", "gc", FieldType.float32), "gc"),
                new DatabaseField(FieldMeta.of("Epigenetics", "cpg", FieldType.float32), "cpg"),
                new DatabaseField(FieldMeta.of("TranscriptionFactors", "remap_overlap_tf", FieldType.varInt32), "remap_overlap_tf").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("TranscriptionFactors", "remap_overlap_cl", FieldType.varInt32), "remap_overlap_cl").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e1", FieldType.float32), "chmm_e1"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e2", FieldType.float32), "chmm_e2"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e3", FieldType.float32), "chmm_e3"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e4", FieldType.float32), "chmm_e4"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e5", FieldType.float32), "chmm_e5"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e6", FieldType.float32), "chmm_e6"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e7", FieldType.float32), "chmm_e7"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e8", FieldType.float32), "chmm_e8"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e9", FieldType.float32), "chmm_e9"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e10", FieldType.float32), "chmm_e10"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e11", FieldType.float32), "chmm_e11"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e12", FieldType.float32), "chmm_e12"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e13", FieldType.float32), "chmm_e13"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e14", FieldType.float32), "chmm_e14"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e15", FieldType.float32), "chmm_e15"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e16", FieldType.float32), "chmm_e16"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e17", FieldType.float32), "chmm_e17"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e18", FieldType.float32), "chmm_e18"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e19", FieldType.float32), "chmm_e19"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e20", FieldType.float32), "chmm_e20"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e21", FieldType.float32), "chmm_e21"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e22", FieldType.float32), "chmm_e22"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e23", FieldType.float32), "chmm_e23"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e24", FieldType.float32), "chmm_e24"),
                new DatabaseField(FieldMeta.of("ChromatinStates", "chmm_e25", FieldType.float32), "chmm_e25"),
                new DatabaseField(FieldMeta.of("LocalNucleotideDiversity", "recombination_rate", FieldType.float32), "recombination_rate"),
                new DatabaseField(FieldMeta.of("LocalNucleotideDiversity", "bstatistic", FieldType.varInt32), "bstatistic").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("LocalNucleotideDiversity", "nucdiv", FieldType.float32), "nucdiv"),
                new DatabaseField(FieldMeta.of("MutationDensity", "freq100bp", FieldType.varInt32), "freq100bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "rare100bp", FieldType.varInt32), "rare100bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "sngl100bp", FieldType.varInt32), "sngl100bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "freq1000bp", FieldType.varInt32), "freq1000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "rare1000bp", FieldType.varInt32), "rare1000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "sngl1000bp", FieldType.varInt32), "sngl1000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "freq10000bp", FieldType.varInt32), "freq10000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "rare10000bp", FieldType.varInt32), "rare10000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("MutationDensity", "sngl10000bp", FieldType.varInt32), "sngl10000bp").addDescription("MissingValue", "-1"),
                new DatabaseField(FieldMeta.of("Mappability", "k24_bismap", FieldType.float32), "k24_bismap"),
                new DatabaseField(FieldMeta.of("Mappability", "k24_umap", FieldType.float32), "k24_umap"),
                new DatabaseField(FieldMeta.of("Mappability", "k36_bismap", FieldType.float32), "k36_bismap"),
                new DatabaseField(FieldMeta.of("Mappability", "k36_umap", FieldType.float32), "k36_umap"),
                new DatabaseField(FieldMeta.of("Mappability", "k50_bismap", FieldType.float32), "k50_bismap"),
                new DatabaseField(FieldMeta.of("Mappability", "k50_umap", FieldType.float32), "k50_umap"),
                new DatabaseField(FieldMeta.of("Mappability", "k100_bismap", FieldType.float32), "k100_bismap"),
                new DatabaseField(FieldMeta.of("Mappability", "k100_umap", FieldType.float32), "k100_umap"),
                new DatabaseField(FieldMeta.of("ProximityTable", "min_dist_tss", FieldType.float32), "min_dist_tss"),
                new DatabaseField(FieldMeta.of("ProximityTable", "min_dist_tse", FieldType.float32), "min_dist_tse")
        }).asUnmodifiable();
        /**
         * Defaults to LiftOver.ITSELF. The liftover setter also falls back to it when given null,
         * so the converter never calls convert on null.
         */
        LiftOver liftover = LiftOver.ITSELF;
        /**
         * Resume is on by default. In that mode build does nothing at all if any file already
         * exists at the output path.
         */
        boolean resume = true;
        /**
         * When this is false, build attaches output, sort and index listeners. When true, it
         * passes null for each.
         */
        boolean silent = false;

        private OutputSetting(List<LiveFile> inputs, File output) {
            this.inputs = inputs;
            this.output = output;
        }

        /**
         * A null argument resets the value to ITSELF instead of storing null.
         */
        public OutputSetting liftover(LiftOver liftOver) {
            if (liftOver == null) {
                this.liftover = LiftOver.ITSELF;
            } else {
                this.liftover = liftOver;
            }
            return this;
        }

        /**
         * With resume(false), build always regenerates the output, even when the file exists.
         */
        public OutputSetting resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        public OutputSetting silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Three passes run over the same output file: convert-and-write, order check with a sort
         * if needed, then indexing. The same thread count goes to each pass.
         */
        public void build(int threads) throws IOException {
            // resume mode
            if (resume && output.exists()) {
                // An existing file is left untouched here, and the sort and index passes are
                // skipped too.
                return;
            }

            // Each input is read as text with the CDD separator, and its first line is taken as
            // the header. Those header names are the keys used by input.get below. No metadata
            // lines are parsed. The output declares every FIELDS entry, one Database meta item and
            // each field's own meta.
            Processor.setInputs(
                            inputs.apply(file ->
                                    new TextInputOption(file)
                                            .setSeparator(Separator.CDD)
                                            .setHeaderParser(IHeaderParser.FIRST_LINE)
                                            .setMetadataParser(IMetadataParser.NO_METADATA)
                            )
                    ).setOutput(
                            new GTBOutputOption(output)
                                    .addFields(FIELDS.apply(DatabaseField::getField))
                                    .addMeta(CCFMetaItem.of("Database", "<Name=FAVOR,Description=" + "\"" + "FAVOR is a comprehensive functional annotation database that provides multi-faceted annotations for all possible single nucleotide variants (SNVs) in the human genome by integrating data from multiple sources, facilitating variant interpretation and prioritization.\">"))
                                    .addMeta(FIELDS.apply(DatabaseField::getMeta))
                    )
                    .bridge(new ILiteConverter<TextRecord, Variant>() {

                        // Each converting thread gets one map whose fixed keys are the full names
                        // of all FIELDS entries. Every variant converted on that thread is given
                        // that same map instance. Each row then overwrites every key, because the
                        // loop below sets one value per FIELDS entry.
                        final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(() -> new FixedIndexableMap<>(FIELDS.apply(databaseField -> databaseField.getField().fullName()).toIndexableSet().asUnmodifiable()));

                        @Override
                        public Variant converter(TextRecord input) {
                            // The coordinate comes from the row's own chromosome and integer
                            // position, then passes through the configured liftover. With the
                            // default, the result is ITSELF's conversion of that coordinate.
                            Coordinate coordinate = liftover.convert(
                                    new Coordinate(
                                            Chromosome.get(input.get("chromosome").toString()),
                                            input.get("position").toInt()
                                    )
                            );
                            // A null from liftover means the position could not be converted. The
                            // row then yields null instead of a variant, and no properties are
                            // set.
                            if (coordinate == null) {
                                return null;
                            }
                            // Ref is added before alt, so every produced variant has exactly two
                            // alleles and satisfies contains.
                            Variant variant = new Variant(coordinate).addAllele(input.get("ref_vcf").toString()).addAllele(input.get("alt_vcf").toString()).setProperty(properties.get());
                            for (DatabaseField field : FIELDS) {
                                Bytes value = input.get(field.getSource());
                                // Only varInt32 fields get a placeholder. For example, an empty
                                // bstatistic cell is stored as -1, while a non-empty cell such as
                                // 12 is stored as its raw Bytes. An empty float32 cell such as gc
                                // also goes through as raw Bytes, not parsed here.
                                if (field.getField().type() == FieldType.varInt32 && value.length() == 0) {
                                    variant.setProperty(field.getField().fullName(), -1);
                                } else {
                                    variant.setProperty(field.getField().fullName(), input.get(field.getSource()));
                                }
                            }
                            return variant;
                        }
                    })
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);
            // The ordering check comes first, so an output already in order is not rewritten.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());
            // Sorting writes back to the same output path, so the index below is built on the
            // final record order.
            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }
            // Indexing runs last, after any sort, so it reads the file in its final state. The
            // listener reports progress as Indexed records unless silent is set.
            GTBIndexer.setInput(output).setListener(silent ? null : new InputListener<>("Indexed", "records")).save(threads);
        }

    }

}
