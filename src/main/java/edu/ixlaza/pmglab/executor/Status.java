package edu.ixlaza.pmglab.executor;

/**
 * The outcome of the task that ran before in the same pipeline, handed to the next task.
 */
public enum Status {
    /**
     * No task ran before in this pipeline.
     */
    START,

    /**
     * The task before ran to its end.
     */
    SUCCESS,

    /**
     * The task before threw, and its error policy skipped it.
     */
    FAILURE
}
