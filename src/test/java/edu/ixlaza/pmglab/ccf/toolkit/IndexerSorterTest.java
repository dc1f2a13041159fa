/*
 * Tests the toolkit's Indexer and Sorter on CCF files built by write, where each record has a
 * chrom tag and an int position. One test saves an int index inside an in-order file, opens the
 * table again and finds a position by limiting a reader to each bucket that may hold it. Another
 * test shuffles the records, bucket-sorts them into a new file and checks that each tag is one run
 * of ascending positions. The last test merges two IntBuckets directly and checks the order of
 * their pointers. JUnit injects a fresh temporary directory, and every file is written there.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucket;
import edu.ixlaza.pmglab.ccf.loader.CCFLoader;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.type.FieldType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndexerSorterTest {
    /**
     * Unmodifiable two-field schema: write uses it to create files, and the bucket sort uses it as
     * the schema of its output.
     */
    static final IFieldCollection FIELDS = new FieldGroupMetas()
            .addField("chrom", FieldType.string)
            .addField("pos", FieldType.varInt32)
            .asUnmodifiable();

    @TempDir
    File dir;

    /**
     * Tag "1" holds positions 0, 10, ..., tag "2" the next ones, in the given order of values.
     */
    File write(String name, java.util.List<Integer> order) throws IOException {
        // A value below 5000 goes to tag "1" and the rest to tag "2", with pos = value * 10; for
        // example, value 7123 gives tag "2" and pos 71230.
        File file = new File(dir, name);
        CCFWriter writer = CCFWriter.setOutput(file).addFields(FIELDS).instance();
        BoxRecord record = writer.getRecord();

        for (int value : order) {
            record.set("chrom", value < 5000 ? "1" : "2");
            record.set("pos", value * 10);
            writer.write(record);
        }

        // The writer is closed before returning, so the file is finished before the Indexer, the
        // Sorter or a reader opens it.
        writer.close();
        return file;
    }

    /**
     * Returns a mutable list of 0 to n - 1, so a test can shuffle it in place.
     */
    static java.util.List<Integer> range(int n) {
        java.util.List<Integer> values = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            values.add(i);
        }
        return values;
    }

    @Test
    void savedIndexFindsRecordsByValue() throws IOException {
        // Values 0 to 4999 become tag "1" with positions 0 to 49990, and values 5000 to 9999
        // become tag "2" with positions 50000 to 99990, all in ascending order.
        File file = write("indexed.ccf", range(10000));

        // The index is stored in the file under the key "INDEXER", which getOption reads back when
        // the table is reopened; the 3 is passed through as given.
        Indexer.setInput(file)
                .getTagFrom(record -> (String) record.get("chrom"), FieldType.string)
                .getIntValueFrom(record -> (int) record.get("pos"))
                .save("INDEXER", 3);

        CCFTable table = new CCFTable(file, new CCFLoader());
        CCFIntIndexer<String> indexer = new CCFIntIndexer<>(table.<LiteTable>getOption("INDEXER"));
        assertEquals(10000, indexer.numOfRecords());
        assertTrue(indexer.isOrdered());

        try (CCFReader reader = new CCFReader(table)) {
            BoxRecord record = reader.getRecord();
            boolean found = false;

            // 71230 comes from value 7123, so only tag "2" can hold it. Each returned bucket gives
            // a record range, and seek(0) starts the limited reader at the first record of that
            // range. A bucket can cover several positions, so each record is still checked for an
            // exact match.
            for (IntBucket bucket : indexer.getTag("2").getContains(71230)) {
                reader.limit(bucket.getRecordIndexRange()).seek(0);
                while (reader.read(record)) {
                    found |= (int) record.get("pos") == 71230 && record.get("chrom").equals("2");
                }
            }

            assertTrue(found);
        }

        // Tag "1" covers only 0 to 49990, and 100005 * 10 = 1000050 lies beyond tag "2"'s largest
        // position, 99990.
        assertTrue(indexer.getTag("1").getContains(71230).isEmpty());
        assertFalse(indexer.getTag("2").contains(100005 * 10));
    }

    @Test
    void bucketSortPutsRecordsInOrder() throws IOException {
        // 6000 values give tag "1" positions 0 to 49990 and tag "2" positions 50000 to 59990; the
        // fixed seed 7 makes the shuffle the same on every run.
        java.util.List<Integer> shuffled = range(6000);
        Collections.shuffle(shuffled, new Random(7));
        File input = write("shuffled.ccf", shuffled);
        File output = new File(dir, "sorted.ccf");

        // The bucket sizes are bounded between 16 and 500 records, so 6000 records must fall into
        // several buckets per tag.
        Sorter.IntSorterSetting<?, String> sorter = Sorter.setInput(input)
                .getTagFrom(record -> (String) record.get("chrom"))
                .getIntValueFrom(record -> (int) record.get("pos"))
                .setMinBucketSize(16)
                .setMaxBucketSize(500);
        assertFalse(sorter.isOrdered(2));
        sorter.bucketSort(new CCFOutputOption(output).addFields(FIELDS), 3);

        try (CCFReader reader = new CCFReader(output)) {
            assertEquals(6000, reader.numOfRecords());
            BoxRecord record = reader.getRecord();
            String lastTag = null;
            int last = Integer.MIN_VALUE;
            int tagChanges = 0;

            // The first record of a tag counts as a change and is not compared. Inside a tag, each
            // position must be strictly greater than the one before. Exactly two changes means
            // each tag forms one contiguous run.
            while (reader.read(record)) {
                String tag = record.get("chrom");
                int pos = record.get("pos");

                if (!tag.equals(lastTag)) {
                    tagChanges++;
                    lastTag = tag;
                } else {
                    assertTrue(pos > last, "not ascending at " + reader.tell());
                }
                last = pos;
            }

            assertEquals(2, tagChanges);
        }

        // A fresh Sorter over the sorted output now has to report it as ordered, unlike the
        // shuffled input.
        assertTrue(Sorter.setInput(output)
                .getTagFrom(record -> (String) record.get("chrom"))
                .getIntValueFrom(record -> (int) record.get("pos"))
                .isOrdered(2));
    }

    /**
     * A thread's bucket whose records came in out of pointer order, merged after an earlier
     * thread's, still gives its pointers in order: the bucket sort reads records by them.
     */
    @Test
    void mergedBucketsGivePointersInOrder() {
        // The second argument is the pointer the iterator returns. This bucket receives pointer 6
        // before 5, and the merged bucket receives 0 before it; the iterator must still give 0, 5,
        // 6.
        IntBucket later = new IntBucket(true).update(40, 6).update(30, 5);
        IntBucket merged = new IntBucket(true).update(10, 0).update(later);
        gnu.trove.iterator.TLongIterator pointers = merged.iterator();
        for (long expected : new long[]{0, 5, 6}) {
            assertEquals(expected, pointers.next());
        }
    }
}
