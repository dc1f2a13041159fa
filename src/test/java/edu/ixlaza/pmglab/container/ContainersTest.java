/*
 * Checks the container library on edge cases: growth, length changes, read-only views, filtering
 * and looping iterators, sparse storage, eviction, interval bounds and PLINK export of
 * individuals. Each test builds small containers from literal data and asserts exact contents, so
 * a change in layout or defaults shows up as a changed array or string. Many tests pair a call
 * refused by an asUnmodifiable view with a check that the backing container is unchanged. Those
 * checks show that a view refuses before anything is written.
 */
package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.ByteArray;
import edu.ixlaza.pmglab.container.array.DoubleArray;
import edu.ixlaza.pmglab.container.array.FloatArray;
import edu.ixlaza.pmglab.container.array.IntArray;
import edu.ixlaza.pmglab.container.array.LongArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.circle.ConcurrentCircularMap;
import edu.ixlaza.pmglab.container.interval.FloatInterval;
import edu.ixlaza.pmglab.container.iterator.FilterIterator;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.container.iterator.LoopIterator;
import edu.ixlaza.pmglab.container.list.ByteList;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.container.list.FloatList;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;
import edu.ixlaza.pmglab.container.list.ShortList;
import edu.ixlaza.pmglab.container.sparsearray.SparseIntArray;

import edu.ixlaza.pmglab.ccf.type.FieldType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.*;

class ContainersTest {
    @Test
    void primitiveListsGrowPastTheirCapacityAndSortTheLiveRange() {
        long[] source = {9, 8};
        // Adding 40 values to a list wrapping a two-element array grows it to 42; source[0] is
        // still 9 afterwards.
        LongList list = LongList.wrap(source);
        for (int i = 0; i < 40; i++) {
            list.add(i);
        }
        assertEquals(42, list.size());
        assertEquals(9, source[0]);
        // Only the 42 live values are sorted: 0..39 plus 8 and 9 give 0 first and 39 at index 41,
        // where spare zeros sorted in would have pushed 39 off the end; index 42 throws even
        // though capacity is larger.
        list.sort();
        assertEquals(0, list.get(0));
        assertEquals(39, list.get(41));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> list.get(42));

        FloatList floats = new FloatList(new float[]{3f, 1f});
        floats.add(2f);
        // The view shows the list's contents but refuses add; clear on the list then leaves it
        // empty.
        FloatList view = floats.asUnmodifiable();
        assertArrayEquals(new float[]{3f, 1f, 2f}, view.toArray());
        assertThrows(UnsupportedOperationException.class, () -> view.add(4f));
        floats.clear();
        assertTrue(floats.isEmpty());
    }

    @Test
    void fixedArraysChangeLengthOnlyThroughSetLength() {
        LongArray array = new LongArray(new long[]{4, 5, 6});
        // setLength returns false when the length is unchanged, pads with 0 when growing from 3 to
        // 5, and drops trailing values when shrinking to 2.
        assertFalse(array.setLength(3));
        assertTrue(array.setLength(5));
        assertEquals(0, array.get(4));
        assertTrue(array.setLength(2));
        assertEquals("[4, 5]", array.toString());
        LongArray view = array.asUnmodifiable();
        // On the view, setting index 1 to its current value 5 goes through and returns 5, while 6
        // is refused.
        assertEquals(5, view.set(1, 5));
        assertThrows(UnsupportedOperationException.class, () -> view.set(1, 6));
        assertThrows(UnsupportedOperationException.class, () -> view.setLength(1));

        StringArray strings = new StringArray("REF", "ALT");
        assertEquals("REF,ALT", List.wrap(strings).toString(","));
        assertThrows(UnsupportedOperationException.class, () -> strings.asUnmodifiable().set(0, "X"));
    }

    @Test
    void iteratorsLookAheadWithoutSkippingAndLoopBack() {
        // The filter drops the empty string; calling hasNext twice does not skip "a".
        Iterator<String> filtered = new FilterIterator<>(List.wrap("a", "", "b"), s -> !s.isEmpty());
        assertTrue(filtered.hasNext());
        assertTrue(filtered.hasNext());
        assertEquals("a", filtered.next());
        assertEquals("b", filtered.next());
        assertFalse(filtered.hasNext());

        // IndexIterator(5, odd) yields 1 and 3 from 0..4; a null predicate yields every index,
        // here 0, 1 and 2.
        assertArrayEquals(new int[]{1, 3}, new IntList(new IndexIterator(5, i -> i % 2 == 1)).toArray());
        assertArrayEquals(new int[]{0, 1, 2}, new IntList(new IndexIterator(3, null)).toArray());

        // After the last element the loop iterator starts again at the first.
        Iterator<String> loop = new LoopIterator<>(List.wrap("x", "y"));
        assertEquals("x", loop.next());
        assertEquals("y", loop.next());
        assertEquals("x", loop.next());
    }

    @Test
    void sparseArrayStoresOnlyValuesOtherThanTheDefault() {
        // Values are set out of index order; unset indices, such as 0, read the default 7.
        SparseIntArray array = new SparseIntArray(10, 7, 0);
        array.set(9, 1);
        array.set(2, 3);
        array.set(5, 4);
        assertEquals(3, array.get(2));
        assertEquals(4, array.get(5));
        assertEquals(1, array.get(9));
        assertEquals(7, array.get(0));
        // Setting index 5 back to the default reads 7 and leaves the value at index 9 intact;
        // index 10, past the length of 10, throws.
        array.set(5, 7);
        assertEquals(7, array.get(5));
        assertEquals(1, array.get(9));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> array.get(10));
        // After clear every index reads the default again.
        array.clear();
        assertEquals(7, array.get(2));
    }

    @Test
    void circularMapEvictsTheOldestKeyOnceFull() {
        // With capacity 2, re-putting "a" updates its value but not its age, so adding "c" evicts
        // "a" and keeps "b".
        ConcurrentCircularMap<String, Integer> map = new ConcurrentCircularMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.put("a", 3);
        map.put("c", 4);
        assertNull(map.get("a"));
        assertEquals(2, map.get("b"));
        assertEquals(4, map.get("c"));

        // A capacity of 0 keeps nothing.
        ConcurrentCircularMap<String, Integer> none = new ConcurrentCircularMap<>(0);
        none.put("a", 1);
        assertNull(none.get("a"));
    }

    @Test
    void floatIntervalNaNBoundsAreOpen() {
        // A NaN bound leaves that side open, so -100 lies below 0.5 inside; the boolean chooses
        // whether 0.5 itself is included.
        FloatInterval below = new FloatInterval(Float.NaN, 0.5f);
        assertTrue(below.contains(-100f, true));
        assertTrue(below.contains(0.5f, true));
        assertFalse(below.contains(0.5f, false));
        FloatInterval maf = new FloatInterval(0.05f, Float.NaN);
        assertFalse(maf.contains(0.01f, true));
        assertTrue(maf.contains(1f, true));
        assertThrows(IllegalArgumentException.class, () -> new FloatInterval(1f, 0f));
    }

    @Test
    void individualsExportBinaryPhenotypesInPlinkCoding(@TempDir Path dir) throws Exception {
        Individuals individuals = new Individuals().addField("phenotype", FieldType.float64Array);
        individuals.add("F1_1").set("FID", "F1").set("IID", "1").set("SEX", 1).set("phenotype", new double[]{1});
        individuals.add("F1_2").set("FID", "F1").set("IID", "2").set("SEX", 2).set("phenotype", new double[]{0});
        individuals.add("F2_3").set("FID", "F2").set("IID", "3").set("phenotype", new double[]{Double.NaN});
        // Adding an existing id returns the same row; indexOf follows insertion order, so F1_2 is
        // at 1.
        assertSame(individuals.add("F1_2"), individuals.add("F1_2"));
        assertEquals(1, individuals.indexOf("F1_2"));
        assertEquals(2, (int) individuals.get(1, "SEX"));

        File fam = dir.resolve("a.fam").toFile();
        individuals.export2PlinkFamFile(fam);
        // In the .fam file, binary phenotype 1 becomes 2, 0 becomes 1 and NaN becomes -9; an unset
        // SEX is written as 0 and both parents as 0.
        assertEquals(java.util.List.of("F1\t1\t0\t0\t1\t2", "F1\t2\t0\t0\t2\t1", "F2\t3\t0\t0\t0\t-9"),
                Files.readAllLines(fam.toPath()));

        individuals.set(0, "phenotype", new double[]{2.5});
        File psam = dir.resolve("a.psam").toFile();
        individuals.export2PlinkSamFile(psam);
        // After row 0 is set to 2.5, the .psam file has a header line and the phenotypes 2.5 and
        // 0.0; NaN is still -9.
        assertEquals(java.util.List.of("#FID\tIID\tPAT\tMAT\tSEX\tPHENO1", "F1\t1\t0\t0\t1\t2.5", "F1\t2\t0\t0\t2\t0.0", "F2\t3\t0\t0\t0\t-9"),
                Files.readAllLines(psam.toPath()));
    }

    @Test
    void unmodifiableArrayViewsRefuseApplyAndRangeFill() {
        Array<String> objects = new Array<>(new Object[]{"a", "b"});
        StringArray strings = new StringArray("c", "d");
        ByteArray bytes = new ByteArray(new byte[]{1, 2});
        DoubleArray doubles = new DoubleArray(new double[]{1, 2});
        FloatArray floats = new FloatArray(new float[]{1, 2});
        IntArray ints = new IntArray(new int[]{1, 2});
        // assertAll runs every check even when one fails, so each array type's view is tested for
        // apply, and IntArray's for a range fill too.
        assertAll(
                () -> assertThrows(UnsupportedOperationException.class, () -> objects.asUnmodifiable().apply(s -> s + "!")),
                () -> assertThrows(UnsupportedOperationException.class, () -> strings.asUnmodifiable().apply(s -> s + "!")),
                () -> assertThrows(UnsupportedOperationException.class, () -> bytes.asUnmodifiable().apply(b -> (byte) (b + 1))),
                () -> assertThrows(UnsupportedOperationException.class, () -> doubles.asUnmodifiable().apply(d -> d + 1)),
                () -> assertThrows(UnsupportedOperationException.class, () -> floats.asUnmodifiable().apply(f -> f + 1)),
                () -> assertThrows(UnsupportedOperationException.class, () -> ints.asUnmodifiable().apply(i -> i + 1)),
                () -> assertThrows(UnsupportedOperationException.class, () -> ints.asUnmodifiable().fill(0, 2, 7)));
        assertEquals("[a, b]", objects.toString());
        assertArrayEquals(new int[]{1, 2}, ints.getData());
    }

    @Test
    void unmodifiableListViewsRefuseFill() {
        // popFirst leaves a free slot before start, so a fill on a full cache would compact it.
        ByteList bytes = new ByteList(new byte[]{1, 2, 3, 4});
        // The toArray checks show that the refused fill left the values 2, 3, 4 in place.
        bytes.popFirst();
        assertThrows(UnsupportedOperationException.class, () -> bytes.asUnmodifiable().fill((byte) 9, 1));
        assertArrayEquals(new byte[]{2, 3, 4}, bytes.toArray());

        DoubleList doubles = new DoubleList(new double[]{1, 2, 3, 4});
        doubles.popFirst();
        assertThrows(UnsupportedOperationException.class, () -> doubles.asUnmodifiable().fill(9, 1));
        assertArrayEquals(new double[]{2, 3, 4}, doubles.toArray());

        IntList ints = new IntList(new int[]{1, 2, 3, 4});
        ints.popFirst();
        assertThrows(UnsupportedOperationException.class, () -> ints.asUnmodifiable().fill(9, 1));
        assertArrayEquals(new int[]{2, 3, 4}, ints.toArray());

        ShortList shorts = new ShortList(new short[]{1, 2, 3, 4});
        shorts.popFirst();
        assertThrows(UnsupportedOperationException.class, () -> shorts.asUnmodifiable().fill((short) 9, 1));
        assertArrayEquals(new short[]{2, 3, 4}, shorts.toArray());
    }

    @Test
    void unmodifiableIntListViewRefusesSortWithAnArray() {
        IntList indices = new IntList(new int[]{0, 1, 2});
        // The keys 30, 10, 20 would reorder the indices to 1, 2, 0; the view refuses, and the
        // order stays 0, 1, 2.
        assertThrows(UnsupportedOperationException.class, () -> indices.asUnmodifiable().sortWith(new int[]{30, 10, 20}));
        assertArrayEquals(new int[]{0, 1, 2}, indices.toArray());
    }

    @Test
    void subListsOfUnmodifiableListViewsAreUnmodifiable() {
        ByteList bytes = new ByteList(new byte[]{1, 2, 3});
        // A subList taken from a view is read-only too, for every primitive list and for
        // List<String>, whose add is refused.
        assertThrows(UnsupportedOperationException.class, () -> bytes.asUnmodifiable().subList(0, 2).set(0, (byte) 9));
        assertArrayEquals(new byte[]{1, 2, 3}, bytes.toArray());

        DoubleList doubles = new DoubleList(new double[]{1, 2, 3});
        assertThrows(UnsupportedOperationException.class, () -> doubles.asUnmodifiable().subList(0, 2).set(0, 9));
        assertArrayEquals(new double[]{1, 2, 3}, doubles.toArray());

        IntList ints = new IntList(new int[]{1, 2, 3});
        assertThrows(UnsupportedOperationException.class, () -> ints.asUnmodifiable().subList(0, 2).set(0, 9));
        assertArrayEquals(new int[]{1, 2, 3}, ints.toArray());

        ShortList shorts = new ShortList(new short[]{1, 2, 3});
        assertThrows(UnsupportedOperationException.class, () -> shorts.asUnmodifiable().subList(0, 2).set(0, (short) 9));
        assertArrayEquals(new short[]{1, 2, 3}, shorts.toArray());

        List<String> names = List.wrap("a", "b", "c");
        assertThrows(UnsupportedOperationException.class, () -> names.asUnmodifiable().subList(0, 2).add("x"));
        assertEquals("[a, b, c]", names.toString());
    }
}
