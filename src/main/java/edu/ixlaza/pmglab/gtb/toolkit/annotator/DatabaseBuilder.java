package edu.ixlaza.pmglab.gtb.toolkit.annotator;

import edu.ixlaza.pmglab.ccf.toolkit.listener.InputListener;
import edu.ixlaza.pmglab.ccf.toolkit.listener.SortListener;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.io.file.LiveFile;

import java.io.File;
import java.io.IOException;
import java.util.function.BiFunction;

/**
 * The two steps shared by the database builders of this package
 * (buildFrom(input).setOutput(output)...build(threads)).
 */
final class DatabaseBuilder {
    private DatabaseBuilder() {
    }

    /**
     * First step: holds the source file until an output path is chosen.
     */
    static class Input<O> {
        final LiveFile input;
        private final BiFunction<LiveFile, File, O> next;

        Input(LiveFile input, BiFunction<LiveFile, File, O> next) {
            this.input = input;
            this.next = next;
        }

        public O setOutput(String output) {
            return next.apply(input, new File(output));
        }

        public O setOutput(File output) {
            return next.apply(input, output);
        }
    }

    /**
     * Second step: holds the input, the output and the resume and silent options.
     */
    static class Output<S extends Output<S>> {
        final LiveFile input;
        final File output;
        /**
         * Resume is on by default: build returns at once when the output file already exists,
         * unless resume(false) is called.
         */
        boolean resume = true;
        boolean silent = false;

        Output(LiveFile input, File output) {
            this.input = input;
            this.output = output;
        }

        /**
         * The cast holds because each subclass names itself as S, so chained calls keep the
         * subclass type and can end with its own build.
         */
        @SuppressWarnings("unchecked")
        public S resume(boolean resume) {
            this.resume = resume;
            return (S) this;
        }

        @SuppressWarnings("unchecked")
        public S silent(boolean silent) {
            this.silent = silent;
            return (S) this;
        }

        /**
         * Sorts the output if needed, then indexes it.
         */
        void sortAndIndex(int threads) throws IOException {
            // With silent on, no listener is attached. The sort writes back to the output file
            // itself.
            GTBSorter sorter = GTBSorter.setInput(output).setListener(silent ? null : new SortListener<>());
            // The sort is skipped when the records are already in order.
            if (!sorter.isOrdered(threads)) {
                sorter.sort(output, threads, false);
            }

            // Indexing must come after the sort, so that it reads the final record order of the
            // output file.
            GTBIndexer.setInput(output).setListener(silent ? null : new InputListener<>("Indexed", "records")).save(threads);
        }
    }
}
