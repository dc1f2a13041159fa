/*
 * Builds an annotation database from a CCF table of tagged genomic intervals. The constructor
 * keeps an unmodifiable copy of the reader options, registers the table's "Database" metadata and
 * the requested fields that exist, and builds one CCFIndexer. Each Reader shares that indexer,
 * finds the records for a coordinate through a TaggedIntervalReader, and copies the fields of the
 * first record into the variant.
 */
package edu.ixlaza.pmglab.gbc.annotation;

import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.CCFIndexer;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalReader;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedIntervalReaderOption;
import edu.ixlaza.pmglab.ccf.toolkit.taggedinterval.TaggedPoint;
import edu.ixlaza.pmglab.container.Entry;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.Variant;

import java.io.IOException;

/**
 * 基于 CCF 的数据库
 *
 */
public class GenomicCoordinateIntervalDatabase extends Database {
    final TaggedIntervalReaderOption<Chromosome, Integer> options;
    final CCFIndexer<Chromosome, Integer> indexer;

    public GenomicCoordinateIntervalDatabase(TaggedIntervalReaderOption<Chromosome, Integer> options) throws IOException {
        // Reader instances are built from this same copy, so later edits to the caller's options
        // object do not reach them.
        this.options = (TaggedIntervalReaderOption<Chromosome, Integer>) options.asUnmodifiable();
        // 基本属性
        this.meta.add(options.getTable().getMeta().get("Database"));

        for (CCFFieldMeta field : options.getFields()) {
            if (options.getTable().containsField(field)) {
                this.meta.add(options.getTable().getMeta().get(field.getFullFieldName()));
                this.addField(field);
            }
        }

        // 构建索引
        this.indexer = new CCFIndexer.Builder<>(ReaderOption.of(this.options.getTable()))
                .build();
    }

    /**
     * Only the first record is used; later overlapping records are ignored. An empty array gives
     * false.
     */
    public boolean annotate(BaseArray<IRecord> databaseRecords, Variant variant) {
        for (IRecord databaseRecord : databaseRecords) {
            for (CCFFieldMeta field : annotateFields) {
                variant.setProperty(field, databaseRecord.get(field));
            }

            // 仅报告一次
            return true;
        }

        return false;
    }

    /**
     * Every variant is accepted; the lookup decides whether a record exists.
     */
    public boolean contains(Variant variant) {
        return true;
    }

    @Override
    public Database GC() throws IOException {
        CCFTable.clear(options.getTable());
        return this;
    }

    @Override
    public String getName() {
        return options.getTable().getFileName();
    }

    public CCFTable getTable() {
        return options.getTable();
    }

    public String[] getReadInFields() {
        return null;
    }

    @Override
    public Reader instance() throws IOException {
        return new Reader(this);
    }

    public static class Reader extends Database.Reader<GenomicCoordinateIntervalDatabase> {
        final TaggedIntervalReader<Chromosome, Integer> reader;
        /**
         * Last lookup result, keyed by the point it was read at; reused when the same coordinate
         * is queried again.
         */
        Entry<TaggedPoint<Chromosome, Integer>, BaseArray<IRecord>> records;

        private Reader(GenomicCoordinateIntervalDatabase database) throws IOException {
            super(database);
            this.reader = new TaggedIntervalReader<>(database.options);
            this.reader.setIndexer(database.indexer);
        }

        @Override
        public boolean annotate(Variant variant, long pointer) throws IOException {
            // Annotates only when the lookup returns a non-empty record set; otherwise the base
            // Reader's annotate is used.
            if (database.contains(variant) && this.read(variant.getCoordinate()) != null && records.getValue().size() > 0) {
                if (((GenomicCoordinateIntervalDatabase) database).annotate(records.getValue(), variant)) return true;
            }

            return super.annotate(variant, pointer);
        }

        public BaseArray<IRecord> read(Coordinate coordinate) throws IOException {
            if (records != null && records.getKey().equals(coordinate)) {
                return records.getValue();
            }

            if (reader.find(coordinate)) {
                // The returned entry replaces the cached one, so only one coordinate is kept at a
                // time.
                this.records = reader.read(TaggedIntervalReader.ADD_ONE, false);
                return records.getValue();
            }

            return null;
        }

        @Override
        public void reset() throws IOException {
            reader.seek(0);
            // Dropping the cached entry keeps a stale result from being returned after the rewind.
            records = null;
        }

        @Override
        public void close() throws IOException {
            reader.close();
            this.records = null;
        }
    }
}
