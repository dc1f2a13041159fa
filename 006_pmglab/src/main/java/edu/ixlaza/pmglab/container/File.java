package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.MD5;
import edu.ixlaza.pmglab.unifyIO.FileStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class File extends java.io.File {
    /**
     * Matches whitespace and each of \ / : * ? " < > |, one character at a time.
     */
    static final Pattern pattern = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");  // 特殊字符

    /**
     * validate file name, replace invalid char with '_'.
     *
     * @param fileName the file name to be validated
     * @return the validated file name
     */
    public static String validatePath(String fileName) {
        return validatePath(fileName, "_");
    }

    /**
     * validate file name
     *
     * @param fileName    the file name to be validated
     * @param replacement the replacement char
     * @return the validated file name
     */
    public static String validatePath(String fileName, String replacement) {
        // Path separators are replaced too, so pass a single name: "a/b c.txt" becomes
        // "a_b_c.txt".
        Matcher m = pattern.matcher(fileName);
        return m.replaceAll(replacement);
    }

    public File(String pathname) {
        super(pathname);
    }

    public File(java.io.File pathname) {
        // Only the path is taken; wrapping gives this class's overrides, such as recursive delete
        // and same-file equals.
        super(pathname.getPath());
    }

    public boolean renameTo(String dest) {
        // The same-file test goes through equals, so renaming a file onto itself succeeds without
        // touching it.
        if (equals(dest)) {
            return true;
        }

        File destFile = new File(dest);

        // An existing destination is deleted first, folders recursively, so the rename can take
        // its place.
        if (destFile.exists()) {
            destFile.delete();
        }

        return super.renameTo(destFile);
    }

    public boolean renameTo(java.io.File dest) {
        if (equals(dest)) {
            return true;
        }

        // This calls the destination's own delete(); a plain java.io.File only removes an empty
        // folder.
        if (dest.exists()) {
            dest.delete();
        }

        return super.renameTo(dest);
    }

    public File copyTo(String newFilePath) throws IOException {
        return copyTo(new File(newFilePath));
    }

    public File copyTo(java.io.File destFile) throws IOException {
        // Copying onto itself returns this without opening any stream.
        if (equals(destFile)) {
            return this;
        }

        // Folders are recreated and copied entry by entry through recursion; a file is streamed
        // whole from offset 0.
        if (isDirectory()) {
            if (!destFile.exists()) {
                destFile.mkdirs();
            }
            for (File subFile : listFiles()) {
                subFile.copyTo(destFile.getPath() + "/" + subFile.getName());
            }
        } else {
            FileStream fIn = open(3);
            FileStream fOut = new FileStream(destFile, 7);
            fIn.writeTo(0L, fIn.size(), fOut.getChannel());
            fIn.close();
            fOut.close();
        }
        return new File(destFile);
    }

    /**
     * return the sub file of current file
     *
     * @param fileName the name of the sub file
     * @return return sub file
     */
    public File getSubFile(String fileName) {
        return new File(getPath() + "/" + fileName);
    }

    @Override
    public long length() {
        // A missing path reports 0 instead of throwing.
        if (!exists()) {
            return 0;
        }
        if (isDirectory()) {
            long size = 0;
            for (File subFileName : listFilesDeeply()) {
                size += subFileName.length();
            }
            return size;
        } else {
            return super.length();
        }
    }

    public String formatSize(int decimal) throws IOException {
        return formatSize(length(), decimal);
    }

    /**
     * return the md5 code of current file
     *
     * @return return the md5 code in {@link String}
     * @throws IOException return if current file is not suitable to return MD5 code
     */
    public String md5() throws IOException {
        // Only an existing non-folder path gets a digest; folders and missing paths throw
        // IOException.
        if (isDirectory()) {
            throw new IOException("unable to calculate md5 code for folder");
        }
        if (!exists()) {
            throw new IOException("file not found");
        }
        return MD5.check(getCanonicalPath());
    }

    /**
     * return the file extension of the given file name
     *
     * @return the extension without dot
     */
    public String getExtension() {
        // A folder gives null. A name with no dot, or ending in a dot, gives "". Examples:
        // "a.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
        if (isDirectory()) {
            return null;
        }

        String fileName = getName();
        int index = fileName.lastIndexOf('.');

        if (index == -1 || index == fileName.length() - 1) {
            return "";
        }

        return fileName.substring(index + 1);
    }

    /**
     * judge whether the file has the provided extension
     *
     * @param extensions file extension(optional), e.g. "temp","tmp"
     */
    public boolean withExtension(String... extensions) {
        if (isDirectory() || extensions == null) {
            return false;
        }

        String currentFileName = getName();

        if (currentFileName.length() == 0) {
            return false;
        }

        for (String extension : extensions) {
            // A leading dot is added, so "tmp" matches "a.tmp" but not "atmp".
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            if (currentFileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * modify the file extension of current file, if multiple filter are provided, will remove any one of these
     *
     * @param extension the new extension
     * @param matchers  file extensions(optional), e.g. "temp","tmp"
     * @return return modified file
     */
    public File changeExtension(String extension, String... matchers) {
        // Normalises the new extension to start with a dot, or to "" when it is null or empty.
        extension = extension == null || extension.length() == 0 ? "" : extension.startsWith(".") ? extension : "." + extension;
        String filePath = getPath();

        StringArray matcherArray = new StringArray(matchers);
        // Longest matchers are tried first so "tar.gz" wins over "gz". For example, "a.tar.gz"
        // with matchers ("gz", "tar.gz") and extension "zip" gives "a.zip".
        matcherArray.sort((x, y) -> -Integer.compare(x.length(), y.length()));

        for (String match : matcherArray) {
            match = match.startsWith(".") ? match : "." + match;

            if (filePath.endsWith(match)) {
                filePath = filePath.substring(0, filePath.length() - match.length()) + extension;
                return new File(filePath);
            }
        }
        // With no matcher hit, the extension is appended unless the path already ends with it:
        // "a.txt" to "zip" gives "a.txt.zip".
        if (filePath.endsWith(extension)) {
            return this;
        } else {
            return addExtension(extension);
        }
    }

    /**
     * add the extension to current file
     *
     * @param extension the new extension
     * @return return the new file
     */
    public File addExtension(String extension) {
        if (extension == null || extension.length() == 0) {
            return this;
        }
        // Concatenation uses toString, which is the absolute path, so the result is absolute even
        // for a relative file.
        return new File(this + extension);
    }

    @Override
    public File[] listFiles() {
        if (isDirectory()) {
            // super.listFiles returns null on an I/O error, and that is mapped to an empty array.
            // Each child is rewrapped so this class's delete and length apply to it.
            java.io.File[] subFiles = super.listFiles();
            if (subFiles == null) {
                return new File[0];
            }
            File[] out = new File[subFiles.length];
            for (int i = 0; i < subFiles.length; i++) {
                out[i] = new File(subFiles[i].getPath());
            }
            return out;
        } else {
            return new File[0];
        }
    }

    /**
     * return the subfiles and folder in current director
     *
     * @param filter the filter for subfiles
     * @return return array of {@link File}s if current path is a director, otherwise is return a empty array
     */
    public File[] listFiles(Function<File, Boolean> filter) throws IOException {
        return Array.wrap(listFiles()).filter(filter).toArray(new File[0]);
    }

    /**
     * return all files in current folder
     *
     * @return all files in current folder
     */
    public File[] listFilesDeeply() {
        BaseArray<File> returns = new Array<>(File[].class);

        for (File subFile : listFiles()) {
            if (subFile.isDirectory()) {
                returns.addAll(subFile.listFilesDeeply());
            } else {
                returns.add(subFile);
            }
        }

        return returns.toArray(File[].class);
    }

    /**
     * return the subfiles and folder in current director
     *
     * @param filter the filter for subfolders
     * @return return array of {@link File}s if current path is a director, otherwise is return a empty array
     */
    public File[] listFilesDeeply(Function<File, Boolean> filter) throws IOException {
        File[] subFiles = listFilesDeeply();

        // A null filter returns every entry unfiltered.
        if (filter == null) {
            return subFiles;
        }

        if (subFiles.length == 0) {
            return new File[0];
        }

        return Array.wrap(subFiles).filter(filter).toArray(File[].class);
    }

    public boolean delete() {
        boolean anyFileDelete = false;

        if (isDirectory()) {
            // Children go before the folder because java.io.File only deletes an empty folder. "|"
            // rather than "||" keeps every delete running. The result is true if anything was
            // deleted, even when other deletes failed.
            for (File subFile : listFiles()) {
                anyFileDelete = subFile.delete() | anyFileDelete;
            }
            anyFileDelete = super.delete() | anyFileDelete;
        } else {
            anyFileDelete = super.delete();
        }
        return anyFileDelete;
    }

    public void deleteInExists() {
        if (exists()) {
            delete();
        }
    }

    /**
     * open the file with given option
     *
     * @param options file option
     * @return {@link FileStream}
     * @throws IOException return if error when open
     */
    public FileStream open(int options) throws IOException {
        // Opens by canonical path, so symbolic links and ".." are resolved first.
        return new FileStream(getCanonicalPath(), options);
    }

    /**
     * open the file with the default option
     *
     * @return {@link FileStream}
     * @throws IOException return if error when open
     */
    public FileStream open() throws IOException {
        return open(0);
    }

    @Override
    public File getParentFile() {
        // Wraps the parent into this type; null for a root or a bare relative name.
        return super.getParentFile() == null ? null : new File(super.getParentFile());
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        try {
            if (o instanceof String) {
                // Files.isSameFile returns true for equal paths without touching the disk.
                // Otherwise both files must exist, and any IOException, such as a missing file,
                // yields false.
                return Files.isSameFile(Paths.get(getPath()), Paths.get(((String) o)));
            } else if (o instanceof java.io.File) {
                return Files.isSameFile(Paths.get(getPath()), Paths.get(((java.io.File) o).getPath()));
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static String formatSize(long size, int decimal) {
        String format = "%." + decimal + "f";

        // Below 1024 an integer byte count is printed. Above it, the size is divided by the
        // matching power of 1024: 1536 with decimal 2 gives "1.50 KB". String.format uses the
        // default locale, so the decimal mark may be a comma.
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

    public static String formatSpeed(double speed, int decimal) {
        String format = "%." + decimal + "f";

        // Unlike formatSize, bytes also use the decimal format: 512.0 with decimal 1 gives "512.0
        // B/s".
        if (speed < 1024) {
            return String.format(format + " B/s", speed);
        }

        if (speed < 1048576) {
            return String.format(format + " KB/s", speed / 1024);
        }

        if (speed < 1073741824) {
            return String.format(format + " MB/s", speed / 1024 / 1024);
        }

        if (speed < 1099511627776L) {
            return String.format(format + " GB/s", speed / 1024 / 1024 / 1024);
        }
        return String.format(format + " TB/s", speed / 1024 / 1024 / 1024 / 1024);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }

    public java.io.File toBaseFile() {
        // A plain java.io.File with the same path, without this class's recursive delete and
        // same-file equals.
        return new java.io.File(getPath());
    }
}
