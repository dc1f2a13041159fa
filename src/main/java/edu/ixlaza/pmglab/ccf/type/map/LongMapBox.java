/*
 * Holds a Trove long-to-long map and converts it between "key=value;key=value" text, a varint
 * binary form and back. The binary layout is a varint32 entry count, then each key and value as
 * varint64, in the map's key iteration order. decode reads that layout, rejects trailing bytes and
 * returns an unmodifiable map. Text parsing skips empty segments and throws CCFCodingException on
 * a segment without '='. Null or empty input resets the box through init.
 */
package edu.ixlaza.pmglab.ccf.type.map;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.TCollections;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

import java.util.Iterator;

public class LongMapBox extends GenericBox<TLongLongMap, LongMapBox> {
    @Override
    public LongMapBox newInstance() {
        return new LongMapBox();
    }

    @Override
    public final LongMapBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            Iterator<String> values = new StringSplitter(';').init(chars);

            // Initial capacity is one more than the number of ';' characters. For example,
            // "1=2;3=4;" gives 3, although only two pairs are parsed.
            TLongLongMap returns = new TLongLongHashMap(ValueUtils.count(chars, ';') + 1);

            String value;
            int index;
            while (values.hasNext()) {
                value = values.next();
                // Zero-length segments, as produced by ";;" or a trailing ';', are skipped without
                // error.
                if (value.length() > 0) {
                    index = value.indexOf("=");

                    if (index == -1) {
                        throw new CCFCodingException("Key-Value specification expected but there's no chosen '='");
                    }

                    // Long.parseLong rejects an empty side, such as "=4" or "4=", with
                    // NumberFormatException. A repeated key keeps its last value.
                    returns.put(Long.parseLong(value.substring(0, index)), Long.parseLong(value.substring(index + 1)));
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public final LongMapBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter splitter = new BytesSplitter((byte) ';').init(chars);
            // Capacity comes from counting ';' bytes in the raw input, the same rule as the String
            // overload.
            TLongLongMap returns = new TLongLongHashMap(chars.valueCount((byte) ';') + 1);
            // wrapper is a reusable slice holder, so the key has to be converted before it is
            // repointed at the value.
            Bytes value, wrapper = new Bytes();
            int index;

            while (splitter.hasNext()) {
                value = splitter.next();

                if (value.length() > 0) {
                    index = value.indexOf((byte) '=');

                    if (index == -1) {
                        throw new CCFCodingException("Key-Value specification expected but there's no chosen '='");
                    }

                    value.subBytesTo(0, index, wrapper);

                    long key = wrapper.toLong();

                    value.subBytesTo(index + 1, wrapper);
                    long v = wrapper.toLong();

                    returns.put(key, v);
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        long key;
        // Only the entry count is a varint32. Keys and values use varint64, and decode must read
        // them the same way.
        int length = container.putVarInt32(this.value.size());

        for (TLongIterator iterator = value.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            length += container.putVarInt64(key);
            // The value is looked up per key instead of iterating entries. The total returned
            // includes the count and every key and value.
            length += container.putVarInt64(value.get(key));
        }

        return length;
    }

    @Override
    public final Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // Fills the cleared temps stream with the same layout as encodeTo and returns its content
        // as Bytes.
        ByteStream container = temps.get().clear();
        long key;

        container.putVarInt32(this.value.size());

        for (TLongIterator iterator = value.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();

            container.putVarInt64(key);
            container.putVarInt64(this.value.get(key));
        }

        return container.toBytes(true);
    }

    @Override
    public final LongMapBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();

            TLongLongMap returns = new TLongLongHashMap(size);
            for (int i = 0; i < size; i++) {
                // Arguments are evaluated left to right, so the key is read before its value, in
                // the order encode wrote them.
                returns.put(reader.getVarInt64(), reader.getVarInt64());
            }

            // Extra trailing bytes make the input invalid instead of being silently ignored.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.close();

            // The decoded map is unmodifiable, while char2Object leaves its parsed map modifiable.
            this.value = TCollections.unmodifiableMap(returns);
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // Null and empty maps both produce Bytes.EMPTY, matching char2Object's handling of empty
        // input.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        // ';' is written before every pair but the first, giving a text form that char2Object can
        // split again.
        boolean next = false;

        long key;
        for (TLongIterator iterator = this.value.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();

            if (next) {
                builder.write(';');
            } else {
                next = true;
            }

            builder.writeChar(key);
            builder.write('=');
            builder.writeChar(this.value.get(key));
        }

        return builder.toBytes(true);
    }
}
