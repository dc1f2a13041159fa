/*
 * Converts a VCF file to GTB in-process through the GBC toolkit, rather than through a shell
 * command. isFinish treats the task as complete as soon as the output path exists.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.easytools.ValueUtils;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gbc.toolkit.VCF2GTB;
import edu.ixlaza.pmglab.gbc.toolkit.vcf.qualitycontrol.variant.VariantANController;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.io.IOException;

class VCF2GTBTask implements ITask {
    final String inputName;
    final String outputName;
    final int threads;

    public VCF2GTBTask(String inputName, String outputName, int threads) {
        this.inputName = inputName;
        this.outputName = outputName;
        // The requested count goes through ValueUtils.valueOf with bounds 1 and 10 before being
        // stored. The stored value is what both getThreads and the converter use.
        this.threads = ValueUtils.valueOf(threads, 1, 10);
    }

    @Override
    public int getThreads() {
        return threads;
    }

    @Override
    public String toString() {
        return "Convert the final VCF to GTB format (a highly compressed binary file format with " +
                "fast genotype access)";
    }

    @Override
    public void execute(Status status, Context context) throws Error, IOException {
        // Before convert() runs, the stored thread count is applied and a variant filter on AN is
        // attached. The filter is built on an interval whose lower end is 1 and whose upper end is
        // null.
        VCF2GTB.of(inputName, outputName)
                .setThreads(threads)
                .addVariantFilter(new VariantANController(new Interval<>(1, null)))
                .convert();
    }

    @Override
    public boolean isFinish(Status status, Context context) {
        // Completion depends only on the output path existing; the input file is not checked.
        return Path.exists(outputName);
    }
}
