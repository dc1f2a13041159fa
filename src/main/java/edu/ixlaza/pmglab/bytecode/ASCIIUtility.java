package edu.ixlaza.pmglab.bytecode;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between numbers or strings and their ASCII (text) bytes.
 */
public final class ASCIIUtility {
    private ASCIIUtility() {
    }

    /**
     * Gets the number of chars of the decimal text of a value, including the '-' of a negative value.
     */
    public static int decimalStringLength(long value) {
        // -Long.MIN_VALUE overflows back to itself, so its length is given directly: 19 digits
        // plus '-'.
        if (value == Long.MIN_VALUE) {
            return 20;
        }

        int length = 1;
        if (value < 0) {
            length++;
            value = -value;
        }

        while (value >= 10) {
            value /= 10;
            length++;
        }
        return length;
    }

    /**
     * Writes the decimal text of a value into {@code dst} starting at {@code off}. The caller makes sure that
     * {@link #decimalStringLength(long)} bytes fit.
     *
     * @return the number of bytes written
     */
    public static int toASCII(long value, byte[] dst, int off) {
        int length = decimalStringLength(value);
        // The same overflow rules out the digit loop, so its text is copied from Long.toString.
        if (value == Long.MIN_VALUE) {
            byte[] text = Long.toString(value).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, dst, off, text.length);
            return text.length;
        }

        if (value < 0) {
            dst[off] = '-';
            value = -value;
        }

        // Digits are filled from the last position backwards.
        int index = off + length - 1;
        // A do-while writes at least one digit, so 0 gives "0".
        do {
            dst[index--] = (byte) ('0' + (value % 10));
            value /= 10;
        } while (value != 0);
        return length;
    }

    /**
     * Gets the decimal text of a value (of any integral type).
     */
    public static byte[] toASCII(long value) {
        byte[] out = new byte[decimalStringLength(value)];
        toASCII(value, out, 0);
        return out;
    }

    /**
     * Gets the text of a double value, as {@link Double#toString(double)} gives it.
     */
    public static byte[] toASCII(double value) {
        return Double.toString(value).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Encodes a string with the given charset.
     */
    public static byte[] toASCII(String value, Charset charset) {
        return value.getBytes(charset);
    }
}
