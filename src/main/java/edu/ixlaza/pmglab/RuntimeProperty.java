package edu.ixlaza.pmglab;

import edu.ixlaza.pmglab.ccf.compressor.ICompressor;
import edu.ixlaza.pmglab.ccf.compressor.IDecompressor;
import edu.ixlaza.pmglab.ccf.compressor.ZstdCompressor;
import edu.ixlaza.pmglab.ccf.compressor.ZstdDecompressor;
import edu.ixlaza.pmglab.utils.ValueUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings of the running program: default thread count, working and temporary folders, remote access and the
 * defaults of the CCF format.
 * <p>
 * Some can be changed at start with system properties:
 * <ul>
 *     <li>{@code runtime.tmpdir}: folder of temporary and cached files (default: {@code java.io.tmpdir})</li>
 *     <li>{@code runtime.proxy}: {@code host:port} of an HTTP proxy for remote files (default: none)</li>
 *     <li>{@code runtime.timeout}: timeout of remote access in seconds (default: 30)</li>
 * </ul>
 */
public final class RuntimeProperty {
    /**
     * Number of threads that the programs use by default.
     */
    public static final int INIT_THREADS = Math.min(4, Runtime.getRuntime().availableProcessors());

    /**
     * The working folder (where the program was started).
     */
    public static final File WORKSPACE_PATH = new File(System.getProperty("user.dir"));

    /**
     * HTTP proxy for remote files, or null.
     */
    public static final InetSocketAddress REMOTE_PROXY = parseProxy(System.getProperty("runtime.proxy"));

    /**
     * Timeout of remote access, in seconds.
     */
    public static final int REMOTE_TIME_OUT = Integer.getInteger("runtime.timeout", 30);

    /**
     * Number of opened CCF tables kept for reuse.
     */
    public static final int CCF_TABLE_BUFFER = 32;

    /**
     * Target number of records of a CCF block (see CCFConfiguration for the allowed range).
     */
    public static final int DEFAULT_MAX_RECORDS_PER_BLOCK = 4096;

    /**
     * Uncompressed bytes of a CCF block above which the block is always written.
     */
    public static final int DEFAULT_MAX_MEMORY_PER_BLOCK = 32 * 1024 * 1024;

    /**
     * Uncompressed bytes that a CCF block needs, once it holds the target number of records, to be written.
     */
    public static final int DEFAULT_MIN_MEMORY_TO_FLUSH = 1024 * 1024;

    /**
     * Paired with DEFAULT_DECOMPRESSOR; both name the Zstd codec and change together.
     */
    public static final Class<? extends ICompressor> DEFAULT_COMPRESSOR = ZstdCompressor.class;

    public static final Class<? extends IDecompressor> DEFAULT_DECOMPRESSOR = ZstdDecompressor.class;

    public static final int DEFAULT_COMPRESSION_LEVEL = 3;

    /**
     * Read once when the class loads, so setting runtime.tmpdir later has no effect.
     */
    private static final File TEMP_PATH = new File(System.getProperty("runtime.tmpdir", System.getProperty("java.io.tmpdir")));

    private RuntimeProperty() {
    }

    /**
     * Runs during class loading, so a malformed runtime.proxy surfaces as
     * ExceptionInInitializerError on first use of RuntimeProperty.
     */
    private static InetSocketAddress parseProxy(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The last colon splits off the port, so a host containing colons keeps them.
        int index = value.lastIndexOf(':');
        // Rejects a value with no colon or an empty host, e.g. ":8080"; "host:" or a non-numeric
        // port fails in parseInt instead.
        if (index <= 0) {
            throw new IllegalArgumentException("runtime.proxy expects host:port, got " + value);
        }
        // InetSocketAddress rejects ports outside 0 to 65535.
        return new InetSocketAddress(value.substring(0, index), Integer.parseInt(value.substring(index + 1)));
    }

    /**
     * Brings a thread count into [1, number of processors].
     */
    public static int verifyThreads(int threads) {
        // E.g. 0 becomes 1, and 16 becomes 8 on an 8-processor machine.
        return ValueUtils.valueOf(threads, 1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Gets the folder holding the jar (or the classes folder) that a class was loaded from.
     */
    public static File getClassPath(Class<?> type) {
        try {
            // Going through toURI decodes escapes such as %20, which the URL's path would keep.
            File location = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParentFile() : location;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets a file of the given name in the temporary folder, which is created if needed; the file itself is not
     * created. The same name gives the same file in every run, so it serves as a cache or for resuming.
     */
    public static File createFile(String name) throws IOException {
        // Repeated on every call, so a temporary folder removed while running is recreated.
        Files.createDirectories(TEMP_PATH.toPath());
        return new File(TEMP_PATH, name);
    }

    /**
     * Creates a new empty folder in the temporary folder.
     */
    public static File createTempDir() throws IOException {
        Files.createDirectories(TEMP_PATH.toPath());
        return Files.createTempDirectory(TEMP_PATH.toPath(), "tmp").toFile();
    }

    /**
     * Gets a new unique file name in the temporary folder. The file does not exist yet, and it is deleted when
     * the program exits.
     */
    public static File createTempFile() throws IOException {
        Files.createDirectories(TEMP_PATH.toPath());
        Path path = Files.createTempFile(TEMP_PATH.toPath(), "tmp", ".tmp");
        // The file is made only to reserve a unique name, then deleted, so callers get a path that
        // does not exist yet.
        Files.delete(path);
        File file = path.toFile();
        // Takes effect only at normal JVM exit, and only if the file exists then.
        file.deleteOnExit();
        return file;
    }
}
