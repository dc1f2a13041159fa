package edu.ixlaza.pmglab.kgga.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the original arguments and, if multiple input files are specified via a wildcard (*),
 * it reconstructs the input file argument string by finding and joining the common prefix and
 * suffix of the matched files.
 * This class is also used to reconstruct arguments when wildcards in input file group matching are invalid.
 *
 **/
public enum ArgumentProcessor {
    /**
     * Single constant; every method is static, so INSTANCE is never needed to call them.
     */
    INSTANCE;

    /**
     * The main entry method: reconstructs arguments with expanded wildcards.
     *
     * @param args The original string array from the command line.
     * @return A new string array with wildcard-aware processing applied.
     */
    public static String[] reconstructWildcardArgs(String[] args) {
        if (args == null || args.length == 0) {
            return new String[0];
        }

        // Use a list to collect the results. Its size is not known beforehand due to potential wildcard expansion.
        List<String> resultArgs = new ArrayList<>();
        int i = 0;
        // Index i may jump past a whole group, so each argument is copied once and argument order
        // is kept.
        while (i < args.length) {
            // Check if the 'current' argument is actually an existing file
            if (isExistingFile(args[i])) {
                // If it IS a file, start looking for consecutive files
                List<String> potentialGroup = new ArrayList<>();
                int j = i;
                // Collects the run of consecutive arguments naming existing paths; File.exists is
                // also true for directories. An option or a non-existent path ends the run.
                while (j < args.length && isExistingFile(args[j])) {
                    potentialGroup.add(args[j]);
                    j++;
                }

                // If we found two or more consecutive files...
                if (potentialGroup.size() > 1) {
                    // ...we treat them as a group that needs a wildcard pattern.
                    String pattern = findCommonPattern(potentialGroup);
                    // Two or more consecutive files become one argument, e.g. data/chr1.vcf
                    // data/chr2.vcf become data/chr*.vcf.
                    resultArgs.add(pattern);

                    // Advance the loop index 'i' to the end of the group, so we don't
                    // process these files again individually in the next iteration.
                    i = j;
                } else {
                    // If we found only ONE file, it's not a wildcard group.
                    // In this case, it's not a continuous group, so we add it as a normal argument.
                    // The main loop will naturally process the next file (if any) in the next iteration.
                    resultArgs.add(args[i]);
                    i++;
                }
            } else {
                // If the 'current' argument is NOT a file (e.g., "--output", "data.txt"),
                // it's a normal argument. Just add it and move on.
                resultArgs.add(args[i]);
                i++;
            }
        }

        return resultArgs.toArray(new String[0]);
    }

    /**
     * Checks if the given string represents a file that exists on disk.
     * It also ignores arguments that start with '-'.
     *
     * @param path The string to check.
     * @return true if the path points to an existing file, false otherwise.
     */
    private static boolean isExistingFile(String path) {
        if ("-".equals(path)) {
            return false;
        }
        // Anything starting with '-' counts as an option, even if a file of that name exists.
        if (path.startsWith("-")) {
            return false;
        }
        // Any exception from exists(), such as a SecurityException, counts as "not a file".
        try {
            return new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the common pattern for a list of file paths.
     * It joins the longest common prefix and the longest common suffix with a '*'.
     *
     * @param strings The list of file paths.
     * @return A string representing the common pattern.
     */
    private static String findCommonPattern(List<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return "";
        }
        if (strings.size() == 1) {
            return strings.get(0);
        }

        String prefix = findLongestCommonPrefix(strings);
        String suffix = findLongestCommonSuffix(strings);

        int shortestLength = strings.stream().mapToInt(String::length).min().orElse(0);
        // Prefix and suffix can overlap when their lengths reach the shortest string; when all
        // strings are identical, prefix and suffix both equal it and it is returned without '*'.
        if (prefix.length() + suffix.length() >= shortestLength) {
            if (prefix.equals(suffix) && prefix.equals(strings.get(0))) {
                return strings.get(0);
            }
            suffix = suffix.substring(prefix.length() + suffix.length() - shortestLength);
        }

        return prefix + "*" + suffix;
    }

    /**
     * Finds the longest common prefix (LCP) among a list of strings.
     *
     * @param strings The list of strings.
     * @return The longest common prefix.
     */
    private static String findLongestCommonPrefix(List<String> strings) {
        String first = strings.get(0);
        for (int i = 0; i < first.length(); i++) {
            char c = first.charAt(i);
            for (int j = 1; j < strings.size(); j++) {
                // Stops at the first position where any string ends or differs, so the first
                // string bounds the result.
                if (i == strings.get(j).length() || strings.get(j).charAt(i) != c) {
                    return first.substring(0, i);
                }
            }
        }
        return first;
    }

    /**
     * Finds the longest common suffix (LCS) by reversing the strings and using the LCP function.
     *
     * @param strings The list of strings.
     * @return The longest common suffix in its original order.
     */
    private static String findLongestCommonSuffix(List<String> strings) {
        // Reversing turns the common suffix into a common prefix, so the prefix scan is reused:
        // x1.vcf and y22.vcf reverse to fcv.1x and fcv.22y, whose prefix fcv. reverses back to
        // .vcf.
        List<String> reversedStrings = new ArrayList<>();
        for (String s : strings) {
            reversedStrings.add(new StringBuilder(s).reverse().toString());
        }

        String reversedLcp = findLongestCommonPrefix(reversedStrings);

        return new StringBuilder(reversedLcp).reverse().toString();
    }

}
