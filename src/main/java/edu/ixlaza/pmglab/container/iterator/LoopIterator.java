package edu.ixlaza.pmglab.container.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of a source again and again: after the last element it starts over
 * from the first, so it never ends unless the source is empty.
 *
 * @param <T> the type of elements
 */
public class LoopIterator<T> implements Iterator<T> {
    final Iterable<T> source;
    Iterator<T> current;

    public LoopIterator(Iterable<T> source) {
        this.source = source;
        this.current = source.iterator();
    }

    @Override
    public boolean hasNext() {
        if (!this.current.hasNext()) {
            // A fresh iterator each round. For an empty source the new one is empty too, so
            // hasNext returns false instead of looping.
            this.current = this.source.iterator();
        }
        return this.current.hasNext();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return this.current.next();
    }
}
