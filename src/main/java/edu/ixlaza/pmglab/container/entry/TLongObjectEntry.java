package edu.ixlaza.pmglab.container.entry;

/**
 * An immutable pair of a long key and an object value.
 */
public class TLongObjectEntry<V> {
    /**
     * equals and hashCode are not overridden, so pairs with equal parts are distinct keys.
     */
    final long key;
    final V value;

    public TLongObjectEntry(long key, V value) {
        this.key = key;
        this.value = value;
    }

    public long getKey() {
        return this.key;
    }

    public V getValue() {
        return this.value;
    }
}
