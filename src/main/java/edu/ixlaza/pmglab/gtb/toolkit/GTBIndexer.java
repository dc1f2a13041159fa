package edu.ixlaza.pmglab.gtb.toolkit;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Indexer;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Builds the coordinate index of a GTB (or any CCF) file: record pointer ranges per chromosome
 * and position range (see {@link Indexer}). {@link Builder#save(int)} stores it in the file as
 * the option {@link GTBManager#INDEXER}.
 */
public class GTBIndexer {
    /**
     * Only the static setInput factories are used; this class is never instantiated.
     */
    private GTBIndexer() {
    }

    /**
     * Indexes a file by its fields CHROM and POS, or, when field names are given, by the
     * chromosome and position that the getters take from records holding only those fields.
     */
    public static Builder setInput(String file, String... fields) throws IOException {
        return new Builder(new GTBManager(file), fields);
    }

    public static Builder setInput(File file, String... fields) throws IOException {
        return new Builder(new GTBManager(file), fields);
    }

    public static Builder setInput(LiveFile file, String... fields) throws IOException {
        return new Builder(new GTBManager(file), fields);
    }

    public static Builder setInput(GTBManager manager, String... fields) {
        return new Builder(manager, fields);
    }

    public static class Builder {
        final ReaderOption input;
        /**
         * The default getters read CHROM and POS by name and cast the values. They work only when
         * those two fields are read, which is the case when no field names are passed.
         */
        Function<BoxRecord, Chromosome> chromosomeGetter = record -> record.get("CHROM");
        ToIntFunction<BoxRecord> positionGetter = record -> (Integer) record.get("POS");
        /**
         * Stays null unless set, and is passed on to Indexer unchanged.
         */
        IListener<ReaderOption, Void> listener;

        private Builder(GTBManager manager, String... fields) {
            // Null or empty field names read only CHROM and POS. Any other list replaces them, and
            // both getters must then be set to read from the listed fields.
            this.input = fields == null || fields.length == 0 ?
                    new ReaderOption(manager.getTable(), "CHROM", "POS") :
                    new ReaderOption(manager.getTable(), fields);
        }

        public Builder getChromosomeFrom(Function<BoxRecord, Chromosome> getter) {
            this.chromosomeGetter = getter;
            return this;
        }

        public Builder getPositionFrom(ToIntFunction<BoxRecord> getter) {
            this.positionGetter = getter;
            return this;
        }

        public Builder setListener(IListener<ReaderOption, Void> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Returns the index without writing it anywhere, so the file is left unchanged.
         */
        public CCFIntIndexer<Chromosome> build(int threads) throws IOException {
            return Indexer.setInput(input)
                    .getTagFrom(chromosomeGetter, FieldType.chromosome)
                    .getIntValueFrom(positionGetter)
                    .setListener(listener)
                    .build(threads);
        }

        /**
         * Builds the index and appends it to the file (a local file without an index).
         */
        public CCFIntIndexer<Chromosome> save(int threads) throws IOException {
            // Stored under the GTBManager.INDEXER key. GTBSorter drops the option with that key
            // when it rewrites a file.
            return Indexer.setInput(input)
                    .getTagFrom(chromosomeGetter, FieldType.chromosome)
                    .getIntValueFrom(positionGetter)
                    .setListener(listener)
                    .save(GTBManager.INDEXER, threads);
        }
    }
}
