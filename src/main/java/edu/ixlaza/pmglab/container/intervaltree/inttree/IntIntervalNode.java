package edu.ixlaza.pmglab.container.intervaltree.inttree;

import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;

/**
 * Centred interval tree node. Each interval lives in exactly one node: in the left subtree if it
 * ends before the center, in the right if it starts after, otherwise here.
 */
class IntIntervalNode<T> {
    final int center;
    final IntInterval range;
    final IntInterval globalRange;
    final IntIntervalNode<T> left;
    final IntIntervalNode<T> right;
    final List<IntIntervalObject<T>> objects;

    IntIntervalNode(List<IntIntervalObject<T>> objects) {
        // The center is the upper median of all endpoints, keeping the two subtrees balanced.
        IntList endpoints = new IntList(objects.size() << 1);
        for (IntIntervalObject<T> object : objects) {
            endpoints.add(object.start());
            endpoints.add(object.end());
        }
        endpoints.sort();
        // Example: [2,4], [3,8] and [10,12] give endpoints 2,3,4,8,10,12 and center 8 (index 3).
        // [2,4] goes left, [3,8] stays, and [10,12] goes right.
        this.center = endpoints.get(endpoints.size() / 2);

        List<IntIntervalObject<T>> left = new List<>();
        List<IntIntervalObject<T>> right = new List<>();
        this.objects = new List<>();

        // These are sentinels that the first interval replaces. The node always keeps at least one
        // interval, so range never holds them.
        int minPos = Integer.MAX_VALUE, maxPos = Integer.MIN_VALUE;
        int globalMinPos = Integer.MAX_VALUE, globalMaxPos = Integer.MIN_VALUE;
        for (IntIntervalObject<T> object : objects) {
            globalMinPos = Math.min(object.start(), globalMinPos);
            globalMaxPos = Math.max(object.end(), globalMaxPos);

            // An interval touching the center stays in this node, so the center never needs a
            // subtree.
            if (object.end() < this.center) {
                left.add(object);
            } else if (object.start() > this.center) {
                right.add(object);
            } else {
                this.objects.add(object);
                minPos = Math.min(object.start(), minPos);
                maxPos = Math.max(object.end(), maxPos);
            }
        }

        // The center is an endpoint of some interval that spans it, so this node is never empty.
        this.range = new IntInterval(minPos, maxPos);
        this.globalRange = new IntInterval(globalMinPos, globalMaxPos);
        // Sorted by interval order, so scans can stop at the first start past the query.
        this.objects.sort(IntIntervalObject::compareTo);

        // Each child list leaves out the intervals kept here, so it is strictly smaller and the
        // recursion ends.
        this.left = left.size() > 0 ? new IntIntervalNode<>(left) : null;
        this.right = right.size() > 0 ? new IntIntervalNode<>(right) : null;
    }

    boolean contains(int pos) {
        // Every interval in this subtree lies within globalRange, so a position outside it ends
        // the search here.
        if (this.globalRange.contains(pos)) {
            if (this.range.contains(pos)) {
                // Every object here spans the center, and range runs from the lowest start to the
                // highest end among them, so one of them holds pos.
                return true;
            }

            // range always holds the center, so here pos differs from it and at most one side can
            // hold pos.
            if (pos < this.center) {
                return this.left != null && this.left.contains(pos);
            } else if (pos > this.center) {
                return this.right != null && this.right.contains(pos);
            }
        }

        return false;
    }

    boolean contains(int start, int end) {
        // A query outside globalRange cannot sit inside any interval in this subtree.
        if (this.globalRange.contains(start, end)) {
            if (this.range.contains(start, end)) {
                // A query on one side of the center lies inside the object reaching furthest to
                // that side; a query crossing the center needs a scan.
                if (end <= this.center || start >= this.center) {
                    return true;
                }

                // A scan that finds nothing falls through. A crossing query cannot match a child,
                // so the result is then false.
                for (IntIntervalObject<T> object : this.objects) {
                    if (object.interval.contains(start, end)) {
                        return true;
                    } else if (object.start() > end) {
                        break;
                    }
                }
            }

            // A query crossing the center cannot be inside a child interval.
            if (end < this.center) {
                return this.left != null && this.left.contains(start, end);
            } else if (start > this.center) {
                return this.right != null && this.right.contains(start, end);
            }
        }

        return false;
    }

    /**
     * Appends every object overlapping [start, end], in node order; both subtrees are visited when
     * the query crosses the center.
     */
    void collectOverlaps(int start, int end, List<IntIntervalObject<T>> returns) {
        if (this.globalRange.overlaps(start, end)) {
            if (this.range.overlaps(start, end)) {
                for (IntIntervalObject<T> object : this.objects) {
                    if (object.interval.overlaps(start, end)) {
                        returns.add(object);
                    } else if (object.start() > end) {
                        break;
                    }
                }
            }

            // Left intervals end before the center, so a query starting at or after it cannot
            // reach them; the right side mirrors this.
            if (start < this.center && this.left != null) {
                this.left.collectOverlaps(start, end, returns);
            }

            if (end > this.center && this.right != null) {
                this.right.collectOverlaps(start, end, returns);
            }
        }
    }
}
