/*
 * Filters the records of a GTB table by chromosome and position, on top of CCFFilter's pointer and
 * record filters. Coordinate filters live in ranges, a map from chromosome to sorted, merged
 * position intervals, where null means the whole chromosome. The map is ordered by where each
 * chromosome's block starts in the file. filter walks the reader forward: searchCoordinate finds
 * the next record inside ranges and uses the chromosome index to jump over large gaps, then the
 * inherited filters are checked from that record, and the two searches alternate until they agree.
 * searchCoordinate consumes ranges as it advances, so seeking back does not restore chromosomes or
 * intervals already passed. The nested Builder collects the same settings before build.
 */
package edu.ixlaza.pmglab.gtb.filter;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.filter.CCFFilter;
import edu.ixlaza.pmglab.ccf.filter.FoundAction;
import edu.ixlaza.pmglab.ccf.filter.NotFoundAction;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.IntBucket;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.filter.IFilter;
import edu.ixlaza.pmglab.ccf.toolkit.filter.ILongFilter;
import edu.ixlaza.pmglab.ccf.type.Box;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt32Box;
import edu.ixlaza.pmglab.container.interval.IntInterval;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class GTBFilter extends CCFFilter {
    /**
     * Chromosome index; its tag per chromosome gives the block's pointer span, value span and
     * buckets. Every coordinate setter skips chromosomes that have no tag.
     */
    final CCFIntIndexer<Chromosome> indexer;
    /**
     * True only for an index that is both ordered and compact; searchCoordinate throws as soon as
     * it has ranges to search and this is false.
     */
    final boolean ordered;
    /**
     * Scratch list reused across several setCoordinateFilter overloads. The single-position
     * overload stores this very list in ranges, so a later call that clears cached also changes
     * that entry.
     */
    final List<IntInterval> cached = new List<>();
    /**
     * Null means no coordinate filter, so filter defers wholly to CCFFilter. An empty map means a
     * coordinate filter that matches nothing.
     */
    Map<Chromosome, List<IntInterval>> ranges = null;

    GTBFilter(GTBFilter.Builder builder) throws IOException {
        super(builder);
        this.indexer = builder.indexer;
        this.ordered = indexer.isOrdered() && indexer.isCompact();

        if (builder.ranges != null) {
            // Keys sort by the first pointer of each chromosome's block, so iteration in
            // searchCoordinate follows file order.
            this.ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));

            for (Chromosome key : builder.ranges.keySet()) {
                List<IntInterval> intervals = builder.ranges.get(key);
                if (intervals == null) {
                    this.ranges.put(key, null);
                    continue;
                }

                // searchCoordinate pops intervals from the filter's own lists as it advances,
                // hence the clone per chromosome, which leaves the builder's lists for reuse.
                this.ranges.put(key, intervals.clone());
            }
        }
    }

    /**
     * Create a filter that will read whole file
     */
    public GTBFilter(GTBManager table) throws IOException {
        this(new Builder(table));
    }

    /**
     * Create a filter that will read the file
     */
    public GTBFilter(GTBReaderOption option) throws IOException {
        this(new Builder(option));
    }

    /**
     * Moves to the first record of the coordinate, searching forward from the current position.
     *
     * @return true if such a record is found ({@link #tell()} is then its pointer); otherwise the
     * position is kept
     */
    public boolean find(Coordinate coordinate) throws IOException {
        // Replaces any coordinate filter already set with this single position; pointer and record
        // filters still apply.
        setCoordinateFilter(coordinate.getChromosome(), coordinate.getPosition());
        return filter(FoundAction.MOVE_TO, NotFoundAction.KEEP) != -1;
    }

    public boolean find(Chromosome chromosome, int position) throws IOException {
        return find(new Coordinate(chromosome, position));
    }

    /**
     * Most overrides below only forward to CCFFilter and return this, so calls can be chained on a
     * GTBFilter.
     */
    @Override
    public GTBFilter limit(long start, long end) {
        super.limit(start, end);
        return this;
    }

    @Override
    public GTBFilter limit(LongInterval interval) {
        super.limit(interval);
        return this;
    }

    @Override
    public GTBFilter clearLimit() {
        // Clears the limit on the reader directly, not through the superclass.
        reader.clearLimit();
        return this;
    }

    @Override
    public GTBFilter addPointerFilter(ILongFilter filter) throws IOException {
        super.addPointerFilter(filter);
        return this;
    }

    @Override
    public GTBFilter clearPointerFilters() {
        this.pointers.clear();
        return this;
    }

    @Override
    public GTBFilter addRecordFilter(IFilter<BoxRecord> filter) {
        super.addRecordFilter(filter);
        return this;
    }

    @Override
    public <V extends Box<?, ?>> GTBFilter addValueFilter(String field, IFilter<V> filter) {
        super.addValueFilter(field, filter);
        return this;
    }

    @Override
    public <V extends Box<?, ?>> GTBFilter addValueFilter(FieldMeta field, IFilter<V> filter) {
        super.addValueFilter(field, filter);
        return this;
    }

    @Override
    public CCFFilter clearRecordFilters() {
        this.records.clear();
        return this;
    }

    @Override
    public GTBFilter seek(long pointer) throws IOException {
        super.seek(pointer);
        return this;
    }

    @Override
    public long tell() {
        return super.tell();
    }

    @Override
    public long filter() throws IOException {
        // Default used for iteration: each call returns the next matching pointer and steps just
        // past it; with no match the reader moves to the end.
        return this.filter(FoundAction.MOVE_NEXT, NotFoundAction.MOVE_END);
    }

    @Override
    public long filter(FoundAction foundAction, NotFoundAction notFoundAction) throws IOException {
        // Without a coordinate filter, the inherited pointer and record filters decide alone.
        if (ranges == null) {
            return super.filter(foundAction, notFoundAction);
        }

        // Checked up front so a null action fails before searchCoordinate moves the reader and
        // consumes ranges.
        if (foundAction == null || notFoundAction == null) {
            throw new NullPointerException();
        }

        // Start position, restored for KEEP whether or not a match is found.
        long mark = reader.tell();
        long pointer;
        while (true) {
            // search for refined pointer which match the interval filter
            pointer = searchCoordinate();

            // if the interval search return not found pointer, return not found pointer
            if (pointer == -1 || (pointers.size() == 0 && records.size() == 0)) {
                // With no inherited filters, the coordinate match is final; -1 means ranges are
                // exhausted.
                break;
            }

            // Puts the reader on the coordinate match so the inherited search starts there and
            // cannot skip it.
            reader.seek(pointer);

            // check the record filters
            long otherPointer = super.filter(FoundAction.MOVE_TO, NotFoundAction.MOVE_END);

            // the record is not match the filters
            if (otherPointer == -1) {
                pointer = -1L;
                break;
            }

            // the record is match the filters
            if (otherPointer <= pointer) {
                // The inherited search starts at pointer, so a result no later than pointer means
                // this very record passes both searches.
                break;
            }
            // The first record passing the inherited filters lies further on, so the coordinate
            // search restarts there. Example: coordinates give 120 and the inherited filters give
            // 130; the search resumes at 130 and stops once both return the same pointer.
            reader.seek(otherPointer);
        }

        if (pointer != -1) {
            if (foundAction == FoundAction.KEEP) {
                reader.seek(mark);
            } else if (foundAction == FoundAction.MOVE_TO) {
                reader.seek(pointer);
            } else if (foundAction == FoundAction.MOVE_NEXT) {
                // MOVE_NEXT places the reader just past the match, so the next call continues
                // after it.
                reader.seek(pointer + 1);
            } else if (foundAction == FoundAction.MOVE_END) {
                // Seeking to Long.MAX_VALUE is how this class sends the reader to its end.
                reader.seek(Long.MAX_VALUE);
            } else {
                throw new NullPointerException();
            }
        } else {
            if (notFoundAction == NotFoundAction.KEEP) {
                reader.seek(mark);
            } else if (notFoundAction == NotFoundAction.MOVE_END) {
                reader.seek(Long.MAX_VALUE);
            } else if (notFoundAction != NotFoundAction.MOVE_TO_TRY) {
                throw new NullPointerException();
            }
        }

        // -1 when nothing matches; otherwise the pointer of the record that passed both searches.
        return pointer;
    }

    @Override
    public GTBFilter clear() {
        super.clear();
        // Null, not empty: dropping the coordinate filter makes filter defer to CCFFilter again.
        this.ranges = null;
        return this;
    }

    @Override
    public GTBFilter close() throws IOException {
        super.close();
        return this;
    }

    /**
     * Search coordinate from a reader with an interval filters
     * - input: target pointer (after filters)
     * - output: a precise pointer which match the filters (if found, otherwise is -1)
     *
     * @return the precise pointer which match the chromosome and position filter, the next pointer is check for record filter
     * @throws IOException
     */
    private long searchCoordinate() throws IOException {
        // Starts from the reader's position; pointer tracks the record under consideration
        // throughout.
        long pointer = reader.tell();

        // check whether out of ranges
        outer:
        while (ranges.size() > 0 && reader.remaining() > 0) {
            if (!ordered) {
                throw new UnsupportedOperationException("Ordered and compacted GTB is required here");
            }

            // Visited in block order, so the first entry is the nearest chromosome still around or
            // ahead of pointer.
            for (Chromosome chromosome : ranges.keySet()) {
                RefinedIntBuckets buckets = indexer.getTag(chromosome);

                // the chromosome block is not be used
                if (buckets.getMaxPointer() < pointer) {
                    // The reader is past this chromosome's block; drop it and rescan ranges from
                    // the new first entry.
                    ranges.remove(chromosome);
                    break;
                }

                // the chromosome is contained in the chromosome block
                if (buckets.getMinPointer() <= pointer && buckets.getMaxPointer() >= pointer) {
                    List<IntInterval> intervals = ranges.get(chromosome);

                    // no limit is used in the chromosome
                    if (intervals == null) {
                        return pointer;
                    }

                    // Start of the interval last jumped toward, so each interval triggers at most
                    // one jump through the index.
                    int posStop = -1;
                    // Looked up once; its value is read after each read into record.
                    VarInt32Box posBox = record.getBox("POS");

                    // start search in the chromosome
                    searchChromosome:
                    while (reader.read(record)) {
                        // Chromosome values are compared by reference below.
                        Chromosome chr = (Chromosome) record.get("CHROM");
                        // the variants of chromosome have been processed
                        if (chr != chromosome) {
                            ranges.remove(chromosome);
                            // back to the previous position to check the chromosome block
                            reader.seek(reader.tell() - 1);
                            continue outer;
                        }

                        // read has advanced one past the record, so tell minus one is the pointer
                        // of the record itself.
                        pointer = reader.tell() - 1;
                        int pos = posBox.intValue();
                        searchInterval:
                        while (true) {
                            // no interval is needed to process in the chromosome
                            if (intervals.size() == 0) {
                                ranges.remove(chromosome);
                                reader.seek(pointer);
                                continue outer;
                            }

                            // intervals is sorted and merged, so the first one is the nearest
                            // still to check.
                            IntInterval interval = intervals.fastGet(0);

                            // the next variant is still ahead of the interval ranges
                            if (interval.start() > pos) {
                                // jump ahead only once per interval and only when the gap is large
                                if (posStop != interval.start() && interval.start() - pos >= 5000) {
                                    // Example: a record at pos 1000 with the next interval
                                    // starting at 8000 leaves a gap of 7000, so the index is
                                    // consulted. posStop becomes 8000, so any later record before
                                    // 8000 is read one by one without a second jump.
                                    posStop = interval.start();

                                    // The start falls inside some bucket; move to the first such
                                    // bucket not wholly behind the current record. If none lies
                                    // ahead, the interval can no longer match and is dropped.
                                    if (buckets.contains(interval.start())) {
                                        for (IntBucket bucket : buckets.getContains(interval.start())) {
                                            if (bucket.getMaxPointer() >= pointer) {
                                                // move to the new position
                                                if (bucket.getMinPointer() > pointer) {
                                                    // Never seeks backward or onto the current record; a
                                                    // bucket that already spans pointer is simply read
                                                    // on from here.
                                                    reader.seek(Math.max(bucket.getMinPointer(), pointer + 1));
                                                }
                                                continue searchChromosome;
                                            }
                                        }

                                        // remove the wrong interval and read the next record
                                        intervals.popFirst();
                                        break searchInterval;
                                    } else {
                                        // A single position that falls in no bucket cannot match
                                        // any record.
                                        if (interval.start() == interval.end()) {
                                            // remove the wrong interval and read the next record
                                            intervals.popFirst();
                                            break searchInterval;
                                        }

                                        // iterate the buckets to find the first one which is after the interval start
                                        for (IntBucket bucket : buckets) {
                                            // First bucket reaching the interval start. If it also
                                            // begins at or after the start, the reader jumps to
                                            // it; if it straddles the start without containing it,
                                            // the search falls through and drops the interval.
                                            if (bucket.getMaxValue() >= interval.start()) {
                                                if (bucket.getMinValue() >= interval.start()) {
                                                    // move to the new position
                                                    reader.seek(Math.max(bucket.getMinPointer(), pointer + 1));
                                                    break searchInterval;
                                                }
                                                break;
                                            }
                                        }

                                        // remove the wrong interval and go back the previous position to check the chromosome block
                                        intervals.popFirst();
                                        ranges.remove(chromosome);
                                        reader.seek(pointer);
                                        continue outer;
                                    }
                                }

                                // The gap is small, or a jump was already made for this interval:
                                // read the next record in turn.
                                break searchInterval;
                            }
                            // the current position is match an interval
                            else if (interval.end() >= pos) {
                                // Rewinds onto the matched record so the reader stands at the
                                // returned pointer.
                                reader.seek(pointer);
                                return pointer;
                            }

                            // interval.end is less than the current position, to find the first interval which is bigger than the current position
                            while (intervals.size() > 0 && intervals.fastGet(0).end() < pos) {
                                intervals.popFirst();
                            }
                        }
                    }
                }
                // check the next chromosome in the ranges (skip the bucket)
                else {
                    // pointer lies before this chromosome's block, which is the nearest one ahead
                    // in block order; jump straight to its first record.
                    reader.seek(buckets.getMinPointer());
                    pointer = reader.tell();
                    // the reader could not reach the chromosome bucket
                    if (pointer != buckets.getMinPointer()) {
                        this.ranges.clear();
                        return -1;
                    }
                    // Rescan ranges from the new position.
                    break;
                }
            }
        }
        // Exhausted: later calls return -1 at once until a coordinate filter is set again.
        ranges.clear();
        return -1;
    }

    /**
     * Replaces the coordinate filter. Chromosomes without an index tag are skipped, a null list
     * selects the whole chromosome, and other lists go through putOverlaps; a chromosome with no
     * surviving interval gets no entry and so matches nothing.
     */
    public GTBFilter setCoordinateFilter(Map<Chromosome, List<IntInterval>> coordinates) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        // A null map still leaves ranges empty but non-null, which makes filter match nothing.
        if (coordinates == null) {
            return this;
        }

        for (Chromosome chromosome : coordinates.keySet()) {
            RefinedIntBuckets buckets = indexer.getTag(chromosome);

            if (buckets != null) {
                List<IntInterval> intervals = coordinates.get(chromosome);
                if (intervals == null) {
                    ranges.put(chromosome, null);
                    continue;
                }

                // With one chromosome the shared cached list serves as scratch; with several, each
                // chromosome gets a fresh list.
                List<IntInterval> overlaps = coordinates.size() == 1 ? cached : new List<>();
                overlaps.clear();

                putOverlaps(chromosome, buckets, intervals, overlaps);
            }
        }
        return this;
    }

    /**
     * Adds to the current coordinate filter instead of replacing it; with no filter yet, it
     * behaves as setCoordinateFilter.
     */
    public GTBFilter addCoordinateFilter(Map<Chromosome, List<IntInterval>> coordinates) {
        if (ranges == null) {
            return setCoordinateFilter(coordinates);
        }

        if (coordinates == null) {
            return this;
        }

        for (Chromosome chromosome : coordinates.keySet()) {
            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                continue;
            }

            List<IntInterval> intervals = coordinates.get(chromosome);
            // A null list on either side means the whole chromosome.
            if (intervals == null || (ranges.containsKey(chromosome) && ranges.get(chromosome) == null)) {
                ranges.put(chromosome, null);
                continue;
            }

            // Existing intervals are copied in first, so putOverlaps sorts and merges old and new
            // together.
            List<IntInterval> overlaps = new List<>();
            List<IntInterval> existing = ranges.get(chromosome);
            if (existing != null) {
                for (IntInterval interval : existing) {
                    overlaps.add(interval);
                }
            }

            putOverlaps(chromosome, buckets, intervals, overlaps);
        }
        return this;
    }

    /**
     * Adds to overlaps the parts of the intervals that the chromosome's buckets hold, and stores
     * overlaps, sorted and merged, as the chromosome's ranges when it is not empty.
     */
    private void putOverlaps(Chromosome chromosome, RefinedIntBuckets buckets, List<IntInterval> intervals, List<IntInterval> overlaps) {
        // Example of clipping: buckets spanning values 100 to 900 turn [50, 2000] into [100, 900],
        // while an interval beyond both ends of the span is dropped.
        for (IntInterval interval : intervals) {
            if (interval == null) {
                continue;
            }
            // if start == end
            if (interval.start() == interval.end()) {
                if (buckets.contains(interval.start())) {
                    overlaps.add(interval);
                }
            } else {
                if (buckets.overlaps(interval.start(), interval.end())) {
                    overlaps.add(interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue()));
                }
            }
        }

        // Nothing added means no entry, so this chromosome is not searched at all.
        if (overlaps.size() > 0) {
            overlaps.sort(IntInterval::compareTo);
            ranges.put(chromosome, IntInterval.merge(overlaps));
        }
    }

    /**
     * Selects every record of one chromosome. An unknown chromosome leaves ranges empty, so
     * nothing matches.
     */
    public GTBFilter setCoordinateFilter(Chromosome chromosome) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        RefinedIntBuckets buckets = indexer.getTag(chromosome);
        if (buckets == null) {
            return this;
        }

        ranges.put(chromosome, null);
        return this;
    }

    /**
     * Selects every record of each listed chromosome that the index knows; a null iterable leaves
     * ranges empty.
     */
    public GTBFilter setCoordinateFilter(Iterable<Chromosome> chromosomes) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        if (chromosomes == null) {
            return this;
        }

        for (Chromosome chromosome : chromosomes) {
            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                continue;
            }

            ranges.put(chromosome, null);
        }
        return this;
    }

    /**
     * Used by find. A position outside every bucket leaves ranges empty, so the search fails
     * without reading records.
     */
    public GTBFilter setCoordinateFilter(Chromosome chromosome, int pos) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        RefinedIntBuckets buckets = indexer.getTag(chromosome);
        if (buckets == null) {
            return this;
        }

        if (buckets.contains(pos)) {
            cached.clear();
            cached.add(new IntInterval(pos, pos));
            // cached itself is stored, so any later setter that clears cached changes this entry
            // too, and searchCoordinate pops from it once passed.
            ranges.put(chromosome, cached);
        }
        return this;
    }

    /**
     * Distinct positions that some bucket contains become single-point intervals; the set drops
     * duplicates, so 5, 9, 5 yields [5,5] and [9,9] before sorting and merging.
     */
    public GTBFilter setCoordinateFilter(Chromosome chromosome, IntList ints) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        RefinedIntBuckets buckets = indexer.getTag(chromosome);
        if (buckets == null) {
            return this;
        }

        if (ints == null) {
            ranges.put(chromosome, null);
        } else {
            TIntSet set = new TIntHashSet();
            cached.clear();
            for (int i = 0; i < ints.size(); i++) {
                int pos = ints.fastGet(i);

                // if start == end
                if (buckets.contains(pos) && !set.contains(pos)) {
                    cached.add(new IntInterval(pos, pos));
                    set.add(pos);
                }
            }

            // No position in any bucket means no entry and no match.
            if (cached.size() > 0) {
                cached.sort(IntInterval::compareTo);
                ranges.put(chromosome, IntInterval.merge(cached));
            }
        }
        return this;
    }

    public GTBFilter setCoordinateFilter(Chromosome chromosome, IntInterval interval) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        RefinedIntBuckets buckets = indexer.getTag(chromosome);
        if (buckets == null) {
            return this;
        }

        if (interval == null) {
            ranges.put(chromosome, null);
        } else {
            if (buckets.overlaps(interval.start(), interval.end())) {
                IntInterval overlaps = interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue());
                // An interval covering the chromosome's whole value span is stored as null, so
                // searchCoordinate returns on reaching the block without checking positions.
                // Example: span 100 to 900 and interval [0, 1000] give [100, 900], stored as null.
                if (overlaps.start() == buckets.getMinValue() && overlaps.end() == buckets.getMaxValue()) {
                    ranges.put(chromosome, null);
                } else {
                    ranges.put(chromosome, List.singleton(overlaps));
                }
            }
        }
        return this;
    }

    /**
     * Unlike the map version, single-point intervals here pass the overlaps test rather than
     * bucket containment.
     */
    public GTBFilter setCoordinateFilter(Chromosome chromosome, List<IntInterval> intervals) {
        if (ranges == null) {
            ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
        } else {
            ranges.clear();
        }

        RefinedIntBuckets buckets = indexer.getTag(chromosome);
        if (buckets == null) {
            return this;
        }

        if (intervals == null) {
            ranges.put(chromosome, null);
        } else {
            cached.clear();
            for (IntInterval interval : intervals) {
                if (interval == null) {
                    continue;
                }

                if (buckets.overlaps(interval.start(), interval.end())) {
                    cached.add(interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue()));
                }
            }

            if (cached.size() > 0) {
                cached.sort(IntInterval::compareTo);
                ranges.put(chromosome, IntInterval.merge(cached));
            }
        }
        return this;
    }

    /**
     * Null, so filter falls back to the inherited filters alone.
     */
    public GTBFilter clearCoordinateFilter() {
        if (ranges != null) {
            this.ranges.clear();
            this.ranges = null;
        }
        return this;
    }

    /**
     * Collects CCFFilter settings plus a coordinate map; build hands both to the GTBFilter
     * constructor, which clones the interval lists. The setters follow the same rules as
     * GTBFilter's, but always allocate fresh lists.
     */
    public static class Builder extends CCFFilter.Builder {
        final CCFIntIndexer<Chromosome> indexer;
        Map<Chromosome, List<IntInterval>> ranges = null;

        /**
         * Create a filter that will read whole file
         */
        public Builder(GTBManager table) throws IOException {
            // The reader option names CHROM and POS, the fields searchCoordinate reads by name.
            super(new ReaderOption(table.getTable(), "CHROM", "POS"));
            indexer = table.getIndexer(false, null);
        }

        /**
         * Create a filter that will read the file
         */
        public Builder(GTBReaderOption option) throws IOException {
            super(option);
            // The option's fields are used as given; searchCoordinate still reads CHROM and POS
            // from each record.
            this.indexer = option.getGTBManager().getIndexer(false, null);
        }

        @Override
        public GTBFilter.Builder limit(long start, long end) {
            super.limit(start, end);
            return this;
        }

        @Override
        public GTBFilter.Builder limit(LongInterval interval) {
            super.limit(interval);
            return this;
        }

        @Override
        public GTBFilter.Builder clearLimit() {
            super.clearLimit();
            return this;
        }

        @Override
        public GTBFilter.Builder addPointerFilter(ILongFilter filter) throws IOException {
            super.addPointerFilter(filter);
            return this;
        }

        @Override
        public GTBFilter.Builder clearPointerFilters() {
            this.pointers.clear();
            return this;
        }

        @Override
        public GTBFilter.Builder addRecordFilter(IFilter<BoxRecord> filter) {
            super.addRecordFilter(filter);
            return this;
        }

        @Override
        public <V extends Box<?, ?>> GTBFilter.Builder addValueFilter(String field, IFilter<V> filter) {
            super.addValueFilter(field, filter);
            return this;
        }

        @Override
        public <V extends Box<?, ?>> GTBFilter.Builder addValueFilter(FieldMeta field, IFilter<V> filter) {
            super.addValueFilter(field, filter);
            return this;
        }

        @Override
        public Builder clearRecordFilters() {
            this.records.clear();
            return this;
        }

        @Override
        public GTBFilter.Builder clear() {
            super.clear();
            this.ranges = null;
            return this;
        }

        @Override
        public boolean isEmpty() {
            // Any limit, filter or coordinate map, even an empty map, counts as a setting.
            if (pointer.isLimited()) {
                return false;
            }
            if (records.size() > 0) {
                return false;
            }
            if (pointers.size() > 0) {
                return false;
            }
            if (ranges != null) {
                return false;
            }
            return true;
        }

        @Override
        public GTBFilter build() throws IOException {
            return new GTBFilter(this);
        }

        /**
         * Same rules as GTBFilter.setCoordinateFilter with a map, with a fresh overlaps list per
         * chromosome.
         */
        public GTBFilter.Builder setCoordinateFilter(Map<Chromosome, List<IntInterval>> coordinates) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            if (coordinates == null) {
                return this;
            }

            for (Chromosome chromosome : coordinates.keySet()) {
                RefinedIntBuckets buckets = indexer.getTag(chromosome);
                if (buckets != null) {
                    List<IntInterval> intervals = coordinates.get(chromosome);
                    if (intervals == null) {
                        ranges.put(chromosome, null);
                        continue;
                    }

                    List<IntInterval> overlaps = new List<>();
                    for (IntInterval interval : intervals) {
                        if (interval == null) {
                            continue;
                        }
                        // if start == end
                        if (interval.start() == interval.end()) {
                            if (buckets.contains(interval.start())) {
                                overlaps.add(interval);
                            }
                        } else {
                            if (buckets.overlaps(interval.start(), interval.end())) {
                                overlaps.add(interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue()));
                            }
                        }
                    }

                    if (overlaps.size() > 0) {
                        overlaps.sort(IntInterval::compareTo);
                        ranges.put(chromosome, IntInterval.merge(overlaps));
                    }
                }
            }
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Chromosome chromosome) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                return this;
            }

            ranges.put(chromosome, null);
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Iterable<Chromosome> chromosomes) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            if (chromosomes == null) {
                return this;
            }

            for (Chromosome chromosome : chromosomes) {
                RefinedIntBuckets buckets = indexer.getTag(chromosome);
                if (buckets == null) {
                    continue;
                }

                ranges.put(chromosome, null);
            }
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Chromosome chromosome, int pos) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                return this;
            }

            if (buckets.contains(pos)) {
                // A fresh list per call, unlike the filter's shared cached list.
                List<IntInterval> intervals = new List<>(1);
                intervals.add(new IntInterval(pos, pos));
                ranges.put(chromosome, intervals);
            }
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Chromosome chromosome, IntList ints) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                return this;
            }

            if (ints == null) {
                ranges.put(chromosome, null);
            } else {
                // Drops repeated positions before they become single-point intervals.
                TIntSet set = new TIntHashSet();
                List<IntInterval> intervals = new List<>(ints.size());
                for (int i = 0; i < ints.size(); i++) {
                    int pos = ints.fastGet(i);

                    // if start == end
                    if (buckets.contains(pos) && !set.contains(pos)) {
                        intervals.add(new IntInterval(pos, pos));
                        set.add(pos);
                    }
                }

                if (intervals.size() > 0) {
                    intervals.sort(IntInterval::compareTo);
                    ranges.put(chromosome, IntInterval.merge(intervals));
                }
            }
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Chromosome chromosome, IntInterval interval) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                return this;
            }

            if (interval == null) {
                ranges.put(chromosome, null);
            } else {
                if (buckets.overlaps(interval.start(), interval.end())) {
                    IntInterval overlaps = interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue());
                    // A clipped interval equal to the whole value span becomes null, meaning the
                    // whole chromosome.
                    if (overlaps.start() == buckets.getMinValue() && overlaps.end() == buckets.getMaxValue()) {
                        ranges.put(chromosome, null);
                    } else {
                        ranges.put(chromosome, List.singleton(overlaps));
                    }
                }
            }
            return this;
        }

        public GTBFilter.Builder setCoordinateFilter(Chromosome chromosome, List<IntInterval> intervals) {
            if (ranges == null) {
                ranges = new TreeMap<>((o1, o2) -> Long.compare(indexer.getTag(o1).getMinPointer(), indexer.getTag(o2).getMinPointer()));
            } else {
                ranges.clear();
            }

            RefinedIntBuckets buckets = indexer.getTag(chromosome);
            if (buckets == null) {
                return this;
            }

            if (intervals == null) {
                ranges.put(chromosome, null);
            } else {
                List<IntInterval> overlaps = new List<>(intervals.size());
                for (IntInterval interval : intervals) {
                    if (interval == null) {
                        continue;
                    }

                    if (buckets.overlaps(interval.start(), interval.end())) {
                        overlaps.add(interval.getOverlaps(buckets.getMinValue(), buckets.getMaxValue()));
                    }
                }

                if (overlaps.size() > 0) {
                    overlaps.sort(IntInterval::compareTo);
                    ranges.put(chromosome, IntInterval.merge(overlaps));
                }
            }
            return this;
        }

        /**
         * Null, so the built filter has no coordinate filter and defers to CCFFilter.
         */
        public GTBFilter.Builder clearCoordinateFilters() {
            if (this.ranges != null) {
                this.ranges.clear();
                this.ranges = null;
            }
            return this;
        }
    }
}
