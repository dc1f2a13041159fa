package edu.ixlaza.pmglab.container.indexable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map whose value slots follow the positions of a shared, growing key set: the i-th key of the
 * set owns slot i of every map built on that set. Putting a key the set lacks appends it to the
 * set, so the set must accept additions (and be thread-safe if maps on several threads share it).
 * Unlike {@link FixedIndexableMap}, a key is in the map only once a value (null included) was put
 * for it.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public class DynamicIndexableMap<K, V> extends AbstractMap<K, V> {
    /**
     * Marks a slot whose key has no entry in this map.
     */
    private static final Object ABSENT = new Object();

    /**
     * Shared with other maps and may keep growing after this map is built.
     */
    final IndexableSet<K> keys;
    /**
     * values[i] belongs to the i-th key of the set. Its length can lag behind keys.size() until a
     * put grows it.
     */
    Object[] values;
    /**
     * The count of slots not holding ABSENT, kept by put and clear.
     */
    int size;

    public DynamicIndexableMap(IndexableSet<K> keys) {
        this.keys = keys;
        this.values = new Object[keys.size()];
        // Null is a storable value, so a separate marker is needed. Every existing key of the set
        // starts out absent from this map.
        Arrays.fill(this.values, ABSENT);
    }

    @SuppressWarnings("unchecked")
    private int slotOf(Object key) {
        int index;
        try {
            // A key of another type counts as absent if the set's lookup rejects it.
            index = this.keys.indexOf((K) key);
        } catch (ClassCastException e) {
            return -1;
        }
        // A key added to the shared set after this map was sized has no entry here yet.
        return index < this.values.length ? index : -1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = slotOf(key);
        if (index == -1 || this.values[index] == ABSENT) {
            return null;
        }
        return (V) this.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        int index = slotOf(key);
        return index != -1 && this.values[index] != ABSENT;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int index = this.keys.indexOf(key);
        if (index == -1) {
            // Throws UnsupportedOperationException if the set refuses additions, as read-only
            // views do. The position is looked up again afterwards, since another map sharing the
            // set may have appended first.
            this.keys.add(key);
            index = this.keys.indexOf(key);
        }

        if (index >= this.values.length) {
            int oldLength = this.values.length;
            // The array grows to at least the set's current size, so keys already appended need no
            // further copy. For example, length 2, set size 5 and a key at 3 give length 5.
            this.values = Arrays.copyOf(this.values, Math.max(index + 1, this.keys.size()));
            // copyOf pads with null, which would read as a stored null, so the new slots are set
            // to ABSENT.
            Arrays.fill(this.values, oldLength, this.values.length, ABSENT);
        }

        Object old = this.values[index];
        this.values[index] = value;
        // Any value, null included, makes the key present and counts it in size.
        if (old == ABSENT) {
            this.size++;
            return null;
        }
        return (V) old;
    }

    @Override
    public void clear() {
        // Keeps the array length and leaves the shared set untouched.
        Arrays.fill(this.values, ABSENT);
        this.size = 0;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    // Starts on the first present slot. Each step skips ABSENT slots, so hasNext
                    // is only a bound check.
                    int index = advance(0);

                    int advance(int from) {
                        while (from < values.length && values[from] == ABSENT) {
                            from++;
                        }
                        return from;
                    }

                    @Override
                    public boolean hasNext() {
                        return this.index < values.length;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        int i = this.index;
                        this.index = advance(i + 1);
                        return new SimpleImmutableEntry<>(keys.valueOf(i), (V) values[i]);
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}
