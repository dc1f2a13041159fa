/*
 * Holds a float interval and converts it between text of the form start~end and a binary form of
 * two floats, start then end. A NaN bound marks an open side. The text parsers produce NaN for a
 * missing side, and toBytes omits a NaN side but keeps the tilde. Null or empty input resets the
 * box through init, and a null value encodes to no bytes. decode accepts only 0 or exactly 8
 * bytes.
 */
package edu.ixlaza.pmglab.ccf.type.interval;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.interval.FloatInterval;

public class FloatIntervalBox extends GenericBox<FloatInterval, FloatIntervalBox> {
    public FloatIntervalBox set(float min, float max) {
        this.value = new FloatInterval(min, max);
        return this;
    }

    @Override
    public FloatIntervalBox newInstance() {
        return new FloatIntervalBox();
    }

    @Override
    public FloatIntervalBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf("~");
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new FloatInterval(Float.NaN, Float.NaN);
                    } else {
                        this.value = new FloatInterval(Float.NaN, Float.parseFloat(chars.substring(index + 1)));
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new FloatInterval(Float.parseFloat(chars.substring(0, index)), Float.NaN);
                } else {
                    this.value = new FloatInterval(Float.parseFloat(chars.substring(0, index)), Float.parseFloat(chars.substring(index + 1)));
                }
            } else {
                this.value = new FloatInterval(Float.parseFloat(chars), Float.NaN);
            }
        }

        return this;
    }

    @Override
    public FloatIntervalBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            int index = chars.indexOf((byte) '~');
            if (index != -1) {
                if (index == 0) {
                    if (chars.length() == 1) {
                        this.value = new FloatInterval(Float.NaN, Float.NaN);
                    } else {
                        this.value = new FloatInterval(Float.NaN, chars.subBytes(index + 1).toFloat());
                    }
                } else if (index == chars.length() - 1) {
                    this.value = new FloatInterval(chars.subBytes(0, index).toFloat(), Float.NaN);
                } else {
                    this.value = new FloatInterval(chars.subBytes(0, index).toFloat(), chars.subBytes(index + 1).toFloat());
                }
            } else {
                this.value = new FloatInterval(chars.toFloat(), Float.NaN);
            }

            return this;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null)
            return 0;

        return container.putFloat(this.value.start()) + container.putFloat(this.value.end());
    }

    @Override
    public Bytes encode() {
        if (this.value == null)
            return Bytes.EMPTY;

        // Writes the two floats into a cleared temporary stream and returns them through
        // toBytes(true).
        ByteStream container = temps.get().clear();
        container.putFloat(this.value.start());
        container.putFloat(this.value.end());

        return container.toBytes(true);
    }

    @Override
    public FloatIntervalBox decode(Bytes container) {
        // Empty input mirrors the empty encoding of a null value.
        if (container.length() == 0) {
            init();
            return this;
        }

        if (container.length() != 8) {
            throw new CCFCodingException("Invalid input length");
        }

        ByteStream reader = container.toByteStream();
        // Java evaluates arguments left to right, so the first float read is the start and the
        // second the end, matching the write order.
        this.value = new FloatInterval(reader.getFloat(), reader.getFloat());
        reader.close();
        return this;
    }

    @Override
    public Bytes toBytes() {
        if (this.value == null)
            return Bytes.EMPTY;

        // A float widens to double for Double.isNaN, and NaN stays NaN, so this matches a float
        // NaN check.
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
