/*
 * Implements ISortListener with one bar field reused for two phases. The crude-index phase creates
 * a bar labelled indexName, steps it per batch of records indexed and closes it. The sort phase
 * then replaces it with a bar labelled sortName. Each phase's start must come before its steps and
 * its stop.
 */
package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.progressbar.ProgressBar;

/**
 * Shows the number of records indexed, then the number of records sorted, on progress bars.
 */
public class SortListener<I, O> implements ISortListener<I, O> {
    final String indexName;
    final String sortName;
    final String unit;
    /**
     * Volatile so threads calling crudeIndex or sort see the bar assigned by the matching start
     * call.
     */
    volatile ProgressBar bar;

    public SortListener() {
        this("Crude Indexed", "Sorted", "records");
    }

    public SortListener(String indexName, String sortName, String unit) {
        this.indexName = indexName;
        this.sortName = sortName;
        this.unit = unit;
    }

    @Override
    public void startCrudeIndex(I input) {
        bar = new ProgressBar.Builder().setTextRenderer(indexName, unit).build();
    }

    @Override
    public void crudeIndex(I input, long records) {
        bar.step(records);
    }

    @Override
    public void stopCrudeIndex(I input) {
        bar.close();
    }

    @Override
    public void startSort(I input, O output) {
        // Replaces the index-phase bar, which stopCrudeIndex has closed when the phases run in
        // order.
        bar = new ProgressBar.Builder().setTextRenderer(sortName, unit).build();
    }

    @Override
    public void sort(I input, O output, long records) {
        bar.step(records);
    }

    @Override
    public void stopSort(I input, O output) {
        bar.close();
    }
}
