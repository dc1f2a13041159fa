package edu.ixlaza.pmglab.io.reader;

import edu.ixlaza.pmglab.io.file.HTTPFile;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a remote file over HTTP. The body is fetched from the current position with a range
 * request when the file is seekable; a seek drops the open response and the next read asks again.
 */
public class HttpReaderStream extends ISeekableReaderStream {
    final HTTPFile file;
    long position = 0;
    Response response;
    InputStream stream;

    public HttpReaderStream(HTTPFile file) {
        this.file = file;
    }

    /**
     * Opens the body from the current position; returns false when nothing is left to read.
     */
    private boolean ensureOpen() throws IOException {
        if (stream != null) {
            return true;
        }

        if (file.length() >= 0 && position >= file.length()) {
            return false;
        }

        Request.Builder request = new Request.Builder().url(file.getURL());
        if (position > 0) {
            request.header("Range", "bytes=" + position + "-");
        }

        Response response = file.getClient().newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Failed to connect: " + response.code());
        }

        if (position > 0 && response.code() != 206) {
            response.close();
            throw new IOException("The server does not serve byte ranges of " + file.getURL());
        }

        this.response = response;
        this.stream = response.body().byteStream();
        return true;
    }

    private void closeStream() {
        if (response != null) {
            response.close();
        }
        response = null;
        stream = null;
    }

    @Override
    public int read() throws IOException {
        if (!ensureOpen()) {
            return -1;
        }

        int b = stream.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensureOpen()) {
            return -1;
        }

        int count = stream.read(b, off, len);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public int available() {
        return file.length() < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, file.length() - position);
    }

    @Override
    public void seek(long position) throws IOException {
        if (position == this.position) {
            return;
        }

        if (!file.isSeekable()) {
            throw new IOException("Cannot seek in " + file.getURL() + ": its length is not known");
        }

        closeStream();
        this.position = position;
    }

    @Override
    public long tell() {
        return position;
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public void close() {
        closeStream();
    }
}
