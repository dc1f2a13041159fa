package edu.ixlaza.pmglab.progressbar;

/**
 * Draws several progresses, one per row of the same line, as text.
 */
public interface ProgressRenderers {
    /**
     * The array is expected to hold numOfRenders() states.
     */
    String render(ProgressState[] states);

    String finish(ProgressState[] states);

    /**
     * @return the number of progresses drawn
     */
    int numOfRenders();
}
