package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.ccf.type.IFieldType;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Meta data of one field: the group it belongs to, its simple name and its data type.
 * <p>
 * The full name is {@code group@name}; a field without a group has its simple name as full name.
 * Instances are shared: {@link #of} returns the same object for the same group, name and type, so
 * field collections may compare fields by reference.
 */
public final class FieldMeta implements IFieldCollection {
    /**
     * Separator between the group name and the simple name in a full field name.
     */
    static final char SEPARATOR = '@';
    /**
     * Holds one instance per distinct group, simple name and type, so that of() returns the same
     * object for equal arguments. Entries are never removed.
     */
    private static final ConcurrentHashMap<Key, FieldMeta> INSTANCES = new ConcurrentHashMap<>();

    private final String group;
    private final String name;
    private final IFieldType type;
    private final String fullName;
    private volatile FieldGroupMeta asGroup;

    private FieldMeta(String group, String name, IFieldType type) {
        this.group = group;
        this.name = name;
        this.type = type;
        // The full name is built once here. For example, group "info" and name "AF" give
        // "info@AF".
        this.fullName = group == null ? name : group + SEPARATOR + name;
    }

    /**
     * Creates a field. A name of the form {@code group@name} puts the field into that group,
     * otherwise the field has no group.
     *
     * @param name full or simple name of the field
     * @param type data type of the field
     * @return the field meta
     */
    public static FieldMeta of(String name, IFieldType type) {
        // The separator must lie strictly inside the name. "@AF" and "AF@" keep the whole text as
        // a name with no group. Only the first separator splits, so "a@b@c" gives group "a" and
        // name "b@c".
        int index = name == null ? -1 : name.indexOf(SEPARATOR);

        if (index > 0 && index < name.length() - 1) {
            return of(name.substring(0, index), name.substring(index + 1), type);
        }

        // A null name also ends up here and is rejected by the three-argument of().
        return of(null, name, type);
    }

    /**
     * Creates a field of a group.
     *
     * @param group group name of the field (null: no group)
     * @param name  simple name of the field
     * @param type  data type of the field
     * @return the field meta
     */
    public static FieldMeta of(String group, String name, IFieldType type) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Illegal field name: " + (name == null ? "null" : "(empty)"));
        }

        if (type == null) {
            throw new IllegalArgumentException("Illegal field type of field '" + name + "': null");
        }

        // computeIfAbsent creates at most one instance per key, even when several threads call
        // of() at once.
        return INSTANCES.computeIfAbsent(new Key(group, name, type), key -> new FieldMeta(group, name, type));
    }

    public String groupName() {
        return group;
    }

    public String simpleName() {
        return name;
    }

    public String fullName() {
        return fullName;
    }

    public IFieldType type() {
        return type;
    }

    /**
     * Returns the field with the same simple name and type in another group.
     */
    FieldMeta moveTo(String group) {
        // Returns this object when the group does not change; otherwise the result comes from the
        // shared instance map.
        return Objects.equals(this.group, group) ? this : of(group, name, type);
    }

    @Override
    public IFieldCollection getAllFields() {
        return this;
    }

    @Override
    public Iterable<String> getAllFieldGroupNames() {
        // The single entry is null for a field without a group.
        return Collections.singletonList(group);
    }

    @Override
    public boolean containsFieldGroup(String group) {
        return Objects.equals(this.group, group);
    }

    @Override
    public FieldMeta getField(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return this;
    }

    @Override
    public FieldGroupMeta getFieldGroup(String group) {
        if (!Objects.equals(this.group, group)) {
            return null;
        }

        // The one-field group is built on first use and cached. The field is volatile, so other
        // threads see the finished group.
        if (asGroup == null) {
            asGroup = new FieldGroupMeta(this.group).addField(this).asUnmodifiable();
        }

        return asGroup;
    }

    @Override
    public int numOfFields() {
        return 1;
    }

    @Override
    public int numOfFieldGroups() {
        return 1;
    }

    @Override
    public int indexOfField(String name) {
        // Matches either the full name or the simple name.
        return fullName.equals(name) || this.name.equals(name) ? 0 : -1;
    }

    @Override
    public int indexOfField(String group, String name) {
        return Objects.equals(this.group, group) && this.name.equals(name) ? 0 : -1;
    }

    @Override
    public int indexOfField(FieldMeta field) {
        return this.equals(field) ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldMeta)) return false;
        FieldMeta that = (FieldMeta) o;
        // Types compare by reference, the same rule the Key class uses.
        return Objects.equals(group, that.group) && name.equals(that.name) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, name, type);
    }

    @Override
    public String toString() {
        return fullName + "(" + type.getName() + ")";
    }

    private static final class Key {
        final String group;
        final String name;
        final IFieldType type;

        Key(String group, String name, IFieldType type) {
            this.group = group;
            this.name = name;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key key = (Key) o;
            return Objects.equals(group, key.group) && name.equals(key.name) && type == key.type;
        }

        @Override
        public int hashCode() {
            // identityHashCode matches the reference comparison of the type in equals.
            return Objects.hash(group, name, System.identityHashCode(type));
        }
    }
}
