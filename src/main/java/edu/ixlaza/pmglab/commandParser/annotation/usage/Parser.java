package edu.ixlaza.pmglab.commandParser.annotation.usage;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IObjectObjectFilter;
import edu.ixlaza.pmglab.commandParser.annotation.option.Indirect;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the command line of an {@link edu.ixlaza.pmglab.commandParser.ICommandProgram}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parser {
    /**
     * The usage line, e.g. "ld &lt;input&gt; [options]".
     */
    String usage() default "";

    /**
     * Extra "key: value" entries of the usage text, each value on its own line.
     */
    UsageItem[] usage_item() default {};

    /**
     * Filters ({@code IObjectObjectFilter<CommandOptions, CommandOption<?>>}) deciding which options
     * the parsing summary shows.
     */
    Class<? extends IObjectObjectFilter>[] summary_filter() default {};

    /**
     * Rules the passed options must satisfy.
     */
    Rule[] rule() default {};

    /**
     * Classes whose static annotated fields are options of the program too.
     */
    Class<?>[] delegation() default {};

    /**
     * Disabled by default; enable it for a program reached through a dispatcher that passes on the
     * whole argument array with its mode word first.
     */
    Indirect indirect() default @Indirect;
}
