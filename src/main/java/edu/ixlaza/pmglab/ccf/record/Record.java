/*
 * Keeps values in a plain Object array with one slot per field, where null means unset. Bounds are
 * checked only by the array itself, and clone copies the slots, so both records share the same
 * value objects.
 */
package edu.ixlaza.pmglab.ccf.record;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.type.Box;

import java.util.Arrays;

public final class Record extends IRecord {
    final Object[] values;

    public Record(IFieldCollection keys) {
        super(keys.asUnmodifiable());
        this.values = new Object[super.keys.numOfFields()];
    }

    @Override
    public Record set(int field, Object value) {
        this.values[field] = value;
        return this;
    }

    @Override
    public IRecord setFromBox(int field, Box<?, ?> value) {
        // Only a null box stores null; for any other box the result of get() is stored as it is,
        // whatever its isNull reports.
        if (value == null) {
            this.values[field] = null;
        } else {
            this.values[field] = value.get();
        }

        return this;
    }

    @Override
    public <T> T get(int field) {
        return (T) this.values[field];
    }

    @Override
    public void setToBox(int field, Box<?, ?> toBox) {
        if (this.values[field] == null) {
            toBox.init();
        } else {
            toBox.set(get(field));
        }
    }

    @Override
    public void clear() {
        Arrays.fill(this.values, null);
    }

    @Override
    public Record clone() {
        Record record = new Record(this.keys);
        System.arraycopy(this.values, 0, record.values, 0, this.values.length);
        return record;
    }
}
