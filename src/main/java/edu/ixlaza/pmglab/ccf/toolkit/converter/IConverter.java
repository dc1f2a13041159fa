package edu.ixlaza.pmglab.ccf.toolkit.converter;

import java.io.IOException;

/**
 * Turns one input record into any number of output records, with access to the input and output
 * options. It is called from several threads at once.
 *
 * @param <I>  input record type
 * @param <IO> input option type
 * @param <O>  output record type
 * @param <OO> output option type
 */
@FunctionalInterface
public interface IConverter<I, IO, O, OO> {
    /**
     * @param input        the input record
     * @param inputOption  the input it was read from
     * @param pointer      record index of the input record (-1 when unknown)
     * @param outputOption the output the records go to
     * @return the output records; null or empty writes nothing
     */
    Iterable<O> converter(I input, IO inputOption, long pointer, OO outputOption) throws IOException;
}
