package edu.ixlaza.pmglab.utils;

import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a (remote) file to a local file.
 * <p>
 * With several threads and a source of known length, the file is fetched in as many ranges at once. Each range
 * goes to its own part file beside the target ({@code <target>.part<i>}); the parts are joined into the target at
 * the end. With {@link #resume(boolean) resume}, part files left by an interrupted run are continued instead of
 * fetched again. The finished target takes the modification time of the source, so that {@link #compareTime()}
 * tells whether the source has changed since.
 */
public class Downloader {
    private static final Logger logger = LoggerFactory.getLogger(Downloader.class);

    final LiveFile source;
    final File target;
    int threads = 1;
    boolean resume = false;
    boolean silent = false;

    /**
     * @param source the file to fetch
     * @param target the local file to write
     */
    public Downloader(LiveFile source, File target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Sets the number of ranges fetched at once (at least 1).
     */
    public Downloader setThreads(int threads) {
        this.threads = Math.max(threads, 1);
        return this;
    }

    /**
     * Whether part files of an earlier, interrupted download are continued (default: no, they are fetched again).
     */
    public Downloader resume(boolean resume) {
        this.resume = resume;
        return this;
    }

    /**
     * Whether the download is done without log messages.
     */
    public Downloader silent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /**
     * Compares the modification time of the source with that of the local file.
     *
     * @return 0 when they are the same; otherwise the sign of (source time - local time), and 1 when there is no
     * local file yet
     */
    public int compareTime() {
        if (!target.isFile()) {
            return 1;
        }
        return Long.compare(source.lastModifyTime(), target.lastModified());
    }

    /**
     * Fetches the source into the target file, replacing it.
     */
    public void download() throws IOException {
        long length = source.length();
        // The number of parts is capped by the length, so no range is empty: length 3 with 8
        // threads gives 3 parts. An unknown or zero length gives 1 part.
        int parts = length > 0 ? (int) Math.max(1, Math.min(threads, length)) : 1;

        if (!silent) {
            logger.info("Downloading {} to {} ({})", source.getPath(), target.getPath(),
                    length > 0 ? length + " bytes" : "unknown size");
        }

        // The absolute form is used so that a bare file name still has a parent folder.
        File folder = target.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }

        File[] partFiles = new File[parts];
        for (int i = 0; i < parts; i++) {
            // Part names come only from the target path. A resumed run finds the old parts only
            // with the same target and the same number of parts.
            partFiles[i] = new File(target.getPath() + ".part" + i);
            // Without resume, stale parts are removed so that every range is fetched from its
            // start.
            if (!resume) {
                Files.deleteIfExists(partFiles[i].toPath());
            }
        }

        // With an unknown length there is no range to resume; the part is overwritten even with
        // resume.
        if (length <= 0) {
            // Unknown length: one stream read to its end.
            try (InputStream input = source.openAsBinary();
                 OutputStream output = new FileOutputStream(partFiles[0], false)) {
                input.transferTo(output);
            }
        } else {
            // The last part takes the remainder: length 10 with 3 parts gives [0,3), [3,6),
            // [6,10).
            long partSize = length / parts;
            ExecutorService pool = Executors.newFixedThreadPool(parts);
            try {
                List<Future<Void>> tasks = new ArrayList<>();
                for (int i = 0; i < parts; i++) {
                    // partSize is long, so i * partSize is computed in long.
                    final long start = i * partSize;
                    final long end = i == parts - 1 ? length : start + partSize;
                    final File partFile = partFiles[i];
                    tasks.add(pool.submit(() -> {
                        fetch(start, end, partFile);
                        return null;
                    }));
                }
                // Waits in submission order and throws at the first failure; the finally block
                // then stops the other tasks.
                for (Future<Void> task : tasks) {
                    task.get();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Download interrupted: " + source.getPath(), e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // An IOException from fetch is rethrown as it is; any other cause is wrapped.
                throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
            } finally {
                // Interrupts fetches still running after a failure.
                pool.shutdownNow();
            }
        }

        join(partFiles);

        // The joined size must equal the source length.
        if (length > 0 && target.length() != length) {
            throw new IOException("Incomplete download of " + source.getPath() + ": " + target.length() + " of " + length + " bytes");
        }
        // Only a positive time is copied. Otherwise the target keeps the time of this write, and
        // compareTime reflects that time.
        if (source.lastModifyTime() > 0) {
            target.setLastModified(source.lastModifyTime());
        }

        if (!silent) {
            logger.info("Downloaded {} ({} bytes)", target.getPath(), target.length());
        }
    }

    /**
     * Fetches the range [start, end) of the source into a part file, after the bytes it already holds.
     */
    private void fetch(long start, long end, File partFile) throws IOException {
        long size = end - start;
        // Bytes already in the part count as fetched; resume relies on a part holding only a
        // prefix of its range.
        long done = partFile.isFile() ? partFile.length() : 0;
        // A part longer than its range cannot be a prefix of it.
        if (done > size) {
            // Left by a download of another version of the source.
            Files.delete(partFile.toPath());
            done = 0;
        }
        if (done == size) {
            return;
        }

        try (ISeekableReaderStream input = source.openAsBinary();
             OutputStream output = new FileOutputStream(partFile, true)) {
            // Reading begins after the bytes already fetched, at start + done.
            long copied = input.transferTo(start + done, size - done, output);
            if (copied != size - done) {
                throw new IOException("The source ended early: " + source.getPath());
            }
        }
    }

    /**
     * Joins the part files into the target, replacing it, and deletes them.
     */
    private void join(File[] partFiles) throws IOException {
        if (partFiles.length == 1) {
            // A single part is moved, not copied.
            Files.move(partFiles[0].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }

        // The parts are joined into a separate file and then moved, so the target is replaced only
        // once complete. A failure here leaves the parts in place for a resumed run.
        File joined = new File(target.getPath() + ".joined");
        try (OutputStream output = new FileOutputStream(joined, false)) {
            for (File partFile : partFiles) {
                Files.copy(partFile.toPath(), output);
            }
        }
        Files.move(joined.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The parts are deleted only after the move has succeeded.
        for (File partFile : partFiles) {
            Files.delete(partFile.toPath());
        }
    }
}
