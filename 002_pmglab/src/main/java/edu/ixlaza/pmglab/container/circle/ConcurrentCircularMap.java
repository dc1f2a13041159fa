package edu.ixlaza.pmglab.container.circle;

public class ConcurrentCircularMap<K, V> {
}
