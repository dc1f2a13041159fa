/*
 * Records a completed task with one TaskTracker and reads it back through a new tracker built on
 * the same TSV file. A lookup matches only on task name, input MD5 and parameter MD5 together, and
 * it finds nothing once the recorded output file has been deleted.
 */
package edu.ixlaza.pmglab.kgga.command;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TaskTrackerTest {
    @TempDir
    Path dir;

    @Test
    void recordedTaskIsFoundByItsKeyUntilItsOutputIsGone() throws Exception {
        String trackFile = dir.resolve("GlobalTaskTracker.tsv").toString();
        File output = Files.writeString(dir.resolve("result.gtb"), "data").toFile();

        TaskTracker.TaskResult result = new TaskTracker.TaskResult("kgga.Task", "inMD5", "paramMD5");
        result.setOutputPath(output);
        new TaskTracker(trackFile).recordTaskCompletion(result);

        // A new tracker reads the record back from the file.
        TaskTracker tracker = new TaskTracker(trackFile);
        // Both sides are compared as canonical files, because the path read back from the file
        // need not be spelled like the one recorded.
        assertEquals(output.getCanonicalFile(), tracker.checkTask("kgga.Task", "inMD5", "paramMD5").orElseThrow().getCanonicalFile());
        assertTrue(tracker.checkTask("kgga.Task", "inMD5", "otherMD5").isEmpty());

        Files.delete(output.toPath());
        // The same key as the recorded result no longer matches after its output file is deleted.
        assertTrue(tracker.checkTask(result).isEmpty());
    }
}
