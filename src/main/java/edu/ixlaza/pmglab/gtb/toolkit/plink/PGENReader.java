/*
 * Reads variants in order from the GTB cache built by PGENFile and, when genotypes are requested,
 * fetches each variant's genotypes from the .pgen by running pgenlib code in a Python interpreter.
 * PyVariable turns each request into Python source text that uses per-reader variable names, so
 * two readers' objects and buffers do not clash. The constructor runs the init script once; read()
 * then takes the cache position of each variant and passes it to pgenlib as the variant index;
 * close() frees the Python objects before closing the interpreter.
 */
package edu.ixlaza.pmglab.gtb.toolkit.plink;

import edu.ixlaza.pmglab.container.indexable.IndexableSet;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.ConstantGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.LitePGENGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.container.PGENGenotypes;
import edu.ixlaza.pmglab.gtb.genome.genotype.counter.ICounter;
import edu.ixlaza.pmglab.pyserve.GlobalPythonInterpreter;

import java.io.IOException;

class PGENReader extends PLINKReader {
    final GlobalPythonInterpreter interp;
    final boolean phased;
    /**
     * Field initializers run after super() returns, so file is already set when its path is taken
     * here.
     */
    final PyVariable variable = new PyVariable(file.getFile());

    public PGENReader(PLINKFile file,
                      boolean loadGenotype) {
        super(file,
                loadGenotype);

        // Without genotypes no interpreter exists, phased stays false and getIndividuals() returns
        // an empty set.
        if (loadGenotype) {
            this.interp = new GlobalPythonInterpreter();
            // The init script opens the pvar and pgen readers, allocates the buffers, and its
            // phase flag is read back as a Boolean.
            this.phased = interp.execAndGet(variable.init(file.numOfIndividuals()),
                    variable.PHASED,
                    Boolean.class);
        } else {
            this.interp = null;
            this.phased = false;
        }
    }

    @Override
    public boolean isPhased() {
        return this.phased;
    }

    @Override
    public IndexableSet<String> getIndividuals() {
        return interp == null ? IndexableSet.EMPTY() : file.getIndividuals();
    }

    @Override
    public Variant read() throws IOException {
        // The position is taken before reader.read() advances it, so it identifies the variant
        // returned on the next line.
        long pointer = reader.tell();
        Variant variant = reader.read();

        if (variant == null) {
            return null;
        }

        if (loadGenotype) {
            // Phased data always reads explicit allele pairs into the int buffer and attaches no
            // counter.
            if (phased) {
                // phased
                variant.setGenotypes(
                        new PGENGenotypes(true,
                                interp.execAndGet(variable.readAlleles(pointer),
                                        variable.INT_BUFF,
                                        int[].class),
                                null)
                );
            } else {
                int numOfAllele = variant.numOfAlleles();
                // Unphased data is counted first; when the counter has size 1, a single genotype
                // (argmax) fills every individual and no per-sample read follows.
                ICounter counter = new PGENCounter(interp.execAndGet(variable.count(pointer, numOfAllele),
                        variable.GT_COUNTER_OUT,
                        int[].class),
                        numOfIndividuals());

                if (counter.size() == 1) {
                    variant.setGenotypes(new ConstantGenotypes(numOfIndividuals(),
                            counter.argmax()));
                } else {
                    // Biallelic sites, or sites whose counts use no allele above index 1, take the
                    // compact one-byte-per-sample read; other sites need the allele-pair int read.
                    if (numOfAllele == 2 || counter.maxAlleleIndex() <= 1) {
                        byte[] returns = interp.execAndGet(variable.read(pointer),
                                variable.BYTE_BUFF,
                                byte[].class);
                        variant.setGenotypes(new LitePGENGenotypes(returns, counter));
                    } else {
                        int[] returns = interp.execAndGet(variable.readAlleles(pointer),
                                variable.INT_BUFF,
                                int[].class);
                        variant.setGenotypes(new PGENGenotypes(false, returns, counter));
                    }
                }
            }
        }
        return variant;
    }

    @Override
    public void seek(long pointer) throws IOException {
        this.reader.seek(pointer);
    }

    @Override
    public PGENReader limit(long min,
                            long max) throws IOException {
        this.reader.limit(min,
                max);
        return this;
    }

    @Override
    public PGENReader limit(LongInterval ranges) throws IOException {
        this.reader.limit(ranges);
        return this;
    }

    @Override
    public synchronized void close() throws IOException {
        // The isClosed check plus synchronized make repeated or concurrent close calls shut the
        // Python side down only once.
        if (!reader.isClosed()) {
            reader.close();
            if (loadGenotype) {
                // The pgenlib readers are closed before the interpreter, since the close script
                // needs it running.
                interp.exec(variable.close());
                interp.close();
            }
        }
    }

    private static class PyVariable {
        final String PATH;
        final String PVAR;
        final String PGEN;
        final String PHASED;
        final String GT_COUNTER;
        final String GT_COUNTER_OUT;
        final String INT_BUFF;
        final String BYTE_BUFF;

        /**
         * One builder shared by all script methods; each clears it first, so every call returns
         * only its own script.
         */
        final StringBuilder cache = new StringBuilder();
        /**
         * Length of the Python counter array as last allocated; 121 equals countSize for 15
         * alleles, so counts up to that size need no regrowth.
         */
        int GT_COUNTER_SIZE = 121;
        final String ID;

        public PyVariable(String path) {
            // Unique suffix for every Python variable name below, so each reader's names are its
            // own.
            this.ID = String.valueOf(GlobalPythonInterpreter.next());
            // escaped for use inside a single-quoted Python string literal
            this.PATH = path == null ? null : path.replace("\\", "\\\\").replace("'", "\\'");
            this.PVAR = "pgenreader_pvar_" + ID;
            this.PGEN = "pgenreader_pgen_" + ID;
            this.PHASED = "pgenreader_phased_" + ID;
            this.GT_COUNTER = "pgenreader_counter_" + ID;
            this.GT_COUNTER_OUT = "pgenreader_counter_out_" + ID;
            this.INT_BUFF = "pgenreader_int_buff_" + ID;
            this.BYTE_BUFF = "pgenreader_byte_buff_" + ID;
        }

        /**
         * Fills the int buffer, sized two entries per sample, with the allele pairs of the given
         * variant.
         */
        public String readAlleles(long pointer) {
            cache.setLength(0);
            cache.append(PGEN)
                    .append(".read_alleles(")
                    .append(pointer)
                    .append(",")
                    .append(INT_BUFF)
                    .append(")");
            return cache.toString();
        }

        /**
         * Fills the one-byte-per-sample buffer for the given variant.
         */
        public String read(long pointer) {
            cache.setLength(0);
            cache.append(PGEN)
                    .append(".read(")
                    .append(pointer)
                    .append(",")
                    .append(BYTE_BUFF)
                    .append(")");
            return cache.toString();
        }

        public String count(long pointer,
                            int numOfAllele) {
            // One slot plus n(n+1)/2 genotype combinations of n alleles; e.g. 2 alleles give 4 and
            // 3 alleles give 7.
            int countSize = 1 + (numOfAllele * (numOfAllele + 1)) / 2;
            cache.setLength(0);
            // The emitted Python line keeps the existing array when it is long enough and
            // otherwise replaces it with a larger zeroed one, while the Java size is raised so the
            // same growth is not emitted again.
            if (countSize > GT_COUNTER_SIZE) {
                // grow the GT_COUNTER buffer when it is too small
                cache.append(GT_COUNTER)
                        .append("=")
                        .append(GT_COUNTER)
                        .append(" if len(")
                        .append(GT_COUNTER)
                        .append(")>=")
                        .append(countSize)
                        .append(" else np.zeros(")
                        .append(countSize)
                        .append(",np.uint32)\n");
                GT_COUNTER_SIZE = countSize;
            }

            cache.append(PGEN)
                    .append(".count(")
                    .append(pointer)
                    .append(",")
                    .append(GT_COUNTER)
                    .append(",allele_idx=None)\n");
            // Only the first countSize entries are copied out, so leftover counts from a larger
            // earlier array never reach the Java counter.
            cache.append(GT_COUNTER_OUT)
                    .append("=list(")
                    .append(GT_COUNTER)
                    .append("[:")
                    .append(countSize)
                    .append("])");
            return cache.toString();
        }

        /**
         * Order matters: the pvar reader is built before it is passed to PgenReader, the phase
         * flag is read from PGEN, and both buffers are sized from the reader's sample count.
         */
        public String init(int size) {
            cache.setLength(0);
            cache.append("import pgenlib\nimport numpy as np\n");
            cache.append(PVAR)
                    .append("=pgenlib.PvarReader('")
                    .append(PATH)
                    .append(".pvar'.encode('utf-8'))\n");
            // create the instance of PGenReader for a given individual number
            cache.append(PGEN)
                    .append("=pgenlib.PgenReader('")
                    .append(PATH)
                    .append(".pgen'.encode('utf-8'),pvar=")
                    .append(PVAR)
                    .append(",raw_sample_ct=")
                    .append(size)
                    .append(")\n");
            cache.append(PHASED)
                    .append("=")
                    .append(PGEN)
                    .append(".hardcall_phase_present()\n");
            cache.append(GT_COUNTER)
                    .append("=np.zeros(")
                    .append(GT_COUNTER_SIZE)
                    .append(",np.uint32)\n");
            cache.append(INT_BUFF)
                    .append("=np.empty(")
                    .append(PGEN)
                    .append(".get_raw_sample_ct()*2,np.int32)\n");
            cache.append(BYTE_BUFF)
                    .append("=np.empty(")
                    .append(PGEN)
                    .append(".get_raw_sample_ct(),np.int8)");
            return cache.toString();
        }

        /**
         * Closes PGEN before PVAR, the reverse of the order in which init opened them.
         */
        public String close() {
            cache.setLength(0);
            cache.append(PGEN)
                    .append(".close()\n");
            cache.append(PVAR)
                    .append(".close()");

            return cache.toString();
        }
    }
}
