package edu.ixlaza.pmglab.ccf.type.basic;

import edu.ixlaza.pmglab.ccf.type.Box;

/**
 * A box holding a primitive number. It always has a value (0 or NaN after init), so it is never
 * null. Any object set must be a {@link Number}.
 */
public abstract class NumberBox<T extends NumberBox<T>> extends Box<Object, T> {
    /**
     * Null resets the box.
     */
    public abstract T set(Number value);

    @Override
    public T set(Object value) {
        // A non-Number throws ClassCastException. Null passes the cast and resets the box through
        // set(Number).
        return set((Number) value);
    }

    public abstract byte byteValue();

    public abstract short shortValue();

    public abstract int intValue();

    public abstract long longValue();

    public abstract float floatValue();

    public abstract double doubleValue();

    public abstract T set(byte value);

    public abstract T set(short value);

    public abstract T set(int value);

    public abstract T set(long value);

    public abstract T set(float value);

    public abstract T set(double value);

    @Override
    public boolean isNull() {
        return false;
    }

    /**
     * Whether the text is a missing floating value: ".", "-", "NA" or "NaN" (any case).
     */
    static boolean isMissing(String chars) {
        // chars must not be null. Only a single '.' or '-' counts, so "-1" and ".5" are not
        // missing.
        return (chars.length() == 1 && (chars.charAt(0) == '.' || chars.charAt(0) == '-')) || chars.equalsIgnoreCase("na") || chars.equalsIgnoreCase("nan");
    }
}
