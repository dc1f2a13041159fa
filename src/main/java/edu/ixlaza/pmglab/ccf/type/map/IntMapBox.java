/*
 * Holds a Trove int-to-int map and converts it between "key=value;key=value" text, a varint binary
 * form and back. The binary layout is a varint32 entry count, then each key and its value as
 * varint32, in the map's key iteration order with no sorting. decode reads that layout, rejects
 * trailing bytes and wraps the result unmodifiable. Text parsing skips empty segments and throws
 * CCFCodingException when a segment has no '='. Null or empty input resets the box through init.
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
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Iterator;

public class IntMapBox extends GenericBox<TIntIntMap, IntMapBox> {
    @Override
    public IntMapBox newInstance() {
        return new IntMapBox();
    }

    @Override
    public final IntMapBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            Iterator<String> values = new StringSplitter(';').init(chars);

            // Capacity is the separator count plus one. For example, "1=2;3=4" has one ';', giving
            // 2. A trailing ';' only overestimates, because empty segments are skipped.
            TIntIntMap returns = new TIntIntHashMap(ValueUtils.count(chars, ';') + 1);

            String value;
            int index;
            while (values.hasNext()) {
                value = values.next();
                // Empty segments are ignored, for example between ";;" or after a trailing ';'.
                if (value.length() > 0) {
                    index = value.indexOf("=");

                    if (index == -1) {
                        throw new CCFCodingException("Key-Value specification expected but there's no chosen '='");
                    }

                    // Integer.parseInt throws NumberFormatException for text such as "1=", since
                    // it parses an empty string. For a duplicate key the later put wins: "1=2;1=5"
                    // maps 1 to 5.
                    returns.put(Integer.parseInt(value.substring(0, index)), Integer.parseInt(value.substring(index + 1)));
                }
            }

            this.value = returns;
        }

        return this;
    }

    @Override
    public final IntMapBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            BytesSplitter splitter = new BytesSplitter((byte) ';').init(chars);
            TIntIntMap returns = new TIntIntHashMap(chars.valueCount((byte) ';') + 1);
            // One wrapper is reused for every key and value slice, so no new Bytes is created per
            // segment.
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

                    // The key must be converted here, because the next subBytesTo repoints wrapper
                    // at the value slice.
                    int key = wrapper.toInt();

                    value.subBytesTo(index + 1, wrapper);
                    int v = wrapper.toInt();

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

        // The count comes first so decode knows how many pairs follow. The return value sums the
        // bytes of the count and of every key and value.
        int length = container.putVarInt32(this.value.size());

        int key;
        for (TIntIterator iterator = this.value.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();

            length += container.putVarInt32(key);
            length += container.putVarInt32(this.value.get(key));
        }

        return length;
    }

    @Override
    public final Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // Writes the same layout as encodeTo, into the cleared temps stream. For example, {1=2}
        // becomes three varints: 1, 1, 2.
        ByteStream container = temps.get().clear();
        int key;

        container.putVarInt32(this.value.size());

        for (TIntIterator iterator = this.value.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();

            container.putVarInt32(key);
            container.putVarInt32(this.value.get(key));
        }

        return container.toBytes(true);
    }

    @Override
    public final IntMapBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();
            int size = reader.getVarInt32();

            TIntIntMap returns = new TIntIntHashMap(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the first getVarInt32 is the key and
                // the second is the value, matching the write order.
                returns.put(reader.getVarInt32(), reader.getVarInt32());
            }

            // Bytes left over after size pairs mean the input does not match this layout, so it is
            // rejected rather than ignored.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.close();

            this.value = TCollections.unmodifiableMap(returns);
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // An empty map and a null value both give Bytes.EMPTY. char2Object turns that empty text
        // back into the init state.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = temps.get().clear();

        // The next flag puts ';' before every pair except the first, with '=' inside each pair.
        // These are the separators char2Object splits on.
        boolean next = false;

        int key;
        for (TIntIterator iterator = this.value.keySet().iterator(); iterator.hasNext(); ) {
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
