/*
 * Implements IListener with one multi-counter progress bar: the first counter takes records read
 * and the second records written, each labelled with its configured name and unit. start builds
 * the bar, step forwards both counts and stop closes it, ignoring the totals. step or stop called
 * before start would find the bar null.
 */
package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

/**
 * Shows the numbers of records read and written on one progress bar.
 */
public class InputOutputListener<I, O> implements IListener<I, O> {
    final String inputName;
    final String inputUnit;
    final String outputName;
    final String outputUnit;
    /**
     * Volatile so concurrent step calls see the bar assigned in start.
     */
    volatile MultiProgressBar bar;

    public InputOutputListener() {
        this("Input", "records", "Output", "records");
    }

    public InputOutputListener(String inputName, String inputUnit, String outputName, String outputUnit) {
        this.inputName = inputName;
        this.inputUnit = inputUnit;
        this.outputName = outputName;
        this.outputUnit = outputUnit;
    }

    @Override
    public void start(I input, O output) {
        bar = new MultiProgressBar.Builder()
                .setRenderers(new TextProgressRenderers().add(inputName, inputUnit).add(outputName, outputUnit))
                .build();
    }

    @Override
    public void step(I input, O output, long inputs, long outputs) {
        // Both counts are passed even when zero, in the order inputs, then outputs, which matches
        // the order the renderers were added in start.
        bar.step(inputs, outputs);
    }

    @Override
    public void stop(I input, O output, long inputs, long outputs) {
        bar.close();
    }
}
