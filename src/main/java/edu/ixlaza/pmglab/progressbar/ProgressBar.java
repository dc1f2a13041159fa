package edu.ixlaza.pmglab.progressbar;

import edu.ixlaza.pmglab.progressbar.unit.IUnit;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A progress bar redrawn in the background once a second until it is closed; closing draws the
 * summary. {@link #step(long)} may be called from many threads.
 */
public class ProgressBar implements AutoCloseable, Closeable {
    private static final long REFRESH_MILLIS = 1000;

    final ProgressUpdateAction action;
    final ScheduledExecutorService scheduler;
    boolean closed = false;

    ProgressBar(ProgressState state, ProgressRenderer renderer) {
        this.action = new ProgressUpdateAction(state, renderer, null);
        this.scheduler = newScheduler();
        // The first frame comes one second after construction. Shutdown cancels periodic tasks by
        // default, so a bar closed sooner gets no scheduled frame.
        this.scheduler.scheduleAtFixedRate(action, REFRESH_MILLIS, REFRESH_MILLIS, TimeUnit.MILLISECONDS);
    }

    static ScheduledExecutorService newScheduler() {
        // A single thread, so two frames of one bar never overlap. A daemon thread, so a bar left
        // open does not keep the JVM alive. MultiProgressBar uses it too.
        return Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ProgressBar");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Adds n steps.
     */
    public void step(long n) {
        action.step(n);
    }

    /**
     * Stops the redrawing and draws the summary.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;

        // The last scheduled frame must be drawn before the summary, which closes the consumer.
        scheduler.shutdown();
        try {
            // Waits at most 10 s. On a timeout, or after an interrupt once the flag is restored,
            // the summary is still drawn.
            scheduler.awaitTermination(REFRESH_MILLIS * 10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        action.stop();
        action.run();
    }

    public static class Builder {
        ProgressRenderer renderer;
        long initialMax = -1;

        /**
         * Draws the bar as text, e.g. "Processed: 1,200 / 5,000 variants (24 %) ...".
         */
        public Builder setTextRenderer(String name, String unit) {
            // A null unit leaves the renderer without one.
            IUnit typedUnit = unit == null ? null : () -> unit;
            this.renderer = new TextProgressRenderer(name, typedUnit);
            return this;
        }

        /**
         * Sets the total number of steps; without it the bar shows a bare count.
         */
        public Builder setInitialMax(long max) {
            this.initialMax = max;
            return this;
        }

        public ProgressBar build() {
            // A start time of -1 means now. An unset max stays -1, the unknown total.
            return new ProgressBar(new ProgressState(initialMax, -1L),
                    renderer == null ? new TextProgressRenderer(null, null) : renderer);
        }
    }
}
