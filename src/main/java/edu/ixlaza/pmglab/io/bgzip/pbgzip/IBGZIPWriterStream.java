package edu.ixlaza.pmglab.io.bgzip.pbgzip;

import edu.ixlaza.pmglab.io.bgzip.BGZIPConstants;
import edu.ixlaza.pmglab.io.writer.ChannelWriterStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;
import edu.ixlaza.pmglab.pconsumer.PBGZIPBlockEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Writes BGZF: the data is cut into blocks, the blocks are compressed by a
 * {@link PBGZIPBlockEncoder} (possibly in parallel) and written in order. Closing writes the last
 * block and the end-of-file marker.
 */
public class IBGZIPWriterStream extends IWriterStream {
    final IWriterStream output;
    final PBGZIPBlockEncoder encoder;
    /**
     * Whether the encoder was made for this stream and is stopped with it.
     */
    final boolean ownEncoder;
    /**
     * Blocks are written only from the head of this queue, so the output keeps the order in which
     * they were submitted even when a later block finishes compressing first.
     */
    final ArrayDeque<Future<byte[]>> pending = new ArrayDeque<>();
    final int maxPending;
    byte[] block = new byte[BGZIPConstants.MAX_BLOCK_DATA_SIZE];
    int length = 0;
    boolean closed = false;

    private IBGZIPWriterStream(IWriterStream output, PBGZIPBlockEncoder encoder, boolean ownEncoder, int nThreads) {
        this.output = output;
        this.encoder = encoder;
        this.ownEncoder = ownEncoder;
        // Up to this many blocks can wait for compression before the writer blocks on the oldest
        // one. For example, 4 threads give 16, and nThreads of 0 or less is counted as 1, which
        // gives 4.
        this.maxPending = Math.max(1, nThreads) * 4;
    }

    /**
     * Compresses to a file with an encoder of its own.
     *
     * @param level    deflate level
     * @param nThreads compression threads; 1 compresses in the writing thread
     */
    public static IBGZIPWriterStream instanceOf(File file, int level, int nThreads) throws IOException {
        return instanceOf(new ChannelWriterStream(file), level, nThreads);
    }

    /**
     * Compresses to another writer with an encoder of its own. The writer is closed with this one.
     */
    public static IBGZIPWriterStream instanceOf(IWriterStream output, int level, int nThreads) {
        PBGZIPBlockEncoder encoder = new PBGZIPBlockEncoder(level, nThreads);
        if (nThreads > 1) {
            encoder.start();
        }
        return new IBGZIPWriterStream(output, encoder, true, nThreads);
    }

    /**
     * Compresses to a file with a shared encoder, which the caller stops.
     */
    public static IBGZIPWriterStream instanceOf(File file, PBGZIPBlockEncoder encoder) throws IOException {
        // A shared encoder counts as one thread here, so at most 4 blocks are queued by this
        // stream.
        return new IBGZIPWriterStream(new ChannelWriterStream(file), encoder, false, 1);
    }

    @Override
    public void write(int b) throws IOException {
        block[length++] = (byte) b;
        if (length == block.length) {
            submit();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int count = Math.min(len, block.length - length);
            System.arraycopy(b, off, block, length, count);
            length += count;
            off += count;
            len -= count;
            if (length == block.length) {
                submit();
            }
        }
    }

    /**
     * Hands the filled block to the encoder and writes the blocks that are done.
     */
    private void submit() throws IOException {
        // An empty buffer is never submitted, so closing right after a block-aligned write adds no
        // empty data block before the end marker.
        if (length == 0) {
            return;
        }

        pending.add(encoder.encode(block, length));
        // A new array is taken instead of clearing the old one, because the submitted array
        // belongs to a future that may still be pending.
        block = new byte[BGZIPConstants.MAX_BLOCK_DATA_SIZE];
        length = 0;

        // Finished blocks at the head are written without waiting. The writer waits on the oldest
        // block only when more than maxPending are queued, which limits how many blocks are held
        // in memory.
        while (!pending.isEmpty() && (pending.size() > maxPending || pending.peek().isDone())) {
            writeHead();
        }
    }

    private void writeHead() throws IOException {
        try {
            output.write(pending.poll().get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set before any writing, so a second close returns at once even if the first
        // one threw.
        closed = true;

        submit();
        while (!pending.isEmpty()) {
            writeHead();
        }
        // The end-of-file marker follows every data block, because the queue was emptied above.
        output.write(BGZIPConstants.EMPTY_BGZIP_BLOCK);
        output.close();

        // An encoder passed in by the caller is left running.
        if (ownEncoder) {
            encoder.stop();
        }
    }
}
