package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.header.CCFLiteHeader;
import edu.ixlaza.pmglab.ccf.loader.FieldGroupDataCodec;
import edu.ixlaza.pmglab.ccf.loader.FieldGroupMetaCodec;
import edu.ixlaza.pmglab.ccf.loader.MetaCodec;
import edu.ixlaza.pmglab.ccf.loader.OptionCodec;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes records into a CCF file in one or more parts. Each part may be written by its own thread
 * ({@link #write(int, IRecord)}); in the file the records of part 0 come first, then those of part
 * 1, and so on. Blocks are kept in a temporary file per part, and {@link #close()} writes the
 * file: the field group metas, for every group one data chunk per part (the chunk index is the
 * part index), then the meta and the options. The output file is only replaced on close, so it may
 * be a file that is still being read while the parts are written.
 */
public final class CCFWriter implements Closeable {
    final File file;
    final IFieldCollection fields;
    final CCFConfiguration configuration;
    final Part[] parts;
    final CCFMeta meta = new CCFMeta();
    final CCFOptions options = new CCFOptions();
    private volatile boolean closed = false;

    private CCFWriter(Builder builder, int nParts) {
        this.file = builder.file;
        this.fields = new FieldGroupMetas(builder.fields).asUnmodifiable();
        this.configuration = builder.configuration;
        // A count below 1 still yields one part.
        this.parts = new Part[Math.max(1, nParts)];

        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Part();
        }
    }

    public static Builder setOutput(File output) {
        return new Builder(output);
    }

    public static Builder setOutput(String output) {
        return new Builder(new File(output));
    }

    public File getFile() {
        return file;
    }

    public int numOfParts() {
        return parts.length;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * @return a new record holding the fields of this writer
     */
    public BoxRecord getRecord() {
        return new BoxRecord(fields);
    }

    /**
     * Writes a record to part 0. Fields of the writer that the record does not hold are written as
     * null.
     */
    public void write(IRecord record) throws IOException {
        write(0, record);
    }

    /**
     * Writes a record to a part.
     */
    public void write(int index, IRecord record) throws IOException {
        if (closed) {
            throw new IllegalStateException("CCFWriter closed: " + file);
        }

        // An index outside [0, numOfParts()) throws ArrayIndexOutOfBoundsException.
        Part part = parts[index];
        // Locking is per part, so different parts can be written by different threads at once.
        // Writes to the same part are serialized.
        synchronized (part) {
            // The temporary file and encoders are created on the first write to a part. A part
            // never written adds nothing to the file.
            part.open();

            for (CCFFieldGroupEncoder encoder : part.encoders) {
                encoder.write(record);
            }
        }
    }

    /**
     * Flushes the buffered records of a part into blocks.
     */
    public void finish(int index) throws IOException {
        Part part = parts[index];
        synchronized (part) {
            // finish on a part that was never written does nothing.
            if (part.encoders != null) {
                for (CCFFieldGroupEncoder encoder : part.encoders) {
                    encoder.flush();
                }
            }
        }
    }

    /**
     * Adds meta items, written on close.
     */
    public CCFWriter addMeta(Iterable<CCFMetaItem> meta) {
        this.meta.adds(meta);
        return this;
    }

    /**
     * Adds options, written on close.
     */
    public CCFWriter addOptions(Iterable<CCFMetaItem> options) {
        this.options.adds(options);
        return this;
    }

    /**
     * Finishes every part and writes the CCF file.
     */
    @Override
    public synchronized void close() throws IOException {
        // close is synchronized and flips the flag first, so a second call returns without writing
        // the file again.
        if (closed) {
            return;
        }
        closed = true;

        try {
            // Each part's encoders and channel are closed first, so all of its blocks are in its
            // temporary file before saveTo copies them.
            for (Part part : parts) {
                part.close();
            }

            // written beside the target and moved over it, so readers still holding the old file
            // keep reading the old content
            File target = File.createTempFile(file.getName() + ".", ".tmp", file.getAbsoluteFile().getParentFile());
            // The temporary target is removed at exit if the move below does not happen.
            target.deleteOnExit();
            try (ChannelWriterStream output = new ChannelWriterStream(target)) {
                FieldGroupMetaCodec.saveTo(fields, output);

                // group IDs follow the order in which FieldGroupMetaCodec numbered the groups
                for (int groupIndex = 0; groupIndex < fields.numOfFieldGroups(); groupIndex++) {
                    // The chunk index equals the part index, which keeps the records of part 0
                    // before those of part 1.
                    for (int partIndex = 0; partIndex < parts.length; partIndex++) {
                        parts[partIndex].saveTo(groupIndex, partIndex, output);
                    }
                }

                MetaCodec.saveTo(meta, output);
                OptionCodec.saveTo(options, output);
            }

            try {
                // The non-atomic move is used only on file systems that reject ATOMIC_MOVE. It
                // still replaces an existing file.
                Files.move(target.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(target.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Part temp files are deleted whether or not the output was written.
            for (Part part : parts) {
                part.delete();
            }
        }
    }

    /**
     * One part: its blocks are written to a temporary file as the part's encoders flush them.
     */
    final class Part {
        File temp;
        ChannelWriterStream channel;
        List<CCFFieldGroupEncoder> encoders;
        List<List<CCFLiteHeader>> blocks;
        List<Compressor> compressors;

        void open() throws IOException {
            // open runs on every write. Only the first call creates the part.
            if (encoders != null) {
                return;
            }

            File parent = file.getAbsoluteFile().getParentFile();
            temp = File.createTempFile(file.getName() + ".", ".part", parent);
            channel = new ChannelWriterStream(temp);
            encoders = new List<>();
            blocks = new List<>();
            compressors = new List<>();

            for (FieldGroupMeta group : fields.getAllFieldGroups()) {
                List<CCFLiteHeader> headers = new List<>();
                // Each group gets its own compressor, with the compression level configured for
                // that group's name.
                Compressor compressor = new Compressor(RuntimeProperty.DEFAULT_COMPRESSOR, configuration.getCompressorLevel(group.groupName()));
                blocks.add(headers);
                compressors.add(compressor);
                // All encoders of a part write to one channel, so blocks of different groups
                // interleave in the temp file. The headers record each block's position and length
                // for saveTo.
                encoders.add(new CCFFieldGroupEncoder(group, compressor, channel, headers));
            }
        }

        synchronized void close() throws IOException {
            // close clears channel, so a second call on the same part does nothing.
            if (encoders != null && channel != null) {
                for (CCFFieldGroupEncoder encoder : encoders) {
                    encoder.close();
                }

                for (Compressor compressor : compressors) {
                    compressor.close();
                }

                channel.close();
                channel = null;
            }
        }

        /**
         * Writes the data chunk of one group of this part: group index, chunk index, block count,
         * the (record count, length) of each block, then the blocks.
         */
        void saveTo(int groupIndex, int chunkIndex, ChannelWriterStream output) throws IOException {
            // A part that was never opened, or that has no blocks for this group, writes no chunk
            // for it.
            if (blocks == null || blocks.get(groupIndex).size() == 0) {
                return;
            }

            List<CCFLiteHeader> headers = blocks.get(groupIndex);
            ByteStream header = new ByteStream();
            header.putVarInt32(groupIndex);
            header.putVarInt32(chunkIndex);
            header.putVarInt32(headers.size());

            long length = 0;
            for (CCFLiteHeader block : headers) {
                header.putVarInt32(block.numOfRecords());
                header.putVarInt32(block.length());
                length += block.length();
            }

            output.write(FieldGroupDataCodec.getType().ordinal());
            // The chunk length counts the header and all block bytes. For example, a 12-byte
            // header with blocks of 300 and 200 bytes gives 512.
            output.writeLong(header.length() + length, FieldGroupDataCodec.getType().length);
            output.write(header.bytes(), header.offset(), header.length());

            try (ISeekableReaderStream reader = LiveFile.of(temp).openAsBinary()) {
                for (CCFLiteHeader block : headers) {
                    // A short transfer means the temp file holds less than the headers promise, so
                    // the chunk would be truncated.
                    if (reader.transferTo(block.tell(), block.length(), output) != block.length()) {
                        throw new CCFComponentException("Temporary part " + temp + " is shorter than its blocks");
                    }
                }
            }
        }

        void delete() {
            // If the file cannot be deleted now, deletion is retried at JVM exit.
            if (temp != null && temp.exists() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    /**
     * Collects the fields and the configuration of a CCF file before the writer is created.
     */
    public static final class Builder {
        final File file;
        final FieldGroupMetas fields = new FieldGroupMetas();
        final CCFConfiguration configuration = new CCFConfiguration();

        private Builder(File file) {
            if (file == null) {
                throw new IllegalArgumentException("Illegal file path: null");
            }

            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public IFieldCollection getAllFields() {
            return fields;
        }

        /**
         * Null is ignored.
         */
        public Builder addField(FieldMeta field) {
            fields.addField(field);
            return this;
        }

        public Builder addField(String name, IFieldType type) {
            fields.addField(name, type);
            return this;
        }

        /**
         * Null fields are ignored.
         */
        public Builder addFields(Iterable<FieldMeta> fields) {
            this.fields.addFields(fields);
            return this;
        }

        public Builder clearFields() {
            fields.clear();
            return this;
        }

        public Builder configureFileOptions(Configurator<CCFConfiguration> configurator) {
            // A null configurator leaves the default configuration unchanged.
            if (configurator != null) {
                configurator.configure(configuration);
            }

            return this;
        }

        /**
         * @return a writer with one part
         */
        public CCFWriter instance() {
            return instance(1);
        }

        /**
         * @param nParts number of parts (at least 1)
         * @return a writer with nParts parts
         */
        public CCFWriter instance(int nParts) {
            return new CCFWriter(this, nParts);
        }
    }
}
