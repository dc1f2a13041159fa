package edu.ixlaza.pmglab.progressbar;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the steps of one progress and remembers the count and time of the last drawn frame, so
 * that renderers can tell the speed since then. Steps may come from many threads.
 */
public class ProgressState {
    final long maxStep;
    final long startTime;
    final long startStep;
    /**
     * Atomic, so concurrent step calls lose no counts.
     */
    final AtomicLong currentStep;
    /**
     * Volatile, so the drawing thread sees the values of the last mark.
     */
    volatile long lastStep;
    volatile long lastUpdateTime;

    /**
     * @param maxStep   the total number of steps, or -1 when it is not known
     * @param startTime the start time in milliseconds since the epoch, or -1 for now
     */
    public ProgressState(long maxStep, long startTime) {
        this.maxStep = maxStep;
        // Any negative start time means now, not only -1.
        this.startTime = startTime < 0 ? System.currentTimeMillis() : startTime;
        this.startStep = 0;
        this.currentStep = new AtomicLong(startStep);
        this.lastStep = startStep;
        // Until the first mark, speed is measured from the start.
        this.lastUpdateTime = this.startTime;
    }

    public void step(long n) {
        // The count is not bounded by maxStep, and a negative n lowers it.
        currentStep.addAndGet(n);
    }

    /**
     * Remembers the current count and time as those of the last frame.
     */
    public void mark() {
        lastStep = currentStep.get();
        lastUpdateTime = System.currentTimeMillis();
    }

    public long getCurrentStep() {
        return currentStep.get();
    }

    public long getLastStep() {
        return lastStep;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getMaxStep() {
        return maxStep;
    }

    public long getStarStep() {
        return startStep;
    }

    public long getStartTime() {
        return startTime;
    }
}
