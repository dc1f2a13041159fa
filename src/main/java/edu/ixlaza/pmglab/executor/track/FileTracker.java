package edu.ixlaza.pmglab.executor.track;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tracker kept in a text file, one finished task a line ({@code <task name>\t<digest>}), so a later run
 * with a new tracker on the same file finds the tasks finished before.
 */
public class FileTracker implements ITrack {
    private final File file;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();

    /**
     * @param file the track file; the tasks it holds are read, a missing file is made on the first add
     */
    public FileTracker(String file) throws IOException {
        this.file = new File(file);
        if (this.file.isFile()) {
            for (String line : Files.readAllLines(this.file.toPath(), StandardCharsets.UTF_8)) {
                // The digest is the text after the last tab. A line with no tab is taken whole.
                String code = line.substring(line.lastIndexOf('\t') + 1).trim();
                if (!code.isEmpty()) {
                    this.codes.add(code);
                }
            }
        }
    }

    /**
     * Synchronized so appends never interleave and the check, write and record act as one step.
     */
    @Override
    public synchronized void add(String taskName, String code) throws IOException {
        // A digest already known is not written again, including one read from the file at start.
        if (this.codes.contains(code)) {
            return;
        }

        // The absolute path gives a parent even for a bare file name.
        File parent = this.file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = Files.newBufferedWriter(this.file.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(taskName + "\t" + code + "\n");
        }
        // The digest is recorded in memory only after the write succeeds, so a failed write leaves
        // contains false.
        this.codes.add(code);
    }

    @Override
    public boolean contains(String code) {
        return this.codes.contains(code);
    }
}
