package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.BigWigInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.OutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;

import java.io.File;
import java.io.IOException;

/**
 * Builds an EpiMap database (https://epigenome.wustl.edu/epimap/) from an imputed signal track in
 * BigWig format: one record per signal interval, at the interval's first base (1-based), with the
 * interval's last base (EpiMap@END) and its signal (EpiMap@&lt;marker&gt;, by default
 * EpiMap@SIGNAL), in a sorted and indexed GTB file.
 */
public final class EpiMap {
    private EpiMap() {
    }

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
        LiftOver liftover = LiftOver.ITSELF;
        /**
         * Used as the signal field's name, so the field is EpiMap@SIGNAL unless setMarker is
         * called.
         */
        String marker = "SIGNAL";

        private OutputSetting(LiveFile input, File output) {
            super(input, output);
        }

        /**
         * Null resets to LiftOver.ITSELF. The start of an interval is lifted over, and the
         * interval keeps its length.
         */
        public OutputSetting liftover(LiftOver liftOver) {
            this.liftover = liftOver == null ? LiftOver.ITSELF : liftOver;
            return this;
        }

        /**
         * @param marker name of the signal field (the epigenomic mark); null resets to SIGNAL
         */
        public OutputSetting setMarker(String marker) {
            this.marker = marker == null ? "SIGNAL" : marker;
            return this;
        }

        /**
         * Converts the signal intervals (an interval whose start cannot be lifted over is dropped),
         * then sorts the output if needed and indexes it. With resume, an existing output is kept.
         */
        public void build(int threads) throws IOException {
            // Nothing is converted, sorted or indexed in this case, so an existing output is taken
            // as it stands.
            if (resume && output.exists()) {
                return;
            }

            FieldMeta end = FieldMeta.of("EpiMap", "END", FieldType.varInt32);
            FieldMeta signal = FieldMeta.of("EpiMap", marker, FieldType.float32);

            Processor.setInput(new BigWigInputOption(input))
                    .setOutput(new GTBOutputOption(output)
                            .addField(end)
                            .addField(signal)
                            .addMeta(CCFMetaItem.of("Database", "<Name=EpiMap,Source=\"" + input + "\">"))
                            .addMeta(CCFMetaItem.of(end.fullName(), "<Type=varInt32,Description=\"Last base (1-based) of the signal interval.\">"))
                            .addMeta(CCFMetaItem.of(signal.fullName(), "<Type=float32,Description=\"Imputed signal of " + marker + " over the interval.\">")))
                    .bridge(new ILiteConverter<BoxRecord, Variant>() {
                        @Override
                        public Variant converter(BoxRecord record) {
                            // BigWig intervals are 0-based and half-open. For example, POS_START
                            // 100 and POS_END 150 cover bases 101 to 150, so the length is 50.
                            int start = (Integer) record.get("POS_START");
                            int length = (Integer) record.get("POS_END") - start;
                            // The +1 gives the 1-based first base, which is the coordinate that is
                            // lifted over.
                            Coordinate coordinate = liftover.convert(new Coordinate((Chromosome) record.get("CHROM"), start + 1));
                            // Returning null drops the record, so intervals with no lifted
                            // position are left out of the output.
                            if (coordinate == null) {
                                return null;
                            }

                            Variant variant = new Variant(coordinate);
                            // The last base is rebuilt from the lifted start and the original
                            // length. For example, a lifted start of 1101 with length 50 gives END
                            // 1150.
                            variant.setProperty(end.fullName(), coordinate.getPosition() + length - 1);
                            variant.setProperty(signal.fullName(), record.get("VALUE"));
                            return variant;
                        }
                    })
                    .setListener(silent ? null : new OutputListener<>())
                    .submit(threads);

            // A liftover can move intervals out of source order, so the output may need sorting
            // before it is indexed.
            sortAndIndex(threads);
        }
    }
}
