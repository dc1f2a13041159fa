package edu.ixlaza.pmglab.container;

import java.io.IOException;
import java.util.Random;

public class FileManager {
    private FileManager() {
    }

    /**
     * check whether the file/folder is valid
     *
     * @param file     file/folder to be checked
     * @param isExists is required to exists
     * @param notNull  is required to be not null
     * @throws IOException return if any error exists
     */
    public static void check(java.io.File file, boolean isExists, boolean notNull) throws IOException {
        // With notNull, a null file throws NullPointerException. With isExists, a null file throws
        // IOException "file not found: null". With both flags false, anything passes.
        if (notNull && file == null) {
            throw new NullPointerException();
        }
        if (isExists) {
            if (file == null || !file.exists()) {
                throw new IOException("file not found: " + file);
            }
        }
    }

    /**
     * return the source file where the class run, in jar mode, will return the jar/folder path, in project source
     * mode, will return the classes folder
     *
     * @param clazz the referenced class
     * @return {@link File} to the place where the class run
     */
    public static File getSourceFile(Class<?> clazz) {
        // The location is decoded through its URI, so a "%20" in the URL becomes a space in the path.
        java.net.URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        try {
            return new File(new java.io.File(location.toURI()));
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            return new File(location.getFile());
        }
    }

    /**
     * return the path where current process running
     *
     * @return {@link File} of the workspace
     */
    public static File getWorkspaceFile() {
        return new File(System.getProperty("user.dir"));
    }

    public static File getUserHomeFile() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * One shared generator seeded with nanoTime; names are decimal longs and may start with '-'.
     */
    private final static Random RANDOM = new Random(System.nanoTime());

    /**
     * return a random number as file name
     *
     * @return {@link String} the random number
     */
    public static String getNextRandomFileName() {
        return String.valueOf(RANDOM.nextLong());
    }

    /**
     * create an {@link File} that not currently
     *
     * @param targetFile the target {@link File} that want to replace
     * @return {@link File} will not conflict with any files current
     */
    static public File createTempFileWith(java.io.File targetFile) throws IOException {
        if (targetFile == null) {
            throw new IOException("illegal file path: null");
        }

        File parent;

        // A target with no parent folder uses the working directory.
        if (targetFile.getParentFile() == null) {
            parent = getWorkspaceFile();
        } else {
            parent = new File(targetFile.getParentFile());
        }

        // The .cache folder is registered for deletion before the temp entry. deleteOnExit works
        // in reverse order, so the entry goes first and the folder follows only if it is empty by
        // then.
        File cacheDir = parent.getSubFile(".cache");
        cacheDir.mkdir();
        cacheDir.deleteOnExit();

        File tempFile = cacheDir.getSubFile(String.valueOf(RANDOM.nextLong()));
        // An existing entry with the drawn name is deleted rather than a new name drawn; only the
        // path is returned, nothing is created.
        tempFile.deleteInExists();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * create ana {@link File} in a specified target dir that not currently
     *
     * @param targetFile the target {@link File} that want to replace
     * @return {@link File} will not conflict with any files current
     */
    static public File createTempDirWith(java.io.File targetFile) throws IOException {
        if (targetFile == null) {
            throw new IOException("illegal file path: null");
        }

        File parent;

        if (targetFile.getParentFile() == null) {
            parent = getWorkspaceFile();
        } else {
            parent = new File(targetFile.getParentFile());
        }

        File cacheDir = parent.getSubFile(".cache");
        cacheDir.mkdir();
        cacheDir.deleteOnExit();

        File tempFile = cacheDir.getSubFile(String.valueOf(RANDOM.nextLong()));
        tempFile.deleteInExists();
        // The folder is created here, and at exit it is removed only if it is empty by then.
        tempFile.mkdir();
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * create an {@link File} that not currently
     *
     * @param cacheDir the target {@link File} that want to replace
     * @return {@link File} will not conflict with any files current
     */
    static public File createTempFileOn(java.io.File cacheDir) throws IOException {
        if (cacheDir == null) {
            throw new IOException("illegal file path: null");
        }

        // The folder is registered for deletion only when created here; a folder that already
        // existed is kept at exit.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            cacheDir.deleteOnExit();
        }

        File file = new File(cacheDir).getSubFile(String.valueOf(RANDOM.nextLong()));
        file.deleteInExists();
        file.deleteOnExit();
        return file;
    }

    /**
     * create an {@link File} that not currently
     *
     * @param cacheDir the target {@link File} that want to replace
     * @return {@link File} will not conflict with any files current
     */
    static public File createTempDirOn(java.io.File cacheDir) throws IOException {
        if (cacheDir == null) {
            throw new IOException("illegal file path: null");
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
            cacheDir.deleteOnExit();
        }

        File file = new File(cacheDir).getSubFile(String.valueOf(RANDOM.nextLong()));
        file.deleteInExists();
        file.mkdir();
        file.deleteOnExit();
        return file;
    }

    /**
     * get the formatted size of file length
     *
     * @param size    size to be formatted
     * @param decimal decimal count of formatted size
     * @return return formatted size
     */
    public static String formatSize(long size, int decimal) {
        // Same rules as File.formatSize: 1536 with decimal 2 gives "1.50 KB".
        String format = "%." + decimal + "f";

        if (size < 1024) {
            return String.format("%d B", size);
        }
        if (size < 1048576) {
            return String.format(format + " KB", (float) size / 1024.0);
        }
        if (size < 1073741824) {
            return String.format(format + " MB", (float) size / 1024.0 / 1024.0);
        }
        if (size < 1099511627776L) {
            return String.format(format + " GB", (float) size / 1024.0 / 1024.0 / 1024.0);
        }
        return String.format(format + " TB", (float) size / 1024.0 / 1024.0 / 1024.0 / 1024.0);
    }

}
