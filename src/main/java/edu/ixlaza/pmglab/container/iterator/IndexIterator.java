package edu.ixlaza.pmglab.container.iterator;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IIntFilter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the indexes 0 to size - 1 that pass a filter, in ascending order; a null filter
 * passes every index. It is its own {@link Iterable}, so it can be used once in a for-each loop.
 */
public class IndexIterator implements Iterator<Integer>, Iterable<Integer> {
    final int size;
    final IIntFilter filter;
    int pointer;
    /**
     * -1 means no pending index. Real indexes are never negative, and a size of zero or less
     * yields none.
     */
    int nextIndex = -1;

    public IndexIterator(int size, IIntFilter filter) {
        this.size = size;
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        while (this.nextIndex == -1 && this.pointer < this.size) {
            // Each index is tested once, whether it passes or not.
            int index = this.pointer++;
            if (this.filter == null || this.filter.filter(index)) {
                this.nextIndex = index;
            }
        }
        return this.nextIndex != -1;
    }

    @Override
    public Integer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = this.nextIndex;
        this.nextIndex = -1;
        return index;
    }

    @Override
    public Iterator<Integer> iterator() {
        // Returns itself, so a second for-each sees only what is left.
        return this;
    }
}
