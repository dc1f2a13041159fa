package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.pointer.Pointer;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Input option that reads GTB variant records.
 * <p>
 * A source may be a GTB path, {@link LiveFile}, {@link CCFTable},
 * {@link GTBManager}, or an existing {@link GTBReaderOption}. Filters operate on
 * {@link Variant}; optional coordinate selection and liftover are applied as
 * part of GTB-specific reading.
 */
public class GTBInputOption implements InputOption<Variant, GTBReaderOption, FieldMeta> {
    final GTBReaderOption option;
    final List<IFilter<Variant>> filters = new List<>();
    final Pointer pointer;
    /**
     * Null means no conversion. liftover() maps the identity converter to null so reading skips
     * the per-variant convert call.
     */
    LiftOver liftover = null;
    /**
     * Null disables coordinate selection. The map is kept by reference and consulted only when
     * getReaders runs.
     */
    Map<Chromosome, List<IntInterval>> coordinates;

    /**
     * Creates an option from a GTB path.
     *
     * @param input GTB file path
     * @throws IOException if the reader option cannot be created
     */
    public GTBInputOption(String input) throws IOException {
        this.option = new GTBReaderOption(input);
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from a GTB file object.
     *
     * @param input GTB file
     * @throws IOException if the reader option cannot be created
     */
    public GTBInputOption(File input) throws IOException {
        this.option = new GTBReaderOption(input);
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from an existing live GTB file.
     *
     * @param input GTB file
     * @throws IOException if the reader option cannot be created
     */
    public GTBInputOption(LiveFile input) throws IOException {
        this.option = new GTBReaderOption(input);
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from an already opened CCF-backed GTB source.
     *
     * @param input CCF source
     */
    public GTBInputOption(CCFTable input) {
        this.option = new GTBReaderOption(new GTBManager(input));
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from a GTB manager.
     *
     * @param input GTB manager
     */
    public GTBInputOption(GTBManager input) {
        this.option = new GTBReaderOption(input);
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from a prepared GTB reader option.
     *
     * @param option GTB reader option
     */
    public GTBInputOption(GTBReaderOption option) {
        if (option == null) {
            throw new NullPointerException("Invalid input option: null");
        } else {
            this.option = option;
        }

        this.pointer = new Pointer(this.option.numOfRecords());
    }

    /**
     * Limits input to a half-open record-index range.
     *
     * @param start inclusive start index
     * @param end   exclusive end index
     * @return this option
     */
    public GTBInputOption limit(long start, long end) {
        this.pointer.limit(start, end);
        return this;
    }

    /**
     * Limits input to a record-index interval.
     *
     * @param interval record-index interval
     * @return this option
     */
    public GTBInputOption limit(LongInterval interval) {
        this.pointer.limit(interval);
        return this;
    }

    /**
     * Selects genomic coordinates.
     *
     * @param coordinates coordinate intervals
     * @return this option
     */
    public GTBInputOption selectCoordinates(Map<Chromosome, List<IntInterval>> coordinates) {
        // Stored by reference, not copied. Passing null turns selection off for readers created
        // afterwards.
        this.coordinates = coordinates;
        return this;
    }

    /**
     * Configures liftover processing.
     *
     * @param liftOver liftover converter; identity means no conversion
     * @return this option
     */
    public GTBInputOption liftover(LiftOver liftOver) {
        // Both null and the identity converter leave liftover off.
        if (liftOver != null && liftOver != LiftOver.ITSELF) {
            this.liftover = liftOver;
        } else {
            this.liftover = null;
        }

        return this;
    }

    /**
     * Returns the underlying GTB reader option.
     *
     * @return GTB reader option
     */
    @Override
    public GTBReaderOption getSource() {
        return option;
    }

    @Override
    public IFieldCollection getAllFields() {
        return option.getAllFields();
    }

    @Override
    public long numOfRecords() {
        return option.numOfRecords();
    }

    @Override
    public int numOfFields() throws IOException {
        return option.numOfFields();
    }

    @Override
    public ICCFMeta getMeta() {
        return option.getTable().getMeta();
    }

    @Override
    public GTBInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public GTBInputOption addFilters(Iterable<IFilter<Variant>> filters) {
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
     * Clears filters and limits.
     *
     * @return this option
     */
    @Override
    public GTBInputOption clearFilters() {
        // Resets the filters and the record limit. Coordinate selection and liftover stay as
        // configured.
        this.filters.clear();
        this.pointer.clearLimit();
        return this;
    }

    /**
     * Splits the source into GTB reader producers.
     *
     * @param nParts requested producer count
     * @return producer list
     * @throws IOException if a reader cannot be created
     */
    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        List<InputProducer<Variant>> producers = new List<>();
        // Limit first, then split, so the parts divide only the limited range.
        List<GTBReader> readers = new GTBReader(option)
                .limit(pointer.available())
                .part(nParts);

        for (GTBReader reader : readers) {
            final GTBFilter filter;

            // A coordinate filter is built per reader and bounded to that reader's range, so each
            // producer yields only indices inside its own part.
            if (coordinates != null) {
                filter = new GTBFilter(option.getGTBManager())
                        .limit(reader.available())
                        .addCoordinateFilter(coordinates);
            } else {
                filter = null;
            }

            producers.add(new InputProducer<Variant>() {
                @Override
                public Variant read() throws IOException {
                    // Without coordinate selection, variants are read sequentially.
                    if (filter == null) {
                        Variant variant;

                        nextStream:
                        while ((variant = reader.read()) != null) {
                            if (liftover != null) {
                                // A null result means the variant could not be converted. It is
                                // dropped before any record filter sees it.
                                variant = liftover.convert(variant);
                                if (variant == null) {
                                    continue;
                                }
                            }

                            // With no filters, every converted variant is returned as is.
                            if (filters.size() <= 0) {
                                return variant;
                            }

                            // Record filters see the variant after liftover, so they test the
                            // converted coordinates.
                            for (IFilter<Variant> filter : filters) {
                                if (!filter.filter(variant)) {
                                    continue nextStream;
                                }
                            }

                            return variant;
                        }
                    } else {
                        // With coordinate selection, the filter yields matching record indices one
                        // at a time and -1 once none remain.
                        long pointer;

                        nextStream:
                        while ((pointer = filter.filter()) != -1) {
                            // The reader jumps to each selected index rather than scanning records
                            // that fall between them.
                            reader.seek(pointer);
                            Variant variant = reader.read();

                            if (liftover != null) {
                                variant = liftover.convert(variant);
                                if (variant == null) {
                                    continue;
                                }
                            }

                            if (filters.size() <= 0) {
                                return variant;
                            }

                            // Inside this loop the name filter refers to the record filter, not
                            // the GTBFilter declared in getReaders.
                            for (IFilter<Variant> filter : filters) {
                                if (!filter.filter(variant)) {
                                    continue nextStream;
                                }
                            }

                            return variant;
                        }
                    }

                    // Null when either path runs out of variants.
                    return null;
                }

                @Override
                public long tell() {
                    // Under coordinate selection this is the position after the last seek and
                    // read, not a count of returned variants.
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

    /**
     * Returns individuals recorded in the GTB source.
     *
     * @return individual identifiers
     */
    public IndexableSet<String> getIndividuals() {
        return option.getIndividuals();
    }
}
