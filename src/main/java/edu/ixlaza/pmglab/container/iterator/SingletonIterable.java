package edu.ixlaza.pmglab.container.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterable of exactly one element; each of its iterators returns that element once.
 *
 * @param <T> the type of the element
 */
public class SingletonIterable<T> implements Iterable<T> {
    final T value;

    public SingletonIterable(T value) {
        this.value = value;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Each iterator has its own flag, so every call to iterator() returns the element once
            // more. A null value is returned like any other.
            boolean done;

            @Override
            public boolean hasNext() {
                return !this.done;
            }

            @Override
            public T next() {
                if (this.done) {
                    throw new NoSuchElementException();
                }
                this.done = true;
                return value;
            }
        };
    }
}
