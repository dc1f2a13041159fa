/*
 * Keeps the fields of several groups in one flat list and also files each field into a per-group
 * FieldGroupMeta, created when that group's first field arrives. addField updates the list, both
 * name indexes and the group together, so the flat view and the group views hold the same field
 * objects. Lookups by group go through the group and are then mapped back to positions in the flat
 * list. After asUnmodifiable, addField and clear throw, and so do the groups this collection
 * holds.
 */
package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields of several field groups. Fields keep their insertion order across groups; groups are
 * listed in the order their first field was added. Fields are found by full name
 * ({@code group@name}) or, when no full name matches, by the simple name of the first such field.
 */
public final class FieldGroupMetas implements IEditableFieldCollection {
    private final List<FieldMeta> fields = new List<>();
    private final Map<String, FieldGroupMeta> groups = new LinkedHashMap<>();
    /**
     * Both maps return -1 for a missing key, which is the value lookups pass on as "not found".
     */
    private final TObjectIntHashMap<String> fullNames = new TObjectIntHashMap<>(10, 0.5f, -1);
    private final TObjectIntHashMap<String> simpleNames = new TObjectIntHashMap<>(10, 0.5f, -1);
    private volatile boolean modifiable = true;

    public FieldGroupMetas() {
    }

    /**
     * Creates a collection holding a copy of the given fields.
     */
    public FieldGroupMetas(IFieldCollection fields) {
        if (fields != null) {
            addFields(fields);
        }
    }

    /**
     * Null is ignored. A field equal to one already held is ignored; a field with the full name of
     * a held field but another type replaces it in place.
     */
    @Override
    public synchronized FieldGroupMetas addField(FieldMeta field) {
        if (field == null) {
            return this;
        }

        if (!modifiable) {
            throw new IllegalStateException("This object is immutable");
        }

        int index = fullNames.get(field.fullName());
        if (index == -1) {
            fields.add(field);
            fullNames.put(field.fullName(), fields.size() - 1);
            // putIfAbsent keeps the first field under a simple name; after adding a@id then b@id,
            // simple name "id" still resolves to index 0.
            simpleNames.putIfAbsent(field.simpleName(), fields.size() - 1);
            // A field's group name always equals the key here, so the group keeps the same field
            // object rather than a moved copy.
            groups.computeIfAbsent(field.groupName(), FieldGroupMeta::new).addField(field);
        } else if (fields.get(index) != field) {
            fields.set(index, field);
            groups.get(field.groupName()).addField(field);
        }

        return this;
    }

    @Override
    public FieldGroupMetas addField(String name, IFieldType type) {
        // The name may be given as group@name and is split into group and simple name.
        return addField(FieldMeta.of(name, type));
    }

    @Override
    public FieldGroupMetas addField(String group, String name, IFieldType type) {
        return addField(FieldMeta.of(group, name, type));
    }

    @Override
    public FieldGroupMetas addFields(FieldMeta... fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public FieldGroupMetas addFields(Iterable<FieldMeta> fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public synchronized FieldGroupMetas clear() {
        if (!modifiable) {
            throw new IllegalStateException("This object is immutable");
        }

        fields.clear();
        groups.clear();
        fullNames.clear();
        simpleNames.clear();
        return this;
    }

    @Override
    public IFieldCollection getAllFields() {
        return this;
    }

    @Override
    public Iterable<String> getAllFieldGroupNames() {
        return Collections.unmodifiableSet(groups.keySet());
    }

    @Override
    public boolean containsFieldGroup(String group) {
        return groups.containsKey(group);
    }

    @Override
    public FieldMeta getField(int index) {
        return fields.get(index);
    }

    @Override
    public FieldGroupMeta getFieldGroup(String group) {
        return groups.get(group);
    }

    @Override
    public int numOfFields() {
        return fields.size();
    }

    @Override
    public int numOfFieldGroups() {
        return groups.size();
    }

    @Override
    public int indexOfField(String name) {
        if (name == null) {
            return -1;
        }

        int index = fullNames.get(name);
        // Full names win over simple names: with fields a@x at 0 and x at 1, looking up "x" gives
        // 1.
        return index == -1 ? simpleNames.get(name) : index;
    }

    @Override
    public int indexOfField(String group, String name) {
        FieldGroupMeta fieldGroup = groups.get(group);

        // The group only matches simple names, and its own positions differ from the flat list, so
        // the result is mapped back through the field's full name.
        if (fieldGroup == null || fieldGroup.indexOfField(group, name) == -1) {
            return -1;
        }

        return fullNames.get(fieldGroup.getField(fieldGroup.indexOfField(group, name)).fullName());
    }

    @Override
    public int indexOfField(FieldMeta field) {
        if (field == null) {
            return -1;
        }

        int index = fullNames.get(field.fullName());
        // A held field with the same full name but another type gives -1.
        return index != -1 && fields.get(index).equals(field) ? index : -1;
    }

    @Override
    public boolean isModifiable() {
        return modifiable;
    }

    @Override
    public synchronized FieldGroupMetas asUnmodifiable() {
        // Checking the flag first lets repeated calls skip freezing the groups again.
        if (modifiable) {
            modifiable = false;

            // Groups are frozen too because getFieldGroup hands them out and they must not change
            // apart from this collection.
            for (FieldGroupMeta group : groups.values()) {
                group.asUnmodifiable();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        for (FieldGroupMeta group : groups.values()) {
            // Groups after the first are separated by "; ".
            if (builder.length() > 0) {
                builder.append("; ");
            }

            builder.append(group);
        }

        return builder.toString();
    }
}
