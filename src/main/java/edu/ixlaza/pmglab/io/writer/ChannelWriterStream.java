/*
 * Collects bytes in a 64 KiB heap buffer and writes them to the file channel when it fills, on
 * flush and on close. A write longer than the buffer skips it, but only after the buffer is
 * flushed, so bytes reach the file in order. tell adds the buffered count to the channel position,
 * which holds because the channel only advances when the buffer is drained.
 */
package edu.ixlaza.pmglab.io.writer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Buffered writer of a local file through a {@link FileChannel}; an existing file is emptied.
 */
public class ChannelWriterStream extends IWriterStream {
    private static final int BUFFER_SIZE = 65536;

    final FileChannel channel;
    final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    public ChannelWriterStream(File file) throws IOException {
        this(FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
    }

    ChannelWriterStream(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public void write(int b) throws IOException {
        if (!buffer.hasRemaining()) {
            flush();
        }
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Example: with 60000 bytes buffered, a 10000-byte write flushes first and is then
        // buffered, while a 70000-byte write goes straight to the channel.
        if (len > buffer.remaining()) {
            flush();
            // Large writes go straight to the channel.
            if (len > buffer.capacity()) {
                ByteBuffer source = ByteBuffer.wrap(b, off, len);
                while (source.hasRemaining()) {
                    channel.write(source);
                }
                return;
            }
        }
        buffer.put(b, off, len);
    }

    /**
     * @return the file position of the next byte written
     */
    public long tell() throws IOException {
        return channel.position() + buffer.position();
    }

    @Override
    public void flush() throws IOException {
        // flip marks the filled part as the range to write; the loop repeats because one channel
        // write may take only part of it.
        buffer.flip();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        buffer.clear();
    }

    @Override
    public void close() throws IOException {
        // The guard keeps a second close from flushing into or closing a closed channel.
        if (channel.isOpen()) {
            flush();
            channel.close();
        }
    }
}
