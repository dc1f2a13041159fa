package edu.ixlaza.pmglab.io.writer;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary output of the io package: an {@link OutputStream} that also writes text forms of values
 * and the project's fixed-width numbers.
 */
public abstract class IWriterStream extends OutputStream {
    /**
     * Encodes one value at a time before it is written; a stream is used by one thread at a time.
     */
    private final ByteStream cache = new ByteStream(64);

    private void writeCache() throws IOException {
        // Every typed write becomes one block write, so a subclass only has to implement
        // write(byte[], int, int).
        write(cache.bytes(), cache.offset(), cache.length());
        // Cleared after each value, so the next value starts from an empty cache.
        cache.clear();
    }

    public void write(Bytes bytes) throws IOException {
        write(bytes.bytes(), bytes.offset(), bytes.length());
    }

    /**
     * Writes the string in UTF-8.
     */
    public void writeChar(String value) throws IOException {
        cache.writeChar(value);
        writeCache();
    }

    /**
     * Writes the decimal text of the value.
     */
    public void writeChar(int value) throws IOException {
        cache.writeChar(value);
        writeCache();
    }

    public void writeChar(long value) throws IOException {
        cache.writeChar(value);
        writeCache();
    }

    public void writeChar(double value) throws IOException {
        cache.writeChar(value);
        writeCache();
    }

    /**
     * Writes value in len bytes, in the format of {@link ByteStream#putLong(long, int)}.
     */
    public void writeLong(long value, int len) throws IOException {
        cache.putLong(value, len);
        writeCache();
    }
}
