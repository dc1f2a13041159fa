package edu.ixlaza.pmglab.container.intervaltree.generics;

import edu.ixlaza.pmglab.container.interval.Interval;
import edu.ixlaza.pmglab.container.list.List;

/**
 * Centred interval tree node. Each interval lives in exactly one node: in the left subtree if it
 * ends before the center, in the right if it starts after, otherwise here.
 */
class IntervalNode<K extends Comparable<K>, T> {
    final K center;
    final Interval<K> range;
    final Interval<K> globalRange;
    final IntervalNode<K, T> left;
    final IntervalNode<K, T> right;
    final List<IntervalObject<K, T>> objects;

    IntervalNode(List<IntervalObject<K, T>> objects) {
        // The center is the upper median of all endpoints, keeping the two subtrees balanced.
        List<K> endpoints = new List<>(objects.size() << 1);
        for (IntervalObject<K, T> object : objects) {
            endpoints.add(object.start());
            endpoints.add(object.end());
        }
        endpoints.sort(Comparable::compareTo);
        // Example: [1,3] and [5,9] give endpoints 1,3,5,9 and center 5 (index 2), so [1,3] goes
        // left and [5,9] stays here.
        this.center = endpoints.get(endpoints.size() / 2);

        List<IntervalObject<K, T>> left = new List<>();
        List<IntervalObject<K, T>> right = new List<>();
        this.objects = new List<>();

        // Null means no value seen yet; min and max take the first endpoint they are given.
        K minPos = null, maxPos = null, globalMinPos = null, globalMaxPos = null;
        for (IntervalObject<K, T> object : objects) {
            globalMinPos = min(globalMinPos, object.start());
            globalMaxPos = max(globalMaxPos, object.end());

            // An interval touching the center stays in this node, so the center never needs a
            // subtree.
            if (object.end().compareTo(this.center) < 0) {
                left.add(object);
            } else if (object.start().compareTo(this.center) > 0) {
                right.add(object);
            } else {
                this.objects.add(object);
                minPos = min(minPos, object.start());
                maxPos = max(maxPos, object.end());
            }
        }

        // The center is an endpoint of some interval that spans it, so this node is never empty.
        this.range = new Interval<>(minPos, maxPos);
        this.globalRange = new Interval<>(globalMinPos, globalMaxPos);
        // Sorted by interval order, so scans can stop at the first start past the query.
        this.objects.sort(IntervalObject::compareTo);

        // Each child list leaves out at least the intervals kept here, so it is strictly smaller
        // and the recursion ends.
        this.left = left.size() > 0 ? new IntervalNode<>(left) : null;
        this.right = right.size() > 0 ? new IntervalNode<>(right) : null;
    }

    private static <K extends Comparable<K>> K min(K a, K b) {
        // Ties keep the running value a. Only b is compared, so b must not be null.
        return a == null || b.compareTo(a) < 0 ? b : a;
    }

    private static <K extends Comparable<K>> K max(K a, K b) {
        return a == null || b.compareTo(a) > 0 ? b : a;
    }

    /**
     * Appends every object containing [start, end] (a point when start equals end), in node order.
     */
    void collectContains(K start, K end, List<IntervalObject<K, T>> returns) {
        // Every interval in this subtree lies within globalRange, so a query outside it cannot be
        // contained and the whole subtree is skipped.
        if (this.globalRange.contains(start, end)) {
            // range covers only this node's own objects, so failing it skips the scan but still
            // allows a child.
            if (this.range.contains(start, end)) {
                for (IntervalObject<K, T> object : this.objects) {
                    if (object.interval.contains(start, end)) {
                        returns.add(object);
                    } else if (object.start().compareTo(end) > 0) {
                        break;
                    }
                }
            }

            // Left intervals all end before the center and right ones start after it, so a query
            // reaching the center cannot lie inside a child interval.
            if (end.compareTo(this.center) < 0) {
                if (this.left != null) {
                    this.left.collectContains(start, end, returns);
                }
            } else if (start.compareTo(this.center) > 0) {
                if (this.right != null) {
                    this.right.collectContains(start, end, returns);
                }
            }
        }
    }

    /**
     * Appends every object overlapping [start, end]; both subtrees are visited when the query
     * crosses the center.
     */
    void collectOverlaps(K start, K end, List<IntervalObject<K, T>> returns) {
        // A query that misses globalRange overlaps nothing in this subtree.
        if (this.globalRange.overlaps(start, end)) {
            if (this.range.overlaps(start, end)) {
                for (IntervalObject<K, T> object : this.objects) {
                    if (object.interval.overlaps(start, end)) {
                        returns.add(object);
                    } else if (object.start().compareTo(end) > 0) {
                        break;
                    }
                }
            }

            // Left intervals end before the center, so only a query starting before it can reach
            // them; the right side mirrors this.
            if (start.compareTo(this.center) < 0 && this.left != null) {
                this.left.collectOverlaps(start, end, returns);
            }

            if (end.compareTo(this.center) > 0 && this.right != null) {
                this.right.collectOverlaps(start, end, returns);
            }
        }
    }
}
