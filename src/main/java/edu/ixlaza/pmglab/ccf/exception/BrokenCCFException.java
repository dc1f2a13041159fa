package edu.ixlaza.pmglab.ccf.exception;

/**
 * A {@link BrokenCCFException} indicates a file that cannot be read as a valid CCF file.
 */
public class BrokenCCFException extends RuntimeException {
    /**
     * Carries no message or cause; prefer one of the other constructors so a broken file can be
     * told apart in logs.
     */
    public BrokenCCFException() {
    }

    public BrokenCCFException(String message) {
        super(message);
    }

    public BrokenCCFException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrokenCCFException(Throwable cause) {
        super(cause);
    }
}
