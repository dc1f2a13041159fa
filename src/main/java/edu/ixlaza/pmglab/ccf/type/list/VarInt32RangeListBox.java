/*
 * Holds a VarInt32RangeList and adds a comma-separated text syntax to it. Binary encoding,
 * decoding and the text output of toBytes are handed to the range list's own encodeTo, decode and
 * toBytes. The two char2Object overloads parse the same syntax from a String or from raw bytes,
 * adding each field in order either as a single int or as an interval through add and addInterval.
 */
package edu.ixlaza.pmglab.ccf.type.list;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.bytecode.BytesSplitter;
import edu.ixlaza.pmglab.bytecode.StringSplitter;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.container.rangelist.VarInt32RangeList;

/**
 * An implementation of the box for a var int32 range list.
 */
public class VarInt32RangeListBox extends GenericBox<VarInt32RangeList, VarInt32RangeListBox> {

    @Override
    public VarInt32RangeListBox newInstance() {
        return new VarInt32RangeListBox();
    }

    @Override
    public VarInt32RangeListBox char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            StringSplitter values = new StringSplitter(',').init(chars);

            // Builds a fresh list so that a parse failure leaves the old value in place, since the
            // list is assigned only after every field is read.
            VarInt32RangeList array = new VarInt32RangeList();
            String value;
            int index;

            while (values.hasNext()) {
                value = values.next();
                // "a~b" is an interval; a missing bound means the int32 limit
                index = value.indexOf("~");

                // A field with no tilde is a single value, for example "7".
                if (index == -1) {
                    array.add(Integer.parseInt(value));
                } else {
                    // A lone "~" must be tested first because its tilde sits at both index 0 and
                    // the last index. It stands for the whole int range.
                    if (value.length() == 1) {
                        array.addInterval(
                                Integer.MIN_VALUE,
                                Integer.MAX_VALUE
                        );
                    } else if (index == 0) {
                        // "~5" becomes the interval Integer.MIN_VALUE to 5.
                        array.addInterval(
                                Integer.MIN_VALUE,
                                Integer.parseInt(
                                        value.substring(1)
                                )
                        );
                    } else if (index == value.length() - 1) {
                        // "5~" becomes the interval 5 to Integer.MAX_VALUE.
                        array.addInterval(
                                Integer.parseInt(
                                        value.substring(0, index)
                                ),
                                Integer.MAX_VALUE
                        );
                    } else {
                        // "3~7" becomes the interval 3 to 7. indexOf finds the first tilde, so in
                        // "3~4~5" the right part "4~5" fails parseInt with NumberFormatException.
                        array.addInterval(
                                Integer.parseInt(
                                        value.substring(0, index)
                                ),
                                Integer.parseInt(
                                        value.substring(index + 1)
                                )
                        );
                    }
                }
            }

            values.clear();
            this.value = array;
            return this;
        }
    }

    @Override
    public VarInt32RangeListBox char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        } else {
            BytesSplitter values = new BytesSplitter((byte) 44).init(chars);

            VarInt32RangeList array = new VarInt32RangeList();
            Bytes value;
            int index;

            while (values.hasNext()) {
                value = values.next();
                // Byte 126 is the tilde, and the branches below follow the same order and meaning
                // as the String overload.
                index = value.indexOf((byte) 126);

                if (index == -1) {
                    array.add(value.toInt());
                } else {
                    if (value.length() == 1) {
                        array.addInterval(
                                Integer.MIN_VALUE,
                                Integer.MAX_VALUE
                        );
                    } else if (index == 0) {
                        array.addInterval(
                                Integer.MIN_VALUE,
                                value.subBytes(index + 1).toInt()
                        );
                    } else if (index == value.length() - 1) {
                        array.addInterval(
                                value.subBytes(0, index).toInt(),
                                Integer.MAX_VALUE
                        );
                    } else {
                        array.addInterval(
                                value.subBytes(0, index).toInt(),
                                value.subBytes(index + 1).toInt()
                        );
                    }
                }
            }

            values.clear();
            this.value = array;
            return this;
        }
    }

    @Override
    public int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        } else {
            // Null writes nothing and reports zero bytes; otherwise the byte count comes from the
            // range list itself.
            return this.value.encodeTo(container);
        }
    }

    @Override
    public Bytes encode() {
        // Null encodes to Bytes.EMPTY, which decode maps back to init().
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        ByteStream container = temps.get().clear();

        this.value.encodeTo(container);
        return container.toBytes(true);
    }

    @Override
    public VarInt32RangeListBox decode(Bytes container) {
        if (container.length() == 0) {
            this.init();
        } else {
            // The range list parses the bytes itself, and the result is stored as an unmodifiable
            // view.
            this.value = VarInt32RangeList.decode(container).asUnmodifiable();
        }

        return this;
    }

    @Override
    public Bytes toBytes() {
        // size() is compared as a long; an empty list prints as Bytes.EMPTY, as null does.
        if (this.value == null || this.value.size() == 0L) {
            return Bytes.EMPTY;
        }

        return this.value.toBytes();
    }
}
