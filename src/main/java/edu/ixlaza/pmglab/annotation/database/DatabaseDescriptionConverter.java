/*
 * Turns the options of one database parameter into a DatabaseDescription. The name is required, a
 * non-blank path is opened as a LiveFile, the field option is split on commas, and the type is
 * passed on unchanged, which may be null.
 */
package edu.ixlaza.pmglab.annotation.database;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.IOException;
import java.util.Map;

/**
 * Reads {@code <name> [path=<file>] [field=<field1>,<field2>,...] [type=GTB]} into a
 * DatabaseDescription.
 */
public class DatabaseDescriptionConverter implements IDynamicConverter<DatabaseDescription> {
    @Override
    public DatabaseDescription convert(String name, Map<String, String> options) {
        String databaseName = options.get("name");
        // A missing or blank name rejects the whole parameter. The message quotes the parameter
        // name, because there is no database name to report.
        if (databaseName == null || databaseName.trim().isEmpty()) {
            throw new ParameterException("Invalid parameter \"" + name + "\": the database name is missing");
        }

        String path = options.get("path");
        // The file stays null when no path is given, and the description is built without one.
        LiveFile file = null;
        if (path != null && !path.trim().isEmpty()) {
            try {
                file = LiveFile.of(path.trim());
            } catch (IOException e) {
                throw new ParameterException("Invalid parameter \"" + name + "\": cannot access the database file " + path);
            }
        }

        String field = options.get("field");
        // An absent or blank field option gives null rather than an empty array. The parts are not
        // trimmed, so "a, b" gives "a" and " b".
        String[] fields = field == null || field.trim().isEmpty() ? null : field.trim().split(",");

        return new DatabaseDescription(databaseName.trim(), file, fields, options.get("type"));
    }
}
