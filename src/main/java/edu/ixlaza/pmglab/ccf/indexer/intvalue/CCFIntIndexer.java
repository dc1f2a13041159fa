/*
 * Rebuilds an in-memory index from a table in which each record describes one bucket: a tag, a
 * value range, a count, a pointer range and an ordered flag. Records with a positive count are
 * grouped by tag, and each tag's list becomes a RefinedIntBuckets used for lookups. The table is
 * kept through asUnmodifiable for field types, the name and export. Iteration yields the tags.
 */
package edu.ixlaza.pmglab.ccf.indexer.intvalue;

import edu.ixlaza.pmglab.ccf.LiteTable;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.IFieldType;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CCFIntIndexer<K> implements Iterable<K> {
    /**
     * Maps each tag to the refined buckets built from that tag's records.
     */
    final Map<K, RefinedIntBuckets> buckets = new THashMap<>();
    final LiteTable table;

    public CCFIntIndexer(LiteTable table) {
        // Temporary per-tag lists, separate from the field of the same name, which is filled only
        // after every record has been read.
        Map<K, List<IntBucket>> buckets = new THashMap<>();
        for (IRecord record : table.records()) {
            // Columns are read by exact name, and each value is taken at the declared type of its
            // local variable.
            K tag = record.get("TAG");

            int start = record.get("VALUE_START");
            int end = record.get("VALUE_END");
            long count = record.get("COUNT");
            long pointerStart = record.get("POINTER_START");
            long pointerEnd = record.get("POINTER_END");
            boolean ordered = record.get("ORDERED");

            // Records with zero or negative count are skipped, so a tag whose records are all
            // empty gets no entry and containsTag reports false for it.
            if (count > 0) {
                if (!buckets.containsKey(tag)) {
                    buckets.put(tag, new List<>());
                }

                buckets.get(tag).add(new IntBucket(count, start, end, pointerStart, pointerEnd, ordered));
            }
        }

        for (K tag : buckets.keySet()) {
            this.buckets.put(tag, new RefinedIntBuckets(buckets.get(tag)));
        }

        this.table = table.asUnmodifiable();
    }

    /**
     * Returns null for an unknown tag, following Map.get.
     */
    public RefinedIntBuckets getTag(K tag) {
        return buckets.get(tag);
    }

    public Set<K> getTags() {
        return buckets.keySet();
    }

    public boolean containsTag(K tag) {
        return buckets.containsKey(tag);
    }

    public int numOfTags() {
        return buckets.size();
    }

    public long numOfRecords() {
        long count = 0;

        // Walks the tags through this class's own iterator and adds each tag's summary count.
        for (K tag : this) {
            count += buckets.get(tag).getCount();
        }

        return count;
    }

    public IFieldType getTagType() {
        return table.getFieldType("TAG");
    }

    /**
     * The value type is taken from the VALUE_START column, so VALUE_END is assumed to share it.
     */
    public IFieldType getValueType() {
        return table.getFieldType("VALUE_START");
    }

    public LiteTable toLiteTable() {
        return this.table;
    }

    public String getName() {
        return this.table.getName();
    }

    @Override
    public String toString() {
        if (numOfTags() == 0) {
            return "<empty>";
        }

        List<K> tags = List.wrap(this);
        // Tags are ordered by the minimum pointer of their first bucket. Index 0 always exists,
        // because a tag is added only with a positive-count record.
        tags.sort((o1, o2) -> Long.compare(buckets.get(o1).getBucket(0).getMinPointer(), buckets.get(o2).getBucket(0).getMinPointer()));

        StringBuilder builder = new StringBuilder();
        // The header shows the table name when one is set.
        builder.append(this.table.getName() == null ? "Indexer" : "Indexer:" + this.table.getName());

        for (K tag : tags) {
            RefinedIntBuckets buckets = this.getTag(tag);
            builder.append("\n    Tag " + tag + ": " + buckets.getCount() + " records in total");

            int bucketIndex = 1;
            for (IntBucket bucket : buckets) {
                builder.append("\n        Bucket " + bucketIndex + ": " + bucket);
                bucketIndex++;
            }
        }

        return builder.toString();
    }

    /**
     * Returns true when no tags exist, since the loop then finds nothing to reject.
     */
    public boolean isCompact() {
        for (RefinedIntBuckets buckets : this.buckets.values()) {
            if (!buckets.isCompact()) {
                return false;
            }
        }

        return true;
    }

    public boolean isOrdered() {
        for (RefinedIntBuckets buckets : this.buckets.values()) {
            if (!buckets.isOrdered()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Iterator<K> iterator() {
        return this.buckets.keySet().iterator();
    }
}
