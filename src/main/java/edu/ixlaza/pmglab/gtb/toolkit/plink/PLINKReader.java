/*
 * Base for sequential PLINK readers: a GTBReader built from the file's index manager tracks the
 * current position and active range, and the final methods delegate to it. Subclasses decode
 * variants in read() and implement seek and limit. part() hands the unread range to new readers
 * and closes this one, while iterator() wraps read() and stops at the first null.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class PLINKReader implements Closeable, AutoCloseable, Iterable<Variant> {
    final PLINKFile file;
    /**
     * Holds the position and range bookkeeping; its closed state is reported as this reader's.
     */
    final GTBReader reader;

    final boolean loadGenotype;

    PLINKReader(PLINKFile file, boolean loadGenotype) {
        this.file = file;
        this.reader = new GTBReader(this.file.getIndexer());
        this.loadGenotype = loadGenotype;
    }

    public final PLINKFile getFile() {
        return file;
    }

    public abstract boolean isPhased();

    public abstract IndexableSet<String> getIndividuals();

    public final int numOfIndividuals() {
        return getIndividuals().size();
    }

    public abstract Variant read() throws IOException;

    public abstract void seek(long position) throws IOException;

    public final long tell() {
        return reader.tell();
    }

    public final PLINKReader clearLimit() {
        this.reader.clearLimit();
        return this;
    }

    public abstract PLINKReader limit(long start, long end) throws IOException;

    public abstract PLINKReader limit(LongInterval interval) throws IOException;

    public final boolean isClose() {
        return reader.isClosed();
    }

    @Override
    public abstract void close() throws IOException;

    public final boolean isClosed() {
        return reader.isClosed();
    }

    public final long remaining() {
        return reader.remaining();
    }

    public final long numOfVariants() {
        return reader.numOfVariants();
    }

    public final LongInterval available() {
        return reader.available();
    }

    /**
     * This reader is closed in every outcome, so only the returned readers stay usable. With
     * nParts 1 or at most one variant left, a single reader with the same range and position is
     * returned; nParts below 1 is raised to 1.
     */
    public final List<PLINKReader> part(int nParts) throws IOException {
        if (this.reader.isClosed()) {
            throw new IOException("IO Stream closed");
        }

        GTBReader coors = null;
        try {
            if (remaining() > 1 && nParts != 1) {
                // divide the available range into nParts chunks
                nParts = Math.max(1, nParts);

                // Only the range at or after the current position is split, so variants already
                // read are not handed out again.
                LongInterval available = this.reader.available().getOverlaps(new LongInterval(this.reader.tell(), Long.MAX_VALUE));

                List<LongInterval> marks = available.divide(nParts, false);

                // reader used to align the chunk boundaries
                coors = new GTBReader(new GTBReaderOption(this.reader.getManager(), false, false)).limit(available);

                LongInterval mark;
                for (int i = 0; i < marks.size(); i++) {
                    mark = marks.fastGet(i);

                    long start, end;

                    if (i == 0) {
                        start = mark.start();
                        end = mark.end();
                    } else {
                        // marks[i-1] was already replaced by its aligned interval, so each chunk
                        // starts where the previous aligned chunk ended; end is at least start+1
                        // so the helper moves forward.
                        start = marks.fastGet(i - 1).end();
                        end = Math.max(mark.end(), start + 1);
                    }

                    coors.seek(end);
                    coors.reads();
                    end = coors.tell();

                    // An empty aligned chunk drops itself and all later chunks, so fewer readers
                    // than nParts may come back: with 4 chunks, an empty third one leaves 2.
                    if (start == end && i >= 1) {
                        marks.popLast(marks.size() - i, false);
                        break;
                    }

                    marks.set(i, new LongInterval(start, end));
                }

                coors.close();

                List<PLINKReader> readers = new List<>(marks.size());
                for (int i = 0; i < marks.size(); i++) {
                    mark = marks.fastGet(i);

                    PLINKReader reader = file.instance(loadGenotype);
                    reader.limit(mark);
                    reader.seek(this.reader.tell());

                    readers.add(reader);
                }

                return readers;
            } else {
                List<PLINKReader> readers = new List<>(1);

                PLINKReader reader = file.instance(loadGenotype);
                // re-mark: limit -> available, seek -> current
                reader.limit(this.reader.available());
                reader.seek(this.reader.tell());

                readers.add(reader);

                return readers;
            }
        } finally {
            close();
        }
    }

    @Override
    public Iterator<Variant> iterator() {
        return new Iterator<Variant>() {
            Variant variant;

            @Override
            public boolean hasNext() {
                try {
                    // A variant read ahead here is cached, so repeated hasNext() calls don't
                    // consume records.
                    if (variant != null) {
                        return true;
                    }

                    variant = read();
                    return variant != null;
                } catch (IOException e) {
                    // Iterator methods cannot throw checked exceptions, so IOException is wrapped.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Variant next() {
                // The cached variant is returned and the cache cleared in finally, so the next
                // call reads anew.
                if (variant != null) {
                    try {
                        return variant;
                    } finally {
                        variant = null;
                    }
                }

                try {
                    Variant next = read();
                    if (next == null) {
                        throw new NoSuchElementException();
                    }

                    return next;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
