package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.reader.ChannelReaderStream;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Local file whose size, mtime and canonical path are captured once at construction. Later changes
 * on disk are not reflected in equals or hashCode.
 */
public class LocalFile extends LiveFile {
    final String path;
    final String name;
    final long length;
    final long lastModifyTime;

    /**
     * of file
     *
     * @param file the local path
     */
    public LocalFile(File file) throws IOException {
        if (!file.exists()) {
            throw new NoSuchFileException("File not found: " + file);
        } else if (file.isDirectory()) {
            throw new IOException("Directory: " + file);
        }

        this.length = file.length();
        this.lastModifyTime = file.lastModified();
        // The canonical path resolves "." and ".." segments and symlinks, so two spellings of the
        // same file give equal paths.
        this.path = file.getCanonicalPath();
        this.name = file.getName();
    }

    /**
     * of file
     *
     * @param path the local file path
     */
    public LocalFile(String path) throws IOException {
        this(new File(path));
    }

    /**
     * an enum type that is set in the specified FileType
     */
    @Override
    public FileType getFileType() {
        return FileType.LOCAL;
    }

    /**
     * get last modify time
     *
     * <p>the last modify time is stored as the modified timestamp
     */
    @Override
    public long lastModifyTime() {
        return this.lastModifyTime;
    }

    /**
     * get file length
     */
    @Override
    public long length() {
        return this.length;
    }

    /**
     * get path
     */
    @Override
    public String getPath() {
        return this.path;
    }

    /**
     * get name
     */
    @Override
    public String getName() {
        return this.name;
    }

    //--------------------------------------- APIs ------------------------------------------------
    @Override
    public void deleteOnExit() throws IOException {
        // The file is deleted when the JVM exits rather than at once.
        new File(this.getPath()).deleteOnExit();
    }

    @Override
    public ISeekableReaderStream openAsBinary() throws IOException {
        // Each call opens a new channel stream, and the caller must close it.
        return new ChannelReaderStream(new File(this.path));
    }

    public File getFile() {
        return new File(this.path);
    }
}
