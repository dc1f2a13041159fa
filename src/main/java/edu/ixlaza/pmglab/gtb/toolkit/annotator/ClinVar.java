/*
 * Converts a ClinVar VCF into a sorted, indexed GTB database in two builder steps: buildFrom wraps
 * the source file, setOutput (inherited from DatabaseBuilder.Input) creates an OutputSetting, and
 * build runs the conversion. build streams the VCF through Processor with an INFO parser limited
 * to the source keys of the fields list. A bridge copies each listed INFO value into a string
 * property, and sortAndIndex then sorts the written file if needed and stores its coordinate
 * index. The one fields list feeds the parser keys, the output schema, the meta lines and the
 * bridge loop, so an entry added there reaches all four.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.input.VCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.SpecifiedINFOParser;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Builds the ClinVar database (https://www.ncbi.nlm.nih.gov/clinvar/) from its VCF: the clinical
 * significance, review status, conditions and genes of each variant, from the INFO column, in a
 * sorted and indexed GTB file. Records without an alternative allele are left out.
 */
public final class ClinVar {
    private ClinVar() {
    }

    /**
     * A path string is resolved through LiveFile.of, while a File overload wraps it directly as a
     * LocalFile.
     */
    public static InputSetting buildFrom(String file) throws IOException {
        return new InputSetting(LiveFile.of(file));
    }

    public static InputSetting buildFrom(File file) throws IOException {
        return new InputSetting(new LocalFile(file));
    }

    /**
     * The OutputSetting::new reference is what setOutput calls with the held input and the chosen
     * output file.
     */
    public static class InputSetting extends DatabaseBuilder.Input<OutputSetting> {
        private InputSetting(LiveFile input) {
            super(input, OutputSetting::new);
        }
    }

    public static class OutputSetting extends DatabaseBuilder.Output<OutputSetting> {
        /**
         * Each entry pairs an output field (group ClinVar, string type) with the INFO key it is
         * read from, here always the same name; the list is unmodifiable, so its order also fixes
         * the order of output fields and meta lines.
         */
        private final List<DatabaseField> fields = List.wrap(new DatabaseField[]{
                new DatabaseField(FieldMeta.of("ClinVar", "ALLELEID", FieldType.string), "ALLELEID")
                        .addDescription("Description", "\"The ClinVar Allele ID.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "CLNSIG", FieldType.string), "CLNSIG")
                        .addDescription("Description", "\"Aggregate germline classification for this single variant.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "CLNREVSTAT", FieldType.string), "CLNREVSTAT")
                        .addDescription("Description", "\"ClinVar review status of germline classification for the Variation ID.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "CLNDN", FieldType.string), "CLNDN")
                        .addDescription("Description", "\"ClinVar's preferred disease name for the concept specified by disease identifiers in CLNDISDB.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "CLNDISDB", FieldType.string), "CLNDISDB")
                        .addDescription("Description", "\"Tag-value pairs of disease database name and identifier.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "CLNVC", FieldType.string), "CLNVC")
                        .addDescription("Description", "\"Variant type.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "GENEINFO", FieldType.string), "GENEINFO")
                        .addDescription("Description", "\"Gene(s) for the variant reported as gene symbol:gene id.\""),
                new DatabaseField(FieldMeta.of("ClinVar", "MC", FieldType.string), "MC")
                        .addDescription("Description", "\"Comma separated list of molecular consequence in the form of Sequence Ontology ID|molecular_consequence.\"")
        }).asUnmodifiable();

        private OutputSetting(LiveFile input, File output) {
            super(input, output);
        }

        /**
         * Converts the VCF, then sorts the output if needed and indexes it. With resume, an
         * existing output is kept.
         */
        public void build(int threads) throws IOException {
            // resume defaults to true and only the file's existence is checked, so any existing
            // output, complete or not, is returned unchanged; resume(false) forces a rebuild.
            if (resume && output.exists()) {
                return;
            }

            // Besides the listed fields the output gets an ID string field with its own meta line,
            // and a Database meta line naming the input.
            Processor.setInput(new VCFInputOption(input)
                            .setInfoParser(new SpecifiedINFOParser(fields.apply(DatabaseField::getSource))))
                    .setOutput(new GTBOutputOption(output)
                            .addField(FieldMeta.of(null, "ID", FieldType.string))
                            .addFields(fields.apply(DatabaseField::getField))
                            .addMeta(CCFMetaItem.of("Database", "<Name=ClinVar,Source=\"" + input + "\">"))
                            .addMeta(CCFMetaItem.of("ID", "<Type=string,Description=\"The ClinVar Variation ID.\">"))
                            .addMeta(fields.apply(DatabaseField::getMeta)))
                    .bridge(variant -> {
                        // A variant with fewer than two alleles has no alternative allele;
                        // returning null from the bridge drops it from the output.
                        if (variant.numOfAlleles() < 2) {
                            return null;
                        }

                        // When the record has no parsed INFO map, every listed field is still set,
                        // to null, so each output record carries all fields.
                        Map<String, Bytes> info = variant.getProperty("VCF::INFO");
                        for (DatabaseField field : fields) {
                            Bytes value = info == null ? null : info.get(field.getSource());
                            // Values are stored as String under the field's full name, matching
                            // the string type given to each field above.
                            variant.setProperty(field.getField().fullName(), value == null ? null : value.toString());
                        }
                        return variant;
                    })
                    .setListener(silent ? null : new InputOutputListener<>())
                    .submit(threads);

            // Runs only after submit has written the whole output; the sort, when needed, writes
            // back to the same output file before the index is appended.
            sortAndIndex(threads);
        }
    }
}
