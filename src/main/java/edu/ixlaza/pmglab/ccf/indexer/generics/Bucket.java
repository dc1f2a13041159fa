package edu.ixlaza.pmglab.ccf.indexer.generics;

import edu.ixlaza.pmglab.container.interval.LongInterval;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;

/**
 * A bucket of records: the number of records, the range [minValue, maxValue] of their values and
 * the range [minPointer, maxPointer] of their record indexes. A bucket built to keep pointers also
 * holds the index of every record, so that a bucket whose records are not contiguous can be
 * walked.
 * <p>
 * A bucket is ordered when, taken by record index, the values never decrease; it is compact when
 * its records are contiguous. Buckets compare by min value, max value, min pointer, max pointer and
 * count.
 *
 * @param <V> value type
 */
public class Bucket<V extends Comparable<V>> implements Comparable<Bucket<V>> {
    /**
     * Empty state. The pointer bounds are sentinels that are never compared while the count is 0.
     */
    private long count = 0;
    private V minValue = null;
    private V maxValue = null;
    private long minPointer = Long.MAX_VALUE;
    private long maxPointer = Long.MIN_VALUE;
    private boolean ordered = true;
    private boolean modifiable = true;
    /**
     * Null when the bucket keeps no pointers.
     */
    private TLongArrayList pointers;
    /**
     * Whether the kept pointers are in ascending order. iterator() sorts them only when this is
     * false.
     */
    private boolean sorted = true;

    /**
     * An empty bucket that does not keep pointers.
     */
    public Bucket() {
        this(false);
    }

    /**
     * An empty bucket.
     *
     * @param keepPointers whether to keep the record index of every record
     */
    public Bucket(boolean keepPointers) {
        // A small initial capacity, since many buckets hold few records.
        this.pointers = keepPointers ? new TLongArrayList(4) : null;
    }

    /**
     * A bucket restored from its summary (it keeps no pointers).
     */
    public Bucket(long count, V minValue, V maxValue, long minPointer, long maxPointer, boolean ordered) {
        // A restored bucket keeps no pointers, so it can be walked or merged into a
        // pointer-keeping bucket only if it is compact.
        this.count = count;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minPointer = minPointer;
        this.maxPointer = maxPointer;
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
    public Bucket<V> update(V value, long pointer) {
        checkModifiable();

        if (count == 0) {
            minValue = value;
            maxValue = value;
            minPointer = pointer;
            maxPointer = pointer;
            ordered = true;
        } else {
            // Appending after the last pointer keeps the pointers sorted. Prepending before the
            // first breaks that order: adding 4 after 5 and 6 sets minPointer to 4 and sorted to
            // false.
            if (pointer > maxPointer) {
                // in an ordered bucket the last record holds the largest value
                ordered = ordered && value.compareTo(maxValue) >= 0;
                maxPointer = pointer;
            } else if (pointer < minPointer) {
                ordered = ordered && value.compareTo(minValue) <= 0;
                minPointer = pointer;
                sorted = false;
            } else {
                // The pointer lies inside the range or repeats one already seen. The count still
                // grows, so pointers 5 and 5 leave the bucket not compact.
                ordered = false;
                sorted = false;
            }

            if (value.compareTo(maxValue) > 0) {
                maxValue = value;
            }

            if (value.compareTo(minValue) < 0) {
                minValue = value;
            }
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
    public Bucket<V> update(Bucket<V> bucket) {
        // Returns before the modifiable check, so merging an empty bucket into an immutable one
        // does not throw.
        if (bucket == null || bucket.count == 0) {
            return this;
        }

        checkModifiable();

        // Pointers are merged first so an empty pointer-keeping bucket also receives them. The
        // exception is thrown before any field changes.
        if (pointers != null) {
            if (bucket.pointers != null) {
                pointers.addAll(bucket.pointers);
            } else if (bucket.isCompact()) {
                for (long pointer = bucket.minPointer; pointer <= bucket.maxPointer; pointer++) {
                    pointers.add(pointer);
                }
            } else {
                throw new UnsupportedOperationException("The record indexes of the merged bucket are unknown");
            }
        }

        // An empty bucket takes the other bucket's summary, including its order flags, unchanged.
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
            ordered = ordered && bucket.ordered && bucket.minValue.compareTo(maxValue) >= 0;
            // pointers kept out of order in the other bucket stay out of order after them
            sorted = sorted && bucket.sorted;
        } else if (bucket.maxPointer < minPointer) {
            // The other bucket lies wholly before this one, so its pointers are appended after
            // larger ones.
            ordered = ordered && bucket.ordered && bucket.maxValue.compareTo(minValue) <= 0;
            sorted = false;
        } else {
            // The pointer ranges overlap.
            ordered = false;
            sorted = false;
        }

        count += bucket.count;
        // On ties this bucket keeps its own value object.
        maxValue = maxValue.compareTo(bucket.maxValue) >= 0 ? maxValue : bucket.maxValue;
        minValue = minValue.compareTo(bucket.minValue) <= 0 ? minValue : bucket.minValue;
        maxPointer = Math.max(maxPointer, bucket.maxPointer);
        minPointer = Math.min(minPointer, bucket.minPointer);
        return this;
    }

    /**
     * Makes this bucket immutable.
     */
    public Bucket<V> asUnmodifiable() {
        this.modifiable = false;
        return this;
    }

    public long getCount() {
        return count;
    }

    public V getMinValue() {
        return minValue;
    }

    public V getMaxValue() {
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
        // A half-open interval: pointers 10 to 19 give [10, 20).
        return new LongInterval(minPointer, maxPointer + 1);
    }

    public boolean isOrdered() {
        // An empty bucket is never reported as ordered, even though its flag starts true.
        return count > 0 && ordered;
    }

    public boolean isCompact() {
        // Min 10, max 19 and count 10 make a compact bucket. A repeated pointer raises the count
        // and breaks the equality.
        return count > 0 && maxPointer - minPointer == count - 1;
    }

    /**
     * @return the record indexes of this bucket in ascending order
     */
    public TLongIterator iterator() {
        // Without kept pointers, only a compact bucket can be enumerated from its range.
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
            // Sorts in place once; later calls reuse the order.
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
            // The count and ranges stay as they were, so a later iterator() yields nothing.
            pointers = new TLongArrayList(0);
        }
    }

    @Override
    public int compareTo(Bucket<V> o) {
        // Both buckets must be non-empty, since minValue is null otherwise.
        int status = minValue.compareTo(o.minValue);
        if (status == 0) {
            status = maxValue.compareTo(o.maxValue);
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
