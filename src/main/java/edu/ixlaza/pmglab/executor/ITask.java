package edu.ixlaza.pmglab.executor;

/**
 * A unit of work run by an {@link Executor} or a {@link ThreadQueue}. Tasks share values through the
 * executor's {@link Context}.
 */
@FunctionalInterface
public interface ITask {
    /**
     * Runs the task.
     *
     * @param status  the outcome of the task that ran before in the same pipeline
     * @param context the values shared by the tasks of the executor
     */
    void execute(Status status, Context context) throws Exception, Error;

    /**
     * Tells the executor what to do after this task threw. By default the executor stops and the error
     * reaches its caller.
     *
     * @param status    the status the task was started with
     * @param context   the values shared by the tasks of the executor
     * @param throwable the error the task threw
     */
    default ErrorPolicy getErrorPolicy(Status status, Context context, Throwable throwable) {
        // Pipeline.run treats any policy other than the two skip values, including null, like this
        // one.
        return ErrorPolicy.STOP_EXECUTOR;
    }
}
