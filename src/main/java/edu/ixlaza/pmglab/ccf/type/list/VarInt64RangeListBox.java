/*
 * Holds a VarInt64RangeList and converts it between comma-separated text, a binary encoding and a
 * text byte form. Both char2Object overloads read each token as a single number or as a '~'
 * interval. In an interval, a missing left end means Long.MIN_VALUE and a missing right end means
 * Long.MAX_VALUE. encodeTo, encode and toBytes hand the writing to the list itself. decode
 * rebuilds the list and wraps it unmodifiable. Null or empty input resets the box through init
 * instead of building an empty list.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.rangelist.VarInt64RangeList;

public class VarInt64RangeListBox extends GenericBox<VarInt64RangeList, VarInt64RangeListBox> {

    @Override
    public VarInt64RangeListBox newInstance() {
        return new VarInt64RangeListBox();
    }

    @Override
    public VarInt64RangeListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);
            VarInt64RangeList array = new VarInt64RangeList();
            String value;
            int index;
            while (values.hasNext()) {
                value = values.next();
                // Token cases: "5" adds the point 5, "3~8" adds 3 to 8, "~8" adds MIN_VALUE to 8,
                // "3~" adds 3 to MAX_VALUE, and a lone "~" covers the whole long range.
                index = value.indexOf("~");
                if (index == -1) {
                    array.add(Long.parseLong(value));
                } else {
                    // A lone "~" must be caught here, before the index tests. Its index 0 would
                    // otherwise reach the next branch, and Long.parseLong would fail on an empty
                    // substring.
                    if (value.length() == 1) {
                        array.addInterval(Long.MIN_VALUE, Long.MAX_VALUE);
                        continue;
                    }
                    if (index == 0) {
                        array.addInterval(Long.MIN_VALUE, Long.parseLong(value.substring(1)));
                    } else if (index == value.length() - 1) {
                        array.addInterval(Long.parseLong(value.substring(0, index)), Long.MAX_VALUE);
                    } else {
                        array.addInterval(Long.parseLong(value.substring(0, index)), Long.parseLong(value.substring(index + 1)));
                    }
                }
            }

            values.clear();

            // The field is assigned only after every token has parsed. A NumberFormatException
            // partway through leaves the previous value unchanged, because the list being built is
            // local.
            this.value = array;
        }

        return this;
    }

    @Override
    public VarInt64RangeListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
        } else {
            // Same token grammar as the String overload, but the slices are parsed directly with
            // Bytes.toLong without building Strings.
            BytesSplitter values = new BytesSplitter((byte) ',').init(chars);
            VarInt64RangeList array = new VarInt64RangeList();
            Bytes value;
            int index;
            while (values.hasNext()) {
                value = values.next();

                index = value.indexOf((byte) '~');
                if (index == -1) {
                    array.add(value.toLong());
                } else {
                    if (value.length() == 1) {
                        array.addInterval(Long.MIN_VALUE, Long.MAX_VALUE);
                        continue;
                    }
                    if (index == 0) {
                        array.addInterval(Long.MIN_VALUE, value.subBytes(index + 1).toLong());
                    } else if (index == value.length() - 1) {
                        array.addInterval(value.subBytes(0, index).toLong(), Long.MAX_VALUE);
                    } else {
                        array.addInterval(value.subBytes(0, index).toLong(), value.subBytes(index + 1).toLong());
                    }
                }
            }

            values.clear();

            this.value = array;
        }

        return this;
    }

    @Override
    public int encodeTo(ByteStream container) {
        // A null value writes nothing and reports zero bytes written.
        if (this.value == null) {
            return 0;
        }

        return this.value.encodeTo(container);
    }

    @Override
    public Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        // Encodes into the cleared stream taken from temps, then turns that content into the
        // returned Bytes.
        ByteStream container = temps.get().clear();
        this.value.encodeTo(container);
        return container.toBytes(true);
    }

    @Override
    public VarInt64RangeListBox decode(Bytes container) {
        // Zero-length input mirrors encode's Bytes.EMPTY for a null value, so an empty box
        // round-trips back to the init state.
        if (container.length() == 0) {
            this.init();
            return this;
        }

        // A decoded list is wrapped unmodifiable, unlike the list built by char2Object.
        this.value = VarInt64RangeList.decode(container).asUnmodifiable();
        return this;
    }

    @Override
    public Bytes toBytes() {
        // A null value and an empty list both give Bytes.EMPTY, so the text form cannot tell them
        // apart.
        if (this.value == null || this.value.size() == 0) {
            return Bytes.EMPTY;
        }

        return this.value.toBytes();
    }
}
