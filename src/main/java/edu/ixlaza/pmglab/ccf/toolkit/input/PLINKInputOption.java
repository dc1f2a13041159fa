/*
 * Exposes a PLINK dataset (BED or PGEN) as a source of Variants that can be read in parallel
 * parts. Fields, metadata, record counts and sample names come straight from the loaded PLINKFile.
 * A Pointer over the variant index range can narrow which records are read. getReaders builds
 * PLINK readers for that range with or without genotypes, splits them into parts, and wraps each
 * part so that liftover and then every filter are applied before a variant is returned.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.pointer.Pointer;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKFile;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKReader;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKType;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PLINKInputOption implements InputOption<Variant, PLINKFile, FieldMeta> {
    final PLINKFile file;
    final List<IFilter<Variant>> filters = new List<>();
    final boolean loadGenotype;
    /**
     * Holds the range of variant indexes to read, starting as all of [0, numOfVariants) and
     * narrowed by limit(); getReaders passes its available range to the readers.
     */
    final Pointer pointer;
    LiftOver liftover = null;

    public PLINKInputOption(String input) throws IOException {
        this(input, true);
    }

    public PLINKInputOption(String input, boolean loadGenotype) throws IOException {
        // BED is checked before PGEN, so when both files exist under the same prefix the BED set
        // is loaded.
        if (LiveFile.exists(input + ".bed")) {
            this.file = PLINKFile.load(input, PLINKType.BED);
        } else if (LiveFile.exists(input + ".pgen")) {
            this.file = PLINKFile.load(input, PLINKType.PGEN);
        } else {
            throw new FileNotFoundException(input + ".bed or " + input + ".pgen");
        }
        this.loadGenotype = loadGenotype;
        // The pointer is sized from the variant count, so index limits are applied against the
        // whole file.
        this.pointer = new Pointer(this.file.numOfVariants());
    }

    public PLINKInputOption(String input, PLINKType type) throws IOException {
        this(PLINKFile.load(input, type), true);
    }

    public PLINKInputOption(String input, PLINKType type, boolean loadGenotype) throws IOException {
        this(PLINKFile.load(input, type), loadGenotype);
    }

    public PLINKInputOption(PLINKFile input) {
        this(input, true);
    }

    /**
     * Every other constructor ends here or repeats these steps; a null file is rejected at once
     * rather than on first read.
     */
    public PLINKInputOption(PLINKFile input, boolean loadGenotype) {
        if (input == null) {
            throw new NullPointerException("Invalid input file: null");
        }

        this.file = input;
        this.loadGenotype = loadGenotype;
        this.pointer = new Pointer(this.file.numOfVariants());
    }

    /**
     * set liftOver option
     *
     * @param liftOver liftOver
     * @return this option
     */
    public PLINKInputOption liftover(LiftOver liftOver) {
        // As in the MAF option, LiftOver.ITSELF is stored as null and turns conversion off.
        if (liftOver != null && liftOver != LiftOver.ITSELF) {
            this.liftover = liftOver;
        } else {
            this.liftover = null;
        }

        return this;
    }

    /**
     * only load interval
     *
     * @param start interval start
     * @param end   interval end
     * @return this option
     */
    public PLINKInputOption limit(long start, long end) {
        // Narrows the variant index range used by later getReaders calls; readers already created
        // keep their own range.
        this.pointer.limit(start, end);
        return this;
    }

    /**
     * only load interval
     *
     * @return this option
     */
    public PLINKInputOption limit(LongInterval interval) {
        this.pointer.limit(interval);
        return this;
    }

    /**
     * get input source instance
     *
     * @return input source instance
     */
    @Override
    public PLINKFile getSource() throws IOException {
        return this.file;
    }

    /**
     * get field details
     *
     * @return read-only field information
     */
    @Override
    public IFieldCollection getAllFields() {
        return this.file.getAllFields();
    }

    /**
     * get number of records
     *
     * @return number of records. If this value < 0, it means unknown records size
     */
    @Override
    public long numOfRecords() {
        // Reports every variant in the file and ignores any limit set on the pointer.
        return this.file.numOfVariants();
    }

    /**
     * get number of fields
     *
     * @return number of fields
     */
    @Override
    public int numOfFields() throws IOException {
        // Counted from the file's indexer, not from the collection returned by getAllFields.
        return this.file.getIndexer().numOfFields();
    }

    /**
     * get file meta information
     *
     * @return meta of file
     */
    @Override
    public ICCFMeta getMeta() {
        return this.file.getMeta();
    }

    /**
     * add a filter
     *
     * @param filter record filter
     * @return this option
     */
    @Override
    public PLINKInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /**
     * add filters
     *
     * @param filters record filters
     * @return this option
     */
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

    /**
     * clear all filters
     *
     * @return this option
     */
    @Override
    public PLINKInputOption clearFilters() {
        this.filters.clear();
        // The index limit is reset together with the filters, so after this call the whole file is
        // read.
        this.pointer.clearLimit();

        return this;
    }

    /**
     * get file reader
     *
     * @return split readers
     */
    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        List<InputProducer<Variant>> producers = new List<>();
        // Genotype loading and the pointer range are applied before splitting, so the nParts
        // readers divide only the limited range.
        List<PLINKReader> readers = this.file.instance(loadGenotype).limit(pointer.available()).part(nParts);

        for (PLINKReader reader : readers) {
            producers.add(new InputProducer<Variant>() {
                @Override
                public Variant read() throws IOException {
                    Variant variant;
                    message:
                    while ((variant = reader.read()) != null) {
                        // A variant the liftover cannot map comes back as null and is skipped
                        // rather than returned.
                        if (liftover != null) {
                            variant = liftover.convert(variant);
                            if (variant == null) {
                                continue;
                            }
                        }

                        if (filters.size() <= 0) {
                            return variant;
                        }

                        // All filters must accept the variant; one rejection continues the outer
                        // loop with the next record.
                        for (IFilter<Variant> filter : filters) {
                            if (!filter.filter(variant)) {
                                continue message;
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

        return producers;
    }

    public IndexableSet<String> getIndividuals() {
        // Without genotype loading an empty set is returned, so callers see no samples even if the
        // file defines some.
        if (this.loadGenotype) {
            return this.file.getIndividuals();
        }
        return IndexableSet.EMPTY();
    }
}
