package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IListener;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A GTB file: a CCF file of variants. Each record holds the core fields {@link #FIELDS} (CHROM,
 * POS, ALLELE and, when the file has individuals, the encoded genotypes GT) plus any property
 * fields. The individuals are kept in the option GTB_INDIVIDUAL, and the coordinate index built
 * by {@link GTBIndexer} in the option INDEXER.
 */
public class GTBManager implements IFieldCollection {
    /**
     * The core fields of a GTB record (field group null).
     */
    public static final IFieldCollection FIELDS = new FieldGroupMeta(null)
            .addField(FieldMeta.of("CHROM", FieldType.chromosome))
            .addField(FieldMeta.of("POS", FieldType.varInt32))
            .addField(FieldMeta.of("ALLELE", FieldType.stringIndexableSet))
            .addField(FieldMeta.of("GT", FieldType.bytecode))
            .asUnmodifiable();

    /**
     * Option key of the individuals (an indexable set of names).
     */
    public static final String INDIVIDUAL = "GTB_INDIVIDUAL";

    /**
     * Option key of the coordinate index (a lite table).
     */
    public static final String INDEXER = "INDEXER";

    final CCFTable table;
    final IndexableSet<String> individuals;

    /**
     * Each of these constructors opens a table on the given file.
     */
    public GTBManager(String file) throws IOException {
        this(new CCFTable(file));
    }

    public GTBManager(File file) throws IOException {
        this(new CCFTable(file));
    }

    public GTBManager(LiveFile file) throws IOException {
        this(new CCFTable(file));
    }

    public GTBManager(CCFTable table) {
        this.table = table;
        // A missing option gives an empty set, so the individuals are never null. The unmodifiable
        // view keeps callers from altering them.
        IndexableSet<String> individuals = table.getOption(INDIVIDUAL, IndexableSet.EMPTY());
        this.individuals = individuals.asUnmodifiable();
    }

    public CCFTable getTable() {
        return table;
    }

    public LiveFile getFile() {
        return table.getFile();
    }

    public ICCFMeta getMeta() {
        return table.getMeta();
    }

    public ICCFOptions getOptions() {
        return table.getOptions();
    }

    @Override
    public IFieldCollection getAllFields() {
        return table.getAllFields();
    }

    /**
     * @return the individuals, in the order of their genotypes
     */
    public IndexableSet<String> getIndividuals() {
        return individuals;
    }

    public int numOfIndividuals() {
        return individuals.size();
    }

    public long numOfVariants() {
        return table.numOfRecords();
    }

    /**
     * @return the coordinate index saved in the file, or null when the file has none
     */
    public CCFIntIndexer<Chromosome> getIndexer() {
        LiteTable indexer = table.getOption(INDEXER);
        // Every call wraps the stored lite table in a new indexer.
        return indexer == null ? null : new CCFIntIndexer<>(indexer);
    }

    /**
     * Gets the coordinate index, building it when the file has none.
     *
     * @param save     whether a built index is saved into the file (which must then be a local
     *                 file)
     * @param listener listener of the building, may be null
     * @return the coordinate index
     */
    public CCFIntIndexer<Chromosome> getIndexer(boolean save, IListener<ReaderOption, Void> listener) {
        // An index already stored in the file is always preferred. Building happens only when
        // there is none.
        CCFIntIndexer<Chromosome> indexer = getIndexer();
        if (indexer != null) {
            return indexer;
        }

        try {
            GTBIndexer.Builder builder = GTBIndexer.setInput(this).setListener(listener);
            // Building runs on one thread. An IOException is rethrown unchecked, so this method
            // declares no checked exception.
            return save ? builder.save(1) : builder.build(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int hashCode() {
        // Hash and equality depend on the table alone. Two managers over equal tables are equal,
        // whatever their individuals.
        return table.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GTBManager)) return false;
        return table.equals(((GTBManager) o).table);
    }

    @Override
    public String toString() {
        return table + "\n    Number of Individuals: " + individuals.size();
    }
}
