package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.container.array.EmptyArray;

import gnu.trove.iterator.TFloatIterator;

import java.util.Arrays;

/**
 * <p>{@link FloatList} is a growable float array, like {@link IntList}: it expands its cache when there
 * is not enough space.</p>
 */
public class FloatList {
    /**
     * Live elements are cache[start, end); every index-based method counts from start.
     */
    float[] cache;
    int start = 0;
    int end = 0;

    /**
     * construct an empty FloatList whose default capacity is 4 elements
     */
    public FloatList() {
        this(4);
    }

    /**
     * construct an empty FloatList with a specific size
     *
     * @param initialCapacity the initial capacity
     */
    public FloatList(int initialCapacity) {
        // Zero capacity shares EmptyArray.FLOAT; the first add replaces it with a 16-slot cache.
        if (initialCapacity == 0) {
            this.cache = EmptyArray.FLOAT;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            this.cache = new float[initialCapacity];
        }
    }

    /**
     * construct a FloatList holding a copy of the values
     *
     * @param values a raw array
     */
    public FloatList(float[] values) {
        // Copied, so later writes to values do not reach the list.
        this.cache = Arrays.copyOf(values, values.length);
        this.end = values.length;
    }

    /**
     * wrap an exist raw array as an {@link FloatList}. The list shares the array until it needs to grow.
     *
     * @param src input array
     * @return an {@link FloatList}
     */
    public static FloatList wrap(float... src) {
        FloatList list = new FloatList(0);
        // Null or empty input leaves the empty list. Otherwise the array is shared, so sort
        // reorders the caller's array in place until a grow replaces the cache.
        if (src != null && src.length > 0) {
            list.cache = src;
            list.end = src.length;
        }
        return list;
    }

    /**
     * make room for writeSize values appended at end, sliding the elements to index 0 when that
     * frees enough room and growing the cache otherwise
     */
    private void checkCapacity(int writeSize) {
        // Shortfall beyond the free tail. Example: 8 slots, start 3, end 8 and one write give 1.
        // newSize is then size() + writeSize = 6, which fits in 8, so the elements slide to index
        // 0 without growing.
        long requestSize = writeSize - (this.cache.length - this.end);
        if (requestSize > 0) {
            long newSize = requestSize + (this.cache.length - this.start);
            if (newSize <= this.cache.length) {
                System.arraycopy(this.cache, this.start, this.cache, 0, size());
                this.end -= this.start;
                this.start = 0;
                return;
            }

            // Integer.MAX_VALUE - 2 is the largest cache this list allocates.
            if (newSize >= Integer.MAX_VALUE - 2) {
                throw new OutOfMemoryError("Requested array size exceeds VM limit");
            }

            // Small needs jump to 16, needs up to Integer.MAX_VALUE >> 4 double, and larger ones
            // grow by half up to the cap. For example, a need of 20 gives 40.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= (Integer.MAX_VALUE >> 4)) {
                newSize <<= 1;
            } else {
                newSize = Math.min(newSize + (newSize >> 1), Integer.MAX_VALUE - 2);
            }

            float[] newCache = new float[(int) newSize];
            System.arraycopy(this.cache, this.start, newCache, 0, size());
            this.end -= this.start;
            this.start = 0;
            this.cache = newCache;
        }
    }

    /**
     * @return the elements in a new array
     */
    public float[] toArray() {
        if (this.size() == 0) {
            // An empty list returns the shared EmptyArray.FLOAT, so no array is allocated.
            return EmptyArray.FLOAT;
        }

        return Arrays.copyOfRange(this.cache, this.start, this.end);
    }

    public int size() {
        return this.end - this.start;
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * create an iterator over the list; elements appended later are not visited
     */
    public TFloatIterator iterator() {
        return new TFloatIterator() {
            final int size = FloatList.this.size();
            int pointer = 0;

            @Override
            public float next() {
                // Reads go through fastGet, so they follow the list's current cache and start even
                // after a grow.
                return FloatList.this.fastGet(this.pointer++);
            }

            @Override
            public boolean hasNext() {
                return this.pointer < this.size;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * add a value to the tail of the list
     *
     * @return always returns <code>true</code>
     */
    public boolean add(float element) {
        this.checkCapacity(1);
        this.cache[this.end++] = element;
        return true;
    }

    /**
     * delete all elements; the cache is kept for reuse
     */
    public void clear() {
        this.start = 0;
        this.end = 0;
    }

    /**
     * get the element at idx without bounds check
     */
    public float fastGet(int idx) {
        // Callers must keep 0 <= idx < size(); nothing here enforces it.
        return this.cache[this.start + idx];
    }

    /**
     * get the element at idx
     */
    public float get(int idx) {
        if (idx < 0 || this.start + idx >= this.end) {
            throw new ArrayIndexOutOfBoundsException("Index out of bounds");
        }

        return fastGet(idx);
    }

    /**
     * sort the elements in ascending order
     */
    public void sort() {
        Arrays.sort(this.cache, this.start, this.end);
    }

    /**
     * return a read-only view of the list; it shares the cache, and appends to this list do not
     * change the view's bounds
     */
    public FloatList asUnmodifiable() {
        return new FloatList(0) {
            {
                // start and end are copied once, so the view keeps its length. It shares the array
                // only until this list grows.
                this.cache = FloatList.this.cache;
                this.start = FloatList.this.start;
                this.end = FloatList.this.end;
            }

            @Override
            public boolean add(float element) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                throw new UnsupportedOperationException();
            }

            @Override
            public FloatList asUnmodifiable() {
                // Already read-only, so no second view is made.
                return this;
            }
        };
    }
}
