/*
 * Builds a template from one or more strings containing {name} placeholders and fills them by name
 * when the template is printed. The constructor concatenates the non-null inputs, turns each
 * placeholder into a %s slot, escapes literal "%", and records the trimmed names in order of
 * appearance. format(...) binds values by key into the params map. toString passes one value per
 * recorded name to String.format, so a repeated name gets the same value in each slot and an
 * unbound name prints "null".
 */
package edu.ixlaza.pmglab.easytools;

import edu.ixlaza.pmglab.container.array.StringArray;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description:
 * <pre>
 * String formatter
 * </pre>
 *
 */
public class StringFormatter {
    private static final String PLACEHOLDER_PREFIX = "{";
    private static final String PLACEHOLDER_SUFFIX = "}";
    /**
     * Reluctant match ends at the first "}", so "{a}{b}" yields two placeholders.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{.*?}");
    private final String string;
    private final StringArray variableNames;
    private final Map<String, String> params;

    public StringFormatter(String... strings) {
        if (strings == null) {
            throw new NullPointerException();
        }

        if (strings.length == 0) {
            this.string = "";
            this.variableNames = null;
            this.params = new LinkedHashMap<>(0);
            return;
        }

        StringBuilder linker = new StringBuilder();
        for (String param : strings) {
            if (param != null) {
                linker.append(param);
            }
        }

        // Combined text of zero or one character is treated as empty, and toString then returns
        // "".
        if (linker.length() <= 1) {
            this.string = "";
            this.variableNames = null;
            this.params = new LinkedHashMap<>(0);
            return;
        }

        StringArray placeholders = new StringArray(4, true);
        this.variableNames = new StringArray(4, true);

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(linker);
        while (matcher.find()) {
            // The pattern has no capture groups, so only group 0, the whole "{...}", is taken per
            // match; "{ id }" records the name "id".
            for (int i = 0; i <= matcher.groupCount(); ++i) {
                String s = matcher.group(i);
                placeholders.add(s);
                this.variableNames.add(s.substring(PLACEHOLDER_PREFIX.length(), s.length() - PLACEHOLDER_SUFFIX.length()).trim());
            }
        }

        // literal text is escaped so that only the placeholders act as format specifiers
        StringBuilder string = new StringBuilder(linker.length());
        int index = 0;
        for (String placeholder : placeholders) {
            // Searching from the end of the previous placeholder keeps duplicates in order, for
            // example "a {x} b" becomes "a %s b".
            int placeHolderStartIndex = linker.indexOf(placeholder, index);
            if (index < placeHolderStartIndex) {
                // Literal text has "%" doubled so that String.format prints it unchanged.
                string.append(linker.substring(index, placeHolderStartIndex).replace("%", "%%"));
            }

            string.append("%s");
            index = placeHolderStartIndex + placeholder.length();
        }

        if (index < linker.length()) {
            string.append(linker.substring(index, linker.length()).replace("%", "%%"));
        }

        this.string = string.toString();
        this.params = new LinkedHashMap<>(this.variableNames.size());
    }

    /**
     * Null entries are skipped and the joiner is placed only between kept entries, for example (",
     * ", "a", null, "{b}") gives "a, {b}".
     */
    public static StringFormatter join(String joiner, String... strings) {
        if (strings == null || strings.length == 0) {
            return new StringFormatter();
        }

        StringBuilder linker = new StringBuilder();
        for (String param : strings) {
            if (param != null) {
                if (linker.length() != 0) {
                    linker.append(joiner);
                }
                linker.append(param);
            }
        }

        return new StringFormatter(linker.toString());
    }

    public StringFormatter format(Map<Object, ?> params) {
        if (params == null) {
            return this;
        }

        // Only keys matching a placeholder name are copied, each converted with toString when it
        // is bound.
        for (String key : this.variableNames) {
            if (params.containsKey(key)) {
                this.params.put(key, params.get(key).toString());
            }
        }

        return this;
    }

    public StringFormatter format(String key, Object value) {
        // Any key is stored; keys that are not placeholder names are ignored by toString.
        this.params.put(key, value.toString());
        return this;
    }

    public String toString() {
        if (this.string.length() == 0) {
            return "";
        }
        // One argument per recorded name, in slot order, so the array length matches the number of
        // %s slots.
        Object[] objects = this.variableNames.stream().map(s -> {
            Object value = params.get(s);
            if (value == null) {
                return "null";
            } else {
                return params.get(s);
            }
        }).toArray();

        return String.format(this.string, objects);
    }
}
