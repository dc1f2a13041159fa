package edu.ixlaza.pmglab.executor;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks that run one after another as a unit: a task failing with {@link ErrorPolicy#SKIP_PIPELINE}
 * skips the tasks after it in this pipeline only.
 */
public class Pipeline {
    private final ITask[] tasks;

    Pipeline(ITask... tasks) {
        // The copy keeps later changes to the caller's array from changing this pipeline.
        this.tasks = tasks.clone();
    }

    /**
     * Runs the tasks in order, each error following the policy of the task that threw.
     *
     * @throws RuntimeException the error of a task whose policy is {@link ErrorPolicy#STOP_EXECUTOR},
     *                          wrapped when it is a checked exception
     */
    void run(Context context, Logger logger) {
        // The first task sees START; each later one sees SUCCESS or FAILURE of the task just
        // before it.
        Status status = Status.START;
        for (ITask task : this.tasks) {
            try {
                task.execute(status, context);
                status = Status.SUCCESS;
            } catch (Throwable e) {
                // The policy gets the status this task started with, not the outcome of its
                // failure.
                ErrorPolicy policy = task.getErrorPolicy(status, context, e);
                if (policy == ErrorPolicy.SKIP_TASK) {
                    // Only the error's text is logged, without its stack trace.
                    logger.warn("Task {} failed and is skipped: {}", task, e.toString());
                    status = Status.FAILURE;
                } else if (policy == ErrorPolicy.SKIP_PIPELINE) {
                    logger.warn("Task {} failed; the rest of its pipeline is skipped: {}", task, e.toString());
                    return;
                } else {
                    // For an Error, unchecked throws it itself, so it leaves here unwrapped.
                    throw unchecked(e);
                }
            }
        }
    }

    /**
     * Returns the error as it is when it is unchecked, else wrapped in a RuntimeException with its message.
     */
    static RuntimeException unchecked(Throwable e) {
        if (e instanceof Error) {
            // Error is not a RuntimeException, so it is thrown here instead of returned.
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }

    /**
     * Collects tasks into a pipeline in the order they are added.
     */
    public static class Builder {
        private final List<ITask> tasks = new ArrayList<>();

        public Builder add(ITask... tasks) {
            // List.of rejects nulls, so a null task or array throws NullPointerException here.
            this.tasks.addAll(List.of(tasks));
            return this;
        }

        public Pipeline build() {
            // Each build copies the current list, so the builder can keep adding afterwards.
            return new Pipeline(this.tasks.toArray(new ITask[0]));
        }
    }
}
