/*
 * Keeps a list of places where resource files may be found and resolves a file name against them.
 * A static initializer fixes the working directory, the user home and the directory holding the
 * running code, each with a resources subfolder. The --source option passes extra locations
 * through convert to the add overloads, which store them in CUSTOM_PATH. get tries the name as
 * given, then the fixed directories, then the custom locations, and returns the first one that
 * exists.
 */
package edu.ixlaza.pmglab;

import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.easytools.Assert;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * 工作空间
 * <p>
 * --source path
 *
 */
@OptionGroup(items = @Option(names = "--source", type = Void.class, converter = Source.class,
        format = "--source [dir/url] ...",
        description = "Add path search locations. " +
                "Input should be local folders or HTTP/HTTPS websites."))
public enum Source implements IConverter<Void> {
    /**
     * Single instance, used by the option parser as the converter for --source.
     */
    INSTANCE;

    /**
     * 当前目录
     */
    public static final File WORKSPACE_PATH;
    /**
     * 运行Jar的目录
     */
    public static final File JAR_PATH;
    /**
     * 用户目录
     */
    public static final File HOME_PATH;
    /**
     * 当前资源目录
     */
    public static final File WORKSPACE_RESOURCE_PATH;
    /**
     * 运行Jar的资源目录
     */
    public static final File JAR_RESOURCE_PATH;
    /**
     * 用户资源目录
     */
    public static final File HOME_RESOURCE_PATH;

    /**
     * 用户添加的目录
     */
    public static final Set<Path> CUSTOM_PATH;

    private static final Random RANDOM;

    static {
        WORKSPACE_PATH = new File(System.getProperty("user.dir"));
        // The code source is the jar file or class directory this class was loaded from, and its
        // parent is taken as the jar directory.
        JAR_PATH = getSourceFile(Source.class).getParentFile();
        HOME_PATH = new File(System.getProperty("user.home"));
        WORKSPACE_RESOURCE_PATH = WORKSPACE_PATH.getSubFile("/resources/");
        JAR_RESOURCE_PATH = getSourceFile(Source.class).getParentFile().getSubFile("/resources/");
        HOME_RESOURCE_PATH = HOME_PATH.getSubFile("/resources/");
        // Keeps insertion order, so get probes custom locations in the order they were added;
        // because it is a set, adding an equal path again has no effect.
        CUSTOM_PATH = new LinkedHashSet<>();
        RANDOM = new Random(System.nanoTime());
    }

    /**
     * Adds the path only when Path.exists confirms it, so a null or missing location is dropped
     * without error; the existence check itself may throw IOException.
     */
    public static void add(String resourcePath) throws IOException {
        if (resourcePath != null && Path.exists(resourcePath)) {
            CUSTOM_PATH.add(Path.of(resourcePath));
        }
    }

    public static void add(String[] resourcePaths) throws IOException {
        if (resourcePaths != null) {
            for (String resourcePath : resourcePaths) {
                add(resourcePath);
            }
        }
    }

    public static void add(Iterable<String> resourcePaths) throws IOException {
        if (resourcePaths != null) {
            for (String resourcePath : resourcePaths) {
                add(resourcePath);
            }
        }
    }

    /**
     * Unlike the String form, this makes no existence check and skips only null.
     */
    public static void add(Path resourcePath) {
        if (resourcePath != null) {
            CUSTOM_PATH.add(resourcePath);
        }
    }

    public static void add(Path[] resourcePaths) {
        if (resourcePaths != null) {
            for (Path resourcePath : resourcePaths) {
                add(resourcePath);
            }
        }
    }

    /**
     * Search order is the name as an existing path, then the workspace, home and jar directories,
     * then each custom location joined with "/". Example: if "a.txt" is missing from the first
     * four but custom path p holds it, p/a.txt is returned. When nothing matches, the result is
     * null rather than an exception.
     */
    public static Path get(String filename) throws IOException {
        Assert.that(filename != null && filename.length() > 0);

        if (Path.exists(filename)) {
            return Path.of(filename);
        } else if (WORKSPACE_PATH.getSubFile(filename).exists()) {
            return Path.of(WORKSPACE_PATH.getSubFile(filename));
        } else if (HOME_PATH.getSubFile(filename).exists()) {
            return Path.of(HOME_PATH.getSubFile(filename));
        } else if (JAR_PATH.getSubFile(filename).exists()) {
            return Path.of(JAR_PATH.getSubFile(filename));
        } else if (CUSTOM_PATH.size() > 0) {
            for (Path path : CUSTOM_PATH) {
                if (Path.exists(path + "/" + filename)) {
                    return Path.of(path + "/" + filename);
                }
            }
        }
        return null;
    }

    /**
     * toURI turns URL escapes such as %20 back into characters; if the URL is not a valid URI, the
     * raw file part of the URL is used and keeps its escapes.
     */
    public static File getSourceFile(Class<?> tClass) {
        URL location = tClass.getProtectionDomain().getCodeSource().getLocation();
        try {
            return new File(new java.io.File(location.toURI()).getPath());
        } catch (URISyntaxException e) {
            return new File(location.getFile());
        }
    }

    @Override
    public Void convert(String command, String... values) {
        // A value that fails is swallowed, so one bad path does not stop the rest from being
        // added.
        for (String value : values) {
            try {
                add(value);
            } catch (Exception | Error ignored) {
            }
        }
        return null;
    }

    @Override
    public int getDefaultArity() {
        // Returns -1 instead of a fixed count, which fits the option format taking several
        // locations after one --source.
        return -1;
    }
}
