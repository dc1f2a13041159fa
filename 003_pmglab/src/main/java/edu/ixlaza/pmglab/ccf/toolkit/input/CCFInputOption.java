/*
 * Adapts a CCF table to the InputOption interface. It holds three things: a reader option that
 * picks which fields are read, an optional CCFFilter builder that finds candidate record pointers,
 * and a list of record predicates. getReaders splits a CCFReader into part readers and wraps each
 * one as an InputProducer. When the builder has conditions, each producer jumps from pointer to
 * pointer; otherwise it reads records in order. In both cases a record must pass every predicate
 * before read returns it, and null marks the end of a part.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;

public class CCFInputOption implements InputOption<BoxRecord, IReaderOption<?>, FieldMeta> {
    // binary file
    final IReaderOption<?> option;
    // for filter
    final List<IFilter<BoxRecord>> filters = new List<>();
    /**
     * Null until setCCFFilter first runs with a consumer; a null or empty builder sends getReaders
     * down the sequential path.
     */
    CCFFilter.Builder filter = null;

    public CCFInputOption(String input) throws IOException {
        // The path, file and table constructors start with every field selected; the IReaderOption
        // constructor keeps the caller's selection as it is.
        this.option = new ReaderOption(input).addAllFields();
    }

    public CCFInputOption(File input) throws IOException {
        this.option = new ReaderOption(input).addAllFields();
    }

    public CCFInputOption(LiveFile input) throws IOException {
        this.option = new ReaderOption(input).addAllFields();
    }

    public CCFInputOption(CCFTable input) {
        this.option = new ReaderOption(input).addAllFields();
    }

    public CCFInputOption(IReaderOption<?> option) {
        if (option == null) {
            throw new NullPointerException("Invalid reader option: null");
        }

        this.option = option;
    }

    public CCFInputOption clearFields() {
        this.option.clearFields();
        return this;
    }

    public CCFInputOption addAllFields() {
        this.option.addAllFields();
        return this;
    }

    public CCFInputOption addField(String field) {
        this.option.addField(field);
        return this;
    }

    public CCFInputOption addField(FieldMeta field) {
        this.option.addField(field);
        return this;
    }

    public CCFInputOption addFields(String... fields) {
        this.option.addFields(fields);
        return this;
    }

    public CCFInputOption addFields(IFieldCollection fields) {
        this.option.addFields(fields);
        return this;
    }

    public CCFInputOption addFields(FieldMeta... fields) {
        this.option.addFields(fields);
        return this;
    }

    public CCFInputOption addFields(Iterable<String> fields) {
        this.option.addFields(fields);
        return this;
    }

    public CCFInputOption addFieldGroup(String group) {
        this.option.addFieldGroup(group);
        return this;
    }

    public CCFInputOption addFieldGroups(String... groups) {
        this.option.addFieldGroups(groups);
        return this;
    }

    public CCFInputOption addFieldGroups(Iterable<String> groups) {
        this.option.addFieldGroups(groups);
        return this;
    }

    /**
     * Creates the filter builder on first use and lets the consumer configure it.
     */
    public CCFInputOption setCCFFilter(Configurator<CCFFilter.Builder> consumer) {
        // A null consumer does nothing and does not create the builder.
        if (consumer != null) {
            if (this.filter == null) {
                // The builder gets its own ReaderOption on the same table rather than reusing
                // this.option; later calls keep configuring this same builder.
                this.filter = new CCFFilter.Builder(new ReaderOption(this.option.getTable()));
            }
            consumer.configure(this.filter);
        }
        return this;
    }

    @Override
    public IReaderOption<?> getSource() {
        return this.option;
    }

    @Override
    public IFieldCollection getAllFields() {
        return this.option.getAllFields();
    }

    @Override
    public long numOfRecords() {
        return this.option.numOfRecords();
    }

    @Override
    public int numOfFields() {
        return this.option.numOfFields();
    }

    @Override
    public ICCFMeta getMeta() {
        return this.option.getTable().getMeta();
    }

    @Override
    public CCFInputOption addFilter(IFilter<BoxRecord> filter) {
        // Null filters are ignored, so the list never holds null and the read loops need no null
        // check.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public CCFInputOption addFilters(Iterable<IFilter<BoxRecord>> filters) {
        if (filters != null) {
            for (IFilter<BoxRecord> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    @Override
    public CCFInputOption clearFilters() {
        // Drops the builder as well as the predicates, so the next setCCFFilter starts from a new,
        // empty builder.
        this.filter = null;
        filters.clear();
        return this;
    }

    @Override
    public List<InputProducer<BoxRecord>> getReaders(int nParts) throws IOException {
        List<InputProducer<BoxRecord>> producers = new List<>();

        // The pointer path is taken only when the builder exists and reports conditions; an empty
        // builder falls through to plain sequential reading.
        if (this.filter != null && !this.filter.isEmpty()) {
            // The reader is first limited to the builder's pointer range and only then split into
            // nParts part readers.
            List<CCFReader> readers = new CCFReader(option)
                    .limit(this.filter.getPointerRange()).part(nParts, true);

            for (CCFReader reader : readers) {
                // Each part gets its own filter, built fresh and limited by that part reader's
                // available(), so parts walk separate pointer streams and close independently.
                CCFFilter filter = this.filter.build().limit(reader.available());

                producers.add(new InputProducer<BoxRecord>() {
                    // One record object per producer is refilled and returned on every read, so a
                    // caller must finish with it before the next read overwrites it.
                    final BoxRecord input = reader.getRecord();

                    @Override
                    public BoxRecord read() throws IOException {
                        long pointer;
                        CHECK:
                        while ((pointer = filter.filter()) != -1) {
                            reader.seek(pointer);
                            reader.read(input);

                            if (CCFInputOption.this.filters.size() > 0) {
                                for (IFilter<BoxRecord> filter : CCFInputOption.this.filters) {
                                    if (!filter.filter(input)) {
                                        // The first failing predicate skips the record and resumes
                                        // the outer loop with the next pointer; predicates after
                                        // it are not evaluated.
                                        continue CHECK;
                                    }
                                }
                            }

                            return input;
                        }
                        // Null tells the caller this part is exhausted.
                        return null;
                    }

                    @Override
                    public long tell() {
                        return reader.tell();
                    }

                    @Override
                    public void close() throws IOException {
                        // Closes the part reader and the filter made for this part, then clears
                        // the reused record.
                        reader.close();
                        filter.close();
                        input.clear();
                    }
                });
            }
        } else {
            // Without filter conditions the whole table is split into nParts sequential readers.
            List<CCFReader> readers = new CCFReader(option).part(nParts, true);

            for (CCFReader reader : readers) {
                producers.add(new InputProducer<BoxRecord>() {
                    final BoxRecord input = reader.getRecord();

                    @Override
                    public BoxRecord read() throws IOException {
                        CHECK:
                        while (reader.read(input)) {
                            if (CCFInputOption.this.filters.size() > 0) {
                                for (IFilter<BoxRecord> filter : CCFInputOption.this.filters) {
                                    if (!filter.filter(input)) {
                                        continue CHECK;
                                    }
                                }
                            }
                            return input;
                        }
                        return null;
                    }

                    @Override
                    public long tell() {
                        return reader.tell();
                    }

                    @Override
                    public void close() throws IOException {
                        reader.close();
                        input.clear();
                    }
                });
            }
        }

        return producers;
    }

    public CCFTable getTable() {
        return this.option.getTable();
    }
}
