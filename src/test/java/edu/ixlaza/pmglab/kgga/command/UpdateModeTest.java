/*
 * Starts an HttpServer on the loopback interface that serves a fixed byte array as the jar. It
 * then runs the update mode in a child JVM whose update address points at that server, and checks
 * that the bytes are written as kgga.jar beside SetupApplication's class path. A second run, with
 * the jar now present, must report that it is already the latest version. The jar is deleted and
 * the server stopped afterwards.
 */
package edu.ixlaza.pmglab.kgga.command;

import edu.ixlaza.pmglab.RuntimeProperty;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringJoiner;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The update address is read once when SetupApplication loads, and other tests load it first in a
 * shared JVM, so the mode runs in a JVM of its own, as {@code java -jar kgga.jar update} does.
 */
class UpdateModeTest {
    static final byte[] JAR = "a newer kgga.jar".getBytes(StandardCharsets.UTF_8);

    /**
     * Both methods send the same Last-Modified header. HEAD also sends Content-Length and responds
     * with length −1, which means no body, so the client learns the size without downloading. GET
     * sends the bytes themselves.
     */
    static void serve(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Last-Modified", "Tue, 02 Jan 2024 03:04:05 GMT");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(JAR.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, JAR.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(JAR);
            }
        }
        exchange.close();
    }

    static String update(int port) throws Exception {
        // The child's class path is this JVM's java.class.path plus, when the test's class loader
        // is a URLClassLoader, each of its URLs, so the child can load classes from either source.
        StringJoiner classPath = new StringJoiner(File.pathSeparator).add(System.getProperty("java.class.path"));
        if (UpdateModeTest.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                classPath.add(Paths.get(url.toURI()).toString());
            }
        }
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dkgga.update.url=http://127.0.0.1:" + port + "/kgga.jar",
                "-cp", classPath.toString(), SetupApplication.class.getName(), "update")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end before waitFor. A nonzero exit code fails with the child's
        // output as the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void theNewestJarIsFetchedBesideTheProgram() throws Exception {
        File jar = new File(RuntimeProperty.getClassPath(SetupApplication.class), "kgga.jar");
        // Skips rather than run when kgga.jar is already there, since the finally block deletes
        // that file.
        assumeFalse(jar.exists(), jar + " is there already");
        // Port 0 lets the system pick a free port, which is read back through getAddress for each
        // run.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/kgga.jar", UpdateModeTest::serve);
        server.start();
        try {
            update(server.getAddress().getPort());
            assertArrayEquals(JAR, Files.readAllBytes(jar.toPath()));

            // The second run asks the same server again, now with the downloaded jar in place.
            String again = update(server.getAddress().getPort());
            assertTrue(again.contains("already the latest version"), again);
        } finally {
            server.stop(0);
            Files.deleteIfExists(jar.toPath());
        }
    }
}
