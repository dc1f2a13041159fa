/*
 * Stores floats in one signed byte each, as the value times 100 rounded, so finite values from
 * -1.26 to 1.26 keep two decimals and larger magnitudes saturate to infinity codes. It reuses the
 * start/end window and autoExpansion flag of HalfFloatArray but hides the parent's cache with its
 * own byte array, converting with toMiniFloat on writes and toFloat on reads. A static encoder
 * writes values followed by a count and a type byte, and the decoder rebuilds an array from such
 * bytes.
 */
package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Base on {@link HalfFloatArray}
 */
public class MiniFloatArray extends HalfFloatArray {
    /**
     * Live elements are cache[start, end), each a code produced by toMiniFloat.
     */
    byte[] cache;

    public MiniFloatArray() {
        this(16, true);
    }

    public MiniFloatArray(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    public MiniFloatArray(int size) {
        this(size, false);
    }

    public MiniFloatArray(int size, boolean autoExpansion) {
        // A size of -1 leaves cache null, for wrap and get, which assign their own array right
        // after.
        if (size != -1) {
            this.cache = new byte[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public MiniFloatArray(float[] cache) {
        this(cache, false);
    }

    public MiniFloatArray(float[] cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.length;
        this.cache = new byte[cache.length];
        for (int i = 0; i < cache.length; i++) {
            this.cache[i] = toMiniFloat(cache[i]);
        }
        this.autoExpansion = autoExpansion;
    }

    public MiniFloatArray(Collection<Float> cache) {
        this(cache, false);
    }

    public MiniFloatArray(Collection<Float> cache, boolean autoExpansion) {
        this.start = 0;
        this.end = cache.size();
        this.cache = new byte[cache.size()];
        int index = 0;
        for (float value : cache) {
            this.cache[index++] = toMiniFloat(value);
        }
        this.autoExpansion = autoExpansion;
    }

    /**
     * Three codes are reserved: 127 and -127 for the infinities and -128 for NaN, so finite codes
     * run from -126 to 126.
     */
    final static byte POSITIVE_INFINITY = Byte.MAX_VALUE;
    final static byte NEGATIVE_INFINITY = Byte.MIN_VALUE + 1;
    final static byte NaN = Byte.MIN_VALUE;

    public static MiniFloatArray wrap(float[] src) {
        return wrap(src, 0, src.length);
    }

    public static MiniFloatArray wrap(float[] src, int offset, int length) {
        Assert.that(offset >= 0 && length >= 0, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, "index out of bounds");

        MiniFloatArray array = new MiniFloatArray(-1);
        // All of src is converted, not only the window, so cache indices equal src indices and
        // start/end then select offset to offset + length.
        array.cache = new byte[src.length];

        int index = 0;
        for (float value : src) {
            array.cache[index++] = toMiniFloat(value);
        }

        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    void makeSureCapacity(int requestSize) {
        // expanSize is the number of slots missing once requestSize more elements join the live
        // ones; zero or less means the current array can hold them.
        int expanSize = this.size() + requestSize - this.cache.length;

        if (expanSize <= 0) {
            // There is room overall but not after end, so flush is called before any write past
            // the array's end.
            if (requestSize + this.end > this.cache.length) {
                flush();
            }
        } else {
            Assert.that(this.autoExpansion, "add elements to a full queue that does not support expansion");
            int newSize = Math.addExact(expanSize, this.cache.length);
            Assert.valueRange(newSize, 0, Integer.MAX_VALUE - 2);

            // The target is size + requestSize, then grown: below 16 it becomes 16, up to 2^27 it
            // doubles, above that it takes 1.5 times, capped at Integer.MAX_VALUE - 2. Example:
            // length 16 full, request 4, so 20 is doubled to 40.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= 1 << 27) {
                newSize <<= 1;
            } else {
                newSize = ValueUtils.valueOf(newSize + (newSize >> 1), 0, Integer.MAX_VALUE - 2).intValue();
            }

            byte[] newCache = new byte[newSize];
            int relSize = this.size();
            // Only the live window is copied, moved to index 0, so start resets to 0 and end to
            // the live count.
            System.arraycopy(this.cache, this.start, newCache, 0, relSize);

            this.cache = newCache;
            this.start = 0;
            this.end = relSize;
        }
    }

    @Override
    public MiniFloatArray get(int offset, int length) {
        Assert.that(offset >= 0 && length >= 0, "offset < 0 or length < 0");
        Assert.that(offset + length <= this.size(), "index out of bounds");

        MiniFloatArray array = new MiniFloatArray(-1);
        array.cache = new byte[length];

        // the stored bytes are already mini floats, so they are copied as they are
        for (int i = 0; i < length; i++) {
            array.cache[i] = this.cache[this.start + offset + i];
        }

        array.start = 0;
        array.end = length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    public void close() {
        this.cache = null;
        this.start = -1;
        this.end = -1;
    }

    @Override
    public void sort() {
        // Sorting raw signed bytes gives float order because codes rise with the value; NaN (-128)
        // sorts first, then negative infinity (-127).
        Arrays.sort(this.cache, this.start, this.end);
    }

    @Override
    public void sort(Comparator<? super Float> comparator) {
        // Codes are boxed to Float for the comparator; re-encoding gives back each original code,
        // e.g. 46 to 0.46f to 46, and infinity through Math.round to Integer.MAX_VALUE to 127.
        Float[] newCache = new Float[this.size()];

        for (int i = 0; i < newCache.length; i++) {
            newCache[i] = toFloat(this.cache[this.start + i]);
        }

        Arrays.sort(newCache, comparator);

        this.clear();

        // Sorted values are written from index 0 and end is set to their count.
        for (int i = 0; i < newCache.length; i++) {
            this.cache[i] = toMiniFloat(newCache[i]);
        }

        this.end = newCache.length;
    }

    @Override
    public ArrayType getArrayType() {
        return ArrayType.MiniFloatArray;
    }

    public static byte toMiniFloat(float value) {
        if (Float.isNaN(value)) {
            return NaN;
        }
        // Example: 0.456f gives 45.6, rounded to 46; 2.0f gives 200, at or above 127, so it
        // saturates to positive infinity, as does 1.27f.
        int index = Math.round(value * 100);

        if (index >= POSITIVE_INFINITY) {
            return POSITIVE_INFINITY;
        } else if (index <= NEGATIVE_INFINITY) {
            return NEGATIVE_INFINITY;
        } else {
            return (byte) index;
        }
    }

    public static float toFloat(byte miniValue) {
        if (miniValue == NaN) {
            return Float.NaN;
        }

        if (miniValue == POSITIVE_INFINITY) {
            return Float.POSITIVE_INFINITY;
        }

        if (miniValue == NEGATIVE_INFINITY) {
            return Float.NEGATIVE_INFINITY;
        }

        // Finite codes divide back by 100, e.g. 46 becomes 0.46f and -126 becomes -1.26f.
        return miniValue / 100f;
    }

    /**
     * @param maxSize the max size of this array encoder
     * @return the new array encoder
     */
    public static BaseArrayEncoder getEncoder(int maxSize) {
        int maxSizeIdentify = BaseArrayEncoder.getSizeIdentify(maxSize);

        return new BaseArrayEncoder() {
            int size = 0;
            // Room for maxSize value bytes, the count in up to maxSizeIdentify + 1 bytes, and one
            // type byte.
            final VolumeByteStream cache = new VolumeByteStream(maxSize + 1 + (maxSizeIdentify + 1));

            @Override
            public BaseArrayEncoder add(Object originValue) {
                float value = (Float) originValue;

                // The check runs before writing, so an add beyond maxSize throws and leaves the
                // stream and size unchanged.
                if (full()) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                this.cache.write(ValueUtils.ValueEncoder.encodeMiniFloat(value));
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
                // The count is written with a width taken from the actual size, not from maxSize.
                int realSizeIdentify = BaseArrayEncoder.getSizeIdentify(this.size);
                this.cache.write(ValueUtils.ValueEncoder.encode(this.size, realSizeIdentify + 1));
                // The type index fills the low bits and the size width code is shifted to bits 6
                // and up.
                this.cache.write(ArrayType.MiniFloatArray.getTypeIndex() + (realSizeIdentify << 6));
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
                return ArrayType.MiniFloatArray;
            }
        };
    }

    /**
     * @return the new array decoder
     */
    static BaseArrayDecoder getDecoder() {
        return (cache, length) -> {
            float[] data = new float[length];

            for (int i = 0; i < length; i++) {
                // The decoded floats pass through wrap, which encodes them again with toMiniFloat.
                data[i] = ValueUtils.ValueDecoder.decodeMiniFloat(cache.byteAt(i));
            }

            return MiniFloatArray.wrap(data);
        };
    }

    @Override
    int unsafeCacheLength() {
        return this.cache.length;
    }

    @Override
    void unsafeCacheSet(int index, Float value) {
        this.cache[index] = toMiniFloat(value);
    }

    @Override
    Float unsafeCacheGet(int index) {
        return toFloat(this.cache[index]);
    }

    @Override
    Class<?> getCacheClass() {
        return byte[].class;
    }
}
