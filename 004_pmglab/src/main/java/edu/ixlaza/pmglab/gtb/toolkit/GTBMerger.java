/*
 * Merges two coordinate-ordered, compact GTB genotype files into one output file that keeps a
 * chosen subset of individuals from each. A fluent chain builds the merger: setMajorManager fixes
 * the first file and its individuals, InputSetting.setMinorManager the second, and
 * OutputSetting.setOutput the destination, at which point both indexes are checked. union,
 * intersect and alignToMajor differ in which chromosomes and coordinates they visit. At each
 * coordinate they visit, they mask both sides to their subsets, pair variants by first allele and
 * place genotypes into output columns through the shared Masker. Each ThreadQueue task writes only
 * its own writer partition, and collected meta and options are attached before close.
 */
package edu.ixlaza.pmglab.gtb.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.type.basic.ChromosomeBox;
import edu.ixlaza.pmglab.ccf.type.basic.VarInt32Box;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBWriter;
import edu.ixlaza.pmglab.gtb.exception.InvalidIndividualException;
import edu.ixlaza.pmglab.gtb.filter.GTBFilter;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Coordinate;
import edu.ixlaza.pmglab.gtb.genome.genotype.IGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LargeGenotypes;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFHeader;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.progressbar.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances are created only by OutputSetting.setOutput. The indexers and individual subsets are
 * fixed at construction and read by every merge mode, while meta, options and converter can still
 * be changed before a merge method runs.
 */
public class GTBMerger {
    final GTBManager majorManager;
    /**
     * Indexer over the major file keyed by chromosome; each tag gives buckets whose record index
     * range bounds that chromosome's records and whose min and max values give its position span.
     */
    final CCFIntIndexer<Chromosome> majorIndexer;
    /**
     * Individuals kept from the major file; they become the first output columns.
     */
    final IndexableSet<String> majorIndividuals;
    final GTBManager minorManager;
    final CCFIntIndexer<Chromosome> minorIndexer;
    /**
     * Individuals kept from the minor file; they follow the major subset in the output columns.
     */
    final IndexableSet<String> minorIndividuals;
    final File output;
    /**
     * Meta items and options collected here reach the writer only at the end of a merge, just
     * before it closes.
     */
    final ICCFMeta meta = new CCFMeta();
    final ICCFOptions options = new CCFOptions();
    /**
     * Turns each merged variant into the variants actually written; the default List::singleton
     * writes it unchanged, and a converter returning an empty list drops it.
     */
    ILiteConverter<Variant, List<Variant>> converter = List::singleton;

    /**
     * Both indexes must report ordered and compact, because every merge mode walks one contiguous
     * record range per chromosome in coordinate order; otherwise UnsupportedOperationException is
     * thrown before any output is opened.
     */
    private GTBMerger(GTBManager majorManager, IndexableSet<String> majorSubsetIndividuals, GTBManager minorManager, IndexableSet<String> minorSubsetIndividuals, File output) throws IOException {
        this.majorManager = majorManager;
        this.majorIndividuals = majorSubsetIndividuals;
        this.minorManager = minorManager;
        this.minorIndividuals = minorSubsetIndividuals;
        this.output = output;

        // Both indexers are loaded once here and then used by whichever merge method runs.
        this.majorIndexer = this.majorManager.getIndexer(true, null);
        this.minorIndexer = this.minorManager.getIndexer(true, null);

        if (!this.majorIndexer.isOrdered() || !this.majorIndexer.isCompact()) {
            throw new UnsupportedOperationException("Major GTB file must be coordinate-ordered and compact");
        }

        if (!this.minorIndexer.isOrdered() || !this.minorIndexer.isCompact()) {
            throw new UnsupportedOperationException("Minor GTB file must be coordinate-ordered and compact");
        }
    }

    /**
     * Starting point of the builder chain. A null individuals argument selects every individual of
     * the major file; any other iterable is validated by InputSetting, with repeated names
     * rejected. The other overloads only wrap their source in a new GTBManager.
     */
    public static InputSetting setMajorManager(String major, Iterable<String> individuals) throws IOException {
        return new InputSetting(new GTBManager(major), individuals);
    }

    public static InputSetting setMajorManager(File major, Iterable<String> individuals) throws IOException {
        return new InputSetting(new GTBManager(major), individuals);
    }

    public static InputSetting setMajorManager(LiveFile major, Iterable<String> individuals) throws IOException {
        return new InputSetting(new GTBManager(major), individuals);
    }

    public static InputSetting setMajorManager(CCFTable major, Iterable<String> individuals) {
        return new InputSetting(new GTBManager(major), individuals);
    }

    public static InputSetting setMajorManager(GTBManager major, Iterable<String> individuals) {
        return new InputSetting(major, individuals);
    }

    /**
     * Runs a single-threaded union of two fixed files with all individuals, stepping a progress
     * bar once for each variant that reaches the converter; the converter still returns each
     * variant unchanged.
     */
    public static void main(String[] args) throws IOException {
        ProgressBar bar = new ProgressBar.Builder().build();

        GTBMerger.setMajorManager(
                new GTBManager("/Users/example/Desktop/SNP.origin.hg38.gtb"),
                null)
                .setMinorManager(new GTBManager("/Users/example/archive.gtb"), null)
                .setOutput(new File("temp.gtb"))
                .setConverter(input -> {
                    bar.step(1L);
                    return List.singleton(input);
                })
                .union(1);

        bar.close();
    }

    /**
     * Meta items added here are appended to the output when a merge method finishes; clearMeta and
     * dropDuplicateMeta act on the same collection.
     */
    public GTBMerger addMeta(CCFMetaItem meta){
        this.meta.add(meta);
        return this;
    }

    public GTBMerger addMeta(Iterable<CCFMetaItem> metas){
        this.meta.adds(metas);
        return this;
    }

    public GTBMerger clearMeta(){
        this.meta.clear();
        return this;
    }

    /**
     * Options follow the same rule as meta: they reach the writer only after all variants are
     * written.
     */
    public GTBMerger addOption(CCFMetaItem option){
        this.options.add(option);
        return this;
    }

    public GTBMerger addOptions(Iterable<CCFMetaItem> options){
        this.options.adds(options);
        return this;
    }

    public GTBMerger clearOptions(){
        this.options.clear();
        return this;
    }

    public GTBMerger dropDuplicateMeta(){
        this.meta.dropDuplicates();
        return this;
    }

    /**
     * A null converter is ignored, so the previous one, initially List::singleton, stays in place.
     */
    public GTBMerger setConverter(ILiteConverter<Variant, List<Variant>> converter){
        if (converter != null) {
            this.converter = converter;
        }
        return this;
    }

    /**
     * Writes every coordinate of both files. Chromosomes come from the union of both indexes, with
     * one task and one writer partition per chromosome in each pass. The first pass merges only
     * the CHROM and POS columns into a temporary coordinate file. The second pass walks full
     * records of both files side by side, merges variants at shared coordinates and writes
     * variants found on only one side as they are.
     */
    public void union(int nThreads) throws IOException {
        // HashSet iteration order is unspecified, so the order in which chromosomes get partitions
        // follows this set rather than either input file.
        Set<Chromosome> chromosomes = new HashSet<>();
        chromosomes.addAll(this.majorIndexer.getTags());
        chromosomes.addAll(this.minorIndexer.getTags());

        // coordinate stage
        File coordinateFile = RuntimeProperty.createTempFile();
        // One partition per chromosome; a task writes its coordinates to the partition index it
        // draws when it starts.
        GTBWriter coordinateWriter = GTBWriter.setOutput(coordinateFile)
                .instance(chromosomes.size());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            // Partition indexes come from this shared counter, which is atomic because tasks draw
            // from it concurrently.
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                queue.addTask((status, context) -> {
                    // The index is drawn when the task runs, so coordinate partitions follow task
                    // start order, which may differ from the loop order.
                    int index = indexer.getAndIncrement();
                    // Three cases: the chromosome is only in the minor file, only in the major
                    // file, or in both; the first two copy one side's distinct coordinates
                    // straight through.
                    if (!this.majorIndexer.containsTag(chromosome)) {
                        CoordinateReader minorReader = new CoordinateReader(this.minorManager, this.minorIndexer.getTag(chromosome).getRecordIndexRange());
                        Coordinate coordinate;

                        while ((coordinate = minorReader.read()) != null) {
                            coordinateWriter.write(index, coordinate);
                        }
                        minorReader.close();
                    } else {
                        if (!this.minorIndexer.containsTag(chromosome)) {
                            CoordinateReader majorReader = new CoordinateReader(this.majorManager, this.majorIndexer.getTag(chromosome).getRecordIndexRange());

                            Coordinate coordinate;
                            while ((coordinate = majorReader.read()) != null) {
                                coordinateWriter.write(index, coordinate);
                            }
                            majorReader.close();
                        } else {
                            // Both files hold the chromosome, so this is a two-way merge of sorted
                            // distinct coordinates in which a coordinate present in both files is
                            // written once.
                            CoordinateReader majorReader = new CoordinateReader(this.majorManager, this.majorIndexer.getTag(chromosome).getRecordIndexRange());
                            CoordinateReader minorReader = new CoordinateReader(this.minorManager, this.minorIndexer.getTag(chromosome).getRecordIndexRange());

                            Coordinate major = majorReader.read();
                            Coordinate minor = minorReader.read();

                            // The loop ends only by a break once both readers are drained;
                            // whichever side still has coordinates is flushed in one block.
                            while (true) {
                                if (minor == null) {
                                    if (major == null) {
                                        break;
                                    } else {
                                        do {
                                            coordinateWriter.write(index, major);
                                        } while ((major = majorReader.read()) != null);
                                        break;
                                    }
                                }

                                // Major is drained but minor is not: write the rest of minor, then
                                // continue so the next pass sees both sides null and breaks.
                                if (major == null) {
                                    do {
                                        coordinateWriter.write(index, minor);
                                    } while ((minor = minorReader.read()) != null);
                                    continue;
                                }

                                // Example: major 100, 200 and minor 100, 150 give 100 (both
                                // advance), then 150 (minor advances to null), then 200 from the
                                // major flush.
                                int result = minor.compareTo(major);
                                if (result < 0) {
                                    coordinateWriter.write(index, minor);
                                    minor = minorReader.read();
                                } else if (result == 0) {
                                    coordinateWriter.write(index, minor);
                                    minor = minorReader.read();
                                    major = majorReader.read();
                                } else {
                                    coordinateWriter.write(index, major);
                                    major = majorReader.read();
                                }

                            }
                            minorReader.close();
                            majorReader.close();
                        }
                    }
                    // Closes this chromosome's coordinate partition after its last write.
                    coordinateWriter.finish(index);
                });
            }
        }

        coordinateWriter.close();

        // SNP stage
        // Output columns are the major subset then the minor subset. One partition per chromosome.
        GTBWriter writer = GTBWriter.setOutput(this.output)
                .addIndividuals(this.majorIndividuals)
                .addIndividuals(this.minorIndividuals)
                .instance(chromosomes.size());

        // Built once and shared by all tasks; its fields are fixed at construction, and fill
        // writes only into the buffer a task passes in.
        Masker masker = new Masker(this.majorManager.getIndividuals(), this.majorIndividuals, this.minorManager.getIndividuals(), this.minorIndividuals, writer.getIndividuals());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                // One task per chromosome walks both record ranges side by side in coordinate
                // order. A file without this chromosome has no reader.
                int index = indexer.getAndIncrement();
                // index was drawn before queuing, so output partitions follow the set's iteration
                // order whichever task finishes first.
                queue.addTask((status, context) -> {
                    // Each reader is limited to this chromosome's record range, or is null when
                    // the file lacks the chromosome; below, a null reader is treated as a side
                    // already at its end.
                    GTBReader majorReader = this.majorIndexer.containsTag(chromosome) ? new GTBReader(this.majorManager).limit(this.majorIndexer.getTag(chromosome).getRecordIndexRange()) : null;
                    GTBReader minorReader = this.minorIndexer.containsTag(chromosome) ? new GTBReader(this.minorManager).limit(this.minorIndexer.getTag(chromosome).getRecordIndexRange()) : null;

                    try {
                        // Output-width buffers, one phased and one unphased, are created on first
                        // need and reused for every variant in this task. Each fill clears and
                        // refills the chosen buffer, so a variant is written before the next fill
                        // of the same buffer.
                        LargeGenotypes phasedGenotypes = null;
                        LargeGenotypes unphasedGenotypes = null;

                        // Each pass handles one coordinate. It relies on reads() moving a reader
                        // past the coordinate just compared, since getCoordinate is asked again at
                        // the top of the next pass.
                        while (true) {
                            Coordinate majorCoordinate = majorReader == null ? null : majorReader.getCoordinate();
                            Coordinate minorCoordinate = minorReader == null ? null : minorReader.getCoordinate();
                            // Both coordinates null means both ranges are exhausted, which is the
                            // only normal exit from the loop.
                            if (majorCoordinate != null || minorCoordinate != null) {
                                // Only the side (or both sides) at the smaller coordinate is read,
                                // so every coordinate of either file is visited once.
                                int result = majorCoordinate == null ? 1 : (minorCoordinate == null ? -1 : majorCoordinate.compareTo(minorCoordinate));

                                // result is negative when only major holds the smaller coordinate,
                                // zero when both share it, and positive when only minor does; a
                                // null side counts as larger, so a null major gives 1 and a null
                                // minor gives -1.
                                List<Variant> majorVariants = List.EMPTY();
                                List<Variant> minorVariants = List.EMPTY();
                                // The major group is read for result <= 0 and the minor group for
                                // result >= 0, so both are read when the coordinates are equal.
                                if (result <= 0) {
                                    // Each variant is first cut to the chosen major individuals.
                                    // It is kept only if those individuals carry at least one
                                    // counted allele (getAN of 1 or more) and the variant has at
                                    // least one allele.
                                    majorVariants = majorReader.reads().filter((variant) -> {
                                        masker.maskMajorVariant(variant);
                                        return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                                    });
                                }
                                if (result >= 0) {
                                    minorVariants = minorReader.reads().filter((variant) -> {
                                        masker.maskMinorVariant(variant);
                                        return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                                    });
                                }

                                // Several records at one coordinate are combined with
                                // Variant.join; a single variant or an empty list is used as is.
                                if (majorVariants.size() > 1) {
                                    majorVariants = Variant.join(majorVariants);
                                }

                                if (minorVariants.size() > 1) {
                                    minorVariants = Variant.join(minorVariants);
                                }

                                // Pairing: each major variant takes the first remaining minor
                                // variant whose allele at index 0 equals its own, and each minor
                                // variant is used at most once, so leftovers are written alone
                                // afterwards.
                                for (Variant major : majorVariants) {
                                    boolean isJoint = false;
                                    for (int i = 0; i < minorVariants.size(); i++) {
                                        Variant minor = minorVariants.get(i);
                                        if (minor == null) {
                                            continue;
                                        }

                                        if (major.alleleOfIndex(0).equals(minor.alleleOfIndex(0))) {
                                            // merge minor to major
                                            isJoint = true;

                                            // The minor alleles are added to the major variant
                                            // before the mapping is built, so indexOfAllele below
                                            // looks each minor allele up in the extended major
                                            // list.
                                            major.addAlleles(minor.getAlleles());

                                            // Entry j+1 holds the position in the major allele
                                            // list of minor allele j, and entry 0 is set to -1.
                                            // Example: if the major variant ends with alleles A,
                                            // G, T and the minor has A, T, the mapping is -1, 0,
                                            // 2.
                                            int[] mapping = new int[minor.numOfAlleles() + 1];
                                            mapping[0] = -1;
                                            for (int j = 0; j < minor.numOfAlleles(); j++) {
                                                mapping[j + 1] = major.indexOfAllele(minor.alleleOfIndex(j));
                                            }

                                            // The minor genotypes are recoded with that mapping,
                                            // so both sides use the major allele numbering before
                                            // they are combined.
                                            minor.setGenotypes(minor.getGenotypes().map(mapping));

                                            // The phased buffer is used only when both sides are
                                            // phased; if either side is unphased, the merged row
                                            // goes to the unphased buffer.
                                            if (major.getGenotypes().isPhased() && minor.getGenotypes().isPhased()) {
                                                if (phasedGenotypes == null) {
                                                    phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                                }

                                                major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), phasedGenotypes));
                                            } else {
                                                if (unphasedGenotypes == null) {
                                                    unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                                }

                                                major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), unphasedGenotypes));
                                            }

                                            // The converter may expand, alter or drop the merged
                                            // variant; each variant it returns is written to this
                                            // chromosome's partition.
                                            for (Variant variant : this.converter.converter(major)) {
                                                writer.write(index, variant);
                                            }

                                            // Clearing the slot marks this minor variant as used,
                                            // so no later major variant pairs with it and the
                                            // leftover loop below skips it.
                                            minorVariants.set(i, null);
                                            break;
                                        }
                                    }

                                    // No minor variant matched, so only the major columns are
                                    // filled and every minor column keeps the cleared state left
                                    // by fill.
                                    if (!isJoint) {
                                        // major variant only
                                        if (major.getGenotypes().isPhased()) {
                                            if (phasedGenotypes == null) {
                                                phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                            }
                                            major.setGenotypes(masker.fill(major.getGenotypes(), null, phasedGenotypes));
                                        } else {
                                            if (unphasedGenotypes == null) {
                                                unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                            }
                                            major.setGenotypes(masker.fill(major.getGenotypes(), null, unphasedGenotypes));
                                        }

                                        for (Variant variant : this.converter.converter(major)) {
                                            writer.write(index, variant);
                                        }
                                    }
                                }

                                // Minor variants still unpaired are written with only the minor
                                // columns filled; when the major side was not read, every minor
                                // variant ends up here.
                                for (Variant minor : minorVariants) {
                                    if (minor != null) {
                                        if (minor.getGenotypes().isPhased()) {
                                            if (phasedGenotypes == null) {
                                                phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                            }
                                            minor.setGenotypes(masker.fill(null, minor.getGenotypes(), phasedGenotypes));
                                        } else {
                                            if (unphasedGenotypes == null) {
                                                unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                            }
                                            minor.setGenotypes(masker.fill(null, minor.getGenotypes(), unphasedGenotypes));
                                        }

                                        for (Variant variant : this.converter.converter(minor)) {
                                            writer.write(index, variant);
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } finally {
                        // Readers are closed even if a read or write throws; finish below is
                        // reached only on normal completion.
                        if (majorReader != null) {
                            majorReader.close();
                        }
                        if (minorReader != null) {
                            minorReader.close();
                        }
                    }

                    // Called after the chromosome's last write.
                    writer.finish(index);
                });
            }
        }

        // Meta and options are added only after the queue block, right before the writer closes.
        writer.addMeta(this.meta);
        writer.addOptions(this.options);
        writer.close();
    }

    /**
     * Writes variants only at coordinates present in both files, including any unpaired variants
     * that share such a coordinate. Each chromosome's major range is split with part(nThreads),
     * and each part is its own task and partition.
     */
    public void intersect(int nThreads) throws IOException {
        Set<Chromosome> chromosomes = new HashSet<>();
        // A chromosome is kept only if both indexes have it and the major buckets overlap the
        // minor span from getMinValue to getMaxValue; all other chromosomes are skipped outright.
        for (Chromosome chromosome : this.majorIndexer.getTags()) {
            if (this.minorIndexer.containsTag(chromosome)) {
                RefinedIntBuckets majorBuckets = this.majorIndexer.getTag(chromosome);
                RefinedIntBuckets minorBuckets = this.minorIndexer.getTag(chromosome);
                if (majorBuckets.overlaps(minorBuckets.getMinValue(), minorBuckets.getMaxValue())) {
                    chromosomes.add(chromosome);
                }
            }
        }

        // The partition count reserves nThreads slots per chromosome, matching the number of parts
        // requested below.
        GTBWriter writer = GTBWriter.setOutput(this.output)
                .addIndividuals(this.majorIndividuals)
                .addIndividuals(this.minorIndividuals)
                .instance(chromosomes.size() * nThreads);

        Masker masker = new Masker(this.majorManager.getIndividuals(), this.majorIndividuals, this.minorManager.getIndividuals(), this.minorIndividuals, writer.getIndividuals());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                // Parts are created up front on the calling thread, and each part draws its
                // partition index in loop order before it is queued.
                List<GTBReader> majorReaders = new GTBReader(this.majorManager)
                        .limit(this.majorIndexer.getTag(chromosome).getRecordIndexRange())
                        .part(nThreads);

                for (GTBReader majorReader : majorReaders) {
                    int index = indexer.getAndIncrement();
                    queue.addTask((status, context) -> {
                        // Every task opens its own minor filter and reader over the chromosome's
                        // whole minor range, so no reader is shared between tasks.
                        GTBFilter minorFilter = new GTBFilter(this.minorManager).limit(this.minorIndexer.getTag(chromosome).getRecordIndexRange());
                        GTBReader minorReader = new GTBReader(this.minorManager).limit(this.minorIndexer.getTag(chromosome).getRecordIndexRange());

                        LargeGenotypes phasedGenotypes = null;
                        LargeGenotypes unphasedGenotypes = null;
                        RefinedIntBuckets minorBuckets = this.minorIndexer.getTag(chromosome);

                        Coordinate coordinate;
                        // A null coordinate marks the end of this part of the major range.
                        while ((coordinate = majorReader.getCoordinate()) != null) {
                            // Once a major position passes the minor file's largest position, no
                            // later record in this ordered part can match, so the task stops
                            // early.
                            if (minorBuckets.getMaxValue() < coordinate.getPosition()) {
                                break;
                            }
                            // find looks the coordinate up among the minor records, and the minor
                            // reader is moved to the position tell reports so that reads() returns
                            // the minor records at that coordinate.
                            if (minorFilter.find(coordinate)) {
                                minorReader.seek(minorFilter.tell());

                                // At a shared coordinate, variants from both sides are masked,
                                // filtered, joined and paired exactly as in union.
                                List<Variant> majorVariants = majorReader.reads().filter((variant) -> {
                                    masker.maskMajorVariant(variant);
                                    return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                                });
                                List<Variant> minorVariants = minorReader.reads().filter((variant) -> {
                                    masker.maskMinorVariant(variant);
                                    return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                                });

                                if (majorVariants.size() > 1) {
                                    majorVariants = Variant.join(majorVariants);
                                }

                                if (minorVariants.size() > 1) {
                                    minorVariants = Variant.join(minorVariants);
                                }

                                for (Variant major : majorVariants) {
                                    boolean isJoint = false;
                                    for (int i = 0; i < minorVariants.size(); i++) {
                                        Variant minor = minorVariants.get(i);
                                        if (minor == null) {
                                            continue;
                                        }

                                        if (major.alleleOfIndex(0).equals(minor.alleleOfIndex(0))) {
                                            // merge minor to major
                                            isJoint = true;

                                            major.addAlleles(minor.getAlleles());

                                            int[] mapping = new int[minor.numOfAlleles() + 1];
                                            mapping[0] = -1;
                                            for (int j = 0; j < minor.numOfAlleles(); j++) {
                                                mapping[j + 1] = major.indexOfAllele(minor.alleleOfIndex(j));
                                            }

                                            minor.setGenotypes(minor.getGenotypes().map(mapping));

                                            if (major.getGenotypes().isPhased() && minor.getGenotypes().isPhased()) {
                                                if (phasedGenotypes == null) {
                                                    phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                                }

                                                major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), phasedGenotypes));
                                            } else {
                                                if (unphasedGenotypes == null) {
                                                    unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                                }

                                                major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), unphasedGenotypes));
                                            }

                                            for (Variant variant : this.converter.converter(major)) {
                                                writer.write(index, variant);
                                            }

                                            minorVariants.set(i, null);
                                            break;
                                        }
                                    }

                                    if (!isJoint) {
                                        // major variant only
                                        if (major.getGenotypes().isPhased()) {
                                            if (phasedGenotypes == null) {
                                                phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                            }
                                            major.setGenotypes(masker.fill(major.getGenotypes(), null, phasedGenotypes));
                                        } else {
                                            if (unphasedGenotypes == null) {
                                                unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                            }
                                            major.setGenotypes(masker.fill(major.getGenotypes(), null, unphasedGenotypes));
                                        }

                                        for (Variant variant : this.converter.converter(major)) {
                                            writer.write(index, variant);
                                        }
                                    }
                                }

                                for (Variant minor : minorVariants) {
                                    if (minor != null) {
                                        if (minor.getGenotypes().isPhased()) {
                                            if (phasedGenotypes == null) {
                                                phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                            }
                                            minor.setGenotypes(masker.fill(null, minor.getGenotypes(), phasedGenotypes));
                                        } else {
                                            if (unphasedGenotypes == null) {
                                                unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                            }
                                            minor.setGenotypes(masker.fill(null, minor.getGenotypes(), unphasedGenotypes));
                                        }

                                        for (Variant variant : this.converter.converter(minor)) {
                                            writer.write(index, variant);
                                        }
                                    }
                                }
                            } else {
                                // No minor record at this coordinate: move the major reader on by
                                // one record and try the next coordinate.
                                majorReader.seek(majorReader.tell() + 1);
                            }
                        }

                        minorFilter.close();
                        minorReader.close();
                        majorReader.close();

                        // finish runs after the readers are closed and marks this part's partition
                        // complete.
                        writer.finish(index);
                    });
                }
            }
        }

        writer.addMeta(this.meta);
        writer.addOptions(this.options);
        writer.close();
    }

    /**
     * Uses the major file's coordinates as the backbone: every major coordinate of every major
     * chromosome is processed, and minor variants are added only where the minor file has the same
     * coordinate. Coordinates found only in the minor file are never written. Each chromosome's
     * major range is split with part(nThreads), and each part is its own task and partition.
     */
    public void alignToMajor(int nThreads) throws IOException {
        // Chromosomes come from the major index only; a chromosome found only in the minor file is
        // not visited.
        Set<Chromosome> chromosomes = this.majorIndexer.getTags();

        GTBWriter writer = GTBWriter.setOutput(this.output)
                .addIndividuals(this.majorIndividuals)
                .addIndividuals(this.minorIndividuals)
                .instance(chromosomes.size() * nThreads);

        Masker masker = new Masker(this.majorManager.getIndividuals(), this.majorIndividuals, this.minorManager.getIndividuals(), this.minorIndividuals, writer.getIndividuals());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                List<GTBReader> majorReaders = new GTBReader(this.majorManager)
                        .limit(this.majorIndexer.getTag(chromosome).getRecordIndexRange())
                        .part(nThreads);

                for (GTBReader majorReader : majorReaders) {
                    int index = indexer.getAndIncrement();
                    queue.addTask((status, context) -> {
                        GTBFilter minorFilter;
                        GTBReader minorReader;
                        // If the minor file lacks the chromosome, the filter and reader stay null
                        // and every major coordinate gets an empty minor list.
                        if (this.minorIndexer.containsTag(chromosome)) {
                            minorFilter = new GTBFilter(this.minorManager).limit(this.minorIndexer.getTag(chromosome).getRecordIndexRange());
                            minorReader = new GTBReader(this.minorManager).limit(this.minorIndexer.getTag(chromosome).getRecordIndexRange());
                        } else {
                            minorFilter = null;
                            minorReader = null;
                        }

                        LargeGenotypes phasedGenotypes = null;
                        LargeGenotypes unphasedGenotypes = null;
                        RefinedIntBuckets minorBuckets = this.minorIndexer.getTag(chromosome);

                        List<Variant> majorVariants;
                        // Each pass takes one group of major records from reads(); an empty list
                        // ends the part.
                        while ((majorVariants = majorReader.reads()).size() != 0) {
                            List<Variant> minorVariants;
                            // The minor side is looked up at the coordinate of the first major
                            // record in the group.
                            if (minorFilter != null && minorFilter.find(majorVariants.get(0).getCoordinate())) {
                                minorReader.seek(minorFilter.tell());

                                minorVariants = minorReader.reads().filter((variant) -> {
                                    masker.maskMinorVariant(variant);
                                    return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                                });
                            } else {
                                minorVariants = List.EMPTY();
                            }

                            // The major records are masked to the chosen individuals and tested
                            // with the same AN and allele-count rule as the minor side.
                            majorVariants.filter((variant) -> {
                                masker.maskMajorVariant(variant);
                                return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                            });

                            if (majorVariants.size() > 1) {
                                majorVariants = Variant.join(majorVariants);
                            }

                            if (minorVariants.size() > 1) {
                                minorVariants = Variant.join(minorVariants);
                            }


                            // Pairing, buffer choice and writing follow the same rules as in
                            // union: a match on the allele at index 0, at most one minor per
                            // major, and leftovers written alone.
                            for (Variant major : majorVariants) {
                                boolean isJoint = false;
                                for (int i = 0; i < minorVariants.size(); i++) {
                                    Variant minor = minorVariants.get(i);
                                    if (minor == null) {
                                        continue;
                                    }

                                    if (major.alleleOfIndex(0).equals(minor.alleleOfIndex(0))) {
                                        // merge minor to major
                                        isJoint = true;

                                        major.addAlleles(minor.getAlleles());

                                        int[] mapping = new int[minor.numOfAlleles() + 1];
                                        mapping[0] = -1;
                                        for (int j = 0; j < minor.numOfAlleles(); j++) {
                                            mapping[j + 1] = major.indexOfAllele(minor.alleleOfIndex(j));
                                        }

                                        minor.setGenotypes(minor.getGenotypes().map(mapping));

                                        if (major.getGenotypes().isPhased() && minor.getGenotypes().isPhased()) {
                                            if (phasedGenotypes == null) {
                                                phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                            }

                                            major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), phasedGenotypes));
                                        } else {
                                            if (unphasedGenotypes == null) {
                                                unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                            }

                                            major.setGenotypes(masker.fill(major.getGenotypes(), minor.getGenotypes(), unphasedGenotypes));
                                        }

                                        for (Variant variant : this.converter.converter(major)) {
                                            writer.write(index, variant);
                                        }

                                        minorVariants.set(i, null);
                                        break;
                                    }
                                }

                                if (!isJoint) {
                                    // major variant only
                                    if (major.getGenotypes().isPhased()) {
                                        if (phasedGenotypes == null) {
                                            phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                        }
                                        major.setGenotypes(masker.fill(major.getGenotypes(), null, phasedGenotypes));
                                    } else {
                                        if (unphasedGenotypes == null) {
                                            unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                        }
                                        major.setGenotypes(masker.fill(major.getGenotypes(), null, unphasedGenotypes));
                                    }

                                    for (Variant variant : this.converter.converter(major)) {
                                        writer.write(index, variant);
                                    }
                                }
                            }

                            for (Variant minor : minorVariants) {
                                if (minor != null) {
                                    if (minor.getGenotypes().isPhased()) {
                                        if (phasedGenotypes == null) {
                                            phasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), true);
                                        }
                                        minor.setGenotypes(masker.fill(null, minor.getGenotypes(), phasedGenotypes));
                                    } else {
                                        if (unphasedGenotypes == null) {
                                            unphasedGenotypes = new LargeGenotypes(writer.numOfIndividuals(), false);
                                        }
                                        minor.setGenotypes(masker.fill(null, minor.getGenotypes(), unphasedGenotypes));
                                    }

                                    for (Variant variant : this.converter.converter(minor)) {
                                        writer.write(index, variant);
                                    }
                                }
                            }
                        }

                        // The minor filter and reader are either both set or both null, so one
                        // null check covers both.
                        if (minorFilter != null) {
                            minorFilter.close();
                            minorReader.close();
                        }
                        majorReader.close();

                        writer.finish(index);
                    });
                }
            }
        }

        writer.addMeta(this.meta);
        writer.addOptions(this.options);
        writer.close();
    }

    /**
     * Reads only the CHROM and POS columns of a record range and reports each distinct coordinate
     * once; union's coordinate pass uses it.
     */
    private static class CoordinateReader {
        final CCFReader reader;
        /**
         * One record object is refilled on every read, and the two boxes, taken from it once here,
         * carry the current CHROM and POS values.
         */
        final BoxRecord record = new BoxRecord(GTBManager.FIELDS.subsetFields("CHROM", "POS"));
        final ChromosomeBox chromosomeBox = (ChromosomeBox) this.record.getBox(null, "CHROM");
        final VarInt32Box posBox = (VarInt32Box) this.record.getBox(null, "POS");
        /**
         * Holds the last coordinate returned so records at the same position can be skipped; it is
         * null before the first read and after the end.
         */
        Coordinate coordinate;

        public CoordinateReader(GTBManager manager, LongInterval range) throws IOException {
            this.reader = new CCFReader(new ReaderOption(manager.getTable(), "CHROM", "POS")).limit(range);
        }

        /**
         * Returns the next distinct coordinate; consecutive records at the same coordinate are skipped.
         */
        public Coordinate read() throws IOException {
            // Example: records at positions 100, 100 and 105 give 100, then 105 with the second
            // 100 skipped, then null.
            while (this.reader.read(this.record)) {
                if (this.coordinate == null) {
                    this.coordinate = new Coordinate(this.chromosomeBox.get(), this.posBox.get().intValue());
                    return this.coordinate;
                } else if (this.coordinate.getChromosome() != this.chromosomeBox.get() || this.coordinate.getPosition() != this.posBox.intValue()) {
                    this.coordinate = new Coordinate(this.chromosomeBox.get(), this.posBox.get().intValue());
                    return this.coordinate;
                }
            }
            // Reset so the caller sees the end of the range as a null return.
            this.coordinate = null;
            return null;
        }

        public void close() throws IOException {
            this.reader.close();
        }
    }

    /**
     * Translates between the column layouts of the inputs and the output: masking picks a file's
     * chosen individuals, and filling places them in output columns.
     */
    private static class Masker {
        final IntList majorMasker;
        final IntList minorMasker;
        /**
         * majorFiller[i] is the output column of the i-th chosen major individual, and minorFiller
         * does the same for the minor subset.
         */
        final int[] majorFiller;
        final int[] minorFiller;

        Masker(IndexableSet<String> major, IndexableSet<String> majorIndividuals, IndexableSet<String> minor, IndexableSet<String> minorIndividuals, IndexableSet<String> target) {
            // majorMasker is what subGenotypes uses to pick the subset's columns out of a full
            // major-file row.
            this.majorMasker = majorIndividuals.findIndicesIn(major);
            this.minorMasker = minorIndividuals.findIndicesIn(minor);
            this.majorFiller = new int[majorIndividuals.size()];
            this.minorFiller = new int[minorIndividuals.size()];

            // Example: major subset c, a and minor subset x give output columns c, a, x, so
            // majorFiller is 0, 1 and minorFiller is 2.
            for (int i = 0; i < this.majorFiller.length; i++) {
                this.majorFiller[i] = target.indexOf(majorIndividuals.valueOf(i));
            }

            for (int i = 0; i < this.minorFiller.length; i++) {
                this.minorFiller[i] = target.indexOf(minorIndividuals.valueOf(i));
            }

        }

        /**
         * Replaces the variant's genotypes with the chosen individuals' columns so that position i
         * lines up with majorFiller[i]; the variant is changed in place and also returned.
         */
        Variant maskMajorVariant(Variant major) {
            major.setGenotypes(major.getGenotypes().subGenotypes(this.majorMasker));
            return major;
        }

        Variant maskMinorVariant(Variant minor) {
            minor.setGenotypes(minor.getGenotypes().subGenotypes(this.minorMasker));
            return minor;
        }

        /**
         * Clears the buffer, then copies each major genotype to its output column and then each
         * minor genotype. A null side is skipped and its columns stay cleared. If both sides map
         * to one column, the minor value, written last, is kept. The buffer passed in is itself
         * returned.
         */
        IGenotypes fill(IGenotypes major, IGenotypes minor, LargeGenotypes target) {
            target.clear();

            if (major != null) {
                for (int i = 0; i < major.size(); i++) {
                    target.set(this.majorFiller[i], major.get(i));
                }
            }
            if (minor != null) {
                for (int i = 0; i < minor.size(); i++) {
                    target.set(this.minorFiller[i], minor.get(i));
                }
            }

            return target;
        }
    }

    /**
     * First builder step: holds the major file and its resolved individual subset until the minor
     * file is given.
     */
    public static class InputSetting {
        final GTBManager majorManager;
        final IndexableSet<String> majorIndividuals;

        /**
         * A null source takes every individual of the file. Otherwise, each name is checked with
         * VCFHeader.isValidIndividual, and an invalid or repeated name throws
         * InvalidIndividualException.
         */
        private InputSetting(GTBManager major, Iterable<String> source) {
            this.majorManager = major;
            if (source != null) {
                // Identity comparison: only the exact object returned by getIndividuals skips the
                // checks; an equal but separate collection goes through them.
                if (source == major.getIndividuals()) {
                    this.majorIndividuals = major.getIndividuals();
                } else {
                    IndexableSet<String> collection = new LinkedSet<>();

                    for (String individual : source) {
                        if (!VCFHeader.isValidIndividual(individual)) {
                            throw new InvalidIndividualException("Invalid individual: " + individual);
                        }
                        if (collection.contains(individual)) {
                            throw new InvalidIndividualException("Duplicated individual: " + individual);
                        }
                        collection.add(individual);
                    }

                    // The built set is made unmodifiable before it is stored.
                    this.majorIndividuals = collection.asUnmodifiable();
                }
            } else {
                this.majorIndividuals = this.majorManager.getIndividuals();
            }
        }

        /**
         * These overloads wrap the source in a GTBManager and defer to the GTBManager version.
         */
        public OutputSetting setMinorManager(String minor, Iterable<String> source) throws IOException {
            return this.setMinorManager(new GTBManager(minor), source);
        }

        public OutputSetting setMinorManager(File minor, Iterable<String> source) throws IOException {
            return this.setMinorManager(new GTBManager(minor), source);
        }

        public OutputSetting setMinorManager(LiveFile minor, Iterable<String> source) throws IOException {
            return this.setMinorManager(new GTBManager(minor), source);
        }

        public OutputSetting setMinorManager(CCFTable minor, Iterable<String> source) {
            return this.setMinorManager(new GTBManager(minor), source);
        }

        /**
         * Resolves the minor subset as InputSetting does, with one extra case: the minor file's
         * own individual set is reused directly only if it shares no names with the major subset;
         * otherwise it is copied through the same checks. A null source takes the whole minor list
         * without that overlap check.
         */
        public OutputSetting setMinorManager(GTBManager minor, Iterable<String> source) {
            IndexableSet<String> minorSubsetIndividuals;

            if (source != null) {
                if (source == minor.getIndividuals()) {
                    if (!minor.getIndividuals().hasOverlaps(this.majorIndividuals)) {
                        minorSubsetIndividuals = minor.getIndividuals();
                    } else {
                        IndexableSet<String> collection = new LinkedSet<>();
                        for (String individual : source) {
                            if (!VCFHeader.isValidIndividual(individual)) {
                                throw new InvalidIndividualException("Invalid individual: " + individual);
                            }
                            if (collection.contains(individual)) {
                                throw new InvalidIndividualException("Duplicated individual: " + individual);
                            }
                            collection.add(individual);
                        }
                        minorSubsetIndividuals = collection.asUnmodifiable();
                    }
                } else {
                    IndexableSet<String> collection = new LinkedSet<>();
                    for (String individual : source) {
                        if (!VCFHeader.isValidIndividual(individual)) {
                            throw new InvalidIndividualException("Invalid individual: " + individual);
                        }
                        if (collection.contains(individual)) {
                            throw new InvalidIndividualException("Duplicated individual: " + individual);
                        }
                        collection.add(individual);
                    }
                    minorSubsetIndividuals = collection.asUnmodifiable();
                }
            } else {
                minorSubsetIndividuals = minor.getIndividuals();
            }

            return new OutputSetting(this.majorManager, this.majorIndividuals, minor, minorSubsetIndividuals);
        }
    }

    /**
     * Second builder step: both inputs and their subsets are fixed, and choosing the output
     * constructs the merger, which runs the index checks and may throw.
     */
    public static class OutputSetting {
        final GTBManager majorManager;
        final IndexableSet<String> majorIndividuals;
        final GTBManager minorManager;
        final IndexableSet<String> minorIndividuals;

        public OutputSetting(GTBManager majorManager, IndexableSet<String> majorIndividuals, GTBManager minorManager, IndexableSet<String> minorIndividuals) {
            this.majorManager = majorManager;
            this.majorIndividuals = majorIndividuals;
            this.minorManager = minorManager;
            this.minorIndividuals = minorIndividuals;
        }

        /**
         * The String overload treats its argument as a file path.
         */
        public GTBMerger setOutput(String output) throws IOException {
            return new GTBMerger(this.majorManager, this.majorIndividuals, this.minorManager, this.minorIndividuals, new File(output));
        }

        public GTBMerger setOutput(File output) throws IOException {
            return new GTBMerger(this.majorManager, this.majorIndividuals, this.minorManager, this.minorIndividuals, output);
        }
    }
}
