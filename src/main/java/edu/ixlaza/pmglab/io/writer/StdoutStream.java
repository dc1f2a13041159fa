package edu.ixlaza.pmglab.io.writer;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Buffered writer of the standard output. Closing it flushes the buffer and leaves the standard
 * output open.
 */
public class StdoutStream extends IWriterStream {
    final BufferedOutputStream output = new BufferedOutputStream(System.out, 65536);

    @Override
    public void write(int b) throws IOException {
        // Bytes reach the standard output only when 64 KiB have gathered or on flush or close.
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
        output.flush();
    }
}
