/*
 * Models a closed range of comparable values under a tag, such as a Chromosome in the preset
 * mappers. An interval can be built from two tagged points, from a tag plus an Interval, or from a
 * tag plus two bounds, and the constructors check the tags and bound order. Comparison,
 * containment and overlap only give results within one tag. The nested Mapper pairs a field list
 * with a converter from records and a filler back into records, so intervals can be read from and
 * written to record-based data.
 */
package edu.ixlaza.pmglab.ccf.toolkit.taggedinterval;

import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMetas;
import edu.ixlaza.pmglab.ccf.field.FieldMeta;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.type.FieldType;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.Interval;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.exception.GTBComponentException;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class TaggedInterval<K, V extends Comparable<V>> implements Comparable<TaggedInterval<K, V>> {

    private final K tag;
    private final TaggedPoint<K, V> start;
    private final TaggedPoint<K, V> end;

    public TaggedInterval(TaggedPoint<K, V> start, TaggedPoint<K, V> end) {
        if (!start.getTag().equals(end.getTag())) {
            // Mismatched tags are reported with NullPointerException, while a reversed pair below
            // raises GTBComponentException, so callers see two different exception types.
            throw new NullPointerException("Illegal positional interval: inconsistent tag group");
        }

        // Equal bounds pass, so a one-value interval such as 5-5 is accepted.
        if (start.compareTo(end) > 0) {
            throw new GTBComponentException("Illegal positional interval: length < 0");
        }

        this.tag = start.getTag();
        this.start = start;
        this.end = end;
    }

    public TaggedInterval(K tag, Interval<V> interval) {
        if (tag == null) {
            throw new NullPointerException("Illegal positional interval: null tag group");
        }

        // An Interval is never open or empty: its constructor rejects null bounds and a start
        // after the end.
        if (interval == null) {
            throw new GTBComponentException("Illegal positional interval: length < 0");
        }

        this.tag = tag;
        // Both points take the same tag argument, so the tags of start and end always agree here.
        this.start = new TaggedPoint<>(tag, interval.start());
        this.end = new TaggedPoint<>(tag, interval.end());
    }

    public TaggedInterval(K tagged, V start, V end) {
        if (tagged == null) {
            throw new NullPointerException("Illegal positional interval: null tag group");
        }

        if (start == null || end == null) {
            throw new NullPointerException("Illegal positional interval: null point");
        }

        // For example, bounds 7 and 3 are rejected, while 3 and 3 are accepted.
        if (start.compareTo(end) > 0) {
            throw new GTBComponentException("Illegal positional interval: length < 0");
        }

        this.tag = tagged;
        this.start = new TaggedPoint<>(tagged, start);
        this.end = new TaggedPoint<>(tagged, end);
    }

    public K getTag() {
        return tag;
    }

    public TaggedPoint<K, V> getStart() {
        return start;
    }

    public TaggedPoint<K, V> getEnd() {
        return end;
    }

    public boolean contains(K tagged, V value) {
        // Both bounds are inclusive: the interval 10-20 contains 10 and 20 but not 21. A different
        // tag gives false whatever the value.
        return getTag().equals(tagged) && start.getValue().compareTo(value) <= 0 && end.getValue().compareTo(value) >= 0;
    }

    public boolean contains(TaggedPoint<K, V> value) {
        return getTag().equals(value.getTag()) && start.getValue().compareTo(value.getValue()) <= 0 && end.getValue().compareTo(value.getValue()) >= 0;
    }

    @Override
    public int compareTo(TaggedInterval<K, V> o) {
        // Intervals under different tags have no order, so a list mixing tags cannot be sorted
        // with this method and has to be split by tag first.
        if (!getTag().equals(o.getTag())) {
            throw new GTBComponentException();
        }

        // Orders by start, then by end on a tie: 5-9 comes before 5-12, which comes before 6-7.
        int status = start.getValue().compareTo(o.getStart().getValue());
        if (status == 0) {
            status = end.getValue().compareTo(o.getEnd().getValue());
        }
        return status;
    }

    public boolean isOverlapsWith(TaggedInterval<K, V> interval) {
        // Two intervals overlap when the larger start is not past the smaller end. For 1-5 and 5-8
        // that is 5 ≤ 5, so they overlap because the bounds are inclusive. For 1-4 and 5-8 it is 5
        // > 4, so they do not.
        return interval.getTag().equals(this.start.getTag()) && ValueUtils.max(this.start.getValue(), interval.getStart().getValue()).compareTo(ValueUtils.min(this.end.getValue(), interval.getEnd().getValue())) <= 0;
    }

    @Override
    public String toString() {
        return getTag() + ":" + getStart().getValue() + "-" + getEnd().getValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaggedInterval<?, ?> that = (TaggedInterval<?, ?>) o;
        // Compares the tag and the bound values rather than the point objects.
        return Objects.equals(getTag(), that.getTag()) && Objects.equals(getStart().getValue(), that.getStart().getValue()) && Objects.equals(getEnd().getValue(), that.getEnd().getValue());
    }

    @Override
    public int hashCode() {
        // The end point is left out of the hash.
        return Objects.hash(getTag(), getStart());
    }

    /**
     * Converts between records and intervals by combining a field layout, a record-to-interval
     * converter and an interval-to-record filler.
     */
    public static class Mapper<K, V extends Comparable<V>> {
        public static final FieldGroupMeta BED_FIELDS = new FieldGroupMeta("CLASSIFY_INTERVAL")
                .addField("CHROM", FieldType.chromosome)
                .addField("POS_START", FieldType.varInt32)
                .addField("POS_END", FieldType.varInt32)
                .asUnmodifiable();

        /**
         * Reads POS as both start and end, which gives a one-position interval. Filling writes
         * only the start into POS and resets ALLELE to an empty set, so the end value is not
         * stored.
         */
        public static final Mapper<Chromosome, Integer> GTB_MAPPER = new Mapper<Chromosome, Integer>(
                GTBManager.FIELDS.subsetFields("CHROM", "POS", "ALLELE"),
                record -> new TaggedInterval<>(
                        record.get(GTBManager.FIELDS.getField("CHROM")),
                        record.get(GTBManager.FIELDS.getField("POS")),
                        record.get(GTBManager.FIELDS.getField("POS"))
                ),
                (interval, record) -> {
                    record.set(GTBManager.FIELDS.getField("CHROM"), interval.getTag());
                    record.set(GTBManager.FIELDS.getField("POS"), interval.getStart().getValue());
                    record.set(GTBManager.FIELDS.getField("ALLELE"), new LinkedSet<String>());
                }
        ).asUnmodifiable();

        // BED start positions are 0-based, interval start positions are 1-based
        public static final Mapper<Chromosome, Integer> BED_MAPPER = new Mapper<Chromosome, Integer>(
                BED_FIELDS,
                record -> new TaggedInterval<>(
                        record.get(BED_FIELDS.getField("CHROM")),
                        ((Integer) record.get(BED_FIELDS.getField("POS_START"))) + 1,
                        record.get(BED_FIELDS.getField("POS_END"))
                ),
                (interval, record) -> {
                    record.set(BED_FIELDS.getField("CHROM"), interval.getTag());
                    // Undoes the +1 applied on reading, so the interval 1-100 is written back as 0
                    // and 100.
                    record.set(BED_FIELDS.getField("POS_START"), interval.getStart().getValue() - 1);
                    record.set(BED_FIELDS.getField("POS_END"), interval.getEnd().getValue());
                }
        ).asUnmodifiable();

        private final FieldGroupMetas fields = new FieldGroupMetas();
        private final Function<IRecord, TaggedInterval<K, V>> converter;
        private final BiConsumer<TaggedInterval<K, V>, IRecord> filler;

        public Mapper() {
            this(null, null, null);
        }

        public Mapper(Iterable<FieldMeta> fields) {
            this(fields, null, null);
        }

        public Mapper(Function<IRecord, TaggedInterval<K, V>> converter) {
            this(null, converter, null);
        }

        public Mapper(Iterable<FieldMeta> fields, Function<IRecord, TaggedInterval<K, V>> converter, BiConsumer<TaggedInterval<K, V>, IRecord> filler) {
            if (fields != null) {
                this.fields.addFields(fields);
            }

            if (converter == null) {
                // Without a converter, record slots 0, 1 and 2 are read as tag, start and end.
                this.converter = record -> new TaggedInterval<K, V>(record.get(0), record.get(1), record.get(2));
            } else {
                this.converter = converter;
            }

            if (filler == null) {
                // This default filler writes the same three slots that the default converter
                // reads.
                this.filler = (interval, record) -> {
                    record.set(0, interval.getTag());
                    record.set(1, interval.getStart().getValue());
                    record.set(2, interval.getEnd().getValue());
                };
            } else {
                this.filler = filler;
            }
        }

        public final Mapper<K, V> addFields(Iterable<FieldMeta> fields) {
            // A null field list is ignored; the method returns this mapper so calls can be
            // chained.
            if (fields == null) {
                return this;
            }

            for (FieldMeta field : fields) {
                this.fields.addField(field);
            }

            return this;
        }

        public FieldGroupMetas getFields() {
            return this.fields.asUnmodifiable();
        }

        public Mapper<K, V> asUnmodifiable() {
            // Returns this same mapper, which lets the presets finish their construction with a
            // chained call.
            fields.asUnmodifiable();
            return this;
        }

        public TaggedInterval<K, V> convert(IRecord record) {
            return converter.apply(record);
        }

        public IRecord fill(TaggedInterval<K, V> interval, IRecord targetRecord) {
            // Writes into the caller's record and returns that same record, not a new one.
            filler.accept(interval, targetRecord);
            return targetRecord;
        }
    }
}
