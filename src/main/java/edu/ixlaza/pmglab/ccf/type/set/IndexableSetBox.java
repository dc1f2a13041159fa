/*
 * Converts a set of arbitrary elements to and from comma-separated text and a length-prefixed
 * binary form, handing each element to one element box held by the instance. That box is reused as
 * a scratch converter: it is set or parsed for one element at a time, and its result is read back
 * with get(). In binary form the set is a varint element count. Each element then follows as
 * either a varint -1 when the element is null, or a varint byte length followed by that many
 * encoded bytes.
 */
package edu.ixlaza.pmglab.ccf.type.set;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Iterator;

public class IndexableSetBox<V> extends GenericBox<IndexableSet<V>, IndexableSetBox<V>> {
    /**
     * Shared by every method here, so after encoding it is left holding the last element
     * converted.
     */
    private final Box<V, ?> elementBox;

    public IndexableSetBox(Box<V, ?> elementBox) {
        this.elementBox = elementBox;
    }

    @Override
    public IndexableSetBox<V> newInstance() {
        // Each copy gets its own element box, so two set boxes never share one scratch converter.
        return new IndexableSetBox<>(elementBox.newInstance());
    }

    @Override
    public final IndexableSetBox<V> char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            // Every comma-separated piece, including an empty one between two commas, is parsed by
            // the element box. The capacity is the comma count plus one, so "a,b,c" is sized for
            // 3, and equal elements collapse because the target is a set.
            StringSplitter values = new StringSplitter(',').init(chars);
            IndexableSet<V> returns = new LinkedSet<>(ValueUtils.count(chars, ',') + 1);

            while (values.hasNext()) {
                returns.add(this.elementBox.char2Object(values.next()).get());
            }
            this.value = returns;
        }

        return this;
    }

    @Override
    public final IndexableSetBox<V> char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            init();
        } else {
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            IndexableSet<V> returns = new LinkedSet<>(chars.valueCount((byte) ',') + 1);

            while (values.hasNext()) {
                // The detach flag is only passed through to the element box.
                returns.add(this.elementBox.char2Object(values.next(), detach).get());
            }

            values.clear();

            this.value = returns;
        }

        return this;
    }

    @Override
    public final int encodeTo(ByteStream container) {
        // A null set writes nothing and returns 0, while an empty set still writes its count of 0,
        // so the two stay distinct in binary form.
        if (this.value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(this.value.size());

            // Each element is encoded here first because its byte length must precede its bytes;
            // an element encoding to 5 bytes becomes varint 5 followed by those 5 bytes.
            ByteStream elementEncodedContainer = new ByteStream();
            for (V value : this.value) {
                this.elementBox.set(value);
                // A null element gets the -1 marker instead of an encoding.
                if (this.elementBox.isNull()) {
                    length += container.putVarInt32(-1);
                } else {
                    elementEncodedContainer.clear();
                    this.elementBox.encodeTo(elementEncodedContainer);

                    length += container.putVarInt32(elementEncodedContainer.length());
                    length += container.write(elementEncodedContainer.bytes(), elementEncodedContainer.offset(), elementEncodedContainer.length());
                }
            }

            return length;
        }
    }

    @Override
    public final Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        } else {
            // Builds the same layout as encodeTo in a new stream on each call, closing the side
            // buffer before the result is taken.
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
    }

    @Override
    public final IndexableSetBox<V> decode(Bytes container) {
        // An empty input resets through init(), which matches encode returning Bytes.EMPTY for a
        // null set.
        if (container.length() == 0) {
            init();
        } else {
            ByteStream reader = container.toByteStream();
            Bytes wrapper = new Bytes();

            int size = reader.getVarInt32();
            // Every element needs at least a one-byte length prefix, so a negative count or one
            // larger than the remaining bytes is rejected before it is used as a capacity.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            int length;
            IndexableSet<V> returns = new LinkedSet<>(size);

            for (int i = 0; i < size; i++) {
                length = reader.getVarInt32();
                // The null marker decodes to whatever the element box's init() leaves.
                if (length == -1) {
                    returns.add(this.elementBox.init().get());
                } else {
                    reader.getBytes(wrapper, length);
                    returns.add(this.elementBox.decode(wrapper).get());
                }
            }

            // Bytes left after the counted elements mean the payload does not match its count.
            if (reader.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            reader.close();
            this.value = returns.asUnmodifiable();
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        // Null and empty sets both give Bytes.EMPTY, so unlike the binary form the text form does
        // not tell them apart. Otherwise the elements' text forms are joined with commas.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        } else {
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
}
