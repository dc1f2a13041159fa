/*
 * Stores a sequence of longs compactly as an ordered list of buckets, each a closed range repeated
 * some number of times, and keeps a separate running total of the values they stand for. The
 * public adders append at the tail and try to fold the new value or interval into the last bucket.
 * sort rebuilds the buckets through the private add0 helpers into non-decreasing order. get,
 * iterator, encodeTo and toBytes all walk the buckets in order, so bucket order is value order,
 * and decode reads back the start, end, count triples that encodeTo writes.
 */
package edu.ixlaza.pmglab.container.rangelist;

import edu.ixlaza.pmglab.bytecode.ByteStream;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.iterator.TLongIterator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A sequence of longs stored as run-length buckets. A bucket [start~end] x count stands for the
 * whole run start..end repeated count times, e.g. [1~3] x 2 is 1,2,3,1,2,3. The public adders only
 * append at the tail, and size counts every stored value.
 */
public class VarInt64RangeList implements RandomAccess {
    /**
     * Orders buckets by start, then end, but puts any emptied bucket (start greater than end,
     * which sort creates by advancing starts) ahead of all others so sort can pop it from the
     * front; two emptied buckets compare equal.
     */
    private static final Comparator<Bucket> COMPARATOR = new Comparator<Bucket>() {
        final Comparator<Bucket> comparator = Comparator.<Bucket>comparingLong((o) -> o.start).thenComparingLong((o) -> o.end);

        @Override
        public int compare(VarInt64RangeList.Bucket o1, VarInt64RangeList.Bucket o2) {
            if (o1.start > o1.end) {
                return o2.start > o2.end ? 0 : -1;
            }

            if (o2.start > o2.end) {
                return 1;
            }

            return comparator.compare(o1, o2);
        }
    };

    /**
     * size is kept apart from the buckets. add0 never touches it, so only the public adders
     * change it.
     */
    private final AtomicLong size;
    /**
     * Buckets in value order; adjacent buckets may share a range, and encodeTo folds such
     * neighbours together.
     */
    private final List<Bucket> buckets;

    public VarInt64RangeList() {
        this.size = new AtomicLong(0);
        this.buckets = new List<>();
    }

    /**
     * Used by asUnmodifiable to build a view over the same size counter and bucket list, so the
     * view sees later additions made through this list.
     */
    private VarInt64RangeList(AtomicLong size, List<Bucket> buckets) {
        this.size = size;
        this.buckets = buckets;
    }

    /**
     * Reads the layout written by encodeTo (varint64 start, varint64 end, varint64 count),
     * repeated until the stream is exhausted.
     */
    public static VarInt64RangeList decode(Bytes byteCode) {
        VarInt64RangeList list = new VarInt64RangeList();

        ByteStream reader = byteCode.toByteStream();
        // Each triple becomes one bucket as is, with no merging, and adds count times its range
        // length to size; e.g. 5, 7, 2 adds the bucket [5~7] x 2 and adds 6 to size.
        while (reader.rRemaining() > 0) {
            long start = reader.getVarInt64();
            long end = reader.getVarInt64();
            long count = reader.getVarInt64();

            list.buckets.add(new Bucket(start, end, count));
            list.size.addAndGet(count * (end - start + 1L));
        }
        reader.close();
        return list;
    }

    /**
     * 使列表排序
     */
    public void sort() {
        if (this.buckets.size() == 0) {
            return;
        }

        // After this sort, buckets are ordered by start and end, so the check below only has to
        // compare neighbours.
        this.buckets.sort(COMPARATOR);

        boolean ordered = true;

        // The order is already non-decreasing when no bucket repeats a multi-value range and each
        // bucket starts no lower than the previous one ends; in that case the buckets are left as
        // they are.
        if (this.buckets.fastGet(0).start == this.buckets.fastGet(0).end || this.buckets.fastGet(0).count == 1) {
            for (int bucketIndex = 1; bucketIndex < this.buckets.size(); bucketIndex++) {
                Bucket bucket = this.buckets.fastGet(bucketIndex);
                if (bucket.start != bucket.end && bucket.count > 1) {
                    ordered = false;
                    break;
                }

                if (bucket.start < this.buckets.fastGet(bucketIndex - 1).end) {
                    ordered = false;
                    break;
                }
            }
        } else {
            ordered = false;
        }

        if (ordered) {
            return;
        }

        // Output is built in a fresh list through add0, which merges equal neighbours but leaves
        // size alone, so the stored total is unchanged by the rebuild.
        VarInt64RangeList target = new VarInt64RangeList();

        while (this.buckets.size() > 0) {
            // The front bucket ends at or before the next start, so its whole run can be emitted
            // now.
            if (this.buckets.size() == 1 || this.buckets.fastGet(0).end <= this.buckets.fastGet(1).start) {
                Bucket bucket = this.buckets.fastGet(0);

                // 直接添加剩余的整个区间
                if (bucket.count == 1) {
                    target.add0(bucket.start, bucket.end, bucket.count);
                } else {
                    // 类似于 [ 1 ~ 100 ] x 3, ...
                    for (long value = bucket.start; ; value++) {
                        // A repeated range has to be written value by value, e.g. [1~3] x 2
                        // becomes 1 x 2, 2 x 2, 3 x 2.
                        target.add0(value, bucket.count);
                        if (value == bucket.end) {
                            break;
                        }
                    }
                }
                this.buckets.popFirst();
            } else {
                // 区间存在交叉
                int dupStartCount = 1;
                // Counts how many leading buckets share the front bucket's start; the sort above
                // puts them next to each other.
                Bucket firstBucket = this.buckets.fastGet(0);
                for (int bucketIndex = 1; bucketIndex < this.buckets.size(); bucketIndex++) {
                    Bucket bucket = this.buckets.fastGet(bucketIndex);
                    if (bucket.start != firstBucket.start) {
                        break;
                    } else {
                        dupStartCount++;
                    }
                }

                // Only the front bucket starts here, so the values below the second bucket's start
                // belong to it alone; e.g. [1~5] with [3~8] next emits 1 and 2 and leaves [3~5].
                if (dupStartCount == 1) {
                    Bucket secondBucket = this.buckets.fastGet(1);
                    if (firstBucket.count == 1) {
                        target.add0(firstBucket.start, secondBucket.start - 1, firstBucket.count);
                    } else {
                        for (long value = firstBucket.start; value <= secondBucket.start - 1; value++) {
                            target.add0(value, firstBucket.count);
                        }
                    }
                    firstBucket.start = secondBucket.start;

                    if (firstBucket.start > firstBucket.end) {
                        this.buckets.popFirst();
                    } else {
                        dupStartCount = 2;
                        for (int bucketIndex = 2; bucketIndex < this.buckets.size(); bucketIndex++) {
                            Bucket bucket = this.buckets.fastGet(bucketIndex);
                            if (bucket.start != firstBucket.start) {
                                break;
                            } else {
                                dupStartCount++;
                            }
                        }
                        // The shortened bucket now shares its start with the following buckets, so
                        // that group is recounted and re-sorted to keep the prefix in order.
                        this.buckets.sort(COMPARATOR, 0, dupStartCount);
                    }
                } else {
                    // 找出起点相同的区间中最小的终点
                    long maxValue = firstBucket.end, value = firstBucket.start;
                    // The variable named maxValue ends up holding the smallest end in the group,
                    // capped just below the next bucket's start, so every value in the emitted
                    // stretch is covered by every bucket in the group.
                    for (int bucketIndex = 1; bucketIndex < dupStartCount; bucketIndex++) {
                        Bucket bucket = this.buckets.fastGet(bucketIndex);
                        if (bucket.end < maxValue) {
                            maxValue = bucket.end;
                        }
                    }
                    if (dupStartCount < this.buckets.size() && this.buckets.fastGet(dupStartCount).start <= maxValue) {
                        maxValue = this.buckets.fastGet(dupStartCount).start - 1;
                    }

                    // Each value is emitted once per group bucket with that bucket's count, and
                    // each bucket's start advances past it; e.g. [1~3] x 1 and [1~5] x 2 followed
                    // by [4~6] give 1 x 3, 2 x 3, 3 x 3, leaving [4~3] and [4~5] x 2.
                    for (long storedValue = value; storedValue <= maxValue; storedValue++) {
                        for (int bucketIndex = 0; bucketIndex < dupStartCount; bucketIndex++) {
                            Bucket bucket = this.buckets.fastGet(bucketIndex);
                            target.add0(storedValue, bucket.count);
                            bucket.start++;
                        }
                    }

                    // Re-sorting moves the buckets whose start passed their end to the front,
                    // where the loop below pops them until it meets one that still holds values.
                    this.buckets.sort(COMPARATOR, 0, dupStartCount);
                    // 清空替换掉重叠的部分
                    for (int i = 0; i < dupStartCount; i++) {
                        Bucket bucket = this.buckets.fastGet(0);
                        if (bucket.start <= bucket.end) {
                            break;
                        }
                        this.buckets.popFirst();
                    }
                }
            }
        }
        // The source list is empty here, so this replaces its buckets with the sorted ones.
        this.buckets.addAll(target.buckets);
    }

    /**
     * Walks the buckets, moving past each run's total length until index falls inside one; within
     * it the position wraps by the range length, e.g. for [1~3] x 2 index 4 gives 1 + 4 % 3 = 2.
     */
    public long get(long index) {
        if (index >= 0 && index < this.size.get()) {
            long count = 0;
            for (Bucket bucket : this.buckets) {
                long rangeSize = bucket.getEnd() - bucket.getStart() + 1L;
                long rangeCount = rangeSize * bucket.getCount();
                if (index < count + rangeCount) {
                    return bucket.start + (index - count) % rangeSize;
                }
                count += rangeCount;
            }
        }

        throw new ArrayIndexOutOfBoundsException(String.valueOf(index));
    }

    /**
     * Appends a single value repeated times times without touching size; sort is its only caller.
     */
    private VarInt64RangeList add0(long varInt, long times) {
        if (times < 1) {
            return this;
        }

        if (this.buckets.size() == 0) {
            // 空时直接添加必然是递增的
            this.buckets.add(new Bucket(varInt, varInt, times));
        } else {
            // 获取最后一个bucket
            Bucket lastBucket = this.buckets.fastLastGet(0);

            // 当前区间直接与上一个区间合并, 并增大了上一区间 times
            if (lastBucket.count == 1 && times == 1 && lastBucket.end + 1 == varInt) {
                lastBucket.end++;
                // 再向前判定一次, 如果, 即向前检查是否左右区间已经已经与当前region重合了, 若重合进行合并
                if (this.buckets.size() >= 2 && this.buckets.fastLastGet(1).start == lastBucket.start && this.buckets.fastLastGet(1).end == lastBucket.end) {
                    // The last bucket now has the same range as the one before it and a count of
                    // 1, so it is dropped and the earlier bucket repeats once more, e.g. [1~3],
                    // [1~2] plus 3 becomes [1~3] x 2.
                    this.buckets.popLast();
                    this.buckets.fastLastGet(0).count += 1;
                }
            } else if (/* 前后区间一致, 发生了重合, 直接合并 || 重复进行插入, 直接合并 */lastBucket.end == varInt && lastBucket.start == varInt) {
                lastBucket.count += times;
            } else {
                this.buckets.add(new Bucket(varInt, varInt, times));
            }
        }
        return this;
    }

    /**
     * Range form of add0: appends start..end repeated times, merging into the last bucket in the
     * same ways.
     */
    private VarInt64RangeList add0(long start, long end, long times) {
        Assert.that(start <= end);

        if (times < 1) {
            return this;
        }

        if (this.buckets.size() == 0) {
            // 空时直接添加必然是递增的
            this.buckets.add(new Bucket(start, end, times));
        } else {
            // 获取最后一个bucket
            Bucket lastBucket = this.buckets.fastLastGet(0);
            // 当前区间直接与上一个区间合并, 并增大了上一区间 times
            if (times == 1 && lastBucket.count == 1 && lastBucket.end + 1 == start) {
                lastBucket.end = end;
                // 再向前判定一次, 向前检查是否左右区间已经已经与当前region重合了, 若重合进行合并
                if (this.buckets.size() >= 2 && this.buckets.fastLastGet(1).start == lastBucket.start && this.buckets.fastLastGet(1).end == lastBucket.end) {
                    this.buckets.popLast();
                    this.buckets.fastLastGet(0).count += 1;
                }
            } else if (/* 前后区间一致, 发生了重合, 直接合并 || 重复进行插入, 直接合并 */lastBucket.end == end && lastBucket.start == start) {
                // An equal range at the tail repeats the same run, so only the count grows.
                lastBucket.count += times;
            } else {
                this.buckets.add(new Bucket(start, end, times));
            }
        }
        return this;
    }

    /**
     * 通过 add, 将会始终在末尾执行添加, 即后续值将缓存到最后一个区间, 由于添加最后一个时已经合并了, 所以此处的添加, 将直接添加到最后一个区间
     *
     * @param varInt 值
     * @return 当前对象
     */
    public VarInt64RangeList add(long varInt) {
        // At Long.MAX_VALUE the counter has no room for one more value.
        if (this.size.get() == Long.MAX_VALUE) {
            throw new OutOfMemoryError("Requested array size exceeds VM limit");
        }

        try {
            if (this.buckets.size() == 0) {
                // 空时直接添加必然是递增的
                this.buckets.add(new Bucket(varInt, varInt));
            } else {
                // 获取最后一个bucket
                Bucket lastBucket = this.buckets.fastLastGet(0);

                // 当前区间直接与上一个区间合并, 并增大了上一区间 times
                if (lastBucket.end + 1 == varInt && lastBucket.count == 1) {
                    lastBucket.end++;
                    // 再向前判定一次, 向前检查是否左右区间已经已经与当前region重合了, 若重合进行合并
                    if (this.buckets.size() >= 2 && this.buckets.fastLastGet(1).start == lastBucket.start && this.buckets.fastLastGet(1).end == lastBucket.end) {
                        this.buckets.popLast();
                        this.buckets.fastLastGet(0).count += 1;
                    }
                } else if (/* 前后区间一致, 发生了重合, 直接合并 || 重复进行插入, 直接合并 */lastBucket.end == varInt && lastBucket.start == varInt) {
                    lastBucket.count += 1;
                } else {
                    this.buckets.add(new Bucket(varInt, varInt));
                }
            }
            return this;
        } finally {
            // The counter is raised in finally, after the bucket list has been updated.
            this.size.addAndGet(1);
        }
    }

    /**
     * 通过 add, 将会始终在末尾执行添加, 即后续值将缓存到最后一个区间, 由于添加最后一个时已经合并了, 所以此处的添加, 将直接添加到最后一个区间
     *
     * @param start 起始值, 包括
     * @param end   结束值, 包括
     * @return 当前对象
     */
    public VarInt64RangeList addInterval(long start, long end) {
        // Rejects reversed bounds; a single-value interval goes through add so it gets the
        // single-value merges.
        if (start > end) {
            throw new NullPointerException();
        } else if (start == end) {
            return this.add(start);
        }

        // A span wider than the long range wraps to a length of zero or below and is refused.
        long length = end - start + 1;
        if (length <= 0) {
            throw new OutOfMemoryError("Requested array size exceeds VM limit");
        }

        // 如果加上当前区间后size < 0, 则溢出, 抛出异常
        if (this.size.get() + length <= 0) {
            throw new OutOfMemoryError("Requested array size exceeds VM limit");
        }

        try {
            // 获取最后一个bucket
            if (this.buckets.size() == 0) {
                this.buckets.add(new Bucket(start, end));
            } else if (this.buckets.fastLastGet(0).end + 1 == start && this.buckets.fastLastGet(0).count == 1) {
                // Extends the tail run in place when the interval continues a run that occurs
                // once.
                this.buckets.fastLastGet(0).end = end;
            } else if (this.buckets.fastLastGet(0).start == start && this.buckets.fastLastGet(0).end <= end) {
                // An interval from the same start reaching at least as far repeats the tail range
                // once more, and any part beyond its end goes in a new bucket; e.g. tail [1~3]
                // plus 1..5 gives [1~3] x 2 then [4~5], which is 1,2,3,1,2,3,4,5.
                this.buckets.fastLastGet(0).count += 1;

                if (this.buckets.fastLastGet(0).end < end) {
                    this.buckets.add(new Bucket(this.buckets.fastLastGet(0).end + 1, end));
                }
            } else {
                this.buckets.add(new Bucket(start, end));
            }
            return this;
        } finally {
            // length was checked above, so the total stays positive.
            this.size.addAndGet(length);
        }
    }

    public long size() {
        return this.size.get();
    }

    public int encodeTo(ByteStream container) {
        int length = 0;
        // Reserves room for the buckets up front; the return value is the sum of what putVarInt64
        // reports for each number written.
        container.wRequire(this.buckets.size() * 10);
        for (int bucketIndex = 0; bucketIndex < this.buckets.size(); bucketIndex++) {
            long start = this.buckets.fastGet(bucketIndex).start;
            long end = this.buckets.fastGet(bucketIndex).end;
            long count = this.buckets.fastGet(bucketIndex).count;

            int secondBucketIndex = bucketIndex + 1;

            // Neighbours with the same range are written as one triple with their counts summed,
            // which stands for the same values; equals here compares only start and end.
            while (secondBucketIndex < this.buckets.size() && this.buckets.fastGet(bucketIndex).equals(this.buckets.fastGet(secondBucketIndex))) {
                count += this.buckets.fastGet(secondBucketIndex).count;
                bucketIndex = secondBucketIndex;
                secondBucketIndex++;
            }

            length += container.putVarInt64(start);
            length += container.putVarInt64(end);
            length += container.putVarInt64(count);
        }
        return length;
    }

    public TLongIterator iterator() {
        return new TLongIterator() {
            private final Iterator<Bucket> outerIterator = buckets.iterator();

            private TLongIterator innerIterator = null;

            @Override
            public boolean hasNext() {
                // Skips buckets whose iterator has nothing left before answering, so next can
                // simply delegate to the current bucket iterator.
                while ((innerIterator == null || !innerIterator.hasNext()) && outerIterator.hasNext()) {
                    innerIterator = outerIterator.next().iterator();
                }
                return innerIterator != null && innerIterator.hasNext();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return innerIterator.next();
            }
        };
    }

    @Override
    public String toString() {
        return this.toBytes().toString();
    }

    public Bytes toBytes() {
        // An empty list gives Bytes.EMPTY without touching the shared builder.
        if (this.size.get() == 0) {
            return Bytes.EMPTY;
        }

        ByteStream builder = ByteStream.getThreadInstance();

        Iterator<Bucket> iterator = this.buckets.iterator();
        boolean next = false;
        while (iterator.hasNext()) {
            // Buckets are joined by commas, so the text lists every value, e.g. "1~3,1~3,7".
            if (next) {
                builder.write(',');
            } else {
                next = true;
            }

            builder.writeChar(iterator.next().toString());
        }
        return builder.toBytes(true);
    }

    public VarInt64RangeList asUnmodifiable() {
        // The view shares this list's size counter and buckets and turns the public mutators into
        // UnsupportedOperationException; get, iterator and encodeTo still read the shared data.
        return new VarInt64RangeList(this.size, this.buckets) {
            @Override
            public VarInt64RangeList add(long varInt) {
                throw new UnsupportedOperationException();
            }

            @Override
            public VarInt64RangeList addInterval(long start, long end) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void sort() {
                throw new UnsupportedOperationException();
            }

            @Override
            public VarInt64RangeList asUnmodifiable() {
                return this;
            }
        };
    }

    /**
     * One run of the sequence: every value from start to end inclusive, with the whole run
     * repeated count times. sort changes start in place and may leave start above end.
     */
    private static class Bucket implements Comparable<Bucket> {
        long start, end;
        long count;

        public Bucket(long start, long end) {
            this.start = start;
            this.end = end;
            this.count = 1L;

            Assert.that(this.start <= this.end);
        }

        public Bucket(long start, long end, long count) {
            Assert.that(count >= 1L);

            this.start = start;
            this.end = end;
            this.count = count;

            Assert.that(this.start <= this.end);
        }

        public long getEnd() {
            return this.end;
        }

        public long getStart() {
            return this.start;
        }

        public long getCount() {
            return this.count;
        }

        public TLongIterator iterator() {
            return new TLongIterator() {
                // c counts finished passes over the range, and p is the next value to return.
                long c = 0;
                long p = start;

                @Override
                public boolean hasNext() {
                    return this.c < count;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public long next() {
                    // Returns the current value and then steps, going back to start and counting a
                    // finished pass once end has been returned.
                    try {
                        return p;
                    } finally {
                        // Compared before stepping, so an end of Long.MAX_VALUE cannot wrap.
                        if (this.p == end) {
                            this.c++;
                            this.p = start;
                        } else {
                            this.p++;
                        }
                    }
                }
            };
        }

        @Override
        public String toString() {
            // A single value is written as itself, repeated count times with commas, while a range
            // is written as start~end repeated the same way.
            if (this.start == this.end) {
                if (count == 1) {
                    return String.valueOf(this.start);
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < count - 1; i++) {
                        builder.append(this.start);
                        builder.append(",");
                    }
                    builder.append(this.start);
                    return builder.toString();
                }
            }

            String v = this.start + "~" + this.end;
            if (count == 1) {
                return v;
            } else {
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < count - 1; i++) {
                    builder.append(v);
                    builder.append(",");
                }
                builder.append(v);

                return builder.toString();
            }
        }

        /**
         * Compares ranges only, ignoring count; encodeTo uses it to find neighbours with the same
         * range.
         */
        public boolean equals(Bucket obj) {
            return this.start == obj.start && this.end == obj.end;
        }

        @Override
        public int compareTo(Bucket o) {
            // Natural order by start, then end, without the special handling of emptied buckets
            // that COMPARATOR has.
            int status = Long.compare(this.start, o.start);
            if (status == 0) {
                status = Long.compare(this.end, o.end);
            }
            return status;
        }
    }
}
