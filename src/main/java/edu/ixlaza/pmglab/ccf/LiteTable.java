package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.exception.CCFCodingException;
import edu.ixlaza.pmglab.ccf.exception.CCFComponentException;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.MapRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.ccf.type.encoder.Encoder;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.map.hash.THashMap;

import java.util.Comparator;
import java.util.function.Function;

/**
 * A lightweight table for the CCF file
 * <p>The information of the lightweight table is stored in memory.</p>
 */
public class LiteTable implements IFieldCollection {
    /**
     * Shared read-only table returned by decode for null or zero-length input, so callers must not
     * add fields or records to it.
     */
    private static final LiteTable EMPTY = new LiteTable((String) null).asUnmodifiable();
    final FieldGroupMeta fields;
    final List<IRecord> records;
    final ICCFMeta meta;

    /**
     * the full constructor
     *
     * @param fields record group meta data
     * @param records records of the record group
     * @param meta meta data of the CCF
     */
    private LiteTable(FieldGroupMeta fields, List<IRecord> records, ICCFMeta meta) {
        // Takes the three parts as given, without wrapping; decode and asUnmodifiable pass parts
        // they have already built.
        this.fields = fields;
        this.records = records;
        this.meta = meta;
    }

    /**
     * Build an empty LiteTable without a group name.
     */
    public LiteTable() {
        this.fields = new FieldGroupMeta();
        this.records = new List<>();
        this.meta = new CCFMeta();
    }

    /**
     * Build an empty LiteTable
     *
     * @param name table name
     */
    public LiteTable(String name) {
        this.fields = new FieldGroupMeta(name);
        this.records = new List<>();
        this.meta = new CCFMeta();
    }

    /**
     * Build an empty LiteTable
     *
     * @param fieldGroupMeta the meta data of the queried field group
     */
    public LiteTable(FieldGroupMeta fieldGroupMeta) {
        // The given field group is kept by reference, so addField and clear on this table also
        // change the caller's FieldGroupMeta.
        this.fields = fieldGroupMeta;
        this.records = new List<>();
        this.meta = new CCFMeta();
    }

    /**
     * Create a LiteTable from bytes data
     *
     * @param bytes encoded bytes
     * @return A lite table
     */
    public static LiteTable decode(Bytes bytes) {
        // Null and zero-length input both yield the shared EMPTY table rather than a new one.
        if (bytes == null || bytes.length() == 0) {
            return LiteTable.EMPTY;
        }

        // The read order must mirror encode: meta block, field-group block, record count as a
        // var-int, then one block per field in field order.
        ByteStream containerStream = bytes.toByteStream();

        ICCFMeta meta = ICCFMeta.decode(containerStream.getBytes());
        FieldGroupMeta fields = FieldGroupMeta.load(containerStream.getBytes());

        // get the number of the records
        int numOfRecords = containerStream.getVarInt32();
        // With no records encode writes no column blocks, so any byte left after the count marks
        // the input as malformed.
        if (numOfRecords == 0) {
            if (containerStream.rRemaining() > 0) {
                throw new CCFCodingException("Invalid input length");
            }

            containerStream.close();
            return new LiteTable(fields, List.EMPTY(), meta);
        }

        List<IRecord> tempRecords = new List<>(numOfRecords);
        // With zero fields no column blocks follow, and every record is the shared IRecord.EMPTY.
        if (fields.numOfFields() == 0) {
            // if the number of fields is 0, we can store only the empty record
            for (int i = 0; i < numOfRecords; i++) {
                tempRecords.add(IRecord.EMPTY);
            }
        } else {
            // Records are created up front because data is stored column by column, and each block
            // fills field i across all records.
            for (int i = 0; i < numOfRecords; i++) {
                tempRecords.add(new Record(fields));
            }
            Object[] seq;
            for (int i = 0; i < fields.numOfFields(); i++) {
                seq = fields.getField(i).type().decodeSeq(containerStream.getBytes());

                // Every column must decode to exactly numOfRecords values; e.g. 3 records with a
                // 2-value column is rejected rather than leaving a record half-filled.
                if (seq.length != numOfRecords) {
                    throw new CCFComponentException("LiteTable '" + fields.groupName() + "' contains a record count inconsistent with the expected quantity of " + numOfRecords);
                }

                for (int j = 0; j < numOfRecords; j++) {
                    tempRecords.fastGet(j).set(i, seq[j]);
                }
            }
        }
        // Bytes left after the last column are rejected, as in the zero-record branch.
        if (containerStream.rRemaining() > 0) {
            throw new CCFCodingException("Invalid input length");
        }
        containerStream.close();
        // Each record and the list are made unmodifiable, so a decoded table is read-only and
        // isModifiable reports false.
        return new LiteTable(fields, tempRecords.apply(IRecord::asUnmodifiable).asUnmodifiable(), meta);
    }

    /**
     * Encode the lightweight table
     *
     * @return encoded bytes
     */
    public Bytes encode() {
        // write the meta information, the field-group and the records to a byte-stream
        ByteStream container = new ByteStream();

        // encode the meta information
        container.putBytes(meta.encode(), true);

        // encode the field-group meta data
        container.putBytes(fields.save(), true);

        // encode the size of the records
        container.putVarInt32(records.size());

        // With no records only the count is written, which matches the zero-count branch of
        // decode.
        if (records.size() > 0) {
            /*
             * encoding the data in column major format
             */

            THashMap<IFieldType, Encoder<?>> fieldTypeToEncoder = new THashMap<>();
            // Fields of the same type share one encoder and one box; each column is flushed to its
            // own block before the next field reuses them.
            THashMap<IFieldType, Box<?, ?>> fieldTypeToBox = new THashMap<>();

            IFieldType type;

            Encoder encoder;
            Box box;

            for (int i = 0; i < this.numOfFields(); i++) {
                type = this.getFieldType(i); // for each field

                if (!fieldTypeToEncoder.containsKey(type)) {
                    fieldTypeToEncoder.put(type, encoder = type.getSeqEncoder());
                    fieldTypeToBox.put(type, box = type.newBox());
                } else {
                    encoder = fieldTypeToEncoder.get(type);
                    box = fieldTypeToBox.get(type);
                }

                for (IRecord record : this.records) {
                    // Values are written in record order, so index j in decode maps back to the
                    // same record.
                    encoder.encode(box.set(record.get(i)));
                }
                container.putBytes(encoder.flush(), true);
            }

            // Encoders are closed once after all columns, not per field, because later fields of
            // the same type reuse them.
            for (Encoder<?> enc : fieldTypeToEncoder.values()) {
                enc.close();
            }
            fieldTypeToEncoder.clear();
            fieldTypeToBox.clear();
        }
        return container.toBytes();
    }

    /**
     * Add a new field
     *
     * @param simpleName field name (short)
     * @param fieldType type of the field
     * @return this table (allows for chaining)
     */
    public LiteTable addField(String simpleName, IFieldType fieldType) {
        // The new field takes this table's group name.
        this.fields.addField(this.fields.groupName(), simpleName, fieldType);
        return this;
    }

    /**
     * Allocate a new record
     *
     * <p>The different ways of the allocated record are presented as follows: </p>
     *
     * <p><strong>1. Unmodifiable fields </strong>:</p>
     * <ol>
     *     <li>if the CCF table has ZERO fields, then we return the constant {@link IRecord#EMPTY}</li>
     *     <li>There exists at least one field, we return a {@link Record}</li>
     * </ol>
     *
     * <p><strong>2. Modifiable fields</strong>:</p>
     * <ol>
     *     <li>we return a {@link MapRecord}</li>
     * </ol>
     *
     * @return a new initialized record
     */
    public IRecord alloc() {
        // A fixed field group gets a positional Record, while a group that can still change gets a
        // MapRecord.
        if (!this.fields.isModifiable()) {
            if (this.fields.numOfFields() == 0) {
                // Only the list append is locked; the record itself is built outside the lock.
                synchronized (this) {
                    this.records.add(IRecord.EMPTY);
                }
                return IRecord.EMPTY;
            } else {
                IRecord newRecord = new Record(this.fields);

                synchronized (this) {
                    this.records.add(newRecord);
                }
                return newRecord;
            }
        } else {
            MapRecord newRecord = new MapRecord(this.fields);

            synchronized (this) {
                this.records.add(newRecord);
            }
            return newRecord;
        }
    }

    /**
     * Alloc a new record from an existing record
     *
     * @param record source record
     * @return a new record
     */
    public IRecord addRecord(IRecord record) {
        if (record == null) { // <== reject the null source record
            throw new NullPointerException();
        }

        // With zero fields the source contents are dropped and one EMPTY record is appended.
        if (!this.fields.isModifiable()) {
            if (this.fields.numOfFields() == 0) {
                synchronized (this) {
                    this.records.add(IRecord.EMPTY);
                }
                return IRecord.EMPTY;
            } else {
                IRecord newRecord = new Record(this.fields);

                synchronized (this) {
                    this.records.add(newRecord);
                }
                // The new record is already in the table before the source values are copied into
                // it.
                newRecord.setFrom(record, false);
                return newRecord;
            }
        } else {
            MapRecord newRecord = new MapRecord(this.fields);

            synchronized (this) {
                this.records.add(newRecord);
            }
            newRecord.setFrom(record, false);
            return newRecord;
        }
    }

    /**
     * Add some new records from an existing record iterator
     *
     * @param records source record iterator
     * @return table object
     */
    public LiteTable addRecords(Iterable<IRecord> records) {
        // A null iterable adds nothing and returns the table unchanged.
        if (records == null) { // <== prevent the potential NPE
            return this;
        }
        // The whole batch runs under one lock, so records from one call stay contiguous relative
        // to other synchronized adds.
        synchronized (this) {
            if (!this.fields.isModifiable()) {
                if (this.fields.numOfFields() == 0) {
                    // Here every element, null included, adds one EMPTY record, whereas the
                    // branches below skip null elements.
                    for (IRecord record : records) {
                        this.records.add(IRecord.EMPTY);
                    }
                } else {
                    IRecord newRecord;

                    for (IRecord data : records) {
                        if (data == null) { // <== don't allow the null record
                            continue;
                        }
                        newRecord = new Record(this.fields);

                        this.records.add(newRecord);
                        newRecord.setFrom(data, false);
                    }
                }
            } else {
                MapRecord newRecord;

                for (IRecord data : records) {
                    if (data == null) { // <== don't allow the null record
                        continue;
                    }
                    newRecord = new MapRecord(this.fields);

                    this.records.add(newRecord);
                    newRecord.setFrom(data, false);
                }
            }
        }
        return this;
    }

    /**
     * Alloc a new record from the values
     *
     * @param values field values
     * @return a new record
     */
    public IRecord alloc(Object... values) {
        if (!this.fields.isModifiable()) {
            if (this.fields.numOfFields() == 0) {
                this.records.add(IRecord.EMPTY);
                return IRecord.EMPTY;
            } else {
                IRecord newRecord = new Record(this.fields);

                synchronized (this) {
                    this.records.add(newRecord);
                }

                // Only the first min(numOfFields, values.length) values are used: 3 fields and 5
                // values uses 3, while 5 fields and 2 values leaves the last 3 unset. Null values
                // are also left unset.
                for (int i = 0, l = Math.min(this.fields.numOfFields(), values.length); i < l; i++) {
                    if (values[i] != null) {
                        newRecord.set(i, values[i]);
                    }
                }
                return newRecord;
            }
        } else {
            MapRecord newRecord = new MapRecord(this.fields);

            synchronized (this) {
                this.records.add(newRecord);
            }
            for (int i = 0, l = Math.min(this.fields.numOfFields(), values.length); i < l; i++) {
                if (values[i] != null) {
                    newRecord.set(i, values[i]);
                }
            }
            return newRecord;
        }
    }

    /**
     * Get record at this index
     *
     * @param recordIndex record index
     * @return record object
     */
    public IRecord get(int recordIndex) {
        return records.get(recordIndex);
    }

    /**
     * Get the field value of this recordIndex
     *
     * @param recordIndex record index
     * @param field field shortName
     * @return the field value of this recordIndex
     */
    public <V> V get(int recordIndex, String field) {
        return this.records.get(recordIndex).get(field);
    }

    /**
     * get the field value of this recordIndex
     *
     * @param recordIndex record index
     * @param fieldIndex field index
     * @return the field value of this recordIndex
     */
    public <V> V get(int recordIndex, int fieldIndex) {
        return this.records.get(recordIndex).get(fieldIndex);
    }

    /**
     * Set the field value of this recordIndex
     *
     * @param recordIndex record index
     * @param field field shortName
     * @param value field value
     * @return this object (allows for chaining)
     */
    public <V> LiteTable set(int recordIndex, String field, V value) {
        this.records.get(recordIndex).set(field, value);
        return this;
    }

    /**
     * Set the field value of this recordIndex
     *
     * @param recordIndex record index
     * @param fieldIndex field index
     * @param value field value
     * @return this object (allows for chaining)
     */
    public <V> LiteTable set(int recordIndex, int fieldIndex, V value) {
        this.records.get(recordIndex).set(fieldIndex, value);
        return this;
    }

    /**
     * Get the number of records in the table
     *
     * @return number
     */
    public int numOfRecords() {
        return this.records.size();
    }

    @Override
    public FieldGroupMeta getAllFields() {
        return this.fields;
    }

    @Override
    public boolean isModifiable() {
        // Modifiability follows the record list, so a table from decode or asUnmodifiable reports
        // false.
        return this.records.isModifiable();
    }

    /**
     * Return an unmodifiable version of this LiteTable
     *
     * @return an unmodifiable version
     */
    @Override
    public LiteTable asUnmodifiable() {
        // Fields, records and meta are all wrapped; a table that is already unmodifiable is
        // returned as is.
        if (this.records.isModifiable()) {
            return new LiteTable(this.fields.asUnmodifiable(), this.records.apply(IRecord::asUnmodifiable).asUnmodifiable(), this.meta.asUnmodifiable());
        }
        return this;
    }

    /**
     * Get the table name
     *
     * @return table name
     */
    public String getName() {
        return this.fields.groupName();
    }

    /**
     * Clear all fields, records and meta data
     *
     * @return this object (allows for chaining)
     */
    public LiteTable clear() {
        // This also empties the field group, which may be shared with the caller of
        // LiteTable(FieldGroupMeta).
        this.fields.clear();
        this.records.clear();

        this.meta.clear();
        return this;
    }

    /**
     * Clear all the records (keep the meta data)
     *
     * @return this table
     */
    public LiteTable clearRecords() {
        this.records.clear();
        return this;
    }

    /**
     * Clear all the meta info (keep the fields and records)
     *
     * @return this table
     */
    public LiteTable clearMetas() {
        this.meta.clear();
        return this;
    }

    /**
     * Sort the records
     *
     * @param comparator a comparator to compare the records
     */
    public void sort(Comparator<IRecord> comparator) {
        // A null comparator leaves the record order unchanged.
        if (comparator != null) {
            this.records.sort(comparator);
        }
    }

    /**
     * Apply a custom operation on individual records
     *
     * @param action to be applied to individual records
     * @param <T> the type of the extracted values
     * @return a list of customize fields extracted from the individual records
     */
    public <T> List<T> apply(Function<IRecord, T> action) {
        return this.apply(action, null);
    }

    /**
     * Apply a custom operation on individual records
     *
     * @param action to be applied to individual records
     * @param filter keeps only the values it accepts; null keeps all
     * @param <T> the type of the extracted values
     * @return a list of customize fields extracted from the individual records
     */
    public <T> List<T> apply(Function<IRecord, T> action, IFilter<T> filter) {
        // The filter sees the value returned by action, not the record; capacity is sized for the
        // case where every record is kept.
        List<T> returns = new List<>(this.numOfRecords());

        T object;
        for (IRecord field : this.records) {
            object = action.apply(field);

            if (filter == null || filter.filter(object)) {
                returns.add(object);
            }
        }

        return returns;
    }

    /**
     * Get the meta data of the CCF file
     *
     * <p><strong>Note</strong>:</p>
     * <p>Be aware of that the returned meta data is immutable.</p>
     *
     * @return meta data of the CCF file
     */
    public ICCFMeta getMeta() {
        // Callers get an unmodifiable view; changes go through addMeta, dropDuplicateMeta and
        // clearMetas.
        return this.meta.asUnmodifiable();
    }

    /**
     * Add meta data
     *
     * @param item meta-item
     * @return this object (allows for chaining)
     */
    public LiteTable addMeta(CCFMetaItem item) {
        this.meta.add(item);
        return this;
    }

    /**
     * Add multiple meta data
     *
     * @param metas meta-item iterator
     * @return this object (allows for chaining)
     */
    public LiteTable addMeta(Iterable<CCFMetaItem> metas) {
        this.meta.adds(metas);
        return this;
    }

    /**
     * Remove duplicated meta data
     *
     * @return this object (allows for chaining)
     */
    public LiteTable dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    /**
     * Get the meta data having the input key name
     *
     * @param key input key name
     * @return a list of meta data having the input key
     */
    public List<CCFMetaItem> getMeta(String key) {
        return this.meta.get(key);
    }

    /**
     * Get the meta data having the input key name
     *
     * @param key input key name
     * @param <T> the type of the customized type
     * @return a list of meta values if types match
     */
    public <T> List<T> getMetaValues(String key) {
        return this.meta.getValues(key);
    }

    /**
     * Get the meta data filter by a customized filter
     *
     * @param filter a customized filter
     * @return a list of meta data
     */
    public Iterable<CCFMetaItem> getMeta(IFilter<CCFMetaItem> filter) {
        return this.meta.filter(filter);
    }

    @Override
    public String toString() {
        // Output is one "##" line per meta item, an "#INDEX" header with the simple field names,
        // then one tab-separated line per record starting with its zero-based index; null values
        // print as NA.
        StringBuilder builder = new StringBuilder();

        if (this.meta.size() > 0) {
            for (CCFMetaItem meta : this.meta) {
                builder.append("##").append(meta).append("\n");
            }
        }

        builder.append("#INDEX");

        for (int i = 0, l = this.numOfFields(); i < l; i++) {
            builder.append("\t").append(this.getField(i).simpleName());
        }

        int index = 0;
        for (IRecord data : this.records) {
            builder.append("\n").append(index++);
            for (int i = 0, l = this.numOfFields(); i < l; i++) {
                Object value = data.get(i);

                if (value == null) {
                    builder.append("\t").append("NA");
                } else {
                    builder.append("\t").append(value);
                }
            }
        }
        return builder.toString();
    }

    /**
     * @return an iterable over the records
     */
    public Iterable<IRecord> records() {
        return this.records;
    }
}
