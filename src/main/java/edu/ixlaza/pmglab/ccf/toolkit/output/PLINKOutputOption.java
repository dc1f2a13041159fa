/*
 * Configures a PLINK output of variants and hands out its part writers. The constructor requires
 * both a path and a PLINK type. setIndividuals replaces the set of individuals. getWriters opens a
 * PLINKWriter over at least one part and wraps it so that each variant first passes the inherited
 * filters. finish and close go straight to that writer.
 */
package edu.ixlaza.pmglab.ccf.toolkit.output;

import edu.ixlaza.pmglab.ccf.meta.ICCFMeta;
import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKType;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKWriter;

import java.io.IOException;

/**
 * A PLINK output (BED/BIM/FAM or PGEN/PVAR/PSAM, by type) of variants with the genotypes of the
 * given individuals. The path is the file name without the PLINK extensions.
 */
public class PLINKOutputOption extends FilteredOutputOption<Variant, String, PLINKOutputOption> {
    final String output;
    final PLINKType type;
    /**
     * Emptied and refilled by each setIndividuals call; getWriters hands it to the writer through
     * asUnmodifiable.
     */
    final IndexableSet<String> individuals = new LinkedSet<>();

    public PLINKOutputOption(String output, PLINKType type) {
        if (output == null || type == null) {
            throw new IllegalArgumentException("Illegal PLINK output: " + output + " (" + type + ")");
        }

        this.output = output;
        this.type = type;
    }

    public PLINKOutputOption setIndividuals(Iterable<String> individuals) {
        // Clearing first means that passing null leaves no individuals rather than keeping the old
        // ones.
        this.individuals.clear();

        if (individuals != null) {
            for (String individual : individuals) {
                this.individuals.add(individual);
            }
        }

        return this;
    }

    @Override
    public String getFile() {
        return output;
    }

    @Override
    public Iterable<String> getAllFields() {
        // An empty field list: this output writes variants rather than records of named fields.
        return List.EMPTY();
    }

    @Override
    public OutputConsumer<Variant> getWriters(int nParts) throws IOException {
        // A part count of zero or less becomes one; for example, nParts 0 gives 1 part, and
        // numOfParts reports the same value.
        int parts = Math.max(1, nParts);
        // The writer is given empty metadata.
        PLINKWriter writers = PLINKWriter.instanceOf(output, type, parts, individuals.asUnmodifiable(), ICCFMeta.EMPTY);

        return new OutputConsumer<Variant>() {
            @Override
            public int write(int index, Variant input) throws IOException {
                // Null or filtered-out variants are dropped and counted as 0 records written; each
                // accepted variant counts as exactly 1.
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
                return parts;
            }

            @Override
            public void close() throws IOException {
                writers.close();
            }
        };
    }
}
