package edu.ixlaza.pmglab.ccf.exception;

/**
 * Thrown when a component of a CCF file (chunk, field group, block) is missing, duplicated or
 * inconsistent.
 */
public class CCFComponentException extends RuntimeException {
    /**
     * Unchecked, so component errors pass through callers without throws clauses.
     */
    public CCFComponentException(String message) {
        super(message);
    }
}
