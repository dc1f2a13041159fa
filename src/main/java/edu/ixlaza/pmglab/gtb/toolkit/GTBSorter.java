package edu.ixlaza.pmglab.gtb.toolkit;

import edu.ixlaza.pmglab.ccf.ReaderOption;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.Sorter;
import edu.ixlaza.pmglab.ccf.toolkit.listener.ISortListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.CCFOutputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputOption;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.genome.coordinate.Chromosome;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;

/**
 * Sorts the records of a GTB file by coordinate: the records of each chromosome become
 * contiguous and ordered by position (see {@link Sorter}). Every field, the meta and the options
 * are kept, except the coordinate index, which no longer fits the new order.
 */
public class GTBSorter {
    final GTBManager manager;
    /**
     * Holds every option given through the methods below. The options take effect only when
     * isOrdered or sort runs.
     */
    final Sorter.IntSorterSetting<ReaderOption, Chromosome> setting;

    private GTBSorter(GTBManager manager) {
        this.manager = manager;
        // Both getters read CHROM and POS with a null group, so the input must hold those fields,
        // and POS must hold an Integer.
        this.setting = Sorter.setInput(new ReaderOption(manager.getTable(), true))
                .getTagFrom(record -> (Chromosome) record.get(null, "CHROM"))
                .getIntValueFrom(record -> (Integer) record.get(null, "POS"));
    }

    public static GTBSorter setInput(String file) throws IOException {
        return new GTBSorter(new GTBManager(file));
    }

    public static GTBSorter setInput(File file) throws IOException {
        return new GTBSorter(new GTBManager(file));
    }

    public static GTBSorter setInput(LiveFile file) throws IOException {
        return new GTBSorter(new GTBManager(file));
    }

    public static GTBSorter setInput(GTBManager manager) {
        return new GTBSorter(manager);
    }

    /**
     * Number of records sorted in memory at a time.
     */
    public GTBSorter setBufferSize(int size) {
        setting.setBufferSize(size);
        return this;
    }

    public GTBSorter setMinRefinedBucketSize(int size) {
        setting.setMinBucketSize(size);
        return this;
    }

    public GTBSorter setMaxRefinedBucketSize(int size) {
        setting.setMaxBucketSize(size);
        return this;
    }

    public GTBSorter setListener(ISortListener<ReaderOption, OutputOption<IRecord, ?>> listener) {
        setting.setListener(listener);
        return this;
    }

    /**
     * @return whether the records of each chromosome are already contiguous and ordered by position
     */
    public boolean isOrdered(int threads) throws IOException {
        return setting.isOrdered(threads);
    }

    /**
     * The path is turned into a File, so a relative path resolves against the working directory.
     */
    public void sort(String output, int threads, boolean inMemory) throws IOException {
        sort(new File(output), threads, inMemory);
    }

    /**
     * Writes the sorted records to output, which may be the input file itself.
     *
     * @param inMemory whether every record is sorted in memory at once instead of bucket by bucket
     */
    public void sort(File output, int threads, boolean inMemory) throws IOException {
        // The full field list, meta and options are copied, so each output record keeps every
        // field.
        CCFOutputOption option = new CCFOutputOption(output)
                .addFields(manager.getAllFields())
                .addMeta(manager.getMeta())
                .addOptions(manager.getOptions().filter(item -> !item.getKey().equals(GTBManager.INDEXER)));

        // Memory sort holds every record at once. Bucket sort uses the buffer size and the bucket
        // bounds set above.
        if (inMemory) {
            setting.memorySort(option, threads);
        } else {
            setting.bucketSort(option, threads);
        }
    }
}
