package edu.ixlaza.pmglab.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Path helpers for local files.
 */
public final class FileUtils {
    private FileUtils() {
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    /**
     * @return the path child under parent; a leading "/" in child still means "under parent"
     */
    public static File getSubFile(File parent, String child) {
        return new File(parent, child);
    }

    public static String getSubFile(String parent, String child) {
        return new File(parent, child).getPath();
    }

    /**
     * Checks whether the name ends with one of the extensions, given with or without the leading
     * dot ("gz" and ".gz" both match "a.vcf.gz").
     */
    public static boolean withExtension(String path, String... extensions) {
        // A null path or a null extension array matches nothing.
        if (path == null || extensions == null) {
            return false;
        }

        for (String extension : extensions) {
            // The dot is part of the match, so "gz" does not match "a.tgz". Matching is
            // case-sensitive.
            if (path.endsWith(dotted(extension))) {
                return true;
            }
        }
        return false;
    }

    public static boolean withExtension(File path, String... extensions) {
        return path != null && withExtension(path.getName(), extensions);
    }

    /**
     * Replaces the extension of the file name: the longest of oldExtensions (or extension itself)
     * that ends the name is cut off and extension is added. Extensions are given with or without
     * the leading dot; "a/chr1.vcf.gz" with ".gtb" and old ".vcf.gz" gives "a/chr1.gtb".
     */
    public static File changeExtension(File file, String extension, String... oldExtensions) {
        String name = file.getName();
        String newExtension = dotted(extension);

        // Starting with the new extension keeps it from doubling: "x.gtb" with ".gtb" stays
        // "x.gtb".
        String cut = name.endsWith(newExtension) ? newExtension : "";
        for (String oldExtension : oldExtensions) {
            String dotted = dotted(oldExtension);
            // The longest match wins whatever the order, so with ".gz" and ".vcf.gz" both given,
            // ".vcf.gz" is cut.
            if (dotted.length() > cut.length() && name.endsWith(dotted)) {
                cut = dotted;
            }
        }

        // A bare name has no parent, and File(null, child) then gives a path relative to the
        // working directory.
        return new File(file.getParentFile(), name.substring(0, name.length() - cut.length()) + newExtension);
    }

    private static String dotted(String extension) {
        return extension.startsWith(".") ? extension : "." + extension;
    }

    /**
     * Deletes a file, or a folder with everything in it. A path that does not exist is ignored.
     */
    public static void delete(File file) throws IOException {
        Path path = file.toPath();
        // NOFOLLOW_LINKS makes a symbolic link count as existing even when its target is gone, so
        // the link itself is removed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        // Files.walk does not follow symbolic links by default, so a linked folder loses only the
        // link and keeps its contents.
        try (Stream<Path> walk = Files.walk(path)) {
            // children before their folders
            for (Path item : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(item);
            }
        }
    }

    public static void delete(String path) throws IOException {
        delete(new File(path));
    }

    /**
     * Deletes a single file; the caller checks {@link File#exists()} to see whether it is gone.
     */
    public static void deleteFile(File file) {
        if (file.isFile()) {
            // The result of delete is dropped.
            file.delete();
        }
    }

    /**
     * Moves source to target, replacing a file already at target.
     */
    public static void rename(File source, File target) throws IOException {
        // Between different file stores Files.move may copy and then delete, so the move is not
        // atomic.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
