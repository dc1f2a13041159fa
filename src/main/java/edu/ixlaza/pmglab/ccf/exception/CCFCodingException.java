package edu.ixlaza.pmglab.ccf.exception;

/**
 * Thrown when a value cannot be encoded into, or decoded from, its CCF byte form.
 */
public class CCFCodingException extends RuntimeException {
    /**
     * Unchecked, so coding errors pass through callers without throws clauses.
     */
    public CCFCodingException() {
        super();
    }

    public CCFCodingException(String message) {
        super(message);
    }
}
