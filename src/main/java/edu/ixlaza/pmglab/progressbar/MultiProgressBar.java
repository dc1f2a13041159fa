package edu.ixlaza.pmglab.progressbar;

import java.io.Closeable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Several progresses drawn on one line, redrawn in the background once a second until closed.
 * {@link #step(long...)} may be called from many threads.
 */
public class MultiProgressBar implements AutoCloseable, Closeable {
    private static final long REFRESH_MILLIS = 1000;

    final ProgressUpdateActions action;
    final ScheduledExecutorService scheduler;
    boolean closed = false;

    MultiProgressBar(ProgressRenderers renderers) {
        this.action = new ProgressUpdateActions(renderers, null);
        this.scheduler = ProgressBar.newScheduler();
        // The first redraw comes one second after construction, then one every second at a fixed
        // rate.
        this.scheduler.scheduleAtFixedRate(action, REFRESH_MILLIS, REFRESH_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Adds ns[i] steps to the i-th progress; one value per progress is needed.
     */
    public void step(long... ns) {
        action.step(ns);
    }

    /**
     * Stops the redrawing and draws the summary.
     */
    @Override
    public synchronized void close() {
        // Synchronized and idempotent, so a second close draws no second summary.
        if (closed) {
            return;
        }
        closed = true;

        // As in ProgressBar, shutting down and waiting up to 10 s lets the last scheduled frame
        // finish before the summary is drawn.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(REFRESH_MILLIS * 10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        action.stop();
        action.run();
    }

    public static class Builder {
        ProgressRenderers renderers;

        public Builder setRenderers(ProgressRenderers renderers) {
            this.renderers = renderers;
            return this;
        }

        public MultiProgressBar build() {
            // Without renderers set, the progresses are drawn as text.
            return new MultiProgressBar(renderers == null ? new TextProgressRenderers() : renderers);
        }
    }
}
