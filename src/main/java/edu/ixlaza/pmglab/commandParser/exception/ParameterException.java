package edu.ixlaza.pmglab.commandParser.exception;

/**
 * Thrown when the command-line arguments are wrong: a missing required option, a value that cannot
 * be converted, or one refused by a validator or a rule. The message names the option.
 */
public class ParameterException extends RuntimeException {
    /**
     * The message should name the option whose arguments are wrong.
     */
    public ParameterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, e.g. a failed conversion.
     */
    public ParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
