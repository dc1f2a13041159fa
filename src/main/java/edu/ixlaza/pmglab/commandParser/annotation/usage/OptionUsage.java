package edu.ixlaza.pmglab.commandParser.annotation.usage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How an option is shown in the usage text. Options without it are not listed.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionUsage {
    /**
     * Lines of description.
     */
    String[] description() default {};

    /**
     * How the option is written, e.g. "--threads &lt;int&gt;"; empty shows its names.
     */
    String format() default "";

    /**
     * Only shown in the usage text; the value taken when the option is absent comes from
     * Option.defaultTo.
     */
    String defaultTo() default "";

    /**
     * Title of the group the option is listed under.
     */
    String group() default "";

    /**
     * Extra "key: value" entries listed with this option.
     */
    UsageItem[] item() default {};

    /**
     * Leaves the option out of the usage text.
     */
    boolean hidden() default false;
}
