/*
 * Configures a VCF output of variants around a VCFWriter builder and hands out its part writers.
 * The constructor rejects a null file and starts the builder. setIndividuals passes the
 * individuals on to that builder, and getWriters builds a writer with the requested number of
 * parts. Each variant must pass the inherited filters before it is written. The part count is read
 * back from the writer, and close is guarded against being called twice.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.vcf.VCFWriter;

import java.io.File;
import java.io.IOException;

/**
 * A VCF output of variants with the genotypes of the given individuals.
 */
public class VCFOutputOption extends FilteredOutputOption<Variant, String, VCFOutputOption> {
    /**
     * Holds the target file and the individuals until getWriters builds a writer from it.
     */
    final VCFWriter.Builder output;

    public VCFOutputOption(String output) {
        this(new File(output));
    }

    public VCFOutputOption(File output) {
        if (output == null) {
            throw new IllegalArgumentException("Illegal file path: null");
        }

        // The file is checked for null first, so getFile can always return a path.
        this.output = VCFWriter.setOutput(output);
    }

    public VCFOutputOption setIndividuals(Iterable<String> individuals) {
        output.setIndividuals(individuals);
        return this;
    }

    @Override
    public String getFile() {
        return output.getFile().getPath();
    }

    @Override
    public Iterable<String> getAllFields() {
        return List.EMPTY();
    }

    @Override
    public OutputConsumer<Variant> getWriters(int nParts) throws IOException {
        // The builder stays with this option, so each call to getWriters builds a separate writer.
        VCFWriter writers = output.instance(nParts);

        return new OutputConsumer<Variant>() {
            @Override
            public int write(int index, Variant input) throws IOException {
                // Null or filtered-out variants are dropped and counted as 0 records written; each
                // accepted variant counts as 1.
                if (!accepts(input)) {
                    return 0;
                }

                writers.write(index, input);
                return 1;
            }

            @Override
            public void finish(int index) throws IOException {
                writers.finish(index);
            }

            @Override
            public int numOfParts() {
                // The count comes from the writer rather than from nParts.
                return writers.numOfParts();
            }

            // Synchronized together with the isClosed check, so when two threads close at the same
            // time writers.close runs only once.
            @Override
            public synchronized void close() throws IOException {
                if (!writers.isClosed()) {
                    writers.close();
                }
            }
        };
    }
}
