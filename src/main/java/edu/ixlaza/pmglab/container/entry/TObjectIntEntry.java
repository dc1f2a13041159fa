package edu.ixlaza.pmglab.container.entry;

/**
 * An immutable pair of an object key and an int value.
 */
public class TObjectIntEntry<K> {
    /**
     * equals and hashCode are not overridden, so pairs with equal parts are distinct keys.
     */
    final K key;
    final int value;

    public TObjectIntEntry(K key, int value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return this.key;
    }

    public int getValue() {
        return this.value;
    }
}
