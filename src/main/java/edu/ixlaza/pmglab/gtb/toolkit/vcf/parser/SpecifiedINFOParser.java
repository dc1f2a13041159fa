/*
 * Keeps the INFO entries whose key is in a fixed set, in record order; the static parse does the
 * splitting and, with a null set, keeps every entry.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf.parser;

import edu.ixlaza.pmglab.bytecode.Bytes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps only the INFO entries of the given keys.
 */
public class SpecifiedINFOParser implements INFOParser {
    /**
     * Null constructor arguments leave it empty; parse then returns an empty map, not null, so
     * variants still get an empty VCF::INFO.
     */
    final Set<String> keys = new HashSet<>();

    public SpecifiedINFOParser(String... keys) {
        if (keys != null) {
            for (String key : keys) {
                this.keys.add(key);
            }
        }
    }

    public SpecifiedINFOParser(Iterable<String> keys) {
        if (keys != null) {
            for (String key : keys) {
                this.keys.add(key);
            }
        }
    }

    @Override
    public Map<String, Bytes> parse(Bytes info) {
        Map<String, Bytes> entries = new LinkedHashMap<>();
        parse(info, entries, keys);
        return entries;
    }

    /**
     * Adds the entries of an INFO column ("." is empty) whose key is in keys (every entry when
     * keys is null).
     */
    static void parse(Bytes info, Map<String, Bytes> entries, Set<String> keys) {
        if (info == null || info.length() == 0 || (info.length() == 1 && info.fastByteAt(0) == '.')) {
            return;
        }

        int start = 0;
        int length = info.length();
        // i runs to length so the last entry closes too: "DP=10;DB" gives DP with "10" at i=5 and
        // the flag DB, with an empty value, at i=8.
        for (int i = 0; i <= length; i++) {
            if (i == length || info.fastByteAt(i) == ';') {
                if (i > start) {
                    int equal = -1;
                    // Only the first '=' splits, so a value may hold '='.
                    for (int j = start; j < i; j++) {
                        if (info.fastByteAt(j) == '=') {
                            equal = j;
                            break;
                        }
                    }

                    String key = info.subBytes(start, equal == -1 ? i : equal).toString();
                    if (keys == null || keys.contains(key)) {
                        // A repeated key overwrites the value but keeps its first place in the
                        // LinkedHashMap.
                        entries.put(key, equal == -1 ? Bytes.EMPTY : info.subBytes(equal + 1, i).detach());
                    }
                }
                start = i + 1;
            }
        }
    }
}
