package edu.ixlaza.pmglab.ccf.exception;

/**
 * Thrown when the fields found in an input do not match the fields required.
 */
public class InvalidFieldException extends RuntimeException {
    /**
     * Unchecked, so field mismatches pass through callers without throws clauses.
     */
    public InvalidFieldException(String message) {
        super(message);
    }
}
