package edu.ixlaza.pmglab.pyserve;

/**
 * Failure of a PyServe connection or of a script run on the server.
 */
public class PyServeException extends Exception {
    /**
     * Used for size limits and for script errors reported by the server.
     */
    public PyServeException(String message) {
        super(message);
    }

    public PyServeException(Throwable cause) {
        super(cause);
    }
}
