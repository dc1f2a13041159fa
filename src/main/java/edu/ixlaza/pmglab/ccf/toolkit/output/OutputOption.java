package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;

import java.io.IOException;

/**
 * Output target for records of type O whose fields are described by F.
 */
public interface OutputOption<O, F> {
    // get the target file
    String getFile();

    /**
     * get the information about the fields will be written out
     */
    Iterable<F> getAllFields();

    /**
     * Empty by default, for outputs that carry no meta or options.
     */
    default ICCFMeta getMeta() {
        return ICCFMeta.EMPTY;
    }

    default ICCFOptions getOptions() {
        return ICCFOptions.EMPTY;
    }

    /**
     * add filter for output
     */
    OutputOption<O, F> addFilter(IFilter<O> filter);

    /**
     * add filters for output
     */
    OutputOption<O, F> addFilters(Iterable<IFilter<O>> filters);

    OutputOption<O, F> clearFilters();

    /**
     * construct same number of files and writers with record format
     */
    OutputConsumer<O> getWriters(int nParts) throws IOException;
}
