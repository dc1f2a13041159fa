package edu.ixlaza.pmglab.gbc;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFManager;
import edu.ixlaza.pmglab.ccf.CCFMeta;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ICCFFilter;
import edu.ixlaza.pmglab.ccf.indexer.RefinedBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.record.Record;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.ReusableMap;
import edu.ixlaza.pmglab.container.Triple;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.Variants;
import edu.ixlaza.pmglab.gbc.genome.genotype.IGenotypes;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * GTB reader
 */
public class GTBReader implements Iterable<Variant>, AutoCloseable, CCFManager {
    private final GTBReaderOption option;
    private GTBIndexer indexer;
    private final CCFReader reader;
    private final IRecord record;
    private final ReusableMap<String, Object> property;
    /**
     * Coordinate cache. Value1 is a reusable CHROM/POS record for coordinate-only reads, value2 is
     * the last coordinate seen, and value3 is its record index (-1 when nothing is cached yet).
     */
    private final Triple<IRecord, Coordinate, Long> simpleCoordinateRecord = new Triple<>(new Record(GTBFormat.COORDINATE_FIELDS.getFields("CHROM", "POS")), null, -1L);
    private final CCFFieldGroupMetas fields;
    /**
     * Chromosomes that find() has already reached through an index jump. Cleared by seek and
     * limit.
     */
    private final Set<Chromosome> skipped = new HashSet<>();
    /**
     * Guards the cursor and the coordinate cache; every public method that reads or moves the
     * cursor takes it.
     */
    final Lock LOCK = new ReentrantLock();

    public GTBReader(Object manager) throws IOException {
        this(GTBReaderOption.of(manager));
    }

    public GTBReader(GTBReaderOption option) throws IOException {
        // Stored unmodifiable so newInstance() can share the same option between readers.
        this.option = (GTBReaderOption) option.asUnmodifiable();

        try {
            property = new ReusableMap<>();
            fields = this.option.getSupplementaryFields();
            // Property keys are registered once here; each variant's map is made from this
            // template with newInstance().
            for (CCFFieldMeta field : fields) {
                property.putKey(field.getFullFieldName());
            }
            reader = new CCFReader(this.option);
            record = reader.getRecord();
            fields.asUnmodifiable();
        } catch (Exception | Error e) {
            // Any failure while opening, including an Error, is reported as a
            // GTBComponentException.
            throw new GTBComponentException("broken genotype block format (based on ccf)");
        }
    }

    public GTBReader(Object manager, boolean loadGenotype, Iterable<CCFFieldMeta> fields) throws IOException {
        this(GTBReaderOption.of(manager, loadGenotype, fields));
    }

    public GTBReader(Object manager, boolean loadGenotype, String... fields) throws IOException {
        this(GTBReaderOption.of(manager, loadGenotype, fields));
    }

    public GTBReader(Object manager, boolean loadGenotype, boolean loadFields) throws IOException {
        this(GTBReaderOption.of(manager, loadGenotype, loadFields));
    }

    /**
     * @return return a new instance which only differs in the reading mechanism for data
     * @throws IOException when failed to initialize the new instance
     */
    public GTBReader newInstance() throws IOException {
        // Shares the option, so fields and genotype loading are the same, but the new reader has
        // its own CCFReader and cursor.
        return new GTBReader(this.option);
    }

    /**
     * parse and return the current variant (record)
     *
     * @return next variant or null if the reading pointer (cursor) reach the end of stream
     */
    public Variant read() throws IOException {
        LOCK.lock();

        try {
            return read0();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * parse and return the current variant (record) and do not move the reading pointer (cursor)
     *
     * @return next variant or null if the reading pointer (cursor) reach the end of stream
     */
    public Variant get() throws IOException {
        LOCK.lock();

        try {
            Variant variant = read0();
            if (variant != null) {
                // Steps back one so the cursor is unchanged; only done when a record was read,
                // since at end of stream the cursor did not advance.
                this.reader.seek(this.reader.tell() - 1);
            }

            return variant;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * parse and return the current variant (record)
     *
     * @return next variant or null if the reading pointer (cursor) reach the end of stream
     */
    @SuppressWarnings("unchecked")
    private Variant read0() throws IOException {
        if (reader.read(this.record)) {
            Variant variant = new Variant(new Coordinate(this.record.get(GTBFormat.COORDINATE_FIELDS.getField("CHROM")), (int) this.record.get(GTBFormat.COORDINATE_FIELDS.getField("POS"))));
            variant.clearAlleles();
            variant.addAlleles((ByteCode[]) record.get(GTBFormat.COORDINATE_FIELDS.getField("ALLELE")));

            if (option.loadGenotype()) {
                variant.setGenotypes(IGenotypes.load(record));
            } else {
                // Genotypes are set explicitly to null when not loaded, so no stale genotypes
                // remain on the variant.
                variant.setGenotypes((IGenotypes) null);
            }

            if (variant.getProperty() == null) {
                ReusableMap<String, Object> property = this.property.newInstance();
                for (CCFFieldMeta field : fields) {
                    property.put(field.getFullFieldName(), record.get(field));
                }
                variant.setProperty(property);
            } else {
                // A variant's existing map is reused only if it was made from this reader's
                // template; any other map is replaced with a fresh one.
                if (variant.getProperty().isInstanceOf(this.property)) {
                    variant.clearProperty();

                    for (CCFFieldMeta field : fields) {
                        variant.setProperty(field, record.get(field));
                    }
                } else {
                    ReusableMap<String, Object> property = this.property.newInstance();
                    for (CCFFieldMeta field : fields) {
                        property.put(field.getFullFieldName(), record.get(field));
                    }
                    variant.setProperty(property);
                }
            }

            // update the record (quick pointer of the last variant for fast seek operation)
            if (simpleCoordinateRecord.getValue3() != this.reader.tell() - 1) {
                IRecord coordinateRecord = simpleCoordinateRecord.getValue1();
                simpleCoordinateRecord.setValue2(variant.getCoordinate());
                simpleCoordinateRecord.setValue3(this.reader.tell() - 1);

                coordinateRecord.set(0, variant.getCoordinate().getChromosome());
                coordinateRecord.set(1, variant.getCoordinate().getPosition());
            }
            return variant;
        } else {
            return null;
        }
    }


    private Coordinate readCoordinate0() throws IOException {
        // If the cached coordinate belongs to the record under the cursor, it is returned and the
        // record is skipped without being decoded.
        if (simpleCoordinateRecord.getValue3() != null && simpleCoordinateRecord.getValue3().equals(this.tell())) {
            reader.seek(this.tell() + 1);
            return simpleCoordinateRecord.getValue2();
        }

        if (reader.read(simpleCoordinateRecord.getValue1())) {
            Coordinate coordinate = Coordinate.load(simpleCoordinateRecord.getValue1());
            simpleCoordinateRecord.setValue2(coordinate);
            simpleCoordinateRecord.setValue3(reader.tell() - 1);
            return coordinate;

        } else {
            return null;
        }
    }

    private Coordinate getCoordinate0() throws IOException {
        // Same cache hit as readCoordinate0, but the cursor is not moved.
        if (simpleCoordinateRecord.getValue3() != null && simpleCoordinateRecord.getValue3().equals(this.tell())) {
            return simpleCoordinateRecord.getValue2();
        }

        if (reader.read(simpleCoordinateRecord.getValue1())) {
            long pointer = reader.tell() - 1;
            // Steps back to the record just read so the cursor stays in place (a peek).
            reader.seek(pointer);

            Coordinate coordinate = Coordinate.load(simpleCoordinateRecord.getValue1());
            simpleCoordinateRecord.setValue2(coordinate);
            simpleCoordinateRecord.setValue3(pointer);
            return coordinate;
        } else {
            return null;
        }
    }

    /**
     * parse and return the current variant (record) according to a CFF filter
     *
     * @param filter a CCF filter (only accept variant that satisfied the criteria)
     * @return next variant or null if the reading pointer (cursor) reach the end of stream
     */
    public Variant read(ICCFFilter filter) throws IOException {
        LOCK.lock();

        try {
            // A null filter reads the next record; otherwise the reader first seeks to the
            // filter's match.
            if (filter == null || reader.seek(filter)) {
                Variant returns = read0();
                if (returns != null) return returns;
            }
            // On no match or end of data, the cursor is seeked to Long.MAX_VALUE, past every
            // record index.
            reader.seek(Long.MAX_VALUE);

            return null;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * parse and return the current coordinate (record)
     *
     * @return next coordinate  or null if the reading pointer (cursor) reach the end of stream
     */
    public Coordinate readCoordinate() throws IOException {
        LOCK.lock();

        try {
            return readCoordinate0();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * parse and get the current coordinate (record) and do not move the reading pointer (cursor)
     *
     * @return next coordinate or null if the reading pointer (cursor) reach the end of stream
     */
    public Coordinate getCoordinate() throws IOException {
        LOCK.lock();

        try {
            return getCoordinate0();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * parse and return the current site (record)  (组合 > 1 的变异位点)
     *
     * @return next variants or null if the reading pointer (cursor) reach the end of stream
     */
    public Variants reads() throws IOException {
        LOCK.lock();

        try {
            if (endOfFile()) return null;
            Variant variant;
            if ((variant = read0()) == null) return null;
            Variants variants = new Variants(variant.getCoordinate()).add(variant);
            Coordinate coordinate;

            // getCoordinate0 peeks without moving, so the first variant with a different
            // coordinate stays unread. Only adjacent records with equal coordinates are grouped.
            while ((coordinate = getCoordinate0()) != null && variants.getCoordinate().equals(coordinate)) {
                variants.add(read0());
            }
            return variants;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * move the reading pointer (cursor) according to the filter
     *
     * @param filter the variant filter
     * @return whether the filter logically succeed (the matched index is one of the indices of records)
     */
    public boolean seek(ICCFFilter filter) throws IOException {
        LOCK.lock();

        try {
            // Moving the cursor from outside clears skipped, so find() may use the index again for
            // any chromosome.
            this.skipped.clear();

            return reader.seek(filter);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * move the reading pointer (cursor) to a specific pointer among all the variant pointers
     *
     * @param variantIndex the index of the variant stream
     * @return whether to succeed in moving the pointer
     */
    public boolean seek(long variantIndex) throws IOException {
        LOCK.lock();

        try {
            this.skipped.clear();

            return reader.seek(variantIndex);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * @return the pointer for the next reading variant
     */
    public long tell() {
        return reader.tell();
    }

    /**
     * (limit) bind the reader to a fixed data allocation
     *
     * @param ranges the pointer range
     * @return this
     * @throws IOException the reader has been closed
     */
    public GTBReader limit(Interval<Long> ranges) throws IOException {
        LOCK.lock();

        try {
            this.skipped.clear();

            this.reader.limit(ranges);
            return this;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * (limit) bind the reader to a fixed data allocation
     *
     * @param minPointer minimum pointer (included)
     * @param maxPointer maximum pointer (excluded)
     * @return this
     * @throws IOException the reader has been closed
     */
    public GTBReader limit(long minPointer, long maxPointer) throws IOException {
        LOCK.lock();

        try {
            this.skipped.clear();

            this.reader.limit(minPointer, maxPointer);
            return this;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * @return the number of variants that haven't parse
     */
    public long remaining() {
        return reader.remaining();
    }

    /**
     * @return whether to reach the end of stream
     */
    public boolean endOfFile() {
        return reader.endOfFile();
    }

    @Override
    public CCFTable getTable() {
        return option.getTable();
    }

    public GTBManager getManager() {
        return option.getManager();
    }

    public GTBReaderOption getReaderOption() {
        return option;
    }

    @Override
    public CCFMeta getMeta() {
        return option.getManager().getMeta();
    }

    @Override
    public CCFFieldGroupMetas getFieldManager() {
        return fields;
    }

    @Override
    public long numOfRecords() {
        return reader.numOfRecords();
    }

    /**
     * @param subject sample name
     * @return whether the reader contained this subject (sample)
     */
    public boolean containSubject(String subject) {
        // When genotypes are not loaded, the subject queries answer as if there were no subjects.
        return option.loadGenotype() && option.getManager().containSubject(subject);
    }

    /**
     * @param index index
     * @return the subject (sample) name of the index
     */
    public String subjectOfIndex(int index) {
        return option.loadGenotype() ? option.getManager().subjectOfIndex(index) : null;
    }

    /**
     * @param subject the subject (sample) name
     * @return the index of the subject in the file (the record)
     */
    public int indexOfSubject(String subject) {
        return option.loadGenotype() ? option.getManager().indexOfSubject(subject) : -1;
    }

    public Set<String> getSubjects() {
        return option.loadGenotype() ? option.getManager().getSubjects() : Collections.emptySet();
    }

    public GTBFormat getGtbFormat() {
        return option.getManager().getGtbFormat();
    }

    public long getVariantNum() {
        return reader.numOfRecords();
    }

    public int numOfSubjects() {
        return option.loadGenotype() ? option.getManager().numOfSubjects() : 0;
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }

    public boolean isClosed() {
        return this.reader.isClosed();
    }

    @Override
    public Iterator<Variant> iterator() {
        return new Iterator<Variant>() {
            public boolean hasNext() {
                return !GTBReader.this.endOfFile();
            }

            public Variant next() {
                try {
                    return GTBReader.this.read();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @Override
    public String toString() {
        return "Bind to file: " + this.reader.getFilePath() + "\n" + "Fields: " + getAllFieldGroups() + "\n" + "Pointer: " + this.reader.tell() + (this.endOfFile() ? " (end of file)" : "") + "\n" + "Pointer Limiter: [" + this.reader.rangeOfRecordIndex().start() + ", " + this.reader.rangeOfRecordIndex().end() + ")\n" + "Number of variants: " + this.reader.numOfRecords() + "\n" + "Number of subjects: " + getSubjects();
    }

    public Interval<Long> rangeOfVariantIndex() {
        return reader.rangeOfRecordIndex();
    }

    /**
     * spilt the parser (reader) to several readers (a new one not a copy)
     *
     * @param nParts the number of parts
     * @return a group of readers
     */
    public BaseArray<GTBReader> part(int nParts) throws IOException {
        LOCK.lock();

        try {
            if (reader.isClosed()) throw new IOException("IO Stream closed");
            // With at most one record left, or at the end, this same reader is returned unsplit
            // and is not closed.
            if (this.remaining() <= 1 || endOfFile()) {
                BaseArray<GTBReader> readers = new Array<>(1);
                readers.add(this);

                return readers;
            } else {
                // nParts is kept between 1 and min(remaining, Short.MAX_VALUE).
                nParts = ValueUtils.valueOf(nParts, 1, (int) Math.min(this.remaining(), Short.MAX_VALUE));
                // Only the span from the current cursor to the end of the current limit is
                // divided.
                BaseArray<Interval<Long>> marks = Interval.divide(reader.rangeOfRecordIndex().overlaps(new Interval<>(Long.valueOf(reader.tell()), null)), nParts, false);
                BaseArray<GTBReader> readers = new Array<>(marks.size());

                for (Interval<Long> mark : marks) {
                    GTBReader reader = this.newInstance();
                    reader.limit(mark);
                    readers.add(reader);
                }

                // This reader is closed after splitting; callers must use the returned readers
                // only.
                close();

                return readers;
            }
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * find whether the ccf file is contain the coordinate
     *
     * @param chromosome the chromosome
     * @param position   position
     * @return whether contain this coordinate
     */
    public boolean find(Object chromosome, int position) throws IOException {
        return find(new Coordinate(chromosome, position));
    }

    public boolean find(Coordinate coordinate) throws IOException {
        Assert.that(coordinate != null);

        LOCK.lock();

        try {
            // The indexer is loaded on the first find() call.
            if (indexer == null) {
                indexer = option.getManager().getIndexer();
            }

            Coordinate currentCoordinate = getCoordinate0();
            RefinedBuckets<Integer> bucket;

            // The index is used only when the cursor is at the end or on another chromosome;
            // chromosomes are compared with ==.
            if (currentCoordinate == null || currentCoordinate.getChromosome() != coordinate.getChromosome()) {
                // seek to the pointer of the tag
                bucket = indexer.getTag(coordinate.getChromosome());
                // A position outside the bucket's min/max value is reported absent without moving
                // the cursor.
                if (bucket == null || bucket.getMinValue() > coordinate.getPosition() || bucket.getMaxValue() < coordinate.getPosition()) {
                    return false;
                }

                // Each chromosome is jumped to at most once until a seek or limit. Returning to an
                // earlier chromosome gives false, so queries must come grouped by chromosome.
                if (skipped.contains(coordinate.getChromosome())) {
                    return false;
                }

                skipped.add(coordinate.getChromosome());

                long currentPointer = this.tell();

                // seek to the approximate position for fast query
                reader.seek(bucket.getMinPointer());
                // If the seek lands outside the bucket's pointer range, the cursor is restored and
                // the coordinate is reported absent.
                if (this.tell() < bucket.getMinPointer() || this.tell() > bucket.getMaxPointer()) {
                    reader.seek(currentPointer);
                    return false;
                }

                currentCoordinate = getCoordinate0();
            }

            // Positions are assumed ascending within a chromosome, so a current position past the
            // target means it is absent. The cursor is left where it is.
            if (currentCoordinate.getPosition() > coordinate.getPosition()) {
                return false;
            }
            if (currentCoordinate.getPosition() == coordinate.getPosition()) {
                return true;
            }

            // linear search
            while ((currentCoordinate = getCoordinate0()) != null) {
                if (currentCoordinate.getChromosome() != coordinate.getChromosome()) return false;
                if (currentCoordinate.getPosition() == coordinate.getPosition()) return true;
                if (currentCoordinate.getPosition() > coordinate.getPosition()) {
                    return false;
                }

                if (currentCoordinate.getPosition() < coordinate.getPosition()) {
                    this.reader.seek(this.reader.tell() + 1);
                }
            }

            return false;
        } finally {
            LOCK.unlock();
        }
    }
}
