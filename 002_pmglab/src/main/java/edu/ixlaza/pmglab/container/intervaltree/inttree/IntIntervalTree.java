package edu.ixlaza.pmglab.container.intervaltree.inttree;

public interface IntIntervalTree<T> {
}
