package edu.ixlaza.pmglab.io.text.writer;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.bgzip.pbgzip.IBGZIPWriterStream;
import edu.ixlaza.pmglab.io.reader.ChannelReaderStream;
import edu.ixlaza.pmglab.io.text.TextRecord;
import edu.ixlaza.pmglab.io.writer.IWriterStream;
import edu.ixlaza.pmglab.io.writer.StdoutStream;
import edu.ixlaza.pmglab.io.writer.WriterStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Writes records as delimited text lines, BGZF compressed when the file name ends with ".gz" or
 * ".bgz", or to the standard output without a file. With several parts, part 0 writes to the file
 * and every other part to a temporary file; closing appends the parts in index order.
 */
public class TextWriter implements Closeable, AutoCloseable {
    final File file;
    final IndexableSet<String> keys;
    final Joiner joiner;
    final IWriterStream[] writers;
    final File[] partFiles;
    final ByteStream[] lines;
    final File tempDir;
    boolean closed = false;

    TextWriter(File file, IndexableSet<String> keys, IHeaderFormatter headerFormatter, Joiner joiner, int nParts) throws IOException {
        this.file = file;
        this.keys = keys;
        this.joiner = joiner;
        this.writers = new IWriterStream[nParts];
        this.partFiles = new File[nParts];
        this.lines = new ByteStream[nParts];
        // A temporary directory is needed only for parts other than 0.
        this.tempDir = nParts > 1 ? RuntimeProperty.createTempDir() : null;

        // Part 0 writes to the final target, and the file extension picks BGZF or plain output.
        this.writers[0] = file == null ? new StdoutStream() : FileUtils.withExtension(file, ".gz", ".bgz") ?
                IBGZIPWriterStream.instanceOf(file, 5, 1) :
                new WriterStream(file, WriterStream.Option.DEFAULT);
        this.lines[0] = new ByteStream();

        // The header goes to part 0 before any record, so it precedes every part once the parts
        // are joined.
        headerFormatter.format(keys, joiner, lines[0]);
        this.writers[0].write(lines[0].toBytes());
        lines[0].clear();
    }

    /**
     * @param file the output file; null writes to the standard output
     */
    public static Builder setOutput(File file) {
        return new Builder(file);
    }

    /**
     * @return the fields, in the order they are written
     */
    public IndexableSet<String> keys() {
        return keys;
    }

    /**
     * @return an empty record with this writer's fields
     */
    public TextRecord getRecord() {
        return new TextRecord(keys);
    }

    public void write(TextRecord record) throws IOException {
        write(0, record);
    }

    /**
     * Writes a record, made with this writer's fields, as a line of part partIndex. One part is
     * written by one thread at a time.
     */
    public void write(int partIndex, TextRecord record) throws IOException {
        if (closed) {
            throw new IllegalStateException("IO Stream closed");
        }

        // partIndex must be within 0..nParts - 1. Other parts get their file on first write, and
        // the check is repeated inside the lock so that a part set up meanwhile by another thread
        // is not replaced.
        if (writers[partIndex] == null) {
            synchronized (this) {
                if (writers[partIndex] == null) {
                    partFiles[partIndex] = new File(tempDir, "part_" + partIndex);
                    partFiles[partIndex].deleteOnExit();
                    lines[partIndex] = new ByteStream();
                    writers[partIndex] = new WriterStream(partFiles[partIndex], WriterStream.Option.DEFAULT);
                }
            }
        }

        // Each part has its own line buffer, so different parts can be written from different
        // threads.
        ByteStream line = lines[partIndex];
        line.clear();
        joiner.join(record.values(), line);
        line.write((byte) '\n');
        writers[partIndex].write(line.toBytes());
    }

    /**
     * Ends part partIndex; part 0 stays open until {@link #close()} has added the other parts.
     */
    public void finish(int partIndex) throws IOException {
        // Part 0 is not closed here, because close() still appends the other parts to it.
        if (partIndex != 0 && writers[partIndex] != null) {
            writers[partIndex].close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before the work, so a repeated close returns at once, even after a failed one.
        closed = true;

        // Parts are appended in index order after part 0. A part that was never written is
        // skipped.
        for (int i = 1; i < writers.length; i++) {
            if (writers[i] != null) {
                writers[i].close();
                try (ChannelReaderStream reader = new ChannelReaderStream(partFiles[i])) {
                    reader.transferTo(0, reader.length(), writers[0]);
                }
                FileUtils.delete(partFiles[i]);
            }
        }
        writers[0].close();

        if (tempDir != null) {
            FileUtils.delete(tempDir);
        }
    }

    public static class Builder {
        final File file;
        final IndexableSet<String> fields = new LinkedSet<>();
        IHeaderFormatter headerFormatter = IHeaderFormatter.DIRECTLY;
        Joiner joiner = Joiner.TAB;

        Builder(File file) {
            this.file = file;
        }

        public Builder addField(String field) {
            this.fields.add(field);
            return this;
        }

        public Builder addFields(String... fields) {
            for (String field : fields) {
                this.fields.add(field);
            }
            return this;
        }

        /**
         * Sets how the header line is written; by default the field names joined as a line.
         */
        public Builder setHeaderFormatter(IHeaderFormatter headerFormatter) {
            this.headerFormatter = headerFormatter;
            return this;
        }

        /**
         * Sets how the values of a line are joined; by tabs by default.
         */
        public Builder setValueJoiner(Joiner joiner) {
            this.joiner = joiner;
            return this;
        }

        public TextWriter instance() throws IOException {
            return instance(1);
        }

        public TextWriter instance(int nParts) throws IOException {
            // nParts below 1 is treated as 1.
            return new TextWriter(file, new LinkedSet<>(fields).asUnmodifiable(), headerFormatter, joiner, Math.max(1, nParts));
        }
    }
}
