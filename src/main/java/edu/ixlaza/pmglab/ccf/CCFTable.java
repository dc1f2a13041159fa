/*
 * Holds a CCF file's loaded metadata: the version meta, options, field collection, per-group block
 * headers and record count. A Loader returns these as a five-slot Object[] in that fixed order.
 * Without an explicit loader, a shared CCFLoader is used and tables are cached per file in a
 * process-wide ConcurrentCircularMap. A new table for a cached file then copies the cached
 * references instead of loading again. A table built with an explicit loader neither reads nor
 * fills that cache. Equality and hash code depend on the file alone.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.field.FieldGroupMeta;
import edu.ixlaza.pmglab.ccf.field.IFieldCollection;
import edu.ixlaza.pmglab.ccf.header.CCFHeaders;
import edu.ixlaza.pmglab.ccf.loader.CCFLoader;
import edu.ixlaza.pmglab.ccf.loader.Loader;
import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.ccf.meta.ICCFOptions;
import edu.ixlaza.pmglab.container.circle.ConcurrentCircularMap;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.file.LocalFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class CCFTable implements IFieldCollection {
    private static final CCFLoader CCF_LOADER = new CCFLoader();
    /**
     * Process-wide cache keyed by file and sized by RuntimeProperty.CCF_TABLE_BUFFER; nothing is
     * put into it while its capacity is 0.
     */
    private static final ConcurrentCircularMap<LiveFile, CCFTable> BUFFER = new ConcurrentCircularMap<>(RuntimeProperty.CCF_TABLE_BUFFER);

    final LiveFile file;
    final IFieldCollection fields;
    final Map<String, CCFHeaders> blocks;
    final ICCFMeta meta;
    final ICCFOptions options;
    final long records;

    /**
     * CCF表
     *
     * @param file 表所指向的文件
     */
    public CCFTable(File file) throws IOException {
        this(new LocalFile(file), null);
    }

    /**
     * CCF表
     *
     * @param file   表所指向的文件
     * @param loader 加载器
     */
    public CCFTable(File file, Loader loader) throws IOException {
        this(new LocalFile(file), loader);
    }

    /**
     * CCF表
     *
     * @param file 表所指向的文件
     */
    public CCFTable(String file) throws IOException {
        this(LiveFile.of(file), null);
    }

    /**
     * CCF表
     *
     * @param file   表所指向的文件
     * @param loader 加载器
     */
    public CCFTable(String file, Loader loader) throws IOException {
        this(LiveFile.of(file), loader);
    }

    /**
     * CCF表
     *
     * @param file 表所指向的文件
     */
    public CCFTable(LiveFile file) throws IOException {
        this(file, null);
    }

    /**
     * CCF表
     *
     * @param file   表所指向的文件
     * @param loader 加载器
     */
    public CCFTable(LiveFile file, Loader loader) throws IOException {
        if (loader != null) {
            // Slots are 0 meta, 1 options, 2 field collection, 3 block headers keyed by field
            // group name and 4 record count as a Long; a loader that breaks this order makes these
            // casts throw ClassCastException.
            Object[] objects = loader.load(file);

            this.file = file;
            this.meta = (ICCFMeta) objects[0];
            this.options = (ICCFOptions) objects[1];
            this.fields = (IFieldCollection) objects[2];
            this.blocks = (Map<String, CCFHeaders>) objects[3];
            this.records = (Long) objects[4];

        } else {
            CCFTable table = BUFFER.get(file);

            if (table == null) {
                // 默认创建 CCFTable
                Object[] objects = CCF_LOADER.load(file);

                this.file = file;
                this.meta = (ICCFMeta) objects[0];
                this.options = (ICCFOptions) objects[1];
                this.fields = (IFieldCollection) objects[2];
                this.blocks = (Map<String, CCFHeaders>) objects[3];
                this.records = (Long) objects[4];

                // put CCFTable to BUFFER
                if (BUFFER.capacity() > 0) {
                    BUFFER.put(file, this);
                }
            } else {
                // A cache hit shares the cached meta, options, fields and block map objects rather
                // than copying them.
                this.file = file;
                this.meta = table.meta;
                this.options = table.options;
                this.fields = table.fields;
                this.blocks = table.blocks;
                this.records = table.records;
            }
        }
    }

    /**
     * 清空表缓冲
     */
    public static void gc() {
        // 清空buffer
        BUFFER.clear();
        // 调用垃圾回收
        System.gc();
    }

    /**
     * @return 返回CCF表指向的文件
     */
    public LiveFile getFile() {
        return file;
    }

    /**
     * 获取记录个数
     */
    public long numOfRecords() {
        return records;
    }

    /**
     * 获取CCF版本元数据
     *
     * @return CCF 元数据
     */
    public ICCFMeta getMeta() {
        return meta;
    }

    /**
     * 获取文件域中包括的Options
     *
     * @return Options
     */
    public ICCFOptions getOptions() {
        return options;
    }

    public <T> T getOption(String key) {
        return options.get(key);
    }

    public <T> T getOption(String key, T defaults) {
        return options.getOrDefault(key, defaults);
    }

    public CCFHeaders getFieldGroupBlocks(String name) {
        // Gives null for a group name the map does not hold.
        return blocks.get(name);
    }

    @Override
    public int hashCode() {
        // Hashes the file only, matching equals, so two tables for one file always share a hash
        // code.
        return file.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than using instanceof, so a subclass instance never equals a
        // CCFTable for the same file.
        if (o == null || getClass() != o.getClass()) return false;
        CCFTable table = (CCFTable) o;
        return Objects.equals(file, table.file);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("Summary of CCF File:");
        builder.append("\n    CCF File Name: " + this.file);
        builder.append("\n    CCF File Size: " + file.formatLength("#.###"));
        builder.append("\n    CCF File Last Modify Time: " + file.formatLastModifyTime(null));
        // The plural suffix is dropped for counts of 0 or 1; 3 fields and 1 record print as "3
        // fields and 1 record".
        builder.append("\n    Dimension of Value: " + fields.numOfFields() + " field" + (fields.numOfFields() <= 1 ? "" : "s") + " and " + this.numOfRecords() + " record" + (this.numOfRecords() <= 1 ? "" : "s"));
        builder.append("\n    Fields in FieldGroup (" + fields.numOfFieldGroups() + " in total):");
        for (FieldGroupMeta group : fields.getAllFieldGroups()) {
            builder.append("\n        ").append(group);
        }
        return builder.toString();
    }

    @Override
    public IFieldCollection getAllFields() {
        return fields;
    }
}
