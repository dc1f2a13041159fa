package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.Map;

/**
 * Parses the INFO column of a VCF record.
 */
public interface INFOParser {
    /**
     * @param info the INFO column (key=value entries separated by ';', a flag is a key alone)
     * @return the parsed entries (values are copies; a flag has an empty value), or null when
     * INFO is not kept
     */
    Map<String, Bytes> parse(Bytes info);
}
