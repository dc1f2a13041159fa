/*
 * Configures and produces CCF writers: fields and file settings go straight to a
 * CCFWriter.Builder, while metadata, options and record filters are kept in this object.
 * getWriters builds a writer with the requested number of parts and wraps it in a consumer that
 * runs each record through the filters before writing it to the chosen part. Metadata and options
 * are attached only when that consumer is closed, so anything added to them before close still
 * reaches the file. Filters added after getWriters also apply to later writes, because the
 * consumer reads this same list.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;

public class CCFOutputOption implements OutputOption<IRecord, FieldMeta> {
    /**
     * Builder that holds the target file, the field list and the file configuration; each
     * getWriters call creates a new writer from it.
     */
    final CCFWriter.Builder output;
    final CCFMeta meta = new CCFMeta();
    final CCFOptions options = new CCFOptions();
    /**
     * Every consumer from getWriters checks these in insertion order; nulls are never stored
     * because addFilter and addFilters skip them.
     */
    final List<IFilter<IRecord>> filters = new List<>();

    public CCFOutputOption(String output) throws FileSystemException {
        // A null string fails inside new File with a NullPointerException, so the null check below
        // is reached only through the File constructor.
        this(new File(output));
    }

    public CCFOutputOption(File output) throws FileSystemException {
        if (output == null) {
            throw new IllegalArgumentException("Illegal file path: null");
        }
        // A path that does not exist yet passes, since isDirectory is false for it; only an
        // existing directory is rejected.
        if (output.isDirectory()) {
            throw new FileSystemException(output + " Is a directory");
        }

        this.output = CCFWriter.setOutput(output);
    }

    public CCFOutputOption addField(FieldMeta field) {
        output.addField(field);
        return this;
    }

    /**
     * Passes name and type to the builder as they are, whereas the three-argument form first
     * builds a FieldMeta with a group.
     */
    public CCFOutputOption addField(String name, IFieldType type) {
        output.addField(name, type);
        return this;
    }

    public CCFOutputOption addField(String group, String name, IFieldType type) {
        return addField(FieldMeta.of(group, name, type));
    }

    public CCFOutputOption addFields(Iterable<FieldMeta> fields) {
        output.addFields(fields);
        return this;
    }

    /**
     * A null array is a no-op and null entries are skipped, so addFields(a, null, b) adds only a
     * and b.
     */
    public CCFOutputOption addFields(FieldMeta... fields) {
        if (fields != null) {
            for (FieldMeta field : fields) {
                if (field == null) {
                    continue;
                }

                addField(field);
            }
        }
        return this;
    }

    public CCFOutputOption clearFields() {
        output.clearFields();
        return this;
    }

    @Override
    public String getFile() {
        return output.getFile().getPath();
    }

    @Override
    public IFieldCollection getAllFields() {
        return output.getAllFields();
    }

    @Override
    public ICCFMeta getMeta() {
        // Callers get the unmodifiable form; changes go through addMeta, clearMeta and
        // dropDuplicateMeta.
        return meta.asUnmodifiable();
    }

    @Override
    public ICCFOptions getOptions() {
        return options.asUnmodifiable();
    }

    @Override
    public CCFOutputOption addFilter(IFilter<IRecord> filter) {
        if (filter != null) {
            this.filters.add(filter);
        }

        return this;
    }

    @Override
    public CCFOutputOption addFilters(Iterable<IFilter<IRecord>> filters) {
        if (filters != null) {
            for (IFilter<IRecord> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    @Override
    public CCFOutputOption clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * get writer with the number of parts
     */

    @Override
    public OutputConsumer<IRecord> getWriters(int nParts) throws IOException {
        // Creates a writer with nParts parts; the index given to write and finish selects the
        // part.
        CCFWriter writers = output.instance(nParts);
        return new OutputConsumer<IRecord>() {
            @Override
            public int write(int index, IRecord input) throws IOException {
                if (input == null) {
                    return 0;
                }

                // Filters run in order and the first that returns false ends the check: if A
                // passes and B rejects, write returns 0 and nothing reaches the writer.
                if (filters.size() > 0) {
                    for (IFilter<IRecord> filter : filters) {
                        if (!filter.filter(input)) {
                            return 0;
                        }
                    }
                }

                writers.write(index, input);
                return 1;
            }

            @Override
            public void finish(int index) throws IOException {
                writers.finish(index);
            }

            @Override
            public int numOfParts() {
                return writers.numOfParts();
            }

            @Override
            public synchronized void close() throws IOException {
                // Meta and options are added just before the writer closes; once the writer
                // reports closed, a later call does nothing.
                if (!writers.isClosed()) {
                    writers.addMeta(meta);
                    writers.addOptions(options);

                    writers.close();
                }
            }
        };
    }

    /**
     * Acts on the pending meta, so it must run before the consumer is closed to affect the written
     * file.
     */
    public CCFOutputOption dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    public CCFOutputOption clearMeta() {
        this.meta.clear();
        return this;
    }

    public CCFOutputOption clearOptions() {
        this.options.clear();
        return this;
    }

    public CCFOutputOption addMeta(CCFMetaItem meta) {
        this.meta.add(meta);
        return this;
    }

    public CCFOutputOption addMeta(Iterable<CCFMetaItem> meta) {
        this.meta.adds(meta);
        return this;
    }

    public CCFOutputOption addOption(CCFMetaItem option) {
        this.options.add(option);
        return this;
    }

    public CCFOutputOption addOptions(Iterable<CCFMetaItem> option) {
        this.options.adds(option);
        return this;
    }

    public CCFOutputOption configureFileOptions(Configurator<CCFConfiguration> configurator) {
        output.configureFileOptions(configurator);
        return this;
    }
}
