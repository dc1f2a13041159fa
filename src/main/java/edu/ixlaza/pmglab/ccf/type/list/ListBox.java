/*
 * Holds a list of values of any type and converts each element with a single element box. The
 * binary form is a varint count, then for each element a varint length followed by that many bytes
 * of the element box's encoding, with -1 in place of the length for a null element. The text form
 * joins each element's own toBytes output with commas and is parsed by splitting on commas. The
 * element box is set or decoded into for every element in turn, so interleaved calls on one
 * ListBox would share its state.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.ValueUtils;

/**
 * An implementation of the box for a list whose elements are handled by an element box.
 */
public class ListBox<V> extends GenericBox<List<V>, ListBox<V>> {
    /**
     * The same instance is reused for every element, so after a call it holds whatever the last
     * element set or decoded.
     */
    private final Box<V, ?> elementBox;

    /**
     * Keeps the given element box and drives it directly; a null element box would fail on first
     * use.
     */
    public ListBox(Box<V, ?> elementBox) {
        this.elementBox = elementBox;
    }

    /**
     * A null array falls back to init(); otherwise the array is wrapped as the new value.
     */
    public final ListBox<V> set(V[] value) {
        if (value == null) {
            this.init();
        } else {
            this.value = List.wrap(value);
        }

        return this;
    }

    @Override
    public ListBox<V> newInstance() {
        // The copy gets its own element box from elementBox.newInstance(), so the two list boxes
        // do not share element state.
        return new ListBox<>(elementBox.newInstance());
    }

    @Override
    public final ListBox<V> char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            List<V> returns = new List<>(ValueUtils.count(chars, ',') + 1);

            // Each field is parsed by the element box and read back with get(). Fields split on
            // every comma, so an element whose text itself contains a comma cannot be read back
            // from toBytes output.
            while (values.hasNext()) {
                returns.add(
                        elementBox.char2Object(values.next()).get()
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public final ListBox<V> char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            List<V> returns = new List<>(chars.valueCount((byte) 44) + 1);

            while (values.hasNext()) {
                // The detach flag is passed through unchanged to the element box.
                returns.add(
                        elementBox.char2Object(values.next(), detach).get()
                );
            }

            values.clear();
            this.value = returns;
            return this;
        }
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        } else {
            int length = container.putVarInt32(this.value.size());
            // Each element is first encoded into this scratch stream so its length is known before
            // the length prefix is written. An element that encodes to 3 bytes becomes varint 3
            // followed by those 3 bytes.
            ByteStream elementEncodedContainer = new ByteStream();

            for (V value : this.value) {
                elementBox.set(value);

                // a null element is written as length -1
                if (elementBox.isNull()) {
                    length += container.putVarInt32(-1);
                } else {
                    elementEncodedContainer.clear();
                    elementBox.encodeTo(elementEncodedContainer);
                    length += container.putVarInt32(
                            elementEncodedContainer.length()
                    );
                    // Copies the scratch bytes after their length and adds their count to the
                    // running total.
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
        }

        // Builds into new streams rather than the pooled temps; the scratch stream is closed and
        // the result is read with toBytes(false).
        ByteStream container = new ByteStream();
        ByteStream elementEncodedContainer = new ByteStream();

        container.putVarInt32(this.value.size());
        for (V value : this.value) {
            elementBox.set(value);

            if (elementBox.isNull()) {
                container.putVarInt32(-1);
            } else {
                elementEncodedContainer.clear();
                elementBox.encodeTo(elementEncodedContainer);
                container.putVarInt32(
                        elementEncodedContainer.length()
                );
                container.write(elementEncodedContainer.bytes(), elementEncodedContainer.offset(), elementEncodedContainer.length());
            }
        }

        elementEncodedContainer.close();

        return container.toBytes(false);
    }

    @Override
    public final ListBox<V> decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            ByteStream reader = container.toByteStream();
            Bytes wrapper = new Bytes();

            int size = reader.getVarInt32();
            // Every element takes at least one length byte, so a count above the unread bytes is
            // rejected before allocating.
            if (size < 0 || size > reader.rRemaining()) {
                throw new CCFCodingException("Invalid input length");
            }
            List<V> returns = new List<>(size);

            int length;
            for (int i = 0; i < size; i++) {
                length = reader.getVarInt32();
                // -1 is the only allowed negative value, and a length beyond the unread bytes is
                // rejected before anything is read.
                if (length < -1 || length > reader.rRemaining()) {
                    throw new CCFCodingException("Invalid input length");
                }

                if (length == -1) {
                    // A null marker yields the value the element box holds after init().
                    returns.add(
                            elementBox.init().get()
                    );
                } else {
                    // The single wrapper is refilled with the next length bytes for each element
                    // and handed to the element box to decode.
                    reader.getBytes(wrapper, length);
                    returns.add(
                            elementBox.decode(wrapper).get()
                    );
                }
            }

            // Rejects trailing bytes left after the declared elements.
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
        // An empty list prints as Bytes.EMPTY, as null does.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = new ByteStream();

        boolean next = false;
        for (V value : this.value) {
            if (next) {
                builder.write(44);
            } else {
                next = true;
            }

            // Sets the element box to each value and appends its text form after the separating
            // comma.
            builder.write(
                    elementBox.set(value).toBytes()
            );
        }

        return builder.toBytes(false);
    }
}
