package edu.ixlaza.pmglab.container.intervaltree.generics;

import edu.ixlaza.pmglab.container.list.List;

/**
 * Tree over a fixed set of intervals built once; an empty set has no root and matches nothing.
 */
class ImplIntervalTree<K extends Comparable<K>, T> implements IntervalTree<K, T> {
    final IntervalNode<K, T> root;

    ImplIntervalTree(List<IntervalObject<K, T>> objects) {
        // IntervalNode reads a median endpoint, so it needs a non-empty list. An empty set gets no
        // root, and every query then returns empty.
        this.root = objects.size() == 0 ? null : new IntervalNode<>(objects.clone());
    }

    @Override
    public boolean contains(K pos) {
        // A position is queried as the one-point range [pos, pos].
        return contains(pos, pos);
    }

    @Override
    public boolean contains(K start, K end) {
        // Gathers every match just to test the count, so it costs as much as getContains.
        return getContains(start, end).size() > 0;
    }

    @Override
    public boolean overlaps(K start, K end) {
        return getOverlaps(start, end).size() > 0;
    }

    @Override
    public List<T> getContains(K pos) {
        return getContains(pos, pos);
    }

    /**
     * A reversed range (start > end) is contained in nothing.
     */
    @Override
    public List<T> getContains(K start, K end) {
        if (this.root == null || start.compareTo(end) > 0) {
            return List.EMPTY();
        }

        List<IntervalObject<K, T>> container = new List<>();
        this.root.collectContains(start, end, container);
        return toData(container);
    }

    /**
     * A reversed range (start > end) overlaps nothing.
     */
    @Override
    public List<T> getOverlaps(K start, K end) {
        if (this.root == null || start.compareTo(end) > 0) {
            return List.EMPTY();
        }

        List<IntervalObject<K, T>> container = new List<>();
        this.root.collectOverlaps(start, end, container);
        return toData(container);
    }

    private List<T> toData(List<IntervalObject<K, T>> container) {
        if (container.size() == 0) {
            return List.EMPTY();
        }

        // Node traversal groups the results by node, so they are put back in interval order.
        container.sort(IntervalObject::compareTo);
        return container.apply(object -> object.data);
    }
}
