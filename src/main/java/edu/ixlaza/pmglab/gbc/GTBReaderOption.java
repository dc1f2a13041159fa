/*
 * Builds the read settings for a GTB source: which manager backs it, whether genotypes are
 * decoded, and which fields beyond the coordinates are loaded. The static of factories accept a
 * manager-like object or an existing ReaderOption, whose table is reused, and all of them end in
 * the protected constructor. GTBReader takes loadGenotype and the supplementary fields from here.
 * The mandatory set holds the coordinate fields, plus the genotype fields when genotypes load.
 */
package edu.ixlaza.pmglab.gbc;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMetas;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.ReaderOption;

public class GTBReaderOption extends ReaderOption {
    private final GTBManager manager;
    private final CCFFieldGroupMetas mandatoryFields;
    private final boolean loadGenotype;

    public static GTBReaderOption of(Object manager) {
        if (manager == null) throw new NullPointerException();
        // An existing GTB option is returned as it is, not copied.
        if (manager instanceof GTBReaderOption) return (GTBReaderOption) manager;
        if (manager instanceof ReaderOption) {
            ReaderOption option = (ReaderOption) manager;
            // Genotypes are requested only if the source option's fields include the genotype
            // group; its field set is passed on unchanged.
            return new GTBReaderOption(option.getTable(), option.getFields().containsFieldGroup(GTBFormat.GENOTYPE_FIELDS), option.getFields());
        }

        // Any other object gets genotypes and, through the null field list, every field the
        // manager knows.
        return new GTBReaderOption(manager, true, null);
    }

    public static GTBReaderOption of(Object manager, boolean loadGenotype, Iterable<CCFFieldMeta> fields) {
        if (manager == null) throw new NullPointerException();
        if (manager instanceof ReaderOption) {
            ReaderOption option = (ReaderOption) manager;
            return new GTBReaderOption(option.getTable(), loadGenotype, fields);
        }

        return new GTBReaderOption(manager, loadGenotype, fields);
    }

    public static GTBReaderOption of(Object manager, boolean loadGenotype, String... fields) {
        if (manager == null) throw new NullPointerException();
        if (manager instanceof ReaderOption) {
            ReaderOption option = (ReaderOption) manager;
            // Starts from no fields and adds only the named ones.
            return (GTBReaderOption) new GTBReaderOption(option.getTable(), loadGenotype, EMPTY_FIELDS).addFields(fields);
        }

        return (GTBReaderOption) new GTBReaderOption(manager, loadGenotype, EMPTY_FIELDS).addFields(fields);
    }

    public static GTBReaderOption of(Object manager, boolean loadGenotype, boolean loadAllFields) {
        if (manager == null) throw new NullPointerException();
        if (manager instanceof ReaderOption) {
            ReaderOption option = (ReaderOption) manager;

            // True maps to a null list, meaning all fields; false maps to the empty group, so only
            // the mandatory fields remain.
            if (loadAllFields) {
                return new GTBReaderOption(option.getTable(), loadGenotype, null);
            } else {
                return new GTBReaderOption(option.getTable(), loadGenotype, CCFFieldGroupMetas.EMPTY);
            }
        }

        if (loadAllFields) {
            return new GTBReaderOption(manager, loadGenotype, (Iterable<CCFFieldMeta>) null);
        } else {
            return new GTBReaderOption(manager, loadGenotype, CCFFieldGroupMetas.EMPTY);
        }
    }

    protected GTBReaderOption(Object manager, boolean loadGenotype, Iterable<CCFFieldMeta> fields) {
        super(manager, CCFFieldGroupMetas.EMPTY);

        this.manager = GTBManager.load(manager);
        // A request is overridden when the manager has no subjects: e.g. loadGenotype true on a
        // file with 0 subjects gives false here, and the genotype group below is then skipped.
        this.loadGenotype = this.manager.numOfSubjects() > 0 && loadGenotype;

        this.mandatoryFields = new CCFFieldGroupMetas(GTBFormat.COORDINATE_FIELDS);

        if (this.loadGenotype) {
            this.mandatoryFields.addFields(GTBFormat.GENOTYPE_FIELDS);
        }

        if (fields == null) this.addFields(this.manager.getAllFields());
        else this.addFields(fields);

        // Frozen only after the genotype group may have been added, so the set cannot change once
        // the option is built.
        this.mandatoryFields.asUnmodifiable();
    }

    public GTBManager getManager() {
        return manager;
    }

    public boolean loadGenotype() {
        return loadGenotype;
    }

    @Override
    public CCFFieldGroupMetas getMandatoryFields() {
        return mandatoryFields;
    }
}
