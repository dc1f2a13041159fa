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
import org.broad.igv.bbfile.BedFeature;
import org.broad.igv.bbfile.BigBedIterator;
import org.broad.tribble.util.SeekableStream;

/**
 * Input option for BigBed files.
 * <p>
 * BigBed records use fixed fields for CHROM/POS_START/POS_END and a generated
 * VALUE field containing the remaining BED fields as a string list. Filters use
 * the {@link BoxRecord} API. This source is single-part.
 */
public class BigBedInputOption implements InputOption<BoxRecord, LiveFile, FieldMeta> {
    /**
     * The layout is shared by every producer, and read writes fields by these exact names. It is
     * unmodifiable, so callers of getAllFields cannot alter it for other readers.
     */
    private final static IFieldCollection FIELDS = new FieldGroupMeta()
            .addField("CHROM", FieldType.chromosome)
            .addField("POS_START", FieldType.varInt32)
            .addField("POS_END", FieldType.varInt32)
            .addField("VALUE", FieldType.stringList)
            .asUnmodifiable();
    /**
     * Producers iterate this same list on every read. Filters added or cleared after getReaders
     * therefore change what already-open producers accept.
     */
    final List<IFilter<BoxRecord>> filters = new List<>();
    final LiveFile file;

    /**
     * Creates an option from a BigBed path.
     *
     * @param input BigBed file path
     * @throws IOException if the file cannot be resolved
     */
    public BigBedInputOption(String input) throws IOException {
        this.file = LiveFile.of(input);
    }

    /**
     * Creates an option from a BigBed file object.
     *
     * @param input BigBed file
     * @throws IOException if the file cannot be inspected
     */
    public BigBedInputOption(File input) throws IOException {
        this.file = LiveFile.of(input);
    }

    /**
     * Creates an option from a live BigBed file.
     *
     * @param input BigBed file
     */
    public BigBedInputOption(LiveFile input) {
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
        // Each call opens its own stream and closes it in finally, so counting never holds the
        // file open.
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
    public BigBedInputOption addFilter(IFilter<BoxRecord> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public BigBedInputOption addFilters(Iterable<IFilter<BoxRecord>> filters) {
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
    public BigBedInputOption clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * Creates one producer because BigBed input is not partitioned.
     *
     * @param nParts requested part count, unused
     * @return single-element producer list
     * @throws IOException if the iterator cannot be opened
     */
    @Override
    public List<? extends InputProducer<BoxRecord>> getReaders(int nParts) throws IOException {
        return List.singleton(new InputProducer<BoxRecord>() {
            // One record object is reused for every feature. The value returned by read is
            // overwritten by the next call, so callers must copy anything they keep.
            final BoxRecord record = new BoxRecord(FIELDS);
            // These initializers run inside getReaders, so a failure to open the file surfaces as
            // an IOException from getReaders itself.
            final TEntry<SeekableStream, BBFileReader> bigBedReader = initReader();
            final BigBedIterator iterator = bigBedReader.getValue().getBigBedIterator();
            long pointer = 0;

            @Override
            public BoxRecord read() {
                nextStream:
                while (iterator.hasNext()) {
                    BedFeature record = iterator.next();
                    // Counts every feature taken from the iterator, rejected ones included. For
                    // example, 5 features with 2 rejected leaves tell at 5, not 3.
                    pointer++;
                    this.record.set(null, "CHROM", Chromosome.get(record.getChromosome()));
                    this.record.set(null, "POS_START", record.getStartBase());
                    this.record.set(null, "POS_END", record.getEndBase());
                    this.record.set(null, "VALUE", List.wrap(record.getRestOfFields()));

                    // Filters run in insertion order. The first one to reject skips straight to
                    // the next feature, so a record is returned only when all filters accept it.
                    if (filters.size() > 0) {
                        for (IFilter<BoxRecord> filter : filters) {
                            if (!filter.filter(this.record)) {
                                continue nextStream;
                            }
                        }
                    }

                    return this.record;
                }
                // Null marks the end of input.
                return null;
            }

            @Override
            public long tell() {
                return pointer;
            }

            @Override
            public void close() throws IOException {
                bigBedReader.getKey().close();
                // The cleared object is the one read returned, so a record held by the caller is
                // emptied here too.
                this.record.clear();
            }
        });
    }

    /**
     * Each call opens a separate binary handle, so the count and every producer keep independent
     * seek positions. The stream is returned as the key so callers can close it; the BBFileReader
     * is never closed separately.
     */
    private TEntry<SeekableStream, BBFileReader> initReader() throws IOException {
        SeekableStream stream = new SeekableStream() {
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
                // True only when the position equals the length exactly.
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
                // The parent's close runs before the underlying handle is released.
                super.close();
                reader.close();
            }
        };

        return new TEntry<>(stream, new BBFileReader(file.getPath(), stream));
    }
}
