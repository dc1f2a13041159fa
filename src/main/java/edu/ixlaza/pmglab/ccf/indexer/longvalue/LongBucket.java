package edu.ixlaza.pmglab.ccf.indexer.longvalue;

import edu.ixlaza.pmglab.container.interval.LongInterval;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;

/**
 * The long counterpart of {@link edu.ixlaza.pmglab.ccf.indexer.generics.Bucket}: the number of
 * records, the range [minValue, maxValue] of their values and the range [minPointer, maxPointer] of
 * their record indexes. A bucket built to keep pointers also holds the index of every record.
 * <p>
 * A bucket is ordered when, taken by record index, the values never decrease; it is compact when
 * its records are contiguous.
 */
public class LongBucket implements Comparable<LongBucket> {
    private long count = 0;
    private long minValue = 0;
    private long maxValue = 0;
    /**
     * Both extremes are only seen while the bucket is empty; the first record overwrites them.
     */
    private long minPointer = Long.MAX_VALUE;
    private long maxPointer = Long.MIN_VALUE;
    private boolean ordered = true;
    private boolean modifiable = true;
    private TLongArrayList pointers;
    /**
     * Tracks whether the kept pointers are already ascending, so iterator() can skip sorting.
     */
    private boolean sorted = true;

    /**
     * An empty bucket that does not keep pointers.
     */
    public LongBucket() {
        this(false);
    }

    /**
     * An empty bucket.
     *
     * @param keepPointers whether to keep the record index of every record
     */
    public LongBucket(boolean keepPointers) {
        this.pointers = keepPointers ? new TLongArrayList(4) : null;
    }

    /**
     * A bucket restored from its summary (it keeps no pointers).
     */
    public LongBucket(long count, long minValue, long maxValue, long minPointer, long maxPointer, boolean ordered) {
        this.count = count;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minPointer = minPointer;
        this.maxPointer = maxPointer;
        // Pointers stay null, so this bucket can be iterated, or merged into a pointer-keeping
        // bucket, only while it is compact.
        this.ordered = ordered;
    }

    private void checkModifiable() {
        if (!modifiable) {
            throw new UnsupportedOperationException("This bucket is immutable");
        }
    }

    /**
     * Adds one record.
     *
     * @param value   value of the record
     * @param pointer record index
     */
    public LongBucket update(long value, long pointer) {
        checkModifiable();

        // The first record sets both ranges outright, so the extreme defaults never enter a
        // comparison.
        if (count == 0) {
            minValue = value;
            maxValue = value;
            minPointer = pointer;
            maxPointer = pointer;
            ordered = true;
        } else {
            if (pointer > maxPointer) {
                // in an ordered bucket the last record holds the largest value
                ordered = ordered && value >= maxValue;
                maxPointer = pointer;
            } else if (pointer < minPointer) {
                // A record placed before all others keeps the bucket ordered only if it does not
                // exceed the smallest value. The kept pointers are no longer ascending.
                ordered = ordered && value <= minValue;
                minPointer = pointer;
                sorted = false;
            } else {
                // A pointer inside the current range, or equal to one of its ends, cannot be
                // placed in order, so both flags drop.
                ordered = false;
                sorted = false;
            }

            maxValue = Math.max(maxValue, value);
            minValue = Math.min(minValue, value);
        }

        if (pointers != null) {
            pointers.add(pointer);
        }

        count++;
        return this;
    }

    /**
     * Adds the records of another bucket.
     */
    public LongBucket update(LongBucket bucket) {
        // An empty or null merge returns before the immutability check, so even an unmodifiable
        // bucket accepts it.
        if (bucket == null || bucket.count == 0) {
            return this;
        }

        checkModifiable();

        // Pointers are handled before the summary changes, so a merge that cannot supply record
        // indexes throws and leaves this bucket untouched.
        if (pointers != null) {
            if (bucket.pointers != null) {
                pointers.addAll(bucket.pointers);
            } else if (bucket.isCompact()) {
                // A compact bucket without pointers stands for every index in its range, e.g. 5..7
                // adds 5, 6 and 7.
                for (long pointer = bucket.minPointer; pointer <= bucket.maxPointer; pointer++) {
                    pointers.add(pointer);
                }
            } else {
                throw new UnsupportedOperationException("The record indexes of the merged bucket are unknown");
            }
        }

        // Merging into an empty bucket copies the other summary, including its flags.
        if (count == 0) {
            count = bucket.count;
            minValue = bucket.minValue;
            maxValue = bucket.maxValue;
            minPointer = bucket.minPointer;
            maxPointer = bucket.maxPointer;
            ordered = bucket.ordered;
            sorted = bucket.sorted;
            return this;
        }

        if (bucket.minPointer > maxPointer) {
            // The other bucket lies wholly after this one. The result stays ordered only if both
            // are and its smallest value is not below our largest.
            ordered = ordered && bucket.ordered && bucket.minValue >= maxValue;
            // pointers kept out of order in the other bucket stay out of order after them
            sorted = sorted && bucket.sorted;
        } else if (bucket.maxPointer < minPointer) {
            ordered = ordered && bucket.ordered && bucket.maxValue <= minValue;
            // The appended pointers precede the existing ones, so the list is out of order.
            sorted = false;
        } else {
            ordered = false;
            sorted = false;
        }

        count += bucket.count;
        maxValue = Math.max(maxValue, bucket.maxValue);
        minValue = Math.min(minValue, bucket.minValue);
        maxPointer = Math.max(maxPointer, bucket.maxPointer);
        minPointer = Math.min(minPointer, bucket.minPointer);
        return this;
    }

    /**
     * Makes this bucket immutable.
     */
    public LongBucket asUnmodifiable() {
        this.modifiable = false;
        return this;
    }

    public long getCount() {
        return count;
    }

    public long getMinValue() {
        return minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public long getMinPointer() {
        return minPointer;
    }

    public long getMaxPointer() {
        return maxPointer;
    }

    /**
     * @return [minPointer, maxPointer + 1)
     */
    public LongInterval getRecordIndexRange() {
        return new LongInterval(minPointer, maxPointer + 1);
    }

    /**
     * An empty bucket is never ordered, whatever the flag holds.
     */
    public boolean isOrdered() {
        return count > 0 && ordered;
    }

    public boolean isCompact() {
        // No gaps: count records fill maxPointer - minPointer + 1 slots, e.g. pointers 10..14 with
        // count 5.
        return count > 0 && maxPointer - minPointer == count - 1;
    }

    /**
     * @return the record indexes of this bucket in ascending order
     */
    public TLongIterator iterator() {
        // Without kept pointers, only a compact bucket can list its indexes, and it generates them
        // from the range.
        if (pointers == null) {
            if (!isCompact()) {
                throw new UnsupportedOperationException("This bucket does not keep its record indexes");
            }

            return new TLongIterator() {
                long pointer = minPointer;

                @Override
                public long next() {
                    return pointer++;
                }

                @Override
                public boolean hasNext() {
                    return pointer <= maxPointer;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        if (!sorted) {
            // Sorted lazily here, so this runs even on an unmodifiable bucket; later calls reuse
            // the order.
            pointers.sort();
            sorted = true;
        }

        return pointers.iterator();
    }

    /**
     * Releases the record indexes kept by this bucket.
     */
    public void destroy() {
        if (pointers != null) {
            // An empty list, not null, so the bucket still counts as keeping pointers and iterates
            // nothing. The summary fields keep their values.
            pointers = new TLongArrayList(0);
        }
    }

    @Override
    public int compareTo(LongBucket o) {
        // Value range first, so sorting lines buckets up by minValue, then maxValue, then pointer
        // range and count.
        int status = Long.compare(minValue, o.minValue);
        if (status == 0) {
            status = Long.compare(maxValue, o.maxValue);
            if (status == 0) {
                status = Long.compare(minPointer, o.minPointer);
                if (status == 0) {
                    status = Long.compare(maxPointer, o.maxPointer);
                    if (status == 0) {
                        status = Long.compare(count, o.count);
                    }
                }
            }
        }
        return status;
    }

    @Override
    public String toString() {
        return count + " records in total, valueRange=[" + minValue + ", " + maxValue + "], pointerRange=[" + minPointer + ", " + maxPointer + "]" + (ordered ? ", ordered" : "");
    }
}
