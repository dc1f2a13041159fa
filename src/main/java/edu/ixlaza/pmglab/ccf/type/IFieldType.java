package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;

/**
 * The type of a CCF field. Its name is what a CCF file stores for the field, and its boxes hold,
 * convert and code the field's values.
 */
public interface IFieldType {
    /**
     * Name of the type, as stored in the field-group meta of a CCF file.
     */
    String getName();

    /**
     * Returns a new box for a value of this type.
     */
    Box<?, ?> newBox();

    /**
     * Returns a new encoder for a sequence (column) of values of this type.
     */
    default Encoder<?> getSeqEncoder() {
        // Each call makes a new box, so two calls never share one.
        return newBox().getEncoder();
    }

    /**
     * Decodes a sequence written by the encoder of {@link #getSeqEncoder()}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default Object[] decodeSeq(Bytes codec) {
        // The raw type lets the decoder fill a box of this type without naming its value type;
        // every call uses a new box.
        Box box = newBox();
        return box.getDecoder().decodeTo(codec, box);
    }

    /**
     * Returns the type of the given name.
     *
     * @throws IllegalArgumentException if no type has this name
     */
    static IFieldType get(String name) {
        return FieldType.valueOf(name);
    }
}
