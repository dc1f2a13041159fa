package edu.ixlaza.pmglab.commandParser.annotation.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts the values of an {@link Option} to a list; an empty list accepts any value.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Available {
    // Accepted values; the default empty array lets any value through.
    String[] value() default {};

    /**
     * Compare (and keep) the value in upper case.
     */
    boolean upper() default false;
}
