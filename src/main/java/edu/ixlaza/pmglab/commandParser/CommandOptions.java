package edu.ixlaza.pmglab.commandParser;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.commandParser.exception.CommandParserException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * The result of parsing the arguments of a program.
 */
public class CommandOptions {
    final CommandParser parser;
    /**
     * When true, no option has been bound.
     */
    final boolean help;

    CommandOptions(CommandParser parser, boolean help) {
        this.parser = parser;
        this.help = help;
    }

    /**
     * Whether help was asked for (--help, or no argument at all); no option is bound then.
     */
    public boolean isHelp() {
        return this.help;
    }

    /**
     * The usage text of the program.
     */
    public String usage() {
        return this.parser.usage();
    }

    /**
     * The value of an option: what was passed, else the default.
     *
     * @throws CommandParserException if the program has no such option
     */
    @SuppressWarnings("unchecked")
    public <T> T value(String name) {
        // T is not checked here. A mismatched T fails with ClassCastException at the caller.
        return (T) this.parser.get(name).value();
    }

    /**
     * Whether the option is given on the command line.
     *
     * @throws CommandParserException if the program has no such option
     */
    public boolean passed(String name) {
        return this.parser.get(name).passed;
    }

    /**
     * Whether the program has an option of this name.
     */
    public boolean contains(String name) {
        return this.parser.contains(name);
    }

    public CommandParser getParser() {
        return this.parser;
    }

    /**
     * The parsing summary: every option with a value (flags only when passed) that the summary
     * filters of the program let through.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The Parser annotation's usage line heads the summary when it is not empty.
        if (this.parser.parser != null && this.parser.parser.usage().length() > 0) {
            builder.append(this.parser.parser.usage()).append('\n');
        }

        for (CommandOption<?> option : this.parser.options) {
            // Entry options are never listed, and flags are listed by name only when passed.
            if (option.kind == CommandOption.Kind.ENTRY || (option.kind == CommandOption.Kind.FLAG && !option.passed)) {
                continue;
            }

            Object value = option.kind == CommandOption.Kind.FLAG ? null : option.value();
            // Skips options without a value: not passed, with no default and a null field.
            if (option.kind != CommandOption.Kind.FLAG && value == null) {
                continue;
            }

            boolean show = true;
            // Every filter must accept, and the first rejection hides the option.
            for (IObjectObjectFilter<CommandOptions, CommandOption<?>> filter : this.parser.summaryFilters) {
                if (!filter.filter(this, option)) {
                    show = false;
                    break;
                }
            }

            if (show) {
                builder.append("  ").append(option.name());
                if (value != null) {
                    builder.append(' ').append(format(value));
                }
                builder.append('\n');
            }
        }

        return builder.toString();
    }

    /**
     * Arrays and collections are joined with spaces, and maps become key=value pairs. For example,
     * [1, 2] gives "1 2" and {a=1, b=2} gives "a=1 b=2".
     */
    private static String format(Object value) {
        if (value instanceof Object[]) {
            return String.join(" ", Arrays.stream((Object[]) value).map(String::valueOf).toArray(String[]::new));
        }

        if (value instanceof Collection) {
            return String.join(" ", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new));
        }

        if (value instanceof Map) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                builder.append(builder.length() == 0 ? "" : " ").append(entry.getKey()).append('=').append(entry.getValue());
            }
            return builder.toString();
        }

        return String.valueOf(value);
    }
}
