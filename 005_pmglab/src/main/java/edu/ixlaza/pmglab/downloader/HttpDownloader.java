/*
 * Downloads one HTTP resource to a local file, split into byte ranges that are fetched in parallel
 * on a thread pool, and keeps a cache that survives retries. The Builder collects settings. The
 * private constructor follows redirects, probes the server with an open-ended Range request and
 * fixes the thread count, resume and clean flags. download() then submits one task per part, each
 * writing its own part file under tempDir, plus one monitor task. The tasks share two atomic
 * counters, downloadSize and finishThread. After the pool closes, flush() joins the parts into
 * outputFile. main wraps this in a command-line tool that retries after failures.
 */
package edu.ixlaza.pmglab.downloader;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.commandParser.CommandGroup;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.types.FILE;
import edu.ixlaza.pmglab.commandParser.types.INTEGER;
import edu.ixlaza.pmglab.commandParser.types.IType;
import edu.ixlaza.pmglab.commandParser.types.STRING;
import edu.ixlaza.pmglab.commandParser.usage.DefaultStyleUsage;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.easytools.StringUtils;
import edu.ixlaza.pmglab.threadPool.ThreadPool;
import edu.ixlaza.pmglab.unifyIO.FileStream;
import edu.ixlaza.pmglab.unifyIO.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one download. Its fields are fixed by the constructor from a Builder, so
 * building one already makes network requests, and download() is the only entry point.
 */
public class HttpDownloader {
    private static final Logger logger = LoggerFactory.getLogger("HttpDownloader");
    /**
     * The URL after all Location redirects are followed, not the one given to the Builder.
     */
    final String url;
    final File outputFile;
    /**
     * Forced to 1 when the server ignores Range or reports no length. It is also the number of
     * part files that download(), flush() and cleaning expect.
     */
    final int nThreads;
    /**
     * Holds files named "part<i>.~$temp". When no directory is given it defaults to outputFile
     * plus ".~$temp".
     */
    final File tempDir;
    final boolean printLog;
    final boolean printProcess;
    final Proxy proxy;
    final int timeOut;
    final boolean clean;
    /**
     * True only when the probe request was answered with 206 Partial Content. It selects ranged
     * tasks in parallelDownload.
     */
    final boolean resume;
    /**
     * Running byte total, including bytes already cached in part files. Part tasks add to it and
     * the monitor reads it to show progress and detect stalls.
     */
    final AtomicLong downloadSize = new AtomicLong(0);
    /**
     * Counts part tasks that have ended, whether they succeeded or failed. The monitor loops until
     * it equals nThreads.
     */
    final AtomicInteger finishThread = new AtomicInteger(0);
    /**
     * Length from the probe response, or -1 when the server sends none.
     */
    final long httpContentLength;

    /**
     * With no arguments, or with --help, prints the usage text and stops. Otherwise args[0] is the
     * URL and the remaining arguments are options.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                System.out.println(HttpDownloaderParser.getParser());
                return;
            }

            HttpDownloaderParser options = HttpDownloaderParser.parse(args);

            if (options.help.isPassedIn) {
                System.out.println(HttpDownloaderParser.getParser());
                return;
            }

            // Each attempt builds a new downloader, so a retry probes again and reuses any part
            // files already written. A stall timeout in the monitor also reaches here as an
            // IOException.
            while (true) {
                try {
                    HttpDownloader
                            .instance(args[0])
                            .setOutputFile(options.output.value)
                            .setThreads(options.threads.value)
                            .setPrintLog(true)
                            .setTempDir(options.tempDir.value)
                            .setProxy(options.proxy.value)
                            .setTimeOut(options.timeout.value)
                            .clean(options.overwrite.isPassedIn)
                            .download();
                    break;
                } catch (IOException e) {
                    logger.error("{}", e.getMessage());
                    // Retries every 3 seconds with no limit unless --no-auto-retry was passed.
                    // With that flag the first failure ends the loop.
                    if (!options.noAutoRetry.isPassedIn) {
                        logger.error("Download failed, resume download in 3 seconds.");
                        Thread.sleep(3000);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception | Error e) {
            logger.error("{}", e.getMessage());
        }
    }

    /**
     * Proxy address kept as text. The port is parsed into an integer only when a connection is
     * opened.
     */
    public static class Proxy {
        final String host;
        final String port;

        public Proxy(String host, String port) {
            Assert.NotNull(host);
            Assert.NotNull(port);

            this.host = host;
            this.port = port;
        }

        /**
         * Expects "host:port". Text before the first colon becomes the host and text after it
         * becomes the port.
         */
        public Proxy(String host_port) {
            Assert.NotNull(host_port);

            String[] split = host_port.split(":");
            this.host = split[0];
            this.port = split[1];
        }
    }

    public static Builder instance(String url) throws UnsupportedEncodingException {
        return new Builder(url);
    }

    /**
     * 检查服务器是否存在最新的版本
     *
     * @param url 资源下载连接
     * @param to  本地目标文件
     * @return  结果
     * @throws IOException  在访问出现异常时抛出错误
     */
    public static boolean hasNewVersion(String url, File to) throws IOException {
        // 获取指定 url 的文件大小
        HttpURLConnection connection = HttpDownloader.getHttpURLConnection(url, null, null, 5);
        // Reading the length sends the request. Connect and read timeouts are 5 seconds, and no
        // Range header is set.
        long size = connection.getContentLengthLong();
        connection.disconnect();

        // 获取本地文件的大小
        long localSize = 0;
        // A directory target is resolved to the file inside it named after the URL's last path
        // segment.
        if (to.isDirectory()) {
            to = to.getSubFile(new File(url).getFileName());
        }

        // Returns true when the remote size is unknown (0 or -1) or differs from the local size.
        // For example, remote 1000 and local 1000 gives false, and remote 1000 and local 800 gives
        // true.
        if (!to.isDirectory()) {
            localSize = to.size();
        }

        // 判断文件是否完整
        return size <= 0 || size != localSize;
    }

    /**
     * 检查 url 资源的新版本，若存在新版本则自动更新
     *
     * @param url          资源下载连接
     * @param to           到本地的目标文件
     * @param softwareName 信息显示的名称
     * @throws IOException 在访问出现异常时抛出错误
     */
    public static void updateResource(String url, File to, String softwareName) throws IOException {
        // The name is used only in the log messages below.
        if (softwareName == null) {
            softwareName = "software";
        }
        if (!hasNewVersion(url, to)) {
            logger.info("The current version of {} is the latest version!", softwareName);
        } else {
            logger.info("New version of the {} is available, start downloading.", softwareName);
            // Downloads with one thread and a progress line but no log lines. setPrintProcess must
            // follow setPrintLog, because setPrintLog(false) also turns progress off.
            HttpDownloader
                    .instance(url)
                    .setOutputFile(to)
                    .setThreads(1)
                    .setPrintLog(false)
                    .setPrintProcess(true)
                    .download();
            logger.info("Download completed.");
        }
    }

    /**
     * The order matters here: timeOut is needed by redirectURL, and the default output name is
     * taken from the redirected URL, not from the one given to the Builder.
     */
    private HttpDownloader(Builder builder) throws IOException {
        // get the final redirect url
        this.timeOut = builder.timeOut;
        this.url = HttpDownloader.redirectURL(builder.url, builder.proxy, this.timeOut);
        this.outputFile = builder.outputFile == null ? new File("./" + new File(url).getFileName()) : builder.outputFile;
        this.tempDir = builder.tempDir == null ? this.outputFile.addExtension(".~$temp") : builder.tempDir;
        this.printLog = builder.printLog;
        this.proxy = builder.proxy;
        this.printProcess = builder.printProcess;

        // open connection
        HttpURLConnection connection = HttpDownloader.getHttpURLConnection(url, builder.proxy, new Range(0), this.timeOut);
        // Range(0) sends "bytes=0-". A server that supports ranges answers 206, which is tested
        // below.
        this.httpContentLength = connection.getContentLengthLong();

        try {
            // 404 gets its own message. Any other status outside 2xx fails with the code in the
            // message.
            if (connection.getResponseCode() == 404) {
                throw new IOException("Resource not found.");
            }
            else if (!String.valueOf(connection.getResponseCode()).startsWith("2")) {
                throw new IOException("Network connection error, response code: " + connection.getResponseCode());
            }
        } catch (UnknownHostException e) {
            throw new IOException("Network connection interrupted.");
        }

        // check
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            // The server ignored the Range header, so there is one full-body request with no
            // resume. Cached files are always cleared, whatever the Builder said.
            this.nThreads = 1;
            this.resume = false;

            // 若不允许断点续传则直接覆盖
            this.clean = true;
        } else {
            // Ranges work, but without a known length the file cannot be split, so a single part
            // is used.
            if (this.httpContentLength == -1) {
                this.nThreads = 1;
            } else {
                this.nThreads = builder.nThreads;
            }
            this.resume = true;

            this.clean = builder.clean;
        }

        connection.disconnect();
    }

    /**
     * Downloads to outputFile and returns true when it finishes. A failed part task is rethrown as
     * an IOException wrapping the first recorded cause.
     */
    public boolean download() throws IOException {
        // clean cache
        if (this.clean) {
            // Only files part0 to part(nThreads-1) are deleted, matching the current thread count.
            // The directory itself is left in place.
            if (this.tempDir.isExists()) {
                for (int i = 0; i < this.nThreads; ++i) {
                    File tempFile = this.tempDir.getSubFile("part" + i + ".~$temp");
                    if (tempFile.isExists()) {
                        tempFile.delete();
                    }
                }
            }

            if (outputFile.isExists()) {
                outputFile.delete();
            }
        }

        // download file
        ThreadPool pool = new ThreadPool(this.nThreads + 1);
        long startTime = System.currentTimeMillis();

        // get local file size
        long localFileSize = this.outputFile.size();

        // print log
        if (this.printLog) {
            logger.info("Start download file {} (from {})", outputFile, this.url);
        }

        // 文件大小相等视为下载完成
        if (localFileSize > 0 && localFileSize == httpContentLength) {
            // An existing output whose size equals the remote length counts as already downloaded,
            // and nothing is fetched.
            if (this.printLog) {
                String format = String.format("> Downloaded: %s / %s (%.1f %%); Speed: %s; Time Left: %s s", this.formatSize(localFileSize, 1), this.formatSize(httpContentLength, 1), 100F, this.formatSpeed(httpContentLength / ((System.currentTimeMillis() - startTime) / 1000.), 1), 0);
                System.out.println(format);
            }
        } else {
            // A partial or mismatched output is discarded. Resuming works through the part files
            // only, so after this step localFileSize is zero whenever it was positive.
            if (localFileSize > 0) {
                outputFile.delete();
                localFileSize = 0;
            }

            if (!this.resume && this.printLog) {
                logger.info("Current url doesn't support resume download.");
            }

            // Seeds the counter with localFileSize. Each part task then adds its own cached bytes.
            this.downloadSize.addAndGet(localFileSize);

            // init thread
            List<Future<Boolean>> futureList = new ArrayList<>();

            // create tempDir
            this.tempDir.mkdir();

            // Part tasks are submitted before the monitor, so both run at the same time on the
            // pool.
            this.parallelDownload(localFileSize, pool, futureList);

            this.listenDownloadProcess(pool, futureList);

            // wait for completing download
            pool.close();

            // close() waits for the tasks to finish. If any task failed, the part files are kept
            // and not merged, so a retry can resume from them.
            if (pool.isError()) {
                throw new IOException((Throwable) pool.getCause().get(0));
            } else {
                // merge binary files
                this.flush();
            }
        }

        if (printLog) {
            logger.info("Download completed. Total time: {} s; File size: {}", (System.currentTimeMillis() - startTime) / 1000., this.outputFile.formatSize(3));
        }

        return true;
    }

    /**
     * Joins the part files into outputFile in index order and then removes them.
     */
    private void flush() throws IOException  {
        if (this.printLog) {
            logger.info("Merge temporary files to file {}", this.outputFile);
        }
        // merge parts
        if (this.nThreads == 1) {
            // A single part is renamed into place instead of copied.
            this.tempDir.getSubFile("part0.~$temp").rename(this.outputFile);
        } else {
            // Each part is copied in full through the writer's channel, in order from part0 to the
            // last part.
            FileStream writer = this.outputFile.open(3 | 4);
            for (int i = 0; i < this.nThreads; ++i) {
                FileStream tempFile = this.tempDir.getSubFile("part" + i + ".~$temp").open(3);
                tempFile.writeTo(0, tempFile.size(), writer.getChannel());
                tempFile.close();
            }
            writer.close();

            // delete temp file
            for (int i = 0; i < this.nThreads; ++i) {
                File tempFile = this.tempDir.getSubFile("part" + i + ".~$temp");
                if (tempFile.isExists()) {
                    tempFile.delete();
                }
            }
        }

        // delete temp dir
        if (this.tempDir.size() == 0) {
            // The temp directory is removed only when its size reports zero.
            this.tempDir.delete();
        }
    }

    /**
     * Submits one task per part. The task for part i writes to part<i>.~$temp, so resumed runs
     * match parts by index.
     */
    private void parallelDownload(long localFileSize, ThreadPool pool, List<Future<Boolean>> futureList) {
        if (!this.resume) {
            // single thread download
            futureList.add(pool.submit(() -> download(null, 0)));
        } else {
            // defined range download
            if (this.nThreads == 1) {
                // One ranged request from localFileSize to the end of the file, so a cached part0
                // can be continued.
                futureList.add(pool.submit(() -> download(new Range(localFileSize, this.httpContentLength), 0)));
            } else {
                // Splits the remaining bytes evenly and gives the remainder to the last part. For
                // 100 bytes and 3 threads, size is 33 and lastSize is 100 - 33*2 = 34.
                long needToDownload = this.httpContentLength - localFileSize;
                long size = needToDownload / this.nThreads;
                long lastSize = needToDownload - needToDownload / this.nThreads * (this.nThreads - 1);

                for (int i = 0; i < this.nThreads; ++i) {
                    // Windows start at localFileSize + i*size, and every start except 0 is moved
                    // up by one. With 100 bytes and 3 threads the ranges are 0-33, 34-66 and
                    // 67-100.
                    long start = localFileSize + i * size;
                    long downloadWindow = i == this.nThreads - 1 ? lastSize : size;
                    long end = start + downloadWindow;
                    if (start != 0) {
                        start += 1;
                    }

                    Range range = new Range(start, end);
                    int finalI = i;
                    futureList.add(pool.submit(() -> download(range, finalI)));
                }
            }
        }
    }

    /**
     * 监听下载进度
     * @param pool          线程池
     * @param futureList    线程对象
     */
    private void listenDownloadProcess(ThreadPool pool, List<Future<Boolean>> futureList) {
        // 若不需要打印则采用另一种方式
        if (!this.printProcess) {
            // listen for download process
            futureList.add(pool.submit(() -> {
                // Used when no progress line is printed. It samples the counter once per second
                // and stops only when every part task has counted itself finished.
                long lastSize = 0;
                int noChangeTime = 0;
                while (this.finishThread.get() != this.nThreads) {
                    long downloadSize = this.downloadSize.get();
                    long changeSize = downloadSize - lastSize;
                    lastSize = downloadSize;

                    // Counts consecutive seconds with no new bytes. Any growth resets the count to
                    // zero.
                    if (changeSize == 0) {
                        ++noChangeTime;
                    } else {
                        noChangeTime = 0;
                    }
                    // 每秒检查一次下载进度
                    Thread.sleep(1000);

                    // 超时结束程序
                    if (noChangeTime >= this.timeOut) {
                        // After timeOut seconds without growth, the exception fails this task.
                        // That makes pool.isError() true, and download() then throws.
                        throw new TimeoutException("Current session is time out, please download it again.");
                    }
                }
                return true;
            }));
        } else {
            // listen for download process
            futureList.add(pool.submit(() -> {
                // Redraws one console line about every second until all part tasks are done. "/"
                // and "|" alternate at 500 ms as a spinner.
                double lastSize = 0;
                int noChangeTime = 0;
                String totalSize;
                if (this.httpContentLength == -1) {
                    totalSize = "-";
                } else {
                    totalSize = this.formatSize(this.httpContentLength, 1);
                }
                // Values that depend on the total show "-" when the content length is -1.
                while (this.finishThread.get() != this.nThreads) {
                    long downloadSize = this.downloadSize.get();
                    // Bytes added since the last pass, which is about one second, so the value
                    // reads as bytes per second.
                    int speed = (int) (downloadSize - lastSize);
                    // 下载剩余的文件
                    String surplusTime;
                    if (this.httpContentLength == -1) {
                        surplusTime = "-";
                    } else {
                        // Time left is remaining bytes divided by speed. For example, 10 MiB
                        // total, 4 MiB done and 1 MiB/s gives "6.0".
                        double surplusSize = this.httpContentLength - downloadSize;
                        // 下载时间显示
                        surplusTime = speed == 0 ? "-" : String.format("%.1f", surplusSize / speed);
                    }
                    String downloadRare;
                    // 下载比例显示
                    if (this.httpContentLength == -1) {
                        downloadRare = "-";
                    } else {
                        // For example, 512 of 2048 bytes gives "25.0".
                        downloadRare = String.format("%.1f", (double) downloadSize / this.httpContentLength * 100);
                    }
                    String speedFormat = this.formatSpeed(speed, 1);

                    String format = String.format("Downloaded: %s / %s (%s %%); Speed: %s; Time Left: %s s", this.formatSize(downloadSize, 1), totalSize, downloadRare, speedFormat, surplusTime);
                    System.out.print("\r");
                    System.out.print("/ " + format);
                    Thread.sleep(500);
                    System.out.print("\r");
                    System.out.print("| " + format);
                    Thread.sleep(500);

                    // A pass with no new bytes adds one to the stall count. The task fails once
                    // the count reaches timeOut, after ending the progress line.
                    lastSize = downloadSize;
                    // 没变化记录时间
                    if (speed == 0) {
                        ++noChangeTime;
                    } else {
                        noChangeTime = 0;
                    }
                    if (noChangeTime >= this.timeOut) {
                        System.out.println();
                        throw new TimeoutException("Current session is time out, please download it again.");
                    }

                    // 清理格式
                    System.out.print("\r");
                    // Overwrites the line with spaces: the text length plus 2 for the spinner
                    // prefix.
                    System.out.print(StringUtils.copyN(" ", format.length() + 2));
                }
                System.out.print("\r");
                // The final line shows the downloaded total in both the done and total fields, at
                // 100 percent.
                String format = String.format("> Downloaded: %s / %s (%.1f %%); Speed: %s; Time Left: %s s", formatSize(this.downloadSize.get(), 1), formatSize(this.downloadSize.get(), 1), 100F, 0, 0);
                System.out.println(format);
                return true;
            }));
        }
    }

    /**
     * 格式化下载文件的标签
     * @param size      文件大小
     * @param decimal   精度
     * @return          格式化的字符串
     */
    private String formatSize(long size, int decimal) {
        // Picks the largest binary unit below the value. Byte counts under 1024 print as integers,
        // so 1536 with decimal 1 gives "1.5 KB" and 900 gives "900 B".
        String format = "%." + decimal + "f";
        if (size < 1024) {
            return String.format("%d B", size);
        } else if (size < (1024 * 1024)) {
            return String.format(format + " KB", (float) size / 1024);
        } else if (size < (1024 * 1024 * 1024)) {
            return String.format(format + " MB", (float) size / 1024 / 1024);
        } else if (size < (1024L * 1024 * 1024 * 1024)) {
            return String.format(format + " GB", (float) size / 1024 / 1024 / 1024);
        } else {
            return String.format(format + " TB", (float) size / 1024 / 1024 / 1024 / 1024);
        }
    }

    /**
     * Same thresholds as formatSize, applied to a double. For example, 2048.0 gives "2.0 KB/s" and
     * 300.0 gives "300.0 B/s".
     */
    private String formatSpeed(double speed, int decimal) {
        String format = "%." + decimal + "f";
        if (speed < 1024) {
            return String.format(format + " B/s", speed);
        } else if (speed < (1024 * 1024)) {
            return String.format(format + " KB/s", speed / 1024);
        } else if (speed < (1024 * 1024 * 1024)) {
            return String.format(format + " MB/s", speed / 1024 / 1024);
        } else if (speed < (1024L * 1024 * 1024 * 1024)) {
            return String.format(format + " GB/s", speed / 1024 / 1024 / 1024);
        } else {
            return String.format(format + " TB/s", speed / 1024 / 1024 / 1024 / 1024);
        }
    }

    /**
     * Downloads one part into part<part>.~$temp. It continues after any bytes already cached
     * there, and always increments finishThread when it ends.
     */
    private boolean download(Range range, int part) throws IOException {
        File tempFile = this.tempDir.getSubFile("part" + part + ".~$temp");
        long localFileContentLength = tempFile.size();

        // Cached bytes count toward progress, so the monitor and the percentage include work from
        // earlier attempts.
        downloadSize.addAndGet(localFileContentLength);

        HttpURLConnection httpUrlConnection;
        if (range != null) {
            // 如果数据已经缓存完成则直接完成
            if (range.end != -1 && localFileContentLength >= (range.end - range.start)) {
                // thread finish
                finishThread.addAndGet(1);
                // The cache already covers the window, so no request is made. For example, range
                // 34-66 with 40 cached bytes: 40 >= 32, so the part is done.
                return true;
            }

            if (this.printLog) {
                logger.info("Download file from {} to {} (file pointer range: {} - {})", this.url, tempFile, range.start, range.end);
            }
            // Moves the request start past the cached bytes, so the server sends only the rest of
            // this window.
            range.start += localFileContentLength;

            // With range null the request has no Range header and the whole body is written to
            // part0.
            httpUrlConnection = HttpDownloader.getHttpURLConnection(this.url, this.proxy, range, this.timeOut);
        } else {
            if (this.printLog) {
                logger.info("Download file from {} to {}", this.url, tempFile);
            }

            httpUrlConnection = HttpDownloader.getHttpURLConnection(this.url, this.proxy, null, this.timeOut);
        }

        // open http connection
        InputStream httpConnection = httpUrlConnection.getInputStream();
        // The wrapper is read below in 81920-byte chunks.
        InputStreamWrapper wrapper = new InputStreamWrapper(httpConnection);

        // create temp file
        FileStream writer = tempFile.open(8);

        try {
            byte[] buffer = new byte[81920];
            int len;
            while ((len = wrapper.read(buffer)) != -1) {
                writer.write(buffer, 0, len);
                // Each chunk is added to downloadSize as soon as it is written, so the monitor
                // sees steady progress.
                this.downloadSize.addAndGet(len);
            }
            writer.close();
        } finally {
            // thread finish
            httpUrlConnection.disconnect();
            // Runs even when reading fails, so finishThread still reaches nThreads and the monitor
            // loop can end.
            this.finishThread.addAndGet(1);
        }

        return true;
    }

    /**
     * Configures a connection but does not send it. The request goes out on the first read of a
     * status, header or stream. timeOut is in seconds and is used for both the connect and read
     * timeouts.
     */
    public static HttpURLConnection getHttpURLConnection(String url, Proxy proxy, Range range, int timeOut) throws IOException {
        URL httpUrl = new URL(url);
        HttpURLConnection httpConnection;
        if (proxy != null) {
            // With a proxy, requests go through an HTTP proxy. A port that is not numeric makes
            // Integer.parseInt throw NumberFormatException.
            httpConnection = (HttpURLConnection) httpUrl.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.host, Integer.parseInt(proxy.port))));
        } else {
            httpConnection = (HttpURLConnection) httpUrl.openConnection();
        }
        // Every request carries a fixed desktop-browser User-Agent string.
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.116 Safari/537.36");

        // range 为空时不再加
        if (range != null) {
            // End -1 asks for everything from start onward. Otherwise both bounds are sent as
            // given.
            if (range.end == -1) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + range.start + "-");
            } else {
                httpConnection.setRequestProperty("RANGE", "bytes=" + range.start + "-" + range.end);
            }
        }
        httpConnection.setConnectTimeout(1000 * timeOut);
        httpConnection.setReadTimeout(1000 * timeOut);

        return httpConnection;
    }

    public static String redirectURL(String url, Proxy proxy, int timeOut) throws IOException {
        while (true) {
            // Each pass sends a request with no Range header and reads the Location header.
            HttpURLConnection httpConnection = HttpDownloader.getHttpURLConnection(url, proxy, null, timeOut);
            String location = httpConnection.getHeaderField("Location");

            // Follows Location values until a response has none, and returns the last URL reached.
            // The loop has no hop limit.
            if (location != null) {
                url = location;
            } else {
                httpConnection.disconnect();
                break;
            }
        }
        return url;
    }

    /**
     * a range determined by start & end。
     */
    public static class Range {
        /**
         * start must be at least 0 and end at least -1, where -1 means open-ended. start is not
         * final because download() moves it past cached bytes.
         */
        long start;
        long end;

        public Range(long start, long end) {
            Assert.valueRange(start, 0, Long.MAX_VALUE);
            Assert.valueRange(end, -1, Long.MAX_VALUE);

            this.start = start;
            this.end = end;
        }

        public Range(long start) {
            this(start, -1);
        }
    }

    /**
     * Defaults are 5 threads, a 10-second timeout, no proxy and no logging. The output file and
     * temp dir stay null until set, and the constructor then derives them.
     */
    public static class Builder {
        final String url;
        File outputFile = null;
        int nThreads = 5;
        File tempDir = null;
        boolean printLog = false;
        boolean printProcess = false;
        Proxy proxy = null;
        int timeOut = 10;
        boolean clean = false;

        private Builder(String url) throws UnsupportedEncodingException {
            if (url.startsWith("thunder://")) {
                url = url.substring(10);
                url = new String(Base64.getDecoder().decode(url.getBytes()), "UTF-8");
                url = URLDecoder.decode(url, "UTF-8");
                if (url.startsWith("AA")) {
                    url = url.substring(2);
                }
                if (url.endsWith("ZZ")) {
                    url = url.substring(0, url.length() - 2);
                }
            }

            this.url = url;
        }

        public Builder setThreads(int nThreads) {
            // Values below 1 become 1.
            this.nThreads = Math.max(nThreads, 1);
            return this;
        }

        public Builder setOutputFile(File outputFile) {
            if (outputFile != null) {
                // 输出文件是目录的设置子文件名
                if (outputFile.isExists() && outputFile.isDirectory()) {
                    // An existing directory becomes a file inside it, named from this Builder's
                    // URL before any redirects.
                    this.outputFile = outputFile.getSubFile(new File(this.url).getFileName());
                } else {
                    this.outputFile = outputFile;
                }
            } else {
                this.outputFile = null;
            }
            return this;
        }

        public Builder setOutputFile(String outputFileName) {
            if (outputFileName == null) {
                this.outputFile = null;
                return this;
            } else {
                return this.setOutputFile(new File(outputFileName));
            }
        }

        public Builder setTempDir(File tempDir) {
            this.tempDir = tempDir;
            return this;
        }

        public Builder setTempDir(String tempDirName) {
            if (tempDirName == null) {
                this.tempDir = null;
                return this;
            } else {
                return this.setTempDir(new File(tempDirName));
            }
        }

        public Builder setPrintLog(boolean printLog) {
            this.printLog = printLog;
            // Also sets printProcess, so call setPrintProcess after this to change progress output
            // on its own.
            this.printProcess = printLog;
            return this;
        }

        public Builder setPrintProcess(boolean printProcess) {
            this.printProcess = printProcess;
            return this;
        }

        public Builder clean(boolean clean) {
            this.clean = clean;
            return this;
        }

        public Builder setProxy(String host, String port) {
            if (host == null) {
                // A missing host defaults to 127.0.0.1. A missing port disables the proxy.
                host = "127.0.0.1";
            }
            if (port == null) {
                this.proxy = null;
            } else {
                this.proxy = new Proxy(host, port);
            }
            return this;
        }

        public Builder setProxy(String host_port) {
            if (host_port == null) {
                this.proxy = null;
            } else {
                this.proxy = new Proxy(host_port);
            }
            return this;
        }

        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder setTimeOut(int timeOut) {
            // Values below 1 become 1. The value sets connection timeouts in seconds and the
            // number of silent monitor passes allowed.
            this.timeOut = Math.max(timeOut, 1);
            return this;
        }

        public boolean download() throws IOException {
            // Builds the downloader, which probes the server, and then runs it.
            return new HttpDownloader(this).download();
        }
    }

    /**
     * Command-line option definitions for main. Each registered name is read back by the
     * constructor under the same string.
     */
    private static class HttpDownloaderParser {
        private static final CommandParser PARSER = new CommandParser(false);

        static {
            PARSER.setProgramName("<URL>");
            // offset(1) skips the URL in args[0], so only the arguments after it are parsed as
            // options.
            PARSER.offset(1);
            PARSER.debug(false);
            PARSER.usingAt(true);
            PARSER.setMaxMatchedNum(-1);
            PARSER.setAutoHelp(false);

            PARSER.setUsageStyle(new DefaultStyleUsage("Usage: ", " [options]", "About: Download file from an URL. The program supports breakpoints, parallel\n       downloads, proxy IP settings and is suitable for downloading a wide\n       range of http and thunder type urls.", 2, 4, 80, true, "*", "^"));

            CommandGroup group001 = PARSER.addCommandGroup("Options");
            // --help is marked hidden. main checks it by hand because auto-help is turned off.
            group001.register(IType.NONE, "--help", "-help", "-h")
                    .addOptions("HELP", "HIDDEN");

            group001.register(FILE.VALUE, "--output", "-o")
                    .setFormat("--output < file>")
                    .setDescription("Set the output file name, the default is inferred from the URL address.");

            group001.register(FILE.VALUE, "--temp-dir")
                    .setFormat("--temp-dir < file>")
                    .setDescription("Set the cache data path.");
            // --threads and --timeout default to 5 and 10 and accept only values of at least 1,
            // matching the Builder's defaults.
            group001.register(INTEGER.VALUE, "--threads", "-t")
                    .defaultTo("5")
                    .validateWith(INTEGER.validateWith(1))
                    .setFormat("--threads <int>")
                    .setDescription("Number of threads for parallel download.");

            group001.register(IType.NONE, "--overwrite")
                    .setDescription("Overwrite existing files with --overwrite.");
            group001.register(STRING.VALUE, "--proxy")
                    .setFormat("--proxy host_ip:port")
                    .setDescription("Set the proxy to access the target resource.");
            group001.register(INTEGER.VALUE, "--timeout")
                    .defaultTo("10")
                    .validateWith(INTEGER.validateWith(1))
                    .setDescription("Disconnect if the server does not respond for more than --timeout second(s).");
            group001.register(IType.NONE, "--no-auto-retry")
                    .setDescription("Disable automatic reconnection on download failure.");
        }

        public final CommandOption<?> help;
        public final CommandOption<File> output;
        public final CommandOption<File> tempDir;
        public final CommandOption<Integer> threads;
        public final CommandOption<?> overwrite;
        public final CommandOption<String> proxy;
        public final CommandOption<Integer> timeout;
        public final CommandOption<?> noAutoRetry;
        private final CommandOptions options;

        /**
         * Parses once and wraps each option by name. The names must match the ones registered in
         * the static block.
         */
        HttpDownloaderParser(String... args) {
            this.options = PARSER.parse(args);
            this.help = new CommandOption<>("--help", this.options);
            this.output = new CommandOption<>("--output", this.options);
            this.tempDir = new CommandOption<>("--temp-dir", this.options);
            this.threads = new CommandOption<>("--threads", this.options);
            this.overwrite = new CommandOption<>("--overwrite", this.options);
            this.proxy = new CommandOption<>("--proxy", this.options);
            this.timeout = new CommandOption<>("--timeout", this.options);
            this.noAutoRetry = new CommandOption<>("--no-auto-retry", this.options);
        }

        public static HttpDownloaderParser parse(String... args) {
            return new HttpDownloaderParser(args);
        }

        /**
         * Reads the arguments from a file instead of an array.
         */
        public static HttpDownloaderParser parse(File argsFile) throws IOException {
            return new HttpDownloaderParser(CommandParser.readFromFile(argsFile));
        }

        public static CommandParser getParser() {
            return PARSER;
        }

        public static String usage() {
            return PARSER.toString();
        }

        public CommandOptions getOptions() {
            return options;
        }
    }
}
