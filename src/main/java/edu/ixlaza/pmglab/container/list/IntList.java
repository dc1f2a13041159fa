package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IIntFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.entry.TIntEntry;
import edu.ixlaza.pmglab.container.entry.TObjectIntEntry;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.function.IntFunction;

/**
 * <p>{@link IntList} is similar to the `ArrayList`, an expanding integer cache. IntList will expand the initial
 * cache if there is not enough space.</p>
 *
 */
public class IntList {
    /**
     * Live elements are cache[start, end). Slots before start are left free by popFirst and
     * removeByIndex, and are reused by insert or by compaction in expansion. Every index-based
     * method counts from start, not from 0.
     */
    int[] cache;
    int start = 0;
    int end = 0;

    /**
     * construct an empty IntList whose default capacity is 4 integers
     */
    public IntList() {
        // The fifth add grows this 4-slot array to 16.
        this(4);
    }

    /**
     * construct an empty IntList with a specific size
     *
     * @param initialCapacity the initial capacity
     */
    public IntList(int initialCapacity) {
        // Zero capacity shares EmptyArray.INT. The first add then grows straight to 16 slots.
        if (initialCapacity == 0) {
            this.cache = EmptyArray.INT;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            this.cache = new int[initialCapacity];
        }
    }

    /**
     * construct an IntList from an exist array {@link int}
     *
     * @param values a raw array
     */
    public IntList(int[] values) {
        this(values, 0, values.length);
    }

    /**
     * construct an IntList from an exist array {@link int}
     *
     * @param values a raw array
     * @param offset offset
     * @param length length
     */
    public IntList(int[] values, int offset, int length) {
        cache = new int[values.length];
        System.arraycopy(values, offset, cache, 0, length);
        end = length;
    }

    /**
     * construct an IntList from an exist array {@link int}
     *
     * @param values a raw array
     */
    public IntList(Integer[] values) {
        cache = new int[values.length];
        // Null entries are skipped, so the list may be shorter than values, with spare capacity
        // left over.
        for (Integer value : values) {
            if (value != null) {
                cache[end++] = value;
            }
        }
    }

    /**
     * construct an IntList from an exist collection {@link Integer}
     *
     * @param values a raw array
     */
    public IntList(Iterable<Integer> values) {
        cache = new int[4];
        // Null entries are skipped here too. The TIntIterator constructor has no such case.
        for (Integer value : values) {
            if (value != null) {
                this.add(value);
            }
        }
    }

    /**
     * construct an IntList from an exist collection {@link Integer}
     *
     * @param values raw iterator
     */
    public IntList(TIntIterator values) {
        cache = new int[4];
        while (values.hasNext()) {
            this.add(values.next());
        }
    }

    /**
     * Constructs a list containing the numbers from the specified
     * range, in order.
     *
     * @param start the starting point of the range
     * @param end   the end point of the range
     * @return list of int
     */
    public static IntList range(final int start, final int end) {
        if (start > end) {
            return new IntList(0);
        }

        // Both bounds are inclusive, so range(2, 5) gives [2,3,4,5] in a list sized exactly for
        // them.
        final IntList list = new IntList(end - start + 1);
        for (int i = start; i <= end; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * wrap an exist raw integer array as an {@link IntList}.
     * The list shares the array until it needs to grow.
     *
     * @param src input int array
     * @return an {@link IntList}
     */
    public static IntList wrap(int... src) {
        // A null or empty argument gets a new empty list that shares nothing with the caller.
        if (src == null || src.length == 0) {
            return new IntList(0);
        }

        return wrap(src, 0, src.length);
    }

    /**
     * wrap an exist raw {@link int} array as an {@link IntList}.
     *
     * @param src    input int array
     * @param offset offset
     * @param length length
     * @return an {@link IntList}
     */
    public static IntList wrap(int[] src, int offset, int length) {
        Assert.that(src != null);
        Assert.that(offset >= 0 && offset <= src.length);
        Assert.that(length >= 0 && offset + length <= src.length);

        // No copy is made. The list reads and writes src directly until a growth step moves it to
        // a new array. Compaction also rewrites src in place.
        IntList array = new IntList(0);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        return array;
    }

    /**
     * get the first element of the mayArray and delete it
     *
     * @return the value of the first element
     */
    public int popFirst() {
        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }

        // The return value is read before the finally block advances start, so the old first
        // element is returned and then dropped.
        try {
            return fastGet(0);
        } finally {
            start++;
        }
    }

    /**
     * get the last element of the mayArray and delete it
     *
     * @return the value of the last element
     */
    public int popLast() {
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
     * get the first $size elements of the mayArray and delete it
     *
     * @param size           number of elements to get
     * @param requireReturns whether to create an array for returning values
     * @return the value of the first elements
     */
    public IntList popFirst(final int size, final boolean requireReturns) {
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        // start advances even when requireReturns is false and null is returned, so the elements
        // are always removed.
        try {
            if (!requireReturns) {
                return null;
            }

            IntList returns = new IntList(size);
            for (int i = 0; i < size; i++) {
                returns.add(fastGet(i));
            }
            return returns;
        } finally {
            this.start += size;
        }
    }

    /**
     * get the last $size elements of the mayArray and delete it
     *
     * @param size           number of elements to get
     * @param requireReturns whether to create an array for returning values
     * @return the value of the last elements
     */
    public IntList popLast(final int size, final boolean requireReturns) {
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            IntList returns = new IntList(size);
            // Reading from offset size-1 down to 0 keeps the original order. Example: [1,2,3,4]
            // with size 2 returns [3,4].
            for (int i = size - 1; i >= 0; i--) {
                returns.add(fastLastGet(i));
            }
            return returns;
        } finally {
            this.end -= size;
        }
    }

    /**
     * writeSize is the number of values about to be appended at end. Only the shortfall beyond the
     * free tail is passed on.
     */
    private void checkCapacity(int writeSize) {
        expansion(writeSize - (this.cache.length - this.end));
    }

    /**
     * make room for the requested number of writes
     *
     * @param requestSize expected write number
     */
    private void expansion(long requestSize) {
        // Free slots exist at both ends: cache.length - end after the tail (already counted in
        // requestSize) and start before the head. newSize is the number of slots that must be
        // held: the live elements plus the tail shortfall. If that fits in the current array,
        // sliding the elements to index 0 frees enough room and no allocation happens. Example:
        // length 8, start 3, end 8, writing 2 gives requestSize 2 and newSize 7, so the list
        // compacts to start 0, end 5.
        if (requestSize > 0) {
            long newSize = requestSize + (this.cache.length - this.start);
            if (newSize <= this.cache.length) {
                // compact the elements to the front of the cache
                int index = 0;
                for (int i = 0, l = size(); i < l; i++) {
                    cache[index++] = fastGet(i);
                }

                this.start = 0;
                this.end = index;
                return;
            }

            // The limit is kept a few slots below Integer.MAX_VALUE. Array sizes at the very top
            // of the int range are commonly refused by the VM.
            if (newSize >= Integer.MAX_VALUE - 2) {
                throw new OutOfMemoryError("Requested array size exceeds VM limit");
            }

            // construct a new cache
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= (Integer.MAX_VALUE >> 4)) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0L, (long) Integer.MAX_VALUE - 2);
            }

            int[] newCache = new int[(int) newSize];

            // Only the live range is copied, so the new array always starts at index 0.
            System.arraycopy(this.cache, start, newCache, 0, size());
            end -= start;
            start = 0;
            this.cache = newCache;
        }
    }

    /**
     * transform the {@link IntList} to {@link int}s
     *
     * @return an integer array
     */
    public int[] toArray() {
        if (this.size() == 0) {
            // Every empty result is the same shared EmptyArray.INT instance.
            return EmptyArray.INT;
        }

        return Arrays.copyOfRange(this.cache, this.start, this.end);
    }

    /**
     * transform the cache to integers and use the existed container
     *
     * @param dest use the predefined container
     * @return an integer array
     */
    public int[] toArray(int[] dest) {
        // A fresh array is returned when dest is too small. Otherwise dest is filled from index 0.
        if (dest.length < size()) {
            return Arrays.copyOfRange(this.cache, this.start, this.end);
        }

        System.arraycopy(this.cache, this.start, dest, 0, size());
        // The slot right after the last copied element is set to 0, as Collection.toArray does
        // with null. Slots after it are left as they were.
        if (dest.length > size()) {
            dest[size()] = 0;
        }

        return dest;
    }

    /**
     * return the real elements size
     *
     * @return elements size
     */
    public int size() {
        return end - start;
    }

    /**
     * judge the IntList is empty or not
     *
     * @return is empty? true : false
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * judge the IntList whether contains a value
     *
     * @param element the value to find
     * @return contain the element? true : false
     */
    public boolean contains(int element) {
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastGet(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * create an iterator over the IntList
     *
     * @return an int iterator
     */
    public TIntIterator iterator() {
        return new TIntIterator() {
            // The size is fixed when the iterator is made. Elements appended later are not
            // visited. Reads go through fastGet, so a change to start during iteration shifts what
            // is returned.
            final int size = IntList.this.size();
            int pointer = 0;

            @Override
            public int next() {
                return IntList.this.fastGet(pointer++);
            }

            @Override
            public boolean hasNext() {
                return this.pointer < this.size;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * add a value to the IntList
     *
     * @param element the value to the tail of the IntList
     * @return always returns <code>true</code>
     */
    public boolean add(int element) {
        this.checkCapacity(1);

        this.cache[this.end++] = element;
        return true;
    }

    /**
     * remove all occurrences of the specified element from this array.
     * If this array does not contain the element, the array is unchanged.
     *
     * @param element the value to remove
     * @return return true if anything deleted. else return false
     */
    public boolean remove(int element) {
        boolean anyRemove = false;

        if (this.size() > 0) {
            int index = 0;
            // Survivors are packed to the front of the cache in their original order. This method,
            // removeIf, retainIf and dropDuplicates all reset start to 0.
            for (int i = 0, l = size(); i < l; i++) {
                int value = fastGet(i);
                if (element != value) {
                    this.cache[index++] = value;
                } else {
                    anyRemove = true;
                }
            }

            this.start = 0;
            this.end = index;
        }

        return anyRemove;
    }

    /**
     * delete all integers of the IntList
     */
    public void clear() {
        // The cache is kept for reuse, unlike close.
        this.start = 0;
        this.end = 0;
    }

    /**
     * remove a element by index and shift the index
     *
     * @param index index value
     * @return return the contained integer
     */
    public int removeByIndex(int index) {
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        int size = size();
        int value = fastGet(index);

        // Only the shorter side is shifted. Removing near the front moves the earlier elements one
        // slot right and advances start. Removing near the back moves the later elements one slot
        // left and lowers end. Example: [a,b,c,d,e] with index 1 copies a into b's slot, and start
        // then skips the old a slot.
        if (index == 0) {
            this.start++;
        } else if (index == size - 1) {
            this.end--;
        } else if (index < size / 2) {
            // move the front part one position backward
            for (int ind = this.start + index; ind >= this.start + 1; ind--) {
                this.cache[ind] = this.cache[ind - 1];
            }

            this.start++;
        } else {
            // move the rear part one position forward
            for (int ind = this.start + index; ind < this.end - 1; ind++) {
                this.cache[ind] = this.cache[ind + 1];
            }

            this.end--;
        }

        return value;
    }

    /**
     * insert an element to position
     *
     * @param index input position
     * @param value input value
     * @return always returns <code>true</code>
     */
    public boolean insert(int index, int value) {
        if (index < 0 || start + index > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        // This runs before the branch test because it may compact the list and reset start to 0.
        // The shift direction must be chosen after that.
        this.checkCapacity(1);

        // When a free slot exists before start, the front part moves one slot left into it. The
        // tail is left untouched.
        if (start > 0) {
            // shift left
            for (int i = start, l = start + index; i < l; i++) {
                this.cache[i - 1] = this.cache[i];
            }
            this.start--;
        } else {
            // shift right
            for (int i = this.end - 1, l = start + index; i >= l; i--) {
                this.cache[i + 1] = fastGet(i);
            }
            this.end++;
        }

        this.cache[start + index] = value;
        return true;
    }

    /**
     * add all the integers to this IntList
     *
     * @param elements corresponding values to add
     * @return return true if ok.
     */
    public boolean addAll(int[] elements) {
        return this.addAll(elements, 0, elements.length);
    }

    /**
     * add all the integers to this IntList
     *
     * @param elements corresponding values to add
     * @param offset   offset
     * @param length   length
     * @return return true if ok.
     */
    public boolean addAll(int[] elements, int offset, int length) {
        Assert.that(elements != null);
        Assert.that(offset >= 0 && offset <= elements.length);
        Assert.that(length >= 0 && offset + length <= elements.length);

        this.checkCapacity(length);

        for (int i = offset; i < offset + length; i++) {
            this.cache[this.end++] = elements[i];
        }

        return true;
    }

    /**
     * add all the integers to this IntList
     *
     * @param values corresponding values to add
     * @return return true if anything changed
     */
    public boolean addAll(IntList values) {
        Assert.that(values != null);

        this.checkCapacity(values.size());

        boolean addAnyValue = false;
        // Returns false when values is empty, even though nothing failed.
        for (int i = 0, l = values.size(); i < l; i++) {
            this.cache[this.end++] = values.fastGet(i);
            addAnyValue = true;
        }

        return addAnyValue;
    }

    /**
     * get sub sequence from the current integer mayArray
     *
     * @param fromIndex start index
     * @param toIndex   to end index (0 ~ `size()`)
     * @return a new {@link IntList}
     */
    public IntList subList(int fromIndex, int toIndex) {
        Assert.that(fromIndex >= 0 && fromIndex <= size());
        Assert.that(toIndex >= 0 && toIndex <= size());
        Assert.that(fromIndex <= toIndex);

        // The result shares this list's backing array, so writes through either list are seen by
        // the other. An append to the sublist writes into the shared slot just past toIndex while
        // room remains there.
        return IntList.wrap(this.cache, start + fromIndex, toIndex - fromIndex);
    }

    /**
     * remove all elements in the IntList if the target is true.
     * This implementation iterates over this mayArray, checking each element returned by the iterator in turn to see if it is true.
     *
     * @param condition a matcher
     * @return return true if anything changed
     */
    public boolean removeIf(IIntFilter condition) {
        int index = 0;
        boolean change = false;
        for (int i = 0, l = size(); i < l; i++) {
            int value = fastGet(i);
            if (condition.filter(value)) {
                change = true;
            } else {
                this.cache[index++] = value;
            }
        }

        this.start = 0;
        this.end = index;

        return change;
    }

    /**
     * remove all elements in the IntList if the target is false.
     * This implementation iterates over this mayArray, checking each element returned by the iterator in turn to see if it is false.
     *
     * @param condition a matcher
     * @return return true if anything changed
     */
    public boolean retainIf(IIntFilter condition) {
        int index = 0;
        boolean change = false;
        for (int i = 0, l = size(); i < l; i++) {
            int value = fastGet(i);
            if (condition.filter(value)) {
                this.cache[index++] = value;
            } else {
                change = true;
            }
        }

        this.start = 0;
        this.end = index;

        return change;
    }

    /**
     * get target item according to the index (without bounds check)
     *
     * @param idx idx value
     * @return return the integer
     */
    public int fastGet(int idx) {
        // idx is counted from start. Past end this returns whatever is left in the array, and it
        // only throws past the end of cache.
        return cache[start + idx];
    }

    /**
     * get target item according to the last idx (without bounds check)
     *
     * @param idx last idx value
     * @return return the integer
     */
    public int fastLastGet(int idx) {
        // idx 0 is the last element, 1 the one before it.
        return cache[end - idx - 1];
    }

    /**
     * @param idx      target idx
     * @param newValue new integer value
     * @return return the new integer if ok.
     */
    public int fastSet(int idx, int newValue) {
        if (idx < 0 || start + idx >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        this.cache[start + idx] = newValue;
        return newValue;
    }

    /**
     * get target item according to the idx
     *
     * @param idx idx value
     * @return return the integer
     */
    public int get(int idx) {
        if (idx < 0 || start + idx >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        return fastGet(idx);
    }

    /**
     * get target item according to the last idx
     *
     * @param idx last idx value
     * @return return the integer
     */
    public int lastGet(int idx) {
        // Negative idx or idx >= size() throws through get.
        return get(size() - 1 - idx);
    }

    /**
     * replace the integer value on the index position
     *
     * @param idx      target idx
     * @param newValue new integer value
     * @return return the new integer if ok.
     */
    public int set(int idx, int newValue) {
        // Setting at index size() appends, so set can grow the list by one.
        if (idx == size()) {
            this.add(newValue);
        } else if (idx < 0 || start + idx >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        } else {
            this.cache[start + idx] = newValue;
        }

        return newValue;
    }

    /**
     * replace the integer value on the index-th last position
     * 0 means the last position and 1 means the last but one position
     *
     * @param idx      target idx
     * @param newValue new integer value
     * @return return the new integer if ok.
     */
    public int lastSet(int idx, int newValue) {
        // idx 0 replaces the last element. size() - idx - 1 equal to size() cannot occur, so this
        // method never appends.
        return set(size() - idx - 1, newValue);
    }

    /**
     * return the hash code of the IntList
     *
     * @return the hash code of the IntList
     */
    @Override
    public int hashCode() {
        // The fold starts at 0, so an empty list hashes to 0. Lists equal under equals produce
        // equal hashes, because only the values in order are used.
        int hashCode = 0;
        for (int i = 0, l = size(); i < l; i++) {
            hashCode = 31 * hashCode + Integer.hashCode(fastGet(i));
        }

        return hashCode;
    }

    /**
     * the equality job of two IntList
     *
     * @param o target IntList
     * @return equals to each other? true : false
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntList)) {
            return false;
        }

        IntList array = (IntList) o;
        // This is a fast path for two lists that view the same slots of the same array. Otherwise
        // the contents are compared element by element.
        if (this.cache == array.cache && start == array.start && end == array.end) {
            return true;
        }

        if (array.size() != size()) {
            return false;
        }

        for (int i = 0, l = size(); i < l; i++) {
            if (fastGet(i) != array.fastGet(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a copy of this IntList
     *
     * @return a new IntList with the same elements
     */
    @Override
    public IntList clone() {
        return new IntList(this.cache, this.start, this.size());
    }

    /**
     * transform this IntList to strings
     *
     * @return represent strings
     */
    @Override
    public String toString() {
        TIntIterator it = this.iterator();
        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            int e = it.next();
            sb.append(e);
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * remove all duplicates elements of the IntList.
     * If no duplicates existed, do nothing.
     */
    public void dropDuplicates() {
        if (this.size() <= 1) {
            return;
        }

        // The first occurrence of each value is kept, in its original position order.
        TIntHashSet existsElements = new TIntHashSet();
        int index = 0;
        for (int i = 0, l = this.size(); i < l; i++) {
            int element = this.fastGet(i);
            if (!existsElements.contains(element)) {
                existsElements.add(element);
                this.cache[index++] = element;
            }
        }

        existsElements.clear();
        this.start = 0;
        this.end = index;
    }

    /**
     * fill several same values just like the function `Arrays.fill()`
     *
     * @param value repeated values
     * @param size  nums
     */
    public void fill(int value, int size) {
        // A size of zero or less changes nothing and allocates nothing.
        if (size > 0) {
            this.checkCapacity(size);

            for (int i = 0; i < size; i++) {
                this.cache[this.end++] = value;
            }
        }
    }

    /**
     * release the cache of this IntList
     */
    public void close() {
        // close drops the array and points at the shared empty one. A later add allocates a new
        // 16-slot array.
        this.start = 0;
        this.end = 0;
        this.cache = EmptyArray.INT;
    }

    /**
     * Searches the specified array for the specified object using the binary
     * search algorithm. The array must be sorted (
     * as by the {@link #sort()} method) prior to making this call.  If it
     * is not sorted, the results are undefined.
     *
     * @param key the value to be searched for
     * @return index of the search key, if it is contained in the array;
     * otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The
     * <i>insertion point</i> is defined as the point at which the
     * key would be inserted into the array: the index of the first
     * element greater than the key, or <tt>a.length</tt> if all
     * elements in the array are less than the specified key.  Note
     * that this guarantees that the return value will be &gt;= 0 if
     * and only if the key is found.
     */
    public int binarySearch(int key) {
        int low = 0;
        int high = this.size() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int. The
            // index returned is relative to start, like fastGet. Example: searching [1,3,5] for 4
            // returns -3 (insertion point 2).
            int mid = (low + high) >>> 1;
            int midVal = this.cache[start + mid];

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

    /**
     * return the index of the maximum value
     *
     * @return index of the max value
     */
    public int argmax() {
        if (this.size() == 0) {
            return -1;
        }

        int element = this.fastGet(0);
        int index = 0;
        for (int i = 1, l = this.size(); i < l; i++) {
            // The strict comparison keeps the first index of the largest value. An empty list
            // gives -1 here, whereas max() throws.
            if (element < this.fastGet(i)) {
                element = this.fastGet(i);
                index = i;
            }
        }

        return index;
    }

    /**
     * return the index of the minimum value
     *
     * @return index of the min value
     */
    public int argmin() {
        if (size() == 0) {
            return -1;
        }

        int element = this.fastGet(0);
        int index = 0;

        for (int i = 1, l = this.size(); i < l; i++) {
            if (element > this.fastGet(i)) {
                element = this.fastGet(i);
                index = i;
            }
        }

        return index;
    }


    /**
     * return the max value
     *
     * @return max value
     */
    public int max() {
        if (size() == 0) {
            throw new NoSuchElementException();
        }

        int maxValue = this.fastGet(0);
        for (int i = 1, l = size(); i < l; i++) {
            if (maxValue < this.fastGet(i)) {
                maxValue = this.fastGet(i);
            }
        }
        return maxValue;
    }

    /**
     * return the min value
     *
     * @return min value
     */
    public int min() {
        if (size() == 0) {
            throw new NoSuchElementException();
        }

        int minValue = this.fastGet(0);
        for (int i = 1, l = size(); i < l; i++) {
            if (minValue > this.fastGet(i)) {
                minValue = this.fastGet(i);
            }
        }
        return minValue;
    }

    /**
     * sum of all elements
     *
     * @return the sum
     */
    public long sum() {
        // The sum is accumulated in long so it cannot overflow for int inputs. Example: two
        // Integer.MAX_VALUE elements sum to 4294967294.
        long sum = 0;
        for (int i = 0, l = size(); i < l; i++) {
            sum += this.fastGet(i);
        }
        return sum;
    }

    /**
     * are all elements equal to a match
     *
     * @param rule match condition
     * @return all are true or not
     */
    public boolean all(IIntFilter rule) {
        for (int i = 0, l = size(); i < l; i++) {
            if (!rule.filter(this.fastGet(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * is any elements exactly match
     *
     * @param rule match condition
     * @return any true or not
     */
    public boolean any(IIntFilter rule) {
        for (int i = 0, l = size(); i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * count the true elements
     *
     * @param rule match condition
     * @return number of satisfied elements
     */
    public int count(IIntFilter rule) {
        int count = 0;
        for (int i = 0, l = size(); i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * convert to an set
     *
     * @return a set of the elements
     */
    public TIntSet toSet() {
        TIntSet container = new TIntHashSet(this.size());
        for (int i = 0, l = this.size(); i < l; i++) {
            container.add(this.fastGet(i));
        }
        return container;
    }

    /**
     * convert to an immutable set
     *
     * @return convert to an unmodifiable set
     */
    public TIntSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(toSet());
    }

    /**
     * generate an index iterator that only returns the index which satisfies the predicate
     *
     * @param function target function
     * @return iterator
     */
    public IndexIterator where(IIntFilter function) {
        // A null filter is passed to IndexIterator as null rather than wrapped.
        return new IndexIterator(this.size(), function == null ? null : index -> function.filter(this.fastGet(index)));
    }

    /**
     * apply a function over the mayArray
     *
     * @param function target function
     * @return new IntList container
     */
    public IntList apply(TIntFunction function) {
        return apply(function, null);
    }

    /**
     * apply a function over the mayArray with a filter
     *
     * @param function target function
     * @param filter   filter rule
     * @return new IntList container
     */
    public IntList apply(TIntFunction function, IIntFilter filter) {
        IntList result = new IntList(this.size());

        // The filter is tested on the mapped value, not on the original element.
        if (filter != null) {
            for (int i = 0, l = this.size(); i < l; i++) {
                int value = function.execute(this.fastGet(i));
                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (int i = 0, l = this.size(); i < l; i++) {
                result.add(function.execute(this.fastGet(i)));
            }
        }

        return result;
    }

    /**
     * apply a function over the mayArray
     *
     * @param function target function
     * @param <V>      type of the function
     * @return new container
     */
    public <V> List<V> apply(IntFunction<V> function) {
        return apply(function, null);
    }

    /**
     * apply a function over the mayArray with a filter
     *
     * @param function target function
     * @param filter   filter rule
     * @param <V>      type of element in stream
     * @return new container
     */
    public <V> List<V> apply(IntFunction<V> function, IFilter<V> filter) {
        List<V> result = new List<>(this.size());

        if (filter != null) {
            for (int i = 0, l = this.size(); i < l; i++) {
                V value = function.apply(this.fastGet(i));
                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (int i = 0, l = this.size(); i < l; i++) {
                result.add(function.apply(this.fastGet(i)));
            }
        }

        return result;
    }

    /**
     * convert each element inplace
     *
     * @param function target mapping function
     */
    public void applyInplace(TIntFunction function) {
        // The read slot start + i is never behind the write slot i, so each value is read before
        // it is overwritten. The result is packed to index 0.
        int l = this.size();
        for (int i = 0; i < l; i++) {
            this.cache[i] = function.execute(this.fastGet(i));
        }

        this.end = l;
        this.start = 0;
    }

    /**
     * filter the mayArray according to the predefined condition
     *
     * @param filter condition filter
     * @return filtration result
     */
    public IntList filter(IIntFilter filter) {
        // The result starts at capacity 1 and grows to 16 on its second add.
        IntList result = new IntList(1);
        for (int i = 0, l = this.size(); i < l; i++) {
            int c = this.fastGet(i);
            if (filter.filter(c)) {
                result.add(c);
            }
        }

        return result;
    }

    /**
     * sort the IntList in the limited range
     *
     * @param beginIndex begin index
     * @param endIndex   end index
     */
    public void sort(int beginIndex, int endIndex) {
        Assert.that(beginIndex >= 0 && beginIndex <= size());
        Assert.that(endIndex >= beginIndex && endIndex <= size());

        // Bounds are converted to absolute cache positions. The end bound is exclusive, as in
        // Arrays.sort.
        Arrays.sort(this.cache, this.start + beginIndex, this.start + endIndex);
    }

    /**
     * sort the IntList basically
     */
    public void sort() {
        this.sort(0, this.size());
    }

    /**
     * sort the IntList according to the map
     *
     * @param values input maps
     */
    public <V extends Comparable<V>> void sortWith(TIntObjectMap<V> values) {
        if (this.size() > 0) {
            // The list's own elements serve as keys: map keys here, list indices in the other
            // overloads. Each element is paired with its looked-up value, and the pairs are sorted
            // by that value.
            TObjectIntEntry<V>[] indices = new TObjectIntEntry[this.size()];

            for (int i = 0; i < indices.length; i++) {
                int element = this.fastGet(i);
                indices[i] = new TObjectIntEntry<>(values.get(element), element);
            }

            // Arrays.sort on objects is stable, so elements with equal keys keep their current
            // relative order.
            Arrays.sort(indices, Comparator.comparing(TObjectIntEntry::getKey));

            // re-write index to the mayArray
            this.end = this.start = 0;

            for (TObjectIntEntry<?> index : indices) {
                this.cache[this.end++] = index.getValue();
            }
        }
    }

    /**
     * sort the IntList according to the values
     *
     * @param values input values
     */
    public <V extends Comparable<V>> void sortWith(List<V> values) {
        if (this.size() > 0) {
            TObjectIntEntry<V>[] indices = new TObjectIntEntry[this.size()];

            for (int i = 0; i < indices.length; i++) {
                int element = this.fastGet(i);

                indices[i] = new TObjectIntEntry<>(values.get(element), element);
            }

            Arrays.sort(indices, Comparator.comparing(TObjectIntEntry::getKey));

            // re-write index to the mayArray
            this.end = this.start = 0;

            for (TObjectIntEntry<?> index : indices) {
                this.cache[this.end++] = index.getValue();
            }
        }
    }

    /**
     * sort the IntList according to the values
     *
     * @param values input values
     */
    public <V extends Comparable<V>> void sortWith(IntList values) {
        if (this.size() > 0) {
            TIntEntry[] indices = new TIntEntry[this.size()];

            for (int i = 0; i < indices.length; i++) {
                int element = this.fastGet(i);

                indices[i] = new TIntEntry(values.get(element), element);
            }

            Arrays.sort(indices, Comparator.comparingInt(TIntEntry::getKey));

            // re-write index to the mayArray
            this.end = this.start = 0;

            for (TIntEntry index : indices) {
                this.cache[this.end++] = index.getValue();
            }
        }
    }

    /**
     * sort the IntList according to the values
     *
     * @param values input values
     */
    public <V extends Comparable<V>> void sortWith(int[] values) {
        if (this.size() > 0) {
            TIntEntry[] indices = new TIntEntry[this.size()];

            for (int i = 0; i < indices.length; i++) {
                int element = this.fastGet(i);

                indices[i] = new TIntEntry(values[element], element);
            }

            Arrays.sort(indices, Comparator.comparingInt(TIntEntry::getKey));

            // re-write index to the mayArray
            this.end = this.start = 0;

            for (TIntEntry index : indices) {
                this.cache[this.end++] = index.getValue();
            }
        }
    }

    /**
     * sort the IntList according to its elements
     *
     * @return {@link IntList}
     */
    public IntList argsort() {
        // For an empty list this calls range(0, -1), which gives an empty list. Sorting is stable,
        // so ties come out in ascending index order. Example: [30,10,20] gives [1,2,0].
        IntList indices = IntList.range(0, this.size() - 1);
        indices.sortWith(this);

        return indices;
    }

    /**
     * Returns the index of the first occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element.
     *
     * @param element target element
     * @return the index of the first occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element
     */
    public int indexOf(int element) {
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastGet(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first occurrence of the element that satisfies the condition
     * in this mayArray, or -1 if this mayArray does not contain the element.
     *
     * @param condition target element
     * @return the index of the first occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element
     */
    public int indexOfIf(IIntFilter condition) {
        for (int i = 0, l = size(); i < l; i++) {
            if (condition.filter(fastGet(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the last occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element.
     *
     * @param element target element
     * @return the index of the last occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element
     */
    public int lastIndexOf(int element) {
        // The scan starts from the tail, so the first hit is the last occurrence. It is converted
        // back to a front index.
        for (int i = 0, l = size(); i < l; i++) {
            if (element == fastLastGet(i)) {
                return l - i - 1;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the last occurrence of the element that satisfies the condition
     * in this mayArray, or -1 if this mayArray does not contain the element.
     *
     * @param condition target element
     * @return the index of the last occurrence of the specified element
     * in this mayArray, or -1 if this mayArray does not contain the element
     */
    public int lastIndexOfIf(IIntFilter condition) {
        for (int i = 0, l = size(); i < l; i++) {
            if (condition.filter(fastLastGet(i))) {
                return l - i - 1;
            }
        }

        return -1;
    }

    /**
     * transform this IntList to strings
     *
     * @param joiner string joiner
     * @return represent strings, separated by the specified separator
     */
    public String toString(String joiner) {
        TIntIterator it = this.iterator();
        // An empty list gives an empty string, not "[]" as toString() does.
        if (!it.hasNext()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (; ; ) {
            int e = it.next();
            sb.append(e);
            if (!it.hasNext()) {
                return sb.toString();
            }
            sb.append(joiner);
        }
    }

    /**
     * return an immutable instance of {@link IntList}
     *
     * @return an immutable instance of {@link IntList}
     */
    public IntList asUnmodifiable() {
        // The view copies cache, start and end once. Later value changes in the shared array show
        // through, but appends, pops or growth of this list do not change the view's bounds. Read
        // methods are inherited unchanged.
        return new IntList() {
            {
                // This replaces the 4-slot array made by the no-argument constructor.
                this.cache = IntList.this.cache;
                this.start = IntList.this.start;
                this.end = IntList.this.end;
            }

            @Override
            public int popFirst() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int popLast() {
                throw new UnsupportedOperationException();
            }

            @Override
            public IntList popFirst(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public IntList popLast(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(int element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(int element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int removeByIndex(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean insert(int index, int value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(int[] elements) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(int[] elements, int offset, int length) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(IntList values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public IntList subList(int fromIndex, int toIndex) {
                return super.subList(fromIndex, toIndex).asUnmodifiable();
            }

            @Override
            public boolean removeIf(IIntFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainIf(IIntFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int fastSet(int index, int newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int set(int index, int newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int lastSet(int index, int newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void dropDuplicates() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void fill(int value, int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void applyInplace(TIntFunction function) {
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
            public <V extends Comparable<V>> void sortWith(TIntObjectMap<V> values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <V extends Comparable<V>> void sortWith(List<V> values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <V extends Comparable<V>> void sortWith(IntList values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <V extends Comparable<V>> void sortWith(int[] values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public IntList asUnmodifiable() {
                return this;
            }

            @Override
            public void shuffle(long seed) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * shuffle the array
     */
    public void shuffle(long seed) {
        Random random = new Random(seed);
        // This is a Fisher–Yates pass over the live range only. The same seed and the same
        // contents always give the same order. The first slot is only ever a swap target.
        for (int i = this.end - 1; i > this.start; i--) {
            int j = this.start + random.nextInt(i - this.start + 1);
            int temp = this.cache[i];
            this.cache[i] = this.cache[j];
            this.cache[j] = temp;
        }
    }
}
