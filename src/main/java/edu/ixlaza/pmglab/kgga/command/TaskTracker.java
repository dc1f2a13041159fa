/*
 * Tracks which tasks have already produced output by keeping a tab-separated file and an in-memory
 * map that mirrors it. Each row holds a task ID, an input MD5, a parameter MD5 and an output path.
 * Either constructor loads the file into the map through loadTrackFile. checkTask only reads the
 * map and then tests that the output file still exists. recordTaskCompletion rewrites the file
 * through a temporary copy, and only updates the map after the copy has replaced the original, so
 * at most one row is kept per key and per output path.
 */
package edu.ixlaza.pmglab.kgga.command;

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
 * 一个基于文本行的任务完成状态追踪器。
 * 管理一个TSV文件，该文件记录已完成的任务及其产出结果路径。
 * 它支持根据任务定义快速查询结果，以及在任务完成后原子化地更新记录。
 */
public final class TaskTracker {

    /**
     * 工作目录
     */
    public final static File WORKSPACE_PATH;

    /**
     * 默认的缓存目录字段。
     * 在TaskTracker类加载时由JVM初始化一次。
     */
    public final static File DEFAULT_CACHE;

    static {
        // 静态代码块在类被加载时执行，确保默认路径设置。
        WORKSPACE_PATH = new File(System.getProperty("user.dir"));
        // The "ccf.cache" system property overrides the default, which is ".cache" under the
        // working directory; for example, a user.dir of /work gives /work/.cache.
        DEFAULT_CACHE = new File(System.getProperty("ccf.cache", new File(WORKSPACE_PATH, ".cache").getPath()));
    }

    // Define the header for the tracker file as a constant for consistency.
    private static final String HEADER = "TaskID\tInputMD5\tParamterMD5\tOutputPath";
    /**
     * loadTrackFile and recordTaskCompletion skip rows that split into fewer columns. Because
     * String.split drops trailing empty strings, a row with an empty output column also splits
     * into only three columns.
     */
    private static final int EXPECTED_COLUMNS = 4;

    /**
     * Every read and rewrite in this instance goes through this single path.
     */
    private final Path trackFilePath;
    // Key: TaskKey, Value: OutputPath
    private final Map<TaskKey, String> completedTasks;

    /**
     * 初始化Tracker的带参数构造函数。
     * 用于需要指定任意记录文件路径的场景。
     *
     * @param trackFilePathStr 记录文件的路径。
     * @throws IOException 如果文件初始化或解析失败。
     */
    public TaskTracker(String trackFilePathStr) throws IOException {
        // A relative string is resolved against the working directory when the file is opened.
        this.trackFilePath = Paths.get(trackFilePathStr);
        this.completedTasks = new HashMap<>();
        // If the parent directory does not exist, creating the file fails and the IOException
        // reaches the caller.
        loadTrackFile();
    }

    /**
     * 默认的缓存文件名为 "GlobalTaskTracker.tsv"。
     *
     * @throws IOException 如果文件初始化或解析失败。
     */
    public TaskTracker() throws IOException {
        // --- 直接检查缓存目录是否可用 ---

        // 如果默认缓存目录不存在，则尝试创建它
        DEFAULT_CACHE.mkdirs();

        // mkdirs also returns false when the directory already exists, so the code checks whether
        // it exists rather than relying on the return value.
        if (!DEFAULT_CACHE.exists()) {
            // 如果创建失败或目录仍然不存在，则抛出异常
            throw new IllegalStateException(DEFAULT_CACHE + " cannot be written");

        }

        // --- 使用默认路径初始化 ---

        // 将目录和文件名拼接成完整路径。
        File tempFile = new File(DEFAULT_CACHE, "GlobalTaskTracker.tsv");
        this.trackFilePath = tempFile.toPath();

        this.completedTasks = new HashMap<>();
        // Creates the file with only a header when absent; otherwise fills the map from the file's
        // rows.
        loadTrackFile();
    }

    /**
     * 加载并解析现有的tracker文件到内存，以实现快速查询。
     * 如果文件不存在或头部不匹配，则创建一个新的、带正确头部的文件。
     */
    private void loadTrackFile() throws IOException {
        // 如果文件不存在，使用 trackFilePath 创建新文件并写入表头
        if (!Files.exists(trackFilePath)) {
            // With CREATE_NEW, the open fails with an IOException if the file already exists by
            // the time it is opened.
            try (BufferedWriter writer = Files.newBufferedWriter(trackFilePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)) {
                writer.write(HEADER);
                writer.newLine();
            }
            // 新文件中没有任何任务，直接返回即可
            return;
        }

        // 如果文件存在，按行解析
        completedTasks.clear();
        // The first line must equal HEADER after trimming; all later lines are treated as data
        // rows.
        try (BufferedReader reader = Files.newBufferedReader(trackFilePath, StandardCharsets.UTF_8)) {
            String line = reader.readLine();

            // 检查文件头是否匹配
            if (line == null || !line.trim().equals(HEADER)) {
                // The file is rewritten to hold only the header, so any old rows are dropped and
                // the map stays empty.
                SetupApplication.GlobalLogger.info("Header mismatch or empty file. Re-initializing track file: " + trackFilePath);
                // 使用 trackFilePath 重新初始化文件
                try (BufferedWriter writer = Files.newBufferedWriter(trackFilePath, StandardCharsets.UTF_8)) {
                    writer.write(HEADER);
                    writer.newLine();
                }
                return;
            }

            // 循环读取剩余的数据行
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue; // 忽略空行
                }
                // For example, "TaskA\tin_md5_A\tparam_md5_A\toutput/result_A.txt" splits into
                // four columns; any fifth column is ignored.
                String[] columns = line.split("\t");
                if (columns.length >= EXPECTED_COLUMNS) {
                    String taskID = columns[0];
                    String inputMD5 = columns[1];
                    String parameterMD5 = columns[2];
                    String outputPath = columns[3];

                    // 确保非空
                    if (outputPath != null && !outputPath.trim().isEmpty()) {
                        TaskKey key = new TaskKey(taskID, inputMD5, parameterMD5);
                        // 同一输出路径只保留最后一次记录，处理可能的重复条目
                        completedTasks.values().remove(outputPath);
                        completedTasks.put(key, outputPath);
                    }
                }
            }
        }
    }

    /**
     * 使用一个TaskResult对象来检查任务是否存在。
     *
     * @param taskDefinition 任务定义对象。
     * @return 如果任务存在且对象非空，返回一个包含结果路径的 Optional<File>。
     */
    public Optional<File> checkTask(TaskResult taskDefinition) throws IOException {
        Objects.requireNonNull(taskDefinition, "TaskResult object cannot be null.");
        // Null fields in the TaskResult reach the TaskKey constructor, which throws
        // NullPointerException.
        return checkTask(taskDefinition.getTaskID(), taskDefinition.getInputMD5(), taskDefinition.getParameterMD5());
    }

    /**
     * 检查给定任务, 验证记录中的输出文件是否确实存在。
     *
     * @return 如果任务已完成且文件存在，返回一个包含结果路径的 Optional<File>。
     * 如果任务未记录，或记录存在但文件已被删除，则返回 Optional.empty()。
     */
    public Optional<File> checkTask(String taskID, String inputMD5, String parameterMD5) throws IOException {
        TaskKey key = new TaskKey(taskID, inputMD5, parameterMD5);
        // A match needs all three key fields to be equal; the output path takes no part in the
        // lookup.
        String outputPathStr = completedTasks.get(key);

        if (outputPathStr == null || outputPathStr.trim().isEmpty()) {
            return Optional.empty();
        }

        Path outputPath = Paths.get(outputPathStr);

        // A record whose file has been deleted stays in the map and on disk, but the result is
        // empty so the caller runs the task again.
        if (Files.exists(outputPath)) {
            // 日志中只保留任务ID最后一个 '.' 之后的部分
            SetupApplication.GlobalLogger.info("Use previous intermediate data in {} for {}.", outputPath.toFile().getCanonicalPath(), taskID.substring(taskID.lastIndexOf('.') + 1));
            return Optional.of(outputPath.toFile());
        } else {
            return Optional.empty();
        }
    }

    /**
     * 使用一个TaskResult对象来记录任务完成。
     *
     * @param result 任务完成的结果对象。
     */
    public synchronized void recordTaskCompletion(TaskResult result) throws IOException {
        Objects.requireNonNull(result, "TaskResult object cannot be null.");
        TaskKey newKey = new TaskKey(result.getTaskID(), result.getInputMD5(), result.getParameterMD5());
        // When set through setOutputPath this is a canonical path, and it is compared by exact
        // string equality against the stored paths.
        String newOutputPath = result.getOutputPath();

        // Finds the key currently using the new output path, before the file changes, so that it
        // can be removed from the map once the move succeeds.
        Optional<TaskKey> keyWithSamePath = completedTasks.entrySet().stream()
                .filter(entry -> entry.getValue().equals(newOutputPath))
                .map(Map.Entry::getKey)
                .findFirst();

        boolean keyExists = completedTasks.containsKey(newKey);

        // Only an identical key and path pair skips the rewrite; a known key with a different path
        // still goes through the full update.
        if (keyExists && newOutputPath.equals(completedTasks.get(newKey))) {
            SetupApplication.GlobalLogger.info("Task " + result.getTaskID() + " is already recorded correctly. No update needed.");
            return;
        }

        // 临时文件与记录文件放在同一目录，以便原子移动
        Path tempFile = Files.createTempFile(trackFilePath.toAbsolutePath().getParent(), "track-", ".tmp");

        // The new file is built from the rows on disk rather than from the map, so rows the map
        // skipped still pass through the filter below.
        try (BufferedReader reader = Files.newBufferedReader(trackFilePath, StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {

            writer.write(HEADER);
            writer.newLine();

            String line;
            // Drops the old first line without checking it, because the new header has already
            // been written.
            reader.readLine(); // 跳过旧文件的头部

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] columns = line.split("\t");
                if (columns.length < EXPECTED_COLUMNS) continue;

                TaskKey lineKey = new TaskKey(columns[0], columns[1], columns[2]);
                String lineOutputPath = columns[3];

                // Drops any row that matches either the key or the path. For example, recording
                // TaskB with a new path removes the old TaskB row, and recording TaskC with
                // TaskA's path removes the TaskA row.
                if (!lineKey.equals(newKey) && !lineOutputPath.equals(newOutputPath)) {
                    writer.write(line);
                    writer.newLine();
                }
            }

            // 构建新记录
            String newRecordString = String.join("\t",
                    result.getTaskID(),
                    result.getInputMD5(),
                    result.getParameterMD5(),
                    result.getOutputPath());
            // The new record always goes last, so row order reflects the order of the most recent
            // updates.
            writer.write(newRecordString);
            writer.newLine();
        }

        // REPLACE_EXISTING together with ATOMIC_MOVE swaps in the whole new file at once. If the
        // move throws, the map below is never touched.
        Files.move(tempFile, trackFilePath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

        if (keyWithSamePath.isPresent()) {
            // Keeps the path unique in the map, matching the row the filter dropped. Here the key
            // is different from newKey, because an equal key with an equal path returned earlier.
            completedTasks.remove(keyWithSamePath.get());
        }

        // Adds the new key, or replaces the path of an existing one.
        completedTasks.put(newKey, newOutputPath);
    }

    /**
     * 该类充当一个复合键，通过唯一的任务ID、输入文件MD5和参数MD5来标识一个独特的任务。
     * 它是一个不可变的对象，实现了equals()和hashCode()方法，确保在HashMap中的正确性。
     */
    public static final class TaskKey {
        private final String taskID;
        private final String inputMD5;
        private final String parameterMD5;

        public TaskKey(String taskID, String inputMD5, String parameterMD5) {
            // Fields must not be null, because equals and hashCode dereference them without
            // checks.
            this.taskID = Objects.requireNonNull(taskID);
            this.inputMD5 = Objects.requireNonNull(inputMD5);
            this.parameterMD5 = Objects.requireNonNull(parameterMD5);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass is enough here because the class is final.
            if (o == null || getClass() != o.getClass()) return false;
            TaskKey taskKey = (TaskKey) o;
            return taskID.equals(taskKey.taskID) &&
                    inputMD5.equals(taskKey.inputMD5) &&
                    parameterMD5.equals(taskKey.parameterMD5);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal keys land in the same HashMap bucket.
            return Objects.hash(taskID, inputMD5, parameterMD5);
        }
    }


    /**
     * 用于传递任务定义信息的提交类。
     * 它封装了定义一个任务所需的核心要素：
     * 唯一的任务ID，输入文件的MD5，配置参数的MD5，以及输出文件的路径。
     */
    public static final class TaskResult {
        private final String taskID;
        private final String inputMD5;
        private final String parameterMD5;
        /**
         * Not final: the three-argument constructor leaves it null until setOutputPath is called.
         */
        private String outputPath;

        public TaskResult(String taskID, String inputMD5, String parameterMD5, String outputPath) {
            this.taskID = taskID;
            this.inputMD5 = inputMD5;
            this.parameterMD5 = parameterMD5;
            this.outputPath = outputPath;
        }

        /**
         * Enough for checkTask, which reads only the three key fields.
         */
        public TaskResult(String taskID, String inputMD5, String parameterMD5) {
            this.taskID = taskID;
            this.inputMD5 = inputMD5;
            this.parameterMD5 = parameterMD5;
        }

        public String getTaskID() {
            return taskID;
        }

        public String getInputMD5() {
            return inputMD5;
        }

        public String getParameterMD5() {
            return parameterMD5;
        }

        public String getOutputPath() {
            return outputPath;
        }

        /**
         * 设置输出文件路径
         *
         * @param outputFile 输出文件
         * @throws IOException 解析文件
         */
        public void setOutputPath(File outputFile) throws IOException {
            // The canonical form resolves relative parts, "..", and symbolic links, so the same
            // file is always stored under one string and later string comparisons match.
            this.outputPath = outputFile.getCanonicalPath();
        }
    }


    /**
     * 主方法，作为测试驱动程序，演示了TaskTracker的核心功能。
     * 它会创建一个Tracker实例，并通过一系列操作来验证其行为的正确性。
     */
    public static void main(String[] args) {
        // Deletes and recreates the demo file in the working directory, then records four results
        // and prints the file after each step.
        try {
            // 定义一个用于测试的记录文件路径
            String trackFile = "analysis_track.tsv";
            // 为了确保每次测试都是从干净状态开始，先删除旧的记录文件（如果存在）
            Files.deleteIfExists(Paths.get(trackFile));

            // 创建 TaskTracker 实例，此时会自动创建并初始化文件
            TaskTracker tracker = new TaskTracker(trackFile);
            System.out.println("1. Tracker 初始化完成。");
            System.out.println("初始文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");


            // --- 场景一：记录第一个任务 (TaskA) ---
            TaskResult taskA = new TaskResult("TaskA", "in_md5_A", "param_md5_A", "output/result_A.txt");
            tracker.recordTaskCompletion(taskA);
            System.out.println("2. 记录 TaskA 完成。");
            System.out.println("当前文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");

            // --- 场景二：记录第二个不同的任务 (TaskB) ---
            TaskResult taskB = new TaskResult("TaskB", "in_md5_B", "param_md5_B", "output/result_B.txt");
            tracker.recordTaskCompletion(taskB);
            System.out.println("3. 记录 TaskB 完成。");
            System.out.println("当前文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");


            // --- 场景三：基于路径更新 (Path-based Update) ---
            // 验证新任务覆盖旧任务的"结果路径"
            System.out.println("4. 准备记录 TaskC，它的输出路径与 TaskA 相同...");
            // Same path as TaskA, so the TaskA row is dropped. The file becomes header, TaskB,
            // TaskC.
            TaskResult taskC_replaces_A = new TaskResult("TaskC", "in_md5_C", "param_md5_C", "output/result_A.txt");
            tracker.recordTaskCompletion(taskC_replaces_A);
            System.out.println("记录 TaskC 完成。TaskA 的记录应该被 TaskC 替换。");
            System.out.println("当前文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);
            System.out.println("----------------------------------------");


            // --- 场景四：基于键更新 (Key-based Update) ---
            // 验证重运行任务时，旧的结果路径被覆盖
            System.out.println("5. 准备记录 TaskD，它的任务Key与 TaskB 相同，但 outputPath 不同...");
            // Same key as TaskB with a new path, so the TaskB row is dropped and re-added at the
            // end. The file becomes header, TaskC, TaskB→result_D_final.txt.
            TaskResult taskD_replaces_B = new TaskResult("TaskB", "in_md5_B", "param_md5_B", "output/result_D_final.txt");
            tracker.recordTaskCompletion(taskD_replaces_B);
            System.out.println("记录 TaskD 完成。TaskB 的记录应该被 TaskD 更新。");
            System.out.println("最终文件内容:");
            Files.readAllLines(Paths.get(trackFile)).forEach(System.out::println);

            // 验证最终文件内容是否符合预期
            long lineCount = Files.lines(Paths.get(trackFile)).count();
            // Three lines confirm that both the path-based and the key-based replacement each left
            // one row.
            if (lineCount == 3) { // 1 header + 2 records (C and D)
                System.out.println("\n验证成功：文件包含正确数量的记录。");
            } else {
                System.err.println("\n验证失败：文件记录数量不正确！");
            }

        } catch (IOException e) {
            // Any IOException from the demo file operations is printed, and main then ends.
            e.printStackTrace();
        }
    }
}
