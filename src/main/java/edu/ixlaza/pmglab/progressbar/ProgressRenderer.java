package edu.ixlaza.pmglab.progressbar;

/**
 * Draws one progress as text.
 */
public interface ProgressRenderer {
    /**
     * @return the frame shown while the progress runs
     */
    String render(ProgressState state);

    /**
     * @return the frame shown when the progress is done
     */
    String finish(ProgressState state);
}
