package edu.ixlaza.pmglab.ccf.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.list.List;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database whose targets point at a record of a table: {@link #getSource(Object)} names the
 * table (as given to {@link #addTable(Object, IReaderOption)}) and {@link #getPointer(Object)} the
 * record index in it. The source list passed to {@link #annotate(List, long, Object)} holds that
 * record, or is empty when the table is unknown or the pointer is negative.
 *
 * @param <T> target record type
 */
public abstract class PointerDatabase<T> extends Database<BoxRecord, T> {
    /**
     * The map is linked, so tables keep insertion order. Adding under an existing key replaces its
     * option, but a reader that already opened that key keeps its old table.
     */
    final Map<Object, IReaderOption<?>> tables = new LinkedHashMap<>();

    /**
     * Adds a table under a source key.
     */
    public PointerDatabase<T> addTable(Object source, IReaderOption<?> option) {
        // A null option throws here.
        tables.put(source, option.asUnmodifiable());
        return this;
    }

    /**
     * @return the key of the table holding the source record of the target
     */
    public abstract Object getSource(T target);

    /**
     * @return the record index of the source record of the target
     */
    public abstract long getPointer(T target);

    @Override
    public Reader<T> instance() {
        return new Reader<>(this);
    }

    static final class Reader<T> extends Database.Reader<BoxRecord, T, PointerDatabase<T>> {
        /**
         * Each source key gets one reader and one reused record, opened on first use and kept
         * until close.
         */
        final Map<Object, CCFReader> readers = new HashMap<>();
        final Map<Object, BoxRecord> records = new HashMap<>();

        Reader(PointerDatabase<T> database) {
            super(database);
        }

        @Override
        public List<BoxRecord> find(long pointer, T target) throws IOException {
            Object source = database.getSource(target);
            IReaderOption<?> option = database.tables.get(source);
            long index = database.getPointer(target);

            if (option == null || index < 0) {
                return List.EMPTY();
            }

            CCFReader reader = readers.get(source);
            if (reader == null) {
                reader = new CCFReader(option);
                readers.put(source, reader);
                records.put(source, reader.getRecord());
            }

            BoxRecord record = records.get(source);
            reader.seek(index);
            // A failed read gives an empty source list rather than an error.
            if (!reader.read(record)) {
                return List.EMPTY();
            }

            // The list holds the reused record for this source, which the next find on the same
            // source overwrites.
            return List.singleton(record);
        }

        @Override
        public void close() throws IOException {
            for (CCFReader reader : readers.values()) {
                reader.close();
            }

            readers.clear();
            records.clear();
        }
    }
}
