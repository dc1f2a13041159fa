package edu.ixlaza.pmglab.pconsumer;

import edu.ixlaza.pmglab.io.bgzip.BGZIPConstants;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Compresses BGZF blocks on a pool of worker threads. One encoder may serve several writer streams
 * at once; each stream keeps its own blocks in order. Before {@link #start()} (or after
 * {@link #stop()}), blocks are compressed in the calling thread.
 */
public class PBGZIPBlockEncoder {
    final int level;
    final int nThreads;
    ExecutorService pool;

    /**
     * @param level    deflate level, see {@link BGZIPConstants#checkCompressionLevel(int)}
     * @param nThreads number of worker threads
     */
    public PBGZIPBlockEncoder(int level, int nThreads) {
        this.level = BGZIPConstants.checkCompressionLevel(level);
        // A count below 1 becomes one worker.
        this.nThreads = Math.max(1, nThreads);
    }

    /**
     * Starts the worker threads.
     */
    public synchronized PBGZIPBlockEncoder start() {
        if (pool == null) {
            // Daemon workers do not keep the JVM alive, so blocks still queued at exit are never
            // finished.
            pool = Executors.newFixedThreadPool(nThreads, task -> {
                Thread thread = new Thread(task, "PBGZIPBlockEncoder");
                thread.setDaemon(true);
                return thread;
            });
        }
        return this;
    }

    /**
     * Stops the worker threads once the blocks already submitted are done.
     */
    public synchronized void stop() {
        if (pool != null) {
            pool.shutdown();
            // Later encode calls compress in the caller's thread, and start() after this makes a
            // new pool.
            pool = null;
        }
    }

    /**
     * Compresses data[0, length) into one BGZF block. The array must not be changed afterwards.
     *
     * @param length at most {@link BGZIPConstants#MAX_BLOCK_DATA_SIZE}
     * @return the whole block, header and trailer included
     */
    public synchronized Future<byte[]> encode(byte[] data, int length) {
        if (pool == null) {
            // The lock is held during inline compression, so concurrent callers wait.
            return CompletableFuture.completedFuture(compress(data, length, level));
        }
        // Workers may finish out of order, so futures must be read in submit order to keep a
        // stream's blocks in sequence.
        return pool.submit(() -> compress(data, length, level));
    }

    static byte[] compress(byte[] data, int length, int level) {
        // This is a scratch buffer of the largest block size; the result is trimmed to the real
        // size at the end.
        byte[] block = new byte[BGZIPConstants.MAX_BLOCK_SIZE];
        int size = deflate(data, length, level, block);
        if (size < 0) {
            // Incompressible data is stored instead, which always fits.
            size = deflate(data, length, Deflater.NO_COMPRESSION, block);
        }

        int blockSize = BGZIPConstants.HEADER_SIZE + size + BGZIPConstants.TRAILER_SIZE;
        System.arraycopy(BGZIPConstants.MAGIC_CODE, 0, block, 0, BGZIPConstants.MAGIC_CODE.length);
        // This is the BGZF BSIZE field: total block size minus one, two bytes little-endian at
        // offset 16. The other header bytes come from MAGIC_CODE.
        putInt(block, 16, blockSize - 1, 2);

        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        int trailer = BGZIPConstants.HEADER_SIZE + size;
        // The gzip trailer holds the CRC-32 of the uncompressed data, then its length, each four
        // bytes little-endian.
        putInt(block, trailer, crc.getValue(), 4);
        putInt(block, trailer + 4, length, 4);

        byte[] result = new byte[blockSize];
        System.arraycopy(block, 0, result, 0, blockSize);
        return result;
    }

    /**
     * Deflates data into block after the header room.
     *
     * @return the compressed size, or -1 when it does not fit in one block
     */
    private static int deflate(byte[] data, int length, int level, byte[] block) {
        int room = BGZIPConstants.MAX_BLOCK_SIZE - BGZIPConstants.HEADER_SIZE - BGZIPConstants.TRAILER_SIZE;
        // nowrap gives raw deflate with no zlib header or checksum, because the gzip header and
        // trailer are written here.
        Deflater deflater = new Deflater(level, true);
        try {
            deflater.setInput(data, 0, length);
            deflater.finish();
            int size = 0;
            while (!deflater.finished() && size < room) {
                size += deflater.deflate(block, BGZIPConstants.HEADER_SIZE + size, room - size);
            }
            return deflater.finished() ? size : -1;
        } finally {
            // Frees the deflater's native memory, also when deflate throws.
            deflater.end();
        }
    }

    private static void putInt(byte[] dst, int off, long value, int len) {
        for (int i = 0; i < len; i++) {
            // Little-endian: byte i holds bits 8i to 8i+7, so 0x1234 with len 2 gives 0x34, then
            // 0x12.
            dst[off + i] = (byte) (value >>> (i << 3));
        }
    }
}
