/*
 * Keeps a growable array of elements in a window cache[start, end) of a backing Object array, so
 * popping at either end only moves a bound. expansion either slides the live window back to the
 * front of the array or allocates a larger array, and every append path goes through checkCapacity
 * first. wrap, subList and asUnmodifiable build further instances that point at the same backing
 * array with their own bounds. Bulk removals such as remove, removeIf, filterInplace and
 * dropDuplicates copy the surviving elements to the front of the array in one pass and reset start
 * to 0. The functional helpers build new lists, sets or maps and leave this list unchanged.
 */
package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IIntFilter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.ILongFilter;
import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.iterator.IndexIterator;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * 一个高效率的不定长数组容器
 *
 */
public class List<T> extends AbstractList<T> {
    /**
     * Shared read-only empty instance that EMPTY() returns. Its mutating methods throw, so callers
     * must not add to it.
     */
    private static final List<?> EMPTY = new List<>(0).asUnmodifiable();
    /**
     * Backing array; the live elements occupy cache[start] through cache[end - 1]. The field is
     * package-visible so that wrap and the read-only view can point another instance at the same
     * array.
     */
    Object[] cache;
    /**
     * Index of the first live element. Popping from the front only advances it, and the slots
     * freed before it are reused by insert and by the compaction in expansion.
     */
    int start = 0;
    /**
     * One past the last live element, so size is end - start and add writes to cache[end].
     */
    int end = 0;

    /* Constructors */
    public List() {
        // Four slots by default.
        this(4);
    }

    public List(int initialCapacity) {
        // A zero capacity reuses EmptyArray.OBJECT. The first add then grows the list to 16 slots:
        // request 1 plus size 0 gives 1, which is raised to the 16 minimum.
        if (initialCapacity == 0) {
            this.cache = EmptyArray.OBJECT;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            this.cache = new Object[initialCapacity];
        }
    }

    public List(T[] values) {
        this(values, 0, values.length);
    }

    public List(Iterable<T> iterable) {
        // Starts with 16 slots and grows through add, so the elements are copied into a new array
        // and the source array is not shared.
        this(16);

        for (T value : iterable) {
            add(value);
        }
    }

    public List(T[] values, int offset, int length) {
        // Capacity is the full length of the source array even when only length elements are
        // copied, which leaves spare room at the tail.
        this.cache = new Object[values.length];
        System.arraycopy(values, offset, cache, 0, length);
        this.end = length;
    }

    @SuppressWarnings("all")
    public static <T> List<T> EMPTY() {
        // The unchecked cast holds for any T because the shared instance holds no elements.
        return (List<T>) EMPTY;
    }

    /* Wrap Methods */
    public static <T> List<T> singleton(T src) {
        // The slot is written directly. The result can still be changed, and add will grow it.
        List<T> returns = new List<>(1);
        returns.end = 1;
        returns.cache[0] = src;
        return returns;
    }

    public static <T> List<T> wrap(Iterable<T> src) {
        // When the source is a List, the new list shares its backing array and copies its bounds.
        // A set on either list is seen by the other, but later size changes are not.
        if (src instanceof List) {
            List<T> array = new List<>(0);
            array.cache = ((List<T>) src).cache;
            array.start = ((List<?>) src).start;
            array.end = ((List<?>) src).end;

            return array;
        }

        // Any other Iterable is copied element by element.
        return new List<>(src);
    }

    public static <T> List<T> wrap(T... src) {
        // A null or empty argument gives a new, changeable empty list with zero capacity.
        if (src == null || src.length == 0) {
            return new List<>(0);
        }

        return wrap(src, 0, src.length);
    }

    /**
     * Nothing is copied: src becomes the backing array, with start = offset and end = offset +
     * length. For example, offset 2 and length 3 give start 2 and end 5. The asserts reject
     * windows outside src.
     */
    public static <T> List<T> wrap(Object[] src, int offset, int length) {
        Assert.that(src != null);
        Assert.that(offset >= 0 && offset <= src.length);
        Assert.that(length >= 0 && offset + length <= src.length);

        List<T> array = new List<>(0);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;

        return array;
    }

    public static List<String> wrap(String... otherValues) {
        // There is no null check here, so a null array fails when otherValues.length is read.
        return wrap(otherValues, 0, otherValues.length);
    }

    public static List<Bytes> wrap(Bytes... otherValues) {
        return wrap(otherValues, 0, otherValues.length);
    }

    public T popFirst() {
        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }

        try {
            // The finally block advances start after fastGet(0) has read the front element, so the
            // old first value is returned.
            return fastGet(0);
        } finally {
            this.start++;
        }
    }

    public T popLast() {
        if (isEmpty()) {
            throw new ArrayIndexOutOfBoundsException("Empty queue");
        }

        try {
            // Reads cache[end - 1] through fastLastGet(0) before end shrinks.
            return fastLastGet(0);
        } finally {
            this.end--;
        }
    }

    public List<T> popFirst(int size, boolean requireReturns) {
        // start + size > end is the same as size > size(). Even when requireReturns is false and
        // null is returned, the finally block still drops the elements; popping 3 from a 5-element
        // list leaves the former elements 3 and 4.
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            List<T> returns = new List<>(size);

            for (int i = 0; i < size; i++) {
                returns.add(fastGet(i));
            }

            return returns;
        } finally {
            this.start += size;
        }
    }

    public List<T> popLast(int size, boolean requireReturns) {
        if (size < 0 || start + size > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        try {
            if (!requireReturns) {
                return null;
            }

            List<T> returns = new List<>(size);

            // Counts down from size - 1 so the removed tail keeps its original order. popLast(2,
            // true) on [a, b, c] returns [b, c].
            for (int i = size - 1; i >= 0; i--) {
                returns.add(fastLastGet(i));
            }

            return returns;
        } finally {
            this.end -= size;
        }
    }

    /* Utils */
    private void checkCapacity(int writeSize) {
        // Subtracts the free tail slots from writeSize. The request is positive only when the tail
        // is too short.
        expansion(writeSize - (cache.length - end));
    }

    private void expansion(long requestSize) {
        if (requestSize > 0) {
            // Works out to size() + writeSize: (writeSize - (length - end)) + (length - start). It
            // is the total number of slots the list needs.
            long newSize = requestSize + (cache.length - start);

            // If that total fits in the current array, the live elements slide to the front into
            // the slots freed before start, and nothing is allocated. Example: length 4, start 2,
            // end 4, one add gives newSize 3; the two elements move to slots 0 and 1 and end
            // becomes 2. The for-each reads cache[start + k] before it writes cache[k], so no
            // value is overwritten before it is read.
            if (newSize <= cache.length) {
                int index = 0;

                for (T value : this) {
                    cache[index++] = value;
                }

                start = 0;
                end = index;
                return;
            }

            // Totals of 2147483645 or more throw before any growth.
            if (newSize >= 2147483645L) {
                throw new OutOfMemoryError("Requested array size exceeds VM limit");
            }

            // Totals under 16 become 16, and totals up to 134217727 double; a full 100-slot array
            // plus one add grows to 202. Larger totals grow by half again and are passed through
            // ValueUtils.valueOf with the bounds 0 and 2147483645.
            if (newSize < 16L) {
                newSize = 16L;
            } else if (newSize <= 134217727L) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1),
                        0L,
                        2147483645L);
            }

            Object[] newCache = new Object[(int) newSize];
            // Copies only the live window to the front of the new array. end is rebased before
            // start is zeroed, because end -= start needs the old start.
            System.arraycopy(cache, start, newCache, 0, size());
            end -= start;
            start = 0;
            cache = newCache;
        }
    }

    @Override
    public int size() {
        return end - start;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(Object element) {
        // Null is matched by identity, because equals cannot be called on null.
        if (element == null) {
            for (T value : this) {
                if (value == null) {
                    return true;
                }
            }
        } else {
            for (T value : this) {
                if (element.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Object[] toArray() {
        // An empty list returns the shared EmptyArray.OBJECT instead of a new array.
        if (size() == 0) {
            return EmptyArray.OBJECT;
        }

        return Arrays.copyOfRange(cache, start, end);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T1> T1[] toArray(T1[] dest) {
        // As with the java.util collections, a dest that is too small is replaced by a new array
        // of dest's runtime type.
        if (dest.length < size()) {
            // Make a new array of dest's runtime type, but my contents:
            return (T1[]) Arrays.copyOfRange(cache, start, end, dest.getClass());
        }

        System.arraycopy(cache, start, dest, 0, size());

        // A larger dest gets a null right after the last element.
        if (dest.length > size()) {
            dest[size()] = null;
        }

        return dest;
    }

    @Override
    public boolean remove(Object element) {
        // Drops every element equal to the argument, not only the first one, and moves the
        // survivors to the front. Removing b from [a, b, c, b] leaves [a, c] with start 0. An
        // empty list keeps its bounds.
        boolean anyRemove = false;

        if (size() > 0) {
            int index = 0;

            if (element == null) {
                for (T value : this) {
                    if (value == null) {
                        anyRemove = true;
                    } else {
                        cache[index++] = value;
                    }
                }
            } else {
                for (T value : this) {
                    if (element.equals(value)) {
                        anyRemove = true;
                    } else {
                        cache[index++] = value;
                    }
                }
            }

            start = 0;
            end = index;
        }

        return anyRemove;
    }

    @Override
    public String toString() {
        Iterator<T> it = iterator();

        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();

        sb.append('[');

        for (; ; ) {
            T e = it.next();
            // Prints the list itself as "(this List)", so a list that contains itself does not
            // recurse without end.
            sb.append(e == this ? "(this List)" : e);

            if (!it.hasNext()) {
                return sb.append(']').toString();
            }

            sb.append(',').append(' ');
        }
    }

    @Override
    public boolean add(T element) {
        // Makes room for one slot at the tail, which may compact the window or reallocate the
        // array.
        checkCapacity(1);
        cache[end++] = element;
        return true;
    }

    @Override
    public T get(int index) {
        // The index is relative to start and is checked against the live window, not against the
        // array length.
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        return fastGet(index);
    }

    @Override
    public T set(int index, T newValue) {
        // An index equal to size appends instead of throwing. The method returns the new value,
        // not the one it replaced.
        if (index == size()) {
            add(newValue);
        } else if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        } else {
            cache[start + index] = newValue;
        }

        return newValue;
    }

    @Override
    public int indexOf(Object element) {
        // Counts positions during iteration and returns the first match, or -1 if there is none.
        int index = 0;

        if (element == null) {
            for (T value : this) {
                if (value == null) {
                    return index;
                }
                index++;
            }
        } else {
            for (T value : this) {
                if (element.equals(value)) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    @Override
    public int lastIndexOf(Object element) {
        if (element == null) {
            // Scans backward through fastLastGet and turns the offset from the end into a front
            // index with l - i - 1. A match on the last of 4 elements (i = 0) returns 3.
            for (int i = 0, l = size(); i < l; i++) {
                if (fastLastGet(i) == null) {
                    return l - i - 1;
                }
            }
        } else {
            for (int i = 0, l = size(); i < l; i++) {
                if (element.equals(fastLastGet(i))) {
                    return l - i - 1;
                }
            }
        }

        return -1;
    }

    @Override
    public void clear() {
        // Only the bounds are reset. The array and the references in its slots are kept for reuse.
        start = 0;
        end = 0;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // The length is fixed when the iterator is created, and each next() reads through
            // fastGet with the current start. The in-place compaction loops rely on start staying
            // unchanged until they finish.
            final int length = size();
            int pointer = 0;

            @Override
            public boolean hasNext() {
                return pointer < length;
            }

            @Override
            public T next() {
                return fastGet(pointer++);
            }
        };
    }

    /* Extend methods */
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // Returns a view on the same array, with the window shifted by start. With start 2,
        // subList(1, 3) wraps slots 3 and 4, so a set through the view changes this list.
        Assert.that(fromIndex >= 0 && fromIndex <= size());
        Assert.that(toIndex >= 0 && toIndex <= size());
        Assert.that(fromIndex <= toIndex);

        return wrap(cache, start + fromIndex, toIndex - fromIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof List)) {
            return false;
        }

        List<?> array = (List<?>) o;

        // Two lists over the same array with the same window are equal without comparing elements.
        if (cache == array.cache && start == array.start && end == array.end) {
            return true;
        }

        // Only instances of this List class are compared element by element. Any other
        // java.util.List is unequal.
        if (array.size() != size()) {
            return false;
        }

        for (int i = 0, l = size(); i < l; i++) {
            Object v1 = fastGet(i);
            Object v2 = array.fastGet(i);

            if (v1 == null) {
                if (v2 != null) {
                    return false;
                }
            } else {
                if (!v1.equals(v2)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each element's Objects.hashCode into 31 * hash + h, starting from 0.
        int hashCode = 0;

        for (T value : this) {
            hashCode = 31 * hashCode + (Objects.hashCode(value));
        }

        return hashCode;
    }

    /**
     * Moves whichever side of the index is shorter. For size 5, index 1 is below 2, so element 0
     * shifts into its slot and start advances. For index 3, element 4 shifts left and end shrinks.
     * Removing the first or last element only moves a bound.
     */
    public T removeByIndex(int index) {
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        int size = size();
        T value = fastGet(index);

        if (index == 0) {
            start++;
        } else if (index == size - 1) {
            end--;
        } else {
            // 使用较短的路径进行移动
            if (index < size / 2) {
                // Copies from the removed slot toward the front, so each value is moved before its
                // slot is overwritten.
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
     * The index may equal size, which appends. checkCapacity(1) runs first and may compact the
     * window so that start becomes 0. If there is a free slot before start, the prefix shifts one
     * slot left; otherwise the suffix shifts one slot right. Example: start 2, end 5, insert at 1
     * moves cache[2] to cache[1], sets start to 1 and writes the value to cache[2].
     */
    public boolean insert(int index, T value) {
        if (index < 0 || start + index > end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        checkCapacity(1);

        if (start > 0) {
            for (int i = start, l = start + index; i < l; i++) {
                cache[i - 1] = cache[i];
            }

            start--;
        } else {
            // Runs from end - 1 downward, so each value is moved before its slot is overwritten.
            for (int i = end - 1, l = start + index; i >= l; i--) {
                cache[i + 1] = cache[i];
            }

            end++;
        }

        cache[start + index] = value;

        return true;
    }

    public boolean addAll(T[] elements) {
        return addAll(elements, 0, elements.length);
    }

    public boolean addAll(T[] elements, int offset, int length) {
        Assert.that(elements != null);
        Assert.that(offset >= 0 && offset <= elements.length);
        Assert.that(length >= 0 && offset + length <= elements.length);

        // Reserves all slots once, so the copy loop never grows the array. A length of 0 makes the
        // request zero or negative, and nothing grows.
        checkCapacity(length);

        for (int i = offset; i < offset + length; i++) {
            cache[end++] = elements[i];
        }

        return true;
    }

    public List<T> subList(int fromIndex) {
        return subList(fromIndex, size());
    }

    /**
     * Moves the elements that are kept to the front in one pass. Returns true when at least one
     * element was dropped.
     */
    public boolean removeIf(IFilter<T> condition) {
        int index = 0;
        boolean change = false;

        for (T value : this) {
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

    /**
     * Keeps the elements the filter accepts. Returns true when at least one element was dropped.
     */
    public boolean retainIf(IFilter<T> condition) {
        int index = 0;
        boolean change = false;

        for (T value : this) {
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

    /**
     * No bounds check. The index is relative to start, so an index outside the window reads slots
     * outside the live elements or throws from the array access.
     */
    public T fastGet(int index) {
        return (T) cache[start + index];
    }

    /**
     * Counts from the end: 0 is the last element.
     */
    public T fastLastGet(int index) {
        return (T) cache[end - index - 1];
    }

    /**
     * Checks bounds like get. Unlike set, it does not append when index equals size.
     */
    public T fastSet(int index, T newValue) {
        if (index < 0 || start + index >= end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        cache[start + index] = newValue;
        return newValue;
    }

    public T lastGet(int index) {
        // Turns an offset from the end into a front index and goes through get, so it is
        // bounds-checked; 0 reads the last element.
        return get(size() - 1 - index);
    }

    public T lastSet(int index, T newValue) {
        // Goes through set, so index -1 maps to size and appends.
        return set(size() - index - 1, newValue);
    }

    @Override
    public List<T> clone() {
        // Copies through the Iterable constructor into a new array, so the copy does not share
        // storage with this list, unlike wrap.
        return new List<>(this);
    }

    public void dropDuplicates() {
        if (size() <= 1) {
            return;
        }

        // Keeps the first occurrence of each value by equals and hashCode, in order, and moves it
        // to the front. [a, b, a, c, b] becomes [a, b, c].
        HashSet<T> existsElements = new HashSet<>();
        int index = 0;

        for (T element : this) {
            if (!existsElements.contains(element)) {
                existsElements.add(element);
                cache[index++] = element;
            }
        }

        existsElements.clear();
        start = 0;
        end = index;
    }

    public List<T> fill(T value, int size) {
        // Appends size copies of the same value. A size of 0 or less does nothing. Returns this,
        // so calls can be chained.
        if (size > 0) {
            checkCapacity(size);

            for (int i = 0; i < size; i++) {
                cache[end++] = value;
            }
        }

        return this;
    }

    public void close() {
        start = 0;
        end = 0;
        // Unlike clear, this also drops the backing array. A later add grows from zero to 16
        // slots.
        cache = EmptyArray.OBJECT;
    }

    /**
     * Assumes the list is sorted in ascending compareTo order. Only the key is checked for
     * Comparable. A missing key returns -(insertion point + 1): searching 4 in [1, 3, 5] ends with
     * low 2 and returns -3. A key that is not Comparable falls back to a linear indexOf.
     */
    public int binarySearch(T key) {
        if (key instanceof Comparable) {
            int low = 0, high = size() - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                Comparable<T> midVal = (Comparable<T>) cache[start + mid];
                int cmp = midVal.compareTo(key);

                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp > 0) {
                    high = mid - 1;
                } else {
                    return mid; // key found
                }
            }

            return -(low + 1);  // key not found.
        }

        return indexOf(key);
    }

    /**
     * Returns true for an empty list.
     */
    public boolean all(IFilter<T> rule) {
        for (T value : this) {
            if (!rule.filter(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for an empty list.
     */
    public boolean any(IFilter<T> rule) {
        for (T value : this) {
            if (rule.filter(value)) {
                return true;
            }
        }

        return false;
    }

    public int count(IFilter<T> rule) {
        int count = 0;

        for (T value : this) {
            if (rule.filter(value)) {
                count++;
            }
        }

        return count;
    }

    public LinkedSet<T> toIndexableSet() {
        return new LinkedSet<T>(this);
    }

    public Set<T> toSet() {
        // The LinkedHashSet keeps the order of first occurrence and drops duplicates. The result
        // can be changed and is separate from this list.
        LinkedHashSet<T> container = new LinkedHashSet<>(size());

        for (T value : this) {
            container.add(value);
        }

        return container;
    }

    public Set<T> toUnmodifiableSet() {
        LinkedHashSet<T> container = new LinkedHashSet<>(size());

        for (T value : this) {
            container.add(value);
        }

        // Builds the same set as toSet but returns it read-only.
        return Collections.unmodifiableSet(container);
    }

    /**
     * 以{@code function}为条件判断的索引提取迭代器
     *
     * @param function 过滤条件
     * @return 返回一个个迭代器, 只有返回为使用布尔表达式转化为True的index位置才会被迭代
     */
    public IndexIterator where(IFilter<T> function) {
        // The predicate looks up the element through fastGet each time the iterator tests an
        // index, so it sees the list's contents at that moment. A null filter is passed on as
        // null.
        return new IndexIterator(size(), function == null ? null : (index) -> function.filter(fastGet(index)));
    }

    public <N> List<N> apply(Function<T, N> function) {
        return apply(function, null);
    }

    public IntList applyAsInt(ToIntFunction<T> function) {
        return applyAsInt(function, null);
    }

    public LongList applyAsLong(ToLongFunction<T> function) {
        return applyAsLong(function, null);
    }

    public IntList applyAsInt(ToIntFunction<T> function, IIntFilter filter) {
        // The result is presized to this list's size. The filter tests the mapped int, not the
        // source element.
        IntList result = new IntList(size());

        if (filter != null) {
            for (T element : this) {
                int value = function.applyAsInt(element);

                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (T element : this) {
                result.add(function.applyAsInt(element));
            }
        }

        return result;
    }

    public LongList applyAsLong(ToLongFunction<T> function, ILongFilter filter) {
        LongList result = new LongList(size());

        if (filter != null) {
            for (T element : this) {
                long value = function.applyAsLong(element);

                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (T element : this) {
                result.add(function.applyAsLong(element));
            }
        }

        return result;
    }

    /**
     * The function runs for every element, even when the filter then rejects its result.
     */
    public <N> List<N> apply(Function<T, N> function, IFilter<N> filter) {
        List<N> result = new List<>(size());

        if (filter != null) {
            for (T element : this) {
                N value = function.apply(element);

                if (filter.filter(value)) {
                    result.add(value);
                }
            }
        } else {
            for (T element : this) {
                result.add(function.apply(element));
            }
        }

        return result;
    }

    public void applyInplace(Function<T, T> function) {
        for (int i = 0, l = size(); i < l; i++) {
            // Writes the result for element i into slot i, moving the window to the front. Slot
            // start + i is read before slot i is written, and i ≤ start + i, so no value is
            // overwritten before it is read.
            cache[i] = function.apply(fastGet(i));
        }

        // size() is taken while start still holds its old value, so end becomes the element count
        // before start is zeroed.
        end = size();
        start = 0;
    }

    public void filterInplace(IFilter<T> filter) {
        // Works like retainIf but returns nothing.
        int index = 0;

        for (int i = 0, l = size(); i < l; i++) {
            T object = fastGet(i);

            if (filter.filter(object)) {
                cache[index++] = object;
            }
        }

        start = 0;
        end = index;
    }

    public List<T> filter(IFilter<T> filter) {
        // Starts with one slot and grows as needed. Matches keep their order.
        List<T> result = new List<>(1);

        for (T element : this) {
            if (filter.filter(element)) {
                result.add(element);
            }
        }

        return result;
    }

    public void sort(Comparator<? super T> comparator, int beginIndex, int endIndex) {
        Assert.that(beginIndex >= 0 && beginIndex <= size());
        Assert.that(endIndex >= beginIndex && endIndex <= size());

        // Sorts slots start + beginIndex up to start + endIndex. A null comparator is passed to
        // Arrays.sort as null, which sorts by natural order and needs Comparable elements.
        Arrays.sort(cache, start + beginIndex, start + endIndex, comparator == null ? null : ((o1, o2) -> comparator.compare((T) o1, (T) o2)));
    }

    public void sort() {
        sort(null);
    }

    @Override
    public void sort(Comparator<? super T> comparator) {
        int size = size();

        // Lists with fewer than two elements return early.
        if (size < 2) {
            return;
        }

        sort(comparator, 0, size);
    }

    public int indexOfIf(IFilter<T> condition) {
        for (int i = 0, l = size(); i < l; i++) {
            if (condition.filter(fastGet(i))) {
                return i;
            }
        }

        return -1;
    }

    public int lastIndexOfIf(IFilter<T> condition) {
        for (int i = 0, l = size(); i < l; i++) {
            // Searches from the end and converts the offset to a front index with l - i - 1.
            if (condition.filter(fastLastGet(i))) {
                return l - i - 1;
            }
        }

        return -1;
    }

    /**
     * No brackets are added, and an empty list gives an empty string.
     */
    public String toString(String joiner) {
        Iterator<T> it = iterator();

        if (!it.hasNext()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (; ; ) {
            T e = it.next();
            sb.append(e == this ? "(this List)" : e);

            if (!it.hasNext()) {
                return sb.toString();
            }

            sb.append(joiner);
        }
    }

    public List<T> asUnmodifiable() {
        // The anonymous subclass first allocates 4 slots through the no-argument constructor. Its
        // initializer then points it at this list's array and copies the bounds. A later set on
        // the original is seen through the view, but size changes are not. Mutators that are
        // overridden throw UnsupportedOperationException; reads are inherited.
        return new List<T>() {
            {
                this.cache = List.this.cache;
                this.start = List.this.start;
                this.end = List.this.end;
            }

            @Override
            public T popFirst() {
                throw new UnsupportedOperationException();
            }

            @Override
            public T popLast() {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<T> popFirst(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<T> popLast(int size, boolean requireReturns) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(Object element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean add(T element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public T set(int index, T newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public T removeByIndex(int index) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean insert(int index, T value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(T[] elements) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(T[] elements, int offset, int length) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<T> subList(int fromIndex, int toIndex) {
                // A sublist of the read-only view is itself read-only and wraps the same array.
                return super.subList(fromIndex, toIndex).asUnmodifiable();
            }

            @Override
            public boolean removeIf(IFilter<T> condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean retainIf(IFilter<T> condition) {
                throw new UnsupportedOperationException();
            }

            @Override
            public T fastSet(int index, T newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public T lastSet(int index, T newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void dropDuplicates() {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<T> fill(T value, int size) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void applyInplace(Function<T, T> function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort(Comparator<? super T> comparator, int beginIndex, int endIndex) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort(Comparator<? super T> comparator) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<T> asUnmodifiable() {
                // The view is already read-only, so it returns itself.
                return this;
            }

            @Override
            public void shuffle(long seed) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isModifiable() {
                // Lets callers check before calling a mutator.
                return false;
            }
        };
    }

    /**
     * Splits the list into consecutive groups of roughly equal total weight. When size ≤
     * expectSize, each element gets its own group, so there may be fewer groups than expectSize. A
     * negative weight throws. The weight function is called twice for each element.
     */
    public List<List<T>> divide(ToLongFunction<T> weights, int expectSize) {
        if (expectSize <= 0) {
            throw new IllegalArgumentException("size <= 0");
        }

        List<List<T>> returns = new List<>(expectSize);

        // 视为每个单元独占一份
        if (size() <= expectSize) {
            for (T element : this) {
                returns.add(singleton(element));
            }
            return returns;
        }

        long totalWeights = 0;
        for (T element : this) {
            long weight = weights.applyAsLong(element);

            if (weight < 0) {
                throw new UnsupportedOperationException("weight < 0");
            }
            totalWeights += weight;
        }

        // Ceiling of totalWeights / expectSize; a total of 14 over 3 groups gives 5.
        long averageWeight = totalWeights % expectSize == 0 ?
                totalWeights / expectSize : totalWeights / expectSize + 1;
        long cumsumWeights = 0;
        List<T> wrapper = new List<>();

        for (T element : this) {
            wrapper.add(element);

            long weight = weights.applyAsLong(element);
            // Closes a group once the running weight, including this element, reaches the next
            // multiple of the average. With weights [3, 1, 4, 1, 5] and expectSize 2, the average
            // is 7. The running total reaches 8 at the 4, which closes [3, 1, 4], and then reaches
            // 14 at the 5, which closes [1, 5].
            if (cumsumWeights + weight >= (returns.size() + 1) * averageWeight) {
                // Stores a copy, so clearing the wrapper for the next group leaves the stored
                // group intact.
                returns.add(wrapper.clone());
                wrapper.clear();
            }

            cumsumWeights += weight;
        }

        // Leftover elements form the last group. The wrapper itself is added, since it is not
        // reused after this.
        if (wrapper.size() > 0) {
            returns.add(wrapper);
        }

        return returns;
    }

    public void shuffle(long seed) {
        Random random = new Random(seed);

        // A Fisher–Yates shuffle over the live window, so the same seed gives the same order for
        // the same contents.
        for (int i = end - 1; i > start; i--) {
            // Picks j between start and i inclusive.
            int j = start + random.nextInt(i - start + 1);
            Object temp = cache[i];
            cache[i] = cache[j];
            cache[j] = temp;
        }
    }

    public boolean isModifiable() {
        // Regular lists return true; the read-only view overrides this to return false.
        return true;
    }

    public <K> Map<K, T> toMap(Function<T, K> mapper) {
        // When two elements give the same key, the later element replaces the earlier one, while
        // the key keeps its first insertion position. The map is returned read-only.
        Map<K, T> map = new LinkedHashMap<>();

        for (T value : this) {
            K key = mapper.apply(value);
            map.put(key, value);
        }

        return Collections.unmodifiableMap(map);
    }

    public TLongObjectMap<T> toLongMap(ToLongFunction<T> mapper) {
        // Presized to the list's size. When keys repeat, the later element wins. Returned through
        // Trove's read-only wrapper.
        TLongObjectMap<T> map = new TLongObjectHashMap<>(size());

        for (T value : this) {
            long key = mapper.applyAsLong(value);
            map.put(key, value);
        }

        return TCollections.unmodifiableMap(map);
    }

    public TIntObjectMap<T> toIntMap(ToIntFunction<T> mapper) {
        // Works like toLongMap, with int keys.
        TIntObjectMap<T> map = new TIntObjectHashMap<>(size());

        for (T value : this) {
            int key = mapper.applyAsInt(value);
            map.put(key, value);
        }

        return TCollections.unmodifiableMap(map);
    }
}
