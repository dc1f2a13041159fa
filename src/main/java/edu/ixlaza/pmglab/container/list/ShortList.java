/*
 * A growable list of primitive shorts kept in one backing array, where the live elements are the
 * window from start (inclusive) to end (exclusive). Taking from the front only advances start, so
 * popFirst and removeByIndex near the head avoid shifting. Every write that adds elements first
 * calls checkCapacity, which either slides the window back to index 0 or moves it into a larger
 * array. Filtering and deduplicating methods rewrite the survivors from index 0 and reset the
 * window. wrap, subList and asUnmodifiable share the caller's array rather than copying it.
 */
package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IShortFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.function.TShortFunction;
import gnu.trove.iterator.TShortIterator;
import gnu.trove.set.TShortSet;
import gnu.trove.set.hash.TShortHashSet;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Random;

public class ShortList {
    /**
     * Backing storage. Only the slots in [start, end) hold elements, and it may be an array owned
     * by a wrap or subList caller.
     */
    short[] cache;
    /**
     * Offset of the first live element. It is raised by front removals and reset to 0 whenever the
     * window is compacted or moved.
     */
    int start = 0;
    /**
     * One past the last live element, so size() is end - start.
     */
    int end = 0;

    public ShortList() {
        this(4);
    }

    public ShortList(int initialCapacity) {
        if (initialCapacity == 0) {
            this.cache = EmptyArray.SHORT;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            // A zero capacity shares EmptyArray.SHORT instead of allocating, and the first add
            // then grows it through expansion.
            this.cache = new short[initialCapacity];
        }
    }

    public ShortList(short[] values) {
        this(values, 0, values.length);
    }

    public ShortList(short[] values, int offset, int length) {
        // Sized to the whole source array, not to length, so the copied elements may leave spare
        // tail capacity.
        this.cache = new short[values.length];

        System.arraycopy(values, offset, this.cache, 0, length);

        this.end = length;
    }

    public ShortList(Short[] values) {
        // Null entries are skipped, so the size can be less than values.length while the array
        // keeps that full length.
        this.cache = new short[values.length];

        for (Short value :
                values) {
            if (value != null) {
                this.cache[this.end++] = value;
            }
        }
    }

    public ShortList(Iterable<Short> values) {
        this.cache = new short[4];

        // Elements are appended through add, so the array grows from 4 as needed, and null entries
        // are dropped.
        for (Short value :
                values) {
            if (value != null) {
                this.add(value);
            }
        }
    }

    public ShortList(TShortIterator values) {
        this.cache = new short[4];

        while (values.hasNext()) {
            this.add(values.next());
        }
    }

    public static ShortList wrap(short... src) {
        // A null or empty source gets a fresh, unshared list rather than a view of the array.
        if (src == null || src.length == 0) {
            return new ShortList(0);
        }

        return wrap(src, 0, src.length);
    }

    public static ShortList wrap(short[] src, int offset, int length) {
        Assert.that(src != null);
        Assert.that(offset >= 0 && offset <= src.length);
        Assert.that(length >= 0 && offset + length <= src.length);

        // The result is a view of src with no copy, so writes through either side are seen by both
        // until a growth in the list moves it to a new array.
        ShortList array = new ShortList(0);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        return array;
    }


    public short popFirst() {
        if (this.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }

        // The finally block advances start after fastGet(0) has already read the value, so the
        // element is returned and then dropped.
        try {
            return this.fastGet(0);
        } finally {
            this.start++;
        }
    }

    public short popLast() {
        if (this.isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }

        try {
            return this.fastLastGet(0);
        } finally {
            this.end--;
        }
    }

    /**
     * Removes the first size elements. With requireReturns false it returns null, but the finally
     * block still advances start. A size of 0 is allowed and removes nothing.
     */
    public ShortList popFirst(int size, boolean requireReturns) {
        if (size < 0 || this.start + size > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            ShortList returns = new ShortList(size);

            for (int i = 0; i < size; i++) {
                returns.add(this.fastGet(i));
            }
            return returns;
        } finally {
            this.start += size;
        }
    }

    public ShortList popLast(int size, boolean requireReturns) {
        // The bound start + size > end is the same test as size > size(), so popping exactly all
        // elements is allowed.
        if (size < 0 || this.start + size > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            ShortList returns = new ShortList(size);
            // Walking i downward makes fastLastGet(i) read in ascending position, so the returned
            // list keeps the original order. For [a, b, c] with size 2: i=1 reads b, then i=0
            // reads c, giving [b, c].
            for (int i = size - 1; i >= 0; i--) {
                returns.add(this.fastLastGet(i));
            }

            return returns;
        } finally {
            this.end -= size;
        }
    }

    /**
     * writeSize minus the free slots after end is the shortfall, and a result of zero or less
     * makes expansion return at once.
     */
    private void checkCapacity(int writeSize) {
        this.expansion(writeSize - (this.cache.length - this.end));
    }

    private void expansion(long requestSize) {
        if (requestSize <= 0) {
            return;
        }

        // requestSize + (length - start) simplifies to size() + writeSize, the length the window
        // needs. Example: length 8, start 5, end 8, writeSize 2 gives request 2 and newSize 5,
        // which fits, so the window is compacted to 0..3.
        long newSize = requestSize + (this.cache.length - this.start);
        if (newSize <= this.cache.length) {
            // the free space before start is enough: compact in place
            int index = 0;
            // Copying forward is correct because the target index i never exceeds the source index
            // start + i, so no element is overwritten before it is read.
            int l = this.size();
            for (int i = 0; i < l; i++) {
                this.cache[index++] = this.fastGet(i);
            }

            this.start = 0;
            this.end = index;
        } else {
            // The limit stays just under Integer.MAX_VALUE, and the checked value is the needed
            // size before any doubling.
            if (newSize >= 2147483645L) {
                throw new OutOfMemoryError(
                        "Requested array size exceeds VM limit");
            }

            // Small arrays jump to 16, arrays up to 134217727 double, and larger ones grow by
            // half, passed through ValueUtils.valueOf with the bounds 0 and 2147483645. Example: a
            // full length-16 list adding one element needs 17 and gets 34.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 134217727L) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0L, 2147483645L);
            }

            short[] newCache = new short[(int) newSize];
            System.arraycopy(this.cache, this.start, newCache, 0, this.size());

            // end is rebased to size() before start is zeroed, because the copy put the window at
            // index 0 of the new array.
            this.end -= this.start;
            this.start = 0;
            this.cache = newCache;
        }
    }

    public short[] toArray() {
        if( this.size() == 0){
            // Returns the shared EmptyArray.SHORT instead of a new array, so callers should not
            // keep or modify an empty result.
            return EmptyArray.SHORT;
        }
        return Arrays.copyOfRange(this.cache, this.start, this.end);
    }

    public short[] toArray(short[] dest) {
        // A too-small dest is ignored and a new exact-size copy is returned instead.
        if (dest.length < this.size()) {
            return Arrays.copyOfRange(this.cache, this.start, this.end);
        }

        System.arraycopy(this.cache, this.start, dest, 0, this.size());
        if (dest.length > this.size()) {
            // When dest is larger, the slot just after the data is set to 0 as an end marker, and
            // any later slots keep their old contents.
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

    public boolean contains(short element) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (element == this.fastGet(i)) {
                return true;
            }
        }

        return false;
    }

    public TShortIterator iterator() {
        return new TShortIterator() {
            // The size is fixed when the iterator is created, while values are read live through
            // fastGet. A later pop or add can therefore shift or change what the iterator sees.
            final int size = ShortList.this.size();
            int pointer = 0;

            @Override
            public short next() {
                return ShortList.this.fastGet(pointer++);
            }

            @Override
            public boolean hasNext() {
                return pointer < this.size;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean add(short element) {
        // Makes room for one slot, either by compacting in place or by growing, before writing at
        // end.
        this.checkCapacity(1);
        this.cache[this.end++] = element;
        return true;
    }

    public boolean remove(short element) {
        // Rewrites every non-matching element from index 0 and removes all copies of element, not
        // just the first. As a side effect the window always ends up starting at 0.
        boolean anyRemove = false;

        if (this.size() > 0) {
            int index = 0;

            int l = this.size();
            for (int i = 0; i < l; i++) {
                short value = this.fastGet(i);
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

    public short removeByIndex(int index) {
        // The check is the same as index >= size().
        if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        int size = this.size();
        short value = this.fastGet(index);
        if (index == 0) {
            this.start++;
        } else if (index == size - 1) {
            this.end--;
        } else if (index < (size / 2)) {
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

        return value;
    }

    public boolean insert(int index, short value) {
        if (index < 0 || this.start + index > this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        // The call runs before the shift so that at least one free slot exists. It may compact the
        // window and change start before the branch below tests it.
        this.checkCapacity(1);

        // When there is room before start, the elements ahead of index slide one slot left into
        // it. Otherwise the tail from index slides one slot right. Either way start + index ends
        // up as the free slot.
        if (this.start > 0) {
            int i = this.start;
            for (int l = this.start + index; i < l; i++) {
                this.cache[i - 1] = this.cache[i];
            }

            this.start -= 1;
        } else {
            int i = this.end - 1;
            for (int l = this.start + index; i >= l; i--) {
                // fastGet(i) adds start, which is 0 in this branch, so it reads the same slot as
                // cache[i].
                this.cache[i + 1] = this.fastGet(i);
            }

            this.end += 1;
        }

        this.cache[this.start + index] = value;
        return true;
    }

    public boolean addAll(short[] elements) {
        return this.addAll(elements, 0, elements.length);
    }

    public boolean addAll(short[] elements, int offset, int length) {
        Assert.that(elements != null);
        Assert.that(offset >= 0 && offset <= elements.length);
        Assert.that(length >= 0 && offset + length <= elements.length);

        // Room for the whole range is reserved once, so the loop can write at end without further
        // capacity checks.
        this.checkCapacity(length);

        for (int i = offset; i < (offset + length); i++) {
            this.cache[this.end++] = elements[i];
        }

        return true;
    }

    public boolean addAll(ShortList values) {
        Assert.that(values != null);

        // Returns true only if values was non-empty, unlike the array form, which always returns
        // true.
        this.checkCapacity(values.size());

        boolean addAnyValue = false;

        int l = values.size();
        for (int i = 0; i < l; i++) {
            this.cache[this.end++] = values.fastGet(i);
            addAnyValue = true;
        }

        return addAnyValue;
    }

    public ShortList subList(int fromIndex, int toIndex) {
        Assert.that(fromIndex >= 0 && fromIndex <= this.size());
        Assert.that(toIndex >= 0 && toIndex <= this.size());
        Assert.that(fromIndex <= toIndex);

        // The sub-list shares this array with no copy, so edits through either side show in both.
        // A later growth in either list moves that list to its own array.
        return ShortList.wrap(this.cache, this.start + fromIndex, (toIndex - fromIndex));
    }

    public boolean removeIf(IShortFilter condition) {
        // Keeps the elements the filter rejects. It compacts them to index 0 and reports whether
        // anything was removed.
        int index = 0;
        boolean change = false;

        int l = this.size();
        for (int i = 0; i < l; i++) {
            short value = this.fastGet(i);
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

    public boolean retainIf(IShortFilter condition) {
        // The mirror of removeIf: it keeps the elements the filter accepts and returns true when
        // at least one was dropped.
        int index = 0;
        boolean change = false;

        int l = this.size();
        for (int i = 0; i < l; i++) {
            short value = this.fastGet(i);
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
     * No check is made against the window, so an index at or past size() reads a stale slot or
     * throws from the array access itself.
     */
    public short fastGet(int index) {
        return this.cache[this.start + index];
    }

    /**
     * An index of 0 is the last element, and the lookup has no window check, as with fastGet.
     */
    public short fastLastGet(int index) {
        return this.cache[this.end - index - 1];
    }

    public short fastSet(int index, short newValue) {
        // Despite the name, this does check bounds, but unlike set it never appends at index ==
        // size().
        if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        this.cache[this.start + index] = newValue;
        return newValue;
    }

    public short get(int index) {
        if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }
        return this.fastGet(index);
    }

    public short lastGet(int index) {
        // Positions are counted from the end, so 0 means the last element, and the bounds check
        // comes from get.
        return this.get(this.size() - 1 - index);
    }

    public short set(int index, short newValue) {
        // An index equal to size() appends, so set can extend the list by one, while larger
        // indices throw.
        if (index == this.size()) {
            add(newValue);
        } else if (index < 0 || this.start + index >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        } else {
            this.cache[this.start + index] = newValue;
        }

        return newValue;
    }

    public short lastSet(int index, short newValue) {
        return this.set(this.size() - index - 1, newValue);
    }

    @Override
    public int hashCode() {
        int hashCode = 0;

        int l = this.size();
        for (int i = 0; i < l; i++) {
            // Uses the same 31-based fold as java.util.List over Short.hashCode. Equal contents
            // therefore give equal hashes whatever the start offset.
            hashCode = 31 * hashCode + Short.hashCode(this.fastGet(i));
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ShortList)) {
            return false;
        }

        ShortList array = (ShortList) o;
        // Two lists viewing the same array slice are equal without comparing their elements.
        if (this.cache == array.cache && this.start == array.start && this.end == array.end) {
            return true;
        } else if (array.size() != this.size()) {
            return false;
        }

        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (this.fastGet(i) != array.fastGet(i)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ShortList clone() {
        // The copy constructor allocates a fresh array of the source's full length, so the clone
        // shares no storage with this list.
        return new ShortList(this.cache, this.start, this.size());
    }

    @Override
    public String toString() {
        TShortIterator it = iterator();
        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');

        for (;;) {
            short e = it.next();
            sb.append(e);

            if (!it.hasNext()) {
                return sb.append(']').toString();
            }

            sb.append(',').append(' ');
        }
    }

    public void dropDuplicates() {
        if (this.size() <= 1) {
            return;
        }

        // The set records values already seen, so only the first copy of each is kept and the
        // original order is preserved.
        TShortHashSet existsElements = new TShortHashSet();
        int index = 0;

        int l = this.size();
        for (int i = 0; i < l; i++) {
            short element = this.fastGet(i);

            if (!existsElements.contains(element)) {
                existsElements.add(element);
                this.cache[index++] = element;
            }
        }

        existsElements.clear();

        this.start = 0;
        this.end = index;
    }

    public void fill(short value, int size) {
        // A zero or negative count does nothing. Otherwise capacity for all copies is reserved
        // before the loop appends them.
        if (size <= 0) {
            return;
        }

        this.checkCapacity(size);
        for (int i = 0; i < size; i++) {
            this.cache[this.end++] = value;
        }
    }

    public void close() {
        this.start = 0;
        this.end = 0;
        // The array is released along with the window, and later adds go through expansion.
        this.cache = EmptyArray.SHORT;
    }

    /**
     * Expects the window to be sorted ascending. A miss returns -(insertionPoint + 1), so for [2,
     * 5, 9] searching 6 returns -3.
     */
    public int binarySearch(short key) {
        int low = 0;
        int high = this.size() - 1;

        while (low <= high) {
            // Because + binds tighter than >>>, this is (low + high) >>> 1, and the unsigned shift
            // keeps the midpoint non-negative even if the sum overflows.
            int mid = low + high >>> 1;
            short midVal = this.cache[this.start + mid];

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
        if (this.size() == 0) {
            return -1;
        }

        short element = this.fastGet(0);
        int index = 0;

        int l = this.size();
        for (int i = 1; i < l; i++) {
            // The strict comparison keeps the first index of a tied maximum. For [3, 7, 7] it
            // returns 1.
            if (element < this.fastGet(i)) {
                element = this.fastGet(i);
                index = i;
            }
        }

        return index;
    }

    public int argmin() {
        if (this.size() == 0) {
            return -1;
        }

        short element = this.fastGet(0);
        int index = 0;

        int l = this.size();
        for (int i = 1; i < l; i++) {
            // The strict comparison keeps the first index of a tied minimum.
            if (element > this.fastGet(i)) {
                element = this.fastGet(i);
                index = i;
            }
        }

        return index;
    }

    public short max() {
        if (this.size() == 0) {
            throw new NoSuchElementException();
        }

        short maxValue = this.fastGet(0);
        int l = this.size();
        for (int i = 1; i < l; i++) {
            if (maxValue < this.fastGet(i)) {
                maxValue = this.fastGet(i);
            }
        }

        return maxValue;
    }

    public short min() {
        if (this.size() == 0) {
            throw new NoSuchElementException();
        }

        short minValue = this.fastGet(0);
        int l = this.size();
        for (int i = 1; i < l; i++) {
            if (minValue > this.fastGet(i)) {
                minValue = this.fastGet(i);
            }
        }

        return minValue;
    }

    public boolean all(IShortFilter rule) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (!rule.filter(this.fastGet(i))) {
                return false;
            }
        }

        return true;
    }

    public boolean any(IShortFilter rule) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                return true;
            }
        }

        return false;
    }

    public int count(IShortFilter rule) {
        int count = 0;

        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (rule.filter(this.fastGet(i))) {
                count++;
            }
        }

        return count;
    }

    public TShortSet toSet() {
        // The set is pre-sized to the element count, and duplicate values collapse into one entry.
        TShortSet container = new TShortHashSet(this.size());
        int l = this.size();
        for (int i = 0; i < l; i++) {
            container.add(this.fastGet(i));
        }
        return container;
    }

    public TShortSet toUnmodifiableSet() {
        return TCollections.unmodifiableSet(this.toSet());
    }

    public IndexIterator where(IShortFilter function) {
        // A null filter is passed on as null. Otherwise the lambda maps an index to the filter
        // result for the element at that index.
        return new IndexIterator(this.size(), function == null ? null : (index) -> function.filter(this.fastGet(index)));
    }

    public ShortList apply(TShortFunction function) {
        return this.apply(function, null);
    }

    public ShortList apply(TShortFunction function, IShortFilter filter) {
        // The filter is tested on each transformed value, not the input. For example, a doubling
        // function with a filter for values over 10 keeps 12 from input 6.
        ShortList result = new ShortList(this.size());

        if (filter != null) {
            int l = this.size();
            for (int i = 0; i < l; i++) {
                short value = function.execute(this.fastGet(i));
                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            int l = this.size();
            for (int i = 0; i < l; i++) {
                result.add(function.execute(this.fastGet(i)));
            }
        }

        return result;
    }

    public void applyInplace(TShortFunction function) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            // Writing slot i from slot start + i moves the results to the front in one pass, which
            // is safe because the source slot is never behind the target.
            this.cache[i] = function.execute(this.fastGet(i));
        }
        this.end = l;
        this.start = 0;
    }

    public ShortList filter(IShortFilter filter) {
        // Starts with a capacity of 1, so a large result grows through the usual doubling.
        ShortList result = new ShortList(1);

        int l = this.size();
        for (int i = 0; i < l; i++) {
            short c = this.fastGet(i);

            if (filter.filter(c)) {
                result.add(c);
            }
        }

        return result;
    }

    public void sort(int beginIndex, int endIndex) {
        Assert.that(beginIndex >= 0 && beginIndex <= this.size());
        Assert.that(endIndex >= beginIndex && endIndex <= this.size());

        // Only the given part of the window is sorted, with offsets taken from start.
        Arrays.sort(this.cache, this.start + beginIndex, this.start + endIndex);
    }

    public void sort() {
        this.sort(0, this.size());
    }

    public int indexOf(short element) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (element == this.fastGet(i)) {
                return i;
            }
        }

        return -1;
    }

    public int indexOfIf(IShortFilter condition) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (condition.filter(this.fastGet(i))) {
                return i;
            }
        }

        return -1;
    }

    public int lastIndexOf(short element) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            // Scans from the back and turns the distance from the end back into a front index, so
            // the last match is found first.
            if (element == this.fastLastGet(i)) {
                return l - i - 1;
            }
        }

        return -1;
    }

    public int lastIndexOfIf(IShortFilter condition) {
        int l = this.size();
        for (int i = 0; i < l; i++) {
            if (condition.filter(this.fastLastGet(i))) {
                // Scans from the back like lastIndexOf, so the highest matching index is found
                // first.
                return l - i - 1;
            }
        }

        return -1;
    }

    public String toString(String joiner) {
        TShortIterator it = this.iterator();
        if (!it.hasNext()) {
            // An empty list gives an empty string with no brackets, unlike toString().
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (;;) {
            short e = it.next();
            sb.append(e);

            if (!it.hasNext()) {
                return sb.toString();
            }

            sb.append(joiner);
        }
    }

    public ShortList asUnmodifiable() {
        // The double-brace block replaces the array from the no-argument constructor with this
        // list's array and copies the window bounds at call time. Later content writes to the
        // source show through, but the source's start and end moves do not.
        return new ShortList() {{
            cache = ShortList.this.cache;
            start = ShortList.this.start;
            end = ShortList.this.end;
        }

            @Override
            public short popFirst() {
                throw new UnsupportedOperationException();
            }

            @Override
            public short popLast() {
                throw new UnsupportedOperationException();
            }

            @Override
            public ShortList popFirst(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ShortList popLast(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(short element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(short element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public short removeByIndex(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean insert(int index, short value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(short[] elements) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(short[] elements, int offset, int length) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(ShortList values) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ShortList subList(int fromIndex, int toIndex) {
                // The shared slice is wrapped again, so sub-lists of a read-only view stay
                // read-only.
                return super.subList(fromIndex, toIndex).asUnmodifiable();
            }

            @Override
            public boolean removeIf(IShortFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainIf(IShortFilter condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public short fastSet(int index, short newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public short set(int index, short newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public short lastSet(int index, short newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void dropDuplicates() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void fill(short value, int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void applyInplace(TShortFunction function) {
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
            public ShortList asUnmodifiable() {
                // Already read-only, so no new view is needed.
                return this;
            }

            @Override
            public void shuffle(long seed) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void shuffle(long seed) {
        // A seeded Random with Fisher–Yates swaps over the window, so the same seed and contents
        // always give the same order.
        Random random = new Random(seed);
        for (int i = this.end - 1; i > this.start; i--) {
            // j is drawn from start up to i inclusive, which keeps every swap inside the live
            // window.
            int j = this.start + random.nextInt(i - this.start + 1);

            short temp = this.cache[i];
            this.cache[i] = this.cache[j];
            this.cache[j] = temp;
        }
    }
}
