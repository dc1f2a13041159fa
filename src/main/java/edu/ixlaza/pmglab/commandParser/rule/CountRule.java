package edu.ixlaza.pmglab.commandParser.rule;

import edu.ixlaza.pmglab.commandParser.CommandOptions;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Counts how many of the given options are passed and tests the count, e.g.
 * {@code new CountRule(count -> count <= 1, new String[]{"--a", "--b"})} allows at most one of them.
 * Options the parser does not define count as not passed.
 */
public class CountRule implements IRule {
    /**
     * Tested on the number of passed items, from 0 to items.length.
     */
    final IntPredicate counter;
    final String[] items;

    public CountRule(IntPredicate counter, String[] items) {
        this.counter = counter;
        this.items = items;
    }

    @Override
    public boolean filter(CommandOptions options) {
        int count = 0;
        for (String item : this.items) {
            // contains is checked first, so a name the parser does not define is skipped rather
            // than queried.
            if (options.contains(item) && options.passed(item)) {
                count++;
            }
        }

        // A duplicate name in items is counted each time, so one passed option listed twice counts
        // as 2.
        return this.counter.test(count);
    }

    @Override
    public String toString() {
        // Generic text, since the predicate cannot describe itself.
        return "The number of options passed among " + Arrays.toString(this.items) + " is not allowed.";
    }
}
