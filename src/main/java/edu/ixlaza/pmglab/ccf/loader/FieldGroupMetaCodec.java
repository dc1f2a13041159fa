/*
 * Serializes field-group metadata and reads it back. The payload is a varint group index and the
 * group name, then one field name and type name string pair per field until the bytes run out.
 * saveTo frames each payload as a type byte, a length field of getType().length bytes, then the
 * payload, and returns the bytes written. The collection overload numbers groups 0, 1, 2 and so on
 * in iteration order. decode reads the whole chunk into memory, rebuilds the FieldGroupMeta and
 * returns it unmodifiable together with its index.
 */
package edu.ixlaza.pmglab.ccf.loader;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.writer.IWriterStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FieldGroupMetaCodec {
    private FieldGroupMetaCodec() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    public static CCFChunk.Type getType() {
        return CCFChunk.Type.FIELD_GROUP_META;
    }

    @SuppressWarnings("all")
    public static Chunk decode(CCFChunk chunk, ISeekableReaderStream reader) throws IOException {
        // reject chunks that cannot fit into a single byte array
        if (chunk.length >= 2147483645L) {
            throw new OutOfMemoryError("Out Of Memory: " + chunk.length);
        }
        reader.seek(chunk.start);
        // The length check above keeps this int cast from truncating.
        return decode(reader.readBytes((int) chunk.length));
    }

    public static Chunk decode(Bytes codec) throws IOException {
        ByteStream reader = codec.toByteStream();

        int index = reader.getVarInt32();

        if (index < 0) {
            throw new CCFComponentException("Illegal field group ID: " + index + " (< 0)");
        }

        // The first string after the index is the group name; every later string pair is one
        // field, added under that same group name.
        FieldGroupMeta group = new FieldGroupMeta(reader.getString(StandardCharsets.UTF_8));
        while (reader.rRemaining() > 0) {
            // noinspection all
            group.addField(group.groupName(), reader.getString(StandardCharsets.UTF_8), IFieldType.get(reader.getString(StandardCharsets.UTF_8)));
        }
        reader.close();

        return new Chunk(index, group.asUnmodifiable());
    }

    private static Bytes encode(int index, FieldGroupMeta meta) {
        if (index < 0) {
            throw new CCFComponentException("Illegal field group ID: " + index + " (< 0)");
        }

        ByteStream container = ByteStream.getThreadInstance();

        container.putVarInt32(index);
        container.putString(meta.groupName(), StandardCharsets.UTF_8, true);

        for (FieldMeta field : meta) {
            container.putString(field.simpleName(), StandardCharsets.UTF_8, true);
            container.putString(field.type().getName(), StandardCharsets.UTF_8, true);
        }

        return container.toBytes(true);
    }

    public static int saveTo(IFieldCollection groups, IWriterStream output) throws IOException {
        groups.asUnmodifiable();
        int groupID = 0;

        int count = 0;
        for (FieldGroupMeta group : groups.getAllFieldGroups()) {
            // The group ID is the position in getAllFieldGroups, so decode only restores the same
            // IDs if the collection iterates in the same order.
            Bytes codec = encode(groupID++, group);
            output.write(getType().ordinal());
            output.writeLong(codec.length(), getType().length);
            output.write(codec);
            // Each record occupies one type byte, the length field and the payload; for example, a
            // 4-byte length field and a 30-byte payload add 35.
            count += 1 + getType().length + codec.length();
        }

        return count;
    }

    public static int saveTo(int index, FieldGroupMeta group, IWriterStream output) throws IOException {
        group.asUnmodifiable();

        Bytes codec = encode(index, group);
        output.write(getType().ordinal());
        output.writeLong(codec.length(), getType().length);
        output.write(codec);

        return 1 + getType().length + codec.length();
    }

    /**
     * Pairs a decoded group index with its unmodifiable field metadata; sorting by groupId
     * restores the order the groups were numbered in by saveTo.
     */
    static class Chunk implements Comparable<Chunk> {
        final int groupId;
        final FieldGroupMeta fields;

        public Chunk(int groupId, FieldGroupMeta fields) {
            this.groupId = groupId;
            this.fields = fields;
        }

        public int getGroupId() {
            return groupId;
        }

        public FieldGroupMeta getAllFields() {
            return fields;
        }

        public String groupName() {
            return fields.groupName();
        }

        @Override
        public int compareTo(Chunk o) {
            return Integer.compare(this.groupId, o.groupId);
        }
    }
}
