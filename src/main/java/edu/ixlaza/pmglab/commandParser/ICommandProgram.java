package edu.ixlaza.pmglab.commandParser;

import edu.ixlaza.pmglab.commandParser.exception.ParameterException;

/**
 * Base of a command-line program. The subclass declares its options as annotated fields (and
 * {@link edu.ixlaza.pmglab.commandParser.annotation.option.OptionBundle} objects) and describes
 * itself with {@link edu.ixlaza.pmglab.commandParser.annotation.usage.Parser}; {@link #parse} binds
 * the arguments to those fields. Field initialisers are the defaults.
 */
public abstract class ICommandProgram {
    /**
     * Parses the arguments into the annotated fields of this program.
     *
     * @throws ParameterException if the arguments are wrong; the message names the option
     */
    public CommandOptions parse(String... args) {
        // A new CommandParser is made on each call and handed this object, whose annotated fields
        // receive the parsed values.
        return new CommandParser(this).parse(args);
    }
}
