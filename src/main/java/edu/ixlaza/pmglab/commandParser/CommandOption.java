/*
 * Turns one annotated field into a command-line option. The constructor takes the first of the
 * entry, plain, custom or dynamic annotations it finds, in that order, and from it sets the kind,
 * names, binding and required flag and builds the validators or converters. The parser fills the
 * per-parse state after reset: passed, plus one raw value array per occurrence. bind turns that
 * state, or the declared default, into one object through convert and writes it into the field
 * when binding is on. value reads it back from the field or from the kept copy.
 */
package edu.ixlaza.pmglab.commandParser;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.annotation.option.Container;
import edu.ixlaza.pmglab.commandParser.annotation.option.CustomOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.DynamicOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.EntryOption;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.usage.OptionUsage;
import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.CommandParserException;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.commandParser.validator.IValidator;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.kgga.command.setting.DynamicParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One declared option of a program: its names, how it takes and converts values, the field it
 * binds, and what the last parse gave it.
 *
 * @param <T> type of the option's value
 */
public class CommandOption<T> {
    /**
     * ENTRY receives the whole argument array, FLAG takes no value, VALUE converts typed text, and
     * CUSTOM and DYNAMIC hand their raw values to converters.
     */
    enum Kind {
        ENTRY,
        FLAG,
        VALUE,
        CUSTOM,
        DYNAMIC
    }

    /**
     * Never empty, as the constructor checks; names[0] is the main name used in messages.
     */
    final String[] names;
    final Kind kind;
    final Field field;
    /**
     * The object whose field is bound; null for a static field.
     */
    final Object target;
    final boolean bind;
    final boolean required;
    final OptionUsage usage;

    // @Option
    Option option;
    IValidator<Object>[] validators;
    // @CustomOption
    CustomOption custom;
    IConverter<?> converter;
    // @DynamicOption
    DynamicOption dynamic;
    /**
     * Null when the annotation names the IDynamicConverter interface itself, in which case the
     * keyword map itself is the value.
     */
    IDynamicConverter<?> dynamicConverter;

    // state of the last parse
    boolean passed = false;
    /**
     * One String array per occurrence, in command-line order; an ENTRY option gets the full
     * argument array.
     */
    final ArrayList<String[]> occurrences = new ArrayList<>();
    Object value;

    @SuppressWarnings("unchecked")
    CommandOption(Field field, Object target) {
        this.field = field;
        this.target = target;
        this.usage = field.getAnnotation(OptionUsage.class);
        // Lets bind and value read and write private fields.
        field.setAccessible(true);

        EntryOption entry = field.getAnnotation(EntryOption.class);
        Option option = field.getAnnotation(Option.class);
        CustomOption custom = field.getAnnotation(CustomOption.class);
        DynamicOption dynamic = field.getAnnotation(DynamicOption.class);

        // Annotations are checked in a fixed order, so a field carrying several is treated by the
        // first match; a FLAG is an @Option whose type is NULL.
        if (entry != null) {
            this.kind = Kind.ENTRY;
            this.names = entry.value();
            this.bind = true;
            this.required = false;
        } else if (option != null) {
            this.option = option;
            this.kind = option.type() == FieldType.NULL ? Kind.FLAG : Kind.VALUE;
            this.names = option.names();
            this.bind = option.bind();
            this.required = option.required();
            this.validators = new IValidator[option.validator().length];
            // Validators later run on each converted value, in declared order.
            for (int i = 0; i < this.validators.length; i++) {
                this.validators[i] = (IValidator<Object>) instance(option.validator()[i]);
            }
        } else if (custom != null) {
            this.custom = custom;
            this.kind = Kind.CUSTOM;
            this.names = custom.names();
            this.bind = true;
            this.required = false;
            this.converter = (IConverter<?>) instance(custom.converter());
        } else if (dynamic != null) {
            this.dynamic = dynamic;
            this.kind = Kind.DYNAMIC;
            this.names = dynamic.names();
            this.bind = true;
            this.required = false;
            this.dynamicConverter = dynamic.converter() == IDynamicConverter.class ? null : (IDynamicConverter<?>) instance(dynamic.converter());
        } else {
            throw new CommandParserException("Field " + field + " is not an option");
        }

        if (this.names.length == 0) {
            throw new CommandParserException("Option " + field + " has no name");
        }

        // Binding a final field is rejected when the option is built, before any parse.
        if (this.bind && Modifier.isFinal(field.getModifiers())) {
            throw new CommandParserException("Option " + this.names[0] + " binds the final field " + field);
        }
    }

    /**
     * Returns the object of a converter, validator, rule or filter class: the first constant of an
     * enum, otherwise a new instance made by the no-argument constructor.
     */
    static Object instance(Class<?> clazz) {
        try {
            if (clazz.isEnum()) {
                // An enum yields its first constant, so a converter, validator or rule can be
                // written as a single-constant enum.
                return clazz.getEnumConstants()[0];
            }

            // A private no-argument constructor also works here; any reflective or runtime failure
            // becomes a CommandParserException naming the class.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new CommandParserException("Unable to create an instance of " + clazz.getName(), e);
        }
    }

    /**
     * Names of the option, the first one being its main name.
     */
    public String[] getNames() {
        return this.names;
    }

    String name() {
        return this.names[0];
    }

    boolean isRepeatable() {
        // Only VALUE options with a container, and DYNAMIC options marked repeated, may be given
        // more than once; each extra occurrence adds another array.
        return (this.kind == Kind.VALUE && this.option.container() != Container.NONE) || (this.kind == Kind.DYNAMIC && this.dynamic.repeated());
    }

    /**
     * Number of values the option takes, -1 for all up to the next option.
     */
    int arity() {
        // A negative arity makes the parser collect every following argument up to the next option
        // name or help word. E.g. a LIST option followed by 'a b --x' takes a and b. ENTRY and
        // DYNAMIC fall to -1.
        switch (this.kind) {
            case FLAG:
                return 0;
            case VALUE:
                return this.option.container() == Container.NONE ? 1 : -1;
            case CUSTOM:
                return this.custom.arity();
            default:
                return -1;
        }
    }

    void reset() {
        // Clears the previous parse's state so the same parser can run parse again; a bound field
        // keeps whatever was last written to it.
        this.passed = false;
        this.occurrences.clear();
        this.value = null;
    }

    /**
     * Converts and checks the values given (or the default when not passed) and binds them.
     */
    void bind() {
        Object value;
        if (this.passed) {
            value = convert();
        } else {
            // Only VALUE and CUSTOM have a default; an empty one leaves value null and the field
            // untouched.
            String defaultTo = this.kind == Kind.VALUE ? this.option.defaultTo() : this.kind == Kind.CUSTOM ? this.custom.defaultTo() : "";
            if (defaultTo.length() == 0) {
                return;
            }

            if (this.kind == Kind.VALUE) {
                value = convertText(defaultTo);
                validate(value);
                // A default for a container option is wrapped in a one-element list or set,
                // matching the shape of a passed value.
                if (this.option.container() != Container.NONE) {
                    Collection<Object> values = this.option.container() == Container.LIST ? new List<>() : new LinkedHashSet<>();
                    values.add(value);
                    value = values;
                }
            } else {
                // A custom default goes to the converter as a single parameter, not split on
                // spaces.
                value = convertCustom(new String[]{defaultTo});
            }
        }

        this.value = value;
        // value is kept even when bound, but value() reads the field for bound options.
        if (this.bind) {
            try {
                // A converted object that does not fit the field's type surfaces here as
                // IllegalArgumentException and is wrapped.
                this.field.set(this.target, value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new CommandParserException("Unable to set option " + name() + " to the field " + this.field, e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert() {
        switch (this.kind) {
            case ENTRY:
                return this.occurrences.get(0);
            case FLAG:
                // a flag turns its boolean initial value over
                if (this.bind && (this.field.getType() == boolean.class || this.field.getType() == Boolean.class)) {
                    try {
                        Object initial = this.field.get(this.target);
                        return initial == null || !(Boolean) initial;
                    } catch (IllegalAccessException e) {
                        throw new CommandParserException("Unable to read the field " + this.field, e);
                    }
                }

                return Boolean.TRUE;
            case VALUE:
                if (this.option.container() == Container.NONE) {
                    // A single-value option has exactly one occurrence holding one text, ensured
                    // by its arity of 1 and the parser's repeat check.
                    Object value = convertText(this.occurrences.get(0)[0]);
                    validate(value);
                    return value;
                }

                // LIST keeps every value in order, duplicates included; any other container drops
                // duplicates but keeps first-seen order. E.g. '-x a b -x a' gives [a, b, a] or {a,
                // b}.
                Collection<Object> values = this.option.container() == Container.LIST ? new List<>() : new LinkedHashSet<>();
                for (String[] occurrence : this.occurrences) {
                    for (String text : occurrence) {
                        Object value = convertText(text);
                        validate(value);
                        values.add(value);
                    }
                }

                return values;
            case CUSTOM:
                // CUSTOM is not repeatable, so only the first occurrence exists.
                return convertCustom(this.occurrences.get(0));
            default:
                // A repeated dynamic option yields a list with one converted result per
                // occurrence.
                if (this.dynamic.repeated()) {
                    List repeated = new List<>(this.occurrences.size());
                    for (String[] occurrence : this.occurrences) {
                        repeated.add(convertDynamic(occurrence));
                    }

                    return repeated;
                }

                return convertDynamic(this.occurrences.get(0));
        }
    }

    private Object convertText(String text) {
        // When allowed words are declared, the text (uppercased first if asked) must be one of
        // them, and the uppercased text is what gets converted.
        String[] available = this.option.available().value();
        if (available.length > 0) {
            if (this.option.available().upper()) {
                text = text.toUpperCase();
            }

            if (!Arrays.asList(available).contains(text)) {
                throw new ParameterException("Invalid value of option " + name() + ": '" + text + "' is not one of " + String.join(", ", available));
            }
        }

        try {
            return this.option.type().char2Object(text);
        } catch (ParameterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParameterException("Invalid value of option " + name() + ": '" + text + "' is not a value of type " + this.option.type() + " (" + e.getMessage() + ")", e);
        }
    }

    private Object convertCustom(String[] params) {
        try {
            return this.converter.convert(name(), params);
        } catch (ParameterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParameterException("Invalid value of option " + name() + ": '" + String.join(" ", params) + "' (" + e.getMessage() + ")", e);
        }
    }

    private Object convertDynamic(String[] params) {
        Map<String, String> arguments = new DynamicParameter(this.dynamic.args()).convert(name(), params);

        if (!this.dynamic.arbitrary()) {
            Set<String> declared = new HashSet<>();
            for (String arg : this.dynamic.args()) {
                // An arg may be written 'key=text'; only the part before the first '=' is the key,
                // e.g. 'size=10' declares 'size'.
                int index = arg.indexOf('=');
                declared.add(index == -1 ? arg : arg.substring(0, index));
            }

            // Unless arbitrary keys are allowed, any keyword outside the declared set is rejected
            // before conversion.
            for (String key : arguments.keySet()) {
                if (!declared.contains(key)) {
                    throw new ParameterException("Invalid parameter " + name() + ": unexpected keyword argument '" + key + "'");
                }
            }
        }

        if (this.dynamicConverter == null) {
            return arguments;
        }

        try {
            return this.dynamicConverter.convert(name(), arguments);
        } catch (ParameterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParameterException("Invalid value of option " + name() + ": '" + String.join(" ", params) + "' (" + e.getMessage() + ")", e);
        }
    }

    private void validate(Object value) {
        // Each validator receives the option's main name for its messages.
        for (IValidator<Object> validator : this.validators) {
            validator.validate(name(), value);
        }
    }

    /**
     * The current value: the bound field's value, or the value kept by the parser.
     */
    @SuppressWarnings("unchecked")
    T value() {
        // For a bound option the field is the source, so later changes to the field show up here.
        if (this.bind) {
            try {
                return (T) this.field.get(this.target);
            } catch (IllegalAccessException e) {
                throw new CommandParserException("Unable to read the field " + this.field, e);
            }
        }

        return (T) this.value;
    }
}
