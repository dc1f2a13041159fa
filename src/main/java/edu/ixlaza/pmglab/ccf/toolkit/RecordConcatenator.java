package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;

import java.io.File;
import java.io.IOException;

/**
 * Writes the records of several CCF tables one after another into one CCF file with the given
 * fields (the fields of the first table when none are given). Fields a table lacks are written as
 * null.
 */
public class RecordConcatenator {
    final File output;
    final FieldGroupMetas fields = new FieldGroupMetas();
    final CCFMeta meta = new CCFMeta();
    final CCFOptions options = new CCFOptions();
    /**
     * Created on the first append or in finish. After that the written field list is fixed.
     */
    CCFWriter writer;

    public RecordConcatenator(File output) {
        this.output = output;
    }

    public RecordConcatenator addFields(IFieldCollection fields) {
        this.fields.addFields(fields);
        return this;
    }

    public RecordConcatenator addMeta(Iterable<CCFMetaItem> meta) {
        this.meta.adds(meta);
        return this;
    }

    public RecordConcatenator addOptions(Iterable<CCFMetaItem> options) {
        this.options.adds(options);
        return this;
    }

    /**
     * Appends all records of a table.
     */
    public RecordConcatenator append(CCFTable table) throws IOException {
        if (writer == null) {
            // When no fields were given, the first table's fields become the output fields.
            if (fields.numOfFields() == 0) {
                fields.addFields(table.getAllFields());
            }

            writer = CCFWriter.setOutput(output).addFields(fields).instance();
        }

        // The reader loads exactly the writer's fields, so every record matches the output layout.
        try (CCFReader reader = new CCFReader(new ReaderOption(table, false).addFields(fields))) {
            BoxRecord record = reader.getRecord();

            while (reader.read(record)) {
                writer.write(record);
            }
        }

        return this;
    }

    /**
     * Writes the file with the meta and the options.
     */
    public void finish() throws IOException {
        // If no table was appended, the file gets the given fields and no records.
        if (writer == null) {
            writer = CCFWriter.setOutput(output).addFields(fields).instance();
        }

        // Meta and options are attached only here, so addMeta and addOptions calls made after
        // append still reach the file.
        writer.addMeta(meta).addOptions(options).close();
    }
}
