package edu.ixlaza.pmglab.gtb.genome.genotype;

/**
 * Thrown when a genotype cannot be encoded or decoded with the genotype coding table.
 */
public class GenotypeCodingException extends RuntimeException {
    /**
     * It is unchecked, so methods that throw it do not declare it.
     */
    public GenotypeCodingException(String message) {
        super(message);
    }
}
