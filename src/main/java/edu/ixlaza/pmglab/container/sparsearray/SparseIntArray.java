package edu.ixlaza.pmglab.container.sparsearray;

import java.util.Arrays;

/**
 * An int array of fixed size in which most elements hold a default value. Only elements that
 * differ from the default are stored, as index-value pairs sorted by index.
 */
public class SparseIntArray {
    final int size;
    final int defaultValue;
    /**
     * Only the first count slots are live: indexes there are strictly ascending and values[k]
     * belongs to indexes[k]. An entry never holds defaultValue, because set removes it instead.
     */
    int[] indexes;
    int[] values;
    int count;

    /**
     * Creates an array of the given size whose elements are all 0.
     */
    public SparseIntArray(int size) {
        this(size, 0, 0);
    }

    /**
     * @param size            the number of elements
     * @param defaultValue    the value of every element not stored explicitly
     * @param initialCapacity the number of explicit elements room is made for at first
     */
    public SparseIntArray(int size, int defaultValue, int initialCapacity) {
        if (size < 0 || initialCapacity < 0) {
            throw new IllegalArgumentException("negative size or capacity");
        }
        this.size = size;
        this.defaultValue = defaultValue;
        this.indexes = new int[initialCapacity];
        this.values = new int[initialCapacity];
    }

    public int size() {
        return this.size;
    }

    public int getDefaultValue() {
        return this.defaultValue;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public int get(int index) {
        checkIndex(index);
        // The search is limited to count so unused slots are never matched.
        int slot = Arrays.binarySearch(this.indexes, 0, this.count, index);
        return slot >= 0 ? this.values[slot] : this.defaultValue;
    }

    /**
     * Stores the value; setting the default value drops the explicit entry.
     */
    public void set(int index, int value) {
        checkIndex(index);
        int slot = Arrays.binarySearch(this.indexes, 0, this.count, index);
        if (slot >= 0) {
            if (value == this.defaultValue) {
                // The entries after slot shift left by one: with count 5 and slot 1, three
                // elements move.
                System.arraycopy(this.indexes, slot + 1, this.indexes, slot, this.count - slot - 1);
                System.arraycopy(this.values, slot + 1, this.values, slot, this.count - slot - 1);
                this.count--;
            } else {
                this.values[slot] = value;
            }
        } else if (value != this.defaultValue) {
            // binarySearch returns -(insertion point) - 1 when the index is absent, so -3 gives
            // slot 2.
            slot = -slot - 1;
            if (this.count == this.indexes.length) {
                // Capacity doubles with a floor of 4, so an array built with capacity 0 grows to 4
                // on its first insert, then to 8, 16 and so on.
                int capacity = Math.max(4, this.count << 1);
                this.indexes = Arrays.copyOf(this.indexes, capacity);
                this.values = Arrays.copyOf(this.values, capacity);
            }
            // The tail shifts right before the write so the indexes stay sorted.
            System.arraycopy(this.indexes, slot, this.indexes, slot + 1, this.count - slot);
            System.arraycopy(this.values, slot, this.values, slot + 1, this.count - slot);
            this.indexes[slot] = index;
            this.values[slot] = value;
            this.count++;
        }
    }

    /**
     * Sets every element back to the default value.
     */
    public void clear() {
        // Old entries stay in the arrays but lie past count, so lookups never see them.
        this.count = 0;
    }
}
