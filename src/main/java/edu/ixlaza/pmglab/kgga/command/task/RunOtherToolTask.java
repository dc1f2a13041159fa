/*
 * Runs PLINK, GCTA and PLINK2 as shell commands on the genotype files whose path is the annotation
 * output file's path without its extension. Each tool runs only when its ToolOptionsSet in
 * GeneralIOOptions is non-null, in the order PLINK, GCTA, PLINK2. The context tracker keeps a
 * digest of the input manager and the output file. When the output exists and that digest is
 * already recorded, nothing runs; after a run, the digest is recorded under the class name.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.command.setting.ToolOptionsSet;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;
import edu.ixlaza.pmglab.utils.ShellUtils;

import java.io.File;
import java.io.IOException;

public class RunOtherToolTask implements ITask {
    /**
     * The annotation output file in the workspace; its prefix serves as both --bfile or --pfile
     * and --out for every tool.
     */
    final File outputFile;
    /**
     * Decides whether PLINK2 is given --bfile or --pfile.
     */
    InputType format;

    ToolOptionsSet plinkOptionsSet;
    ToolOptionsSet gctaOptionsSet;
    ToolOptionsSet plink2OptionsSet;

    String[] otherOutputFields;

    GeneralIOOptions inputsOptions;

    public RunOtherToolTask(GeneralIOOptions inputsOptions, File workSpace) {
        this.outputFile = FileUtils.getSubFile(workSpace, InputOutputFileSet.getAnnotationFileName());
        this.format = inputsOptions.outputGtyFormat;

        this.inputsOptions = inputsOptions;

        plinkOptionsSet = inputsOptions.plinkOptionsSet;
        plink2OptionsSet = inputsOptions.plink2OptionsSet;
        gctaOptionsSet = inputsOptions.gctaOptionsSet;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        ITrack track = context.getTracker();
        GTBManager inputManager = new GTBManager((File) context.cast("AnnotationBaseVariantSet"));

        // strip the four-character file extension to get the tools' file prefix
        String outputPath = outputFile.getCanonicalPath();
        outputPath = outputPath.substring(0, outputPath.length() - 4);
        // The task reruns when the output is missing or its digest is not tracked. Because the
        // digest includes size and modification time, a changed output file also triggers a rerun.
        if (!outputFile.exists() || !track.contains(digest(inputManager, outputFile))) {
            // An empty variant set returns before any digest is recorded, so the next run checks
            // again.
            if (inputManager.numOfVariants() == 0L) {
                SetupApplication.GlobalLogger.info("No variants are retained for output finally!");
                return;
            }

            // The genotype files are those the annotation base points to.
            for (String gtyFilePath : inputManager.getMeta().get("SOURCE@FILE_ID").apply(meta -> (String) meta.getValue())) {
                new GTBManager(gtyFilePath);
            }

            if (plinkOptionsSet != null) {
                // Options are appended verbatim at the end, e.g. "/opt/plink --bfile /w/ann --out
                // /w/ann --freq".
                String cmd = plinkOptionsSet.getAppPath() + " --bfile " + outputPath + " --out " + outputPath + " " + plinkOptionsSet.getOptions();
                ShellUtils.execute(cmd);
            }

            if (gctaOptionsSet != null) {
                String cmd = gctaOptionsSet.getAppPath() + " --bfile " + outputPath + " --out " + outputPath + " " + gctaOptionsSet.getOptions();
                ShellUtils.execute(cmd);
            }

            if (plink2OptionsSet != null) {
                // PLINK2 reads the genotypes in the format written for it (pfile by default, or
                // bfile), while PLINK and GCTA read the bfile format.
                String cmd = plink2OptionsSet.getAppPath() + (format == InputType.PLINK_BED ? " --bfile " : " --pfile ") + outputPath + " --out " + outputPath + " " + plink2OptionsSet.getOptions();
                ShellUtils.execute(cmd);
            }
            // The digest is recomputed after the tools have run, so it reflects the output file's
            // state at that point.
            track.add(this.getClass().getName(), digest(inputManager, outputFile));
        }
    }

    /**
     * Joins the manager's hashCode with the output file's canonical path, length and modification
     * time, separated by "|".
     */
    private String digest(GTBManager inputManager, File outputFile) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(inputManager.hashCode()).append("|");
        stringBuilder.append(outputFile.getCanonicalPath()).append("|");
        stringBuilder.append(outputFile.length()).append("|");
        stringBuilder.append(outputFile.lastModified());
        return stringBuilder.toString();
    }
}
