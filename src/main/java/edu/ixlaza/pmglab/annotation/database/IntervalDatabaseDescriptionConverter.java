/*
 * Turns the options of one region database parameter into an IntervalDatabaseDescription. valueOf
 * trims each option and maps a blank one to null. path is required and opened as a LiveFile, and
 * the name falls back to that file's name.
 */
package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Map;

/**
 * Reads {@code name=<name> path=<file> [subID=<id>] [marker=<marker>] [field=<field>]} into an
 * IntervalDatabaseDescription; empty values mean "not set".
 */
public class IntervalDatabaseDescriptionConverter implements IDynamicConverter<IntervalDatabaseDescription> {
    @Override
    public IntervalDatabaseDescription convert(String name, Map<String, String> options) {
        String path = valueOf(options, "path");
        // A blank path counts as missing, because valueOf has already mapped it to null.
        if (path == null) {
            throw new ParameterException("Invalid parameter \"" + name + "\": path=<file> of the region database is missing");
        }

        LiveFile file;
        try {
            file = LiveFile.of(path);
        } catch (IOException e) {
            throw new ParameterException("Invalid parameter \"" + name + "\": cannot access the region database file " + path);
        }

        String databaseName = valueOf(options, "name");
        // Without a name option, the database takes its file name. For example, path=/data/enh.bed
        // names it after that file.
        return new IntervalDatabaseDescription(databaseName == null ? file.getName() : databaseName, file,
                valueOf(options, "subID"), valueOf(options, "marker"), valueOf(options, "field"));
    }

    private static String valueOf(Map<String, String> options, String key) {
        String value = options.get(key);
        // Trims the value and maps absent or whitespace-only values to null. All optional fields
        // are therefore either null or non-blank.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
