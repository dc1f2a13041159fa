package edu.ixlaza.pmglab.commandParser.annotation.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For a program reached indirectly, through a dispatcher that hands on the whole argument array:
 * when enabled, a first argument that is not an option of the program (its mode word) is skipped.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Indirect {
    // Off by default, so a leading word that is not an option is not skipped.
    boolean enable() default false;
}
