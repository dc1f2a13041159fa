package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IByteFilter;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.TCollections;
import gnu.trove.function.TByteFunction;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.set.TByteSet;
import gnu.trove.set.hash.TByteHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Description:
 * <blockquote>
 * An optimized array implementation for byte values. This class provides enhanced functionality
 * over standard byte arrays, including dynamic resizing, and functional operations.
 * </blockquote>
 * <p>
 * Example:
 * <blockquote><pre>{@code
 * // Create a byte array with initial size 10
 * ByteArray array = new ByteArray(10);
 *
 * // Create array from existing bytes
 * byte[] data = new byte[] {1, 2, 3, 4, 5};
 * ByteArray array = new ByteArray(data);
 *
 * // Resize array
 * array.setLength(20);
 *
 * // Apply filter
 * IndexIterator positive = array.where(b -> b > 0);
 * }</pre></blockquote>
 *
 */
public class ByteArray {
    /**
     * Backing store with no separate size: the array length is the element count. Every empty
     * instance shares the EmptyArray.BYTE array.
     */
    byte[] data;

    /**
     * Creates a new byte array with the specified size.
     *
     * @param size length of the array, must be greater than or equal to 0
     */
    public ByteArray(int size) {
        this.data = size == 0 ? EmptyArray.BYTE : new byte[size];
    }

    /**
     * Constructs a byte array from a primitive byte array. The input array is wrapped directly, without copying.
     *
     * @param array the primitive byte array to wrap, must not be null
     */
    public ByteArray(byte[] array) {
        Assert.that(array != null);
        // The given array is wrapped, not copied, so later writes through either reference are
        // seen by both.
        this.data = array.length == 0 ? EmptyArray.BYTE : array;
    }

    /**
     * Changes the size of the array. If the new size is different from the current size,
     * the array is reallocated.
     *
     * @param length desired new size, must be greater than or equal to 0
     * @return true if the size changed, false otherwise
     */
    public boolean setLength(int length) {
        if (length == 0) {
            if (this.data != EmptyArray.BYTE) {
                this.data = EmptyArray.BYTE;
                return true;
            }
        } else if (this.data.length != length) {
            // Growing pads with zeros and shrinking drops the tail. A negative length makes copyOf
            // throw.
            this.data = Arrays.copyOf(this.data, length);
            return true;
        }
        return false;
    }

    /**
     * Ensures that the array has enough capacity for the specified index.
     * If the array is too small, it will be resized.
     *
     * @param index the minimum required index
     * @return true if the array was resized, false otherwise
     */
    public boolean ensureIndex(int index) {
        if (this.data.length <= index) {
            // Grows to exactly index + 1 with no spare room, e.g. length 4 and ensureIndex(9)
            // gives length 10. A negative index changes nothing.
            this.data = Arrays.copyOf(this.data, index + 1);
            return true;
        }

        return false;
    }

    /**
     * Fill every element in array with value
     *
     * @param value to stored in all elements of the array
     */
    public void fill(byte value) {
        Arrays.fill(this.data, value);
    }

    /**
     * Returns a direct reference to the underlying array.
     * Modifications to this array will affect this container.
     *
     * @return the underlying byte array
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Returns the length of the array.
     *
     * @return the number of elements in this array
     */
    public int length() {
        return data.length;
    }

    /**
     * Checks whether this array contains the given element.
     *
     * @param element to check
     * @return true if this array contains the specified element,
     * more formally, returns true if and only if this array contains
     * at least one element name such that {@code element == name}.
     */
    public boolean contains(byte element) {
        for (byte datum : data) {
            if (element == datum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new array containing elements from index start (inclusive) to end (exclusive).
     *
     * @param start inclusive
     * @param end   exclusive
     * @return a new byte array with the included elements
     */
    public ByteArray subArray(int start, int end) {
        return new ByteArray(Arrays.copyOfRange(data, start, end));
    }

    /**
     * Returns the element at the specified index.
     *
     * @param index position of the element to return
     * @return the byte element at the specified index
     */
    public byte get(int index) {
        return data[index];
    }

    /**
     * Returns the element of the array at the specified index counting from the end.
     *
     * @param index index to return
     * @return the element at the specified index when counting from the end
     */
    public byte lastGet(int index) {
        // Index 0 is the last element; with length 5, lastGet(1) reads data[3].
        return data[data.length - 1 - index];
    }

    /**
     * Replaces the element at the specified index with the new value.
     *
     * @param index    position of the element to replace
     * @param newValue the element to be added at the specified position
     * @return the added element
     */
    public byte set(int index, byte newValue) {
        data[index] = newValue;
        return newValue;
    }

    /**
     * Increases the element at the specified index by the given offset.
     *
     * @param index  position of the element to change
     * @param offset the value to add to the element
     * @return the updated element
     */
    public byte offset(int index, byte offset) {
        // The compound assignment narrows back to byte and wraps, e.g. 127 plus 1 gives -128.
        return data[index] += offset;
    }

    /**
     * Replaces the element on the specific index counting from the end with the new value.
     *
     * @param index    position of the element to replace, starting from the end
     * @param newValue the element to be added at the specified position
     * @return the added element
     */
    public byte lastSet(int index, byte newValue) {
        data[data.length - 1 - index] = newValue;
        return newValue;
    }

    /**
     * Returns a hash code value for this array.
     *
     * @return the hash code value for this array
     */
    @Override
    public int hashCode() {
        // Starts from 0 with multiplier 31, e.g. {1, 2} hashes to 31 * 1 + 2 = 33. Equal contents
        // always give equal hashes.
        int hashCode = 0;
        for (byte element : this.data) {
            hashCode = 31 * hashCode + element;
        }
        return hashCode;
    }

    /**
     * Compares the specified object with this array for equality.
     * Two ByteArrays are considered equal if they contain the same elements in the same order.
     *
     * @param o object to be compared for equality
     * @return true if everything is equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof ByteArray)) {
            return false;
        }

        ByteArray array = (ByteArray) o;
        // Two instances wrapping the same backing array are equal without comparing elements.
        if (this.data == array.data) {
            return true;
        }

        if (array.length() != this.length()) {
            return false;
        }

        for (int i = 0; i < this.data.length; i++) {
            if (this.data[i] != array.data[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ByteArray clone() {
        // The copy has its own backing array, except that an empty copy is swapped for the shared
        // empty array.
        return new ByteArray(Arrays.copyOf(this.data, this.data.length));
    }

    /**
     * Returns a string representation of this array.
     *
     * @return a string representation
     */
    @Override
    public String toString() {
        return Arrays.toString(this.data);
    }

    /**
     * Returns the index of the maximum value in this array.
     *
     * @return index of the maximum value, or -1 if empty
     */
    public int argmax() {
        // An empty array gives -1 here, while max and min throw NoSuchElementException.
        if (data.length == 0) {
            return -1;
        }

        byte element = data[0];
        int index = 0;

        for (int i = 1; i < data.length; i++) {
            // The strict comparison keeps the first of equal maxima, e.g. {3, 7, 7} gives 1.
            if (element < data[i]) {
                element = data[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * Returns the index of the minimum value in this array.
     *
     * @return index of the minimum value, or -1 if empty
     */
    public int argmin() {
        if (data.length == 0) {
            return -1;
        }

        byte element = data[0];
        int index = 0;

        for (int i = 1; i < data.length; i++) {
            // The strict comparison keeps the first of equal minima, e.g. {4, 1, 1} gives 1.
            if (element > data[i]) {
                element = data[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * Returns the maximum value in this array.
     *
     * @return the maximum value of all elements
     * @throws NoSuchElementException if the array is empty
     */
    public byte max() {
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        byte maxValue = data[0];
        for (int i = 1, l = data.length; i < l; i++) {
            if (maxValue < data[i]) {
                maxValue = data[i];
            }
        }

        return maxValue;
    }

    /**
     * Returns the sum of all elements in the array.
     *
     * @return the sum of all elements in the array
     */
    public byte sum() {
        byte sum = 0;
        for (byte element : data) {
            sum += element;
        }

        return sum;
    }

    /**
     * Returns the minimum value in this array.
     *
     * @return the minimum value of all elements
     * @throws NoSuchElementException if the array is empty
     */
    public byte min() {
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        byte maxValue = data[0];
        for (int i = 1, l = data.length; i < l; i++) {
            if (maxValue > data[i]) {
                maxValue = data[i];
            }
        }

        return maxValue;
    }

    /**
     * Tests whether all elements of the array meet a condition.
     *
     * @param rule a filter that checks whether the elements meet the condition
     * @return true if all elements match the criteria, false otherwise
     */
    public boolean all(IByteFilter rule) {
        for (byte datum : data) {
            if (!rule.filter(datum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether at least one element of the array meets a condition.
     *
     * @param rule a filter that checks whether some elements meet the condition
     * @return true if at least one element matches the criteria, false otherwise
     */
    public boolean any(IByteFilter rule) {
        for (byte datum : data) {
            if (rule.filter(datum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Count the elements that match the filter.
     *
     * @param rule a filter that checks whether some elements meet the condition
     * @return the number of elements matching the criteria
     */
    public int count(IByteFilter rule) {
        int count = 0;
        for (byte datum : data) {
            if (rule.filter(datum)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Generates a set of unique elements from the array.
     *
     * @return a set containing all unique elements from the array
     */
    public TByteSet toSet() {
        // Duplicate values collapse; the set keeps no order or count.
        return new TByteHashSet(data);
    }

    /**
     * Returns a immutable set of the elements in the container.
     *
     * @return a immutable set of the elements in the container
     */
    public TByteSet toUnmodifiableSet() {
        // Read-only wrapper over a freshly built set, so it does not follow later changes to this
        // array.
        return TCollections.unmodifiableSet(toSet());
    }

    /**
     * Returns an IndexIterator that iterates over the array elements for which the specified condition returns {@code true}.
     *
     * <p>For example, the condition {@code (byte element) -> element > 0} selects positive elements
     * with their index positions in the array.</p>
     *
     * @param function filter function to determine if an element should be selected
     * @return an iterator over the indexes of the selected elements
     */
    public IndexIterator where(IByteFilter function) {
        // The condition is applied to values read from the backing array by index.
        return new IndexIterator(data.length, index -> function.filter(get(index)));
    }

    /**
     * Applies a function to all elements of the array.
     *
     * @param function function to apply
     */
    public void apply(TByteFunction function) {
        for(int i = 0; i < data.length; i++) {
            data[i] = function.execute(data[i]);
        }
    }

    /**
     * Sorts the specified array into ascending numerical order.
     */
    public void sort() {
        // Ascending signed order, e.g. {5, -3, 0} becomes {-3, 0, 5}.
        Arrays.sort(this.data);
    }

    /**
     * Returns the index of the first occurrence of the specified element.
     *
     * @param element element to search for
     * @return the index of the element, or -1 if not found
     */
    public int indexOf(byte element) {
        for (int i = 0; i < this.data.length; i++) {
            if (element == this.data[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first element that satisfies the given condition.
     *
     * @param condition the condition to test elements
     * @return the index of the first matching element, or -1 if none found
     */
    public int indexOfIf(IByteFilter condition) {
        // A null condition finds nothing instead of throwing.
        if (condition == null) {
            return -1;
        }

        for (int i = 0; i < this.data.length; i++) {
            if (condition.filter(this.data[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Creates a string representation using the specified joiner.
     *
     * @param joiner the separator to use between elements
     * @return a joined string
     */
    public String toString(String joiner) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(joiner);
            }
            // Bytes are written as signed decimals, e.g. {1, -2} with "," gives "1,-2".
            builder.append(data[i]);
        }
        return builder.toString();
    }

    /**
     * Shuffles the array using the given random seed.
     *
     * @param seed the random seed
     */
    public void shuffle(long seed) {
        final Random random = new Random(seed);
        byte temp;
        int j;
        // Fisher–Yates shuffle: j is drawn from 0 to i, so the same seed and length always give
        // the same order.
        for (int i = data.length - 1; i > 0; --i) {
            j = random.nextInt(i + 1);
            temp = data[i];
            data[i] = data[j];
            data[j] = temp;
        }
    }

    /**
     * Returns an unmodifiable view of this array.
     * Attempts to modify the returned array will result in an UnsupportedOperationException.
     *
     * @return an unmodifiable view of this array
     */
    public ByteArray asUnmodifiable() {
        // The view wraps the same backing array, so writes made through this instance still show
        // in the view.
        return new ByteArray(data) {
            @Override
            public boolean setLength(int length) {
                // Calls that would change nothing are allowed; only a real change of length
                // throws.
                if (length != length()) {
                    throw new UnsupportedOperationException();
                } else {
                    return false;
                }
            }

            @Override
            public boolean ensureIndex(int index) {
                if (this.data.length <= index) {
                    throw new UnsupportedOperationException();
                }

                return false;
            }

            @Override
            public void fill(byte value) {
                // Filling is allowed only when every element already equals the value, so the
                // contents stay unchanged.
                for (int i = 0, l = length(); i < l; i++) {
                    if (get(i) != value) {
                        throw new UnsupportedOperationException();
                    }
                }
            }

            @Override
            public byte set(int index, byte newValue) {
                // Writing the value already stored is allowed; any different value throws.
                if (get(index) != newValue) {
                    throw new UnsupportedOperationException();
                } else {
                    return newValue;
                }
            }

            @Override
            public byte offset(int index, byte offset) {
                // Throws even for an offset of 0.
                throw new UnsupportedOperationException();
            }

            @Override
            public byte lastSet(int index, byte newValue) {
                // Writing the value already stored is allowed; any different value throws.
                if (lastGet(index) != newValue) {
                    throw new UnsupportedOperationException();
                } else {
                    return newValue;
                }
            }

            @Override
            public void apply(TByteFunction function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                // Throws for any length above 1, even when the contents are already sorted.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void shuffle(long seed) {
                // A shuffle of zero or one element moves nothing, so it is allowed.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public ByteArray asUnmodifiable() {
                return this;
            }
        };
    }


    /**
     * Returns an iterator over elements of type {@code byte}.
     *
     * @return an Iterator.
     */
    public TByteIterator iterator() {
        return new TByteIterator() {
            int pointer = 0;

            @Override
            public byte next() {
                return get(pointer++);
            }

            @Override
            public boolean hasNext() {
                // The length is read on every check, so a setLength during iteration changes where
                // iteration stops.
                return pointer < length();
            }

            @Override
            public void remove() {
                throw new NoSuchElementException();
            }
        };
    }
}
