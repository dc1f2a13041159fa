/*
 * Adapts PLINK genotype files to InputOption and yields Variant objects. The PLINKFile is either
 * found by probing file extensions or passed in, and loadGenotype is passed to file.instance
 * whenever readers are made. getReaders splits a PLINKReader into nParts part readers. If a
 * GTBFilter builder made from the file's indexer has conditions, each part seeks to pointers from
 * its own filter; otherwise it reads in order. Each variant is lifted over when a LiftOver is set
 * and must then pass every predicate; read returns null when the part is exhausted.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKFile;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKReader;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKType;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PLINKInputOption implements InputOption<Variant, PLINKFile, FieldMeta> {
    // binary file
    final PLINKFile file;
    // for filter
    final List<IFilter<Variant>> filters = new List<>();
    /**
     * Fixed at construction; passed to file.instance on every getReaders call and checked by
     * getIndividuals.
     */
    final boolean loadGenotype;
    GTBFilter.Builder filter;
    // for liftover
    LiftOver liftover = null;

    public PLINKInputOption(String input) throws IOException {
        this(input, true);
    }

    public PLINKInputOption(String input, boolean loadGenotype) throws IOException {
        // The .bed file is probed first, so if both files exist the BED type wins. For example,
        // input "cohort" checks cohort.bed, then cohort.pgen, and throws naming both if neither
        // exists.
        if (LiveFile.exists(input + ".bed")) {
            file = PLINKFile.load(input, PLINKType.BED);
        } else if (LiveFile.exists(input + ".pgen")) {
            file = PLINKFile.load(input, PLINKType.PGEN);
        } else {
            throw new FileNotFoundException(input + ".bed or " + input + ".pgen");
        }

        this.loadGenotype = loadGenotype;
    }

    public PLINKInputOption(String input, PLINKType type) throws IOException {
        // Constructors that are given a type skip probing and load genotypes unless told
        // otherwise.
        this(PLINKFile.load(input, type), true);
    }

    public PLINKInputOption(String input, PLINKType type, boolean loadGenotype) throws IOException {
        this(PLINKFile.load(input, type), loadGenotype);
    }

    public PLINKInputOption(PLINKFile input) {
        this(input, true);
    }

    public PLINKInputOption(PLINKFile input, boolean loadGenotype) {
        if (input == null) {
            throw new NullPointerException("Invalid input file: null");
        }

        this.file = input;
        this.loadGenotype = loadGenotype;
    }

    public PLINKInputOption liftover(LiftOver liftOver) {
        // Null or LiftOver.ITSELF disables conversion, so the read loops skip it.
        if (liftOver == null || liftOver == LiftOver.ITSELF) {
            liftover = null;
            return this;
        }
        liftover = liftOver;
        return this;
    }

    /**
     * Creates the filter builder on first use and lets the consumer configure it.
     */
    public PLINKInputOption setPlinkFilter(Configurator<GTBFilter.Builder> consumer) throws IOException {
        if (consumer != null) {
            // The builder is made once from the file's indexer and kept, so repeated calls keep
            // configuring the same builder; a null consumer does nothing.
            if (this.filter == null) {
                this.filter = new GTBFilter.Builder(this.file.getIndexer());
            }
            consumer.configure(this.filter);
        }
        return this;
    }

    @Override
    public PLINKFile getSource() throws IOException {
        return this.file;
    }

    @Override
    public IFieldCollection getAllFields() {
        return this.file.getAllFields();
    }

    @Override
    public long numOfRecords() {
        // Counts the file's variants, regardless of any filters or liftover.
        return this.file.numOfVariants();
    }

    @Override
    public int numOfFields() throws IOException {
        // The field count comes from the indexer, the same object the filter builder is made from.
        return this.file.getIndexer().numOfFields();
    }

    @Override
    public ICCFMeta getMeta() {
        return this.file.getMeta();
    }

    @Override
    public PLINKInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public PLINKInputOption addFilters(Iterable<IFilter<Variant>> filters) {
        if (filters != null) {
            for (IFilter<Variant> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    @Override
    public PLINKInputOption clearFilters() {
        // Resets the builder and the predicates but keeps the liftover.
        this.filter = null;
        filters.clear();
        return this;
    }

    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        List<InputProducer<Variant>> producers = new List<>();

        if (this.filter != null && !this.filter.isEmpty()) {
            // Here the part readers are not narrowed to a pointer range first; each part's filter
            // is instead limited by that part's available().
            List<PLINKReader> readers = this.file.instance(loadGenotype).part(nParts, true);

            for (PLINKReader reader : readers) {
                GTBFilter filter = this.filter.build().limit(reader.available());

                producers.add(new InputProducer<Variant>() {
                    @Override
                    public Variant read() throws IOException {
                        long pointer;
                        CHECK:
                        while ((pointer = filter.filter()) != -1) {
                            reader.seek(pointer);
                            Variant variant = reader.read();

                            if (liftover != null) {
                                // A null from convert skips the variant; the unlabelled continue
                                // goes to the next pointer, just as continue CHECK would.
                                variant = liftover.convert(variant);

                                if (variant == null) {
                                    continue;
                                }
                            }

                            if (filters.size() > 0) {
                                // Predicates see the lifted-over variant; the first rejection
                                // moves on to the next pointer.
                                for (IFilter<Variant> filter : filters) {
                                    if (!filter.filter(variant)) {
                                        continue CHECK;
                                    }
                                }
                            }

                            return variant;
                        }
                        return null;
                    }

                    @Override
                    public long tell() {
                        return reader.tell();
                    }

                    @Override
                    public void close() throws IOException {
                        reader.close();
                        // Closing a producer also closes the filter built for its part.
                        filter.close();
                    }
                });
            }
        } else {
            // Without conditions the readers from file.instance are split into nParts and read in
            // order.
            List<PLINKReader> readers = this.file.instance(loadGenotype).part(nParts, true);

            for (PLINKReader reader : readers) {
                producers.add(new InputProducer<Variant>() {
                    @Override
                    public Variant read() throws IOException {
                        Variant variant;
                        CHECK:
                        while ((variant = reader.read()) != null) {
                            if (liftover != null) {
                                variant = liftover.convert(variant);

                                if (variant == null) {
                                    continue;
                                }
                            }

                            if (filters.size() > 0) {
                                for (IFilter<Variant> filter : filters) {
                                    if (!filter.filter(variant)) {
                                        continue CHECK;
                                    }
                                }
                            }

                            return variant;
                        }
                        return null;
                    }

                    @Override
                    public long tell() {
                        return reader.tell();
                    }

                    @Override
                    public void close() throws IOException {
                        reader.close();
                    }
                });
            }
        }

        return producers;
    }

    public IndexableSet<String> getIndividuals() {
        // Samples are reported only when genotypes are loaded; otherwise an empty set is returned.
        if (this.loadGenotype) {
            return this.file.getIndividuals();
        }
        return IndexableSet.EMPTY();
    }
}
