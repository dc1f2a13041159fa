package edu.ixlaza.pmglab.pyserve;

import edu.ixlaza.pmglab.container.array.EmptyArray;
import edu.ixlaza.pmglab.container.entry.TEntry;
import edu.ixlaza.pmglab.container.list.List;

import gnu.trove.set.hash.THashSet;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jep.JepException;

/**
 * Python interpreter
 * <p>All methods and the {@code close()} method are thread-safe.
 */
public class GlobalPythonInterpreter implements AutoCloseable, Closeable {
    /**
     * All handles share one worker-backed interpreter. instances tracks the open handles, and the
     * interpreter exists only while at least one is open. Both are changed only under the class
     * lock.
     */
    private static final AtomicLong counter = new AtomicLong();
    private static final Set<GlobalPythonInterpreter> instances = new THashSet<>();
    private static final AtomicReference<InstanceInterpreter> interpreter = new AtomicReference<>();

    public GlobalPythonInterpreter() {
        // Registration and lazy creation share one lock, so two constructors cannot start two
        // worker threads.
        synchronized (GlobalPythonInterpreter.class) {
            instances.add(this);

            if (interpreter.get() == null) {
                interpreter.set(new InstanceInterpreter());
            }
        }
    }

    /**
     * The global interpreter runs submitted calls in the order in which they arrive
     * (FIFO) in the thread-safe concurrency queue.
     *
     * <p>Thread-mark.
     *
     * @return thread-mark.
     */
    public static long next() {
        // Returns 0, 1, 2, ... across all callers, one value per call.
        return counter.getAndAdd(1);
    }

    /**
     * Executes any Python statement.
     *
     * @param script python script.
     */
    public void exec(String script) {
        if (script == null || script.length() == 0) {
            return;
        }

        // The work runs as a task because Jep ties an interpreter to the thread that created it,
        // which is the worker thread.
        FutureTask<Void> task = new FutureTask<>(() -> {
            InstanceInterpreter.interpreter.exec(script);
            return null;
        });
        // Waiting on task.get() while holding the class lock allows only one call in flight at a
        // time. It also keeps close() from stopping the worker mid-call.
        synchronized (GlobalPythonInterpreter.class) {
            // A closed handle is rejected even while other handles keep the interpreter alive.
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                // A Python error arrives as ExecutionException and is rethrown as JepException.
                throw new JepException(e);
            }
        }
    }

    /**
     * Executes Python code and retrieves a single value from the resulting Python state.
     *
     * @param script   code to be executed.
     * @param variable name of the variable to fetch.
     */
    public <T> T execAndGet(String script, String variable, Class<T> ndArrayClass) {
        // Unlike exec, a null or empty script is accepted here, and then only the variable is
        // read.
        FutureTask<T> task = new FutureTask<>(() -> {
            if (script != null && script.length() > 0)
                InstanceInterpreter.interpreter.exec(script);

            return InstanceInterpreter.interpreter.getValue(variable, ndArrayClass);
        });
        synchronized (GlobalPythonInterpreter.class) {
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new JepException(e);
            }
        }
    }

    /**
     * Executes code and retrieves multiple values from the resulting Python state.
     *
     * @param script code to be executed.
     * @param values name and return type of variables to fetch.
     * @return values correspond to variables in the order given.
     */
    public Object[] execAndGets(String script, List<TEntry<String, Class<?>>> values) {
        FutureTask<Object[]> task = new FutureTask<>(() -> {
            if (script != null && script.length() > 0)
                InstanceInterpreter.interpreter.exec(script);

            // Null or empty names give the shared empty array. Otherwise results follow the order
            // of values.
            Object[] returns = values == null || values.size() == 0 ? EmptyArray.OBJECT : new Object[values.size()];
            if (values != null && returns.length > 0) {
                int index = 0;
                for (TEntry<String, Class<?>> value : values) {
                    returns[index++] = InstanceInterpreter.interpreter.getValue(value.getKey(), value.getValue());
                }
            }
            return returns;
        });

        synchronized (GlobalPythonInterpreter.class) {
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new JepException(e);
            }
        }
    }

    /**
     * Evaluates any Python expression.
     *
     * @param script <i>expression</i> or <i>compile()</i> string.
     */
    public void eval(String script) {
        if (script == null || script.length() == 0) {
            return;
        }

        // The boolean returned by eval is discarded.
        FutureTask<Boolean> task = new FutureTask<>(() -> InstanceInterpreter.interpreter.eval(script));
        synchronized (GlobalPythonInterpreter.class) {
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new JepException(e);
            }
        }
    }

    /**
     * Set the value of a variable available to Python.
     *
     * @param variable global reference name.
     * @param value    value to set.
     */
    public void setValue(String variable, Object value) {
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            InstanceInterpreter.interpreter.set(variable, value);
            return null;
        });
        synchronized (GlobalPythonInterpreter.class) {
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new JepException(e);
            }
        }
    }

    /**
     * Get the value by key.
     *
     * @param variable the key of the value.
     * @return the value.
     */
    public <T> T getValue(String variable, Class<T> ndArrayClass) {
        FutureTask<T> task = new FutureTask<>(() -> InstanceInterpreter.interpreter.getValue(variable, ndArrayClass));
        synchronized (GlobalPythonInterpreter.class) {
            if (!instances.contains(this)) {
                throw new JepException("Jep reference instance has been closed.");
            }
            try {
                interpreter.get().submit(task);
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new JepException(e);
            }
        }
    }

    @Override
    public void close() {
        synchronized (GlobalPythonInterpreter.class) {
            // Closing twice does nothing. The last handle to close stops the worker and clears the
            // reference, so a later constructor starts a fresh interpreter.
            if (instances.contains(this)) {
                instances.remove(this);
                if (instances.size() == 0) {
                    try {
                        interpreter.get().close();
                        interpreter.set(null);
                    } catch (InterruptedException | ExecutionException e) {
                        // Restores the interrupt flag before reporting the failed shutdown.
                        Thread.currentThread().interrupt();
                        throw new JepException(e);
                    }
                }
            }
        }
    }
}
