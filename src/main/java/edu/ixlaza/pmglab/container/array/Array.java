package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.iterator.FilterIterator;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

/**
 * Description:
 * <blockquote>
 * A generic array container that provides enhanced functionality over regular Java arrays.
 * It offers dynamic resizing, functional operations, and various utility methods.
 * </blockquote>
 * <p>
 * Example:
 * <blockquote><pre>{@code
 * // Create an array with initial size
 * Array<String> array = new Array<>(10);
 *
 * // Create an array from existing objects
 * Array<Integer> numbers = new Array<>(new Integer[]{1, 2, 3, 4, 5});
 *
 * // Apply filter operations
 * Iterator<Integer> filtered = numbers.filter(n -> n > 2);
 * }</pre></blockquote>
 *
 *
 * @param <T> the type of elements stored in this array
 */
public class Array<T> implements Iterable<T> {
    /**
     * Backing store with no separate size: the array length is the element count. Every empty
     * instance shares the EmptyArray.OBJECT array.
     */
    Object[] data;

    /**
     * Creates a new array with the specified size.
     *
     * @param size the initial size of the array
     */
    public Array(int size) {
        // Size 0 takes the shared empty array, so setLength(0) on it reports no change.
        this.data = size == 0 ? EmptyArray.OBJECT : new Object[size];
    }

    /**
     * Creates a new array from an existing Object array.
     *
     * @param array the source array, must not be null
     * @throws AssertionError if the array is null
     */
    public Array(Object[] array) {
        // The given array is wrapped, not copied, so later writes through either reference are
        // seen by both.
        Assert.that(array != null);
        this.data = array.length == 0 ? EmptyArray.OBJECT : array;
    }

    /**
     * Creates a new array holding the given single element.
     *
     * @param array the element to initialize this array with
     */
    public Array(T array) {
        // A call with a static Object[] (or String[] and so on) argument picks the wrapping
        // constructor above, not this one.
        this.data = new Object[]{array};
    }

    /**
     * Changes the size of the array. If the new size is different from the current size,
     * the array is reallocated.
     *
     * @param length desired new size
     * @return true if the size changed, false otherwise
     */
    public boolean setLength(int length) {
        // Shrinking to zero swaps in the shared empty array; it returns false when that array is
        // already in place.
        if (length == 0) {
            if (this.data != EmptyArray.OBJECT) {
                this.data = EmptyArray.OBJECT;
                return true;
            }
        } else if (this.data.length != length) {
            // Growing pads with nulls and shrinking drops the tail, e.g. length 5 set to 3 keeps
            // elements 0 to 2. A negative length makes copyOf throw.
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
        // Grows to exactly index + 1 with no spare room, e.g. length 4 and ensureIndex(9) gives
        // length 10. A negative index changes nothing.
        if (this.data.length <= index) {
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
    public void fill(T value) {
        Arrays.fill(this.data, value);
    }

    /**
     * Returns a direct reference to the underlying array.
     * Modifications to this array will affect this container.
     *
     * @return the underlying array
     */
    public Object[] getData() {
        return this.data;
    }

    /**
     * Returns the length of the array.
     *
     * @return the number of elements
     */
    public int length() {
        return data.length;
    }

    /**
     * Checks whether this array contains the given element.
     *
     * @param element to check
     * @return true if this array contains the specified element
     */
    public boolean contains(Object element) {
        if (element == null) {
            for (Object datum : data) {
                if (null == datum) {
                    return true;
                }
            }
        } else {
            for (Object datum : data) {
                if (element.equals(datum)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new array containing elements from index start (inclusive) to end (exclusive).
     *
     * @param start inclusive
     * @param end   exclusive
     * @return a new array with the included elements
     */
    public Array<T> subArray(int start, int end) {
        return new Array<>(Arrays.copyOfRange(data, start, end));
    }

    /**
     * Returns the element at the specified index.
     *
     * @param index position of the element to return
     * @return the element at the specified index
     */
    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) data[index];
    }

    /**
     * Returns the element of the array at the specified index counting from the end.
     *
     * @param index index to return
     * @return the element at the specified index when counting from the end
     */
    @SuppressWarnings("unchecked")
    public T lastGet(int index) {
        // Index 0 is the last element; with length 5, lastGet(1) reads data[3].
        return (T) data[data.length - 1 - index];
    }

    /**
     * Replaces the element at the specified index with the new value.
     *
     * @param index    position of the element to replace
     * @param newValue the element to be added at the specified position
     * @return the added element
     */
    public T set(int index, T newValue) {
        data[index] = newValue;
        return newValue;
    }

    /**
     * Replaces the element on the specific index counting from the end with the new value.
     *
     * @param index    position of the element to replace, starting from the end
     * @param newValue the element to be added at the specified position
     * @return the added element
     */
    public T lastSet(int index, T newValue) {
        data[data.length - 1 - index] = newValue;
        return newValue;
    }

    /**
     * Returns a hash code value for this array.
     *
     * @return the hash code value for this whole array
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    /**
     * Compares the specified array with this array for equality.
     * Two arrays are equal if they contain the same elements in the same order.
     *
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

        if (!(o instanceof Array)) {
            return false;
        }

        Array<?> array = (Array<?>) o;
        // Two instances wrapping the same backing array are equal without comparing elements.
        if (this.data == array.data) {
            return true;
        }

        if (array.length() != this.length()) {
            return false;
        }

        for (int i = 0; i < this.data.length; i++) {
            // Objects.equals makes two null slots compare equal, which matches the null handling
            // in contains and indexOf.
            if (!Objects.equals(this.data[i], array.data[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a shallow copy of this array.
     *
     * @return a clone of this array
     */
    @Override
    public Array<T> clone() {
        // Shallow copy: the new backing array is separate, but the elements are the same objects.
        return new Array<>(Arrays.copyOf(this.data, this.data.length));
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
     * Tests whether all elements of the array meet a condition.
     *
     * @param rule a filter that checks whether the elements meet the condition
     * @return true if all elements match the criteria, false otherwise
     */
    public boolean all(IFilter<T> rule) {
        // An empty array gives true here, false from any and 0 from count.
        for (Object datum : data) {
            if (!rule.filter((T) datum)) {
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
    public boolean any(IFilter<T> rule) {
        for (Object datum : data) {
            if (rule.filter((T) datum)) {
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
    public int count(IFilter<T> rule) {
        int count = 0;
        for (Object datum : data) {
            if (rule.filter((T) datum)) {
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
    public IndexableSet<T> toSet() {
        LinkedSet<T> values = new LinkedSet<>(data.length);
        for (Object datum : data) {
            values.add((T) datum);
        }
        return values;
    }

    /**
     * Returns a immutable set of the elements in the container.
     *
     * @return a immutable set of the elements in the container
     */
    public IndexableSet<T> toUnmodifiableSet() {
        return toSet().asUnmodifiable();
    }

    /**
     * Returns an IndexIterator that iterates over the array elements for which the specified condition returns {@code true}.
     *
     * <p>For example, the condition {@code (Integer element) -> element > 0} selects positive elements
     * with their index positions in the array.</p>
     *
     * @param function filter function to determine if an element should be selected
     * @return an iterator over the indexes of the selected elements
     */
    public IndexIterator where(IFilter<T> function) {
        return new IndexIterator(this.data.length, index -> function.filter(get(index)));
    }

    /**
     * Applies a function to all elements of the array.
     *
     * @param function function to apply
     */
    @SuppressWarnings("unchecked")
    public void apply(Function<T, T> function) {
        for (int i = 0; i < data.length; ++i) {
            data[i] = function.apply((T) data[i]);
        }
    }

    /**
     * Returns the index of the first occurrence of the specified element.
     *
     * @param element to search for
     * @return the index of the element, or -1 if not found
     */
    public int indexOf(Object element) {
        if (element == null) {
            for (int i = 0; i < this.data.length; i++) {
                if (null == this.data[i]) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < this.data.length; i++) {
                if (element.equals(this.data[i])) {
                    return i;
                }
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
    public int indexOfIf(IFilter<T> condition) {
        // A null condition finds nothing instead of throwing.
        if (condition == null) {
            return -1;
        }

        for (int i = 0; i < this.data.length; i++) {
            if (condition.filter((T) this.data[i])) {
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
        return List.wrap(data).toString(joiner);
    }

    /**
     * Shuffles the array using the given random seed.
     *
     * @param seed the random seed
     */
    public void shuffle(long seed) {
        final Random random = new Random(seed);
        Object temp;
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
    public Array<T> asUnmodifiable() {
        // The view wraps the same backing array, so writes made through this instance still show
        // in the view.
        return new Array<T>(data) {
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
            public void fill(T value) {
                // Any non-empty view throws, even when every element already equals the value.
                if (length() >= 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public T set(int index, T newValue) {
                throw new UnsupportedOperationException();
            }


            @Override
            public T lastSet(int index, T newValue) {
                throw new UnsupportedOperationException();
            }


            @Override
            public void apply(Function<T, T> function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void shuffle(long seed) {
                // A shuffle of zero or one element moves nothing, so it is allowed.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public Array<T> asUnmodifiable() {
                return this;
            }
        };
    }


    /**
     * Returns an iterator over elements of type {@code T}.
     *
     * @return an Iterator.
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int pointer = 0;

            @Override
            public boolean hasNext() {
                // The length is read on every check, so a setLength during iteration changes where
                // iteration stops.
                return pointer < length();
            }

            @Override
            public T next() {
                return get(pointer++);
            }

            @Override
            public void remove() {
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Return a iterator that over the elements which satisfy the filter.
     *
     * @param filter to select elements
     * @return a iterator
     */
    public Iterator<T> filter(IFilter<T> filter) {
        return new FilterIterator<>(this, filter);
    }
}
