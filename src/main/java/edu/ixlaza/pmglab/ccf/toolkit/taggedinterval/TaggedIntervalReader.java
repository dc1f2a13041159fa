package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.list.List;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads the records of a tagged-interval table by point: {@link #limit(Object)} selects a tag,
 * {@link #find(TaggedPoint)} looks for the records whose interval covers a point of it, and
 * {@link #read()} / {@link #readInterval()} give them. The records are loaded at construction,
 * grouped by tag and ordered by interval. Points step by integer values (see {@link #ADD_ONE}).
 */
public class TaggedIntervalReader<K, V extends Comparable<V>> implements Closeable {
    /**
     * The next point of an integer-valued tag.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Function<TaggedPoint, TaggedPoint> ADD_ONE = point -> new TaggedPoint(point.getTag(), ((Integer) point.getValue()) + 1);

    /**
     * Tag order is that of first appearance in the table. After construction each list is sorted
     * by interval.
     */
    final Map<K, java.util.List<TEntry<TaggedInterval<K, V>, IRecord>>> tags = new LinkedHashMap<>();
    /**
     * Before limit is called this list is empty, so find matches nothing and read returns null.
     */
    java.util.List<TEntry<TaggedInterval<K, V>, IRecord>> records = new ArrayList<>();
    /**
     * The point of the last find, the records covering it, and the smallest start after it (null
     * when there is none).
     */
    TaggedPoint<K, V> point;
    /**
     * This list is reused by every find. The list returned by read and readInterval is this one,
     * so the next find or read changes it.
     */
    final List<IRecord> matches = new List<>();
    V nextStart;
    /**
     * The search starts at this index: the records before it end before the last point found.
     * Points are searched in increasing order; a smaller point starts over.
     */
    int first = 0;

    public TaggedIntervalReader(TaggedIntervalReaderOption<K, V> option) throws IOException {
        try (CCFReader reader = new CCFReader(option.getReaderOption())) {
            BoxRecord record = reader.getRecord();
            while (reader.read(record)) {
                // The same BoxRecord is passed to every read, so each row is cloned before it is
                // converted and kept.
                IRecord copy = record.clone();
                TaggedInterval<K, V> interval = option.convert(copy);
                tags.computeIfAbsent(interval.getTag(), tag -> new ArrayList<>()).add(new TEntry<>(interval, copy));
            }
        }

        for (java.util.List<TEntry<TaggedInterval<K, V>, IRecord>> intervals : tags.values()) {
            // find stops early at the first start after the point, and getMinValue takes get(0).
            // Both rely on this order.
            intervals.sort(Comparator.comparing(TEntry::getKey));
        }
    }

    /**
     * putAll copies the map but not the lists. Copies share the sorted records but each has its
     * own limited tag, position and matches.
     */
    private TaggedIntervalReader(Map<K, java.util.List<TEntry<TaggedInterval<K, V>, IRecord>>> tags) {
        this.tags.putAll(tags);
    }

    /**
     * A reader of the same records with its own position.
     */
    public TaggedIntervalReader<K, V> copy() {
        return new TaggedIntervalReader<>(tags);
    }

    public Set<K> getTags() {
        return tags.keySet();
    }

    /**
     * The smallest start value of a tag, or null when the table has no such tag.
     */
    public V getMinValue(K tag) {
        java.util.List<TEntry<TaggedInterval<K, V>, IRecord>> intervals = tags.get(tag);
        // A list is only created when a record is added, so get(0) never fails. After sorting it
        // holds the first interval.
        return intervals == null ? null : intervals.get(0).getKey().getStart().getValue();
    }

    /**
     * Limits the reader to the records of a tag (none when the table has no such tag).
     */
    public TaggedIntervalReader<K, V> limit(K tag) {
        // A missing tag gets a fresh empty list. The list of a known tag is the one held in tags,
        // not a copy.
        this.records = tags.getOrDefault(tag, new ArrayList<>());
        this.first = 0;
        this.point = null;
        return this;
    }

    /**
     * @return true when records cover the point; otherwise {@link #read()} gives the next covered
     * point after it
     */
    public boolean find(TaggedPoint<K, V> point) {
        // A first find, a new tag or a smaller value restarts at 0. An equal or larger value keeps
        // first, because the records skipped so far end before the old point and so before this
        // one.
        if (this.point == null || !this.point.getTag().equals(point.getTag()) || this.point.getValue().compareTo(point.getValue()) > 0) {
            first = 0;
        }
        // an interval that ends before the point covers neither it nor any later point
        while (first < records.size() && records.get(first).getKey().getEnd().getValue().compareTo(point.getValue()) < 0) {
            first++;
        }

        this.point = point;
        this.matches.clear();
        this.nextStart = null;
        for (int i = first; i < records.size(); i++) {
            TaggedInterval<K, V> interval = records.get(i).getKey();
            // Starts are ascending, so no later record can cover the point.
            if (interval.getStart().getValue().compareTo(point.getValue()) > 0) {
                // ordered by start: the first start after the point
                nextStart = interval.getStart().getValue();
                break;
            }
            if (interval.contains(point)) {
                matches.add(records.get(i).getValue());
            }
        }

        return matches.size() > 0;
    }

    /**
     * The point of the last find and the records covering it; after a find that failed, the next
     * covered point and its records; null when no record of the tag lies after the point.
     */
    public TEntry<TaggedPoint<K, V>, List<IRecord>> read() {
        if (point == null) {
            return null;
        }
        if (matches.size() > 0) {
            return new TEntry<>(point, matches);
        }
        if (nextStart == null) {
            return null;
        }

        // nextStart lies after the last point, so this find keeps first and moves on from there.
        TaggedPoint<K, V> next = new TaggedPoint<>(point.getTag(), nextStart);
        find(next);
        return new TEntry<>(next, matches);
    }

    /**
     * The longest interval from the point of the last find over which the covering records do not
     * change, with those records; null when nothing covers the point and no record lies after it.
     */
    @SuppressWarnings("unchecked")
    public TEntry<TaggedInterval<K, V>, List<IRecord>> readInterval() {
        if (point == null) {
            return null;
        }

        // Only Integer values are handled; any other V fails this cast. The run stops one before
        // the next start, where a new record joins: nextStart 100 gives end 99.
        V end = nextStart == null ? null : (V) Integer.valueOf(((Integer) nextStart) - 1);
        for (int i = first; i < records.size(); i++) {
            TaggedInterval<K, V> interval = records.get(i).getKey();
            if (interval.getStart().getValue().compareTo(point.getValue()) > 0) {
                break;
            }
            // The run ends at the smallest end among the covering records. At point 10, with [5,
            // 20] and [8, 15] covering and next start 30, end is 15.
            if (interval.contains(point) && (end == null || interval.getEnd().getValue().compareTo(end) < 0)) {
                end = interval.getEnd().getValue();
            }
        }

        // With no covering record but a next start, this gives the gap up to it with empty
        // matches. For example, point 25 and next start 30 give [25, 29]. The position does not
        // move.
        return end == null ? null : new TEntry<>(new TaggedInterval<>(point, new TaggedPoint<>(point.getTag(), end)), matches);
    }

    @Override
    public void close() {
        // Only this reader's map is cleared, and records is replaced rather than cleared, so the
        // lists shared with copies stay intact.
        tags.clear();
        records = new ArrayList<>();
        matches.clear();
    }
}
