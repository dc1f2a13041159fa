package edu.ixlaza.pmglab.bytecode;

import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.utils.Assert;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * A flexible and efficient byte stream implementation that supports read/write operations,
 * auto-expansion, and various data type serialization/deserialization.
 * <p>This class provides a comprehensive set of utilities for byte manipulation, including:</p>
 * <ul>
 *   <li>Reading and writing primitive types (int, long, float, double, etc.)</li>
 *   <li>Reading and writing variable-length integers</li>
 *   <li>String encoding and decoding</li>
 *   <li>Stream reading and writing operations</li>
 *   <li>Auto-expansion capabilities</li>
 * </ul>
 * <p>The class uses an exponential growth strategy for expanding its internal buffer,
 * optimizing for both memory usage and performance. It also includes optimizations for
 * small arrays and maintains extensibility with checks for maximum array sizes.</p>
 */
public final class ByteStream {
    /**
     * An empty, non-extensible byte stream instance.
     * This instance has a zero-length buffer and cannot be resized.
     */
    public static final ByteStream EMPTY = new ByteStream(0, false);
    /**
     * One 8192-byte stream per thread, created on first use and reused afterwards.
     */
    private static final ThreadLocal<ByteStream> POOL = ThreadLocal.withInitial(() -> new ByteStream(8192));
    private final boolean extensible;
    private byte[] bytes;
    private int offset;
    /**
     * Pointer to the current read position in the byte array.
     */
    private int rp = 0; // The read position.
    /**
     * Pointer to the current write position in the byte array.
     * Indicates the location where the next byte will be written.
     */
    private int wp = 0; // The write position.

    /**
     * Creates an extensible ByteStream with default position settings.
     * <p>This is a convenience constructor equivalent to {@code new ByteStream(0, true)}.
     */
    public ByteStream() {
        this(0, true);
    }

    /**
     * Creates a ByteStream with a specified extensible property.
     *
     * @param extensible Determines whether the ByteStream can dynamically expand its buffer.
     *                   When set to {@code true}, the ByteStream automatically resizes its underlying
     *                   array when more space is needed. When set to {@code false}, attempts to write
     *                   beyond the current buffer capacity will throw an {@link IndexOutOfBoundsException}.
     */
    public ByteStream(boolean extensible) {
        this(0, extensible);
    }

    /**
     * @param initsize The initial size of the internal byte array.
     *                 <p>
     *                 Use a size of 0 if the actual size is unknown at this point.
     */
    public ByteStream(int initsize) {
        this(initsize, true); // Resizable by default
    }

    /**
     * Constructor for creating a new byte stream with a specified initial size or automatic determination if size is unknown.
     *
     * @param initsize   The initial size of the internal byte array.
     *                   <p>
     *                   Use a size of 0 if the actual size is unknown at this point.
     * @param extensible Indicates whether the array is extensible or fixed size.
     */
    public ByteStream(int initsize, boolean extensible) {
        // A size of 0 shares the empty array, so nothing is allocated until the first write. A
        // negative size makes new byte[] throw NegativeArraySizeException.
        this.bytes = initsize == 0 ? EmptyArray.BYTE : new byte[initsize];
        this.extensible = extensible;
    }

    /**
     * Creates a ByteStream by wrapping an existing byte array with a specified offset and length.
     *
     * @param bytes  The byte array to be wrapped. A reference to this array is kept, and modifications 
     *               to the array will be reflected in the ByteStream.
     * @param off    The starting position in the array from which the ByteStream wraps data.
     * @param len    The number of bytes to include in the ByteStream. The length, along with the offset, 
     *               must not exceed the bounds of the array.
     */
    public ByteStream(byte[] bytes, int off, int len) {
        this(bytes, off, len, true);
    }

    /**
     * Creates a ByteStream by wrapping an existing byte array with a specified offset, length, and extensibility.
     *
     * @param bytes      The byte array to be wrapped. A reference to this array is kept, and changes to the 
     *                   array are reflected in the ByteStream until the buffer is reallocated.
     * @param off        The starting position in the array from which the ByteStream wraps data.
     * @param len        The number of bytes to include in the ByteStream. The length, along with the offset, 
     *                   must not exceed the bounds of the array.
     * @param extensible Indicates whether the array is extensible or fixed size.
     */
    public ByteStream(byte[] bytes, int off, int len, boolean extensible) {
        Assert.checkByteArrayBounds(bytes, off, len);
        this.bytes = bytes;
        this.offset = off;
        // The wrapped range is readable at once: rp starts at 0 and wp at len, both relative to
        // off.
        this.wp = len;
        this.rp = 0;
        this.extensible = extensible;
    }

    /**
     * Retrieves a thread-local instance of {@link ByteStream} initialized with a default size.
     * <p>
     * This method leverages a thread-local variable {@code POOL} to manage instances of
     * {@link ByteStream} for each thread, ensuring that a single instance is reused within
     * the same thread, reducing the overhead of instantiation and garbage collection.
     * </p>
     * <p>
     * If a {@link ByteStream} instance does not exist for the current thread, it is initialized
     * with a buffer size of {@code 8192} bytes.
     * </p>
     *
     * @return A {@link ByteStream} instance specific to the current thread.
     * @see ThreadLocal#withInitial(java.util.function.Supplier)
     */
    public static ByteStream getThreadInstance() {
        // Every call in a thread returns the same object, reset. A stream or Bytes view obtained
        // from an earlier call in the same thread is overwritten by the next user.
        return POOL.get().clear();
    }

    /**
     * Returns the underlying byte array of this ByteStream.
     * <p>This array may be larger than the actual data length.
     * Use {@link #offset()} and {@link #length()} to get the valid data range.
     *
     * @return the underlying byte array
     */
    public byte[] bytes() {
        return bytes;
    }

    /**
     * Returns the starting offset of the ByteStream within the underlying byte array.
     * This value indicates the position where the actual data begins.
     *
     * @return The offset of the ByteStream.
     */
    public int offset() {
        return offset;
    }

    /**
     * @return the starting offset where this ByteStream's data begins.
     * equivalent to {@link #offset()}.
     */
    public int start() {
        return offset;
    }

    /**
     * @return the length of data written in this ByteStream.
     */
    public int length() {
        return wp;
    }

    /**
     * @return the ending position (exclusive) where this ByteStream's data ends.
     * equivalent to {@code offset() + length()}.
     */
    public int end() {
        return offset + wp;
    }

    /**
     * @return the number of readable bytes remaining
     * equivalent to {@code length() - rTell()}.
     */
    public int rRemaining() {
        // Besides counting, this pulls rp back to wp whenever rp has moved past it.
        int off = wp - rp;
        if (off >= 0) return off;
        else {
            rp = wp;
            return 0;
        }
    }

    /**
     * @return the number of writable bytes remaining
     * equivalent to {@code capacity() - wTell() - offset()}.
     */
    public int wRemaining() {
        // Data starts at offset, so the bytes before it do not count as writable space.
        return bytes.length - wp - offset;
    }

    /**
     * @return the current read position
     */
    public int rTell() {
        return rp;
    }

    /**
     * @return the current write position
     */
    public int wTell() {
        return wp;
    }

    /**
     * @return the capacity of the internal buffer
     */
    public int capacity() {
        return bytes.length;
    }

    /**
     * Moves the read position.
     *
     * @param pos The position to move to. If negative, resets to 0.
     */
    public void rSeek(int pos) {
        // The read position is always clamped into [0, wp].
        if (pos < 0) rp = 0;
        else if (pos > wp) rp = wp;
        else rp = pos;
    }

    /**
     * Skips forward in the read position.
     *
     * @param numOfBytes The number of bytes to skip.
     *                   <p>
     *                   If {@code numOfBytes} is less than or equal to zero, the call is ignored. Otherwise, the read position is advanced by the given number of bytes.
     */
    public void rSkip(int numOfBytes) {
        if (numOfBytes <= 0) return;
        else rSeek(rp + numOfBytes);
    }

    /**
     * Moves the write position forward by the given number of bytes.
     *
     * @param numOfBytes The number of bytes to move forward. If 0 or negative, the method does nothing.
     */
    public void wSkip(int numOfBytes) {
        if (numOfBytes <= 0) return;
        // Ensure the internal array can accommodate the move
        wRequire(numOfBytes);
        // Update the write position
        wp += numOfBytes;
    }

    /**
     * Updates the write position to the specified location.
     *
     * @param pos The position to move the write pointer to.
     *            <ul>
     *              <li>If {@code pos} is less than or equal to 0, the write position is reset to the beginning.</li>
     *              <li>If {@code pos} is greater than the current write position, the write position is updated accordingly.</li>
     *              <li>If {@code pos} is less than the current write position, it is moved backward.</li>
     *            </ul>
     *            After updating the write position, if the read position exceeds the new write position,
     *            the read position is reset to match the write position.
     */
    public void wSeek(int pos) {
        // Update the write position
        if (pos <= 0) {
            wp = 0; // Reset to the beginning
        } else {
            // Moving backwards asks for a negative amount, which never triggers growth. Moving
            // forwards leaves whatever the buffer already held in the skipped range.
            wRequire(pos - wp); // Ensure there is enough space for the update
            wp = pos; // Move the write position
        }
        // Ensure the read position does not exceed the new write position
        if (rp > wp) {
            rp = wp;
        }
    }

    /**
     * Creates a {@link Bytes} object referencing the contents of this object.
     * <p>
     * This method wraps the current object's byte array, offset, and write position
     * into a {@link Bytes} instance. Modifications to the underlying buffer outside
     * of this object may affect the returned {@link Bytes} instance, and vice versa.
     * <p>
     * The returned {@link Bytes} instance is <em>not detached</em>, meaning that it directly
     * shares the buffer with this object.
     *
     * @return A {@link Bytes} instance representing a view of this object's byte array.
     */
    public Bytes toBytes() {
        // The view shares this buffer, so later writes, seeks or clear() on this stream can change
        // what it sees. After growth, it keeps the old array.
        return new Bytes(bytes, offset, wp, false, false);
    }

    /**
     * Returns a {@link Bytes} instance referencing the contents of this object.
     * <p>
     * If the {@code detach} parameter is set to {@code true}, the returned instance is created in detached mode.
     * Otherwise, the returned instance will reference the underlying byte array of this object directly.
     *
     * @param detach A boolean flag indicating whether to create a detached instance.
     * @return A {@link Bytes} instance representing the contents of this object.
     */
    public Bytes toBytes(boolean detach) {
        // Check if we can return the immutable empty instance for an empty object.
        if (detach && wp == 0) {
            return Bytes.EMPTY;
        }
        return new Bytes(bytes, offset, wp, detach, false);
    }

    /**
     * Fills the provided {@link Bytes} object with the contents of this object.
     *
     * @param wrapper The {@link Bytes} object to be updated. If {@code null}, a new instance is returned.
     * @return The updated or new {@link Bytes} object
     */
    public Bytes toBytes(Bytes wrapper) {
        if (wrapper == null) return toBytes();
        else return toBytes(wrapper, false);
    }

    /**
     * Fills the provided {@link Bytes} object with the contents of this object.
     *
     * @param wrapper The {@link Bytes} object to be filled or updated. Can be {@code null}.
     * @param detach  Whether the resulting {@link Bytes} object is detached from this object's buffer.
     * @return The updated or new {@link Bytes} object
     */
    public Bytes toBytes(Bytes wrapper, boolean detach) {
        if (wrapper == null) return toBytes(detach);
        else return wrapper.reset(bytes, offset, wp, detach);
    }

    /**
     * Reads a single byte from this byte stream.
     *
     * @return The next byte as an integer (0-255) or -1 if end of stream.
     */
    public int read() {
        if (rp >= wp) {
            rp = wp;  // Reset read position.
            return -1; // End of stream.
        }
        // The mask keeps every byte in 0..255, so a data byte never collides with the -1 end
        // marker.
        return bytes[offset + rp++] & 0xFF;
    }

    /**
     * Reads up to {@code dst.length} bytes from this byte stream into the given array.
     *
     * @param dst The destination array to store the read bytes.
     * @return The number of bytes read or -1 if the end of the stream is reached.
     */
    public int read(byte[] dst) {
        return read(dst, 0, dst.length);
    }

    /**
     * Reads up to {@code len} bytes from this byte stream into the given array, starting from position {@code off}.
     *
     * @param dst The destination array to store the read bytes.
     * @param off The starting position in the destination array.
     * @param len The maximum number of bytes to read.
     * @return The number of bytes read or -1 if the end of the stream is reached.
     */
    public int read(byte[] dst, int off, int len) {
        if (len == 0) return 0;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        int byteToWrite = Math.min(len, rRemaining());
        // -1 is returned only when len is positive and nothing remains. A zero len returns 0 even
        // at the end.
        if (byteToWrite == 0) return -1;
        System.arraycopy(bytes, offset + rp, dst, off, byteToWrite);
        rp += byteToWrite;
        return byteToWrite;
    }

    /**
     * Reads up to {@code n} bytes from this byte stream.
     *
     * @param n The maximum number of bytes to read.
     * @return A byte array containing the read bytes or an empty array if the end of the stream is reached.
     */
    public byte[] read(int n) {
        if (n == 0) return EmptyArray.BYTE;
        if (n < 0) throw new IllegalArgumentException(String.valueOf(n));
        int byteToWrite = Math.min(n, rRemaining());
        if (byteToWrite == 0) return EmptyArray.BYTE;
        byte[] out = new byte[byteToWrite];
        System.arraycopy(bytes, offset + rp, out, 0, byteToWrite);
        rp += byteToWrite;
        return out;
    }

    /**
     * Identifies the first occurrence of the {@code until} delimiter within this byte stream,
     * starting from the current read position.
     *
     * @param until The delimiter to search until.
     * @return If the delimiter is found, the relative position from the current read position; otherwise, returns -1.
     */
    public int find(byte until) {
        for (int i = rp; i < wp; i++) {
            // The position is relative to rp, so 0 means the delimiter is the very next byte.
            if (bytes[offset + i] == until) return i - rp;
        }
        return -1;
    }

    /**
     * Copies bytes from the current read position up to the first occurrence of {@code until} into {@code output}.
     * If the delimiter is not found, all remaining bytes are copied.
     *
     * @param output        The stream receiving the bytes.
     * @param until         The delimiter to search for.
     * @param containsUntil Whether the delimiter itself is copied as well.
     * @return {@code true} if the delimiter was found; {@code false} otherwise.
     */
    public boolean readUntil(ByteStream output, byte until, boolean containsUntil) {
        // An exhausted stream writes nothing and reports not found.
        if (rRemaining() == 0) return false;
        int j = -1;
        for (int i = rp; i < wp; i++) {
            if (bytes[offset + i] == until) {
                j = i;
                break;
            }
        }
        if (j == -1) {
            // not found
            output.write(bytes, offset + rp, wp - rp);
            rp = wp;
            return false;
        }
        // found
        if (containsUntil) {
            output.write(bytes, offset + rp, j - rp + 1);
        } else {
            output.write(bytes, offset + rp, j - rp);
        }
        // The delimiter is consumed even when it is not copied, so the next read starts after it.
        rp = j + 1;
        return true;
    }

    /**
     * Reads a variable-length encoded int from the byte array starting from the read pointer.
     *
     * @return the decoded int value.
     * @throws NumberFormatException if the value exceeds the range of an int.
     */
    public int getVarInt32() {
        long value = getVarInt64();
        // The value is decoded as 64-bit and narrowed only if it fits. The read position has
        // already moved past it even when this throws.
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) return (int) value;
        throw new NumberFormatException("Failed to convert '" + this + "' to a varInt32 value: value overflow");
    }

    /**
     * Reads a variable-length encoded long value from the byte array, starting at the read position.
     * <p>The method determines the length of the encoded value, decodes it, and updates the read position.</p>
     *
     * @return the decoded long value.
     * @throws IndexOutOfBoundsException if there are not enough bytes to read.
     */
    public long getVarInt64() {
        rRequire(1);
        // The encoded length comes from the first byte. That byte is checked for availability
        // first, then the full length is checked before decoding.
        int len = VarIntCodec.getDecodedLength(bytes[offset + rp]);
        rRequire(len);
        long value = VarIntCodec.decode0(bytes, offset + rp, len);
        rp += len;
        return value;
    }

    /**
     * Reads a boolean value from this byte stream.
     *
     * @return The boolean value read from the stream.
     * @throws NumberFormatException If the value cannot be interpreted as a boolean (not 0 or 1).
     */
    public boolean getBoolean() {
        // The check comes first so that an exhausted stream throws IndexOutOfBoundsException,
        // rather than read() returning -1 and being reported as a bad boolean.
        rRequire(1);
        int byteValue = read();
        if (byteValue == 0) return false;
        else if (byteValue == 1) return true;
        else throw new NumberFormatException("Failed to convert '" + byteValue + "' to a boolean value");
    }

    /**
     * Reads a byte value from this byte stream.
     *
     * @return The byte value read.
     */
    public byte getByte() {
        rRequire(1);
        // The byte is returned signed (-128..127), unlike read(), which returns 0..255.
        return bytes[offset + rp++];
    }

    /**
     * Reads a short value from the byte array, starting at the read position in little-endian order.
     * <p>The method reads two bytes from the array and combines them to form a short value.</p>
     *
     * @return the short value read from the byte array.
     * @throws IndexOutOfBoundsException if there are not enough bytes to read.
     */
    public short getShort() {
        rRequire(2);
        try {
            // Each byte is masked to stop sign extension; without the mask a 0x80 byte would
            // spread ones over the high bits. The finally block advances rp only after the value
            // is computed from the old position.
            return (short) ((bytes[offset + rp] & 0xFF) | (bytes[offset + rp + 1] & 0xFF) << 8);
        } finally {
            rp += 2;
        }
    }

    /**
     * Reads an int value from this byte stream.
     *
     * @return The value read.
     */
    public int getInt() {
        rRequire(4);
        try {
            return bytes[offset + rp] & 0xFF | (bytes[offset + rp + 1] & 0xFF) << 8
                    | (bytes[offset + rp + 2] & 0xFF) << 16 | (bytes[offset + rp + 3] & 0xFF) << 24;
        } finally {
            rp += 4;
        }
    }

    /**
     * Reads a long value from this byte stream.
     *
     * @return The long value read.
     */
    public long getLong() {
        rRequire(8);
        try {
            // 0xFFL makes the shifts by 32 and more happen in long arithmetic; with an int mask
            // they would wrap around within 32 bits.
            return bytes[offset + rp] & 0xFFL | (bytes[offset + rp + 1] & 0xFFL) << 8
                    | (bytes[offset + rp + 2] & 0xFFL) << 16 | (bytes[offset + rp + 3] & 0xFFL) << 24
                    | (bytes[offset + rp + 4] & 0xFFL) << 32 | (bytes[offset + rp + 5] & 0xFFL) << 40
                    | (bytes[offset + rp + 6] & 0xFFL) << 48 | (bytes[offset + rp + 7] & 0xFFL) << 56;
        } finally {
            rp += 8;
        }
    }

    /**
     * Reads a long value from the byte array, starting at the read position, and assumes a fixed length.
     * The bytes are in little-endian order; the highest bit of the last byte marks a negative value,
     * as written by {@link #putLong(long, int)}.
     *
     * @param len the number of bytes to read for the long value (must be non-negative).
     * @return the long value read from the byte array.
     * @throws IllegalArgumentException  if the length is negative.
     * @throws IndexOutOfBoundsException if there are not enough bytes to read.
     */
    public long getLong(int len) {
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        if (len == 0) return 0;
        rRequire(len);
        // The top bit of the last byte is the sign mark set by putLong(long, int). It is masked
        // off below with 0x7f, and the whole value is inverted back. For example, bytes 00 80 give
        // value 0, and ~0 = -1.
        boolean negative = (((bytes[offset + rp + len - 1] & 0xff) >> 7) & 1) == 1; // a mark for check negative
        long value = 0;
        for (int i = 0; i < len - 1; i++) {
            value |= (bytes[offset + rp + i] & 0xffL) << (i << 3);
        }
        value |= (bytes[offset + rp + len - 1] & 0x7fL) << ((len - 1) << 3);
        if (negative) {
            value = ~value;
        }
        long l = value;
        rp += len;
        return l;
    }

    /**
     * Reads a half-precision (16-bit) float value from this byte stream and converts it to a 32-bit {@code float}.
     *
     * @return The half-precision float value read from the stream, converted to a {@code float}.
     */
    public float getHalfFloat() {
        short shortBits = getShort();
        int mant = shortBits & 0x03ff; // 10 bits mantissa
        int exp = shortBits & 0x7c00; // 5 bits exponent

        // An all-ones half exponent maps to an all-ones float exponent (0xff << 10 here, << 13
        // below), so NaN and infinity stay NaN and infinity.
        if (exp == 0x7c00) {  // NaN/Inf
            exp = 0x3fc00;
        } else if (exp != 0) { // Normalized value
            // 0x1c000 is (127 - 15) << 10, which rebiases the half exponent to the float exponent
            // before the final << 13.
            exp += 0x1c000;
            if (mant == 0 && exp > 0x1c400) { // Zero mantissa above the smallest normalized exponent
                return Float.intBitsToFloat((shortBits & 0x8000) << 16 | exp << 13 | 0x03ff);
            }
        } else if (mant != 0) { // Denormalized value
            // A subnormal half is normalized by shifting the mantissa left until the implicit bit
            // (0x0400) appears, lowering the exponent one step per shift.
            exp = 0x1c400; // Normalized exponent
            do {
                mant <<= 1; // Shift mantissa
                exp -= 0x0400; // Adjust exponent
            } while ((mant & 0x0400) == 0); // Find leading bit
            mant &= 0x03ff; // Clear leading bit
        }

        return Float.intBitsToFloat((shortBits & 0x8000) << 16 | (exp | mant) << 13);
    }

    /**
     * Reads a float value from this byte stream.
     *
     * @return The float value read.
     */
    public float getFloat() {
        return Float.intBitsToFloat(getInt());
    }

    /**
     * Reads a double value from this byte stream.
     *
     * @return The double value read.
     */
    public double getDouble() {
        return Double.longBitsToDouble(getLong());
    }

    /**
     * Reads a string of specified length from this byte stream.
     *
     * @param length The length of the string to read.
     * @return The string read from the stream, or {@code null} if the length is -1.
     * @throws IllegalArgumentException If the provided length is negative and not -1.
     */
    public String getString(int length) {
        return getString(length, StandardCharsets.UTF_8);
    }

    /**
     * Reads a string of specified length from this byte stream using the specified charset.
     *
     * @param len     The length of the string to read.
     * @param charset The charset to use for decoding the string bytes.
     * @return The string read from the stream, or {@code null} if the length is -1.
     * @throws IllegalArgumentException If the provided length is negative and not -1.
     */
    public String getString(int len, Charset charset) {
        // -1 is the null marker written by putString with a length prefix.
        if (len == -1) return null;
        if (len == 0) return "";
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        rRequire(len);
        try {
            return new String(bytes, offset + rp, len, charset);
        } finally {
            rp += len;
        }
    }

    /**
     * Reads a string from this byte stream. The string length is read as a varInt32,
     * followed by that many bytes interpreted as UTF-8.
     *
     * @return The string read from the stream.
     */
    public String getString() {
        return getString(StandardCharsets.UTF_8);
    }

    /**
     * Reads a string from this byte stream. The string length is read as a varInt32,
     * followed by that many bytes interpreted using the specified charset.
     *
     * @param charset The charset to use for decoding the string bytes.
     * @return The string read from the stream.
     */
    public String getString(Charset charset) {
        // The prefix is read before the markers are checked. If the body is short, rRequire throws
        // after the prefix has already been consumed.
        int len = getVarInt32();
        if (len == -1) return null;
        if (len == 0) return "";
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        rRequire(len);
        try {
            return new String(bytes, offset + rp, len, charset);
        } finally {
            rp += len;
        }
    }

    /**
     * Reads a specified length of bytes from the ByteStream into the provided {@link Bytes} object.
     *
     * @param wrapper the {@link Bytes} object where the read data will be stored.
     * @param len     the number of bytes to read; -1 leaves the wrapper unchanged.
     * @throws IllegalArgumentException if the length is negative and not -1.
     */
    public void getBytes(Bytes wrapper, int len) {
        if (len == -1) return;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        if (len == 0) {
            wrapper.reset();
            return;
        }
        rRequire(len);
        try {
            // The wrapper shares this stream's array, so it stays valid only until this region is
            // overwritten or the buffer is replaced. A length of -1 returns before touching the
            // wrapper.
            wrapper.reset(this.bytes, offset + rp, len, false);
        } finally {
            rp += len;
        }
    }

    /**
     * Reads a specified length of bytes from the ByteStream into a new {@link Bytes} object.
     *
     * @param len the number of bytes to read.
     * @return a {@link Bytes} object referencing the read data, or {@code null} if the length is -1.
     * @throws IllegalArgumentException if the length is negative and not -1.
     */
    public Bytes getBytes(int len) {
        if (len == -1) return null;
        if (len == 0) return Bytes.EMPTY;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        rRequire(len);
        try {
            // The returned view shares this stream's array rather than copying the bytes.
            return new Bytes(this.bytes, offset + rp, len, false, false);
        } finally {
            rp += len;
        }
    }

    /**
     * Reads a byte array from the ByteStream. The length of the byte array is determined by
     * a varInt32 value read from the stream.
     *
     * @return a {@link Bytes} object containing the read data, or {@code null} if the length read is -1.
     * Returns {@link Bytes#EMPTY} if the length read is 0.
     * @throws IllegalArgumentException if the length read from the stream is negative.
     */
    public Bytes getBytes() {
        // The length prefix uses the markers written by putBytes: -1 gives null and 0 gives
        // Bytes.EMPTY.
        int len = getVarInt32();
        if (len == -1) return null;
        if (len == 0) return Bytes.EMPTY;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        rRequire(len);
        try {
            return new Bytes(this.bytes, offset + rp, len, false, false);
        } finally {
            rp += len;
        }
    }

    /**
     * Writes a single byte to the stream.
     *
     * @param element The byte to write.
     * @return The number of bytes written (always 1).
     */
    public int write(byte element) {
        wRequire(1); // Require capacity to write 1 byte.
        bytes[offset + wp++] = element;
        return 1;
    }

    /**
     * Writes a single byte to the stream.
     *
     * @param element The byte to write.
     * @return The number of bytes written (always 1).
     */
    public int write(int element) {
        wRequire(1); // Require capacity to write 1 byte.
        bytes[offset + wp++] = (byte) element;
        return 1;
    }

    /**
     * Writes an entire byte array to the stream.
     *
     * @param src The byte array to write.
     * @return The number of bytes written (equal to src.length).
     */
    public int write(byte[] src) {
        return write(src, 0, src.length);
    }

    /**
     * Writes a {@link Bytes} object to this stream.
     *
     * @param bytes  The {@link Bytes} object to write.
     * @return int number of bytes written (equal to bytes.length()).
     * @throws NullPointerException If the provided {@link Bytes} is {@code null}.
     */
    public int write(Bytes bytes) {
        return write(bytes.bytes(), bytes.offset(), bytes.length());
    }

    /**
     * Writes a specified length of bytes from an array to the stream.
     *
     * @param src The source byte array.
     * @param off The starting offset in the source array.
     * @param len The number of bytes to write.
     * @return int number of bytes written (equal to len).
     */
    public int write(byte[] src, int off, int len) {
        if (len == 0) return 0;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        wRequire(len); // Ensure capacity for writing `len` bytes.
        // A single byte is stored directly, avoiding an arraycopy call.
        if (len == 1) {
            bytes[offset + wp++] = src[off];
        } else {
            System.arraycopy(src, off, bytes, offset + wp, len);
            wp += len; // Update the write position.
        }
        return len;
    }

    /**
     * Transfers data from an input stream to this byte stream.
     *
     * @param input The input stream to read from.
     * @param len   The number of bytes to transfer.
     * @return number of bytes transferred (at most len),
     * {@code 0} = len == 0,
     * {@code -1} = can not gets bytes from the {@code input}.
     * @throws IOException              If an I/O error occurs while reading from the input stream.
     * @throws IllegalArgumentException If the provided length is negative.
     */
    public int transferFrom(InputStream input, int len) throws IOException {
        if (len == 0) return 0;
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        wRequire(len);
        int total = 0, gets;
        // InputStream.read may return fewer bytes than asked, so this loops until len bytes have
        // arrived or the input ends. All len bytes were reserved up front, so read can write
        // straight into the array.
        while (len > 0 && (gets = input.read(bytes, offset + wp, len)) != -1) {
            len -= gets;
            total += gets;
            wp += gets;
        }
        // -1 means the input ended before any byte arrived. A partial transfer returns its count
        // instead.
        if (total == 0) return -1;
        return total;
    }

    /**
     * Writes a string to the stream using UTF-8 encoding.
     *
     * @param src The string to write.
     * @return The number of bytes written.
     */
    public int writeChar(String src) {
        return writeChar(src, StandardCharsets.UTF_8);
    }

    /**
     * Writes a string to the stream using the specified charset.
     *
     * @param src     The string to write.
     * @param charset The charset to use for encoding the string.
     * @return The number of bytes written.
     */
    public int writeChar(String src, Charset charset) {
        final int len = src.length();
        if (len == 0) {
            return 0; // Return immediately if the string is empty.
        }
        // ASCII-only strings are written one byte per char whatever the charset is. The charset is
        // used only once a char above 127 is met. At that point wp is rewound, and the whole
        // string is re-encoded over the bytes already written.
        int markPointer = wp;
        wRequire(len); // Require capacity for writing `len` characters.
        for (int i = 0; i < len; i++) {
            char c = src.charAt(i);
            if (c > 127) { // Non-ASCII character detected.
                wp = markPointer; // Reset the write pointer to the original position.
                return write(src.getBytes(charset)); // Re-encode using the charset.
            }
            bytes[offset + wp++] = (byte) c;
        }
        // All characters were ASCII, return the number of bytes written.
        return len;
    }

    /**
     * Writes a boolean value to the stream.
     *
     * @param value The boolean value to write.
     * @return The number of bytes written.
     */
    public int writeChar(boolean value) {
        if (value) {
            // Efficiently write "true" without a method call
            wRequire(4);
            bytes[offset + wp++] = 't';
            bytes[offset + wp++] = 'r';
            bytes[offset + wp++] = 'u';
            bytes[offset + wp++] = 'e';
            return 4;
        } else {
            // Efficiently write "false" without a method call
            wRequire(5);
            bytes[offset + wp++] = 'f';
            bytes[offset + wp++] = 'a';
            bytes[offset + wp++] = 'l';
            bytes[offset + wp++] = 's';
            bytes[offset + wp++] = 'e';
            return 5;
        }
    }

    /**
     * Writes an integer value to the stream.
     *
     * @param value The integer value to write.
     * @return The number of bytes written.
     */
    public int writeChar(int value) {
        // The digit count is computed first, so capacity is reserved before toASCII writes
        // directly into the array.
        int length = ASCIIUtility.decimalStringLength(value);
        wRequire(length); // Ensure enough space for the string.
        length = ASCIIUtility.toASCII(value, bytes, offset + wp);
        wp += length; // Move the write pointer.
        return length; // Return the number of bytes written.
    }

    /**
     * Writes a long value to the stream.
     *
     * @param value The long value to write.
     * @return The number of bytes written.
     */
    public int writeChar(long value) {
        int length = ASCIIUtility.decimalStringLength(value);
        wRequire(length); // Ensure enough space for the string.
        length = ASCIIUtility.toASCII(value, bytes, offset + wp);
        wp += length; // Move the write pointer.
        return length; // Return the number of bytes written.
    }

    /**
     * Writes a floating-point number to the stream.
     *
     * @param value The double value to write.
     * @return The number of bytes written.
     */
    public int writeChar(double value) {
        return writeChar(value, null);
    }

    /**
     * Writes a floating-point number to the stream with optional formatting.
     *
     * @param value     The double value to write.
     * @param formatter The DecimalFormat instance for custom formatting, or null for default ASCII conversion.
     * @return The number of bytes written.
     */
    public int writeChar(double value, DecimalFormat formatter) {
        // Special handling for zero and NaN values.
        if (value == 0) {
            // Directly write '0' for zero values.
            wRequire(1);
            bytes[offset + wp++] = '0';
            return 1;
        } else if (Double.isNaN(value)) {
            // Directly write "NaN" for NaN values.
            wRequire(3);
            bytes[offset + wp++] = 'N';
            bytes[offset + wp++] = 'a';
            bytes[offset + wp++] = 'N';
            return 3;
        }

        // If no formatter is provided, use default ASCII conversion.
        if (formatter == null) {
            return write(ASCIIUtility.toASCII(value));
        }

        // Use the provided formatter to write the value.
        return putString(formatter.format(value), StandardCharsets.US_ASCII, false);
    }

    /**
     * Writes a boolean value to the byte array, starting at the write position.
     * <p>If the boolean value is {@code true}, the value {@code 1} is written, otherwise {@code 0}.</p>
     *
     * @param booleanValue the boolean value to write (true or false).
     */
    public int putBoolean(boolean booleanValue) {
        wRequire(1);
        bytes[offset + wp++] = booleanValue ? (byte) 1 : (byte) 0;
        return 1;
    }

    /**
     * Writes a single byte value to the byte array, starting at the write position.
     *
     * @param b the byte value to write.
     */
    public int putByte(byte b) {
        wRequire(1);
        bytes[offset + wp++] = b;
        return 1;
    }

    /**
     * Writes a short value to the byte array, starting at the write position.
     * <p>The short value is written in little-endian format, with the least significant byte (LSB) first.</p>
     *
     * @param value the short value to write.
     */
    public int putShort(short value) {
        wRequire(2);
        // Little-endian order: for example, 0x1234 is written as 34 12, matching getShort.
        bytes[offset + wp++] = (byte) (value & 0xFF);
        bytes[offset + wp++] = (byte) ((value >> 8) & 0xFF);
        return 2;
    }

    /**
     * Writes an int value to the byte array, starting at the write position.
     * <p>The int value is written in little-endian format, with the least significant byte (LSB) first.</p>
     *
     * @param value the int value to write.
     */
    public int putInt(int value) {
        wRequire(4);
        bytes[offset + wp++] = (byte) (value & 0xFF);
        bytes[offset + wp++] = (byte) ((value >> 8) & 0xFF);
        bytes[offset + wp++] = (byte) ((value >> 16) & 0xFF);
        bytes[offset + wp++] = (byte) ((value >> 24) & 0xFF);
        return 4;
    }

    /**
     * Writes a long value to the byte array, starting at the write position.
     * The long value is written in little-endian order, where the least significant byte is written first.
     *
     * @param value the long value to be written to the byte array.
     */
    public int putLong(long value) {
        wRequire(8);
        bytes[offset + wp++] = (byte) (value & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 8) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 16) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 24) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 32) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 40) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 48) & 0xFFL);
        bytes[offset + wp++] = (byte) ((value >> 56) & 0xFFL);
        return 8;
    }

    /**
     * Writes a long value to the byte array with a fixed number of bytes.
     * Negative values are stored bitwise inverted, with the highest bit of the last byte set as the sign mark.
     *
     * @param value the long value to be written.
     * @param len   the number of bytes to write for the long value.
     * @return the total count of written bytes.
     * @throws IllegalArgumentException if the length is negative.
     */
    public int putLong(long value, int len) {
        // Fixed-width signed format: a negative value is stored bitwise inverted and then marked
        // by setting the top bit of the last byte. For example, putLong(-1, 2) inverts to 0 and
        // writes 00 80, and putLong(5, 2) writes 05 00. A value therefore round-trips through
        // getLong(int) only if its magnitude, or its inverse for negatives, fits in 8*len-1 bits.
        // For example, putLong(200, 1) writes C8, which reads back as -73.
        if (len < 0) throw new IllegalArgumentException(String.valueOf(len));
        if (len == 0) return 0;
        wRequire(len);
        boolean negative = value < 0;
        if (negative) {
            value ^= 0xFFFFFFFFFFFFFFFFL;
        }
        for (int i = 0; i < len; i++) {
            // Bytes are written little-endian from the low end; any bits above len bytes are
            // dropped.
            bytes[offset + wp + i] = (byte) ((value >> (i << 3)) & 0xffL);
        }
        if (negative) {
            bytes[offset + wp + len - 1] |= 0x80;
        }
        wp += len;
        return len;
    }

    /**
     * Write a double value in half-precision floating point format.
     *
     * @param value the double value to write
     */
    public int putHalfFloat(double value) {
        return putHalfFloat((float) value);
    }

    /**
     * Write a float value in half-precision floating point format (16-bit).
     *
     * @param value the float value to write
     */
    public int putHalfFloat(float value) {
        int fbits = Float.floatToIntBits(value);
        int sign = fbits >>> 16 & 0x8000;

        // Adding 0x1000 rounds the 23-bit float mantissa at the 13 bits dropped when keeping the
        // 10-bit half mantissa. A carry may bump the exponent, which the range checks below catch.
        int val = (fbits & 0x7FFFFFFF) + 0x1000; // round by adding 0x1000 (4096)

        // 0x47800000 is the bit pattern of 65536.0f, the first magnitude past the half range. If
        // the unrounded value was already there, the result is infinity, or NaN/Inf with its top
        // mantissa bits kept. If only rounding pushed it there, the result saturates to 0x7BFF
        // (65504).
        if (val >= 0x47800000) { // Value at or above the half float range after rounding
            if ((fbits & 0x7FFFFFFF) >= 0x47800000) {
                if (val < 0x7F800000) { // Too large finite value: infinity
                    return putShort((short) (sign | 0x7C00));
                }
                return putShort((short) (sign | 0x7C00 | ((fbits & 0x007FFFFF) >>> 13))); // NaN/Inf
            }
            return putShort((short) (sign | 0x7BFF)); // Largest finite half float value
        }

        // 0x38800000 is 2^-14, the smallest normal half. Subtracting 0x38000000 (112 << 23)
        // rebiases the exponent from 127 to 15, and >>> 13 drops the extra mantissa bits.
        if (val >= 0x38800000) { // Value fits in normalized half float range
            return putShort((short) (sign | val - 0x38000000 >>> 13));
        }

        // 0x33000000 is 2^-25, half of the smallest subnormal half (2^-24). Anything below it
        // rounds to a signed zero.
        if (val < 0x33000000) { // Value is too small to represent
            return putShort((short) sign); // Return zero with sign
        }

        // Handling subnormal values
        val = (fbits & 0x7FFFFFFF) >>> 23;
        return putShort((short) (sign | ((fbits & 0x007FFFFF | 0x00800000) + (0x00800000 >>> val - 102) >>> 126 - val)));
    }

    /**
     * Writes a float value to the byte array, starting at the write position.
     * <p>The float value is first converted to its int representation using {@link Float#floatToIntBits(float)},
     * and then written as an int in little-endian format.</p>
     *
     * @param value the float value to write.
     * @return int number of bytes put.
     */
    public int putFloat(float value) {
        return putInt(Float.floatToIntBits(value));
    }

    /**
     * Writes a double value to the byte array, starting at the write position.
     * <p>The double value is first converted to its long representation using {@link Double#doubleToLongBits(double)},
     * and then written as a long in little-endian format.</p>
     *
     * @param value the double value to write.
     */
    public int putDouble(double value) {
        return putLong(Double.doubleToLongBits(value));
    }


    /**
     * Writes a string to this byte stream. If {@code withLength} is true,
     * the string's length is written as a varInt32 followed by the string bytes.
     * The string is encoded using UTF-8. If the string contains only ASCII,
     * it is written directly; otherwise, it's re-encoded to UTF-8.
     *
     * @param string     The string to write.
     * @param withLength Flag indicating whether the length prefix is needed.
     * @return number of bytes put into this object.
     * @throws NullPointerException if the string is null and {@code withLength} is false.
     */
    public int putString(String string, boolean withLength) {
        return putString(string, StandardCharsets.UTF_8, withLength);
    }

    /**
     * Writes a string to this byte stream using a specified charset. If {@code withLength} is true,
     * the string's length is written as a varInt32 followed by the string bytes.
     * Non-ASCII characters are encoded using the specified charset.
     *
     * @param string     The string to write.
     * @param charset    The charset to use for encoding the string.
     * @param withLength Flag indicating whether the length prefix is needed.
     * @return number of bytes put into this object.
     * @throws NullPointerException if the string is null and {@code withLength} is false.
     */
    public int putString(String string, Charset charset, boolean withLength) {
        if (withLength) {
            // -1 is the null marker that getString(Charset) and getString(int, Charset) turn back
            // into null. An empty string writes just the prefix 0.
            if (string == null) return putVarInt32(-1);
            else {
                if (string.length() == 0) return putVarInt32(0);
                int markPointer = wp;
                // Reserves room for the length prefix plus one byte per char. That is enough only
                // while every char is ASCII; the non-ASCII path reserves again through write().
                wRequire(string.length() + 5); // Ensures capacity is sufficient, considering max varInt32 length
                // The prefix is the char count, which equals the byte count only while all chars
                // are ASCII. On the first char above 127, the bytes written so far are discarded
                // and the prefix is redone with the encoded byte count. For example, "héllo" has 5
                // chars but is 6 bytes in UTF-8.
                putVarInt32(string.length()); // Write string length
                for (int i = 0; i < string.length(); i++) {
                    char c = string.charAt(i);
                    if (c > 127) {
                        // Non-ASCII detected, re-encode using specified charset
                        wp = markPointer;
                        byte[] data = ASCIIUtility.toASCII(string, charset);
                        return putVarInt32(data.length) + write(data);
                    }
                    bytes[offset + wp++] = (byte) c; // Write ASCII character
                }
                // Covers the prefix bytes plus one byte per ASCII char.
                return wp - markPointer;
            }
        } else return writeChar(string, charset);
    }

    /**
     * Writes a chunk of bytes to this byte stream. If {@code withLength} is true,
     * the chunk's length is written as a varInt32 followed by the actual bytes.
     *
     * @param bytes      The chunk of bytes to write.
     * @param withLength Flag indicating whether the length prefix is needed.
     * @return number of bytes put into this object.
     * @throws NullPointerException if the chunk is null and {@code withLength} is false.
     */
    public int putBytes(Bytes bytes, boolean withLength) {
        if (withLength) {
            // -1 and 0 are the markers that getBytes() turns back into null and Bytes.EMPTY.
            if (bytes == null) return putVarInt32(-1);
            else if (bytes.length() == 0) return putVarInt32(0);
            else return putVarInt32(bytes.length()) + write(bytes);
        } else return write(bytes);
    }

    public int putVarInt32(int longValue) {
        // The space reserved here for a varInt32 is taken before encodeTo writes directly into the
        // array. The encoder's return value, not 5, is what advances wp.
        wRequire(5);
        int length = VarIntCodec.encodeTo(longValue, bytes, offset + wp);
        wp += length;
        return length;
    }

    /**
     * Writes a long value to the byte array, starting at the write position.
     * The long value is written as a varInt64, which encodes the value using variable-length encoding.
     *
     * @param value the long value to be written to the byte array.
     */
    public int putVarInt64(long value) {
        // Same as putVarInt32, with 9 bytes reserved for a varInt64.
        wRequire(9);
        int length = VarIntCodec.encodeTo(value, bytes, offset + wp);
        wp += length;
        return length;
    }

    /**
     * Ensures that at least {@code n} bytes of space are available for writing in the array.
     *
     * @param n The required number of available bytes.
     */
    public void wRequire(int n) {
        // Check remaining capacity
        int remaining = wRemaining();
        if (remaining < n) {
            // A fixed-size stream, including EMPTY and a stream wrapping a caller's array with
            // extensible false, throws here instead of growing.
            if (!extensible)
                throw new IndexOutOfBoundsException("Requested space " + n + " exceeds available space " + remaining + ", and the array is not extensible");
            // Check for overflow when allocating new space
            if (bytes.length == 2147483645) {
                throw new OutOfMemoryError("Cannot allocate more space: requested array size exceeds JVM limit (maximum length is 2147483645)");
            }
            // Calculate the exact size needed
            long exactSize = this.bytes.length + (n - remaining);

            long newSize;
            // Check size and use appropriate growth strategy
            if (exactSize <= 1048576L) {
                // Double for small arrays (up to 1MB)
                newSize = exactSize *= 2;
            } else if (exactSize <= 134217728L) {
                // Increase by half for medium arrays (1MB to 128MB)
                newSize = exactSize + (exactSize >> 1);
            } else {
                // Increase by 25% for large arrays (128MB and up)
                newSize = exactSize + (exactSize >> 2);
            }

            // Keep the new size between 8 and the maximum array length
            newSize = ValueUtils.valueOf(newSize, 8L, 2147483645L);

            // Create a new array and copy the old data into it
            byte[] newBytes = new byte[(int) newSize];
            // The whole array is copied from index 0, not from offset, so offset and every
            // position stay valid in the new array. Bytes views made earlier keep referencing the
            // old array.
            System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
            bytes = newBytes;
        }
    }

    /**
     * Ensures that at least {@code n} bytes are available for reading.
     *
     * @param n The required number of readable bytes.
     * @throws IndexOutOfBoundsException If fewer than {@code n} bytes are available for reading.
     */
    public void rRequire(int n) {
        int remaining = wp - rp;
        if (remaining < n) {
            throw new IndexOutOfBoundsException("Requested " + n + " bytes, but only " + remaining + " bytes remaining");
        }
    }

    public ByteStream clear() {
        // The buffer is kept for reuse, but offset also returns to 0. A stream that wrapped a
        // range of a larger array starts writing at index 0 of that array afterwards.
        this.offset = 0;
        this.wp = 0;
        this.rp = 0;
        return this;
    }

    /**
     * Closes this ByteStream by resetting its positions and dropping its buffer.
     * After calling this method, the stream should not be used for further read or write operations.
     */
    public void close() {
        this.offset = 0;
        this.wp = 0;
        this.rp = 0;
        // After the buffer is dropped, an extensible stream allocates a new one on its next write,
        // while a fixed-size stream throws.
        this.bytes = EmptyArray.BYTE;
    }
}
