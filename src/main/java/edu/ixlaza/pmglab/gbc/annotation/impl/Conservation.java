/*
 * Converts a tab-separated table of per-site conservation scores into a coordinate-keyed genotype
 * block archive, then serves that archive as an annotation database. Builder.build drives the
 * flow: TEXT2CCF drops rows whose chr value is not a known chromosome, maps named columns into
 * coordinate and score fields, optionally lifts coordinates to another build, and writes the
 * output file. The written archive is then reloaded; if it is out of order it is sorted and
 * re-indexed, otherwise its existing index is saved, and it is wrapped as a Conservation. At
 * annotation time, contains admits variants whose first allele is one base, and annotate copies
 * the selected score fields from a matching record.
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
import edu.ixlaza.pmglab.gbc.annotation.GTBAnnotator;
import edu.ixlaza.pmglab.gbc.annotation.GTBDatabase;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.RefGenomeVersion;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.Variants;
import edu.ixlaza.pmglab.gbc.toolkit.GTBSorter;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;

/**
 * Command-line description: the input path is a hidden positional option that must be given, the
 * output is optional, and the thread count defaults to 4 and is checked by ThreadValidator.
 */
@Synopsis(
        style = DefaultUsageStyle.STYLE_1,
        usage = "conservation <input> [options]",
        api = Conservation.class,
        version = "stable-2.0",
        about = {
                "Convert the conservation database into genotype block format.",
                "The conservation database in TSV.GZ format can be downloaded from https://github.com/mulinlab/regBase."
        }
)
@OptionGroup(
        items = {
                @Option(names = {"conservation", ""}, type = Path.class, hidden = true, required = true),
                @Option(names = {"--output", "-o"}, type = File.class, description = "Specify the output file path."),
                @Option(names = {"--threads", "-t"}, type = int.class, defaultTo = "4", validateWith = ThreadValidator.class, description = "Configure the number of concurrent threads.")
        }
)
public final class Conservation extends GTBDatabase {
    // Fourteen score fields are stored per record. Thirteen are half-precision floats, and
    // bStatistic is a varInt32 so it can hold the -1 missing marker written in build. The names
    // here must match the TSV column headers, because build looks up both by the same strings.
    public static final CCFFieldGroupMeta FIELDS = CCFFieldGroupMeta.of("conservation")
            .addField("GC", FieldType.float16)
            .addField("CpG", FieldType.float16)
            .addField("scoreSegDup", FieldType.float16)
            .addField("priPhCons", FieldType.float16)
            .addField("mamPhCons", FieldType.float16)
            .addField("verPhCons", FieldType.float16)
            .addField("priPhyloP", FieldType.float16)
            .addField("mamPhyloP", FieldType.float16)
            .addField("verPhyloP", FieldType.float16)
            .addField("GerpN", FieldType.float16)
            .addField("GerpS", FieldType.float16)
            .addField("bStatistic", FieldType.varInt32)
            .addField("fitCons_all", FieldType.float16)
            .addField("SiPhy", FieldType.float16)
            .asUnmodifiable();

    // Delegates with null fields, so which fields are annotated is decided by GTBDatabase's
    // constructor.
    public Conservation(Object databaseFile) throws IOException {
        this(databaseFile, null);
    }

    // databaseFile is handed unchanged to GTBDatabase together with false; build passes its loaded
    // GTBManager here.
    public Conservation(Object databaseFile, Iterable<CCFFieldMeta> fields) throws IOException {
        super(databaseFile, false, fields);
    }

    @Override
    public boolean annotate(Variants databaseVariants, Variant variant) {
        // the first database record whose reference allele prefixes the variant's reference allele is used
        for (Variant databaseVariant : databaseVariants) {
            // Matches on allele 0 only, because each database record stores just its reference
            // allele. For example, a variant with REF "A" matches a record with REF "A" but not
            // one with REF "G".
            if (variant.alleleOfIndex(0).startsWith(databaseVariant.alleleOfIndex(0))) {
                // Only the fields returned by getAnnotateFields are copied, each one read from the
                // matched record and set on the variant.
                for (CCFFieldMeta field : this.getAnnotateFields()) {
                    variant.setProperty(field, databaseVariant.getProperty(field));
                }
                // Stops at the first match, so later records in databaseVariants that would also
                // match are ignored.
                return true;
            }
        }

        // Reached when nothing matched, including when databaseVariants is empty; the variant is
        // left unchanged.
        return false;
    }

    @Override
    public boolean contains(Variant variant) {
        // The checks run in this order so that alleleOfIndex(0) is never called on a variant with
        // no alleles. REF "C" passes, while REF "CT" or a variant without alleles is rejected.
        return variant.numOfAlleles() >= 1 && variant.alleleOfIndex(0).length() == 1;
    }

    // Sample run that annotates one archive into another with a Favor database. It writes no
    // genotypes, uses the phased format and runs on 8 threads.
    public static void main(String[] args) throws IOException {
        GTBAnnotator.of(
                        "/Users/user/archive.gtb",
                        "/Users/user/archive.anno.gtb")
                .storeGenotypes(false)
                .addDatabase(
                        new Favor("/Users/user/project/ccf-v2/resources/favor/Favor_Frequencies.full.hg38.gtb")
                )
                .silent(false)
                .setFormat(GTBFormat.PHASED_FORMAT)
                .setThreads(8)
                .submit();

    }

    // Collects the input path, output file, thread count, optional liftover and verbosity; build()
    // then runs conversion, ordering and indexing in one call.
    public static class Builder {
        final Path inputFile;
        final File outputFile;
        /**
         * Remains Parallelizable.INIT_THREADS until setThreads is called.
         */
        int nThreads = Parallelizable.INIT_THREADS;
        /**
         * Held in a Wrapper so the record-filter lambda in build reads the current liftover.
         * LiftOver.EMPTY is the marker for no liftover and is compared by identity.
         */
        final Wrapper<LiftOver> liftover = new Wrapper<>(LiftOver.EMPTY);
        /**
         * Passed to the converter, the order check, the sorter and the indexer, so a single switch
         * controls all of their output.
         */
        boolean silent = true;

        /**
         * Passing a null String here reaches the constructor as a null output, which makes it
         * derive the output name from the input.
         */
        public static Builder of(Object managerObject, String outputFile) throws IOException {
            return new Builder(managerObject, outputFile);
        }

        public static Builder of(Object managerObject, java.io.File outputFile) throws IOException {
            return new Builder(managerObject, outputFile);
        }

        /**
         * A null input matches none of the instanceof tests and reaches the else branch, where
         * inputFile.getClass() throws NullPointerException.
         */
        private Builder(Object inputFile, Object outputFile) throws IOException {

            if (inputFile instanceof String) {
                this.inputFile = Path.of((String) inputFile);
            } else if (inputFile instanceof java.io.File) {
                this.inputFile = Path.of((java.io.File) inputFile);
            } else if (inputFile instanceof Path) {
                this.inputFile = (Path) inputFile;
            } else {
                throw new UnsupportedOperationException(inputFile.getClass() + " cannot be cast to File");
            }

            if (outputFile == null) {
                // With no output given, the name is taken from the input file name through
                // CCFConfig.get and changeExtension, called with ".gtb", ".tsv.gz" and ".gz".
                this.outputFile = CCFConfig.get(this.inputFile.getFileName()).changeExtension(".gtb", ".tsv.gz", ".gz");
            } else {
                if (outputFile instanceof String) {
                    this.outputFile = new File((String) outputFile);
                } else if (outputFile instanceof java.io.File) {
                    this.outputFile = new File((java.io.File) outputFile);
                } else {
                    // Output types other than String or java.io.File are rejected here, just as
                    // the input is.
                    throw new UnsupportedOperationException(outputFile.getClass() + " cannot be cast to File");
                }
            }
        }

        public Builder setThreads(int threads) {
            // The value is passed through Parallelizable.verify before it is stored, so an invalid
            // count is handled there and is not used directly.
            this.nThreads = Parallelizable.verify(threads);
            return this;
        }

        public Builder liftover(RefGenomeVersion refGenomeVersion, RefGenomeVersion targetGenomeVersion) throws IOException {
            // Builds the LiftOver from the source to the target version. Whichever liftover call
            // comes last replaces the earlier one.
            this.liftover.set(refGenomeVersion.to(targetGenomeVersion));
            return this;
        }

        public Builder liftover(LiftOver liftover) throws IOException {
            this.liftover.set(liftover);
            return this;
        }

        public Builder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Conservation build() throws IOException {
            // Each row goes through three stages in order: the read-in filter tests the raw chr
            // column, the value converter fills the record, and the record filter can rewrite or
            // drop it. The columns are read by name: chr, end_pos, ref and each score name.
            TEXT2CCF.of(this.inputFile.getFilePath(), this.outputFile)
                    .setCCFFormat(GTBFormat.COORDINATE_FORMAT)
                    .addFields(GTBFormat.COORDINATE_FIELDS)
                    .addFields(FIELDS)
                    .silent(this.silent)
                    .addReadInFilter(values -> Chromosome.get(values.get("chr")) != Chromosome.unknown)
                    .setThreads(this.nThreads)
                    .addValueConverter((values, record) -> {
                        // The read-in filter has already removed rows whose chr maps to
                        // Chromosome.unknown, so every stored CHROM is a recognised chromosome.
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), Chromosome.get(values.get("chr")));
                        // POS comes from the end_pos column, parsed as an int.
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("POS"), values.get("end_pos").toInt());
                        // ALLELE is a one-element array holding only the ref column, with no
                        // alternate alleles. This is why annotate compares allele 0 alone.
                        record.set(GTBFormat.COORDINATE_FIELDS.getField("ALLELE"), new ByteCode[]{values.get("ref"),});

                        // Each score is parsed with toFloat and then stored in a float16 field, so
                        // the stored value can lose precision compared with the text.
                        record.set(FIELDS.getField("GC"), values.get("GC").toFloat());
                        record.set(FIELDS.getField("CpG"), values.get("CpG").toFloat());
                        record.set(FIELDS.getField("scoreSegDup"), values.get("scoreSegDup").toFloat());
                        record.set(FIELDS.getField("priPhCons"), values.get("priPhCons").toFloat());
                        record.set(FIELDS.getField("mamPhCons"), values.get("mamPhCons").toFloat());
                        record.set(FIELDS.getField("verPhCons"), values.get("verPhCons").toFloat());
                        record.set(FIELDS.getField("priPhyloP"), values.get("priPhyloP").toFloat());
                        record.set(FIELDS.getField("mamPhyloP"), values.get("mamPhyloP").toFloat());
                        record.set(FIELDS.getField("verPhyloP"), values.get("verPhyloP").toFloat());
                        record.set(FIELDS.getField("GerpN"), values.get("GerpN").toFloat());
                        record.set(FIELDS.getField("GerpS"), values.get("GerpS").toFloat());
                        // A "." in bStatistic becomes -1 and any other text goes through toInt, so
                        // "." gives -1 and "812" gives 812. No other column is checked for ".".
                        record.set(FIELDS.getField("bStatistic"), values.get("bStatistic").equals(".") ? -1 : values.get("bStatistic").toInt());
                        record.set(FIELDS.getField("fitCons_all"), values.get("fitCons_all").toFloat());
                        record.set(FIELDS.getField("SiPhy"), values.get("SiPhy").toFloat());
                    })
                    .addRecordFilter(record -> {
                        // without liftover every record is kept; otherwise records that cannot be mapped are dropped
                        if (this.liftover.get() == LiftOver.EMPTY) {
                            // Without liftover, records pass through unchanged.
                            return true;
                        }
                        // The coordinate is loaded from the CHROM and POS that the value converter
                        // just set, and is then mapped to the target build.
                        Coordinate coordinate = this.liftover.get().convertCoordinate(Coordinate.load(record));
                        // A null result or an unknown chromosome means the site has no position in
                        // the target build, so the record is dropped.
                        if ((coordinate != null) && (coordinate.getChromosome() != Chromosome.unknown)) {
                            // Overwrites CHROM and POS in place so the archive is keyed in
                            // target-build coordinates; ALLELE is left as read.
                            record.set(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), coordinate.getChromosome());
                            record.set(GTBFormat.COORDINATE_FIELDS.getField("POS"), coordinate.getPosition());

                            return true;
                        } else {
                            return false;
                        }
                    })
                    .addMeta("Database", "<Name=conservation,Source=\"" + this.inputFile.getFileName() + "\">")
                    .addMeta(FIELDS.getField("GC"), "<Type=float16,Description=\"Percent GC in a window of +/- 75bp.\">")
                    .addMeta(FIELDS.getField("CpG"), "<Type=float16,Description=\"Percent CpG in a window of +/- 75bp.\">")
                    .addMeta(FIELDS.getField("scoreSegDup"), "<Type=float16,Description=\"UCSC segmental duplication similarity, indicate the percent identity to the highest-similarity segmental duplication event.\">")
                    .addMeta(FIELDS.getField("priPhCons"), "<Type=float16,Description=\"Primate PhastCons conservation score (excl. human)." +
                            "PhastCons is a program for identifying evolutionarily conserved elements in " +
                            "a multiple alignment, given a phylogenetic tree.  It is based on a statistical model of sequence evolution called a phylogenetic hidden Markov model (phylo-HMM). " +
                            "PhastCons considers n species rather than two, it considers the phylogeny by which these species are related, " +
                            "and instead of measuring similarity/divergence simply in terms of percent identity, it uses statistical models of nucleotide substitution that allow for multiple substitutions per site and for unequal rates of substitution between different pairs of bases (e.g., a higher frequency of transitions than transversions).\">")
                    .addMeta(FIELDS.getField("mamPhCons"), "<Type=float16,Description=\"Mammalian PhastCons conservation score (excl. human).\">")
                    .addMeta(FIELDS.getField("verPhCons"), "<Type=float16,Description=\"Vertebrate PhastCons conservation score (excl. human).\">")
                    .addMeta(FIELDS.getField("priPhyloP"), "<Type=float16,Description=\"Primate PhyloP score (excl. human)." +
                            "phyloP scores measure evolutionary conservation at individual alignment sites. " +
                            "Interpretations of the scores are compared to the evolution that is expected under neutral drift. " +
                            "Positive scores — Measure conservation, which is slower evolution than expected, at sites that are predicted to be conserved. " +
                            "Negative scores — Measure acceleration, which is faster evolution than expected, at sites that are predicted to be fast-evolving. " +
                            "phyloP scores are useful to evaluate the signatures of selection at particular nucleotides or classes of nucleotides. " +
                            "For example, as with third codon positions, or first positions of miRNA target sites. " +
                            "The absolute values of phyloP scores represent –log p-values under a null hypothesis of neutral evolution.\">")
                    .addMeta(FIELDS.getField("mamPhyloP"), "<Type=float16,Description=\"Mammalian PhyloP score (excl. human).\">")
                    .addMeta(FIELDS.getField("verPhyloP"), "<Type=float16,Description=\"Vertebrate PhyloP score (excl. human).\">")
                    .addMeta(FIELDS.getField("GerpN"), "<Type=float16,Description=\"Neutral evolution score defined by GERP++." +
                            "GERP++, a tool for predicting toxicity of variation, predicts site conservation from the perspective of gene evolution rate. " +
                            "Specifically, it refers to the expected number of base replacement of the gene site minus the observed number of base replacement. " +
                            "It can be seen that the larger the score, the more conservative the site is." +
                            "\">")
                    .addMeta(FIELDS.getField("GerpS"), "<Type=float16,Description=\"Rejected Substitution' score defined by GERP++.\">")
                    .addMeta(FIELDS.getField("bStatistic"), "<Type=varInt32,Description=\"Background selection score. '-1' means missing.\">")
                    .addMeta(FIELDS.getField("fitCons_all"), "<Type=float16,Description=\"Fitness Consequences is a new computational method for estimating the probability that a point mutation at each position in a genome will influence fitness. " +
                            "These fitCons scores serve as evolution-based measures of potential genomic function.\">")
                    .addMeta(FIELDS.getField("SiPhy"), "<Type=float16,Description=\"SiPhy implements rigorous statistical tests to detect bases under selection from a multiple alignment data. " +
                            " It takes full advantage of deeply sequenced phylogenies to estimate both unlikely substitution patterns as well as slowdowns or accelerations in mutation rates.\">")
                    .convert();

            // The converted file is reloaded from disk so its order can be checked and its index
            // handled.
            GTBManager manager = GTBManager.load(this.outputFile);

            // Liftover can move records to other positions or chromosomes, so the written order is
            // tested rather than assumed. An unordered archive is sorted into the same outputFile
            // path.
            if (!manager.isOrdered(this.silent, this.nThreads)) {
                manager = GTBSorter.of(manager, this.outputFile)
                        .setThreads(this.nThreads)
                        .silent(this.silent)
                        .submit();
                // After sorting, a fresh index is rebuilt with the same thread and silence
                // settings, then saved and loaded into the new manager.
                manager.loadIndexer(
                        GTBIndexer.Builder.of(manager)
                                .setThreads(this.nThreads)
                                .silent(this.silent)
                                .rebuild()
                                .save()
                );
            } else {
                // An archive that is already ordered keeps its existing indexer, which is only
                // saved.
                manager.getIndexer().save();
            }

            // Wraps the final manager through the constructor with null fields, so the default
            // annotation fields apply.
            return new Conservation(manager);
        }
    }
}
