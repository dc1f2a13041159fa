package edu.ixlaza.pmglab.objectpool;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * A thread-safe pool of reusable objects: {@link #borrowObject()} hands out an idle object, or a new one made by
 * the producer when none is idle, and {@link #returnObject(Object)} puts it back for the next borrower.
 *
 * @param <T> the type of the objects
 */
public class GenericObjectPool<T> {
    private final Producer<T> producer;
    private final ConcurrentLinkedDeque<T> idle = new ConcurrentLinkedDeque<>();

    public GenericObjectPool(Producer<T> producer) {
        this.producer = producer;
    }

    /**
     * Takes an idle object, or makes a new one.
     */
    public T borrowObject() {
        // pollFirst paired with addFirst makes reuse last-in, first-out, so the most recently
        // returned object goes out next. An empty deque gives null, and then the producer makes a
        // new object.
        T object = idle.pollFirst();
        return object == null ? producer.offer() : object;
    }

    /**
     * Gives an object back to the pool; {@code null} is ignored.
     */
    public void returnObject(T object) {
        if (object != null) {
            idle.addFirst(object);
        }
    }

    /**
     * Drops all idle objects.
     */
    public void clear() {
        idle.clear();
    }
}
