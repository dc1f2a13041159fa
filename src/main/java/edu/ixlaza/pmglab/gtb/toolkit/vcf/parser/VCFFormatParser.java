package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;

/**
 * Parses the FORMAT column of a VCF record.
 */
public final class VCFFormatParser {
    private VCFFormatParser() {
    }

    /**
     * @param format the FORMAT column (keys separated by ':', "." is empty)
     * @return the keys in order
     */
    public static IndexableSet<String> parseFormat(Bytes format) {
        IndexableSet<String> keys = new LinkedSet<>();
        if (format == null || format.length() == 0 || (format.length() == 1 && format.fastByteAt(0) == '.')) {
            return keys;
        }

        int start = 0;
        // Running i up to the length closes the last key at the end: "GT:AD:DP" gives GT, AD and
        // DP in order. Two adjacent colons add an empty key.
        for (int i = 0; i <= format.length(); i++) {
            if (i == format.length() || format.fastByteAt(i) == ':') {
                keys.add(format.subBytes(start, i).toString());
                start = i + 1;
            }
        }

        return keys;
    }
}
