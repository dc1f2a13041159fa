package edu.ixlaza.pmglab.io.file;

/**
 * Where a {@link LiveFile} is stored, as told by its address prefix.
 */
public enum FileType {
    /**
     * A file on this machine: a plain path or "file://".
     */
    LOCAL,
    /**
     * "http://" or "https://".
     */
    HTTP,
    /**
     * "sftp://".
     */
    SFTP,
    /**
     * "docker://": a file inside a docker container.
     */
    DOCKER,
    /**
     * "packed://".
     */
    PACKED
}
