package edu.ixlaza.pmglab.executor;

import edu.ixlaza.pmglab.executor.track.ITrack;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values shared by the tasks of one executor, keyed by any object (a name or a class). What a task
 * puts here is read by the tasks after it and by the executor's {@code getParam}. Safe to use from the
 * threads of a {@link ThreadQueue}.
 */
public class Context {
    /**
     * Each put and get is atomic; HashMap allows null keys and values, so get returns null both
     * for a missing key and a stored null.
     */
    private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<>());
    /**
     * Volatile so a tracker set on one thread is seen by tasks on others.
     */
    private volatile ITrack tracker;

    /**
     * Only classes in this package create a context.
     */
    Context() {
    }

    public void put(Object key, Object value) {
        this.values.put(key, value);
    }

    /**
     * @return the value stored under the key, or null
     */
    public Object get(Object key) {
        return this.values.get(key);
    }

    /**
     * @return the value stored under the key as the type the caller expects, or null
     */
    @SuppressWarnings("unchecked")
    public <T> T cast(Object key) {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // uses the value.
        return (T) this.values.get(key);
    }

    /**
     * @return the tracker of finished tasks, or null when none was set
     */
    public ITrack getTracker() {
        return this.tracker;
    }

    public void setTracker(ITrack tracker) {
        this.tracker = tracker;
    }
}
