package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.io.bgzip.BGZIPConstants;
import edu.ixlaza.pmglab.io.bgzip.BGZIPReaderStream;
import edu.ixlaza.pmglab.io.reader.GZIPReaderStream;
import edu.ixlaza.pmglab.io.reader.IReaderStream;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.io.reader.ReaderStream;
import edu.ixlaza.pmglab.io.writer.WriterStream;
import edu.ixlaza.pmglab.progressbar.unit.DataLengthUnit;
import edu.ixlaza.pmglab.utils.DockerCopyer;
import edu.ixlaza.pmglab.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.FileAlreadyExistsException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Base for files opened by address; subclasses supply metadata and a seekable binary stream, and
 * this class derives compression detection, text reading, hashing and copying from them.
 */
public abstract class LiveFile {
    /**
     * Both flags stay null until the first compression query, and checkGZMarginCode then sets them
     * together, so a null flag means the header has not been read yet.
     */
    AtomicBoolean isGZCompressed;
    AtomicBoolean isBGZCompressed;

    /**
     * of file using the specified file path
     *
     * @param address file path (local path / sftp path / remote url)
     */
    public static LiveFile of(String address) throws IOException {
        if (address == null) {
            throw new NullPointerException("Invalid file path: null");
        }

        // Prefixes are matched case-sensitively and in this order; anything without a known
        // prefix, including a bare relative path, falls through to a local file.
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return new HTTPFile(new URL(address), RuntimeProperty.REMOTE_PROXY, RuntimeProperty.REMOTE_TIME_OUT);
        } else if (address.startsWith("docker://")) {
            return new DockerFile(address.substring("docker://".length()));
        } else if (address.startsWith("sftp://")) {
            return new SFTPFile(address);
        } else if (address.startsWith("file://")) {
            return new LocalFile(address.substring("file://".length()));
        }

        return new LocalFile(address);
    }

    /**
     * get file type from uri
     *
     * @param address the path
     */
    public static FileType getProtocol(String address) {
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return FileType.HTTP;
        } else if (address.startsWith("docker://")) {
            return FileType.DOCKER;
        } else if (address.startsWith("sftp://")) {
            return FileType.SFTP;
        } else if (address.startsWith("packed://")) {
            return FileType.PACKED;
        }

        return FileType.LOCAL;
    }

    /**
     * of file using the specified sftp path
     */
    public static LiveFile of(SFTPFile.Path path) throws IOException {
        return new SFTPFile(path);
    }

    /**
     * of file using the specified docker path
     */
    public static LiveFile of(DockerCopyer copyer, String address) throws IOException {
        return new DockerFile(copyer, address);
    }

    /**
     * of file using the specified java.io.File
     */
    public static LiveFile of(File address) throws IOException {
        return new LocalFile(address);
    }

    /**
     * of file using the specified URL
     */
    public static LiveFile of(URL address, InetSocketAddress proxy, int timeout) throws IOException {
        return new HTTPFile(address, proxy, timeout);
    }

    /**
     * check file exist or not
     *
     * @param path the file path
     */
    public static boolean exists(String path) {
        // Existence is judged by whether construction succeeds: local files throw when missing or
        // a directory, and SFTP files throw when the stat fails, so for remote paths this opens a
        // connection.
        try {
            of(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * an enum type that is set in the specified FileType
     */
    public abstract FileType getFileType();

    /**
     * get last modify time
     *
     * <p>the last modify time is stored as the modified timestamp
     */
    public abstract long lastModifyTime();

    /**
     * get file length
     */
    public abstract long length();

    /**
     * get path
     */
    public abstract String getPath();

    /**
     * get name
     */
    public abstract String getName();

    /**
     * check whether an extension is included
     *
     * @param extensions the suffixes of interest
     */
    public final boolean withExtension(String... extensions) {
        if (extensions == null) {
            return false;
        }

        String name = this.getName();

        if (name == null) {
            return false;
        }

        // A null element in extensions throws a NullPointerException here. Extensions are matched
        // with or without the leading dot, so "gz" and ".gz" both match "a.vcf.gz".
        for (String extension : extensions) {
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }

            if (name.endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * format the last modify time to date format
     *
     * @param format the format string
     */
    public final String formatLastModifyTime(String format) {
        // The default pattern uses "hh", a 12-hour clock with no AM/PM marker. The timestamp is
        // taken as milliseconds since the epoch.
        return new SimpleDateFormat(format == null ? "yyyy-MM-dd hh:mm:ss" : format, Locale.US).format(this.lastModifyTime());
    }

    /**
     * format the file length
     *
     * @param format the format string
     */
    public final String formatLength(String format) {
        return DataLengthUnit.B.convert(this.length(), new DecimalFormat(format == null ? "#.###" : format, new DecimalFormatSymbols(Locale.US)));
    }

    /**
     * check a gzip file or not
     */
    public final boolean isGZCompressed() throws IOException {
        if (isGZCompressed == null) {
            this.checkGZMarginCode();
        }

        return isGZCompressed.get();
    }

    /**
     * check a bgzip file or not
     */
    public boolean isBGZCompressed() throws IOException {
        if (isBGZCompressed == null) {
            this.checkGZMarginCode();
        }

        return isBGZCompressed.get();
    }

    private void checkGZMarginCode() throws IOException {
        // Either flag being set means the header was already read, because both are always
        // assigned together below.
        if (isBGZCompressed != null || isGZCompressed != null) {
            return;
        }

        try (ISeekableReaderStream tempReader = this.openAsBinary()) {
            // The read asks for the full BGZF magic length; a shorter file yields fewer bytes, and
            // under two bytes it cannot be a gzip stream at all.
            Bytes magicCode = tempReader.readBytes(BGZIPConstants.MAGIC_CODE.length);
            if (magicCode.length() < 2) {
                isGZCompressed = new AtomicBoolean(false);
                isBGZCompressed = new AtomicBoolean(false);
            } else {
                // load gzip
                int GZIP_MAGIC = ((magicCode.subBytes(0, 2).decodeShort()) & 0xffff);
                isGZCompressed = new AtomicBoolean(GZIP_MAGIC == GZIPInputStream.GZIP_MAGIC);
                // load bgzip
                isBGZCompressed = new AtomicBoolean(magicCode.valueEquals(BGZIPConstants.MAGIC_CODE));
            }
        }
    }

    /**
     * generate hashcode for the file instance, which is calculated by the path, last modified timestamp and the file length
     */
    @Override
    public final int hashCode() {
        // Equality and hashing use the path, timestamp and length, so the same path with a changed
        // size or mtime counts as a different file. Each call asks the subclass again.
        return Objects.hash(this.getPath().hashCode(), this.lastModifyTime(), this.length());
    }

    /**
     * compare two file instances by the path, last modified timestamp and the file length
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Instances of different subclasses are never equal, even when their paths are the same.
        if (o == null || getClass() != o.getClass()) return false;
        LiveFile liveFile = (LiveFile) o;
        return Objects.equals(this.getPath(), liveFile.getPath()) && Objects.equals(this.lastModifyTime(), liveFile.lastModifyTime()) && Objects.equals(this.length(), liveFile.length());
    }

    /**
     * get string representation, which is the path of the file
     */
    @Override
    public String toString() {
        return getPath();
    }

    /**
     * set the file is deleted when program exits
     */
    public abstract void deleteOnExit() throws IOException;

    /**
     * create a binary reader stream
     */
    public abstract ISeekableReaderStream openAsBinary() throws IOException;

    /**
     * create a text reader stream
     */
    public final ReaderStream openAsText() throws IOException {
        // The BGZF check must come before the plain gzip check, because every BGZF file also
        // passes the gzip test.
        if (isBGZCompressed()) {
            return new ReaderStream(new BGZIPReaderStream(this.openAsBinary()));
        }

        if (isGZCompressed()) {
            return new ReaderStream(new GZIPReaderStream(this.openAsBinary()));
        }

        return new ReaderStream(this.openAsBinary());
    }

    /**
     * get the md5 of the file
     */
    public String md5() throws IOException {
        try (InputStream reader = this.openAsBinary()) {
            return MD5.check(reader);
        }
    }

    /**
     * copy the file to the target path
     *
     * @param targetPath the target path
     */
    public final LiveFile copyFileTo(File targetPath) throws IOException {
        // check exists
        if (targetPath.exists()) {
            throw new FileAlreadyExistsException(targetPath.toString());
        }

        // create writer stream
        WriterStream writer = new WriterStream(targetPath, WriterStream.Option.DEFAULT);
        boolean done = false;
        try {
            // create reader stream
            IReaderStream reader = this.openAsBinary();
            try {
                byte[] cache = new byte[8192];
                int len;
                // The copy uses an 8 KiB buffer and runs until end of stream. If it throws partway,
                // both streams are closed and the partial target file is removed.
                while ((len = reader.read(cache)) != -1) {
                    writer.write(cache, 0, len);
                }
            } finally {
                // close stream
                reader.close();
            }
            done = true;
        } finally {
            writer.close();
            if (!done) {
                targetPath.delete();
            }
        }

        // The result is re-stat'ed from disk, so it reflects the copied file and not this one.
        return new LocalFile(targetPath);
    }
}
