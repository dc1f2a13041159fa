/*
 * Checks Bytes and ByteStream. The areas covered are fixed-width encoding round trips, and
 * detached copies against views of a reused stream. Also covered are decimal parsing at the limits
 * of each type, the NA markers, and splitting and trimming of fields.
 */
package edu.ixlaza.pmglab.bytecode;

import edu.ixlaza.pmglab.container.list.List;

import org.junit.jupiter.api.Test;

import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

class BytesTest {
    @Test
    void fixedWidthValuesDecodeAsByteStreamWritesThem() {
        // The values sit back to back: the short at 0..2, the int at 2..6 and the double's 8 bytes
        // from 6, so slicing at those offsets reads each one back.
        ByteStream stream = new ByteStream();
        stream.putShort((short) -2);
        stream.putInt(0x12345678);
        stream.putDouble(-0.125);
        Bytes bytes = stream.toBytes(true);

        // decodeShort reads 1f 8b as 0x8b1f, low byte first. The mask below drops the sign
        // extension of that negative short before comparing with the unsigned constant.
        assertEquals((short) -2, bytes.subBytes(0, 2).decodeShort());
        assertEquals(0x12345678, bytes.subBytes(2, 6).decodeInt());
        // The double was written as its bits, so it is read back as a long and converted.
        assertEquals(-0.125, Double.longBitsToDouble(bytes.subBytes(6).decodeLong()));
        // The gzip test of LiveFile reads the magic bytes 1f 8b as a short.
        assertEquals(GZIPInputStream.GZIP_MAGIC, new Bytes(new byte[]{0x1f, (byte) 0x8b}).decodeShort() & 0xffff);
        // A field of the wrong width is an error, not a value read from the bytes beside it.
        assertThrows(NumberFormatException.class, () -> bytes.subBytes(0, 3).decodeInt());
    }

    @Test
    void detachedBytesOutliveTheReusedStreamButViewsDoNot() {
        ByteStream stream = new ByteStream();
        stream.writeChar("AAAA");
        // toBytes(true) gives a detached copy, while toBytes() gives a view of the stream's
        // buffer.
        Bytes detached = stream.toBytes(true);
        Bytes view = stream.toBytes();
        // Clearing and writing again reuses the same buffer, so the view now shows BBBB and the
        // detached copy still shows AAAA.
        stream.clear();
        stream.writeChar("BBBB");

        assertEquals("AAAA", detached.toString());
        assertEquals("BBBB", view.toString());
        assertTrue(view.valueEquals(stream));
        // Equality and hashCode go by content, so a Bytes built from the same text matches.
        assertEquals(detached, new Bytes("AAAA"));
        assertEquals(detached.hashCode(), new Bytes("AAAA").hashCode());

        // reset(offset, length) takes a position in the array, as FixedLengthEncoder trims a block.
        Bytes window = new Bytes("xxabcdx".getBytes(), 2, 4);
        // offset() is 2, a position in the whole array. The reset makes it 3 with length 3, giving
        // "bcd".
        window.reset(window.offset() + 1, window.length() - 1);
        assertEquals("bcd", window.toString());
        // Copies from index 1 of the window into the given Bytes, giving "cd".
        assertEquals("cd", window.subBytesTo(1, new Bytes()).toString());
    }

    @Test
    void decimalTextIsParsedToTheLimitsOfEachType() {
        // Long.MIN_VALUE parses even though its magnitude has no positive long, and a leading + is
        // accepted.
        assertEquals(Long.MIN_VALUE, new Bytes("-9223372036854775808").toLong());
        assertEquals(Long.MAX_VALUE, new Bytes("+9223372036854775807").toLong());
        // The value is one past Long.MAX_VALUE.
        assertThrows(NumberFormatException.class, () -> new Bytes("9223372036854775808").toLong());
        assertEquals(Integer.MIN_VALUE, new Bytes("-2147483648").toInt());
        assertThrows(NumberFormatException.class, () -> new Bytes("2147483648").toInt());
        // A byte ends at 127.
        assertThrows(NumberFormatException.class, () -> new Bytes("128").toByte());
        assertThrows(NumberFormatException.class, () -> new Bytes("12a").toInt());
        // A sign with no digits is an error.
        assertThrows(NumberFormatException.class, () -> new Bytes("-").toInt());
        assertEquals(-1.5e-8, new Bytes("-1.5e-8").toDouble());
        // The missing-value marks of text tables read as NaN.
        assertTrue(Double.isNaN(new Bytes("NA").toDouble()));
        assertTrue(Double.isNaN(new Bytes(".").toFloat()));
        // Only the marker texts give NaN, and other words are errors.
        assertThrows(NumberFormatException.class, () -> new Bytes("none").toDouble());
    }

    @Test
    void splittingKeepsEmptyFields() {
        List<Bytes> parts = new List<>();
        // Three separators give four fields, and the trailing separator leaves an empty last
        // field.
        new Bytes("a,,b,").splitTo((byte) ',', parts);
        assertEquals(java.util.List.of("a", "", "b", ""), parts.apply(Bytes::toString));

        BytesSplitter splitter = new BytesSplitter((byte) ',').init(new Bytes(""));
        // Empty input yields one empty field, not none.
        assertEquals("", splitter.next().toString());
        assertFalse(splitter.hasNext());

        // With minLength 1, a separator right at the start of a field does not split.
        splitter = new BytesSplitter(1, (byte) ',').init(new Bytes(",1,2"));
        // The first field needs at least one byte, so the leading comma stays in it. The next
        // comma then ends it as ",1".
        assertEquals(",1", splitter.next().toString());
        assertEquals("2", splitter.next().toString());
        assertFalse(splitter.hasNext());

        // trim strips spaces, tabs, CR and LF at both ends, but not inside.
        assertEquals("a b", new Bytes(" \ta b\r\n").trim().toString());
    }
}
