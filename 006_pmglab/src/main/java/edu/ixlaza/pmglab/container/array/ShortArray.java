package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.ArrayUtils;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * 16-bit short binary array
 */
public class ShortArray extends BaseArray<Short> {
    /**
     * Live elements occupy cache[start, end), and get() offsets are counted from start.
     */
    short[] cache;

    public ShortArray() {
        this(16, true);
    }

    public ShortArray(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    public ShortArray(int size) {
        this(size, false);
    }

    /**
     * A size of -1 skips the range check and the allocation; wrap then sets cache, start and end
     * itself.
     */
    public ShortArray(int size, boolean autoExpansion) {
        if (size != -1) {
            Assert.valueRange(size, 0, Integer.MAX_VALUE - 2);
            this.cache = new short[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public ShortArray(short[] cache) {
        this(cache, false);
    }

    /**
     * The input is copied, so later writes to the caller's array are not seen here.
     */
    public ShortArray(short[] cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.length;
        this.cache = new short[cache.length];
        System.arraycopy(cache, 0, this.cache, 0, cache.length);
        this.autoExpansion = autoExpansion;
    }

    public ShortArray(Collection<Short> cache) {
        this(cache, false);
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public ShortArray(Collection<Short> cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.size();
        this.cache = new short[cache.size()];
        int index = 0;
        for (short value : cache) {
            this.cache[index++] = value;
        }
        this.autoExpansion = autoExpansion;
    }

    public static ShortArray wrap(short[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * No copy is made. The result shares src, so writes through either one show in the other, and
     * it never grows.
     */
    public static ShortArray wrap(short[] src, int offset, int length) {
        Assert.that(offset >= 0 && length >= 0, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, "index out of bounds");

        ShortArray array = new ShortArray(-1);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    public ShortArray get(int offset, int length) {
        // The result is a fresh copy, not a view of this array.
        return ShortArray.wrap(ArrayUtils.copyOfRange(this.cache, this.start + offset, this.start + offset + length));
    }

    @Override
    public void close() {
        this.cache = null;
        this.start = -1;
        this.end = -1;
    }

    @Override
    public ArrayType getArrayType() {
        return ArrayType.ShortArray;
    }

    /**
     * @param maxSize the max size of this encoder
     * @return the new array encoder
     */
    public static BaseArrayEncoder getEncoder(int maxSize) {
        int maxSizeIdentify = BaseArrayEncoder.getSizeIdentify(maxSize);

        return new BaseArrayEncoder() {
            int size = 0;
            // Reserves 2 bytes per value, the count in maxSizeIdentify + 1 bytes, and one type
            // byte. For example, maxSize 100 reserves 200 data bytes plus that trailer.
            final VolumeByteStream cache = new VolumeByteStream(maxSize * 2 + 1 + (maxSizeIdentify + 1));

            @Override
            public BaseArrayEncoder add(Object originValue) {
                short value = (Short) originValue;

                // The check runs before the write, so a rejected value leaves the stream
                // unchanged.
                if (full()) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                this.cache.write(ValueUtils.ValueEncoder.encodeShort(value));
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
                // The count is sized from the values actually added and follows the data. The last
                // byte adds the type index to the identifier shifted left by 6.
                int realSizeIdentify = BaseArrayEncoder.getSizeIdentify(this.size);
                this.cache.write(ValueUtils.ValueEncoder.encode(this.size, realSizeIdentify + 1));
                this.cache.write(ArrayType.ShortArray.getTypeIndex() + (realSizeIdentify << 6));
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
                return ArrayType.ShortArray;
            }
        };
    }

    /**
     * @return the new array decoder
     */
    static BaseArrayDecoder getDecoder() {
        return (cache, length) -> {
            short[] data = new short[length];

            for (int i = 0; i < length; i++) {
                // Each value takes 2 bytes, so element 5 starts at byte 10.
                int offset = (i << 1);
                data[i] = ValueUtils.ValueDecoder.decodeShort(cache.byteAt(offset), cache.byteAt(offset + 1));
            }

            return ShortArray.wrap(data);
        };
    }

    @Override
    public String toString() {
        return this.toString(size());
    }

    @Override
    public short[] toBaseArray() {
        short[] copy = new short[size()];
        int index = 0;
        for (short element : this) {
            copy[index++] = element;
        }
        return copy;
    }

    @Override
    public void sort(Comparator<? super Short> comparator) {
        // The values are sorted as boxed copies and written back from index 0, so start must be 0
        // after clear().
        Short[] newCache = this.toArray();

        Arrays.sort(newCache, comparator);

        this.clear();

        for (int i = 0; i < newCache.length; i++) {
            this.cache[i] = newCache[i];
        }

        this.end = newCache.length;
    }

    @Override
    public void sort() {
        Arrays.sort(this.cache, this.start, this.end);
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
            int newSize = Math.addExact(expanSize, this.cache.length);
            Assert.valueRange(newSize, 0, Integer.MAX_VALUE - 2);

            // The new size is at least 16, doubled up to 2^27, then 1.5 times, capped at
            // Integer.MAX_VALUE - 2. For example, 101 needed slots become 202.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 1 << 27) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0, Integer.MAX_VALUE - 2).intValue();
            }

            short[] newCache = new short[newSize];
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
    void unsafeCacheSet(int index, Short value) {
        this.cache[index] = value;
    }

    @Override
    Short unsafeCacheGet(int index) {
        return this.cache[index];
    }

    @Override
    Class<?> getCacheClass() {
        return short[].class;
    }

    /**
     * The total is kept in a long. Even Integer.MAX_VALUE - 2 elements of 32767 add up to about
     * 7.0e13, far below Long.MAX_VALUE.
     */
    public long sum() {
        long sumValue = 0;
        for (short value : this) {
            sumValue += value;
        }
        return sumValue;
    }

    public short min() {
        // An empty array has no minimum, so this throws rather than return Short.MAX_VALUE.
        if (this.size() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        short minValue = Short.MAX_VALUE;
        for (short value : this) {
            if (minValue > value) {
                minValue = value;
            }
        }
        return minValue;
    }

    public short max() {
        if (this.size() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        short maxValue = Short.MIN_VALUE;
        for (short value : this) {
            if (maxValue < value) {
                maxValue = value;
            }
        }
        return maxValue;
    }
}
