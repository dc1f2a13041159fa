/*
 * Runs a record conversion built in steps: setInput or setInputs, then setOutput, then bridge,
 * then submit. submit runs the optional initializer on the output and splits every input into
 * reader parts. Each part gets its own task and a writer part with the same index. Each task reads
 * its part, passes every record with its pointer to the converter and writes every result. Counts
 * are summed as each task ends and reported to the listener when all are done.
 */
package edu.ixlaza.pmglab.ccf.toolkit;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.ccf.toolkit.converter.IConverter;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.InputOption;
import edu.ixlaza.pmglab.ccf.toolkit.input.InputProducer;
import edu.ixlaza.pmglab.ccf.toolkit.listener.IListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputConsumer;
import edu.ixlaza.pmglab.ccf.toolkit.output.OutputOption;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.ThreadQueue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads the records of one or more inputs, converts them and writes the results to an output:
 * setInput(s), then setOutput, then bridge with a converter, then submit. Every input is split
 * into parts read by parallel threads; the output has one part per input part, so the output
 * keeps the order of the inputs and of their parts.
 */
public class Processor {
    private Processor() {
        // Throwing here also blocks creating an instance through reflection.
        throw new UnsupportedOperationException("Cannot instantiate utility class");
    }

    public static <I, IO extends InputOption<I, ?, ?>> InputSetting<I, IO> setInput(IO input) {
        return new InputSetting<>(List.singleton(input));
    }

    public static <I, IO extends InputOption<I, ?, ?>> InputSetting<I, IO> setInputs(List<IO> inputs) {
        return new InputSetting<>(inputs);
    }

    /**
     * Prepares the output from the inputs before any record is read, e.g. by copying fields and
     * meta.
     */
    @FunctionalInterface
    public interface Initializer<IO, OO> {
        void initialize(List<IO> inputs, OO output) throws IOException;
    }

    public static class InputSetting<I, IO extends InputOption<I, ?, ?>> {
        final List<IO> inputs;

        private InputSetting(List<IO> inputs) {
            this.inputs = inputs;
        }

        public <O, OO extends OutputOption<O, ?>> OutputSetting<I, IO, O, OO> setOutput(OO output) {
            // A null initializer makes submit skip the initialization step.
            return new OutputSetting<>(inputs, output, null);
        }

        public <O, OO extends OutputOption<O, ?>> OutputSetting<I, IO, O, OO> setOutput(OO output, Initializer<IO, OO> initializer) {
            return new OutputSetting<>(inputs, output, initializer);
        }
    }

    public static class OutputSetting<I, IO extends InputOption<I, ?, ?>, O, OO extends OutputOption<O, ?>> {
        final List<IO> inputs;
        final OO output;
        final Initializer<IO, OO> initializer;

        private OutputSetting(List<IO> inputs, OO output, Initializer<IO, OO> initializer) {
            this.inputs = inputs;
            this.output = output;
            this.initializer = initializer;
        }

        public BridgeSetting<I, IO, O, OO> bridge(IConverter<? super I, ? super IO, ? extends O, ? super OO> converter) {
            return new BridgeSetting<>(this, converter);
        }

        public BridgeSetting<I, IO, O, OO> bridge(ILiteConverter<? super I, ? extends O> converter) {
            // A lite converter sees only the record; its result is wrapped in a one-item list, and
            // null stays null, so nothing is written.
            return new BridgeSetting<>(this, (input, inputOption, pointer, outputOption) -> {
                O record = converter.converter(input);
                return record == null ? null : List.singleton(record);
            });
        }
    }

    public static class BridgeSetting<I, IO extends InputOption<I, ?, ?>, O, OO extends OutputOption<O, ?>> {
        final OutputSetting<I, IO, O, OO> setting;
        final IConverter<? super I, ? super IO, ? extends O, ? super OO> converter;
        IListener<List<IO>, OO> listener = IListener.EMPTY;

        private BridgeSetting(OutputSetting<I, IO, O, OO> setting, IConverter<? super I, ? super IO, ? extends O, ? super OO> converter) {
            this.setting = setting;
            this.converter = converter;
        }

        /**
         * Null sets a listener that does nothing.
         */
        @SuppressWarnings("unchecked")
        public BridgeSetting<I, IO, O, OO> setListener(IListener<List<IO>, OO> listener) {
            this.listener = listener == null ? IListener.EMPTY : listener;
            return this;
        }

        /**
         * Runs the conversion with the given number of threads and closes the output.
         */
        public void submit(int threads) throws IOException {
            threads = RuntimeProperty.verifyThreads(threads);
            List<IO> inputs = setting.inputs;
            OO output = setting.output;

            // Runs before any reader or writer is opened, so changes it makes to the output are in
            // place when getWriters is called.
            if (setting.initializer != null) {
                setting.initializer.initialize(inputs, output);
            }

            // owners and producers are parallel lists, where entry i is a reader part and the
            // input it came from. If two inputs give three parts each, there are six entries, and
            // entry 4 is the second part of the second input.
            List<IO> owners = new List<>();
            List<InputProducer<I>> producers = new List<>();
            for (IO input : inputs) {
                for (InputProducer<I> producer : input.getReaders(threads)) {
                    owners.add(input);
                    producers.add(producer);
                }
            }

            AtomicLong reads = new AtomicLong();
            AtomicLong writes = new AtomicLong();
            // There is one writer part per reader part, not per thread, so the output keeps input
            // order even when there are more parts than threads.
            OutputConsumer<O> writer = output.getWriters(producers.size());
            listener.start(inputs, output);

            try (ThreadQueue queue = new ThreadQueue(threads)) {
                for (int i = 0; i < producers.size(); i++) {
                    final int index = i;
                    queue.addTask((status, context) -> {
                        IO input = owners.get(index);
                        long read = 0;
                        // Counts are kept per task and added to the shared atomics once at the
                        // end, so the record loop updates no shared counter.
                        long write = 0;

                        try (InputProducer<I> producer = producers.get(index)) {
                            I record;
                            while ((record = producer.read()) != null) {
                                // The position is read after the record, so the pointer given to
                                // the converter is one less, e.g. a position of 1 gives pointer 0;
                                // a negative position gives -1.
                                long tell = producer.tell();
                                Iterable<? extends O> results = converter.converter(record, input, tell < 0 ? -1 : tell - 1, output);

                                int written = 0;
                                if (results != null) {
                                    for (O result : results) {
                                        written += writer.write(index, result);
                                    }
                                }

                                read++;
                                write += written;
                                // The listener is called from every task at once, once per record,
                                // with the number of results written for that record.
                                listener.step(inputs, output, 1, written);
                            }
                        }

                        // Runs after the try block above has closed the producer.
                        writer.finish(index);
                        reads.addAndGet(read);
                        writes.addAndGet(write);
                    });
                }
            }

            writer.close();
            // The totals passed to stop are the sums of every task's reads and writes.
            listener.stop(inputs, output, reads.get(), writes.get());
        }
    }
}
