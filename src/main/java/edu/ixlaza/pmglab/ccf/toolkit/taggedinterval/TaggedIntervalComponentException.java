/*
 * Unchecked exception for the tagged-interval toolkit. Each constructor passes its message, cause
 * and flags unchanged to RuntimeException.
 */
package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

public class TaggedIntervalComponentException extends RuntimeException {
    public TaggedIntervalComponentException() {
    }

    public TaggedIntervalComponentException(String message) {
        super(message);
    }

    public TaggedIntervalComponentException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaggedIntervalComponentException(Throwable cause) {
        super(cause);
    }

    /**
     * This protected form lets subclasses turn off suppression or stack-trace capture.
     */
    protected TaggedIntervalComponentException(String message, Throwable cause,
                                          boolean enableSuppression,
                                          boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
