package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.pointer.Pointer;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

/**
 * Input option that reads CCF records.
 * <p>
 * A source may be a CCF path, {@link LiveFile}, {@link CCFTable}, or an existing
 * {@link IReaderOption}. Filters use {@link BoxRecord}.
 */
public class CCFInputOption implements InputOption<BoxRecord, IReaderOption<?>, FieldMeta> {
    final IReaderOption<?> option;
    final List<IFilter<BoxRecord>> filters = new List<>();
    /**
     * Starts out spanning every record. limit narrows it, and getReaders reads only
     * pointer.available().
     */
    final Pointer pointer;

    /**
     * Creates an option from a CCF path.
     *
     * @param input CCF file path
     * @throws IOException if the reader option cannot be created
     */
    public CCFInputOption(String input) throws IOException {
        this.option = new ReaderOption(input)
                .addAllFields();
        // The record count is taken once, when the option is built.
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from a CCF file object.
     *
     * @param input CCF file
     * @throws IOException if the reader option cannot be created
     */
    public CCFInputOption(File input) throws IOException {
        this.option = new ReaderOption(input)
                .addAllFields();
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from an existing live CCF file.
     *
     * @param input CCF file
     * @throws IOException if the reader option cannot be created
     */
    public CCFInputOption(LiveFile input) throws IOException {
        this.option = new ReaderOption(input)
                .addAllFields();
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from an already opened CCF source.
     *
     * @param input CCF source
     */
    public CCFInputOption(CCFTable input) {
        this.option = new ReaderOption(input)
                .addAllFields();
        this.pointer = new Pointer(option.numOfRecords());
    }

    /**
     * Creates an option from a prepared reader option.
     *
     * @param option CCF reader option
     */
    public CCFInputOption(IReaderOption<?> option) {
        if (option == null) {
            throw new NullPointerException("Invalid reader option: null");
        } else {
            this.option = option;
        }

        // The count comes from the supplied option as it stands now. Fields added to it later are
        // not reflected in the pointer.
        this.pointer = new Pointer(this.option.numOfRecords());
    }

    /**
     * Limits input to a half-open record-index range.
     *
     * @param start inclusive start index
     * @param end   exclusive end index
     * @return this option
     */
    public CCFInputOption limit(long start, long end) {
        // Affects only readers created by later getReaders calls; producers that already exist
        // keep their range.
        this.pointer.limit(start, end);
        return this;
    }

    /**
     * Limits input to a record-index interval.
     *
     * @param interval record-index interval
     * @return this option
     */
    public CCFInputOption limit(LongInterval interval) {
        this.pointer.limit(interval);
        return this;
    }

    /**
     * Returns the underlying reader option.
     *
     * @return CCF reader option
     */
    @Override
    public IReaderOption<?> getSource() {
        return option;
    }

    /**
     * Returns all fields exposed by the source.
     *
     * @return field collection
     */
    @Override
    public IFieldCollection getAllFields() {
        return option.getAllFields();
    }

    /**
     * Returns the record count of the source.
     *
     * @return record count
     */
    @Override
    public long numOfRecords() {
        return option.numOfRecords();
    }

    /**
     * Returns the number of fields exposed by the source.
     *
     * @return field count
     */
    @Override
    public int numOfFields() {
        return option.numOfFields();
    }

    /**
     * Returns the source CCF metadata.
     *
     * @return CCF metadata
     */
    @Override
    public ICCFMeta getMeta() {
        return option.getTable().getMeta();
    }

    /**
     * Adds one record filter.
     *
     * @param filter record filter
     * @return this option
     */
    @Override
    public CCFInputOption addFilter(IFilter<BoxRecord> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public CCFInputOption addFilters(Iterable<IFilter<BoxRecord>> filters) {
        if (filters != null) {
            for (IFilter<BoxRecord> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    /**
     * Clears record filters and limits.
     *
     * @return this option
     */
    @Override
    public CCFInputOption clearFilters() {
        // Unlike the BigBed and BigWig options, this also drops the record-range limit.
        this.filters.clear();
        this.pointer.clearLimit();
        return this;
    }

    /**
     * Splits the source into CCF reader producers.
     *
     * @param nParts requested producer count
     * @return producer list
     * @throws IOException if a reader cannot be created
     */
    @Override
    public List<InputProducer<BoxRecord>> getReaders(int nParts) throws IOException {
        List<InputProducer<BoxRecord>> producers = new List<>();
        // The limit is applied before splitting, so the nParts parts together cover only the
        // limited range.
        List<CCFReader> readers = new CCFReader(option)
                .limit(pointer.available())
                .part(nParts);

        for (CCFReader reader : readers) {
            producers.add(new InputProducer<BoxRecord>() {
                // The reader's own record is reused for every read. A returned record is
                // overwritten by the next read and emptied by close.
                final BoxRecord input = reader.getRecord();

                @Override
                public BoxRecord read() throws IOException {
                    nextStream:
                    while (reader.read(input)) {
                        // Filters are read live and must all accept, tried in insertion order. A
                        // rejected record is skipped and the next one is read.
                        if (filters.size() > 0) {
                            for (IFilter<BoxRecord> filter : filters) {
                                if (!filter.filter(input)) {
                                    continue nextStream;
                                }
                            }
                        }

                        return input;
                    }

                    // Null once this part's reader has no more records.
                    return null;
                }

                @Override
                public long tell() {
                    // Reports the reader's position, which advances past rejected records too.
                    return reader.tell();
                }

                @Override
                public void close() throws IOException {
                    reader.close();
                    // Cleared after the reader closes. Any record the caller still holds is the
                    // same object and is emptied.
                    input.clear();
                }
            });
        }

        return producers;
    }
}
