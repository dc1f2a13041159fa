/*
 * Converts a regBase score table into a GTB archive. The archive holds coordinates, alleles and
 * six float16 scores per row, and RegBase then answers score lookups for query variants. Builder
 * takes the input and output paths, the thread count, an optional liftover and a silent flag, and
 * build() uses them once. build() runs a TEXT2CCF conversion, then reloads the written archive. It
 * sorts and reindexes the archive if it is out of order, otherwise it saves the existing indexer,
 * and it wraps the result in a RegBase. annotate and contains only serve biallelic single-base
 * variants and match them by their two alleles.
 */
package edu.ixlaza.pmglab.gbc.annotation.impl;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.toolkit.TEXT2CCF;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.usage.DefaultUsageStyle;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.easytools.Parallelizable;
import edu.ixlaza.pmglab.gbc.GTBFormat;
import edu.ixlaza.pmglab.gbc.GTBIndexer;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.annotation.GTBDatabase;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.RefGenomeVersion;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.Variants;
import edu.ixlaza.pmglab.gbc.toolkit.GTBSorter;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;

@Synopsis(style = DefaultUsageStyle.STYLE_1,
        usage = "regbase <input> [options]",
        api = RegBase.class,
        version = "stable-2.0",
        about = {
                "Convert the regBase database into genotype block format.",
                "The regBase database in TSV.GZ format can be downloaded from https://github.com/mulinlab/regBase and http://data-mirror.example/VarNoteDB/hg19/VarNoteDB_FA_regBase_prediction/."
        }
)
@OptionGroup(
        items = {
                @Option(names = {"regbase", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = {"--output", "-o"}, type = File.class, description = "Specify the output file path."),
                @Option(names = {"--threads", "-t"}, type = int.class, defaultTo = "4", validateWith = ThreadValidator.class, description = "Configure the number of concurrent threads."),
        }
)
public final class RegBase extends GTBDatabase {
    // The six score fields form the "regBase" group, and each name is used three ways: as the
    // input column the converter reads, as the output field it fills, and as the key of its
    // metadata line. Renaming one here without the others breaks the conversion.
    public final static CCFFieldGroupMeta FIELDS = CCFFieldGroupMeta.of("regBase")
            .addField("REG", FieldType.float16)
            .addField("REG_PHRED", FieldType.float16)
            .addField("CAN", FieldType.float16)
            .addField("CAN_PHRED", FieldType.float16)
            .addField("PAT", FieldType.float16)
            .addField("PAT_PHRED", FieldType.float16)
            .asUnmodifiable();

    // Holds the conversion settings; the static of methods fill the paths and the setters return
    // this for chaining before build().
    public static class Builder {
        final Path inputFile;
        final File outputFile;

        /**
         * Starts at Parallelizable.INIT_THREADS and changes only through setThreads, which stores
         * the verified count; the same count is passed to the converter, sorter and indexer.
         */
        int nThreads = Parallelizable.INIT_THREADS;
        /**
         * Wraps the liftover so the record filter lambda in build() reads whatever was set last;
         * LiftOver.EMPTY is the marker for no liftover, tested by identity.
         */
        final Wrapper<LiftOver> liftover = new Wrapper<>(LiftOver.EMPTY);
        boolean silent = true;

        public static Builder of(Object managerObject, String outputFile) throws IOException {
            return new Builder(managerObject, outputFile);
        }

        public static Builder of(Object managerObject, java.io.File outputFile) throws IOException {
            return new Builder(managerObject, outputFile);
        }

        /**
         * The input may be a String, java.io.File or Path, and any other type throws
         * UnsupportedOperationException; the output may be null, a String or a java.io.File under
         * the same rule.
         */
        private Builder(Object inputFile, Object outputFile) throws IOException {
            if (inputFile instanceof String) {
                this.inputFile = Path.of((String) inputFile);
            } else if (inputFile instanceof java.io.File) {
                this.inputFile = Path.of((java.io.File) inputFile);
            } else if (!(inputFile instanceof Path)) {
                throw new UnsupportedOperationException(inputFile.getClass() + " cannot be cast to File");
            } else {
                this.inputFile = (Path) inputFile;
            }

            // With no output given, the path is derived from the input file name through CCFConfig
            // and changeExtension, using .gtb and the .tsv.gz and .gz suffixes.
            if (outputFile == null) {
                this.outputFile = CCFConfig.get(this.inputFile.getFileName()).changeExtension(".gtb", ".tsv.gz", ".gz");
            } else if (outputFile instanceof String) {
                this.outputFile = new File((String) outputFile);
            } else if (!(outputFile instanceof java.io.File)) {
                throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
            } else {
                this.outputFile = new File((java.io.File) outputFile);
            }
        }


        /**
         * The verified value is stored, not the raw argument.
         */
        public Builder setThreads(int threads) {
            this.nThreads = Parallelizable.verify(threads);
            return this;
        }

        /**
         * Builds the liftover from the source version to the target version and replaces any
         * earlier setting.
         */
        public Builder liftover(RefGenomeVersion refGenomeVersion, RefGenomeVersion targetGenomeVersion) throws IOException {
            this.liftover.set(refGenomeVersion.to(targetGenomeVersion));
            return this;
        }

        /**
         * Setting LiftOver.EMPTY here turns the liftover step off again.
         */
        public Builder liftover(LiftOver liftover) throws IOException {
            this.liftover.set(liftover);
            return this;
        }

        public Builder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        /**
         * Conversion, order check, optional sort and index save must run in this order, because
         * the sorter and indexer read the file that convert() has just written.
         */
        public RegBase build() throws IOException {
            TEXT2CCF.of(inputFile.getFilePath(), outputFile)
                    .setCCFFormat(GTBFormat.COORDINATE_FORMAT)
                    .addFields(GTBFormat.COORDINATE_FIELDS)
                    .addFields(FIELDS)

                    .storeOriginMeta(false)
                    .silent(silent)
                    .setThreads(nThreads)

                    .addReadInFilter(values -> Chromosome.get(values.get("Chrom")) != Chromosome.unknown)
                    .addValueConverter((values, record) -> {
                        // Rows arrive here only after the read-in filter has dropped those whose
                        // Chrom maps to Chromosome.unknown. POS comes from the Pos_end column, and
                        // the allele array is Ref then Alts, which annotate later compares at
                        // index 0 and 1.
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), Chromosome.get(values.get("Chrom")));
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("POS"), values.get("Pos_end").toInt());
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("ALLELE"), new ByteCode[]{values.get("Ref"), values.get("Alts")});
                        // Each score column is copied unparsed into its float16 field of the same
                        // name.
                        record.set(FIELDS.getField("REG"), values.get("REG"));
                        record.set(FIELDS.getField("REG_PHRED"), values.get("REG_PHRED"));
                        record.set(FIELDS.getField("CAN"), values.get("CAN"));
                        record.set(FIELDS.getField("CAN_PHRED"), values.get("CAN_PHRED"));
                        record.set(FIELDS.getField("PAT"), values.get("PAT"));
                        record.set(FIELDS.getField("PAT_PHRED"), values.get("PAT_PHRED"));
                    })
                    .addRecordFilter(record -> {
                        // Without a liftover every converted record is kept unchanged.
                        if (liftover.get() == LiftOver.EMPTY) {
                            return true;
                        }

                        // records that cannot be lifted over are dropped
                        Coordinate coordinate = liftover.get().convertCoordinate(Coordinate.load(record));

                        // A record is dropped when the conversion gives no coordinate or lands on
                        // an unknown chromosome.
                        if (coordinate == null || coordinate.getChromosome() == Chromosome.unknown) {
                            return false;
                        }

                        // Only CHROM and POS are rewritten; the alleles and scores stay as
                        // converted.
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), coordinate.getChromosome());
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("POS"), coordinate.getPosition());

                        return true;
                    })
                    .addMeta("Database", "<Name=regBase,Source=\"" + this.inputFile.getFileName() + "\">")
                    .addMeta(FIELDS.getField("REG"), "<Type=float16,Description=\"regBase_REG is a composite prediction model to score functional SNVs from existing tools for base-wise annotation of human genome.\">")
                    .addMeta(FIELDS.getField("REG_PHRED"), "<Type=float16,Description=\"The phred-link score value of REG.\">")
                    .addMeta(FIELDS.getField("CAN"), "<Type=float16,Description=\"regBase_CAN is a composite prediction model to score cancer driver non-coding regulatory SNVs from existing tools for base-wise annotation of human genome.\">")
                    .addMeta(FIELDS.getField("CAN_PHRED"), "<Type=float16,Description=\"The phred-link score value of CAN.\">")
                    .addMeta(FIELDS.getField("PAT"), "<Type=float16,Description=\"regBase_PAT is a composite prediction model to score pathogenic SNVs from existing tools for base-wise annotation of human genome. The larger the score the more likely the SNP has damaging effect.\">")
                    .addMeta(FIELDS.getField("PAT_PHRED"), "<Type=float16,Description=\"The phred-link score value of PAT.\">")

                    .convert();

            // Lifted positions can leave the records out of coordinate order, so the archive is
            // reloaded and checked before it is indexed.
            GTBManager manager = GTBManager.load(outputFile);

            if (!manager.isOrdered(silent, nThreads)) {
                // The sorter writes over outputFile and returns a manager for the sorted archive.
                // Its index is then rebuilt, saved and loaded into that manager.
                manager = GTBSorter.of(manager, outputFile)
                        .setThreads(nThreads)
                        .silent(silent)
                        .submit();

                manager.loadIndexer(GTBIndexer.Builder.of(manager)
                        .setThreads(nThreads)
                        .silent(silent)
                        .rebuild()
                        .save());
            } else {
                // An already ordered archive keeps the indexer built during conversion, which is
                // only saved.
                manager.getIndexer().save();
            }

            return new RegBase(manager);
        }
    }

    // Passes null as the field selection to the two-argument constructor.
    public RegBase(Object databaseFile) throws IOException {
        this(databaseFile, null);
    }

    public RegBase(Object databaseFile, Iterable<CCFFieldMeta> fields) throws IOException {
        super(databaseFile, false, fields);
    }

    // Scans the candidates in iteration order, and the first whose alleles equal the query's at
    // index 0 and 1 supplies every annotate field. For example, with query A>G and candidates A>C
    // then A>G, A>C is skipped and A>G's scores are copied. With no match it returns false and
    // leaves the variant unchanged.
    @Override
    public boolean annotate(Variants databaseVariants, Variant variant) {
        for (Variant databaseVariant : databaseVariants) {
            if (!databaseVariant.alleleOfIndex(0).equals(variant.alleleOfIndex(0))
                    || !databaseVariant.alleleOfIndex(1).equals(variant.alleleOfIndex(1))) {
                continue;
            }

            for (CCFFieldMeta field : super.getAnnotateFields()) {
                variant.setProperty(field, databaseVariant.getProperty(field));
            }

            return true;
        }

        return false;
    }

    // True only for exactly two alleles of length one each: A,G passes, while AT,A (indel) and
    // A,G,T (three alleles) are rejected.
    @Override
    public boolean contains(Variant variant) {
        return variant.numOfAlleles() == 2
                && (variant.alleleOfIndex(0).length() == 1 && variant.alleleOfIndex(1).length() == 1);
    }
}
