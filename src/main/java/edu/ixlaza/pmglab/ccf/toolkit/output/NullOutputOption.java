/*
 * Provides an output that writes nothing: it has no file, no fields, the interface's empty
 * metadata and options, and ignores every filter. Its consumers discard all input while still
 * reporting the requested part count. Every method is final, so subclasses cannot turn it into a
 * real output.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;

import java.io.IOException;

public class NullOutputOption<O, F> implements OutputOption<O, F> {
    @Override
    public final String getFile() {
        return null;
    }

    @Override
    public final Iterable<F> getAllFields() {
        return List.EMPTY();
    }

    @Override
    public final ICCFMeta getMeta() {
        return OutputOption.super.getMeta();
    }

    @Override
    public final ICCFOptions getOptions() {
        return OutputOption.super.getOptions();
    }

    @Override
    public final OutputOption<O, F> addFilter(IFilter<O> filter) {
        return this;
    }

    @Override
    public final OutputOption<O, F> addFilters(Iterable<IFilter<O>> filter) {
        return this;
    }

    @Override
    public final NullOutputOption<O, F> clearFilters() {
        return this;
    }

    /**
     * returns a consumer that discards every record
     */
    @Override
    public final OutputConsumer<O> getWriters(final int nParts) throws IOException {
        return new OutputConsumer<O>() {
            @Override
            public int write(int index, O input) throws IOException {
                // Returns 0 for every input, the same count a real consumer gives for a null or
                // filtered record, so callers that count written records see zero.
                return 0;
            }

            @Override
            public void finish(int index) throws IOException {

            }

            @Override
            public int numOfParts() {
                // Echoes the nParts passed to getWriters, with no check on its value.
                return nParts;
            }

            @Override
            public synchronized void close() throws IOException {
            }
        };
    }
}
