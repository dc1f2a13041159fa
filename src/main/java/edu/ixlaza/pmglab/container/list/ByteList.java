/*
 * A growable list of primitive bytes kept in a backing array, where the live elements occupy the
 * index range from start (inclusive) to end (exclusive). Removing from either end only moves one
 * of these two bounds, so the list also works as a double-ended queue. Any write that runs out of
 * tail room goes through checkCapacity and expansion. That path either slides the live range back
 * to index 0 or copies it into a larger array. Views made by wrap, subList and asUnmodifiable
 * share the caller's array instead of copying it, so writes to either side are visible through the
 * other.
 */
package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IByteFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.function.TByteFunction;
import gnu.trove.iterator.TByteIterator;
import gnu.trove.set.TByteSet;
import gnu.trove.set.hash.TByteHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

public class ByteList {
    /**
     * Backing storage. Only the slots from start to end hold list elements; slots before start are
     * left over from pops and are reclaimed when expansion compacts the array.
     */
    byte[] cache;
    /**
     * Array index of the first element. Every public index is relative to this offset, so
     * fastGet(i) reads cache[start + i].
     */
    int start = 0;
    /**
     * Array index one past the last element. The invariant start <= end <= cache.length keeps
     * size() equal to end - start.
     */
    int end = 0;

    public ByteList() {
        this(4);
    }

    /**
     * A capacity of zero reuses the shared EmptyArray.BYTE instead of allocating; the first add
     * then grows it to 16 through expansion.
     */
    public ByteList(int initialCapacity) {
        if (initialCapacity == 0) {
            this.cache = EmptyArray.BYTE;
        } else if (initialCapacity > 0) {
            this.cache = new byte[initialCapacity];
        } else {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
    }

    public ByteList(byte[] values) {
        this(values, 0, values.length);
    }

    /**
     * Allocates values.length slots rather than length, so the new list starts with the same
     * capacity as the source array. Elements are copied from offset into index 0.
     */
    public ByteList(byte[] values, int offset, int length) {
        this.cache = new byte[values.length];
        System.arraycopy(values, offset, this.cache, 0, length);
        this.end = length;
    }

    /**
     * Null entries are skipped, so the resulting size can be smaller than values.length; for
     * example, {1, null, 2} gives a list of size 2 with one spare slot.
     */
    public ByteList(Byte[] values) {
        this.cache = new byte[values.length];
        for (Byte value : values) {
            if (value != null) {
                this.cache[this.end++] = value;
            }
        }
    }

    /**
     * Grows through add from a 4-slot array, skipping null elements.
     */
    public ByteList(Iterable<Byte> values) {
        this.cache = new byte[4];
        for (Byte value : values) {
            if (value != null) {
                this.add(value);
            }
        }
    }

    /**
     * Drains the iterator fully; afterwards the caller's iterator has no elements left.
     */
    public ByteList(TByteIterator values) {
        this.cache = new byte[4];
        while (values.hasNext()) {
            this.add(values.next());
        }
    }

    /**
     * A null or empty input yields a new empty list rather than a view of the argument.
     */
    public static ByteList wrap(byte... src) {
        if (src == null || src.length == 0) return new ByteList(0);
        return wrap(src, 0, src.length);
    }

    /**
     * No copy is made: the list adopts src itself as its cache, so changes made through the list
     * show up in src and the reverse. Arguments are checked with Assert.that before the array is
     * adopted.
     */
    public static ByteList wrap(byte[] src, int offset, int length) {
        // check args
        Assert.that(src != null);
        Assert.that(offset >= 0 && offset <= src.length);
        Assert.that(length >= 0 && offset + length <= src.length);

        ByteList array = new ByteList(0);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        return array;
    }

    /**
     * The element is read before the finally block advances start, so the popped value is returned
     * even though the slot is dropped afterwards. The slot itself is not cleared.
     */
    public byte popFirst() {
        if (this.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }
        try {
            return fastGet(0);
        } finally {
            this.start++;
        }
    }

    public byte popLast() {
        if (this.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }
        try {
            return fastLastGet(0);
        } finally {
            this.end--;
        }
    }

    /**
     * The check start + size > end is equivalent to size > size(). When requireReturns is false
     * the method returns null, but the finally block still advances start, so the elements are
     * discarded either way.
     */
    public ByteList popFirst(int size, boolean requireReturns) {
        if (size < 0 || this.start + size > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        try {
            if (!requireReturns) return null;
            ByteList returns = new ByteList(size);
            for (int i = 0; i < size; i++) {
                returns.add(fastGet(i));
            }
            return returns;
        } finally {
            this.start += size;
        }
    }

    /**
     * Returns the removed tail in its original order. For [a, b, c, d] and size 2, i = 1 reads c
     * and i = 0 reads d, giving [c, d]; end then drops by 2.
     */
    public ByteList popLast(int size, boolean requireReturns) {
        if (size < 0 || this.start + size > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        try {
            if (!requireReturns) return null;
            ByteList returns = new ByteList(size);
            for (int i = size - 1; i >= 0; i--) {
                returns.add(fastLastGet(i));
            }
            return returns;
        } finally {
            this.end -= size;
        }
    }

    /**
     * Converts a write of writeSize elements into the shortfall beyond the free tail slots. A zero
     * or negative shortfall means the write already fits and expansion does nothing.
     */
    private void checkCapacity(int writeSize) {
        expansion(writeSize - (this.cache.length - this.end));
    }

    /**
     * requestSize + (cache.length - start) simplifies to size() + writeSize, the total number of
     * slots needed. If that fits in the current array, the live range is slid back to index 0. For
     * example, with length 8, start 3 and end 8, adding 2 needs 7 slots, so 5 elements move to
     * indices 0 to 4. Otherwise the array is reallocated.
     */
    private void expansion(long requestSize) {
        if (requestSize > 0) {
            long newSize = requestSize + (this.cache.length - start);
            if (newSize <= this.cache.length) {
                // reduce the cache waste
                int index = 0, l = this.size();
                // The copy runs in ascending order and the target index never passes the source
                // index start + i, so no element is overwritten before it is read.
                for (int i = 0; i < l; i++) {
                    this.cache[index++] = fastGet(i);
                }
                this.start = 0;
                this.end = index;
            } else {
                // Rejects any requirement of 2147483645 slots or more before the growth arithmetic
                // below is applied.
                if (newSize >= 2147483645L) {
                    throw new OutOfMemoryError("Requested array size exceeds VM limit");
                }
                // expansion size for more
                if (newSize < 16L) {
                    newSize = 16L;
                } else if (newSize <= 134217727) {
                    newSize = newSize << 1;
                } else {
                    newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0L, 2147483645L);
                }
                byte[] newCache = new byte[(int) newSize];
                System.arraycopy(this.cache, this.start, newCache, 0, this.size());
                // end must be rebased before start is zeroed, because it is computed from the old
                // start.
                this.end -= this.start;
                this.start = 0;
                this.cache = newCache;
            }
        }
    }

    public byte[] toArray() {
        if (this.size() == 0) {
            return EmptyArray.BYTE;
        }
        return Arrays.copyOfRange(this.cache, this.start, this.end);
    }

    /**
     * A destination that is too small is ignored and a fresh copy is returned instead. When dest
     * has spare room, the slot right after the copied elements is set to 0; the slots beyond it
     * are left untouched.
     */
    public byte[] toArray(byte[] dest) {
        if (dest.length < this.size()) {
            return Arrays.copyOfRange(this.cache, this.start, this.end);
        }
        System.arraycopy(this.cache, this.start, dest, 0, this.size());
        if (dest.length > this.size()) {
            dest[this.size()] = 0;
        }
        return dest;
    }

    public int size() {
        return this.end - this.start;
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    public boolean contains(byte element) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (element == this.fastGet(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The iterator captures size() once at creation but reads through fastGet, so it sees the
     * list's current start and cache on each call.
     */
    public TByteIterator iterator() {
        return new TByteIterator() {
            final int size = size();
            int pointer = 0;

            @Override
            public byte next() {
                return fastGet(this.pointer++);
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
     * checkCapacity guarantees at least one free tail slot, which may mean compacting or
     * reallocating first.
     */
    public boolean add(byte element) {
        this.checkCapacity(1);
        this.cache[this.end++] = element;
        return true;
    }

    /**
     * Removes every occurrence of element, not just the first, by copying the kept values down to
     * index 0. For [1, 2, 1], removing 1 leaves [2] and returns true.
     */
    public boolean remove(byte element) {
        // remove == removeAll

        boolean anyRemove = false;
        if (this.size() > 0) {
            int index = 0;
            for (int i = 0, l = this.size(); i < l; i++) {
                byte value = this.fastGet(i);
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

    public void clear() {
        this.start = 0;
        this.end = 0;
    }

    /**
     * Removing either end only moves a bound. A middle removal shifts whichever side is shorter.
     * For size 5 and index 1, the single element before it moves right and start advances; for
     * index 3, the element after it moves left and end drops.
     */
    public byte removeByIndex(int index) {
        if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        int size = this.size();

        byte value = fastGet(index);
        if (index == 0) {
            this.start++;
        } else if (index == (size - 1)) {
            this.end--;
        } else {
            if (index < size / 2) {
                for (int ind = this.start + index; ind >= this.start + 1; ind--) {
                    this.cache[ind] = this.cache[ind - 1];
                }
                this.start++;
            } else {
                for (int ind = this.start + index; ind < this.end - 1; ind++) {
                    this.cache[ind] = this.cache[ind + 1];
                }
                this.end--;
            }
        }
        return value;
    }

    /**
     * index may equal size() to append. After checkCapacity there is a free slot either before
     * start or after end. When start > 0, the elements before index move one slot left into the
     * front gap. For example, start 2 holding [a, b, c] and insert(1, x) gives start 1 and [a, x,
     * b, c].
     */
    public boolean insert(int index, byte value) {
        if (index < 0 || this.start + index > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        this.checkCapacity(1);
        if (this.start > 0) {
            for (int i = this.start, l = this.start + index; i < l; i++) {
                this.cache[i - 1] = this.cache[i];
            }
            this.start--;
        } else {
            // This branch runs only when start is 0, so fastGet(i) equals cache[i]. Shifting from
            // the back keeps each element from being overwritten before it is moved.
            for (int i = this.end - 1, l = this.start + index; i >= l; i--) {
                this.cache[i + 1] = fastGet(i);
            }
            this.end++;
        }
        this.cache[this.start + index] = value;
        return true;
    }

    public boolean addAll(byte[] elements) {
        return addAll(elements, 0, elements.length);
    }

    /**
     * Capacity is secured once for the whole block before copying, so there is at most one
     * reallocation. This overload always returns true, even when length is 0.
     */
    public boolean addAll(byte[] elements, int offset, int length) {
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
     * Unlike the array overloads, this returns true only if values held at least one element.
     */
    public boolean addAll(ByteList values) {
        Assert.that(values != null);

        this.checkCapacity(values.size());
        boolean addAnyValue = false;
        for (int i = 0, l = values.size(); i < l; i++) {
            this.cache[this.end++] = values.fastGet(i);
            addAnyValue = true;
        }
        return addAnyValue;
    }

    /**
     * The result wraps this list's cache with shifted bounds, so element writes through either
     * list are visible in the other. The indices are relative to this list, and toIndex is
     * exclusive.
     */
    public ByteList subList(int fromIndex, int toIndex) {
        Assert.that(fromIndex >= 0 && fromIndex <= this.size());
        Assert.that(toIndex >= 0 && toIndex <= this.size());
        Assert.that(fromIndex <= toIndex);
        return ByteList.wrap(this.cache, this.start + fromIndex, toIndex - fromIndex);
    }

    /**
     * Keeps the elements the filter rejects and packs them down to index 0. Returns true when at
     * least one element was dropped.
     */
    public boolean removeIf(IByteFilter condition) {
        int index = 0;
        boolean change = false;
        for (int i = 0, l = this.size(); i < l; i++) {
            byte value = this.fastGet(i);
            if (condition.filter(value)) {
                // remove value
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
     * The inverse of removeIf: keeps the elements the filter accepts and reports whether any were
     * dropped.
     */
    public boolean retainIf(IByteFilter condition) {
        int index = 0;
        boolean change = false;
        for (int i = 0, l = this.size(); i < l; i++) {
            byte value = this.fastGet(i);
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
     * No check against start or end is made, so an index outside 0 to size() - 1 reads stale or
     * foreign array slots unless it also falls outside the array itself.
     */
    public byte fastGet(int index) {
        return this.cache[this.start + index];
    }

    /**
     * Counts back from the last element, so fastLastGet(0) is the last element and
     * fastLastGet(size() - 1) is the first.
     */
    public byte fastLastGet(int index) {
        return this.cache[this.end - index - 1];
    }

    /**
     * Despite the name, this checks bounds the same way get does. It returns the new value, not
     * the replaced one.
     */
    public byte fastSet(int index, byte newValue) {
        if (index < 0 || index + this.start >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        this.cache[this.start + index] = newValue;
        return newValue;
    }

    public byte get(int index) {
        if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        return this.fastGet(index);
    }

    /**
     * Counts from the end and delegates to get for the bounds check; lastGet(0) is the last
     * element.
     */
    public byte lastGet(int index) {
        return this.get(this.size() - 1 - index);
    }

    /**
     * An index equal to size() appends instead of failing, so set(size(), v) behaves like add(v).
     */
    public byte set(int index, byte newValue) {
        if (index == this.size()) {
            this.add(newValue);
        } else if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        } else {
            this.cache[this.start + index] = newValue;
        }
        return newValue;
    }

    public byte lastSet(int index, byte newValue) {
        return this.set(this.size() - index - 1, newValue);
    }

    @Override
    public int hashCode() {
        // Uses the same 31-based polynomial as java.util.List.hashCode, applied to each byte's
        // value. Two lists with equal contents therefore hash alike whatever their start offsets
        // or capacities.
        int hashCode = 0;
        for (int i = 0, l = this.size(); i < l; i++) {
            hashCode = 31 * hashCode + Byte.hashCode(this.fastGet(i));
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ByteList)) return false;
        ByteList array = ((ByteList) o);
        // Two views over the same array range are equal without a scan. Otherwise equality is
        // element by element, so capacity and offset do not matter.
        if (this.cache == array.cache && this.start == array.start && this.end == array.end) return true;
        if (array.size() != this.size()) return false;
        for (int i = 0, l = this.size(); i < l; i++) {
            if (this.fastGet(i) != array.fastGet(i)) return false;
        }
        return true;
    }

    @Override
    public ByteList clone() {
        // Copies the live range into a fresh array as long as the current cache. The clone shares
        // no storage with this list.
        return new ByteList(this.cache, this.start, this.size());
    }

    @Override
    public String toString() {
        // Formats as "[1, 2, 3]", printing each byte as a signed decimal number.
        TByteIterator it = this.iterator();
        if (!it.hasNext()) return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (; ; ) {
            byte e = it.next();
            sb.append(e);
            if (!it.hasNext()) return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    /**
     * Keeps the first occurrence of each value in the original order, then packs the result down
     * to index 0. For example, [3, 1, 3, 2, 1] becomes [3, 1, 2].
     */
    public void dropDuplicates() {
        if (this.size() <= 1) {
            return;
        }
        TByteHashSet existsElements = new TByteHashSet();
        int index = 0;
        for (int i = 0, l = this.size(); i < l; i++) {
            byte element = this.fastGet(i);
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
     * Appends size copies of value; a size of zero or less leaves the list unchanged.
     */
    public void fill(byte value, int size) {
        if (size > 0) {
            this.checkCapacity(size);
            for (int i = 0; i < size; i++) {
                this.cache[this.end++] = value;
            }
        }
    }

    /**
     * Releases the backing array; the list stays usable, and the next add grows it from zero to 16
     * slots.
     */
    public void close() {
        this.start = 0;
        this.end = 0;
        this.cache = EmptyArray.BYTE;
    }

    /**
     * Expects the live range to be sorted ascending, for example after sort(). The returned index
     * is relative to start. A miss returns -(insertion point) - 1: searching [1, 3, 5] for 4 ends
     * with low = 2 and returns -3. With duplicates, any matching index may be returned.
     */
    public int binarySearch(byte key) {
        int low = 0;
        int high = this.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            byte midVal = this.cache[this.start + mid];

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found.
    }

    /**
     * The strict comparison keeps the first index of the maximum when it repeats; an empty list
     * yields -1.
     */
    public int argmax() {
        if (this.size() == 0) {
            return -1;
        }
        // 存储上一个max元素
        byte element = fastGet(0);
        int index = 0;
        for (int i = 1, l = this.size(); i < l; i++) {
            if (element < fastGet(i)) {
                element = fastGet(i);
                index = i;
            }
        }
        return index;
    }

    /**
     * The strict comparison keeps the first index of the minimum when it repeats; an empty list
     * yields -1.
     */
    public int argmin() {
        if (this.size() == 0) {
            return -1;
        }
        // 存储上一个min元素
        byte element = fastGet(0);
        int index = 0;
        for (int i = 1, l = this.size(); i < l; i++) {
            if (element > fastGet(i)) {
                element = fastGet(i);
                index = i;
            }
        }
        return index;
    }

    /**
     * Unlike argmax, an empty list throws NoSuchElementException, since no byte value can signal
     * absence.
     */
    public byte max() {
        if (this.size() == 0) {
            throw new NoSuchElementException();
        }
        byte maxValue = fastGet(0);
        for (int i = 1, l = this.size(); i < l; i++) {
            if (maxValue < fastGet(i)) {
                maxValue = fastGet(i);
            }
        }
        return maxValue;
    }

    public byte min() {
        if (this.size() == 0) {
            throw new NoSuchElementException();
        }
        byte minValue = fastGet(0);
        for (int i = 1, l = this.size(); i < l; i++) {
            if (minValue > fastGet(i)) {
                minValue = fastGet(i);
            }
        }
        return minValue;
    }

    /**
     * Returns true for an empty list and stops at the first element the rule rejects.
     */
    public boolean all(IByteFilter rule) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (!rule.filter(this.fastGet(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty list and stops at the first element the rule accepts.
     */
    public boolean any(IByteFilter rule) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                return true;
            }
        }
        return false;
    }

    public int count(IByteFilter rule) {
        int count = 0;
        for (int i = 0, l = this.size(); i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                count++;
            }
        }
        return count;
    }

    public TByteSet toSet() {
        TByteSet container = new TByteHashSet(this.size());
        for (int i = 0, l = this.size(); i < l; i++) {
            container.add(this.fastGet(i));
        }
        return container;
    }

    /**
     * The set is built fresh on each call, so later list changes are not reflected in it.
     */
    public TByteSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(this.toSet());
    }

    /**
     * The predicate given to IndexIterator tests positions by reading the element at each one; a
     * null function is passed through as null.
     */
    public IndexIterator where(IByteFilter function) {
        return new IndexIterator(this.size(), function == null ? null : index -> function.filter(this.fastGet(index)));
    }

    public ByteList apply(TByteFunction function) {
        return this.apply(function, null);
    }

    /**
     * The filter tests the mapped value, not the original one. For example, with function x -> x *
     * 2 and a filter keeping values above 4, the input [1, 3] gives [6].
     */
    public ByteList apply(TByteFunction function, IByteFilter filter) {
        ByteList result = new ByteList(this.size());
        if (filter != null) {
            for (int i = 0, l = this.size(); i < l; i++) {
                byte value = function.execute(this.fastGet(i));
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
     * Each write goes to cache[i] while reading cache[start + i], and i never exceeds start + i,
     * so unread elements are not overwritten. end is set from size() before start is zeroed, which
     * keeps the count correct.
     */
    public void applyInplace(TByteFunction function) {
        for (int i = 0, l = this.size(); i < l; i++) {
            this.cache[i] = function.execute(this.fastGet(i));
        }
        this.end = this.size();
        this.start = 0;
    }

    /**
     * Starts from capacity 1 and grows as matches are added; this list is not changed.
     */
    public ByteList filter(IByteFilter filter) {
        ByteList result = new ByteList(1);
        for (int i = 0, l = this.size(); i < l; i++) {
            byte c = this.fastGet(i);
            if (filter.filter(c)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * The indices are relative to start, with endIndex exclusive, and Arrays.sort orders them as
     * signed bytes, so -1 sorts before 0.
     */
    public void sort(int beginIndex, int endIndex) {
        Assert.that(beginIndex >= 0 && beginIndex <= this.size());
        Assert.that(endIndex >= beginIndex && endIndex <= this.size());
        Arrays.sort(this.cache, this.start + beginIndex, this.start + endIndex);
    }

    public void sort() {
        this.sort(0, this.size());
    }

    public int indexOf(byte element) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (element == this.fastGet(i)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfIf(IByteFilter condition) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (condition.filter(this.fastGet(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the back through fastLastGet and converts the position back: at backward step i
     * the forward index is l - i - 1.
     */
    public int lastIndexOf(byte element) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (element == this.fastLastGet(i)) {
                return l - i - 1;
            }
        }
        return -1;
    }

    public int lastIndexOfIf(IByteFilter condition) {
        for (int i = 0, l = this.size(); i < l; i++) {
            if (condition.filter(this.fastLastGet(i))) {
                return l - i - 1;
            }
        }
        return -1;
    }

    /**
     * Unlike toString(), no brackets are added, and an empty list gives an empty string.
     */
    public String toString(String joiner) {
        TByteIterator it = iterator();
        if (!it.hasNext())
            return "";

        StringBuilder sb = new StringBuilder();
        for (; ; ) {
            byte e = it.next();
            sb.append(e);
            if (!it.hasNext())
                return sb.toString();
            sb.append(joiner);
        }
    }

    /**
     * The view copies the cache reference and the bounds once at creation. Later element writes to
     * this list show through it, but later changes to start or end do not. The mutating methods
     * shown throw UnsupportedOperationException, while the read methods are inherited unchanged.
     */
    public ByteList asUnmodifiable() {
        return new ByteList() {
            {
                this.cache = ByteList.this.cache;
                this.start = ByteList.this.start;
                this.end = ByteList.this.end;
            }

            @Override
            public byte popFirst() {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte popLast() {
                throw new UnsupportedOperationException();
            }

            @Override
            public ByteList popFirst(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ByteList popLast(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(byte element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(byte element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte removeByIndex(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean insert(int index, byte value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(byte[] elements) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(byte[] elements, int offset, int length) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(ByteList values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ByteList subList(int fromIndex, int toIndex) {
                // The sub-list is also wrapped, so it cannot be used to write into the shared
                // array.
                return super.subList(fromIndex, toIndex).asUnmodifiable();
            }

            @Override
            public boolean removeIf(IByteFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainIf(IByteFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte fastSet(int index, byte newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte set(int index, byte newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte lastSet(int index, byte newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void dropDuplicates() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void fill(byte value, int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void applyInplace(TByteFunction function) {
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
            public ByteList asUnmodifiable() {
                return this;
            }

            @Override
            public void shuffle(long seed) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * A Fisher-Yates shuffle over the live range only. The same seed, size and contents always
     * give the same order. Each j is drawn between start and i inclusive.
     */
    public void shuffle(long seed) {
        Random random = new Random(seed);
        for (int i = this.end - 1; i > this.start; i--) {
            int j = this.start + random.nextInt(i - this.start + 1);
            byte temp = this.cache[i];
            this.cache[i] = this.cache[j];
            this.cache[j] = temp;
        }
    }
}
