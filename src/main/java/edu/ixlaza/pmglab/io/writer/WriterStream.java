/*
 * Wraps a FileOutputStream in a 64 KiB BufferedOutputStream and forwards every write, flush and
 * close to it. The option decides whether opening empties the file or keeps its bytes and writes
 * after them.
 */
package edu.ixlaza.pmglab.io.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffered writer of a local file.
 */
public class WriterStream extends IWriterStream {
    public enum Option {
        /**
         * Starts the file anew.
         */
        DEFAULT,
        /**
         * Adds to the end of the file.
         */
        APPEND
    }

    final BufferedOutputStream output;

    /**
     * Any option other than APPEND, including null, empties the file.
     */
    public WriterStream(File file, Option option) throws IOException {
        this.output = new BufferedOutputStream(new FileOutputStream(file, option == Option.APPEND), 65536);
    }

    @Override
    public void write(int b) throws IOException {
        output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void close() throws IOException {
        output.close();
    }
}
