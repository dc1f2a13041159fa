/*
 * Converts 32-bit integers between Java objects and a compact variable-length byte form, one value
 * at a time or as delta-coded blocks. encodeVarInt32 packs a value into 1 to 5 bytes whose first
 * byte holds a sign bit and a length marker. getVarIntCodingLength reads that marker back, and
 * decodeVarInt32 needs the byte count it returns to rebuild the value. The block encoder from
 * getMultipleValueEncoder writes each value through encode as its difference from the previous
 * one, and flush appends an element count and a flag byte. decodeMultipleValue reads that trailer
 * from the end, then sums the deltas back into absolute values.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArrayEncoder;
import edu.ixlaza.pmglab.easytools.ValueUtils.Value2Text;
import edu.ixlaza.pmglab.easytools.ValueUtils.ValueDecoder;
import edu.ixlaza.pmglab.easytools.ValueUtils.ValueEncoder;

/**
 * Variable-length 32-bit integer field type
 */
enum VarInt32Type implements FieldType {
    /**
     * The single shared instance holds no mutable state; block state lives in each encoder that
     * getMultipleValueEncoder creates.
     */
    INSTANCE;

    /**
     * These bounds equal Integer.MIN_VALUE and Integer.MAX_VALUE. encode and toIntValue use them
     * to range-check wider integers, and the 5-byte decode uses them to check its result.
     */
    static final int MIN = -2147483648;
    static final int MAX = 2147483647;

    @Override
    public String toString() {
        return "varint32";
    }

    @Override
    public Object parseValue(String string) {
        // Integer.parseInt accepts only base-10 text within int range and throws
        // NumberFormatException otherwise, so encode("3000000000") fails here.
        return Integer.parseInt(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        // encode uses this ByteCode conversion to turn a ByteCode argument into a number before
        // encoding it.
        return bytecode.toInt();
    }

    /**
     * Integer is encoded directly, and other non-floating Number types are encoded after a long
     * range check. Float and Double are rejected even when integral, so 3.0 throws. A null
     * argument passes every instanceof test and reaches getClass() in the last branch, which
     * throws NullPointerException.
     */
    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Integer) {
            return ByteCode.unmodifiableByteCode(encodeVarInt32((int) object));
        } else if (object instanceof Number) {
            Number value = (Number) object;

            if (object instanceof Float || object instanceof Double) {
                throw new NumberFormatException(object + " cannot be cast to varInt32");
            } else {
                // Example: Long 5000000000 exceeds MAX and throws, while Long 7 passes and encodes
                // exactly like Integer 7.
                if (value.longValue() >= MIN && value.longValue() <= MAX) {
                    return ByteCode.unmodifiableByteCode(encodeVarInt32(value.intValue()));
                } else {
                    throw new NumberFormatException("Value out of range [" + VarInt32Type.MIN + ", " + VarInt32Type.MAX + "]. Value:\"" + object + "\" Radix:10");
                }
            }
        } else if (object instanceof String) {
            // parseValue(String) returns an Integer, so this recursive call always takes the first
            // branch.
            return (ByteCode) encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return (ByteCode) encode(parseValue((ByteCode) object));
        } else {
            throw new NumberFormatException(object.getClass() + " cannot be cast to varInt32");
        }
    }

    /**
     * Only the leading bytes are read: the first byte fixes the width, that many bytes from the
     * start are decoded, and any bytes after them are ignored.
     */
    @Override
    public Object decode(ByteCode byteCode) {
        return decodeVarInt32(byteCode.unsafeGetBytes(),
                byteCode.unsafeGetStart(),
                getVarIntCodingLength(byteCode.unsafeGetBytes(), byteCode.unsafeGetStart()));
    }

    @Override
    public Object getMissingValue() {
        // The missing value 0 encodes to a single byte taken from the CONSTANTS table.
        return 0;
    }

    /**
     * This follows the same acceptance rules as encode but returns a plain int, so the block
     * encoder can subtract the previous value before encoding.
     */
    private int toIntValue(Object object) {
        if (object instanceof Integer) {
            return (int) object;
        } else if (object instanceof Number) {
            Number value = (Number) object;

            if (object instanceof Float || object instanceof Double) {
                throw new NumberFormatException(object + " cannot be cast to varInt32");
            } else {
                if (value.longValue() >= MIN && value.longValue() <= MAX) {
                    return value.intValue();
                } else {
                    throw new NumberFormatException("Value out of range [" + VarInt32Type.MIN + ", " + VarInt32Type.MAX + "]. Value:\"" + object + "\" Radix:10");
                }
            }
        } else if (object instanceof String) {
            return (int) parseValue((String) object);
        } else if (object instanceof ByteCode) {
            return (int) parseValue((ByteCode) object);
        } else {
            throw new NumberFormatException(object.getClass() + " cannot be cast to varInt32");
        }
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        // Each encoder owns its own cache and delta state. encode never checks full(), so callers
        // must ask full() before adding a value.
        return new FieldValueEncoder() {
            int elementNum = 0;
            int lastValue = 0;
            // Five bytes per element covers the longest varint32 form, so a block of worst-case
            // values fits the initial size.
            final VolumeByteStream cache = new VolumeByteStream(4 + 5 * maxElementNum);

            @Override
            public int encode(Object value) {
                // Each value is stored as its difference from the previous one, starting from 0,
                // so 100, 103, 101 become 100, 3 and -2 in 2, 1 and 1 bytes. int subtraction wraps
                // on overflow, and the decoder's int addition wraps back the same way.
                int intValue = toIntValue(value);
                // write delta value
                int length = this.cache.write(VarInt32Type.this.encode(intValue - lastValue));
                lastValue = intValue;
                elementNum++;
                return length;
            }

            @Override
            public boolean full() {
                // Either budget ends the block. Because the test is >=, the value that pushes the
                // cache past maxMemory has already been written.
                return cache.size() >= maxMemory || elementNum >= maxElementNum;
            }

            @Override
            public ByteCode flush() {
                // decodeMultipleValue reads this trailer back: elementNum in realSizeIdentify + 1
                // bytes, then one flag byte. Bit 0 of the flag marks a delta varint array and bits
                // 1-2 hold realSizeIdentify, so an identifier of 1 gives a 2-byte count followed
                // by flag 3.
                int realSizeIdentify = BaseArrayEncoder.getSizeIdentify(elementNum);

                cache.write(ValueEncoder.encode(elementNum, realSizeIdentify + 1));
                cache.write(1 + (realSizeIdentify << 1));

                // flush leaves the cache and counters as they are; reset() must run before the
                // encoder starts another block.
                return cache.toByteCode();
            }

            @Override
            public int encodedElementNum() {
                return elementNum;
            }

            @Override
            public int encodedMemory() {
                return cache.size();
            }

            @Override
            public void reset() {
                // lastValue must return to 0 because decodeMultipleValue starts every block's
                // running sum at 0; a stale value would shift every decoded element.
                this.cache.reset();
                elementNum = 0;
                lastValue = 0;
            }

            @Override
            public void close() {
                this.cache.close();
            }
        };
    }

    @Override
    public Object[] decodeMultipleValue(ByteCode encodedSequence) {
        // A null or zero-length sequence yields an empty array, and no trailer is read.
        if (encodedSequence == null || encodedSequence.length() == 0) {
            return new Object[0];
        }

        try {
            byte[] cache = encodedSequence.unsafeGetBytes();
            int offset = encodedSequence.unsafeGetStart();
            int length = encodedSequence.unsafeGetLength();

            // last byte is array flag
            int magicCode = cache[offset + length - 1];

            int elementNum;
            // Bits 1-2 of the flag give the count width minus one. Each case reads the count just
            // before the flag and trims length so only the delta bytes remain. Example: flag 3
            // gives identifier 1, so the count comes from the two bytes before the flag and length
            // drops by 3.
            int realSizeIdentify = (magicCode >> 1) & 0x3;
            switch (realSizeIdentify) {
                case 0x0:
                    // Masking with 0xFF reads the single count byte as unsigned, 0 to 255.
                    elementNum = ValueDecoder.decodeByte(cache[offset + length - 2]) & 0xFF;
                    length = length - 2;
                    break;
                case 0x1:
                    elementNum = ValueDecoder.decodeShort(cache[offset + length - 3],
                            cache[offset + length - 2]) & 0xFFFF;
                    length = length - 3;
                    break;
                case 0x2:
                    elementNum = (int) (ValueDecoder.decode(cache[offset + length - 4],
                            cache[offset + length - 3],
                            cache[offset + length - 2]) & 0xFFFFFF);
                    length = length - 4;
                    break;
                case 0x3:
                    elementNum = ValueDecoder.decodeInt(cache[offset + length - 5],
                            cache[offset + length - 4],
                            cache[offset + length - 3],
                            cache[offset + length - 2]);
                    length = length - 5;
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            Integer[] returns = new Integer[elementNum];
            int lastValue = 0;

            // Only a flag with bit 0 set is understood; any other flag is rejected.
            if ((magicCode & 0x1) == 1) {
                // VarInt array, values are stored as deltas
                int seek = offset, index = 0;
                int varIntLength;
                // Byte position drives the loop, not elementNum. Each element's width comes from
                // its own first byte, and the running sum turns each delta back into an absolute
                // value.
                while (seek < offset + length) {
                    returns[index] = lastValue + decodeVarInt32(cache,
                            seek,
                            (varIntLength = getVarIntCodingLength(cache, seek)));
                    lastValue = returns[index];
                    seek += varIntLength;
                    index += 1;
                }
                return returns;
            } else {
                throw new UnsupportedOperationException();
            }
        } catch (Exception | Error e) {
            throw new UnsupportedOperationException("Illegal encoding sequence exception");
        }
    }

    @Override
    public ByteCode toText(Object value) {
        if (value == null) {
            return ByteCode.EMPTY;
        }

        // The cast accepts only Integer, so a Long argument throws ClassCastException.
        return ByteCode.unmodifiableByteCode(Value2Text.int2bytes((Integer) value));
    }

    /**
     * Values from -32 to 31 come from the table at index intValue + 32, so -32 maps to entry 0 and
     * 31 to entry 63. A negative value is folded to -(v + 1): -1 becomes 0 and MIN becomes MAX
     * with no overflow, and bit 0 then records the sign.
     */
    public static byte[] encodeVarInt32(int intValue) {
        if (intValue >= -32 && intValue <= 31) {
            return CONSTANTS[intValue + 32];
        }

        boolean sign;
        if (sign = intValue < 0) {
            intValue = -(intValue + 1);
        }

        // 2-byte, 3-byte, 4-byte, 5-byte
        if (intValue <= 8191) {
            // The 2-byte form holds up to 13 payload bits behind a 3-bit header with marker 01
            // above the sign. Example: 100 packs to (100 << 3) | 2 = 802. decodeVarInt32 treats
            // the first byte as least significant, so bytes 34 then 3 give 4 + 96 = 100. -100
            // folds to 99 and packs to 795.
            return ValueEncoder.encode((intValue << 3) | 0x2 | (sign ? 1 : 0), 2);
        } else if (intValue <= 2097151) {
            // The 3-byte form holds up to 21 payload bits with marker 10.
            return ValueEncoder.encode((intValue << 3) | 0x4 | (sign ? 1 : 0), 3);
        } else if (intValue <= 268435455) {
            // The 4-byte form holds up to 28 payload bits behind a 4-bit header. The long cast is
            // needed because 268435455 << 4 overflows int.
            return ValueEncoder.encode((long) intValue << 4 | 0x6 | (sign ? 1 : 0), 4);
        } else {
            // The 5-byte form uses a 5-bit header and covers every remaining int, including MIN
            // after folding.
            return ValueEncoder.encode((long) intValue << 5 | 0x1e | (sign ? 1 : 0), 5);
        }
    }

    /**
     * Here magicCode is the byte count from getVarIntCodingLength, not the raw header, and any
     * count outside 1-5 falls through to the exception. Bit 0 of the first byte selects the
     * negative branch, which undoes the folding by returning -(m + 1).
     */
    public static int decodeVarInt32(byte[] src, int offset, int magicCode) {
        if ((src[offset] & 0x1) == 0x1) {
            switch (magicCode) {
                case 0x1:
                    return -((((src[offset] & 0xFF) >> 3) + 1));
                case 0x2:
                    return -((((src[offset] & 0xFF) >> 3) + ((src[offset + 1] & 0xFF) << 5) + 1));
                case 0x3:
                    return -(((src[offset] & 0xFF) >> 3) +
                            ((src[offset + 1] & 0xFF) << 5) +
                            ((src[offset + 2] & 0xFF) << 13) + 1);
                case 0x4:
                    return -(((src[offset] & 0xFF) >> 4) +
                            ((src[offset + 1] & 0xFF) << 4) +
                            ((src[offset + 2] & 0xFF) << 12) +
                            ((src[offset + 3] & 0xFF) << 20) + 1);
                case 0x5:
                    // Five bytes carry 35 payload bits, more than an int holds, so the sum is
                    // taken as a long and checked against MIN before narrowing.
                    long decode = -((((src[offset] & 0xFF) >> 5) + ((src[offset + 1] & 0xFF) << 3) +
                            ((src[offset + 2] & 0xFF) << 11) +
                            ((src[offset + 3] & 0xFF) << 19) +
                            ((src[offset + 4] & 0xFFL) << 27) + 1));

                    if (decode < MIN) {
                        throw new NumberFormatException(decode + " cannot be cast to varInt32");
                    }

                    return (int) decode;
            }
        } else {
            switch (magicCode) {
                case 0x1:
                    return (src[offset] & 0xFF) >> 3;
                case 0x2:
                    return ((src[offset] & 0xFF) >> 3) + ((src[offset + 1] & 0xFF) << 5);
                case 0x3:
                    return ((src[offset] & 0xFF) >> 3) +
                            ((src[offset + 1] & 0xFF) << 5) +
                            ((src[offset + 2] & 0xFF) << 13);
                case 0x4:
                    return ((src[offset] & 0xFF) >> 4) +
                            ((src[offset + 1] & 0xFF) << 4) +
                            ((src[offset + 2] & 0xFF) << 12) +
                            ((src[offset + 3] & 0xFF) << 20);
                case 0x5:
                    // This long sum is checked against MAX, so a stored 2147483648 throws instead
                    // of wrapping.
                    long decode = ((src[offset] & 0xFF) >> 5) + ((src[offset + 1] & 0xFF) << 3) +
                            ((src[offset + 2] & 0xFF) << 11) +
                            ((src[offset + 3] & 0xFF) << 19) +
                            ((src[offset + 4] & 0xFFL) << 27);

                    if (decode > MAX) {
                        throw new NumberFormatException(decode + " cannot be cast to varInt32");
                    }

                    return (int) decode;
            }
        }
        throw new UnsupportedOperationException();
    }

    /* Pre-encoded single-byte values for -32 ... 31 */
    public static final byte[][] CONSTANTS = {
            {(byte) 0b11111001}, // 249
            {(byte) 0b11110001}, // 241
            {(byte) 0b11101001}, // 233
            {(byte) 0b11100001}, // 225
            {(byte) 0b11011001}, // 217
            {(byte) 0b11010001}, // 209
            {(byte) 0b11001001}, // 201
            {(byte) 0b11000001}, // 193
            {(byte) 0b10111001}, // 185
            {(byte) 0b10110001}, // 177
            {(byte) 0b10101001}, // 169
            {(byte) 0b10100001}, // 161
            {(byte) 0b10011001}, // 153
            {(byte) 0b10010001}, // 145
            {(byte) 0b10001001}, // 137
            {(byte) 0b10000001}, // 129
            {(byte) 0b01111001}, // 121
            {(byte) 0b01110001}, // 113
            {(byte) 0b01101001}, // 105
            {(byte) 0b01100001}, // 97
            {(byte) 0b01011001}, // 89
            {(byte) 0b01010001}, // 81
            {(byte) 0b01001001}, // 73
            {(byte) 0b01000001}, // 65
            {(byte) 0b00111001}, // 57
            {(byte) 0b00110001}, // 49
            {(byte) 0b00101001}, // 41
            {(byte) 0b00100001}, // 33
            {(byte) 0b00011001}, // 25
            {(byte) 0b00010001}, // 17
            {(byte) 0b00001001}, // 9
            {(byte) 0b00000001}, // 1
            {(byte) 0b00000000}, // 0
            {(byte) 0b00001000}, // 8
            {(byte) 0b00010000}, // 16
            {(byte) 0b00011000}, // 24
            {(byte) 0b00100000}, // 32
            {(byte) 0b00101000}, // 40
            {(byte) 0b00110000}, // 48
            {(byte) 0b00111000}, // 56
            {(byte) 0b01000000}, // 64
            {(byte) 0b01001000}, // 72
            {(byte) 0b01010000}, // 80
            {(byte) 0b01011000}, // 88
            {(byte) 0b01100000}, // 96
            {(byte) 0b01101000}, // 104
            {(byte) 0b01110000}, // 112
            {(byte) 0b01111000}, // 120
            {(byte) 0b10000000}, // 128
            {(byte) 0b10001000}, // 136
            {(byte) 0b10010000}, // 144
            {(byte) 0b10011000}, // 152
            {(byte) 0b10100000}, // 160
            {(byte) 0b10101000}, // 168
            {(byte) 0b10110000}, // 176
            {(byte) 0b10111000}, // 184
            {(byte) 0b11000000}, // 192
            {(byte) 0b11001000}, // 200
            {(byte) 0b11010000}, // 208
            {(byte) 0b11011000}, // 216
            {(byte) 0b11100000}, // 224
            {(byte) 0b11101000}, // 232
            {(byte) 0b11110000}, // 240
            {(byte) 0b11111000} // 248
    };

    /**
     * The total width is derived from the first byte alone. Above the sign bit, low bits 00, 01
     * and 10 mean 1 to 3 bytes, binary 011 means 4 and 1111 means 5, and these patterns never
     * overlap. The >>> acts on a sign-extended byte but leaves intact the low bits that the masks
     * read. Any other header throws.
     */
    public static byte getVarIntCodingLength(byte[] src, int offset) {
        // the coding length is marked by the low bits of the first byte (above the sign bit)
        int magicCode = src[offset] >>> 1;
        switch (magicCode & 0x03) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
        }

        if ((magicCode & 0x07) == 0x3) {
            return 4;
        } else if ((magicCode & 0x0F) == 0xF) {
            return 5;
        }

        throw new UnsupportedOperationException();
    }
}
