/*
 * Holds the default compressor settings and the cache directory where temporary and cached files
 * are placed. The cache root starts as ".cache/" and can be changed by --cache through convert and
 * setCache. Each method that produces a file first calls createCacheDirectory, which makes a dated
 * subfolder named by ID under the current root. Replacing the root and creating its subfolder are
 * both synchronized on INSTANCE.
 */
package edu.ixlaza.pmglab.ccf;

import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.compressor.ICompressor;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Wrapper;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * 配置类
 * <p>
 * --cache path
 *
 */
@OptionGroup(items = @Option(names = "--cache", type = Void.class,
        converter = CCFConfig.class, defaultTo = ".cache/",
        format = "--cache [dir]",
        description = "Specify the cache data storage path. The user should have read and write permissions for the folder, otherwise IO exceptions will be thrown."))
public enum CCFConfig implements IConverter<Void> {
    INSTANCE;

    public static final String VERSION = "stable-2 (last edited on 2024.03.10)";
    private static final String ID;
    private static final Random RANDOM;
    /**
     * 默认压缩器
     */
    public static final int COMPRESSOR;
    /**
     * 默认压缩等级
     */
    public static final int DEFAULT_COMPRESSION_LEVEL;
    /**
     * 最小压缩等级
     */
    public static final int MIN_COMPRESSION_LEVEL;
    /**
     * 最大压缩等级
     */
    public static final int MAX_COMPRESSION_LEVEL;
    
    static {
        // A dot followed by the current date, so temporary entries made on different days land in
        // different subfolders of the cache root.
        ID = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        RANDOM = new Random(System.nanoTime());
        // ZSTD is looked up by name, and the level constants below are that compressor's own
        // default, minimum and maximum.
        COMPRESSOR = ICompressor.getCompressorIndex("ZSTD");
        DEFAULT_COMPRESSION_LEVEL = ICompressor.getDefaultCompressionLevel(COMPRESSOR);
        MIN_COMPRESSION_LEVEL = ICompressor.getMinCompressionLevel(COMPRESSOR);
        MAX_COMPRESSION_LEVEL = ICompressor.getMaxCompressionLevel(COMPRESSOR);
    }
    
    /**
     * Mutable holder for the cache root; setCache replaces its content while the field itself
     * stays final.
     */
    private final Wrapper<File> CUSTOM_PATH = new Wrapper<>(new File(".cache/"));
    
    public static void setCache(String cachePath) throws IOException {
        if (cachePath != null) {
            synchronized (INSTANCE) {
                // Canonicalized at set time, so paths built from the root later stay absolute even
                // if the working directory changes.
                INSTANCE.CUSTOM_PATH.set(new File(new File(cachePath).getCanonicalFile()));
            }
        }
    }
    
    private static void createCacheDirectory() throws IOException {
        synchronized (CCFConfig.INSTANCE) {
            File cache = new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), ID);
            // Both the dated subfolder and the root are registered for deletion on exit.
            cache.deleteOnExit();
            CCFConfig.INSTANCE.CUSTOM_PATH.get().deleteOnExit();
            if (!cache.exists()) {
                // mkdirs also creates a missing root, so this fails only when the folder cannot be
                // made.
                boolean success = cache.mkdirs();
                if (!success) throw new IOException(CCFConfig.INSTANCE.CUSTOM_PATH + " cannot be written");
            }
        }
    }
    
    public static File createTempFile() throws IOException {
        createCacheDirectory();
        // Only a path is chosen here, a random long under the dated subfolder. The file itself is
        // not created, but it is marked for deletion on exit.
        File tempFile = new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), ID + "/" + RANDOM.nextLong());
        tempFile.deleteOnExit();
        return new File(tempFile.getCanonicalPath());
    }
    
    public static File createTempDir() throws IOException {
        createCacheDirectory();
        File tempDir = new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), ID + "/" + RANDOM.nextLong());
        // mkdirs returns false when a directory with that random name already exists, and that
        // case is also reported as an IOException.
        boolean success = tempDir.mkdirs();
        if (!success) throw new IOException(CCFConfig.INSTANCE.CUSTOM_PATH + " cannot be written");
        tempDir.deleteOnExit();
        return new File(tempDir.getCanonicalPath());
    }
    
    public static File get(String filename) throws IOException {
        Assert.that(filename != null && filename.length() > 0);
        createCacheDirectory();
        // Only the last name element is kept, and the file goes in the cache root rather than the
        // dated subfolder: get("data/x.ccf") gives <root>/x.ccf.
        filename = new File(filename).getName();
        return new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), filename);
    }
    
    public static File get(Path filePath) throws IOException {
        Assert.that(filePath != null);
        createCacheDirectory();
        return new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), filePath.getFileName());
    }
    
    public static File get(java.io.File filePath) throws IOException {
        Assert.that(filePath != null);
        createCacheDirectory();
        return new File(CCFConfig.INSTANCE.CUSTOM_PATH.get().getPath(), filePath.getName());
    }
    
    @Override
    public Void convert(String command, String... values) {
        // Exactly one value is required, and any failure while setting it is rethrown as a
        // ParameterException that names the value.
        if (values.length != 1) {
            throw new ParameterException(IConverter.getErrorString(command, StringArray.wrap(values).join(" "), "a cache directory"));
        }
        try {
            setCache(values[0]);
            return null;
        } catch (
                Exception | Error e) {
            throw new ParameterException("unknown format of cache folder: " + values[0]);
        }
    }
    
    @Override
    public int getDefaultArity() {
        return 1;
    }
}
