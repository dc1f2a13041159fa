package edu.ixlaza.pmglab.ccf.toolkit.output;

import java.io.Closeable;
import java.io.IOException;

/**
 * The writers of an output, one per part. Each part is written by one thread at a time; the parts
 * are joined in index order on close.
 *
 * @param <O> record type
 */
public interface OutputConsumer<O> extends Closeable {
    /**
     * Writes a record to a part.
     *
     * @return the number of records written (0 when the record is dropped)
     */
    int write(int index, O input) throws IOException;

    /**
     * Ends the writing of a part.
     */
    void finish(int index) throws IOException;

    /**
     * The number of parts; write and finish take an index below this count.
     */
    int numOfParts();

    @Override
    void close() throws IOException;
}
