package edu.ixlaza.pmglab.container.intervaltree.inttree;

import edu.ixlaza.pmglab.container.interval.IntInterval;

/**
 * Pairs a closed int interval with a payload. The payload may be null; the interval may not.
 */
class IntIntervalObject<T> implements Comparable<IntIntervalObject<T>> {
    final T data;
    final IntInterval interval;

    IntIntervalObject(IntInterval interval, T data) {
        // Stored as given with no null check; Builder.add(IntInterval, T) rejects a null interval
        // before calling this.
        this.interval = interval;
        this.data = data;
    }

    int start() {
        return this.interval.start();
    }

    int end() {
        return this.interval.end();
    }

    @Override
    public int compareTo(IntIntervalObject<T> o) {
        return this.interval.compareTo(o.interval);
    }
}
