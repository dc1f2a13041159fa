package edu.ixlaza.pmglab.commandParser.annotation.option;

import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An option taking arguments like a function call: positional values and/or {@code key=value}
 * pairs, e.g. {@code --gty-qc keyword=DP rule=DP>=8}. Each declared argument is "name" (required)
 * or "name=default". Without a converter the field receives the {@code Map<String, String>} of
 * arguments.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicOption {
    /**
     * Names the option is recognised by.
     */
    String[] names();

    /**
     * Declared arguments: "name" must be given, while "name=default" is filled with its default
     * when left out.
     */
    String[] args() default {};

    /**
     * Converts the arguments; the interface itself means no converter.
     */
    Class<? extends IDynamicConverter> converter() default IDynamicConverter.class;

    /**
     * The option may be given several times; the field is a list of the converted values.
     */
    boolean repeated() default false;

    /**
     * Keyword arguments that are not declared are kept instead of refused.
     */
    boolean arbitrary() default false;
}
