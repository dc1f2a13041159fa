package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.IMetadataParser;
import edu.ixlaza.pmglab.io.text.reader.ISeparator;
import edu.ixlaza.pmglab.io.text.reader.TextReader;

import java.io.File;
import java.io.IOException;

/**
 * Reads a delimited text file as raw records, using whatever separator, header and metadata
 * parsers are set on the builder.
 */
public class TextInputOption implements InputOption<TextRecord, LiveFile, String> {
    final TextReader.Builder reader;
    IndexableSet<String> fields;
    final List<IFilter<TextRecord>> filters = new List<>();

    public TextInputOption(String input) throws IOException {
        this.reader = TextReader.setInput(input);
    }

    public TextInputOption(File input) throws IOException {
        this.reader = TextReader.setInput(input);
    }

    public TextInputOption(LiveFile input) {
        this.reader = TextReader.setInput(input);
    }

    public TextInputOption(TextReader.Builder option) {
        if (option == null) {
            throw new NullPointerException("Invalid reader option: null");
        }

        this.reader = option;
    }

    /**
     * set separator
     *
     * @param separator separator
     * @return this option
     */
    public TextInputOption setSeparator(ISeparator separator) {
        // Parser settings change the shared builder, so they must be made before getAllFields
        // caches the header.
        this.reader.setSeparator(separator);
        return this;
    }

    /**
     * set header parser
     *
     * @param headerParser header parser
     * @return this option
     */
    public TextInputOption setHeaderParser(IHeaderParser headerParser) {
        this.reader.setHeaderParser(headerParser);
        return this;
    }

    /**
     * set metadata parser
     *
     * @param metadataParser annotation parser
     * @return this option
     */
    public TextInputOption setMetadataParser(IMetadataParser metadataParser) {
        this.reader.setMetadataParser(metadataParser);
        return this;
    }

    /**
     * get input source instance
     *
     * @return input source instance
     */
    @Override
    public LiveFile getSource() {
        return this.reader.getFile();
    }

    /**
     * get field details
     *
     * @return read-only field information
     */
    @Override
    public synchronized IndexableSet<String> getAllFields() throws IOException {
        // The header is read once and cached; synchronized so concurrent calls read the file only
        // once.
        if (this.fields == null) {
            try (TextReader reader = this.reader.instance()) {
                return this.fields = reader.getHeader();
            }
        }
        return this.fields;
    }

    /**
     * get number of records
     *
     * @return number of records. If this value < 0, it means unknown records size
     */
    @Override
    public long numOfRecords() {
        return -1;
    }

    /**
     * get number of fields
     *
     * @return number of fields
     */
    @Override
    public int numOfFields() throws IOException {
        return getAllFields().size();
    }

    /**
     * get file meta information
     *
     * @return meta of file
     */
    @Override
    public ICCFMeta getMeta() throws IOException {
        // Opens the file on every call; the meta is not cached.
        try (TextReader reader = this.reader.instance()) {
            return reader.getMeta();
        }
    }

    /**
     * add a filter
     *
     * @param filter record filter
     * @return this option
     */
    @Override
    public TextInputOption addFilter(IFilter<TextRecord> filter) {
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
    public TextInputOption addFilters(Iterable<IFilter<TextRecord>> filters) {
        if (filters != null) {
            for (IFilter<TextRecord> filter : filters) {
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
    public InputOption<TextRecord, LiveFile, String> clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * get file reader
     *
     * @return split readers
     */
    @Override
    public List<? extends InputProducer<TextRecord>> getReaders(int nParts) throws IOException {
        return this.reader.instance(nParts).apply(reader -> new InputProducer<TextRecord>() {
            // Each producer reuses one record object, so a returned record is overwritten by the
            // next read and must be copied to be kept.
            final TextRecord input = reader.getRecord();

            @Override
            public TextRecord read() throws IOException {
                // With no filters each call returns the next row without checking filters.
                if (filters.size() == 0) {
                    if (reader.read(input)) {
                        return input;
                    }
                } else {
                    message:
                    while (reader.read(input)) {
                        for (IFilter filter : filters) {
                            if (!filter.filter(input)) {
                                continue message;
                            }
                        }
                        return input;
                    }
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
                // The reused record is cleared on close, so records returned earlier become empty.
                this.input.clear();
            }
        });
    }
}
