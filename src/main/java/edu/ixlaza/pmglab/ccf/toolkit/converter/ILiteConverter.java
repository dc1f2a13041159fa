package edu.ixlaza.pmglab.ccf.toolkit.converter;

import java.io.IOException;

/**
 * Turns one input record into at most one output record. It is called from several threads at
 * once.
 *
 * @param <I> input record type
 * @param <O> output record type
 */
@FunctionalInterface
public interface ILiteConverter<I, O> {
    /**
     * @return the output record; null writes nothing
     */
    O converter(I input) throws IOException;
}
