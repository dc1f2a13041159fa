package edu.ixlaza.pmglab.gtb.exception;

/**
 * Thrown on an invalid or duplicated individual name.
 */
public class InvalidIndividualException extends GTBComponentException {
    /**
     * Passes the message to GTBComponentException with no cause.
     */
    public InvalidIndividualException(String message) {
        super(message);
    }
}
