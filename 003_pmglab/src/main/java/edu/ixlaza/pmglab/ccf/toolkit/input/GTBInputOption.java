/*
 * Adapts a GTB source to InputOption and yields Variant objects, optionally converted by a
 * LiftOver. It keeps a GTBReaderOption for field selection, an optional GTBFilter builder made
 * from the option's GTBManager, a list of Variant predicates and the liftover. getReaders splits a
 * GTBReader into nParts readers and wraps each in an InputProducer. With filter conditions, each
 * producer seeks to pointers from its own GTBFilter; otherwise it reads in order. Liftover runs
 * before the predicates, so predicates see converted variants, and read returns null when a part
 * ends.
 */
package edu.ixlaza.pmglab.ccf.toolkit.input;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;

public class GTBInputOption implements InputOption<Variant, GTBReaderOption, FieldMeta> {
    // binary file
    final GTBReaderOption option;
    // for filter
    final List<IFilter<Variant>> filters = new List<>();
    GTBFilter.Builder filter;
    // for liftover
    LiftOver liftover = null;

    public GTBInputOption(String input) throws IOException {
        // Builds the option directly, while the other constructors delegate to the GTBReaderOption
        // constructor and its null check.
        this.option = new GTBReaderOption(input);
    }

    public GTBInputOption(File input) throws IOException {
        this(new GTBReaderOption(input));
    }

    public GTBInputOption(LiveFile inputFile) throws IOException {
        this(new GTBReaderOption(inputFile));
    }

    public GTBInputOption(CCFTable inputFile) {
        // A CCF table is first wrapped in a GTBManager so it goes through the same reader option
        // path.
        this(new GTBReaderOption(new GTBManager(inputFile)));
    }

    public GTBInputOption(GTBManager inputFile) {
        this(new GTBReaderOption(inputFile));
    }

    public GTBInputOption(GTBReaderOption option) {
        if (option == null) {
            throw new NullPointerException("Invalid input option: null");
        }

        this.option = option;
    }

    public GTBInputOption liftover(LiftOver liftOver) {
        // Null and LiftOver.ITSELF both clear the field, so the read loops skip the convert call
        // entirely.
        if (liftOver == null || liftOver == LiftOver.ITSELF) {
            liftover = null;
            return this;
        }
        liftover = liftOver;
        return this;
    }

    public GTBInputOption clearFields() {
        this.option.clearFields();
        return this;
    }

    public GTBInputOption addAllFields() {
        this.option.addAllFields();
        return this;
    }

    public GTBInputOption addField(String field) {
        this.option.addField(field);
        return this;
    }

    public GTBInputOption addField(FieldMeta field) {
        this.option.addField(field);
        return this;
    }

    public GTBInputOption addFields(String... fields) {
        this.option.addFields(fields);
        return this;
    }

    public GTBInputOption addFields(IFieldCollection fields) {
        this.option.addFields(fields);
        return this;
    }

    public GTBInputOption addFields(FieldMeta... fields) {
        this.option.addFields(fields);
        return this;
    }

    public GTBInputOption addFields(Iterable<String> fields) {
        this.option.addFields(fields);
        return this;
    }

    public GTBInputOption addFieldGroup(String group) {
        this.option.addFieldGroup(group);
        return this;
    }

    public GTBInputOption addFieldGroups(String... groups) {
        this.option.addFieldGroups(groups);
        return this;
    }

    public GTBInputOption addFieldGroups(Iterable<String> groups) {
        this.option.addFieldGroups(groups);
        return this;
    }

    /**
     * Creates the filter builder on first use and lets the consumer configure it.
     */
    public GTBInputOption setGTBFilter(Configurator<GTBFilter.Builder> consumer) throws IOException {
        // A null consumer changes nothing; otherwise the builder is made once from the option's
        // GTBManager and later calls keep configuring that same builder.
        if (consumer != null) {
            if (this.filter == null) {
                this.filter = new GTBFilter.Builder(this.option.getGTBManager());
            }
            consumer.configure(this.filter);
        }
        return this;
    }

    @Override
    public GTBReaderOption getSource() {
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
    public int numOfFields() throws IOException {
        return this.option.numOfFields();
    }

    @Override
    public ICCFMeta getMeta() {
        return this.option.getTable().getMeta();
    }

    @Override
    public GTBInputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    @Override
    public GTBInputOption addFilters(Iterable<IFilter<Variant>> filters) {
        if (filters != null) {
            for (IFilter<Variant> filter : filters) {
                if (filter != null) {
                    this.filters.add(filter);
                }
            }
        }
        return this;
    }

    @Override
    public GTBInputOption clearFilters() {
        // Resets both filter mechanisms but leaves the liftover setting as it is.
        this.filter = null;
        filters.clear();
        return this;
    }

    @Override
    public List<InputProducer<Variant>> getReaders(int nParts) throws IOException {
        List<InputProducer<Variant>> producers = new List<>();

        // Only a builder that reports conditions triggers pointer-driven reading.
        if (this.filter != null && !this.filter.isEmpty()) {
            // The reader is narrowed to the builder's pointer range before being divided into
            // nParts part readers.
            List<GTBReader> readers = new GTBReader(option)
                    .limit(this.filter.getPointerRange()).part(nParts, true);

            for (GTBReader reader : readers) {
                // A fresh GTBFilter for each part, bounded by that part's available(), so parts
                // share no pointer state.
                GTBFilter filter = this.filter.build().limit(reader.available());

                producers.add(new InputProducer<Variant>() {
                    @Override
                    public Variant read() throws IOException {
                        long pointer;
                        CHECK:
                        while ((pointer = filter.filter()) != -1) {
                            reader.seek(pointer);
                            Variant variant = reader.read();

                            if (liftover != null) {
                                // A null result from convert drops the variant; the unlabelled
                                // continue goes to the next pointer, just as continue CHECK would.
                                variant = liftover.convert(variant);

                                if (variant == null) {
                                    continue;
                                }
                            }

                            // Predicates run after liftover, so they test converted variants; the
                            // first one that returns false skips to the next pointer.
                            if (filters.size() > 0) {
                                for (IFilter<Variant> filter : filters) {
                                    if (!filter.filter(variant)) {
                                        continue CHECK;
                                    }
                                }
                            }

                            return variant;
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
                        // The filter built for this part is closed along with its reader.
                        filter.close();
                    }
                });
            }
        } else {
            // Without conditions the whole source is split into nParts sequential readers.
            List<GTBReader> readers = new GTBReader(option).part(nParts, true);

            for (GTBReader reader : readers) {
                producers.add(new InputProducer<Variant>() {
                    @Override
                    public Variant read() throws IOException {
                        Variant variant;
                        CHECK:
                        while ((variant = reader.read()) != null) {
                            if (liftover != null) {
                                variant = liftover.convert(variant);

                                if (variant == null) {
                                    continue;
                                }
                            }

                            if (filters.size() > 0) {
                                for (IFilter<Variant> filter : filters) {
                                    if (!filter.filter(variant)) {
                                        continue CHECK;
                                    }
                                }
                            }

                            return variant;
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
                    }
                });
            }
        }

        return producers;
    }

    public CCFTable getCCFTable() {
        return this.option.getTable();
    }

    public GTBManager getGTBManager() {
        return this.option.getGTBManager();
    }

    public IndexableSet<String> getIndividuals() {
        // Individuals are reported only when the option loads genotypes; otherwise an empty set is
        // returned.
        if (this.option.loadGenotype()) {
            return this.option.getGTBManager().getIndividuals();
        }
        return IndexableSet.EMPTY();
    }
}
