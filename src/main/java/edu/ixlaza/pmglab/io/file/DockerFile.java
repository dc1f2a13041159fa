package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.reader.ChannelReaderStream;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;
import edu.ixlaza.pmglab.utils.DockerCopyer;

import java.io.File;
import java.io.IOException;

/**
 * A file inside a docker container, addressed as "&lt;container&gt;/&lt;path&gt;". It is copied out
 * of the container once, when the object is built, and read from that local copy.
 */
public class DockerFile extends LiveFile {
    final String path;
    final String name;
    final File copy;
    final long length;
    final long lastModifyTime;

    /**
     * @param address "&lt;container&gt;/&lt;path in the container&gt;"
     */
    public DockerFile(String address) throws IOException {
        this(new DockerCopyer(containerOf(address)), pathOf(address));
    }

    /**
     * @param copyer  copies from the container
     * @param address the path in the container
     */
    public DockerFile(DockerCopyer copyer, String address) throws IOException {
        this.path = "docker://" + copyer.getContainer() + (address.startsWith("/") ? "" : "/") + address;
        this.name = new File(address).getName();
        // The copy keeps the file's base name inside the directory from createTempDir.
        // deleteOnExit removes that whole directory.
        this.copy = new File(RuntimeProperty.createTempDir(), this.name);
        copyer.copy(address, this.copy);

        // A copy that did not produce a file is reported here as an IOException.
        if (!this.copy.isFile()) {
            throw new IOException("File not found: " + this.path);
        }
        // Length and timestamp come from the local copy, and equals and hashCode use these values.
        this.length = this.copy.length();
        this.lastModifyTime = this.copy.lastModified();
    }

    private static String containerOf(String address) throws IOException {
        int index = address.indexOf('/');
        // An address with no slash, or one that starts with a slash (an empty container name), is
        // rejected.
        if (index <= 0) {
            throw new IOException("Incorrect docker path format: docker://<container>/<path>");
        }
        return address.substring(0, index);
    }

    private static String pathOf(String address) throws IOException {
        // The path keeps its leading slash. For example, "c/a/b" gives container "c" and path
        // "/a/b".
        return address.substring(containerOf(address).length());
    }

    @Override
    public FileType getFileType() {
        return FileType.DOCKER;
    }

    @Override
    public long lastModifyTime() {
        return this.lastModifyTime;
    }

    @Override
    public long length() {
        return this.length;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Deletes the local copy; the file in the container stays.
     */
    @Override
    public void deleteOnExit() throws IOException {
        FileUtils.delete(this.copy.getParentFile());
    }

    @Override
    public ISeekableReaderStream openAsBinary() throws IOException {
        // Every call opens a new stream on the local copy.
        return new ChannelReaderStream(this.copy);
    }
}
