package edu.ixlaza.pmglab.container.list;

import edu.ixlaza.pmglab.container.array.EmptyArray;

import gnu.trove.iterator.TLongIterator;

import java.util.Arrays;

/**
 * <p>{@link LongList} is a growable long array, like {@link IntList}: it expands its cache when there
 * is not enough space.</p>
 */
public class LongList {
    /**
     * Live elements are cache[start, end); every index-based method counts from start.
     */
    long[] cache;
    int start = 0;
    int end = 0;

    /**
     * construct an empty LongList whose default capacity is 4 elements
     */
    public LongList() {
        // Four slots are allocated up front, so the first four adds need no growth.
        this(4);
    }

    /**
     * construct an empty LongList with a specific size
     *
     * @param initialCapacity the initial capacity
     */
    public LongList(int initialCapacity) {
        if (initialCapacity == 0) {
            // A zero capacity shares EmptyArray.LONG. A request of 1 falls below the 16 floor, so
            // the first add grows the cache straight to 16 slots.
            this.cache = EmptyArray.LONG;
        } else if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        } else {
            this.cache = new long[initialCapacity];
        }
    }

    /**
     * wrap an exist raw array as an {@link LongList}. The list shares the array until it needs to grow.
     *
     * @param src input array
     * @return an {@link LongList}
     */
    public static LongList wrap(long... src) {
        LongList list = new LongList(0);
        if (src != null && src.length > 0) {
            // No copy is made, so sort reorders src in place. Since end equals src.length, the
            // first add always moves the list to a new array.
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
        // Slots missing past end. Example: length 8, start 3, end 8 and writeSize 2 give
        // requestSize 2. Then newSize 2 + 5 = 7 fits in 8, so the live elements slide to index 0
        // instead of growing.
        long requestSize = writeSize - (this.cache.length - this.end);
        if (requestSize > 0) {
            long newSize = requestSize + (this.cache.length - this.start);
            if (newSize <= this.cache.length) {
                System.arraycopy(this.cache, this.start, this.cache, 0, size());
                this.end -= this.start;
                this.start = 0;
                return;
            }

            if (newSize >= Integer.MAX_VALUE - 2) {
                throw new OutOfMemoryError("Requested array size exceeds VM limit");
            }

            // Growth steps: at least 16, doubling up to Integer.MAX_VALUE >> 4, then 1.5 times
            // capped at Integer.MAX_VALUE - 2.
            if (newSize < 16) {
                newSize = 16;
            } else if (newSize <= (Integer.MAX_VALUE >> 4)) {
                newSize <<= 1;
            } else {
                newSize = Math.min(newSize + (newSize >> 1), Integer.MAX_VALUE - 2);
            }

            // The check above keeps newSize below Integer.MAX_VALUE - 2, so the int cast does not
            // wrap.
            long[] newCache = new long[(int) newSize];
            System.arraycopy(this.cache, this.start, newCache, 0, size());
            this.end -= this.start;
            this.start = 0;
            this.cache = newCache;
        }
    }

    /**
     * @return the elements in a new array
     */
    public long[] toArray() {
        if (this.size() == 0) {
            return EmptyArray.LONG;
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
    public TLongIterator iterator() {
        return new TLongIterator() {
            // The bound is fixed here. next() relies on hasNext() being checked first, since
            // fastGet does no bounds check.
            final int size = LongList.this.size();
            int pointer = 0;

            @Override
            public long next() {
                return LongList.this.fastGet(this.pointer++);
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
    public boolean add(long element) {
        this.checkCapacity(1);
        this.cache[this.end++] = element;
        return true;
    }

    /**
     * delete all elements; the cache is kept for reuse
     */
    public void clear() {
        // Only the bounds reset. Old values stay in the cache until later adds overwrite them.
        this.start = 0;
        this.end = 0;
    }

    /**
     * get the element at idx without bounds check
     */
    public long fastGet(int idx) {
        return this.cache[this.start + idx];
    }

    /**
     * get the element at idx
     */
    public long get(int idx) {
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
    public LongList asUnmodifiable() {
        return new LongList(0) {
            {
                // The view copies the bounds but shares the array. Sorting this list changes what
                // the view reads until this list grows into a new array.
                this.cache = LongList.this.cache;
                this.start = LongList.this.start;
                this.end = LongList.this.end;
            }

            @Override
            public boolean add(long element) {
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
            public LongList asUnmodifiable() {
                return this;
            }
        };
    }
}
