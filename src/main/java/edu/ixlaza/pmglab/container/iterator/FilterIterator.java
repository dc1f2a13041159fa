package edu.ixlaza.pmglab.container.iterator;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of a source that pass a filter, in source order. A null filter
 * passes every element.
 *
 * @param <T> the type of elements
 */
public class FilterIterator<T> implements Iterator<T> {
    final Iterator<T> source;
    final IFilter<T> filter;
    T nextValue;
    /**
     * A separate flag, not a null test, marks a held element, so a null element that passes is
     * still returned.
     */
    boolean ready;

    public FilterIterator(Iterable<T> source, IFilter<T> filter) {
        this.source = source.iterator();
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        // Looks ahead for the next passing element once, so repeated calls do not skip any.
        while (!this.ready && this.source.hasNext()) {
            T value = this.source.next();
            if (this.filter == null || this.filter.filter(value)) {
                this.nextValue = value;
                this.ready = true;
            }
        }
        return this.ready;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Reset before returning so the next hasNext looks further. Clearing nextValue drops the
        // reference to the handed-out element.
        this.ready = false;
        T value = this.nextValue;
        this.nextValue = null;
        return value;
    }
}
