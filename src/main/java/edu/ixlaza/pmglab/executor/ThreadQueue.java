package edu.ixlaza.pmglab.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs its tasks on a fixed number of threads, all sharing one {@link Context}. {@link #await()} returns
 * when every task added so far is done, after which the queue takes new tasks; {@link #close()} waits the
 * same way and ends the threads. The threads are daemons, so a queue left open does not keep the program
 * alive.
 */
public class ThreadQueue implements IExecutor<ThreadQueue>, AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ThreadQueue.class);

    private final ThreadPoolExecutor threads;
    private final Context context = new Context();
    private final List<Future<?>> pending = new ArrayList<>();
    private final AtomicReference<Throwable> error = new AtomicReference<>();

    /**
     * @param threads the number of tasks run at the same time (at least one)
     */
    public ThreadQueue(int threads) {
        // A count of zero or below still gives one worker thread.
        int n = Math.max(1, threads);
        // Core and maximum size are equal and the queue is unbounded, so at most n tasks run at
        // once and the rest wait in submission order.
        this.threads = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "ThreadQueue-worker");
            thread.setDaemon(true);
            return thread;
        });
        // Idle workers end after 30 seconds, and the pool starts new ones on the next submit.
        this.threads.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a task. A task failing with {@link ErrorPolicy#STOP_EXECUTOR} keeps the queued tasks that have
     * not started from running, and its error is rethrown by the next {@link #await()}.
     */
    @Override
    public ThreadQueue addTask(ITask task) {
        Pipeline pipeline = new Pipeline(task);
        Future<?> future = this.threads.submit(() -> {
            // Once any task has left an error, tasks that start later return without running until
            // await clears it.
            if (this.error.get() != null) {
                return;
            }
            try {
                pipeline.run(this.context, logger);
            } catch (Throwable e) {
                // Only the first error is kept. Errors from tasks that finish later are dropped.
                this.error.compareAndSet(null, e);
            }
        });
        // The list is locked because await may drain it from another thread while tasks are being
        // added.
        synchronized (this.pending) {
            this.pending.add(future);
        }
        return this;
    }

    @Override
    public ThreadQueue setParam(Object key, Object value) {
        this.context.put(key, value);
        return this;
    }

    /**
     * Waits until every task added so far is done.
     *
     * @throws RuntimeException the error of a task whose policy is {@link ErrorPolicy#STOP_EXECUTOR}
     *                          (wrapped when it is a checked exception)
     */
    public void await() {
        List<Future<?>> futures;
        synchronized (this.pending) {
            // Copying and clearing under the lock leaves tasks added during the wait for the next
            // await.
            futures = new ArrayList<>(this.pending);
            this.pending.clear();
        }

        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared. Tasks that are still running are
                // not cancelled.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for the tasks", e);
            } catch (ExecutionException e) {
                // the submitted runnable catches every error of its task
                this.error.compareAndSet(null, e.getCause());
            }
        }

        // getAndSet clears the error, so tasks added after this call run again.
        Throwable e = this.error.getAndSet(null);
        if (e != null) {
            throw Pipeline.unchecked(e);
        }
    }

    /**
     * Waits for the tasks (as {@link #await()}) and ends the threads.
     */
    @Override
    public void close() {
        try {
            await();
        } finally {
            // Runs even when await throws, so the threads always end.
            this.threads.shutdown();
        }
    }
}
