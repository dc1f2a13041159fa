/*
 * Holds one long interval and converts it between a text form and a compact binary form. Text is
 * parsed by the two char2Object overloads and written by toBytes. In that text, "~" separates the
 * bounds and also stands for a missing bound, which is stored as Long.MIN_VALUE or Long.MAX_VALUE.
 * The binary form is written by encodeTo or encode and read by decode, and holds the start and
 * then the end as two variable-length 64-bit integers. A null value encodes to nothing, and empty
 * input to any reader resets the box through init.
 */
package edu.ixlaza.pmglab.ccf.type.interval;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.interval.LongInterval;

/**
 * Each element in the range is a long type;
 * a missing bound is written as "~" and stored as Long.MIN_VALUE / Long.MAX_VALUE
 */
public class LongIntervalBox extends GenericBox<LongInterval, LongIntervalBox> {
    /**
     * Stores the bounds exactly as given; nothing here checks that min is not greater than max.
     */
    public LongIntervalBox set(long min, long max) {
        value = new LongInterval(min, max);
        return this;
    }

    @Override
    public LongIntervalBox newInstance() {
        return new LongIntervalBox();
    }

    @Override
    public LongIntervalBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            // Only the first "~" is located, so any second one stays in a substring handed to
            // Long.parseLong, which then throws NumberFormatException.
            int index = chars.indexOf("~");

            if (index != -1) {
                // A leading tilde means no lower bound: "~" alone gives the full range, and "~10"
                // gives [Long.MIN_VALUE, 10].
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new LongInterval(Long.MIN_VALUE, Long.MAX_VALUE);
                    } else {
                        this.value = new LongInterval(Long.MIN_VALUE, Long.parseLong(chars.substring(index + 1)));
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new LongInterval(Long.parseLong(chars.substring(0, index)), Long.MAX_VALUE);
                } else {
                    // Both bounds are present, so "3~8" splits into 3 and 8.
                    this.value = new LongInterval(Long.parseLong(chars.substring(0, index)), Long.parseLong(chars.substring(index + 1)));
                }
            } else {
                // A bare number with no tilde is read as open-ended, so "7" yields [7,
                // Long.MAX_VALUE], the same result as "7~".
                this.value = new LongInterval(Long.parseLong(chars), Long.MAX_VALUE);
            }
        }

        return this;
    }

    @Override
    public LongIntervalBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        }

        // Runs the same case analysis as the String overload, but on raw bytes; the detach flag is
        // not consulted.
        int index = chars.indexOf((byte) '~');
        if (index != -1) {
            if (index == 0) {
                if (chars.length() == 1) {
                    this.value = new LongInterval(Long.MIN_VALUE, Long.MAX_VALUE);
                } else {
                    this.value = new LongInterval(Long.MIN_VALUE, chars.subBytes(index + 1).toLong());
                }
            } else if (index == chars.length() - 1) {
                this.value = new LongInterval(chars.subBytes(0, index).toLong(), Long.MAX_VALUE);
            } else {
                this.value = new LongInterval(chars.subBytes(0, index).toLong(), chars.subBytes(index + 1).toLong());
            }
        } else {
            this.value = new LongInterval(chars.toLong(), Long.MAX_VALUE);
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        // Returns the number of bytes appended, which is the sum of the two varint lengths,
        // written start first and end second.
        return container.putVarInt64(this.value.start()) + container.putVarInt64(this.value.end());
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();
        container.putVarInt64(this.value.start());
        container.putVarInt64(this.value.end());
        return container.toBytes(true);
    }

    @Override
    public LongIntervalBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
            return this;
        }
        ByteStream reader = container.toByteStream();
        // Java evaluates arguments left to right, so the first varint read becomes the start and
        // the second the end, matching the order encodeTo writes them.
        LongInterval returns = new LongInterval(reader.getVarInt64(), reader.getVarInt64());
        // Bytes left over after the two values mean the input was not exactly one encoded
        // interval, so it is rejected and value is left unchanged.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        this.value = returns;
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // Mirrors char2Object, where a start of Long.MIN_VALUE is shown as a leading "~" with no
        // number; an explicit Long.MIN_VALUE bound therefore prints the same way and reads back
        // unchanged.
        if (this.value.start() == Long.MIN_VALUE) {
            if (this.value.end() == Long.MAX_VALUE) {
                return Bytes.byteToBytes((byte) '~');
            }

            ByteStream builder = temps.get().clear();
            builder.write('~');
            builder.writeChar(this.value.end());
            return builder.toBytes(true);
        } else {
            ByteStream builder = temps.get().clear();
            // An end of Long.MAX_VALUE prints as "start~", so [7, Long.MAX_VALUE] becomes "7~",
            // which char2Object parses back to the same interval.
            if (this.value.end() == Long.MAX_VALUE) {
                builder.writeChar(this.value.start());
                builder.write('~');
            } else {
                builder.writeChar(this.value.start());
                builder.write('~');
                builder.writeChar(this.value.end());
            }

            return builder.toBytes(true);
        }
    }
}
