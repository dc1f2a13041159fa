package jep;

/**
 * Stand-in for jep's exception (jep's native library cannot be had here): a Python error raised in
 * the child process of {@link SharedInterpreter}, or a failure to reach that process.
 */
public class JepException extends RuntimeException {
    /**
     * A RuntimeException here; jep's JepException is a checked exception.
     */
    public JepException(String message) {
        super(message);
    }

    public JepException(Throwable cause) {
        super(cause);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }
}
