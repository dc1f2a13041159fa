package edu.ixlaza.pmglab.ccf.viewer;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description:
 * <blockquote>
 * A reader that wraps a CCFReader for viewing CCF file contents.
 * Implements the ReaderAdaptor interface to provide custom reading functionality.
 * </blockquote>
 *
 */
public class CCFViewerReader implements ReaderAdaptor {
    /**
     * Holds the reader itself, so every read, seek and close here goes to that reader's position
     * and resources.
     */
    final CCFReader reader;
    final CCFFilter filter;
    /**
     * Maps each group name to its fields' simple names, in the order the reader lists groups and
     * fields. read() fills each row in this same order, so slot i of a row matches the i-th name
     * met when walking getHeader().
     */
    final Map<String, IndexableSet<String>> fields = new LinkedHashMap<>();

    /**
     * Constructs a CCFViewerReader with the specified file path.
     *
     * @param path the path to the CCF file
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(String path) throws IOException {
        this(path, null);
    }

    /**
     * Constructs a CCFViewerReader with the specified file path.
     *
     * @param path the path to the CCF file
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(LiveFile path) throws IOException {
        this(path, null);
    }

    /**
     * Constructs a CCFViewerReader with the specified CCF table.
     *
     * @param table the CCF table to read from
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(CCFTable table) throws IOException {
        this(table, null);
    }

    /**
     * Constructs a CCFViewerReader with the given reader options.
     *
     * @param table the reader options
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(IReaderOption<?> table) throws IOException {
        this(table, null);
    }

    /**
     * Constructs a CCFViewerReader with the specified file path and filter.
     *
     * @param path   the path to the CCF file
     * @param filter the filter to apply
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(String path, CCFFilter filter) throws IOException {
        this(LiveFile.of(path), filter);
    }

    /**
     * Constructs a CCFViewerReader with the specified file path and filter.
     *
     * @param path   the path to the CCF file
     * @param filter the filter to apply
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(LiveFile path, CCFFilter filter) throws IOException {
        this(new CCFTable(path), filter);
    }

    /**
     * Constructs a CCFViewerReader with the specified CCF table and filter.
     *
     * @param table  the CCF table to read from
     * @param filter the filter to apply
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(CCFTable table, CCFFilter filter) throws IOException {
        // Every field of the table is selected, so rows and the header cover all field groups.
        this(new ReaderOption(table).addAllFields(), filter);
    }

    /**
     * Constructs a CCFViewerReader with the given reader options and filter.
     *
     * @param option the reader options
     * @param filter the filter to apply
     * @throws IOException if an I/O error occurs
     */
    public CCFViewerReader(IReaderOption<?> option, CCFFilter filter) throws IOException {
        this.reader = new CCFReader(option);
        this.filter = filter;

        // get fields
        for (FieldGroupMeta group : this.reader.getAllFieldGroups()) {
            // The group name is the map key and the set holds simple names within that group only,
            // so the same simple name may appear under two groups.
            fields.put(group.groupName(),
                new LinkedSet<String>() {{
                    for (FieldMeta field : group) {
                        add(field.simpleName());
                    }
                }});
        }
    }

    /**
     * Returns the header information containing field groups and their field names.
     *
     * @return a map of field group names to sets of field names
     */
    @Override
    public Map<String, IndexableSet<String>> getHeader() {
        // Read-only view over the header map, not a copy; group order is kept.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Reads the next record from the file.
     *
     * @return an array of field values representing the record, or null if no more records are available
     * @throws IOException if an I/O error occurs
     */
    @Override
    public Object[] read() throws IOException {
        // The reader's own record object is refilled on each call, not a fresh one.
        BoxRecord record = this.reader.getRecord();
        int index = 0;

        // Without a filter, records are read one after another from the reader's current position.
        // With one, every row is located through the filter.
        if (filter == null) {
            // False means no more records, and the method falls through to return null.
            if (this.reader.read(record)) {
                Object[] objects = new Object[this.reader.numOfFields()];
                for (String group : fields.keySet()) {
                    for (String simple : fields.get(group)) {
                        Bytes data = record.getBox(group, simple).toBytes();
                        // Values of 200 bytes or more are replaced by a placeholder instead of
                        // being turned into text; a 199-byte value is still shown in full.
                        if (data.length() >= 200) {
                            objects[index++] = "<not loaded>";
                        } else {
                            objects[index++] = data.toString();
                        }
                    }
                }
                return objects;
            }
        } else {
            long pointer;
            // The filter gives the position of the next record to show, or -1 once none remain,
            // which ends reading with null.
            if ((pointer = filter.filter()) != -1) {
                // The reader is moved to the filter's position before reading, so each filtered
                // row comes from wherever the filter points, not from the previous position.
                this.reader.seek(pointer);
                this.reader.read(record);
                Object[] objects = new Object[this.reader.numOfFields()];
                for (String group : fields.keySet()) {
                    for (String simple : fields.get(group)) {
                        Bytes data = record.getBox(group, simple).toBytes();
                        if (data.length() >= 200) {
                            objects[index++] = "<not loaded>";
                        } else {
                            objects[index++] = data.toString();
                        }
                    }
                }
                return objects;
            }
        }
        return null;
    }

    /**
     * Returns the total number of records in the file.
     *
     * @return the number of records
     */
    @Override
    public long numOfRecords() {
        return this.reader.numOfRecords();
    }

    /**
     * Moves the reader to the specified position in the file.
     *
     * @param pointer the position to seek to
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void seek(long pointer) throws IOException {
        // This only steers the sequential path; with a filter, read() seeks to the filter's
        // positions and overrides it.
        this.reader.seek(pointer);
    }

    /**
     * Closes the reader and releases any system resources associated with it.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // The reader is closed before the filter, and the filter is closed only when one was
        // given.
        this.reader.close();
        if (this.filter != null) {
            this.filter.close();
        }
    }

    /**
     * Returns the range of records available in the file.
     *
     * @return the available record range
     */
    @Override
    public LongInterval available() {
        return this.reader.available();
    }

    /**
     * Returns the current position in the file.
     *
     * @return the current position
     */
    @Override
    public long tell() {
        return reader.tell();
    }

    /**
     * Returns the CCF table associated with this reader.
     *
     * @return the CCF table
     */
    @Override
    public CCFTable getTable() {
        return reader.getTable();
    }

    /**
     * Returns a string representation of the reader.
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        return reader.getTable().toString();
    }
}
