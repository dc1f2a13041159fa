/*
 * Stores only the fields that have been assigned, in a Trove int-keyed hash map from field index
 * to value. Every indexed method first calls checkIndex against the field count. A field that was
 * never set reads as null, and setToBox resets the target box for it.
 */
package edu.ixlaza.pmglab.ccf.record;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.type.Box;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

public final class MapRecord extends IRecord {
    final TIntObjectMap<Object> values;

    public MapRecord(IFieldCollection keys) {
        super(keys);
        // The starting capacity is the field count capped at 4; for example, 10 fields give 4, and
        // the map grows as entries are added.
        this.values = new TIntObjectHashMap<>(Math.min(keys.numOfFields(), 4));
    }

    @Override
    public MapRecord set(int field, Object value) {
        checkIndex(field);

        // Writing null only overwrites an entry that already exists and never creates one, so a
        // field that was never set stays absent.
        if (value == null) {
            if (this.values.containsKey(field)) {
                this.values.put(field, null);
            }
        } else {
            this.values.put(field, value);
        }

        return this;
    }

    @Override
    public MapRecord setFromBox(int field, Box<?, ?> value) {
        checkIndex(field);

        if (value != null && !value.isNull()) {
            this.values.put(field, value.get());
        } else {
            if (this.values.containsKey(field)) {
                this.values.put(field, null);
            }
        }

        return this;
    }

    @Override
    public <T> T get(int field) {
        checkIndex(field);
        return (T) this.values.get(field);
    }

    @Override
    public void setToBox(int field, Box<?, ?> toBox) {
        checkIndex(field);

        // This checks for a key, not for a null value, so an entry that holds null calls
        // toBox.set(null) rather than init.
        if (this.values.containsKey(field)) {
            toBox.set(get(field));
        } else {
            toBox.init();
        }
    }

    @Override
    public void clear() {
        this.values.clear();
    }

    @Override
    public MapRecord clone() {
        MapRecord record = new MapRecord(this.keys);

        for (TIntIterator iterator = this.values.keySet().iterator(); iterator.hasNext(); ) {
            int key = iterator.next();
            Object value = this.values.get(key);

            // Null entries are left out, so fields that were explicitly set to null become absent
            // in the copy.
            if (value != null) {
                record.values.put(key, value);
            }
        }

        return record;
    }
}
