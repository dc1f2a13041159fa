package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads only the coordinates (CHROM, POS) of a GTB file, in record order.
 */
public class GTBCoordinateReader implements Closeable {
    final GTBManager manager;
    /**
     * Only adjacent repeats collapse, because a coordinate is compared with the previous one
     * alone.
     */
    final boolean unique;
    final CCFReader reader;
    final BoxRecord record;
    Coordinate last;

    /**
     * @param manager the GTB file
     * @param unique  whether a coordinate repeated by the next records is returned only once
     */
    public GTBCoordinateReader(GTBManager manager, boolean unique) throws IOException {
        this.manager = manager;
        this.unique = unique;
        // Only CHROM and POS are loaded. Their order here gives the record indices 0 and 1 used by
        // read().
        this.reader = new CCFReader(new ReaderOption(manager.getTable(), "CHROM", "POS"));
        this.record = reader.getRecord();
    }

    /**
     * @return the next coordinate, or null at the end of the readable range
     */
    public Coordinate read() throws IOException {
        while (reader.read(record)) {
            Coordinate coordinate = new Coordinate((Chromosome) record.get(0), (Integer) record.get(1));
            // While last is null (at the start, or after limit or seek) the first coordinate is
            // always returned.
            if (!unique || !coordinate.equals(last)) {
                last = coordinate;
                return coordinate;
            }
        }

        return null;
    }

    public GTBCoordinateReader limit(LongInterval interval) {
        reader.limit(interval);
        // This forgets the previous coordinate, so a repeat across the new range start is still
        // returned.
        last = null;
        return this;
    }

    public void seek(long pointer) throws IOException {
        reader.seek(pointer);
        last = null;
    }

    public long tell() {
        return reader.tell();
    }

    /**
     * Splits the rest of the readable range (from the current position) into at most nParts
     * readers whose boundaries never fall between records of the same coordinate; this reader is
     * closed.
     */
    public List<GTBCoordinateReader> part(int nParts) throws IOException {
        try {
            List<GTBCoordinateReader> readers = new List<>();
            long start = reader.tell();
            long end = reader.available().end();

            // When there is nothing to split, one reader covers the rest of the range.
            if (nParts <= 1 || end - start <= 1) {
                GTBCoordinateReader part = new GTBCoordinateReader(manager, unique).limit(new LongInterval(start, end));
                readers.add(part);
                return readers;
            }

            List<LongInterval> marks = new LongInterval(start, end).divide(nParts, false);
            try (GTBCoordinateReader aligner = new GTBCoordinateReader(manager, false)) {
                aligner.limit(new LongInterval(start, end));
                long from = start;
                for (LongInterval mark : marks) {
                    long to = mark.end();
                    // A mark at the range end, or one already passed by the previous aligned
                    // boundary, is left unchanged.
                    if (to < end && to > from) {
                        // moves the boundary past the records that repeat the coordinate before it
                        aligner.seek(to - 1);
                        Coordinate boundary = aligner.read();
                        Coordinate coordinate;
                        while ((coordinate = aligner.read()) != null && coordinate.equals(boundary)) {
                            // skip
                        }
                        // If the repeats run to the end of the range, this part absorbs the rest.
                        to = coordinate == null ? end : aligner.tell() - 1;
                    }

                    // Parts that an aligned boundary swallowed are dropped, so fewer than nParts
                    // readers may be returned.
                    if (to > from) {
                        readers.add(new GTBCoordinateReader(manager, unique).limit(new LongInterval(from, Math.min(to, end))));
                        from = to;
                    }
                }
            }

            return readers;
        } finally {
            // This reader is closed even when splitting fails. The parts open their own readers.
            close();
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
