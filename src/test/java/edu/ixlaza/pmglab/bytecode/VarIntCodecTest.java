package edu.ixlaza.pmglab.bytecode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VarIntCodecTest {
    @Test
    void varInt64RoundTripsAtEveryLengthLimit() {
        ByteStream stream = new ByteStream();
        // Running total of bytes written, checked against the stream length below.
        long expectedLength = 0;
        // The zigzag value 2^(7n) - 1 is the largest of n bytes: 2^(7n-1) - 1 and -2^(7n-1) on each side.
        for (int n = 1; n <= 8; n++) {
            // For n = 1, max is 63. The zigzag values 126 (63) and 127 (-64) fit one byte, while
            // 64 needs two.
            long max = (1L << (7 * n - 1)) - 1;
            for (long value : new long[]{max, -max - 1}) {
                assertEquals(n, stream.putVarInt64(value), "length of " + value);
                assertEquals(n + 1, stream.putVarInt64(value >= 0 ? value + 1 : value - 1), "length past " + value);
                // n bytes for the edge value plus n + 1 for its neighbour.
                expectedLength += 2 * n + 1;
            }
        }
        // Nine bytes hold all 64 bits, so the ninth byte carries 8 bits instead of 7.
        assertEquals(9, stream.putVarInt64(Long.MAX_VALUE));
        assertEquals(9, stream.putVarInt64(Long.MIN_VALUE));
        assertEquals(expectedLength + 18, stream.length());

        // Values are read back in the order they were written, from the stream's own read
        // position.
        for (int n = 1; n <= 8; n++) {
            long max = (1L << (7 * n - 1)) - 1;
            for (long value : new long[]{max, -max - 1}) {
                assertEquals(value, stream.getVarInt64());
                assertEquals(value >= 0 ? value + 1 : value - 1, stream.getVarInt64());
            }
        }
        assertEquals(Long.MAX_VALUE, stream.getVarInt64());
        assertEquals(Long.MIN_VALUE, stream.getVarInt64());
        // Every written byte has been consumed.
        assertEquals(0, stream.rRemaining());
    }

    @Test
    void everyIntFitsTheFiveBytesThatPutVarInt32Reserves() {
        // A fixed stream of 5 bytes: a longer code would throw instead of growing.
        for (int value : new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE, -1, 0}) {
            ByteStream stream = new ByteStream(5, false);
            stream.putVarInt32(value);
            assertEquals(value, stream.getVarInt32());
            assertEquals(value, new Bytes(VarIntCodec.encode(value)).decodeVarInt32());
        }
        // The null and run markers of the CCF encoders stay one byte long.
        assertEquals(1, VarIntCodec.encode(-1).length);
        assertEquals(1, VarIntCodec.encode(-63).length);
    }

    @Test
    void varInt64ThatOverflowsAnIntIsRejectedAsVarInt32() {
        ByteStream stream = new ByteStream();
        // 2^31 fits a varInt64 but not an int.
        stream.putVarInt64(Integer.MAX_VALUE + 1L);
        assertThrows(NumberFormatException.class, stream::getVarInt32);
        assertThrows(NumberFormatException.class, () -> new Bytes(VarIntCodec.encode(Integer.MIN_VALUE - 1L)).decodeVarInt32());
        // A truncated code is not read past its end.
        assertThrows(NumberFormatException.class, () -> new Bytes(VarIntCodec.encode(1L << 40)).subBytes(0, 3).decodeVarInt64());
    }
}
