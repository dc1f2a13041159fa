/*
 * Converts the regBase TSV into a sorted, indexed GTB database with the same two builder steps as
 * the other annotators (buildFrom, setOutput, build). build reads the text with its first line as
 * header, turns each row into a two-allele variant at the Chrom/Pos_end coordinate passed through
 * the chosen liftover, and copies the six score columns as properties. It then calls sortAndIndex.
 * The liftover field is read inside the bridge during build, so it has to be set beforehand; the
 * fields list drives the output schema, the meta lines and the per-row copy together.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.TextInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.OutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;

import java.io.File;
import java.io.IOException;

/**
 * Builds the regBase database (https://github.com/mulinlab/regBase): the REG, CAN and PAT scores
 * (and their phred-like values) of single-nucleotide variants, read from the regBase TSV (columns
 * Chrom, Pos_end, Ref, Alts and the scores) into a sorted and indexed GTB file.
 */
public final class RegBase {
    private RegBase() {
    }

    /**
     * A path string goes through LiveFile.of; the File overload wraps the file as a LocalFile.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        return new InputSetting(LiveFile.of(file));
    }

    public static InputSetting buildFrom(File file) throws IOException {
        return new InputSetting(new LocalFile(file));
    }

    public static class InputSetting extends DatabaseBuilder.Input<OutputSetting> {
        private InputSetting(LiveFile input) {
            super(input, OutputSetting::new);
        }
    }

    public static class OutputSetting extends DatabaseBuilder.Output<OutputSetting> {
        /**
         * Each score is written as float16 in group regBase and read from the TSV column of the
         * same name; the list order fixes the field and meta order of the output.
         */
        private final List<DatabaseField> fields = List.wrap(new DatabaseField[]{
                new DatabaseField(FieldMeta.of("regBase", "REG", FieldType.float16), "REG")
                        .addDescription("Description", "\"regBase_REG is a composite prediction model to score functional SNVs from existing tools for base-wise annotation of human genome.\""),
                new DatabaseField(FieldMeta.of("regBase", "REG_PHRED", FieldType.float16), "REG_PHRED")
                        .addDescription("Description", "\"The phred-like score of REG.\""),
                new DatabaseField(FieldMeta.of("regBase", "CAN", FieldType.float16), "CAN")
                        .addDescription("Description", "\"regBase_CAN is a composite prediction model to score cancer driver non-coding regulatory SNVs from existing tools for base-wise annotation of human genome.\""),
                new DatabaseField(FieldMeta.of("regBase", "CAN_PHRED", FieldType.float16), "CAN_PHRED")
                        .addDescription("Description", "\"The phred-like score of CAN.\""),
                new DatabaseField(FieldMeta.of("regBase", "PAT", FieldType.float16), "PAT")
                        .addDescription("Description", "\"regBase_PAT is a composite prediction model to score pathogenic SNVs from existing tools for base-wise annotation of human genome.\""),
                new DatabaseField(FieldMeta.of("regBase", "PAT_PHRED", FieldType.float16), "PAT_PHRED")
                        .addDescription("Description", "\"The phred-like score of PAT.\"")
        }).asUnmodifiable();

        /**
         * Starts as LiftOver.ITSELF; liftover(null) also restores that value, so the bridge never
         * calls convert on null.
         */
        LiftOver liftover = LiftOver.ITSELF;

        private OutputSetting(LiveFile input, File output) {
            super(input, output);
        }

        public OutputSetting liftover(LiftOver liftOver) {
            this.liftover = liftOver == null ? LiftOver.ITSELF : liftOver;
            return this;
        }

        /**
         * Converts the TSV (a record whose coordinate cannot be lifted over is dropped), then sorts
         * the output if needed and indexes it. With resume, an existing output is kept.
         */
        public void build(int threads) throws IOException {
            // Only existence is checked, so with the default resume=true any file already at the
            // output path is kept as it is; resume(false) forces a rebuild.
            if (resume && output.exists()) {
                return;
            }

            // The column names used by record.get (Chrom, Pos_end, Ref, Alts and the score names)
            // come from the first line, and no metadata lines are parsed.
            Processor.setInput(new TextInputOption(input)
                            .setHeaderParser(IHeaderParser.FIRST_LINE)
                            .setMetadataParser(IMetadataParser.NO_METADATA))
                    .setOutput(new GTBOutputOption(output)
                            .addFields(fields.apply(DatabaseField::getField))
                            .addMeta(CCFMetaItem.of("Database", "<Name=regBase,Source=\"" + input + "\">"))
                            .addMeta(fields.apply(DatabaseField::getMeta)))
                    .bridge(new ILiteConverter<TextRecord, Variant>() {
                        @Override
                        public Variant converter(TextRecord record) throws IOException {
                            // Pos_end is the position handed to the liftover, read as an int; the
                            // Chrom text is resolved through Chromosome.get.
                            Coordinate coordinate = liftover.convert(new Coordinate(Chromosome.get(record.get("Chrom").toString()), record.get("Pos_end").toInt()));
                            // A row is dropped both when the liftover returns null and when the
                            // resulting chromosome is Chromosome.UNKNOWN, so neither reaches the
                            // output.
                            if (coordinate == null || coordinate.getChromosome() == Chromosome.UNKNOWN) {
                                return null;
                            }

                            // Ref becomes allele 0 and the whole Alts text becomes allele 1 as one
                            // allele string.
                            Variant variant = new Variant(coordinate)
                                    .addAllele(record.get("Ref").toString())
                                    .addAllele(record.get("Alts").toString());
                            for (DatabaseField field : fields) {
                                // A column absent from the record gives null, which is stored as
                                // null; otherwise the detached bytes are stored, not a String as
                                // in the ClinVar builder.
                                Bytes value = record.get(field.getSource());
                                variant.setProperty(field.getField().fullName(), value == null ? null : value.detach());
                            }
                            return variant;
                        }
                    })
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);

            // The liftover can move rows out of coordinate order, which is why sortAndIndex checks
            // the order and sorts the output in place before indexing it.
            sortAndIndex(threads);
        }
    }
}
