package edu.ixlaza.pmglab.gtb.exception;

/**
 * Unchecked exception for invalid GTB components (variants, alleles, genotypes, files).
 */
public class GTBComponentException extends RuntimeException {
    /**
     * The no-argument form leaves both message and cause null.
     */
    public GTBComponentException() {
        super();
    }

    public GTBComponentException(String message) {
        super(message);
    }

    public GTBComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
