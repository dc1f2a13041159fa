package edu.ixlaza.pmglab.commandParser.annotation.usage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A "key: value" entry of the usage text; each value is a line.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface UsageItem {
    // Shown before the colon; each entry of value is printed as a separate line.
    String key();

    String[] value() default {};
}
