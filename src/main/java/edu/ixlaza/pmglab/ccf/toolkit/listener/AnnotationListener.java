package edu.ixlaza.pmglab.ccf.toolkit.listener;

import edu.ixlaza.pmglab.ccf.toolkit.annotator.DatabaseBatch;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.progressbar.MultiProgressBar;
import edu.ixlaza.pmglab.progressbar.TextProgressRenderers;

import java.io.File;

/**
 * Shows, for each batch, the numbers of records read and written on one progress bar.
 */
public class AnnotationListener<T> implements IAnnotationListener<T> {
    final String name;
    final String unit;
    /**
     * Volatile so a bar created in startBatch is visible to the threads that call stepBatch.
     */
    volatile MultiProgressBar bar;

    public AnnotationListener() {
        this("Annotated", "records");
    }

    /**
     * @param name label of the records written
     * @param unit unit of the records
     */
    public AnnotationListener(String name, String unit) {
        this.name = name;
        this.unit = unit;
    }

    @Override
    public void start(List<DatabaseBatch<T>> batches, File output) {
    }

    @Override
    public void startBatch(DatabaseBatch<T> batch, File output) {
        // A new bar is made for each batch. The first counter is always labelled "Input"; both
        // counters use the same unit.
        bar = new MultiProgressBar.Builder()
                .setRenderers(new TextProgressRenderers().add("Input", unit).add(name, unit))
                .build();
    }

    @Override
    public void stepBatch(DatabaseBatch<T> batch, File output, long reads, long writes) {
        bar.step(reads, writes);
    }

    @Override
    public void stopBatch(DatabaseBatch<T> batch, File output, long reads, long writes) {
        // The totals are not used here, since the bar has already counted every step.
        bar.close();
    }

    @Override
    public void stop(List<DatabaseBatch<T>> batches, File output) {
    }
}
