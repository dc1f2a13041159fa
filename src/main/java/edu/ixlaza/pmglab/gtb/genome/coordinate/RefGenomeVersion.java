package edu.ixlaza.pmglab.gtb.genome.coordinate;

import edu.ixlaza.pmglab.gtb.genome.coordinate.liftover.LiftOver;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Human reference genome assemblies.
 */
public enum RefGenomeVersion {
    hg18,
    hg19,
    hg38;

    /**
     * The liftover from this assembly to another, read from the UCSC chain file named like
     * "hg19ToHg38.over.chain.gz" (see {@link LiftOver#of(String)}).
     *
     * @param target the target assembly
     * @return {@link LiftOver#ITSELF} for the same assembly, otherwise the chain's liftover
     * @throws UncheckedIOException if the chain file cannot be found or read
     */
    public LiftOver to(RefGenomeVersion target) {
        // A null target is treated like this same assembly, and coordinates are kept unchanged.
        if (target == null || target == this) {
            return LiftOver.ITSELF;
        }

        // The target's first letter is upper-cased when joining the two names. For example, hg19
        // to hg38 gives "hg19ToHg38".
        String chain = name() + "To" + Character.toUpperCase(target.name().charAt(0)) + target.name().substring(1);
        try {
            return LiftOver.of(chain);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
