/*
 * Tests the field types of CCF through encoder and decoder round trips. The encode helper writes
 * values through one reused box into a type's sequence encoder. The tests decode those bytes
 * again, both into an array with decodeSeq and into pooled boxes with decodeTo. They also cover
 * parsing of the text forms, and check that each type is found by its stored name and makes boxes
 * of one class.
 */
package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.objectpool.LinkedObjectPool;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A column of a CCF block is written by the type's encoder and read back by its decoder; these
 * round trips are what CCF files rely on.
 */
class FieldTypeTest {
    /**
     * One box is reused for every value: a null input becomes an emptied box from init, and any
     * other value is set into the box. flush ends the column, and detach returns its bytes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Bytes encode(IFieldType type, Object... values) {
        Encoder encoder = type.getSeqEncoder();
        Box box = type.newBox();
        for (Object value : values) {
            encoder.encode(value == null ? box.init() : box.set(value));
        }

        return encoder.flush().detach();
    }

    @Test
    void columnsRoundTrip() {
        // Each row is a type followed by its values. The rows mix repeated values, nulls, NaN and
        // extreme values; 0x1p-15f lies below the smallest normal half-precision number.
        Object[][] columns = {
                {FieldType.varInt32, 100, 105, 103, -7, Integer.MAX_VALUE},
                {FieldType.varInt64, 5L, 5L, -1L << 40},
                {FieldType.int32, 7, 7, 7, -3},
                {FieldType.float32, 0.1f, Float.NaN, -2.5e10f},
                {FieldType.float64, 0.1, 1e-300},
                {FieldType.float16, 1.5f, -2.25f, 0x1p-15f},
                {FieldType.float8, 0.46f, -0.05f, Float.NaN},
                {FieldType.bool, true, false, true, true, false, false, false, true, true, false},
                {FieldType.string, "A", "A", null, null, "", "TTG", "TTG"},
                {FieldType.chromosome, Chromosome.get("chr1"), Chromosome.get("chr1"), Chromosome.get("chrX")},
                {FieldType.intInterval, new IntInterval(1, 5), null, new IntInterval(-3, 3)},
                {FieldType.NULL, null, null},
        };

        for (Object[] column : columns) {
            IFieldType type = (IFieldType) column[0];
            Object[] values = Arrays.copyOfRange(column, 1, column.length);
            // assertArrayEquals compares elements with equals, and Float.equals treats NaN as
            // equal to NaN, so the NaN entries must survive the round trip. The type name labels
            // any failure.
            assertArrayEquals(values, type.decodeSeq(encode(type, values)), type.getName());
        }
    }

    @Test
    void bytecodeValuesDoNotShareTheDecoderBuffer() {
        // Two equal values are followed by a different one; each decoded value must still equal
        // the original at its own position.
        Object[] values = {new Bytes("0|1"), new Bytes("0|1"), new Bytes("1|1")};
        Object[] decoded = FieldType.bytecode.decodeSeq(encode(FieldType.bytecode, values));

        assertEquals(Arrays.asList(values), Arrays.asList(decoded));
    }

    @SuppressWarnings("unchecked")
    private static LinkedObjectPool<Box<?, ?>> decodeBlock(IFieldType type, Bytes codec) {
        // The pool creates boxes with newBox as needed, and decodeTo fills one box per encoded
        // value, so the pool size equals the value count.
        LinkedObjectPool<Box<?, ?>> pool = new LinkedObjectPool<>(type::newBox);
        ((Decoder<Box<?, ?>>) type.newBox().getDecoder()).decodeTo(codec, pool);
        return pool;
    }

    @Test
    void blockDecodingFillsPooledBoxesAndKeepsRunsOfMissingValues() {
        // The runs are three "x", three nulls and two empty strings; the indexes checked below
        // fall at the end of the first run, inside the second and at the end of the third.
        LinkedObjectPool<Box<?, ?>> strings = decodeBlock(FieldType.string, encode(FieldType.string, "x", "x", "x", null, null, null, "", ""));
        assertEquals(8, strings.size());
        assertEquals("x", strings.fastGet(2).get());
        assertTrue(strings.fastGet(4).isNull() && strings.fastGet(5).isNull());
        assertEquals("", strings.fastGet(7).get());

        // A trailing run of three nulls after one array must come back as empty boxes from
        // decodeTo and as null from decodeSeq.
        Object[] arrays = {new StringArray("A", "T"), null, null, null};
        LinkedObjectPool<Box<?, ?>> pooled = decodeBlock(FieldType.stringArray, encode(FieldType.stringArray, arrays));
        assertTrue(pooled.fastGet(3).isNull());
        Object[] decoded = FieldType.stringArray.decodeSeq(encode(FieldType.stringArray, arrays));
        assertEquals("T", ((StringArray) decoded[0]).get(1));
        assertNull(decoded[3]);
    }

    @Test
    void textForms() {
        // "1~" leaves the upper bound open, which becomes Integer.MAX_VALUE.
        IntInterval open = FieldType.intInterval.char2Object("1~");
        assertEquals(new IntInterval(1, Integer.MAX_VALUE), open);

        // "0~17,20" is the range 0 to 17, both included, plus the single value 20, so 18 is not in
        // the list.
        VarInt32RangeList list = FieldType.varInt32RangeList.char2Object("0~17,20");
        assertTrue(list.contains(17) && list.contains(20));
        assertFalse(list.contains(18));

        InetSocketAddress address = FieldType.ipsocket.char2Object("localhost:6311");
        assertEquals(6311, address.getPort());

        // text forms are text, also for the fixed-length integers
        assertEquals("42", FieldType.int32.newBox().char2Object("42").toBytes().toString());
        assertEquals("-5", FieldType.int8.newBox().char2Object("-5").toBytes().toString());
        // "NA" parses to NaN for float32.
        assertTrue(Float.isNaN(FieldType.float32.<Float>char2Object("NA")));
        // A box after init holds null.
        assertNull(FieldType.string.newBox().init().get());
    }

    @Test
    void typesAreFoundByTheNameStoredInFilesAndMakeTheirBoxes() {
        // Every constant must be found again by its own name, and a box's newInstance must give
        // the same box class as newBox.
        for (FieldType type : FieldType.values()) {
            assertSame(type, IFieldType.get(type.getName()));
            assertSame(type.newBox().getClass(), type.newBox().newInstance().getClass());
        }
    }
}
