package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps every INFO entry, in the order of the record.
 */
public enum AllINFOParser implements INFOParser {
    INSTANCE;

    @Override
    public Map<String, Bytes> parse(Bytes info) {
        Map<String, Bytes> entries = new LinkedHashMap<>();
        // Passing null keys keeps every entry, and the LinkedHashMap keeps them in the order of
        // the record.
        SpecifiedINFOParser.parse(info, entries, null);
        return entries;
    }
}
