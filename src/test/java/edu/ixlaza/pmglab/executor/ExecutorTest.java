/*
 * Exercises the task executor, its pipelines, the thread queue and the file tracker. Tasks receive
 * a status and a shared context. The Executor runs its tasks in order, a Pipeline runs its own
 * tasks in sequence, and parameters set on the executor are the same context that tasks read and
 * write. When a task throws, the error policy it returns decides whether the next task, the rest
 * of its pipeline or the whole run is skipped. ThreadQueue spreads tasks over a fixed number of
 * threads and reports their errors at await, while FileTracker writes finished task codes to a
 * file that a new tracker on the same path can read again.
 */
package edu.ixlaza.pmglab.executor;

import edu.ixlaza.pmglab.executor.track.FileTracker;
import edu.ixlaza.pmglab.executor.track.ITrack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorTest {
    @TempDir
    Path dir;

    /**
     * A task failing with the given policy.
     */
    static ITask failing(ErrorPolicy policy, Exception e) {
        // The task always throws the given exception and returns the same policy whatever status,
        // context or throwable it is given.
        return new ITask() {
            @Override
            public void execute(Status status, Context context) throws Exception {
                throw e;
            }

            @Override
            public ErrorPolicy getErrorPolicy(Status status, Context context, Throwable throwable) {
                return policy;
            }
        };
    }

    @Test
    void tasksRunInOrderAndShareTheContextAcrossClearTasks() {
        List<String> order = new ArrayList<>();
        Executor executor = new Executor();
        // The parameter set here is what the first task reads from its context, so executor
        // parameters and task context share one map.
        executor.setParam("n", 1);
        executor.addTask((status, context) -> {
            order.add("a");
            // n goes from 1 to 2 here, then c multiplies it to 20, which proves that the pipeline
            // tasks see this write.
            context.put("n", context.<Integer>cast("n") + 1);
        });
        executor.addTask(new Pipeline.Builder().add((status, context) -> order.add("b"), (status, context) -> {
            order.add("c");
            context.put("n", context.<Integer>cast("n") * 10);
        }).build());
        executor.addTask((status, context) -> order.add("d"));
        executor.execute();
        // clearTasks drops the queued tasks but keeps the context, which the second run relies on.
        executor.clearTasks();

        assertEquals(List.of("a", "b", "c", "d"), order);
        assertEquals(20, (int) executor.getParam("n"));

        // a later run, after clearTasks, reads what the earlier tasks left
        executor.addTask((status, context) -> context.put("m", context.<Integer>cast("n") + 1));
        executor.execute();
        assertEquals(21, (int) executor.getParam("m"));
        // The cleared tasks a to d are not run again, so order still holds four entries.
        assertEquals(4, order.size());
    }

    @Test
    void errorsFollowTheTaskErrorPolicy() {
        List<String> ran = new ArrayList<>();
        Executor executor = new Executor();
        executor.addTask(new Pipeline.Builder()
                .add(failing(ErrorPolicy.SKIP_TASK, new IOException("skip me")))
                .add((status, context) -> ran.add("after skipped task: " + status))
                .add(failing(ErrorPolicy.SKIP_PIPELINE, new IOException("skip pipeline")))
                .add((status, context) -> ran.add("rest of skipped pipeline"))
                .build());
        executor.addTask((status, context) -> ran.add("next pipeline"));
        // STOP_EXECUTOR ends the run, so "after stop" is never added.
        executor.addTask(failing(ErrorPolicy.STOP_EXECUTOR, new IOException("stop")));
        executor.addTask((status, context) -> ran.add("after stop"));

        // The checked IOException comes back wrapped in a RuntimeException that keeps its message
        // and has it as its cause.
        RuntimeException e = assertThrows(RuntimeException.class, executor::execute);
        assertInstanceOf(IOException.class, e.getCause());
        assertEquals("stop", e.getMessage());
        assertEquals(List.of("after skipped task: FAILURE", "next pipeline"), ran);

        // unchecked errors reach the caller as they are, also by default
        IllegalStateException thrown = new IllegalStateException("plain");
        executor.clearTasks();
        // This lambda does not override getErrorPolicy, so it uses the default policy, and the
        // unchecked exception is rethrown as the same object.
        executor.addTask((status, context) -> {
            throw thrown;
        });
        assertSame(thrown, assertThrows(IllegalStateException.class, executor::execute));
    }

    @Test
    void threadQueueRunsMoreTasksThanThreadsAndAwaitsThemAll() {
        Set<String> threads = ConcurrentHashMap.newKeySet();
        AtomicInteger done = new AtomicInteger();
        // try-with-resources closes the three-thread queue once both rounds are finished.
        try (ThreadQueue queue = new ThreadQueue(3)) {
            queue.setParam(AtomicInteger.class, done);
            for (int round = 0; round < 2; round++) {
                for (int i = 0; i < 20; i++) {
                    queue.addTask((status, context) -> {
                        // The short sleep keeps each task busy long enough for other threads to
                        // pick up tasks, so that more than one thread takes part.
                        Thread.sleep(5);
                        // Name plus id identifies each worker, and the set gathers the distinct
                        // workers that ran a task.
                        threads.add(Thread.currentThread().getName() + Thread.currentThread().getId());
                        context.<AtomicInteger>cast(AtomicInteger.class).incrementAndGet();
                    });
                }
                // await blocks until every queued task has finished, so the count holds 20 after
                // the first round and 40 after the second.
                queue.await();
                assertEquals(20 * (round + 1), done.get());
            }
        }
        // At least two threads did work, and never more than the three the queue was built with.
        assertTrue(threads.size() > 1 && threads.size() <= 3, threads.toString());

        ThreadQueue queue = new ThreadQueue(2);
        queue.addTask(failing(ErrorPolicy.STOP_EXECUTOR, new IOException("in queue")));
        // The STOP_EXECUTOR failure comes back from await as a RuntimeException carrying the
        // task's message.
        RuntimeException e = assertThrows(RuntimeException.class, queue::await);
        assertEquals("in queue", e.getMessage());
        // the error is reported once; the queue takes tasks again
        queue.addTask((status, context) -> done.incrementAndGet());
        // close runs the task added after the failure, so the count rises from 40 to 41.
        queue.close();
        assertEquals(41, done.get());
    }

    @Test
    void fileTrackerRemembersFinishedTasksInItsFile() throws IOException {
        // The file sits in a subdirectory that does not exist yet, so FileTracker must create it
        // on its first write.
        String file = dir.resolve("out/.track").toString();
        // The code is derived from a name and two numbers, and changing one number gives a
        // different code, as checked below.
        String code = ITrack.digest("input.vcf", 120L, 1700000000L);
        FileTracker tracker = new FileTracker(file);
        assertFalse(tracker.contains(code));
        tracker.add("kgga.SomeTask", code);
        assertTrue(tracker.contains(code));

        // A second tracker opened on the same file sees the code, so add has written it to the
        // file and not only kept it in memory.
        FileTracker again = new FileTracker(file);
        assertTrue(again.contains(code));
        assertFalse(again.contains(ITrack.digest("input.vcf", 121L, 1700000000L)));
    }
}
