package edu.ixlaza.pmglab.container.entry;

/**
 * An immutable pair of an int key and an int value.
 */
public class TIntEntry {
    /**
     * equals and hashCode are not overridden, so pairs holding the same numbers are distinct keys.
     */
    final int key;
    final int value;

    public TIntEntry(int key, int value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return this.key;
    }

    public int getValue() {
        return this.value;
    }
}
