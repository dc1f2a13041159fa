package edu.ixlaza.pmglab.commandParser.annotation.rule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds when the number of the given options that are passed compares to {@link #count()} as
 * {@link #rule()} says; by default exactly one of them must be passed.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Counter {
    String[] item();

    // How the passed count compares with count(); AT_LEAST with count 2 needs two or more of the
    // items passed.
    Type rule() default Type.EQUAL;

    // With the default EQUAL rule, 1 means exactly one of the items.
    int count() default 1;

    /**
     * Message when the rule does not hold; empty gives a generated one.
     */
    String description() default "";

    enum Type {
        EQUAL,
        AT_LEAST,
        AT_MOST
    }
}
