package edu.ixlaza.pmglab.ccf.type;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.type.decoder.Decoder;
import edu.ixlaza.pmglab.ccf.type.decoder.SharedDynamicLengthDecoder;
import edu.ixlaza.pmglab.ccf.type.encoder.DynamicLengthEncoder;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;

/**
 * A reusable holder of one value of a CCF field type. A box converts its value from text
 * ({@link #char2Object}), to text ({@link #toBytes}) and to and from the binary form stored in CCF
 * blocks ({@link #encode}, {@link #encodeTo}, {@link #decode}).
 * <p>
 * Boxes are mutable scratch objects: one box must not be used by two threads at once.
 *
 * @param <V> type of the value held
 * @param <T> the box type itself, returned by the chained setters
 */
public abstract class Box<V, T extends Box<V, T>> {
    /**
     * Per-thread scratch stream for {@link #encode()}; users clear it first and detach the result.
     */
    protected static final ThreadLocal<ByteStream> temps = ThreadLocal.withInitial(ByteStream::new);

    /**
     * Returns a new, empty box of the same type (with its own element boxes, if any).
     */
    public abstract T newInstance();

    /**
     * Resets the box to its initial (missing) value.
     */
    public abstract T init();

    /**
     * Replaces the held value and returns this box, so calls can be chained.
     */
    public abstract T set(V value);

    public abstract V get();

    /**
     * Whether the box holds no value. Encoders write a missing value for a null box.
     */
    public abstract boolean isNull();

    /**
     * Copies the value of another box of a compatible type.
     */
    public abstract T setValueFrom(Box<?, ?> otherBox);

    /**
     * Parses the text form of a value.
     */
    public abstract T char2Object(String chars);

    /**
     * Parses the text form of a value from bytes. With detach, the value must not keep a reference
     * to the given bytes.
     */
    public abstract T char2Object(Bytes chars, boolean detach);

    /**
     * Binary form of the value, as read back by {@link #decode(Bytes)}.
     */
    public abstract Bytes encode();

    /**
     * Appends the binary form of the value to the container and returns the number of bytes
     * written.
     */
    public int encodeTo(ByteStream container) {
        // The default builds the whole binary form through encode() and then copies it into the
        // container.
        return container.write(encode());
    }

    /**
     * Reads the binary form written by encode() or encodeTo.
     */
    public abstract T decode(Bytes container);

    /**
     * Text form of the value, as read back by {@link #char2Object(String)}.
     */
    public abstract Bytes toBytes();

    /**
     * Returns a new encoder for a column of values of this type. The default one writes each value
     * with its length, and runs of equal values once.
     */
    public Encoder<T> getEncoder() {
        // A new instance on each call, because an encoder that collapses runs of equal values
        // keeps state between values.
        return new DynamicLengthEncoder<>();
    }

    /**
     * Returns the decoder reading the columns written by {@link #getEncoder()}.
     */
    public Decoder<? extends Box<?, ?>> getDecoder() {
        // One shared instance serves every type. A subclass that overrides getEncoder must also
        // override this, or its columns are read with the wrong format.
        return SharedDynamicLengthDecoder.INSTANCE;
    }

    @Override
    public String toString() {
        // Goes through the text form, so the result is what char2Object would parse back.
        return toBytes().toString();
    }
}
