/*
 * Restricts a seekable stream to one window and keeps no position of its own. The constructor
 * moves the wrapped stream to the window's start. Every read, tell and available then works from
 * the wrapped stream's current position.
 */
package edu.ixlaza.pmglab.io.partreader;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.IOException;

/**
 * A window [start, end) of another seekable stream, read as a stream of its own: positions run
 * from 0 to {@code end - start}, and reads stop at the window's end.
 */
public class BoundReader extends ISeekableReaderStream {
    final ISeekableReaderStream input;
    final long start;
    final long end;

    public BoundReader(ISeekableReaderStream input, LongInterval range) throws IOException {
        this.input = input;
        this.start = range.start();
        this.end = range.end();
        this.input.seek(this.start);
    }

    /**
     * The result is zero or negative once the wrapped position reaches end. For example, with
     * start 100 and end 150, an input at 140 leaves 10 and an input at 150 leaves 0.
     */
    private long remaining() {
        return end - input.tell();
    }

    @Override
    public int read() throws IOException {
        if (remaining() <= 0) {
            return -1;
        }
        return input.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        long remaining = remaining();
        if (remaining <= 0) {
            return -1;
        }
        // The length is clipped so a read never crosses the window's end. The cast is safe because
        // the min is no larger than len.
        return input.read(b, off, (int) Math.min(len, remaining));
    }

    @Override
    public int available() throws IOException {
        return (int) Math.max(0, Math.min(remaining(), input.available()));
    }

    @Override
    public void seek(long position) throws IOException {
        // A position equal to the window length is allowed and puts the stream at the end, where
        // reads return -1.
        if (position < 0 || position > end - start) {
            throw new IOException("Seek position " + position + " outside the bounds [0, " + (end - start) + "]");
        }
        input.seek(start + position);
    }

    @Override
    public long tell() {
        return input.tell() - start;
    }

    @Override
    public long length() {
        return end - start;
    }

    /**
     * Closing the window closes the wrapped stream too.
     */
    @Override
    public void close() throws IOException {
        input.close();
    }
}
