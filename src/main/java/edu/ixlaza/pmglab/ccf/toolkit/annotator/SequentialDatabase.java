package edu.ixlaza.pmglab.ccf.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.list.List;

/**
 * A database without source records: each target is passed in turn to
 * {@link #annotate(List, long, Object)} with an empty source list, which may change it or drop it.
 * It adds no fields unless {@link #getAllFields()} is overridden.
 *
 * @param <T> target record type
 */
public abstract class SequentialDatabase<T> extends Database<BoxRecord, T> {
    @Override
    public IFieldCollection getAllFields() {
        return IFieldCollection.EMPTY;
    }

    @Override
    public Reader<T> instance() {
        return new Reader<>(this);
    }

    static final class Reader<T> extends Database.Reader<BoxRecord, T, SequentialDatabase<T>> {
        Reader(SequentialDatabase<T> database) {
            super(database);
        }

        @Override
        public List<BoxRecord> find(long pointer, T target) {
            // Nothing is read and nothing is opened, so every target gets an empty source list.
            return List.EMPTY();
        }
    }
}
