package edu.ixlaza.pmglab.container.circle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe map of bounded size. Keys take the slots of a ring in insertion order; once every
 * slot is used, putting a new key evicts the key in the oldest slot. A capacity of 0 keeps
 * nothing.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public class ConcurrentCircularMap<K, V> {
    private final Object[] ring;
    private final Map<K, V> values;
    /**
     * The slot the next new key takes, always in [0, capacity) when capacity is above 0.
     */
    private int next;

    public ConcurrentCircularMap(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        this.ring = new Object[capacity];
        this.values = new HashMap<>(capacity);
    }

    /**
     * Needs no lock, because the ring is final and its length never changes.
     */
    public int capacity() {
        return this.ring.length;
    }

    public synchronized V get(K key) {
        return this.values.get(key);
    }

    /**
     * Stores the value. A key already present keeps its slot and gets the new value.
     *
     * @return the previous value of the key, or null
     */
    public synchronized V put(K key, V value) {
        // With no slots, nothing is kept. Returning here also avoids the modulo by zero below.
        if (this.ring.length == 0) {
            return null;
        }

        // Updating a key does not move it, so eviction stays in first-insertion order.
        if (this.values.containsKey(key)) {
            return this.values.put(key, value);
        }

        // A slot is null until first used, or after clear. Otherwise it holds the oldest key,
        // which leaves the map.
        if (this.ring[this.next] != null) {
            this.values.remove(this.ring[this.next]);
        }
        this.ring[this.next] = key;
        // For example, with capacity 3, keys a, b and c wrap next back to 0, so putting d evicts
        // a.
        this.next = (this.next + 1) % this.ring.length;
        this.values.put(key, value);
        return null;
    }

    public synchronized void clear() {
        this.values.clear();
        Arrays.fill(this.ring, null);
        this.next = 0;
    }
}
