package edu.ixlaza.pmglab.gtb.command.input;

import edu.ixlaza.pmglab.ccf.toolkit.input.InputOption;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;

import java.util.function.Function;

/**
 * The inputs of a variant command with the conversion of their records to variants and the
 * individuals selected for the genotypes (null for all).
 *
 * @param <R> the records of the inputs
 * @param <I> the inputs
 */
public class StandardVariantInputCommandOptions<R, I extends InputOption<R, ?, ?>> {
    final Function<R, Variant> converter;
    final IndexableSet<String> individuals;
    final List<I> inputs = new List<>();

    /**
     * A null individuals set means every individual in the inputs is kept.
     */
    public StandardVariantInputCommandOptions(Function<R, Variant> converter, IndexableSet<String> individuals) {
        this.converter = converter;
        this.individuals = individuals;
    }

    public StandardVariantInputCommandOptions<R, I> addInput(I input) {
        // A null input is dropped without error, so the input list holds only non-null entries.
        // Returns this so several inputs can be added in one chained expression.
        if (input != null) {
            this.inputs.add(input);
        }
        return this;
    }
}
