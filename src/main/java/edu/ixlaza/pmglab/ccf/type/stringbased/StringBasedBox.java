/*
 * Stores a value parsed from text by a supplied converter and uses the value's toString() as both
 * its text form and its binary form, so decode just converts the stored string back. Null or empty
 * input, whether text or bytes, resets the box with init() and never reaches the converter. A
 * value whose toString() is null or empty encodes as nothing, which decode reads back as the
 * initial state.
 */
package edu.ixlaza.pmglab.ccf.type.stringbased;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.GenericBox;
import edu.ixlaza.pmglab.ccf.type.decoder.SharedDynamicLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.DynamicLengthEncoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;

import java.util.function.Function;

/**
 * 基于 String 作为基类表示的一个 CCF 数据类型
 *
 *
 **/
public class StringBasedBox<V> extends GenericBox<V, StringBasedBox<V>> {
    /**
     * Turns non-empty text into a value. newInstance passes the same function on, and any
     * exception it throws reaches the caller uncaught.
     */
    private final Function<String, V> converter;

    public StringBasedBox(Function<String, V> converter) {
        this.converter = converter;
    }

    /**
     * Setting from a String parses it, so set("") or set(null) resets the box instead of storing a
     * value.
     */
    public final StringBasedBox<V> set(String value) {
        return char2Object(value);
    }

    @Override
    public StringBasedBox<V> newInstance() {
        return new StringBasedBox<>(this.converter);
    }

    @Override
    public final StringBasedBox<V> char2Object(String chars) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        }

        this.value = this.converter.apply(chars);

        return this;
    }

    @Override
    public final StringBasedBox<V> char2Object(Bytes chars, boolean detach) {
        if (chars == null || chars.length() == 0) {
            this.init();
            return this;
        }

        // The bytes become a String before conversion, and detach is not used on this path.
        this.value = this.converter.apply(chars.toString());

        return this;
    }

    /**
     * getEncoder builds a new encoder on each call, while getDecoder returns one shared instance.
     */
    @Override
    public final Encoder<StringBasedBox<V>> getEncoder() {
        return new DynamicLengthEncoder<>();
    }

    @Override
    public final SharedDynamicLengthDecoder getDecoder() {
        return SharedDynamicLengthDecoder.INSTANCE;
    }

    @Override
    public final int encodeTo(ByteStream container) {
        if (this.value == null) {
            return 0;
        }

        String encoded = this.value.toString();

        // Returning 0 here writes no bytes, just as for a null value.
        if (encoded == null || encoded.length() == 0) {
            return 0;
        }

        return container.putString(encoded, false);
    }

    @Override
    public final Bytes encode() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        String encoded = this.value.toString();

        if (encoded == null || encoded.length() == 0) {
            return Bytes.EMPTY;
        }

        return new Bytes(encoded);
    }

    @Override
    public final StringBasedBox<V> decode(Bytes container) {
        // Empty bytes are what both encode methods produce for null or empty-text values, so they
        // map back to the initial state.
        if (container.length() == 0) {
            this.init();
        } else {
            this.value = this.converter.apply(container.toString());
        }

        return this;
    }

    @Override
    public final Bytes toBytes() {
        if (this.value == null) {
            return Bytes.EMPTY;
        }

        String encoded = this.value.toString();

        if (encoded == null || encoded.length() == 0) {
            return Bytes.EMPTY;
        }

        return new Bytes(encoded);
    }
}
