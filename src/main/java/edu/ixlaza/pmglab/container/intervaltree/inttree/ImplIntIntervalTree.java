package edu.ixlaza.pmglab.container.intervaltree.inttree;

import edu.ixlaza.pmglab.container.list.List;

/**
 * Tree over a fixed set of intervals built once; an empty set has no root and contains nothing.
 */
class ImplIntIntervalTree<T> implements IntIntervalTree<T> {
    final IntIntervalNode<T> root;

    ImplIntIntervalTree(List<IntIntervalObject<T>> objects) {
        // IntIntervalNode reads a median endpoint, so it needs a non-empty list. An empty set gets
        // no root.
        this.root = objects.size() == 0 ? null : new IntIntervalNode<>(objects.clone());
    }

    @Override
    public boolean contains(int pos) {
        // Answers from the nodes directly, stopping at the first match, without gathering
        // payloads.
        return this.root != null && this.root.contains(pos);
    }

    @Override
    public boolean contains(int start, int end) {
        // Node methods are only called with start <= end and a root present.
        if (start > end || this.root == null) {
            return false;
        }

        return this.root.contains(start, end);
    }

    @Override
    public List<T> getOverlaps(int start, int end) {
        if (start > end || this.root == null) {
            return List.EMPTY();
        }

        List<IntIntervalObject<T>> container = new List<>();
        this.root.collectOverlaps(start, end, container);
        if (container.size() == 0) {
            return List.EMPTY();
        }

        // Node traversal groups the results by node, so they are put back in interval order.
        container.sort(IntIntervalObject::compareTo);
        return container.apply(object -> object.data);
    }
}
