/*
 * Collects individuals, extra fields and file options in a Builder, then writes each variant as a
 * record of the underlying CCF writer into one of its parts. The constructor looks up each field's
 * column index in the record layout once, so a write only fills slots by index. Each part has its
 * own record, created on first use and reused by every later write to that part. When there are no
 * individuals, the GT field is left out of the file and GT is -1, so all genotype handling is
 * skipped.
 */
package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFConfiguration;
import edu.ixlaza.pmglab.ccf.CCFWriter;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.genotype.GenotypesType;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;
import edu.ixlaza.pmglab.utils.Configurator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes variants into a GTB file in one or more parts (see {@link CCFWriter}: part 0 comes first
 * in the file, then part 1, and so on). A variant's genotypes must hold one genotype per
 * individual of the writer, or none; its properties named by the extra fields are written too.
 */
public class GTBWriter implements Closeable {
    /**
     * The underlying writer owns the file, the parts and the record layout; most methods here only
     * delegate to it.
     */
    final CCFWriter writer;
    /**
     * Unmodifiable copy fixed at construction; its size is the number of genotypes each variant
     * must carry.
     */
    final IndexableSet<String> individuals;
    /**
     * propertyFields[i] and properties[i] pair each extra field with its column index in the
     * record, in the builder's field order.
     */
    final FieldMeta[] propertyFields;
    /**
     * One reusable record per part, filled in lazily by getRecord, so parts written from different
     * threads do not share a record.
     */
    final BoxRecord[] records;
    /**
     * Column indexes of the core fields in the record layout; GT alone may be -1, meaning the file
     * has no genotype column.
     */
    final int CHROM;
    final int POS;
    final int ALLELE;
    final int GT;
    final int[] properties;

    private GTBWriter(Builder builder, int nParts) {
        // The individuals are copied, so later changes to the builder do not affect this writer.
        this.individuals = new LinkedSet<>(builder.individuals).asUnmodifiable();

        // Without individuals only CHROM, POS and ALLELE are core fields. The extra fields follow
        // them, and the builder has already dropped any that reuse a core name.
        CCFWriter.Builder writerBuilder = CCFWriter.setOutput(builder.file)
                .addFields(individuals.size() > 0 ? GTBManager.FIELDS : GTBManager.FIELDS.subsetFields("CHROM", "POS", "ALLELE"))
                .addFields(builder.fields);
        for (Configurator<CCFConfiguration> configurator : builder.configurators) {
            writerBuilder.configureFileOptions(configurator);
        }

        this.writer = writerBuilder.instance(nParts);
        // The individuals are stored as a file option only when there are some, matching the GT
        // field being written only in that case.
        if (individuals.size() > 0) {
            this.writer.addOptions(Collections.singletonList(new CCFMetaItem(GTBManager.INDIVIDUAL, FieldType.stringIndexableSet, individuals)));
        }

        // Sized by the writer's own count of parts, so every valid part index has a slot.
        this.records = new BoxRecord[writer.numOfParts()];
        // This record is used only to look up column indexes and is not stored in records.
        BoxRecord record = writer.getRecord();
        this.CHROM = record.indexOf("CHROM");
        this.POS = record.indexOf("POS");
        this.ALLELE = record.indexOf("ALLELE");
        this.GT = individuals.size() > 0 ? record.indexOf("GT") : -1;
        // Example: with extra fields AF then DP, propertyFields is [AF, DP] and properties holds
        // their two column indexes, so write puts the AF property into AF's column.
        this.properties = new int[builder.fields.numOfFields()];
        this.propertyFields = new FieldMeta[properties.length];
        int i = 0;
        for (FieldMeta field : builder.fields) {
            propertyFields[i] = field;
            properties[i++] = record.indexOf(field);
        }
    }

    public static Builder setOutput(File output) {
        return new Builder(output);
    }

    public static Builder setOutput(String output) {
        return new Builder(new File(output));
    }

    /**
     * An out-of-range partIndex fails here with ArrayIndexOutOfBoundsException before anything is
     * written.
     */
    private BoxRecord getRecord(int partIndex) {
        if (records[partIndex] == null) {
            records[partIndex] = writer.getRecord();
        }
        return records[partIndex];
    }

    public GTBWriter write(Variant variant) throws IOException {
        return write(0, variant);
    }

    /**
     * Writes a variant to a part. A part is written by one thread at a time.
     */
    public GTBWriter write(int partIndex, Variant variant) throws IOException {
        // A null variant is skipped without writing anything to the part.
        if (variant == null) {
            return this;
        }

        // The part's record is reused without clearing, because every column is set below and
        // overwrites the values from the previous write.
        BoxRecord record = getRecord(partIndex);
        record.set(CHROM, variant.getChromosome());
        record.set(POS, variant.getPosition());
        record.set(ALLELE, variant.getAlleles());

        if (GT != -1) {
            IGenotypes genotypes = variant.getGenotypes();
            // Missing or empty genotypes are stored as empty bytes. Otherwise the count must
            // match: a writer with 3 individuals rejects a variant that has 2 genotypes with
            // GTBComponentException.
            if (genotypes == null || genotypes.size() == 0) {
                record.set(GT, Bytes.EMPTY);
            } else if (genotypes.size() != individuals.size()) {
                throw new GTBComponentException("Invalid genotypes: " + variant.getCoordinate() + " takes " + individuals.size() + " genotypes, but " + genotypes.size() + " given");
            } else {
                record.set(GT, GenotypesType.encode(genotypes));
            }
        }

        for (int i = 0; i < properties.length; i++) {
            // Properties are looked up by the field's full name, so group and name must match how
            // the variant stored them.
            Object value = variant.getProperty(propertyFields[i].fullName());
            // Raw text of a text source (FAVOR, GWAS) is parsed into the field's type here.
            if (value instanceof Bytes && propertyFields[i].type() != FieldType.bytecode) {
                ((Box<?, ?>) record.getBox(properties[i])).char2Object((Bytes) value, true);
            } else {
                // Values of other types, and Bytes bound for a bytecode field, are stored as
                // given.
                record.set(properties[i], value);
            }
        }

        // The record stays in records for reuse by the next write to the same part.
        writer.write(partIndex, record);
        return this;
    }

    /**
     * Writes a site without alleles or genotypes.
     */
    public GTBWriter write(int partIndex, Coordinate coordinate) throws IOException {
        BoxRecord record = getRecord(partIndex);
        // The record is cleared first because only the core columns are set below; without the
        // clear, property values from the previous write to this part would be written again.
        record.clear();
        record.set(CHROM, coordinate.getChromosome());
        record.set(POS, coordinate.getPosition());
        // An empty allele set marks a site with no alleles.
        record.set(ALLELE, IndexableSet.EMPTY());
        if (GT != -1) {
            record.set(GT, Bytes.EMPTY);
        }

        writer.write(partIndex, record);
        return this;
    }

    public void finish(int partIndex) throws IOException {
        writer.finish(partIndex);
    }

    public GTBWriter addMeta(Iterable<CCFMetaItem> meta) {
        writer.addMeta(meta);
        return this;
    }

    public GTBWriter addOptions(Iterable<CCFMetaItem> options) {
        writer.addOptions(options);
        return this;
    }

    public int numOfParts() {
        return writer.numOfParts();
    }

    public IndexableSet<String> getIndividuals() {
        return individuals;
    }

    public int numOfIndividuals() {
        return individuals.size();
    }

    public File getFile() {
        return writer.getFile();
    }

    public boolean isClosed() {
        return writer.isClosed();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /**
     * Collects the individuals, extra fields and file configuration of a GTB file.
     */
    public static class Builder {
        /**
         * The individuals set fixes the genotype order of every variant, and the order of the
         * fields sets the order of the property columns.
         */
        final File file;
        final IndexableSet<String> individuals = new LinkedSet<>();
        final FieldGroupMetas fields = new FieldGroupMetas();
        /**
         * Kept in the order added and applied in that order when the writer is built.
         */
        final List<Configurator<CCFConfiguration>> configurators = new ArrayList<>();

        /**
         * Reached through GTBWriter.setOutput; a null file is rejected here for both overloads.
         */
        Builder(File file) {
            if (file == null) {
                throw new IllegalArgumentException("Illegal file path: null");
            }
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        /**
         * @return the extra fields (the core fields are always written)
         */
        public IFieldCollection getAllFields() {
            return fields;
        }

        /**
         * Adds an extra field; null and the core fields (CHROM, POS, ALLELE, GT) are ignored.
         */
        public Builder addField(FieldMeta field) {
            // Matching is by group and simple name, so a field named like a core field is dropped
            // whatever its type.
            if (field != null && !GTBManager.FIELDS.containsField(field.groupName(), field.simpleName())) {
                fields.addField(field);
            }
            return this;
        }

        public Builder addField(String name, IFieldType type) {
            return addField(FieldMeta.of(name, type));
        }

        public Builder addField(String group, String name, IFieldType type) {
            return addField(FieldMeta.of(group, name, type));
        }

        public Builder addFields(Iterable<FieldMeta> fields) {
            if (fields != null) {
                for (FieldMeta field : fields) {
                    addField(field);
                }
            }
            return this;
        }

        public Builder addFields(FieldMeta... fields) {
            if (fields != null) {
                for (FieldMeta field : fields) {
                    addField(field);
                }
            }
            return this;
        }

        public Builder clearFields() {
            fields.clear();
            return this;
        }

        public IndexableSet<String> getIndividuals() {
            // Read-only, so the individuals change only through the methods below, which validate
            // each name.
            return individuals.asUnmodifiable();
        }

        public int numOfIndividuals() {
            return individuals.size();
        }

        /**
         * Replaces the individuals.
         */
        public Builder setIndividuals(Iterable<String> individuals) {
            // The set is cleared first; if a name is rejected partway through, the builder keeps
            // only the names before it.
            this.individuals.clear();
            return addIndividuals(individuals);
        }

        public Builder clearIndividuals() {
            this.individuals.clear();
            return this;
        }

        /**
         * Adds an individual; invalid names are rejected and repeated names are kept once.
         */
        public Builder addIndividual(String individual) {
            if (!VCFHeader.isValidIndividual(individual)) {
                throw new InvalidIndividualException("Invalid individual: " + individual);
            }
            this.individuals.add(individual);
            return this;
        }

        public Builder addIndividuals(String... individuals) {
            if (individuals != null) {
                for (String individual : individuals) {
                    addIndividual(individual);
                }
            }
            return this;
        }

        public Builder addIndividuals(Iterable<String> individuals) {
            if (individuals != null) {
                for (String individual : individuals) {
                    addIndividual(individual);
                }
            }
            return this;
        }

        public Builder configureFileOptions(Configurator<CCFConfiguration> configurator) {
            // Null configurators are ignored rather than stored.
            if (configurator != null) {
                configurators.add(configurator);
            }
            return this;
        }

        public GTBWriter instance() {
            return instance(1);
        }

        /**
         * @param nParts number of parts (at least 1)
         */
        public GTBWriter instance(int nParts) {
            // Each call builds a new writer from the builder's current state. The individuals are
            // copied, so the builder can be changed and reused afterwards.
            return new GTBWriter(this, nParts);
        }
    }
}
