/*
 * Gathers the variant input files into one GTB dataset for the later pipeline tasks. Each input
 * name must end in ".gtb", or a ParameterException stops the task. With more than one input, the
 * files are merged into one GTB file under the output directory; the merge is skipped when the
 * tracker already holds a fingerprint of that output. With a single input, its manager is used as
 * is. A new VariantFileMeta, keeping the reference genome and region filters, is put into the
 * context under "ConvertedOriginalGTBInputVariantFileSet".
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.Variant2Variant;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.list.List;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.executor.track.ITrack;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.io.file.LiveFile;
import edu.ixlaza.pmglab.kgga.command.setting.VariantFileMeta;
import edu.ixlaza.pmglab.kgga.io.InputType;

import java.io.File;
import java.io.IOException;

public class CollectGTBTask implements ITask {
    /**
     * 把发现的 GTB 文件集合为一个 GTB 文件
     */
    VariantFileMeta variantFileMeta;
    final File outputDir;
    int threadNum;

    public CollectGTBTask(VariantFileMeta variantFileMeta, File outputDir, boolean newDir, int threadNum) {
        if (newDir) {
            // The subdirectory is named after the simple class name "CollectGTBTask" and is
            // created before the field is assigned, so outputDir holds the subdirectory.
            outputDir = FileUtils.getSubFile(outputDir, this.getClass().getSimpleName());
            outputDir.mkdirs();
        }

        this.variantFileMeta = variantFileMeta;
        this.outputDir = outputDir;
        this.threadNum = threadNum;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // Managers keep the order of inputFiles, and that order decides which input supplies the
        // header of the merged file.
        List<GTBManager> managers = new List<>();
        ITrack track = context.getTracker();

        for (LiveFile inputFile : variantFileMeta.inputFiles) {
            // The check is on the name suffix only and is case-sensitive, so "x.GTB" is rejected.
            if (inputFile.getName().endsWith(".gtb")) {
                GTBManager manager = new GTBManager(inputFile);
                managers.add(manager);
            } else {
                throw new ParameterException("The function is only support GTB file. The input file \"" + inputFile.getName() + "\" is invalid.");
            }
        }

        // Set after every input has passed the suffix check and before the branch, so it is false
        // whichever path runs.
        context.put("UpdatedBaseVariantSet", false);

        VariantFileMeta processedFileSet;
        // The merge is only needed for two or more inputs; a single GTB is passed on without being
        // copied.
        if (managers.size() > 1) {
            // The merged file is named by finalFileName inside outputDir, so a rerun finds the
            // file written by the earlier run.
            File mergedOutput = FileUtils.getSubFile(this.outputDir, variantFileMeta.finalFileName);

            // 计算的 digest
            String code = digest(variantFileMeta, mergedOutput);
            // 尚未被记录则需要重新运行
            boolean redo = !track.contains(code);
            // The pre-merge digest reads the size and modification time of any file already at the
            // merged path. It only matches a recorded code when that file and the meta hash are
            // unchanged since the last merge.
            if (redo) {
                // 合并文件
                Processor.setInputs(managers.apply(GTBInputOption::new))
                        .setOutput(new GTBOutputOption(mergedOutput), (inputs, output) -> {
                            // 把所有的注释索引都写到一块
                            output.addFields(inputs.fastGet(0).getAllFields());
                            // The fields, meta and individuals of the merged header come from the
                            // first input only; the headers of the other inputs are not added.
                            output.addMeta(inputs.fastGet(0).getMeta());
                            output.addIndividuals(inputs.fastGet(0).getIndividuals());
                        })
                        .bridge(new Variant2Variant())
                        .setListener(new InputOutputListener<>())
                        .submit(threadNum);
                // Recomputed because the merge changed the output's length and lastModified;
                // recording the earlier value would never match on the next run.
                code = digest(variantFileMeta, mergedOutput);
                track.add(getClass().getName(), code);
            }
            // The merged file is reopened, and its path replaces finalFileName in the new meta.
            GTBManager mergedGTB = new GTBManager(mergedOutput);
            processedFileSet = new VariantFileMeta(mergedGTB, InputType.GTB, variantFileMeta.refG, mergedOutput.getPath(), variantFileMeta.includedRegions, variantFileMeta.excludedRegions);
        } else {
            // The original file's manager is reused and finalFileName is kept unchanged.
            processedFileSet = new VariantFileMeta(managers.get(0), InputType.GTB, variantFileMeta.refG, variantFileMeta.finalFileName, variantFileMeta.includedRegions, variantFileMeta.excludedRegions);
        }

        // 将合并后的基础变异文件集合加入到传递区
        context.put("ConvertedOriginalGTBInputVariantFileSet", processedFileSet);
    }

    /**
     * 计算输入输出文件的指纹
     */
    private String digest(VariantFileMeta variantFileMeta, File outputFile) throws IOException {
        // Joins the meta hashCode, canonical path, byte length and modification time with "|". For
        // example, hash 17, path /out/a.gtb, 4096 bytes and time 55 give "17|/out/a.gtb|4096|55".
        // java.io.File reports 0 for the length and time of a missing file.
        StringBuilder sb = new StringBuilder();

        sb.append(variantFileMeta.hashCode())           // 基础变异文件集合
                .append("|")
                .append(outputFile.getCanonicalPath())  // 输出文件名
                .append("|")
                .append(outputFile.length())            // 输出文件大小
                .append("|")
                .append(outputFile.lastModified());  // 输出文件最后一次的修改时间

        return sb.toString();
    }
}
