package edu.ixlaza.pmglab.ccf.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.list.List;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of annotations for target records of type T. Each annotating thread uses its own
 * {@link Reader} (from {@link #instance()}), which finds the source records of type S that match a
 * target; {@link #annotate(List, long, Object)} then copies values from them into the target and
 * tells whether the target is kept.
 *
 * @param <S> source record type
 * @param <T> target record type
 */
public abstract class Database<S, T> {
    /**
     * @return the fields this database adds to the targets
     */
    public abstract IFieldCollection getAllFields();

    /**
     * @return the full names of the fields this database adds
     */
    public Iterable<String> getAllFieldNames() {
        return getAllFields().getAllFieldNames();
    }

    /**
     * @return meta describing this database; empty by default
     */
    public ICCFMeta getMeta() {
        return ICCFMeta.EMPTY;
    }

    /**
     * @return whether this database may hold sources for the target; true by default
     */
    public boolean contains(T target) {
        // By default no target is excluded.
        return true;
    }

    /**
     * Annotates a target with the sources found for it.
     *
     * @param sources the source records found (may be empty)
     * @param pointer record index of the target in its input
     * @param target  the record to annotate
     * @return false to drop the target
     */
    public abstract boolean annotate(List<S> sources, long pointer, T target);

    /**
     * @return a new reader, for use by one thread
     */
    public abstract Reader<S, T, ?> instance() throws IOException;

    /**
     * @return a name of this database for messages; the class name by default
     */
    public String getDatabaseName() {
        // The runtime class is used, so each subclass reports its own name without overriding
        // this.
        return getClass().getName();
    }

    /**
     * Finds the sources of targets for one thread.
     *
     * @param <S> source record type
     * @param <T> target record type
     * @param <D> database type
     */
    public abstract static class Reader<S, T, D extends Database<S, T>> implements Closeable {
        protected final D database;

        protected Reader(D database) {
            // Kept so a reader can hand found sources back to the database that created it.
            this.database = database;
        }

        /**
         * @return the source records matching the target (empty when there is none)
         */
        public abstract List<S> find(long pointer, T target) throws IOException;

        /**
         * Finds the sources of the target and annotates it with them.
         *
         * @return false to drop the target
         */
        public boolean annotate(long pointer, T target) throws IOException {
            // The lookup runs before annotating, and its result goes to the database even when
            // empty, so a target with no sources can still be annotated or dropped. Every reader
            // from one database calls this same annotate, so it is reached from each thread
            // holding a reader.
            return database.annotate(find(pointer, target), pointer, target);
        }

        /**
         * Returns to the state of a new reader.
         */
        public void reset() throws IOException {
        }

        /**
         * Does nothing by default, so a reader that holds no resources need not override it.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
