/*
 * A task whose only work is to sleep for a set number of milliseconds while reporting a chosen
 * thread count to the executor.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;

public class ThreadSleepTask implements ITask {
    final int time;
    final int threads;

    /**
     * Defaults to a 2000 ms sleep that declares one thread.
     */
    public ThreadSleepTask() {
        this(2000, 1);
    }

    public ThreadSleepTask(int time, int threads) {
        this.time = time;
        this.threads = threads;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // An interrupt ends the sleep early with InterruptedException, which execute passes on to
        // its caller.
        Thread.sleep(time);
    }

    @Override
    public int getThreads() {
        return threads;
    }

    @Override
    public String toString() {
        return "Pauses the current thread for " + time + " milliseconds";
    }
}
