/*
 * Builds the option table of one program object by reflection and parses its argument arrays. The
 * constructor walks the program's class chain, option bundles and delegation classes, registering
 * each option under all of its names. It then builds objects for the Parser annotation's counter,
 * functional and chain rules and its summary filters. parse resets every option, handles the help
 * and mode-word cases, splits the arguments among options by arity, enforces the repeat and
 * required rules, binds every option, then runs the rules. usage renders the help text from the
 * same annotations.
 */
package edu.ixlaza.pmglab.commandParser;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.EntryOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Chain;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Counter;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Functional;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.annotation.usage.Parser;
import edu.ixlaza.pmglab.commandParser.annotation.usage.UsageItem;
import edu.ixlaza.pmglab.commandParser.exception.CommandParserException;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.rule.ChainRule;
import edu.ixlaza.pmglab.commandParser.rule.CountRule;
import edu.ixlaza.pmglab.commandParser.rule.IRule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of one program, collected from its annotated fields, those of its option bundles and
 * the static ones of its delegation classes, with the rules and texts of its
 * {@link Parser} annotation.
 */
public class CommandParser {
    /**
     * These count as help only when no option uses the same name.
     */
    static final String[] HELP = {"--help", "-h"};

    final Object program;
    final Parser parser;
    final ArrayList<CommandOption<?>> options = new ArrayList<>();
    /**
     * Maps every name of every option; names must be unique across the program, its bundles and
     * its delegations.
     */
    final Map<String, CommandOption<?>> names = new HashMap<>();
    final ArrayList<IRule> rules = new ArrayList<>();
    final ArrayList<IObjectObjectFilter<CommandOptions, CommandOption<?>>> summaryFilters = new ArrayList<>();

    @SuppressWarnings("unchecked")
    CommandParser(Object program) {
        this.program = program;
        this.parser = program.getClass().getAnnotation(Parser.class);

        // The program's own fields come first, so their options precede those of delegation
        // classes in usage and summary order.
        collect(program.getClass(), program);

        if (this.parser != null) {
            for (Class<?> delegation : this.parser.delegation()) {
                // A null target makes only static fields count.
                collect(delegation, null);
            }

            for (Rule rule : this.parser.rule()) {
                // Within each rule, counters are added first, then functional items, then chains;
                // rules run in this order after binding.
                for (Counter counter : rule.counter()) {
                    this.rules.add(counterRule(counter));
                }

                for (Functional function : rule.function()) {
                    for (Class<? extends IRule> item : function.item()) {
                        this.rules.add((IRule) CommandOption.instance(item));
                    }
                }

                for (Chain chain : rule.chain()) {
                    this.rules.add(chainRule(chain));
                }
            }

            for (Class<?> filter : this.parser.summary_filter()) {
                this.summaryFilters.add((IObjectObjectFilter<CommandOptions, CommandOption<?>>) CommandOption.instance(filter));
            }
        }
    }

    /**
     * Collects the options of a class and its superclasses: the instance fields of the target, or
     * the static fields when the target is null.
     */
    private void collect(Class<?> clazz, Object target) {
        // The walk stops at Object or ICommandProgram, so fields declared there are never scanned.
        for (Class<?> c = clazz; c != null && c != Object.class && c != ICommandProgram.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // a delegation class gives its static fields only
                if (target == null && !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                // A bundle field is expanded recursively: its type's fields become options bound
                // to the bundle object.
                if (field.isAnnotationPresent(OptionBundle.class)) {
                    collect(field.getType(), bundle(field, target));
                } else if (isOption(field)) {
                    // A static field gets a null target even in a program class.
                    add(new CommandOption<>(field, Modifier.isStatic(field.getModifiers()) ? null : target));
                }
            }
        }
    }

    private static boolean isOption(Field field) {
        return field.isAnnotationPresent(Option.class) || field.isAnnotationPresent(EntryOption.class) || field.isAnnotationPresent(CustomOption.class) || field.isAnnotationPresent(DynamicOption.class);
    }

    private static Object bundle(Field field, Object target) {
        try {
            field.setAccessible(true);
            Object bundle = field.get(target);
            // An empty bundle field is filled with a new instance so its options have an object to
            // bind into; the program keeps that object afterwards.
            if (bundle == null) {
                bundle = CommandOption.instance(field.getType());
                field.set(target, bundle);
            }

            return bundle;
        } catch (IllegalAccessException e) {
            throw new CommandParserException("Unable to read the option bundle " + field, e);
        }
    }

    private void add(CommandOption<?> option) {
        for (String name : option.names) {
            // Any name already held by an earlier option, alias or main name, aborts construction.
            if (this.names.put(name, option) != null) {
                throw new CommandParserException("Duplicate option name: " + name);
            }
        }

        this.options.add(option);
    }

    /**
     * Whether the program has an option of this name.
     */
    public boolean contains(String name) {
        return this.names.containsKey(name);
    }

    CommandOption<?> get(String name) {
        CommandOption<?> option = this.names.get(name);
        if (option == null) {
            throw new CommandParserException("Undefined option: " + name);
        }

        return option;
    }

    private boolean isHelp(String arg) {
        // A program option named --help or -h shadows the help word.
        return !contains(arg) && Arrays.asList(HELP).contains(arg);
    }

    /**
     * Whether the argument starts the values of another option (or asks for help).
     */
    private boolean isStop(String arg) {
        // Mode words are not stops, so they can appear as ordinary values of another option.
        return (contains(arg) && get(arg).kind != CommandOption.Kind.ENTRY) || isHelp(arg);
    }

    CommandOptions parse(String... args) {
        // Resetting first keeps state from an earlier parse out of this one, including on the help
        // and error returns.
        for (CommandOption<?> option : this.options) {
            option.reset();
        }

        // Calling with no arguments at all is treated as a help request, and nothing is bound.
        if (args == null || args.length == 0) {
            return new CommandOptions(this, true);
        }

        // a mode word takes the whole argument array
        if (contains(args[0]) && get(args[0]).kind == CommandOption.Kind.ENTRY) {
            CommandOption<?> entry = get(args[0]);
            entry.passed = true;
            entry.occurrences.add(args);
            entry.bind();
            return new CommandOptions(this, false);
        }

        // help wins over every other argument, also over a missing value
        for (String arg : args) {
            if (isHelp(arg)) {
                return new CommandOptions(this, true);
            }
        }

        int index = 0;
        // With indirect mode on, a first argument that is not an option name is skipped; e.g. in
        // 'run -x 1' parsing starts at -x.
        if (this.parser != null && this.parser.indirect().enable() && !isStop(args[0])) {
            index = 1;
        }

        while (index < args.length) {
            String arg = args[index++];
            // Every argument reached here must be an option name; loose values and mode words are
            // errors.
            if (!contains(arg) || get(arg).kind == CommandOption.Kind.ENTRY) {
                throw new ParameterException("Unrecognized option: '" + arg + "'");
            }

            CommandOption<?> option = get(arg);
            int arity = option.arity();
            ArrayList<String> values = new ArrayList<>();
            if (arity < 0) {
                while (index < args.length && !isStop(args[index])) {
                    values.add(args[index++]);
                }

                // An empty value list is an error only for VALUE; a DYNAMIC or CUSTOM option may
                // be given with nothing after it.
                if (values.isEmpty() && option.kind == CommandOption.Kind.VALUE) {
                    throw new ParameterException("Option " + arg + " requires at least one value");
                }
            } else {
                for (int i = 0; i < arity; i++) {
                    // Fixed arity needs exactly that many following arguments, none of them an
                    // option name or help word; e.g. arity 2 with '-p a -q' fails at -q.
                    if (index >= args.length || isStop(args[index])) {
                        throw new ParameterException("Option " + arg + " requires " + arity + (arity == 1 ? " value" : " values"));
                    }

                    values.add(args[index++]);
                }
            }

            // A second occurrence is rejected unless the option is repeatable; a repeatable option
            // adds another array to occurrences.
            if (option.passed && !option.isRepeatable()) {
                throw new ParameterException("Option " + arg + " is given more than once");
            }

            option.passed = true;
            option.occurrences.add(values.toArray(new String[0]));
        }

        for (CommandOption<?> option : this.options) {
            // Required options are checked before any conversion, so a missing one is reported
            // even when another value is invalid.
            if (option.required && !option.passed) {
                throw new ParameterException("Missing required option: " + String.join("/", option.names));
            }
        }

        // Options bind in declaration order, and unpassed ones fall back to their defaults here.
        for (CommandOption<?> option : this.options) {
            option.bind();
        }

        CommandOptions options = new CommandOptions(this, false);
        for (IRule rule : this.rules) {
            // Rules see fully bound values, and the first failing rule's toString becomes the
            // error message.
            if (!rule.filter(options)) {
                throw new ParameterException(rule.toString());
            }
        }

        return options;
    }

    private static IRule counterRule(Counter counter) {
        String description = counter.description().length() > 0 ? counter.description() : "Invalid combination of options: " + describe(counter);
        // The anonymous subclass only overrides toString, so the error text is the counter's own
        // description or a generated one.
        return new CountRule(count -> test(counter, count), counter.item()) {
            @Override
            public String toString() {
                return description;
            }
        };
    }

    private static IRule chainRule(Chain chain) {
        StringBuilder description = new StringBuilder("Invalid combination of options: when ");
        Counter[] counters = chain.item();
        for (int i = 0; i < counters.length - 1; i++) {
            description.append(i == 0 ? "" : " and ").append(describe(counters[i]));
        }
        // E.g. two counters give 'when at least 1 of -a must be given, exactly 1 of -b must be
        // given'.
        description.append(", ").append(counters.length == 0 ? "" : describe(counters[counters.length - 1]));

        IRule[] rules = new IRule[counters.length];
        for (int i = 0; i < counters.length; i++) {
            Counter counter = counters[i];
            // Each counter becomes its own count rule over its item names, and ChainRule combines
            // them.
            rules[i] = new CountRule(count -> test(counter, count), counter.item());
        }

        return new ChainRule(rules) {
            @Override
            public String toString() {
                return description.toString();
            }
        };
    }

    /**
     * Any rule other than AT_LEAST and AT_MOST means an exact count.
     */
    private static boolean test(Counter counter, int count) {
        switch (counter.rule()) {
            case AT_LEAST:
                return count >= counter.count();
            case AT_MOST:
                return count <= counter.count();
            default:
                return count == counter.count();
        }
    }

    private static String describe(Counter counter) {
        String quantity;
        switch (counter.rule()) {
            case AT_LEAST:
                quantity = "at least " + counter.count();
                break;
            case AT_MOST:
                quantity = "at most " + counter.count();
                break;
            default:
                quantity = "exactly " + counter.count();
        }

        // E.g. AT_MOST 1 over -a and -b reads 'at most 1 of -a, -b must be given'.
        return quantity + " of " + String.join(", ", counter.item()) + " must be given";
    }

    /**
     * The usage text: the usage line and items of the {@link Parser}, then each visible option with
     * its {@link OptionUsage}, grouped.
     */
    String usage() {
        StringBuilder builder = new StringBuilder();
        if (this.parser != null) {
            if (this.parser.usage().length() > 0) {
                builder.append("Usage: ").append(this.parser.usage()).append('\n');
            }

            for (UsageItem item : this.parser.usage_item()) {
                appendItem(builder, "", item);
            }
        }

        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (CommandOption<?> option : this.options) {
            OptionUsage usage = option.usage;
            // Options without an OptionUsage annotation, or marked hidden, are left out of the
            // help.
            if (usage == null || usage.hidden()) {
                continue;
            }

            // Groups appear in the order their first option was met; ungrouped options go under
            // 'Options'.
            StringBuilder group = groups.computeIfAbsent(usage.group().length() > 0 ? usage.group() : "Options", key -> new StringBuilder());
            group.append("  ").append(usage.format().length() > 0 ? usage.format() : String.join(", ", option.names)).append('\n');
            for (String line : usage.description()) {
                group.append("      ").append(line).append('\n');
            }

            for (UsageItem item : usage.item()) {
                appendItem(group, "      ", item);
            }

            if (usage.defaultTo().length() > 0) {
                group.append("      Default: ").append(usage.defaultTo()).append('\n');
            }
        }

        for (Map.Entry<String, StringBuilder> group : groups.entrySet()) {
            builder.append('\n').append(group.getKey()).append(":\n").append(group.getValue());
        }

        return builder.toString();
    }

    private static void appendItem(StringBuilder builder, String indent, UsageItem item) {
        builder.append(indent).append(item.key());
        if (item.value().length > 0) {
            // Further values continue on new lines, indented two spaces past the key's indent.
            builder.append(": ").append(String.join("\n" + indent + "  ", item.value()));
        }
        builder.append('\n');
    }
}
