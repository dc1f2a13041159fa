package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.Map;

/**
 * Keeps no INFO entry: the variants get no INFO property.
 */
public enum IgnoreINFOParser implements INFOParser {
    INSTANCE;

    @Override
    public Map<String, Bytes> parse(Bytes info) {
        // Returning null rather than an empty map tells the caller that INFO is not kept.
        return null;
    }
}
