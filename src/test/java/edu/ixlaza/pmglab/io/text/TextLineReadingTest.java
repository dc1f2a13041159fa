package edu.ixlaza.pmglab.io.text;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class TextLineReadingTest {
    /**
     * Mixes "\n" and "\r\n" endings, with an empty line and a last line that has no newline. The
     * expected lines drop the "\r" and keep both the empty line and the last line.
     */
    static final String TEXT = "##source=test\n#CHROM\tPOS\r\n1\t100\n\n2\t200";

    static List<String> lines(LiveFile file) throws IOException {
        return lines(file.openAsText());
    }

    static List<String> lines(ReaderStream stream) throws IOException {
        List<String> lines = new ArrayList<>();
        try (ReaderStream reader = stream) {
            Bytes line;
            while ((line = reader.readline()) != null) {
                lines.add(line.toString());
            }
        }
        return lines;
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(text.getBytes());
        }
        return output.toByteArray();
    }

    @Test
    void plainAndGzipFilesGiveTheSameLines(@TempDir File dir) throws IOException {
        File plain = new File(dir, "a.txt");
        Files.write(plain.toPath(), TEXT.getBytes());

        // two gzip members one after the other, as tools that append gzip files make them
        File gz = new File(dir, "a.txt.gz");
        ByteArrayOutputStream members = new ByteArrayOutputStream();
        // The first 20 characters end with "#CHROM", so the "#CHROM\tPOS" line is split across the
        // two members.
        members.write(gzip(TEXT.substring(0, 20)));
        members.write(gzip(TEXT.substring(20)));
        Files.write(gz.toPath(), members.toByteArray());

        List<String> expected = List.of("##source=test", "#CHROM\tPOS", "1\t100", "", "2\t200");
        assertEquals(expected, lines(LiveFile.of(plain)));
        assertTrue(LiveFile.of(gz).isGZCompressed());
        // Plain gzip members carry no BGZF header, so the file is gzip without being BGZF.
        assertFalse(LiveFile.of(gz).isBGZCompressed());
        assertEquals(expected, lines(LiveFile.of(gz)));
        assertEquals(expected, lines(new ReaderStream(gz.getPath(), ReaderStream.Option.GZIP)));
    }

    @Test
    void truncatedGzipIsAnError(@TempDir File dir) throws IOException {
        byte[] bytes = gzip(TEXT);
        File gz = new File(dir, "cut.gz");
        // Cutting 6 bytes removes most of the 8-byte gzip trailer (CRC32 and size). The stream
        // ends early, and that must raise an error rather than give short output.
        Files.write(gz.toPath(), java.util.Arrays.copyOf(bytes, bytes.length - 6));

        assertThrows(IOException.class, () -> lines(LiveFile.of(gz)));
    }
}
