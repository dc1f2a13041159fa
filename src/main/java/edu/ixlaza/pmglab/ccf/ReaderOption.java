package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

/**
 * The option for row-reader
 */
public class ReaderOption extends IReaderOption<ReaderOption> {
    /**
     * Create a reader option for the CCF file
     *
     * @param path the path of CCF random-access file
     * @param mandatoryFields include all mandatory fields
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(String path, String... mandatoryFields) throws IOException {
        // Each path, File or LiveFile constructor opens a new CCFTable; the names given here
        // become mandatory fields.
        super(new CCFTable(path), mandatoryFields);
    }

    /**
     * Same as the String-array form, but the mandatory fields come from a field collection.
     */
    public ReaderOption(String path, IFieldCollection mandatoryFields) throws IOException {
        super(new CCFTable(path), mandatoryFields);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param file the CCF random-access file
     * @param mandatoryFields include all mandatory fields
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(File file, String... mandatoryFields) throws IOException {
        super(new CCFTable(file), mandatoryFields);
    }

    public ReaderOption(File file, IFieldCollection mandatoryFields) throws IOException {
        super(new CCFTable(file), mandatoryFields);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param file the CCF random-access file
     * @param mandatoryFields include all mandatory fields
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(LiveFile file, String... mandatoryFields) throws IOException {
        super(new CCFTable(file), mandatoryFields);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param file the CCF random-access file
     * @param mandatoryFields include all mandatory fields
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(LiveFile file, IFieldCollection mandatoryFields) throws IOException {
        super(new CCFTable(file), mandatoryFields);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param table the CCF file opener
     * @param fieldNames fields to be retrieval
     */
    public ReaderOption(CCFTable table, String... fieldNames) {
        super(table, fieldNames);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param table the CCF file opener
     * @param fields search fields
     */
    public ReaderOption(CCFTable table, IFieldCollection fields) {
        super(table, fields);
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param path the path of CCF random-access file
     * @param loadAllFieldsAsSupplementaryFields include all fields in the file
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(String path, boolean loadAllFieldsAsSupplementaryFields) throws IOException {
        // With false no fields are selected; with true every field of the file is added as
        // supplementary, not mandatory.
        super(new CCFTable(path));

        if (loadAllFieldsAsSupplementaryFields) {
            addAllFields();
        }
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param file the CCF random-access file
     * @param loadAllFieldsAsSupplementaryFields include all fields in the file
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(File file, boolean loadAllFieldsAsSupplementaryFields) throws IOException {
        super(new CCFTable(file));

        if (loadAllFieldsAsSupplementaryFields) {
            addAllFields();
        }
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param file the CCF random-access file
     * @param loadAllFieldsAsSupplementaryFields include all fields in the file
     * @throws IOException if failed to read the CCF file
     */
    public ReaderOption(LiveFile file, boolean loadAllFieldsAsSupplementaryFields) throws IOException {
        super(new CCFTable(file));

        if (loadAllFieldsAsSupplementaryFields) {
            addAllFields();
        }
    }

    /**
     * Create a reader option for the CCF file
     *
     * @param table                            CCF file handler
     * @param loadAllFieldsAsSupplementaryFields include all fields from the field-group
     */
    public ReaderOption(CCFTable table, boolean loadAllFieldsAsSupplementaryFields) {
        super(table);

        if (loadAllFieldsAsSupplementaryFields) {
            addAllFields();
        }
    }

    /**
     * @return a copy of this option
     */
    @Override
    public ReaderOption clone() {
        // The copy shares the same CCFTable rather than reopening the file. Mandatory fields go
        // through the constructor and supplementary ones are added afterwards, so each keeps its
        // role.
        return new ReaderOption(this.table, this.fields.getAllMandatoryFields()).addFields(this.getAllSupplementaryFields());
    }
}
