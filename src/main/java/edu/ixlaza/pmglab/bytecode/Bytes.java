package edu.ixlaza.pmglab.bytecode;

import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.utils.Assert;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * A view of a range of a byte array: {@code bytes()[offset(), offset() + length())}.
 * <p>
 * A view made from an array or from a {@link ByteStream} shares that array unless it is detached (copied). The
 * range can be moved with the {@code reset} methods, which lets one object be reused as a wrapper while reading.
 * <p>
 * Binary values ({@code decodeXxx}) are read little-endian, as {@link ByteStream} writes them, and varints as
 * {@link VarIntCodec} encodes them. Text values ({@code toXxx}) are read from the ASCII decimal form.
 */
public class Bytes {
    /**
     * The empty value, used by decoders and boxes for a value without bytes.
     */
    public static final Bytes EMPTY = new Bytes();
    private static final byte[] NA = {'N', 'A'};

    private byte[] bytes;
    private int offset;
    private int length;

    /**
     * Creates an empty wrapper, to be filled with {@code reset}.
     */
    public Bytes() {
        this.bytes = EmptyArray.BYTE;
        this.offset = 0;
        this.length = 0;
    }

    /**
     * Creates the UTF-8 bytes of a string.
     */
    public Bytes(String value) {
        this(ASCIIUtility.toASCII(value, StandardCharsets.UTF_8));
    }

    /**
     * Wraps a whole array (not copied).
     */
    public Bytes(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Wraps a range of an array (not copied).
     */
    public Bytes(byte[] bytes, int offset, int length) {
        this(bytes, offset, length, false, true);
    }

    /**
     * @param bytes  the array
     * @param offset the start of the range
     * @param length the length of the range
     * @param detach {@code true} copies the range into a new array, {@code false} shares the array
     * @param check  {@code true} checks the range against the array
     */
    public Bytes(byte[] bytes, int offset, int length, boolean detach, boolean check) {
        if (check) {
            Assert.checkByteArrayBounds(bytes, offset, length);
        }
        set(bytes, offset, length, detach);
    }

    /**
     * Gets a new one-byte value.
     */
    public static Bytes byteToBytes(byte value) {
        return new Bytes(new byte[]{value});
    }

    private void set(byte[] bytes, int offset, int length, boolean detach) {
        if (detach) {
            // An empty detached value uses the shared empty array rather than a new one.
            this.bytes = length == 0 ? EmptyArray.BYTE : new byte[length];
            System.arraycopy(bytes, offset, this.bytes, 0, length);
            this.offset = 0;
        } else {
            this.bytes = bytes;
            this.offset = offset;
        }
        this.length = length;
    }

    /**
     * Gets the underlying array; the value is {@code bytes()[offset(), offset() + length())}.
     */
    public byte[] bytes() {
        return bytes;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    /**
     * Gets the byte at {@code index}, checking the index.
     *
     * @throws IndexOutOfBoundsException if index is not in [0, length())
     */
    public byte byteAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + " out of length " + length);
        }
        return bytes[offset + index];
    }

    /**
     * Gets the byte at {@code index} without checking the index against the range.
     */
    public byte fastByteAt(int index) {
        // The index is relative to offset and is not checked against length, so an out-of-range
        // index can read bytes of the shared array outside this value.
        return bytes[offset + index];
    }

    /**
     * Gets the byte at {@code index} counted from the end: 0 is the last byte.
     */
    public byte fastLastByteAt(int index) {
        // Requires length > 0; on an empty value index 0 reads the byte before offset.
        return bytes[offset + length - 1 - index];
    }

    /**
     * Gets the index of the first occurrence of a byte, or -1.
     */
    public int indexOf(byte value) {
        for (int i = 0; i < length; i++) {
            if (bytes[offset + i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the occurrences of a byte.
     */
    public int valueCount(byte value) {
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (bytes[offset + i] == value) {
                count++;
            }
        }
        return count;
    }

    public boolean startsWith(byte value) {
        return length > 0 && bytes[offset] == value;
    }

    public boolean startsWith(byte[] prefix) {
        return regionEquals(0, prefix, 0, prefix.length);
    }

    public boolean startsWith(Bytes prefix) {
        return regionEquals(0, prefix.bytes, prefix.offset, prefix.length);
    }

    public boolean endsWith(byte[] suffix) {
        return regionEquals(length - suffix.length, suffix, 0, suffix.length);
    }

    private boolean regionEquals(int start, byte[] other, int otherOffset, int otherLength) {
        // A negative start (a suffix longer than the value) gives false instead of throwing.
        if (start < 0 || start + otherLength > length) {
            return false;
        }
        for (int i = 0; i < otherLength; i++) {
            if (bytes[offset + start + i] != other[otherOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the bytes with an ASCII text, ignoring the case of the letters.
     */
    public boolean equalsIgnoreCase(byte[] other) {
        if (other.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            byte a = bytes[offset + i];
            byte b = other[i];
            // Only ASCII a to z are folded; all other bytes must match exactly.
            if (a != b && toUpperCase(a) != toUpperCase(b)) {
                return false;
            }
        }
        return true;
    }

    private static byte toUpperCase(byte value) {
        // Lower-case ASCII letters sit 32 above their upper-case forms: 'a' (97) becomes 'A' (65).
        return value >= 'a' && value <= 'z' ? (byte) (value - 32) : value;
    }

    /**
     * Whether the value is exactly the single byte {@code value}.
     */
    public boolean valueEquals(byte value) {
        return length == 1 && bytes[offset] == value;
    }

    public boolean valueEquals(byte[] other) {
        return other.length == length && regionEquals(0, other, 0, other.length);
    }

    public boolean valueEquals(Bytes other) {
        return other != null && other.length == length && regionEquals(0, other.bytes, other.offset, other.length);
    }

    /**
     * Compares the bytes with the UTF-8 form of a text, as the rule {@code value.valueEquals("PASS")} of
     * '--seq-filter' does.
     */
    public boolean valueEquals(String other) {
        return other != null && valueEquals(other.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compares the bytes with the data written in a stream.
     */
    public boolean valueEquals(ByteStream other) {
        return other != null && other.length() == length && regionEquals(0, other.bytes(), other.offset(), other.length());
    }

    /**
     * Gets the view from {@code start} to the end; the array is shared.
     */
    public Bytes subBytes(int start) {
        return subBytes(start, length);
    }

    /**
     * Gets the view of [start, end); the array is shared.
     *
     * @throws IndexOutOfBoundsException if the range is not inside this value
     */
    public Bytes subBytes(int start, int end) {
        checkRange(start, end);
        return new Bytes(bytes, offset + start, end - start, false, false);
    }

    /**
     * Points {@code wrapper} at the range from {@code start} to the end; the array is shared.
     */
    public Bytes subBytesTo(int start, Bytes wrapper) {
        return subBytesTo(start, length, wrapper);
    }

    /**
     * Points {@code wrapper} at the range [start, end); the array is shared.
     */
    public Bytes subBytesTo(int start, int end, Bytes wrapper) {
        checkRange(start, end);
        return wrapper.reset(bytes, offset + start, end - start, false);
    }

    private void checkRange(int start, int end) {
        if (start < 0 || end > length || start > end) {
            throw new IndexOutOfBoundsException("range [" + start + ", " + end + ") out of length " + length);
        }
    }

    /**
     * Gets the view without leading and trailing whitespace (bytes up to ' '), as {@link String#trim()} does.
     */
    public Bytes trim() {
        int start = 0;
        int end = length;
        while (start < end && (bytes[offset + start] & 0xFF) <= ' ') {
            start++;
        }
        while (end > start && (bytes[offset + end - 1] & 0xFF) <= ' ') {
            end--;
        }
        // Returns this very object when nothing is trimmed, so the result may be the receiver and
        // not a new view.
        return start == 0 && end == length ? this : subBytes(start, end);
    }

    /**
     * Splits the value at every {@code separator} and adds the parts (views sharing the array) to
     * {@code container}. n separators always give n + 1 parts, so "a,,b," gives "a", "", "b", "".
     */
    public void splitTo(byte separator, List<Bytes> container) {
        int start = 0;
        for (int i = 0; i < length; i++) {
            if (bytes[offset + i] == separator) {
                container.add(subBytes(start, i));
                start = i + 1;
            }
        }
        // The part after the last separator is always added, so an empty value gives one empty
        // part.
        container.add(subBytes(start, length));
    }

    /**
     * Iterates over the parts of the value between the separators, as {@link #splitTo(byte, List)} gives them.
     */
    public Iterator<Bytes> split(byte separator) {
        return new BytesSplitter(separator).init(this);
    }

    /**
     * Empties the value (the array is released).
     */
    public Bytes reset() {
        this.bytes = EmptyArray.BYTE;
        this.offset = 0;
        this.length = 0;
        return this;
    }

    /**
     * Moves the range within the same array.
     *
     * @param offset the new start in the array
     * @param length the new length
     */
    public Bytes reset(int offset, int length) {
        // The new range is checked against the current array, not against the old range.
        Assert.checkByteArrayBounds(this.bytes, offset, length);
        this.offset = offset;
        this.length = length;
        return this;
    }

    /**
     * Points the value at a range of another array (shared).
     */
    public Bytes reset(byte[] bytes, int offset, int length) {
        return reset(bytes, offset, length, false);
    }

    /**
     * Points the value at a range of another array.
     *
     * @param detach {@code true} copies the range, {@code false} shares the array
     */
    public Bytes reset(byte[] bytes, int offset, int length, boolean detach) {
        Assert.checkByteArrayBounds(bytes, offset, length);
        set(bytes, offset, length, detach);
        return this;
    }

    /**
     * Gets a copy of the value that shares nothing with this one.
     */
    public Bytes detach() {
        return new Bytes(bytes, offset, length, true, false);
    }

    /**
     * Gets a stream for reading the value; it shares the array.
     */
    public ByteStream toByteStream() {
        return new ByteStream(bytes, offset, length);
    }

    // binary values

    /**
     * Reads the value as one byte.
     */
    public byte decodeByte() {
        requireLength(1);
        return bytes[offset];
    }

    /**
     * Reads the value as a little-endian short (2 bytes).
     */
    public short decodeShort() {
        requireLength(2);
        // Bytes 0x34 0x12 give 0x1234.
        return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8);
    }

    /**
     * Reads the value as a little-endian int (4 bytes).
     */
    public int decodeInt() {
        requireLength(4);
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * Reads the value as a little-endian long (8 bytes).
     */
    public long decodeLong() {
        requireLength(8);
        long value = 0;
        // Walks from the highest byte down, so bytes[offset] ends up as the lowest 8 bits.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFFL);
        }
        return value;
    }

    /**
     * Reads the value as one varint that fits an int.
     *
     * @throws NumberFormatException if the bytes are not one varint or the value overflows an int
     */
    public int decodeVarInt32() {
        long value = decodeVarInt64();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new NumberFormatException("Failed to convert " + length + " bytes to a varInt32 value: value overflow");
        }
        return (int) value;
    }

    /**
     * Reads the value as one varint.
     *
     * @throws NumberFormatException if the bytes are not exactly one varint
     */
    public long decodeVarInt64() {
        // The length read from the first byte must equal the whole length, so trailing bytes or a
        // short value are rejected.
        if (length == 0 || VarIntCodec.getDecodedLength(bytes[offset]) != length) {
            throw new NumberFormatException("Failed to convert " + length + " bytes to a varInt64 value: invalid length");
        }
        return VarIntCodec.decode0(bytes, offset, length);
    }

    private void requireLength(int expected) {
        if (length != expected) {
            // expected << 3 turns bytes into bits for the message: 4 gives "32-bit".
            throw new NumberFormatException("Failed to convert " + length + " bytes to a " + (expected << 3) + "-bit value");
        }
    }

    // text values

    /**
     * Parses the decimal text as a byte.
     */
    public byte toByte() {
        long value = toLong();
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new NumberFormatException("Value out of range for byte: \"" + this + "\"");
        }
        return (byte) value;
    }

    /**
     * Parses the decimal text as a short.
     */
    public short toShort() {
        long value = toLong();
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new NumberFormatException("Value out of range for short: \"" + this + "\"");
        }
        return (short) value;
    }

    /**
     * Parses the decimal text as an int.
     */
    public int toInt() {
        long value = toLong();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new NumberFormatException("Value out of range for int: \"" + this + "\"");
        }
        return (int) value;
    }

    /**
     * Parses the decimal text (an optional sign and digits) as a long.
     *
     * @throws NumberFormatException if the text is not an integer or overflows a long
     */
    public long toLong() {
        if (length == 0) {
            throw new NumberFormatException("For input string: \"\"");
        }

        int i = 0;
        boolean negative = false;
        byte first = bytes[offset];
        if (first == '-' || first == '+') {
            negative = first == '-';
            i++;
            // A lone sign has no digits and is rejected.
            if (length == 1) {
                throw new NumberFormatException("For input string: \"" + this + "\"");
            }
        }

        // Accumulated negatively, so that Long.MIN_VALUE is reachable.
        long value = 0;
        for (; i < length; i++) {
            int digit = bytes[offset + i] - '0';
            // Checked before multiplying, so value * 10 - digit never passes Long.MIN_VALUE. For
            // "9223372036854775808" the last step still passes and yields Long.MIN_VALUE, which
            // the positive branch below rejects.
            if (digit < 0 || digit > 9 || value < (Long.MIN_VALUE + digit) / 10) {
                throw new NumberFormatException("For input string: \"" + this + "\"");
            }
            value = value * 10 - digit;
        }

        if (negative) {
            return value;
        }
        if (value == Long.MIN_VALUE) {
            throw new NumberFormatException("For input string: \"" + this + "\"");
        }
        return -value;
    }

    /**
     * Parses the text as a float; see {@link #toDouble()}.
     */
    public float toFloat() {
        return (float) toDouble();
    }

    /**
     * Parses the text as a double, as {@link Double#parseDouble(String)} does. The missing-value marks of text
     * tables (empty, ".", "NA") give NaN.
     *
     * @throws NumberFormatException for any other text that is not a number
     */
    public double toDouble() {
        // Empty, "." and "NA" in any case give NaN before parsing; every other text is parsed as
        // Java parses a double literal.
        if (length == 0 || valueEquals((byte) '.') || equalsIgnoreCase(NA)) {
            return Double.NaN;
        }
        return Double.parseDouble(toString());
    }

    /**
     * Decodes the bytes as UTF-8 text.
     */
    @Override
    public String toString() {
        return toString(StandardCharsets.UTF_8);
    }

    /**
     * Decodes the bytes as text of the given charset.
     */
    public String toString(Charset charset) {
        return new String(bytes, offset, length, charset);
    }

    /**
     * Two values are equal when they hold the same bytes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bytes)) return false;
        return valueEquals((Bytes) o);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < length; i++) {
            // Uses signed bytes, giving the same hash as Arrays.hashCode over the range. The hash
            // follows the current range, so a value used as a map key must not be reset.
            hash = 31 * hash + bytes[offset + i];
        }
        return hash;
    }
}
