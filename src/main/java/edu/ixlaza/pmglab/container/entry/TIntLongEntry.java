package edu.ixlaza.pmglab.container.entry;

/**
 * An immutable pair of an int key and a long value.
 */
public class TIntLongEntry {
    /**
     * equals and hashCode are not overridden, so pairs holding the same numbers are distinct keys.
     */
    final int key;
    final long value;

    public TIntLongEntry(int key, long value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return this.key;
    }

    public long getValue() {
        return this.value;
    }
}
