/*
 * StringArray is the string-typed Array, and its asUnmodifiable builds a read-only view as an
 * anonymous subclass that points at the same data array. The view rejects each call that could
 * change contents or length with UnsupportedOperationException, but lets through calls that would
 * leave everything as it is.
 */
package edu.ixlaza.pmglab.container.array;

import java.util.function.Function;

/**
 * An {@link Array} of strings.
 */
public class StringArray extends Array<String> {
    /**
     * Creates an array of the given size, filled with nulls.
     */
    public StringArray(int size) {
        super(size);
    }

    /**
     * Wraps the given strings; the array is not copied, as with {@link Array#Array(Object[])}.
     */
    public StringArray(String... values) {
        super((Object[]) values);
    }

    /**
     * Returns a read-only view that shares this array's current backing store.
     */
    @Override
    public StringArray asUnmodifiable() {
        return new StringArray(0) {
            {
                // Only the reference is copied when the view is built, so if the parent's data
                // field is later reassigned, the view is not updated.
                this.data = StringArray.this.data;
            }

            @Override
            public boolean setLength(int length) {
                // Asking for the current length returns false without change; only a different
                // length throws.
                if (length != length()) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public boolean ensureIndex(int index) {
                // An index already inside the store passes: with a store of length 5,
                // ensureIndex(4) returns false while ensureIndex(5) throws.
                if (this.data.length <= index) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public void fill(String value) {
                // Filling an empty view changes nothing, so it is allowed.
                if (length() >= 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public String set(int index, String newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String lastSet(int index, String newValue) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void apply(Function<String, String> function) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void shuffle(long seed) {
                // Zero or one element keeps its order, so only length above 1 throws.
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public StringArray asUnmodifiable() {
                return this;
            }
        };
    }
}
