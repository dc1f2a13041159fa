/*
 * Holds a double interval and converts it between text of the form start~end and a binary form of
 * two doubles, start then end. A NaN bound marks an open side. The text parsers produce NaN for a
 * missing side, and toBytes omits a NaN side but keeps the tilde. Null or empty input resets the
 * box through init, and a null value encodes to no bytes. decode accepts only 0 or exactly 16
 * bytes.
 */
package edu.ixlaza.pmglab.ccf.type.interval;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.interval.DoubleInterval;

public class DoubleIntervalBox extends GenericBox<DoubleInterval, DoubleIntervalBox> {
    public DoubleIntervalBox set(double min, double max) {
        this.value = new DoubleInterval(min, max);
        return this;
    }

    @Override
    public DoubleIntervalBox newInstance() {
        return new DoubleIntervalBox();
    }

    @Override
    public DoubleIntervalBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf("~");
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new DoubleInterval(Double.NaN, Double.NaN);
                    } else {
                        this.value = new DoubleInterval(Double.NaN, Double.parseDouble(chars.substring(index + 1)));
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new DoubleInterval(Double.parseDouble(chars.substring(0, index)), Double.NaN);
                } else {
                    this.value = new DoubleInterval(Double.parseDouble(chars.substring(0, index)), Double.parseDouble(chars.substring(index + 1)));
                }
            } else {
                this.value = new DoubleInterval(Double.parseDouble(chars), Double.NaN);
            }
        }

        return this;
    }

    @Override
    public DoubleIntervalBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf((byte) '~');
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new DoubleInterval(Double.NaN, Double.NaN);
                    } else {
                        this.value = new DoubleInterval(Double.NaN, chars.subBytes(index + 1).toDouble());
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new DoubleInterval(chars.subBytes(0, index).toDouble(), Double.NaN);
                } else {
                    this.value = new DoubleInterval(chars.subBytes(0, index).toDouble(), chars.subBytes(index + 1).toDouble());
                }
            } else {
                this.value = new DoubleInterval(chars.toDouble(), Double.NaN);
            }

            return this;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null)
            return 0;

        return container.putDouble(this.value.start()) + container.putDouble(this.value.end());
    }

    @Override
    public Bytes encode() {
        if (this.value == null)
            return Bytes.EMPTY;

        // Writes the two doubles into a cleared temporary stream and returns them through
        // toBytes(true).
        ByteStream container = temps.get().clear();
        container.putDouble(this.value.start());
        container.putDouble(this.value.end());

        return container.toBytes(true);
    }

    @Override
    public DoubleIntervalBox decode(Bytes container) {
        // Empty input mirrors the empty encoding of a null value.
        if (container.length() == 0) {
            init();
            return this;
        }

        if (container.length() != 16) {
            throw new CCFCodingException("Invalid input length");
        }

        ByteStream reader = container.toByteStream();
        // Java evaluates arguments left to right, so the first double read is the start and the
        // second the end, matching the write order.
        this.value = new DoubleInterval(reader.getDouble(), reader.getDouble());
        reader.close();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null)
            return Bytes.EMPTY;

        if (Double.isNaN(this.value.start())) {
            if (Double.isNaN(this.value.end())) {
                return Bytes.byteToBytes((byte) '~');
            } else {
                ByteStream builder = temps.get().clear();
                builder.write('~');
                builder.writeChar(this.value.end());

                return builder.toBytes(true);
            }
        } else {
            ByteStream builder = temps.get().clear();
            if (Double.isNaN(this.value.end())) {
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
