package edu.ixlaza.pmglab.io.writer;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Writer that continues an existing local file from its end. {@link #seek(long)} moves the write
 * position back, and the bytes written from there replace those in the file.
 */
public class ChannelAppendStream extends ChannelWriterStream {
    public ChannelAppendStream(File file) throws IOException {
        super(FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE));
        // Writing starts at the current end, so an existing file is kept and extended.
        channel.position(channel.size());
    }

    public void seek(long position) throws IOException {
        // Buffered bytes are written at the old position before moving.
        flush();
        channel.position(position);
    }
}
