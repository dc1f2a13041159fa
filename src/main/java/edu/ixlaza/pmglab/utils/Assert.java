package edu.ixlaza.pmglab.utils;

/**
 * Checks of conditions that the code relies on.
 */
public final class Assert {
    private Assert() {
    }

    /**
     * Checks a condition.
     *
     * @param condition the condition that must hold
     * @throws IllegalStateException if the condition does not hold
     */
    public static void that(boolean condition) {
        // A failure with no message of its own gets this default.
        that(condition, "Assertion failed");
    }

    /**
     * Checks a condition.
     *
     * @param condition the condition that must hold
     * @param message   the message of the exception
     * @throws IllegalStateException if the condition does not hold
     */
    public static void that(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Checks that [off, off + len) is a range of the array.
     *
     * @throws NullPointerException      if the array is null
     * @throws IndexOutOfBoundsException if the range is not inside the array
     */
    public static void checkByteArrayBounds(byte[] bytes, int off, int len) {
        // This is checked before bytes.length is read, so the exception carries this message.
        if (bytes == null) {
            throw new NullPointerException("byte array is null");
        }
        // Written as off > length - len, not off + len > length, so that a large off + len cannot
        // overflow int and pass the check.
        if (off < 0 || len < 0 || off > bytes.length - len) {
            throw new IndexOutOfBoundsException("Range [" + off + ", " + off + " + " + len + ") out of bounds for length " + bytes.length);
        }
    }
}
