package edu.ixlaza.pmglab.bytecode;

/**
 * Variable-length integer coding used by {@link ByteStream#putVarInt32(int)}, {@link ByteStream#putVarInt64(long)}
 * and the boxes of the CCF types.
 * <p>
 * A value is first zigzag-mapped ({@code 0, -1, 1, -2, ...} to {@code 0, 1, 2, 3, ...}), so that small negative
 * values such as the {@code -1} null marker stay short. The mapped value is then written with a length prefix in
 * the first byte: the number of leading one bits of the first byte is the number of bytes that follow it.
 * <pre>
 *   0xxxxxxx                       1 byte,  7 bits
 *   10xxxxxx xxxxxxxx              2 bytes, 14 bits
 *   ...
 *   11111110 xxxxxxxx * 7          8 bytes, 56 bits
 *   11111111 xxxxxxxx * 8          9 bytes, 64 bits
 * </pre>
 * The payload bits are stored big-endian: the bits left in the first byte are the highest ones. Every int takes
 * at most 5 bytes and every long at most 9 bytes, and an int decodes to the same value whether it was written as
 * a varInt32 or as a varInt64.
 */
public final class VarIntCodec {
    private VarIntCodec() {
    }

    /**
     * Encodes a value into a new array.
     *
     * @param value the value to encode
     * @return the encoded bytes (1 to 9 bytes)
     */
    public static byte[] encode(long value) {
        byte[] out = new byte[encodedLength(value)];
        encodeTo(value, out, 0);
        return out;
    }

    /**
     * Encodes a value into {@code dst} starting at {@code off}. The caller makes sure that there is room for it
     * (5 bytes for an int, 9 bytes for a long).
     *
     * @param value the value to encode
     * @param dst   the target array
     * @param off   the position of the first byte
     * @return the number of bytes written
     */
    public static int encodeTo(long value, byte[] dst, int off) {
        // Zigzag mapping: value >> 63 is all ones for a negative value, so 0, -1, 1, -2 become 0,
        // 1, 2, 3.
        long zigzag = (value << 1) ^ (value >> 63);
        int len = encodedLength(value);
        if (len == 9) {
            dst[off] = (byte) 0xFF;
            for (int i = 1; i < 9; i++) {
                // The 9-byte form has no payload bits in its 0xFF first byte; the 8 bytes that
                // follow hold the 64 bits, highest byte first.
                dst[off + i] = (byte) (zigzag >>> ((8 - i) << 3));
            }
            return 9;
        }

        // The first byte holds len - 1 one bits, a zero bit and the highest 8 - len payload bits.
        int prefix = (0xFF00 >> (len - 1)) & 0xFF;
        // Example: 100 has zigzag 200 (0xC8, 8 bits), so len is 2 and prefix is 0x80. The bytes
        // are 0x80 | (200 >>> 8) = 0x80 and then 0xC8. zigzag >>> ((len - 1) << 3) always fits in
        // the 8 - len free bits, because len is chosen so that bits <= 7 * len.
        dst[off] = (byte) (prefix | (int) (zigzag >>> ((len - 1) << 3)));
        for (int i = 1; i < len; i++) {
            dst[off + i] = (byte) (zigzag >>> ((len - 1 - i) << 3));
        }
        return len;
    }

    /**
     * Gets the total length of an encoded value from its first byte.
     *
     * @param first the first byte of the encoded value
     * @return the number of bytes of the encoded value, 1 to 9
     */
    public static int getDecodedLength(byte first) {
        // ~first & 0xFF has 24 + (the leading one bits of first) leading zeros, so subtracting 23
        // gives the ones + 1. Example: 0x80 gives 25 - 23 = 2, and 0xFF gives 32 - 23 = 9.
        return Integer.numberOfLeadingZeros(~first & 0xFF) - 23;
    }

    /**
     * Decodes a value of known length without checks; {@code len} must be the value of
     * {@link #getDecodedLength(byte)} for {@code src[off]}.
     *
     * @param src the source array
     * @param off the position of the first byte
     * @param len the encoded length
     * @return the decoded value
     */
    public static long decode0(byte[] src, int off, int len) {
        long zigzag;
        if (len == 9) {
            zigzag = 0;
        } else {
            // Keeps the payload bits after the len - 1 one bits and the zero bit: len 2 masks with
            // 0x3F.
            zigzag = src[off] & (0xFF >>> len);
        }
        for (int i = 1; i < len; i++) {
            zigzag = (zigzag << 8) | (src[off + i] & 0xFFL);
        }
        // Undoes the zigzag: 3 gives 1 ^ -1 = -2, and 2 gives 1 ^ 0 = 1.
        return (zigzag >>> 1) ^ -(zigzag & 1);
    }

    private static int encodedLength(long value) {
        long zigzag = (value << 1) ^ (value >> 63);
        int bits = 64 - Long.numberOfLeadingZeros(zigzag);
        // n bytes carry 7 * n bits up to 8 bytes; the 9-byte form carries all 64 bits.
        int len = bits == 0 ? 1 : (bits + 6) / 7;
        // Any zigzag of 57 or more bits would give 9 or 10 here, and all of these take the 9-byte
        // form.
        return Math.min(len, 9);
    }
}
