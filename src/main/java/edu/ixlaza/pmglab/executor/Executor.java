package edu.ixlaza.pmglab.executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its tasks and pipelines one after another in the order they were added, all sharing one
 * {@link Context}. The context outlives {@link #clearTasks()}, so values put by the tasks of one
 * {@link #execute()} are read by the tasks of the next one and by {@link #getParam(Object)}.
 */
public class Executor implements IExecutor<Executor> {
    private static final Logger logger = LoggerFactory.getLogger(Executor.class);

    private final List<Pipeline> pipelines = new ArrayList<>();
    private final Context context = new Context();

    @Override
    public Executor addTask(ITask task) {
        // A single task gets its own pipeline, so SKIP_PIPELINE from it acts like SKIP_TASK.
        this.pipelines.add(new Pipeline(task));
        return this;
    }

    public Executor addTask(Pipeline pipeline) {
        this.pipelines.add(pipeline);
        return this;
    }

    @Override
    public Executor setParam(Object key, Object value) {
        this.context.put(key, value);
        return this;
    }

    /**
     * @return the value stored under the key in the shared context, or null
     */
    public <T> T getParam(Object key) {
        return this.context.cast(key);
    }

    /**
     * Runs every task added since the last {@link #clearTasks()}, in order.
     *
     * @throws RuntimeException the error of a task whose policy is {@link ErrorPolicy#STOP_EXECUTOR}
     *                          (wrapped when it is a checked exception); the tasks after it do not run
     */
    public void execute() {
        for (Pipeline pipeline : this.pipelines) {
            // A pipeline ended by SKIP_PIPELINE does not stop the later ones; a STOP_EXECUTOR
            // error leaves this loop.
            pipeline.run(this.context, logger);
        }
    }

    /**
     * Removes the tasks; the shared context keeps its values.
     */
    public void clearTasks() {
        // execute does not remove tasks, so calling it again without this reruns the same tasks.
        this.pipelines.clear();
    }

    public Logger getLogger() {
        return logger;
    }
}
