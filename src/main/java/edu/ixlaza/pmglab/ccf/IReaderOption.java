package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.HybridFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.io.file.LiveFile;

/**
 * The fields of a CCF table that a reader loads: mandatory fields given at construction, which
 * always stay, and supplementary fields added later. Names and fields that the table does not
 * hold are ignored.
 *
 * @param <T> the concrete option type, returned by the chained methods
 */
public abstract class IReaderOption<T extends IReaderOption<T>> implements IFieldCollection {
    protected final CCFTable table;
    protected final HybridFieldGroupMetas fields;

    protected IReaderOption(CCFTable table) {
        this(table, IFieldCollection.EMPTY);
    }

    protected IReaderOption(CCFTable table, String... mandatoryFields) {
        // The names are turned into fields by the table before they are resolved.
        this(table, table.subsetFields(mandatoryFields));
    }

    protected IReaderOption(CCFTable table, IFieldCollection mandatoryFields) {
        this.table = table;
        // The mandatory fields are fixed here. clearFields never removes them.
        this.fields = new HybridFieldGroupMetas(resolve(table, mandatoryFields));
    }

    /**
     * Maps the given fields to the fields of the table with the same full names.
     */
    private static IFieldCollection resolve(CCFTable table, IFieldCollection fields) {
        // Both null and an empty collection give the shared empty collection.
        if (fields == null || fields.numOfFields() == 0) {
            return IFieldCollection.EMPTY;
        }

        // If the table already holds every given field, the collection is kept as is. Otherwise
        // every field is looked up again by its full name.
        boolean same = true;
        for (FieldMeta field : fields) {
            if (!table.containsField(field)) {
                same = false;
                break;
            }
        }

        if (same) {
            return fields;
        }

        FieldGroupMetas resolved = new FieldGroupMetas();
        for (FieldMeta field : fields) {
            resolved.addField(table.getField(field.fullName()));
        }

        return resolved;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The cast holds because each subclass binds T to itself.
        return (T) this;
    }

    public CCFTable getTable() {
        return table;
    }

    public LiveFile getFile() {
        return table.getFile();
    }

    public long numOfRecords() {
        return table.numOfRecords();
    }

    /**
     * @return the selected fields (mandatory first)
     */
    @Override
    public IFieldCollection getAllFields() {
        return fields;
    }

    public IFieldCollection getAllSupplementaryFields() {
        return fields.getAllSupplementaryFields();
    }

    @Override
    public boolean isModifiable() {
        return fields.isModifiable();
    }

    public T addAllFields() {
        fields.addFields(table.getAllFields());
        return self();
    }

    public T addField(String name) {
        // The name is looked up in the table, so the selection always refers to the table's own
        // field objects. A null name is passed on as null.
        fields.addField(name == null ? null : table.getField(name));
        return self();
    }

    public T addField(FieldMeta field) {
        // A field from another table or group is matched to this table's field with the same full
        // name.
        fields.addField(field == null ? null : table.getField(field.fullName()));
        return self();
    }

    public T addFields(String... names) {
        if (names != null) {
            for (String name : names) {
                addField(name);
            }
        }

        return self();
    }

    public T addFields(Iterable<String> names) {
        if (names != null) {
            for (String name : names) {
                addField(name);
            }
        }

        return self();
    }

    public T addFields(FieldMeta... fields) {
        if (fields != null) {
            for (FieldMeta field : fields) {
                addField(field);
            }
        }

        return self();
    }

    public T addFields(IFieldCollection fields) {
        if (fields != null) {
            for (FieldMeta field : fields) {
                addField(field);
            }
        }

        return self();
    }

    public T addFieldGroup(String group) {
        FieldGroupMeta fieldGroup = table.getFieldGroup(group);

        // An unknown group name adds nothing.
        if (fieldGroup != null) {
            fields.addFields(fieldGroup);
        }

        return self();
    }

    public T addFieldGroups(String... groups) {
        if (groups != null) {
            for (String group : groups) {
                addFieldGroup(group);
            }
        }

        return self();
    }

    public T addFieldGroups(Iterable<String> groups) {
        if (groups != null) {
            for (String group : groups) {
                addFieldGroup(group);
            }
        }

        return self();
    }

    /**
     * Drops the supplementary fields; the mandatory fields stay.
     */
    public T clearFields() {
        fields.clear();
        return self();
    }

    /**
     * @return an unmodifiable copy of this option, or this option when it is already unmodifiable
     */
    public T asUnmodifiable() {
        // An option that is already unmodifiable is returned itself, not copied.
        if (!fields.isModifiable()) {
            return self();
        }

        // The copy is frozen; this option stays modifiable.
        T copy = clone();
        copy.fields.asUnmodifiable();
        return copy;
    }

    /**
     * @return a modifiable copy over the same table, with the same mandatory and supplementary
     * fields
     */
    @Override
    public abstract T clone();

    @Override
    public String toString() {
        return "Fields of " + table.getFile() + ": " + fields;
    }
}
