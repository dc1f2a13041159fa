package edu.ixlaza.pmglab.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Copies files out of a docker container with the {@code docker cp} command.
 */
public class DockerCopyer {
    final String container;

    /**
     * @param container the name or id of the container
     */
    public DockerCopyer(String container) {
        this.container = container;
    }

    public String getContainer() {
        return container;
    }

    /**
     * Copies a file of the container to a local file.
     *
     * @param path   the path in the container
     * @param target the local file
     * @throws IOException if docker cannot be run or the copy fails
     */
    public void copy(String path, File target) throws IOException {
        // The arguments go to docker directly, with no shell; "container:path" is the form docker
        // cp takes for a container source.
        Process process = new ProcessBuilder("docker", "cp", container + ":" + path, target.getPath())
                .redirectErrorStream(true)
                .start();
        // The output is read to its end before waitFor, so the process cannot block on a full
        // pipe; error output is merged in for the message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("docker cp " + container + ":" + path + " failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            // The process is stopped and the interrupt flag is set again, so callers still see the
            // interrupt.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while copying " + container + ":" + path, e);
        }
    }
}
