/*
 * Runs all interpreter work on one daemon thread. The constructor starts the thread and blocks
 * until it has created the shared interpreter or failed. Callers then queue FutureTasks, which the
 * thread runs one at a time in arrival order. close queues a sentinel: the worker stops there,
 * closes the interpreter and runs the sentinel, which releases the waiting close call.
 */
package edu.ixlaza.pmglab.pyserve;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import jep.Interpreter;
import jep.JepException;
import jep.SharedInterpreter;

class InstanceInterpreter {
    /**
     * Set by the worker thread and read inside submitted tasks, which run on that same thread.
     */
    static Interpreter interpreter;  // runtime python interpreter
    private final LinkedBlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<>();
    /**
     * Sentinel matched by identity. The loop never runs it; it runs only after the interpreter is
     * closed, so get on it waits for the full shutdown.
     */
    private final FutureTask<?> CLOSED = new FutureTask<>(() -> null);
    /**
     * Completed by the worker once the interpreter is created, or with the reason it could not be.
     */
    private final CompletableFuture<Void> started = new CompletableFuture<>();

    InstanceInterpreter() {
        final Thread thread = new Thread(this::process);
        thread.setDaemon(true);
        thread.start();
        // Waits for the start, so a failure reaches the caller instead of leaving its tasks waiting
        // for a worker that has stopped.
        try {
            started.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof JepException ? (JepException) e.getCause() : new JepException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JepException(e);
        }
    }

    /**
     * Creating the interpreter here and running every task here keeps all interpreter use on this
     * one thread.
     */
    private void process() {
        try {
            interpreter = new SharedInterpreter();
        } catch (UnsatisfiedLinkError e) {
            started.completeExceptionally(new JepException(
                    "Unable to initialize the Global CPython Interpreter (no jep in java.library.path), " +
                            "please ensure that all dependencies are correctly installed and configured:\n" +
                            "1. Dependencies: Python >= 3.6, Java >= 1.8, JEP >= 4.2.1, pgenlib >= 0.91.0, zstandard >= 0.23.0.\n" +
                            "   You can typically install all required Python packages using:\n" +
                            "      pip3 install Cython jep zstandard pgenlib\n" +
                            "2. VM Option Configuration: When starting your Java application, specify the VM option " +
                            "to include the path to the 'jep' directory:\n" +
                            "      java -Djava.library.path=<path_to_jep_dir> -jar <application>.jar [options]\n" +
                            "3. Path Retrieval: The <path_to_jep_dir> can typically be obtained automatically in " +
                            "Unix-based systems using:\n" +
                            "      echo $(pip3 show jep | grep Location | awk '{print $2\"/jep\"}')\n" +
                            "   For Windows users or those with non-standard installation paths, you can retrieve " +
                            "the parent path of 'jep' by running: pip3 show jep\n" +
                            "   Then, append '/jep' to the 'Location' path to obtain the correct value for " +
                            "<path_to_jep_dir> to be passed to '-Djava.library.path'.",
                    e
            ));
            // On failure the task loop never starts, and the constructor rethrows the error
            // instead of returning.
            return;
        } catch (RuntimeException | Error e) {
            started.completeExceptionally(e);
            return;
        }
        // Completing only after successful creation lets the constructor return and callers begin
        // submitting.
        started.complete(null);

        try {
            while (true) {
                // Blocks until a task arrives.
                final FutureTask<?> task = tasks.take();
                if (task == CLOSED) {
                    break;
                }
                // FutureTask.run keeps the task's exception, so a failing script does not end the
                // loop; the submitter sees it from get as an ExecutionException.
                task.run();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop with the flag restored, and shutdown below still happens.
            Thread.currentThread().interrupt();
        }
        interpreter.close();
        // Runs after the interpreter is closed, so close returns only once it is released.
        CLOSED.run();
    }

    void submit(FutureTask<?> task) throws InterruptedException {
        // The queue is unbounded, so put does not wait for space.
        tasks.put(task);
    }

    void close() throws InterruptedException, ExecutionException {
        // Tasks queued earlier still run first, because the queue is FIFO.
        tasks.put(CLOSED);
        CLOSED.get(); // wait
    }
}
