/*
 * Builds and queries a dbSNP database that maps variants to their RS identifiers. Building reads a
 * VCF file, passes each variant through an optional liftover, declares only the ID field, and then
 * sorts the output if needed and indexes it. For lookups, instance() opens a GTBDatabase.Reader
 * that selects only the ID field. annotate then joins the IDs of matching database records into
 * one semicolon-separated ID property on the target variant, or '.' when none match.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.GTBDatabase;
import edu.ixlaza.pmglab.ccf.toolkit.input.VCFInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IgnoreINFOParser;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;

import java.io.File;
import java.io.IOException;

public final class DBSNP extends Database<Variant, Variant> {
    /**
     * This field has no group, only the name ID and string type, and getAllFields exposes it as
     * the whole field collection.
     */
    static final FieldMeta FIELD = FieldMeta.of(null, "ID", FieldType.string);
    final GTBReaderOption option;

    /**
     * Each constructor adds only the ID field to the reader option it builds.
     */
    public DBSNP(String option) throws IOException {
        this.option = new GTBReaderOption(option, false, false).addField("ID");
    }

    public DBSNP(File option) throws IOException {
        this.option = new GTBReaderOption(option, false, false).addField("ID");
    }

    public DBSNP(LiveFile option) throws IOException {
        this.option = new GTBReaderOption(option, false, false).addField("ID");
    }

    public DBSNP(CCFTable option) throws IOException {
        this.option = new GTBReaderOption(option, false, false).addField("ID");
    }

    public DBSNP(GTBManager option) {
        this.option = new GTBReaderOption(option, false, false).addField("ID");
    }

    /**
     * No existence check is made here; the file is wrapped as given.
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
    public IFieldCollection getAllFields() {
        return FIELD;
    }

    /**
     * Any variant with a ref and at least one alt allele can be looked up, multi-allelic sites
     * included.
     */
    @Override
    public boolean contains(Variant variant) {
        return variant.numOfAlleles() >= 2;
    }

    /**
     * Always returns true, even when nothing matched and ID is set to '.'.
     */
    @Override
    public boolean annotate(List<Variant> databaseRecords, long pointer, Variant variant) {
        if (databaseRecords == null || databaseRecords.size() == 0) {
            variant.setProperty("ID", ".");
        } else {
            // IDs are collected in a per-thread ByteStream, each one followed by ';'.
            ByteStream container = ByteStream.getThreadInstance();

            // A target with no alleles matches on position alone and takes every record's ID.
            if (variant.numOfAlleles() == 0) {
                // retrieve all of the records
                for (Variant record : databaseRecords) {
                    container.writeChar((String) record.getProperty("ID"));
                    container.write(';');
                }
            } else {
                for (Variant record : databaseRecords) {
                    // A record matches when its ref equals the target's ref and it lists at least
                    // one of the target's alt alleles. Example: target A>G,T matches a record A>T,
                    // but not a record C>T.
                    if (record.alleleOfIndex(0).equals(variant.alleleOfIndex(0))) {
                        boolean match = false;
                        for (int alleleIndex = 1; alleleIndex < variant.numOfAlleles(); alleleIndex++) {
                            // use a full match
                            if (record.indexOfAllele(variant.alleleOfIndex(alleleIndex)) != -1) {
                                match = true;
                                break;
                            }
                        }

                        if (match) {
                            container.writeChar((String) record.getProperty("ID"));
                            container.write(';');
                        }
                    }
                }
            }

            // Example: IDs rs1 and rs2 fill the stream with rs1;rs2; and stepping the write
            // position back one byte drops the last ';' to leave rs1;rs2. A length of 0 means no
            // record was written, so ID falls back to '.'.
            if (container.length() > 0) {
                container.wSeek(container.wTell() - 1);
                variant.setProperty("ID", container.getString(container.length()));
            } else {
                variant.setProperty("ID", ".");
            }
        }

        return true;
    }

    /**
     * Each call creates a new reader over the same option.
     */
    @Override
    public GTBDatabase.Reader instance() throws IOException {
        return new GTBDatabase.Reader(this, option);
    }

    @Override
    public String getDatabaseName() {
        return "dbSNP";
    }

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
        final LiveFile input;
        final File output;

        /**
         * ITSELF is both the default and the value a null argument restores.
         */
        LiftOver liftover = LiftOver.ITSELF;
        boolean resume = true;
        boolean silent = false;

        private OutputSetting(LiveFile input, File output) {
            this.input = input;
            this.output = output;
        }

        public OutputSetting liftover(LiftOver liftOver) {
            if (liftOver == null) {
                this.liftover = LiftOver.ITSELF;
            } else {
                this.liftover = liftOver;
            }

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
         * Same flow as the dbNSFP builder: skip when resuming onto an existing output, convert,
         * sort if out of order, then index.
         */
        public void build(int threads) throws IOException {
            // skip if this file exists
            if (resume && output.exists()) {
                return;
            }

            // Each VCF variant goes through liftover.convert before conversion, and INFO is
            // skipped. The bridge passes variants through unchanged, the output declares only the
            // ID field, and the Database meta line records the input's string form as its Source.
            Processor.setInput(
                            new VCFInputOption(input).addInputPreFilter(variant -> liftover.convert(variant))
                                    .setInfoParser(IgnoreINFOParser.INSTANCE)
                    )
                    .setOutput(new GTBOutputOption(output)
                            .addField(FieldMeta.of(null, "ID", FieldType.string))
                            .addMeta(CCFMetaItem.of("Database", "<Name=dbSNP,Source=\"" + input + "\">"))
                            .addMeta(CCFMetaItem.of("ID", "<Type=string,Description=\"RS number from dbSNP.\">"))
                    )
                    .bridge(input -> input)
                    .setListener(silent ? null : new InputOutputListener<>())
                    .submit(threads);

            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());

            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }

            GTBIndexer.setInput(output).setListener(silent ? null : new InputListener<>("Indexed", "records")).save(threads);
        }
    }
}
