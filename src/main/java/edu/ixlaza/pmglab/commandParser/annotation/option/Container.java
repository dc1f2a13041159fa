package edu.ixlaza.pmglab.commandParser.annotation.option;

/**
 * How an {@link Option} holds its values.
 */
public enum Container {
    /**
     * One value.
     */
    NONE,
    /**
     * All values, in order, as a {@link edu.ixlaza.pmglab.container.list.List}.
     */
    LIST,
    /**
     * The distinct values, in order of appearance, as a {@link java.util.Set}.
     */
    SET
}
