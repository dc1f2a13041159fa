/*
 * Holds block-size and compression settings in a mutable object whose setters return this, so
 * calls can be chained. Each new instance starts from the RuntimeProperty defaults. The size
 * setters reject out-of-range values with IllegalArgumentException, and per-field-group
 * compression levels are kept in a map that falls back to a default level.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.compressor.IDecompressor;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

/**
 * CCF配置对象
 *
 */
public class CCFConfiguration {
    /**
     * Per-group compression levels keyed by field group name; a group absent from the map uses
     * defaultCompressionLevel.
     */
    private final TObjectIntMap<String> levels = new TObjectIntHashMap<>(0);
    private int MAX_RECORDS_PER_BLOCK;
    private int MAX_MEMORY_PER_BLOCK;
    private int MIN_MEMORY_TO_FLUSH;
    private Class<? extends ICompressor> compressor;
    private Class<? extends IDecompressor> decompressor;
    // 默认压缩级别
    private int defaultCompressionLevel;

    /**
     * Copies the RuntimeProperty defaults, so later setter calls change only this instance.
     */
    public CCFConfiguration() {
        MAX_RECORDS_PER_BLOCK = RuntimeProperty.DEFAULT_MAX_RECORDS_PER_BLOCK;
        MAX_MEMORY_PER_BLOCK = RuntimeProperty.DEFAULT_MAX_MEMORY_PER_BLOCK;
        MIN_MEMORY_TO_FLUSH = RuntimeProperty.DEFAULT_MIN_MEMORY_TO_FLUSH;
        compressor = RuntimeProperty.DEFAULT_COMPRESSOR;
        decompressor = RuntimeProperty.DEFAULT_DECOMPRESSOR;
        defaultCompressionLevel = RuntimeProperty.DEFAULT_COMPRESSION_LEVEL;
    }

    /**
     * 获取单个块中允许的最大记录数
     */
    public int getMaxRecordsPerBlock() {
        return MAX_RECORDS_PER_BLOCK;
    }
    
    /**
     * 设置单个块中允许的最大记录数
     *
     * @param maxRecords 最大记录数，范围：32-2^18
     */
    public CCFConfiguration setMaxRecordsPerBlock(int maxRecords) {
        // Both bounds are inclusive: 32 and 262144 (2^18) are accepted, while 31 or 262145 throw.
        if (maxRecords < 32 || maxRecords > 262144) {
            throw new IllegalArgumentException("Max records per block must be between 32 and 262144");
        }
        this.MAX_RECORDS_PER_BLOCK = maxRecords;
        return this;
    }
    
    /**
     * 获取单个块中允许的最大内存使用量
     */
    public int getMaxMemoryPerBlock() {
        return MAX_MEMORY_PER_BLOCK;
    }
    
    /**
     * 设置单个块中允许的最大内存使用量（强制阈值，当未压缩数据的内存超过了该阈值时，将进行flush操作）
     *
     * @param maxMemoryBytes 最大内存字节数，范围：1MB-256MB
     */
    public CCFConfiguration setMaxMemoryPerBlock(int maxMemoryBytes) {
        // Inclusive range of 1048576 to 268435456 bytes.
        if (maxMemoryBytes < 1024 * 1024 || maxMemoryBytes > 256 * 1024 * 1024) {
            throw new IllegalArgumentException("Max memory per block must be between 1MB and 256MB");
        }
        this.MAX_MEMORY_PER_BLOCK = maxMemoryBytes;
        return this;
    }
    
    /**
     * 获取最小内存阈值，达到此阈值时可能会触发块的刷新
     */
    public int getMinMemoryToFlush() {
        return MIN_MEMORY_TO_FLUSH;
    }
    
    /**
     * 设置最小内存阈值（弱阈值，当未压缩数据的内存超过了该阈值时，将可能进行flush操作，具体由压缩块的记录数而定）
     *
     * @param minMemoryBytes 最小内存字节数，范围：64KB-256MB
     */
    public CCFConfiguration setMinMemoryToFlush(int minMemoryBytes) {
        // Inclusive range of 65536 to 268435456 bytes.
        if (minMemoryBytes < 64 * 1024 || minMemoryBytes > 256 * 1024 * 1024) {
            throw new IllegalArgumentException("Min memory to flush must be between 64KB and 256MB");
        }
        this.MIN_MEMORY_TO_FLUSH = minMemoryBytes;
        return this;
    }

    /**
     * 设置压缩器实现类
     *
     * @param path 类全路径
     */
    public CCFConfiguration setCompressor(String path) throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException for an unknown name; the cast to the generic
        // class type is unchecked, so the interface is not verified at this point.
        this.compressor = (Class<? extends ICompressor>) Class.forName(path);
        return this;
    }

    /**
     * 设置压缩器实现类
     *
     * @param compressor 类实现对象
     */
    public CCFConfiguration setCompressor(Class<? extends ICompressor> compressor) {
        this.compressor = compressor;
        return this;
    }

    /**
     * 设置解压缩器实现类
     *
     * @param path 类全路径
     */
    public CCFConfiguration setDecompressor(String path) throws ClassNotFoundException {
        // As with setCompressor(String), the class is loaded by name and cast without a runtime
        // check of the interface.
        this.decompressor = (Class<? extends IDecompressor>) Class.forName(path);
        return this;
    }

    /**
     * 设置解压缩器实现类
     *
     * @param decompressor 类实现对象
     */
    public CCFConfiguration setDecompressor(Class<? extends IDecompressor> decompressor) {
        this.decompressor = decompressor;
        return this;
    }

    /**
     * 设置默认压缩水平
     *
     * @param level 压缩水平
     */
    public CCFConfiguration setDefaultCompressionLevel(int level) {
        // No range check is made here; this value is what getCompressorLevel returns for any group
        // without its own level.
        this.defaultCompressionLevel = level;
        return this;
    }

    /**
     * 设置 FieldGroup 压缩水平
     *
     * @param group FieldGroup 名称
     * @param level 压缩水平。-1: 使用默认压缩水平
     * @return 配置对象
     */
    public CCFConfiguration setCompressorLevel(String group, int level) {
        // -1 acts as a removal marker rather than a stored level, so a group given -1 reverts to
        // the default level.
        if (level == -1) {
            levels.remove(group);
        } else {
            levels.put(group, level);
        }
        return this;
    }

    /**
     * 查询 FieldGroup 的压缩水平
     *
     * @param group FieldGroup 名称
     * @return 压缩水平，未设置时返回默认压缩水平
     */
    public int getCompressorLevel(String group) {
        // containsKey is checked first because a Trove map returns its no-entry value (0 here) for
        // a missing key, which could not be told apart from a stored level 0.
        return levels.containsKey(group) ? levels.get(group) : defaultCompressionLevel;
    }
}
