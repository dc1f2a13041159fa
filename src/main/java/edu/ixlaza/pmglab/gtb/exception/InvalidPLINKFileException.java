package edu.ixlaza.pmglab.gtb.exception;

/**
 * Thrown on a malformed or incomplete PLINK file set.
 */
public class InvalidPLINKFileException extends GTBComponentException {
    /**
     * Carries a message only; no cause is attached.
     */
    public InvalidPLINKFileException(String message) {
        super(message);
    }
}
