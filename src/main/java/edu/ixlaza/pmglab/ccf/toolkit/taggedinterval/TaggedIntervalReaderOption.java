package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

/**
 * What a {@link TaggedIntervalReader} reads of a table: the mandatory fields, those the mapper
 * needs to build the tagged interval of a record, and (optionally) the other fields of the table
 * as supplementary fields.
 */
public class TaggedIntervalReaderOption<K, V extends Comparable<V>> {
    final CCFTable table;
    final TaggedInterval.Mapper<K, V> mapper;
    final ReaderOption option;

    private TaggedIntervalReaderOption(CCFTable table, TaggedInterval.Mapper<K, V> mapper, boolean loadSupplementaryFields) {
        this.table = table;
        this.mapper = mapper;
        this.option = new ReaderOption(table, false);

        // Every mapper field must be in the table. The first missing one throws
        // IllegalArgumentException, naming the field and the file, before any supplementary field
        // is added.
        for (FieldMeta field : mapper.getFields()) {
            if (!table.containsField(field.fullName())) {
                throw new IllegalArgumentException("The field " + field.fullName() + " of the tagged interval is not in " + table.getFile());
            }
            this.option.addField(field.fullName());
        }

        // When false, only the mapper's fields are read.
        if (loadSupplementaryFields) {
            this.option.addAllFields();
        }
    }

    public static <K, V extends Comparable<V>> TaggedIntervalReaderOption<K, V> of(Object table, TaggedInterval.Mapper<K, V> mapper) throws IOException {
        // Supplementary fields are loaded by default.
        return of(table, mapper, true);
    }

    /**
     * @param table a CCFTable, or the path (String, File, LiveFile) of a CCF file
     */
    public static <K, V extends Comparable<V>> TaggedIntervalReaderOption<K, V> of(Object table, TaggedInterval.Mapper<K, V> mapper, boolean loadSupplementaryFields) throws IOException {
        // A null table matches no branch and ends in UnsupportedOperationException.
        if (table instanceof CCFTable) {
            return new TaggedIntervalReaderOption<>((CCFTable) table, mapper, loadSupplementaryFields);
        } else if (table instanceof String) {
            return new TaggedIntervalReaderOption<>(new CCFTable((String) table), mapper, loadSupplementaryFields);
        } else if (table instanceof File) {
            return new TaggedIntervalReaderOption<>(new CCFTable((File) table), mapper, loadSupplementaryFields);
        } else if (table instanceof LiveFile) {
            return new TaggedIntervalReaderOption<>(new CCFTable((LiveFile) table), mapper, loadSupplementaryFields);
        }

        throw new UnsupportedOperationException(table + " cannot be read as a CCF table");
    }

    public CCFTable getTable() {
        return table;
    }

    public ReaderOption getReaderOption() {
        return option;
    }

    /**
     * The read fields other than the mandatory ones.
     */
    public IFieldCollection getSupplementaryFields() {
        return option.subsetFieldsExcludes(mapper.getFields());
    }

    public TaggedInterval<K, V> convert(IRecord record) {
        // TaggedIntervalReader calls this once per row, on the cloned record.
        return mapper.convert(record);
    }
}
