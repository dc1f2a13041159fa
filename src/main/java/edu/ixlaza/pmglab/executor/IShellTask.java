/*
 * Abstract task whose subclass supplies the shell command through toCommand. execute runs that
 * command with "bash -c" in the context's workspace, defaulting to Source.WORKSPACE_PATH. Two
 * threads drain the child's output while the call waits, a non-zero exit raises, and on success
 * the command text is added to the context's tracker. isFinish reports a task as done when its
 * command text is already tracked. toString calls toCommand with null status and context.
 */
package edu.ixlaza.pmglab.executor;

import edu.ixlaza.pmglab.Source;
import edu.ixlaza.pmglab.easytools.StringFormatter;
import edu.ixlaza.pmglab.executor.track.ITrack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Description:
 * <pre>
 * Shell task - runs the command built by toCommand in bash.
 * </pre>
 *
 */
public abstract class IShellTask implements ITask {
    private final void runInShell(String command, File workspace) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("bash", "-c", command).directory(workspace).start();
        // Both pipes are read to the end on their own threads so a child writing a lot cannot
        // stall on a full buffer; with this constructor the bytes are discarded.
        new StreamGobbler(process.getInputStream()).start();
        new StreamGobbler(process.getErrorStream()).start();
        // Blocks until the child exits; any non-zero code becomes an exception carrying the
        // command text.
        int returnCode = process.waitFor();
        if (returnCode != 0) {
            throw new RuntimeException("An exception occurred when executing the Shell command. The command information is as follows: \n" + command);
        }
    }

    public final StringFormatter joinString(String... args) {
        return StringFormatter.join(" ", args);
    }

    @Override
    public final void execute(Status status, Context context) throws Exception, Error {
        // toCommand is called again for the tracker entry, which matches isFinish only if it
        // returns the same string both times.
        this.runInShell(toCommand(status, context), context.castOrDefault("workspace", Source.WORKSPACE_PATH));
        ITrack tracker = context.getTracker();
        if (tracker != null) {
            // Reached only after a zero exit code, so failed commands are never recorded.
            tracker.add(toCommand(status, context));
        }
    }

    @Override
    public boolean isFinish(Status status, Context context) {
        // The tracker is obtained here through context.cast(ITrack.class), and false is returned
        // when none is available.
        ITrack tracker = context.cast(ITrack.class);
        if (tracker != null) {
            return tracker.contains(toCommand(status, context));
        }
        return false;
    }

    public abstract String toCommand(Status status, Context context);

    private static final class StreamGobbler extends Thread {
        InputStream in;

        OutputStream out;

        public StreamGobbler(InputStream in) {
            this.in = in;
        }

        public StreamGobbler(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Reads until end of stream; each chunk is written on only when an output stream
                // was given.
                while ((bytesRead = this.in.read(buffer)) != -1) {
                    if (this.out != null) {
                        this.out.write(buffer, 0, bytesRead);
                    }
                }

                this.in.close();
                if (this.out != null) {
                    this.out.close();
                }
            } catch (Exception | Error e) {
            }
        }
    }

    @Override
    public String toString() {
        // Passes null status and context, so toCommand must handle both to print this.
        return "Execute \"" + toCommand(null, null) + "\" in shell";
    }
}
