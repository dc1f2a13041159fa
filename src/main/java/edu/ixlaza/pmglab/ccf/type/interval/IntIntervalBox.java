/*
 * Holds an int interval and converts it between text of the form start~end and two varints, start
 * then end. An open side is stored as Integer.MIN_VALUE for the start or Integer.MAX_VALUE for the
 * end. toBytes treats those values as open again and prints only the tilde for that side. Null or
 * empty input resets the box through init, and a null value encodes to no bytes.
 */
package edu.ixlaza.pmglab.ccf.type.interval;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.interval.IntInterval;

public class IntIntervalBox extends GenericBox<IntInterval, IntIntervalBox> {
    public IntIntervalBox set(int min, int max) {
        this.value = new IntInterval(min, max);
        return this;
    }

    @Override
    public IntIntervalBox newInstance() {
        return new IntIntervalBox();
    }

    @Override
    public IntIntervalBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf("~");
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new IntInterval(Integer.MIN_VALUE, Integer.MAX_VALUE);
                    } else {
                        this.value = new IntInterval(Integer.MIN_VALUE, Integer.parseInt(chars.substring(index + 1)));
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new IntInterval(Integer.parseInt(chars.substring(0, index)), Integer.MAX_VALUE);
                } else {
                    this.value = new IntInterval(Integer.parseInt(chars.substring(0, index)), Integer.parseInt(chars.substring(index + 1)));
                }
            } else {
                this.value = new IntInterval(Integer.parseInt(chars), Integer.MAX_VALUE);
            }
        }

        return this;
    }

    @Override
    public IntIntervalBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf((byte) '~');
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new IntInterval(Integer.MIN_VALUE, Integer.MAX_VALUE);
                    } else {
                        this.value = new IntInterval(Integer.MIN_VALUE, chars.subBytes(index + 1).toInt());
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new IntInterval(chars.subBytes(0, index).toInt(), Integer.MAX_VALUE);
                } else {
                    this.value = new IntInterval(chars.subBytes(0, index).toInt(), chars.subBytes(index + 1).toInt());
                }
            } else {
                this.value = new IntInterval(chars.toInt(), Integer.MAX_VALUE);
            }

            return this;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null)
            return 0;

        return container.putVarInt32(this.value.start()) + container.putVarInt32(this.value.end());
    }

    @Override
    public Bytes encode() {
        if (this.value == null)
            return Bytes.EMPTY;

        // Writes both varints into a cleared temporary stream and returns them through
        // toBytes(true).
        ByteStream container = temps.get().clear();
        container.putVarInt32(this.value.start());
        container.putVarInt32(this.value.end());

        return container.toBytes(true);
    }

    @Override
    public IntIntervalBox decode(Bytes container) {
        // Empty input mirrors the empty encoding of a null value.
        if (container.length() == 0) {
            init();
            return this;
        }

        ByteStream reader = container.toByteStream();
        // Java evaluates arguments left to right, so the first varint read is the start and the
        // second the end, matching the write order.
        IntInterval returns = new IntInterval(reader.getVarInt32(), reader.getVarInt32());

        // The varint length varies, so no fixed size can be checked; instead any bytes left after
        // the two values are rejected.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        reader.close();
        this.value = returns;
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null)
            return Bytes.EMPTY;
        if (this.value.start() == Integer.MIN_VALUE) {
            if (this.value.end() == Integer.MAX_VALUE) {
                return Bytes.byteToBytes((byte) '~');
            } else {
                ByteStream builder = temps.get().clear();
                builder.write('~');
                builder.writeChar(this.value.end());

                return builder.toBytes(true);
            }
        } else {
            ByteStream builder = temps.get().clear();
            if (this.value.end() == Integer.MAX_VALUE) {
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
