package edu.ixlaza.pmglab.io.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A remote file read through one transfer opened at the current position; the subclass drops the
 * transfer on a seek, and the next read opens a new one.
 */
abstract class RemoteReaderStream extends ISeekableReaderStream {
    /**
     * This advances only by bytes actually returned, so a transfer opened after a seek starts at
     * the right byte.
     */
    long position = 0;
    InputStream stream;

    /**
     * Opens the transfer (sets stream) at the current position; returns false when nothing is left
     * to read.
     */
    abstract boolean open() throws IOException;

    @Override
    public int read() throws IOException {
        // stream is null before the first read and after a seek, and open() then starts a transfer
        // at position.
        if (stream == null && !open()) {
            return -1;
        }

        int b = stream.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (stream == null && !open()) {
            return -1;
        }

        int count = stream.read(b, off, len);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public long tell() {
        return position;
    }
}
