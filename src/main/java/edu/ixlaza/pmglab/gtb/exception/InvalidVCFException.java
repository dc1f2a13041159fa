package edu.ixlaza.pmglab.gtb.exception;

/**
 * Thrown on a malformed VCF file or record.
 */
public class InvalidVCFException extends GTBComponentException {
    /**
     * Unchecked, so callers need not declare it in throws.
     */
    public InvalidVCFException(String message) {
        super(message);
    }
}
