package edu.ixlaza.pmglab.container.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing. The shared {@link #INSTANCE} is raw so that it serves as an iterator of
 * any element type.
 */
public final class EmptyIterator<T> implements Iterator<T> {
    @SuppressWarnings("rawtypes")
    public static final EmptyIterator INSTANCE = new EmptyIterator<>();

    /**
     * Private so that INSTANCE is the only instance. It keeps no state, so one object serves every
     * caller.
     */
    private EmptyIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
