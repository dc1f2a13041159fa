/*
 * Stores primitive doubles in a growable array whose live region is [start, end), so elements can
 * be taken off either end by moving an index instead of shifting data. Appends and inserts go
 * through checkCapacity and expansion, which first try to slide the live region to the front of
 * the array and only allocate a larger array when that is not enough. Bulk removals compact the
 * surviving values to the front and reset start to 0. wrap and subList share the caller's array
 * instead of copying it, and asUnmodifiable returns a subclass that shares the array while its
 * overridden mutators throw.
 */
package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IDoubleFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.function.TDoubleFunction;
import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.set.TDoubleSet;
import gnu.trove.set.hash.TDoubleHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * DoubleList class stores primitive double values
 */
public class DoubleList {
    // DoubleList supports basic 'Queue' operations
    // Head --> Tail
    // [start, end)
    double[] cache;
    /**
     * Logical index i maps to cache[start + i] and size is end - start; slots outside the live
     * range hold leftover values that the methods ignore.
     */
    int start = 0, end = 0;

    public DoubleList() {
        this(4);
    }

    public DoubleList(int initialCapacity) {
        // Zero capacity points at the shared EmptyArray.DOUBLE; with length 0 the first add finds
        // no free slot, so expansion allocates 16 slots before anything is written.
        if (initialCapacity == 0) {
            this.cache = EmptyArray.DOUBLE;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            this.cache = new double[initialCapacity];
        }
    }

    public DoubleList(double[] values) {
        this(values, 0, values.length);
    }

    public DoubleList(double[] values, int offset, int length) {
        // The new array has values.length slots rather than length, so capacity follows the source
        // array; the copied elements land at the front, with start 0 and end = length.
        this.cache = new double[values.length];
        System.arraycopy(values, offset, cache, 0, length);

        this.end = length;
    }


    public DoubleList(Double[] values) {
        // Null entries are skipped, so size can be smaller than values.length; the array is sized
        // for the worst case, so no growth check is needed.
        this.cache = new double[values.length];
        for (Double value : values) {
            if (value != null) {
                cache[end++] = value;
            }
        }
    }

    public DoubleList(Iterable<Double> values) {
        // Starts from 4 slots and grows through add because an Iterable gives no size up front;
        // null elements are skipped.
        this.cache = new double[4];
        for (Double value : values) {
            if (value != null) {
                add(value);
            }
        }
    }

    public DoubleList(TDoubleIterator values) {
        // No null check is needed here because the iterator yields primitives.
        this.cache = new double[4];
        while (values.hasNext()) {
            add(values.next());
        }
    }

    public static DoubleList wrap(double... src) {
        // A null or empty argument yields a new empty list rather than wrapping src.
        if (src == null || src.length == 0) {
            return new DoubleList(0);
        }
        return wrap(src, 0, src.length);
    }

    public static DoubleList wrap(double[] src, int offset, int length) {
        // No copy is made: the list uses src directly with start = offset and end = offset +
        // length, so writes through either side are visible to the other until an expansion
        // replaces the list's array. Appends first fill the slots after offset + length in src,
        // overwriting caller data there.
        Assert.that(src != null);
        Assert.that(offset >= 0 && offset <= src.length);
        Assert.that(length >= 0 && offset + length <= src.length);

        DoubleList array = new DoubleList(0);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;

        return array;
    }


    /**
     * pop the first element
     *
     * @return the first element
     */
    public double popFirst() {
        // The finally block advances start after the head value has been read for the return, so
        // the slot is dropped without shifting and the old value stays in the array.
        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }
        try {
            return fastGet(0);
        } finally {
            start++;
        }
    }

    /**
     * pop the last element
     *
     * @return the last element
     */
    public double popLast() {
        // Same pattern from the tail: the value at end - 1 is read before end is decremented in
        // the finally block.
        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }
        try {
            return fastLastGet(0);
        } finally {
            end--;
        }
    }

    /**
     * pop the first N elements
     *
     * @param size           the size of elements that will be popped
     * @param requireReturns if the returns should be returned
     * @return the first N elements
     */
    public DoubleList popFirst(int size, boolean requireReturns) {
        // The bound is on the absolute start + size, so popping exactly size() elements is allowed
        // and leaves an empty list. Because start is advanced in finally, the elements are dropped
        // even when requireReturns is false and null is returned.
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            DoubleList returns = new DoubleList(size);
            for (int i = 0; i < size; i++) {
                returns.add(fastGet(i));
            }
            return returns;
        } finally {
            start += size;
        }
    }

    /**
     * pop the last N elements
     *
     * @param size           the size of elements that will be popped
     * @param requireReturns if the returns should be returned
     * @return the last N elements
     */
    public DoubleList popLast(int size, boolean requireReturns) {
        // Same bound as popFirst, since start + size > end is the same test as size > size().
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        try {
            if (!requireReturns) {
                return null;
            }
            DoubleList returns = new DoubleList(size);
            // Walks from the farthest element toward the tail so the result keeps the original
            // order: for [a, b, c, d, e] and size 3, i = 2, 1, 0 reads c, d, e.
            for (int i = size - 1; i >= 0; i--) {
                returns.add(fastLastGet(i));
            }
            return returns;
        } finally {
            end -= size;
        }
    }

    private void checkCapacity(int writeSize) {
        // Passes the shortfall beyond the free slots after end; a zero or negative value means the
        // write already fits and nothing changes.
        expansion(writeSize - (cache.length - end));
    }

    private void expansion(long requestSize) {
        if (requestSize > 0) {
            // newSize is the total the list needs, since requestSize + cache.length - start equals
            // size() + writeSize. Example: length 4, start 2, end 4, writing 1 gives requestSize 1
            // and newSize 3, which fits in 4, so the two live values move to slots 0 and 1 and end
            // becomes 2.
            long newSize = requestSize + (cache.length - start);
            if (newSize <= cache.length) {
                // only move
                int index = 0;
                // Copying forward in place works because the destination index never passes the
                // source index start + i.
                for (int i = 0, l = size(); i < l; i++) {
                    cache[index++] = fastGet(i);
                }
                start = 0;
                end = index;
                return;
            }

            if (newSize >= 2147483645) {
                throw new OutOfMemoryError("Requested array size exceeds VM limit");
            }

            // Growth rule: at least 16 slots, doubling up to 0x7ffffff, and above that 1.5 times
            // the need, passed to ValueUtils.valueOf with bounds 0 and 2147483645. Example: a full
            // 4-slot array receiving one more value needs 5 and gets 16.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 0x7ffffff) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0L, 2147483645L);
            }

            double[] newCache = new double[(int) newSize];
            System.arraycopy(cache, start, newCache, 0, size());

            // end must be rebased before start is zeroed, because the subtraction uses the old
            // start.
            end -= start;
            start = 0;
            cache = newCache;
        }
    }

    /**
     * convert the current double list into a fixed-length array
     *
     * @return a new copy of array
     */
    public double[] toArray() {
        // An empty list returns the shared EmptyArray.DOUBLE instance instead of allocating.
        if (size() == 0) {
            return EmptyArray.DOUBLE;
        }
        return Arrays.copyOfRange(this.cache, start, end);
    }

    public double[] toArray(double[] dest) {
        // When dest is too small a new exact-size array is returned and dest is untouched;
        // otherwise the values go to dest's front, and if dest has room left the slot right after
        // them is set to 0.
        if (dest.length < size()) {
            return Arrays.copyOfRange(this.cache, start, end);
        }

        System.arraycopy(cache, start, dest, 0, size());

        if (dest.length > size()) {
            dest[size()] = 0;
        }

        return dest;
    }

    public int size() {
        return end - start;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(double element) {
        // Matching uses ==, so NaN is never found and 0.0 matches -0.0; indexOf and lastIndexOf
        // compare the same way.
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastGet(i)) {
                return true;
            }
        }
        return false;
    }

    public TDoubleIterator iterator() {
        return new TDoubleIterator() {
            // The size is fixed when the iterator is created and no change check is done; next
            // reads through fastGet without a bound check.
            final int size = size();
            int pointer = 0;

            @Override
            public double next() {
                return fastGet(pointer++);
            }

            @Override
            public boolean hasNext() {
                return pointer < size;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Add an element to the end of list
     *
     * @param element value
     * @return success
     */
    public boolean add(double element) {
        // checkCapacity may compact or reallocate cache, so the write to cache[end] has to come
        // after it.
        checkCapacity(1);
        cache[end++] = element;
        return true;
    }

    /**
     * remove specific value from the list
     *
     * @param element the value
     * @return do at least one value be removed
     */
    public boolean remove(double element) {
        // Removes every occurrence in one pass, compacting kept values to the front and resetting
        // start to 0; on an empty list start and end are left as they are.
        boolean anyRemove = false;
        if (size() > 0) {
            int index = 0;
            for (int i = 0, l = size(); i < l; i++) {
                double value = fastGet(i);
                if (element != value) {
                    cache[index++] = value;
                } else {
                    anyRemove = true;
                }
            }
            start = 0;
            end = index;
        }
        return anyRemove;
    }

    public void clear() {
        start = 0;
        end = 0;
    }

    /**
     * Remove a value by index
     *
     * @param index the index of value
     * @return the removed value
     */
    public double removeByIndex(int index) {
        // The index is relative to start. Head and tail removals only move an index; otherwise the
        // shorter side is shifted by one slot to close the gap. Example: with size 5, index 1 is
        // below 5 / 2, so the value at start moves right and start grows; index 3 shifts the last
        // value left and end shrinks.
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        int size = size();
        double value = fastGet(index);
        if (index == 0) {
            start++;
        } else if (index == size - 1) {
            end--;
        } else {
            if (index < size / 2) {
                for (int ind = start + index; ind >= start + 1; ind--) {
                    cache[ind] = cache[ind - 1];
                }
                start++;
            } else {
                for (int ind = start + index; ind < end - 1; ind++) {
                    cache[ind] = cache[ind + 1];
                }
                end--;
            }
        }
        return value;
    }

    /**
     * insert a value to the specific index
     *
     * @param index the index of the position
     * @param value the inserted value
     * @return success
     */
    public boolean insert(int index, double value) {
        // index may equal size(), which appends. checkCapacity(1) runs first, so when start is 0
        // there is a free slot after end.
        if (index < 0 || start + index > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        checkCapacity(1);
        // With room before start, the first index values move one slot left into it and start
        // drops; otherwise the values from index onward move one slot right and end grows. Either
        // way the gap ends up at start + index.
        if (start > 0) {
            for (int i = start, l = start + index; i < l; i++) {
                cache[i - 1] = cache[i];
            }
            start--;
        } else {
            for (int i = end - 1, l = start + index; i >= l; i--) {
                cache[i + 1] = fastGet(i);
            }
            end++;
        }

        cache[start + index] = value;

        return true;
    }

    public boolean addAll(double[] elements) {
        return addAll(elements, 0, elements.length);
    }

    public boolean addAll(double[] elements, int offset, int length) {
        Assert.that(elements != null);
        Assert.that(offset >= 0 && offset <= elements.length);
        Assert.that(length >= 0 && offset + length <= elements.length);

        // Space for all length values is reserved once, so the copy loop writes without
        // per-element checks.
        checkCapacity(length);

        for (int i = offset; i < offset + length; i++) {
            cache[end++] = elements[i];
        }
        return true;
    }

    public boolean addAll(DoubleList values) {
        Assert.that(values != null);
        checkCapacity(values.size());

        // Unlike the array overloads, the result reports whether any value was added, so an empty
        // argument returns false.
        boolean addAnyValue = false;
        for (int i = 0, l = values.size(); i < l; i++) {
            cache[end++] = values.fastGet(i);
            addAnyValue = true;
        }
        return addAnyValue;
    }

    /**
     * create an array in [fromIndex, toIndex)
     */
    public DoubleList subList(int fromIndex, int toIndex) {
        Assert.that(fromIndex >= 0 && fromIndex <= size());
        Assert.that(toIndex >= 0 && toIndex <= size());
        Assert.that(fromIndex <= toIndex);

        // The result is built by wrap and shares this list's array: writes through either list
        // show in the other, and appending to the sublist can overwrite this list's value at
        // toIndex.
        return wrap(cache, start + fromIndex, toIndex - fromIndex);
    }

    public boolean removeIf(IDoubleFilter condition) {
        // Values the filter accepts are dropped and survivors are compacted to the front with
        // start reset to 0; the result is true when at least one value was dropped.
        int index = 0;
        boolean change = false;
        for (int i = 0, l = size(); i < l; i++) {
            double value = fastGet(i);
            if (condition.filter(value)) {
                change = true;
            } else {
                cache[index++] = value;
            }
        }
        start = 0;
        end = index;
        return change;
    }

    public boolean retainIf(IDoubleFilter condition) {
        // Mirror of removeIf: keeps the values the filter accepts and returns true when any value
        // was dropped.
        int index = 0;
        boolean change = false;
        for (int i = 0, l = size(); i < l; i++) {
            double value = fastGet(i);
            if (condition.filter(value)) {
                cache[index++] = value;
            } else {
                change = true;
            }
        }
        start = 0;
        end = index;
        return change;
    }

    public double fastGet(int index) {
        // No bound check: an index at or past size() reads leftover slots, and fails only when it
        // leaves the array.
        return cache[start + index];
    }

    public double fastLastGet(int index) {
        // Counts back from the tail, so index 0 is the last element.
        return cache[end - index - 1];
    }

    public double fastSet(int index, double newValue) {
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        cache[start + index] = newValue;
        return newValue;
    }

    public double get(int index) {
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        return fastGet(index);
    }

    public double lastGet(int index) {
        // Converts the tail-relative index to a head index; the bound check happens in get.
        return get(size() - 1 - index);
    }

    public double set(int index, double newValue) {
        // index == size() appends through add, so set can extend the list by one; any other index
        // outside [0, size()) throws.
        if (index == size()) {
            // append a new value
            add(newValue);
        } else if (index >= 0 && start + index < end) {
            // update a new value
            cache[start + index] = newValue;
        } else {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        return newValue;
    }

    public double lastSet(int index, double newValue) {
        // Maps a tail-relative index onto set, so index -1 becomes size() and appends.
        return set(size() - index - 1, newValue);
    }

    @Override
    public int hashCode() {
        // Combines the values in order with multiplier 31 over Double.hashCode; an empty list
        // hashes to 0.
        int hashCode = 0;
        for (int i = 0, l = size(); i < l; i++) {
            hashCode = 31 * hashCode + Double.hashCode(fastGet(i));
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof DoubleList)) {
            return false;
        }

        DoubleList array = (DoubleList) o;

        // Two lists over the same array and the same range count as equal without comparing
        // values, which covers a list and a fresh wrap of its own range.
        if (this.cache == array.cache && this.start == array.start && this.end == array.end) {
            return true;
        }

        if (array.size() != size()) {
            return false;
        }

        // Values are compared with !=, so a NaN at the same position makes two otherwise identical
        // lists unequal unless the shortcut above applied.
        for (int i = 0, l = size(); i < l; i++) {
            if (fastGet(i) != array.fastGet(i)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public DoubleList clone() {
        // The copy gets its own array of cache.length slots with the live range moved to the
        // front, so it does not share storage with this list.
        return new DoubleList(cache, start, this.size());
    }

    @Override
    public String toString() {
        // Output looks like [1.0, 2.5], and [] when empty.
        TDoubleIterator it = iterator();
        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            double e = it.next();
            sb.append(e);
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * remove duplicated values
     */
    public void dropDuplicates() {
        // Keeps the first occurrence of each value in its original order, compacting to the front;
        // lists of 0 or 1 value return early without resetting start.
        if (size() <= 1) {
            return;
        }

        TDoubleHashSet existsElements = new TDoubleHashSet();
        int index = 0;
        for (int i = 0, l = size(); i < l; i++) {
            double element = fastGet(i);
            if (!existsElements.contains(element)) {
                existsElements.add(element);
                cache[index++] = element;
            }
        }
        existsElements.clear();
        start = 0;
        end = index;
    }

    /**
     * Append a specific value a designated number of times
     *
     * @param value fill value
     * @param size  number of values to append
     */
    public void fill(double value, int size) {
        // Non-positive sizes do nothing; otherwise capacity for all the values is reserved once
        // before the loop.
        if (size > 0) {
            checkCapacity(size);

            for (int i = 0; i < size; i++) {
                cache[end++] = value;
            }
        }
    }

    /**
     * Close current object, make it point to an empty buffer
     */
    public void close() {
        // Releases the array by pointing at the shared empty one; the list stays usable, and a
        // later add allocates 16 slots.
        start = 0;
        end = 0;
        cache = EmptyArray.DOUBLE;
    }

    public int binarySearch(double key) {
        // Expects the live range sorted ascending, as sort leaves it. Returns an index relative to
        // start, or -(insertion point + 1) when absent: for [1.0, 3.0, 5.0] and key 4.0, low ends
        // at 2 and the result is -3.
        int low = 0;
        int high = size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            double midVal = cache[start + mid];

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    public int argmax() {
        // Returns -1 for an empty list; the strict comparison keeps the first index among equal
        // maxima.
        if (size() == 0) {
            return -1;
        }
        double element = fastGet(0);
        int index = 0;
        for (int i = 1, l = size(); i < l; i++) {
            if (element < fastGet(i)) {
                element = fastGet(i);
                index = i;
            }
        }
        return index;
    }

    public int argmin() {
        // Same as argmax with the comparison reversed, so ties also keep the first index.
        if (size() == 0) {
            return -1;
        }

        double element = fastGet(0);
        int index = 0;
        for (int i = 1, l = size(); i < l; i++) {
            if (element > fastGet(i)) {
                element = fastGet(i);
                index = i;
            }
        }

        return index;
    }

    public double max() {
        // Unlike argmax, an empty list throws NoSuchElementException instead of returning a
        // marker.
        if (size() == 0) {
            throw new NoSuchElementException();
        }
        double maxValue = fastGet(0);
        for (int i = 1, l = size(); i < l; i++) {
            if (maxValue < fastGet(i)) {
                maxValue = fastGet(i);
            }
        }
        return maxValue;
    }

    public double min() {
        if (size() == 0) {
            throw new NoSuchElementException();
        }
        double minValue = fastGet(0);
        for (int i = 1, l = size(); i < l; i++) {
            if (minValue > fastGet(i)) {
                minValue = fastGet(i);
            }
        }
        return minValue;
    }

    public boolean all(IDoubleFilter rule) {
        // An empty list returns true, since no value can fail the rule; any below returns false
        // for an empty list.
        for (int i = 0, l = size(); i < l; i++) {
            if (!rule.filter(fastGet(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean any(IDoubleFilter rule) {
        for (int i = 0, l = size(); i < l; i++) {
            if (rule.filter(fastGet(i))) {
                return true;
            }
        }
        return false;
    }

    public int count(IDoubleFilter rule) {
        int count = 0;
        for (int i = 0, l = size(); i < l; i++) {
            if (rule.filter(fastGet(i))) {
                count++;
            }
        }
        return count;
    }

    public TDoubleSet toSet() {
        // The set is presized to size(); duplicates collapse, so its size can be smaller than the
        // list's.
        TDoubleSet container = new TDoubleHashSet(size());
        for (int i = 0, l = size(); i < l; i++) {
            container.add(fastGet(i));
        }
        return container;
    }

    public TDoubleSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(toSet());
    }

    public IndexIterator where(IDoubleFilter function) {
        // Hands IndexIterator the current size and a predicate that tests the value at each index
        // through fastGet; a null function is passed on as null.
        return new IndexIterator(size(), function == null ? null : (index) -> function.filter(fastGet(index)));
    }

    /**
     * apply the conversion function to each element and return the results
     */
    public DoubleList apply(TDoubleFunction function) {
        return apply(function, null);
    }

    public DoubleList apply(TDoubleFunction function, IDoubleFilter filter) {
        // The result is presized to size(); when a filter is given it tests the converted value,
        // not the original.
        final DoubleList result = new DoubleList(size());

        if (filter != null) {
            for (int i = 0, l = size(); i < l; i++) {
                double value = function.execute(fastGet(i));
                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (int i = 0, l = size(); i < l; i++) {
                result.add(function.execute(fastGet(i)));
            }
        }
        return result;
    }

    public void applyInplace(TDoubleFunction function) {
        // Results are written from slot 0 while reading from start + i, which is at or ahead of
        // the write, so no unread value is overwritten. end is rebased before start is zeroed
        // because size() still uses the old start.
        for (int i = 0, l = size(); i < l; i++) {
            cache[i] = function.execute(fastGet(i));
        }
        this.end = size();
        this.start = 0;
    }

    public DoubleList filter(IDoubleFilter filter) {
        // Starts at capacity 1 and grows through add, so the second accepted value triggers growth
        // to 16 slots.
        DoubleList result = new DoubleList(1);

        for (int i = 0, l = size(); i < l; i++) {
            double c = fastGet(i);
            if (filter.filter(c)) {
                result.add(c);
            }
        }

        return result;
    }

    public void sort(int beginIndex, int endIndex) {
        // Bounds are relative to start and only [beginIndex, endIndex) is sorted; Arrays.sort
        // places -0.0 before 0.0 and NaN last.
        Assert.that(beginIndex >= 0 && beginIndex <= size());
        Assert.that(endIndex >= beginIndex && endIndex <= size());

        Arrays.sort(this.cache, start + beginIndex, start + endIndex);
    }

    public void sort() {
        sort(0, size());
    }


    /**
     * Shuffle the elements in place with a seeded Fisher-Yates shuffle
     */
    public void shuffle(long seed) {
        // The seeded Random makes the order repeatable for a given seed; i and j are absolute
        // array indices, with j drawn from start..i inclusive.
        Random random = new Random(seed);
        for (int i = end - 1; i > start; i--) {
            int j = start + random.nextInt((i - start) + 1);
            double temp = cache[i];
            cache[i] = cache[j];
            cache[j] = temp;
        }
    }

    public int indexOf(double element) {
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastGet(i)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfIf(IDoubleFilter condition) {
        for (int i = 0, l = size(); i < l; i++) {
            if (condition.filter(fastGet(i))) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(double element) {
        // Scans from the tail through fastLastGet, converting position i from the end back to the
        // head index l - i - 1.
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastLastGet(i)) {
                return l - i - 1;
            }
        }
        return -1;
    }

    public int lastIndexOfIf(IDoubleFilter condition) {
        for (int i = 0, l = size(); i < l; i++) {
            if (condition.filter(fastLastGet(i))) {
                return l - i - 1;
            }
        }
        return -1;
    }

    public String toString(String joiner) {
        TDoubleIterator it = iterator();
        // Returns an empty string for an empty list and puts joiner only between values, with no
        // brackets.
        if (!it.hasNext()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (; ; ) {
            double e = it.next();
            sb.append(e);
            if (!it.hasNext()) {
                return sb.toString();
            }
            sb.append(joiner);
        }
    }

    /**
     * unmodifiable view of DoubleList, UnsupportedOperationException will be thrown while trying to modify its value
     *
     * @return contents-dependency and unmodifiable view of original double list
     */
    public DoubleList asUnmodifiable() {
        // The view starts from the default four-slot array, which the initializer block then
        // replaces with this list's array and range. start and end are copied once, so later size
        // changes in this list are not seen, while value changes inside that range show through as
        // long as this list keeps the same array.
        return new DoubleList() {
            {
                this.cache = DoubleList.this.cache;
                this.start = DoubleList.this.start;
                this.end = DoubleList.this.end;
            }

            @Override
            public double popFirst() {
                throw new UnsupportedOperationException();
            }

            @Override
            public double popLast() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DoubleList popFirst(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DoubleList popLast(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(double element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(double element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public double removeByIndex(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean insert(int index, double value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(double[] elements) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(double[] elements, int offset, int length) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(DoubleList values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DoubleList subList(int fromIndex, int toIndex) {
                // The sublist is wrapped again so a view taken from this view cannot be used to
                // write into the shared array.
                return super.subList(fromIndex, toIndex).asUnmodifiable();
            }

            @Override
            public boolean removeIf(IDoubleFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainIf(IDoubleFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public double fastSet(int index, double newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public double set(int index, double newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public double lastSet(int index, double newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void dropDuplicates() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void fill(double value, int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void applyInplace(TDoubleFunction function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort(int beginIndex, int endIndex) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DoubleList asUnmodifiable() {
                // Already unmodifiable, so the same view is returned instead of another wrapper.
                return this;
            }

            @Override
            public void shuffle(long seed) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
