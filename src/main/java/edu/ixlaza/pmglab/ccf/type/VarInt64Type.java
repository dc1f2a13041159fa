/*
 * Converts 64-bit integers between Java objects and a variable-length byte form of 1 to 7 or 9
 * bytes, one at a time or as delta-coded blocks. encodeVarInt64 folds the sign into bit 0 and puts
 * a length marker in the low bits above it, using the same 2- to 5-byte layouts as VarInt32Type.
 * getVarIntCodingLength reads that marker to get the byte count, which decodeVarInt64 needs to
 * rebuild the value. The block encoder from getMultipleValueEncoder stores differences between
 * consecutive values and then appends a count and flag byte. decodeMultipleValue reads that
 * trailer from the end and sums the deltas back.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.VolumeByteStream;
import edu.ixlaza.pmglab.container.array.BaseArrayEncoder;
import edu.ixlaza.pmglab.easytools.ValueUtils.Value2Text;
import edu.ixlaza.pmglab.easytools.ValueUtils.ValueDecoder;
import edu.ixlaza.pmglab.easytools.ValueUtils.ValueEncoder;

enum VarInt64Type implements FieldType {
    /**
     * The single stateless instance; per-block state lives in the encoders it creates.
     */
    INSTANCE;

    @Override
    public String toString() {
        return "varint64";
    }

    @Override
    public Object parseValue(String string) {
        // Long.parseLong accepts only base-10 text within long range and throws
        // NumberFormatException otherwise.
        return Long.parseLong(string);
    }

    @Override
    public Object parseValue(ByteCode bytecode) {
        return bytecode.toLong();
    }

    /**
     * Long is encoded directly, and any other non-floating Number goes through longValue, so
     * Integer 7 and Long 7 encode identically and no range check is needed. Float and Double are
     * rejected even when integral. String text is parsed to a Long and comes back through the
     * first branch. A null argument reaches getClass() and throws NullPointerException.
     */
    @Override
    public ByteCode encode(Object object) {
        if (object instanceof Long) {
            return ByteCode.unmodifiableByteCode(encodeVarInt64((long) object));
        } else if (object instanceof Number) {
            if (object instanceof Float || object instanceof Double) {
                throw new NumberFormatException(object + " cannot be cast to varInt64");
            } else {
                long value = ((Number) object).longValue();
                return ByteCode.unmodifiableByteCode(encodeVarInt64(value));
            }
        } else if (object instanceof String) {
            return (ByteCode) encode(parseValue((String) object));
        } else if (object instanceof ByteCode) {
            return (ByteCode) encode(parseValue((ByteCode) object));
        } else {
            throw new NumberFormatException(object.getClass() + " cannot be cast to varInt64");
        }
    }

    @Override
    public Object decode(ByteCode byteCode) {
        // Only the leading bytes are read, and the first byte fixes how many.
        return decodeVarInt64(byteCode.unsafeGetBytes(),
                byteCode.unsafeGetStart(),
                getVarIntCodingLength(byteCode.unsafeGetBytes(), byteCode.unsafeGetStart()));
    }

    @Override
    public Object getMissingValue() {
        // 0L keeps the missing value a Long, the same boxed type decode returns.
        return 0L;
    }

    /**
     * This returns a primitive long for delta arithmetic. No separate Long branch is needed
     * because every non-floating Number converts through longValue.
     */
    private long toLongValue(Object object) {
        if (object instanceof Number) {
            if (object instanceof Float || object instanceof Double) {
                throw new NumberFormatException(object + " cannot be cast to varInt64");
            } else {
                Number value = (Number) object;
                return value.longValue();
            }
        } else if (object instanceof String) {
            return (long) parseValue((String) object);
        } else if (object instanceof ByteCode) {
            return (long) parseValue((ByteCode) object);
        } else {
            throw new NumberFormatException(object.getClass() + " cannot be cast to varInt64");
        }
    }

    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        return new FieldValueEncoder() {
            int elementNum = 0;
            long lastValue = 0;
            // Nine bytes per element covers the longest form, the 9-byte one.
            final VolumeByteStream cache = new VolumeByteStream(4 + 9 * maxElementNum);

            @Override
            public int encode(Object value) {
                // Deltas use long subtraction, which wraps on overflow, and the decoder's long
                // addition wraps back the same way. Example: 1000, 1000, 990 are stored as 1000, 0
                // and -10, taking 2, 1 and 1 bytes.
                long longValue = toLongValue(value);
                int length = this.cache.write(VarInt64Type.this.encode(longValue - lastValue));
                lastValue = longValue;
                elementNum++;
                return length;
            }

            @Override
            public boolean full() {
                // Either limit ends the block. encode never checks this itself, so callers must
                // ask before adding.
                return this.cache.size() >= maxMemory || elementNum >= maxElementNum;
            }

            @Override
            public ByteCode flush() {
                // The trailer matches the 32-bit encoder: the count in realSizeIdentify + 1 bytes,
                // then flag 1 + (realSizeIdentify << 1). That flag is always odd, so bit 0 marks a
                // delta varint array.
                int realSizeIdentify = BaseArrayEncoder.getSizeIdentify(elementNum);

                cache.write(ValueEncoder.encode(elementNum, realSizeIdentify + 1));
                cache.write(1 + (realSizeIdentify << 1));

                // The cache keeps its contents after flush, so reset() must start the next block.
                return cache.toByteCode();
            }

            @Override
            public int encodedMemory() {
                return this.cache.size();
            }

            @Override
            public int encodedElementNum() {
                return elementNum;
            }

            @Override
            public void reset() {
                // lastValue returns to 0 because the decoder starts each block's running sum at 0.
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
        // An empty or null sequence yields an empty array without touching the trailer.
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
            // Bits 1-2 of the last byte give the count width minus one. Each branch reads the
            // count from the bytes just before it and shrinks length to the delta bytes. Example:
            // flag 1 means identifier 0, so the count is one byte and length drops by 2.
            int realSizeIdentify = (magicCode >> 1) & 0x3;
            switch (realSizeIdentify) {
                case 0x0:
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

            // The array is sized from the stored count, while the loop below stops at the end of
            // the delta bytes.
            Long[] returns = new Long[elementNum];
            long lastValue = 0;

            if ((magicCode & 0x1) == 1) {
                // VarInt array, values are stored as deltas
                int seek = offset, index = 0;
                int varIntLength;
                // Each step sizes the element from its first byte, decodes the delta, and adds it
                // to the running total to recover the absolute value.
                while (seek < offset + length) {
                    returns[index] = lastValue + decodeVarInt64(cache,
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

        // The cast accepts only Long, so an Integer value throws ClassCastException.
        return ByteCode.unmodifiableByteCode(Value2Text.long2bytes((Long) value));
    }

    /**
     * A negative value is folded to -(v + 1), which turns Long.MIN_VALUE into Long.MAX_VALUE with
     * no overflow, and bit 0 records the sign. The 1- to 7-byte forms use a header of 3 to 7 bits
     * and fill the remaining bits with the folded magnitude.
     */
    static byte[] encodeVarInt64(long longValue) {
        boolean sign;
        if (sign = longValue < 0) {
            longValue = -(longValue + 1);
        }

        // 1-byte, 2-byte, 3-byte, 4-byte, 5-byte, 6-byte, 7-byte
        if (longValue <= 31) {
            // The 1-byte form covers magnitudes 0 to 31 with marker 00. Example: 5 encodes to 40,
            // and -1 folds to 0 and encodes to 1, which decodes to -(0 + 1).
            return ValueEncoder.encode((longValue << 3) | (sign ? 1 : 0), 1);
        } else if (longValue <= 8191) {
            return ValueEncoder.encode((longValue << 3) | 0x2 | (sign ? 1 : 0), 2);
        } else if (longValue <= 2097151) {
            return ValueEncoder.encode((longValue << 3) | 0x4 | (sign ? 1 : 0), 3);
        } else if (longValue <= 268435455) {
            return ValueEncoder.encode((longValue << 4) | 0x6 | (sign ? 1 : 0), 4);
        } else if (longValue <= 34359738367L) {
            // The 5-byte form holds 35 payload bits, more than the 32-bit type allows, because no
            // int limit applies here.
            return ValueEncoder.encode((longValue << 5) | 0x1e | (sign ? 1 : 0), 5);
        } else if (longValue <= 4398046511103L) {
            // 6-byte
            return ValueEncoder.encode((longValue << 6) | 0x2e | (sign ? 1 : 0), 6);
        } else if (longValue <= 562949953421311L) {
            // 7-byte
            return ValueEncoder.encode((longValue << 7) | 0xe | (sign ? 1 : 0), 7);
        } else {
            // Magnitudes above 49 bits skip any 8-byte form. A one-byte header carrying only the
            // sign and length marker is followed by all 8 magnitude bytes, lowest first.
            byte[] byteCodes = new byte[9];

            // 9-byte
            byteCodes[0] = (byte) (0x4e | (sign ? 1 : 0));
            for (int i = 0; i < 8; i++) {
                byteCodes[i + 1] = (byte) ((longValue >>> (i * 8)) & 0xFFL);
            }

            return byteCodes;
        }
    }

    /**
     * magicCode is the byte count from getVarIntCodingLength. A count of 8, or any count outside
     * 1-7 and 9, ends at the exception. Bit 0 of the first byte selects the negative branch, which
     * returns -(m + 1) to undo the folding.
     */
    static long decodeVarInt64(byte[] src, int offset, int magicCode) {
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
                    // Bytes shifted past bit 31 are widened with 0xFFL first, since an int shift
                    // would drop the high bits.
                    return -(((src[offset] & 0xFF) >> 5) + ((src[offset + 1] & 0xFF) << 3) +
                            ((src[offset + 2] & 0xFF) << 11) +
                            ((src[offset + 3] & 0xFF) << 19) +
                            ((src[offset + 4] & 0xFFL) << 27) + 1);
                case 0x6:
                    return -(((src[offset] & 0xFF) >> 6) + ((src[offset + 1] & 0xFF) << 2) +
                            ((src[offset + 2] & 0xFF) << 10) +
                            ((src[offset + 3] & 0xFF) << 18) +
                            ((src[offset + 4] & 0xFFL) << 26) +
                            ((src[offset + 5] & 0xFFL) << 34) + 1);
                case 0x7:
                    return -(((src[offset] & 0xFF) >> 7) + ((src[offset + 1] & 0xFF) << 1) +
                            ((src[offset + 2] & 0xFF) << 9) +
                            ((src[offset + 3] & 0xFFL) << 17) +
                            ((src[offset + 4] & 0xFFL) << 25) +
                            ((src[offset + 5] & 0xFFL) << 33) +
                            ((src[offset + 6] & 0xFFL) << 41) + 1);
                case 0x9:
                    // In the 9-byte form the first byte holds no payload, so the magnitude comes
                    // whole from the next eight bytes.
                    return -(ValueDecoder.decodeLong(src[offset + 1],
                            src[offset + 2],
                            src[offset + 3],
                            src[offset + 4],
                            src[offset + 5],
                            src[offset + 6],
                            src[offset + 7],
                            src[offset + 8]) + 1);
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
                    return ((src[offset] & 0xFF) >> 5) + ((src[offset + 1] & 0xFF) << 3) +
                            ((src[offset + 2] & 0xFF) << 11) +
                            ((src[offset + 3] & 0xFF) << 19) +
                            ((src[offset + 4] & 0xFFL) << 27);
                case 0x6:
                    return ((src[offset] & 0xFF) >> 6) + ((src[offset + 1] & 0xFF) << 2) +
                            ((src[offset + 2] & 0xFF) << 10) +
                            ((src[offset + 3] & 0xFF) << 18) +
                            ((src[offset + 4] & 0xFFL) << 26) +
                            ((src[offset + 5] & 0xFFL) << 34);
                case 0x7:
                    return ((src[offset] & 0xFF) >> 7) + ((src[offset + 1] & 0xFF) << 1) +
                            ((src[offset + 2] & 0xFF) << 9) +
                            ((src[offset + 3] & 0xFFL) << 17) +
                            ((src[offset + 4] & 0xFFL) << 25) +
                            ((src[offset + 5] & 0xFFL) << 33) +
                            ((src[offset + 6] & 0xFFL) << 41);
                case 0x9:
                    return ValueDecoder.decodeLong(src[offset + 1],
                            src[offset + 2],
                            src[offset + 3],
                            src[offset + 4],
                            src[offset + 5],
                            src[offset + 6],
                            src[offset + 7],
                            src[offset + 8]);
            }
        }

        throw new UnsupportedOperationException();
    }

    /**
     * This extends the 32-bit checks with three longer headers. Above the sign bit, low bits
     * ending in binary 10111 mean 6 bytes and 000111 mean 7. Only an exact 0x27, the whole first
     * byte shifted, means 9, since that header carries no payload bits. The patterns never
     * overlap, so each first byte matches at most one width.
     */
    static byte getVarIntCodingLength(byte[] src, int offset) {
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
        } else if ((magicCode & 0x1F) == 0x17) {
            return 6;
        } else if ((magicCode & 0x3F) == 0x7) {
            return 7;
        } else {
            // 9-byte coding
            if (magicCode == 0x27) {
                return 9;
            }
        }

        throw new UnsupportedOperationException();
    }
}
