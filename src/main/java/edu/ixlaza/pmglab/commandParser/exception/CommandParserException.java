package edu.ixlaza.pmglab.commandParser.exception;

/**
 * Thrown when a program declares its options wrongly (not when a user passes wrong arguments).
 */
public class CommandParserException extends RuntimeException {
    /**
     * For errors in the program's own declarations, never in what the user passed.
     */
    public CommandParserException(String message) {
        super(message);
    }

    public CommandParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
