package edu.ixlaza.pmglab.io.text.reader;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.partreader.BoundReader;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.text.TextRecord;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Reads a delimited text file (plain, gzip or BGZF) record by record. Metadata lines at the top are
 * handed to the metadata parser, the next line to the header parser, and every later line is a
 * record with one value per header field.
 */
public class TextReader implements Closeable, AutoCloseable {
    /**
     * A first line starting with "#" is the header without the "#"; otherwise the first line is
     * the header as it stands.
     */
    static final IHeaderParser DEFAULT_HEADER_PARSER = (data, separator, header) ->
            IHeaderParser.BEGIN_WITH_1_NUMBER_SIGN.parse(data, separator, header) || IHeaderParser.FIRST_LINE.parse(data, separator, header);

    final LiveFile file;
    final ReaderStream reader;
    final IndexableSet<String> header;
    final ICCFMeta meta;
    final ISeparator separator;
    /**
     * Added to the stream's positions, for a reader of one part of the file.
     */
    final long base;
    final List<Bytes> cells = new List<>();
    /**
     * A data line read while the header was parsed, returned by the first read.
     */
    Bytes pending;
    long pendingPointer;

    TextReader(LiveFile file, ReaderStream reader, IndexableSet<String> header, ICCFMeta meta, ISeparator separator, long base, Bytes pending, long pendingPointer) {
        this.file = file;
        this.reader = reader;
        this.header = header;
        this.meta = meta;
        this.separator = separator;
        this.base = base;
        this.pending = pending;
        this.pendingPointer = pendingPointer;
    }

    public static Builder setInput(String path) throws IOException {
        return new Builder(LiveFile.of(path));
    }

    public static Builder setInput(File path) throws IOException {
        return new Builder(LiveFile.of(path));
    }

    public static Builder setInput(LiveFile file) {
        return new Builder(file);
    }

    /**
     * @return the field names, one per value of a record
     */
    public IndexableSet<String> getHeader() {
        return header;
    }

    /**
     * @return the metadata read before the header
     */
    public ICCFMeta getMeta() {
        return meta;
    }

    /**
     * @return an empty record with this reader's fields, for {@link #read(TextRecord)}
     */
    public TextRecord getRecord() {
        return new TextRecord(header);
    }

    /**
     * @return the next record, or null at the end of the file
     */
    public TextRecord read() throws IOException {
        TextRecord record = getRecord();
        return read(record) ? record : null;
    }

    /**
     * Reads the next record into record, which must have this reader's fields.
     *
     * @return false at the end of the file, leaving record as it was
     */
    public boolean read(TextRecord record) throws IOException {
        Bytes line;
        if (pending != null) {
            line = pending;
            pending = null;
        } else {
            line = reader.readline();
            if (line == null) {
                return false;
            }
        }

        cells.clear();
        separator.accept(line, cells);
        if (cells.size() != header.size()) {
            throw new IOException("The row contains " + cells.size() + " field values, while the header specifies " + header.size() + " fields: " + line);
        }

        for (int i = 0; i < cells.size(); i++) {
            record.set(i, cells.fastGet(i));
        }
        return true;
    }

    /**
     * @return the position of the next record: a byte offset in the file, or in the uncompressed
     * data of a gzip file, or a virtual offset in a BGZF file
     */
    public long tell() {
        return pending != null ? pendingPointer : base + reader.tell();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public static class Builder {
        final LiveFile file;
        ISeparator separator = Separator.TAB;
        IHeaderParser headerParser = DEFAULT_HEADER_PARSER;
        IMetadataParser metadataParser = IMetadataParser.BEGIN_WITH_2_NUMBER_SIGN;

        Builder(LiveFile file) {
            if (file == null) {
                throw new NullPointerException("Invalid input file: null");
            }
            this.file = file;
        }

        /**
         * Sets how a line is cut into values; tab by default.
         */
        public Builder setSeparator(ISeparator separator) {
            this.separator = separator;
            return this;
        }

        /**
         * Sets how the header line is read; by default the first line after the metadata, with a
         * leading "#" removed.
         */
        public Builder setHeaderParser(IHeaderParser headerParser) {
            this.headerParser = headerParser;
            return this;
        }

        /**
         * Sets which lines at the top are metadata; by default those starting with "##".
         */
        public Builder setMetadataParser(IMetadataParser metadataParser) {
            this.metadataParser = metadataParser;
            return this;
        }

        public LiveFile getFile() {
            return file;
        }

        public TextReader instance() throws IOException {
            ReaderStream reader = file.openAsText();
            CCFMeta meta = new CCFMeta();
            IndexableSet<String> header = new LinkedSet<>();
            Bytes first = null;
            long firstPointer = 0;

            try {
                while (true) {
                    long pointer = reader.tell();
                    Bytes line = reader.readline();
                    if (line == null) {
                        break;
                    }

                    if (metadataParser.parse(pointer, line, meta)) {
                        continue;
                    }

                    // A line the header parser does not take is the first record.
                    if (!headerParser.parse(line, separator, header)) {
                        first = line;
                        firstPointer = pointer;
                    }
                    break;
                }

                // Without a header line the fields are named V1, V2, ... after the first record.
                if (header.size() == 0 && first != null) {
                    int number = separator.accept(first).size();
                    for (int i = 0; i < number; i++) {
                        header.add("V" + (i + 1));
                    }
                }
            } catch (IOException | RuntimeException e) {
                reader.close();
                throw e;
            }

            return new TextReader(file, reader, header.asUnmodifiable(), meta.asUnmodifiable(), separator, 0, first, firstPointer);
        }

        /**
         * Splits the records of a plain text file into nParts readers of about the same number of
         * bytes, each starting at a line. A compressed file gives one reader.
         */
        public List<TextReader> instance(int nParts) throws IOException {
            TextReader reader = instance();
            if (nParts <= 1 || file.isGZCompressed()) {
                return List.singleton(reader);
            }

            long start = reader.tell();
            long length = file.length();
            reader.close();

            long[] starts = new long[nParts + 1];
            starts[0] = start;
            starts[nParts] = length;
            try (ReaderStream aligner = file.openAsText()) {
                for (int i = 1; i < nParts; i++) {
                    long point = start + (length - start) * i / nParts;
                    if (point <= starts[i - 1]) {
                        starts[i] = starts[i - 1];
                        continue;
                    }

                    // The part begins after the line break at or after point - 1.
                    aligner.seek(point - 1);
                    aligner.readline();
                    starts[i] = Math.min(aligner.tell(), length);
                }
            }

            List<TextReader> readers = new List<>(nParts);
            for (int i = 0; i < nParts; i++) {
                ReaderStream part = new ReaderStream(new BoundReader(file.openAsBinary(), new LongInterval(starts[i], starts[i + 1])));
                readers.add(new TextReader(file, part, reader.header, reader.meta, separator, starts[i], null, 0));
            }
            return readers;
        }
    }
}
