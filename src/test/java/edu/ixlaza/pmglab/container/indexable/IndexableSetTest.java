/*
 * Tests the indexable sets and maps. LinkedSet gives each distinct element a position by first
 * insertion, and removing an element shifts later positions down. findIndicesIn maps positions
 * between sets, and the unmodifiable views follow their source. FixedIndexableMap keeps values for
 * a fixed key set, and DynamicIndexableMap instances share one growing key set while each holds
 * its own entries.
 */
package edu.ixlaza.pmglab.container.indexable;

import edu.ixlaza.pmglab.container.list.IntList;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class IndexableSetTest {
    @Test
    void positionsFollowFirstInsertionAndRemovalShiftsLaterOnes() {
        // The repeated "a" is kept once, at its first position, so "b" is at 1 and "c" at 2.
        LinkedSet<String> set = new LinkedSet<>(new String[]{"a", "b", "a", "c"});
        assertEquals(3, set.size());
        assertEquals(1, set.indexOf("b"));
        assertFalse(set.add("a"));
        assertEquals("c", set.valueOf(2));
        // A position past the end gives null rather than an exception.
        assertNull(set.valueOf(3));

        // Removing position 0 moves "b" and "c" down by one; removing a position that does not
        // exist returns false.
        assertTrue(set.removeByIndex(0));
        assertEquals(0, set.indexOf("b"));
        assertEquals(1, set.indexOf("c"));
        assertEquals(-1, set.indexOf("a"));
        assertFalse(set.removeByIndex(5));
    }

    @Test
    void findIndicesInMapsEachElementToItsPositionInTheOtherSet() {
        IndexableSet<String> subjects = new LinkedSet<>(new String[]{"s3", "s9", "s1"});
        IndexableSet<String> all = new LinkedSet<>(new String[]{"s1", "s2", "s3"});
        // Each subject gets its position in all, or -1 if absent: s3 gives 2, s9 gives -1, s1
        // gives 0.
        IntList indices = subjects.findIndicesIn(all);
        assertArrayEquals(new int[]{2, -1, 0}, indices.toArray());
        assertTrue(subjects.hasOverlaps(all));
        assertFalse(subjects.hasOverlaps(new LinkedSet<>(new String[]{"x"})));
    }

    @Test
    void unmodifiableViewFollowsTheSourceAndRefusesChanges() {
        IndexableSet<String> set = new LinkedSet<>();
        // The view is taken before "x" is added and still sees it, so it reads through to the
        // source set.
        IndexableSet<String> view = set.asUnmodifiable();
        set.add("x");
        assertEquals(0, view.indexOf("x"));
        assertEquals(1, view.size());
        assertThrows(UnsupportedOperationException.class, () -> view.add("y"));
        assertThrows(UnsupportedOperationException.class, () -> view.addAll(new String[]{"y"}));
        assertThrows(UnsupportedOperationException.class, () -> IndexableSet.<String>EMPTY().add("y"));
        assertTrue(LinkedSet.EMPTY().isEmpty());
    }

    @Test
    void fixedMapKeepsOnlyItsKeysAndAddressesSlotsByPosition() {
        FixedIndexableMap<String, Integer> map = new FixedIndexableMap<>(new LinkedSet<>(new String[]{"k1", "k2"}));
        // A key outside the fixed set is ignored: put returns null and nothing is stored.
        assertNull(map.put("other", 5));
        assertFalse(map.containsKey("other"));
        assertNull(map.get("other"));
        map.put("k2", 7);
        assertEquals(7, map.getByIndex(1));
        map.putByIndex(0, 3);
        assertEquals(3, map.get("k1"));
        assertEquals("{k1=3, k2=7}", map.toString());
        // clear removes the values but not the keys, so the size stays 2 and the lookups give
        // null.
        map.clear();
        assertEquals(2, map.size());
        assertNull(map.get("k2"));
    }

    @Test
    void dynamicMapsShareAGrowingKeySetButKeepTheirOwnEntries() {
        // Both maps use this one key set; a put with a new key adds it to the shared set.
        IndexableSet<String> keys = new ConcurrentLinkedSet<>();
        keys.add("AF");
        Map<String, Object> first = new DynamicIndexableMap<>(keys);
        Map<String, Object> second = new DynamicIndexableMap<>(keys);

        // "DP" gets the next shared position, 1, while "AF" is in the key set but not yet an entry
        // of first.
        first.put("DP", 10);
        assertEquals(1, keys.indexOf("DP"));
        assertFalse(first.containsKey("AF"));
        assertEquals(1, first.size());

        // Putting a null value still makes the key an entry; toString lists the entries in key-set
        // order.
        first.put("AF", null);
        assertTrue(first.containsKey("AF"));
        assertEquals(2, first.size());
        assertEquals("{AF=null, DP=10}", first.toString());

        // second sees the shared key "DP" but has no entry for it until its own put, and its value
        // stays apart from first's.
        assertFalse(second.containsKey("DP"));
        second.put("DP", 20);
        assertEquals(10, first.get("DP"));
        assertEquals(20, second.get("DP"));
    }
}
