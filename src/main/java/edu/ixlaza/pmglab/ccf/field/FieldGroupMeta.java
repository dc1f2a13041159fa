package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;

/**
 * The fields of one field group, in insertion order. A field added from another group (or from no
 * group) is moved into this group, keeping its simple name and type. Fields are found by full name
 * ({@code group@name}) or by simple name.
 */
public final class FieldGroupMeta implements IEditableFieldCollection {
    /**
     * Shared empty group without a name; it cannot be changed.
     */
    public static final FieldGroupMeta EMPTY = new FieldGroupMeta().asUnmodifiable();

    private final String name;
    private final List<FieldMeta> fields = new List<>();
    /**
     * Index of each field under its full name and its simple name.
     */
    private final TObjectIntHashMap<String> indexes = new TObjectIntHashMap<>(10, 0.5f, -1);
    /**
     * Volatile because asUnmodifiable is not synchronized. Once cleared, the flag is never set
     * back to true.
     */
    private volatile boolean modifiable = true;

    /**
     * Creates a group without a name.
     */
    public FieldGroupMeta() {
        this(null);
    }

    /**
     * Creates a group.
     *
     * @param name name of the group
     */
    public FieldGroupMeta(String name) {
        this.name = name;
    }

    /**
     * Decodes a group written by {@link #save()}.
     *
     * @param bytes the encoded group; null or empty gives an empty group without a name
     * @return the decoded (unmodifiable) group
     */
    public static FieldGroupMeta load(Bytes bytes) {
        if (bytes == null || bytes.length() == 0) {
            return new FieldGroupMeta().asUnmodifiable();
        }

        ByteStream reader = bytes.toByteStream();
        FieldGroupMeta group = new FieldGroupMeta(reader.getString(StandardCharsets.UTF_8));
        // Guards against a corrupt count, since the varint can decode to a negative value.
        int size = reader.getVarInt32();

        if (size < 0) {
            throw new CCFCodingException("Invalid number of fields: " + size);
        }

        for (int i = 0; i < size; i++) {
            String field = reader.getString(StandardCharsets.UTF_8);
            // Each field is rebuilt under this group's name, and its type is looked up by the type
            // name that save() wrote.
            group.addField(FieldMeta.of(group.name, field, IFieldType.get(reader.getString(StandardCharsets.UTF_8))));
        }

        // Leftover bytes mean the input is not a single saved group.
        if (reader.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }

        return group.asUnmodifiable();
    }

    /**
     * Encodes the group name and the (name, type) pair of every field.
     *
     * @return the encoded group
     */
    public Bytes save() {
        ByteStream container = new ByteStream();
        container.putString(name, StandardCharsets.UTF_8, true);
        container.putVarInt32(fields.size());

        for (FieldMeta field : fields) {
            container.putString(field.simpleName(), StandardCharsets.UTF_8, true);
            container.putString(field.type().getName(), StandardCharsets.UTF_8, true);
        }

        return container.toBytes(true);
    }

    public String groupName() {
        return name;
    }

    /**
     * Null is ignored. A field equal to one already held is ignored; a field with the full name of
     * a held field but another type replaces it in place.
     */
    @Override
    public synchronized FieldGroupMeta addField(FieldMeta field) {
        if (field == null) {
            return this;
        }

        // Checked after the null test, so adding null to a frozen group is silently allowed.
        if (!modifiable) {
            throw new IllegalStateException("This object is immutable");
        }

        // After the move every held field shares this group's name, so a full name and a simple
        // name pick out the same field.
        field = field.moveTo(this.name);
        // The map returns -1 for an absent key, as set by its no-entry value.
        int index = indexes.get(field.fullName());

        if (index == -1) {
            fields.add(field);
            indexes.put(field.fullName(), fields.size() - 1);
            // putIfAbsent keeps the simple name pointing at the first field that used it.
            indexes.putIfAbsent(field.simpleName(), fields.size() - 1);
        } else if (fields.get(index) != field) {
            // No index update is needed: the replacing field has the same full name and simple
            // name.
            fields.set(index, field);
        }

        return this;
    }

    @Override
    public FieldGroupMeta addField(String name, IFieldType type) {
        return addField(FieldMeta.of(this.name, name, type));
    }

    @Override
    public FieldGroupMeta addField(String group, String name, IFieldType type) {
        return addField(FieldMeta.of(group, name, type));
    }

    @Override
    public FieldGroupMeta addFields(FieldMeta... fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public FieldGroupMeta addFields(Iterable<FieldMeta> fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public synchronized FieldGroupMeta clear() {
        if (!modifiable) {
            throw new IllegalStateException("This object is immutable");
        }

        fields.clear();
        // Both indexes hold list positions, so they must be cleared together with the list.
        indexes.clear();
        return this;
    }

    @Override
    public IFieldCollection getAllFields() {
        return this;
    }

    @Override
    public Iterable<String> getAllFieldGroupNames() {
        // For a group without a name this list holds a single null.
        return Collections.singletonList(name);
    }

    @Override
    public boolean containsFieldGroup(String group) {
        return Objects.equals(this.name, group);
    }

    @Override
    public FieldMeta getField(int index) {
        return fields.get(index);
    }

    @Override
    public FieldGroupMeta getFieldGroup(String group) {
        return Objects.equals(this.name, group) ? this : null;
    }

    @Override
    public int numOfFields() {
        return fields.size();
    }

    @Override
    public int numOfFieldGroups() {
        return 1;
    }

    @Override
    public int indexOfField(String name) {
        // One map holds both kinds of key, so this matches either a full name or a simple name.
        return name == null ? -1 : indexes.get(name);
    }

    @Override
    public int indexOfField(String group, String name) {
        if (!Objects.equals(this.name, group) || name == null) {
            return -1;
        }

        int index = indexes.get(name);
        // Requiring the simple name to match keeps a full name passed as name from being accepted.
        return index != -1 && fields.get(index).simpleName().equals(name) ? index : -1;
    }

    @Override
    public int indexOfField(FieldMeta field) {
        if (field == null) {
            return -1;
        }

        int index = indexes.get(field.fullName());
        // Also compares the type, so a field with the same full name but another type gives -1.
        return index != -1 && fields.get(index).equals(field) ? index : -1;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public FieldGroupMeta asUnmodifiable() {
        // One-way: nothing sets the flag back, and a frozen group rejects addField and clear.
        this.modifiable = false;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // An unnamed group prints as "<no group>".
        builder.append(name == null ? "<no group>" : name).append(": ");

        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }

            builder.append(fields.get(i).simpleName()).append('(').append(fields.get(i).type().getName()).append(')');
        }

        return builder.toString();
    }
}
