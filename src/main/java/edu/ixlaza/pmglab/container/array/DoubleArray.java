package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IDoubleFilter;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.container.list.DoubleList;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.TCollections;
import gnu.trove.function.TDoubleFunction;
import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Wraps a primitive double array without copying it. The constructor keeps the caller's array, so
 * writes through either one are seen by both. Every zero-length instance holds the shared
 * EmptyArray.DOUBLE, which setLength relies on when it compares by identity.
 */
public class DoubleArray {
    double[] data;

    public DoubleArray(int size) {
        // A size of zero maps to the shared empty array instead of allocating a new one. A
        // negative size throws NegativeArraySizeException.
        this.data = size == 0 ? EmptyArray.DOUBLE : new double[size];
    }

    public DoubleArray(double[] array) {
        Assert.that(array != null);
        // An empty input is swapped for the shared constant, so a zero-length caller array is not
        // kept.
        this.data = array.length == 0 ? EmptyArray.DOUBLE : array;
    }

    /**
     * set the length of the array
     *
     * @param length the target length
     * @return true is set success else false
     */
    public boolean setLength(int length) {
        // Zero always resets to the shared empty array. It returns false only when that array is
        // already held, so a second call reports no change.
        if (length == 0) {
            if (data != EmptyArray.DOUBLE) {
                data = EmptyArray.DOUBLE;
                return true;
            }
        } else if (data.length != length) {
            // Growing pads the new slots with 0.0 and shrinking drops the tail. Either way this
            // allocates a new array and detaches it from any array a caller passed in or got from
            // getData.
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
        // Grows to exactly index + 1, with no spare capacity. For example, length 3 and index 5
        // gives length 6, with slots 3 to 5 set to 0.0. Each growth copies the whole array, so a
        // loop that grows by one element each time copies the array once per element.
        if (data.length <= index) {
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
    public void fill(double value) {
        Arrays.fill(data, value);
    }

    /**
     * be carefully !!!!!!!!!!!!!!!!!!!!!!!!!!!!!
     *
     * @return real data
     */
    public double[] getData() {
        // This is the backing array itself. Writes to it show up in this object and in any view
        // from asUnmodifiable, until setLength or ensureIndex replaces it.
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
    public boolean contains(double element) {
        // Uses ==, so a NaN element is never found, and 0.0 matches -0.0.
        for (double datum : data) {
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
    public DoubleArray subArray(int fromIndex, int toIndex) {
        // The result is a fresh copy. An empty range yields the shared empty array. Bounds errors
        // come from Arrays.copyOfRange.
        return new DoubleArray(Arrays.copyOfRange(this.data, fromIndex, toIndex));
    }

    /**
     * get the element in a specified `index`
     *
     * @param index target index
     * @return the element in the `index`
     */
    public double get(int index) {
        return data[index];
    }

    /**
     * get the element in (length() - 1 - index)th
     *
     * @param index reverse index
     * @return the element in (length() - 1 - index)th
     */
    public double lastGet(int index) {
        // Counts from the end. Index 0 is the last element; with length 5, index 1 reads data[3].
        return this.data[this.data.length - 1 - index];
    }

    /**
     * set `newValue` at `index`
     *
     * @param index    target index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public double set(int index, double newValue) {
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
    public double offset(int index, double offset) {
        // Returns the value after the addition, not the old value.
        return this.data[index] += offset;
    }

    /**
     * set `newValue` at (length() - 1 - index)th
     *
     * @param index    reverse index
     * @param newValue value that need be set at target index
     * @return set value
     */
    public double lastSet(int index, double newValue) {
        return this.data[this.data.length - 1 - index] = newValue;
    }

    /**
     * Each step truncates 31 * hash + element toward zero. For example, [0.4] and [0.1] both hash
     * to 0, since only whole parts survive, and NaN casts to 0. Arrays that are equal under equals
     * still hash alike.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        for (double element : data) {
            hashCode = (int) (31 * hashCode + element);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof DoubleArray)) {
            return false;
        }
        DoubleArray array = (DoubleArray) o;

        // If both share one backing array, they are equal without comparing elements. This is the
        // only path where an array holding NaN equals another.
        if (this.data == array.data) {
            return true;
        }

        if (array.length() != this.length()) {
            return false;
        }

        for (int i = 0; i < this.data.length; i++) {
            // Uses primitive !=, so NaN never matches NaN and -0.0 matches 0.0.
            if (this.data[i] != array.data[i]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public DoubleArray clone() {
        return new DoubleArray(Arrays.copyOf(data, data.length));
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
        // Returns -1 on empty, while max and min throw. Callers must handle both conventions.
        if (data.length == 0) {
            return -1;
        }

        double element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict < keeps the first index among ties. A NaN never replaces the current
            // best, and a NaN at index 0 is never replaced, so the result stays 0.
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

        double element = this.data[0];
        int index = 0;
        for (int i = 1; i < this.data.length; i++) {
            // The strict > keeps the first index among equal minima. NaN is handled as in argmax.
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
    public double max() {
        // Throws on empty instead of returning a sentinel, unlike argmax.
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        double maxValue = this.data[0];

        for (int i = 1, l = this.data.length; i < l; i++) {
            // The comparison is the same as in argmax, so a NaN at index 0 is returned as the
            // maximum.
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
    public double sum() {
        // Plain left-to-right summation, so rounding depends on element order. An empty array sums
        // to 0.0.
        double sum = 0;
        for (double element : data) {
            sum += element;
        }

        return sum;
    }

    /**
     * get min value from array
     *
     * @return min value of the array
     */
    public double min() {
        if (data.length == 0) {
            throw new NoSuchElementException();
        }

        // Holds the running minimum.
        double maxValue = this.data[0];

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
    public boolean all(IDoubleFilter rule) {
        // An empty array returns true without calling rule.
        for (double datum : data) {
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
    public boolean any(IDoubleFilter rule) {
        // An empty array returns false. Evaluation stops at the first match, so rule may not see
        // every element.
        for (double datum : data) {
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
    public int count(IDoubleFilter rule) {
        int count = 0;
        for (double datum : data) {
            if (rule.filter(datum)) {
                count++;
            }
        }
        return count;
    }

    /**
     * export elements to a new TDoubleSet. (use HashSet)
     *
     * @return new TDoubleSet consists of elements in the array
     */
    public TDoubleSet toSet() {
        // Duplicates collapse, so the set size can be smaller than length().
        return new TDoubleHashSet(this.data);
    }

    /**
     * return an unmodifiable TDoubleSet consists of elements in this array
     *
     * @return an unmodifiable TDoubleSet
     */
    public TDoubleSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(this.toSet());
    }

    /**
     * this method is always used with FOR-EACH.
     * All index of to elements that meet the `rule` will be returned
     * The following code segment has the same effect:
     * <pre>
     * {@code
     *      double[] array = ...
     *      DoubleArray  intArray = new DoubleArray(array);
     *      IndexIterator iterator = intArray.where(ele -> ele > 3);
     *      while (iterator.hasNext()) {
     *          int index = iterator.getIndex();
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * or:
     * {@code
     *      double[] array = ...
     *      DoubleArray intArray = new DoubleArray(array);
     *      for (int index : intArray.where(ele -> ele > 3)) {
     *          System.out.println(intArray.get(index) + " > 3")
     *      }
     * }
     * </pre>
     *
     * @param function filter condition
     * @return an IndexIterator, which contains the index of which elements are satisfied the condition
     */
    public IndexIterator where(IDoubleFilter function) {
        // Fixes the length now but reads each element through get() during iteration. Element
        // writes made before iterating are seen, while a later resize is not.
        return new IndexIterator(data.length, index -> function.filter(this.get(index)));
    }

    /**
     * apply `function` to each element of the array that would modify the elements
     *
     * @param function target function
     */
    public void apply(TDoubleFunction function) {
        for (int i = 0; i < data.length; i++) {
            // Replaces each element in place with the function's result.
            data[i] = function.execute(data[i]);
        }
    }

    /**
     * sort elements in the array
     */
    public void sort() {
        // Arrays.sort orders -0.0 before 0.0 and puts NaN last.
        Arrays.sort(this.data);
    }

    /**
     * @param element target element
     * @return return the index of `element` if `element` is in the array or return -1
     */
    public int indexOf(double element) {
        // Uses ==, so indexOf(NaN) is always -1.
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
    public int indexOfIf(IDoubleFilter condition) {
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
        return DoubleList.wrap(data).toString(joiner);
    }

    /**
     * randomly shuffle elements of the array
     *
     * @param seed random seed
     */
    public void shuffle(long seed) {
        Random random = new Random(seed);

        // Fisher-Yates from the end. Slot i swaps with a random j in [0, i], which may be i
        // itself. The same seed and length always give the same permutation. Lengths 0 and 1 are
        // left unchanged.
        for (int i = data.length - 1; i > 0; i--) {
            // The index of the random element, which the currently traversed element will be exchanged with i + 1 will not be changed
            int j = random.nextInt(i + 1);

            double temp = data[i];

            data[i] = data[j];
            data[j] = temp;
        }
    }

    /**
     * return an unmodifiable DoubleArray, In fact, it still a view (not a copy)
     *
     * @return unmodifiable DoubleArray
     */
    public DoubleArray asUnmodifiable() {
        // The view shares this array, so changes made through the original or getData stay
        // visible. Calls that would leave the contents unchanged are allowed and do nothing;
        // anything else throws UnsupportedOperationException.
        return new DoubleArray(this.data) {
            @Override
            public boolean setLength(int length) {
                // Only the current length is accepted, and it returns false because nothing
                // changed.
                if (length != length()) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public boolean ensureIndex(int index) {
                // An index already inside the array is a no-op; growth is refused.
                if (data.length <= index) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public void fill(double value) {
                // Succeeds only when every element already equals value. An empty view always
                // succeeds.
                for (int i = 0, l = length(); i < l; i++) {
                    if (get(i) != value) {
                        throw new UnsupportedOperationException();
                    }
                }
            }

            @Override
            public double set(int index, double newValue) {
                // Writing the value already stored is accepted as a no-op. The comparison uses !=,
                // so writing NaN over NaN still throws.
                if (get(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public double offset(int index, double offset) {
                // can't be allowed to do any changes !!!!!!!
                throw new UnsupportedOperationException();
            }

            @Override
            public double lastSet(int index, double newValue) {
                if (lastGet(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public void apply(TDoubleFunction function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                // A length of 0 or 1 is already sorted, so the call is allowed.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void shuffle(long seed) {
                // A length of 0 or 1 has only one order, so the call is allowed.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public DoubleArray asUnmodifiable() {
                // The view is already unmodifiable, so no new wrapper is created.
                return this;
            }
        };
    }

    /**
     * get iterator of this DoubleArray
     *
     * @return iterator
     */
    public TDoubleIterator iterator() {
        // The iterator reads length() on every hasNext call, so it follows resizes made during
        // iteration. Calling next past the end throws ArrayIndexOutOfBoundsException.
        return new TDoubleIterator() {
            int pointer = 0;

            @Override
            public double next() {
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
