package edu.ixlaza.pmglab.ccf.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.list.List;

/**
 * Databases applied together in one pass over the targets. The fields of a batch are the fields
 * of all its databases, and its meta the meta of all of them.
 *
 * @param <T> target record type
 */
public final class DatabaseBatch<T> {
    final List<Database<?, T>> databases;
    final IFieldCollection fields;
    final ICCFMeta meta;

    /**
     * Fields and meta are merged in the order the databases were added. All three members are kept
     * as unmodifiable views.
     */
    private DatabaseBatch(List<Database<?, T>> databases) {
        FieldGroupMetas fields = new FieldGroupMetas();
        CCFMeta meta = new CCFMeta();

        for (Database<?, T> database : databases) {
            fields.addFields(database.getAllFields());
            meta.adds(database.getMeta());
        }

        this.databases = databases.asUnmodifiable();
        this.fields = fields.asUnmodifiable();
        this.meta = meta.asUnmodifiable();
    }

    /**
     * Starts an empty batch for targets of the given type.
     */
    public static <T> InputSetting<T> init(Class<T> type) {
        // The class argument only fixes T and is not stored.
        return new InputSetting<>();
    }

    /**
     * Starts a batch holding a database.
     */
    public static <T> InputSetting<T> add(Database<?, T> database) {
        return new InputSetting<T>().add(database);
    }

    /**
     * Starts a batch holding databases.
     */
    public static <T> InputSetting<T> add(Iterable<Database<?, T>> databases) {
        InputSetting<T> setting = new InputSetting<>();

        // A null iterable gives an empty setting. Null entries are dropped by add.
        if (databases != null) {
            for (Database<?, T> database : databases) {
                setting.add(database);
            }
        }

        return setting;
    }

    public Iterable<Database<?, T>> getAllDatabases() {
        return databases;
    }

    public int numOfDatabases() {
        return databases.size();
    }

    public IFieldCollection getAllFields() {
        return fields;
    }

    public int numOfFields() {
        return fields.numOfFields();
    }

    public ICCFMeta getMeta() {
        return meta;
    }

    /**
     * Collects the databases of a batch.
     */
    public static final class InputSetting<T> {
        final List<Database<?, T>> databases = new List<>();

        private InputSetting() {
        }

        /**
         * Null is ignored.
         */
        public InputSetting<T> add(Database<?, T> database) {
            if (database != null) {
                databases.add(database);
            }

            return this;
        }

        public int numOfDatabases() {
            return databases.size();
        }

        public DatabaseBatch<T> build() {
            // This can be called more than once. Each call builds a batch from the databases added
            // so far.
            return new DatabaseBatch<>(new List<>(databases));
        }
    }
}
