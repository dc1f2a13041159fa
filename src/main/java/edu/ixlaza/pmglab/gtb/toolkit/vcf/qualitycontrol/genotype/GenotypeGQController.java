/*
 * Judges one genotype only by its GQ value against a fixed integer threshold; the genotype itself
 * is not read.
 */
package edu.ixlaza.pmglab.gtb.toolkit.vcf.qualitycontrol.genotype;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.gtb.genome.genotype.Genotype;

/**
 * Passes a genotype whose quality (GQ) is at least the threshold; a missing GQ passes.
 */
public class GenotypeGQController implements IGenotypeController {
    final int method;

    public GenotypeGQController(int method) {
        this.method = method;
    }

    @Override
    public boolean execute(Bytes GQ, Genotype genotype) {
        // An empty value, as given when the record has no GQ field, passes just like ".".
        if (GQ.length() == 0 || (GQ.length() == 1 && GQ.fastByteAt(0) == '.')) {
            return true;
        }

        // GQ is parsed as a float, so decimal values work: with threshold 30, "29.5" fails and
        // "30.0" passes.
        return GQ.toFloat() >= this.method;
    }

    @Override
    public String getKeyWord() {
        return "GQ";
    }

    @Override
    public String toString() {
        return "GQ >= " + this.method;
    }
}
