package edu.ixlaza.pmglab.commandParser.usage.summary;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Filters for the parsing summary ({@link CommandOptions#toString()}): a filter returning false
 * leaves the option out of the summary. They are named in
 * {@link edu.ixlaza.pmglab.commandParser.annotation.usage.Parser#summary_filter()}.
 */
public interface IParsingSummary {
    /**
     * Leaves the named options out of the summary when the condition holds.
     */
    static IObjectObjectFilter<CommandOptions, CommandOption<?>> disableIf(Predicate<CommandOptions> condition, String... names) {
        // The names are copied into a set once, when the filter is built. An empty names list
        // matches no option, so the filter keeps every option.
        Set<String> targets = new HashSet<>(Arrays.asList(names));
        // The condition runs only for an option that carries one of the names. Every other option
        // always stays in the summary.
        return (options, option) -> !(named(option, targets) && condition.test(options));
    }

    /**
     * Shows the named options in the summary only when the condition holds.
     */
    static IObjectObjectFilter<CommandOptions, CommandOption<?>> enableIf(Predicate<CommandOptions> condition, String... names) {
        Set<String> targets = new HashSet<>(Arrays.asList(names));
        // A named option is shown only while the condition holds. Unnamed options always pass, and
        // the condition is not evaluated for them.
        return (options, option) -> !named(option, targets) || condition.test(options);
    }

    /**
     * True when any alias of the option appears in the set, so naming one alias is enough to
     * target the option.
     */
    private static boolean named(CommandOption<?> option, Set<String> names) {
        for (String name : option.getNames()) {
            if (names.contains(name)) {
                return true;
            }
        }

        return false;
    }
}
