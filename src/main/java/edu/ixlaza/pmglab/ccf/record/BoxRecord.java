/*
 * Holds one mutable Box per field, each made by its field type's newBox, so values are written
 * into and read out of those boxes instead of replacing array slots. The constructor hands
 * keys.asUnmodifiable() to the base and sizes the box array to that collection's field count.
 * Clone makes fresh boxes for the same keys and copies each value across with setValueFrom.
 */
package edu.ixlaza.pmglab.ccf.record;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.type.Box;

@SuppressWarnings({"unchecked"})
public final class BoxRecord extends IRecord {
    final Box<?, ?>[] values;

    public BoxRecord(IFieldCollection keys) {
        super(keys.asUnmodifiable());
        // Slot i holds the box for keys.getField(i), so every int index used below means the same
        // field as in the base class.
        this.values = new Box[super.keys.numOfFields()];

        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = super.keys().getFieldType(i).newBox();
        }
    }

    @Override
    public BoxRecord set(int field, Object value) {
        Box v = this.values[field];
        v.set(value);
        return this;
    }

    @Override
    public BoxRecord setFromBox(int field, Box<?, ?> value) {
        // A null source box, or one whose isNull is true, resets this field's box with init
        // instead of copying from it.
        if (value != null && !value.isNull()) {
            this.values[field].setValueFrom(value);
        } else {
            this.values[field].init();
        }

        return this;
    }

    @Override
    public <T> T get(int field) {
        return (T) this.values[field].get();
    }

    @Override
    public void setToBox(int field, Box<?, ?> toBox) {
        toBox.setValueFrom(this.values[field]);
    }

    @Override
    public void clear() {
        for (Box<?, ?> value : this.values) {
            value.init();
        }
    }

    @Override
    public BoxRecord clone() {
        BoxRecord record = new BoxRecord(this.keys);

        for (int i = 0; i < this.keys.numOfFields(); i++) {
            record.values[i].setValueFrom(this.values[i]);
        }

        return record;
    }

    // The returned box is the one the record uses, so changing it changes the record; the
    // unchecked cast only fails later, where the caller uses the box as the wrong type.
    public <T, V extends Box<T, V>> V getBox(int field) {
        return (V) this.values[field];
    }

    public <T, V extends Box<T, V>> V getBox(String key) {
        return (V) this.values[indexOf(key)];
    }

    public <T, V extends Box<T, V>> V getBox(String group, String rawName) {
        return (V) this.values[indexOf(group, rawName)];
    }

    public <T, V extends Box<T, V>> V getBox(FieldMeta fieldMeta) {
        return (V) this.values[indexOf(fieldMeta)];
    }
}
