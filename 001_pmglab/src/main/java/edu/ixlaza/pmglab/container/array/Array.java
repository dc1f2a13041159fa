/*
 * A growable, index-addressed sequence of objects kept in a backing array, where live elements
 * occupy the window from start (inclusive) to end (exclusive). Removing from the front only
 * advances start, and removing from the back only lowers end. makeSureCapacity is called before
 * every write past end. It either compacts the window to slot 0 through flush or reallocates a
 * larger array of the same component type. Negative indexes count back from the last element, and
 * typed getters convert Boolean, Number or String elements to primitives. Arrays are read back
 * from Java object serialization through decode.
 */
package edu.ixlaza.pmglab.container.array;

import com.sun.istack.internal.NotNull;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.check.Value;
import edu.ixlaza.pmglab.check.exception.RuntimeExceptionOptions;
import edu.ixlaza.pmglab.container.VolumeByteInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 可增长数组
 * <p>
 * 最大长度为2147483645，支持动态扩展，并不存在并发安全性和同步控制
 *
 * @param <T> 类型
 */
public class Array<T> implements BaseArray<T> {
    /**
     * Backing storage; its length is the real capacity, and pop, remove and clear set the slots
     * they release to null.
     */
    T[] cache;
    int start = 0;
    int end = 0;
    /**
     * When false, makeSureCapacity throws instead of reallocating once the backing array is full.
     */
    boolean autoExpansion;
    /**
     * Marked transient, so an instance rebuilt by decode holds null here; getArrayType
     * compensates.
     */
    public final transient ArrayType type = ArrayType.Default;

    /**
     * 构建一个缓存类型为Object[]、初始容量为16、支持自动扩容的数组
     */
    public Array() {
        this(16, true);
    }

    public Array(int size) {
        this(size, false);
    }

    @SuppressWarnings("unchecked")
    public Array(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    @SuppressWarnings("unchecked")
    public Array(int size, boolean autoExpansion) {
        // size == -1 时不分配缓存，由调用者自行设置
        if (size != -1) {
            // A size of -1 skips allocation and leaves cache null, which lets wrap install a
            // caller's array itself.
            Assert.valueRange(size, 0, 2147483645);
            this.cache = (T[]) new Object[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public Array(T[] cache) {
        this(cache, false);
    }

    public Array(T[] cache, boolean autoExpansion) {
        this(cache, 0, cache.length, autoExpansion);
    }

    public Array(T[] cache, int length) {
        this(cache, 0, length);
    }

    public Array(T[] cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public Array(T[] cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    @SuppressWarnings("unchecked")
    public Array(T[] cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        this.start = 0;
        this.end = length;
        // The copy has exactly length slots and keeps the source's runtime component type, so a
        // String[] source yields a String[] cache rather than Object[].
        this.cache = cache.getClass() == Object[].class ? (T[]) new Object[length] : (T[]) java.lang.reflect.Array.newInstance(cache.getClass().getComponentType(), length);

        System.arraycopy(cache, offset, this.cache, 0, length);
        this.autoExpansion = autoExpansion;
    }

    @SuppressWarnings("unchecked")
    public Array(Class<T[]> cacheType) {
        this(cacheType, 16, true);
    }

    public Array(Class<T[]> cacheType, int size) {
        this(cacheType, size, false);
    }

    @SuppressWarnings("unchecked")
    public Array(Class<T[]> cacheType, boolean autoExpansion) {
        this(cacheType, 16, autoExpansion);
    }

    @SuppressWarnings("unchecked")
    public Array(Class<T[]> cacheType, int size, boolean autoExpansion) {
        cache = (T[]) java.lang.reflect.Array.newInstance(cacheType.getComponentType(), size);
        this.autoExpansion = autoExpansion;
    }

    /**
     * Unlike the copying constructors, wrap shares src directly, so the window may start at a
     * non-zero offset and writes show through to the caller's array.
     */
    public static <T> Array<T> wrap(T[] src) {
        return wrap(src, 0, src.length);
    }

    public static <T> Array<T> wrap(T[] src, int offset, int length) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        Array<T> array = new Array<>(-1);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    public Array<T> setAutoExpansion(boolean autoExpansion) {
        this.autoExpansion = autoExpansion;
        return this;
    }

    public boolean isAutoExpansion() {
        return autoExpansion;
    }

    public int size() {
        return end - start;
    }

    public boolean isEmpty() {
        return end == start;
    }

    public int getCapacity() {
        // With expansion enabled the limit is the growth ceiling, not the current cache length.
        if (autoExpansion) return 2147483645;
        return cache.length;
    }

    public void add(T element) {
        makeSureCapacity(1);
        cache[end++] = element;
    }

    @Override
    public void addAll(@NotNull BaseArray<T> array) {
        int otherLength = array.size();
        if (otherLength > 0) {
            makeSureCapacity(otherLength);
            // Capacity was reserved once for all otherLength elements, so the loop writes without
            // further checks.
            for (T element : array)
                cache[end++] = element;
        }
    }

    /**
     * Removes every occurrence (matched with equals, or null matched by identity) and compacts
     * survivors to slot 0. Writing to cache[count] is safe because count never passes i. Each slot
     * is cleared before its survivor is stored, so a survivor that lands on its own slot is
     * restored.
     */
    public void remove(T element) {
        if (start == end) return;

        int count = 0;
        T temp;
        if (element == null) {
            for (int i = start; i < end; i++) {
                temp = cache[i];
                cache[i] = null;
                if (temp != null) {
                    cache[count++] = temp;
                }
            }
        } else {
            for (int i = start; i < end; i++) {
                temp = cache[i];
                cache[i] = null;
                if (!element.equals(temp)) {
                    cache[count++] = temp;
                }
            }
        }
        start = 0;
        end = count;
    }

    public void removeByIndex(int index) {
        if (index < 0) {
            // A negative index counts from the end; for example, size 5 and index -1 give 4.
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }

        if (index == 0) {
            popFirst();
        } else {
            if (start + index < end) {
                // Shifts the tail left by one over the removed slot, then drops the duplicated
                // last slot. For example, size 5 and index 2 copy elements 3 and 4 into positions
                // 2 and 3.
                System.arraycopy(cache, start + index + 1, cache, start + index, size() - index - 1);
                popLast();
            } else {
                Assert.throwException(RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            }
        }
    }

    public void removeByIndexes(int... indexes) {
        if (indexes == null || indexes.length == 0) return;

        // get(0, 0) yields an empty copy with the same component type; enabling expansion lets it
        // grow from a zero-length cache to 16 on the first add.
        Array<T> values = get(0, 0).setAutoExpansion(true);

        IntArray removedIndexesArray = IntArray.wrap(indexes);
        removedIndexesArray.sort();

        // currentIndex is the smallest index still to be skipped. When i passes it, the do-while
        // pops later indexes, also discarding duplicates and ones already passed. For example,
        // with size 5 and indexes {3, 1}, 0 is kept, 1 is skipped, 2 is kept, 3 is skipped, and 4
        // is copied once no indexes remain, giving 0, 2, 4.
        int currentIndex = removedIndexesArray.popFirst();

        for (int i = 0; i < size(); i++) {
            if (i > currentIndex) {
                if (removedIndexesArray.size() == 0) {
                    for (int j = i; j < size(); j++) {
                        values.add(get(j));
                    }
                    break;
                }

                do {
                    if (removedIndexesArray.size() <= 0) break;
                    currentIndex = removedIndexesArray.popFirst();
                } while (currentIndex < i);
            }

            if (i != currentIndex) {
                values.add(get(i));
            }
        }
        
        // Adopts the rebuilt storage but keeps this array's own autoExpansion setting.
        this.cache = values.cache;
        this.start = values.start;
        this.end = values.end;

    }

    public void flush() {
        if (start > 0) {
            int length0 = size();
            // Moves the window to slot 0 and nulls the vacated tail. For example, start 3 and end
            // 7 copy four elements to 0..3 and clear 4..6.
            System.arraycopy(cache, start, cache, 0, length0);
            for (int i = length0; i < end; i++) cache[i] = null;
            start = 0;
            end = length0;
        }
    }

    public T popFirst() {
        Assert.that(!isEmpty(), RuntimeExceptionOptions.EmptyCollectionException, "empty queue");

        // The finally block runs after the return value is read, so the element is returned and
        // its slot then released. The leading slots freed this way are reclaimed later by flush.
        try {
            return cache[start];
        } finally {
            cache[start] = null;
            start += 1;
        }
    }

    @Override
    public Array<T> popFirst(int size) {
        try {
            // The returned array is an independent copy of the first size live elements; this
            // array's copies are then nulled and start advances past them.
            return new Array<>(this.cache, start, size);
        } finally {
            for (int i = start; i < start + size; i++) cache[i] = null;
            start += size;
        }
    }

    public T popLast() {
        Assert.that(!isEmpty(), RuntimeExceptionOptions.EmptyCollectionException, "empty queue");

        try {
            return cache[end - 1];
        } finally {
            cache[--end] = null;
        }
    }

    @Override
    public Array<T> popLast(int size) {
        try {
            // Copies the last size live elements into a new array before clearing them and pulling
            // end back.
            return new Array<>(this.cache, end - size, size);
        } finally {
            for (int i = end - 1; i >= end - size; i--) cache[i] = null;
            end -= size;
        }
    }

    @Override
    public T get(int index) {
        if (index < 0) {
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }
        // Only the upper bound needs checking here, because the earlier branch already turned
        // negative indexes into non-negative ones.
        Assert.that(start + index < end, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        return cache[start + index];
    }

    @Override
    public T[] get(int... indexes) {
        if (indexes == null) return null;

        // Results are gathered in request order, so repeated indexes yield repeated elements. A
        // null indexes argument returns null.
        BaseArray<T> values = get(0, 0).setAutoExpansion(true);
        for (int index : indexes) {
            values.add(get(index));
        }

        return values.toArray();
    }

    @Override
    public boolean getBoolean(int index) {
        T value = get(index);

        // The conversion order is Boolean, then Number, then String. Numbers go through intValue,
        // so 0.5 becomes 0 and gives false, and strings follow Boolean.parseBoolean.
        if (value instanceof Boolean) {
            return (boolean) value;
        }

        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }

        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to boolean");
    }

    @Override
    public byte getByte(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (byte) ((boolean) value ? 1 : 0);
        }

        if (value instanceof Number) {
            // byteValue narrows without range checking; for example, 300 becomes 44.
            return ((Number) value).byteValue();
        }

        if (value instanceof String) {
            return Byte.parseByte((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to byte");
    }

    @Override
    public short getShort(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (short) ((boolean) value ? 1 : 0);
        }

        if (value instanceof Number) {
            return ((Number) value).shortValue();
        }

        if (value instanceof String) {
            return Short.parseShort((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to short");
    }

    @Override
    public int getInt(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (boolean) value ? 1 : 0;
        }

        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to int");
    }

    @Override
    public long getLong(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (boolean) value ? 1L : 0L;
        }

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }

        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to long");
    }

    @Override
    public float getFloat(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (boolean) value ? 1F : 0F;
        }

        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }

        if (value instanceof String) {
            return Float.parseFloat((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to float");
    }

    @Override
    public double getDouble(int index) {
        T value = get(index);

        if (value instanceof Boolean) {
            return (boolean) value ? 1D : 0D;
        }

        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        throw new UnsupportedOperationException("cannot convert " + value.getClass() + " to double");
    }

    @Override
    public String getString(int index) {
        return get(index).toString();
    }

    @Override
    public void set(int index, T newValue) {
        // An index equal to size appends, so set can extend the array by one element.
        if (index == size()) {
            add(newValue);
        } else {
            if (index < 0) {
                index = size() + index;
                Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            }

            Assert.that(start + index < end, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            cache[start + index] = newValue;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T convertString(String value) {
        // Returns the same reference cast to T without parsing; a mismatch with T surfaces only
        // where the element is later used as T.
        return (T) value;
    }

    public void insert(int index, T value) {
        if (index < 0) {
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }

        // Capacity is secured first, and this may flush or reallocate. Every position below is
        // therefore computed from start and end after that call.
        makeSureCapacity(1);

        if (index == 0) {
            // A free slot before start allows a front insert without shifting anything.
            if (start > 0) {
                cache[--start] = value;
            } else {
                int length0 = size();
                // start is 0 in this branch, so the whole window shifts right by one;
                // makeSureCapacity guaranteed that slot end is available.
                System.arraycopy(cache, start, cache, 1, length0);
                cache[0] = value;
                start = 0;
                end = length0 + 1;
            }
        } else {
            if (start + index == end) {
                cache[end++] = value;
            } else if (start + index < end) {
                // Shifts the size() - index trailing elements one slot right to open position
                // start + index.
                System.arraycopy(cache, start + index, cache, start + index + 1, size() - index);
                cache[start + index] = value;
                end += 1;
            } else {
                Assert.throwException(RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            }
        }
    }

    /**
     * 数组中下标offset开始，长度为len的子数组并返回
     *
     * @param offset 子数组起始下标
     * @param length 子数组克隆长度
     * @return 截取的数组
     */
    public Array<T> get(int offset, int length) {
        Assert.that(offset + length <= size(), RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        // Returns a copy, not a view, so later changes to either array do not affect the other.
        return new Array<>(cache, start + offset, length);
    }

    /**
     * 清除数组内所有元素，并重置起止下标至0
     */
    public void clear() {
        // Clears the whole backing array, not just the live window, so a wrapped source array is
        // emptied too.
        Arrays.fill(cache, null);
        start = 0;
        end = 0;
    }

    /**
     * 关闭数组
     */
    public void close() {
        // After close, size() reports 0 because start and end are both -1, and any method that
        // reaches cache fails.
        this.cache = null;
        this.start = -1;
        this.end = -1;
    }

    /**
     * 数组容量确认检验
     * <p>
     * 确保数组能再容纳requestSize个元素，容量不足时扩容，不支持扩容时抛出异常
     *
     * @param requestSize 试添加的元素个数
     */
    public void makeSureCapacity(int requestSize) {
        // expanSize counts how many slots the live elements plus the request exceed the total
        // cache length. A non-positive value means the request fits once the window is compacted,
        // so flush runs only when the free space after end is too small.
        int expanSize = size() + requestSize - cache.length;
        if (expanSize <= 0) {
            if (requestSize + end > cache.length) {
                flush();
            }
        } else {
            Assert.that(autoExpansion, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "add elements to a full queue that does not support expansion");

            long newSize = expanSize + cache.length;
            Assert.valueRange(newSize, 0L, 2147483645L);

            // Growth policy: requests below 16 get 16, sizes up to 2^27 double, and larger sizes
            // grow by half through Value.of with bounds 0 and 2147483645. For example, a full
            // 16-slot cache asked for one more needs 17 and gets 34.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 1 << 27) {
                newSize = newSize << 1;
            } else {
                newSize = Value.of((newSize + (newSize >> 1)), 0L, 2147483645L);
            }

            // The new array keeps the cache's runtime component type, matching the copying
            // constructor.
            T[] newCache = getCacheClass() == Object[].class ? (T[]) new Object[(int) newSize] : (T[]) java.lang.reflect.Array.newInstance(getCacheClass().getComponentType(), (int) newSize);

            int relSize = size();
            System.arraycopy(cache, start, newCache, 0, relSize);
            cache = newCache;
            start = 0;
            end = relSize;
        }
    }

    /**
     * 仅遍历有元素的部分
     *
     * @return 迭代器
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int seek = 0;
            // The element count is fixed when the iterator is created, while start is read again
            // on each next call.
            final int length = end - start;

            @Override
            public boolean hasNext() {
                return seek < length;
            }

            @Override
            public T next() {
                try {
                    return cache[start + seek];
                } finally {
                    seek += 1;
                }
            }
        };
    }

    @Override
    public Iterator<T> lastIterator() {
        return new Iterator<T>() {
            // Begins at the last live element and walks toward start.
            int seek = end - start - 1;

            @Override
            public boolean hasNext() {
                return seek >= 0;
            }

            @Override
            public T next() {
                try {
                    return cache[start + seek];
                } finally {
                    seek -= 1;
                }
            }
        };
    }

    @Override
    public BaseArray<T> clone() {
        // Copies only the live window and carries over the expansion flag.
        return new Array<>(this.cache, start, end - start).setAutoExpansion(autoExpansion);
    }

    @Override
    public Class<?> getCacheClass() {
        return cache.getClass();
    }

    @Override
    public ArrayType getArrayType() {
        // type is null on instances read back through decode, so Default is returned in that case.
        return type != null ? type : ArrayType.Default;
    }

    public static BaseArray<?> decode(InputStream inputStream) throws IOException, ClassNotFoundException {
        // Reads one serialized object and casts it to Array; try-with-resources closes the stream,
        // and with it the given input stream.
        try (ObjectInputStream ois = new ObjectInputStream(inputStream)) {
            return (Array<?>) ois.readObject();
        }
    }

    public static BaseArray<?> decode(byte[] compressedInfo) throws IOException, ClassNotFoundException {
        return decode(new VolumeByteInputStream(compressedInfo));
    }

    public static BaseArray<?> decode(byte[] compressedInfo, int offset, int length) throws IOException, ClassNotFoundException {
        // The byte range is passed to VolumeByteInputStream as offset and offset + length.
        return decode(new VolumeByteInputStream(compressedInfo, offset, offset + length));
    }

    @Override
    public void sort(Comparator<T> comparator) {
        // Sorts only the live window, leaving slots outside start..end untouched.
        Arrays.sort(this.cache, this.start, this.end, comparator);
    }

    @Override
    public void sort() {
        // Object elements have no natural ordering here, so a comparator is required.
        throw new UnsupportedOperationException("undefined comparator");
    }

    @Override
    public String toString() {
        // Delegates to toString(int) with the current element count.
        return toString(size());
    }

}
