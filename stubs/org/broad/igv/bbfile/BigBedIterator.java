/*
 * Stand-in for the IGV bigWig/bigBed reader (org.broad.igv.bbfile), written here because that library
 * is not served by Maven Central. Only the members its callers use.
 */
package org.broad.igv.bbfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the bigBed records (chromId, start, end, zero-terminated rest of the fields) in file order.
 */
public class BigBedIterator implements Iterator<BedFeature> {
    private final BBFileReader reader;
    private int block = 0;
    private ByteBuffer data;

    BigBedIterator(BBFileReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        while (data == null || !data.hasRemaining()) {
            if (block == reader.numOfBlocks()) {
                return false;
            }
            try {
                data = reader.readBlock(block++);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return true;
    }

    @Override
    public BedFeature next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String chromosome = reader.chromosomes.get(data.getInt());
        int start = data.getInt();
        int end = data.getInt();
        int from = data.position();
        while (data.get() != 0) {
        }
        String rest = new String(data.array(), from, data.position() - 1 - from, StandardCharsets.UTF_8);
        return new BedFeature(chromosome, start, end, rest.isEmpty() ? new String[0] : rest.split("\t", -1));
    }
}
