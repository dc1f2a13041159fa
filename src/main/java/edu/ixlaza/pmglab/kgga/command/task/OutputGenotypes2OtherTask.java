/*
 * Writes the annotated variant set's genotypes as GTB, VCF.gz, PLINK BED or PLINK PGEN, and skips
 * the work when the global task tracker already holds a completed result whose file still exists.
 * execute builds a tracker key from the class name, the input manager's hash code and digest(). It
 * derives the output names from the annotation file path and then streams the annotated variants
 * through a Processor. Each variant carries only a source file id and a record pointer, so a
 * converter on each worker thread uses its own ThreadReader to seek into the source GTB and copy
 * the genotypes over. Readers are closed after the run, and GTB output is then sorted and indexed
 * as needed; completion is recorded with the format-specific file path only after all of this
 * finishes.
 */
package edu.ixlaza.pmglab.kgga.command.task;

import edu.ixlaza.pmglab.ccf.toolkit.Processor;
import edu.ixlaza.pmglab.ccf.toolkit.converter.ILiteConverter;
import edu.ixlaza.pmglab.ccf.toolkit.input.GTBInputOption;
import edu.ixlaza.pmglab.ccf.toolkit.listener.InputOutputListener;
import edu.ixlaza.pmglab.ccf.toolkit.output.GTBOutputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.PLINKOutputOption;
import edu.ixlaza.pmglab.ccf.toolkit.output.VCFOutputOption;
import edu.ixlaza.pmglab.container.Individuals;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Status;
import edu.ixlaza.pmglab.gtb.GTBManager;
import edu.ixlaza.pmglab.gtb.GTBReader;
import edu.ixlaza.pmglab.gtb.GTBReaderOption;
import edu.ixlaza.pmglab.gtb.genome.Variant;
import edu.ixlaza.pmglab.gtb.toolkit.GTBIndexer;
import edu.ixlaza.pmglab.gtb.toolkit.GTBSorter;
import edu.ixlaza.pmglab.gtb.toolkit.plink.PLINKType;
import edu.ixlaza.pmglab.io.FileUtils;
import edu.ixlaza.pmglab.kgga.command.SetupApplication;
import edu.ixlaza.pmglab.kgga.command.TaskTracker;
import edu.ixlaza.pmglab.kgga.command.pipeline.GeneralIOOptions;
import edu.ixlaza.pmglab.kgga.io.GlobalPedIndividuals;
import edu.ixlaza.pmglab.kgga.io.InputOutputFileSet;
import edu.ixlaza.pmglab.kgga.io.InputType;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class OutputGenotypes2OtherTask implements ITask {
    /**
     * Starts as the annotation file in the workspace, and execute replaces it with the tracker's
     * recorded file when there is one. Its original path, minus the last four characters, is the
     * base for every output name, and that base is taken before any replacement.
     */
    File outputFile;
    /**
     * Chooses both the suffix recorded as the task output and which writer branch runs, and it is
     * also part of the tracker digest.
     */
    InputType format;
    String[] otherOutputFields;
    /**
     * Supplies the thread count passed to every Processor run and to GTB sorting and indexing.
     */
    GeneralIOOptions inputsOptions;

    public OutputGenotypes2OtherTask(GeneralIOOptions inputsOptions, File workSpace) {
        this.outputFile = FileUtils.getSubFile(workSpace, InputOutputFileSet.getAnnotationFileName());
        this.format = inputsOptions.outputGtyFormat;
        this.inputsOptions = inputsOptions;
    }

    @Override
    public void execute(Status status, Context context) throws Exception, Error {
        // The context must hold a File under this key, set by an earlier step. Its GTB is the
        // annotated variant set whose variant count and hash code feed the checks below.
        GTBManager inputManager = new GTBManager((File) context.cast("AnnotationBaseVariantSet"));
        String outputPath = outputFile.getCanonicalPath();
        // Four characters are dropped whatever they are, so /w/anno.gtb becomes /w/anno; each
        // format's own suffix is appended later.
        outputPath = outputPath.substring(0, outputPath.length() - 4); // strip the file extension

        // check existing task
        TaskTracker.TaskResult completeTaskResult = new TaskTracker.TaskResult(getClass().getName(),
                String.valueOf(inputManager.hashCode()),
                digest());
        // Returns the recorded output file when a completion with the same class name, input hash
        // and digest exists, and empty otherwise.
        Optional<File> outputPathOpt = SetupApplication.GlobalTaskTracker.checkTask(completeTaskResult);
        // Pointing outputFile at the recorded file makes the exists check below test the earlier
        // output instead of the annotation file.
        outputPathOpt.ifPresent(file -> outputFile = file);

        // 定义最终输出文件
        String outputFormatedFilePath = outputPath;
        // This path is what gets recorded as the task output. For PLINK it carries the .bed or
        // .pgen suffix, while the PLINK writers below are handed the bare base path.
        switch (format) {
            case GTB:
                outputFormatedFilePath = outputPath + ".gtb";
                break;
            case VCF:
                outputFormatedFilePath = outputPath + ".vcf.gz";
                break;
            case PLINK_BED:
                outputFormatedFilePath = outputPath + ".bed";
                break;
            case PLINK_PGEN:
                outputFormatedFilePath = outputPath + ".pgen";
                break;
            default:
                break;
        }

        // output result and record completion
        if (!outputFile.exists() || !outputPathOpt.isPresent()) {
            // Reached when no completion was recorded for this key or the recorded file is gone.
            // An empty set returns before anything is recorded, so a later run checks again.
            if (inputManager.numOfVariants() == 0) {
                SetupApplication.GlobalLogger.info("No variants are retained for output finally!");
                return;
            }

            // Every branch writes this same subject UID list, and its size is reported in the
            // final log line.
            Individuals allIndividuals = GlobalPedIndividuals.getIndividuals();
            // Keyed by worker thread id, so each thread reuses its own readers. A GTBReader is
            // positioned by seek and then read, and sharing one across threads could interleave
            // those two calls.
            TLongObjectHashMap<ThreadReader> gtyReaders = new TLongObjectHashMap<>(); // 所有的reader对象

            // 不同的format执行不同的处理
            switch (format) {
                case GTB:
                    outputPath += ".gtb";
                    // The two SOURCE@ fields are requested so each streamed variant carries the
                    // source file id and record pointer the converter needs. The header step
                    // copies fields, metadata and individuals from the first input into the GTB
                    // output.
                    Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, false, true).addFields("SOURCE@FILE_ID").addFields("SOURCE@FILE_POINTER")))
                            .setOutput(new GTBOutputOption(outputPath).setIndividuals(allIndividuals.getUIDs()),
                                    (inputs, output) -> {
                                        // 合并表头完成场景注解Header构建
                                        output.addFields(inputs.fastGet(0).getAllFields());
                                        // 添加元数据
                                        output.addMeta(inputs.fastGet(0).getMeta());
                                        // 添加个体UID
                                        output.addIndividuals(inputs.fastGet(0).getIndividuals());
                                    })
                            .bridge(new ILiteConverter<Variant, Variant>() {
                                /**
                                 *
                                 * @param variant 待输入的 {@link Variant}
                                 * @return 转换成功的 {@link Variant}
                                 * @throws IOException 转换过程出现错误
                                 */
                                @Override
                                public Variant converter(Variant variant) throws IOException {
                                    long threadId = Thread.currentThread().getId();
                                    // The source file id doubles as the path that
                                    // ThreadReader.init opens.
                                    String filePath = variant.<String>getProperty("SOURCE@FILE_ID");
                                    long pointer = variant.getProperty("SOURCE@FILE_POINTER");
                                    ThreadReader readerMap;
                                    // The lookup and any creation both happen inside the lock,
                                    // since the map is not safe for concurrent reads and writes.
                                    synchronized (gtyReaders) {
                                        // A thread creates its entry once, on its first variant;
                                        // every later call only finds it.
                                        readerMap = gtyReaders.get(threadId);
                                        if (readerMap == null) {
                                            readerMap = new ThreadReader();
                                            gtyReaders.put(threadId, readerMap);
                                        }
                                    }

                                    // 初始化gty reader对象
                                    GTBReader gtyReader = readerMap.init(filePath);
                                    // The annotated variant carries only a pointer into its
                                    // source file. This re-reads that record and copies its
                                    // genotypes onto the annotated variant, keeping the
                                    // annotated variant's other fields. An IO failure on one
                                    // record ends the run, so partial output is not recorded as
                                    // complete.
                                    gtyReader.seek(pointer);
                                    Variant read = gtyReader.read();
                                    variant.setGenotypes(read.getGenotypes());
                                    return variant;
                                }
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(inputsOptions.threads);

                    // 关闭所有的Reader
                    gtyReaders.forEachValue(ThreadReader::close);

                    // local sort and indexing
                    GTBSorter sorter = GTBSorter.setInput(outputPath);
                    // Sorting writes its result back to the same path and is followed by a fresh
                    // index. An already ordered file is indexed only when it has no index yet, so
                    // a file that is already ready is left as it is.
                    if (!sorter.isOrdered(inputsOptions.threads)) {
                        sorter.sort(outputPath, inputsOptions.threads, false);
                        GTBIndexer.setInput(outputPath).save(inputsOptions.threads);
                    } else {
                        if (new GTBManager(outputPath).getIndexer() == null) {
                            GTBIndexer.setInput(outputPath).save(inputsOptions.threads);
                        }
                    }
                    break;
                case VCF:
                    // The suffix is added here, so the path given to the writer matches the
                    // recorded path.
                    outputPath += ".vcf.gz";
                    // The other three formats use this reader option, which differs from the GTB
                    // branch only in its two flags; the same per-thread genotype lookup follows.
                    Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, true, false).addFields("SOURCE@FILE_ID").addFields("SOURCE@FILE_POINTER")))
                            .setOutput(new VCFOutputOption(outputPath).setIndividuals(allIndividuals.getUIDs()))
                            .bridge(new ILiteConverter<Variant, Variant>() {
                                /**
                                 *
                                 * @param variant 待输入的 {@link Variant}
                                 * @return 转换成功的 {@link Variant}
                                 * @throws IOException 转换过程出现错误
                                 */
                                @Override
                                public Variant converter(Variant variant) throws IOException {
                                    long threadId = Thread.currentThread().getId();
                                    String filePath = variant.getProperty("SOURCE@FILE_ID");
                                    long pointer = variant.getProperty("SOURCE@FILE_POINTER");
                                    ThreadReader readerMap;
                                    // Same guarded per-thread lookup as in the GTB branch, and
                                    // creation must stay inside the lock for the same reason.
                                    synchronized (gtyReaders) {
                                        readerMap = gtyReaders.get(threadId);
                                        if (readerMap == null) {
                                            readerMap = new ThreadReader();
                                            gtyReaders.put(threadId, readerMap);
                                        }
                                    }

                                    // 初始化gty reader对象
                                    GTBReader gtyReader = readerMap.init(filePath);
                                    // Seek and read go to this thread's own reader for the file,
                                    // so no other thread can move its position in between.
                                    gtyReader.seek(pointer);
                                    Variant read = gtyReader.read();
                                    variant.setGenotypes(read.getGenotypes());
                                    return variant;
                                }
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(inputsOptions.threads);

                    // 关闭所有的Reader
                    gtyReaders.forEachValue(ThreadReader::close);
                    // VCF output is not sorted or indexed after writing, unlike GTB.
                    break;
                case PLINK_BED:
                    // outputPath has no suffix here: the BED writer receives the base path, while
                    // the recorded output gets .bed from the first switch.
                    Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, true, false).addFields("SOURCE@FILE_ID").addFields("SOURCE@FILE_POINTER")))
                            .setOutput(new PLINKOutputOption(outputPath, PLINKType.BED).setIndividuals(allIndividuals.getUIDs()))
                            .bridge(new ILiteConverter<Variant, Variant>() {
                                /**
                                 *
                                 * @param variant 待输入的 {@link Variant}
                                 * @return 转换成功的 {@link Variant}
                                 * @throws IOException 转换过程出现错误
                                 */
                                @Override
                                public Variant converter(Variant variant) throws IOException {
                                    long threadId = Thread.currentThread().getId();
                                    String filePath = variant.getProperty("SOURCE@FILE_ID");
                                    long pointer = variant.getProperty("SOURCE@FILE_POINTER");
                                    ThreadReader readerMap;
                                    synchronized (gtyReaders) {
                                        readerMap = gtyReaders.get(threadId);
                                        if (readerMap == null) {
                                            readerMap = new ThreadReader();
                                            gtyReaders.put(threadId, readerMap);
                                        }
                                    }

                                    // 初始化gty reader对象
                                    GTBReader gtyReader = readerMap.init(filePath);
                                    gtyReader.seek(pointer);
                                    Variant read = gtyReader.read();
                                    variant.setGenotypes(read.getGenotypes());
                                    return variant;
                                }
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(inputsOptions.threads);

                    // 关闭所有的Reader
                    gtyReaders.forEachValue(ThreadReader::close);
                    break;
                case PLINK_PGEN:
                    // As with BED, the writer gets the base path and the recorded output gets
                    // .pgen from the first switch.
                    Processor.setInput(new GTBInputOption(new GTBReaderOption(inputManager, true, false).addFields("SOURCE@FILE_ID").addFields("SOURCE@FILE_POINTER")))
                            .setOutput(new PLINKOutputOption(outputPath, PLINKType.PGEN).setIndividuals(allIndividuals.getUIDs()))
                            .bridge(new ILiteConverter<Variant, Variant>() {
                                /**
                                 *
                                 * @param variant 待输入的 {@link Variant}
                                 * @return 转换成功的 {@link Variant}
                                 * @throws IOException 转换过程出现错误
                                 */
                                @Override
                                public Variant converter(Variant variant) throws IOException {
                                    long threadId = Thread.currentThread().getId();
                                    String filePath = variant.getProperty("SOURCE@FILE_ID");
                                    long pointer = variant.getProperty("SOURCE@FILE_POINTER");
                                    ThreadReader readerMap;
                                    synchronized (gtyReaders) {
                                        readerMap = gtyReaders.get(threadId);
                                        if (readerMap == null) {
                                            readerMap = new ThreadReader();
                                            gtyReaders.put(threadId, readerMap);
                                        }
                                    }

                                    // 初始化gty reader对象
                                    GTBReader gtyReader = readerMap.init(filePath);
                                    gtyReader.seek(pointer);
                                    Variant read = gtyReader.read();
                                    variant.setGenotypes(read.getGenotypes());
                                    return variant;
                                }
                            })
                            .setListener(new InputOutputListener<>())
                            .submit(inputsOptions.threads);

                    // 关闭所有的Reader
                    gtyReaders.forEachValue(ThreadReader::close);
                    break;
            }
            // 表示任务已经完成
            completeTaskResult.setOutputPath(new File(outputFormatedFilePath));
            // Reached only when writing, closing readers and, for GTB, sorting and indexing have
            // all finished without an exception, so a run that fails is done again next time.
            SetupApplication.GlobalTaskTracker.recordTaskCompletion(completeTaskResult);
            // The logged path is outputPath, which carries the suffix for GTB and VCF but is the
            // bare base for both PLINK formats.
            SetupApplication.GlobalLogger.info("{} retained variants' genotypes of {} subjects are saved in {} with {} format.", inputManager.numOfVariants(), allIndividuals.getUIDs().size(), outputPath, format);
        }
    }

    /**
     * The digest holds the output format, so the task key varies with the class name, the input
     * manager's hash code and the format.
     */
    private String digest() {
        // For VCF this yields a string such as Output2OtherFormat|VCF, so changing the format
        // changes the tracker key.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Output2OtherFormat").append("|").append(format);
        return stringBuilder.toString();
    }

    /**
     * Holds one thread's open readers, one per source file path, so each worker opens a source
     * file once and reuses it. Instances are reached only through gtyReaders and are closed after
     * the Processor run.
     */
    static class ThreadReader {
        /**
         * Not synchronized: only the owning thread calls init, and close runs after submit has
         * returned.
         */
        Map<String, GTBReader> readers;

        ThreadReader() {
            this.readers = new HashMap<>();
        }

        /**
         * Opens the reader on the first request for a path and returns the cached one afterwards.
         * A failure to open reaches the converter as an IOException.
         */
        public GTBReader init(String path) throws IOException {
            if (!readers.containsKey(path)) {
                readers.put(path, new GTBReader(new GTBReaderOption(path, true, false)));
            }

            return readers.get(path);
        }

        /**
         * @return 关闭所有的 reader
         */
        public boolean close() {
            // If one close throws, the exception leaves the loop, so the remaining readers in this
            // map stay open and the map is not cleared.
            try {
                for (String path : readers.keySet()) {
                    readers.get(path).close();
                }
                // Clearing lets a later init on this object reopen files instead of handing back
                // closed readers.
                readers.clear();
                // Returning true tells gtyReaders.forEachValue to go on to the next thread's
                // readers.
                return true;
            } catch (IOException e) {
                // A forEachValue procedure cannot throw IOException, so the failure is rethrown
                // unchecked and ends the closing loop over all threads.
                throw new RuntimeException(e);
            }
        }
    }

}
