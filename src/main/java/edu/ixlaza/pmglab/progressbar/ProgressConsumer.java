package edu.ixlaza.pmglab.progressbar;

/**
 * Shows the frames of a progress bar.
 */
public interface ProgressConsumer {
    /**
     * Shows one frame.
     */
    void accept(String frame);

    /**
     * Removes the frame shown last.
     */
    void clear();

    /**
     * Releases the output. It is called with the summary frame, so no frame follows it.
     */
    void close();
}
