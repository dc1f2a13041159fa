package edu.ixlaza.pmglab.gtb;

import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

/**
 * The fields a {@link GTBReader} loads from a GTB file. CHROM, POS and ALLELE are always loaded,
 * and GT when genotypes are loaded (only for a file with individuals); the other fields are
 * loaded as variant properties.
 */
public class GTBReaderOption extends IReaderOption<GTBReaderOption> {
    /**
     * The GTB file whose table and individuals back this option; clone() reuses it instead of
     * opening the file again.
     */
    final GTBManager manager;
    /**
     * The final genotype decision after checking the file's contents, so it can be false even when
     * genotypes were requested.
     */
    final boolean loadGenotype;

    /**
     * Loads the genotypes and every field.
     */
    public GTBReaderOption(String file) throws IOException {
        this(new GTBManager(file), true, true);
    }

    public GTBReaderOption(File file) throws IOException {
        this(new GTBManager(file), true, true);
    }

    public GTBReaderOption(LiveFile file) throws IOException {
        this(new GTBManager(file), true, true);
    }

    public GTBReaderOption(CCFTable table) {
        this(new GTBManager(table), true, true);
    }

    public GTBReaderOption(GTBManager manager) {
        this(manager, true, true);
    }

    public GTBReaderOption(String file, boolean loadGenotype, boolean loadAllFields) throws IOException {
        this(new GTBManager(file), loadGenotype, loadAllFields);
    }

    public GTBReaderOption(File file, boolean loadGenotype, boolean loadAllFields) throws IOException {
        this(new GTBManager(file), loadGenotype, loadAllFields);
    }

    public GTBReaderOption(LiveFile file, boolean loadGenotype, boolean loadAllFields) throws IOException {
        this(new GTBManager(file), loadGenotype, loadAllFields);
    }

    public GTBReaderOption(CCFTable table, boolean loadGenotype, boolean loadAllFields) {
        this(new GTBManager(table), loadGenotype, loadAllFields);
    }

    /**
     * @param manager       the GTB file
     * @param loadGenotype  whether the genotypes are loaded
     * @param loadAllFields whether every other field is loaded as a property
     */
    public GTBReaderOption(GTBManager manager, boolean loadGenotype, boolean loadAllFields) {
        // Genotypes load only when all three hold: the file has individuals, the caller asked for
        // them, and the table has a GT field. A file without individuals never loads GT.
        this(manager, manager.numOfIndividuals() > 0 && loadGenotype && manager.getTable().containsField("GT"));

        if (loadAllFields) {
            for (FieldMeta field : manager.getAllFields()) {
                // Core fields are skipped here, so GT is never added as a property, even when
                // genotypes are off.
                if (!GTBManager.FIELDS.containsField(field)) {
                    addField(field);
                }
            }
        }
    }

    private GTBReaderOption(GTBManager manager, boolean loadGenotype) {
        super(manager.getTable(), loadGenotype ?
                manager.getTable().subsetFields("CHROM", "POS", "ALLELE", "GT") :
                manager.getTable().subsetFields("CHROM", "POS", "ALLELE"));
        this.manager = manager;
        this.loadGenotype = loadGenotype;
    }

    public GTBManager getGTBManager() {
        return manager;
    }

    public boolean loadGenotype() {
        return loadGenotype;
    }

    /**
     * @return the individuals of the genotypes (empty when the genotypes are not loaded)
     */
    public IndexableSet<String> getIndividuals() {
        // Individuals belong to the genotype column, so without genotypes an empty set is returned
        // even if the file lists individuals.
        return loadGenotype ? manager.getIndividuals() : IndexableSet.EMPTY();
    }

    @Override
    public GTBReaderOption clone() {
        // Uses the private constructor with the already resolved flag and copies the extra fields,
        // so the GT check and the all-fields scan are not run again.
        return new GTBReaderOption(manager, loadGenotype).addFields(getAllSupplementaryFields());
    }
}
