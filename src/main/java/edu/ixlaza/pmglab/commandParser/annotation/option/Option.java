package edu.ixlaza.pmglab.commandParser.annotation.option;

import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.commandParser.validator.IValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option whose text value is parsed by a {@link FieldType}. A {@link FieldType#NULL} option is a
 * flag: it takes no value, and passing it turns the initial value of its boolean field over (so
 * {@code boolean check = true} with {@code --no-check} becomes false).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    /**
     * Names of the option, e.g. {"--output", "-o"}.
     */
    String[] names();

    /**
     * How the text value is parsed; FieldType.NULL makes the option a flag that takes no value.
     */
    FieldType type() default FieldType.string;

    /**
     * Takes all values up to the next option into a list or a set (the option may also be repeated).
     */
    Container container() default Container.NONE;

    /**
     * With false the value is kept by the parser only and the field is left untouched.
     */
    boolean bind() default true;

    /**
     * Validator classes for the value; the default empty array applies none.
     */
    Class<? extends IValidator>[] validator() default {};

    /**
     * Text of the value taken when the option is not passed; empty leaves the field initialiser.
     */
    String defaultTo() default "";

    /**
     * When true, leaving the option out fails parsing with a ParameterException.
     */
    boolean required() default false;

    /**
     * The values accepted, if restricted.
     */
    Available available() default @Available;
}
