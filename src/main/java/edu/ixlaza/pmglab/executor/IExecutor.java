package edu.ixlaza.pmglab.executor;

/**
 * Something that takes tasks and runs them with a shared {@link Context}.
 *
 * @param <T> the executor's own type, returned for chained calls
 */
public interface IExecutor<T extends IExecutor<T>> {
    /**
     * Adds a task to run.
     */
    T addTask(ITask task);

    /**
     * Puts a value into the context shared by the tasks.
     */
    T setParam(Object key, Object value);
}
