/*
 * Keeps the field metadata of a set of field groups. Each field is indexed by its full name and,
 * where allowed, by its simple name, and is also placed in a per-group CCFFieldGroupMeta kept in
 * first-seen order. Every add goes through addField, which updates the group map and the name
 * index together while holding a lock on the modifiable flag. Lookups, iteration and index queries
 * go to the CallableSet, and group queries go to the map. Once asUnmodifiable is called the flag
 * stays false, and adding a new field or clearing a non-empty instance throws
 * IllegalStateException.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.CallableSet;
import edu.ixlaza.pmglab.container.array.Array;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CCFFieldGroupMetas implements Iterable<CCFFieldMeta> {
    /**
     * Starts true and only asUnmodifiable changes it, to false; it is also the lock object for
     * addField and clear.
     */
    private final AtomicBoolean modifiable = new AtomicBoolean(true);
    /**
     * Maps a group name to that group's metadata; LinkedHashMap keeps the groups in the order
     * their first field arrived.
     */
    private final Map<String, CCFFieldGroupMeta> groups;
    /**
     * Name index over the fields: each field is stored under its full name and possibly under its
     * simple name, so one field can be reached by two keys.
     */
    private final CallableSet<CCFFieldMeta> fields;

    /**
     * Shared empty instance that is locked at creation, so adding a new field to it throws.
     */
    public final static CCFFieldGroupMetas EMPTY = new CCFFieldGroupMetas(0).asUnmodifiable();

    public CCFFieldGroupMetas() {
        this(4);
    }

    public CCFFieldGroupMetas(int initSize) {
        this.groups = new LinkedHashMap<>(initSize);
        this.fields = new CallableSet<>(initSize);
    }

    public CCFFieldGroupMetas(CCFFieldMeta... fields) {
        this(fields.length);
        this.addFields(Array.wrap(fields));
    }

    /**
     * A null map gives an initial capacity of 4, and addFields then ignores it.
     */
    public CCFFieldGroupMetas(Map<String, FieldType> fields) {
        this((fields == null) ? 4 : fields.size());
        this.addFields(fields);
    }

    public CCFFieldGroupMetas(Iterable<CCFFieldMeta> fields) {
        this(4);
        this.addFields(fields);
    }

    public CCFFieldGroupMetas addField(String fieldName, FieldType fieldType) {
        return this.addField(CCFFieldMeta.of(fieldName, fieldType));
    }

    /**
     * Null fields and fields already present return before the immutability check, so re-adding an
     * existing field to a locked instance does not throw.
     */
    public synchronized CCFFieldGroupMetas addField(CCFFieldMeta field) {
        synchronized (modifiable) {
            // ignore null field
            if (field == null) {
                return this;
            }
            if (this.containsField(field)) {
                return this;
            }
            if (!modifiable.get()) {
                throw new IllegalStateException("This object is immutable");
            }
            // The first field of a new group creates that group's CCFFieldGroupMeta; later fields
            // of the same group are appended to it.
            if (!groups.containsKey(field.getFieldGroupName())) {
                CCFFieldGroupMeta metas = CCFFieldGroupMeta.of(field.getFieldGroupName()).addField(field);
                this.groups.put(metas.getFieldGroupName(), metas);
            } else {
                CCFFieldGroupMeta metas = this.groups.get(field.getFieldGroupName());
                metas.addField(field);
            }
            // A different field with the same full name (containsField failed above) replaces the
            // value stored under that key.
            if (this.fields.containsKey(field.getFullFieldName())) {
                this.fields.replace(this.fields.get(field.getFullFieldName()), field);
            } else {
                this.fields.put(field.getFullFieldName(), field);
            }
            // The simple-name alias goes to the first field with that simple name, except that a
            // field whose group name equals its simple name always takes it. Example: a field x in
            // group G claims x, a later field x in group H does not, and a field x in group x
            // takes x over.
            if ((!this.fields.containsKey(field.getSimpleFieldName())) || field.getFieldGroupName().equals(field.getSimpleFieldName())) {
                this.fields.put(field.getSimpleFieldName(), field);
            }
            return this;
        }
    }

    public CCFFieldGroupMetas addFields(CCFFieldMeta... fields) {
        if (fields == null){
            return this;
        }
        return this.addFields(Array.wrap(fields));
    }

    /**
     * Each key is passed as a field name and its type is looked up per key; a null or empty map
     * adds nothing.
     */
    public CCFFieldGroupMetas addFields(Map<String, FieldType> fields) {
        if (fields == null || fields.size() <= 0) {
            return this;
        }
        for (String fieldName : fields.keySet()) {
            this.addField(fieldName, fields.get(fieldName));
        }
        return this;
    }

    public CCFFieldGroupMetas addFields(Iterable<CCFFieldMeta> fields) {
        if (fields == null) {
            return this;
        }
        for (CCFFieldMeta field : fields) {
            this.addField(field);
        }
        return this;
    }

    /**
     * An empty instance returns early, so clearing an empty locked instance does not throw;
     * otherwise the flag is checked before the lock is taken.
     */
    public CCFFieldGroupMetas clear() {
        if (this.numOfFields() == 0) {
            return this;
        }
        if (!this.modifiable.get()) {
            throw new IllegalStateException("This object is immutable");
        }
        synchronized (modifiable) {
            this.groups.clear();
            this.fields.clear();
        }
        return this;
    }

    /**
     * Because both full and simple names are keys in the index, either kind of name can be passed
     * here.
     */
    public int indexOfField(String fieldName) {
        return this.fields.indexOfValueByKey(fieldName);
    }

    public int indexOfField(CCFFieldMeta field) {
        if (field == null) {
            return -1;
        }
        return this.fields.indexOfValue(field);
    }

    public CCFFieldMeta getField(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        return this.fields.get(fieldName);
    }

    public CCFFieldMeta getField(int fieldIndex) {
        return this.fields.getByIndex(fieldIndex);
    }

    /**
     * Builds a new, modifiable instance holding the fields found under the given full or simple
     * names. Unknown names are skipped, and a field named twice is added once because addField
     * ignores duplicates.
     */
    public CCFFieldGroupMetas getFields(String... fieldNames) {
        CCFFieldGroupMetas metas = new CCFFieldGroupMetas();
        if (fieldNames == null) {
            return metas;
        }
        for (String fieldName : fieldNames) {
            if (this.containsField(fieldName)) {
                metas.addField(this.getField(fieldName));
            }
        }
        return metas;
    }

    public CCFFieldGroupMetas getFields(Iterable<String> fieldNames) {
        CCFFieldGroupMetas metas = new CCFFieldGroupMetas();
        if (fieldNames == null) {
            return metas;
        }
        for (String fieldName : fieldNames) {
            if (this.containsField(fieldName)) {
                metas.addField(this.getField(fieldName));
            }
        }
        return metas;
    }

    /**
     * While modifiable, this hands out a read-only view of the name index; once locked, it returns
     * this instance, whose add and clear methods already throw.
     */
    public Iterable<CCFFieldMeta> getAllFields() {
        if (this.isModifiable()) {
            return Collections.unmodifiableSet(this.fields);
        }
        return this;
    }

    /**
     * Live values view of the group map, in first-seen group order.
     */
    public Collection<CCFFieldGroupMeta> getAllFieldGroups() {
        return this.groups.values();
    }

    public CCFFieldGroupMeta getFieldGroup(String fieldGroupName) {
        return this.groups.get(fieldGroupName);
    }

    public FieldType getFieldType(String fieldName) {
        CCFFieldMeta field = this.getField(fieldName);
        return field == null ? null : field.getFieldType();
    }

    public FieldType getFieldType(int fieldIndex) {
        CCFFieldMeta field = this.getField(fieldIndex);
        return field == null ? null : field.getFieldType();
    }

    public boolean containsField(String fieldName) {
        return this.fields.containsKey(fieldName);
    }

    public boolean containsField(CCFFieldMeta field) {
        return this.fields.containsValue(field);
    }

    public boolean containsFieldGroup(String fieldGroupName) {
        return this.groups.containsKey(fieldGroupName);
    }

    /**
     * True only when the name is present and the stored group metadata equals the given one.
     */
    public boolean containsFieldGroup(CCFFieldGroupMeta fieldGroup) {
        return fieldGroup != null && this.groups.containsKey(fieldGroup.getFieldGroupName()) && fieldGroup.equals(this.groups.get(fieldGroup.getFieldGroupName()));
    }

    public int numOfFields() {
        return this.fields.size();
    }

    public int numOfFieldGroups() {
        return this.groups.size();
    }

    /**
     * The change is one-way and applies to this instance itself; no copy is made.
     */
    public CCFFieldGroupMetas asUnmodifiable() {
        if (this.isModifiable()) {
            this.modifiable.set(false);
        }
        return this;
    }

    public boolean isModifiable() {
        return this.modifiable.get();
    }

    @Override
    public Iterator<CCFFieldMeta> iterator() {
        return this.fields.iterator();
    }

    public Collection<CCFFieldGroupMeta> fieldGroupIterator() {
        return this.groups.values();
    }

    /**
     * The array is sized by numOfFields and filled with full names in iteration order.
     */
    public String[] getFieldNames() {
        String[] names = new String[this.numOfFields()];
        int index = 0;
        for (CCFFieldMeta field : this) {
            names[index++] = field.getFullFieldName();
        }
        return names;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Fields in FieldGroup (" + this.numOfFields() + " in total):");
        for (CCFFieldGroupMeta fieldGroup : this.getAllFieldGroups()) {
            builder.append("\n    ").append(fieldGroup);
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.modifiable, this.groups, this.fields);
    }

    /**
     * A null argument counts as equal only to an empty instance. Otherwise the field and group
     * counts must match and every field here must be contained in the other; names and order are
     * not compared directly.
     */
    public boolean equals(CCFFieldGroupMetas fields) {
        if (fields == null) {
            return this.numOfFields() == 0;
        }
        if ((this.numOfFields() != fields.numOfFields()) || (this.numOfFieldGroups() != fields.numOfFieldGroups())) {
            return false;
        }
        for (CCFFieldMeta field : this) {
            if (!fields.containsField(field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty argument gives true.
     */
    public boolean containsAll(CCFFieldGroupMetas fields) {
        if (fields == null || fields.numOfFields() == 0) {
            return true;
        }
        for (CCFFieldMeta field : fields) {
            if (!this.containsField(field)) {
                return false;
            }
        }
        return true;
    }
}
