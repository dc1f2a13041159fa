package edu.ixlaza.pmglab.container.indexable;

import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link LinkedSet} that many threads may read and extend at once. Every access locks the set
 * itself, so a caller can also hold that lock ({@code synchronized (set)}) to make a batch of
 * additions atomic. Elements are only ever appended here, and iteration runs over a snapshot.
 *
 * @param <T> the type of elements
 */
public class ConcurrentLinkedSet<T> extends LinkedSet<T> {
    public ConcurrentLinkedSet() {
        super();
    }

    @Override
    public synchronized boolean add(T value) {
        // The base add checks the map and then writes both structures. Without the lock, two
        // threads could take the same position.
        return super.add(value);
    }

    @Override
    public synchronized boolean addAll(T[] valuesToAdd) {
        // The whole batch runs under one lock, so other threads see none of it or all of it.
        return super.addAll(valuesToAdd);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends T> valuesToAdd) {
        return super.addAll(valuesToAdd);
    }

    @Override
    public synchronized int indexOf(T key) {
        return super.indexOf(key);
    }

    @Override
    public synchronized T valueOf(int index) {
        return super.valueOf(index);
    }

    @Override
    public synchronized boolean contains(Object o) {
        return super.contains(o);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // A snapshot: elements added while the caller iterates are not visited.
        return this.indexes.clone().iterator();
    }

    @Override
    public synchronized String toString() {
        return super.toString();
    }
}
