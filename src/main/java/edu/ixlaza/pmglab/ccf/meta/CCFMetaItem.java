package edu.ixlaza.pmglab.ccf.meta;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * One meta (or option) entry of a CCF file: a key and a value of a CCF field type. It is written
 * as "key=value" in text outputs.
 */
public final class CCFMetaItem {
    private final String key;
    private final IFieldType type;
    private final Object value;

    /**
     * @param key   key of the entry
     * @param type  type that codes the value
     * @param value value of the entry (may be null)
     */
    public CCFMetaItem(String key, IFieldType type, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("Illegal meta key: null");
        }

        if (type == null) {
            throw new IllegalArgumentException("Illegal type of meta '" + key + "': null");
        }

        this.key = key;
        this.type = type;
        this.value = value;
    }

    /**
     * Creates an entry with only a key.
     */
    public static CCFMetaItem of(String key) {
        // A key-only entry uses the string type so it can still be encoded; its value is null.
        return new CCFMetaItem(key, FieldType.string, null);
    }

    /**
     * Creates an entry with a string value.
     */
    public static CCFMetaItem of(String key, String value) {
        return new CCFMetaItem(key, FieldType.string, value);
    }

    /**
     * Decodes an entry written by {@link #encode()}.
     */
    public static CCFMetaItem decode(Bytes bytes) {
        ByteStream reader = bytes.toByteStream();
        // Read in the order encode() writes them: key, type name, then value bytes.
        String key = reader.getString(StandardCharsets.UTF_8);
        String typeName = reader.getString(StandardCharsets.UTF_8);

        // Rejected here, so a malformed input raises a coding error, not the constructor's
        // argument error.
        if (key == null || typeName == null) {
            throw new CCFCodingException("Invalid meta item: missing key or type");
        }

        IFieldType type = IFieldType.get(typeName);
        Bytes codec = reader.getBytes();
        // Null bytes stand for a null value, matching the putBytes(null) written by encode().
        Object value = codec == null ? null : type.newBox().decode(codec).get();

        // Bytes left after the value mean the input is not exactly one item.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        return new CCFMetaItem(key, type, value);
    }

    /**
     * Encodes the key, the type name and the value coded by its type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Bytes encode() {
        ByteStream container = new ByteStream();
        container.putString(key, StandardCharsets.UTF_8, true);
        container.putString(type.getName(), StandardCharsets.UTF_8, true);

        if (value == null) {
            container.putBytes(null, true);
        } else {
            Box box = type.newBox();
            box.set(value);
            container.putBytes(box.encode(), true);
        }

        return container.toBytes(true);
    }

    public String getKey() {
        return key;
    }

    public IFieldType getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CCFMetaItem)) return false;
        CCFMetaItem that = (CCFMetaItem) o;
        // Types compare by identity, so equal entries must share the same type instance.
        return key.equals(that.key) && type == that.type && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, type, value);
    }

    /**
     * "key=value", or only the key when there is no value.
     */
    @Override
    public String toString() {
        // A null value prints as the bare key, which add(String) reads back as a key-only entry.
        return value == null ? key : key + "=" + value;
    }
}
