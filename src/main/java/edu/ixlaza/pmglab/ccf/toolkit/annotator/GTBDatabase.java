/*
 * Annotates GTB variants from a second GTB file used as a reference database. GTBDatabase holds
 * the reader option, the fields it copies and the metadata it reports. instance() gives each
 * caller its own Reader, which finds the reference records at a variant's coordinate. The Reader
 * then passes them to the database's annotate, which copies field values from the first source
 * whose alleles match the variant one for one. A Reader keeps position state of its own, so each
 * thread needs a separate instance.
 */
package edu.ixlaza.pmglab.ccf.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.filter.FoundAction;
import edu.ixlaza.pmglab.ccf.filter.NotFoundAction;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.file.LiveFile;

import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class GTBDatabase extends Database<Variant, Variant> {
    protected final GTBReaderOption option;
    /**
     * Fields copied onto matching variants; annotate reads and writes each one by its full name.
     */
    protected final IFieldCollection fields;
    protected final ICCFMeta meta;

    /**
     * Each file-like constructor wraps its source in a reader option with the same fixed flags and
     * delegates to the option-only constructor.
     */
    public GTBDatabase(String file) throws IOException {
        this(new GTBReaderOption(file, false, true));
    }

    public GTBDatabase(File file) throws IOException {
        this(new GTBReaderOption(file, false, true));
    }

    public GTBDatabase(LiveFile file) throws IOException {
        this(new GTBReaderOption(file, false, true));
    }

    public GTBDatabase(CCFTable file) throws IOException {
        this(new GTBReaderOption(file, false, true));
    }

    public GTBDatabase(GTBManager file) throws IOException {
        this(new GTBReaderOption(file, false, true));
    }

    public GTBDatabase(GTBReaderOption option) {
        this.option = option;
        // Defaults to every supplementary field of the database file, so annotate copies all of
        // them.
        this.fields = this.option.getAllSupplementaryFields();
        this.meta = this.option.getTable().getMeta();
    }

    public GTBDatabase(GTBReaderOption option, IFieldCollection fields, ICCFMeta meta) {
        this.option = option;
        // A null argument falls back to the option's own fields or metadata; a given one is stored
        // through asUnmodifiable().
        this.fields = fields == null ? this.option.getAllSupplementaryFields() : fields.asUnmodifiable();
        this.meta = meta == null ? this.option.getTable().getMeta() : meta.asUnmodifiable();
    }

    @Override
    public final IFieldCollection getAllFields() {
        return fields;
    }

    @Override
    public final ICCFMeta getMeta() {
        return meta;
    }

    @Override
    public boolean contains(Variant target) {
        // Only variants with two alleles that both pass isStandardAllele are looked up; any other
        // variant makes find return an empty list and is left unchanged.
        return target.numOfAlleles() == 2 &&
                Variant.isStandardAllele(target.alleleOfIndex(0)) &&
                Variant.isStandardAllele(target.alleleOfIndex(1));
    }

    @Override
    public boolean annotate(List<Variant> sources, long pointer, Variant record) {
        // An empty or null candidate list leaves the record as it is; this path and every other
        // returns true, so this database never makes submit drop a record.
        if (sources == null || sources.size() <= 0) {
            return true;
        }

        if (contains(record)) {
            for (Variant value : sources) {
                // contains(record) held, so only sources with exactly two alleles can match,
                // compared position by position: record A/G matches source A/G but not G/A or A/T.
                if (record.numOfAlleles() == value.numOfAlleles()) {
                    boolean match = true;

                    for (int i = 0; i < record.numOfAlleles(); i++) {
                        if (!record.alleleOfIndex(i).equals(value.alleleOfIndex(i))) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        // 仅使用第一个等位基因完全一致的变异进行注释
                        for (FieldMeta field : this.getAllFields()) {
                            // Sets each field on the record from the source's value under the same
                            // full name.
                            record.setProperty(field.fullName(), value.getProperty(field.fullName()));
                        }
                        return true;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public GTBDatabase.Reader instance() throws IOException {
        // Each call opens a new Reader with its own GTBReader and filter, so annotator threads do
        // not share read positions.
        return new GTBDatabase.Reader(this);
    }

    @Override
    public String getDatabaseName() {
        return this.option.getFile().getPath();
    }

    public GTBReaderOption getReaderOption() {
        return this.option;
    }

    /**
     * Caches the last lookup in variants and remembers in chromosomes which chromosomes were
     * already queried, so find can reuse a result and decide when to rewind the filter.
     */
    public static class Reader extends Database.Reader<Variant, Variant, Database<Variant, Variant>> {
        final GTBReader reader;
        final GTBFilter filter;
        final Set<Chromosome> chromosomes = new THashSet<>();
        List<Variant> variants = List.EMPTY();

        public Reader(GTBDatabase database) throws IOException {
            super(database);

            this.reader = new GTBReader(database.option);
            this.filter = new GTBFilter.Builder(database.option.getGTBManager())
                    .build();
        }

        /**
         * Lets another database search this GTB file with a caller-supplied option while keeping
         * that database's own contains and annotate.
         */
        public Reader(Database<Variant, Variant> database, GTBReaderOption option) throws IOException {
            super(database);

            this.reader = new GTBReader(option);
            this.filter = new GTBFilter.Builder(option.getGTBManager())
                    .build();
        }

        @Override
        public List<Variant> find(long pointer, Variant target) throws IOException {
            if (!this.database.contains(target)) {
                return List.EMPTY();
            }

            // 满足对前一个对象进行匹配
            if (this.variants.size() > 0) {
                // Consecutive targets at the same coordinate reuse the cached list without
                // touching the filter or the reader.
                if (target.getCoordinate().equals(this.variants.fastGet(0).getCoordinate())) {
                    return this.variants;
                }
            }

            // The first query on a chromosome rewinds the filter to the start; later queries on
            // that chromosome skip the rewind and search from the filter's current position.
            if (!this.chromosomes.contains(target.getChromosome())) {
                this.filter.seek(0);
                this.chromosomes.add(target.getChromosome());
            }

            this.filter.setCoordinateFilter(target.getChromosome(), target.getPosition());
            // The filter gives a record pointer, or -1 when nothing was found; a hit moves the
            // reader there and caches what reads() returns for the next call.
            long find = this.filter.filter(FoundAction.MOVE_NEXT, NotFoundAction.MOVE_TO_TRY);

            if (find != -1) {
                this.reader.seek(find);
                this.variants = this.reader.reads();
                return this.variants;
            } else {
                return List.EMPTY();
            }
        }

        @Override
        public boolean annotate(long pointer, Variant target) throws IOException {
            // Matching is left to the owning database, so this reader only supplies candidates.
            return this.database.annotate(this.find(pointer, target), pointer, target);
        }

        @Override
        public void reset() throws IOException {
            // Rewinds reader and filter and forgets the cache and the seen chromosomes, so the
            // next find starts as on a new reader.
            this.reader.seek(0);
            this.filter.clear();
            this.filter.seek(0);
            this.variants = List.EMPTY();
            this.chromosomes.clear();
        }

        @Override
        public void close() throws IOException {
            this.reader.close();
            this.filter.clear();
            this.filter.close();
            this.variants = null;
            this.chromosomes.clear();
        }
    }
}
