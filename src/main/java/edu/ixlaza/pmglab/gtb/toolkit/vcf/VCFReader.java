/*
 * Reads VCF records one at a time and turns each into a Variant. The Builder holds the input file,
 * an INFO parser and a factory of genotype parsers. instance(nParts) opens TextReaders that skip
 * the "##" lines, split on tabs and check the "#CHROM" line, collecting the individuals as they
 * go. All readers from one call share one VCFHeader and one INFO parser, but each gets its own
 * genotype parser.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.exception.InvalidVCFException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.AllINFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.INFOParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.StandardVCFGenotypeParser;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.Separator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Reads the variants of a VCF file (plain, gzip or BGZF). Each variant gets the properties "ID"
 * (text), "VCF::QUAL" and "VCF::FILTER" (bytes), "VCF::INFO" (the entries kept by the INFO parser,
 * unless it keeps none) and the genotypes of the genotype parser.
 */
public class VCFReader implements Closeable {
    /**
     * Expected names of the first eight header columns, in order; the ninth must be FORMAT and any
     * later column is an individual.
     */
    private static final String[] COLUMNS = {"CHROM", "POS", "ID", "REF", "ALT", "QUAL", "FILTER", "INFO"};

    final TextReader reader;
    /**
     * Refilled by every read, so Bytes taken from it change on the next call; QUAL and FILTER are
     * detached before the variant keeps them.
     */
    final TextRecord record;
    final VCFHeader header;
    final INFOParser infoParser;
    final IGenotypeParser genotypeParser;
    /**
     * Scratch list of the individuals' columns, refilled on each read and handed to the genotype
     * parser, so one reader must not be read from two threads at once.
     */
    final List<Bytes> samples = new List<>();

    private VCFReader(TextReader reader, VCFHeader header, INFOParser infoParser, IGenotypeParser genotypeParser) {
        this.reader = reader;
        this.record = reader.getRecord();
        this.header = header;
        this.infoParser = infoParser;
        this.genotypeParser = genotypeParser;
    }

    public static Builder setInput(String file) throws IOException {
        return new Builder(LiveFile.of(file));
    }

    public static Builder setInput(File file) throws IOException {
        return new Builder(LiveFile.of(file));
    }

    public static Builder setInput(LiveFile file) {
        return new Builder(file);
    }

    public VCFHeader getHeader() {
        return header;
    }

    public IndexableSet<String> getIndividuals() {
        return header.getIndividuals();
    }

    public ICCFMeta getMeta() {
        return header.getMeta();
    }

    /**
     * @return the next variant, or null at the end of the file
     */
    public Variant read() throws IOException {
        if (!reader.read(record)) {
            return null;
        }

        Variant variant = new Variant(Chromosome.get(record.get(0).toString()), record.get(1).toInt());
        variant.setProperty("ID", record.get(2).toString());

        Bytes ref = record.get(3);
        Bytes alt = record.get(4);
        variant.addAllele(ref.toString());
        int numOfAlleles = 1;
        // An ALT of exactly "." adds no allele. Otherwise ALT is cut at each comma, and i running
        // up to alt.length() closes the last piece: "T,G" adds "T" at i=1 and "G" at i=3, so
        // numOfAlleles is 3 with REF.
        if (!(alt.length() == 1 && alt.fastByteAt(0) == '.')) {
            int start = 0;
            for (int i = 0; i <= alt.length(); i++) {
                if (i == alt.length() || alt.fastByteAt(i) == ',') {
                    variant.addAllele(alt.subBytes(start, i).toString());
                    numOfAlleles++;
                    start = i + 1;
                }
            }
        }

        // numOfAlleles counts every allele added, so a variant holding a different count is
        // rejected as having a duplicated allele, as with REF A and ALT A.
        if (variant.numOfAlleles() != numOfAlleles) {
            throw new InvalidVCFException("Variant " + variant.getCoordinate() + " contains duplicated alleles: " + ref + " " + alt);
        }

        variant.setProperty("VCF::QUAL", record.get(5).detach());
        variant.setProperty("VCF::FILTER", record.get(6).detach());
        // A null map, as from IgnoreINFOParser, leaves the variant without VCF::INFO; an empty map
        // is still stored.
        Map<String, Bytes> info = infoParser.parse(record.get(7));
        if (info != null) {
            variant.setProperty("VCF::INFO", info);
        }

        // With no individuals in the header, FORMAT and later columns are not read and the variant
        // gets no genotypes. Otherwise columns 9 onward go to the parser with FORMAT and the
        // allele count, which bounds the allele indexes it accepts.
        if (header.getIndividuals().size() > 0) {
            samples.clear();
            for (int i = 9; i < record.size(); i++) {
                samples.add(record.get(i));
            }
            variant.setGenotypes(genotypeParser.parse(record.get(8), samples, numOfAlleles));
        }

        return variant;
    }

    /**
     * @return the position of the next record in the file
     */
    public long tell() {
        return reader.tell();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public static class Builder {
        final LiveFile file;
        INFOParser infoParser = AllINFOParser.INSTANCE;
        /**
         * A factory rather than a parser, since a parser serves one reader at a time and each
         * reader made by instance(nParts) needs its own. The default does not force genotypes to
         * unphased.
         */
        IntFunction<IGenotypeParser> genotypeParser = numOfIndividuals -> new StandardVCFGenotypeParser(numOfIndividuals, false);

        private Builder(LiveFile file) {
            this.file = file;
        }

        public LiveFile getFile() {
            return file;
        }

        /**
         * Null restores {@link AllINFOParser}.
         */
        public Builder setInfoParser(INFOParser infoParser) {
            this.infoParser = infoParser == null ? AllINFOParser.INSTANCE : infoParser;
            return this;
        }

        /**
         * @param genotypeParser makes the genotype parser of a reader from the number of individuals;
         *                       null restores {@link StandardVCFGenotypeParser}
         */
        public Builder setGenotypeParser(IntFunction<IGenotypeParser> genotypeParser) {
            this.genotypeParser = genotypeParser == null ? numOfIndividuals -> new StandardVCFGenotypeParser(numOfIndividuals, false) : genotypeParser;
            return this;
        }

        public VCFReader instance() throws IOException {
            return instance(1).fastGet(0);
        }

        /**
         * Splits the records into nParts readers, each with its own genotype parser (see
         * {@link TextReader.Builder#instance(int)}: a compressed file gives one reader).
         */
        public List<VCFReader> instance(int nParts) throws IOException {
            IndexableSet<String> individuals = new LinkedSet<>();
            List<TextReader> readers = TextReader.setInput(file)
                    .setMetadataParser(IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN)
                    .setSeparator(Separator.TAB)
                    .setHeaderParser((data, separator, columns) -> {
                        // The header line must start with '#', which is dropped before the line is
                        // split on tabs.
                        if (!data.startsWith((byte) '#')) {
                            throw new InvalidVCFException("The VCF file " + file + " has no header line (#CHROM POS ID REF ALT QUAL FILTER INFO ...)");
                        }

                        List<Bytes> names = separator.accept(data.subBytes(1));
                        for (int i = 0; i < names.size(); i++) {
                            String name = names.fastGet(i).toString();
                            // && binds tighter than ||: columns 1 to 8 must equal COLUMNS and
                            // column 9 must be FORMAT. In "#CHROM ... INFO FORMAT S1 S2", S1 and
                            // S2 sit at i = 9 and 10.
                            if (i < COLUMNS.length && !name.equals(COLUMNS[i]) || i == COLUMNS.length && !name.equals("FORMAT")) {
                                throw new InvalidVCFException("Invalid VCF header line of " + file + ": column " + (i + 1) + " is " + name + ", expected " + (i < COLUMNS.length ? COLUMNS[i] : "FORMAT"));
                            }

                            // Names after FORMAT are individuals, kept in column order, which is
                            // the order of the values given to the genotype parser; an empty,
                            // white-spaced or repeated name stops the build.
                            if (i > COLUMNS.length) {
                                if (!VCFHeader.isValidIndividual(name)) {
                                    throw new InvalidIndividualException("Invalid individual: " + name);
                                }
                                if (individuals.contains(name)) {
                                    throw new InvalidIndividualException("Duplicated individual: " + name);
                                }
                                individuals.add(name);
                            }
                            columns.add(name);
                        }

                        // Exactly eight columns pass, giving a file with no FORMAT or individuals;
                        // fewer fail, but a misnamed column fails first inside the loop.
                        if (names.size() < COLUMNS.length) {
                            throw new InvalidVCFException("Invalid VCF header line of " + file + ": at least 8 columns are required");
                        }

                        return true;
                    })
                    .instance(nParts);

            // The meta lines come from the first reader; the individuals are wrapped unmodifiable
            // because every reader shares them.
            VCFHeader header = new VCFHeader(readers.fastGet(0).getMeta(), individuals.asUnmodifiable());
            List<VCFReader> vcfReaders = new List<>(readers.size());
            for (TextReader reader : readers) {
                // Each reader asks the factory for a parser sized to the number of individuals,
                // while the one INFO parser is shared by all.
                vcfReaders.add(new VCFReader(reader, header, infoParser, genotypeParser.apply(individuals.size())));
            }
            return vcfReaders;
        }
    }
}
