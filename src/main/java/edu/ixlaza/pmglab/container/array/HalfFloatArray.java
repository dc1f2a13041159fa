/*
 * Stores floats in the float cache but encodes each one as a 16-bit half-precision value, two
 * bytes with the low byte first, so decode returns values rounded to half precision. The
 * constructors and wrap follow the same copy-or-share split as the integer array in this package.
 * They act on cache, start, end and autoExpansion inherited from FloatArray. encode and decode
 * share the integer array's header layout with their own tag and a two-byte element. encodeFloat
 * and decodeFloat do the bit conversion.
 */
package edu.ixlaza.pmglab.container.array;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.check.exception.RuntimeExceptionOptions;
import edu.ixlaza.pmglab.container.VolumeByteInputStream;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.easytools.ValueUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 半精度浮点数数组
 */
public class HalfFloatArray extends FloatArray {
    /**
     * getArrayType is overridden below to return this value.
     */
    final public transient ArrayType type = ArrayType.HalfFloatArray;

    public HalfFloatArray() {
        this(16, true);
    }

    public HalfFloatArray(boolean autoExpansion) {
        this(16, autoExpansion);
    }

    public HalfFloatArray(int size) {
        this(size, false);
    }

    /**
     * A size of -1 leaves cache unallocated for wrap to fill. Any other size becomes a new float
     * array of that length.
     */
    public HalfFloatArray(int size, boolean autoExpansion) {
        if (size != -1) {
            Assert.valueRange(size, 0.0F, Float.MAX_VALUE);
            this.cache = new float[size];
        }
        this.autoExpansion = autoExpansion;
    }

    public HalfFloatArray(float[] cache) {
        this(cache, false);
    }

    public HalfFloatArray(float[] cache, boolean autoExpansion) {
        this(cache, 0, cache.length, autoExpansion);
    }

    public HalfFloatArray(float[] cache, int length) {
        this(cache, 0, length);
    }

    public HalfFloatArray(float[] cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public HalfFloatArray(float[] cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    public HalfFloatArray(float[] cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        // 采用重新拷贝的方式，防止修改原值
        this.start = 0;
        // start is 0 and end is length, so the copied array has no spare room until it grows.
        this.end = length;
        this.cache = new float[length];
        System.arraycopy(cache, offset, this.cache, 0, length);

        this.autoExpansion = autoExpansion;
    }

    public HalfFloatArray(Float[] cache) {
        this(cache, false);
    }

    public HalfFloatArray(Float[] cache, boolean autoExpansion) {
        this(cache, 0, cache.length, autoExpansion);
    }

    public HalfFloatArray(Float[] cache, int length) {
        this(cache, 0, length);
    }

    public HalfFloatArray(Float[] cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public HalfFloatArray(Float[] cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    public HalfFloatArray(Float[] cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        // 采用重新拷贝的方式，防止修改原值
        this.start = 0;
        this.end = length;
        this.cache = new float[length];

        for (int i = 0; i < length; i++) {
            // Each Float is unboxed on copy, so a null element throws NullPointerException.
            this.cache[i] = cache[offset + i];
        }

        this.autoExpansion = autoExpansion;
    }

    public HalfFloatArray(BaseArray<Float> cache) {
        this(cache, false);
    }

    public HalfFloatArray(BaseArray<Float> cache, boolean autoExpansion) {
        this(cache, 0, cache.size(), autoExpansion);
    }

    public HalfFloatArray(BaseArray<Float> cache, int length) {
        this(cache, 0, length);
    }

    public HalfFloatArray(BaseArray<Float> cache, int length, boolean autoExpansion) {
        this(cache, 0, length, autoExpansion);
    }

    public HalfFloatArray(BaseArray<Float> cache, int offset, int length) {
        this(cache, offset, length, false);
    }

    public HalfFloatArray(BaseArray<Float> cache, int offset, int length, boolean autoExpansion) {
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= cache.size(), RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        // 采用重新拷贝的方式，防止修改原值
        this.start = 0;
        this.end = length;
        this.cache = new float[length];

        for (int i = 0; i < length; i++) {
            // Each value is read through get(offset + i) of the source array.
            this.cache[i] = cache.get(offset + i);
        }
        this.autoExpansion = autoExpansion;
    }

    public static HalfFloatArray wrap(float[] src) {
        return wrap(src, 0, src.length);
    }

    /**
     * Shares src without copying. The view spans offset to offset + length and never grows.
     */
    public static HalfFloatArray wrap(float[] src, int offset, int length) {
        // build range checker
        Assert.that(offset >= 0 && length >= 0, RuntimeExceptionOptions.NegativeValueException, "offset < 0 or length < 0");
        Assert.that(offset + length <= src.length, RuntimeExceptionOptions.ArrayIndexOutOfBoundsException, "index out of bounds");

        HalfFloatArray array = new HalfFloatArray(-1);
        array.cache = src;
        array.start = offset;
        array.end = offset + length;
        array.autoExpansion = false;
        return array;
    }

    @Override
    public ArrayType getArrayType() {
        return type;
    }

    @Override
    public HalfFloatArray clone() {
        // Copies only the live window into a new HalfFloatArray and keeps the expansion flag.
        return (HalfFloatArray) new HalfFloatArray(this.cache, this.start, this.end - this.start).setAutoExpansion(autoExpansion);
    }

    @Override
    public byte[] encode() {
        int length = this.size();
        // Each value takes two bytes. Example: 10 values give lengthIdn 0 and a header byte of (0
        // << 6) | 41 = 41, then one length byte and 20 data bytes, 22 in all.
        int saveLength = length * 2;
        final int lengthIdn = length < 0x100 ? 0 : length < 0x10000 ? 1 : length < 0x1000000 ? 2 : 3;
        VolumeByteStream vbs = new VolumeByteStream(saveLength + 1 + (lengthIdn + 1));

        // 写入魔术码以及length
        int code = (lengthIdn << 6) | 41;
        vbs.write(code);
        vbs.write(ValueUtils.value2ByteArray(length, lengthIdn + 1));

        for (float value : this) {
            vbs.write(encodeFloat(value));
        }

        try {
            return vbs.getCache();
        } finally {
            vbs.close();
        }
    }

    public static HalfFloatArray decode(byte[] compressedInfo) throws IOException {
        return decode(new VolumeByteInputStream(compressedInfo));
    }

    public static HalfFloatArray decode(byte[] compressedInfo, int offset, int length) throws IOException {
        return decode(new VolumeByteInputStream(compressedInfo, offset, offset + length));
    }

    public static HalfFloatArray decode(InputStream inputStream) throws IOException {
        // 读取 length
        int magicCode = inputStream.read();
        if ((magicCode & 0x3F) != 41) { // 校验魔术码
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
        float[] cache = new float[Math.min(length, 0x10000)];
        int index = 0;
        while (index < length) {
            // The low byte comes first, matching intBitsToByt.
            byte low = readByte(inputStream);
            byte high = readByte(inputStream);
            if (index == cache.length) {
                cache = Arrays.copyOf(cache, (int) Math.min(length, cache.length * 2L));
            }
            cache[index++] = decodeFloat(new byte[]{low, high});
        }
        return wrap(cache);
    }

    private static byte readByte(InputStream inputStream) throws IOException {
        int value = inputStream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    /**
     * Adding 0x1000 before the low 13 mantissa bits are dropped rounds to nearest. A value that
     * reaches the overflow range only through that rounding is clamped to 0x7bff. One already past
     * it becomes 0x7c00, keeping its top mantissa bits when NaN. Too-small values become signed
     * zero. Example: 1.0f, bits 0x3F800000, takes the normal branch, where (0x3F801000 -
     * 0x38000000) >>> 13 = 0x3C00, written as bytes 0x00, 0x3C.
     */
    private static byte[] encodeFloat(float floatValue) {
        int fbits = Float.floatToIntBits(floatValue);
        int sign = fbits >>> 16 & 0x8000;
        int val = (fbits & 0x7fffffff) + 0x1000;
        if (val >= 0x47800000) {
            if ((fbits & 0x7fffffff) >= 0x47800000) {
                if (val < 0x7f800000) {
                    return intBitsToByt(sign | 0x7c00);
                }
                return intBitsToByt(sign | 0x7c00 | (fbits & 0x007fffff) >>> 13);
            }
            return intBitsToByt(sign | 0x7bff);
        }
        if (val >= 0x38800000) {
            return intBitsToByt(sign | val - 0x38000000 >>> 13);
        }
        if (val < 0x33000000) {
            return intBitsToByt(sign);
        }
        // Subnormal case: val becomes the biased exponent. The mantissa with its implicit bit gets
        // half of the last kept unit added, 0x800000 >>> (val - 102), and is then shifted right by
        // 126 - val, which rounds it.
        val = (fbits & 0x7fffffff) >>> 23;
        return intBitsToByt(sign | ((fbits & 0x7fffff | 0x800000) + (0x800000 >>> val - 102)) >>> 126 - val);
    }

    /**
     * Rebuilds float bits from the half value. Subnormals are normalised by the shift loop before
     * repacking. Example: bits 0x0001 shift ten times until bit 0x400 is set, leaving exp 0x1c400
     * - 10 * 0x400 = 0x19C00 and mant 0. The result is 0x19C00 << 13 = 0x33800000, which is 2^-24.
     */
    private static float decodeFloat(final byte[] codes) {
        // codes[0] is the low byte. Masking each byte with 0xFF stops sign extension before the
        // two are joined.
        short shortBits = (short) ((codes[0] & 0xFF) + ((codes[1] & 0xFF) << 8));
        int mant = shortBits & 0x03ff; // 10 bits mantissa
        int exp = shortBits & 0x7c00; // 5 bits exponent
        if (exp == 0x7c00) { // NaN/Infinity
            exp = 0x3fc00;
        } else if (exp != 0) { // normalized value
            exp += 0x1c000; // exp - 15 + 127
            if (mant == 0 && exp > 0x1c400) { // smooth transition
                return Float.intBitsToFloat((shortBits & 0x8000) << 16 | exp << 13 | 0x3ff);
            }
        } else if (mant != 0) { // && exp==0 -> subnormal
            exp = 0x1c400; // make it normal
            do {
                mant <<= 1; // mantissa * 2
                exp -= 0x400; // decrease exp by 1
            } while ((mant & 0x400) == 0); // while not normal
            mant &= 0x3ff; // discard subnormal bit
        } // else +/-0 -> +/-0
        return Float.intBitsToFloat( // combine all parts
                (shortBits & 0x8000) << 16 // sign << ( 31 - 15 )
                        | (exp | mant) << 13); // value << ( 23 - 10 )
    }

    /**
     * Keeps the low 16 bits of intValue, low byte first.
     */
    private static byte[] intBitsToByt(int intValue) {
        return new byte[]{(byte) (intValue & 0xFF), (byte) ((intValue >> 8) & 0xFF)};
    }
}
