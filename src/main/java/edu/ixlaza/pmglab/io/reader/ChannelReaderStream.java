package edu.ixlaza.pmglab.io.reader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Buffered, seekable reader of a local file through a {@link FileChannel}.
 */
public class ChannelReaderStream extends ISeekableReaderStream {
    private static final int BUFFER_SIZE = 65536;

    final FileChannel channel;
    final long length;
    /**
     * Holds the bytes from bufferStart on, in read mode: position() is the next byte to hand out.
     */
    final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    long bufferStart = 0;

    public ChannelReaderStream(File file) throws IOException {
        this.channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
        this.length = this.channel.size();
        // A limit of 0 marks the buffer empty, so the first read calls fill with bufferStart still
        // at 0.
        this.buffer.limit(0);
    }

    /**
     * Loads the bytes that follow the buffer; returns false at the end of the file.
     */
    private boolean fill() throws IOException {
        // Moving bufferStart past the loaded bytes keeps tell() equal to bufferStart + position()
        // after the refill. For example, a full 65536-byte buffer loaded at 0 makes the next load
        // start at 65536.
        bufferStart += buffer.limit();
        buffer.clear();

        int len = 0;
        // The positional read leaves the channel's own position alone. A read of 0 bytes is
        // retried, and -1 at the end of the file ends the loop.
        while (len == 0) {
            len = channel.read(buffer, bufferStart);
        }
        buffer.flip();
        return len > 0;
    }

    @Override
    public int read() throws IOException {
        if (!buffer.hasRemaining() && !fill()) {
            return -1;
        }

        return buffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        if (!buffer.hasRemaining() && !fill()) {
            return -1;
        }

        int count = Math.min(len, buffer.remaining());
        buffer.get(b, off, count);
        return count;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, length - tell());
    }

    @Override
    public void seek(long position) throws IOException {
        if (position < 0) {
            throw new IOException("Negative seek offset: " + position);
        }

        // A target inside the loaded buffer only moves the buffer position.
        if (position >= bufferStart && position <= bufferStart + buffer.limit()) {
            // The range includes limit itself, so a seek just past the loaded bytes keeps them,
            // and the next read calls fill from there.
            buffer.position((int) (position - bufferStart));
        } else {
            // The emptied buffer has limit 0, so the next fill adds nothing to bufferStart and
            // loads from the target.
            bufferStart = position;
            buffer.limit(0);
        }
    }

    @Override
    public long tell() {
        return bufferStart + buffer.position();
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
