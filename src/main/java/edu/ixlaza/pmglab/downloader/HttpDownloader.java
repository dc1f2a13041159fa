package edu.ixlaza.pmglab.downloader;

import edu.ixlaza.pmglab.check.Assert;
import edu.ixlaza.pmglab.commandParser.CommandGroup;
import edu.ixlaza.pmglab.commandParser.CommandItem;
import edu.ixlaza.pmglab.commandParser.CommandOption;
import edu.ixlaza.pmglab.commandParser.CommandOptions;
import edu.ixlaza.pmglab.commandParser.CommandParser;
import edu.ixlaza.pmglab.commandParser.types.FILE;
import edu.ixlaza.pmglab.commandParser.types.INTEGER;
import edu.ixlaza.pmglab.commandParser.types.IType;
import edu.ixlaza.pmglab.commandParser.types.STRING;
import edu.ixlaza.pmglab.commandParser.usage.DefaultStyleUsage;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.container.array.StringArray;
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
 * Code Example:
 * <pre>
 *      {@code HttpDownloader
 *          .instance("url")
 *          .setThreads(5)
 *          .setOutputFile("path")
 *          .setTempDir("path")
 *          .setPrintProcess(true)
 *          .setProxy("127.0.0.1","7890")
 *          .clean(true)
 *          .download();}
 * </pre>
 */
public class HttpDownloader {
    private static final Logger logger = LoggerFactory.getLogger("HttpDownloader");

    /**
     * the https/http url address, e.g. https://ftp.ncbi.nlm.nih.gov/gtex/tools/vcf_frequencies/gtex.tar.gz
     */
    final String url;

    /**
     * the output file
     */
    final File outputFile;

    /**
     * the num of threads, it works only if download files supports breakpoint download.
     * <br>Note: it's only for the server that supports the Accept-Ranges function.</br>
     */
    final int nThreads;

    /**
     * the file path where <code>thread of downloads</code> stored temporarily and use them for breakpoints, default is the same as the {@link HttpDownloader#outputFile outputFileName}
     */
    final File tempDir;

    /**
     * whether or not to print the program log
     */
    final boolean printLog;

    /**
     * the proxy, if you need to use a proxy, you can set it by using a builder
     */
    final Proxy proxy;

    /**
     * the interval for judging the timeout, by default after the connection has not changed for 10 seconds, it is determined to have been disconnected
     */
    final int timeOut;

    /**
     * whether or not to load data from the breakpoint transmission progress
     */
    final boolean clean;

    /**
     * whether the server supports resume from break point
     */
    final boolean resume;

    /**
     * the size of downloaded file
     */
    final AtomicLong downloadSize = new AtomicLong(0);

    /**
     * the number of finished download thread
     */
    final AtomicInteger finishThread = new AtomicInteger(0);

    /**
     * the length of total file (can't be modified)
     */
    final long httpContentLength;

    /**
     * whether or not to print the progress message, if you have trouble getting progress information during a parallel download, please set it to <code>true</code>
     */
    final boolean printProcess;

    /**
     * get proxy host an port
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

        public Proxy(String host_port) {
            Assert.NotNull(host_port);

            // Expects "host:port"; text with no colon has no second part and fails with an index
            // error.
            String[] split = host_port.split(":");

            this.host = split[0];
            this.port = split[1];
        }
    }

    /**
     * The range of the file which the server need to response.
     */
    public static class Range {
        final long start;
        final long end;

        public Range(long start, long end) {
            // A negative start is rejected; an end of -1 means an open range up to the end of the
            // resource.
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
     * To build a HttpDownloader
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

        /**
         * instance a builder by the request url
         */
        private Builder(String url) throws UnsupportedEncodingException {
            if (url.startsWith("thunder://")) {
                // extract from thunder links
                url = url.substring("thunder://".length());
                // Thunder links carry a Base64 payload that is decoded, URL-decoded, and then
                // stripped of an AA prefix and ZZ suffix to give the real URL.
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

        /**
         * Set the number of (sharded) threads
         */
        public Builder setThreads(int nThreads) {
            // at least need one thread
            this.nThreads = Math.max(nThreads, 1);
            return this;
        }

        /**
         * set the name of output file
         *
         * @param outputFile the output file
         */
        public Builder setOutputFile(File outputFile) {
            if (outputFile != null) {
                if (outputFile.isExists() && outputFile.isDirectory()) {
                    // When the target is an existing directory, the file name is taken from the
                    // last part of the URL.
                    this.outputFile = outputFile.getSubFile(new File(url).getFileName());
                } else {
                    this.outputFile = outputFile;
                }
            } else {
                this.outputFile = null;
            }
            return this;
        }

        /**
         * set the name of output file
         *
         * @param outputFileName the output file
         */
        public Builder setOutputFile(String outputFileName) {
            if (outputFileName == null) {
                this.outputFile = null;
                return this;
            }

            return this.setOutputFile(new File(outputFileName));
        }

        /**
         * set the path of breakpoint data directory
         *
         * @param tempDir the breakpoint data directory
         */
        public Builder setTempDir(File tempDir) {
            this.tempDir = tempDir;
            return this;
        }

        /**
         * set the path of breakpoint data directory
         *
         * @param tempDirName the breakpoint data directory
         */
        public Builder setTempDir(String tempDirName) {
            if (tempDirName == null) {
                this.tempDir = null;
                return this;
            }

            return this.setTempDir(new File(tempDirName));
        }

        /**
         * Whether to print the process of program
         */
        public Builder setPrintLog(boolean printLog) {
            this.printLog = printLog;
            // Turning the log on or off also sets progress printing, so setPrintProcess must be
            // called after this to override it.
            this.printProcess = printLog;
            return this;
        }

        /**
         * whether to print the process of downloading progress
         *
         * @param printProcess true or false <code>(Default: same as @param {@link Builder#printLog})</code>
         */
        public Builder setPrintProcess(boolean printProcess) {
            this.printProcess = printProcess;
            return this;
        }

        /**
         * whether to load data from the breakpoint transmission progress
         */
        public Builder clean(boolean clean) {
            this.clean = clean;
            return this;
        }

        /**
         * set the host and port of using proxy
         *
         * @param host the ip address
         * @param port the port
         */
        public Builder setProxy(String host, String port) {
            // A missing host defaults to the local machine, but a missing port turns the proxy
            // off.
            if (host == null) {
                host = "127.0.0.1";
            }

            if (port == null) {
                this.proxy = null;
            } else {
                this.proxy = new Proxy(host, port);
            }
            return this;
        }

        /**
         * set the host and port of using proxy, split by colon
         *
         * @param host_port the ip address and port
         */
        public Builder setProxy(String host_port) {
            if (host_port == null) {
                this.proxy = null;
            } else {
                this.proxy = new Proxy(host_port);
            }

            return this;
        }

        /**
         * set the host and port of using proxy, split by colon
         *
         * @param proxy the ip address and port
         */
        public Builder setProxy(Proxy proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * set timeout, if during the below bytes, there is no change in the amount of download, an error will be reported, or this connection interval has not responded within set timeout
         */
        public Builder setTimeOut(int timeOut) {
            // at least one second
            this.timeOut = Math.max(timeOut, 1);
            return this;
        }

        /**
         * Start the download task
         */
        public boolean download() throws IOException {
            return new HttpDownloader(this).download();
        }
    }

    public static void main(String[] args) {
        try {
            CommandItem commandItem = Parser.getParser().getCommandItem("-h");
            StringArray helps = commandItem == null ? new StringArray() : StringArray.wrap(commandItem.getCommandNames());
            // With no arguments, or only a help flag, usage is printed and nothing is downloaded.
            if (args.length == 0 || (args.length == 1 && helps.contains(args[0]))) {
                System.out.println(Parser.getParser());
                return;
            }

            Parser parser = new Parser(args);
            if (parser.help.isPassedIn) {
                System.out.println(Parser.getParser());
                return;
            }

            // Failed downloads are retried every 3 seconds until one works, unless --no-auto-retry
            // is given; each retry builds a new downloader and resumes from the files on disk.
            while (true) {
                try {

                    instance(args[0])
                            .setOutputFile(parser.output.value)
                            .setThreads(parser.threads.value)
                            .setPrintLog(!parser.noLog.isPassedIn)
                            .setTempDir(parser.tempDir.value)
                            .setProxy(parser.proxy.value)
                            .setTimeOut(parser.timeout.value)
                            .clean(parser.overwrite.isPassedIn)
                            .download();

                    break;
                } catch (IOException e) {
                    if (parser.noAutoRetry.isPassedIn) {
                        if (!parser.noLog.isPassedIn) {
                            logger.error("{}", e.getMessage());
                        }
                        break;
                    } else {
                        if (!parser.noLog.isPassedIn) {
                            logger.error("{}", e.getMessage());
                            logger.error("Download failed, resume download in 3 seconds.");
                        }
                    }
                }

                Thread.sleep(3000);
            }
        } catch (Exception | Error e){
            logger.error("{}", e.getMessage());
        }
    }

    /**
     * Create an instance of the @param url
     */
    public static Builder instance(String url) throws UnsupportedEncodingException {
        return new Builder(url);
    }

    /**
     * private constructor, use builder to initialize
     */
    private HttpDownloader(Builder builder) throws IOException {
        // fill the param
        this.timeOut = builder.timeOut;

        // parse the real download url, concentrating a file with multiple redirect links
        this.url = redirectURL(builder.url, builder.proxy, this.timeOut);

        // With no output set, the file goes in the working directory, named after the URL reached
        // after redirects.
        this.outputFile = builder.outputFile == null ? new File("./" + new File(this.url).getFileName()) : builder.outputFile;
        // By default the part files sit in a directory named after the output file with a temp
        // extension added, so each output has its own breakpoint data.
        this.tempDir = builder.tempDir == null ? this.outputFile.addExtension(".~$temp") : builder.tempDir;
        this.printLog = builder.printLog;
        this.proxy = builder.proxy;
        this.printProcess = builder.printProcess;

        // The probe asks for bytes from 0 onward, so a server with range support answers 206 and
        // its length is the full file size.
        HttpURLConnection connection = getHttpURLConnection(this.url, builder.proxy, new Range(0), this.timeOut);

        this.httpContentLength = connection.getContentLengthLong();

        try {
            int statusCode = connection.getResponseCode();

            if (statusCode == 404) {
                // connection failed
                throw new IOException("Resource not found.");
            }

            // Any status outside 2xx, such as a redirect left unresolved, is treated as a failed
            // connection.
            if (!String.valueOf(statusCode).startsWith("2")) {
                // connection failed
                throw new IOException("Network connection error, response code: " + statusCode);
            }
        } catch (UnknownHostException e) {
            // net work connection interrupted
            throw new IOException("Network connection interrupted.");
        }

        // Only a 206 reply to the probe range request shows the server serves byte ranges; any
        // other 2xx falls back to one thread with no resume and forces a clean start, since a
        // partial local file could not be continued.
        if (connection.getResponseCode() != 206) {
            // the server does not support download data in parallel, directly carry out one-sided single thread download (similar to using curl or wget directly)
            this.nThreads = 1;
            this.resume = false;
            this.clean = true;
        } else {
            // Without a known content length the bytes cannot be split across threads, so one
            // thread is used even with range support.
            if (this.httpContentLength == -1){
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
     * whether or not to print progress bars and run in multithreaded mode
     */
    public boolean download() throws IOException {
        // cleanup download path
        if (this.clean) {
            // Only part files up to the current thread count are deleted; a run with more threads
            // earlier can leave extra parts behind.
            if (this.tempDir.isExists()) {
                for (int i = 0; i < nThreads; i++) {
                    File tempFile = this.tempDir.getSubFile("part" + i + ".~$temp");
                    if (tempFile.isExists()) {
                        tempFile.delete();
                    }
                }
            }

            if (this.outputFile.isExists()) {
                this.outputFile.delete();
            }
        }

        ThreadPool pool = new ThreadPool(nThreads + 1);
        long startTime = System.currentTimeMillis();
        long localFileSize = this.outputFile.size();

        if (printLog) {
            if (localFileSize > 0) {
                logger.info("Start breakpoint transfer file {} from {}", this.outputFile, this.url);
            } else {
                logger.info("Start download file {} (from {})", this.outputFile, this.url);
            }
        }

        // With resume support and a local file at least the full length, nothing is fetched and
        // only the final line is printed.
        if (this.resume && this.httpContentLength != -1 && localFileSize >= this.httpContentLength) {
            if (printLog) {
                String format = String.format("> Downloaded: %s / %s (%.1f %%); Speed: %s; Time Left: %s s", formatSize(localFileSize, 1), formatSize(this.httpContentLength, 1), 100f, formatSpeed(this.httpContentLength / ((System.currentTimeMillis() - startTime) / 1000.0), 1), 0);
                System.out.println(format);
            }
        } else {
            if (!this.resume) {
                if (printLog) {
                    logger.info("Current url doesn't support resume download.");
                }
            }

            // Bytes already in the output file are counted first so the progress and stall check
            // include them.
            this.downloadSize.addAndGet(localFileSize);

            List<Future<Boolean>> futureList = new ArrayList<>();
            this.tempDir.mkdir();

            // download the file parallel according to the setting of -t return false if the current connection is disconnected
            this.parallelDownload(localFileSize, pool, futureList);

            // print the details of downloading progress and listen the downloading state
            // return true when downloading done.
            this.listenDownloadProcess(pool, futureList);

            // close ThreadPool, it won't accept any tasks anymore
            pool.close();

            // Errors thrown by the download or listener tasks are collected by the pool and raised
            // here, so a failed run never merges temporary files.
            if (pool.isError()) {
                throw new IOException((Throwable) pool.getCause().get(0));
            }

            // flush temporary files into the output file
            this.flush();
        }

        if (printLog) {
            logger.info("Download completed. Total time: {} s; File size: {}", (System.currentTimeMillis() - startTime) / 1000.0, this.outputFile.formatSize(3));
        }

        return true;
    }

    /**
     * merge temporary files into the output file
     */
    private void flush() throws IOException {
        if (printLog) {
            logger.info("Merge temporary files to file {}", this.outputFile);
        }

        // The part files are appended in index order, so part i must hold the bytes that come
        // right after those of part i-1.
        FileStream writer = this.outputFile.open(9);
        for (int i = 0; i < nThreads; i++) {
            FileStream reader = this.tempDir.getSubFile("part" + i + ".~$temp").open(3);
            reader.writeTo(0, reader.size(), writer.getChannel());
            reader.close();
        }
        writer.close();

        // clear temporary files
        for (int i = 0; i < nThreads; i++) {
            File tempFile = this.tempDir.getSubFile("part" + i + ".~$temp");
            if (tempFile.isExists()) {
                tempFile.delete();
            }
        }
        // The temp directory is removed only once it is empty, so files not made by this download
        // are left in place.
        if (tempDir.size() == 0) {
            tempDir.delete();
        }
    }

    /**
     * download the resource parallel with allocated nThreads, based on the filesize of temporary files (in order to allow breakpoint downloads)
     */
    private void parallelDownload(final long localFileSize, ThreadPool pool, List<Future<Boolean>> futureList) {
        if (!this.resume) {
            // unable to download parallel
            futureList.add(pool.submit(() -> this.download(null, 0)));
        } else {
            // if server supports breakpoint resume, just create mission from local file pointer.
            if (nThreads == 1) {
                // if using a single thread to download
                futureList.add(pool.submit(() -> this.download(new Range(localFileSize, this.httpContentLength), 0)));
            } else {
                // if using multi-thread to download the resources
                long needToDownload = this.httpContentLength - localFileSize;
                long size = needToDownload / nThreads;
                // The last part takes the remainder so the parts cover all bytes: with 10 bytes
                // left and 3 threads, parts get 3, 3 and 4.
                long lastSize = needToDownload - (needToDownload / nThreads) * (nThreads - 1);

                for (int i = 0; i < nThreads; i++) {
                    // Every part starts after the bytes already in the output file, so a resumed
                    // download asks only for the rest.
                    long start = (localFileSize + i * size);
                    long downloadWindow = (i == nThreads - 1 ? lastSize : size);
                    long end = start + downloadWindow;

                    // for table structure concentrative, range data already downloaded are not included
                    if (i != 0) {
                        start += 1;
                    }

                    int part = i;
                    Range range = new Range(start, end);
                    futureList.add(pool.submit(() -> this.download(range, part)));
                }
            }
        }
    }

    /**
     * listen and print details of downloading progress
     */
    private void listenDownloadProcess(ThreadPool pool, List<Future<Boolean>> futureList) {
        if (!printProcess){
            // not print the download progress
            futureList.add(pool.submit(() -> {
                long lastSize = 0;
                int noChangeTime = 0;

                // The listener ends only when every download task has counted itself finished; it
                // is the extra thread in the pool, sized nThreads + 1.
                while (this.finishThread.get() != this.nThreads) {
                    long downloadSize = this.downloadSize.get();
                    long changeSize = downloadSize - lastSize;
                    lastSize = downloadSize;
                    if (changeSize == 0) {
                        noChangeTime += 1;
                    } else {
                        noChangeTime = 0;
                    }

                    Thread.sleep(1000);

                    // Each loop lasts about one second, so timeOut counts whole seconds with no
                    // new bytes before the session fails.
                    if (noChangeTime >= this.timeOut) {
                        throw new TimeoutException("Current session is time out, please download it again.");
                    }
                }

                return true;
            }));


        } else {
            futureList.add(pool.submit(() -> {
                double lastSize = 0;
                int noChangeTime = 0;

                String totalSize;
                if (this.httpContentLength == -1) {
                    totalSize = "-";
                } else {
                    totalSize = formatSize(this.httpContentLength, 1);
                }

                while (this.finishThread.get() != this.nThreads) {
                    long downloadSize = this.downloadSize.get();
                    // Each loop takes about one second (two 500 ms sleeps), so the byte difference
                    // is read as bytes per second.
                    int speed = (int) (downloadSize - lastSize);

                    String surplusTime;
                    if (this.httpContentLength == -1) {
                        surplusTime = "-";
                    } else {
                        double surplusSize = this.httpContentLength - downloadSize;
                        surplusTime = speed == 0 ? "-" : String.format("%.1f", surplusSize / (double) (speed));
                    }

                    String downloadRare = this.httpContentLength == -1 ? "-" : String.format("%.1f", downloadSize / (double) this.httpContentLength * 100);

                    String speedFormat = formatSpeed(speed, 1);

                    String format = String.format("Downloaded: %s / %s (%s %%); Speed: %s; Time Left: %s s", formatSize(downloadSize, 1), totalSize, downloadRare, speedFormat, surplusTime);

                    System.out.print("\r");
                    System.out.print("/ " + format);
                    Thread.sleep(500);
                    System.out.print("\r");
                    System.out.print("| " + format);
                    Thread.sleep(500);

                    lastSize = downloadSize;

                    // A loop with no new bytes adds to the stall count; any progress resets it, so
                    // only timeOut loops in a row with no change fail the download.
                    if (speed == 0) {
                        noChangeTime += 1;
                    } else {
                        noChangeTime = 0;
                    }

                    if (noChangeTime >= this.timeOut) {
                        // if there is any interruption
                        System.out.println();
                        throw new TimeoutException("Current session is time out, please download it again.");
                    }

                    // clean background
                    System.out.print("\r");
                    // Spaces overwrite the last line so a shorter next line leaves no leftover
                    // characters; the 2 covers the spinner prefix.
                    System.out.print(StringUtils.copyN(" ", format.length() + 2));
                }

                System.out.print("\r");

                // print down successfully.
                String format = String.format("> Downloaded: %s / %s (%.1f %%); Speed: %s; Time Left: %s s", formatSize(this.downloadSize.get(), 1), formatSize(this.downloadSize.get(), 1), 100f, 0, 0);
                System.out.println(format);

                return true;
            }));
        }
    }

    private String formatSize(long size, int decimal) {
        String format = "%." + decimal + "f";

        // Each step divides by 1024, so 1536 bytes print as "1.5 KB".
        if (size < 1024) {
            return String.format("%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(format + " KB", ((float) size) / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(format + " MB", ((float) size) / 1024.0 / 1024.0);
        } else if (size < 1024L * 1024L * 1024L * 1024L) {
            return String.format(format + " GB", ((float) size) / 1024.0 / 1024.0 / 1024.0);
        } else {
            return String.format(format + " TB", ((float) size) / 1024.0 / 1024.0 / 1024.0 / 1024.0);
        }
    }

    private String formatSpeed(double speed, int num) {
        String format = "%." + num + "f";

        if (speed < 1024) {
            return String.format(format + " B/s", speed);
        } else if (speed < 1024 * 1024) {
            return String.format(format + " KB/s", speed / 1024);
        } else if (speed < 1024 * 1024 * 1024) {
            return String.format(format + " MB/s", speed / 1024 / 1024);
        } else if (speed < 1024L * 1024L * 1024L * 1024L) {
            return String.format(format + " GB/s", speed / 1024 / 1024 / 1024);
        } else {
            return String.format(format + " TB/s", speed / 1024 / 1024 / 1024 / 1024);
        }
    }

    /**
     * thread for downloading chunk of a file
     *
     * @param range the range of the resp data
     */
    private boolean download(Range range, int part) throws IOException {
        File tempFile = this.tempDir.getSubFile("part" + part + ".~$temp");
        long localFileContentLength = tempFile.size();
        // Bytes already in this part's temporary file count toward progress, so the bar and the
        // stall check start from the resumed amount.
        this.downloadSize.addAndGet(localFileContentLength);

        HttpURLConnection httpUrlConnection;

        if (range != null) {
            // A part whose temporary file already holds its whole window counts as finished
            // without opening a connection; it still bumps finishThread so the listener loop can
            // end.
            if (range.end != -1 && localFileContentLength >= (range.end - range.start)) {
                finishThread.addAndGet(1);
                return true;
            }

            if (this.printLog) {
                logger.info("Download file from {} to {} (file pointer range: {} - {})", this.url, tempFile, range.start, range.end);
            }

            httpUrlConnection = getHttpURLConnection(this.url, this.proxy, new Range(range.start + localFileContentLength, range.end), this.timeOut);
        } else {
            if (this.printLog) {
                logger.info("Download file from {} to {}", this.url, tempFile);
            }

            httpUrlConnection = getHttpURLConnection(this.url, this.proxy, null, this.timeOut);
        }

        InputStream httpConnection = httpUrlConnection.getInputStream();

        // to avoid the returned inputStream is HTTPConnectionInputStream
        InputStreamWrapper wrapper = new InputStreamWrapper(httpConnection);
        // Mode 8 is taken to append, since the request starts after the bytes the part file
        // already has.
        FileStream writer = tempFile.open(8);

        try {
            byte[] buffer = new byte[1024 * 80];
            int len;
            while ((len = wrapper.read(buffer)) != -1) {
                writer.write(buffer, 0, len);
                this.downloadSize.addAndGet(len);
            }
            writer.close();
        } finally {
            httpUrlConnection.disconnect();
            // finishThread is bumped in finally so a failed part still counts; otherwise the
            // listener would wait until it timed out.
            finishThread.addAndGet(1);
        }

        return true;
    }

    /**
     * return the HttpURLConnection of a url
     */
    public static HttpURLConnection getHttpURLConnection(String url, Proxy proxy, HttpDownloader.Range range, int timeOut) throws IOException {
        URL httpUrl = new URL(url);
        HttpURLConnection httpConnection;

        if (proxy != null) {
            httpConnection = (HttpURLConnection) httpUrl.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.host, Integer.parseInt(proxy.port))));
        } else {
            httpConnection = (HttpURLConnection) httpUrl.openConnection();
        }

        // browser type
        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.116 Safari/537.36");

        // compatible with resume transfer
        if (range != null) {
            // An end of -1 sends an open range "bytes=start-", which asks for everything from
            // start on.
            if (range.end == -1) {
                httpConnection.setRequestProperty("RANGE", "bytes=" + range.start + "-");
            } else {
                httpConnection.setRequestProperty("RANGE", "bytes=" + range.start + "-" + range.end);
            }
        }

        // set timeout length
        httpConnection.setConnectTimeout(1000 * timeOut);
        httpConnection.setReadTimeout(1000 * timeOut);

        return httpConnection;
    }

    /**
     * get the accurate of download url, solve concentrative file problem
     *
     * @param url orig url
     * @return url
     */
    public static String redirectURL(String url, Proxy proxy, int timeOut) throws IOException {
        // Follows Location headers until a response has none; a redirect loop would never end.
        while (true) {
            HttpURLConnection httpConnection = getHttpURLConnection(url, proxy, null, timeOut);
            String location = httpConnection.getHeaderField("Location");
            if (location == null) {
                httpConnection.disconnect();
                return url;
            } else {
                url = location;
            }
        }
    }

    private static class Parser {
        private final static CommandParser PARSER;

        private final CommandOptions options;

        public final CommandOption<?> help;
        public final CommandOption<File> output;
        public final CommandOption<File> tempDir;
        public final CommandOption<Integer> threads;
        public final CommandOption<?> overwrite;
        public final CommandOption<?> noLog;
        public final CommandOption<String> proxy;
        public final CommandOption<Integer> timeout;
        public final CommandOption<?> noAutoRetry;

        static {
            PARSER = new CommandParser(false);

            PARSER.setProgramName("<URL>");

            // enable @ command flag
            PARSER.offset(1);
            PARSER.debug(false);
            PARSER.usingAt(true);
            PARSER.setMaxMatchedNum(-1);

            PARSER.setUsageStyle(new DefaultStyleUsage("Usage: ", " [options]", "About: Download file from an URL. The program supports breakpoints, parallel\n" +
                    "       downloads, proxy IP settings and is suitable for downloading a wide\n" +
                    "       range of http and thunder type urls.", 2, 4, 80, true, "*", "^"));

            CommandGroup group001 = PARSER.addCommandGroup("Options");
            group001.register(IType.NONE, "--help", "-help", "-h").addOptions("HELP", "HIDDEN");
            group001.register(FILE.VALUE, "--output", "-o").setFormat("--output < file>").setDescription("Set the output file name, the default is inferred from the URL address.");
            group001.register(FILE.VALUE, "--temp-dir").setFormat("--temp-dir < file>").setDescription("Set the cache data path.");
            group001.register(INTEGER.VALUE, "--threads", "-t").defaultTo("5").validateWith(INTEGER.validateWith(1)).setFormat("--threads <int>").setDescription("Number of threads for parallel download.");
            group001.register(IType.NONE, "--overwrite").setDescription("Overwrite existing files with --overwrite.");
            group001.register(IType.NONE, "--no-log").setDescription("Download resource without printing the program log.");
            group001.register(STRING.VALUE, "--proxy").setFormat("--proxy host_ip:port").setDescription("Set the proxy to access the target resource.");
            group001.register(INTEGER.VALUE, "--timeout").defaultTo("10").validateWith(INTEGER.validateWith(1)).setDescription("Disconnect if the server does not respond for more than --timeout second(s).");
            group001.register(IType.NONE, "--no-auto-retry").setDescription("Disable automatic reconnection on download failure.");

        }

        public Parser(String... args) {
            this.options = PARSER.parse(args);

            this.help = new CommandOption<>("--help", this.options);
            this.output = new CommandOption<>("--output", this.options);
            this.tempDir = new CommandOption<>("--temp-dir", this.options);
            this.threads = new CommandOption<>("--threads", this.options);
            this.overwrite = new CommandOption<>("--overwrite", this.options);
            this.noLog = new CommandOption<>("--no-log", this.options);
            this.proxy = new CommandOption<>("--proxy", this.options);
            this.timeout = new CommandOption<>("--timeout", this.options);
            this.noAutoRetry = new CommandOption<>("--no-auto-retry", this.options);
        }

        public Parser(File argsFile) throws IOException {
            this(CommandParser.readFromFile(argsFile));
        }

        public static Parser parse(String... args) {
            return new Parser(args);
        }

        public static Parser parse(File argsFile) throws IOException {
            return new Parser(argsFile);
        }

        public static CommandParser getParser() {
            return PARSER;
        }

        public static String usage() {
            return PARSER.toString();
        }

        public CommandOptions getOptions() {
            return this.options;
        }

        @Override
        public String toString() {
            return this.options.toString();
        }
    }
}
