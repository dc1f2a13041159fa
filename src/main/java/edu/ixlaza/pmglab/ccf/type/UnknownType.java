package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.container.ByteCode;

/**
 * Represents an unknown data type within the CCF system. This enum implements the {@link FieldType}
 * interface but throws {@link UnsupportedOperationException} for all methods except {@link #toString()},
 * serving as a placeholder.
 * <p>
 * Methods of this enum are not intended to be used and will result in runtime exceptions if called.
 * </p>
 */
public enum UnknownType implements FieldType {
    INSTANCE;

    /**
     * Encodes the object into a ByteCode sequence. This operation is not supported for the unknown type.
     *
     * @param object The object to be encoded.
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public ByteCode encode(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes the given ByteCode into an Object. This operation is not supported for the unknown type.
     *
     * @param byteCode The ByteCode sequence to be decoded.
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public Object decode(ByteCode byteCode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the missing value representation for the unknown type. This operation is not supported.
     *
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public Object getMissingValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves a {@link FieldValueEncoder} for encoding multiple values for the unknown type.
     * This operation is not supported.
     *
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public FieldValueEncoder getMultipleValueEncoder(int maxElementNum, int maxMemory) {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves a {@link FieldValueEncoder} without parameters for encoding multiple values.
     * This operation is not supported.
     *
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public FieldValueEncoder getMultipleValueEncoder() {
        throw new UnsupportedOperationException();
    }

    /**
     * Decodes a multiple-value byte sequence into an array of objects.
     * This operation is not supported for the unknown type.
     *
     * @param encodedSequence The encoded byte sequence.
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public Object[] decodeMultipleValue(ByteCode encodedSequence) {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts the given object value to a human-readable text representation.
     * This operation is not supported for the unknown type.
     *
     * @param value The object value to be converted.
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public ByteCode toText(Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Parses a string representation into an object. This operation is not supported for the unknown type.
     *
     * @param string The string to be parsed.
     * @return Never returns; always throws an exception.
     * @throws UnsupportedOperationException Always thrown as this method is not supported.
     */
    @Override
    public Object parseValue(String string) {
        throw new UnsupportedOperationException();
    }

    /**
     * Parsing from bytes is not supported for the unknown type either; like every method here
     * except toString, it always throws UnsupportedOperationException.
     */
    @Override
    public Object parseValue(ByteCode bytecode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the string representation of this enum.
     *
     * @return The string "unknown".
     */
    @Override
    public String toString() {
        return "unknown";
    }
}
