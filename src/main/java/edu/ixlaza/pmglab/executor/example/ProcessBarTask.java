/*
 * Wraps a progress bar in one-task pipelines so it can be started and stopped as steps of a larger
 * workflow. The start pipelines store the bar in the shared Context under the ProcessBar class
 * key. The stop pipeline looks the bar up by that same key and marks it finished. A start pipeline
 * therefore has to run before stop for the bar to be closed.
 */
package edu.ixlaza.pmglab.executor.example;

import edu.ixlaza.pmglab.easytools.ProcessBar;
import edu.ixlaza.pmglab.executor.Context;
import edu.ixlaza.pmglab.executor.ITask;
import edu.ixlaza.pmglab.executor.Pipeline;
import edu.ixlaza.pmglab.executor.Status;

public class ProcessBarTask {
    private ProcessBarTask() {
    }

    /**
     * Takes a bar built by the caller. When display is false, the bar is stored without being
     * started, so later tasks can still find it in the context.
     */
    public static Pipeline start(ProcessBar bar, boolean display) {
        return new Pipeline(true, new ITask[]{
                new ITask() {
                    @Override
                    public void execute(Status status, Context context) throws Error {
                        if (display) {
                            bar.start();
                        }
                        context.put(ProcessBar.class, bar);
                    }

                    @Override
                    public String toString() {
                        return "Start the progress bar listener";
                    }
                }
        });
    }

    /**
     * Same as the three-argument form with display turned on.
     */
    public static Pipeline start(String unit, String header) {
        return start(unit, header, true);
    }

    /**
     * Builds a new bar with the given unit and header. The display flag decides only whether
     * start() is called before the bar is stored.
     */
    public static Pipeline start(String unit, String header, boolean display) {
        return new Pipeline(true, new ITask[]{
                new ITask() {
                    @Override
                    public void execute(Status status, Context context) throws Error {
                        ProcessBar bar;
                        if (display) {
                            bar = new ProcessBar().setUnit(unit).setHeader(header).start();
                        } else {
                            bar = new ProcessBar().setUnit(unit).setHeader(header);
                        }
                        context.put(ProcessBar.class, bar);
                    }

                    @Override
                    public String toString() {
                        return "Start the progress bar listener";
                    }
                }
        });
    }

    public static Pipeline stop() {
        return new Pipeline(true, new ITask[]{
                new ITask() {
                    @Override
                    public void execute(Status status, Context context) throws Error {
                        ProcessBar bar = (ProcessBar) context.cast(ProcessBar.class);

                        // A null lookup result is skipped, so calling stop when no bar is stored
                        // does nothing.
                        if (bar != null) {
                            bar.setFinish();
                        }
                    }

                    @Override
                    public String toString() {
                        return "Stop the progress bar listener";
                    }
                }
        });
    }
}
