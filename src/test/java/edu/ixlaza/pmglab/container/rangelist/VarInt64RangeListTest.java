/*
 * Checks the run-length lists of 64-bit and 32-bit integers. Values are kept in the order they
 * were appended, and each list exposes size, index access, iteration, text, encoding and sorting
 * over that flattened sequence. The tests pin down order, index lookups, sorting of overlapping
 * runs, runs that reach Long.MAX_VALUE, a round trip through ByteStream, and the read-only views.
 */
package edu.ixlaza.pmglab.container.rangelist;

import edu.ixlaza.pmglab.bytecode.ByteStream;

import gnu.trove.iterator.TLongIterator;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class VarInt64RangeListTest {
    /**
     * Flattens the list through its iterator. The final assert fails if the iterator yields fewer
     * values than size(), and the array write fails if it yields more.
     */
    private static long[] values(VarInt64RangeList list) {
        long[] values = new long[(int) list.size()];
        TLongIterator iterator = list.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            values[i++] = iterator.next();
        }
        assertEquals(values.length, i);
        return values;
    }

    @Test
    void appendsKeepOrderAndIndexIntoRepeatedRuns() {
        // Three separate adds of consecutive values, an interval overlapping them, and a repeated
        // 20 give nine values in all.
        VarInt64RangeList list = new VarInt64RangeList().add(5).add(6).add(7).addInterval(5, 8).add(20).add(20);
        // Duplicates are kept and nothing is merged or sorted on append, so 5, 6 and 7 appear
        // twice and 20 appears twice.
        assertArrayEquals(new long[]{5, 6, 7, 5, 6, 7, 8, 20, 20}, values(list));
        assertEquals(9, list.size());
        // Index 6 counts through the flattened sequence: three values from the first run, then 5,
        // 6 and 7 of the interval at indices 3 to 5, and 8 at index 6.
        assertEquals(8, list.get(6));
        assertEquals(20, list.get(8));
        // With nine values, index 9 is one past the end and throws ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> list.get(9));
        // The text form shows the stored runs, so repeated single values such as 20,20 are printed
        // one by one.
        assertEquals("5~7,5~7,8,20,20", list.toString());
    }

    @Test
    void sortOrdersOverlappingRunsValueByValue() {
        // The runs 10~12 and 11~13 overlap, and 3 sits between them, so sort cannot just reorder
        // whole runs.
        VarInt64RangeList list = new VarInt64RangeList().addInterval(10, 12).add(3).addInterval(11, 13);
        list.sort();
        // Sorting goes value by value: 11 and 12 each appear twice, once from each overlapping
        // run, and 3 moves to the front.
        assertArrayEquals(new long[]{3, 10, 11, 11, 12, 12, 13}, values(list));
        assertEquals(7, list.size());
    }

    @Test
    void runsEndingAtLongMaxValueDoNotWrap() {
        // Stepping past the last value of a run ending at Long.MAX_VALUE must stop rather than
        // wrap round to Long.MIN_VALUE, so exactly two values come out.
        VarInt64RangeList list = new VarInt64RangeList().addInterval(Long.MAX_VALUE - 1, Long.MAX_VALUE);
        assertArrayEquals(new long[]{Long.MAX_VALUE - 1, Long.MAX_VALUE}, values(list));
        // A run over the whole long range has more values than any array can hold, and the list
        // raises OutOfMemoryError for it.
        assertThrows(OutOfMemoryError.class, () -> new VarInt64RangeList().addInterval(Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Test
    void encodedBytesDecodeToTheSameValues() {
        // Values above 2^32 and a negative value that repeats test both the 64-bit encoding and
        // the handling of duplicates.
        VarInt64RangeList list = new VarInt64RangeList().addInterval(1L << 40, (1L << 40) + 3).add(-7).add(-7);
        ByteStream stream = new ByteStream();
        list.encodeTo(stream);
        VarInt64RangeList decoded = VarInt64RangeList.decode(stream.toBytes());
        // The comparison uses the flattened values, so it checks content and order but not how the
        // runs are split.
        assertArrayEquals(values(list), values(decoded));
        // The view from asUnmodifiable refuses add with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> decoded.asUnmodifiable().add(1));

        VarInt32RangeList ints = new VarInt32RangeList().addInterval(0, 17).add(20);
        ByteStream intStream = new ByteStream();
        ints.encodeTo(intStream);
        // The 32-bit list keeps the run 0~17 and the lone 20 through encode and decode, as its
        // text shows.
        assertEquals("0~17,20", VarInt32RangeList.decode(intStream.toBytes()).toString());
    }

    @Test
    void sortOfManyOverlappingRunsKeepsTheComparatorContract() {
        // 32 overlapping runs make the partial bucket sorts in sort() large enough for TimSort to
        // check its comparator, which two used-up buckets used to break.
        int[][] intervals = {{6, 8}, {4, 7}, {3, 14}, {3, 10}, {4, 10}, {5, 9}, {4, 16}, {5, 9}, {6, 12}, {2, 13}, {6, 7},
                {4, 13}, {4, 12}, {5, 14}, {4, 11}, {6, 7}, {3, 11}, {1, 13}, {4, 16}, {1, 7}, {3, 15}, {6, 12}, {4, 7},
                {6, 12}, {4, 10}, {2, 10}, {5, 17}, {6, 13}, {2, 10}, {3, 7}, {4, 11}, {3, 13}};
        VarInt32RangeList ints = new VarInt32RangeList();
        VarInt64RangeList longs = new VarInt64RangeList();
        for (int[] interval : intervals) {
            ints.addInterval(interval[0], interval[1]);
            longs.addInterval(interval[0], interval[1]);
        }
        // The expected result is the flattened content sorted with Arrays.sort, which sort() must
        // reproduce for both widths.
        int[] expectedInts = ints.toIntList().toArray();
        Arrays.sort(expectedInts);
        long[] expectedLongs = values(longs);
        Arrays.sort(expectedLongs);

        ints.sort();
        longs.sort();
        assertArrayEquals(expectedInts, ints.toIntList().toArray());
        assertArrayEquals(expectedLongs, values(longs));
    }

    @Test
    void unmodifiableInt32ViewRefusesAddsOfAListAndSort() {
        VarInt32RangeList list = new VarInt32RangeList().addInterval(5, 8).add(1);
        VarInt32RangeList view = list.asUnmodifiable();
        // adds, which appends the contents of another list, is also refused by the view, as well
        // as sort.
        assertThrows(UnsupportedOperationException.class, () -> view.adds(new VarInt32RangeList().add(9)));
        assertThrows(UnsupportedOperationException.class, view::sort);
        // The refused calls leave the backing list as it was: run 5~8 and then 1, five values in
        // all.
        assertEquals("5~8,1", list.toString());
        assertEquals(5, list.size());
    }
}
