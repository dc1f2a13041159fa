package edu.ixlaza.pmglab.ccf.toolkit.listener;

/**
 * Receives the progress of a task that reads records from an input and writes records to an
 * output. step may be called from several threads at once.
 *
 * @param <I> input type
 * @param <O> output type
 */
public interface IListener<I, O> {
    /**
     * A listener that does nothing.
     */
    @SuppressWarnings("rawtypes")
    IListener EMPTY = new IListener() {
        // EMPTY is a raw type and ignores every call; callers assign it with an unchecked cast.
        @Override
        public void start(Object input, Object output) {
        }

        @Override
        public void step(Object input, Object output, long inputs, long outputs) {
        }

        @Override
        public void stop(Object input, Object output, long inputs, long outputs) {
        }
    };

    /**
     * The listeners in this package create their progress bar here, so start must come before step
     * and stop.
     */
    void start(I input, O output);

    /**
     * @param inputs  number of records just read
     * @param outputs number of records just written
     */
    void step(I input, O output, long inputs, long outputs);

    /**
     * @param inputs  total number of records read
     * @param outputs total number of records written
     */
    void stop(I input, O output, long inputs, long outputs);
}
