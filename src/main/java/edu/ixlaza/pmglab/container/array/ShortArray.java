package edu.ixlaza.pmglab.container.array;

import gnu.trove.iterator.TShortIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * 16-bit short binary array, with the fixed-length API of {@link IntArray}: its length changes only
 * through setLength.
 */
public class ShortArray {
    /**
     * The elements; the array length is the element count. Empty instances hold EmptyArray.SHORT.
     */
    short[] cache;

    public ShortArray(int size) {
        this.cache = size == 0 ? EmptyArray.SHORT : new short[size];
    }

    /**
     * The input is copied, so later writes to the caller's array are not seen here.
     */
    public ShortArray(short[] cache) {
        this.cache = cache.length == 0 ? EmptyArray.SHORT : Arrays.copyOf(cache, cache.length);
    }

    /**
     * set the length of the array; growing pads with 0 and shrinking truncates
     *
     * @param length the target length
     * @return true if the length changed
     */
    public boolean setLength(int length) {
        if (length == 0) {
            if (this.cache != EmptyArray.SHORT) {
                this.cache = EmptyArray.SHORT;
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

    public short get(int index) {
        return this.cache[index];
    }

    public short set(int index, short newValue) {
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
     * The total is kept in a long. Even Integer.MAX_VALUE - 2 elements of 32767 add up to about
     * 7.0e13, far below Long.MAX_VALUE.
     */
    public long sum() {
        long sumValue = 0;
        for (short value : this.cache) {
            sumValue += value;
        }
        return sumValue;
    }

    public short min() {
        // An empty array has no minimum, so this throws rather than return Short.MAX_VALUE.
        if (this.length() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        short minValue = Short.MAX_VALUE;
        for (short value : this.cache) {
            if (minValue > value) {
                minValue = value;
            }
        }
        return minValue;
    }

    public short max() {
        if (this.length() == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        short maxValue = Short.MIN_VALUE;
        for (short value : this.cache) {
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
    public ShortArray asUnmodifiable() {
        return new ShortArray(0) {
            {
                this.cache = ShortArray.this.cache;
            }

            @Override
            public boolean setLength(int length) {
                if (length != length()) {
                    throw new UnsupportedOperationException();
                }
                return false;
            }

            @Override
            public short set(int index, short newValue) {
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
            public ShortArray asUnmodifiable() {
                return this;
            }
        };
    }

    public TShortIterator iterator() {
        return new TShortIterator() {
            int pointer = 0;

            @Override
            public short next() {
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
