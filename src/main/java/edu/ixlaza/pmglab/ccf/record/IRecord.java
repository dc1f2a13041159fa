/*
 * Defines a record as a row of values addressed by position in a field collection. The name,
 * group/raw-name and FieldMeta overloads turn their key into an index with indexOf and then call
 * the abstract int-indexed methods. Subclasses supply the storage, while this base copies values
 * between records whose layouts may differ, builds a read-only view, converts to a map and checks
 * bounds. EMPTY has no fields: its set, setFromBox, get and setToBox throw
 * IndexOutOfBoundsException and its clear throws UnsupportedOperationException.
 */
package edu.ixlaza.pmglab.ccf.record;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.IFieldType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class IRecord {
    /**
     * For EMPTY, clone and asUnmodifiable return the same instance.
     */
    public static final IRecord EMPTY = new IRecord(FieldGroupMeta.EMPTY) {
        @Override
        public IRecord set(int field, Object value) {
            throw new IndexOutOfBoundsException(String.valueOf(field));
        }

        @Override
        public IRecord setFromBox(int field, Box<?, ?> value) {
            throw new IndexOutOfBoundsException(String.valueOf(field));
        }

        @Override
        public <T> T get(int field) {
            throw new IndexOutOfBoundsException(String.valueOf(field));
        }

        @Override
        public void setToBox(int field, Box<?, ?> toBox) {
            throw new IndexOutOfBoundsException(String.valueOf(field));
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IRecord clone() {
            return this;
        }

        @Override
        public IRecord asUnmodifiable() {
            return this;
        }
    };
    /**
     * Field order of the record; index i in every accessor refers to keys.getField(i).
     */
    final IFieldCollection keys;

    public IRecord() {
        this.keys = new FieldGroupMetas();
    }

    public IRecord(IFieldCollection keys) {
        this.keys = keys;
    }

    public abstract IRecord set(int field, Object value);

    /**
     * These overloads pass indexOf's result straight on, so a key that resolves to -1 reaches
     * set(-1, value). Record and BoxRecord then throw ArrayIndexOutOfBoundsException, and
     * MapRecord throws IndexOutOfBoundsException.
     */
    public final IRecord set(String key, Object value) {
        return set(indexOf(key), value);
    }

    public final IRecord set(String group, String rawName, Object value) {
        return set(indexOf(group, rawName), value);
    }

    public final IRecord set(FieldMeta fieldMeta, Object value) {
        return set(indexOf(fieldMeta), value);
    }

    /**
     * Copies the values of matching fields from the given record. In strict mode, fields
     * missing from the source are set to null; otherwise they are left unchanged.
     */
    public final void setFrom(IRecord record, boolean strictMode) {
        // A null source or a copy onto itself changes nothing.
        if (record == null || record == this) return;

        // Both branches follow the same three strategies: same key collection, strict, and
        // lenient.
        if (record instanceof BoxRecord) {
            BoxRecord boxRecord = (BoxRecord) record;

            // The key collections are compared by identity. When both records hold the same
            // instance their layouts match, so values are copied position by position with no name
            // lookups.
            if (this.keys() == boxRecord.keys()) {
                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    set(i, record.get(i));
                }
            } else if (strictMode) {
                // Strict mode writes every field of this record. Example: this record has A, B, C
                // and the source has A, C, so A and C are copied and B is set to null.
                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    // Fields are matched by FieldMeta through the source's indexOf, so field
                    // positions may differ between the two records.
                    int index = record.indexOf(getField(i));

                    if (index != -1) {
                        set(i, record.get(index));
                    } else {
                        set(i, null);
                    }
                }
            } else {
                // Counts the source fields that are still unmatched. An empty source returns at
                // once and leaves every field unchanged. Example: a source with 2 fields that
                // match positions 0 and 3 here stops after i = 3, and fields 4 onward keep their
                // values.
                int remainItem = record.size();

                if (remainItem == 0) {
                    return;
                }

                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    int index = record.indexOf(getField(i));

                    if (index != -1) {
                        set(i, record.get(index));

                        remainItem -= 1;

                        if (remainItem == 0) {
                            return;
                        }
                    }
                }
            }
        } else {
            if (this.keys() == record.keys()) {
                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    set(i, record.get(i));
                }
            } else if (strictMode) {
                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    int index = record.indexOf(getField(i));

                    if (index != -1) {
                        set(i, record.get(index));
                    } else {
                        set(i, null);
                    }
                }
            } else {
                int remainItem = record.size();

                if (remainItem == 0) {
                    return;
                }

                int numOfField = this.size();

                for (int i = 0; i < numOfField; i++) {
                    int index = record.indexOf(getField(i));

                    if (index != -1) {
                        set(i, record.get(index));

                        remainItem -= 1;

                        if (remainItem == 0) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public abstract IRecord setFromBox(int field, Box<?, ?> value);

    /**
     * Unlike set and get, these name-based overloads ignore an unknown field and return this
     * unchanged.
     */
    public final IRecord setFromBox(String key, Box<?, ?> value) {
        int index = indexOf(key);

        if (index == -1) {
            return this;
        }

        return setFromBox(index, value);
    }

    public final IRecord setFromBox(String group, String rawName, Box<?, ?> value) {
        int index = indexOf(group, rawName);

        if (index == -1) {
            return this;
        }

        return setFromBox(index, value);
    }

    public final IRecord setFromBox(FieldMeta fieldMeta, Box<?, ?> value) {
        int index = indexOf(fieldMeta);

        if (index == -1) {
            return this;
        }

        return setFromBox(index, value);
    }

    public abstract <T> T get(int field);

    /**
     * An unknown key reaches get(-1), which throws in every implementation here.
     */
    public final <T> T get(String key) {
        return get(indexOf(key));
    }

    public final <T> T get(String group, String rawName) {
        return get(indexOf(group, rawName));
    }

    public final <T> T get(FieldMeta fieldMeta) {
        return get(indexOf(fieldMeta));
    }

    public abstract void setToBox(int field, Box<?, ?> toBox);

    /**
     * An unknown field resets toBox with init, so the caller's box never keeps a value left over
     * from earlier.
     */
    public final void setToBox(String key, Box<?, ?> toBox) {
        int index = indexOf(key);

        if (index == -1) {
            toBox.init();
        } else {
            setToBox(index, toBox);
        }
    }

    public final void setToBox(String group, String rawName, Box<?, ?> toBox) {
        int index = indexOf(group, rawName);

        if (index == -1) {
            toBox.init();
        } else {
            setToBox(index, toBox);
        }
    }

    public final void setToBox(FieldMeta fieldMeta, Box<?, ?> toBox) {
        int index = indexOf(fieldMeta);

        if (index == -1) {
            toBox.init();
        } else {
            setToBox(index, toBox);
        }
    }

    /**
     * Counts the fields in the layout, not how many of them have values.
     */
    public final int size() {
        return this.keys.numOfFields();
    }

    public final int indexOf(String key) {
        return this.keys.indexOfField(key);
    }

    public final int indexOf(String group, String rawName) {
        return this.keys.indexOfField(group, rawName);
    }

    public final int indexOf(FieldMeta field) {
        return this.keys.indexOfField(field);
    }

    public final boolean containsGroup(String groupName) {
        return this.keys.containsFieldGroup(groupName);
    }

    public final boolean containsKey(String key) {
        return this.keys.containsField(key);
    }

    public final boolean containsKey(String group, String rawName) {
        return this.keys.containsField(group, rawName);
    }

    public final boolean containsKey(FieldMeta fieldMetaData) {
        return this.keys.containsField(fieldMetaData);
    }

    public final boolean containsKey(String key, IFieldType type) {
        return this.keys.containsField(key, type);
    }

    public final boolean containsKey(String group, String rawName, IFieldType type) {
        return this.keys.containsField(group, rawName, type);
    }

    public abstract void clear();

    @Override
    public abstract IRecord clone();

    @Override
    public final String toString() {
        return toMap().toString();
    }

    public final IFieldCollection keys() {
        return this.keys;
    }

    public final FieldMeta getField(int index) {
        return this.keys.getField(index);
    }

    public final FieldMeta getField(String key) {
        return this.keys.getField(key);
    }

    public final FieldMeta getField(String group, String rawName) {
        return this.keys.getField(group, rawName);
    }

    /**
     * The view holds the same keys object and sends reads to the enclosing record, so later writes
     * to the original show through it. Set, setFromBox and clear throw
     * UnsupportedOperationException, and clone returns the view itself, which still tracks the
     * source record.
     */
    public IRecord asUnmodifiable() {
        return new IRecord(this.keys) {
            @Override
            public IRecord set(int field, Object value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public IRecord setFromBox(int field, Box<?, ?> value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <T> T get(int field) {
                return IRecord.this.get(field);
            }

            @Override
            public void setToBox(int field, Box<?, ?> toBox) {
                IRecord.this.setToBox(field, toBox);
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }


            @Override
            public IRecord clone() {
                return this;
            }

            @Override
            public IRecord asUnmodifiable() {
                return this;
            }
        };
    }


    /**
     * Map order follows field index. Each value is read with get(FieldMeta), which looks the index
     * up again. If two fields share a fullName, the later field's value replaces the earlier one.
     */
    public final Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        int i = 0;

        for (int f = this.keys.numOfFields(); i < f; i++) {
            FieldMeta fieldMeta = this.keys.getField(i);

            map.put(fieldMeta.fullName(), this.get(fieldMeta));
        }

        return Collections.unmodifiableMap(map);
    }

    /**
     * Only MapRecord calls this check, because its hash map would otherwise accept any int as a
     * key.
     */
    void checkIndex(int index) {
        if (index < 0 || index >= this.keys.numOfFields()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }
}
