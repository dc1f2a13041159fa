package edu.ixlaza.pmglab.commandParser.annotation.rule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Counters in a chain: when every counter before the last holds, the last must hold too.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Chain {
    // Counters in order; only the last is enforced, and only when all earlier ones hold.
    Counter[] item();
}
