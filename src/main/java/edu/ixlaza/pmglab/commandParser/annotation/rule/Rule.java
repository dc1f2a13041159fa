/*
 * Lists of counter, functional and chain rules that a Parser checks together; each list is empty
 * by default, which adds no constraint.
 */
package edu.ixlaza.pmglab.commandParser.annotation.rule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rules of a {@link edu.ixlaza.pmglab.commandParser.annotation.usage.Parser}; all must hold.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Rule {
    Counter[] counter() default {};

    Functional[] function() default {};

    Chain[] chain() default {};
}
