/*
 * Builds a filter over GTB records by adding conditions to one internal CCFFilter, and uses an
 * index loaded from a companion ".idx" file, when present, to narrow the scan to record-index
 * ranges. Each filterBy method returns this so calls chain, and every call adds to the same
 * CCFFilter, so conditions accumulate; a method that finds an impossible condition sets reject-all
 * on it. With an indexer, chromosome and coordinate conditions become bucket pointer ranges
 * collected in an interval tree, followed by a per-record CHROM/POS check where one is needed.
 * Without one, only the per-record field checks are added. toCCFFilter returns the accumulated
 * CCFFilter instance itself.
 */
package edu.ixlaza.pmglab.gbc;

import edu.ixlaza.pmglab.ccf.CCFFieldGroupMeta;
import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.CCFFilter;
import edu.ixlaza.pmglab.ccf.ICCFFilter;
import edu.ixlaza.pmglab.ccf.indexer.Bucket;
import edu.ixlaza.pmglab.ccf.indexer.RefinedBuckets;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.intervaltree.IntervalTree;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.genotype.IGenotypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Filters used to screen GTB files
 */
public class GTBFilter implements ICCFFilter {
    /**
     * Holds every condition added through this object; toCCFFilter returns this same instance, so
     * calls made after it was handed out still change it.
     */
    final CCFFilter filters = new CCFFilter();
    /**
     * Null when no index is available; each chromosome or coordinate method tests it and, when
     * null, adds no record-index range and relies on field checks alone.
     */
    final GTBIndexer indexer;

    /**
     * A filter that allows all variants to pass
     */
    public GTBFilter() {
        // Starts with no index and no conditions, so nothing is restricted until a filterBy method
        // is called.
        this.indexer = null;
    }

    /**
     * Reuses the index only when the given filter is a GTBFilter; any other ICCFFilter leaves the
     * index null. The given filter's conditions are then merged through addFilters.
     */
    public GTBFilter(ICCFFilter filter) {
        if (filter instanceof GTBFilter) {
            this.indexer = ((GTBFilter) filter).indexer;
        } else {
            this.indexer = null;
        }
        filters.addFilters(filter);
    }

    public GTBFilter(GTBManager manager) throws IOException {
        // The index path is the manager's file path with ".idx" appended; a null manager yields a
        // filter without an index, and an IOException from loading propagates to the caller.
        this.indexer = (manager == null ? null : manager.loadIndexer(manager.getFilePath() + ".idx"));
    }

    /**
     * Clear all filter items
     *
     * @return Filters object
     */
    public GTBFilter clear() {
        // Empties the condition set of the shared CCFFilter; the indexer field is final and is
        // kept.
        filters.clear();

        return this;
    }

    /**
     * Add field filtering
     *
     * @param field    The field object
     * @param function A function that returns true if the field passes the filter
     * @return Filters object
     */
    public GTBFilter filterByField(CCFFieldMeta field, Function<Object, Boolean> function) {
        filters.filterByField(field, function);

        return this;
    }

    /**
     * Add field grouping filtering
     *
     * @param fieldGroup The FieldGroup object
     * @param function   A function that returns true if the field passes the filter
     * @return Filters object
     */
    public GTBFilter filterByFieldGroup(CCFFieldGroupMeta fieldGroup, Function<IRecord, Boolean> function) {
        filters.filterByFieldGroup(fieldGroup, function);

        return this;
    }

    /**
     * Add field grouping filtering
     *
     * @param fieldGroupName Field group name
     * @param function       A function that returns true if the field passes the filter
     * @return Filters object
     */
    public GTBFilter filterByFieldGroup(String fieldGroupName, Function<IRecord, Boolean> function) {
        filters.filterByFieldGroup(fieldGroupName, function);

        return this;
    }

    /**
     * Adding a filter
     *
     * @param filter Filter object
     * @return Filters object
     */
    @Override
    public GTBFilter addFilters(ICCFFilter filter) {
        filters.addFilters(filter);

        return this;
    }

    /**
     * Add chromosome filters
     *
     * @param chromosome Chromosomal object
     * @return Filters object
     */
    public GTBFilter filterByChromosome(Chromosome chromosome) {
        // A null or unknown chromosome rejects everything. With an index, a chromosome absent from
        // it also rejects everything; otherwise the chromosome's record index range is passed to
        // filterByVariantIndex, which treats it as left-closed right-open. No CHROM field check is
        // added in that branch.
        if (chromosome == null || chromosome == Chromosome.unknown) {
            filters.setRejectAll(true);
        } else {
            if (indexer != null) {
                if (!indexer.containsChromosome(chromosome)) {
                    filters.setRejectAll(true);
                } else {
                    filterByVariantIndex(indexer.getChromosome(chromosome).getRecordIndexRange());
                }
            } else {
                // Without an index, each record's CHROM value is compared with equals against the
                // requested chromosome.
                filterByField(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), chr -> chr.equals(chromosome));
            }
        }

        return this;
    }

    /**
     * Add chromosome filters
     *
     * @param chromosomes Array of chromosome objects
     * @return Filters object
     */
    public GTBFilter filterByChromosomes(Chromosome... chromosomes) {
        // A null array rejects everything; an empty array or one holding only null or unknown
        // entries ends with an empty set and rejects everything too.
        if (chromosomes == null) {
            filters.setRejectAll(true);

            return this;
        }

        Set<Chromosome> chromosomeIndexes = new HashSet<>();

        if (indexer != null) {
            for (Chromosome chromosome : chromosomes) {
                // Skips null, unknown and unindexed chromosomes; the HashSet collapses duplicates,
                // so a chromosome listed twice adds one pointer range.
                if (chromosome == null || chromosome == Chromosome.unknown || !indexer.containsChromosome(chromosome)) {
                    continue;
                }

                chromosomeIndexes.add(chromosome);
            }

            // When no requested chromosome survives, the filter rejects all records rather than
            // passing them all.
            if (chromosomeIndexes.size() == 0) {
                filters.setRejectAll(true);
            } else {
                // Each chromosome adds its [min pointer, max pointer] range to the tree, so
                // chromosomes stored apart stay separate: with ranges 0..99 and 200..299, record
                // index 150 lies in neither added interval.
                IntervalTree<Void, Long> intervalTree = new IntervalTree<>();

                for (Chromosome chromosome : chromosomeIndexes) {
                    RefinedBuckets<Integer> bucket = indexer.getChromosome(chromosome);

                    intervalTree.addInterval(bucket.getMinPointer(), bucket.getMaxPointer(), null);
                }

                Interval<Long> endpoints = intervalTree.getEndPoints();

                // Two record-index conditions are added: membership in any tree interval, and the
                // tree's endpoints as an interval that includes its end.
                filters.filterByRecordIndex(intervalTree::contains);
                filters.filterByRecordIndex(endpoints, true);
            }
        } else {
            for (Chromosome chromosome : chromosomes) {
                if (chromosome == null || chromosome == Chromosome.unknown) {
                    continue;
                }

                chromosomeIndexes.add(chromosome);
            }

            if (chromosomeIndexes.size() == 0) {
                filters.setRejectAll(true);
            } else {
                // Without an index, chromosome selection is a set lookup on each record's CHROM
                // value.
                filterByField(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), chromosome -> chromosomeIndexes.contains((Chromosome) chromosome));
            }
        }

        return this;
    }

    /**
     * Add chromosome filters
     *
     * @param chromosomes An iterator of chromosome objects
     * @return Filters object
     */
    public GTBFilter filterByChromosomes(Iterable<Chromosome> chromosomes) {
        // Same steps as the array overload; an empty iterable ends with an empty set and rejects
        // everything.
        if (chromosomes == null) {
            filters.setRejectAll(true);

            return this;
        }

        Set<Chromosome> chromosomeIndexes = new HashSet<>();

        if (indexer != null) {
            for (Chromosome chromosome : chromosomes) {
                if (chromosome == null || chromosome == Chromosome.unknown || !indexer.containsChromosome(chromosome)) {
                    continue;
                }

                chromosomeIndexes.add(chromosome);
            }

            if (chromosomeIndexes.size() == 0) {
                filters.setRejectAll(true);
            } else {
                IntervalTree<Void, Long> intervalTree = new IntervalTree<>();

                for (Chromosome chromosome : chromosomeIndexes) {
                    RefinedBuckets<Integer> bucket = indexer.getChromosome(chromosome);

                    intervalTree.addInterval(bucket.getMinPointer(), bucket.getMaxPointer(), null);
                }

                Interval<Long> endpoints = intervalTree.getEndPoints();

                // Same pair of record-index conditions as in the array overload: tree membership
                // plus the endpoints interval with its end included.
                filters.filterByRecordIndex(intervalTree::contains);
                filters.filterByRecordIndex(endpoints, true);
            }
        } else {
            for (Chromosome chromosome : chromosomes) {
                if (chromosome == null || chromosome == Chromosome.unknown) {
                    continue;
                }

                chromosomeIndexes.add(chromosome);
            }

            if (chromosomeIndexes.size() == 0) {
                filters.setRejectAll(true);
            } else {
                filterByField(GTBFormat.COORDINATE_FIELDS.getField("CHROM"), chromosome -> chromosomeIndexes.contains((Chromosome) chromosome));
            }
        }

        return this;
    }

    /**
     * Locus interval filters
     * Only the POS field of the variant is checked
     *
     * @param chromosome Chromosomal object
     * @param ranges     Genomic locus interval
     * @return Filters object
     */
    public GTBFilter filterByCoordinateRange(Chromosome chromosome, Interval<Integer> ranges) {
        // A null range means no position limit, so this reduces to whole-chromosome filtering.
        if (ranges == null) {
            return filterByChromosome(chromosome);
        }

        if (chromosome == null || chromosome == Chromosome.unknown) {
            filters.setRejectAll(true);
        } else {
            if (indexer != null) {
                if (!indexer.containsChromosome(chromosome)) {
                    filters.setRejectAll(true);
                    return this;
                }

                // Intersects the chromosome's indexed position range with the requested one; the
                // code treats start greater than end as an empty overlap and rejects everything.
                Interval<Integer> availablePosRange = indexer.getChromosome(chromosome).getValueRange().overlaps(ranges);

                if (availablePosRange.start() > availablePosRange.end()) {
                    filters.setRejectAll(true);
                    return this;
                }

                // Pointers run from the first bucket holding the overlap start to the last bucket
                // holding the overlap end, end included. Those buckets can hold positions outside
                // the range, so this only bounds the scan and the field check below is still
                // needed.
                filters.filterByRecordIndex(new Interval<>(
                        indexer.getChromosome(chromosome).getFirstBucketContains(availablePosRange.start()).getMinPointer(),
                        indexer.getChromosome(chromosome).getLastBucketContains(availablePosRange.end()).getMaxPointer()
                ), true);
            }

            // Added with or without an index: a record passes only if CHROM equals the chromosome
            // and POS lies in the range with both ends included.
            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS, record -> {
                return record.get("CHROM").equals(chromosome) && ranges.contains(record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")), true, true);
            });
        }

        return this;
    }

    /**
     * Filter out variants at specified positions
     *
     * @param chromosome Chromosomal object
     * @param pos        Genomic location
     * @return Filters object
     */
    public GTBFilter filterByCoordinate(Chromosome chromosome, int pos) {
        // Positions start at 1, so a zero or negative position rejects everything, as does a null
        // or unknown chromosome.
        if (chromosome == null || chromosome == Chromosome.unknown || pos <= 0) {
            filters.setRejectAll(true);
        } else {
            if (indexer != null) {
                if (!indexer.containsChromosome(chromosome)) {
                    filters.setRejectAll(true);
                    return this;
                }

                // A position the chromosome's buckets do not contain cannot match any record, so
                // everything is rejected.
                if (!indexer.getChromosome(chromosome).contains(pos)) {
                    filters.setRejectAll(true);
                    return this;
                }

                RefinedBuckets<Integer> buckets = indexer.getChromosome(chromosome);
                Bucket<Integer> bucket = buckets.getFirstBucketContains(pos);

                // When the first bucket holding pos has a larger maximum value, records at pos
                // stay inside it and its record range suffices. Otherwise pos sits at the bucket's
                // upper value and records with that same position may continue into later buckets,
                // so the range runs to the last bucket holding pos: a bucket ending at value 250
                // with pos 250 extends the range.
                if (bucket.getMaxValue() > pos) {
                    filters.filterByRecordIndex(bucket.getRecordIndexRange());
                } else {
                    filters.filterByRecordIndex(new Interval<>(bucket.getMinPointer(), indexer.getChromosome(chromosome).getLastBucketContains(pos).getMaxPointer()), true);
                }
            }

            // The exact CHROM and POS match is always added, since bucket ranges also cover
            // neighbouring positions.
            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                    record -> record.get("CHROM").equals(chromosome) && record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")).equals(pos)
            );
        }

        return this;
    }

    /**
     * Same steps as the chromosome-and-position overload, with both taken from the coordinate.
     * Only a null coordinate rejects directly here; other cases fall to the index lookups or to
     * the field check.
     */
    public GTBFilter filterByCoordinate(Coordinate coordinate) {
        if (coordinate == null) {
            filters.setRejectAll(true);
        } else {
            if (indexer != null) {
                if (!indexer.containsChromosome(coordinate.getChromosome())) {
                    filters.setRejectAll(true);
                    return this;
                }

                if (!indexer.getChromosome(coordinate.getChromosome()).contains(coordinate.getPosition())) {
                    filters.setRejectAll(true);
                    return this;
                }

                RefinedBuckets<Integer> buckets = indexer.getChromosome(coordinate.getChromosome());
                Bucket<Integer> bucket = buckets.getFirstBucketContains(coordinate.getPosition());

                if (bucket.getMaxValue() > coordinate.getPosition()) {
                    filters.filterByRecordIndex(bucket.getRecordIndexRange());
                } else {
                    filters.filterByRecordIndex(new Interval<>(bucket.getMinPointer(), indexer.getChromosome(coordinate.getChromosome()).getLastBucketContains(coordinate.getPosition()).getMaxPointer()), true);
                }
            }

            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                    record -> record.get("CHROM").equals(coordinate.getChromosome()) && record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")).equals(coordinate.getPosition())
            );
        }

        return this;
    }

    /**
     * Locus Location Set Filters
     *
     * @param chromosome Chromosomal object
     * @param poses      An iterator of genomic positions
     * @return Filters object
     */
    public GTBFilter filterByCoordinates(Chromosome chromosome, Iterable<Integer> poses) {
        // Wraps the single chromosome in a one-entry map; a null position iterable then means
        // every position on that chromosome passes.
        return filterByCoordinates(new HashMap<Chromosome, Iterable<Integer>>() {
            {
                put(chromosome, poses);
            }
        });
    }

    /**
     * For chromosome position interval filtering, one chromosome corresponds to one interval, and the interval overlaps with POS of the variant.
     *
     * @param poses Map for filtering sites (chromosomes -> site)
     * @return Filters object
     */
    public GTBFilter filterByCoordinateRanges(Map<Chromosome, Interval<Integer>> poses) {
        // A null map adds no condition and leaves the filter as it was, unlike
        // filterByChromosomes, which rejects on null.
        if (poses == null) {
            return this;
        }

        // Maps each kept chromosome to the position interval its records must fall in.
        Map<Chromosome, Interval<Integer>> posIndexes = new HashMap<>();

        if (indexer != null) {
            IntervalTree<Void, Long> intervalTree = new IntervalTree<>();

            for (Chromosome chromosome : poses.keySet()) {
                if (chromosome == null || chromosome == Chromosome.unknown || !indexer.containsChromosome(chromosome)) {
                    continue;
                }

                RefinedBuckets<Integer> buckets = indexer.getChromosome(chromosome);

                // Clips each requested interval to the positions the index holds; a chromosome
                // with no overlap is dropped silently, and only when every one is dropped does the
                // filter reject all.
                Interval<Integer> availablePosRange = buckets.getValueRange().overlaps(poses.get(chromosome));

                if (availablePosRange.end() >= availablePosRange.start()) {
                    posIndexes.put(chromosome, availablePosRange);

                    // The pointer span runs from the first bucket holding the clipped start to the
                    // last bucket holding the clipped end, so the tree bounds which records are
                    // read.
                    intervalTree.addInterval(buckets.getFirstBucketContains(availablePosRange.start()).getMinPointer(),
                            buckets.getLastBucketContains(availablePosRange.end()).getMaxPointer(), null);
                }
            }

            if (posIndexes.size() == 0) {
                filters.setRejectAll(true);
                return this;
            }

            Interval<Long> endpoints = intervalTree.getEndPoints();

            filters.filterByRecordIndex(intervalTree::contains);
            filters.filterByRecordIndex(endpoints, true);

            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                    record -> {
                        Chromosome chromosome = record.get(GTBFormat.COORDINATE_FIELDS.getField("CHROM"));

                        // A chromosome missing from the map fails; a null interval accepts any
                        // POS; otherwise POS must lie in the interval with both ends included.
                        if (posIndexes.containsKey(chromosome)) {
                            return posIndexes.get(chromosome) == null || posIndexes.get(chromosome).contains(record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")), true, true);
                        } else {
                            return false;
                        }
                    }
            );
        } else {
            for (Chromosome chromosome : poses.keySet()) {
                if (chromosome == null || chromosome == Chromosome.unknown) {
                    continue;
                }

                // Without an index the requested intervals are kept unclipped, and a null interval
                // stays null so every position on that chromosome passes.
                posIndexes.put(chromosome, poses.get(chromosome) == null ? null : poses.get(chromosome));
            }

            if (posIndexes.size() == 0) {
                filters.setRejectAll(true);
                return this;
            } else {
                filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                        record -> {
                            Chromosome chromosome = record.get(GTBFormat.COORDINATE_FIELDS.getField("CHROM"));

                            if (posIndexes.containsKey(chromosome)) {
                                return posIndexes.get(chromosome) == null || posIndexes.get(chromosome).contains(record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")), true, true);
                            } else {
                                return false;
                            }
                        }
                );
            }
        }

        return this;
    }

    /**
     * Set of chromosome position filters for matching chromosomes with fixed positions to multiple variants
     *
     * @param poses Map for filtering sites (chromosomes -> site)
     * @return Filters object
     */
    public GTBFilter filterByCoordinates(Map<Chromosome, Iterable<Integer>> poses) {
        // A null map adds no condition and leaves the filter as it was.
        if (poses == null) {
            return this;
        }

        Map<Chromosome, Set<Integer>> posIndexes = new HashMap<>();

        if (indexer != null) {
            IntervalTree<Void, Long> intervalTree = new IntervalTree<>();

            for (Chromosome chromosome : poses.keySet()) {
                if (chromosome == null || chromosome == Chromosome.unknown || !indexer.containsChromosome(chromosome)) {
                    continue;
                }

                RefinedBuckets<Integer> buckets = indexer.getChromosome(chromosome);

                if (poses.get(chromosome) != null) {
                    // Keeps only positions the index contains, deduplicated into a HashSet; if
                    // none remain the chromosome is skipped, as if it had not been requested.
                    Set<Integer> posList = Array.wrap(poses.get(chromosome)).filter(buckets::contains).toHashSet();

                    if (posList.size() == 0) {
                        continue;
                    } else {
                        posIndexes.put(chromosome, posList);
                    }

                    // A position can fall in several buckets and several positions can share one,
                    // so buckets are gathered in a set before their pointer ranges go into the
                    // tree, keeping each bucket's range once.
                    Set<Bucket<Integer>> containsBuckets = new HashSet<>();

                    for (int p : posList) {
                        containsBuckets.addAll(buckets.getBucketContains(p));
                    }

                    for (Bucket<Integer> bucket : containsBuckets) {
                        intervalTree.addInterval(bucket.getMinPointer(), bucket.getMaxPointer(), null);
                    }
                } else {
                    // no position list: every position on this chromosome is accepted
                    posIndexes.put(chromosome, null);
                    // The whole chromosome's pointer range goes into the tree, matching the null
                    // entry in posIndexes.
                    intervalTree.addInterval(buckets.getMinPointer(), buckets.getMaxPointer(), null);
                }
            }

            if (posIndexes.size() == 0) {
                filters.setRejectAll(true);
                return this;
            }

            Interval<Long> endpoints = intervalTree.getEndPoints();

            filters.filterByRecordIndex(intervalTree::contains);
            filters.filterByRecordIndex(endpoints, true);

            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                    record -> {
                        Chromosome chromosome = record.get(GTBFormat.COORDINATE_FIELDS.getField("CHROM"));

                        if (posIndexes.containsKey(chromosome)) {
                            // Positions are matched exactly by set membership, so POS is cast to
                            // int before the lookup.
                            return posIndexes.get(chromosome) == null || posIndexes.get(chromosome).contains((int) record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")));
                        } else {
                            return false;
                        }
                    }
            );
        } else {
            for (Chromosome chromosome : poses.keySet()) {
                if (chromosome == null || chromosome == Chromosome.unknown) {
                    continue;
                }

                // Without an index the positions are only deduplicated into a set, not checked
                // against any stored range.
                posIndexes.put(chromosome, poses.get(chromosome) == null ? null : Array.wrap(poses.get(chromosome)).toHashSet());
            }

            if (posIndexes.size() == 0) {
                filters.setRejectAll(true);
                return this;
            }

            filterByFieldGroup(GTBFormat.COORDINATE_FIELDS,
                    record -> {
                        Chromosome chromosome = record.get(GTBFormat.COORDINATE_FIELDS.getField("CHROM"));

                        if (posIndexes.containsKey(chromosome)) {
                            return posIndexes.get(chromosome) == null || posIndexes.get(chromosome).contains((int) record.get(GTBFormat.COORDINATE_FIELDS.getField("POS")));
                        } else {
                            return false;
                        }
                    }
            );
        }

        return this;
    }

    /**
     * Variation index interval filters
     * Default Left-Closed Right-Open
     *
     * @param indexRangeOfVariant Variation Index Interval
     * @return Filters object
     */
    public GTBFilter filterByVariantIndex(Interval<Long> indexRangeOfVariant) {
        // The end is excluded by default: [10, 20] passes record indices 10 through 19.
        filters.filterByRecordIndex(indexRangeOfVariant, false);

        return this;
    }

    /**
     * Variation index interval filtering
     *
     * @param indexRangeOfVariant Variation Index Interval
     * @param containEnd          Whether the interval contains the terminal position
     * @return Filters object
     */
    public GTBFilter filterByVariantIndex(Interval<Long> indexRangeOfVariant, boolean containEnd) {
        // With containEnd true, [10, 20] also passes index 20.
        filters.filterByRecordIndex(indexRangeOfVariant, containEnd);

        return this;
    }

    /**
     * Vary index filters and customize filter function.
     *
     * @param pointerFilter A function that returns true if the variant index passes the filter
     * @return Filters object
     */
    public GTBFilter filterByVariantIndex(Function<Long, Boolean> pointerFilter) {
        // The function receives each record index and the record passes only when it returns true.
        filters.filterByRecordIndex(pointerFilter);

        return this;
    }

    /**
     * Allele number filters
     *
     * @param range Interval of allelic number
     * @return Filters object
     */
    public GTBFilter filterByAlleleNum(Interval<Integer> range) {
        // A range reaching 0 or below at the start and 255 or above at the end puts no limit on
        // allele counts, so no condition is added; [0, 255] and an open range both fall here.
        if (range == null || ((range.start() == null || range.start() <= 0) && (range.end() == null || range.end() >= 255))) {
            return this;
        }

        // A range flagged by nullity(), ending below 0 or starting above 255 cannot match, so
        // everything is rejected.
        if (range.nullity() || (range.end() != null && range.end() < 0) || (range.start() != null && range.start() > 255)) {
            filters.setRejectAll(true);
        } else {
            // The allele number is the length of the ALLELE array, checked with both ends
            // included: [2, 2] keeps records with exactly two alleles.
            filterByField(GTBFormat.COORDINATE_FIELDS.getField("ALLELE"), alleles -> range.contains(((ByteCode[]) alleles).length, true, true));
        }

        return this;
    }

    /**
     * Allele count filters
     *
     * @param range Interval of allele count
     * @return Filters object
     */
    public GTBFilter filterByAC(Interval<Integer> range) {
        // No condition is added when the start is absent or not above 0 and the end is absent or
        // exactly Integer.MAX_VALUE; an end one below that still adds the AC check.
        if (range == null || ((range.start() == null || range.start() <= 0) && (range.end() == null || range.end() == Integer.MAX_VALUE))) {
            return this;
        }

        if (range.nullity() || (range.end() != null && range.end() < 0)) {
            filters.setRejectAll(true);
        } else {
            // The AC field value is checked with both ends of the range included.
            filterByField(GTBFormat.GENOTYPE_FIELDS.getField("AC"), ac -> range.contains(ac, true, true));
        }

        return this;
    }

    /**
     * Allele number filters
     *
     * @param range Interval of allele number
     * @return Filters object
     */
    public GTBFilter filterByAN(Interval<Integer> range) {
        // Same no-op rule as filterByAC: open start and an end that is absent or exactly
        // Integer.MAX_VALUE add nothing.
        if (range == null || ((range.start() == null || range.start() <= 0) && (range.end() == null || range.end() == Integer.MAX_VALUE))) {
            return this;
        }

        if (range.nullity() || (range.end() != null && range.end() < 0)) {
            filters.setRejectAll(true);
        } else {
            // The AN field value is checked with both ends of the range included.
            filterByField(GTBFormat.GENOTYPE_FIELDS.getField("AN"), an -> range.contains(an, true, true));
        }

        return this;
    }

    /**
     * Allele frequency filters
     *
     * @param range Interval of allele frequency
     * @return Filters object
     */
    public GTBFilter filterByAF(Interval<Float> range) {
        // A range covering 0 through 1 or wider cannot exclude any frequency, so no condition is
        // added.
        if (range == null || ((range.start() == null || range.start() <= 0) && (range.end() == null || range.end() >= 1))) {
            return this;
        }

        // A range flagged by nullity(), starting above 1 or ending below 0 cannot match any
        // frequency, so everything is rejected.
        if (range.nullity() || (range.start() != null && range.start() > 1) || (range.end() != null && range.end() < 0)) {
            filters.setRejectAll(true);
        } else {
            // The frequency is computed per record by loading the genotype field group through
            // IGenotypes.load; a NaN frequency always fails, and others must lie in the range with
            // both ends included.
            filterByFieldGroup(GTBFormat.GENOTYPE_FIELDS, record -> {
                IGenotypes genotypes = IGenotypes.load(record);

                return (!Float.isNaN(genotypes.getAF())) && range.contains(genotypes.getAF(), true, true);
            });
        }

        return this;
    }

    /**
     * Customize the processing variant filter function
     *
     * @param function Processing variant filter functions
     * @return Filters object
     */
    public GTBFilter filterByVariant(Function<Variant, Boolean> function) {
        // A null function adds nothing; otherwise each record is converted with Variant.load
        // before the function decides whether it passes.
        if (function != null) {
            filters.addRecordFilter(record -> function.apply(Variant.load(record)));
        }

        return this;
    }

    /**
     * Reports the record-index interval held by the underlying CCFFilter, built from the
     * record-index conditions added so far.
     */
    public Interval<Long> getVariantIndexFilter() {
        return filters.getRecordIndexFilter();
    }

    @Override
    public CCFFilter toCCFFilter() {
        // Returns the internal CCFFilter instance itself, so later calls on this GTBFilter keep
        // changing it.
        return filters;
    }
}
