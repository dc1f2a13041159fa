package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.filter.FoundAction;
import edu.ixlaza.pmglab.ccf.filter.NotFoundAction;
import edu.ixlaza.pmglab.ccf.loader.CCFLoader;
import edu.ixlaza.pmglab.ccf.loader.MetaCodec;
import edu.ixlaza.pmglab.ccf.loader.OptionCodec;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.io.writer.IWriterStream;
import edu.ixlaza.pmglab.io.writer.WriterStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CCFWriterReaderTest {
    static final int RECORDS = 300;
    static final IFieldCollection FIELDS = new FieldGroupMetas()
            .addField("A", "id", FieldType.varInt32)
            .addField("A", "name", FieldType.string)
            .addField("B", "score", FieldType.float64)
            .addField("B", "count", FieldType.varInt64)
            .asUnmodifiable();

    @TempDir
    File dir;

    /**
     * Records 0..149 go to part 0 in two blocks (finish in between), 150..299 to part 1.
     */
    static File write(File file) throws IOException {
        // Two parts, written through write(0, ...) and write(1, ...).
        CCFWriter writer = CCFWriter.setOutput(file).addFields(FIELDS).instance(2);
        writer.addMeta(new CCFMeta().add("source", "test"));
        // Read back as the "records" option in the meta test.
        writer.addOptions(new CCFOptions().add(new CCFMetaItem("records", FieldType.varInt32, RECORDS)));

        // part 1 is written first: the file still holds the parts in index order
        BoxRecord record = writer.getRecord();
        for (int i = 150; i < RECORDS; i++) {
            writer.write(1, fill(record, i));
        }

        for (int i = 0; i < 150; i++) {
            if (i == 75) {
                // Closes part 0's first block at record 75. Part 0 then has two blocks and part 1
                // has one, giving the 3 blocks per group checked below.
                writer.finish(0);
            }
            writer.write(0, fill(record, i));
        }

        writer.close();
        return file;
    }

    static BoxRecord fill(BoxRecord record, int i) {
        record.set("A@id", i);
        record.set("A@name", "n" + i);
        record.set("B@score", i * 0.5);
        // The shift puts the value above 32 bits so the full varInt64 range is used. For example,
        // 299 << 33.
        record.set("B@count", (long) i << 33);
        return record;
    }

    static void check(IRecord record, int i) {
        assertEquals(i, (int) record.get("A@id"));
        assertEquals("n" + i, record.get("A@name"));
        // i * 0.5 is exact in a double, so no delta is needed.
        assertEquals(i * 0.5, (double) record.get("B@score"));
        assertEquals((long) i << 33, (long) record.get("B@count"));
    }

    @Test
    void recordsOfSeveralGroupsBlocksAndPartsReadBack() throws IOException {
        File file = write(new File(dir, "t.ccf"));
        CCFTable table = new CCFTable(file);

        assertEquals(RECORDS, table.numOfRecords());
        assertEquals(3, table.getFieldGroupBlocks("A").numOfBlocks());
        assertEquals(3, table.getFieldGroupBlocks("B").numOfBlocks());

        try (CCFReader reader = new CCFReader(file)) {
            BoxRecord record = reader.getRecord();
            int i = 0;
            // Records come back 0 to 299 in index order, even though part 1 was written first.
            while (reader.read(record)) {
                check(record, i++);
            }
            assertEquals(RECORDS, i);
        }

        // an index range across the block and part boundaries
        try (CCFReader reader = new CCFReader(file).limit(70, 160)) {
            int i = 70;
            IRecord record;
            while ((record = reader.read()) != null) {
                check(record, i++);
            }
            assertEquals(160, i);
        }

        // a field subset: columns before the selected ones are skipped
        try (CCFReader reader = new CCFReader(new ReaderOption(file, "B@count", "A@name"))) {
            assertEquals(2, reader.numOfFields());
            // The next read returns record 201.
            reader.seek(201);
            IRecord record = reader.read();
            assertEquals(201L << 33, (long) record.get("B@count"));
            assertEquals("n201", record.get("A@name"));
            assertFalse(record.containsKey("A@id"));
        }
    }

    @Test
    void filterFindsRecordsAndPlacesThePointer() throws IOException {
        File file = write(new File(dir, "f.ccf"));

        CCFFilter filter = new CCFFilter(new ReaderOption(file).addAllFields())
                .addRecordFilter(record -> (int) record.get("A@id") % 100 == 99);
        assertEquals(99, filter.filter());
        // By default the pointer is left just after the found record.
        assertEquals(100, filter.tell());
        // MOVE_TO leaves the pointer on the found record.
        assertEquals(199, filter.filter(FoundAction.MOVE_TO, NotFoundAction.KEEP));
        assertEquals(199, filter.tell());
        filter.seek(200);
        assertEquals(299, filter.filter());
        // Nothing matches after 299. With KEEP the pointer stays where the previous search left
        // it, at RECORDS.
        assertEquals(-1, filter.filter(FoundAction.MOVE_NEXT, NotFoundAction.KEEP));
        assertEquals(RECORDS, filter.tell());
        filter.close();
    }

    @Test
    void metaAndOptionsSurviveRoundTripAndAppendedChunks() throws IOException {
        File file = write(new File(dir, "m.ccf"));
        CCFTable table = new CCFTable(file, new CCFLoader());

        assertEquals("test", table.getMeta().get("source").get(0).getValue());
        assertEquals(RECORDS, (int) table.getOption("records"));
        assertNull(table.getOption("extra"));

        // The option and meta chunks are appended after the existing file end. Reopening reads
        // both the old and the new chunks.
        IWriterStream appender = new WriterStream(file, WriterStream.Option.APPEND);
        OptionCodec.saveTo(CCFMetaItem.of("extra", "yes"), appender);
        MetaCodec.saveTo(new CCFMeta().add("source", "appended"), appender);
        appender.close();

        table = new CCFTable(file, new CCFLoader());
        assertEquals(RECORDS, (int) table.getOption("records"));
        assertEquals("yes", table.getOption("extra"));
        // An appended meta adds a second value for the same key instead of replacing the first.
        assertEquals(2, table.getMeta().getValues("source").size());
        assertEquals("appended", table.getMeta().get("source").get(1).getValue());
        assertEquals(RECORDS, table.numOfRecords());
    }

    @Test
    void emptyWriterGivesATableWithFieldsAndNoRecords() throws IOException {
        File file = new File(dir, "e.ccf");
        // Three parts, none written to.
        CCFWriter.setOutput(file).addFields(FIELDS).instance(3).close();

        CCFTable table = new CCFTable(file);
        assertEquals(0, table.numOfRecords());
        assertEquals(4, table.numOfFields());
        try (CCFReader reader = new CCFReader(table)) {
            assertNull(reader.read());
        }
    }

    @Test
    void notACCFFileIsRejected() throws IOException {
        File file = new File(dir, "bad.ccf");
        // Four bytes that do not form a CCF file.
        java.nio.file.Files.write(file.toPath(), new byte[]{9, 1, 2, 3});
        assertThrows(RuntimeException.class, () -> new CCFTable(file, new CCFLoader()));
    }
}
