/*
 * Wraps a path that can name either a file-system entry or, when asked for and found on the class
 * path, a bundled resource that can only be read. Each constructor picks the mode once. In
 * resource mode only the slash-normalized name is kept and the java.io.File is null; in
 * file-system mode it is the other way round. Many methods branch on that flag first, and write or
 * listing operations such as rename, mkdir, listFiles and delete reject resources with
 * UnsupportedOperationException. Folder operations (copy, size, delete, deep listing) recurse
 * through listFiles, and reading or copying goes through FileStream objects returned by open.
 */
package edu.ixlaza.pmglab.container;

import edu.ixlaza.pmglab.container.array.Array;
import edu.ixlaza.pmglab.container.array.BaseArray;
import edu.ixlaza.pmglab.container.array.StringArray;
import edu.ixlaza.pmglab.easytools.MD5;
import edu.ixlaza.pmglab.unifyIO.FileStream;
import edu.ixlaza.pmglab.unifyIO.InputStreamWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

/**
 * 查询文件信息代码工具类
 */
public class File implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 文件对象
     */
    private final java.io.File file;

    /**
     * 是否为系统内部资源
     */
    private final boolean innerResource;

    /**
     * 内部资源文件名
     */
    private final String innerResourceFileName;

    /**
     * Delegates with resource lookup off, so the path always names a file-system entry.
     */
    public File(String path) {
        this(path, false);
    }

    /**
     * Rejects null or empty paths. With checkInnerResource set, the path is normalized through
     * java.io.File and its backslashes become slashes before the class-path lookup.
     * Class.getResource resolves a name without a leading slash relative to this class's package.
     * On a hit only that normalized name is kept and file stays null. On a miss it falls back to a
     * file-system path, so the flag is a preference, not a requirement.
     */
    public File(String path, boolean checkInnerResource) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("invalid pathname");
        }

        if (checkInnerResource) {
            String normalPath = new java.io.File(path).getPath().replace("\\", "/");
            URL innerResourceURL = this.getClass().getResource(normalPath);
            if (innerResourceURL != null) {
                // 说明文件是内部文件，记录路径
                this.file = null;
                this.innerResourceFileName = normalPath;
                this.innerResource = true;
                return;
            }
        }

        this.file = new java.io.File(path);
        this.innerResource = false;
        this.innerResourceFileName = null;
    }

    /**
     * Wraps the given java.io.File as is; unlike the two-argument form it does not reject an empty
     * path.
     */
    public File(java.io.File file) {
        if (file == null) {
            throw new IllegalArgumentException("invalid file object");
        }

        this.file = file;
        this.innerResource = false;
        this.innerResourceFileName = null;
    }

    /**
     * Same lookup as the String constructor, but the name comes straight from file.getPath(); when
     * no resource matches, the given object itself is kept.
     */
    public File(java.io.File file, boolean checkInnerResource) {
        if (file == null || file.getPath().length() == 0) {
            throw new IllegalArgumentException("invalid pathname");
        }

        if (checkInnerResource) {
            String normalPath = file.getPath().replace("\\", "/");
            URL innerResourceURL = this.getClass().getResource(normalPath);
            if (innerResourceURL != null) {
                // 说明文件是内部文件，记录路径
                this.file = null;
                this.innerResourceFileName = normalPath;
                this.innerResource = true;
                return;
            }
        }

        this.file = file;
        this.innerResource = false;
        this.innerResourceFileName = null;
    }

    public static File of(String path) {
        return of(path, false);
    }

    public static File of(String path, boolean innerResource) {
        return new File(path, innerResource);
    }

    public static File of(java.io.File path) {
        return new File(path);
    }

    public static File of(java.io.File path, boolean innerResource) {
        return new File(path, innerResource);
    }

    public static File[] of(String[] paths) {
        return of(paths, false);
    }

    /**
     * Builds one File per path with the same resource preference; an empty array yields an empty
     * result, and a null or empty element ends the loop with IllegalArgumentException.
     */
    public static File[] of(String[] paths, boolean innerResource) {
        File[] file = new File[paths.length];
        for (int i = 0; i < paths.length; i++) {
            file[i] = new File(paths[i], innerResource);
        }
        return file;
    }

    public boolean isExists() {
        // A resource counts as existing without a new check, because resource mode is only chosen
        // after the class-path lookup succeeded.
        if (innerResource) {
            return true;
        }
        return file.exists();
    }

    public boolean isDirectory() {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        return file.isDirectory();
    }

    public boolean mkdir() {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        // mkdirs also creates missing parent folders; it returns false when nothing was created,
        // including when the folder already exists.
        return file.mkdirs();
    }

    public File rename(String newName) {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        // Renames through renameTo and turns a false result into UncheckedIOException; the
        // returned object is a new file-system File for the new name, while this object keeps the
        // old path.
        java.io.File fileOld = new java.io.File(getFilePath());
        java.io.File fileNew = new java.io.File(newName);
        if (!fileOld.renameTo(fileNew)) {
            throw new java.io.UncheckedIOException(new IOException("unable to rename " + getFilePath() + " to " + newName));
        }

        return new File(newName);
    }

    public File rename(File newFile) {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        java.io.File fileOld = new java.io.File(getFilePath());
        // Moves onto the target's wrapped java.io.File and returns the given object itself.
        if (!fileOld.renameTo(newFile.file)) {
            throw new java.io.UncheckedIOException(new IOException("unable to rename " + getFilePath() + " to " + newFile.getFilePath()));
        }

        return newFile;
    }

    /**
     * 将文件拷贝至新路径
     *
     * @param newFilePath 要保存的新文件的 `path`
     */
    public File copyTo(String newFilePath) throws IOException {
        // The target is built first and returned from every branch; it is always a file-system
        // File, because resources cannot be written.
        File newFile = new File(newFilePath);

        if (innerResource) {
            // 内部资源只能作为单个文件以流的方式复制
            FileStream fIn = this.open(-1);
            FileStream fOut = newFile.open(4);

            byte[] cache = new byte[8192];
            int length;
            while ((length = fIn.read(cache)) != -1) {
                fOut.write(cache, 0, length);
            }

            fIn.close();
            fOut.close();
        } else {
            if (this.isDirectory()) {
                if (!newFile.isExists()) {
                    // The target folder is created only when absent, so copying into an existing
                    // folder merges into it.
                    newFile.mkdir();
                }

                // 复制文件夹内的所有东西
                for (File subFile : this.listFiles()) {
                    // Each child goes to newFilePath + "/" + its name, so nested folders are
                    // rebuilt by recursion.
                    subFile.copyTo(newFilePath + "/" + subFile.getFileName());
                }
            } else {
                FileStream fIn = this.open(3);
                FileStream fOut = newFile.open(7);

                // Transfers the whole file, from offset 0 for size() bytes, straight into the
                // output's channel.
                fIn.writeTo(0, fIn.size(), fOut.getChannel());

                fIn.close();
                fOut.close();
            }
        }

        return newFile;
    }

    /**
     * 将文件拷贝至新文件
     *
     * @param newFile 要保存的新 `File` 对象
     */
    public File copyTo(File newFile) throws IOException {
        // A resource target is rejected; otherwise this copies onto its path and returns the given
        // object, not the one the String overload built.
        if (newFile.isInnerResource()) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        this.copyTo(newFile.getFilePath());
        return newFile;
    }

    public String getFileName() {
        // For a resource the name is the last segment of the stored path, e.g. "/data/ref.txt"
        // gives "ref.txt".
        if (innerResource) {
            return new java.io.File(innerResourceFileName).getName();
        }
        return file.getName();
    }

    public String getFilePath() {
        if (innerResource) {
            return innerResourceFileName;
        }

        return file.getPath();
    }

    public String getAbsoluteFilePath() {
        // A resource has no file-system location, so its absolute form is just the stored name.
        if (innerResource) {
            return innerResourceFileName;
        }

        return file.getAbsolutePath();
    }

    public String getCanonicalPath() throws IOException {
        // Same as the absolute form: a resource's canonical path is its stored name.
        if (innerResource) {
            return innerResourceFileName;
        }

        return file.getCanonicalPath();
    }

    public File getParent() {
        // The parent name is looked up again as a resource and falls back to a file-system path on
        // a miss. For a file path with no parent component, getParent() is null and the String
        // constructor throws IllegalArgumentException.
        if (innerResource) {
            return new File(new java.io.File(innerResourceFileName).getParent(), true);
        }

        return new File(file.getParent());
    }

    public String getParentPath() {
        return getParent().getFilePath();
    }

    public String getParentAbsolutePath() {
        return getParent().getAbsoluteFilePath();
    }

    public String getPrentCanonicalPath() throws IOException {
        return getParent().getCanonicalPath();
    }

    public File getBrotherFile(String fileName) {
        // Joins the parent path and the name with "/" and keeps the resource preference, e.g.
        // "/data/a.vcf" with "a.tbi" gives "/data/a.tbi".
        return File.of(getParentPath() + "/" + fileName, innerResource);
    }

    public File getSubFile(String fileName) {
        return File.of(getFilePath() + "/" + fileName, innerResource);
    }

    /**
     * 获取文件的大小（文件夹的话将累加计算文件夹下的所有文件大小）
     *
     * @return 文件大小，单位为 `byte`
     */
    public long size() throws IOException {
        // A missing path gives 0. A folder sums the regular files from listFilesDeeply, so folder
        // entries add nothing themselves: 100 bytes at the top plus 250 in a subfolder gives 350.
        long size = 0;

        if (!this.isExists()) {
            return size;
        }

        if (this.isDirectory()) {
            for (File subFileName : this.listFilesDeeply()) {
                size += Files.size(Paths.get(subFileName.getFilePath()));
            }
            return size;
        }

        return Files.size(Paths.get(this.getFilePath()));
    }

    /**
     * 获取格式化后的文件大小（文件夹的话将累加计算文件夹下的所有文件大小）
     *
     * @param decimal 保留的小数位数
     * @return 格式化后的文件大小，自动转换对应的单位
     */
    public String formatSize(int decimal) throws IOException {
        // Same thresholds as the static formatSize: 1536 bytes with decimal 2 is not below 1024
        // but is below 1048576, so it gives 1536/1024 = "1.50 KB". Counts under 1024 are printed
        // as whole bytes with no decimals.
        long size = this.size();
        String format = "%." + decimal + "f";

        if (size < 1024) {
            return String.format("%d B", size);
        }

        if (size < 1024 * 1024) {
            return String.format(format + " KB", ((float) size / 1024));
        }

        if (size < 1024 * 1024 * 1024) {
            return String.format(format + " MB", ((float) size / 1024 / 1024));
        }

        // The long literal is needed because 1024^4 overflows int, while the 1024^3 bound above
        // still fits.
        if (size < 1024L * 1024 * 1024 * 1024) {
            return String.format(format + " GB", ((float) size / 1024 / 1024 / 1024));
        }

        return String.format(format + " TB", ((float) size / 1024 / 1024 / 1024 / 1024));
    }

    /**
     * 查询文件的 md5 值
     *
     * @return 文件 md5 代码
     */
    public String md5() throws IOException {
        // Resources skip the folder and existence checks: isDirectory throws for them, and
        // existence was settled at construction.
        if (innerResource) {
            return MD5.check(this);
        }

        if (isDirectory()) {
            throw new IOException("unable to calculate md5 code for folder");
        }

        if (!isExists()) {
            throw new IOException("file not found");
        }

        return MD5.check(this);
    }

    /**
     * 判断当前是否在根目录
     *
     * @return 是否在根目录
     */
    public boolean isRoot() {
        // Resources are never roots. For files this is true whenever the path has no parent
        // component, which also covers bare relative names such as "data.txt".
        if (innerResource) {
            return false;
        }

        return file.getParent() == null;
    }

    /**
     * 获取文件的后缀名，如果当前文件是文件夹会返回 `null`，如果文件后缀不存在会返回空字符串
     *
     * @return 文件的后缀名
     */
    public String getExtension() {
        if (isDirectory()) {
            return null;
        }

        // Takes the text after the last dot: "a.tar.gz" gives "gz", while "name." and "README"
        // both give "".
        String fileName = this.getFileName();
        int index = fileName.lastIndexOf('.');

        if (index == -1 || index == fileName.length() - 1) {
            return "";
        }

        return fileName.substring(index + 1);
    }

    /**
     * 判断文件的后缀名是否包含于传入的后缀名列表中
     *
     * @param extension 候选的后缀名列表
     * @return 文件的后缀名是否合规
     */
    public boolean withExtension(String... extension) {
        // A folder, a null list or a file without an extension never matches.
        if (isDirectory() || extension == null) {
            return false;
        }

        String currentExtension = this.getExtension();
        if (currentExtension == null || currentExtension.length() == 0) {
            return false;
        }

        // Candidates are compared case-sensitively after one leading dot is dropped, so ".gz" and
        // "gz" both match "x.gz"; null or empty candidates are skipped.
        for (String ext : extension) {
            if (ext == null || ext.length() <= 0) {
                continue;
            }

            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }

            if (currentExtension.equals(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 更新文件后缀名，例如将 `test.gz` 转换为 `test.gz.tbi`
     *
     * @param extension   要转换到的扩展名，如果没有额外的 `.` 会自动添加，<span style="color: #A0A0A0">该参数可以为 `null`</span>
     * @param matchers    要被替换的扩展名
     */
    public File changeExtension(String extension, String... matchers) {
        // Null or empty becomes "", anything else gets a leading dot, so "tbi" becomes ".tbi".
        extension = extension == null || extension.length() == 0 ? "" :
                extension.startsWith(".") ? extension : "." + extension;

        String filePath = this.getFilePath();
        StringArray matcherArray = new StringArray(matchers);
        matcherArray.sort((str1, str2) -> -Integer.compare(str1.length(), str2.length()));

        // The matchers are tried in turn. The first one (dot added if absent) that ends the path
        // has that suffix replaced: "test.gz" with extension "tbi" and matcher "gz" gives
        // "test.tbi" as a file-system File.
        for (String e : matchers) {
            e = e.startsWith(".") ? e : "." + e;
            if (filePath.endsWith(e)) {
                filePath = filePath.substring(0, filePath.length() - e.length()) + extension;
                return new File(filePath);
            }
        }

        // With no matcher hit, the extension is appended unless already present: "test.gz" with
        // "tbi" gives "test.gz.tbi", and "test.gz.tbi" comes back unchanged. An empty extension
        // always returns this, since every path ends with "".
        if (filePath.endsWith(extension)) {
            return this;
        }

        return new File(filePath + extension);
    }

    /**
     * 添加文件的后缀
     *
     * @param extension 后缀名加 `.`
     * @return 附加了后缀的文件对象
     */
    public File addExtension(String extension) {
        // Appends verbatim with no dot added, so ".bak" on "a.txt" gives "a.txt.bak"; null or
        // empty returns this.
        if (extension == null || extension.length() == 0) {
            return this;
        }

        return new File(this.getFilePath() + extension, this.innerResource);
    }

    /**
     * 列出一级目录下的所有文件或文件夹
     */
    public File[] listFiles() throws IOException {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        // Only a folder can be listed; each child is wrapped by its path in file-system mode, and
        // a non-folder raises IOException.
        if (file.isDirectory()) {
            java.io.File[] subFiles = new java.io.File(this.getFilePath()).listFiles();
            File[] out = new File[subFiles.length];

            for (int i = 0; i < subFiles.length; i++) {
                out[i] = new File(subFiles[i].getPath());
            }

            return out;
        } else {
            throw new IOException(this.getFilePath() + " is not a folder.");
        }
    }

    /**
     * 列出一级目录下的所有文件或文件夹
     */
    public File[] listFiles(Function<File, Boolean> filter) throws IOException {
        File[] subFiles = this.listFiles();
        // A null filter returns the plain listing; otherwise the listing goes through BaseArray's
        // filter.
        if (filter == null) {
            return subFiles;
        }

        if (subFiles.length == 0) {
            return new File[0];
        }

        return BaseArray.wrap(this.listFiles()).filter(filter).toArray(File[].class);
    }

    /**
     * 会自动深度检索文件夹下的所有文件或文件夹
     */
    public File[] listFilesDeeply() throws IOException {
        // Depth-first: folders are descended and only non-folder entries are collected, so the
        // result holds no folders and empty folders add nothing.
        BaseArray<File> allInputFileNames = new Array<>(File[].class);
        for (File subFile : this.listFiles()) {
            if (subFile.isDirectory()) {
                allInputFileNames.addAll(subFile.listFilesDeeply());
            } else {
                allInputFileNames.add(subFile);
            }
        }
        return allInputFileNames.toArray(File[].class);
    }

    /**
     * 会自动深度检索文件夹下的所有文件或文件夹
     */
    public File[] listFilesDeeply(Function<File, Boolean> filter) throws IOException {
        // The filter runs after the full recursive listing, so it sees files only and cannot prune
        // subfolders.
        File[] subFiles = this.listFilesDeeply();
        if (filter == null) {
            return subFiles;
        }

        if (subFiles.length == 0) {
            return new File[0];
        }

        return BaseArray.wrap(subFiles).filter(filter).toArray(File[].class);
    }

    /**
     * 删除文件或文件夹
     */
    public void delete() throws IOException {
        if (innerResource) {
            throw new UnsupportedOperationException("internal resources do not support this method");
        }

        // Children go first because Files.delete refuses a non-empty folder; a missing path makes
        // Files.delete throw NoSuchFileException.
        if (this.isDirectory()) {
            for (File subFile : this.listFiles()) {
                subFile.delete();
            }
        }

        Files.delete(Paths.get(this.getFilePath()));
    }

    /**
     * 是否为系统内部资源
     *
     * @return 是否为系统内部资源
     */
    public boolean isInnerResource() {
        return innerResource;
    }

    public FileStream open(int option) throws IOException {
        if (innerResource) {
            // Resources accept only options -1 and 0, both served from the class-path stream; any
            // other option is an IOException, while file-system opens pass the option to
            // FileStream unchanged.
            if (option != -1 && option != 0) {
                throw new IOException(innerResourceFileName + " (internal resource) only supported open with ABSTRACT or DEFAULT_READER");
            }

            return new FileStream(
                    new InputStreamWrapper(this.getClass().getResourceAsStream(innerResourceFileName))
            );
        }

        return new FileStream(this.getFilePath(), option);
    }

    public FileStream open() throws IOException {
        // A resource is wrapped the same way as in open(int); a file uses FileStream's single-path
        // constructor.
        if (innerResource) {
            return new FileStream(
                    new InputStreamWrapper(this.getClass().getResourceAsStream(innerResourceFileName))
            );
        }

        return new FileStream(this.getFilePath());
    }

    @Override
    public String toString() {
        if (innerResource) {
            return this.innerResourceFileName;
        }

        // Prefers the canonical path and falls back to the absolute one if canonicalization fails;
        // equals and hashCode rely on this, so two spellings of the same file compare equal.
        try {
            return this.file.getCanonicalFile().getPath();
        } catch (IOException ignored) {
        }
        return this.file.getAbsolutePath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        File file1 = (File) o;
        // Equal only when both have the same mode and the same string; hashCode uses the string
        // alone, which stays consistent because equal objects share it.
        return innerResource == file1.innerResource && Objects.equals(toString(), file1.toString());
    }

    /**
     * 格式化文件大小
     *
     * @param size    文件大小
     * @param decimal 保留的小数点位数
     * @return 格式化后文件大小字符串
     */
    public static String formatSize(long size, int decimal) {
        // For example, 5368709120 bytes with decimal 1 is not below 1024^3 but is below 1024^4, so
        // it gives "5.0 GB".
        String format = "%." + decimal + "f";

        if (size < 1024) {
            return String.format("%d B", size);
        }

        if (size < 1024 * 1024) {
            return String.format(format + " KB", ((float) size / 1024));
        }

        if (size < 1024 * 1024 * 1024) {
            return String.format(format + " MB", ((float) size / 1024 / 1024));
        }

        if (size < 1024L * 1024 * 1024 * 1024) {
            return String.format(format + " GB", ((float) size / 1024 / 1024 / 1024));
        }

        return String.format(format + " TB", ((float) size / 1024 / 1024 / 1024 / 1024));
    }

    /**
     * 格式化文件输出速度
     *
     * @param speed   文件流输出速度
     * @param decimal 保留的小数点位数
     * @return 格式化后文件加载速度字符串
     */
    public static String formatSpeed(double speed, int decimal) {
        String format = "%." + decimal + "f";

        // Unlike formatSize, speeds under 1024 keep their decimals; 2500000 B/s with decimal 1
        // passes the KB bound and gives 2500000/1024/1024 = "2.4 MB/s".
        if (speed < 1024) {
            return String.format(format + " B/s", speed);
        }

        if (speed < 1024 * 1024) {
            return String.format(format + " KB/s", (speed / 1024));
        }

        if (speed < 1024 * 1024 * 1024) {
            return String.format(format + " MB/s", (speed / 1024 / 1024));
        }

        // The double literal keeps the 1024^4 bound in floating point.
        if (speed < 1024.0 * 1024 * 1024 * 1024) {
            return String.format(format + " GB/s", (speed / 1024 / 1024 / 1024));
        }

        return String.format(format + " TB/s", (speed / 1024 / 1024 / 1024 / 1024));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.toString());
    }

    /**
     * 标记进程结束后删除此文件
     */
    public void deleteOnExit() {
        // Registers the wrapped java.io.File for deletion when the JVM shuts down normally; a
        // folder is removed only if it is empty by then.
        this.file.deleteOnExit();
    }
}
