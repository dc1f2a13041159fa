/*
 * Keeps a tab-separated record that maps each task identity (task ID, input digest, parameter
 * digest) to one output path, so a finished task can be found again on a later run. Every read or
 * write of the record file happens while holding an exclusive lock on a sibling ".lock" file,
 * which serializes access among processes that share the same path. Construction and each
 * checkTask call reload and compact the file. recordTaskCompletion reloads, applies one change in
 * memory and rewrites the whole file through a temporary file and an atomic move. Both the
 * compacting load and recordTaskCompletion drop any older entry that shares a key or an output
 * path, keeping the two maps mirror images of each other.
 */
package edu.ixlaza.pmglab.kggsum.command;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 一个基于文件、通过文件锁同步的工作流任务状态跟踪器。
 * 内存中使用任务键与输出路径的双向映射。
 * 不带参数的构造方法使用默认缓存路径。
 */
public final class TaskTracker implements AutoCloseable {

    /**
     * Resolved once, at class load, from the JVM's working directory.
     */
    public static final File WORKSPACE_PATH = new File(System.getProperty("user.dir"));
    /**
     * The "ccf.cache" system property overrides the default, which is a ".cache" folder under
     * WORKSPACE_PATH; the no-argument constructor keeps its track file there.
     */
    public static final File DEFAULT_CACHE = new File(System.getProperty("ccf.cache", new File(WORKSPACE_PATH, ".cache").getPath()));

    /**
     * The first line of the file must equal this exactly after trimming, or the whole file is
     * treated as corrupt. The spelling is part of the file format, so changing it makes every
     * existing file fail that check.
     */
    private static final String HEADER = "TaskID\tInputMD5\tParamterMD5\tOutputPath";
    private static final int EXPECTED_COLUMNS = 4;
    /**
     * 1 MiB (1,048,576 bytes); a track file larger than this is discarded wholesale rather than
     * parsed.
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    private final Path trackFilePath;
    /**
     * Maps each key to its output path and is mirrored by tasksByOutputPath; the two maps must be
     * updated together so that lookups in both directions agree.
     */
    private final Map<TaskKey, String> tasksByKey = new HashMap<>();
    private final Map<String, TaskKey> tasksByOutputPath = new HashMap<>();
    /**
     * The lock is taken on this sibling file rather than on the track file, because every rewrite
     * replaces the track file with a moved temporary file.
     */
    private final Path lockFilePath;
    /**
     * Opened once in the constructor and kept open until close(); opening it in "rw" mode creates
     * the lock file if it is absent.
     */
    private final FileChannel lockFileChannel;
    /**
     * Non-null only between acquireLock and releaseLock.
     */
    private FileLock fileLock;

    /**
     * 构造函数，使用指定的路径。
     * @param trackFilePathStr 任务状态跟踪文件的路径
     */
    public TaskTracker(String trackFilePathStr) throws IOException {
        // The lock file name is the track path with ".lock" appended; for example, "tasks.tsv"
        // gives "tasks.tsv.lock".
        this.trackFilePath = Paths.get(trackFilePathStr);
        this.lockFilePath = Paths.get(trackFilePathStr + ".lock");
        this.lockFileChannel = new RandomAccessFile(lockFilePath.toFile(), "rw").getChannel();
        loadAndCompactTrackFile();
    }

    /**
     * 无参构造函数，使用默认的缓存路径。
     */
    public TaskTracker() throws IOException {
        // The result of mkdirs is not checked; the existence test below catches a directory that
        // could not be created.
        DEFAULT_CACHE.mkdirs();
        if (!DEFAULT_CACHE.exists()) {
            throw new IllegalStateException(DEFAULT_CACHE + " cannot be written");
        }
        File tempFile = new File(DEFAULT_CACHE, "GlobalTaskTracker.tsv");
        this.trackFilePath = tempFile.toPath();
        this.lockFilePath = new File(DEFAULT_CACHE, "GlobalTaskTracker.tsv.lock").toPath();
        this.lockFileChannel = new RandomAccessFile(lockFilePath.toFile(), "rw").getChannel();
        loadAndCompactTrackFile();
    }

    /**
     * Runs entirely under the lock. It reads the file into both maps, letting a later line
     * override an earlier one that shares its key or output path, then rewrites the file when
     * anything was dropped or malformed. A missing file is recreated from memory, and an oversized
     * one is emptied.
     */
    private void loadAndCompactTrackFile() throws IOException {
        acquireLock();
        try {
            // Check for oversized file first, which implies an unknown state, so purge it.
            if (Files.exists(trackFilePath) && Files.size(trackFilePath) > MAX_FILE_SIZE) {
                // Clearing the maps first makes the rewrite below leave a header-only file.
                tasksByKey.clear();
                tasksByOutputPath.clear();
                rewriteTrackFileInternal();
                return;
            }

            // Standard compaction logic
            boolean isDirty = false;
            if (!Files.exists(trackFilePath)) {
                // The maps are not cleared on this path, so a file deleted after an earlier load
                // is rewritten with the entries still in memory; on a first run that is only the
                // header.
                rewriteTrackFileInternal();
                return;
            }

            tasksByKey.clear();
            tasksByOutputPath.clear();
            // Counts every line after the header, blank ones included, so blank or superseded
            // lines push the count above the map size and force a compaction.
            int linesRead = 0;

            try (BufferedReader reader = Files.newBufferedReader(trackFilePath, StandardCharsets.UTF_8)) {
                String line = reader.readLine(); // Read header
                if (line == null || !line.trim().equals(HEADER)) {
                    isDirty = true; // Invalid header, rewrite.
                } else {
                    while ((line = reader.readLine()) != null) {
                        linesRead++;
                        if (line.trim().isEmpty()) continue;

                        String[] columns = line.split("\t");
                        if (columns.length >= EXPECTED_COLUMNS) {
                            // Columns beyond the fourth are ignored and are not written back on a
                            // rewrite.
                            TaskKey key = new TaskKey(columns[0], columns[1], columns[2]);
                            String outputPath = columns[3];

                            if (tasksByOutputPath.containsKey(outputPath) || tasksByKey.containsKey(key)) {
                                isDirty = true; // Indicate that a rewrite is necessary to remove duplicates.
                            }

                            // Perform the update, removing any old conflicting entries.
                            TaskKey oldKey = tasksByOutputPath.remove(outputPath);
                            // Removing both directions keeps the maps one-to-one. For example,
                            // lines "A a p out1" then "B b q out1" leave only B mapped to out1,
                            // and 2 lines read against a map size of 1 triggers the rewrite.
                            if (oldKey != null) {
                                tasksByKey.remove(oldKey);
                            }
                            String oldPath = tasksByKey.remove(key);
                            if (oldPath != null) {
                                tasksByOutputPath.remove(oldPath);
                            }
                            tasksByKey.put(key, outputPath);
                            tasksByOutputPath.put(outputPath, key);

                        } else {
                            isDirty = true; // Invalid line, means file needs rewriting.
                        }
                    }
                }
            }

            // If the file had issues (corrupt lines, duplicates), or had more lines than unique keys,
            // rewrite it immediately to keep it clean.
            if (isDirty || linesRead > tasksByKey.size()) {
                rewriteTrackFileInternal();
            }
        } finally {
            // Released in finally, so an I/O failure while reading does not leave this channel
            // holding the lock.
            releaseLock();
        }
    }

    /**
     * Rewrites the track file from the current in-memory state.
     * IMPORTANT: Caller MUST hold the file lock before calling this method.
     */
    private void rewriteTrackFileInternal() throws IOException {
        // The temporary file is created in the track file's own directory so the move stays on one
        // file store, where ATOMIC_MOVE replaces the old file in one step; readers see either the
        // old content or the new, never a partial write. Rows are written in HashMap order, not in
        // the order they were recorded.
        Path tempFile = Files.createTempFile(trackFilePath.toAbsolutePath().getParent(), "track-", ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {
            writer.write(HEADER);
            writer.newLine();
            for (Map.Entry<TaskKey, String> entry : tasksByKey.entrySet()) {
                TaskKey key = entry.getKey();
                String outputPath = entry.getValue();
                writer.write(String.join("\t", key.taskID, key.inputMD5, key.parameterMD5, outputPath));
                writer.newLine();
            }
        }
        Files.move(tempFile, trackFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Only the TaskResult itself is null-checked here; its fields go to TaskKey, which rejects
     * null parts with NullPointerException.
     */
    public Optional<File> checkTask(TaskResult taskDefinition) throws IOException {
        Objects.requireNonNull(taskDefinition, "TaskResult object cannot be null.");
        return checkTask(taskDefinition.getTaskID(), taskDefinition.getInputMD5(), taskDefinition.getParameterMD5());
    }

    /**
     * Returns the recorded output only when a record exists, its path is not blank and the file
     * still exists on disk. A record whose output was deleted reports empty, so the task looks
     * unfinished. Each call re-reads the file under the lock, so it may also rewrite it.
     */
    public Optional<File> checkTask(String taskID, String inputMD5, String parameterMD5) throws IOException {
        // Reload the track file so that records written by other processes are visible.
        loadAndCompactTrackFile();
        TaskKey key = new TaskKey(taskID, inputMD5, parameterMD5);
        String outputPathStr = tasksByKey.get(key);
        if (outputPathStr != null && !outputPathStr.trim().isEmpty()) {
            Path outputPath = Paths.get(outputPathStr);
            if (Files.exists(outputPath)) {
                return Optional.of(outputPath.toFile());
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Records the completion of a task with maximum data integrity by rewriting the entire file.
     *
     * @param result The task result to record.
     */
    public void recordTaskCompletion(TaskResult result) throws IOException {
        // The output path must already be set, by the four-argument constructor or by
        // setOutputPath; a null path throws NullPointerException at the equality check below.
        Objects.requireNonNull(result, "TaskResult object cannot be null.");
        acquireLock();
        try {
            // Reloads without compaction because the lock is already held. Calling
            // loadAndCompactTrackFile here would lock the same channel again, which FileChannel
            // rejects with OverlappingFileLockException.
            loadCurrentStateFromFile();

            TaskKey newKey = new TaskKey(result.getTaskID(), result.getInputMD5(), result.getParameterMD5());
            String newOutputPath = result.getOutputPath();

            // Optimization: If the new record exactly matches the old one, there's no need to do anything.
            if (newOutputPath.equals(tasksByKey.get(newKey))) {
                // Returning here also skips the rewrite, so an unchanged record costs only the
                // read.
                return;
            }

            // Clean up old conflicting entries from in-memory maps.
            TaskKey oldKeyForPath = tasksByOutputPath.remove(newOutputPath);
            // For example, if out1 belonged to task A and task C now claims out1, A's record is
            // dropped entirely.
            if (oldKeyForPath != null) tasksByKey.remove(oldKeyForPath);

            String oldPathForKey = tasksByKey.get(newKey);
            // If the key already had a different path, that path's reverse entry is removed; the
            // put below overwrites the forward entry.
            if (oldPathForKey != null) tasksByOutputPath.remove(oldPathForKey);

            // Update in-memory state.
            tasksByKey.put(newKey, newOutputPath);
            tasksByOutputPath.put(newOutputPath, newKey);

            // --- Full temp-file-and-replace strategy ---
            rewriteTrackFileInternal();

        } finally {
            releaseLock();
        }
    }

    /**
     * Loads the current state of the track file into memory without compacting it.
     * An oversized file is purged instead of being loaded.
     * IMPORTANT: Caller MUST hold the file lock before calling this method.
     */
    private void loadCurrentStateFromFile() throws IOException {
        // 在加载时检查是否已损坏
        if (Files.exists(trackFilePath) && Files.size(trackFilePath) > MAX_FILE_SIZE) {
            // 文件已损坏，立即清空内存状态并重写文件，修复它。
            tasksByKey.clear();
            tasksByOutputPath.clear();
            rewriteTrackFileInternal();
            // 既然文件已经是干净的了，我们完成了。
            return;
        }

        // 继续常规加载
        tasksByKey.clear();
        // Unlike the compacting load, this path does not drop conflicting lines. A missing file or
        // a bad header leaves the maps empty, so the caller's rewrite then keeps only the new
        // record.
        tasksByOutputPath.clear();
        if (!Files.exists(trackFilePath)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(trackFilePath, StandardCharsets.UTF_8)) {
            String line = reader.readLine(); // Read header
            if (line == null || !line.trim().equals(HEADER)) {
                return;
            }
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] columns = line.split("\t");
                if (columns.length >= EXPECTED_COLUMNS) {
                    TaskKey key = new TaskKey(columns[0], columns[1], columns[2]);
                    String outputPath = columns[3];
                    tasksByKey.put(key, outputPath);
                    tasksByOutputPath.put(outputPath, key);
                }
            }
        }
    }

    private void acquireLock() throws IOException {
        // Blocks until no other process holds the lock on this file.
        this.fileLock = lockFileChannel.lock();
    }

    private void releaseLock() throws IOException {
        // Tolerates being called when no lock is held, as close() does.
        if (this.fileLock != null && this.fileLock.isValid()) {
            this.fileLock.release();
            this.fileLock = null;
        }
    }

    @Override
    public void close() throws IOException {
        // After the channel is closed, any method that takes the lock throws
        // ClosedChannelException.
        releaseLock();
        if (lockFileChannel != null) {
            lockFileChannel.close();
        }
    }

    /**
     * 任务标识键，用于在内存映射中唯一确定一个任务。
     */
    public static final class TaskKey {
        /**
         * Two keys are equal only when all three strings match exactly, case and whitespace
         * included.
         */
        private final String taskID;
        private final String inputMD5;
        private final String parameterMD5;

        public TaskKey(String taskID, String inputMD5, String parameterMD5) {
            // Null parts are rejected, so a key built from a TaskResult with null fields throws
            // here.
            this.taskID = Objects.requireNonNull(taskID);
            this.inputMD5 = Objects.requireNonNull(inputMD5);
            this.parameterMD5 = Objects.requireNonNull(parameterMD5);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TaskKey taskKey = (TaskKey) o;
            return taskID.equals(taskKey.taskID) && inputMD5.equals(taskKey.inputMD5) && parameterMD5.equals(taskKey.parameterMD5);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taskID, inputMD5, parameterMD5);
        }
    }

    /**
     * 任务完成后的结果记录对象。
     */
    public static final class TaskResult {
        /**
         * Only the output path is mutable; the three-argument constructor leaves it null until
         * setOutputPath is called.
         */
        private final String taskID;
        private final String inputMD5;
        private final String parameterMD5;
        private String outputPath;

        public TaskResult(String taskID, String inputMD5, String parameterMD5, String outputPath) {
            this.taskID = taskID;
            this.inputMD5 = inputMD5;
            this.parameterMD5 = parameterMD5;
            this.outputPath = outputPath;
        }

        public TaskResult(String taskID, String inputMD5, String parameterMD5) {
            this.taskID = taskID;
            this.inputMD5 = inputMD5;
            this.parameterMD5 = parameterMD5;
        }

        public String getTaskID() { return taskID; }
        public String getInputMD5() { return inputMD5; }
        public String getParameterMD5() { return parameterMD5; }
        public String getOutputPath() { return outputPath; }

        public void setOutputPath(File outputFile) throws IOException {
            // Stored in canonical form, so two spellings of one file, such as "out/../out/a.txt"
            // and "out/a.txt", yield the same path. The four-argument constructor stores its path
            // as given.
            this.outputPath = outputFile.getCanonicalPath();
        }
    }
}
