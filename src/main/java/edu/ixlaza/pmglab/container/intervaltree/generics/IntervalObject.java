package edu.ixlaza.pmglab.container.intervaltree.generics;

import edu.ixlaza.pmglab.container.interval.Interval;

/**
 * Pairs a closed interval with a payload. The payload may be null; the endpoints may not.
 */
class IntervalObject<K extends Comparable<K>, T> implements Comparable<IntervalObject<K, T>> {
    /**
     * Never compared or hashed; it is only read when matches are turned into payloads.
     */
    final T data;
    final Interval<K> interval;

    IntervalObject(K start, K end, T data) {
        // Endpoints are handed to Interval as given.
        this.interval = new Interval<>(start, end);
        this.data = data;
    }

    K start() {
        return this.interval.start();
    }

    K end() {
        return this.interval.end();
    }

    /**
     * Ordering depends on the interval only, so two objects with equal intervals compare as equal
     * whatever their data.
     */
    @Override
    public int compareTo(IntervalObject<K, T> o) {
        return this.interval.compareTo(o.interval);
    }
}
