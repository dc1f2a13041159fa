package edu.ixlaza.pmglab.ccf.filter;

/**
 * Where a filter leaves the reader pointer when no record is found.
 */
public enum NotFoundAction {
    /**
     * Back where the search started.
     */
    KEEP,
    /**
     * At the end of the readable range.
     */
    MOVE_END,
    /**
     * Where the search stopped.
     */
    MOVE_TO_TRY
}
