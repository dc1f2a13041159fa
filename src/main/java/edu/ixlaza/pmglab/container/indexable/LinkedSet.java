/*
 * Keeps an insertion-ordered set as two structures: a hash map from each element to its position
 * and a list holding the elements in position order. add appends to both, while each method that
 * drops elements edits the list and then rebuilds the map, so later elements shift down one
 * position per removal. The set also serves as a Comparator that orders values by their position
 * here. UnmodifiableView wraps any IndexableSet as a read-only live view, and EMPTY is one such
 * view over a zero-size set.
 */
package edu.ixlaza.pmglab.container.indexable;

import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Being a Comparator lets the set itself be passed to a sort to put values in the order they hold
 * here.
 */
public class LinkedSet<T> implements IndexableSet<T>, Cloneable, Comparator<T> {
    /**
     * Maps each element to its list index; values.get(indexes.get(i)) must equal i, which flush
     * restores after removals.
     */
    final Map<T, Integer> values;
    /**
     * Elements in position order; list index i is the element's position.
     */
    final List<T> indexes;

    public LinkedSet() {
        this(16);
    }

    public LinkedSet(int initSize) {
        this.values = new HashMap<>(initSize);
        this.indexes = new List<>(initSize);
    }

    /**
     * Duplicates keep their first occurrence: {a, b, a, c} gives a at 0, b at 1, c at 2.
     */
    public LinkedSet(T[] values) {
        this(values.length);

        int index = 0;
        for (T value : values) {
            if (!this.values.containsKey(value)) {
                this.values.put(value, index++);
                this.indexes.add(value);
            }
        }
    }

    /**
     * Starts at capacity 16 whatever the source holds; clone relies on this constructor.
     */
    public LinkedSet(Iterable<T> values) {
        this(16);

        int index = 0;
        for (T value : values) {
            if (!this.values.containsKey(value)) {
                this.values.put(value, index++);
                this.indexes.add(value);
            }
        }
    }

    /**
     * A hash lookup in the map rather than a scan of the list.
     */
    @Override
    public int indexOf(T key) {
        return indexOfOrDefault(key, -1);
    }

    @Override
    public T valueOf(int index) {
        return valueOfOrDefault(index, null);
    }

    /**
     * The condition overloads scan in position order and return the first match, so they cost time
     * linear in size.
     */
    public int indexOf(Function<T, Boolean> condition) {
        return indexOfOrDefault(condition, -1);
    }

    public T valueOf(Function<T, Boolean> condition) {
        return valueOfOrDefault(condition, null);
    }

    public int indexOfOrDefault(T key, int defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public int indexOfOrDefault(Function<T, Boolean> condition, int defaultValue) {
        for (int index = 0; index < indexes.size(); index++) {
            if (condition.apply(indexes.get(index))) {
                return index;
            }
        }
        return defaultValue;
    }

    /**
     * The range check returns the default instead of reaching the list with a bad index.
     */
    public T valueOfOrDefault(int index, T defaultValue) {
        return index < 0 || index >= indexes.size() ? defaultValue : indexes.get(index);
    }

    public T valueOfOrDefault(Function<T, Boolean> condition, T defaultValue) {
        for (T value : indexes) {
            if (condition.apply(value)) {
                return value;
            }
        }
        return defaultValue;
    }

    @Override
    public boolean add(T value) {
        if (values.containsKey(value)) {
            return false;
        }
        // The new element takes the current size as its position: a set of three elements gives it
        // position 3.
        int index = indexes.size();

        values.put(value, index);
        indexes.add(value);
        return true;
    }

    /**
     * After a removal flush renumbers the rest: removing a from [a, b, c] leaves b at 0 and c at
     * 1.
     */
    public boolean removeByValue(T valueToRemove) {
        if (indexes.remove(valueToRemove)) {
            flush();
            return true;
        }
        return false;
    }

    public boolean removeByValueCondition(Function<T, Boolean> condition) {
        // The Function is adapted to the list's IFilter type; flush runs once after all matches
        // are removed.
        IFilter<T> filter = condition::apply;
        if (indexes.removeIf(filter)) {
            flush();
            return true;
        }
        return false;
    }

    /**
     * An out-of-range index returns false instead of throwing.
     */
    public boolean removeByIndex(int indexToRemove) {
        if (indexToRemove < 0 || indexToRemove >= indexes.size()) {
            return false;
        }
        indexes.removeByIndex(indexToRemove);
        flush();
        return true;
    }

    @Override
    public int size() {
        return indexes.size();
    }

    @Override
    public boolean isEmpty() {
        return indexes.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return values.containsKey(o);
    }

    @Override
    public Iterator<T> iterator() {
        return indexes.iterator();
    }

    @Override
    public Object[] toArray() {
        return indexes.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return indexes.toArray(array);
    }

    @Override
    public boolean remove(Object o) {
        // Callers must use removeByValue or removeByIndex, which keep the map in step.
        throw new UnsupportedOperationException("Suspicious operation: please use removeByValue or removeByIndex");
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Checks against the list rather than the map.
        return indexes.containsAll(c);
    }

    /**
     * Returns true if at least one element was new; duplicates within the input are added once, at
     * their first occurrence.
     */
    @Override
    public boolean addAll(Collection<? extends T> valuesToAdd) {
        boolean anyAdd = false;

        for (T value : valuesToAdd) {
            if (add(value)) {
                anyAdd = true;
            }
        }

        return anyAdd;
    }

    @Override
    public boolean addAll(T[] valuesToAdd) {
        boolean anyAdd = false;

        for (T value : valuesToAdd) {
            if (add(value)) {
                anyAdd = true;
            }
        }

        return anyAdd;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        // Changes go through the list first, then flush rebuilds the positions.
        if (indexes.retainAll(c)) {
            flush();
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (indexes.removeAll(c)) {
            flush();
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        indexes.clear();
        values.clear();
    }

    private void flush() {
        // Rebuilt from scratch so each element's position equals its list index again; every
        // method that drops elements from indexes calls it afterwards.
        values.clear();

        int index = 0;
        for (T value : indexes) {
            if (!values.containsKey(value)) {
                values.put(value, index++);
            }
        }
    }

    @Override
    public String toString() {
        return indexes.toString();
    }


    @Override
    public LinkedSet<T> clone() {
        // Copies order and positions into a new map and list; the elements themselves are shared,
        // not copied.
        return new LinkedSet<>(this);
    }

    @Override
    public int compare(T value1, T value2) {
        int index1 = indexOf(value1);
        int index2 = indexOf(value2);
        // Absent values sort after present ones, and two absent values compare equal because both
        // indices are -1. Example: in [x, y], compare(y, x) is 1 and compare(z, x) is 1 for an
        // absent z.
        if (index1 == index2) {
            return 0;
        } else if (index1 == -1) {
            return 1;
        } else if (index2 == -1) {
            return -1;
        } else {
            return Integer.compare(index1, index2);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any IndexableSet of the same size holding the same elements is equal, whatever the
        // order, so [a, b] equals [b, a].
        if (!(o instanceof IndexableSet)) {
            return false;
        }
        IndexableSet<?> c = (IndexableSet<?>) o;
        if (c.size() != size()) {
            return false;
        }

        // Exceptions from containsAll, such as from mismatched element types, count as not equal.
        try {
            return containsAll(c);
        } catch (ClassCastException ignored) {
            return false;
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Sums element hashes with null counting as 0, so the result ignores order just as equals
        // does.
        int h = 0;
        for (T value : indexes) {
            if (value != null) {
                h += value.hashCode();
            }
        }
        return h;
    }

    /**
     * Returns the shared empty set, which refuses every change.
     */
    @SuppressWarnings("unchecked")
    public static <T> IndexableSet<T> EMPTY() {
        // The unchecked cast holds because the shared set has no elements and refuses additions.
        return (IndexableSet<T>) EMPTY;
    }

    /**
     * The underlying set is reachable only through the view, so nothing can ever be added to it.
     */
    private static final IndexableSet<?> EMPTY = new LinkedSet<>(0).asUnmodifiable();

    @Override
    public IntList findIndicesIn(IndexableSet<T> other) {
        // Entry i is the position of this set's i-th element in other, or -1 where other lacks it.
        IntList indices = new IntList(size());
        // Example: this [a, b, c] looked up in other [c, a] gives [1, -1, 0].
        for (T value : indexes) {
            indices.add(other.indexOf(value));
        }
        return indices;
    }

    @Override
    public boolean hasOverlaps(Set<T> other) {
        // Stops at the first shared element; an empty set returns false.
        for (T value : indexes) {
            if (other.contains(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IndexableSet<T> asUnmodifiable() {
        // Each call makes a new wrapper over this set; nothing is copied.
        return new UnmodifiableView<>(this);
    }

    /**
     * A read-only view: later additions to the source set show through it, and every change made
     * through the view throws UnsupportedOperationException.
     */
    static final class UnmodifiableView<T> extends AbstractSet<T> implements IndexableSet<T> {
        /**
         * Held by reference, not copied, so the view follows the source.
         */
        final IndexableSet<T> source;

        UnmodifiableView(IndexableSet<T> source) {
            this.source = source;
        }

        @Override
        public int indexOf(T value) {
            return source.indexOf(value);
        }

        @Override
        public T valueOf(int index) {
            return source.valueOf(index);
        }

        @Override
        public boolean addAll(T[] values) {
            // Refused here explicitly; the Collection overload from AbstractSet fails too, because
            // it calls add, which throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public IntList findIndicesIn(IndexableSet<T> other) {
            return source.findIndicesIn(other);
        }

        @Override
        public boolean hasOverlaps(Set<T> other) {
            return source.hasOverlaps(other);
        }

        @Override
        public IndexableSet<T> asUnmodifiable() {
            // Returns itself so views are never wrapped twice.
            return this;
        }

        @Override
        public boolean contains(Object o) {
            return source.contains(o);
        }

        @Override
        public Iterator<T> iterator() {
            // Wrapping hides the source iterator, so remove falls to Iterator's default, which
            // throws UnsupportedOperationException; AbstractSet's remove, removeAll, retainAll and
            // clear all go through it.
            Iterator<T> iterator = source.iterator();
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public T next() {
                    return iterator.next();
                }
            };
        }

        @Override
        public int size() {
            return source.size();
        }

        @Override
        public String toString() {
            return source.toString();
        }
    }
}
