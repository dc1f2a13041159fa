package edu.ixlaza.pmglab.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs outside programs.
 */
public final class ShellUtils {
    private static final Logger logger = LoggerFactory.getLogger(ShellUtils.class);

    private ShellUtils() {
    }

    /**
     * Runs a command line and waits for it to end. The line is split at whitespace into the program and its
     * arguments (no shell quoting); the program's output and error lines are logged.
     *
     * @param command the command line
     * @throws IOException if the program cannot be started or ends with a non-zero exit code
     */
    public static void execute(String command) throws IOException, InterruptedException {
        // Splitting is at spaces, tabs and line breaks, so an argument cannot contain whitespace.
        // A blank command yields no arguments, and start then throws IndexOutOfBoundsException.
        StringTokenizer tokenizer = new StringTokenizer(command);
        String[] args = new String[tokenizer.countTokens()];
        for (int i = 0; i < args.length; i++) {
            args[i] = tokenizer.nextToken();
        }

        logger.info("Run: {}", command);
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so the program cannot block on a full pipe.
        // The platform default charset is used.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
        }

        // Reached only after the output stream has ended.
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException("Command exited with code " + code + ": " + command);
        }
    }
}
