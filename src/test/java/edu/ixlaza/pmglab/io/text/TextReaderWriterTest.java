package edu.ixlaza.pmglab.io.text;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.text.reader.IHeaderParser;
import edu.ixlaza.pmglab.io.text.reader.TextReader;
import edu.ixlaza.pmglab.io.text.writer.IHeaderFormatter;
import edu.ixlaza.pmglab.io.text.writer.Joiner;
import edu.ixlaza.pmglab.io.text.writer.TextWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.*;

class TextReaderWriterTest {
    @TempDir
    File dir;

    /**
     * Writes rows 0..n-1 spread over the parts of a writer: row i goes to part i % nParts.
     */
    static void write(File file, int n, int nParts) throws IOException {
        // instance(nParts) gives a writer whose parts are filled independently and are joined only
        // on close.
        TextWriter writer = TextWriter.setOutput(file)
                .addFields("ID", "VALUE")
                .setHeaderFormatter(IHeaderFormatter.DIRECTLY)
                .setValueJoiner(Joiner.TAB)
                .instance(nParts);
        for (int i = 0; i < n; i++) {
            TextRecord record = writer.getRecord();
            record.set("ID", "r" + i);
            record.set("VALUE", i);
            writer.write(i % nParts, record);
        }
        writer.close();
    }

    static java.util.List<String> readAll(java.util.List<TextReader> readers) throws IOException {
        java.util.List<String> ids = new ArrayList<>();
        for (TextReader reader : readers) {
            TextRecord record = reader.getRecord();
            // read fills the given record and returns false at the end of the input.
            while (reader.read(record)) {
                ids.add(record.get("ID").toString());
            }
            reader.close();
        }
        return ids;
    }

    @Test
    void partsWrittenApartAreReadBackWholeAndInParts() throws IOException {
        for (String name : new String[]{"rows.tsv", "rows.tsv.gz"}) {
            File file = new File(dir, name);
            write(file, 1000, 3);

            java.util.List<String> expected = new ArrayList<>();
            // The expected order is all rows of part 0 (r0, r3, ...), then part 1, then part 2.
            // Close must therefore append the parts in index order, not in the order the rows were
            // written.
            for (int part = 0; part < 3; part++) {
                for (int i = part; i < 1000; i += 3) {
                    expected.add("r" + i);
                }
            }

            TextReader reader = TextReader.setInput(file).instance();
            assertEquals(List.wrap("ID", "VALUE"), new List<>(reader.getHeader()));
            assertEquals(expected, readAll(java.util.List.of(reader)));
            // the records of a plain file are split among readers at line starts
            List<TextReader> parts = TextReader.setInput(file).instance(4);
            // A gzip file is not split, so instance(4) returns a single reader; a plain file gives
            // four.
            assertEquals(name.endsWith(".gz") ? 1 : 4, parts.size());
            assertEquals(expected, readAll(parts));
        }
    }

    @Test
    void metadataHeaderAndRecords() throws IOException {
        File file = new File(dir, "a.vcf");
        Files.write(file.toPath(), "##fileformat=VCFv4.2\n##flag\n#CHROM\tPOS\n1\t100\n2\t200\n".getBytes());

        try (TextReader reader = TextReader.setInput(file).instance()) {
            // Both "##" lines count as metadata, including "##flag" without "=".
            assertEquals(2, reader.getMeta().size());
            assertEquals(List.wrap("CHROM", "POS"), new List<>(reader.getHeader()));
            long pointer = reader.tell();
            // 21 + 7 + 11 = 39 bytes, so tell points at the first byte of the first record.
            assertEquals("##fileformat=VCFv4.2\n##flag\n#CHROM\tPOS\n".length(), pointer);
            assertEquals("100", reader.read().get("POS").toString());
            assertEquals("2", reader.read().get("CHROM").toString());
            assertNull(reader.read());
        }

        // without a header line the first record names the fields V1, V2 ... and is still a record
        try (TextReader reader = TextReader.setInput(file).setHeaderParser(IHeaderParser.NO_HEADER_LINE).setMetadataParser((pointer, data, metas) -> data.startsWith(new Bytes("#"))).instance()) {
            assertEquals(List.wrap("V1", "V2"), new List<>(reader.getHeader()));
            assertEquals("100", reader.read().get(1).toString());
        }

        // Three values under two header fields must fail the read.
        Files.write(file.toPath(), "#CHROM\tPOS\n1\t100\t7\n".getBytes());
        try (TextReader reader = TextReader.setInput(file).instance()) {
            assertThrows(IOException.class, reader::read);
        }
    }
}
