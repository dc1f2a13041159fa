/*
 * Pairs a key with a value, both set once by the constructor and never changed afterwards; either
 * may be null.
 */
package edu.ixlaza.pmglab.container.entry;

/**
 * An immutable key-value pair.
 */
public class TEntry<K, V> {
    final K key;
    final V value;

    public TEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return this.key;
    }

    public V getValue() {
        return this.value;
    }
}
