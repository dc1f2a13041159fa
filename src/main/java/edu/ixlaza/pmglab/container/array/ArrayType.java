/*
 * Lists the element kinds an array can hold. Each kind carries a default value and builds an empty
 * array of the matching class with a given size through newArray.
 */
package edu.ixlaza.pmglab.container.array;

public enum ArrayType {
    Default(null),
    BooleanArray(false),
    ByteArray(Byte.MAX_VALUE),
    ShortArray(Short.MAX_VALUE),
    IntArray(Integer.MAX_VALUE),
    LongArray(Long.MAX_VALUE),
    HalfFloatArray(Float.NaN),
    FloatArray(Float.NaN),
    DoubleArray(Double.NaN),
    StringArray(".");

    /**
     * The value associated with each kind, for example Integer.MAX_VALUE for IntArray, NaN for the
     * floating kinds and null for Default.
     */
    private final Object defaultValue;

    ArrayType(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public BaseArray newArray(int size) {
        switch (this) {
            case Default:
                // Default maps to the single-argument Array constructor, which produces a
                // fixed-size array without auto expansion.
                return new Array<>(size);
            case BooleanArray:
                return new BooleanArray(size);
            case ByteArray:
                return new ByteArray(size);
            case ShortArray:
                return new ShortArray(size);
            case IntArray:
                return new IntArray(size);
            case LongArray:
                return new LongArray(size);
            case HalfFloatArray:
                return new HalfFloatArray(size);
            case FloatArray:
                return new FloatArray(size);
            case DoubleArray:
                return new DoubleArray(size);
            case StringArray:
                return new StringArray(size);
            default:
                return new Array<>(size);
        }
    }
}
