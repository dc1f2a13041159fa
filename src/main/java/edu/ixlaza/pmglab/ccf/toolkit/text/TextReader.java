/*
 * Reads a delimited text file record by record. The Builder opens the file, skips a set number of
 * lines and gathers leading ## lines as metadata when auto format is on. It builds de-duplicated
 * field names from the header, or V1, V2 and so on without one, and pre-splits the first data
 * line. It can also produce several readers over one part-splittable file, all built from the same
 * header and metadata. Each read splits one line into a reused array, checks its field count
 * against the header, and can copy the values into a keyed map; reads and close run under one
 * lock.
 */
package edu.ixlaza.pmglab.ccf.toolkit.text;

import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.exception.InvalidFieldGroupException;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.CallableSet;
import edu.ixlaza.pmglab.container.ReusableMap;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.unifyIO.FileStream;
import edu.ixlaza.pmglab.unifyIO.IReadLineAbility;
import edu.ixlaza.pmglab.unifyIO.Path;
import edu.ixlaza.pmglab.unifyIO.partreader.IPartReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TextReader is responsible for reading the text file.
 */
@OptionGroup(
        name = "TEXT Reader Options",
        level = 1,
        items = {
                @Option(names = "--auto-format", type = Boolean.class, defaultTo = "true",
                        description = "Automatically identify metadata and header lines within the text file. Lines commencing with '##' are recognized as metadata. The initial line beginning with '#' is identified as the header line. In the absence of lines starting with '#', the first data line serves as the header line. Lines subsequent to the header line are treated as data records."),
                @Option(names = "--skip-line", type = int.class, defaultTo = "0", range = @Range(min = 0), description = "Specify the number of lines to omit at the file's outset."),
                @Option(names = "--no-header-line", type = java.lang.Void.class, description = "Indicate the text file lacks a header line. When employed, fields are named V1, V2, V3, and so on."),
                @Option(names = "--skip-exception", type = java.lang.Void.class, description = "Enable skipping of rows that fail to parse."),
                @Option(names = {"--separator", "-sep"}, type = Separator.class, defaultTo = "TAB", format = "--separator <delimiter>",
                        description = "Set the delimiter used between fields. Optional parameters include:\n"
                                + "* BLANK: split using space or tab\n"
                                + "* TAB: split using tab\n"
                                + "* COMMA: split using comma\n"
                                + "* SEMICOLON: split using semicolon\n"
                                + "* UNIVERSAL: split using space, tab, comma or semicolon\n"
                                + "* BDD: split using space or tab, but enclose in double quotes if a field contains spaces or tabs\n"
                                + "* CDD: split using comma, but enclose in double quotes if a field contains commas\n"
                                + "* SDD: split using semicolon, but enclose in double quotes if a field contains semicolons\n"
                                + "* NONE: do no split")
        }
)

public class TextReader implements Closeable, AutoCloseable {
    final Path path;
    final IReadLineAbility reader;
    // Holds the raw bytes of the current line and is reset before each new line is read.
    final VolumeByteStream lineCache = new VolumeByteStream(1024);
    // One array is reused for every record, so the array that read returns is overwritten by the
    // next call; callers must copy what they keep.
    final BaseArray<ByteCode> values = new Array<>(16, true);
    final CCFMeta metas;
    final ISeparator separator;
    // A record already split but not yet handed out: the builder's pre-read first line, or null
    // when the next call must read from the stream.
    private BaseArray<ByteCode> record;
    // Field names in header order; its size is the field count that every line read from the
    // stream must match.
    private final ReusableMap<String, ByteCode> headerLine;
    // read0 runs only inside the lock that read, read(ReusableMap) and close take, so these calls
    // on one reader run one at a time.
    final ReentrantLock LOCK = new ReentrantLock();

    // Collects options that build uses to open the file and parse its preamble. The defaults are
    // auto format on, a header line expected, no skipped lines and TAB splitting.
    public static class Builder {
        final Path path;
        boolean autoFormat = true;
        boolean withHeaderLine = true;
        int skipLineNum = 0;
        /**
         * The Wrapper lets setSeparator replace the separator while the field itself stays final.
         */
        final Wrapper<ISeparator> separator = new Wrapper<>(Separator.TAB);

        public Builder setAutoFormat(boolean autoFormat) {
            this.autoFormat = autoFormat;
            return this;
        }

        public Builder withHeaderLine(boolean withHeaderLine) {
            this.withHeaderLine = withHeaderLine;
            return this;
        }

        public Builder setSeparator(ISeparator separator) {
            this.separator.set(separator);
            return this;
        }

        /**
         * No check is made here; a negative count makes the skip loop in build run zero times.
         */
        public Builder skip(int skipLineNum) {
            this.skipLineNum = skipLineNum;
            return this;
        }

        /**
         * Accepts a String, File or Path. Any other type throws UnsupportedOperationException, and
         * null fails every instanceof test, so path.getClass() throws NullPointerException.
         */
        private Builder(Object path) throws IOException {
            if (path instanceof String) {
                this.path = Path.of((String) path);
            } else if (path instanceof File) {
                this.path = Path.of((File) path);
            } else if (path instanceof Path) {
                this.path = (Path) path;
            } else {
                throw new UnsupportedOperationException(path.getClass() + " cannot be cast to File");
            }
        }

        /**
         * An existing Builder is returned as is, so callers may pass either a builder or a file.
         */
        public static Builder of(Object inputFile) throws IOException {
            if (inputFile instanceof Builder) {
                return (Builder) inputFile;
            }
            return new Builder(inputFile);
        }

        public TextReader build() throws IOException {
            FileStream reader = path.openReaderStream();
            CCFMeta metas = new CCFMeta();
            VolumeByteStream lineCache = new VolumeByteStream(1024);
            // Each name is stored as both key and value; the reader later builds its name map from
            // the values.
            CallableSet<String> headerLine = new CallableSet<>();

            // *********************************************************************************************
            // Skip lines
            // *********************************************************************************************
            for (int i = 0; i < skipLineNum; i++) {
                // Each skipped line is read into the cache and then discarded.
                reader.readLine(lineCache);
                lineCache.reset();
            }

            // *********************************************************************************************
            // Parse the text format
            // *********************************************************************************************
            int index;
            ByteCode info;
            if (autoFormat) {
                // The loop stops at the first line that does not start with ##; that line stays in
                // lineCache as the header, or as the first record when there is no header. Each ##
                // line is reset after use.
                while (reader.readLine(lineCache) != -1) {
                    if (lineCache.size() >= 2 && lineCache.cacheOf(0) == '#' && lineCache.cacheOf(1) == '#') {
                        // add Meta information.
                        info = lineCache.toByteCode().subByteCode(2);
                        // Only the first = splits key from value, so ##k=a=b stores key k and
                        // value a=b. A line without = stores its whole text with a null value.
                        int firstEqualIndex = info.indexOf((byte) '=');
                        if (firstEqualIndex == -1) {
                            metas.add(info, null);
                        } else {
                            metas.add(info.subByteCode(0, firstEqualIndex), info.subByteCode(firstEqualIndex + 1));
                        }
                        lineCache.reset();
                    } else {
                        // header line: strip the leading '#'.
                        if (lineCache.size() >= 1 && lineCache.cacheOf(0) == '#') {
                            lineCache.write(lineCache.takeOut(1));
                        }
                        break;
                    }
                }
            } else {
                // Without auto format, the first line after the skipped ones is taken as is, even
                // if it starts with #.
                reader.readLine(lineCache);
            }

            // *********************************************************************************************
            // Parse the header line
            // *********************************************************************************************
            BaseArray<ByteCode> values = new Array<>(16, true);
            // An empty cache here means no header was found, so no field names are made and the
            // reader starts with no pending record.
            if (lineCache.size() > 0) {
                if (withHeaderLine) {
                    String fieldName;
                    for (ByteCode field : separator.get().accept(lineCache.toUnmodifiableByteCode(), values)) {
                        fieldName = field.toString();
                        // An empty name becomes _, then goes through the same de-duplication as
                        // the other names.
                        if (fieldName == null || fieldName.length() == 0) {
                            fieldName = "_";
                        }
                        // Each duplicate gets the first free numeric suffix, so a,a,a become a,
                        // a_1 and a_2. A name already ending in _ gets no extra underscore, so _,_
                        // become _ and _1.
                        if (headerLine.contains(fieldName)) {
                            index = 1;
                            while (true) {
                                String newFieldName = fieldName + (fieldName.endsWith("_") ? "" : "_") + index;
                                if (!headerLine.contains(newFieldName)) {
                                    fieldName = newFieldName;
                                    break;
                                }
                                index++;
                            }
                        }

                        headerLine.put(fieldName, fieldName);
                    }

                    // The header is consumed at this point; the cache is cleared so that the read
                    // below starts from an empty buffer.
                    lineCache.reset();
                    reader.readLine(lineCache); // read the first record
                } else {
                    // Without a header, the first line sets the field count, V1 to Vn, and also
                    // stays in lineCache to become the first data record.
                    int number = separator.get().accept(lineCache.toUnmodifiableByteCode(), values).size();
                    for (int i = 0; i < number; i++) {
                        String fieldName = "V" + (i + 1);
                        headerLine.put(fieldName, fieldName);
                    }
                }
            }

            // *********************************************************************************************
            // set reader.
            // *********************************************************************************************
            if (lineCache.size() > 0) {
                // The first record is split ahead of time and handed over without the field-count
                // check that read0 applies to later lines. It sits in this builder's values array,
                // not in the reader's own.
                return new TextReader(path, reader, separator.get().accept(lineCache.toUnmodifiableByteCode(), values), headerLine, separator.get(), metas);
            } else {
                // There is no first record, so the first read call pulls a line from the stream.
                return new TextReader(path, reader, null, headerLine, separator.get(), metas);
            }
        }

        public BaseArray<TextReader> build(int nParts) throws IOException {
            // A zero or negative part count is treated as one.
            nParts = Math.max(1, nParts);

            // Falls back to a single reader wrapped in a one-element array when one part is asked
            // for or the file cannot be read in parts.
            if (nParts == 1 || !IPartReader.isPartReaderAble(path)) {
                return Array.wrap(new TextReader[]{build()});
            } else {
                IPartReader reader = IPartReader.getInstance(path.getFilePath());
                CCFMeta metas = new CCFMeta();
                VolumeByteStream lineCache = new VolumeByteStream(1024);
                CallableSet<String> headerLine = new CallableSet<>();

                // *********************************************************************************************
                // Skip lines
                // *********************************************************************************************
                for (int i = 0; i < skipLineNum; i++) {
                    reader.readLine(lineCache);
                    lineCache.reset();
                }

                // *********************************************************************************************
                // Parse the text format
                // *********************************************************************************************
                int index;
                ByteCode info;
                if (autoFormat) {
                    while (reader.readLine(lineCache) != -1) {
                        if (lineCache.size() >= 2 && lineCache.cacheOf(0) == '#' && lineCache.cacheOf(1) == '#') {
                            // add Meta information.
                            info = lineCache.toByteCode().subByteCode(2);
                            int firstEqualIndex = info.indexOf((byte) '=');
                            if (firstEqualIndex == -1) {
                                metas.add(info, null);
                            } else {
                                metas.add(info.subByteCode(0, firstEqualIndex), info.subByteCode(firstEqualIndex + 1));
                            }
                            lineCache.reset();
                        } else {
                            // header line: strip the leading '#'.
                            if (lineCache.size() >= 1 && lineCache.cacheOf(0) == '#') {
                                lineCache.write(lineCache.takeOut(1));
                            }
                            break;
                        }
                    }
                } else {
                    reader.readLine(lineCache);
                }

                // *********************************************************************************************
                // Parse the header line
                // *********************************************************************************************
                BaseArray<ByteCode> values = new Array<>(16, true);
                if (lineCache.size() > 0) {
                    if (withHeaderLine) {
                        String fieldName;
                        for (ByteCode field : separator.get().accept(lineCache.toUnmodifiableByteCode(), values)) {
                            fieldName = field.toString();
                            if (fieldName == null || fieldName.length() == 0) {
                                // Unlike build, which renames an empty field to _, this multi-part
                                // path rejects an empty field name.
                                throw new InvalidFieldGroupException("The name of the field is empty");
                            }
                            if (headerLine.contains(fieldName)) {
                                index = 1;
                                while (true) {
                                    String newFieldName = fieldName + (fieldName.endsWith("_") ? "" : "_") + index;
                                    if (!headerLine.contains(newFieldName)) {
                                        fieldName = newFieldName;
                                        break;
                                    }
                                    index++;
                                }
                            }

                            headerLine.put(fieldName, fieldName);
                        }

                        lineCache.reset();
                        reader.readLine(lineCache); // read the first record
                    } else {
                        int number = separator.get().accept(lineCache.toUnmodifiableByteCode(), values).size();
                        for (int i = 0; i < number; i++) {
                            String fieldName = "V" + (i + 1);
                            headerLine.put(fieldName, fieldName);
                        }
                    }
                }

                // *********************************************************************************************
                // set reader.
                // *********************************************************************************************
                BaseArray<FileStream> partReader = reader.part(nParts);
                // The readers are sized and created from what part returned, not from nParts.
                BaseArray<TextReader> reads = new Array<>(partReader.size());

                if (lineCache.size() > 0) {
                    // The first part receives the pre-split first record; the default accept gives
                    // it a new array of its own.
                    reads.add(new TextReader(path, partReader.get(0), separator.get().accept(lineCache.toUnmodifiableByteCode()), headerLine, separator.get(), metas));
                } else {
                    reads.add(new TextReader(path, partReader.get(0), null, headerLine, separator.get(), metas));
                }
                // Each later part reads its first line eagerly into a new cache, so no two readers
                // share one. A read that returns 0 or less leaves that reader with no pending
                // record.
                for (int i = 1; i < partReader.size(); i++) {
                    lineCache = new VolumeByteStream(1024);
                    if (partReader.get(i).readLine(lineCache) > 0) {
                        reads.add(new TextReader(path, partReader.get(i), separator.get().accept(lineCache.toUnmodifiableByteCode()), headerLine, separator.get(), metas));
                    } else {
                        reads.add(new TextReader(path, partReader.get(i), null, headerLine, separator.get(), metas));
                    }
                }

                return reads;
            }
        }

        public Path getPath() {
            return path;
        }
    }

    // Instances come only from the Builder. The shared header set is turned into this reader's own
    // ReusableMap of names, and the metadata is kept through asUnmodifiable.
    private TextReader(Path path,
                       IReadLineAbility reader,
                       BaseArray<ByteCode> record,
                       CallableSet<String> headerLine,
                       ISeparator separator,
                       CCFMeta metas) {
        this.path = path;
        this.reader = reader;
        this.record = record;
        this.separator = separator;
        this.metas = metas.asUnmodifiable();
        this.headerLine = new ReusableMap<>(headerLine.values());
    }

    // Returns the next record's fields, or null at end of file. The array is the shared values
    // buffer, or the builder's pre-split one, so its contents change on later calls.
    public BaseArray<ByteCode> read() throws IOException {
        LOCK.lock();
        try {
            return read0();
        } finally {
            LOCK.unlock();
        }
    }

    private BaseArray<ByteCode> read0() throws IOException {
        // A pending record from the builder is returned first, without reading the stream.
        if (this.record == null) {
            this.lineCache.reset();
            if (this.reader.readLine(this.lineCache) == -1) {
                return null;
            }

            this.record = separator.accept(this.lineCache.toUnmodifiableByteCode(), values);

            // A line read here must split into exactly as many fields as the header has; otherwise
            // the IOException names both counts and the fields.
            if (this.record.size() != this.headerLine.size()) {
                throw new IOException("the row contains " + this.record.size() + " field values, while the header specifies only " + this.headerLine.size() + " fields: \n" + this.record);
            }
        }

        // The finally block clears the pending record after the return value is taken, so the next
        // call reads a new line.
        try {
            return this.record;
        } finally {
            this.record = null;
        }
    }

    // Fills results with the next record and returns true. At end of file it returns false and
    // leaves results untouched; a field-count mismatch still throws.
    public boolean read(ReusableMap<String, ByteCode> results) throws IOException {
        LOCK.lock();
        try {
            BaseArray<ByteCode> returns = read0();

            if (returns == null) {
                return false;
            } else {
                results.clear();

                // When isInstanceOf matches results to this reader's header map, values are set by
                // position. Otherwise each value is stored under the header name at the same
                // index.
                if (results.isInstanceOf(this.headerLine)) {
                    // Only the first min(header, record) fields are copied. read0 makes both
                    // counts equal for lines read from the stream, but not for the builder's
                    // pre-split record.
                    int l = Math.min(this.headerLine.size(), returns.size());

                    for (int i = 0; i < l; i++) {
                        results.putByIndex(i, returns.get(i));
                    }
                } else {
                    int l = Math.min(this.headerLine.size(), returns.size());

                    for (int i = 0; i < l; i++) {
                        results.put(this.headerLine.getKeyByIndex(i), returns.get(i));
                    }
                }

                return true;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public Path getPath() {
        return path;
    }

    public CCFMeta getMetas() {
        return metas;
    }

    // Each call returns a new map from headerLine.newInstance(), ready to be passed to
    // read(ReusableMap).
    public ReusableMap<String, ByteCode> getRecord() {
        return this.headerLine.newInstance();
    }

    @Override
    public void close() throws IOException {
        LOCK.lock();
        try {
            // The stream is closed under the lock, so no read is in progress while it closes.
            this.reader.close();
            this.lineCache.reset();
        } finally {
            LOCK.unlock();
        }
    }
}
