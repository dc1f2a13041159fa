package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.entry.TLongObjectEntry;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;

import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Scans the records of a CCF table in parallel for the records accepted by a filter.
 */
public class Query {
    final IReaderOption<?> option;
    final int threads;

    /**
     * @param option  the table and the fields to load
     * @param threads number of scanning threads
     */
    public Query(IReaderOption<?> option, int threads) {
        this.option = option;
        this.threads = RuntimeProperty.verifyThreads(threads);
    }

    /**
     * Finds the records accepted by the filter; the scan stops once maxRecords are found.
     *
     * @param filter     the filter, called from several threads at once
     * @param maxRecords largest number of records returned
     * @return (record index, copy of the record) in record index order
     */
    public List<TLongObjectEntry<IRecord>> search(IFilter<BoxRecord> filter, int maxRecords) throws IOException {
        // This list is shared by all tasks and is written only under its own lock.
        List<TLongObjectEntry<IRecord>> results = new List<>();

        // A non-positive limit returns an empty list without opening the table.
        if (maxRecords <= 0) {
            return results;
        }

        AtomicLong found = new AtomicLong();
        List<CCFReader> readers = new CCFReader(option).part(threads);

        try (ThreadQueue queue = new ThreadQueue(readers.size())) {
            for (CCFReader part : readers) {
                queue.addTask((status, context) -> {
                    List<TLongObjectEntry<IRecord>> matches = new List<>();

                    try (CCFReader reader = part) {
                        BoxRecord record = reader.getRecord();

                        // The count is checked before each read, so tasks stop soon after the
                        // limit is reached. Several tasks can pass the check at once, so more than
                        // maxRecords matches may be collected.
                        while (found.get() < maxRecords && reader.read(record)) {
                            if (filter.filter(record)) {
                                // The reader reuses record for every read, so a clone is kept.
                                // tell() - 1 is the index of the record just read.
                                matches.add(new TLongObjectEntry<>(reader.tell() - 1, record.clone()));
                                found.incrementAndGet();
                            }
                        }
                    }

                    synchronized (results) {
                        for (TLongObjectEntry<IRecord> match : matches) {
                            results.add(match);
                        }
                    }
                });
            }
        }

        // Parts merge in completion order, so the list is sorted by record index before it is
        // trimmed.
        results.sort(Comparator.comparingLong(TLongObjectEntry::getKey));
        // Matches beyond maxRecords are dropped from the end.
        while (results.size() > maxRecords) {
            results.popLast();
        }

        return results;
    }
}
