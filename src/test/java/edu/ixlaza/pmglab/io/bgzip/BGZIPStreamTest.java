/*
 * Writes generated text as BGZIP with IBGZIPWriterStream, using one or three threads, and reads it
 * back through BGZIPReaderStream and through the JDK GZIPInputStream. Seeks use virtual offsets:
 * the block's file offset shifted left 16 bits, ORed with the offset inside its uncompressed data.
 * tell returns an offset that seek accepts again. A file with one flipped byte must fail with
 * ZipException.
 */
package edu.ixlaza.pmglab.io.bgzip;

import edu.ixlaza.pmglab.io.bgzip.pbgzip.IBGZIPWriterStream;
import edu.ixlaza.pmglab.io.file.LiveFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import static org.junit.jupiter.api.Assertions.*;

class BGZIPStreamTest {
    @TempDir
    File dir;

    /**
     * About 3.5 blocks of text that compresses, so blocks differ in compressed size.
     */
    static byte[] data() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; builder.length() < 3 * BGZIPConstants.MAX_BLOCK_DATA_SIZE + 30000; i++) {
            builder.append("chr").append(i % 22 + 1).append('\t').append(i * 37L % 100003).append("\tA\tG\n");
        }
        return builder.toString().getBytes();
    }

    static File write(File file, byte[] data, int nThreads) throws IOException {
        try (IBGZIPWriterStream writer = IBGZIPWriterStream.instanceOf(file, 5, nThreads)) {
            // odd-sized writes cross the block boundaries
            for (int i = 0; i < data.length; i += 1000) {
                writer.write(data, i, Math.min(1000, data.length - i));
            }
        }
        return file;
    }

    static byte[] readAll(BGZIPReaderStream reader) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Collects what is left of the stream in 7000-byte reads until read returns -1; it is used
        // both to read whole files and to run a reader to its end.
        byte[] cache = new byte[7000];
        int len;
        while ((len = reader.read(cache, 0, cache.length)) != -1) {
            output.write(cache, 0, len);
        }
        return output.toByteArray();
    }

    @Test
    void blocksWrittenInParallelReadBackInOrderAsStandardGzip() throws IOException {
        byte[] data = data();
        // Three threads compress blocks in parallel, yet the blocks must land in input order for
        // the bytes to read back equal.
        File file = write(new File(dir, "a.txt.gz"), data, 3);
        byte[] bytes = Files.readAllBytes(file.toPath());

        LiveFile liveFile = LiveFile.of(file);
        assertTrue(liveFile.isBGZCompressed());
        // The last 28 bytes must be the empty block that BGZIP puts at the end of a file.
        assertArrayEquals(BGZIPConstants.EMPTY_BGZIP_BLOCK, Arrays.copyOfRange(bytes, bytes.length - 28, bytes.length));

        try (BGZIPReaderStream reader = new BGZIPReaderStream(liveFile.openAsBinary())) {
            assertArrayEquals(data, readAll(reader));
        }
        // any gzip reader takes the blocks as concatenated members
        try (GZIPInputStream reader = new GZIPInputStream(Files.newInputStream(file.toPath()))) {
            assertArrayEquals(data, reader.readAllBytes());
        }
    }

    @Test
    void virtualOffsetsSeekToABlockAndBack() throws IOException {
        byte[] data = data();
        File file = write(new File(dir, "b.gz"), data, 1);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // BSIZE of the first block gives the file offset of the second
        long secondBlock = ((bytes[16] & 0xFF) | (bytes[17] & 0xFF) << 8) + 1;

        try (BGZIPReaderStream reader = new BGZIPReaderStream(LiveFile.of(file).openAsBinary())) {
            reader.seek(secondBlock << 16);
            // The second block starts at input byte MAX_BLOCK_DATA_SIZE, so the writer fills each
            // block with exactly that many bytes of input.
            assertEquals(data[BGZIPConstants.MAX_BLOCK_DATA_SIZE] & 0xFF, reader.read());

            // a position told in the middle of a block is found again after reading on
            reader.seek((secondBlock << 16) | 100);
            // tell is taken before reading; the reader then runs to the end and seeks back, and
            // the same 500 bytes, bytes 100 to 599 of the second block's data, must come out
            // again.
            long told = reader.tell();
            byte[] first = new byte[500];
            assertEquals(500, reader.read(first, 0, 500));
            readAll(reader);
            reader.seek(told);
            byte[] again = new byte[500];
            assertEquals(500, reader.read(again, 0, 500));
            assertArrayEquals(first, again);
            assertArrayEquals(Arrays.copyOfRange(data, BGZIPConstants.MAX_BLOCK_DATA_SIZE + 100, BGZIPConstants.MAX_BLOCK_DATA_SIZE + 600), again);

            // The largest in-block offset is refused with IOException.
            assertThrows(IOException.class, () -> reader.seek((secondBlock << 16) | 0xFFFF));
        }
    }

    @Test
    void corruptBlockIsRefused() throws IOException {
        File file = write(new File(dir, "c.gz"), data(), 1);
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // Inverts every bit of byte 100, past the 18-byte block header and inside the first
            // block's compressed data, so the very first read fails to inflate it.
            raw.seek(100);
            int b = raw.read();
            raw.seek(100);
            raw.write(b ^ 0xFF);
        }

        try (BGZIPReaderStream reader = new BGZIPReaderStream(LiveFile.of(file).openAsBinary())) {
            assertThrows(ZipException.class, reader::read);
        }
    }
}
