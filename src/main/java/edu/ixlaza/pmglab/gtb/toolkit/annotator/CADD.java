/*
 * Turns a CADD annotation text table into a sorted, indexed GTB database of per-variant scores.
 * The constructors open an existing source by passing it to GTBDatabase. Building goes through a
 * fluent chain: buildFrom picks the input, setOutput picks the target, the optional liftover,
 * resume and silent calls adjust an OutputSetting, and build(threads) does the work. Inside build,
 * a Processor streams text records through a converter. The converter lifts each position, drops
 * adjacent duplicates and rows with no usable annotation, and fills the fixed column list held in
 * FIELDS. The output file is then checked for order, sorted on its own path if needed, and finally
 * indexed, in that order.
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
 * The CADD database type. Instances wrap an existing source handed to the GTBDatabase
 * constructors, while the static buildFrom methods begin the chain that creates such a source from
 * text.
 */
public class CADD extends GTBDatabase {
    /**
     * Each constructor only passes its argument to the matching GTBDatabase constructor. The
     * String, File, LiveFile, CCFTable and GTBManager forms declare IOException; the two
     * GTBReaderOption forms do not.
     */
    public CADD(String option) throws IOException {
        super(option);
    }

    public CADD(File option) throws IOException {
        super(option);
    }

    public CADD(LiveFile option) throws IOException {
        super(option);
    }

    public CADD(CCFTable option) throws IOException {
        super(option);
    }

    public CADD(GTBManager option) throws IOException {
        super(option);
    }

    public CADD(GTBReaderOption option) {
        super(option);
    }

    /**
     * This form also supplies a field collection and metadata, and forwards both unchanged along
     * with the reader option.
     */
    public CADD(GTBReaderOption option, IFieldCollection fields, ICCFMeta meta) {
        super(option, fields, meta);
    }

    /**
     * The path goes through LiveFile.of, which declares IOException. Nothing is parsed here; the
     * table is read only when build runs.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        return new InputSetting(LiveFile.of(file));
    }

    /**
     * Wraps the local File in a LocalFile. As with the other forms, only the handle is stored.
     */
    public static InputSetting buildFrom(File file) throws IOException {
        return new InputSetting(new LocalFile(file));
    }

    /**
     * Uses the given LiveFile as is and does no IO, so this form declares no checked exception.
     */
    public static InputSetting buildFrom(LiveFile file) {
        return new InputSetting(file);
    }

    /**
     * The same text is written as the Name of the Database metadata item that build adds to the
     * output.
     */
    @Override
    public String getDatabaseName() {
        return "CADD";
    }

    /**
     * First step of the builder chain. It holds only the input, so an output has to be chosen
     * before anything can be built.
     */
    public static class InputSetting {
        /**
         * Source handle, carried unchanged into the OutputSetting made by setOutput.
         */
        final LiveFile input;

        /**
         * Private, so instances come only from CADD.buildFrom.
         */
        private InputSetting(LiveFile input) {
            this.input = input;
        }

        /**
         * The string is taken as a local path through new File. The returned OutputSetting starts
         * with liftover ITSELF, resume on and silent off.
         */
        public OutputSetting setOutput(String output) {
            return new OutputSetting(input, new File(output));
        }

        public OutputSetting setOutput(File output) {
            return new OutputSetting(input, output);
        }
    }

    /**
     * Second step of the builder chain. Its setters return this so they can be chained, and build
     * uses whatever settings are current when it is called. The instance field FIELDS lists every
     * kept column: output group and name, storage type, and the header column it is read from.
     */
    public static class OutputSetting {
        /**
         * Same input handle. build reads records from it and writes its path as the Source of the
         * Database metadata item.
         */
        final LiveFile input;
        /**
         * Local target file. resume checks whether it exists, and after conversion the sorter and
         * indexer work on this same path.
         */
        final File output;
        /**
         * 需要保留的列
         */
        private final List<DatabaseField> FIELDS =
                List
                        .wrap(new DatabaseField[]{
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E1", FieldType.float16), "cHmm_E1"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E2", FieldType.float16), "cHmm_E2"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E3", FieldType.float16), "cHmm_E3"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E4", FieldType.float16), "cHmm_E4"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E5", FieldType.float16), "cHmm_E5"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E6", FieldType.float16), "cHmm_E6"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E7", FieldType.float16), "cHmm_E7"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E8", FieldType.float16), "cHmm_E8"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E9", FieldType.float16), "cHmm_E9"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E10", FieldType.float16), "cHmm_E10"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E11", FieldType.float16), "cHmm_E11"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E12", FieldType.float16), "cHmm_E12"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E13", FieldType.float16), "cHmm_E13"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E14", FieldType.float16), "cHmm_E14"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E15", FieldType.float16), "cHmm_E15"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E16", FieldType.float16), "cHmm_E16"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E17", FieldType.float16), "cHmm_E17"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E18", FieldType.float16), "cHmm_E18"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E19", FieldType.float16), "cHmm_E19"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E20", FieldType.float16), "cHmm_E20"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E21", FieldType.float16), "cHmm_E21"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E22", FieldType.float16), "cHmm_E22"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E23", FieldType.float16), "cHmm_E23"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E24", FieldType.float16), "cHmm_E24"),
                                new DatabaseField(FieldMeta.of("ChromatinStates", "cHmm_E25", FieldType.float16), "cHmm_E25"),
                                new DatabaseField(FieldMeta.of("Conservation", "priPhCons", FieldType.float16), "priPhCons"),
                                new DatabaseField(FieldMeta.of("Conservation", "mamPhCons", FieldType.float16), "mamPhCons"),
                                new DatabaseField(FieldMeta.of("Conservation", "verPhCons", FieldType.float16), "verPhCons"),
                                new DatabaseField(FieldMeta.of("Conservation", "priPhyloP", FieldType.float16), "priPhyloP"),
                                new DatabaseField(FieldMeta.of("Conservation", "mamPhyloP", FieldType.float16), "mamPhyloP"),
                                new DatabaseField(FieldMeta.of("Conservation", "verPhyloP", FieldType.float16), "verPhyloP"),
                                new DatabaseField(FieldMeta.of("Conservation", "GerpN", FieldType.float16), "GerpN"),
                                new DatabaseField(FieldMeta.of("Conservation", "GerpS", FieldType.float16), "GerpS"),
                                new DatabaseField(FieldMeta.of("Conservation", "GerpRS", FieldType.float16), "GerpRS"),
                                new DatabaseField(FieldMeta.of("Conservation", "GerpRSpval", FieldType.float16), "GerpRSpval"),
                                new DatabaseField(FieldMeta.of("Conservation", "bStatistic", FieldType.varInt32), "bStatistic")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Conservation", "ZooPriPhyloP", FieldType.float16), "ZooPriPhyloP"),
                                new DatabaseField(FieldMeta.of("Conservation", "ZooVerPhyloP", FieldType.float16), "ZooVerPhyloP"),
                                new DatabaseField(FieldMeta.of("Conservation", "ZooRoCC", FieldType.float16), "ZooRoCC"),
                                new DatabaseField(FieldMeta.of("Conservation", "ZooUCE", FieldType.float16), "ZooUCE"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeDNase-max", FieldType.float16), "EncodeDNase-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeDNase-sum", FieldType.float16), "EncodeDNase-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K27ac-max", FieldType.float16), "EncodeH3K27ac-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K27ac-sum", FieldType.float16), "EncodeH3K27ac-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me1-max", FieldType.float16), "EncodeH3K4me1-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me1-sum", FieldType.float16), "EncodeH3K4me1-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me2-max", FieldType.float16), "EncodeH3K4me2-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me2-sum", FieldType.float16), "EncodeH3K4me2-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me3-max", FieldType.float16), "EncodeH3K4me3-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K4me3-sum", FieldType.float16), "EncodeH3K4me3-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K9ac-max", FieldType.float16), "EncodeH3K9ac-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K9ac-sum", FieldType.float16), "EncodeH3K9ac-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH4K20me1-max", FieldType.float16), "EncodeH4K20me1-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH4K20me1-sum", FieldType.float16), "EncodeH4K20me1-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH2AFZ-max", FieldType.float16), "EncodeH2AFZ-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH2AFZ-sum", FieldType.float16), "EncodeH2AFZ-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K9me3-max", FieldType.float16), "EncodeH3K9me3-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K9me3-sum", FieldType.float16), "EncodeH3K9me3-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K27me3-max", FieldType.float16), "EncodeH3K27me3-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K27me3-sum", FieldType.float16), "EncodeH3K27me3-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K36me3-max", FieldType.float16), "EncodeH3K36me3-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K36me3-sum", FieldType.float16), "EncodeH3K36me3-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K79me2-max", FieldType.float16), "EncodeH3K79me2-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodeH3K79me2-sum", FieldType.float16), "EncodeH3K79me2-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodetotalRNA-max", FieldType.float16), "EncodetotalRNA-max"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "EncodetotalRNA-sum", FieldType.float16), "EncodetotalRNA-sum"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "GC", FieldType.float16), "GC"),
                                new DatabaseField(FieldMeta.of("Epigenetics", "CpG", FieldType.float16), "CpG"),
                                new DatabaseField(FieldMeta.of("Mutability", "Freq100bp", FieldType.varInt32), "Freq100bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Rare100bp", FieldType.varInt32), "Rare100bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Sngl100bp", FieldType.varInt32), "Sngl100bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Freq1000bp", FieldType.varInt32), "Freq1000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Rare1000bp", FieldType.varInt32), "Rare1000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Sngl1000bp", FieldType.varInt32), "Sngl1000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Freq10000bp", FieldType.varInt32), "Freq10000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Rare10000bp", FieldType.varInt32), "Rare10000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Sngl10000bp", FieldType.varInt32), "Sngl10000bp")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("Mutability", "Roulette-MR", FieldType.float16), "Roulette-MR"),
                                new DatabaseField(FieldMeta.of("Mutability", "Roulette-AR", FieldType.float16), "Roulette-AR"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "SIFTval", FieldType.float16), "SIFTval"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "PolyPhenVal", FieldType.float16), "PolyPhenVal"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "dbscSNV-ada_score", FieldType.float16), "dbscSNV-ada_score"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "dbscSNV-rf_score", FieldType.float16), "dbscSNV-rf_score"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "Grantham", FieldType.float16), "Grantham"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "mirSVR-Aln", FieldType.float16), "mirSVR-Aln"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "mirSVR-E", FieldType.float16), "mirSVR-E"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "mirSVR-Score", FieldType.float16), "mirSVR-Score"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "MMSp_acceptor", FieldType.float16), "MMSp_acceptor"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "MMSp_acceptorIntron", FieldType.float16), "MMSp_acceptorIntron"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "MMSp_donor", FieldType.float16), "MMSp_donor"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "MMSp_donorIntron", FieldType.float16), "MMSp_donorIntron"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "MMSp_exon", FieldType.float16), "MMSp_exon"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "SpliceAI-acc-gain", FieldType.float16), "SpliceAI-acc-gain"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "SpliceAI-acc-loss", FieldType.float16), "SpliceAI-acc-loss"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "SpliceAI-don-gain", FieldType.float16), "SpliceAI-don-gain"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "SpliceAI-don-loss", FieldType.float16), "SpliceAI-don-loss"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "CADD_RawScore", FieldType.float16), "RawScore"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "CADD_PHRED", FieldType.float16), "PHRED"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "Aparent2", FieldType.float16), "Aparent2"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "EsmScoreMissense", FieldType.float16), "EsmScoreMissense"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "EsmScoreInFrame", FieldType.float16), "EsmScoreInFrame"),
                                new DatabaseField(FieldMeta.of("ProteinFunction", "EsmScoreFrameshift", FieldType.float16), "EsmScoreFrameshift"),
                                new DatabaseField(FieldMeta.of("ProximityTable", "minDistTSS", FieldType.varInt32), "minDistTSS")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("ProximityTable", "minDistTSE", FieldType.varInt32), "minDistTSE")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("ProximityTable", "Dist2Mutation", FieldType.varInt32), "Dist2Mutation")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("ProximityTable", "Dst2Splice", FieldType.varInt32), "Dst2Splice")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("TranscriptionFactors", "RemapOverlapTF", FieldType.varInt32), "RemapOverlapTF")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("TranscriptionFactors", "RemapOverlapCL", FieldType.varInt32), "RemapOverlapCL")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("TranscriptionFactors", "motifECount", FieldType.varInt32), "motifECount")
                                        .addDescription("MissingValue", "-1"),
                                new DatabaseField(FieldMeta.of("TranscriptionFactors", "motifDist", FieldType.float16), "motifDist"),
                                new DatabaseField(FieldMeta.of("TranscriptionFactors", "tOverlapMotifs", FieldType.float16), "tOverlapMotifs"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq0", FieldType.float16), "RegSeq0"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq1", FieldType.float16), "RegSeq1"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq2", FieldType.float16), "RegSeq2"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq3", FieldType.float16), "RegSeq3"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq4", FieldType.float16), "RegSeq4"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq5", FieldType.float16), "RegSeq5"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq6", FieldType.float16), "RegSeq6"),
                                new DatabaseField(FieldMeta.of("RegSeq", "RegSeq7", FieldType.float16), "RegSeq7")
                        })
                        .asUnmodifiable();
        /**
         * Coordinate mapping applied to each record's Chrom and Pos. A record whose mapped
         * coordinate comes back null is dropped.
         */
        LiftOver liftover = LiftOver.ITSELF;

        /**
         * On by default. Only the file's existence is checked, not its content, so a later build
         * call with an existing output returns at once without rereading the input. Set it to
         * false to force a rebuild.
         */
        boolean resume = true;

        /**
         * When true, the processor, sorter and indexer are each given a null listener in place of
         * their progress listener.
         */
        boolean silent = false;

        /**
         * Private, reached only through InputSetting.setOutput. The instance initialiser for
         * FIELDS has already run when this body starts.
         */
        private OutputSetting(LiveFile input, File output) {
            this.input = input;
            this.output = output;
        }

        /**
         * A null argument falls back to ITSELF, so the field never holds null and the converter
         * can call convert without a check.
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
         * Sets whether an existing output file makes build return early.
         */
        public OutputSetting resume(boolean resume) {
            this.resume = resume;
            return this;
        }

        /**
         * Sets whether build attaches progress listeners to its three stages.
         */
        public OutputSetting silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Runs conversion, the ordering check, an optional sort and indexing, in that order, all
         * on the output path. The same threads value is passed to the processor, the sorter and
         * the indexer.
         */
        public void build(int threads) throws IOException {
            // Example: with resume left true and the output already present, the call ends here.
            // No input is read and no listener reports anything.
            if (resume && output.exists()) {
                return;
            }

            // The input is read as text. A line starting with one number sign is the header that
            // names the columns, and lines starting with two are metadata. The header lets the
            // converter find Chrom, Pos, Ref, Alt and each source column by name. The output
            // declares one field per FIELDS entry. It also gets a Database item naming CADD with
            // the input path as Source, followed by each field's own metadata, such as the
            // MissingValue of -1 attached to the varInt32 columns.
            Processor
                    .setInput(
                            new TextInputOption(input)
                                    .setHeaderParser(IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN)
                                    .setMetadataParser(IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN)
                    )
                    .setOutput(
                            new GTBOutputOption(output)
                                    .addFields(FIELDS.apply(DatabaseField::getField))
                                    .addMeta(CCFMetaItem.of(
                                            "Database",
                                            "<Name=CADD" + ",Description=\"CADD is a tool that integrates multiple annotations into a single metric (C-score) to assess the deleteriousness of single nucleotide variants (SNVs) and insertion/deletions (InDels) in the human genome.\",Source=\"" + input.getPath() + "\">"
                                    ))
                                    .addMeta(FIELDS.apply(DatabaseField::getMeta))
                    )
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        // The last variant on the current thread that got past the liftover and
                        // duplicate checks. Because it is thread-local, a duplicate is caught only
                        // when both rows are converted one after the other by the same thread.
                        final ThreadLocal<Variant> preVariants = new ThreadLocal<>();
                        // Byte literal compared against each cell. A cell equal to it, or to a
                        // lone dot, is stored as null and does not count as a value.
                        final Bytes NA = new Bytes("NA");
                        // Each thread lazily gets one map whose key set is fixed to the full names
                        // of all FIELDS entries. The key set is built from FIELDS once per thread,
                        // on first use.
                        final ThreadLocal<Map<String, Object>> properties = ThreadLocal.withInitial(
                                () ->
                                        new FixedIndexableMap<>(
                                                FIELDS.apply(databaseField -> databaseField.getField().fullName())
                                                        .toIndexableSet()
                                                        .asUnmodifiable()
                                        )
                        );

                        // Returns the variant to write, or null to skip the row. Null is returned
                        // for a position the liftover cannot map, for an adjacent duplicate, and
                        // for a row in which no FIELDS column holds a value.
                        @Override
                        public Variant converter(TextRecord input) throws IOException {
                            // Builds the source coordinate from the Chrom text and the integer
                            // Pos, then maps it through the outer OutputSetting's current
                            // liftover.
                            Coordinate coordinate = OutputSetting.this.liftover.convert(
                                    new Coordinate(
                                            Chromosome.get(input.get("Chrom").toString()),
                                            input.get("Pos").toInt()
                                    )
                            );

                            // Null from the liftover ends the row here, before any duplicate
                            // bookkeeping, so an unmapped row never becomes the previous variant.
                            if (coordinate == null) {
                                return null;
                            }

                            // Ref is added first and Alt second, so alleleOfIndex(0) and
                            // alleleOfIndex(1) below are Ref and Alt. The thread's property map is
                            // attached before any field value is set.
                            Variant variant = new Variant(coordinate)
                                    .addAllele(input.get("Ref").toString())
                                    .addAllele(input.get("Alt").toString())
                                    .setProperty(properties.get());

                            // A row is a duplicate when its mapped coordinate, Ref and Alt all
                            // equal those of the previous variant on this thread. Example: two
                            // successive rows 1:12345 A>G on one thread keep the first and return
                            // null for the second. A following 1:12345 A>T differs in Alt and is
                            // kept.
                            Variant preVariant = preVariants.get();

                            // 去除相邻重复的变异
                            if (
                                    (preVariant != null)
                                            && (variant.getCoordinate().equals(preVariant.getCoordinate()))
                                            && (variant.alleleOfIndex(0).equals(preVariant.alleleOfIndex(0)))
                                            && (variant.alleleOfIndex(1).equals(preVariant.alleleOfIndex(1)))
                            ) {
                                // A duplicate returns before preVariants is updated, so the
                                // earlier equal variant stays as the reference for the next row.
                                return null;
                            }
                            // The reference advances before the annotation check. A row that is
                            // later dropped for having no values still counts as the previous
                            // variant for duplicate detection.
                            preVariants.set(variant);

                            // 记录注释信息
                            boolean anyValue = false;
                            // Walks every FIELDS entry in declaration order. The source column can
                            // differ from the stored name: the RawScore and PHRED columns are
                            // stored as CADD_RawScore and CADD_PHRED.
                            for (DatabaseField field : FIELDS) {
                                // Column position by header name. A value of -1 means the table
                                // has no such column, and this field is then not set for the row
                                // at all.
                                int index = input.indexOf(field.getSource());
                                // A column missing from the header neither sets anyValue nor
                                // stores anything.
                                if (index != -1) {
                                    // The value is kept as the raw Bytes read from the record and
                                    // is not parsed into a number here.
                                    Bytes value = input.get(index);
                                    // Example: a GC cell of 0.48 is stored and marks the row as
                                    // worth keeping, while a cell of a dot or NA is stored as null
                                    // and does not.
                                    if (!(value.valueEquals((byte) '.') || value.valueEquals(NA))) {
                                        anyValue = true;
                                        // Keys are full field names, matching the key set that the
                                        // thread's map was built with.
                                        variant.setProperty(field.getField().fullName(), value);
                                    } else {
                                        // An explicit null keeps the key present with no value for
                                        // this row.
                                        variant.setProperty(field.getField().fullName(), null);
                                    }
                                }
                            }

                            // Example: a row whose annotation columns all hold a dot or NA ends
                            // with anyValue false and is dropped, even though it passed the
                            // position and duplicate checks.
                            if (anyValue) {
                                return variant;
                            }
                            // Dropping rows without annotation means the output holds only
                            // variants that carry at least one score.
                            return null;
                        }
                    })
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);

            // Runs after the processor has finished writing, reading the same output file.
            // Conversion by several threads gives no ordering guarantee in the code shown, so
            // order is checked here.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());
            // Sorting happens only when the ordering check fails, so output that is already in
            // order is not rewritten.
            if (!sorter.isOrdered(threads)) {
                // The sorted result is written back to the output path itself, so the indexer
                // below sees the sorted file.
                sorter.sort(output, threads, false);
            }

            // Indexing runs last, so the saved index covers the final, sorted content. Progress is
            // labelled Indexed with records as the unit unless silent is set.
            GTBIndexer
                    .setInput(output)
                    .setListener(silent ? null : new InputListener<>("Indexed", "records"))
                    .save(threads);
        }
    }
}
