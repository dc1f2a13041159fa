/*
 * Turns a BigWig file into one stream of BoxRecord rows. Each call to initReader wraps the
 * LiveFile in a SeekableStream adapter and builds a BBFileReader over it. numOfRecords opens such
 * a reader only briefly, while getReaders opens one that lives as long as its producer. The
 * producer copies chromosome, start, end and wig value from each item into one reused record, then
 * runs the shared filter list in insertion order and skips items any filter rejects. Producers
 * read the live filters field, so filters added or cleared after getReaders still affect them.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.File;
import java.io.IOException;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;
import org.broad.tribble.util.SeekableStream;

/**
 * Input option for BigWig files.
 * <p>
 * BigWig records expose CHROM/POS_START/POS_END and VALUE fields. Filters use
 * the {@link BoxRecord} API. This source is single-part.
 */
public class BigWigInputOption implements InputOption<BoxRecord, LiveFile, FieldMeta> {
    /**
     * Every record built in getReaders uses this fixed layout, so the field names set in read must
     * match these exactly.
     */
    private final static IFieldCollection FIELDS = new FieldGroupMeta()
            .addField("CHROM", FieldType.chromosome)
            .addField("POS_START", FieldType.varInt32)
            .addField("POS_END", FieldType.varInt32)
            .addField("VALUE", FieldType.float32)
            .asUnmodifiable();
    /**
     * Kept in insertion order; addFilter and addFilters never store null, so read needs no null
     * check.
     */
    final List<IFilter<BoxRecord>> filters = new List<>();
    final LiveFile file;

    /**
     * Creates an option from a BigWig path.
     *
     * @param input BigWig file path
     * @throws IOException if the file cannot be resolved
     */
    public BigWigInputOption(String input) throws IOException {
        this.file = LiveFile.of(input);
    }

    /**
     * Creates an option from a BigWig file object.
     *
     * @param input BigWig file
     * @throws IOException if the file cannot be inspected
     */
    public BigWigInputOption(File input) throws IOException {
        this.file = LiveFile.of(input);
    }

    /**
     * Creates an option from a live BigWig file.
     *
     * @param input BigWig file
     */
    public BigWigInputOption(LiveFile input) {
        if (input == null) {
            throw new NullPointerException("Invalid file path: null");
        } else {
            this.file = input;
        }
    }

    @Override
    public LiveFile getSource() {
        return file;
    }

    @Override
    public IFieldCollection getAllFields() {
        return FIELDS;
    }

    @Override
    public long numOfRecords() throws IOException {
        // A whole reader is opened just to read the data count, and the finally block closes its
        // stream even when getDataCount throws.
        TEntry<SeekableStream, BBFileReader> reader = initReader();
        try {
            return reader.getValue().getDataCount();
        } finally {
            reader.getKey().close();
        }
    }

    @Override
    public int numOfFields() throws IOException {
        return FIELDS.numOfFields();
    }

    @Override
    public ICCFMeta getMeta() throws IOException {
        return CCFMeta.EMPTY;
    }

    /**
     * Adds one record filter.
     *
     * @param filter record filter
     * @return this option
     */
    @Override
    public BigWigInputOption addFilter(IFilter<BoxRecord> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public BigWigInputOption addFilters(Iterable<IFilter<BoxRecord>> filters) {
        if (filters != null) {
            for (IFilter<BoxRecord> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    /**
     * Clears record filters.
     *
     * @return this option
     */
    @Override
    public BigWigInputOption clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * Creates one producer because BigWig input is not partitioned.
     *
     * @param nParts requested part count, unused
     * @return single-element producer list
     * @throws IOException if the iterator cannot be opened
     */
    @Override
    public List<? extends InputProducer<BoxRecord>> getReaders(int nParts) throws IOException {
        return List.singleton(new InputProducer<BoxRecord>() {
            // One record instance is reused for every item, so a caller must copy any values it
            // needs before calling read again.
            final BoxRecord record = new BoxRecord(FIELDS);
            final TEntry<SeekableStream, BBFileReader> bigWigReader = initReader();
            final BigWigIterator iterator = bigWigReader.getValue().getBigWigIterator();
            // Counts every item taken from the iterator, rejected ones included, so tell reports
            // items consumed rather than records returned; after 5 items with 2 rejected, tell
            // gives 5 while read has returned 3 records.
            long pointer = 0;

            @Override
            public BoxRecord read() throws IOException {
                // The label lets a rejecting filter jump straight to the next item instead of only
                // leaving the inner loop.
                nextStream:
                while (iterator.hasNext()) {
                    WigItem record = iterator.next();
                    pointer++;
                    this.record.set(null, "CHROM", Chromosome.get(record.getChromosome()));
                    this.record.set(null, "POS_START", record.getStartBase());
                    this.record.set(null, "POS_END", record.getEndBase());
                    this.record.set(null, "VALUE", record.getWigValue());

                    // An item passes only if every filter accepts it; the first rejection stops
                    // checking the rest.
                    if (filters.size() > 0) {
                        for (IFilter<BoxRecord> filter : filters) {
                            if (!filter.filter(this.record)) {
                                continue nextStream;
                            }
                        }
                    }

                    return this.record;
                }
                // Null marks the end of input once the iterator has no more items.
                return null;
            }

            @Override
            public long tell() {
                return pointer;
            }

            @Override
            public void close() throws IOException {
                // Closing the stream releases the file handle opened in initReader; clearing the
                // record drops the last item's values.
                bigWigReader.getKey().close();
                this.record.clear();
            }
        });
    }

    private TEntry<SeekableStream, BBFileReader> initReader() throws IOException {
        SeekableStream stream = new SeekableStream() {
            // The binary reader is opened when the adapter is built, so each initReader call holds
            // its own open handle until close is called.
            final ISeekableReaderStream reader = file.openAsBinary();

            @Override
            public void seek(long position) throws IOException {
                reader.seek(position);
            }

            @Override
            public long position() throws IOException {
                return reader.tell();
            }

            @Override
            public boolean eof() throws IOException {
                // End of file is reached only when the position equals the file length exactly.
                return position() == file.length();
            }

            @Override
            public long length() {
                return file.length();
            }

            @Override
            public int read() throws IOException {
                return reader.read();
            }

            @Override
            public int read(byte[] b) throws IOException {
                return reader.read(b);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return reader.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The adapter's own close runs first, then the wrapped binary reader is closed so
                // the file handle is released.
                super.close();
                reader.close();
            }
        };

        // The stream is returned with the reader because closing the stream is how callers release
        // this pair.
        return new TEntry<>(stream, new BBFileReader(file.getPath(), stream));
    }
}
