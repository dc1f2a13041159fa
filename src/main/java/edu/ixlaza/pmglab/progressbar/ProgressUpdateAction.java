/*
 * Drives one ProgressRenderer: callers advance the shared ProgressState with step, while run,
 * executed repeatedly as a Runnable, redraws the rendered text through the consumer. pause and
 * resume gate both counting and redrawing, and stop makes the next run write the renderer's final
 * summary and close the consumer.
 */
package edu.ixlaza.pmglab.progressbar;

import edu.ixlaza.pmglab.progressbar.console.ConsoleConsumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * It is used for control a {@link ProgressRenderer} to draw the progress to the screen.
 */
class ProgressUpdateAction implements Runnable {
    final ProgressState state;
    final ProgressRenderer renderer;
    final ProgressConsumer consumer;
    final AtomicBoolean alive = new AtomicBoolean(true);
    final AtomicBoolean pause = new AtomicBoolean(false);

    ProgressUpdateAction(ProgressState state, ProgressRenderer renderer, ProgressConsumer consumer) {
        this.state = state;
        this.renderer = renderer;
        // A null consumer falls back to console output, and the constructor draws once so a bar
        // appears before the first run.
        this.consumer = consumer == null ? new ConsoleConsumer() : consumer;
        refresh();
    }

    void step(long n) {
        if (!pause.get() && alive.get()) {
            state.step(n);
        }
    }

    void pause() {
        if (alive.get()) {
            pause.set(true);
        }
    }

    void resume() {
        if (alive.get()) {
            if (pause.get()) {
                pause.set(false);
                state.mark();
            }
        }
    }

    void refresh() {
        String rendered = renderer.render(state);
        state.mark();
        consumer.clear();
        consumer.accept(rendered);
    }

    @Override
    public void run() {
        if (!pause.get()) {
            refresh();
        }
        // After stop, this run still refreshes first when not paused, then clears that line and
        // writes the text from finish; because alive stays false, any later run repeats this.
        if (!alive.get()) {
            String renderer = this.renderer.finish(state);
            state.mark();
            consumer.clear();
            consumer.accept(renderer);
            consumer.close();
        }
    }

    public void stop() {
        alive.set(false);
    }

    public long get() {
        return state.getCurrentStep();
    }
}
