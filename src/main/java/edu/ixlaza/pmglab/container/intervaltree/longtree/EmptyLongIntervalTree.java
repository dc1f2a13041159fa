/*
 * Stands in for a tree with no intervals. Every test returns false, size is zero, iteration yields
 * nothing, and the list and endpoint queries return null. LongIntervalTree.Builder.build hands out
 * INSTANCE whenever nothing was added, because LongIntervalNode rejects an empty list, so one
 * shared value serves every empty tree. Callers holding a tree from the builder must be ready for
 * null here, where ImplLongIntervalTree returns List.EMPTY() on no match.
 */
package edu.ixlaza.pmglab.container.intervaltree.longtree;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enums cannot take type parameters, so this implements the raw LongIntervalTree. The builder
 * returns INSTANCE as a LongIntervalTree<T> of any T through an unchecked conversion, and no T
 * ever comes out of it.
 */
enum EmptyLongIntervalTree implements LongIntervalTree {
    INSTANCE;

    @Override
    public boolean contains(long pos) {
        return false;
    }

    @Override
    public boolean contains(long start, long end) {
        return false;
    }

    @Override
    public boolean overlaps(final long start,
                            final long end) {
        return false;
    }

    @Override
    public Object getSingletonContains(final long pos) {
        return null;
    }

    @Override
    public List<?> getContains(final long pos) {
        return null;
    }

    @Override
    public List<?> getContains(final long start,
                               final long end) {
        return null;
    }

    @Override
    public List<?> getOverlaps(final long start,
                               final long end) {
        return null;
    }

    @Override
    public List<LongIntervalObject<?>> getIntervalContains(final long pos) {
        return null;
    }

    @Override
    public List<LongIntervalObject<?>> getIntervalContains(final long start,
                                                           final long end) {
        return null;
    }

    @Override
    public List<LongIntervalObject<?>> getIntervalOverlaps(final long start,
                                                           final long end) {
        return null;
    }

    @Override
    public LongInterval getEndpoint() {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator<LongIntervalObject<?>> iterator() {
        return new Iterator<LongIntervalObject<?>>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public LongIntervalObject<?> next() {
                // Because hasNext is always false, next follows the Iterator contract and throws
                // instead of returning a value.
                throw new NoSuchElementException();
            }
        };
    }

    @Override
    public String toString() {
        return "";
    }
}
