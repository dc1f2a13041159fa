package edu.ixlaza.pmglab.pyserve;

import edu.ixlaza.pmglab.bytecode.Bytes;
import edu.ixlaza.pmglab.utils.Assert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * A serving connection for Python.
 */
public class PyConnection implements AutoCloseable, Closeable {
    /**
     * 8 × 2^20 = 8,388,608. It is compared with the script's char count, not its byte count.
     */
    private static final int MAX_SCRIPT_SIZE = (1 << 20) << 3;
    private static final String LINE_BREAK = "\r\n";

    private static final String MARK_BEGIN = "#!{";
    private static final String MARK_END = "#!}";
    private static final String MARK_EXIT = "#!exit";

    private final Socket socket;
    private final BufferedWriter writer;
    private final BufferedReader reader;

    private boolean isClosed;

    /**
     * @param port target port of server.
     */
    public PyConnection(int port) throws PyServeException {
        this("0.0.0.0", port);
    }

    /**
     * @param host host of server.
     * @param port target port of server.
     */
    public PyConnection(String host, int port) throws PyServeException {
        try {
            socket = new Socket(host, port);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (Exception e) {
            throw new PyServeException(e);
        }
        isClosed = false;
    }

    private PyResult executeScript(String script) throws PyServeException {
        // After close() nothing is sent, and the caller gets a null, unsuccessful result.
        if (isClosed) {
            return new PyResult(null, false);
        }

        // The request frame is a "#!{" line, the script, and a "#!}" line, each ended by CRLF.
        StringBuilder request = new StringBuilder();
        request.append(MARK_BEGIN)
                .append(LINE_BREAK)
                .append(script)
                .append(LINE_BREAK)
                .append(MARK_END)
                .append(LINE_BREAK);

        try {
            // write args
            writer.write(request.toString());
            // After the flush, any reply lines before the "#!{" marker are skipped.
            writer.flush();

            // check mark
            String line;
            while (!MARK_BEGIN.equals(line = reader.readLine())) {
                if (line == null) {
                    throw new EOFException("Connection closed before the begin marker was received");
                }
            }

            // get the flags and length
            int value = reader.read();
            // The reply is a flag char (1 means success), then four chars taken as bytes and
            // decoded to the length plus one. So 0 means no result and 1 means an empty one.
            int length = new Bytes(new byte[]{
                    (byte) reader.read(),
                    (byte) reader.read(),
                    (byte) reader.read(),
                    (byte) reader.read()
            }).decodeInt() - 1; // the transmitted length is offset by 1

            // get the byte array for the result
            byte[] returns;
            // A transmitted 0 yields a null result rather than an empty array.
            if (length == -1) {
                returns = null;
            } else {
                if (length < 0) {
                    throw new PyServeException("Invalid result length: " + length);
                }
                // grow the buffer with the received data instead of trusting the announced length
                ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 8192));
                // Each value is read as one char from the reader and stored as one byte.
                for (int i = 0; i < length; i++) {
                    int b = reader.read();
                    // A stream that ends early fails instead of returning a short result.
                    if (b == -1) {
                        throw new EOFException("Connection closed before the result was fully received");
                    }
                    received.write(b);
                }
                returns = received.toByteArray();
            }

            // check mark
            Assert.that(reader.readLine().equals(MARK_END));
            // On failure the payload is the error text.
            if (value != 1) {  // not success flag
                throw new PyServeException(returns == null ? "" : new String(returns));
            }
            return new PyResult(returns == null ? null : new Bytes(returns), true);
        } catch (Exception | Error e) {
            throw new PyServeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Marked closed first, so later exec calls skip the socket even if the exit message fails.
        isClosed = true;
        try {
            // The "#!exit" line ends the session. Errors are ignored, and the socket is closed
            // regardless.
            writer.write(MARK_EXIT + LINE_BREAK);
            writer.flush();
            writer.close();
            reader.close();
        } catch (Exception ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Executes any Python statement.
     *
     * <p>The script length is less than {@link #MAX_SCRIPT_SIZE} (8M).
     *
     * @param script python script.
     * @return the execution result.
     */
    public PyResult exec(String script) throws PyServeException {
        // A null script throws NullPointerException here.
        if (script.length() > MAX_SCRIPT_SIZE) {
            throw new PyServeException("Exceeds the max script size limit (8M)");
        }
        return executeScript(script);
    }

    /**
     * Executes any Python statement.
     *
     * <p>The script length is less than {@link #MAX_SCRIPT_SIZE} (8M).
     *
     * @param scriptFile script file
     * @return the execution result.
     */
    public PyResult exec(File scriptFile) throws PyServeException {
        try {
            return exec(new FileInputStream(scriptFile));
        } catch (FileNotFoundException e) {
            throw new PyServeException(e);
        }
    }

    /**
     * Executes any Python statement.
     *
     * <p>The script length is less than {@link #MAX_SCRIPT_SIZE} (8M).
     *
     * @param scriptStream script stream.
     * @return the execution result.
     */
    public PyResult exec(InputStream scriptStream) throws PyServeException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(bos);
            InputStreamReader input = new InputStreamReader(scriptStream);
            char[] buffer = new char[8192];

            long count = 0;
            int n = 0;
            // The whole stream is buffered before the size check, so a large input is read
            // completely before it is rejected.
            while (-1 != (n = input.read(buffer))) {
                osw.write(buffer, 0, n);
                count += n;
            }

            // This error, like any other in the block, is wrapped again by the catch below.
            if (count > MAX_SCRIPT_SIZE) {
                throw new PyServeException("Exceed the max script size limit (8M)");
            }

            osw.flush();
            // Decoding and re-encoding use the platform default charset.
            return exec(bos.toString());
        } catch (Exception | Error e) {
            throw new PyServeException(e);
        }
    }

    /**
     * Assigns the given expression to {@code _result_} in the global scope and returns it.
     *
     * @param key the field name in global scope.
     * @return the field value.
     */
    public Bytes getValue(String key) throws PyServeException {
        // key may be any Python expression. Its value comes back as the reply bytes.
        return exec("_result_ = " + key).getResult();
    }
}
