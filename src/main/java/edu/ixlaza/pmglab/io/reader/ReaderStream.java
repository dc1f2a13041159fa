package edu.ixlaza.pmglab.io.reader;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;

/**
 * Buffered reader over another binary stream that adds line reading. Seeking and positions are
 * those of the wrapped stream when it is seekable; otherwise {@link #tell()} counts the bytes read.
 */
public class ReaderStream extends ISeekableReaderStream {
    private static final int BUFFER_SIZE = 65536;

    public enum Option {
        /**
         * The file is gzip compressed (plain or blocked).
         */
        GZIP
    }

    final IReaderStream input;
    final byte[] buffer = new byte[BUFFER_SIZE];
    int pos = 0;
    int limit = 0;
    /**
     * Bytes handed out so far, the position of a stream that cannot tell its own.
     */
    long consumed = 0;

    public ReaderStream(IReaderStream input) {
        this.input = input;
    }

    /**
     * Opens the file at path.
     *
     * @param path   local path or remote address, as {@link LiveFile#of(String)} takes it
     * @param option how the content is stored
     */
    public ReaderStream(String path, Option option) throws IOException {
        this(open(path, option));
    }

    private static IReaderStream open(String path, Option option) throws IOException {
        switch (option) {
            case GZIP:
                return new GZIPReaderStream(LiveFile.of(path).openAsBinary());
            default:
                throw new IllegalArgumentException("Unsupported option: " + option);
        }
    }

    /**
     * Refills the empty buffer; returns false at the end of the stream.
     */
    private boolean fill() throws IOException {
        int len = input.read(buffer, 0, buffer.length);
        pos = 0;
        // A -1 from the input becomes limit 0, so pos == limit keeps meaning "empty".
        limit = Math.max(len, 0);
        return len > 0;
    }

    /**
     * Reads the next line without its line break ("\n" or "\r\n").
     *
     * @return the line, or null at the end of the stream
     */
    public Bytes readline() throws IOException {
        // This is checked first so that the end of the stream yields null, while an empty line
        // between two breaks yields an empty Bytes.
        if (pos == limit && !fill()) {
            return null;
        }

        ByteStream line = new ByteStream(128);
        while (true) {
            int start = pos;
            while (pos < limit && buffer[pos] != '\n') {
                pos++;
            }

            line.write(buffer, start, pos - start);
            // consumed counts every byte handed out, line breaks included, so tell() on a
            // non-seekable input equals the bytes read so far.
            consumed += pos - start;

            if (pos < limit) {
                // skip the line break
                pos++;
                consumed++;
                break;
            }

            // A line can span several buffer loads. A last line without a break is still returned.
            if (!fill()) {
                break;
            }
        }

        // Only one '\r' is dropped, and only when it ends the line, including a last line with no
        // '\n'.
        if (line.length() > 0 && line.bytes()[line.offset() + line.length() - 1] == '\r') {
            line.wSeek(line.wTell() - 1);
        }

        return line.toBytes();
    }

    @Override
    public int read() throws IOException {
        if (pos == limit && !fill()) {
            return -1;
        }

        consumed++;
        return buffer[pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        int count;
        if (pos == limit) {
            // Large reads skip the buffer.
            if (len >= buffer.length) {
                // With the buffer empty, reading straight into b saves a copy. The buffer stays
                // empty, so tell() needs no correction.
                count = input.read(b, off, len);
                if (count > 0) {
                    consumed += count;
                }
                return count;
            }

            if (!fill()) {
                return -1;
            }
        }

        count = Math.min(len, limit - pos);
        System.arraycopy(buffer, pos, b, off, count);
        pos += count;
        consumed += count;
        return count;
    }

    @Override
    public int available() throws IOException {
        return (limit - pos) + input.available();
    }

    @Override
    public void seek(long position) throws IOException {
        if (!(input instanceof ISeekableReaderStream)) {
            throw new UnsupportedOperationException("The underlying stream cannot seek");
        }

        ((ISeekableReaderStream) input).seek(position);
        // The buffered bytes belong to the old position, so they are dropped, and the next read
        // refills from the new one.
        pos = limit = 0;
    }

    @Override
    public long tell() {
        if (input instanceof ISeekableReaderStream) {
            // The buffer holds the bytes just before the wrapped stream's position.
            return ((ISeekableReaderStream) input).tell() - (limit - pos);
        }

        return consumed;
    }

    @Override
    public long length() {
        if (input instanceof ISeekableReaderStream) {
            return ((ISeekableReaderStream) input).length();
        }

        throw new UnsupportedOperationException("The length of a compressed stream is unknown");
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
