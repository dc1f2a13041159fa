package edu.ixlaza.pmglab.commandParser.rule;

import edu.ixlaza.pmglab.commandParser.CommandOptions;

/**
 * A rule that the parsed options must satisfy. When it does not, parsing fails with a
 * {@link edu.ixlaza.pmglab.commandParser.exception.ParameterException} whose message is the rule's
 * {@link #toString()}.
 */
@FunctionalInterface
public interface IRule {
    /**
     * @return whether the options satisfy the rule
     */
    boolean filter(CommandOptions options);
}
