package edu.ixlaza.pmglab.io.text.writer;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;

/**
 * How the values of a line are put together, the reverse of a
 * {@link edu.ixlaza.pmglab.io.text.reader.Separator}.
 */
public enum Joiner {
    /**
     * Values separated by single tabs.
     */
    TAB((byte) '\t');

    final byte delimiter;

    Joiner(byte delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Writes the values, delimited, to output; a null value is written as an empty field.
     */
    public void join(Iterable<?> values, ByteStream output) {
        // No delimiter goes before the first value, so n values give n - 1 delimiters, and no
        // values write nothing.
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                output.write(delimiter);
            }
            first = false;

            // Bytes are written as they are; other values are written as their toString text.
            if (value instanceof Bytes) {
                output.write((Bytes) value);
            } else if (value != null) {
                output.writeChar(value.toString());
            }
        }
    }
}
