/*
 * Reads the variants of a VCF file and hands them out through one or more producers. builder()
 * gives every reader the same INFO and genotype parser settings, so the header read by
 * getIndividuals and the records read by getReaders are parsed alike. Each producer's read pulls
 * variants from its part reader until one passes every pre-filter and then every filter. The
 * pre-filter and filter lists belong to this option and are used by every producer that getReaders
 * returns.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFReader;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.IGenotypeParser;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.parser.INFOParser;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.function.IntFunction;

/**
 * Reads the variants of a VCF file. Each variant is first passed through the
 * pre-filters, which may change it or drop it (by returning null), then through the filters.
 */
public class VCFInputOption implements InputOption<Variant, LiveFile, String> {
    final LiveFile file;
    final List<ILiteConverter<Variant, Variant>> preFilters = new List<>();
    final List<IFilter<Variant>> filters = new List<>();
    /**
     * Null keeps the reader builder's own INFO parser, because builder() sets it only when it is
     * non-null.
     */
    INFOParser infoParser;
    /**
     * Same rule as infoParser: when null, the builder is left unchanged.
     */
    IntFunction<IGenotypeParser> genotypeParser;

    public VCFInputOption(String input) throws IOException {
        this(LiveFile.of(input));
    }

    public VCFInputOption(File input) throws IOException {
        this(LiveFile.of(input));
    }

    /**
     * Rejects a null file here, so the failure shows at construction rather than at the first
     * read.
     */
    public VCFInputOption(LiveFile input) {
        if (input == null) {
            throw new NullPointerException("Invalid input file: null");
        }

        this.file = input;
    }

    public VCFInputOption setInfoParser(INFOParser parser) {
        this.infoParser = parser;
        return this;
    }

    public VCFInputOption setGenotypeParser(IntFunction<IGenotypeParser> parser) {
        this.genotypeParser = parser;
        return this;
    }

    /**
     * @param preFilter changes a variant, or drops it by returning null
     */
    public VCFInputOption addInputPreFilter(ILiteConverter<Variant, Variant> preFilter) {
        if (preFilter != null) {
            preFilters.add(preFilter);
        }

        return this;
    }

    /**
     * Each call starts a new builder, so every reader it creates is independent.
     */
    private VCFReader.Builder builder() {
        VCFReader.Builder builder = VCFReader.setInput(file);

        if (infoParser != null) {
            builder.setInfoParser(infoParser);
        }

        if (genotypeParser != null) {
            builder.setGenotypeParser(genotypeParser);
        }

        return builder;
    }

    /**
     * @return the individuals of the VCF header
     */
    public IndexableSet<String> getIndividuals() throws IOException {
        // try-with-resources closes the reader opened just to read the header.
        try (VCFReader reader = builder().instance()) {
            return reader.getIndividuals();
        }
    }

    @Override
    public LiveFile getSource() {
        return file;
    }

    @Override
    public Iterable<String> getAllFields() {
        // Reports no named fields, and numOfFields returns 0 to match.
        return List.EMPTY();
    }

    @Override
    public int numOfFields() {
        return 0;
    }

    @Override
    public VCFInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }

        return this;
    }

    @Override
    public VCFInputOption addFilters(Iterable<IFilter<Variant>> filters) {
        // A null collection is ignored, and addFilter skips any null elements.
        if (filters != null) {
            for (IFilter<Variant> filter : filters) {
                addFilter(filter);
            }
        }

        return this;
    }

    @Override
    public VCFInputOption clearFilters() {
        // Only the filters are cleared; the pre-filters stay in place.
        filters.clear();
        return this;
    }

    /**
     * Splits the records into at most nParts producers (a compressed file gives one).
     */
    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        // apply wraps each part reader in a producer that runs the pre-filters and filters below.
        return builder().instance(nParts).apply(reader -> new InputProducer<Variant>() {
            @Override
            public Variant read() throws IOException {
                Variant variant;

                // The label lets a dropped variant skip straight to the next variant from the
                // reader.
                next:
                while ((variant = reader.read()) != null) {
                    for (ILiteConverter<Variant, Variant> preFilter : preFilters) {
                        // Each pre-filter gets the previous one's result, so their order matters:
                        // with A then B added, B sees what A returned.
                        variant = preFilter.converter(variant);

                        if (variant == null) {
                            continue next;
                        }
                    }

                    // Filters see the variant as the pre-filters changed it, and a single false
                    // drops it.
                    for (IFilter<Variant> filter : filters) {
                        if (!filter.filter(variant)) {
                            continue next;
                        }
                    }

                    return variant;
                }

                // Null marks the end of this producer's part.
                return null;
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        });
    }
}
