package edu.ixlaza.pmglab.container.array;

import gnu.trove.iterator.TLongIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * 64-bit long binary array, with the fixed-length API of {@link IntArray}: its length changes only
 * through setLength.
 */
public class LongArray {
    /**
     * The elements; the array length is the element count. Empty instances hold EmptyArray.LONG.
     */
    long[] cache;

    public LongArray(int size) {
        this.cache = size == 0 ? EmptyArray.LONG : new long[size];
    }

    /**
     * The input is copied, so later writes to the caller's array are not seen here.
     */
    public LongArray(long[] cache) {
        this.cache = cache.length == 0 ? EmptyArray.LONG : Arrays.copyOf(cache, cache.length);
    }

    /**
     * set the length of the array; growing pads with 0 and shrinking truncates
     *
     * @param length the target length
     * @return true if the length changed
     */
    public boolean setLength(int length) {
        if (length == 0) {
            if (this.cache != EmptyArray.LONG) {
                this.cache = EmptyArray.LONG;
                return true;
            }
        } else if (this.cache.length != length) {
            this.cache = Arrays.copyOf(this.cache, length);
            return true;
        }

        return false;
    }

    /**
     * @return the length of this array
     */
    public int length() {
        return this.cache.length;
    }

    public long get(int index) {
        return this.cache[index];
    }

    public long set(int index, long newValue) {
        return this.cache[index] = newValue;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.cache);
    }

    public void sort() {
        Arrays.sort(this.cache);
    }

    /**
     * Overflow wraps around silently in long arithmetic.
     */
    public long sum() {
        long sumValue = 0;
        for (long value : this.cache) {
            sumValue += value;
        }
        return sumValue;
    }

    public long min() {
        // An empty array has no minimum, so this throws rather than return Long.MAX_VALUE.
        if (this.length() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        long minValue = Long.MAX_VALUE;
        for (long value : this.cache) {
            if (minValue > value) {
                minValue = value;
            }
        }
        return minValue;
    }

    public long max() {
        if (this.length() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        long maxValue = Long.MIN_VALUE;
        for (long value : this.cache) {
            if (maxValue < value) {
                maxValue = value;
            }
        }
        return maxValue;
    }

    /**
     * return an unmodifiable view sharing this array's elements; calls that would change nothing
     * are allowed, others throw UnsupportedOperationException
     */
    public LongArray asUnmodifiable() {
        return new LongArray(0) {
            {
                this.cache = LongArray.this.cache;
            }

            @Override
            public boolean setLength(int length) {
                if (length != length()) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public long set(int index, long newValue) {
                if (get(index) != newValue) {
                    throw new UnsupportedOperationException();
                }
                return newValue;
            }

            @Override
            public void sort() {
                if (length() > 1) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public LongArray asUnmodifiable() {
                return this;
            }
        };
    }

    public TLongIterator iterator() {
        return new TLongIterator() {
            int pointer = 0;

            @Override
            public long next() {
                return get(this.pointer++);
            }

            @Override
            public boolean hasNext() {
                return this.pointer < length();
            }

            @Override
            public void remove() {
                throw new NoSuchElementException();
            }
        };
    }
}
