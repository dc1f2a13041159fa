package edu.ixlaza.pmglab.ccf.toolkit.listener;

/**
 * Receives the progress of a sort: first the records are indexed (crude index), then written in
 * order. crudeIndex and sort may be called from several threads at once.
 *
 * @param <I> input type
 * @param <O> output type
 */
public interface ISortListener<I, O> {
    /**
     * A listener that does nothing.
     */
    @SuppressWarnings("rawtypes")
    ISortListener EMPTY = new ISortListener() {
        // EMPTY is a raw type and ignores every call; callers assign it with an unchecked cast.
        @Override
        public void startCrudeIndex(Object input) {
        }

        @Override
        public void crudeIndex(Object input, long records) {
        }

        @Override
        public void stopCrudeIndex(Object input) {
        }

        @Override
        public void startSort(Object input, Object output) {
        }

        @Override
        public void sort(Object input, Object output, long records) {
        }

        @Override
        public void stopSort(Object input, Object output) {
        }
    };

    /**
     * SortListener keeps one bar for both phases, so stopCrudeIndex must come before startSort.
     */
    void startCrudeIndex(I input);

    /**
     * @param records number of records just indexed
     */
    void crudeIndex(I input, long records);

    void stopCrudeIndex(I input);

    /**
     * Called after indexing has ended; records written are reported through sort.
     */
    void startSort(I input, O output);

    /**
     * @param records number of records just written
     */
    void sort(I input, O output, long records);

    void stopSort(I input, O output);
}
