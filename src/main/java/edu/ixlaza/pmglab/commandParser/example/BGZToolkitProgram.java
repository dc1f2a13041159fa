/*
 * Command-line tool that compresses an input into parallel BGZF output or, with -d, decompresses
 * it. work first picks the output file and decides whether the result is written recompressed. It
 * then combines --range with the input size and streams bytes through a fixed buffer while a
 * progress bar counts them. Decompression reaches the range start by reading and discarding data,
 * while compression seeks the raw input instead. Both branches then close their streams and log
 * the elapsed seconds and the output size.
 */
package edu.ixlaza.pmglab.commandParser.example;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.commandParser.annotation.rule.OptionRule;
import edu.ixlaza.pmglab.commandParser.annotation.rule.Rule;
import edu.ixlaza.pmglab.commandParser.converter.container.IntervalConverter;
import edu.ixlaza.pmglab.commandParser.rule.AT_MOST;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.Interval;
import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.unifyIO.BGZIPWriterStream;
import edu.ixlaza.pmglab.unifyIO.FileStream;
import edu.ixlaza.pmglab.unifyIO.Path;
import edu.ixlaza.pmglab.unifyIO.partwriter.BGZOutputParam;
import edu.ixlaza.pmglab.unifyIO.pbgzip.ParallelBGZFOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The positional input is required. --level is limited to 0 through 9 and defaults to 5, --threads
 * defaults to 4 and is checked by ThreadValidator, and -d and -t are bound by an AT_MOST rule with
 * a count of 1.
 */
@Synopsis(
        usage = "bgzip <input> [options]",
        api = BGZIPWriterStream.class,
        about = "Compress and decompress files using the parallel BGZIP algorithm."
)
@OptionGroup(items = {
        @Option(names = {"bgzip", ""},
                type = Path.class,
                hidden = true,
                required = true),
        @Option(names = {"--output", "-o"},
                type = File.class,
                description = "Specify the output file path."),
        @Option(names = {"--decompress", "-d"},
                type = Void.class,
                description = "Decompress the specified file."),
        @Option(names = {"--range", "-r"},
                type = long.class,
                converter = IntervalConverter.class,
                range = @Range(min = 0.0),
                description = "Set the range of the file pointer."),
        @Option(names = {"--level", "-l"},
                type = int.class,
                defaultTo = "5",
                range = @Range(min = 0.0, max = 9.0),
                description = "Compression level to use for bgzip compression."),
        @Option(names = {"--threads", "-t"},
                type = int.class,
                defaultTo = "4",
                validateWith = ThreadValidator.class,
                description = "Configure the number of concurrent threads."),
})
@OptionRule(basic = {
    @Rule(items = {"-d", "-t"}, rule = AT_MOST.class, count = 1),
})
public class BGZToolkitProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(BGZToolkitProgram.class);

    private BGZToolkitProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        long startTime = System.currentTimeMillis();
        Path input = options.value("bgzip");

        if (options.passed("-d")) {
            // 解压缩
            File output;
            // Stays null when the decompressed data is written as plain bytes; a non-null value
            // switches the writer to parallel BGZF at the given level.
            BGZOutputParam outputParam = null;
            if (options.passed("--output")) {
                output = options.value("--output");
                // An explicit output is recompressed when --level is passed or when withExtension
                // matches .gz or .bgz on the output.
                if (options.passed("--level") || output.withExtension(".gz", ".bgz")) {
                    outputParam = new BGZOutputParam(options.value("--level"));
                }
            } else {
                if (!options.passed("--level")) {
                    // 没有指定输出文件和压缩级别，将默认执行去除后缀名的操作
                    output = CCFConfig.get(input.getFileName()).changeExtension("", ".gz", ".bgz");

                    // If neither .gz nor .bgz could be stripped, the derived output equals the
                    // input, so the run stops rather than write over the source.
                    if (input.getFileObject().equals(output)) {
                        logger.error("can't remove an extension from {} -- please rename", input);
                        return;
                    }
                } else {
                    // 指定了压缩级别，默认将压缩文件
                    if (input.isGZIPFormat()) {
                        // 不能在一个属于 gzip 格式的文件上再次压缩
                        logger.error("missing required positional argument: --output");
                        return;
                    } else {
                        // A non-gzip input given --level but no output is recompressed into the
                        // input name plus .gz.
                        output = CCFConfig.get(input.getFileName()).addExtension(".gz");
                        outputParam = new BGZOutputParam(options.value("--level"));
                    }
                }
            }

            FileStream decompressor = input.openReaderStream();
            // The requested range is combined with 0 to the input size via overlaps. In this
            // branch its bounds count decompressed bytes, because both the skip and the copy loop
            // read from the decompressor.
            Interval<Long> ranges = new Interval<>(0L, input.getFileSize())
                    .overlaps(options.value("--range"));

            if (ranges.start() != 0) {
                long seek = 0;
                // Advances to the range start by discarding decompressed data in chunks of at most
                // 8192 bytes; a start of 20000 reads 8192, 8192, then 3616.
                while (seek < ranges.start()) {
                    seek += decompressor.read((int) Math.min(8192, ranges.start() - seek)).length;
                }
            }

            ProcessBar bar = new ProcessBar().setHeader("Decompress").setTimeout(Long.MAX_VALUE).start();

            // 如果已经过读取范围，则会直接退出解压循环
            long seek = ranges.start();
            long end = ranges.end();
            FileStream writer;
            // A plain FileStream is used when outputParam is null; otherwise a
            // ParallelBGZFOutputStream runs with --threads workers and the chosen level.
            if (outputParam == null) {
                writer = new FileStream(output, 4);
            } else {
                writer = new FileStream(new ParallelBGZFOutputStream(output, options.toInt("--threads"), outputParam.level));
            }

            // 执行解压缩
            int length;
            byte[] buffer = new byte[8192];
            while ((length = decompressor.read(buffer)) != -1 && seek < end) {
                // Clips the last chunk at the range end: with 100 bytes left and 8192 read, only
                // 100 are written, seek reaches end and the loop stops.
                int dataToWrite = (int) Math.min(end - seek, length);
                writer.write(buffer, 0, dataToWrite);
                seek += dataToWrite;
                // The bar advances by the full read length rather than the written amount; this
                // bar was started without a total.
                bar.addProcessed(length);
            }

            bar.setFinish();
            writer.close();
            decompressor.close();

            logger.info("Decompression completed. Total time: {} s; File size: {}", (System.currentTimeMillis() - startTime) / 1000., output.formatSize(3));
            logger.info("Output File: {}", output);
        } else {
            // 压缩
            File output;
            if (options.passed("--output")) {
                output = options.value("--output");
            } else {
                output = CCFConfig.get(input.getFileName()).addExtension(".gz");
            }

            // 指定输入文件的压缩范围
            Interval<Long> ranges = new Interval<>(0L, input.getFileSize()).overlaps(options.value("--range"));

            // 压缩循环
            long seek = ranges.start();
            // Clamps the progress total to 0 when the range start lies beyond its end.
            long totalSize = seek <= ranges.end() ? ranges.end() - ranges.start() : 0;
            ProcessBar bar = new ProcessBar(totalSize).setHeader("Compressed").setTimeout(Long.MAX_VALUE).start();

            ParallelBGZFOutputStream compressor = new ParallelBGZFOutputStream(output, options.toInt("--threads"), options.toInt("--level"));
            // HTTP inputs are opened with a different openFileStream argument than local ones;
            // seek then positions the raw input at the range start.
            FileStream fIn = input.getFileType() == Path.Type.HTTP ? input.openFileStream(19) : input.openFileStream(0);
            fIn.seek(seek);

            int length;
            byte[] buffer = new byte[256 * 1024];

            while ((length = fIn.read(buffer)) != -1 && seek < ranges.end()) {
                // Same clipping as in decompression, but counted in raw input bytes, and the bar
                // advances by bytes written so it matches totalSize.
                int dataToWrite = (int) Math.min(ranges.end() - seek, length);
                compressor.write(buffer, 0, dataToWrite);
                seek = seek + dataToWrite;
                bar.addProcessed(dataToWrite);
            }

            bar.setFinish();
            fIn.close();
            compressor.close();

            // Dividing elapsed milliseconds by 1000. gives fractional seconds, so 1530 ms is
            // logged as 1.53.
            logger.info("Compression completed. Total time: {} s; File size: {}", (System.currentTimeMillis() - startTime) / 1000., output.formatSize(3));
            logger.info("Output File: {}", output);
        }
    }
}
