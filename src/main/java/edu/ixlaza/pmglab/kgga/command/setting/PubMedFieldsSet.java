/*
 * Carries a list of keywords and an optional field name, parsed from keyword-value options by the
 * nested Converter. Only the exact strings Title/Abstract and Text+Word are accepted as field
 * names. Either value stays null when its key is missing.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

import java.util.Arrays;
import java.util.Map;

public class PubMedFieldsSet {
    String field;
    String[] keywords;

    /**
     * Private, so Converter is the only way to build an instance; the keyword array reference is
     * kept and also handed out by getKeywords.
     */
    private PubMedFieldsSet(String[] keywords, String field) {
        this.keywords = keywords;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public static class Converter implements IDynamicConverter<PubMedFieldsSet> {
        @Override
        public PubMedFieldsSet convert(String name, Map<String, String> options) {
            String fieldName = null;
            String[] keywords = null;

            // Map.get returns null for an absent key, which leaves the matching result value null.
            String fieldNameOption = options.get("field");
            String keywordsOption = options.get("keywords");

            if (fieldNameOption != null) {
                fieldName = fieldNameOption;
                // Matching is exact and case-sensitive, so "title/abstract" is rejected.
                if (!fieldName.equals("Title/Abstract") && !fieldName.equals("Text+Word")) {
                    // Handle invalid field name
                    throw new ParameterException("Invalid field name in --pubmed-mining! Positional argument of --pubmed-mining follows keyword argument: <keyword1,keyword2,...> [field='Title/Abstract'/'Text+Word']");
                }
            }

            if (keywordsOption != null) {
                // String.split keeps inner empty tokens and drops trailing ones and does not trim:
                // "a,,b" gives ["a","","b"], "a,b," gives ["a","b"], and "a, b" gives ["a"," b"].
                keywords = keywordsOption.split(",");
            }

            return new PubMedFieldsSet(keywords, fieldName);
        }
    }

    @Override
    public String toString() {
        return "Value{" +
                "keywords=" + Arrays.toString(keywords) +
                ", field=" + field +
                '}';
    }
}
