package edu.ixlaza.pmglab.text;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ReaderStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Text helpers: header detection of tables and fuzzy matching of names.
 */
public enum Utility {
    INSTANCE;

    /**
     * Finds the header of a text table whose leading "##" lines are metadata.
     *
     * @param file           the table
     * @param headStartLine  receives the first line after the metadata when it does not start with '#'
     * @return true if the header line starts with a single '#'
     */
    public static boolean hasSignLineHead(LiveFile file, String[] headStartLine) throws IOException {
        try (ReaderStream stream = file.openAsText()) {
            Bytes line;
            while ((line = stream.readline()) != null) {
                String text = line.toString();
                if (text.startsWith("##") || text.trim().isEmpty()) {
                    continue;
                }

                if (text.startsWith("#")) {
                    return true;
                }

                headStartLine[0] = text;
                return false;
            }
        }

        headStartLine[0] = "";
        return false;
    }

    /**
     * The (at most) three candidates closest to the target by edit distance, ignoring case; ties are
     * ordered by name.
     */
    public static List<String> top3Matches(Collection<String> candidates, String target) {
        String lowerTarget = target.toLowerCase();
        List<String> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.<String>comparingInt(candidate -> editDistance(candidate.toLowerCase(), lowerTarget))
                .thenComparing(Comparator.naturalOrder()));
        return new ArrayList<>(sorted.subList(0, Math.min(3, sorted.size())));
    }

    /**
     * Levenshtein distance: the fewest insertions, deletions and substitutions that turn a into b.
     */
    static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }

        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
