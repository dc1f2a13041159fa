/*
 * Rewrites the raw argument array before parsing. When "--mutation-count-weight" is followed by
 * one value that is neither "@AFGRE" (any case) nor comma-separated, "--combine-count-weight" is
 * forced to "n", either by overwriting its value or by appending the pair.
 */
package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.container.list.List;

public enum OptionsReformatory {
    INSTANCE;

    String[] reformat(String[] args) {
        List<String> sourceArrays = new List<>(args);
        int index = sourceArrays.indexOf("--mutation-count-weight");
        int index1 = sourceArrays.indexOf("--combine-count-weight");
        if (index > 0) {
            String value = sourceArrays.get(index + 1);
            // For example, "a,b" or "@afgre" leave the arguments unchanged, while "x" triggers the
            // rewrite.
            if (!value.equalsIgnoreCase("@AFGRE") && value.indexOf(",") < 0) {
                // 说明是单个freSet
                if (index1 > 0) {
                    sourceArrays.set(index1 + 1, "n");
                } else {
                    sourceArrays.add("--combine-count-weight");
                    sourceArrays.add("n");
                }
            }
        }

        return sourceArrays.toArray(new String[0]);
    }
}
