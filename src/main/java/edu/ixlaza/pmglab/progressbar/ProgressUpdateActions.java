/*
 * Multi-bar counterpart of the single-bar update action: it keeps one ProgressState per bar of a
 * ProgressRenderers and redraws all of them as one line on each run. The state count is fixed from
 * renderer.numOfRenders() at construction, so every bar must be added to the renderer before this
 * object is built. step, pause, resume, stop and run follow the same alive and pause rules as the
 * single version, applied to every state.
 */
package edu.ixlaza.pmglab.progressbar;

import edu.ixlaza.pmglab.progressbar.console.ConsoleConsumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * It is used for control a {@link ProgressRenderers} to draw the progress to the screen.
 */
class ProgressUpdateActions implements Runnable {
    final ProgressState[] states;
    final ProgressRenderers renderer;
    final ProgressConsumer consumer;
    final AtomicBoolean alive = new AtomicBoolean(true);
    final AtomicBoolean pause = new AtomicBoolean(false);

    ProgressUpdateActions(ProgressRenderers renderer, ProgressConsumer consumer) {
        this.states = new ProgressState[renderer.numOfRenders()];
        for (int i = 0; i < this.states.length; i++) {
            // Each state starts from (-1, -1); the text renderer shows a bar whose max step is -1
            // without a total or percentage.
            this.states[i] = new ProgressState(-1L, -1L);
        }
        this.renderer = renderer;
        this.consumer = consumer == null ? new ConsoleConsumer() : consumer;
        refresh();
    }

    /**
     * ns is matched to states by index, so it needs at least one value per state, and any extra
     * values are ignored; a call made while paused or stopped drops all the counts.
     */
    void step(long... ns) {
        if (!pause.get() && alive.get()) {
            for (int i = 0; i < states.length; i++) {
                states[i].step(ns[i]);
            }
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
                for (ProgressState state : states) {
                    state.mark();
                }
            }
        }
    }

    void refresh() {
        String rendered = renderer.render(states);
        for (ProgressState state : states) {
            state.mark();
        }
        consumer.clear();
        consumer.accept(rendered);
    }

    @Override
    public void run() {
        if (!pause.get()) {
            refresh();
        }
        if (!alive.get()) {
            String renderer = this.renderer.finish(this.states);
            for (ProgressState state : states) {
                state.mark();
            }
            consumer.clear();
            consumer.accept(renderer);
            consumer.close();
        }
    }

    public void stop() {
        alive.set(false);
    }

    public long[] get() {
        long[] returns = new long[states.length];
        for (int i = 0; i < states.length; i++) {
            returns[i] = states[i].getCurrentStep();
        }

        return returns;
    }
}
