package edu.ixlaza.pmglab.ccf.toolkit.input;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pulls records one at a time from one part of a split source; read is expected to return null
 * once the part is exhausted.
 */
public interface InputProducer<I> extends AutoCloseable, Closeable {
    /**
     * read a row of record data
     *
     * @return an entry
     */
    I read() throws IOException;

    /**
     * get the current offset of the pointer
     *
     * @return the current offset of the pointer. (-1 means invalid)
     */
    default long tell() {
        // Producers that cannot report a position keep -1.
        return -1;
    }

    @Override
    void close() throws IOException;
}
