/*
 * Holds a position and at most one open response. open requests the body from that position and
 * exposes it as the stream. seek only closes the response and records the new position, so nothing
 * is fetched until open runs again.
 */
package edu.ixlaza.pmglab.io.reader;

import edu.ixlaza.pmglab.io.file.HTTPFile;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a remote file over HTTP. The body is fetched from the current position with a range
 * request when the file is seekable; a seek drops the open response and the next read asks again.
 */
public class HttpReaderStream extends RemoteReaderStream {
    final HTTPFile file;
    Response response;

    public HttpReaderStream(HTTPFile file) {
        this.file = file;
    }

    @Override
    boolean open() throws IOException {
        // A negative length means the length is unknown. With a known length, a position at or
        // past the end reports the end without a request.
        if (file.length() >= 0 && position >= file.length()) {
            return false;
        }

        Request.Builder request = new Request.Builder().url(file.getURL());
        // Position 0 asks for the whole body, so reading from the start works even on servers
        // without range support.
        if (position > 0) {
            request.header("Range", "bytes=" + position + "-");
        }

        Response response = file.getClient().newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Failed to connect: " + response.code());
        }

        // A 200 reply to a range request would send the file from byte 0, so anything other than
        // 206 Partial Content is refused.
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
    public int available() {
        // With an unknown length, 0 is reported.
        return file.length() < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, file.length() - position);
    }

    @Override
    public void seek(long position) throws IOException {
        // Seeking to the current position keeps the open response and its stream.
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
    public long length() {
        return file.length();
    }

    @Override
    public void close() {
        closeStream();
    }
}
