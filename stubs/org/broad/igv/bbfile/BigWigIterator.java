/*
 * Stand-in for the IGV bigWig/bigBed reader (org.broad.igv.bbfile), written here because that library
 * is not served by Maven Central. Only the members its callers use.
 */
package org.broad.igv.bbfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the values of all bigWig sections (bedGraph, variableStep or fixedStep) in file order.
 */
public class BigWigIterator implements Iterator<WigItem> {
    private final BBFileReader reader;
    private int block = 0;
    private ByteBuffer data;
    private String chromosome;
    private int chromStart;
    private int step;
    private int span;
    private int type;
    private int index;
    private int count;

    BigWigIterator(BBFileReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        while (index == count) {
            if (data != null && data.remaining() >= 24) {
                // section header: chromId, chromStart, chromEnd, itemStep, itemSpan, type, reserved, itemCount
                chromosome = reader.chromosomes.get(data.getInt());
                chromStart = data.getInt();
                data.getInt();
                step = data.getInt();
                span = data.getInt();
                type = data.get();
                data.get();
                count = data.getShort() & 0xFFFF;
                index = 0;
            } else if (block < reader.numOfBlocks()) {
                try {
                    data = reader.readBlock(block++);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public WigItem next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int start;
        int end;
        if (type == 1) {
            start = data.getInt();
            end = data.getInt();
        } else {
            start = type == 2 ? data.getInt() : chromStart + index * step;
            end = start + span;
        }
        index++;
        return new WigItem(chromosome, start, end, data.getFloat());
    }
}
