/*
 * Builds small bigWig and bigBed files byte by byte with write: a 64-byte header, a chromosome B+
 * tree with chr1 and chr2, a data section and an R-tree index. The tests read them back through
 * BigWigInputOption and BigBedInputOption. bigWig supplies one section of each of the three types,
 * and WIG holds the records those sections should decode to. The last test runs the make-database
 * command on the same bigWig and checks the variants stored in the resulting GTB file against WIG.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.command.database.MakeDatabaseCommandProgram;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * bigWig and bigBed files, written here after the UCSC format description, read back through the
 * input options, and a bigWig built into an EpiMap database by make-database.
 */
class BigWigInputOptionTest {
    @TempDir
    File dir;

    /**
     * A file with chromosomes chr1 (id 0) and chr2 (id 1), the data count, one data block per given block
     * (zlib-compressed when asked) and an R-tree with a single leaf.
     */
    File write(String name, int magic, ByteOrder order, long dataCount, boolean compress, byte[]... blocks) throws IOException {
        // stored keeps each block as written to the file; maxSize is the largest uncompressed
        // block and goes into the header only when compress is true.
        byte[][] stored = new byte[blocks.length][];
        int maxSize = 0;
        for (int i = 0; i < blocks.length; i++) {
            maxSize = Math.max(maxSize, blocks[i].length);
            stored[i] = blocks[i];
            if (compress) {
                Deflater deflater = new Deflater();
                deflater.setInput(blocks[i]);
                deflater.finish();
                // Leaves 64 bytes of room beyond the input, which is enough for these small
                // blocks; copyOf keeps only the byte count that deflate returns.
                byte[] out = new byte[blocks[i].length + 64];
                stored[i] = Arrays.copyOf(out, deflater.deflate(out));
                deflater.end();
            }
        }

        // The whole file is built in 4096 bytes, which is enough here; the byte order also applies
        // to every multi-byte field below.
        ByteBuffer file = ByteBuffer.allocate(4096).order(order);
        // The header is 64 bytes, so the chromosome tree starts at 64. The data starts after the
        // tree's 32-byte header, its 4-byte leaf header and two 12-byte items (a 4-byte key, then
        // id and size): 64 + 32 + 4 + 24 = 124.
        long chromTree = 64, data = chromTree + 32 + 4 + 2 * 12;
        file.putInt(magic).putShort((short) 4).putShort((short) 0).putLong(chromTree).putLong(data).putLong(0)
                .putShort((short) 0).putShort((short) 0).putLong(0).putLong(0).putInt(compress ? maxSize : 0).putLong(0);
        // chromosome B+ tree: header, then one leaf with keys of 4 bytes, values (id, size)
        file.putInt(0x78CA8C91).putInt(2).putInt(4).putInt(8).putLong(2).putLong(0);
        // A leaf node holding two items, which is why chr1 and chr2 below are 4 bytes each, the
        // key size set in the tree header.
        file.put((byte) 1).put((byte) 0).putShort((short) 2);
        file.put("chr1".getBytes()).putInt(0).putInt(100000).put("chr2".getBytes()).putInt(1).putInt(100000);
        // The data section opens with the data count, and the blocks follow it at once.
        file.putLong(dataCount);
        long[] offsets = new long[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            // Each block's absolute offset is recorded so the R-tree can point to it.
            offsets[i] = file.position();
            file.put(stored[i]);
        }
        // The index offset is known only now; it is patched into the header at byte 24, after
        // magic (4), version and zoom count (2 + 2), and the chromosome tree and data offsets (8 +
        // 8).
        long index = file.position();
        file.putLong(24, index);
        // The R-tree header spans chromosome 0, base 0, to chromosome 1, base 100000, and gives
        // the end of the data, which is where the index starts.
        file.putInt(0x2468ACE0).putInt(256).putLong(blocks.length).putInt(0).putInt(0).putInt(1).putInt(100000)
                .putLong(index).putInt(512).putInt(0);
        // One leaf holds one item per block, and each item covers the whole span, so every block
        // matches any query.
        file.put((byte) 1).put((byte) 0).putShort((short) blocks.length);
        for (int i = 0; i < blocks.length; i++) {
            // The size is the stored size, compressed or not, so the reader knows how many bytes
            // to read from the block's offset.
            file.putInt(0).putInt(0).putInt(1).putInt(100000).putLong(offsets[i]).putLong(stored[i].length);
        }
        File path = new File(dir, name);
        // Only the bytes written so far are saved, not the whole 4096-byte buffer.
        Files.write(path.toPath(), Arrays.copyOf(file.array(), file.position()));
        return path;
    }

    /**
     * Sections of the three types: bedGraph on chr1, variableStep (span 5) and fixedStep (step and span 25) on chr2.
     */
    File bigWig() throws IOException {
        // Each section has a 24-byte header: chrom id, start, end, step, span, type, a reserved
        // byte and the item count. bedGraph (type 1) items are start, end and value, 12 bytes
        // each.
        ByteBuffer bedGraph = ByteBuffer.allocate(24 + 24).order(ByteOrder.LITTLE_ENDIAN);
        bedGraph.putInt(0).putInt(10).putInt(45).putInt(0).putInt(0).put((byte) 1).put((byte) 0).putShort((short) 2)
                .putInt(10).putInt(20).putFloat(1.5f).putInt(30).putInt(45).putFloat(-2f);
        // variableStep (type 2) items are start and value, 8 bytes each; the span of 5 gives the
        // ends 105 and 205.
        ByteBuffer variableStep = ByteBuffer.allocate(24 + 16).order(ByteOrder.LITTLE_ENDIAN);
        variableStep.putInt(1).putInt(100).putInt(205).putInt(0).putInt(5).put((byte) 2).put((byte) 0).putShort((short) 2)
                .putInt(100).putFloat(0.25f).putInt(200).putFloat(0.5f);
        // fixedStep (type 3) items are values only; starting at 1000 with step 25 gives [1000,
        // 1025) and [1025, 1050).
        ByteBuffer fixedStep = ByteBuffer.allocate(24 + 8).order(ByteOrder.LITTLE_ENDIAN);
        fixedStep.putInt(1).putInt(1000).putInt(1050).putInt(25).putInt(25).put((byte) 3).put((byte) 0).putShort((short) 2)
                .putFloat(3f).putFloat(4f);
        // The data count written here is 3, one per section, although the sections hold 6 records.
        return write("track.bigWig", 0x888FFC26, ByteOrder.LITTLE_ENDIAN, 3, true,
                bedGraph.array(), variableStep.array(), fixedStep.array());
    }

    /**
     * The expected records in file order: chromosome name, start, end and value, with the ends
     * derived from span and step.
     */
    static final Object[][] WIG = {
            {"chr1", 10, 20, 1.5f}, {"chr1", 30, 45, -2f}, {"chr2", 100, 105, 0.25f},
            {"chr2", 200, 205, 0.5f}, {"chr2", 1000, 1025, 3f}, {"chr2", 1025, 1050, 4f}};

    @Test
    void readsTheValuesOfAllSectionTypes() throws IOException {
        BigWigInputOption option = new BigWigInputOption(bigWig());
        // The count is 6, the total items of all sections, not the header's data count of 3.
        assertEquals(6, option.numOfRecords());

        java.util.List<Object[]> records = new ArrayList<>();
        // A single reader covers all blocks, so the records come back in file order.
        try (InputProducer<BoxRecord> reader = option.getReaders(1).fastGet(0)) {
            BoxRecord record;
            while ((record = reader.read()) != null) {
                records.add(new Object[]{record.get("CHROM"), record.get("POS_START"), record.get("POS_END"), record.get("VALUE")});
            }
        }
        assertEquals(WIG.length, records.size());
        for (int i = 0; i < WIG.length; i++) {
            assertEquals(Chromosome.get((String) WIG[i][0]), records.get(i)[0]);
            for (int j = 1; j < 4; j++) {
                // Exact float equality holds because each value is exactly representable as a
                // float.
                assertEquals(WIG[i][j], records.get(i)[j], "record " + i + " field " + j);
            }
        }
    }

    @Test
    void readsBigBedInBigEndianOrder() throws IOException {
        // bigBed records are chrom id, start and end, followed by the remaining columns as
        // NUL-terminated, tab-separated text; the second record's text is empty.
        ByteBuffer block = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
        block.putInt(0).putInt(5).putInt(9).put("gene1\t0\t+".getBytes(StandardCharsets.UTF_8)).put((byte) 0)
                .putInt(1).putInt(7).putInt(8).put((byte) 0);
        // Uncompressed, big-endian, with a data count of 2, one for each record.
        File file = write("track.bb", 0x8789F2EB, ByteOrder.BIG_ENDIAN, 2, false, Arrays.copyOf(block.array(), block.position()));
        BigBedInputOption option = new BigBedInputOption(file);
        assertEquals(2, option.numOfRecords());

        try (InputProducer<BoxRecord> reader = option.getReaders(1).fastGet(0)) {
            BoxRecord record = reader.read();
            assertEquals(Chromosome.get("chr1"), record.get("CHROM"));
            assertEquals(5, (int) record.get("POS_START"));
            assertEquals(9, (int) record.get("POS_END"));
            // The text after the end position is split on tabs into a list.
            assertEquals(List.wrap("gene1", "0", "+"), record.get("VALUE"));
            record = reader.read();
            assertEquals(Chromosome.get("chr2"), record.get("CHROM"));
            // An empty text gives an empty list, not null.
            assertEquals(List.wrap(new String[0]), record.get("VALUE"));
            assertNull(reader.read());
        }
    }

    @Test
    void makeDatabaseBuildsEpiMapFromBigWig() throws IOException {
        File output = new File(dir, "epimap.gtb");
        // Builds an EpiMap database from the bigWig, with the values stored under the field name
        // H3K27ac, using one thread and no console output.
        MakeDatabaseCommandProgram.main(new String[]{"make-database", "--epimap", "path=" + bigWig(), "field=H3K27ac",
                "--output", output.getPath(), "--threads", "1", "--silent"});

        java.util.List<Variant> variants = new ArrayList<>();
        try (GTBReader reader = new GTBReader(new GTBManager(output))) {
            Variant variant;
            while ((variant = reader.read()) != null) {
                variants.add(variant);
            }
        }
        assertEquals(WIG.length, variants.size());
        for (int i = 0; i < WIG.length; i++) {
            Variant variant = variants.get(i);
            assertEquals(Chromosome.get((String) WIG[i][0]), variant.getChromosome());
            // 1-based first and last base of the interval
            assertEquals((int) WIG[i][1] + 1, variant.getPosition());
            // END stays equal to the 0-based exclusive end from the file, which is the 1-based
            // last base.
            assertEquals(WIG[i][2], variant.getProperty("EpiMap@END"));
            assertEquals(WIG[i][3], variant.getProperty("EpiMap@H3K27ac"));
        }
    }
}
