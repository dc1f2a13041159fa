/*
 * Keeps int values in a window cache[start, end) that acts as both a list and a double-ended
 * queue. popFirst only advances start, popLast only lowers end, and insert at index 0 can reuse a
 * free slot before start. Every write first calls makeSureCapacity, which either moves the window
 * back to index 0 with flush or, when autoExpansion is on, copies it into a larger array. get,
 * set, insert and removeByIndex count negative indexes from the end. encode writes a header byte,
 * a length of one to four bytes and four bytes per value, and decode reads that layout back into a
 * wrapped array.
 */
package edu.ixlaza.pmglab.container.array;

import com.sun.istack.internal.NotNull;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.check.Value;
import edu.ixlaza.pmglab.check.exception.RuntimeExceptionOptions;
import edu.ixlaza.pmglab.container.VolumeByteInputStream;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class IntArray implements BaseArray<Integer> {
    /**
     * Backing storage. Only slots start to end-1 are live, and wrap can make this the caller's own
     * array.
     */
    int[] cache;
    int start = 0;      // 起始点
    int end = 0;        // 终止点
    /**
     * When false, makeSureCapacity throws instead of growing, so adds past cache.length are
     * rejected.
     */
    boolean autoExpansion;
    final public transient ArrayType type = ArrayType.IntArray;

    /**
     * 初始化容器类
     */
    public IntArray() {
        this(16, true);
    }

    /**
     * 初始化容器类
     */
    public IntArray(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    public IntArray(int size) {
        this(size, false);
    }

    /**
     * A size of -1 skips allocation and leaves cache null; wrap relies on this and assigns the
     * array itself. Any other size must lie in 0 to Integer.MAX_VALUE - 2.
     */
    public IntArray(int size, boolean autoExpansion) {
        if (size != -1) {
            Assert.valueRange(size, 0, Integer.MAX_VALUE - 2);
            this.cache = new int[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public IntArray(int[] cache) {
        this(cache, false);
    }

    public IntArray(int[] cache, boolean autoExpansion) {
        this(cache, 0, cache.length, autoExpansion);
    }

    public IntArray(int[] cache, int length) {
        this(cache, 0, length);
    }

    public IntArray(int[] cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public IntArray(int[] cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    public IntArray(int[] cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        // 采用重新拷贝的方式，防止修改原值
        this.start = 0;
        // The new cache is exactly length long with end at its last slot, so there is no spare
        // room until the first growth; with autoExpansion off, the first add already throws.
        this.end = length;
        this.cache = new int[length];
        System.arraycopy(cache, offset, this.cache, 0, length);

        this.autoExpansion = autoExpansion;
    }

    public IntArray(BaseArray<Integer> cache) {
        this(cache, false);
    }

    public IntArray(BaseArray<Integer> cache, boolean autoExpansion) {
        this(cache, 0, cache.size(), autoExpansion);
    }

    public IntArray(BaseArray<Integer> cache, int length) {
        this(cache, 0, length);
    }

    public IntArray(BaseArray<Integer> cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public IntArray(BaseArray<Integer> cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    /**
     * Reads each element through get(offset + i), so any BaseArray<Integer> can be the source, at
     * the cost of one boxed call per value.
     */
    public IntArray(BaseArray<Integer> cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.size(), RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        // 采用重新拷贝的方式，防止修改原值
        this.start = 0;
        this.end = length;
        this.cache = new int[length];

        for (int i = 0; i < length; i++) {
            this.cache[i] = cache.get(offset + i);
        }
        this.autoExpansion = autoExpansion;
    }

    public static IntArray wrap(int[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * Unlike the constructors, this shares src without copying, so writes through either side show
     * in the other. Expansion is always off. Example: wrap(a, 2, 3) is a view of a[2], a[3] and
     * a[4].
     */
    public static IntArray wrap(int[] src, int offset, int length) {
        // build range checker
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        IntArray array = new IntArray(-1);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    public IntArray setAutoExpansion(boolean autoExpansion) {
        this.autoExpansion = autoExpansion;
        return this;
    }

    @Override
    public boolean isAutoExpansion() {
        return this.autoExpansion;
    }

    @Override
    public int size() {
        return end - start;
    }

    @Override
    public boolean isEmpty() {
        return end == start;
    }

    @Override
    public int getCapacity() {
        // With autoExpansion on, the result is the growth ceiling rather than the current cache
        // length.
        if (autoExpansion) {
            return Integer.MAX_VALUE - 2;
        }
        return cache.length;
    }

    @Override
    public void add(Integer element) {
        this.makeSureCapacity(1);
        // The element is unboxed on store, so a null element throws NullPointerException.
        cache[end++] = element;
    }

    @Override
    public void addAll(@NotNull BaseArray<Integer> array) {
        // 添加列表为空时直接跳过
        int otherLength = array.size();

        if (otherLength > 0) {
            // One reservation covers the whole batch, so at most one reallocation happens however
            // many elements follow.
            this.makeSureCapacity(otherLength);
            for (int element : array) {
                cache[end++] = element;
            }
        }
    }

    @Override
    public void remove(Integer element) {
        // Compacts the surviving values toward index 0 in one pass. count never passes i - start,
        // so no write lands on a value not yet read. Example: start 2 holding [5, 7, 5] and
        // element 5 leaves cache[0] = 7, start 0, end 1.
        if (start != end) {
            int count = 0;
            for (int i = start; i < end; i++) {
                int temp = cache[i];
                if (!element.equals(temp)) {
                    cache[count++] = temp;
                }
            }
            this.start = 0;
            this.end = count;
        }
    }

    @Override
    public void removeByIndex(int index) {
        if (index < 0) {
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }

        if (index == 0) {
            popFirst();
        } else if (start + index < end) {
            System.arraycopy(cache, start + index + 1, cache, start + index, this.size() - index - 1);
            popLast();
        } else {
            Assert.throwException(RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }
    }

    @Override
    public void removeByIndexes(int... indexes) {
        if (indexes == null || indexes.length == 0) {
            return;
        }

        IntArray values = this.get(0, 0).setAutoExpansion(true);
        IntArray removedIndexesArray = IntArray.wrap(indexes);

        removedIndexesArray.sort();
        int currentIndex = removedIndexesArray.popFirst();

        for (int i = 0; i < this.size(); i++) {
            // The next index is fetched only once i passes currentIndex. The do-while then skips
            // sorted indexes already behind i, so duplicates such as [1, 1] remove one value.
            if (i > currentIndex) {
                if (removedIndexesArray.size() == 0) {
                    for (int j = i; j < this.size(); j++) {
                        values.add(this.get(j));
                    }
                    break;
                }
                do {
                    if (removedIndexesArray.size() > 0) {
                        currentIndex = removedIndexesArray.popFirst();
                    } else {
                        break;
                    }
                } while (currentIndex < i);
            }

            if (i != currentIndex) {
                values.add(this.get(i));
            }
        }

        // This object takes over the copy's array, so its capacity now follows that copy's growth
        // steps.
        this.cache = values.cache;
        this.start = values.start;
        this.end = values.end;
    }

    @Override
    public void flush() {
        // Moves the live window to index 0 so the space before start becomes usable at the end.
        // When start is already 0, nothing moves.
        if (start > 0) {
            int length0 = size();

            System.arraycopy(
                    cache, start,
                    cache, 0,
                    length0
            );
            this.start = 0;
            this.end = length0;
        }
    }

    @Override
    public Integer popFirst() {
        Assert.that(!isEmpty(), RuntimeExceptionOptions.EmptyCollectionException, "empty queue");
        // The finally block advances start after the value is read, so the slot stays in cache but
        // leaves the window.
        try {
            return cache[start];
        } finally {
            start++;
        }
    }

    @Override
    public BaseArray<Integer> popFirst(int size) {
        try {
            // The returned view shares this cache rather than copying it, so later writes that
            // reuse those slots, such as a flush, change what it holds.
            return IntArray.wrap(cache, start, size);
        } finally {
            start += size;
        }
    }

    @Override
    public Integer popLast() {
        Assert.that(!isEmpty(), RuntimeExceptionOptions.EmptyCollectionException, "empty queue");
        end--;
        return cache[end];
    }

    @Override
    public BaseArray<Integer> popLast(int size) {
        try {
            // The view covers the last size values in the shared cache, after which end drops by
            // size.
            return IntArray.wrap(cache, end - size, size);
        } finally {
            end -= size;
        }
    }

    @Override
    public Integer get(int index) {
        // A negative index counts back from the end, so with size 5, -1 becomes 4. An index still
        // outside 0 to size-1 throws.
        if (index < 0) {
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }

        Assert.that(start + index < end, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        return cache[start + index];
    }

    @Override
    public int[] get(int... indexes) {
        // A null indexes array gives null. Otherwise each index is resolved through get(int), with
        // the same negative-index and bounds rules.
        if (indexes == null) {
            return null;
        }
        int[] values = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            values[i] = this.get(indexes[i]);
        }
        return values;
    }

    @Override
    public boolean getBoolean(int index) {
        // Any nonzero value reads as true.
        return this.get(index) != 0;
    }

    @Override
    public byte getByte(int index) {
        // byteValue keeps only the low eight bits, so 300 reads back as 44.
        return this.get(index).byteValue();
    }

    @Override
    public short getShort(int index) {
        return this.get(index).shortValue();
    }

    @Override
    public int getInt(int index) {
        return this.get(index);
    }

    @Override
    public long getLong(int index) {
        return this.get(index);
    }

    @Override
    public float getFloat(int index) {
        // Widening to float can round values whose magnitude is above 2^24.
        return this.get(index);
    }

    @Override
    public double getDouble(int index) {
        return this.get(index);
    }

    @Override
    public String getString(int index) {
        return String.valueOf(this.get(index));
    }

    @Override
    public void set(int index, Integer newValue) {
        // An index equal to size appends through add. Any other index, negative ones included,
        // must already hold a value.
        if (index == this.size()) {
            this.add(newValue);
        } else {
            if (index < 0) {
                index = size() + index;
                Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            }

            Assert.that(start + index < end, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
            cache[start + index] = newValue;
        }
    }

    @Override
    public Integer convertString(String value) {
        // Both null and "." give the type's default value. Other text goes to Integer.parseInt,
        // which throws NumberFormatException on bad input.
        if (value == null || value.equals(".")) {
            return (Integer) type.getDefaultValue();
        }
        return Integer.parseInt(value);
    }

    @Override
    public void insert(int index, Integer value) {
        if (index < 0) {
            index = size() + index;
            Assert.that(index >= 0, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }

        // Reserving one slot first lets the branches below write at end or shift right without
        // bounds checks. Example: start 0 and window [3, 5] with insert(1, 4) copies 5 to slot 2
        // and writes 4 at slot 1, giving [3, 4, 5].
        this.makeSureCapacity(1);

        if (index == 0) {
            if (start > 0) {
                // A free slot before start takes the value without moving anything. Otherwise the
                // whole window shifts right by one.
                cache[--start] = value;
            } else {
                int length0 = size();

                System.arraycopy(
                        cache, start,
                        cache, 1,
                        length0
                );
                cache[0] = value;

                this.start = 0;
                this.end = length0 + 1;
            }
        } else if (start + index == end) {
            cache[end++] = value;
        } else if (start + index < end) {
            System.arraycopy(
                    cache, start + index,
                    cache, start + index + 1,
                    this.size() - index
            );
            cache[start + index] = value;
            end++;
        } else {
            Assert.throwException(RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        }
    }

    @Override
    public IntArray get(int offset, int length) {
        Assert.that(offset + length <= this.size(), RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");
        // Unlike popFirst(int), this returns an independent copy of length values with expansion
        // off.
        return new IntArray(cache, start + offset, length);
    }

    @Override
    public void clear() {
        // Only the window is reset; the old values stay in cache until later adds overwrite them.
        this.start = 0;
        this.end = 0;
    }

    @Override
    public void close() {
        // With start and end both -1, size() is 0. Any operation that reads cache.length then
        // throws NullPointerException.
        cache = null;
        start = -1;
        end = -1;
    }

    @Override
    public void makeSureCapacity(int requestSize) {
        // expanSize is how many slots the window would need beyond the whole array. When it is not
        // positive the values fit, and flush runs only if free space sits before start. Example:
        // length 16, start 4, end 16 and a request of 2 give expanSize -2, but 16 + 2 > 16, so the
        // window moves to 0..12.
        int expanSize = this.size() + requestSize - cache.length;

        if (expanSize <= 0) {
            // 当前没有完全占满时进行内存校正(防止有废弃的内存存在，影响后续的流程)
            if (requestSize + end > cache.length) {
                flush();
            }
        } else {
            // 允许自动扩容检查
            Assert.that(autoExpansion, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "add elements to a full queue that does not support expansion");

            // Growth is based on the required size, not the old length. Example: a full 16-slot
            // array asked for 1 more needs 17, which doubles to 34. Sizes below 16 are raised to
            // 16. Above 1 << 27 the size grows by half, passed through Value.of with the bounds 0
            // and Integer.MAX_VALUE - 2.
            long newSize = ((long) expanSize) + cache.length;
            Assert.valueRange(newSize, 0L, Integer.MAX_VALUE - 2L);

            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= (1 << 27)) {
                newSize <<= 1;
            } else {
                newSize = Value.of(newSize + (newSize >> 1), 0L, Integer.MAX_VALUE - 2L);
            }

            // 申请一块新的内存
            int[] newCache = new int[(int) newSize];

            // 把值拷贝过去
            int relSize = size();
            // The copy starts at start, so growth also moves the window to index 0.
            System.arraycopy(cache, start, newCache, 0, relSize);
            cache = newCache;
            start = 0;
            end = relSize;
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        // The length is fixed when the iterator is created, but start is read live, so a popFirst
        // during iteration shifts which values come back.
        return new Iterator<Integer>() {
            int seek = 0;
            final int length = end - start;

            @Override
            public boolean hasNext() {
                return seek < length;
            }

            @Override
            public Integer next() {
                try {
                    return cache[start + seek];
                } finally {
                    seek++;
                }
            }
        };
    }

    @Override
    public Iterator<Integer> lastIterator() {
        return new Iterator<Integer>() {
            // The first index is taken from the window as it is when the iterator is created, and
            // the walk runs down to start.
            int seek = end - start - 1;

            @Override
            public boolean hasNext() {
                return seek >= 0;
            }

            @Override
            public Integer next() {
                try {
                    return cache[start + seek];
                } finally {
                    seek--;
                }
            }
        };
    }

    @Override
    public IntArray clone() {
        // Copies only the live window, so the clone starts at 0 with no spare room. It keeps the
        // expansion flag.
        return new IntArray(this.cache, this.start, this.end - this.start).setAutoExpansion(autoExpansion);
    }

    @Override
    public Class<?> getCacheClass() {
        if (cache == null) {
            // After close the cache is null, yet int[] is still reported.
            return int[].class;
        }
        return this.cache.getClass();
    }

    @Override
    public ArrayType getArrayType() {
        return type;
    }

    @Override
    public byte[] encode() {
        // The header byte keeps lengthIdn in its top two bits and 29 in its low six, and the
        // length then takes lengthIdn + 1 bytes. Example: 300 values give lengthIdn 1 and a header
        // of (1 << 6) | 29 = 93. Then come two length bytes and 1200 data bytes, 1203 in all,
        // matching the buffer size.
        int length = this.size();

        int saveLength = length * Integer.BYTES;
        final int lengthIdn = length < 0x100 ? 0 : length < 0x10000 ? 1 : length < 0x1000000 ? 2 : 3;

        VolumeByteStream vbs = new VolumeByteStream(saveLength + 1 + (lengthIdn + 1));

        // 写入魔术码以及length
        int code = (lengthIdn << 6) | 29;
        vbs.write(code);
        vbs.write(ValueUtils.value2ByteArray(length, lengthIdn + 1));

        for (int value : this) {
            vbs.writeIntegerValue(value);
        }

        try {
            // getCache is read before the finally block closes the stream.
            return vbs.getCache();
        } finally {
            vbs.close();
        }
    }

    public static IntArray decode(byte[] compressedInfo) throws IOException {
        return decode(new VolumeByteInputStream(compressedInfo));
    }

    public static IntArray decode(byte[] compressedInfo, int offset, int length) throws IOException {
        return decode(new VolumeByteInputStream(compressedInfo, offset, offset + length));
    }

    public static IntArray decode(InputStream inputStream) throws IOException {
        // 读取 length
        int magicCode = inputStream.read();
        if ((magicCode & 0x3F) != 29) { // 校验魔术码
            throw new UnsupportedOperationException("unknown format");
        }

        int lengthIdn = (magicCode >> 6) & 0xFF;
        byte[] buffer = new byte[lengthIdn + 1];
        inputStream.read(buffer);
        int length = (int) ValueUtils.byteArray2Value(buffer);
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }

        // 读数据体部分
        int[] cache = new int[Math.min(length, 0x10000)];
        int index = 0;
        while (index < length) {
            // readByte turns a short stream into EOFException rather than storing -1.
            byte b0 = readByte(inputStream);
            byte b1 = readByte(inputStream);
            byte b2 = readByte(inputStream);
            byte b3 = readByte(inputStream);
            if (index == cache.length) {
                cache = Arrays.copyOf(cache, (int) Math.min(length, cache.length * 2L));
            }
            cache[index++] = ValueUtils.byteArray2IntegerValue(b0,
                    b1,
                    b2,
                    b3
            );
        }
        return wrap(cache);
    }

    private static byte readByte(InputStream inputStream) throws IOException {
        // The -1 end marker from read() becomes EOFException, and any other result is narrowed to
        // a signed byte.
        int value = inputStream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    @Override
    public String toString() {
        return this.toString(this.size());
    }

    @Override
    public Integer[] toArray() {
        Integer[] copy = new Integer[size()];
        int index = 0;
        for (int element : this) {
            copy[index++] = element;
        }
        return copy;
    }

    @Override
    public int[] toBaseArray() {
        int[] copy = new int[size()];
        int index = 0;
        for (int element : this) {
            copy[index++] = element;
        }
        return copy;
    }

    @Override
    public void sort(Comparator<Integer> comparator) {
        // A boxed copy is sorted, then written back from index 0. cache is at least as long as the
        // old end, so the rewrite fits. clear only resets the window before the loop refills it.
        Integer[] newCache = this.toArray();
        Arrays.sort(newCache, comparator);
        this.clear();
        for (int i = 0; i < newCache.length; i++) {
            cache[i] = newCache[i];
        }
        this.end = newCache.length;
    }

    @Override
    public void sort() {
        // Integer::compare gives ascending order.
        this.sort(Integer::compare);
    }
}
