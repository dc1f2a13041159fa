/*
 * Checks that field names given to --afgre and --runner exist in the annotation databases given by
 * --variant-annotation-database. It first gathers the full name of every field in every such
 * database into one set. Each option's names are then looked up in that set, and a
 * ParameterException lists any that are missing. With no databases the set is empty, so any
 * non-empty name checked against it is reported missing.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.annotation.database.DataBaseFactory;
import edu.ixlaza.pmglab.annotation.database.DatabaseDescription;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.toolkit.annotator.Database;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.text.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public enum DatabaseFieldValidator {
    INSTANCE;

    /**
     * 检查是否所有输入的字段都在database里存在
     *
     * @param commandOptions
     */
    public static void checkingMissingFieldsInDatabase(CommandOptions commandOptions) throws Exception {
        // Each database is opened through the factory only to read its field groups. Every field's
        // fullName goes into one shared set.
        List<DatabaseDescription> databaseDescriptions = commandOptions.value("--variant-annotation-database");
        Set<String> allFieldSet = new HashSet<>();

        if (databaseDescriptions != null && !databaseDescriptions.isEmpty()) {
            for (DatabaseDescription databaseDescription : databaseDescriptions) {
                Database<?, Variant> database = DataBaseFactory.instanceOf(databaseDescription);
                IFieldCollection groupMetas = database.getAllFields();
                Iterable<FieldGroupMeta> allFieldGroups = groupMetas.getAllFieldGroups();
                for (FieldGroupMeta fieldGroup : allFieldGroups) {
                    for (FieldMeta field : fieldGroup) {
                        allFieldSet.add(field.fullName());
                    }
                }
            }
        }


        // --afgre is checked only when the user passed it. All unknown names are collected before
        // a single exception is thrown.
        if (commandOptions.passed("--afgre")) {
            AFGRESetting afgreOptions = commandOptions.value("--afgre");
            String[] afgreFieldNames = afgreOptions.fields;
            Set<String> missingFieldSet = new HashSet<>();
            for (String fieldName : afgreFieldNames) {
                // A name with exactly two '@' loses everything up to and including the character
                // after the first '@'. For example, "a@@b" has its first '@' at index 1, so it
                // becomes "b". Names with other '@' counts are looked up unchanged.
                if (countOrSubstring(fieldName, "@") == 2) {
                    int index = fieldName.indexOf("@");
                    fieldName = fieldName.substring(index + 2);
                }
                if (!allFieldSet.contains(fieldName)) {
                    missingFieldSet.add(fieldName);
                }
            }

            if (!missingFieldSet.isEmpty()) {
                throw new ParameterException("The fields " + missingFieldSet + " specified by '--afgre'" + " is unavailable in corresponding database!");
            }
        }

        // The parser is asked first whether it defines --runner at all, and only then whether the
        // user passed it.
        if (commandOptions.getParser().contains("--runner") && commandOptions.passed("--runner")) {
            CountRegressionRunnerSetting setting = commandOptions.value("--runner");

            // 病因预测字段
            String[] fields = setting.predictorFields;

            Set<String> missingFieldSet = new HashSet<>();

            java.util.List<String> similarFields = new ArrayList<>();

            for (String fieldName : fields) {
                // Empty predictor names are skipped rather than reported.
                if (fieldName.isEmpty() || allFieldSet.contains(fieldName)) {
                    continue;
                }
                missingFieldSet.add(fieldName);
                // For each missing name, up to three close matches from the database fields are
                // added, only to help the error message.
                similarFields.addAll(Utility.top3Matches(allFieldSet, fieldName));
            }

            // 权重字段
            fields = setting.getWeightFields();

            for (String fieldName : fields) {
                // The literal "@AFGRE", in any letter case, is not a database field and is
                // skipped.
                if (fieldName.isEmpty() || fieldName.equalsIgnoreCase("@AFGRE")) {
                    continue;
                }

                if (countOrSubstring(fieldName, "@") == 2) {
                    int index = fieldName.indexOf("@");
                    fieldName = fieldName.substring(index + 2);
                }

                if (!allFieldSet.contains(fieldName)) {
                    missingFieldSet.add(fieldName);
                    similarFields.addAll(Utility.top3Matches(allFieldSet, fieldName));
                }
            }

            if (!missingFieldSet.isEmpty()) {
                throw new ParameterException("The fields " + missingFieldSet + " specified by '--runner'" + " is unavailable in the database!" + "\nThe available similar fields are : " + similarFields);
            }
        }
    }

    /**
     * Counts non-overlapping occurrences: the search resumes after each whole match, so "aaa"
     * contains "aa" once. A null or empty source or substring gives 0.
     */
    public static int countOrSubstring(String source, String substring) {
        if (source == null || substring == null || source.isEmpty() || substring.isEmpty()) {
            return 0;
        }

        int count = 0;
        int index = source.indexOf(substring);

        while (index >= 0) {
            count++;
            index = source.indexOf(substring, index + substring.length());
        }

        return count;
    }
}
