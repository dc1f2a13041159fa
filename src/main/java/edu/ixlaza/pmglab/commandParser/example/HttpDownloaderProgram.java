/*
 * Command-line tool that downloads a URL through HttpDownloader.Builder, mapping each option onto
 * a builder setter. work repeats the download in a loop, and a successful download breaks out of
 * it. An IOException is logged and, unless --no-auto-retry is passed, the download is retried
 * after three seconds, with no limit on attempts. Any other exception, including an interrupted
 * sleep, leaves work.
 */
package edu.ixlaza.pmglab.commandParser.example;

import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.annotation.option.Range;
import edu.ixlaza.pmglab.commandParser.converter.basic.HostIPConverter;
import edu.ixlaza.pmglab.commandParser.validator.ThreadValidator;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.easytools.HttpDownloader;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * --threads takes its definition through from = ThreadValidator; --timeout defaults to 10 with a
 * minimum of 1 and is described as seconds.
 */
@Synopsis(
        usage = "download <url> [options]",
        api = HttpDownloader.class,
        about = "Download resource files from specified HTTP/HTTPS address."
)
@OptionGroup(items = {
        @Option(names = {"download", ""},
                type = String.class,
                hidden = true),
        @Option(names = {"--output", "-o"},
                type = File.class,
                description = "Specify the output file path."),
        @Option(names = "--temp-dir",
                type = File.class,
                description = "Set the cache data directory path."),
        @Option(names = "--overwrite",
                type = Void.class,
                description = "Overwrite existing files."),
        @Option(names = {"--threads"},
                from = ThreadValidator.class),
        @Option(names = "--proxy",
                type = InetSocketAddress.class,
                converter = HostIPConverter.class,
                description = "Set the proxy to access the target resource. e.g., --proxy localhost:7890"),
        @Option(names = "--timeout", type = int.class, defaultTo = "10",
                range = @Range(min = 1),
                description = "Disconnect if the server does not respond for more than the specified timeout in seconds."),
        @Option(names = "--no-auto-retry", type = Void.class,
                description = "Disable automatic reconnection on download failure."),
})
public class HttpDownloaderProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(HttpDownloaderProgram.class);

    private HttpDownloaderProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        // 尝试下载循环
        do {
            try {
                // Each attempt rebuilds the downloader from the same options, and --overwrite is
                // passed to clean.
                HttpDownloader.Builder.of(options.value("download"))
                        .setOutputFile(options.toFile("--output"))
                        .setThreads(options.toInt("--threads"))
                        .setPrintLog(true)
                        .setTempDir(options.value("--temp-dir"))
                        .setProxy(options.value("--proxy"))
                        .setTimeOut(options.value("--timeout"))
                        .clean(options.passed("--overwrite"))
                        .download();
                // Reached only when download returns without throwing.
                break;
            } catch (IOException e) {
                // 检查是否开启下载失败重连功能
                logger.error("{}", e.getMessage());

                // Retries are unbounded while failures keep throwing IOException; each retry waits
                // 3000 ms before the loop starts again.
                if (!options.passed("--no-auto-retry")) {
                    logger.error("Download failed, resume download in 3 seconds.");

                    // Thread.sleep can throw InterruptedException, which work declares through
                    // Exception and lets propagate.
                    Thread.sleep(3000);
                } else {
                    // 退出程序
                    break;
                }
            }
        } while (true);
    }
}
