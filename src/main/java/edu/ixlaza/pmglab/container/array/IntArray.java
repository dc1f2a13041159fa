package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IIntFilter;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.TCollections;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Wraps a primitive int array without copying it, so writes through the caller's array or getData
 * are shared. Empty instances hold the shared EmptyArray.INT, which setLength checks by identity.
 */
public class IntArray {
    int[] data;

    public IntArray(int size) {
        // A size of zero maps to the shared empty array. A negative size throws
        // NegativeArraySizeException.
        this.data = size == 0 ? EmptyArray.INT : new int[size];
    }

    public IntArray(int[] array) {
        Assert.that(array != null);
        // An empty input is replaced by the shared constant.
        this.data = array.length == 0 ? EmptyArray.INT : array;
    }

    /**
     * set the length of the array
     *
     * @param length the target length
     * @return true is set success else false
     */
    public boolean setLength(int length) {
        // Zero resets to the shared empty array. It returns false if already there.
        if (length == 0) {
            if (data != EmptyArray.INT) {
                data = EmptyArray.INT;
                return true;
            }
        } else if (data.length != length) {
            // Growing pads with 0 and shrinking truncates. Either way a new array replaces the
            // shared one.
            data = Arrays.copyOf(data, length);
            return true;
        }

        return false;
    }

    /**
     * ensure the index is in the array and the length of the array is large than `index`.
     *
     * @param index the target index
     * @return true if new length is set to the array
     */
    public boolean ensureIndex(int index) {
        // Grows to exactly index + 1. For example, length 3 and index 5 gives length 6, with zeros
        // in slots 3 to 5.
        if (data.length <= index) {
            data = Arrays.copyOf(data, index + 1);
            return true;
        }

        return false;
    }

    public boolean ensureIndex(int index, int fillValue) {
        // Arrays.copyOf already zero-fills, so a fill value of 0 needs no extra loop.
        if (fillValue == 0) {
            return ensureIndex(index);
        }
        if (data.length <= index) {
            int oldLength = data.length;

            data = Arrays.copyOf(data, index + 1);

            // Only the newly added slots get fillValue. For example, [a, b] with index 4 and fill
            // 7 becomes [a, b, 7, 7, 7].
            for (int i = oldLength; i < data.length; i++) {
                data[i] = fillValue;
            }

            return true;
        }

        return false;
    }

    /**
     * fill all elements with `value`
     *
     * @param value the fill value
     */
    public void fill(int value) {
        Arrays.fill(data, value);
    }

    public void fill(int from, int to, int value) {
        // The range is [from, to). Bounds errors come from Arrays.fill.
        Arrays.fill(data, from, to, value);
    }

    /**
     * be carefully !!!!!!!!!!!!!!!!!!!!!!!!!!!!!
     *
     * @return real data
     */
    public int[] getData() {
        // The backing array itself. Writes reach this object and any unmodifiable view.
        return data;
    }

    /**
     * @return the length of this array
     */
    public int length() {
        return data.length;
    }

    /**
     * check if the element is in the array
     *
     * @param element target element
     * @return true if target element is in the array
     */
    public boolean contains(int element) {
        for (int datum : data) {
            if (element == datum) {
                return true;
            }
        }
        return false;
    }

    /**
     * get sub array in range[from, to)
     *
     * @param fromIndex start index
     * @param toIndex   endIndex
     * @return new array (new memory space) [from, to)
     */
    public IntArray subArray(int fromIndex, int toIndex) {
        // Returns a copy. An empty range yields the shared empty array.
        return new IntArray(Arrays.copyOfRange(this.data, fromIndex, toIndex));
    }

    /**
     * get the element in a specified `index`
     *
     * @param index target index
     * @return the element in the `index`
     */
    public int get(int index) {
        return data[index];
    }

    /**
     * get the element in (length() - 1 - index)th
     *
     * @param index reverse index
     * @return the element in (length() - 1 - index)th
     */
    public int lastGet(int index) {
        // Index 0 is the last element. With length 5, index 1 reads data[3].
        return this.data[this.data.length - 1 - index];
    }

    /**
     * set `newValue` at `index`
     *
     * @param index    target index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public int set(int index, int newValue) {
        return this.data[index] = newValue;
    }

    /**
     * this[index] += offset.
     * it is actually doing this.set(index, this.get(index) + offset)
     *
     * @param index  the target index
     * @param offset the set value
     * @return set value
     */
    public int offset(int index, int offset) {
        // Returns the new value. Overflow wraps around silently.
        return this.data[index] += offset;
    }

    /**
     * set `newValue` at (length() - 1 - index)th
     *
     * @param index    reverse index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public int lastSet(int index, int newValue) {
        return this.data[this.data.length - 1 - index] = newValue;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (int element : data) {
            // The usual 31-multiplier polynomial. Overflow wraps, and the empty array hashes to 0.
            hashCode = 31 * hashCode + element;
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof IntArray)) {
            return false;
        }
        IntArray array = (IntArray) o;

        // A shared backing array counts as equal without comparing elements.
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
    public IntArray clone() {
        return new IntArray(Arrays.copyOf(data, data.length));
    }

    @Override
    public String toString() {
        return Arrays.toString(this.data);
    }

    /**
     * return max element index of the array
     *
     * @return max element index to an array  or -1 if array length is 0.
     */
    public int argmax() {
        // Returns -1 on empty, while max and min throw.
        if (data.length == 0) {
            return -1;
        }

        int element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict < keeps the earliest index among tied maxima.
            if (element < this.data[i]) {
                element = this.data[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * return min element index of the array
     *
     * @return min element index to an array or -1 if array length is 0.
     */
    public int argmin() {
        if (data.length == 0) {
            return -1;
        }

        int element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict > keeps the earliest index among tied minima.
            if (element > this.data[i]) {
                element = this.data[i];
                index = i;
            }
        }

        return index;
    }

    /**
     * get maxValue from array
     *
     * @return max value of the array or throw an `NoSuchElementException` exception when the array is empty
     */
    public int max() {
        // Throws on empty.
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        int maxValue = this.data[0];

        for (int i = 1, l = this.data.length; i < l; i++) {
            if (maxValue < this.data[i]) {
                maxValue = this.data[i];
            }
        }

        return maxValue;
    }

    /**
     * calculate sum of the array
     *
     * @return the sum of the array
     */
    public int sum() {
        // Int arithmetic wraps on overflow. For example, two elements of Integer.MAX_VALUE sum to
        // -2.
        int sum = 0;
        for (int element : data) {
            sum += element;
        }

        return sum;
    }

    /**
     * get min value from array
     *
     * @return min value of the array
     */
    public int min() {
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        // Holds the running minimum.
        int maxValue = this.data[0];

        for (int i = 1, l = this.data.length; i < l; i++) {
            if (maxValue > this.data[i]) {
                maxValue = this.data[i];
            }
        }

        return maxValue;
    }

    /**
     * check if all elements can be filtered by the condition
     *
     * @param rule filter rule
     * @return true if all elements are abided by this `rule`
     */
    public boolean all(IIntFilter rule) {
        // An empty array returns true.
        for (int datum : data) {
            if (!rule.filter(datum)) {
                return false;
            }
        }

        return true;
    }

    /**
     * check if one of the elements can be filtered by the rule
     *
     * @param rule filter rule
     * @return true if one element is abided by this `rule` else false
     */
    public boolean any(IIntFilter rule) {
        // An empty array returns false. Evaluation stops at the first match.
        for (int datum : data) {
            if (rule.filter(datum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * count the number of elements that can be filtered by `rule`
     *
     * @param rule rule filter rule
     * @return the number of elements abided by `rule`
     */
    public int count(IIntFilter rule) {
        int count = 0;
        for (int datum : data) {
            if (rule.filter(datum)) {
                count++;
            }
        }
        return count;
    }

    /**
     * export elements to a new TIntSet. (use HashSet)
     *
     * @return new TIntSet consists of elements in the array
     */
    public TIntSet toSet() {
        // Duplicates collapse, so the set size can be smaller than length().
        return new TIntHashSet(this.data);
    }

    /**
     * return an unmodifiable TIntSet consists of elements in this array
     *
     * @return an unmodifiable TIntSet
     */
    public TIntSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(this.toSet());
    }

    /**
     * this method is always used with FOR-EACH.
     * All index of to elements that meet the `rule` will be returned
     * The following code segment has the same effect:
     * <pre>
     * {@code
     *      int[] array = ...
     *      IntArray  intArray = new IntArray(array);
     *      IndexIterator iterator = intArray.where(ele -> ele > 3);
     *      while (iterator.hasNext()) {
     *          int index = iterator.getIndex();
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * or:
     * {@code
     *      int[] array = ...
     *      IntArray intArray = new IntArray(array);
     *      for (int index : intArray.where(ele -> ele > 3)) {
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * </pre>
     *
     * @param filter filter condition
     * @return an IndexIterator, which contains the index of which elements are satisfied the condition
     */
    public IndexIterator where(IIntFilter filter) {
        // The length is fixed now. Elements are read through get() at iteration time.
        return new IndexIterator(data.length, index -> filter.filter(this.get(index)));
    }

    /**
     * apply `function` to each element of the array that would modify the elements
     *
     * @param function target function
     */
    public void apply(TIntFunction function) {
        for (int i = 0; i < data.length; i++) {
            // Replaces each element in place.
            data[i] = function.execute(data[i]);
        }
    }

    /**
     * sort elements in the array
     */
    public void sort() {
        Arrays.sort(this.data);
    }

    /**
     * @param element target element
     * @return return the index of `element` if `element` is in the array or return -1
     */
    public int indexOf(int element) {
        for (int i = 0; i < data.length; i++) {
            if (element == data[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * find index of the specified element in the array that matches the condition
     *
     * @param condition condition
     * @return an index of the specific element
     */
    public int indexOfIf(IIntFilter condition) {
        // A null condition returns -1 instead of throwing.
        if (condition == null) {
            return -1;
        }

        for (int i = 0; i < data.length; i++) {
            if (condition.filter(data[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * concatenate all elements to a string, use `joiner` to join elements
     *
     * @param joiner joiner
     * @return new string were joined by `joiner`
     */
    public String toString(String joiner) {
        return IntList.wrap(data).toString(joiner);
    }

    /**
     * randomly shuffle elements of the array
     *
     * @param seed random seed
     */
    public void shuffle(long seed) {
        Random random = new Random(seed);

        // Fisher-Yates from the end. Slot i swaps with a random j in [0, i]. The same seed and
        // length give the same permutation.
        for (int i = data.length - 1; i > 0; i--) {
            // The index of the random element, which the currently traversed element will be exchanged with i + 1 will not be changed
            int j = random.nextInt(i + 1);

            int temp = data[i];

            data[i] = data[j];
            data[j] = temp;
        }
    }

    /**
     * return an unmodifiable IntArray, In fact, it still a view (not a copy)
     *
     * @return unmodifiable IntArray
     */
    public IntArray asUnmodifiable() {
        // A view sharing this array. Calls that leave the contents unchanged are no-ops; others
        // throw UnsupportedOperationException.
        return new IntArray(this.data) {
            @Override
            public boolean setLength(int length) {
                // Only the current length is accepted.
                if (length != length()) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public boolean ensureIndex(int index) {
                // Succeeds only if index is already inside the array.
                if (data.length <= index) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public void fill(int value) {
                // Allowed only when every element already equals value.
                fill(0, length(), value);
            }

            @Override
            public void fill(int from, int to, int value) {
                // Allowed only when every element in [from, to) already equals value.
                for (int i = from; i < to; i++) {
                    if (get(i) != value) {
                        throw new UnsupportedOperationException();
                    }
                }
            }

            @Override
            public int set(int index, int newValue) {
                // Writing the value already stored is accepted.
                if (get(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public int offset(int index, int offset) {
                // Always refused, even for an offset of 0.
                throw new UnsupportedOperationException();
            }

            @Override
            public int lastSet(int index, int newValue) {
                if (lastGet(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public void apply(TIntFunction function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                if (length() > 1) {
                    // 1 and 0 length are supported
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void shuffle(long seed) {
                if (length() > 1) {
                    // 1 and 0 length are supported
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public IntArray asUnmodifiable() {
                return this;
            }
        };
    }

    /**
     * get iterator of this IntArray
     *
     * @return iterator
     */
    public TIntIterator iterator() {
        // hasNext reads the current length. next past the end throws
        // ArrayIndexOutOfBoundsException.
        return new TIntIterator() {
            int pointer = 0;

            @Override
            public int next() {
                return get(pointer++);
            }

            @Override
            public boolean hasNext() {
                return pointer < length();
            }

            @Override
            public void remove() {
                // Removing is not supported.
                throw new NoSuchElementException();
            }
        };
    }
}
