/*
 * Builds a centered interval tree recursively. Each node picks a center from the median endpoint,
 * keeps the intervals that cover it, and hands intervals wholly below or above it to a left or
 * right child. Each node records two spans: range over its own intervals and globalRange over its
 * whole subtree. Every query prunes with globalRange first, then answers from range and the local
 * list, then descends only into children that can still match. The boolean tests stop at the first
 * hit, while the collect methods append into a caller-supplied list that the tree sorts
 * afterwards.
 */
package edu.ixlaza.pmglab.container.intervaltree.longtree;

import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.container.list.LongList;

class LongIntervalNode<T> {
    final long center;
    final LongInterval range;
    final LongInterval globalRange;
    final LongIntervalNode<T> left;
    final LongIntervalNode<T> right;
    final List<LongIntervalObject<T>> objects;

    public LongIntervalNode(List<LongIntervalObject<T>> objects) {
        if (objects.size() == 0) {
            throw new IllegalArgumentException();
        }

        LongList endpoints = new LongList(objects.size() << 1);
        for (LongIntervalObject<T> intervalObject : objects) {
            endpoints.add(intervalObject.start());
            endpoints.add(intervalObject.end());
        }

        // sort endpoint list
        endpoints.sort();
        // The center is the element at index n of the 2n sorted endpoints. For [1,5], [3,8] and
        // [10,12] the sorted list is 1,3,5,8,10,12, and index 3 gives 8.
        center = endpoints.get(endpoints.size() / 2);

        List<LongIntervalObject<T>> left = new List<>(Math.min(objects.size(), 2));
        List<LongIntervalObject<T>> right = new List<>(Math.min(objects.size(), 2));
        this.objects = new List<>(Math.min(objects.size(), 2));

        long minPos = Long.MAX_VALUE;
        long maxPos = Long.MIN_VALUE;

        long globalMinPos = Long.MAX_VALUE;
        long globalMaxPos = Long.MIN_VALUE;

        for (LongIntervalObject<T> object : objects) {
            // update global range (all objects)
            globalMinPos = Math.min(object.start(), globalMinPos);
            globalMaxPos = Math.max(object.end(), globalMaxPos);

            // Continuing the example, [1,5] ends before 8 and goes left, [10,12] starts after 8
            // and goes right, and [3,8] stays here. That gives range [3,8] and globalRange [1,12].
            // The center is an endpoint of some interval, so an interval with start no greater
            // than end whose endpoint is the center stays at this node; each child therefore gets
            // fewer objects and the recursion ends.
            if (object.end() < center) {
                left.add(object);

            } else if (object.start() > center) {
                right.add(object);

            } else {
                this.objects.add(object);

                // update range
                minPos = Math.min(object.start(), minPos);
                maxPos = Math.max(object.end(), maxPos);
            }
        }

        // Every local interval spans the center, so their union is one unbroken span. Any
        // position, contained range on one side of the center, or overlap inside range is
        // therefore matched by some local interval.
        range = new LongInterval(minPos, maxPos);
        globalRange = new LongInterval(globalMinPos, globalMaxPos);
        this.objects.sort(LongIntervalObject::compareTo);

        // Children are built only for non-empty sides, so null marks a side with nothing to
        // search.
        this.left = left.size() > 0 ? new LongIntervalNode<>(left) : null;
        this.right = right.size() > 0 ? new LongIntervalNode<>(right) : null;
    }

    /**
     * Whether the range (including sub-nodes) contains position <code>pos</code>.
     */
    public boolean contains(long pos) {
        if (globalRange.contains(pos)) {
            // A hit on range is enough, since the local intervals together cover range without
            // gaps.
            if (range.contains(pos)) {
                return true;
            }

            // Only one side can hold pos. A pos equal to center that missed range matches nothing
            // below, since left intervals end before center and right ones start after it.
            if (pos < center) {
                if (left != null) {
                    return left.contains(pos);
                }
            } else if (pos > center) {
                if (right != null) {
                    return right.contains(pos);
                }
            }
        }

        return false;
    }

    public boolean contains(long start, long end) {
        if (globalRange.contains(start, end)) {
            if (range.contains(start, end)) {
                // A query inside range that lies wholly on one side of the center is inside a
                // single interval. For end <= center, the interval with the lowest start also
                // reaches the center; for start >= center, the one with the highest end also
                // starts at or before the center. A query crossing the center needs the scan
                // below.
                if (end <= center || start >= center) {
                    return true;
                }

                for (LongIntervalObject<T> object : this.objects) {
                    if (object.contains(start, end)) {
                        return true;
                    } else if (object.start() > end) {
                        break;
                    }
                }
            }

            // A child can hold the query only if it lies wholly on that child's side. A query
            // touching or crossing the center can only be contained by local intervals, so the
            // search ends here.
            if (end < center) {
                if (left != null) {
                    return left.contains(start, end);
                }
            } else if (start > center) {
                if (right != null) {
                    return right.contains(start, end);
                }
            }
        }

        return false;
    }

    public boolean overlaps(long start, long end) {
        if (globalRange.overlaps(start, end)) {
            if (range.overlaps(start, end)) {
                return true;
            }

            // Unlike containment, a query crossing the center may overlap intervals on both sides,
            // so the left subtree is tried before the right.
            if (start < center) {
                if (left != null) {
                    boolean overlaps = left.overlaps(start, end);
                    if (overlaps) {
                        return true;
                    }
                }
            }

            if (end > center) {
                if (right != null) {
                    boolean overlaps = right.overlaps(start, end);
                    if (overlaps) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    public void collectObjectContains(long pos, List<LongIntervalObject<T>> returns) {
        if (globalRange.contains(pos)) {
            if (range.contains(pos)) {
                // Every containing local interval is appended, not just the first, and the same
                // early stop on start applies as in the boolean test.
                for (LongIntervalObject<T> object : objects) {
                    if (object.contains(pos)) {
                        returns.add(object);
                    } else if (object.start() > pos) {
                        break;
                    }
                }
            }

            if (globalRange.contains(pos)) {
                if (pos < center) {
                    if (left != null) {
                        left.collectObjectContains(pos, returns);
                    }
                } else if (pos > center) {
                    if (right != null) {
                        right.collectObjectContains(pos, returns);
                    }
                }
            }
        }
    }

    /**
     * Returns the first containing object found, checking this node's list before descending. Null
     * means no match in this subtree.
     */
    public LongIntervalObject<T> collectSingletonContains(long pos) {
        if (globalRange.contains(pos)) {
            if (range.contains(pos)) {
                for (LongIntervalObject<T> object : objects) {
                    if (object.contains(pos)) {
                        return object;
                    } else if (object.start() > pos) {
                        break;
                    }
                }
            }

            if (globalRange.contains(pos)) {
                if (pos < center) {
                    if (left != null) {
                        return left.collectSingletonContains(pos);
                    }
                } else if (pos > center) {
                    if (right != null) {
                        return right.collectSingletonContains(pos);
                    }
                }
            }
        }

        return null;
    }

    public void collectObjectContains(long start,
                                      long end,
                                      List<LongIntervalObject<T>> returns) {
        if (globalRange.contains(start, end)) {
            if (range.contains(start, end)) {
                for (LongIntervalObject<T> object : objects) {
                    if (object.contains(start, end)) {
                        returns.add(object);
                    } else if (object.start() > end) {
                        break;
                    }
                }
            }

            // Uses the same side rule as contains(start, end): a child is visited only for a query
            // wholly below or above the center.
            if (end < center) {
                if (left != null)
                    left.collectObjectContains(start, end, returns);
            } else if (start > center) {
                if (right != null)
                    right.collectObjectContains(start, end, returns);
            }
        }
    }

    public void collectObjectOverlaps(long start,
                                      long end,
                                      List<LongIntervalObject<T>> returns) {
        if (globalRange.overlaps(start, end)) {
            if (range.overlaps(start, end)) {
                for (LongIntervalObject<T> object : objects) {
                    if (object.overlaps(start, end)) {
                        returns.add(object);
                    } else if (object.start() > end) {
                        break;
                    }
                }
            }

            // Both children may be visited, so results arrive as local matches, then the left
            // subtree, then the right subtree.
            if (start < center && left != null) {
                left.collectObjectOverlaps(start, end, returns);
            }

            if (end > center && right != null) {
                right.collectObjectOverlaps(start, end, returns);
            }
        }
    }

    /**
     * Returns the subtree span rather than the local range, which is what the tree's getEndpoint
     * needs.
     */
    public LongInterval getRange() {
        return globalRange;
    }

    /**
     * Writes this node's center and local objects on one line, then each child beneath it, with
     * childrenPrefix growing by one level of tree-drawing indent per depth.
     */
    public void print(StringBuilder buffer, String prefix, String childrenPrefix) {
        buffer.append(prefix);
        buffer.append("Node: " + center + " " + this.objects);
        buffer.append("\n");
        if (left != null)
            left.print(buffer, childrenPrefix + "├── ", childrenPrefix + "│   ");
        if (right != null)
            right.print(buffer, childrenPrefix + "├── ", childrenPrefix + "│   ");
    }

}
