/*
 * Wraps a GTB file as an annotation database: the constructor loads a GTBManager and picks which
 * metadata and fields to expose, and annotate(Variants, Variant) copies those fields from the
 * first stored record whose alleles match a query variant. Lookups go through the nested Reader.
 * It keeps a forward-only cursor over the file, remembered per chromosome and per index bucket.
 * Callers must query coordinates in ascending order within each chromosome and must not return to
 * a chromosome already passed, unless they call reset() first.
 */
package edu.ixlaza.pmglab.gbc.annotation;

import edu.ixlaza.pmglab.ccf.CCFFieldMeta;
import edu.ixlaza.pmglab.ccf.indexer.Bucket;
import edu.ixlaza.pmglab.ccf.indexer.RefinedBuckets;
import edu.ixlaza.pmglab.container.ByteCode;
import edu.ixlaza.pmglab.container.Triple;
import edu.ixlaza.pmglab.gbc.GTBIndexer;
import edu.ixlaza.pmglab.gbc.GTBManager;
import edu.ixlaza.pmglab.gbc.GTBReader;
import edu.ixlaza.pmglab.gbc.GTBReaderOption;
import edu.ixlaza.pmglab.gbc.genome.Chromosome;
import edu.ixlaza.pmglab.gbc.genome.Coordinate;
import edu.ixlaza.pmglab.gbc.genome.Variant;
import edu.ixlaza.pmglab.gbc.genome.Variants;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 代表基于GTB的数据库
 *
 */
public class GTBDatabase extends Database {
    /**
     * Shared by every Reader made by instance(); GC() clears it through GTBManager.clear.
     */
    final GTBManager manager;
    /**
     * Passed to GTBReaderOption.of when each Reader builds its GTBReader.
     */
    final boolean loadGenotype;

    /**
     * 加载 GTB 数据库, 并立即构建索引
     *
     * @param database 代表数据库的文件或路径
     * @throws IOException IO 异常
     */
    public GTBDatabase(Object database) throws IOException {
        this(database, true, null);
    }

    /**
     * 加载 GTB 数据库, 并立即构建索引
     *
     * @param database    代表数据库的文件或路径
     * @param loadGenotype 加载基因型字段
     * @param readInFields 读入字段
     * @throws IOException IO 异常
     */
    public GTBDatabase(Object database, boolean loadGenotype, Iterable<CCFFieldMeta> readInFields) throws IOException {
        manager = GTBManager.load(database);
        this.loadGenotype = loadGenotype;
        // The returned indexer is discarded here; the call is made only for its effect, so the
        // index exists before any Reader is created.
        manager.getIndexer();

        // 基本属性
        if (readInFields == null) {
            // With no field selection, all metadata and every field of the file become annotation
            // fields.
            this.meta.add(manager.getMeta());
            this.addFields(manager.getAllFields());
        } else {
            this.meta.add(manager.getMeta().get("Database"));

            for (CCFFieldMeta field : readInFields) {
                // Requested fields that the file lacks are skipped silently instead of failing.
                if (manager.containsField(field)) {
                    this.meta.add(manager.getMeta().get(field.getFullFieldName()));
                    this.addField(field);
                }
            }
        }
    }

    /**
     * Scans the records stored at one coordinate and, on the first one that matches, copies every
     * annotate field into the variant and returns true; returns false if none match. A record with
     * no alleles matches any variant. A record with one allele matches when either REF is a prefix
     * of the other. A record with two or more alleles matches only if every ALT of the variant can
     * be found in it after aligning the two REFs.
     */
    public boolean annotate(Variants databaseRecords, Variant variant) {
        main:
        for (Variant databaseRecord : databaseRecords) {
            if (databaseRecord.numOfAlleles() == 0) {
                // case 1: 数据库记录不含等位基因, 直接匹配
                for (CCFFieldMeta field : annotateFields) {
                    variant.setProperty(field, databaseRecord.getProperty(field));
                }
                return true;
            } else if (databaseRecord.numOfAlleles() == 1) {
                // case 2: when the database is represented in a single line
                if (variant.numOfAlleles() < 1) {
                    continue;
                }

                // 比较 REF 字段
                if (variant.alleleOfIndex(0).startsWith(databaseRecord.alleleOfIndex(0)) ||
                        databaseRecord.alleleOfIndex(0).startsWith(variant.alleleOfIndex(0))) {
                    // Either REF is a prefix of the other, e.g. stored A against query ATG, so the
                    // shorter one is treated as a trimmed form of the longer.
                    for (CCFFieldMeta field : annotateFields) {
                        variant.setProperty(field, databaseRecord.getProperty(field));
                    }
                    return true;
                }
            } else {
                // case 3: 每个位点都是标准位点
                if (variant.numOfAlleles() < 2) {
                    continue;
                }

                // 逐个比较
                if (databaseRecord.alleleOfIndex(0).equals(variant.alleleOfIndex(0))) {
                    // A vs A
                    for (int i = 1; i < variant.numOfAlleles(); i++) {
                        // Same REF: each query ALT must appear verbatim among the record's
                        // alleles.
                        if (databaseRecord.indexOfAllele(variant.alleleOfIndex(i)) == -1) {
                            continue main;
                        }
                    }
                } else if (databaseRecord.alleleOfIndex(0).startsWith(variant.alleleOfIndex(0))) {
                    // ATGA vs A
                    ByteCode appendBase = databaseRecord.alleleOfIndex(0).subByteCode(variant.alleleOfIndex(0).length());
                    // Stored REF ATGA, query REF A gives appendBase TGA, so a query ALT G is
                    // looked up as GTGA (joined with an empty separator).
                    for (int i = 1; i < variant.numOfAlleles(); i++) {
                        if (databaseRecord.indexOfAllele(ByteCode.join(ByteCode.EMPTY, variant.alleleOfIndex(i), appendBase)) == -1) {
                            continue main;
                        }
                    }
                } else if (variant.alleleOfIndex(0).startsWith(databaseRecord.alleleOfIndex(0))) {
                    // A vs ATGA
                    ByteCode appendBase = variant.alleleOfIndex(0).subByteCode(databaseRecord.alleleOfIndex(0).length());
                    // Query REF ATG, stored REF A gives appendBase TG, so a query ALT GTG must end
                    // with TG and its stripped form G must be in the record.
                    for (int i = 1; i < variant.numOfAlleles(); i++) {
                        ByteCode allele = variant.alleleOfIndex(i);
                        if (!allele.endsWith(appendBase) || databaseRecord.indexOfAllele(allele.subByteCode(0, allele.length() - appendBase.length())) == -1) {
                            continue main;
                        }
                    }
                } else {
                    // 无法比较
                    continue;
                }

                // 相同
                for (CCFFieldMeta field : annotateFields) {
                    variant.setProperty(field, databaseRecord.getProperty(field));
                }
                return true;
            }
        }

        // No record at this coordinate matched; the Reader then falls back to the base annotate.
        return false;
    }

    /**
     * Accepts every variant; HotspotDatabase relies on this to decide whether a member applies.
     */
    public boolean contains(Variant variant) {
        return true;
    }

    @Override
    public Database GC() throws IOException {
        GTBManager.clear(manager);
        return this;
    }

    @Override
    public String getName() {
        return manager.getFileName();
    }

    public GTBManager getManager() {
        return manager;
    }

    /**
     * Returning null makes the Reader build its GTBReader from getAnnotateFields().
     */
    public String[] getReadInFields() {
        return null;
    }

    @Override
    public Reader instance() throws IOException {
        return new Reader(this);
    }

    /**
     * Holds one GTBReader over the database's manager, plus the cursor state that seek() uses to
     * move only forward.
     */
    public static class Reader extends Database.Reader<GTBDatabase> {
        final GTBReader reader;
        final GTBIndexer indexer;
        /**
         * Chromosomes already entered or passed beyond; seeking back into one of them throws.
         */
        final Set<Chromosome> cache = new HashSet<>();
        /**
         * The chromosome, the bucket index and the bucket that the reader is currently in.
         */
        final Triple<Chromosome, Integer, Bucket<Integer>> cachedBucket = new Triple<>();
        /**
         * The group last read by reads(); its coordinate lets repeated lookups skip the file.
         */
        Variants variants;

        private Reader(GTBDatabase database) throws IOException {
            super(database);
            if (database.getReadInFields() == null) {
                reader = new GTBReader(GTBReaderOption.of(database.manager, database.loadGenotype, database.getAnnotateFields()));
            } else {
                reader = new GTBReader(GTBReaderOption.of(database.manager, database.loadGenotype, database.manager.getFields(database.getReadInFields())));
            }
            this.indexer = reader.getManager().getIndexer();
        }

        @Override
        public boolean annotate(Variant variant, long pointer) throws IOException {
            if (database.contains(variant) && this.seek(variant.getCoordinate())) {
                // Re-reads only when the cached group is at another coordinate, because seek may
                // return true without moving the reader.
                if (variants == null || !variants.getCoordinate().equals(variant.getCoordinate())) {
                    variants = reader.reads();
                }
                if (database.annotate(variants, variant)) return true;
            }

            return super.annotate(variant, pointer);
        }

        /**
         * 与CCF索引机制不同, 需要自定义 seek和read逻辑
         * <li/> 目前仅处理了`[chromosome]:[pos]` 的变异
         */
        boolean seek(Coordinate coordinate) throws IOException {
            // Positions the reader just before the record group at the coordinate and reports
            // whether it exists. Example with buckets 100–200 and 300–400, currently in bucket 0:
            // 250 moves to bucket 1 and returns false; 300 seeks there and returns true; 350 picks
            // bucket 1 and then scans records.
            if (coordinate == null) {
                return false;
            }

            // On the chromosome of the cached group, a lower position means going backwards and is
            // rejected without moving.
            if (variants != null && coordinate.getChromosome() == variants.getChromosome()) {
                if (coordinate.getPosition() == variants.getPosition()) {
                    return true;
                }
                if (coordinate.getPosition() < variants.getPosition()) {
                    return false;
                }
            }

            RefinedBuckets<Integer> buckets = indexer.getChromosome(coordinate.getChromosome());
            if (buckets == null) {
                return false;
            }

            // Before the chromosome's first record: an error if the chromosome was already
            // entered, otherwise simply absent.
            if (buckets.getMinValue() > coordinate.getPosition()) {
                if (cache.contains(coordinate.getChromosome())) {
                    throw new DatabaseException("Illegal operation: Attempting to rewind the chromosome that has already been read (or skipped)");
                }
                return false;
            } else if (buckets.getMaxValue() < coordinate.getPosition()) {
                // 超出范围
                cache.add(coordinate.getChromosome());
                // Past the chromosome's last record, so the chromosome is marked finished.
                return false;
            } else if (cachedBucket.getValue1() != coordinate.getChromosome()) {
                // First visit to this chromosome: start at its first bucket and record the visit.
                if (cache.contains(coordinate.getChromosome())) {
                    throw new DatabaseException("Illegal operation: Attempting to rewind the chromosome that has already been read (or skipped)");
                }
                // 从最开头读起
                reader.seek(buckets.getMinPointer());
                cachedBucket.setValue(coordinate.getChromosome(), 0, buckets.getBucket(0));
                cache.add(coordinate.getChromosome());
            }

            // 当前桶开始
            Bucket<Integer> bucket = cachedBucket.getValue3();
            // The position lies in the gap before the current bucket.
            if (bucket.getMinValue() > coordinate.getPosition()) {
                return false;
            }

            // Scan later buckets only; earlier ones are never revisited.
            if (bucket.getMaxValue() < coordinate.getPosition()) {
                // 查找搜索的桶
                for (int i = cachedBucket.getValue2() + 1; i < buckets.numOfBuckets(); i++) {
                    bucket = buckets.getBucket(i);

                    if (bucket.getMinValue() == coordinate.getPosition()) {
                        // 跳转
                        reader.seek(bucket.getMinPointer());
                        cachedBucket.setValue(coordinate.getChromosome(), i, bucket);
                        return true;
                    } else if (bucket.getMinValue() > coordinate.getPosition()) {
                        // 跳出循环 (未找到)
                        reader.seek(bucket.getMinPointer());
                        // Gap between buckets: the reader is left at the next bucket so later,
                        // larger positions continue from there.
                        cachedBucket.setValue(coordinate.getChromosome(), i, bucket);
                        return false;
                    } else if (bucket.getMaxValue() >= coordinate.getPosition()) {
                        // 读取当前桶
                        if (reader.tell() < bucket.getMinPointer()) {
                            reader.seek(bucket.getMinPointer());
                        }

                        // The bucket covers the position; the reader is moved forward only, then
                        // records are scanned one by one below.
                        cachedBucket.setValue(coordinate.getChromosome(), i, bucket);
                        break;
                    }
                }
            }

            // 准备读取当前桶
            Coordinate readInCoordinate = reader.readCoordinate();
            // Stops at the end of the file or at a chromosome change.
            while (readInCoordinate != null && readInCoordinate.getChromosome() == coordinate.getChromosome()) {
                if (readInCoordinate.getPosition() >= coordinate.getPosition()) {
                    // 当前已经读取多一条记录, 需要退回
                    reader.seek(reader.tell() - 1);
                    // Steps back one record so the next reads() returns the group just found; true
                    // only on an exact coordinate match.
                    return readInCoordinate.equals(coordinate);
                }

                readInCoordinate = reader.readCoordinate();
            }

            // The coordinate was not found before the chromosome ended: rewind and forget the
            // bucket. The chromosome stays in cache, so a later seek on it throws until reset().
            reader.seek(0);
            cachedBucket.setValue(null, null, null);
            return false;
        }

        /**
         * Returns the cached group when the coordinate is unchanged; otherwise seeks and reads;
         * null if the coordinate is absent.
         */
        public final Variants read(Coordinate coordinate) throws IOException {
            // 判断变异是否已经读取过
            if (variants != null && variants.getCoordinate().equals(coordinate)) {
                return variants;
            }

            // 若在同一个桶内, 查找速度可以更快速
            if (this.seek(coordinate)) {
                this.variants = reader.reads();
                return variants;
            } else {
                return null;
            }
        }

        @Override
        public void reset() throws IOException {
            // Clearing cache as well allows chromosomes to be visited again from the start.
            reader.seek(0);
            cache.clear();
            this.cachedBucket.setValue(null, null, null);
            this.variants = null;
        }

        @Override
        public void close() throws IOException {
            reader.close();
            this.cache.clear();
            this.variants = null;
            cachedBucket.setValue(null, null, null);
        }
    }
}
