/*
 * Turns the records of a GTB file into Variant objects through a CCFReader, using the same record
 * pointers and limits as that reader. Every constructor ends in init, which finds the record slots
 * of CHROM, POS and ALLELE, and of GT when the option loads genotypes. It also pairs each other
 * supplementary field with its slot. read builds one variant from the next record, reads and the
 * iterator are built on read, and part hands the remaining range to new readers made from the same
 * option.
 */
package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the variants of a GTB file in record order. Variants carry the genotypes when the option
 * loads them, and every other loaded field as a property named by the field's full name.
 */
public class GTBReader implements Closeable, Iterable<Variant> {
    /**
     * Unmodifiable copy of the option given to init; part builds its new readers from it.
     */
    GTBReaderOption option;
    CCFReader reader;
    BoxRecord record;
    /**
     * Record slots of the core fields, found with a null field group; GT stays -1 when genotypes
     * are not loaded, and read checks for that.
     */
    int CHROM;
    int POS;
    int ALLELE;
    int GT;
    /**
     * Parallel arrays: properties[i] is the record slot of propertyFields[i].
     */
    FieldMeta[] propertyFields;
    int[] properties;

    public GTBReader(String file) throws IOException {
        this(new GTBReaderOption(file));
    }

    /**
     * Reads the genotypes and every field.
     */
    public GTBReader(File file) throws IOException {
        this(new GTBReaderOption(file));
    }

    /**
     * The option is built inside this constructor and its IOException is rethrown unchecked,
     * because this constructor declares none.
     */
    public GTBReader(GTBManager manager) {
        try {
            init(new GTBReaderOption(manager));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public GTBReader(GTBReaderOption option) throws IOException {
        init(option);
    }

    private void init(GTBReaderOption option) throws IOException {
        this.option = option.asUnmodifiable();
        this.reader = new CCFReader(this.option);
        this.record = reader.getRecord();
        this.CHROM = record.indexOf(null, "CHROM");
        this.POS = record.indexOf(null, "POS");
        this.ALLELE = record.indexOf(null, "ALLELE");
        this.GT = this.option.loadGenotype() ? record.indexOf(null, "GT") : -1;

        java.util.List<FieldMeta> fields = new java.util.ArrayList<>();
        // Only fields outside GTBManager.FIELDS become properties, so core fields are never also
        // set as properties of a variant.
        for (FieldMeta field : this.option.getAllSupplementaryFields()) {
            if (!GTBManager.FIELDS.containsField(field)) {
                fields.add(field);
            }
        }
        this.propertyFields = fields.toArray(new FieldMeta[0]);
        this.properties = new int[propertyFields.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = record.indexOf(propertyFields[i]);
        }
    }

    /**
     * @return the next variant, or null at the end of the readable range
     */
    public Variant read() throws IOException {
        if (!reader.read(record)) {
            return null;
        }

        Integer position = record.get(POS);
        // A missing POS value becomes position 0.
        Variant variant = new Variant((Chromosome) record.get(CHROM), position == null ? 0 : position);

        IndexableSet<String> alleles = record.get(ALLELE);
        // A null or empty allele set leaves the variant without alleles.
        if (alleles != null && alleles.size() > 0) {
            variant.addAlleles(alleles);
        }

        if (GT != -1) {
            Bytes codec = record.get(GT);
            variant.setGenotypes(IGenotypes.load(codec));
        }

        for (int i = 0; i < properties.length; i++) {
            variant.setProperty(propertyFields[i].fullName(), record.get(properties[i]));
        }

        return variant;
    }

    /**
     * Reads the next variant and the variants right after it that share its coordinate.
     *
     * @return the variants, empty at the end of the readable range
     */
    public List<Variant> reads() throws IOException {
        List<Variant> variants = new List<>();
        Variant variant = read();
        if (variant == null) {
            return variants;
        }

        variants.add(variant);
        Variant next;
        // Reading goes on until a variant with another coordinate or the end; for coordinates A,
        // A, B the list holds the two A variants.
        while ((next = read()) != null) {
            if (!next.getCoordinate().equals(variant.getCoordinate())) {
                // The B variant is already read and dropped here; stepping the pointer back one
                // makes the next read return it again.
                reader.seek(reader.tell() - 1);
                break;
            }
            variants.add(next);
        }

        return variants;
    }

    /**
     * Asks the underlying reader without reading a record, unlike the iterator's hasNext, which
     * reads one ahead.
     */
    public boolean hasNext() {
        return reader.hasNext();
    }

    public void seek(long pointer) throws IOException {
        reader.seek(pointer);
    }

    public long tell() {
        return reader.tell();
    }

    public GTBReader limit(long start, long end) {
        reader.limit(start, end);
        return this;
    }

    public GTBReader limit(LongInterval interval) {
        reader.limit(interval);
        return this;
    }

    public GTBReader clearLimit() {
        reader.clearLimit();
        return this;
    }

    public LongInterval available() {
        return reader.available();
    }

    public long remaining() {
        return reader.remaining();
    }

    public long numOfVariants() {
        return reader.numOfRecords();
    }

    public GTBManager getManager() {
        return option.getGTBManager();
    }

    public GTBReaderOption getReaderOption() {
        return option;
    }

    /**
     * @return the individuals of the genotypes (empty when the genotypes are not loaded)
     */
    public IndexableSet<String> getIndividuals() {
        return option.getIndividuals();
    }

    public boolean isClosed() {
        return reader.isClosed();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Splits the rest of the readable range (from the current position) into at most nParts
     * readers; this reader is closed.
     */
    public List<GTBReader> part(int nParts) throws IOException {
        try {
            List<GTBReader> readers = new List<>();
            LongInterval rest = new LongInterval(reader.tell(), reader.available().end());
            // A single part or a rest of at most one record, e.g. tell 199 and end 200, gives one
            // reader limited to the whole available range and moved to this reader's current
            // position.
            if (nParts <= 1 || rest.end() - rest.start() <= 1) {
                readers.add(new GTBReader(option).limit(reader.available()));
                readers.get(0).seek(reader.tell());
                return readers;
            }

            // Each new reader gets one interval as divide returns it; the boundaries are not moved
            // to keep the records of one coordinate together.
            for (LongInterval interval : rest.divide(nParts, false)) {
                readers.add(new GTBReader(option).limit(interval));
            }
            return readers;
        } finally {
            // Runs after the new readers exist, so the seek above can still read this reader's
            // position; it also runs when making them fails.
            close();
        }
    }

    @Override
    public Iterator<Variant> iterator() {
        return new Iterator<Variant>() {
            // One-variant lookahead: hasNext reads into it and next hands it out and clears it, so
            // repeated hasNext calls never skip a variant.
            Variant variant;

            @Override
            public boolean hasNext() {
                try {
                    if (variant == null) {
                        variant = read();
                    }
                    return variant != null;
                } catch (IOException e) {
                    // Iterator methods cannot throw IOException, so it is rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public Variant next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Variant returns = variant;
                variant = null;
                return returns;
            }
        };
    }
}
