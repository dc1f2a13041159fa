package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;

import java.util.Objects;

/**
 * A point (value) on one tag, such as a position on a chromosome; the ends of a
 * {@link TaggedInterval}.
 */
public class TaggedPoint<K, V extends Comparable<V>> implements Comparable<TaggedPoint<K, V>> {
    private final K tag;
    private final V value;

    public TaggedPoint(K tag, V value) {
        // Rejecting nulls here lets equals, hashCode and compareTo use tag and value without
        // checks.
        if (tag == null || value == null) {
            throw new NullPointerException("Illegal tagged point: null tag or value");
        }

        this.tag = tag;
        this.value = value;
    }

    public K getTag() {
        return tag;
    }

    public V getValue() {
        return value;
    }

    /**
     * Points are only ordered within one tag, as intervals are.
     */
    @Override
    public int compareTo(TaggedPoint<K, V> o) {
        // Points of different tags throw rather than being ordered, so a list mixing tags cannot
        // be sorted by point.
        if (!tag.equals(o.tag)) {
            throw new GTBComponentException("Illegal comparison of points of different tags: " + this + ", " + o);
        }

        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain TaggedPoint.
        if (o == null || getClass() != o.getClass()) return false;
        TaggedPoint<?, ?> that = (TaggedPoint<?, ?>) o;
        return tag.equals(that.tag) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, value);
    }

    @Override
    public String toString() {
        return tag + ":" + value;
    }
}
