package edu.ixlaza.pmglab.ccf.toolkit.annotator;

/**
 * Thrown when a database cannot be built or used.
 */
public class DatabaseException extends RuntimeException {
    /**
     * This is unchecked, so callers need not declare it.
     */
    public DatabaseException(String message) {
        super(message);
    }
}
