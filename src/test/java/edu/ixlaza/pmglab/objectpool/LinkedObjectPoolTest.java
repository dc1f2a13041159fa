package edu.ixlaza.pmglab.objectpool;

import org.junit.jupiter.api.Test;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class LinkedObjectPoolTest {
    static final class Item {
        int value;
    }

    @Test
    void requireAppendsLazySlotsAndClearReusesEveryObject() {
        AtomicInteger made = new AtomicInteger();
        // Counts the objects the factory makes, to tell created objects from reused ones.
        LinkedObjectPool<Item> pool = new LinkedObjectPool<>(() -> {
            made.incrementAndGet();
            return new Item();
        });

        // Decoders append a block's values after the ones already held.
        pool.require(2);
        pool.fastGet(0).value = 3;
        pool.fastGet(1).value = 1;
        int offset = pool.size();
        // After this the size is 1002, but only slot offset gets an object below.
        pool.require(1000);
        pool.fastGet(offset).value = 2;
        assertEquals(1002, pool.size());
        assertFalse(pool.isInit(offset + 1));
        // Two from the first require, plus one for the touched slot.
        assertEquals(3, made.get());
        // Iteration sees the objects made, not the untouched slots.
        int count = 0;
        for (Item ignored : pool) count++;
        assertEquals(3, count);

        pool.clear();
        // The three objects made before are reused, holding 3, 1 and 2. Sorting gives 1, 2, 3, and
        // popFirst takes the 1.
        pool.require(3);
        pool.sort(Comparator.comparingInt(item -> item.value));
        Item first = pool.popFirst();
        assertEquals(1, first.value);
        assertEquals(2, pool.size());
        assertEquals(2, pool.get(0).value);
        // Index 2 lies past the size of 2.
        assertThrows(IndexOutOfBoundsException.class, () -> pool.get(2));

        // A popped object comes back after clear(); nothing new is made for the same number of slots.
        pool.clear();
        pool.require(3);
        for (int i = 0; i < 3; i++) pool.get(i);
        assertEquals(3, made.get());
    }
}
