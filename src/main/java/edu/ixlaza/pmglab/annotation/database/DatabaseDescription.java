package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.io.file.LiveFile;

import java.util.Arrays;

/**
 * An annotation database named on the command line: its name, the file (null to look it up by
 * name among the resources), the fields to annotate with (empty for all) and its format.
 */
public class DatabaseDescription {
    String name;
    /**
     * Null means the file is looked up by name; DataBaseFactory then sets it.
     */
    LiveFile path;
    final String[] fields;
    final String type;

    public DatabaseDescription(String name, LiveFile path, String[] fields) {
        this(name, path, fields, "GTB");
    }

    public DatabaseDescription(String name, LiveFile path, String[] fields, String type) {
        this.name = name;
        this.path = path;
        // Null becomes an empty array, meaning all fields.
        this.fields = fields == null ? new String[0] : fields;
        // The type is upper-cased so that DataBaseFactory's comparison with "GTB" ignores case.
        // Null means GTB.
        this.type = type == null ? "GTB" : type.toUpperCase();
    }

    public String getName() {
        return name;
    }

    public LiveFile getPath() {
        return path;
    }

    public void setPath(LiveFile path) {
        this.path = path;
    }

    /**
     * @return the selected fields; empty means all fields of the database
     */
    public String[] getFields() {
        return fields;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // "." stands for a path not yet set.
        return name + "{path=" + (path == null ? "." : path.getPath()) + ", field=" + Arrays.toString(fields) + ", type=" + type + "}";
    }
}
