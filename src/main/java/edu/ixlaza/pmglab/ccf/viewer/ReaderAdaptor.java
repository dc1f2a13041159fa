package edu.ixlaza.pmglab.ccf.viewer;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * The records of a table as rows of display values, for {@link CCFViewer}.
 */
public interface ReaderAdaptor extends Closeable {
    /**
     * @return the column names of each field group (the null key holds fields without a group), in
     * the order of the row values
     */
    Map<String, IndexableSet<String>> getHeader();

    /**
     * @return the values of the next row, or null when there is none
     */
    Object[] read() throws IOException;

    long numOfRecords();

    /**
     * Moves where the next read() starts.
     */
    void seek(long pointer) throws IOException;

    long tell();

    /**
     * @return the range [start, end) of readable record indexes
     */
    LongInterval available();

    /**
     * The table the rows are read from.
     */
    CCFTable getTable();
}
