package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;

import java.io.IOException;

/**
 * Source of records of type I, read from a source S whose fields are described by F; filters added
 * here apply to every reader from getReaders.
 */
public interface InputOption<I, S, F> {
    /**
     * get input source instance
     *
     * @return input source instance
     */
    S getSource() throws IOException;

    /**
     * get field details
     *
     * @return read-only field information
     */
    Iterable<F> getAllFields() throws IOException;

    /**
     * get number of records
     *
     * @return number of records. If this value < 0, it means unknown records size
     */
    default long numOfRecords() throws IOException {
        // A negative count means the total is unknown, so callers must not size buffers from it.
        return -1;
    }

    /**
     * get number of fields
     *
     * @return number of fields
     */
    int numOfFields() throws IOException;

    /**
     * get file meta information
     *
     * @return meta of file
     */
    default ICCFMeta getMeta() throws IOException {
        // Sources without meta information return the shared empty meta rather than null.
        return ICCFMeta.EMPTY;
    }

    /**
     * add a filter
     *
     * @param filter record filter
     * @return this option
     */
    InputOption<I, S, F> addFilter(IFilter<I> filter);

    /**
     * add filters
     *
     * @param filters record filters
     * @return this option
     */
    InputOption<I, S, F> addFilters(Iterable<IFilter<I>> filters);

    /**
     * clear all filters
     *
     * @return this option
     */
    InputOption<I, S, F> clearFilters();

    /**
     * get file reader
     *
     * @return split readers
     */
    List<? extends InputProducer<I>> getReaders(int nParts) throws IOException;
}
