package edu.ixlaza.pmglab.executor;

/**
 * What an executor does when a task throws, as the task's {@link ITask#getErrorPolicy} decides.
 */
public enum ErrorPolicy {
    /**
     * The failure is logged and the next task of the same pipeline runs.
     */
    SKIP_TASK,

    /**
     * The failure is logged and the rest of the task's pipeline is skipped; the next pipeline runs.
     */
    SKIP_PIPELINE,

    /**
     * No further task runs; the error is rethrown by {@link Executor#execute()} (or {@link ThreadQueue#await()}),
     * wrapped in an unchecked exception when it is a checked one.
     */
    STOP_EXECUTOR
}
