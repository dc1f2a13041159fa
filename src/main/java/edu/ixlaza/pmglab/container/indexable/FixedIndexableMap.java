package edu.ixlaza.pmglab.container.indexable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map over a fixed set of keys: the i-th key of the set owns the i-th value slot, so values can
 * be read and written by key or by position. Every key of the set is always in the map (with null
 * until a value is put); a key outside the set is never stored, and putting one is ignored.
 *
 * @param <K> the type of keys
 * @param <V> the type of values
 */
public class FixedIndexableMap<K, V> extends AbstractMap<K, V> {
    final IndexableSet<K> keys;
    /**
     * The length is fixed at the set's size when the map is built.
     */
    final Object[] values;

    /**
     * @param keys the keys, in slot order; later changes to the set are not followed
     */
    public FixedIndexableMap(IndexableSet<K> keys) {
        this.keys = keys;
        this.values = new Object[keys.size()];
    }

    @SuppressWarnings("unchecked")
    int indexOfKey(Object key) {
        try {
            int index = this.keys.indexOf((K) key);
            // Keys appended to the set later get positions past the end and count as outside. For
            // example, with 3 keys at construction, a 4th at index 3 gives -1.
            return index < this.values.length ? index : -1;
        } catch (ClassCastException e) {
            // A key of another type counts as outside if the set's lookup rejects it.
            return -1;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOfKey(key);
        return index == -1 ? null : (V) this.values[index];
    }

    @Override
    public boolean containsKey(Object key) {
        // True for every key of the fixed set even before any put, which matches size().
        return indexOfKey(key) != -1;
    }

    /**
     * Stores the value in the key's slot. A key outside the key set is ignored.
     *
     * @return the previous value of the slot, or null
     */
    @Override
    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index == -1) {
            // The null return here looks the same as replacing a null slot, so the return value
            // alone cannot tell an ignored key.
            return null;
        }
        return putByIndex(index, value);
    }

    /**
     * @return the value in the slot of the index-th key
     */
    @SuppressWarnings("unchecked")
    public V getByIndex(int index) {
        // No range check here: an index outside [0, size()) throws ArrayIndexOutOfBoundsException.
        return (V) this.values[index];
    }

    /**
     * Stores the value in the slot of the index-th key.
     *
     * @return the previous value of the slot
     */
    @SuppressWarnings("unchecked")
    public V putByIndex(int index, V value) {
        V old = (V) this.values[index];
        this.values[index] = value;
        return old;
    }

    /**
     * Sets every value back to null; the keys stay.
     */
    @Override
    public void clear() {
        // size() is unchanged, because every key stays present with a null value.
        Arrays.fill(this.values, null);
    }

    @Override
    public int size() {
        // Always the key count, however many values are null.
        return this.values.length;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    int index = 0;

                    @Override
                    public boolean hasNext() {
                        return this.index < values.length;
                    }

                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        int i = this.index++;
                        // Each entry copies the value at this step, and
                        // SimpleImmutableEntry.setValue throws.
                        return new SimpleImmutableEntry<>(keys.valueOf(i), getByIndex(i));
                    }
                };
            }

            @Override
            public int size() {
                return values.length;
            }
        };
    }
}
