/*
 * Keeps the same task-to-output record as the locking tracker, for use by a single process and
 * without file locks. The file is read and compacted only in the constructor. After that,
 * checkTask answers from memory, and recordTaskCompletion updates the two mirrored maps and
 * appends one line. The file therefore collects superseded lines until a later load drops them.
 * Both trackers share the header and column layout, so either can read a file written by the
 * other, which main relies on.
 */
package edu.ixlaza.pmglab.kggsum.command;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 一个基于文件的、供单个进程使用的任务状态跟踪器，新记录以追加方式写入。
 * 内存中使用任务键与输出路径的双向映射。
 * 不带参数的构造方法使用默认缓存路径。
 */
public final class TaskTrackerSingleProcess {

    /**
     * Resolved once, at class load, from the JVM's working directory.
     */
    public static final File WORKSPACE_PATH = new File(System.getProperty("user.dir"));
    /**
     * The "ccf.cache" system property overrides the default ".cache" folder under WORKSPACE_PATH.
     */
    public static final File DEFAULT_CACHE = new File(System.getProperty("ccf.cache", new File(WORKSPACE_PATH, ".cache").getPath()));

    /**
     * Identical to the locking tracker's header; the two must stay in step for either tracker to
     * read the other's file.
     */
    private static final String HEADER = "TaskID\tInputMD5\tParamterMD5\tOutputPath";
    private static final int EXPECTED_COLUMNS = 4;

    private final Path trackFilePath;
    private final Map<TaskKey, String> tasksByKey;
    private final Map<String, TaskKey> tasksByOutputPath;
    /**
     * Set by the load when lines were malformed or conflicting, and cleared only by
     * rewriteTrackFile; recordTaskCompletion never sets it, even though it leaves superseded lines
     * in the file.
     */
    private boolean isDirty = false;

    /**
     * 构造函数，使用指定的路径。
     * @param trackFilePathStr 任务状态跟踪文件的路径
     */
    public TaskTrackerSingleProcess(String trackFilePathStr) throws IOException {
        this.trackFilePath = Paths.get(trackFilePathStr);
        this.tasksByKey = new HashMap<>();
        this.tasksByOutputPath = new HashMap<>();
        loadAndCompactTrackFile();
    }

    /**
     * 无参构造函数，使用默认的缓存路径。
     */
    public TaskTrackerSingleProcess() throws IOException {
        DEFAULT_CACHE.mkdirs();
        if (!DEFAULT_CACHE.exists()) {
            throw new IllegalStateException(DEFAULT_CACHE + " cannot be written");
        }
        File tempFile = new File(DEFAULT_CACHE, "GlobalTaskTracker.tsv");
        this.trackFilePath = tempFile.toPath();
        this.tasksByKey = new HashMap<>();
        this.tasksByOutputPath = new HashMap<>();
        loadAndCompactTrackFile();
    }

    /**
     * A missing file is created with only the header, and the maps stay empty; CREATE_NEW fails if
     * the file appeared in between. Otherwise every line is parsed, later lines win over earlier
     * ones that share a key or output path, and the file is rewritten when anything was dropped.
     */
    private void loadAndCompactTrackFile() throws IOException {
        if (!Files.exists(trackFilePath)) {
            try (BufferedWriter writer = Files.newBufferedWriter(trackFilePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)) {
                writer.write(HEADER);
                writer.newLine();
            }
            return;
        }

        // Cleared before parsing; the only callers are the constructors, where the maps are
        // already empty.
        tasksByKey.clear();
        tasksByOutputPath.clear();

        int linesRead = 0;
        boolean readFully = false;
        try (BufferedReader reader = Files.newBufferedReader(trackFilePath, StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            // A bad header means nothing is parsed. The maps stay empty, and the finally block
            // rewrites the file to a bare header, discarding its contents.
            if (line == null || !line.trim().equals(HEADER)) {
                this.isDirty = true;
                readFully = true;
                return;
            }

            while ((line = reader.readLine()) != null) {
                // Counted before the blank-line and empty-path checks, so skipped lines push
                // linesRead above the map size and force the rewrite that drops them.
                linesRead++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] columns = line.split("\t");
                if (columns.length >= EXPECTED_COLUMNS) {
                    String taskID = columns[0];
                    String inputMD5 = columns[1];
                    String parameterMD5 = columns[2];
                    String outputPath = columns[3];

                    // An output path made only of spaces passes the column check but is skipped
                    // here. A fully empty fourth column never reaches this point, because split
                    // drops trailing empty strings and leaves only three columns.
                    if (outputPath == null || outputPath.trim().isEmpty()) {
                        continue;
                    }

                    TaskKey key = new TaskKey(taskID, inputMD5, parameterMD5);

                    // For example, lines "A … out1" then "C … out1" leave only C mapped to out1
                    // and set isDirty.
                    TaskKey oldKey = tasksByOutputPath.remove(outputPath);
                    if (oldKey != null) {
                        tasksByKey.remove(oldKey);
                        this.isDirty = true; // Conflict resolved, mark dirty
                    }

                    String oldPath = tasksByKey.remove(key);
                    if (oldPath != null) {
                        tasksByOutputPath.remove(oldPath);
                        this.isDirty = true; // Conflict resolved, mark dirty
                    }

                    tasksByKey.put(key, outputPath);
                    tasksByOutputPath.put(outputPath, key);
                } else {
                    this.isDirty = true; // Invalid line, mark dirty
                }
            }
            readFully = true;
        } finally {
            // Rewrites only after the whole file has been read, so a failed read leaves the file
            // untouched.
            if (readFully && (isDirty || linesRead > tasksByKey.size())) {
                rewriteTrackFile();
            }
        }
    }

    /**
     * Uses the same temp-file-and-atomic-move write as the locking tracker, emitting rows in
     * HashMap order.
     */
    private void rewriteTrackFile() throws IOException {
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
        // Reset only after the move succeeds, so a failed write leaves the tracker marked dirty.
        this.isDirty = false;
    }

    public Optional<File> checkTask(TaskResult taskDefinition) {
        Objects.requireNonNull(taskDefinition, "TaskResult object cannot be null.");
        return checkTask(taskDefinition.getTaskID(), taskDefinition.getInputMD5(), taskDefinition.getParameterMD5());
    }

    /**
     * Reads only memory, so records appended to the file by others after construction are not
     * seen. A record whose output file has since been deleted reports empty.
     */
    public Optional<File> checkTask(String taskID, String inputMD5, String parameterMD5) {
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
     * synchronized serializes updates from threads of this process; checkTask is not synchronized.
     */
    public synchronized void recordTaskCompletion(TaskResult result) throws IOException {
        Objects.requireNonNull(result, "TaskResult object cannot be null.");

        TaskKey newKey = new TaskKey(result.getTaskID(), result.getInputMD5(), result.getParameterMD5());
        // Must be non-null; a null path throws NullPointerException at the equals check below.
        String newOutputPath = result.getOutputPath();

        String oldPath = tasksByKey.get(newKey);
        // An identical record is neither stored again nor appended.
        if (newOutputPath.equals(oldPath)) {
            return;
        }

        // Drops any other task that owned this output path, as in main's step 4, where TaskC takes
        // TaskA's path.
        TaskKey oldKeyForPath = tasksByOutputPath.remove(newOutputPath);
        if (oldKeyForPath != null) {
            tasksByKey.remove(oldKeyForPath);
        }
        String oldPathForKey = tasksByKey.get(newKey);
        // Removes the reverse entry for the key's previous path; main's step 5 gives TaskB a new
        // path this way.
        if (oldPathForKey != null) {
            tasksByOutputPath.remove(oldPathForKey);
        }

        tasksByKey.put(newKey, newOutputPath);
        tasksByOutputPath.put(newOutputPath, newKey);

        // Append the new record to the file
        String newRecordString = String.join("\t", result.getTaskID(), result.getInputMD5(), result.getParameterMD5(), result.getOutputPath());
        // Older conflicting lines stay in the file, and only the next load, in either tracker,
        // removes them. CREATE recreates a deleted file without a header, which the next load then
        // empties to a bare header.
        try (BufferedWriter writer = Files.newBufferedWriter(
                trackFilePath,
                StandardCharsets.UTF_8,
                StandardOpenOption.APPEND,
                StandardOpenOption.CREATE
        )) {
            writer.write(newRecordString);
            writer.newLine();
        }
    }

    /**
     * Used as the HashMap key, so equals and hashCode cover the same three fields and match only
     * on exact string equality.
     */
    public static final class TaskKey {
        private final String taskID;
        private final String inputMD5;
        private final String parameterMD5;

        public TaskKey(String taskID, String inputMD5, String parameterMD5) {
            this.taskID = Objects.requireNonNull(taskID);
            this.inputMD5 = Objects.requireNonNull(inputMD5);
            this.parameterMD5 = Objects.requireNonNull(parameterMD5);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TaskKey taskKey = (TaskKey) o;
            return taskID.equals(taskKey.taskID) &&
                    inputMD5.equals(taskKey.inputMD5) &&
                    parameterMD5.equals(taskKey.parameterMD5);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taskID, inputMD5, parameterMD5);
        }
    }

    /**
     * Built with three arguments, the output path stays null until setOutputPath is called, and
     * recordTaskCompletion needs it set.
     */
    public static final class TaskResult {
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
            // Canonical form makes different spellings of one file compare equal as map keys.
            this.outputPath = outputFile.getCanonicalPath();
        }
    }

    /**
     * Turns each "{}" placeholder into "%s" and formats with String.format; for example,
     * info("done {} of {}", 3, 5) prints "INFO: done 3 of 5". Any literal "%" in the format is
     * also read by String.format as a conversion.
     */
    static final class LocalLogger {
        static void info(String format, Object... args) {
            String message = String.format(format.replace("{}", "%s"), args);
            System.out.println("INFO: " + message);
        }
    }

    /**
     * Walks through the append-then-compact cycle on a fresh file in the working directory,
     * printing the file after each step.
     */
    public static void main(String[] args) {
        try {
            String trackFile = "analysis_track_optimized.tsv";
            // Deleting the file first makes the constructor take the create-with-header branch.
            Files.deleteIfExists(Paths.get(trackFile));

            TaskTrackerSingleProcess tracker = new TaskTrackerSingleProcess(trackFile);
            System.out.println("1. Tracker 初始化完成。");
            System.out.println("初始文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            TaskResult taskA = new TaskResult("TaskA", "in_md5_A", "param_md5_A", "output/result_A.txt");
            tracker.recordTaskCompletion(taskA);
            System.out.println("2. 记录 TaskA 完成。");
            System.out.println("当前文件内容 (追加模式):");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            TaskResult taskB = new TaskResult("TaskB", "in_md5_B", "param_md5_B", "output/result_B.txt");
            tracker.recordTaskCompletion(taskB);
            System.out.println("3. 记录 TaskB 完成。");
            System.out.println("当前文件内容 (追加模式):");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            System.out.println("4. 准备记录 TaskC，它的输出路径与 TaskA 相同...");
            TaskResult taskC_replaces_A = new TaskResult("TaskC", "in_md5_C", "param_md5_C", "output/result_A.txt");
            // The file now holds the header plus the A, B and C lines; only memory has dropped A.
            tracker.recordTaskCompletion(taskC_replaces_A);
            System.out.println("记录 TaskC 完成。TaskA 的记录应该被 TaskC 替换。");
            System.out.println("当前文件内容 (追加模式):");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            System.out.println("5. 准备记录 TaskD，它的任务Key与 TaskB 相同，但 outputPath 不同...");
            TaskResult taskD_replaces_B = new TaskResult("TaskB", "in_md5_B", "param_md5_B", "output/result_D_final.txt");
            // The file now has five lines: the header, A, B, C and the new B line.
            tracker.recordTaskCompletion(taskD_replaces_B);
            System.out.println("记录 TaskD 完成。TaskB 的记录应该被 TaskD 更新。");
            System.out.println("当前文件内容 (追加模式):");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            System.out.println("6. 模拟程序重启，创建新的Tracker实例以触发压缩...");
            // The locking tracker reads the four data lines. C displaces A, and the new B line
            // displaces the old one, leaving 2 entries against 4 lines read, so it rewrites the
            // file.
            new TaskTracker(trackFile);

            System.out.println("压缩完成后的最终文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);

            long lineCount = Files.lines(Paths.get(trackFile)).count();
            // The header plus the C row and the updated B row gives 3 lines.
            if (lineCount == 3) { // 1 header + 2 data lines (C and D)
                System.out.println("\n验证成功：文件被正确压缩，只包含最新的2条有效记录。");
            } else {
                System.err.println("\n验证失败：文件记录数量不正确！应为3，实际为" + lineCount);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
