/*
 * Backs a non-empty interval tree. The constructor copies the given objects into its own list and
 * builds one fixed LongIntervalNode hierarchy over them. Each query first runs the cheap boolean
 * test on the root and normalizes degenerate ranges: a zero-width range becomes a point test, and
 * a reversed range matches nothing. The root then collects matches into a fresh list, which is
 * sorted by interval before it is returned or mapped to payloads. Iteration and size use the
 * copied list, so they show objects in insertion order, duplicates included.
 */
package edu.ixlaza.pmglab.container.intervaltree.longtree;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;

import java.util.Iterator;

class ImplLongIntervalTree<T> implements LongIntervalTree<T> {
    final LongIntervalNode<T> root;
    final List<LongIntervalObject<T>> objects = new List<>();

    /**
     * Copying means later Builder.add calls do not reach this tree. The list is never empty here,
     * because Builder.build returns the empty singleton instead, and LongIntervalNode throws
     * IllegalArgumentException on an empty list.
     */
    public ImplLongIntervalTree(List<LongIntervalObject<T>> objects) {
        for (LongIntervalObject<T> object : objects) {
            this.objects.add(object);
        }

        this.root = new LongIntervalNode<>(this.objects);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        this.root.print(builder, "", "");
        return builder.toString();
    }

    @Override
    public Iterator<LongIntervalObject<T>> iterator() {
        return this.objects.iterator();
    }

    @Override
    public boolean contains(long pos) {
        return root.contains(pos);
    }

    @Override
    public boolean contains(long start, long end) {
        // A range whose start equals its end is treated as that single position, so [7, 7] asks
        // the same as contains(7). A start greater than end is rejected here, so the nodes never
        // receive a reversed range.
        if (start == end) {
            return this.contains(start);
        }

        if (start > end) {
            return false;
        }

        return root.contains(start, end);
    }

    @Override
    public boolean overlaps(final long start,
                            final long end) {
        if (start == end) {
            return this.contains(start);
        }

        if (start > end) {
            return false;
        }

        return root.overlaps(start, end);
    }

    @Override
    public T getSingletonContains(final long pos) {
        // The root is searched only when the point test succeeds. The object returned is the first
        // match met going from the root down, in each node's sorted order.
        if (this.contains(pos)) {
            return root.collectSingletonContains(pos).data;
        }

        return null;
    }

    @Override
    public List<T> getContains(final long pos) {
        // The boolean test lets a miss return List.EMPTY() without allocating. Nodes append
        // matches in visit order (local objects, then a child), so the sort puts them into
        // LongIntervalObject order before apply maps each one to its data.
        if (this.contains(pos)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectContains(pos, container);
            if (container.size() > 0) {
                container.sort();
                return container.apply(LongIntervalObject::data);
            }
        }
        return List.EMPTY();
    }

    @Override
    public List<T> getContains(final long start,
                               final long end) {
        if (this.contains(start, end)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectContains(start, end, container);
            if (container.size() > 0) {
                container.sort();
                return container.apply(LongIntervalObject::data);
            }
        }
        return List.EMPTY();
    }

    @Override
    public List<T> getOverlaps(final long start,
                               final long end) {
        if (this.overlaps(start, end)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectOverlaps(start, end, container);
            if (container.size() > 0) {
                container.sort();
                return container.apply(LongIntervalObject::data);
            }
        }
        return List.EMPTY();
    }

    @Override
    public List<LongIntervalObject<T>> getIntervalContains(final long pos) {
        if (this.contains(pos)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectContains(pos, container);
            if (container.size() > 0) {
                container.sort();
                // The fresh collection list is returned as is, so each call gets its own list of
                // the tree's objects.
                return container;
            }
        }
        return List.EMPTY();
    }

    @Override
    public List<LongIntervalObject<T>> getIntervalContains(final long start,
                                                           final long end) {
        if (this.contains(start, end)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectContains(start, end, container);
            if (container.size() > 0) {
                container.sort();
                return container;
            }
        }
        return List.EMPTY();
    }

    @Override
    public List<LongIntervalObject<T>> getIntervalOverlaps(final long start,
                                                           final long end) {
        if (this.overlaps(start, end)) {
            List<LongIntervalObject<T>> container = new List<>();

            root.collectObjectOverlaps(start, end, container);
            if (container.size() > 0) {
                container.sort();
                return container;
            }
        }
        return List.EMPTY();
    }

    @Override
    public LongInterval getEndpoint() {
        // The root's getRange gives the span of its whole subtree, from the lowest start to the
        // highest end of all objects.
        return root.getRange();
    }

    @Override
    public int size() {
        // Counts every stored object, so an interval added twice counts twice.
        return objects.size();
    }
}
