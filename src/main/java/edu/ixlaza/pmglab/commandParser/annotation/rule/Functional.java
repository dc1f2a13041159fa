package edu.ixlaza.pmglab.commandParser.annotation.rule;

import edu.ixlaza.pmglab.commandParser.rule.IRule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rules given as {@link IRule} classes (an enum by its first constant, a class by its no-argument
 * constructor); the message of a refusal is the rule's toString.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Functional {
    // Each class must be an enum or have a no-argument constructor; a refusal reports its
    // toString.
    Class<? extends IRule>[] item();
}
