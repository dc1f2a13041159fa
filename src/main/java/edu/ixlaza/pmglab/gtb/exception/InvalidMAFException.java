package edu.ixlaza.pmglab.gtb.exception;

/**
 * Thrown on a malformed MAF (mutation annotation format) file.
 */
public class InvalidMAFException extends GTBComponentException {
    public InvalidMAFException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the trace.
     */
    public InvalidMAFException(String message, Throwable cause) {
        super(message, cause);
    }
}
