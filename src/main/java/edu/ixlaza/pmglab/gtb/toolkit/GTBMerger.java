/*
 * Merges two GTB genotype files, a major and a minor input, into one output file. The output's
 * samples are the chosen major individuals followed by the chosen minor ones. The InputSetting,
 * OutputSetting and GTBMerger chain fixes the inputs, their sample subsets and the output file,
 * and the constructor refuses inputs that are not ordered and compact. union and intersect first
 * write a temporary coordinate file by walking each chromosome's sorted coordinates from both
 * inputs, then call doMerge. alignToMajor and alignToMinor instead drive doMerge with one input's
 * own coordinates. doMerge splits those coordinates among threads, and for each coordinate it
 * reads, masks and matches variants from both inputs, places their genotypes at output sample
 * positions and writes them through the converter.
 */
package edu.ixlaza.pmglab.gtb.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFTable;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.CCFIntIndexer;
import edu.ixlaza.pmglab.ccf.indexer.intvalue.RefinedIntBuckets;
import edu.ixlaza.pmglab.ccf.meta.CCFMeta;
import edu.ixlaza.pmglab.ccf.meta.CCFMetaItem;
import edu.ixlaza.pmglab.ccf.meta.CCFOptions;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.IntList;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;
import edu.ixlaza.pmglab.gtb.GTBCoordinateReader;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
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
 * Instances come only from OutputSetting.setOutput, because the constructor is private. Meta,
 * options and the converter may be set before one of the four run methods is called.
 */
public class GTBMerger {
    final GTBManager majorManager;
    /**
     * Maps each chromosome to its buckets, which give the record-index range used to limit a
     * coordinate reader to that chromosome and the value range used for the overlap test in
     * intersect.
     */
    final CCFIntIndexer<Chromosome> majorIndexer;
    /**
     * Selected major samples; doMerge adds them to the output sample list before the minor ones.
     */
    final IndexableSet<String> majorIndividuals;

    final GTBManager minorManager;
    final CCFIntIndexer<Chromosome> minorIndexer;
    final IndexableSet<String> minorIndividuals;

    final File output;
    /**
     * Meta and options only accumulate here; doMerge hands them to the output writer after all
     * variants are written.
     */
    final ICCFMeta meta = new CCFMeta();
    final ICCFOptions options = new CCFOptions();
    /**
     * By default each variant becomes a one-element list, so it is written unchanged. A custom
     * converter may return any number of variants for each input variant.
     */
    ILiteConverter<Variant, List<Variant>> converter = List::singleton;

    /**
     * Both inputs are checked at construction, so an unsuitable file fails with
     * UnsupportedOperationException before any output or temporary file is created.
     */
    private GTBMerger(GTBManager majorManager, IndexableSet<String> majorIndividuals,
                      GTBManager minorManager, IndexableSet<String> minorIndividuals, File output) throws IOException {
        this.majorManager = majorManager;
        this.majorIndividuals = majorIndividuals;
        this.minorManager = minorManager;
        this.minorIndividuals = minorIndividuals;
        this.output = output;
        this.majorIndexer = this.majorManager.getIndexer(true, null);
        this.minorIndexer = this.minorManager.getIndexer(true, null);

        if (!majorIndexer.isOrdered() || !majorIndexer.isCompact()) {
            throw new UnsupportedOperationException("Major GTB file must be coordinate-ordered and compact");
        }

        if (!minorIndexer.isOrdered() || !minorIndexer.isCompact()) {
            throw new UnsupportedOperationException("Minor GTB file must be coordinate-ordered and compact");
        }
    }

    /**
     * Each overload wraps its input in a GTBManager and starts the builder chain. Passing null
     * individuals selects every sample of the file.
     */
    static public InputSetting setMajorManager(String major, Iterable<String> majorIndividuals) throws IOException {
        return new InputSetting(new GTBManager(major), majorIndividuals);
    }

    static public InputSetting setMajorManager(File major, Iterable<String> majorIndividuals) throws IOException {
        return new InputSetting(new GTBManager(major), majorIndividuals);
    }

    static public InputSetting setMajorManager(LiveFile major, Iterable<String> majorIndividuals) throws IOException {
        return new InputSetting(new GTBManager(major), majorIndividuals);
    }

    static public InputSetting setMajorManager(CCFTable major, Iterable<String> majorIndividuals) {
        return new InputSetting(new GTBManager(major), majorIndividuals);
    }

    static public InputSetting setMajorManager(GTBManager major, Iterable<String> majorIndividuals) {
        return new InputSetting(major, majorIndividuals);
    }

    /**
     * Aligns to the major file with 8 threads. The converter steps the progress bar once for each
     * variant handed to it and passes the variant through unchanged.
     */
    public static void main(String[] args) throws IOException {
        ProgressBar bar = new ProgressBar.Builder().build();

        GTBMerger.setMajorManager(new GTBManager("/Users/sampleuser/Desktop/ukbb/chr1.hg38.gtb"), null)
                .setMinorManager(new GTBManager("/Users/sampleuser/project/ccf-v4/out.gtb"), null)
                .setOutput(new File("temp.gtb"))
                .setConverter(input -> {
                    bar.step(1);
                    return List.singleton(input);
                })
                .alignToMajor(8);
        bar.close();
    }


    public GTBMerger addMeta(CCFMetaItem meta) {
        this.meta.add(meta);
        return this;
    }

    public GTBMerger addMeta(Iterable<CCFMetaItem> metas) {
        this.meta.adds(metas);
        return this;
    }

    public GTBMerger clearMeta() {
        this.meta.clear();
        return this;
    }

    public GTBMerger addOption(CCFMetaItem option) {
        this.options.add(option);
        return this;
    }

    public GTBMerger addOptions(Iterable<CCFMetaItem> options) {
        this.options.adds(options);
        return this;
    }

    public GTBMerger clearOptions() {
        this.options.clear();
        return this;
    }

    /**
     * Removes duplicate meta items among those collected so far; items added afterwards are kept
     * as given.
     */
    public GTBMerger dropDuplicateMeta() {
        this.meta.dropDuplicates();
        return this;
    }

    /**
     * A null argument keeps the current converter rather than clearing it.
     */
    public GTBMerger setConverter(ILiteConverter<Variant, List<Variant>> converter) {
        if (converter != null)
            this.converter = converter;
        return this;
    }

    /**
     * The coordinate set is the union of both inputs' chromosomes. The temporary writer gets one
     * slot per chromosome, and each task claims its slot when it runs, so slot order follows task
     * start order.
     */
    public void union(int nThreads) throws IOException {
        Set<Chromosome> chromosomes = new HashSet<>();
        chromosomes.addAll(majorIndexer.getTags());
        chromosomes.addAll(minorIndexer.getTags());

        GTBWriter writers = GTBWriter.setOutput(RuntimeProperty.createTempFile())
                .instance(chromosomes.size());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                queue.addTask((status, context) -> {
                    int index = indexer.getAndIncrement();
                    // There are three cases. A chromosome missing from major is, by the union,
                    // present in minor and is copied from minor alone. A chromosome in both is
                    // merged. Otherwise it is copied from major alone.
                    if (!majorIndexer.containsTag(chromosome)) {
                        GTBCoordinateReader minorReader = new GTBCoordinateReader(minorManager, true)
                                .limit(minorIndexer.getTag(chromosome).getRecordIndexRange());

                        Coordinate coordinate;
                        while ((coordinate = minorReader.read()) != null)
                            writers.write(index, coordinate);

                        minorReader.close();
                    } else if (minorIndexer.containsTag(chromosome)) {
                        GTBCoordinateReader majorReader = new GTBCoordinateReader(majorManager, true)
                                .limit(majorIndexer.getTag(chromosome).getRecordIndexRange());
                        GTBCoordinateReader minorReader = new GTBCoordinateReader(minorManager, true)
                                .limit(minorIndexer.getTag(chromosome).getRecordIndexRange());
                        Coordinate majorCoordinate = majorReader.read();
                        Coordinate minorCoordinate = minorReader.read();
                        // Two-pointer merge of two sorted streams. The smaller coordinate is
                        // written first, equal coordinates are written once and both sides
                        // advance, and once one side ends the other is drained before the next
                        // pass breaks out. Example: major 100, 200 and minor 150, 200 give 100,
                        // 150, 200.
                        while (true) {
                            if (minorCoordinate == null) {
                                if (majorCoordinate == null) break;
                                do {
                                    writers.write(index, majorCoordinate);
                                    majorCoordinate = majorReader.read();
                                } while (majorCoordinate != null);
                            } else if (majorCoordinate == null) {
                                do {
                                    writers.write(index, minorCoordinate);
                                    minorCoordinate = minorReader.read();
                                } while (minorCoordinate != null);
                            } else {
                                if (minorCoordinate.compareTo(majorCoordinate) < 0) {
                                    writers.write(index, minorCoordinate);
                                    minorCoordinate = minorReader.read();
                                } else if (minorCoordinate.compareTo(majorCoordinate) == 0) {
                                    writers.write(index, minorCoordinate);
                                    minorCoordinate = minorReader.read();
                                    majorCoordinate = majorReader.read();
                                } else {
                                    writers.write(index, majorCoordinate);
                                    majorCoordinate = majorReader.read();
                                }
                            }
                        }
                        minorReader.close();
                        majorReader.close();
                    } else {
                        GTBCoordinateReader majorReader = new GTBCoordinateReader(majorManager, true)
                                .limit(majorIndexer.getTag(chromosome).getRecordIndexRange());

                        Coordinate coordinate;
                        while ((coordinate = majorReader.read()) != null)
                            writers.write(index, coordinate);

                        majorReader.close();
                    }
                    // Runs once per slot, after the last coordinate of that chromosome has been
                    // written.
                    writers.finish(index);
                });
            }
        }

        // The temporary file must be closed before it is reopened as a GTBManager to serve as the
        // driving coordinate list for doMerge.
        writers.close();
        doMerge(new GTBManager(writers.getFile()), nThreads);
    }

    /**
     * Keeps a chromosome only when both inputs have it and the major buckets overlap the minor's
     * [min, max] value range. Example: a major range of 100 to 500 and a minor range of 600 to 900
     * skip that chromosome without opening any readers.
     */
    public void intersect(int nThreads) throws IOException {
        Set<Chromosome> chromosomes = new HashSet<>();
        for (Chromosome chromosome : majorIndexer.getTags()) {
            if (minorIndexer.containsTag(chromosome)) {
                RefinedIntBuckets majorBuckets = majorIndexer.getTag(chromosome);
                RefinedIntBuckets minorBuckets = minorIndexer.getTag(chromosome);
                if (majorBuckets.overlaps(minorBuckets.getMinValue(), minorBuckets.getMaxValue())) {
                    chromosomes.add(chromosome);
                }
            }
        }

        GTBWriter writers = GTBWriter.setOutput(RuntimeProperty.createTempFile())
                .instance(chromosomes.size());

        try (ThreadQueue queue = new ThreadQueue(nThreads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (Chromosome chromosome : chromosomes) {
                queue.addTask((status, context) -> {
                    int index = indexer.getAndIncrement();
                    GTBCoordinateReader majorReader = new GTBCoordinateReader(majorManager, true)
                            .limit(majorIndexer.getTag(chromosome).getRecordIndexRange());
                    GTBCoordinateReader minorReader = new GTBCoordinateReader(minorManager, true)
                            .limit(minorIndexer.getTag(chromosome).getRecordIndexRange());
                    Coordinate majorCoordinate = majorReader.read();
                    Coordinate minorCoordinate = minorReader.read();
                    // The loop stops as soon as either side ends, since no further equal pair can
                    // follow. Only equal coordinates are written. Example: major 100, 200, 300 and
                    // minor 200, 250, 300 give 200, 300.
                    while (minorCoordinate != null && majorCoordinate != null) {
                        if (minorCoordinate.compareTo(majorCoordinate) < 0) {
                            minorCoordinate = minorReader.read();
                        } else if (minorCoordinate.compareTo(majorCoordinate) == 0) {
                            writers.write(index, minorCoordinate);
                            minorCoordinate = minorReader.read();
                            majorCoordinate = majorReader.read();
                        } else {
                            majorCoordinate = majorReader.read();
                        }
                    }
                    minorReader.close();
                    majorReader.close();
                    writers.finish(index);
                });
            }
        }

        writers.close();
        doMerge(new GTBManager(writers.getFile()), nThreads);
    }

    /**
     * Drives the merge with every major coordinate. Minor variants at coordinates absent from
     * major are never looked up, so they are not written.
     */
    public void alignToMajor(int nThreads) throws IOException {
        doMerge(majorManager, nThreads);
    }

    /**
     * Drives the merge with every minor coordinate. Major variants at coordinates absent from
     * minor are not written.
     */
    public void alignToMinor(int nThreads) throws IOException {
        doMerge(minorManager, nThreads);
    }

    private void doMerge(GTBManager coordinates, int threads) throws IOException {
        threads = RuntimeProperty.verifyThreads(threads);

        // The output sample list is the major subset followed by the minor subset. The writer has
        // one slot per thread, matching the reader parts.
        GTBWriter writers = GTBWriter.setOutput(output)
                .addIndividuals(majorIndividuals)
                .addIndividuals(minorIndividuals)
                .instance(threads);

        // Output positions are looked up from writers.getIndividuals(), so they match the sample
        // order the writer actually holds.
        Masker masker = new Masker(
                majorManager.getIndividuals(), majorIndividuals,
                minorManager.getIndividuals(), minorIndividuals, writers.getIndividuals()
        );

        // Each part reader covers a share of the driving coordinates. Its slot index is assigned
        // here, outside the task, so part i always writes to slot i.
        List<GTBCoordinateReader> readers = new GTBCoordinateReader(coordinates, true).part(threads);
        try (ThreadQueue queue = new ThreadQueue(threads)) {
            AtomicInteger indexer = new AtomicInteger(0);
            for (GTBCoordinateReader reader : readers) {
                int index = indexer.getAndIncrement();
                queue.addTask((status, context) -> {
                    // Every task opens its own readers and filters, because they are moved with
                    // seek for each coordinate.
                    GTBReader minorReader = new GTBReader(new GTBReaderOption(minorManager, true, false));
                    GTBFilter minorFilter = new GTBFilter(minorManager);

                    GTBReader majorReader = new GTBReader(new GTBReaderOption(majorManager, true, false));
                    GTBFilter majorFilter = new GTBFilter(majorManager);

                    List<Variant> majorVariants = null;
                    List<Variant> minorVariants = null;
                    LargeGenotypes phasedGenotypes = null;
                    LargeGenotypes unphasedGenotypes = null;

                    Coordinate coordinate;
                    while ((coordinate = reader.read()) != null) {
                        // When the filter locates the coordinate, the reader seeks to the filter's
                        // position and reads variants there. The filter lambda first masks each
                        // variant to the selected samples, then drops it if its allele number is
                        // below 1 or it has no alleles. A variant whose only called genotypes
                        // belong to unselected samples is therefore dropped.
                        if (majorFilter.find(coordinate)) {
                            majorReader.seek(majorFilter.tell());
                            majorVariants = majorReader.reads().filter(variant -> {
                                masker.maskMajorVariant(variant);
                                return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                            });
                            // Several surviving variants at one coordinate are combined with
                            // Variant.join before matching.
                            if (majorVariants.size() > 1) {
                                majorVariants = Variant.join(majorVariants);
                            }
                        } else {
                            majorVariants = List.EMPTY();
                        }

                        if (minorFilter.find(coordinate)) {
                            minorReader.seek(minorFilter.tell());
                            minorVariants = minorReader.reads().filter(variant -> {
                                masker.maskMinorVariant(variant);
                                return variant.getGenotypes().counter().getAN() >= 1 && variant.numOfAlleles() >= 1;
                            });
                            if (minorVariants.size() > 1) {
                                minorVariants = Variant.join(minorVariants);
                            }
                        } else {
                            minorVariants = List.EMPTY();
                        }

                        // Each major variant is paired with the first unconsumed minor variant
                        // whose allele at index 0 is equal. After the minor alleles are added to
                        // the major variant, alleleIndexes holds -1 at slot 0 and, at slot j+1,
                        // the major index of minor allele j. Example: if minor has A, G and major
                        // ends up with A, T, G, the array is [-1, 0, 2].
                        for (Variant majorVariant : majorVariants) {
                            boolean merge = false;
                            for (int i = 0; i < minorVariants.size(); i++) {
                                Variant minorVariant = minorVariants.get(i);
                                if (minorVariant != null && majorVariant.alleleOfIndex(0).equals(minorVariant.alleleOfIndex(0))) {
                                    merge = true;
                                    majorVariant.addAlleles(minorVariant.getAlleles());
                                    int[] alleleIndexes = new int[minorVariant.numOfAlleles() + 1];
                                    alleleIndexes[0] = -1;
                                    for (int j = 0; j < minorVariant.numOfAlleles(); j++) {
                                        alleleIndexes[j + 1] = majorVariant.indexOfAllele(minorVariant.alleleOfIndex(j));
                                    }
                                    minorVariant.setGenotypes(minorVariant.getGenotypes().map(alleleIndexes));
                                    // A phased result needs both sides phased; otherwise the
                                    // unphased buffer is used. Each buffer is created once per
                                    // task at the output sample count and is cleared by fill on
                                    // every use.
                                    if (majorVariant.getGenotypes().isPhased() && minorVariant.getGenotypes().isPhased()) {
                                        if (phasedGenotypes == null)
                                            phasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), true);
                                        majorVariant.setGenotypes(masker.fill(majorVariant.getGenotypes(), minorVariant.getGenotypes(), phasedGenotypes));
                                    } else {
                                        if (unphasedGenotypes == null)
                                            unphasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), false);
                                        majorVariant.setGenotypes(masker.fill(majorVariant.getGenotypes(), minorVariant.getGenotypes(), unphasedGenotypes));
                                    }
                                    for(Variant variant : converter.converter(majorVariant)) {
                                        writers.write(index, variant);
                                    }
                                    // Nulling the entry marks the minor variant as consumed, so it
                                    // can neither pair with another major variant nor be written
                                    // again by the trailing loop.
                                    minorVariants.set(i, null);
                                    break;
                                }
                            }
                            // An unmatched major variant is filled with a null minor side, so the
                            // minor sample positions keep the cleared value.
                            if (!merge) {
                                if (majorVariant.getGenotypes().isPhased()) {
                                    if (phasedGenotypes == null)
                                        phasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), true);
                                    majorVariant.setGenotypes(masker.fill(majorVariant.getGenotypes(), null, phasedGenotypes));
                                } else {
                                    if (unphasedGenotypes == null)
                                        unphasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), false);
                                    majorVariant.setGenotypes(masker.fill(majorVariant.getGenotypes(), null, unphasedGenotypes));
                                }
                                for(Variant variant : converter.converter(majorVariant)) {
                                    writers.write(index, variant);
                                }
                            }
                        }

                        // Minor variants left unpaired are written with the major sample positions
                        // left cleared.
                        for (Variant minorVariant : minorVariants) {
                            if (minorVariant != null) {
                                if (minorVariant.getGenotypes().isPhased()) {
                                    if (phasedGenotypes == null)
                                        phasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), true);
                                    minorVariant.setGenotypes(masker.fill(null, minorVariant.getGenotypes(), phasedGenotypes));
                                } else {
                                    if (unphasedGenotypes == null)
                                        unphasedGenotypes = new LargeGenotypes(writers.numOfIndividuals(), false);
                                    minorVariant.setGenotypes(masker.fill(null, minorVariant.getGenotypes(), unphasedGenotypes));
                                }
                                for(Variant variant : converter.converter(minorVariant)) {
                                    writers.write(index, variant);
                                }
                            }
                        }
                    }
                    // Every per-task reader and filter is closed, and so is the part reader, once
                    // its coordinates are exhausted.
                    minorFilter.close();
                    minorReader.close();
                    majorFilter.close();
                    majorReader.close();
                    reader.close();
                });
            }
        }
        // This runs after the try block has closed the queue. Meta and options are attached before
        // close, which completes the output file.
        writers.addMeta(meta);
        writers.addOptions(options);
        writers.close();
    }

    /**
     * Restricts genotypes to the selected individuals and places them at their positions in the output sample set.
     */
    private static class Masker {
        /**
         * Index lists from findIndicesIn that subGenotypes uses to keep only the selected
         * individuals' genotypes of each input.
         */
        final IntList majorMasker;
        final IntList minorMasker;
        /**
         * majorFiller[i] is the output position of the i-th selected major individual, and
         * minorFiller[i] is the same for minor. Example: selected minor individuals x, y with
         * output samples c, a, x, y give minorFiller = [2, 3].
         */
        final int[] majorFiller;
        final int[] minorFiller;

        Masker(IndexableSet<String> majorIndividuals, IndexableSet<String> majorSubsetIndividuals, IndexableSet<String> minorIndividuals, IndexableSet<String> minorSubsetIndividuals, IndexableSet<String> target) {
            this.majorMasker = majorSubsetIndividuals.findIndicesIn(majorIndividuals);
            this.minorMasker = minorSubsetIndividuals.findIndicesIn(minorIndividuals);
            this.majorFiller = new int[majorSubsetIndividuals.size()];
            this.minorFiller = new int[minorSubsetIndividuals.size()];
            for (int i = 0; i < this.majorFiller.length; i++) {
                this.majorFiller[i] = target.indexOf(majorSubsetIndividuals.valueOf(i));
            }
            for (int i = 0; i < this.minorFiller.length; i++) {
                this.minorFiller[i] = target.indexOf(minorSubsetIndividuals.valueOf(i));
            }
        }

        /**
         * Replaces the variant's genotypes in place with the masked ones, so index i then refers
         * to the i-th selected individual, as fill expects.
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
         * Clears the shared target, then copies genotype i of each non-null side to that side's
         * output position. A null side leaves its positions at the cleared value. The same target
         * object is returned, so the next fill on the same buffer overwrites it.
         */
        IGenotypes fill(IGenotypes major, IGenotypes minor, LargeGenotypes target) {
            target.clear();
            if (major != null)
                for (int i = 0; i < this.majorFiller.length; i++) {
                    target.set(this.majorFiller[i], major.get(i));
                }
            if (minor != null)
                for (int i = 0; i < this.minorFiller.length; i++) {
                    target.set(this.minorFiller[i], minor.get(i));
                }
            return target;
        }
    }

    /**
     * First builder step, which holds the major input and its chosen individuals until the minor
     * input is given.
     */
    static public class InputSetting {
        final GTBManager majorManager;
        final IndexableSet<String> majorIndividuals;

        /**
         * When the caller passes the manager's own individual set by reference, that set is
         * reused. Any other iterable is copied in order, and an invalid name or a repeated name
         * raises InvalidIndividualException. A null argument selects all samples of the file.
         */
        private InputSetting(GTBManager major, Iterable<String> individuals) {
            this.majorManager = major;
            if (individuals != null) {
                if (individuals == major.getIndividuals()) {
                    this.majorIndividuals = major.getIndividuals();
                } else {
                    IndexableSet<String> collection = new LinkedSet<>();
                    for (String individual : individuals) {
                        if (!VCFHeader.isValidIndividual(individual)) {
                            throw new InvalidIndividualException("Invalid individual: " + individual);
                        }

                        if (collection.contains(individual)) {
                            throw new InvalidIndividualException("Duplicated individual: " + individual);
                        }
                        collection.add(individual);
                    }
                    this.majorIndividuals = collection.asUnmodifiable();
                }
            } else {
                this.majorIndividuals = this.majorManager.getIndividuals();
            }
        }

        public OutputSetting setMinorManager(String input, Iterable<String> individuals) throws IOException {
            return this.setMinorManager(new GTBManager(input), individuals);
        }

        public OutputSetting setMinorManager(File input, Iterable<String> individuals) throws IOException {
            return this.setMinorManager(new GTBManager(input), individuals);
        }

        public OutputSetting setMinorManager(LiveFile input, Iterable<String> individuals) throws IOException {
            return this.setMinorManager(new GTBManager(input), individuals);
        }

        public OutputSetting setMinorManager(CCFTable input, Iterable<String> individuals) {
            return this.setMinorManager(new GTBManager(input), individuals);
        }

        /**
         * The minor's own set is reused only when passed by reference and sharing no names with
         * the major selection. Otherwise names are copied with the same validity and duplicate
         * checks, where duplicates are counted within this list.
         */
        public OutputSetting setMinorManager(GTBManager minorManager, Iterable<String> individuals) {
            IndexableSet<String> minorIndividuals;

            if (individuals != null) {
                if (individuals == minorManager.getIndividuals() && !minorManager.getIndividuals().hasOverlaps(this.majorIndividuals)) {
                    minorIndividuals = minorManager.getIndividuals();
                } else {
                    IndexableSet<String> collection = new LinkedSet<>();
                    for (String individual : individuals) {
                        if (!VCFHeader.isValidIndividual(individual)) {
                            throw new InvalidIndividualException("Invalid individual: " + individual);
                        }

                        if (collection.contains(individual)) {
                            throw new InvalidIndividualException("Duplicated individual: " + individual);
                        }
                        collection.add(individual);
                    }
                    minorIndividuals = collection.asUnmodifiable();
                }
            } else {
                minorIndividuals = minorManager.getIndividuals();
            }

            return new OutputSetting(this.majorManager, this.majorIndividuals, minorManager, minorIndividuals);
        }
    }

    /**
     * Second builder step, which holds both inputs and their selections until the output file is
     * given.
     */
    static public class OutputSetting {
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
         * Building the merger loads both indexers and may throw UnsupportedOperationException if
         * an input is not ordered and compact.
         */
        public GTBMerger setOutput(String output) throws IOException {
            return new GTBMerger(this.majorManager, this.majorIndividuals, this.minorManager, this.minorIndividuals, new File(output));
        }

        public GTBMerger setOutput(File output) throws IOException {
            return new GTBMerger(this.majorManager, this.majorIndividuals, this.minorManager, this.minorIndividuals, output);
        }
    }
}
