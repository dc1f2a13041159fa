package edu.ixlaza.pmglab.ccf.filter;

/**
 * Where a filter leaves the reader pointer when a record is found.
 */
public enum FoundAction {
    /**
     * Back where the search started.
     */
    KEEP,
    /**
     * At the found record.
     */
    MOVE_TO,
    /**
     * At the record after the found one.
     */
    MOVE_NEXT,
    /**
     * At the end of the readable range.
     */
    MOVE_END
}
