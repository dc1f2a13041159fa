package edu.ixlaza.pmglab.objectpool;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A sequence of reusable objects. {@link #require(int)} appends slots to the active sequence; the object of a
 * slot is made by the producer on its first access, so a large pool costs nothing for the slots never used
 * ({@link #isInit(int)} tells whether a slot's object exists). {@link #clear()} empties the sequence but keeps
 * every object made so far for the next {@code require}, including the ones taken with {@link #popFirst()}.
 * <p>Not thread-safe.
 *
 * @param <T> the type of the objects
 */
public class LinkedObjectPool<T> implements Iterable<T> {
    private final Producer<T> producer;
    /**
     * The active slots are cache[start, end). The objects outside that range are kept for reuse.
     */
    private Object[] cache = new Object[0];
    /**
     * Slots below start hold objects taken with popFirst. Slots from end up hold objects kept
     * after clear, or nulls that were never made.
     */
    private int start = 0;
    private int end = 0;

    public LinkedObjectPool(Producer<T> producer) {
        this.producer = producer;
    }

    /**
     * Appends {@code n} slots to the active sequence.
     */
    public LinkedObjectPool<T> require(int n) {
        if (n <= 0) {
            return this;
        }
        int newEnd = end + n;
        if (newEnd > cache.length) {
            // Grows to the larger of newEnd and 1.5 times the old length; for example, 10 slots
            // with newEnd 12 grow to 15. New slots are null, so their objects are made on first
            // access, and existing objects keep their slots.
            cache = Arrays.copyOf(cache, Math.max(newEnd, cache.length + (cache.length >> 1)));
        }
        end = newEnd;
        return this;
    }

    /**
     * @return the number of active slots
     */
    public int size() {
        return end - start;
    }

    /**
     * Whether the object of the active slot {@code index} has been made.
     */
    public boolean isInit(int index) {
        // The index is not checked and must be in [0, size()).
        return cache[start + index] != null;
    }

    /**
     * Gets the object of the active slot {@code index}, making it if needed.
     *
     * @throws IndexOutOfBoundsException if index is not in [0, size())
     */
    public T get(int index) {
        if (index < 0 || index >= end - start) {
            throw new IndexOutOfBoundsException("index " + index + " out of size " + (end - start));
        }
        return fastGet(index);
    }

    /**
     * Gets the object of the active slot {@code index}, making it if needed, without checking the index.
     */
    @SuppressWarnings("unchecked")
    public T fastGet(int index) {
        // The index is not checked. A negative index, or one past size(), reaches slots outside
        // the active range.
        Object object = cache[start + index];
        if (object == null) {
            object = producer.offer();
            cache[start + index] = object;
        }
        return (T) object;
    }

    /**
     * Takes the first active object out of the sequence.
     *
     * @throws IndexOutOfBoundsException if the sequence is empty
     */
    public T popFirst() {
        if (start == end) {
            throw new IndexOutOfBoundsException("The pool holds no active object");
        }
        T first = fastGet(0);
        // The object keeps its slot below start. clear() resets start to 0, so a later require
        // hands the same object out again, even while the popper still holds it.
        start++;
        return first;
    }

    /**
     * Sorts the active objects (all of them are made first).
     */
    @SuppressWarnings("unchecked")
    public void sort(Comparator<? super T> comparator) {
        for (int i = 0; i < end - start; i++) {
            // Every slot gets its object before sorting, so the comparator never receives null.
            fastGet(i);
        }
        Arrays.sort(cache, start, end, (Comparator<Object>) comparator);
    }

    /**
     * Empties the active sequence; all objects are kept for reuse.
     */
    public void clear() {
        // Objects stay in their slots, in sorted order if sort ran, and require reuses them from
        // slot 0.
        start = 0;
        end = 0;
    }

    /**
     * Empties the pool and drops all objects.
     */
    public void close() {
        cache = new Object[0];
        start = 0;
        end = 0;
    }

    /**
     * Iterates over the active objects that have been made; slots never accessed are skipped.
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            // The bounds are read on every call, so require, popFirst or clear during iteration
            // change what it visits.
            int index = next(0);

            private int next(int from) {
                while (from < end - start && !isInit(from)) {
                    from++;
                }
                return from;
            }

            @Override
            public boolean hasNext() {
                return index < end - start;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T object = fastGet(index);
                index = next(index + 1);
                return object;
            }
        };
    }
}
