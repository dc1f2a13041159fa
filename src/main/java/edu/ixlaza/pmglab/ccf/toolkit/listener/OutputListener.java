/*
 * Builds a fixed "Output" records bar in start, advances it by the records written in each step
 * and closes it in stop. Counts of records read are ignored.
 */
package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.progressbar.ProgressBar;

/**
 * Shows the number of records written on a progress bar.
 */
public class OutputListener<I, O> implements IListener<I, O> {
    volatile ProgressBar bar;

    @Override
    public void start(I input, O output) {
        bar = new ProgressBar.Builder().setTextRenderer("Output", "records").build();
    }

    @Override
    public void step(I input, O output, long inputs, long outputs) {
        // A batch that wrote nothing leaves the bar untouched.
        if (outputs != 0) {
            bar.step(outputs);
        }
    }

    @Override
    public void stop(I input, O output, long inputs, long outputs) {
        bar.close();
    }
}
