/*
 * Tests the downloader against a loopback HTTP server that serves 200,000 seeded random bytes with
 * a fixed Last-Modified time. The server answers HEAD with only the length, and a "bytes=start-"
 * request with everything from start onward. One test fetches in three parallel ranges and checks
 * that the joined file matches, carries the server's time and leaves no part file. The other
 * leaves a partial part file and checks that a resumed run asks only for the missing tail.
 */
package edu.ixlaza.pmglab.utils;

import edu.ixlaza.pmglab.io.file.LiveFile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class DownloaderTest {
    /**
     * compareTime returns 0 once the target's time matches this value.
     */
    static final ZonedDateTime MODIFIED = ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC);

    @TempDir
    Path dir;
    HttpServer server;
    byte[] content;
    /**
     * Counts the body bytes each GET was given; HEAD requests return before adding.
     */
    final AtomicLong served = new AtomicLong();

    /**
     * A server on this machine with HEAD, Last-Modified and byte ranges ("bytes=start-").
     */
    @BeforeEach
    void startServer() throws IOException {
        content = new byte[200_000];
        new Random(1).nextBytes(content);
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/kgga.jar", this::serve);
        server.start();
    }

    void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(MODIFIED));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of the range is read; the response always runs to the end of the content,
        // and a client wanting less closes the stream early.
        int start = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
        // Adds the full tail length even if the client stops reading early.
        served.addAndGet(content.length - start);
        exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - start);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(content, start, content.length - start);
        } catch (IOException ignored) {
            // the client closed the range once it had its part
        }
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    LiveFile source() throws IOException {
        return LiveFile.of("http://127.0.0.1:" + server.getAddress().getPort() + "/kgga.jar");
    }

    @Test
    void rangesFetchedInParallelJoinIntoTheSourceAndTakeItsTime() throws IOException {
        File target = dir.resolve("lib/kgga.jar").toFile();
        Downloader downloader = new Downloader(source(), target).setThreads(3).silent(true);
        // The target does not exist yet, so its time cannot match.
        assertNotEquals(0, downloader.compareTime());

        downloader.download();

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(0, new Downloader(source(), target).compareTime());
        assertFalse(new File(target.getPath() + ".part0").exists());
    }

    @Test
    void resumeContinuesThePartLeftByAnInterruptedRun() throws IOException {
        File target = dir.resolve("clinvar.vcf.gz").toFile();
        // Simulates an interrupted run: the part file already holds the first 150,000 bytes.
        Files.write(Path.of(target.getPath() + ".part0"), Arrays.copyOf(content, 150_000));

        new Downloader(source(), target).setThreads(1).resume(true).silent(true).download();

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // Only the tail of 200,000 − 150,000 bytes was requested.
        assertEquals(50_000, served.get());
    }
}
