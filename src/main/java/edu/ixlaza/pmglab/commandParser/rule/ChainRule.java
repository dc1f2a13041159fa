package edu.ixlaza.pmglab.commandParser.rule;

import edu.ixlaza.pmglab.commandParser.CommandOptions;

/**
 * A chain of conditions: when every rule before the last holds, the last must hold too. With two
 * rules this reads "if the first, then the second"; the chain holds as soon as one condition fails.
 */
public class ChainRule implements IRule {
    final IRule[] rules;

    public ChainRule(IRule[] rules) {
        this.rules = rules;
    }

    @Override
    public boolean filter(CommandOptions options) {
        // A failing condition before the last makes the chain hold without testing the last rule.
        for (int i = 0; i < this.rules.length - 1; i++) {
            if (!this.rules[i].filter(options)) {
                return true;
            }
        }

        // An empty chain holds; with one rule, that rule alone must hold.
        return this.rules.length == 0 || this.rules[this.rules.length - 1].filter(options);
    }
}
