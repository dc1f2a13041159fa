package edu.ixlaza.pmglab.container.intervaltree.generics;

public interface IntervalTree<T> {
}
