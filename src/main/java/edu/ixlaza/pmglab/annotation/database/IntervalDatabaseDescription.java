package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.io.file.LiveFile;

/**
 * A region (interval) annotation database named on the command line: variants are annotated with
 * the values of the regions that cover them, optionally restricted to one subject (such as a
 * tissue or cell type) and one marker.
 */
public class IntervalDatabaseDescription {
    final String name;
    LiveFile path;
    /**
     * Null when not given, because the converter turns blank values into null.
     */
    final String subID;
    final String marker;
    final String field;

    public IntervalDatabaseDescription(String name, LiveFile path, String subID, String marker, String field) {
        this.name = name;
        this.path = path;
        this.subID = subID;
        this.marker = marker;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public LiveFile getPath() {
        return path;
    }

    public String getSubID() {
        return subID;
    }

    public String getMarker() {
        return marker;
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        // A null path prints as ".".
        return name + "{path=" + (path == null ? "." : path.getPath()) + ", subID=" + subID + ", marker=" + marker + ", field=" + field + "}";
    }
}
