/*
 * Builds a single-counter progress bar in start, advances it by the records read in each step and
 * closes it in stop; the counts of records written are ignored. start must come before step or
 * stop, since until then the bar is null.
 */
package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.progressbar.ProgressBar;

/**
 * Shows the number of records read on a progress bar.
 */
public class InputListener<I, O> implements IListener<I, O> {
    final String name;
    final String unit;
    /**
     * Volatile so threads calling step at the same time see the bar assigned in start.
     */
    volatile ProgressBar bar;

    public InputListener() {
        this("Input", "records");
    }

    public InputListener(String name, String unit) {
        this.name = name;
        this.unit = unit;
    }

    @Override
    public void start(I input, O output) {
        bar = new ProgressBar.Builder().setTextRenderer(name, unit).build();
    }

    @Override
    public void step(I input, O output, long inputs, long outputs) {
        if (inputs != 0) {
            bar.step(inputs);
        }
    }

    @Override
    public void stop(I input, O output, long inputs, long outputs) {
        bar.close();
    }
}
