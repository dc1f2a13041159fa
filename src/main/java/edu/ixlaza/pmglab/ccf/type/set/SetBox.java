/*
 * Holds a Set as a CCF value and hands every element's parsing and encoding to one element box.
 * The text form joins element texts with commas. The binary form is a varint element count, then
 * for each element a varint byte length (-1 for a null element) followed by that element's bytes.
 * Encoding loads each element into the element box in turn, so afterwards the element box holds
 * the last element written.
 */
package edu.ixlaza.pmglab.ccf.type.set;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.utils.ValueUtils;

import gnu.trove.set.hash.TLinkedHashSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * 使用 Set 作为基类表示的一个 CCF 数据类型
 *
 *
 **/
public class SetBox<V> extends GenericBox<Set<V>, SetBox<V>> {

    /**
     * Scratch box that every element parse, encode and decode goes through, so its value is
     * overwritten each time.
     */
    private final Box<V, ?> elementBox;

    public SetBox(Box<V, ?> elementBox) {
        this.elementBox = elementBox;
    }

    @Override
    public SetBox<V> newInstance() {
        // Built from elementBox.newInstance() rather than this box's element box, so the copy does
        // not share that scratch state.
        return new SetBox<>(this.elementBox.newInstance());
    }

    @SuppressWarnings("all")
    @Override
    public final SetBox<V> char2Object(String chars) {

        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        StringSplitter values = new StringSplitter(',').init(chars);
        // Capacity is the comma count plus one. For example, "a,b,a" has 2 commas, giving room for
        // 3, and the set keeps a then b in insertion order with the duplicate dropped.
        TLinkedHashSet<V> returns = new TLinkedHashSet<>(ValueUtils.count(chars, ',') + 1);

        while (values.hasNext()) {
            returns.add(this.elementBox.char2Object(values.next()).get());
        }
        values.clear();

        // The parsed set is stored as built and stays modifiable, whereas decode stores a
        // read-only set.
        this.value = returns;

        return this;
    }

    @SuppressWarnings("all")
    @Override
    public final SetBox<V> char2Object(Bytes chars,
                                       boolean detach) {

        if (chars == null || chars.length() == 0) {
            init();

            return this;
        }

        BytesSplitter splitter = new BytesSplitter((byte) ',').init(chars);
        TLinkedHashSet<V> returns = new TLinkedHashSet<>(chars.valueCount((byte) ',') + 1);

        while (splitter.hasNext()) {
            returns.add(this.elementBox.char2Object(splitter.next(), detach).get());
        }

        this.value = returns;

        return this;
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        // A null set writes nothing and returns 0. An empty set still writes the count varint 0,
        // so decode can tell it apart from null.
        int length = container.putVarInt32(this.value.size());
        ByteStream elementEncodedContainer = new ByteStream();

        for (V value : this.value) {
            this.elementBox.set(value);

            // A null element is written as length -1 with no bytes after it, and decode turns it
            // back into elementBox.init().get().
            if (this.elementBox.isNull()) {
                length += container.putVarInt32(-1);
            } else {
                elementEncodedContainer.clear();
                this.elementBox.encodeTo(elementEncodedContainer);

                // Each element is staged in its own stream first because its byte length has to be
                // written before its bytes.
                length += container.putVarInt32(elementEncodedContainer.length());
                length += container.write(elementEncodedContainer.bytes(), elementEncodedContainer.offset(), elementEncodedContainer.length());
            }
        }

        return length;
    }

    @Override
    public final Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = new ByteStream();
        ByteStream elementEncodedContainer = new ByteStream();

        container.putVarInt32(this.value.size());

        for (V value : this.value) {
            this.elementBox.set(value);

            if (this.elementBox.isNull()) {
                container.putVarInt32(-1);
            } else {
                elementEncodedContainer.clear();
                this.elementBox.encodeTo(elementEncodedContainer);

                container.putVarInt32(elementEncodedContainer.length());
                container.write(elementEncodedContainer.bytes(), elementEncodedContainer.offset(), elementEncodedContainer.length());
            }
        }
        elementEncodedContainer.close();

        return container.toBytes(false);
    }

    @Override
    public final SetBox<V> decode(Bytes container) {
        // Empty input is the form encode produces for a null set, so it resets the box.
        if (container.length() == 0) {
            init();

            return this;
        }

        ByteStream reader = container.toByteStream();
        Bytes wrapper = new Bytes();

        int size = reader.getVarInt32();
        TLinkedHashSet<V> returns = new TLinkedHashSet<>(size);

        int length;
        for (int i = 0; i < size; i++) {
            length = reader.getVarInt32();

            // The first varint was the element count; each varint read here is one element's
            // length or the -1 null marker.
            if (length == -1) {
                returns.add(this.elementBox.init().get());
            } else {
                reader.getBytes(wrapper, length);
                returns.add(this.elementBox.decode(wrapper).get());
            }
        }

        // Bytes left after the counted elements mean the count and lengths did not match the
        // input, so decoding fails instead of ignoring them.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        reader.close();

        this.value = Collections.unmodifiableSet(returns);

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // A null set and an empty set both give empty text, so the text form cannot tell them
        // apart.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = new ByteStream();
        boolean next = false;
        for (V value : this.value) {
            if (next) {
                builder.write(',');
            } else {
                next = true;
            }

            builder.write(this.elementBox.set(value).toBytes());
        }

        return builder.toBytes(false);
    }
}
