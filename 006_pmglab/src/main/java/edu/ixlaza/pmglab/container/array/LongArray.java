package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.ArrayUtils;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * 64-bit long binary array
 */
public class LongArray extends BaseArray<Long> {
    /**
     * Live elements occupy cache[start, end), and get() offsets are counted from start.
     */
    long[] cache;

    public LongArray() {
        this(16, true);
    }

    public LongArray(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    public LongArray(int size) {
        this(size, false);
    }

    /**
     * A size of -1 skips both the range check and the allocation; only wrap uses it, and it then
     * sets cache, start and end itself.
     */
    public LongArray(int size, boolean autoExpansion) {
        if (size != -1) {
            Assert.valueRange(size, 0, Integer.MAX_VALUE - 2);
            this.cache = new long[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public LongArray(long[] cache) {
        this(cache, false);
    }

    /**
     * The input is copied, so later writes to the caller's array are not seen here.
     */
    public LongArray(long[] cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.length;
        this.cache = new long[cache.length];
        System.arraycopy(cache, 0, this.cache, 0, cache.length);
        this.autoExpansion = autoExpansion;
    }

    public LongArray(Collection<Long> cache) {
        this(cache, false);
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public LongArray(Collection<Long> cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.size();
        this.cache = new long[cache.size()];
        int index = 0;
        for (long value : cache) {
            this.cache[index++] = value;
        }
        this.autoExpansion = autoExpansion;
    }

    public static LongArray wrap(long[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * No copy is made. The result shares src, so writes through either one show in the other, and
     * it never grows.
     */
    public static LongArray wrap(long[] src, int offset, int length) {
        Assert.that(offset >= 0 && length >= 0, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, "index out of bounds");

        LongArray array = new LongArray(-1);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    public LongArray get(int offset, int length) {
        // The result is a fresh copy, not a view of this array.
        return LongArray.wrap(ArrayUtils.copyOfRange(this.cache, this.start + offset, this.start + offset + length));
    }

    @Override
    public void close() {
        this.cache = null;
        // A start and end of -1 mark the array as closed.
        this.start = -1;
        this.end = -1;
    }

    @Override
    public ArrayType getArrayType() {
        return ArrayType.LongArray;
    }

    /**
     * @param maxSize the max size of this encoder
     * @return the new array encoder
     */
    public static BaseArrayEncoder getEncoder(int maxSize) {
        int maxSizeIdentify = BaseArrayEncoder.getSizeIdentify(maxSize);

        return new BaseArrayEncoder() {
            int size = 0;
            // Reserves 8 bytes per value, the count in maxSizeIdentify + 1 bytes, and one type
            // byte. For example, maxSize 100 reserves 800 data bytes plus that trailer.
            final VolumeByteStream cache = new VolumeByteStream(maxSize * 8 + 1 + (maxSizeIdentify + 1));

            @Override
            public BaseArrayEncoder add(Object originValue) {
                long value = (Long) originValue;

                // The check runs before the write, so a rejected value leaves the stream
                // unchanged.
                if (full()) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                this.cache.write(ValueUtils.ValueEncoder.encodeLong(value));
                this.size++;
                return this;
            }

            @Override
            public boolean full() {
                return this.size == maxSize;
            }

            @Override
            public boolean empty() {
                return this.size == 0;
            }

            @Override
            public int size() {
                return this.size;
            }

            @Override
            public int encodedSize() {
                return this.cache.size();
            }

            @Override
            public VolumeByteStream flush() {
                // The count is sized from the values actually added, not from maxSize, and it
                // follows the data. The last byte adds the type index to the identifier shifted
                // left by 6, so the two stay apart only while the type index is below 64.
                int realSizeIdentify = BaseArrayEncoder.getSizeIdentify(this.size);
                this.cache.write(ValueUtils.ValueEncoder.encode(this.size, realSizeIdentify + 1));
                this.cache.write(ArrayType.LongArray.getTypeIndex() + (realSizeIdentify << 6));
                return cache;
            }

            @Override
            public void reset() {
                this.cache.reset();
                this.size = 0;
            }

            @Override
            public void close() {
                this.cache.close();
            }

            @Override
            public ArrayType getArrayType() {
                return ArrayType.LongArray;
            }
        };
    }

    /**
     * @return the new array decoder
     */
    static BaseArrayDecoder getDecoder() {
        return (cache, length) -> {
            long[] data = new long[length];

            for (int i = 0; i < length; i++) {
                // Each value takes 8 bytes, so element 3 starts at byte 24.
                int offset = (i << 3);
                data[i] = ValueUtils.ValueDecoder.decodeLong(cache.byteAt(offset), cache.byteAt(offset + 1),
                        cache.byteAt(offset + 2), cache.byteAt(offset + 3),
                        cache.byteAt(offset + 4), cache.byteAt(offset + 5),
                        cache.byteAt(offset + 6), cache.byteAt(offset + 7));
            }

            return LongArray.wrap(data);
        };
    }

    @Override
    public String toString() {
        return this.toString(size());
    }

    @Override
    public long[] toBaseArray() {
        long[] copy = new long[size()];
        int index = 0;
        for (long element : this) {
            copy[index++] = element;
        }
        return copy;
    }

    @Override
    public void sort() {
        Arrays.sort(this.cache, this.start, this.end);
    }

    @Override
    public void sort(Comparator<? super Long> comparator) {
        // The values are sorted as boxed copies and written back from index 0 with end set to
        // their count, so start must be 0 after clear().
        Long[] newCache = this.toArray();

        Arrays.sort(newCache, comparator);

        this.clear();

        for (int i = 0; i < newCache.length; i++) {
            this.cache[i] = newCache[i];
        }

        this.end = newCache.length;
    }

    @Override
    void makeSureCapacity(int requestSize) {
        // expanSize counts the slots still missing even if the whole backing array were used.
        int expanSize = this.size() + requestSize - this.cache.length;

        if (expanSize <= 0) {
            // There is enough room in total but not after end, so flush() is called instead of
            // growing.
            if (requestSize + this.end > this.cache.length) {
                this.flush();
            }
        } else {
            Assert.that(this.autoExpansion, "add elements to a full queue that does not support expansion");
            // addExact throws ArithmeticException if the needed size overflows int.
            int newSize = Math.addExact(expanSize, this.cache.length);
            Assert.valueRange(newSize, 0, Integer.MAX_VALUE - 2);

            // The new size is at least 16, doubled up to 2^27, and above that 1.5 times, capped at
            // Integer.MAX_VALUE - 2. For example, a full array of 100 plus one more element needs
            // 101 and grows to 202.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 1 << 27) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0, Integer.MAX_VALUE - 2).intValue();
            }

            long[] newCache = new long[newSize];
            int relSize = this.size();
            // Live elements move to index 0, which is why start is reset.
            System.arraycopy(this.cache, this.start, newCache, 0, relSize);

            this.cache = newCache;
            this.start = 0;
            this.end = relSize;
        }
    }

    @Override
    int unsafeCacheLength() {
        return this.cache.length;
    }

    @Override
    void unsafeCacheSet(int index, Long value) {
        this.cache[index] = value;
    }

    @Override
    Long unsafeCacheGet(int index) {
        return this.cache[index];
    }

    @Override
    Class<?> getCacheClass() {
        return long[].class;
    }

    public long sum() {
        long sumValue = 0;
        for (long value : this) {
            // Overflow wraps around silently in long arithmetic.
            sumValue += value;
        }
        return sumValue;
    }

    public long min() {
        // An empty array has no minimum, so this throws rather than return Long.MAX_VALUE.
        if (this.size() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        long minValue = Long.MAX_VALUE;
        for (long value : this) {
            if (minValue > value) {
                minValue = value;
            }
        }
        return minValue;
    }

    public long max() {
        if (this.size() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        long maxValue = Long.MIN_VALUE;
        for (long value : this) {
            if (maxValue < value) {
                maxValue = value;
            }
        }
        return maxValue;
    }
}
