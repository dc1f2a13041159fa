/*
 * Wraps a LiteTable value for a tuple field. Binary coding is handed to LiteTable's own encode and
 * decode. Text parsing is not supported, and both char2Object forms always throw
 * CCFCodingException.
 */
package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.GenericBox;

/**
 * {@link LiteTableBox}
 * 相应元组中的 <b style="color:red">LITETABLE</b>数据类型
 */
public class LiteTableBox extends GenericBox<LiteTable, LiteTableBox> {

    @Override
    public LiteTableBox newInstance() {
        return new LiteTableBox();
    }

    @Override
    public LiteTableBox char2Object(String chars) {
        throw new CCFCodingException();
    }

    @Override
    public LiteTableBox char2Object(Bytes chars, boolean detach) {
        throw new CCFCodingException();
    }

    @Override
    public Bytes encode() {
        // A null table encodes to Bytes.EMPTY, and decode maps zero-length input back to null, so
        // null survives a round trip.
        if (value == null) {
            return Bytes.EMPTY;
        }

        return value.encode();
    }

    @Override
    public LiteTableBox decode(Bytes container) {
        if (container.length() == 0) {
            value = null;
            return this;
        }

        value = LiteTable.decode(container);
        return this;
    }

    @Override
    public Bytes toBytes() {
        // The text form comes from toString, so a null table gives the bytes of an empty string.
        return new Bytes(toString());
    }

    @Override
    public String toString() {
        if (this.value == null) {
            return "";
        }

        return this.value.toString();
    }
}
