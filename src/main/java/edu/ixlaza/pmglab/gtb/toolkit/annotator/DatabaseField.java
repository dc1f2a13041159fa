/*
 * Pairs a stored database field with the name of the input column it is read from, and renders
 * both, plus any extra key-value descriptions, as one meta entry for the output file.
 */
package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;

import java.util.LinkedHashMap;

public class DatabaseField {
    private final FieldMeta field;
    private final String source;
    private final LinkedHashMap<String, String> description = new LinkedHashMap<String, String>(0);

    public DatabaseField(FieldMeta field, String source) {
        this.field = field;
        this.source = source;
    }

    /**
     * Keys keep their insertion order; adding an existing key replaces its value in place.
     */
    public DatabaseField addDescription(String key, String value) {
        this.description.put(key, value);
        return this;
    }

    /**
     * Example: a field of type T with source S and description Note=x gives
     * <Type=T,Source="S",Note=x>. Description values are written unquoted, and a null source
     * leaves out the Source part.
     */
    public CCFMetaItem getMeta() {
        StringBuilder builder = new StringBuilder("<Type=" + this.field.type());

        if (this.source != null) {
            builder.append(",Source=\"" + this.source + "\"");
        }

        for (String key : this.description.keySet()) {
            builder.append(",").append(key).append("=").append(this.description.get(key)).append("");
        }

        builder.append(">");

        return CCFMetaItem.of(field.fullName(), builder.toString());
    }

    public FieldMeta getField() {
        return field;
    }

    public String getSource() {
        return source;
    }
}
