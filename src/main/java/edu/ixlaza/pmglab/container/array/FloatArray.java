package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFloatFilter;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.TCollections;
import gnu.trove.function.TFloatFunction;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.set.TFloatSet;
import gnu.trove.set.hash.TFloatHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Wraps a primitive float array without copying it. The caller's array is shared. Every empty
 * instance holds the shared EmptyArray.FLOAT, which setLength checks by identity.
 */
public class FloatArray {
    float[] data;

    public FloatArray(int size) {
        // A size of zero maps to the shared empty array. A negative size throws
        // NegativeArraySizeException.
        this.data = size == 0 ? EmptyArray.FLOAT : new float[size];
    }

    public FloatArray(float[] array) {
        Assert.that(array != null);
        // An empty input is replaced by the shared constant.
        this.data = array.length == 0 ? EmptyArray.FLOAT : array;
    }

    /**
     * set the length of the array
     *
     * @param length the target length
     * @return true is set success else false
     */
    public boolean setLength(int length) {
        // Zero resets to the shared empty array. It returns false if that array is already held.
        if (length == 0) {
            if (data != EmptyArray.FLOAT) {
                data = EmptyArray.FLOAT;
                return true;
            }
        } else if (data.length != length) {
            // Growing pads with 0.0f and shrinking truncates. This allocates a new array and
            // breaks sharing with getData and with the caller's array.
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
        if (data.length <= index) {
            // Grows to exactly index + 1, with no spare capacity. For example, length 2 and index
            // 4 gives length 5. Repeated one-step growth copies the whole array every time.
            data = Arrays.copyOf(data, index + 1);
            return true;
        }

        return false;
    }

    /**
     * fill all elements with `value`
     *
     * @param value the fill value
     */
    public void fill(float value) {
        Arrays.fill(data, value);
    }

    /**
     * be carefully !!!!!!!!!!!!!!!!!!!!!!!!!!!!!
     *
     * @return real data
     */
    public float[] getData() {
        // The backing array itself. Writes to it reach this object and any unmodifiable view.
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
    public boolean contains(float element) {
        // Uses ==, so NaN is never found and 0.0f matches -0.0f.
        for (float datum : data) {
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
    public FloatArray subArray(int fromIndex, int toIndex) {
        // Returns a copy. An empty range yields the shared empty array.
        return new FloatArray(Arrays.copyOfRange(this.data, fromIndex, toIndex));
    }

    /**
     * get the element in a specified `index`
     *
     * @param index target index
     * @return the element in the `index`
     */
    public float get(int index) {
        return data[index];
    }

    /**
     * get the element in (length() - 1 - index)th
     *
     * @param index reverse index
     * @return the element in (length() - 1 - index)th
     */
    public float lastGet(int index) {
        // Index 0 is the last element. With length 4, index 3 reads data[0].
        return this.data[this.data.length - 1 - index];
    }

    /**
     * set `newValue` at `index`
     *
     * @param index    target index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public float set(int index, float newValue) {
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
    public float offset(int index, float offset) {
        // Returns the updated value.
        return this.data[index] += offset;
    }

    /**
     * set `newValue` at (length() - 1 - index)th
     *
     * @param index    reverse index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public float lastSet(int index, float newValue) {
        return this.data[this.data.length - 1 - index] = newValue;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (float element : data) {
            // The float is truncated each step. For example, [0.7f] and [0.2f] both hash to 0, and
            // NaN becomes 0. Equal arrays still get equal hashes.
            hashCode = (int) (31 * hashCode + element);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof FloatArray)) {
            return false;
        }
        FloatArray array = (FloatArray) o;

        // A shared backing array counts as equal without comparing elements, including when it
        // holds NaN.
        if (this.data == array.data) {
            return true;
        }

        if (array.length() != this.length()) {
            return false;
        }

        for (int i = 0; i < this.data.length; i++) {
            // Uses primitive !=, so NaN differs from NaN and -0.0f equals 0.0f.
            if (this.data[i] != array.data[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public FloatArray clone() {
        return new FloatArray(Arrays.copyOf(data, data.length));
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

        float element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict < keeps the earliest of tied maxima. A NaN at index 0 is never replaced.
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

        float element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict > keeps the earliest of tied minima.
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
    public float max() {
        // Throws on empty.
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        float maxValue = this.data[0];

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
    public float sum() {
        // Accumulates in float, so long arrays lose precision. An empty array sums to 0.
        float sum = 0;
        for (float element : data) {
            sum += element;
        }

        return sum;
    }

    /**
     * get min value from array
     *
     * @return min value of the array
     */
    public float min() {
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        // Holds the running minimum.
        float maxValue = this.data[0];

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
    public boolean all(IFloatFilter rule) {
        // An empty array returns true.
        for (float datum : data) {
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
    public boolean any(IFloatFilter rule) {
        // An empty array returns false. Evaluation stops at the first match.
        for (float datum : data) {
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
    public int count(IFloatFilter rule) {
        int count = 0;
        for (float datum : data) {
            if (rule.filter(datum)) {
                count++;
            }
        }
        return count;
    }

    /**
     * export elements to a new TFloatSet. (use HashSet)
     *
     * @return new TFloatSet consists of elements in the array
     */
    public TFloatSet toSet() {
        // Duplicates collapse.
        return new TFloatHashSet(this.data);
    }

    /**
     * return an unmodifiable TFloatSet consists of elements in this array
     *
     * @return an unmodifiable TFloatSet
     */
    public TFloatSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(this.toSet());
    }

    /**
     * this method is always used with FOR-EACH.
     * All index of to elements that meet the `rule` will be returned
     * The following code segment has the same effect:
     * <pre>
     * {@code
     *      float[] array = ...
     *      FloatArray  intArray = new FloatArray(array);
     *      IndexIterator iterator = intArray.where(ele -> ele > 3);
     *      while (iterator.hasNext()) {
     *          int index = iterator.getIndex();
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * or:
     * {@code
     *      float[] array = ...
     *      FloatArray intArray = new FloatArray(array);
     *      for (int index : intArray.where(ele -> ele > 3)) {
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * </pre>
     *
     * @param function filter condition
     * @return an IndexIterator, which contains the index of which elements are satisfied the condition
     */
    public IndexIterator where(IFloatFilter function) {
        // The length is captured now. Elements are read lazily through get().
        return new IndexIterator(data.length, index -> function.filter(this.get(index)));
    }

    /**
     * apply `function` to each element of the array that would modify the elements
     *
     * @param function target function
     */
    public void apply(TFloatFunction function) {
        for (int i = 0; i < data.length; i++) {
            data[i] = function.execute(data[i]);
        }
    }

    /**
     * sort elements in the array
     */
    public void sort() {
        // -0.0f sorts before 0.0f and NaN goes last.
        Arrays.sort(this.data);
    }

    /**
     * @param element target element
     * @return return the index of `element` if `element` is in the array or return -1
     */
    public int indexOf(float element) {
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
    public int indexOfIf(IFloatFilter condition) {
        // A null condition returns -1.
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
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(joiner);
            }
            builder.append(data[i]);
        }
        return builder.toString();
    }

    /**
     * randomly shuffle elements of the array
     *
     * @param seed random seed
     */
    public void shuffle(long seed) {
        Random random = new Random(seed);

        // Fisher-Yates. Slot i swaps with j in [0, i]. The result is reproducible for the same
        // seed and length.
        for (int i = data.length - 1; i > 0; i--) {
            // The index of the random element, which the currently traversed element will be exchanged with i + 1 will not be changed
            int j = random.nextInt(i + 1);

            float temp = data[i];

            data[i] = data[j];
            data[j] = temp;
        }
    }

    /**
     * return an unmodifiable FloatArray, In fact, it still a view (not a copy)
     *
     * @return unmodifiable FloatArray
     */
    public FloatArray asUnmodifiable() {
        // A view over the same array, not a copy. Only calls that change nothing are allowed;
        // others throw UnsupportedOperationException.
        return new FloatArray(this.data) {
            @Override
            public boolean setLength(int length) {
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
            public void fill(float value) {
                // Allowed only when every element already equals value.
                for (int i = 0, l = length(); i < l; i++) {
                    if (get(i) != value) {
                        throw new UnsupportedOperationException();
                    }
                }
            }

            @Override
            public float set(int index, float newValue) {
                // Writing the current value is a no-op. NaN over NaN throws because != is true.
                if (get(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public float offset(int index, float offset) {
                // can't be allowed to do any changes !!!!!!!
                throw new UnsupportedOperationException();
            }

            @Override
            public float lastSet(int index, float newValue) {
                if (lastGet(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public void apply(TFloatFunction function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                // Lengths 0 and 1 are allowed as no-ops.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void shuffle(long seed) {
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public FloatArray asUnmodifiable() {
                return this;
            }
        };
    }

    /**
     * get iterator of this FloatArray
     *
     * @return iterator
     */
    public TFloatIterator iterator() {
        // hasNext reads the current length. next past the end throws
        // ArrayIndexOutOfBoundsException.
        return new TFloatIterator() {
            int pointer = 0;

            @Override
            public float next() {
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
