package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
import edu.ixlaza.pmglab.container.list.List;

import java.io.File;

/**
 * Receives the progress of an annotation run, which applies batches of databases one after the
 * other. stepBatch may be called from several threads at once.
 *
 * @param <T> target record type
 */
public interface IAnnotationListener<T> {
    /**
     * A listener that does nothing.
     */
    @SuppressWarnings("rawtypes")
    IAnnotationListener EMPTY = new IAnnotationListener() {
        // EMPTY is a raw type; callers assign it to a typed variable with an unchecked cast.
        @Override
        public void start(List batches, File output) {
        }

        @Override
        public void startBatch(DatabaseBatch batch, File output) {
        }

        @Override
        public void stepBatch(DatabaseBatch batch, File output, long reads, long writes) {
        }

        @Override
        public void stopBatch(DatabaseBatch batch, File output, long reads, long writes) {
        }

        @Override
        public void stop(List batches, File output) {
        }
    };

    /**
     * Called before any batch. AnnotationListener needs startBatch to come before stepBatch for
     * the same batch, because its bar is created there.
     */
    void start(List<DatabaseBatch<T>> batches, File output);

    void startBatch(DatabaseBatch<T> batch, File output);

    /**
     * @param reads  number of records just read
     * @param writes number of records just written
     */
    void stepBatch(DatabaseBatch<T> batch, File output, long reads, long writes);

    /**
     * @param reads  total number of records read
     * @param writes total number of records written
     */
    void stopBatch(DatabaseBatch<T> batch, File output, long reads, long writes);

    /**
     * Called after the last batch.
     */
    void stop(List<DatabaseBatch<T>> batches, File output);
}
