package edu.ixlaza.pmglab.commandParser.annotation.option;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option whose values are converted by its own converter.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomOption {
    /**
     * Names the option is recognised by, e.g. {"--sep", "-s"}.
     */
    String[] names();

    /**
     * Instantiated as IConverter describes: an enum by its first constant, otherwise by a
     * no-argument constructor.
     */
    Class<? extends IConverter> converter();

    /**
     * Number of values taken; -1 takes all values up to the next option.
     */
    int arity() default 1;

    /**
     * Text of the value taken when the option is not passed; empty leaves the field initialiser.
     */
    String defaultTo() default "";
}
