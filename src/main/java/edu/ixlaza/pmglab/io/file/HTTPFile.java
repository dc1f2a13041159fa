/*
 * Represents a file reached over HTTP as a LiveFile. The constructor builds an OkHttpClient with
 * the given proxy and timeout, then sends a HEAD request. From the response it records the name,
 * length, last-modified time and seekability, which stay fixed afterwards. Binary reading is
 * handed to an HttpReaderStream built on this object. The static getHttpURLConnection builds an
 * HttpURLConnection with the same kind of proxy and timeout settings, optionally limited to a byte
 * range.
 */
package edu.ixlaza.pmglab.io.file;

import edu.ixlaza.pmglab.RuntimeProperty;
import edu.ixlaza.pmglab.container.interval.LongInterval;
import edu.ixlaza.pmglab.io.reader.HttpReaderStream;
import edu.ixlaza.pmglab.io.reader.ISeekableReaderStream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HTTPFile extends LiveFile {
    final InetSocketAddress proxy;
    final int timeout;
    final String path;
    final URL url;
    final String name;
    final boolean seekable;
    final long length;
    final long lastModifyTime;
    final OkHttpClient client;

    public HTTPFile(URL address) throws IOException {
        // Proxy and timeout come from the RuntimeProperty defaults.
        this(address, RuntimeProperty.REMOTE_PROXY, RuntimeProperty.REMOTE_TIME_OUT);
    }

    public HTTPFile(URL url, InetSocketAddress proxy, int timeoutSeconds) throws IOException {
        this.url = url;
        // The name is the text after the last '/' of the URL's file part, e.g. /data/a.gtb gives
        // a.gtb; URL.getFile also includes any query string.
        this.name = this.url.getFile().substring(this.url.getFile().lastIndexOf('/') + 1);
        this.path = url.toExternalForm();
        this.proxy = proxy;
        this.timeout = timeoutSeconds;
        this.client = buildClient(proxy, timeoutSeconds);

        Request request = new Request.Builder()
                .url(url)
                .head()
                .build();

        // HEAD fetches headers only, and try-with-resources closes the response afterwards.
        try (Response response = client.newCall(request).execute()) {
            // Any unsuccessful status ends construction with an IOException that carries the
            // status code.
            if (!response.isSuccessful()) {
                throw new IOException("Failed to connect: " + response.code());
            }

            // A missing Content-Length header leaves the length at -1.
            this.length = response.header("Content-Length") != null ? Long.parseLong(response.header("Content-Length", "-1")) : -1;
            // Date.parse gives milliseconds since the epoch; a missing header gives -1.
            this.lastModifyTime = response.header("Last-Modified") != null ? Date.parse(response.header("Last-Modified", "0")) : -1;
            // Only a known positive length counts as seekable, so both a missing header (-1) and a
            // length of 0 give false.
            this.seekable = this.length > 0;
        }
    }

    public static HttpURLConnection getHttpURLConnection(URL url, InetSocketAddress proxy, LongInterval range, int timeout) throws IOException {
        HttpURLConnection httpConnection;
        if (proxy != null) {
            httpConnection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, proxy));
        } else {
            httpConnection = (HttpURLConnection) url.openConnection();
        }

        httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.116 Safari/537.36");
        if (range != null) {
            // HTTP byte ranges include both ends, so a range from 0 to 99 requests 100 bytes.
            httpConnection.setRequestProperty("RANGE", "bytes=" + range.start() + '-' + range.end());
        }
        // The timeout is given in seconds and converted to milliseconds, e.g. 30 becomes 30000,
        // and it applies to both connecting and reading.
        httpConnection.setConnectTimeout(timeout * 1000);
        httpConnection.setReadTimeout(timeout * 1000);
        return httpConnection;
    }

    private OkHttpClient buildClient(InetSocketAddress proxy, int timeoutSeconds) {
        // A single seconds value bounds the whole call as well as connecting and reading, and
        // failed connections are retried.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);

        if (proxy != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, proxy));
        }

        return builder.build();
    }

    @Override
    public FileType getFileType() {
        return FileType.HTTP;
    }

    @Override
    public long lastModifyTime() {
        return this.lastModifyTime;
    }

    @Override
    public long length() {
        return this.length;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * The empty body makes this a no-op for this file type.
     */
    @Override
    public void deleteOnExit() {

    }

    @Override
    public ISeekableReaderStream openAsBinary() throws IOException {
        return new HttpReaderStream(this);
    }

    public URL getURL() {
        return url;
    }

    public InetSocketAddress getProxy() {
        return this.proxy;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public boolean isSeekable() {
        return this.seekable;
    }

    public OkHttpClient getClient() {
        return this.client;
    }
}
