/*
 * Passes each variant through unchanged, with no copy made, as the identity converter.
 */
package edu.ixlaza.pmglab.ccf.toolkit.converter;

import edu.ixlaza.pmglab.gtb.genome.Variant;

/**
 * Passes each variant on unchanged.
 */
public class Variant2Variant implements ILiteConverter<Variant, Variant> {
    @Override
    public Variant converter(Variant input) {
        return input;
    }
}
