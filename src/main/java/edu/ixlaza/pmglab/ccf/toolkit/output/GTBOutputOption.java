/*
 * Configures and produces GTB writers for Variant records. Fields, sample names (individuals) and
 * file settings are forwarded to a GTBWriter.Builder, while metadata, options and filters are kept
 * here. getWriters creates a writer with the requested number of parts and returns a consumer that
 * rejects null or filtered variants before writing them to the part given by index. Metadata and
 * options are read only in the consumer's close, so later changes to them up to that point are
 * still written. Filters are read from the same list on every write, so filters added after
 * getWriters also take effect.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;

public class GTBOutputOption implements OutputOption<Variant, FieldMeta> {
    /**
     * Holds the target file, fields, individuals and file configuration; every getWriters call
     * instantiates a writer from it.
     */
    final GTBWriter.Builder output;
    final CCFMeta meta = new CCFMeta();
    final CCFOptions options = new CCFOptions();
    /**
     * Walked in insertion order by each write; addFilter and addFilters never store null.
     */
    final List<IFilter<Variant>> filters = new List<>();

    public GTBOutputOption(String output) throws FileSystemException {
        this(new File(output));
    }

    public GTBOutputOption(File output) throws FileSystemException {
        if (output == null) {
            throw new IllegalArgumentException("Illegal file path: null");
        }
        // Only an existing directory is rejected; a path that does not exist yet is accepted.
        if (output.isDirectory()) {
            throw new FileSystemException(output + " Is a directory");
        }

        this.output = GTBWriter.setOutput(output);
    }

    public GTBOutputOption addField(FieldMeta field) {
        output.addField(field);
        return this;
    }

    public GTBOutputOption addField(String name, IFieldType type) {
        // Wraps name and type in a FieldMeta first, so both the two- and three-argument forms
        // reach the builder through addField(FieldMeta).
        return addField(FieldMeta.of(name, type));
    }

    public GTBOutputOption addField(String group, String name, IFieldType type) {
        return addField(FieldMeta.of(group, name, type));
    }

    public GTBOutputOption addFields(Iterable<FieldMeta> fields) {
        output.addFields(fields);
        return this;
    }

    public GTBOutputOption addFields(FieldMeta... fields) {
        // The whole array goes to the builder unchanged; no null entries are removed here.
        output.addFields(fields);
        return this;
    }

    public GTBOutputOption clearFields() {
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
        // Callers get the unmodifiable form; edits go through addMeta, clearMeta and
        // dropDuplicateMeta.
        return meta.asUnmodifiable();
    }

    @Override
    public ICCFOptions getOptions() {
        return options.asUnmodifiable();
    }

    @Override
    public GTBOutputOption addFilter(IFilter<Variant> filter) {
        if (filter != null) {
            this.filters.add(filter);
        }

        return this;
    }

    @Override
    public GTBOutputOption addFilters(Iterable<IFilter<Variant>> filters) {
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
    public GTBOutputOption clearFilters() {
        this.filters.clear();
        return this;
    }

    /**
     * get writer with the number of parts
     */
    @Override
    public OutputConsumer<Variant> getWriters(int nParts) throws IOException {
        // Builds a writer with nParts parts; write and finish select a part by index.
        GTBWriter writers = output.instance(nParts);
        return new OutputConsumer<Variant>() {
            @Override
            public int write(int index, Variant input) throws IOException {
                if (input == null) {
                    return 0;
                }

                // The first filter that returns false stops the loop: with A passing and B
                // rejecting a variant, write returns 0 and the writer never sees it.
                if (filters.size() > 0) {
                    for (IFilter<Variant> filter : filters) {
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
                // Meta and options are attached right before the writer closes; when the writer
                // already reports closed, nothing is added or closed again.
                if (!writers.isClosed()) {
                    writers.addMeta(meta);
                    writers.addOptions(options);
                    writers.close();
                }
            }
        };
    }

    /**
     * Changes the pending meta only, so it must be called before the consumer closes to affect the
     * output.
     */
    public GTBOutputOption dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    public GTBOutputOption clearMeta() {
        this.meta.clear();
        return this;
    }

    public GTBOutputOption clearOptions() {
        this.options.clear();
        return this;
    }

    public GTBOutputOption addMeta(CCFMetaItem meta) {
        this.meta.add(meta);
        return this;
    }

    public GTBOutputOption addMeta(Iterable<CCFMetaItem> meta) {
        this.meta.adds(meta);
        return this;
    }

    public GTBOutputOption addOption(CCFMetaItem option) {
        this.options.add(option);
        return this;
    }

    public GTBOutputOption addOptions(Iterable<CCFMetaItem> option) {
        this.options.adds(option);
        return this;
    }

    /**
     * Sample names live in the builder, not here, so getIndividuals and numOfIndividuals report
     * what the builder holds at the time of the call.
     */
    public GTBOutputOption clearIndividuals() {
        output.clearIndividuals();
        return this;
    }

    public GTBOutputOption addIndividual(String sample) {
        output.addIndividual(sample);
        return this;
    }

    public GTBOutputOption addIndividuals(String... samples) {
        output.addIndividuals(samples);
        return this;
    }

    public GTBOutputOption addIndividuals(Iterable<String> samples) {
        output.addIndividuals(samples);
        return this;
    }

    public IndexableSet<String> getIndividuals() {
        return output.getIndividuals();
    }

    public GTBOutputOption setIndividuals(Iterable<String> individuals) {
        output.setIndividuals(individuals);
        return this;
    }

    public int numOfIndividuals() {
        return output.numOfIndividuals();
    }

    /**
     * Forwards the configurator to the builder from which getWriters instantiates writers.
     */
    public GTBOutputOption configureFileOptions(Configurator<CCFConfiguration> configurator) {
        output.configureFileOptions(configurator);
        return this;
    }
}
