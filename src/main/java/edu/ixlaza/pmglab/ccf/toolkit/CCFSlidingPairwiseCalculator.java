package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.CCFReader;
import edu.ixlaza.pmglab.ccf.IReaderOption;
import edu.ixlaza.pmglab.ccf.record.BoxRecord;
import edu.ixlaza.pmglab.ccf.record.IRecord;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputConsumer;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputOption;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;

import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Calculates a value for every pair of items that share a sliding window. The records of a CCF
 * table are read in order and loaded as items; each item is paired with every later item for
 * which the window condition holds (the condition must stay false for all later items once it is
 * false, as for positions on a sorted genome). Each non-null result of the calculation is written
 * to the output. Items are given to init when loaded and to destroy after their last pair.
 *
 * @param <V> item type
 */
public class CCFSlidingPairwiseCalculator<V> {
    /**
     * Number of items whose pairs are calculated together, per thread.
     */
    private static final int BATCH_SIZE = 1024;

    final IReaderOption<?> input;
    final Function<BoxRecord, List<V>> loader;
    BiFunction<V, V, IRecord> calculator;
    OutputOption<IRecord, ?> output;
    /**
     * With the default window, no item is ever paired, so each item is complete as soon as a later
     * item is loaded.
     */
    BiPredicate<V, V> window = (item1, item2) -> false;
    Consumer<V> init = item -> {
    };
    Consumer<V> destroy = item -> {
    };
    IListener<IReaderOption<?>, OutputOption<IRecord, ?>> listener = IListener.EMPTY;

    private CCFSlidingPairwiseCalculator(IReaderOption<?> input, Function<BoxRecord, List<V>> loader) {
        this.input = input;
        this.loader = loader;
    }

    /**
     * @param input  the table and the fields to load
     * @param loader turns a record into items; null or empty loads nothing
     */
    public static <V> CCFSlidingPairwiseCalculator<V> setInput(IReaderOption<?> input, Function<BoxRecord, List<V>> loader) {
        return new CCFSlidingPairwiseCalculator<>(input, loader);
    }

    /**
     * @param calculator the result of a pair; null writes nothing. It is called from several
     *                   threads at once.
     */
    public CCFSlidingPairwiseCalculator<V> calculate(BiFunction<V, V, IRecord> calculator) {
        this.calculator = calculator;
        return this;
    }

    public CCFSlidingPairwiseCalculator<V> setOutput(OutputOption<IRecord, ?> output) {
        this.output = output;
        return this;
    }

    /**
     * @param window whether an item and a later item share a window
     */
    public CCFSlidingPairwiseCalculator<V> makeWindowsIf(BiPredicate<V, V> window) {
        this.window = window;
        return this;
    }

    public CCFSlidingPairwiseCalculator<V> init(Consumer<V> init) {
        this.init = init;
        return this;
    }

    public CCFSlidingPairwiseCalculator<V> destroy(Consumer<V> destroy) {
        this.destroy = destroy;
        return this;
    }

    /**
     * Null sets a listener that does nothing.
     */
    @SuppressWarnings("unchecked")
    public CCFSlidingPairwiseCalculator<V> setListener(IListener<IReaderOption<?>, OutputOption<IRecord, ?>> listener) {
        this.listener = listener == null ? IListener.EMPTY : listener;
        return this;
    }

    public void submit(int threads) throws IOException {
        threads = RuntimeProperty.verifyThreads(threads);
        OutputConsumer<IRecord> writer = output.getWriters(threads);
        List<V> items = new List<>();
        long reads = 0;
        // Each thread adds only to its own slot, so no lock is needed. The slots are summed after
        // all tasks finish.
        long[] writes = new long[threads];

        listener.start(input, output);
        try (CCFReader reader = new CCFReader(input); ThreadQueue queue = new ThreadQueue(threads)) {
            BoxRecord record = reader.getRecord();

            while (reader.read(record)) {
                reads++;
                // One record has been read and nothing has been written for it yet.
                listener.step(input, output, 1, 0);
                List<V> loaded = loader.apply(record);

                // A null result from the loader adds no items for this record.
                if (loaded != null) {
                    for (V item : loaded) {
                        init.accept(item);
                        items.add(item);
                    }
                }

                // items before the first one still in the window of the last item have all pairs
                int complete = 0;
                V last = items.size() == 0 ? null : items.fastGet(items.size() - 1);
                // The scan stops at the first item still in the window of the last item and never
                // reaches the last item itself. This relies on the window condition staying false
                // once it becomes false. For example, with A, B, C, D where window(A, D) is false
                // and window(B, D) is true, complete is 1, so only A is finished.
                while (complete < items.size() - 1 && !window.test(items.fastGet(complete), last)) {
                    complete++;
                }

                // Pairs are calculated only once enough items are complete. With 4 threads, that
                // is at least 1024 × 4 = 4096 items. Until then, every item stays in memory.
                if (complete >= BATCH_SIZE * threads) {
                    calculate(items, complete, threads, writer, writes, queue);
                }
            }

            // After the last record, no new item can arrive, so every remaining item is complete.
            calculate(items, items.size(), threads, writer, writes, queue);

            // Every writer part is finished before the writer is closed, which happens after the
            // reader and queue are closed.
            for (int i = 0; i < threads; i++) {
                writer.finish(i);
            }
        }

        writer.close();

        long total = 0;
        for (long write : writes) {
            total += write;
        }
        listener.stop(input, output, reads, total);
    }

    /**
     * Calculates the pairs of the first count items, split among the threads, then destroys and
     * drops these items.
     */
    private void calculate(List<V> items, int count, int threads, OutputConsumer<IRecord> writer, long[] writes, ThreadQueue queue) throws IOException {
        if (count == 0) {
            return;
        }

        // This is ceiling division. For example, count 10 with 4 threads gives step 3 and the
        // parts 0–3, 3–6, 6–9 and 9–10.
        int step = (count + threads - 1) / threads;
        for (int t = 0; t < threads; t++) {
            final int part = t;
            final int start = t * step;
            final int end = Math.min(count, start + step);

            // When count is smaller than threads, the later parts are empty. For example, count 2
            // with 4 threads gives step 1, and t = 2 stops the loop.
            if (start >= end) {
                break;
            }

            queue.addTask((status, context) -> {
                for (int i = start; i < end; i++) {
                    V item = items.fastGet(i);

                    // Partners may lie beyond count among items that are not yet complete. The
                    // list is not changed until await returns, so every task reads the same items.
                    for (int j = i + 1; j < items.size(); j++) {
                        V other = items.fastGet(j);
                        if (!window.test(item, other)) {
                            // Because the window condition stays false once it is false, no later
                            // item can pair with this one.
                            break;
                        }

                        IRecord result = calculator.apply(item, other);
                        if (result != null) {
                            // The count written is added to this part's slot and also reported to
                            // the listener from the worker thread.
                            int written = writer.write(part, result);
                            writes[part] += written;
                            listener.step(input, output, 0, written);
                        }
                    }
                }
            });
        }

        // Items may be destroyed and removed only after every task has stopped reading them.
        queue.await();

        for (int i = 0; i < count; i++) {
            // Items are destroyed in load order. popFirst removes from the front, so the items
            // that are not yet complete move down to index 0.
            destroy.accept(items.popFirst());
        }
    }
}
